package com.zalsano.nextel.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalsano.nextel.activities.InfoPhone;
import com.zalsano.nextel.host.PhoneTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/** FavoritesSendService: the push registration of the device (and the user's favourites), sent at start. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FavoritesSendServiceTest extends PhoneTest {

    @Test
    public void theDeviceIsRegisteredOnceWhenTheFirstSyncHasGivenTheServer() throws Exception {
        // This phone has no Play Services; the id is the one they gave the app on an earlier start.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.zalsano.nextel", 0).edit()
                .putString("GCM regId2", "reg-4711").commit();
        phone = InfoPhone.start(new File("stubs/sample/info.json"));
        List<JSONObject> devices = phone.server().getDeviceRegistrations();
        assertEquals(1, devices.size());
        JSONObject device = devices.get(0);
        assertEquals("reg-4711", device.getString("registration-id"));
        assertEquals(1, device.getInt("platform-id"));
        assertFalse(device.getString("device-os").isEmpty());
        // No networking user: no user id, and no favourite messages are sent.
        assertFalse(device.has("user-id"));
        assertTrue(phone.server().getKept("favoriteMessages").isEmpty());

        phone.run("launch");
        phone.run("wait 4");
        assertEquals(1, phone.server().getDeviceRegistrations().size());
    }
}
