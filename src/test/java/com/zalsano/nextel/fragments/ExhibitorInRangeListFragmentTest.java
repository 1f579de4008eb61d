/*
 * Checks the Nearby tab of the exhibitors screen. Radio feeds a beacon sighting to the app, and
 * the tab lists the exhibitors tied to that beacon. The tab keeps its list across tab changes and
 * empties it once the beacon falls silent. nearby reads the tab's text straight from its view
 * tree, without using the phone's dump.
 */
package com.zalsano.nextel.fragments;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsano.nextel.host.Phone;
import com.zalsano.nextel.host.PhoneTest;
import com.zalsano.nextel.host.Radio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;

/** The exhibitors' "Nearby" tab, fed by the beacon service the activity binds. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExhibitorInRangeListFragmentTest extends PhoneTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test starts from the indoors sample, already started through Phone.started with the
        // value 5 as given.
        phone = Phone.started(new File("stubs/sample/indoors.json"), 5);
    }

    @Test
    public void listsTheExhibitorsOfTheBeaconsInRange() throws Exception {
        phone.run("tap Exhibitors");
        phone.run("wait 2");
        phone.run("tap Nearby");
        // One sighting of the sample beacon at a signal of -70. The three-second wait lets it
        // reach the fragment.
        Radio.deliver(app, Radio.SAMPLE_UUID, 100, 2, -70);
        phone.run("wait 3");
        assertEquals("Lumen Lighting Stand 1, Stand 2", nearby());
        // The tab keeps its list after another tab was shown.
        phone.run("tap All");
        phone.run("tap Nearby");
        phone.run("wait 2");
        assertEquals("Lumen Lighting Stand 1, Stand 2", nearby());

        // After silencing, the six-second wait lets the beacon drop out of range, which leaves
        // only the tab's empty text.
        Radio.silence(app, Radio.SAMPLE_UUID, 100, 2);
        phone.run("wait 6");
        assertEquals("Nothing to show", nearby());
    }

    /** The texts the Nearby tab shows. */
    private String nearby() {
        // Returns the text of the first ExhibitorInRangeListFragment held by the top activity,
        // trimmed of its trailing space, or null if the activity holds none.
        for (Fragment f : ((FragmentActivity) phone.top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof ExhibitorInRangeListFragment) return texts(f.getView()).trim();
        }
        return null;
    }

    /**
     * Collects the text of shown TextViews depth first, each followed by a space, with line breaks
     * turned into spaces. Views not shown add nothing, and neither do their children.
     */
    private static String texts(View v) {
        if (!v.isShown()) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString().replace('\n', ' ') + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
