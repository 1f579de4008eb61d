/*
 * Drives the info sample from the home screen through a content list, content pages and web
 * containers. After each tap it checks the activity on top, its title, the visible rows, and the
 * URLs or intents that taps produce. The string phone.run returns carries the screen, toasts and
 * launched intents, and the assertions search it. The last test edits the content and cuts the
 * network to show two entries that only toast.
 */
package com.zalsano.nextel.activities;

import static com.zalsano.nextel.activities.InfoPhone.loadedUrl;
import static com.zalsano.nextel.activities.InfoPhone.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;

import com.zalsano.nextel.R;
import com.zalsano.nextel.host.PhoneTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** Content lists, content pages and web containers (action types 19-24, 28, 33, 34, 37, 38). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ContentListActivityTest extends PhoneTest {

    @Test
    public void contentListOpensItsPagesWebPagesAndModules() throws Exception {
        phone = InfoPhone.start(new File("stubs/sample/info.json"));
        phone.run("tap Guides");
        String list = phone.run("wait 2");
        // The screen text is the assertion message, so a failure shows what was displayed.
        assertTrue(list, phone.top() instanceof ContentListActivity && title(phone).endsWith("Guides"));
        assertTrue(list.contains("Doors and badges") && list.contains("Floor plan help") && list.contains("Latest notifications"));

        phone.run("tap Doors and badges");
        String page = phone.run("wait 2");
        assertTrue(page, phone.top() instanceof ContentPageActivity && title(phone).endsWith("Doors and badges"));
        assertTrue(page.contains("button: Quai des Congres 12 - 1000 - Brussels, Belgium") && page.contains("button: Share"));
        // Unlike Welcome page, this page has no more-information row.
        assertFalse(page, page.contains("More information"));

        phone.run("back");
        phone.run("tap Floor plan help");
        // A web container loads a file from the stub server, so the expected URL is built from the
        // server's base URL.
        assertEquals(phone.server().getBaseUrl() + "/files/floorplan-help.html", loadedUrl(phone));

        phone.run("back");
        phone.run("tap Latest notifications");
        phone.run("wait 2");
        assertTrue(phone.top() instanceof InfoActivity && title(phone).endsWith("Notifications"));
        // This entry opens InfoActivity on the pager's second tab, index 1.
        assertEquals(1, ((ViewPager) phone.top().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void pageRowsCallMapOpenMoreInfoAndShare() throws Exception {
        phone = InfoPhone.start(new File("stubs/sample/info.json"));
        phone.run("tap Welcome page");
        String page = phone.run("wait 2");
        assertTrue(page, phone.top() instanceof ContentPageActivity && title(phone).endsWith("Welcome page"));
        assertTrue(page.contains("button: www.example.org"));

        // The phone row launches a CALL intent, and the returned text records its action and tel:
        // data.
        assertTrue(phone.run("tap +3225550100").contains("act=android.intent.action.CALL dat=tel:"));
        phone.run("tap Quai des Congres 12 - 1000 - Brussels, Belgium");
        assertTrue(phone.top() instanceof MapActivity);
        phone.run("back");
        phone.run("tap More information");
        assertEquals(phone.server().getBaseUrl() + "/files/event-guide.pdf", loadedUrl(phone));
        phone.run("back");
        assertTrue(phone.run("tap Share").contains("act=android.intent.action.SENDTO dat=mailto:"));
    }

    /** A page module without a page, and a web container while offline, open nothing. */
    @Test
    public void missingPageAndOfflineWebContainerOpenNothing() throws Exception {
        // Setting actionType 21 on the first content page's fields gives the content an entry with
        // no page behind it.
        phone = InfoPhone.start(InfoPhone.content(root -> root.getJSONObject("sections").getJSONArray("contentpages")
                .getJSONObject(0).getJSONObject("fields").put("actionType", 21)));
        String home = phone.run("tap Welcome page") + phone.run("wait 2");
        assertTrue(home, phone.top() instanceof MainActivity && home.contains("toast: Nothing to show"));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow ConnectivityManager reports offline. It stays
        // null for the rest of this test.
        shadowOf(cm).setActiveNetworkInfo(null);
        home = phone.run("tap Floor plan help") + phone.run("wait 1");
        assertTrue(home, phone.top() instanceof MainActivity && home.contains("toast: No network connection"));
    }
}
