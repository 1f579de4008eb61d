/*
 * Tests the Connect module when the content sets externalLogin, so the event's own accounts are
 * used. It covers a login whose password is case sensitive, a profile photo, and a password change
 * with checks on the old and new values. It also covers the lost password form. Besides driving
 * the screens, the tests read the password the app's database keeps and call the test server
 * directly over HTTP. These calls check which password the server accepts and change the password
 * as another phone would. ConnectPhone.kept reads the records the test server kept of password
 * changes, photos and recoveries.
 */
package com.zalsano.nextel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.host.PhoneTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * With the event's own accounts (external login): logging in, the private profile's
 * photo, the password change and the lost password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NetworkingChangePasswordActivityTest extends PhoneTest {

    @Test
    public void aLoggedInUserSendsAPhotoAndChangesThePasswordButNotWithAWrongOldOne() throws Exception {
        phone = ConnectPhone.start(ConnectPhone.content(tmp.newFile("networking.json"), root -> root.put("externalLogin", true)));
        ConnectPhone.open(phone);
        phone.run("tap Profile");
        phone.run("type @id/login_username carla@example.org");
        phone.run("type @id/login_password carla2026");
        // The lower-case password is refused. The texts from the tap and the wait are joined so
        // the toast is found in either.
        String screen = phone.run("tap @id/main_login_login") + phone.run("wait 2");
        assertTrue(screen, screen.contains("toast: Wrong e-mail or password."));
        phone.run("type @id/login_password Carla2026");
        phone.run("tap @id/main_login_login");
        screen = phone.run("wait 5");
        assertTrue(screen, phone.top() instanceof NetworkingActivity && screen.contains("Carla Jansen"));
        // The database must not hold the password as it was typed.
        assertFalse(storedPassword().contains("Carla2026"));

        phone.run("tap Edit account");
        Activity edit = phone.top();
        assertTrue(edit instanceof NetworkingRegisterPrivateActivity);
        phone.run("tap @id/select_image");
        // Choosing the gallery starts a pick activity, whose result is supplied below.
        phone.run("tap " + edit.getString(R.string.logo_gallery_string));
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // receiveResult hands the edit screen RESULT_OK with the photo's URI, as a gallery app
        // would.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ConnectPhone.photo()));
        phone.run("wait 2");

        phone.run("tap @id/change_password");
        Activity change = phone.top();
        assertTrue(change instanceof NetworkingChangePasswordActivity);
        phone.run("type @id/old_password Carla2025");
        phone.run("type @id/new_password Connect2027");
        phone.run("type @id/confirm_password Connect2027");
        phone.run("tap @id/save_password");
        // A wrong old password is reported on the old password field.
        assertEquals(change.getString(R.string.networking_incorrect_old_password), error(change, R.id.old_password));
        phone.run("type @id/old_password Carla2026");
        // The confirmation keeps Connect2027 from before, but the new password has no capital
        // letter, so validation fails on that field.
        phone.run("type @id/new_password connect2027");
        phone.run("tap @id/save_password");
        assertEquals(change.getString(R.string.networking_error_1_capital_letter), error(change, R.id.new_password));
        // Neither refused attempt reached the server.
        assertTrue(ConnectPhone.kept(phone, "passwordChanges").isEmpty());
        phone.run("type @id/new_password Connect2027");
        // With a valid new password the change succeeds and the server records it.
        screen = phone.run("tap @id/save_password") + phone.run("wait 3");
        assertTrue(screen, screen.contains("toast: " + change.getString(R.string.networking_password_change_success)));
        assertEquals(1, ConnectPhone.kept(phone, "passwordChanges").size());
        // The server now accepts the new password, while the database still does not hold it as
        // typed.
        assertTrue(login("carla@example.org", "Connect2027"));
        assertFalse(storedPassword().contains("Connect2027"));

        // Changed again on another phone: the old password this phone knows is refused there.
        HttpURLConnection c = (HttpURLConnection) new URL(phone.server().getBaseUrl()
                + "/mobile.svc/v3/networking/users/2001/password").openConnection();
        c.setRequestMethod("PUT");
        c.setRequestProperty("EO-Event-Code", "860");
        c.setDoOutput(true);
        c.getOutputStream().write("{\"oldPassword\":\"Connect2027\",\"newPassword\":\"Elsewhere2028\"}".getBytes(StandardCharsets.UTF_8));
        // 204 is the server accepting the change with no response body.
        assertEquals(204, c.getResponseCode());
        phone.run("tap @id/change_password");
        change = phone.top();
        phone.run("type @id/old_password Connect2027");
        phone.run("type @id/new_password Final2029");
        phone.run("type @id/confirm_password Final2029");
        // The phone still sends Connect2027 as the old password, which the server no longer takes,
        // so an error toast shows.
        screen = phone.run("tap @id/save_password") + phone.run("wait 3");
        assertTrue(screen, screen.contains("toast: " + change.getString(R.string.networking_password_change_error)));
        assertEquals(2, ConnectPhone.kept(phone, "passwordChanges").size());
        // The server still accepts only the password set elsewhere.
        assertTrue(login("carla@example.org", "Elsewhere2028"));
        phone.run("back");

        // Back from the change screen returns to the very same edit screen instance.
        assertTrue(phone.top() == edit);
        // Saving the profile sends the photo picked earlier: one image for user 2001 with a
        // non-empty body.
        phone.run("tap @id/btnRegisterOk");
        phone.run("wait 3");
        List<JSONObject> photos = ConnectPhone.kept(phone, "networkingImages");
        assertEquals(1, photos.size());
        assertEquals(2001, photos.get(0).getInt("userId"));
        assertTrue(photos.get(0).getInt("bytes") > 0);
    }

    @Test
    public void aLostPasswordIsSentForAKnownAddressOnly() throws Exception {
        phone = ConnectPhone.start(ConnectPhone.content(tmp.newFile("networking.json"), root -> root.put("externalLogin", true)));
        ConnectPhone.open(phone);
        phone.run("tap Profile");
        phone.run("tap @id/main_lost_password");
        phone.run("type @id/email nobody@example.org");
        String screen = phone.run("tap @id/send") + phone.run("wait 2");
        // An address with no account gets the incorrect password toast.
        assertTrue(screen, screen.contains("toast: " + phone.top().getString(R.string.incorrect_password)));
        phone.run("type @id/email eva@example.org");
        screen = phone.run("tap @id/send") + phone.run("wait 2");
        assertTrue(screen, screen.contains(phone.top().getString(R.string.lost_password_success)));
        // The first recovery the server recorded is for the known address.
        assertEquals("eva@example.org", ConnectPhone.kept(phone, "passwordRecoveries").get(0).getString("email"));
    }

    private static String error(Activity a, int field) {
        // String.valueOf turns a missing error into "null", so a field without an error never
        // equals an expected message.
        return String.valueOf(((EditText) a.findViewById(field)).getError());
    }

    /** What the phone keeps of the password, for the next change. */
    private static String storedPassword() {
        SQLiteDataHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), SQLiteDataHelper.class);
        try {
            // Config row 0 holds the stored password. The helper is released in finally so the
            // reference count taken by getHelper stays balanced.
            return db.getConfigDAO().queryForId(0).getMbUserPassword();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /** Whether the server takes the e-mail and password, as the next login asks it. */
    private boolean login(String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(phone.server().getBaseUrl() + "/mobile.svc/v3/external-login").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("EO-Event-Code", "860");
        c.setDoOutput(true);
        c.getOutputStream().write(new JSONObject().put("email", email).put("password", password).toString().getBytes(StandardCharsets.UTF_8));
        // getInputStream throws on an error status, so a refused login fails the test instead of
        // returning false. Otherwise the returned id must be Carla's, 2001.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("id") == 2001;
    }
}
