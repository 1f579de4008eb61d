package com.zalsano.nextel.indoors;

import android.app.Application;
import android.view.View;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.ExhibitorDetailsActivity;
import com.zalsano.nextel.host.Phone;
import com.zalsano.nextel.host.PhoneTest;
import com.zalsano.nextel.stubs.server.LicenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * "Take me there" on an exhibitor of stubs/sample/indoors.json (Stand 1 has indoor coordinates in
 * building 7001): the indoor SDK checks its licence first, the licence server refuses it, and the
 * app says so and stays where it is with the button ready again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IndoorsControllerTest extends PhoneTest {

    private LicenceServer licence;

    @Before
    public void setUp() throws Exception {
        phone = new Phone(new File("stubs/sample/indoors.json"));
        licence = new LicenceServer(0).start();
        System.setProperty("nextel.indoorsLicenceServer", licence.getBaseUrl());
        phone.launch();
        phone.run("wait 5");
    }

    @After
    public void tearDown() {
        licence.stop();
    }

    @Test
    public void takeMeThereStopsAtTheRefusedLicence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The building's map was fetched into the SDK's map folder by the update.
        File map = new File(IndoorsController.getMapCacheFolder(app), "7001.idp");
        assertTrue(new String(Files.readAllBytes(map.toPath()), "UTF-8").contains("Expo Hall"));

        phone.run("tap Exhibitors");
        phone.run("wait 2");
        phone.run("tap Acme Robotics");
        phone.run("wait 2");
        phone.run("tap Take me there");
        String refused = phone.run("wait 3");
        assertTrue(refused, refused.contains("toast: " + app.getString(R.string.indoors_error_bounding_service)));

        assertEquals(1, licence.getRequests().size());
        assertEquals("expo-indoors-key", licence.getRequests().get(0).apiKey);
        assertEquals("library_version=3.5.0", licence.getRequests().get(0).query);
        assertTrue(phone.top() instanceof ExhibitorDetailsActivity);
        View button = phone.top().findViewById(R.id.take_me_there);
        assertTrue(button.isEnabled());
        assertEquals(View.GONE, button.findViewById(R.id.progress).getVisibility());
    }
}
