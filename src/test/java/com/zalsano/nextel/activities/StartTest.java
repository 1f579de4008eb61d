/*
 * Covers the app's start through the scripted phone: the first start from the bundled database and
 * its sync, the push registration, leaving the splash early, the home modules and the two login
 * gates. content writes a changed copy of the sample event file, and firstStart launches a new
 * Phone on it and waits through the first sync. Most tests then launch again so that the synced
 * configuration takes effect. Results are read from the screen dumps and from what the server
 * kept: statistics, device registrations, logins and password recoveries.
 */
package com.zalsano.nextel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalsano.nextel.host.Phone;
import com.zalsano.nextel.host.PhoneTest;
import com.zalsano.nextel.host.PlayServicesPresent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The start: launcher to home screen, the login gates and the home buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartTest extends PhoneTest {

    /** The sample content, with some configuration keys and top-level keys changed. */
    private static File content(String configKey, Object configValue, boolean externalLogin) throws Exception {
        // Reads the sample event file fresh on each call, so changes never carry over between
        // tests.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File("stubs/sample/event.json").toPath()), StandardCharsets.UTF_8));
        // A null key leaves the config as it is. externalLogin is written every time, false
        // included.
        if (configKey != null) json.getJSONObject("config").put(configKey, configValue);
        json.put("externalLogin", externalLogin);
        // A new temporary file is made for each call, so the sample file itself is never written.
        File file = File.createTempFile("event", ".json");
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A first start: home from the bundled database, then the first sync of the content. */
    private String firstStart(File content) throws Exception {
        phone = new Phone(content);
        phone.launch();
        // The six-second wait covers the splash and the first sync. Its dump is returned for the
        // caller to check.
        return phone.run("wait 6");
    }

    @Test
    public void startShowsTheHomeModulesAndSendsStatisticsOncePerVersion() throws Exception {
        String home = firstStart(content(null, null, false));
        assertTrue(home, home.startsWith("== MainActivity"));
        for (String module : new String[]{"Programme", "Exhibitors", "Speakers", "News", "Sponsors", "Info"}) {
            assertTrue(module, home.contains(module));
        }
        assertTrue(home.contains("button: Search by tag"));
        // The first start sends exactly one statistics record, carrying the app version.
        assertEquals(1, phone.server().getStatistics().size());
        assertEquals("2.0", phone.server().getStatistics().get(0).getString("app-version"));

        // A second launch of the same version adds no record, so the count stays at 1.
        phone.run("launch");
        phone.run("wait 4");
        assertEquals(1, phone.server().getStatistics().size());
    }

    @Test
    @Config(sdk = 35, shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
    public void withPlayServicesTheStartRegistersForPushAtTheServer() throws Exception {
        firstStart(content(null, null, false));
        // The registration id the app stored in its preferences must be the one the server
        // received in its first registration.
        String regId = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("com.zalsano.nextel", 0).getString("GCM regId2", "");
        assertFalse(regId.isEmpty());
        assertEquals(regId, phone.server().getDeviceRegistrations().get(0).getString("registration-id"));
    }

    @Test
    @Config(sdk = 35, shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
    public void leavingTheSplashAtOnceOpensNoHome() throws Exception {
        firstStart(content(null, null, false));
        // The second launch is left with back at once, before the splash can go on to the home
        // screen.
        phone.run("launch");
        String closed = phone.run("back");
        assertTrue(closed, closed.contains("no activity: the app has closed"));
        // the phone's steps stop with the app, so its looper and tasks run on here
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Nothing may start once the app has closed. A late start from the splash would show up
        // here as a started activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aHomeWithoutModulesStillOpens() throws Exception {
        File content = content(null, null, false);
        // Sets every home module's isActive value to false, so the home screen has no module to
        // show.
        Phone.change(content, root -> {
            JSONObject modules = root.getJSONObject("decor").getJSONObject("homeScreen").getJSONObject("modules");
            for (java.util.Iterator<String> it = modules.keys(); it.hasNext(); ) {
                modules.getJSONObject(it.next()).getJSONObject("isActive").getJSONObject("isActive").put("value", false);
            }
        });
        firstStart(content);
        // Launching again uses the synced content with the modules turned off. The dump must show
        // home with no failed step.
        String home = phone.run("launch") + phone.run("wait 3");
        assertTrue(home, home.contains("== MainActivity") && !home.contains("step failed"));
    }

    @Test
    public void homeButtonOpensItsModule() throws Exception {
        firstStart(content(null, null, false));
        phone.run("tap Speakers");
        String screen = phone.run("wait 2");
        assertTrue(screen, screen.startsWith("== SpeakersActivity"));
    }

    @Test
    public void appPasswordGate() throws Exception {
        firstStart(content("api.password", "1234", false));
        // The synced configuration now asks for the app password on the next start.
        String dialog = phone.run("launch") + phone.run("wait 2");
        assertTrue(dialog, dialog.contains("Log in"));
        // A wrong password keeps the splash on top with the dialog still open.
        phone.run("type 0000");
        String wrong = phone.run("tap OK");
        assertTrue(wrong, wrong.startsWith("== SplashActivity") && wrong.contains("Log in"));
        phone.run("type 1234");
        phone.run("tap OK");
        // The right password lets the splash go on to the home screen.
        String home = phone.run("wait 3");
        assertTrue(home, home.startsWith("== MainActivity"));
    }

    @Test
    public void cancellingTheAppPasswordClosesTheApp() throws Exception {
        firstStart(content("api.password", "1234", false));
        phone.run("launch");
        phone.run("wait 2");
        // Cancelling the password dialog closes the app, and no activity is left.
        String closed = phone.run("tap Cancel");
        assertTrue(closed, closed.contains("no activity: the app has closed"));
    }

    @Test
    public void externalLoginLetsAKnownUserInAndRefusesAnUnknownOne() throws Exception {
        firstStart(content(null, null, true));
        String dialog = phone.run("launch") + phone.run("wait 2");
        assertTrue(dialog, dialog.contains("Log in with your Example Expo account."));
        phone.run("type @id/login_username nobody@example.org");
        phone.run("type @id/login_password expo2026");
        // A refused user stays on the form with an error. The server keeps each attempt with its
        // accepted flag, in order, so index 0 is this refusal and index 1 the later success.
        String refused = phone.run("tap @id/main_login_login") + phone.run("wait 2");
        assertTrue(refused, refused.contains("Wrong e-mail or password."));
        assertFalse(phone.server().getKept("logins").get(0).getBoolean("accepted"));

        // Only the address is typed again, and the password field keeps its earlier text.
        phone.run("type @id/login_username anna@example.org");
        String home = phone.run("tap @id/main_login_login") + phone.run("wait 4");
        assertTrue(home, home.contains("== MainActivity"));
        assertTrue(phone.server().getKept("logins").get(1).getBoolean("accepted"));
    }

    @Test
    public void lostPasswordIsSentForAKnownAddressOnly() throws Exception {
        firstStart(content(null, null, true));
        phone.run("launch");
        phone.run("wait 2");
        phone.run("tap Forgot your password?");
        phone.run("type @id/email nobody@example.org");
        String refused = phone.run("tap @id/send") + phone.run("wait 2");
        // An unknown address gets an error and is never kept. The size check below confirms that
        // the known address is the only recovery the server kept.
        assertTrue(refused, refused.contains("This email address was not accepted."));
        phone.run("type @id/email anna@example.org");
        String sent = phone.run("tap @id/send") + phone.run("wait 2");
        assertTrue(sent, sent.contains("An email has been sent to you."));
        assertEquals("anna@example.org", phone.server().getKept("passwordRecoveries").get(0).getString("email"));
        assertEquals(1, phone.server().getKept("passwordRecoveries").size());
    }
}
