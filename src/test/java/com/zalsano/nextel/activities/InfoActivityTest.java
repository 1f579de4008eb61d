/*
 * Tests the info module on the sample info.json. It covers the tab's list of content pages and
 * notifications, and the count of unread notifications in the database and on the home badge. It
 * also covers the case where a single content row is shown directly in the tab, first as a page
 * and then as a web page. The second test edits a copy of the content, relaunches the app and
 * checks the URL the web view loaded.
 */
package com.zalsano.nextel.activities;

import static com.zalsano.nextel.activities.InfoPhone.count;
import static com.zalsano.nextel.activities.InfoPhone.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalsano.nextel.host.Phone;
import com.zalsano.nextel.host.PhoneTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

/** The info module (action types 7 and 53): its content tab and its notifications tab. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class InfoActivityTest extends PhoneTest {

    /** Whether the screen shows a badge with this number (a line of its own). */
    private static boolean badge(String screen, int n) {
        // Spaces are removed and the text split into lines, so only a line that is exactly the
        // number counts: " 2 " matches n=2, but "Hall 2" does not.
        return Arrays.asList(screen.replace(" ", "").split("\n")).contains(String.valueOf(n));
    }

    @Test
    public void infoTabListsItsPagesAndOpeningNotificationsMarksThemRead() throws Exception {
        phone = new Phone(new File("stubs/sample/info.json"));
        phone.launch();
        // After the first sync the home screen shows a badge of 2 unread notifications.
        assertTrue(badge(phone.run("wait 6"), 2));
        phone.run("tap Info");
        String info = phone.run("wait 3");
        assertTrue(info, phone.top() instanceof InfoActivity && title(phone).endsWith("Info"));
        assertTrue(info.contains("Welcome") && info.contains("Practical information"));
        assertTrue(info.contains("Keynote moved") && info.contains("Example Expo starts on 15 June."));
        // Both notifications are still flagged new while only the info tab has been opened.
        assertEquals(2, count("PushNotification", "is_new = 1"));

        phone.run("tap Notifications");
        assertTrue(title(phone).endsWith("Notifications"));
        // Opening the notifications tab clears the new flag on every notification.
        assertEquals(0, count("PushNotification", "is_new = 1"));
        // Back on the home screen, the badge of 2 is gone.
        assertFalse(badge(phone.run("back"), 2));
        phone.run("tap Info");
        phone.run("wait 2");
        phone.run("tap Welcome");
        phone.run("wait 2");
        assertTrue(phone.top() instanceof ContentPageActivity && title(phone).endsWith("Welcome"));
    }

    /** One info row is shown in the tab itself: a content page, or a web page. */
    @Test
    public void aSingleInfoRowIsShownInTheTabItself() throws Exception {
        // Removes the second content row, leaving one, so the tab shows that page itself instead
        // of a list.
        File file = InfoPhone.content(root -> root.getJSONObject("sections").getJSONArray("contentlist").remove(1));
        phone = InfoPhone.start(file);
        phone.run("tap Info");
        String page = phone.run("wait 3");
        assertTrue(page, phone.top() instanceof InfoActivity && title(phone).endsWith("Welcome"));
        assertTrue(page.contains("button: www.example.org") && page.contains("button: Share"));

        // Turns the remaining row into a web page: type 1 with a URL as its content.
        Phone.change(file, root -> {
            JSONObject row = root.getJSONObject("sections").getJSONArray("contentlist").getJSONObject(0).getJSONObject("fields");
            row.put("type", 1).put("content", "https://www.example.org/info");
        });
        // Relaunching and waiting out the sync lets the app take the changed content.
        phone.run("launch");
        phone.run("wait 6");
        phone.run("tap Info");
        phone.run("wait 3");
        assertEquals("https://www.example.org/info", InfoPhone.loadedUrl(phone));
    }
}
