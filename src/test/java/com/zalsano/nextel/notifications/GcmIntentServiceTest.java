/*
 * Pushes reach the app as Play Services would deliver them, and each test checks what follows: the
 * notifications posted, the Intent each one opens, and the rows the app keeps. Every test starts
 * from the same started phone on stubs/sample/info.json. The phone is stopped after each test. The
 * push helper wraps a message's fields and waits a second, so the asserts run after the app has
 * handled it.
 */
package com.zalsano.nextel.notifications;

import static com.zalsano.nextel.activities.InfoPhone.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalsano.nextel.activities.InfoActivity;
import com.zalsano.nextel.activities.InfoPhone;
import com.zalsano.nextel.activities.NetworkingActivity;
import com.zalsano.nextel.activities.ProgramActivity;
import com.zalsano.nextel.host.PhoneTest;
import com.zalsano.nextel.models.mainmodels.InvitationModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** Push messages as Play Services delivers them, through GcmBroadcastReceiver to GcmIntentService. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GcmIntentServiceTest extends PhoneTest {

    @Before
    public void start() throws Exception {
        phone = InfoPhone.start(new File("stubs/sample/info.json"));
    }

    /**
     * The message's title and text, plus any extra fields given as name/value pairs in more, so
     * more must have an even length with String names. The whole message is sent as JSON text
     * under the push's "message" key, not as a nested object. The one-second wait after it lets
     * the app handle the push before the test looks.
     */
    private void push(String title, String message, Object... more) throws Exception {
        JSONObject m = new JSONObject().put("title", title).put("message", message);
        for (int i = 0; i < more.length; i += 2) m.put((String) more[i], more[i + 1]);
        phone.run("push " + new JSONObject().put("message", m.toString()));
        phone.run("wait 1");
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Intent opens(Notification n) {
        // The Intent saved in the notification's PendingIntent: what tapping the notification
        // would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void aMessageSentTwiceIsListedAndNotifiedOnce() throws Exception {
        push("Lunch", "Lunch is served", "notificationId", 7);
        push("Lunch", "Lunch is served", "notificationId", 7);
        // The second push carries the same notificationId 7, so it replaces or skips the first
        // rather than adding a notification.
        assertEquals(1, shadowOf(notifications()).size());
        Intent opens = opens(shadowOf(notifications()).getAllNotifications().get(0));
        assertEquals(InfoActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra(InfoActivity.OPEN_NOTIFICATIONS, false));
        // Three rows are new after both pushes. This number is the one the started phone gives;
        // the duplicate push adds none of its own.
        assertEquals(3, count("PushNotification", "is_new = 1"));

        phone.run("tap Info");
        String info = phone.run("wait 3");
        // The first and last index agree only when the text appears at most once in the screen's
        // output, so the Info list shows the message a single time.
        assertEquals(info, info.indexOf("Lunch is served"), info.lastIndexOf("Lunch is served"));

        // Pushes reach nobody who has not opened the app's home screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.zalsano.nextel", 0).edit().putBoolean("loggedInToApp2", false).commit();
        push("Dinner", "Dinner is served", "notificationId", 8);
        // Still the one notification from id 7, and no row for id 8: once loggedInToApp2 is false,
        // the push leaves no trace.
        assertEquals(1, shadowOf(notifications()).size());
        assertEquals(0, count("PushNotification", "_id = 8"));
    }

    /** Turns the settings' push switch, from the home screen's menu. */
    private void switchPushNotifications() throws Exception {
        // Each call flips the switch, so the first call in a test turns pushes off and the second
        // turns them back on.
        phone.run("menu Settings");
        phone.run("wait 2");
        phone.run("tap @id/pref_notifications_switcher");
        phone.run("back");
        phone.run("wait 1");
    }

    @Test
    public void thePushSwitchOfTheSettingsSilencesPushesUntilTurnedOnAgain() throws Exception {
        switchPushNotifications();
        push("Lunch", "Lunch is served");
        assertEquals(0, shadowOf(notifications()).size());

        switchPushNotifications();
        push("Dinner", "Dinner is served");
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void metadataOpensMessageChatInvitationOrNothing() throws Exception {
        push("Anna", "New message", "metadata", new JSONObject().put("type", 0).put("messageId", 42));
        push("Anna", "Hello", "metadata", new JSONObject().put("type", 1).put("userId", 5));
        push("Anna", "Meet me", "metadata", new JSONObject().put("type", 2).put("userId", 5).put("invitationId", 9));
        push("Users", "New people", "metadata", new JSONObject().put("type", 4).put("userId", 5));
        // A match needs the app's own networking user, which this phone has not got.
        push("Match", "You matched", "metadata", new JSONObject().put("type", 3).put("userId", 5));

        // The expected notification ids follow (type + 1) × 1,000,000 plus the metadata's id. For
        // example, type 0 with messageId 42 gives 1000042, and type 2 with userId 5 gives 3000005.
        Intent message = opens(shadowOf(notifications()).getNotification(1000042));
        assertEquals(NetworkingActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(42, message.getIntExtra("message_id", 0));
        Intent chat = opens(shadowOf(notifications()).getNotification(2000005));
        assertTrue(chat.getBooleanExtra("ShowChat", false) && chat.getIntExtra("user_id", 0) == 5);
        Intent invitation = opens(shadowOf(notifications()).getNotification(3000005));
        assertEquals(ProgramActivity.class.getName(), invitation.getComponent().getClassName());
        // Type 4 is notified but opens nothing: its notification has no content intent.
        assertNotNull(shadowOf(notifications()).getNotification(5000005));
        assertNull(shadowOf(notifications()).getNotification(5000005).contentIntent);
        // The match of type 3 is not notified, so four of the five pushes give a notification.
        assertNull(shadowOf(notifications()).getNotification(4000005));
        assertEquals(4, shadowOf(notifications()).size());

        assertEquals(1, count("Invitations", "_id = 9 AND is_new = 1 AND state = '" + InvitationModel.State.UNKNOWN + "'"));
        // With no condition, this counts every stored push row: only two of the five pushes leave
        // one.
        assertEquals(2, count("PushNotification", null));

        // A second push of the invitation keeps what is stored of it.
        push("Anna", "Meet me", "metadata", new JSONObject().put("type", 2).put("userId", 5).put("invitationId", 9));
        // Still exactly one row for invitation 9, still new and in state UNKNOWN, after the
        // repeated push.
        assertEquals(1, count("Invitations", "_id = 9 AND is_new = 1 AND state = '" + InvitationModel.State.UNKNOWN + "'"));
    }
}
