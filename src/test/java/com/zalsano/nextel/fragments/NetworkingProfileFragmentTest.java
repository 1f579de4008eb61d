/*
 * Checks the user's own profile through a Phone: an edit with a gallery photo, linking, unlinking
 * and resetting four sign-in networks, and the QR code in Settings. Each test logs CARLA in on a
 * new networking.json, drives the screens with steps, and then compares the screen with what
 * ConnectPhone.kept reports the server stored, or with bytes that get fetches straight from the
 * server. The class config adds the PlayServicesAuth shadow and instruments the Play services auth
 * package, so the Google link can complete.
 */
package com.zalsano.nextel.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.ConnectPhone;
import com.zalsano.nextel.activities.NetworkingRegisterActivity;
import com.zalsano.nextel.activities.SettingsActivity;
import com.zalsano.nextel.host.Phone;
import com.zalsano.nextel.host.PhoneTest;
import com.zalsano.nextel.host.PlayServicesAuth;
import com.zalsano.nextel.utils.ImageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** The own profile: edit with a photo, linked accounts, reset, and the QR code. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = PlayServicesAuth.class, instrumentedPackages = "com.google.android.gms.auth")
public class NetworkingProfileFragmentTest extends PhoneTest {

    @Test
    public void anEditWithAPhotoReachesTheServerAndShowsAfterTheRefresh() throws Exception {
        phone = ConnectPhone.start(ConnectPhone.content(tmp.newFile("networking.json"), null));
        ConnectPhone.logIn(phone, "CARLA");
        phone.run("tap Edit account");
        Activity edit = phone.top();
        assertTrue(edit instanceof NetworkingRegisterActivity);

        phone.run("tap @id/select_image");
        phone.run("tap " + edit.getString(R.string.logo_gallery_string));
        // The gallery choice starts an activity for a result; the shadow hands the recorded
        // request back with ConnectPhone.photo() as the picked data, as a gallery would.
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ConnectPhone.photo()));
        // The app gets time to take in the picked image before the form is sent.
        phone.run("wait 2");
        phone.run("type @id/company Northwind Group");
        phone.run("tap @id/btnRegisterOk");
        String profile = phone.run("wait 3");
        assertTrue(profile, profile.contains("Northwind Group"));

        List<JSONObject> edits = ConnectPhone.kept(phone, "networkingEdits");
        assertEquals(1, edits.size());
        assertEquals("Northwind Group", edits.get(0).getString("company"));
        // The kept edit must carry a logo id other than 1, and the app must hold a local image
        // file under that id.
        int logo = edits.get(0).getInt("logo-id");
        assertTrue(logo != 1);
        assertTrue(ImageUtils.getImageFile(logo).exists());
    }

    @Test
    public void accountsLinkAndUnlinkOnTheProfileAndAResetDropsThem() throws Exception {
        phone = ConnectPhone.start(ConnectPhone.content(tmp.newFile("networking.json"), null));
        ConnectPhone.logIn(phone, "CARLA");

        // Each sign-in stand-in grants at once: Twitter's and LinkedIn's and Facebook's on their
        // pages in the phone's web view, Google's through the phone's Play services for the
        // phone's Google account.
        String screen = "";
        for (String network : new String[]{"Twitter", "LinkedIn", "Facebook", "Google"}) {
            phone.run("tap Connect " + network);
            // The prompt after each Connect is answered Yes for Twitter only and No for the other
            // three.
            phone.run("tap " + ("Twitter".equals(network) ? "Yes" : "No"));
            if ("Google".equals(network)) {
                // Google also asks for an account: the phone's one account is picked, and OK is
                // tapped once it shows.
                phone.run("tap " + Phone.GOOGLE_ACCOUNT);
                phone.waitUntilShown("button: OK");
                phone.run("tap OK");
            }
            // Waits up to 10 s for the Disconnect label; contains is case-sensitive, so
            // "Disconnect X" never matches a check for "Connect X".
            screen = phone.waitUntilShown("Disconnect " + network);
        }
        assertFalse(screen, screen.contains("Connect Twitter"));
        for (String network : new String[]{"Twitter", "LinkedIn", "Facebook", "Google"}) {
            assertTrue(network + " in " + screen, screen.contains("Disconnect " + network));
        }
        assertEquals(4, ConnectPhone.kept(phone, "accountLinks").size());

        phone.run("tap Disconnect Facebook");
        phone.run("tap OK");
        screen = phone.run("wait 3");
        assertTrue(screen, screen.contains("Connect Facebook") && !screen.contains("Disconnect Facebook"));
        List<JSONObject> links = ConnectPhone.kept(phone, "accountLinks");
        // Index 4 is the fifth kept record, the unlink that follows the four links.
        assertEquals("facebook", links.get(4).getString("network"));
        assertFalse(links.get(4).getBoolean("linked"));

        phone.run("tap Reset linked accounts");
        screen = phone.run("wait 3");
        for (String network : new String[]{"Twitter", "LinkedIn", "Facebook", "Google"}) {
            assertTrue(network + " in " + screen, screen.contains("Connect " + network));
        }
        // The reset is kept as one record of its own.
        assertEquals(1, ConnectPhone.kept(phone, "networkingResets").size());
    }

    @Test
    public void theUsersQrCodeShowsInTheSettings() throws Exception {
        phone = ConnectPhone.start(ConnectPhone.content(tmp.newFile("networking.json"), null));
        ConnectPhone.logIn(phone, "CARLA");
        phone.run("back");
        phone.run("menu Settings");
        phone.run("wait 3");
        Activity settings = phone.top();
        assertTrue(settings instanceof SettingsActivity);
        ImageView qr = (ImageView) settings.findViewById(R.id.settings_qr_code);
        assertTrue(qr.isShown());

        byte[] served = get("/mobile.svc/v3/networking/images/qr-2001.png");
        File file = ImageUtils.getImageFile(702001);
        // The app's stored copy of the QR image must equal the server's bytes exactly.
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        // The image view gets its bitmap only after a further wait.
        phone.run("wait 2");
        assertNotNull(qr.getDrawable());
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);
    }

    private byte[] get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(phone.server().getBaseUrl() + path).openConnection();
        // A plain GET to the phone's server that reads the whole body into memory.
        return c.getInputStream().readAllBytes();
    }

}
