/*
 * Tests the Connect module built from a networking.json content file. Entering the module
 * refreshes the user list before showing it, and pressing back during that refresh cancels
 * entering. The users list supports search and filters by sector, and it opens a profile with chat
 * and invitation. ConnectPhone starts the phone past its first sync and opens the module. The
 * first test edits the served file while the app runs, to add a user that the first sync never
 * saw.
 */
package com.zalsano.nextel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.host.Phone;
import com.zalsano.nextel.host.PhoneTest;
import com.zalsano.nextel.widgets.CustomProgressDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Entering the Connect module, and its users list with search, filters and profiles. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NetworkingActivityTest extends PhoneTest {

    @Test
    public void enteringRefreshesTheUsersBeforeTheModuleShowsThem() throws Exception {
        File content = ConnectPhone.content(tmp.newFile("networking.json"), null);
        phone = ConnectPhone.start(content);
        // A user who joins after the app's own sync (which leaves the networking users out).
        Phone.change(content, root -> root.getJSONArray("users").put(new JSONObject()
                .put("id", 2004).put("email", "gina@example.org").put("password", "Gina2026")
                .put("code", "GINA4").put("name", "Gina Claes").put("company", "Tailspin")));

        // Entering the module must fetch the users again, so the user added above appears under
        // People.
        String screen = ConnectPhone.open(phone);
        assertTrue(screen, phone.top() instanceof NetworkingActivity);
        assertTrue(screen, screen.contains("New message"));
        screen = phone.run("tap People");
        // Gina Claes exists only in the edited file, so her name proves the refresh ran before the
        // list showed.
        for (String name : new String[]{"Carla Jansen", "David Smit", "Eva Peeters", "Gina Claes"}) {
            assertTrue(name + " in " + screen, screen.contains(name));
        }
    }

    @Test
    public void backWhileTheUsersAreRefreshedCancelsEntering() throws Exception {
        phone = ConnectPhone.start(ConnectPhone.content(tmp.newFile("networking.json"), null));
        phone.run("tap Connect");
        // Runs the app's work one step at a time until the refresh's progress shows.
        for (int i = 0; i < 500 && !(ConnectPhone.dialog() instanceof CustomProgressDialog); i++) {
            // Sleeps between single main-looper tasks so background work can post back. The loop
            // stops after 500 steps, about five seconds, and the assert below then fails.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(ConnectPhone.dialog() instanceof CustomProgressDialog);
        // Back while the progress dialog shows cancels entering: after the wait the home screen is
        // on top.
        phone.run("back");
        String screen = phone.run("wait 4");
        assertTrue(screen, phone.top() instanceof MainActivity);

        // Entering again after a cancel still opens the module.
        screen = ConnectPhone.open(phone);
        assertTrue(screen, phone.top() instanceof NetworkingActivity);
    }

    @Test
    public void theUsersListSearchesFiltersAndOpensAProfileWithChatAndInvitation() throws Exception {
        phone = ConnectPhone.start(ConnectPhone.content(tmp.newFile("networking.json"), null));
        ConnectPhone.logIn(phone, "CARLA");
        phone.run("tap People");
        NetworkingActivity module = (NetworkingActivity) phone.top();
        ListView list = (ListView) module.findViewById(R.id.list_view);
        // After Carla logs in, the list shows the other two users, in this order.
        assertEquals(Arrays.asList("David Smit", "Eva Peeters"), names(list));

        // The search item is found in the toolbar's menu by the Menu.FIRST id. It is expanded so
        // that its SearchView exists.
        android.view.MenuItem searchItem = Phone.find(module.getWindow().getDecorView(), android.support.v7.widget.Toolbar.class)
                .getMenu().findItem(android.view.Menu.FIRST);
        searchItem.expandActionView();
        SearchView search = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(searchItem);
        // Setting the query without submitting filters the rows: "pee" in lower case matches Eva
        // Peeters only.
        search.setQuery("pee", false);
        phone.run("wait 1");
        assertEquals(Arrays.asList("Eva Peeters"), names(list));
        // Clearing the query restores both users before the filter is tried.
        search.setQuery("", false);
        phone.run("wait 1");

        phone.run("tap Filter");
        phone.run("tap Sector: All");
        phone.run("tap Technology");
        phone.run("wait 1");
        // The Technology sector leaves only David Smit.
        assertEquals(Arrays.asList("David Smit"), names(list));
        phone.run("tap Filter");
        phone.run("tap Clear filters");
        phone.run("wait 1");
        // Clearing the filters brings both users back.
        assertEquals(2, names(list).size());

        String profile = phone.run("tap Eva Peeters");
        assertTrue(profile, phone.top() instanceof NetworkingProfileActivity);
        assertTrue(profile, profile.contains("Fabrikam") && profile.contains("Partnerships"));
        phone.run("tap @id/networking_profile_chat");
        String chat = phone.run("wait 2");
        // The chat button opens a chat screen that names Eva.
        assertTrue(chat, phone.top() instanceof NetworkingChatActivity && chat.contains("Eva Peeters"));
        // Back returns to the profile so its invite button can be tapped.
        phone.run("back");
        phone.run("tap @id/invite");
        String invite = phone.run("wait 1");
        assertTrue(invite, phone.top() instanceof SendInviteActivity && invite.contains("Eva Peeters"));
    }

    private static List<String> names(ListView list) {
        List<String> names = new java.util.ArrayList<>();
        // The pipe is escaped because split takes a regex, where a bare | would split between
        // every character. The first field of each row is the name.
        for (String row : ConnectPhone.rows(list)) names.add(row.split("\\|")[0]);
        return names;
    }

}
