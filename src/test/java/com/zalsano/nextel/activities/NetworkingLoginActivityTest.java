/*
 * Drives a Robolectric phone through the networking area's login: a user code typed on the login
 * screen, a new registration with a gallery photo, a social sign-in button, and a session the
 * server stops knowing. Each test builds the server's content from networking.json in the
 * temporary folder with ConnectPhone.content, sometimes editing its JSON first, then starts the
 * phone on it and opens the area with ConnectPhone.open. Steps are phone.run commands whose
 * returned screen text the assertions search. What the server received is read back with
 * ConnectPhone.kept, and Phone.change alters the content mid-test so that later server calls
 * answer differently.
 */
package com.zalsano.nextel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zalsano.nextel.R;
import com.zalsano.nextel.host.Phone;
import com.zalsano.nextel.host.PhoneTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

/** Logging in by code, registering, social sign-in, and the logout on a refused session. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NetworkingLoginActivityTest extends PhoneTest {

    @Test
    public void aWrongCodeIsRefusedAndTheRightOneLogsIn() throws Exception {
        phone = ConnectPhone.start(ConnectPhone.content(tmp.newFile("networking.json"), null));
        ConnectPhone.open(phone);
        phone.run("tap Profile");
        NetworkingLoginActivity login = (NetworkingLoginActivity) phone.top();

        // This four-character code is refused on the phone itself: the password field shows the
        // invalid-code error, and the server has kept no login for it.
        phone.run("type @id/password ABCD");
        phone.run("tap @id/login");
        assertEquals(login.getString(R.string.invalid_user_code), String.valueOf(((EditText) login.findViewById(R.id.password)).getError()));
        assertTrue(ConnectPhone.kept(phone, "networkingLogins").isEmpty());

        // This code passes the phone's check and reaches the server, which answers that the user
        // does not exist, so a toast shows and the same login screen stays on top.
        phone.run("type @id/password ZZZZZ");
        // The screen text of the tap and the wait are joined so that a toast shown during the wait
        // is still caught.
        String screen = phone.run("tap @id/login") + phone.run("wait 2");
        assertTrue(screen, screen.contains("toast: " + login.getString(R.string.error_user_does_not_exist)));
        assertTrue(phone.top() == login);

        phone.run("type @id/password david");
        screen = phone.run("tap @id/login") + phone.run("wait 4");
        assertTrue(screen, phone.top() instanceof NetworkingActivity);
        assertTrue(screen, screen.contains("David Smit") && screen.contains("DAVID") && screen.contains("Chats"));
        // Exactly two logins reached the server: the refused one first and the accepted one
        // second. The first four-character code therefore never got there.
        List<JSONObject> logins = ConnectPhone.kept(phone, "networkingLogins");
        assertEquals(2, logins.size());
        assertFalse(logins.get(0).getBoolean("accepted"));
        assertTrue(logins.get(1).getBoolean("accepted"));
    }

    @Test
    public void aNewRegistrationWithAPhotoReachesTheServerAndTheOthersListAfterTheirSync() throws Exception {
        phone = ConnectPhone.start(ConnectPhone.content(tmp.newFile("networking.json"), null));
        ConnectPhone.open(phone);
        phone.run("tap Profile");
        phone.run("tap New account");
        Activity register = phone.top();
        assertTrue(register instanceof NetworkingRegisterActivity);

        // The gallery option starts an ACTION_PICK activity for a result, and the shadow answers
        // it with the sample photo's URI as if the user had picked it.
        phone.run("tap @id/select_image");
        phone.run("tap " + register.getString(R.string.logo_gallery_string));
        ShadowActivity.IntentForResult pick = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(register).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ConnectPhone.photo()));
        phone.run("wait 2");

        // An empty name is refused with an error on the name field, and the single kept
        // registration below shows it was never sent.
        phone.run("type @id/editTextLoginRegister");
        phone.run("tap @id/btnRegisterOk");
        assertNotNull(((EditText) register.findViewById(R.id.editTextLoginRegister)).getError());
        phone.run("type @id/editTextLoginRegister Fiona Maes");
        phone.run("type @id/company Adatum");
        phone.run("type @id/usr_position Buyer");
        phone.run("tap @id/btnRegisterOk");
        phone.run("wait 4");
        String screen = phone.run("wait 3");
        assertTrue(screen, phone.top() instanceof NetworkingActivity);
        assertTrue(screen, screen.contains("Fiona Maes") && screen.contains("Adatum"));

        // The registration carries the typed name and position and a logo id, and the code it
        // received is on the phone's screen.
        List<JSONObject> registered = ConnectPhone.kept(phone, "networkingRegistrations");
        assertEquals(1, registered.size());
        JSONObject fiona = registered.get(0);
        assertEquals("Fiona Maes", fiona.getString("name"));
        assertEquals("Buyer", fiona.getString("position"));
        assertTrue(fiona.has("logo-id"));
        assertTrue(screen, screen.contains(fiona.getString("code")));

        // The users of the server's next sync carry Fiona and her photo; and a user who
        // registers on another phone shows in Fiona's list after her next sync.
        JSONObject diff = new JSONObject(get("/mobile.svc/v3/update/1?section=networkingUsers"));
        assertTrue(diff.toString(), diff.toString().contains("Fiona Maes"));
        // Escaped slashes in the JSON text are unescaped first, because the image path built from
        // the logo id is matched as a plain string.
        assertTrue(diff.toString(), diff.toString().replace("\\/", "/").contains("/networking/images/" + fiona.getInt("logo-id") + ".jpg"));
        // Another user registers directly at the server. After going back and reopening the area,
        // People lists that user and leaves out the phone's own user.
        register("Gus Wouters");
        phone.run("back");
        ConnectPhone.open(phone);
        screen = phone.run("tap People");
        assertTrue(screen, screen.contains("Gus Wouters") && !screen.contains("Fiona Maes"));
    }

    /**
     * Plain GET on the phone's local server, with the same event code header that register sends;
     * the whole body is read as UTF-8.
     */
    private String get(String path) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(phone.server().getBaseUrl() + path).openConnection();
        c.setRequestProperty("EO-Event-Code", "860");
        return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Posts a user straight to the server's networking users endpoint with an empty device id, as
     * another phone would, and fails the test unless the answer is 201.
     */
    private void register(String name) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(phone.server().getBaseUrl()
                + "/mobile.svc/v3/networking/users").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("EO-Event-Code", "860");
        c.setDoOutput(true);
        c.getOutputStream().write(new JSONObject().put("name", name).put("deviceId", "").toString()
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(201, c.getResponseCode());
    }

    @Test
    public void aSocialSignInLogsInTheUserWhoLinkedThatAccount() throws Exception {
        // The third user in the content gets a linkedin token under links; the first sign-in runs
        // while the content has no signIn entry.
        File content = ConnectPhone.content(tmp.newFile("networking.json"), root ->
                root.getJSONArray("users").getJSONObject(2).put("links", new JSONObject().put("linkedin", "eva-li-token")));
        phone = ConnectPhone.start(content);
        ConnectPhone.open(phone);
        phone.run("tap Profile");
        Activity login = phone.top();

        // The phone's user signs in with a LinkedIn account that nobody has linked, then with Eva's.
        String screen = signIn("LinkedIn");
        assertTrue(screen, screen.contains("toast: " + login.getString(R.string.networking_login_error)));
        // Once the content's signIn entry carries the same token that was linked to the user, the
        // second attempt logs that user in.
        Phone.change(content, root -> root.put("signIn", new JSONObject().put("linkedin", "eva-li-token")));
        screen = signIn("LinkedIn");
        assertTrue(screen, phone.top() instanceof NetworkingActivity && screen.contains("Eva Peeters"));
        List<JSONObject> logins = ConnectPhone.kept(phone, "networkingLogins");
        // The refused attempt is the first kept login; the second is recorded with type 1 and
        // accepted.
        assertEquals(1, logins.get(1).getInt("type"));
        assertTrue(logins.get(1).getBoolean("accepted"));
    }

    @Test
    public void aSessionTheServerRefusesIsLoggedOut() throws Exception {
        File content = ConnectPhone.content(tmp.newFile("networking.json"), null);
        phone = ConnectPhone.start(content);
        ConnectPhone.logIn(phone, "EVA42");
        // Eva's account is removed at the server.
        Phone.change(content, root -> root.getJSONArray("users").remove(2));
        phone.run("tap Messages");
        phone.run("tap New message");
        phone.run("type @id/messageText Still there?");
        phone.run("tap @id/networking_message_send");
        phone.run("wait 3");
        // The session's user is gone from the server, so the send is refused and no message is
        // kept.
        assertTrue(ConnectPhone.kept(phone, "messages").isEmpty());

        phone.run("back");
        // Reopening the area shows no Chats, and Profile leads to the login screen again, so the
        // refused session was logged out.
        String screen = ConnectPhone.open(phone);
        assertFalse(screen, screen.contains("Chats"));
        phone.run("tap Profile");
        assertTrue(phone.top() instanceof NetworkingLoginActivity);
    }

    /** Taps a sign-in button; the sign-in stand-in signs the phone's user in on its page. */
    private String signIn(String network) throws Exception {
        // The waits of one and then three seconds each add their screen text, so a toast shown in
        // between is not lost.
        String screen = phone.run("tap " + network);
        screen += phone.run("wait 1");
        return screen + phone.run("wait 3");
    }

}
