/*
 * Tests the program schedule screens on the program sample: the day tabs, search, the tag filter,
 * and favourites, both those kept on the phone and those fetched from the server after an external
 * login. Each test starts a synced phone with ProgramSample.start, taps Programme and waits for
 * the schedule, then matches the screen text that phone.run returns. The last test edits a copy of
 * the sample before starting, to enable external favourites and add a user who can log in.
 */
package com.zalsano.nextel.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.zalsano.nextel.host.PhoneTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The program schedule by day, its search, the tag filter and favourites. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProgramScheduleTest extends PhoneTest {

    @Test
    public void scheduleShowsEachDaysItemsInTheirThemeColour() throws Exception {
        phone = ProgramSample.start(ProgramSample.FILE);
        phone.run("tap Programme");
        phone.run("wait 3");
        // Days are buttons labelled by date, and both stay offered on the last day; that day lists
        // its own items and both rooms as buttons.
        String lastDay = phone.run("tap 16-06-2026") + phone.run("wait 2");
        assertTrue(lastDay, lastDay.contains("button: 15-06-2026") && lastDay.contains("button: 16-06-2026"));
        assertTrue(lastDay, lastDay.contains("button: 09:30 - 10:30 Funding rounds"));
        assertTrue(lastDay, lastDay.contains("button: Room A") && lastDay.contains("button: Room B"));

        phone.run("tap 15-06-2026");
        String firstDay = phone.run("wait 2");
        assertTrue(firstDay, firstDay.contains("button: 09:00 - 10:00 Opening keynote"));
        assertTrue(firstDay, firstDay.contains("button: 14:00 - 15:00 Sensors at scale"));
        // Each block has its topic's colour (topic 71 of the sample).
        View keynote = ProgramSample.described(phone.top().getWindow().getDecorView(), "Opening keynote");
        assertEquals(Color.parseColor("#1e88e5"), ((ColorDrawable) keynote.getBackground()).getColor());

        phone.run("tap Opening keynote");
        assertTrue(phone.run("wait 2").startsWith("== ProgramDetailsActivity"));
    }

    @Test
    public void searchAndTagFilterNarrowTheProgram() throws Exception {
        phone = ProgramSample.start(ProgramSample.FILE);
        phone.run("tap Programme");
        phone.run("wait 3");
        phone.run("tap Search");
        // The result list covers the schedule: one row, with its date and time.
        String found = phone.run("type @id/search_src_text idea");
        assertTrue(found, found.contains("15 june 2026 | 10:30 - 11:30\n  From idea to company"));
        assertFalse(found, found.contains("15 june 2026 | 09:00") || found.contains("16 june 2026 |"));
        phone.run("tap Collapse");

        // No tag chosen yet: the filter tab opens the tag list first.
        assertTrue(phone.run("tap Filter").startsWith("== TagsListActivity"));
        // Checking Business and going back applies the filter. The schedule then says Filter on
        // and shows only the tagged items, on each day.
        phone.run("tap Business");
        phone.run("back");
        String filtered = phone.run("wait 3");
        assertTrue(filtered, filtered.contains("Filter on") && filtered.contains("Funding rounds"));
        phone.run("tap 15-06-2026");
        filtered = phone.run("wait 2");
        assertTrue(filtered, filtered.contains("From idea to company"));
        assertFalse(filtered, filtered.contains("Opening keynote") || filtered.contains("Sensors at scale"));
    }

    @Test
    public void aFavouriteShowsInMyProgram() throws Exception {
        phone = ProgramSample.start(ProgramSample.FILE);
        phone.run("tap Programme");
        phone.run("wait 3");
        // Before any favourite is added, My program has nothing to show.
        assertTrue(phone.run("tap My program").contains("Nothing to show"));
        phone.run("tap Program");
        phone.run("tap Closing panel");
        phone.run("wait 2");
        // Adding the favourite flips the details button to its remove label.
        assertTrue(phone.run("tap Add to favourites").contains("button: Remove from favourites"));
        phone.run("back");
        // My program now lists only the favourite item.
        phone.run("tap My program");
        String mine = phone.run("wait 3");
        assertTrue(mine, mine.contains("button: 11:00 - 12:00 Closing panel"));
        assertFalse(mine, mine.contains("Funding rounds"));
    }

    @Test
    public void withExternalFavouritesMyProgramComesFromTheServerAfterTheLogin() throws Exception {
        JSONObject content = ProgramSample.read();
        // The config flag enables external favourites. User 1001 in the content holds schedule 53
        // as a favourite and logs in with the given credentials.
        content.getJSONObject("config").put("module.scheduleExternalFavoritesEnable", true);
        content.put("externalLogin", true).put("users", new JSONArray().put(new JSONObject().put("id", 1001)
                .put("email", "anna@example.org").put("password", "expo2026")
                .put("favoriteSchedules", new JSONArray().put(53))));
        phone = ProgramSample.start(ProgramSample.write(content));
        phone.run("tap Programme");
        phone.run("wait 3");
        // With external favourites on, My program asks for a login before showing anything.
        String login = phone.run("tap My program");
        assertTrue(login, login.contains("@id/login_username"));
        phone.run("type @id/login_username anna@example.org");
        phone.run("type @id/login_password expo2026");
        phone.run("tap @id/main_login_login");
        // After the login, My program shows the server's favourite, schedule 53, and leaves out
        // the other items.
        String mine = phone.run("wait 3");
        assertTrue(mine, mine.contains("button: 14:00 - 15:00 Sensors at scale"));
        assertFalse(mine, mine.contains("Opening keynote"));
        // Favourites are the server's: the details offer no favourite button.
        phone.run("tap Sensors at scale");
        String details = phone.run("wait 2");
        assertTrue(details, details.startsWith("== ProgramDetailsActivity") && !details.contains("favourites"));
    }
}
