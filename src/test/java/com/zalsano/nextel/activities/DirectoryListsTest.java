/*
 * Walks the directory sample's sponsors, participants, news and novelties lists. Each test runs on
 * a fresh copy of the content, so it may rewrite the file. Rows are read tab by tab through
 * DirectoryScreens.page. Search, sort, filter, favourites and mail are driven by phone.run
 * scripts, and detail screens are checked by searching the returned text. Two tests rewrite the
 * content file mid-test to show a server-side change arriving by sync: a new participant and an
 * edited novelty.
 */
package com.zalsano.nextel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.zalsano.nextel.host.Phone;
import com.zalsano.nextel.host.PhoneTest;
import com.zalsano.nextel.tasks.DiffUpdateTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Sponsors, participants, news and novelties, from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DirectoryListsTest extends PhoneTest {

    @Test
    public void sponsorsListSearchSortFilterAndDetails() throws Exception {
        phone = DirectoryScreens.phone(tmp.newFile("directory.json"));
        phone.run("tap Sponsors");
        phone.run("wait 2");
        SponsorsListActivity a = (SponsorsListActivity) phone.top();
        assertEquals(Arrays.asList("Brightline", "Northwind Labs"), DirectoryScreens.page(a, 0));
        // Sorting by location reverses the alphabetical order of the two sponsors.
        phone.run("menu @id/action_sort_locations");
        phone.run("wait 1");
        assertEquals(Arrays.asList("Northwind Labs", "Brightline"), DirectoryScreens.page(a, 0));
        phone.run("tap @id/action_search");
        phone.run("type @id/search_src_text bright");
        phone.run("wait 1");
        assertEquals(Arrays.asList("Brightline"), DirectoryScreens.page(a, 0));
        // Typing with no text empties the search, so the filter then applies to every sponsor.
        phone.run("type @id/search_src_text");
        phone.run("tap Filter");
        phone.run("tap Technology");
        phone.run("wait 1");
        // The filtered sponsors are read from the pager's second tab.
        assertEquals(Arrays.asList("Northwind Labs"), DirectoryScreens.page(a, 1));

        phone.run("tap All");
        phone.run("tap Northwind Labs");
        String details = phone.run("wait 1");
        for (String row : new String[]{"Northwind Labs is the gold partner of Example Expo.", "Stand 2",
                "northwind.example.com", "+3225550491", "Partner desk", "Technology", "Share"}) {
            assertTrue(row + " in " + details, details.contains(row));
        }
    }

    @Test
    public void participantsNeedTheirCodeAndAreSyncedBeforeTheListOpens() throws Exception {
        File content = tmp.newFile("directory.json");
        phone = DirectoryScreens.phone(content);
        // A participant the server adds now comes with the participants' own sync.
        String json = new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8);
        // The participant is spliced in as the first array element by plain text replacement. The
        // edit only lands if the file contains that literal text.
        Files.write(content.toPath(), json.replace("\"participants\": [", "\"participants\": [\n"
                + "   {\"model\":\"participant\",\"fields\":{\"id\":143,\"company\":\"Fjord Design\",\"email\":\"eva@fjord.example.com\","
                + "\"localization\":[{\"locale\":\"en\",\"field\":\"firstname\",\"value\":\"Eva\"},"
                + "{\"locale\":\"en\",\"field\":\"lastname\",\"value\":\"Lindqvist\"}]}},").getBytes(StandardCharsets.UTF_8));

        phone.run("tap Participants");
        // The lower-case expo26 is refused with an error on the field, while the upper-case EXPO26
        // is accepted.
        codeField().setText("expo26");
        phone.run("tap OK");
        // The refusal leaves the dialog showing, so the field is looked up again in the latest
        // dialog.
        EditText again = codeField();
        assertEquals("Wrong participants code.", String.valueOf(again.getError()));
        again.setText("EXPO26");
        phone.run("tap OK");
        phone.run("wait 3");
        ParticipantsActivity a = (ParticipantsActivity) phone.top();
        // Rows interleave section letters with names. Lindqvist comes only from the spliced-in
        // participant, which shows the list synced before opening.
        assertEquals(Arrays.asList("L", "Lindqvist, Eva", "M", "Mendes, Carla", "O", "Okafor, David"), DirectoryScreens.page(a, 0));
        phone.run("tap @id/action_search");
        // Searching "zenith" finds David Okafor, whose row shows only his name, so the search
        // looks beyond the displayed name.
        phone.run("type @id/search_src_text zenith");
        phone.run("wait 1");
        assertEquals(Arrays.asList("O", "Okafor, David"), DirectoryScreens.page(a, 0));

        String details = phone.run("tap Okafor, David");
        for (String row : new String[]{"David Okafor", "Zenith Retail", "Buyer", "+32 2 555 06 42", "David buys for Zenith Retail."}) {
            assertTrue(row + " in " + details, details.contains(row));
        }
        phone.run("tap @id/email");
        phone.run("type @id/send_dialog_name Anna");
        phone.run("type @id/send_dialog_email anna@example.org");
        phone.run("type @id/send_dialog_message Shall we meet at stand 2?");
        phone.run("tap @id/send");
        phone.run("wait 2");
        // The stub server keeps the posted mail under the emails kind. Its recipient is the
        // participant's address, not the typed sender's.
        List<JSONObject> mails = phone.server().getKept("emails");
        assertEquals(1, mails.size());
        assertEquals("david@zenith.example.com", mails.get(0).getString("recipient"));
    }

    private EditText codeField() throws Exception {
        phone.run("wait 1");
        // Waits for the dialog, checks that it still shows, and returns the first EditText inside
        // its window.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return Phone.find(d.getWindow().getDecorView(), EditText.class);
    }

    @Test
    public void newsListNewestFirstAndDetails() throws Exception {
        phone = DirectoryScreens.phone(tmp.newFile("directory.json"));
        phone.run("tap News");
        phone.run("wait 2");
        // News rows must come newest first.
        assertEquals(Arrays.asList("Parking opens early", "Exhibitor list published"), DirectoryScreens.page(phone.top(), 0));
        String details = phone.run("tap Parking opens early");
        for (String row : new String[]{"Parking opens early", "01 jun 2026", "Source", "Share"}) {
            assertTrue(row + " in " + details, details.contains(row));
        }
        assertTrue(phone.run("tap Source").contains("act=android.intent.action.VIEW dat=https://www.example.org/"));
    }

    @Test
    public void noveltiesFavouriteShowsInTheFavouritesTabAndStaysWhenASyncChangesTheNovelty() throws Exception {
        File content = tmp.newFile("directory.json");
        phone = DirectoryScreens.phone(content);
        phone.run("tap Novelties");
        phone.run("wait 2");
        assertEquals(Arrays.asList("Folding drone", "Solar bench"), DirectoryScreens.page(phone.top(), 0));
        String details = phone.run("tap Folding drone");
        for (String row : new String[]{"Gold award", "A drone that folds to pocket size.", "Stand 1", "View report", "Share"}) {
            assertTrue(row + " in " + details, details.contains(row));
        }
        phone.run("tap Add to favourites");
        phone.run("back");
        phone.run("wait 1");
        phone.run("tap Favourites");
        phone.run("wait 1");
        assertEquals(Arrays.asList("Folding drone"), DirectoryScreens.page(phone.top(), 1));

        String json = new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8);
        Files.write(content.toPath(), json.replace("folds to pocket size", "folds flat").getBytes(StandardCharsets.UTF_8));
        // Resetting the static lastUpdateTime lets the return to the home screen start a fresh
        // sync of the edited file.
        DiffUpdateTask.lastUpdateTime = 0;
        phone.run("back");
        phone.run("wait 6");
        phone.run("tap Novelties");
        phone.run("wait 2");
        // After the sync the favourite is still on tab 1 and its details carry the new text.
        assertEquals(Arrays.asList("Folding drone"), DirectoryScreens.page(phone.top(), 1));
        assertTrue(phone.run("tap Folding drone").contains("A drone that folds flat."));
    }
}
