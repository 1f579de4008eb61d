/*
 * Drives the exhibitors screens on a Robolectric phone through text commands such as tap, type,
 * menu, wait and back. It checks the rows of each list page after a search, a sort and a tag
 * filter, and the rows of the details screen. It checks that a favourite survives a content sync,
 * and it checks the mail intent the share starts. Each test builds its phone on its own new
 * temporary directory.json, and the second test edits that file between syncs.
 */
package com.zalsano.nextel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.zalsano.nextel.R;
import com.zalsano.nextel.host.PhoneTest;
import com.zalsano.nextel.tasks.DiffUpdateTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Exhibitors: from the home screen, the tabs, search, sort, details, favourite and share. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExhibitorsActivityTest extends PhoneTest {

    @Test
    public void tabsSearchSortAndTagFilterChangeWhatShows() throws Exception {
        // tmp.newFile gives each test its own file. The second test reads this file back and edits
        // it as the served directory content, so what the lists show comes from it.
        phone = DirectoryScreens.phone(tmp.newFile("directory.json"));
        phone.run("tap Exhibitors");
        phone.run("wait 2");
        ExhibitorsActivity a = (ExhibitorsActivity) phone.top();
        // Page 0 puts a letter header before the exhibitors that start with it: A, L and V here.
        assertEquals(Arrays.asList("A", "Acme Robotics", "L", "Lumen Lighting", "V", "Vela Consulting"), DirectoryScreens.page(a, 0));

        phone.run("tap @id/action_search");
        phone.run("type @id/search_src_text lumen");
        phone.run("wait 1");
        // The query "lumen" is lower case yet matches Lumen Lighting, and only that name's letter
        // header is kept.
        assertEquals(Arrays.asList("L", "Lumen Lighting"), DirectoryScreens.page(a, 0));
        // Typing no text clears the query, so the sort below works on the whole list again.
        phone.run("type @id/search_src_text");
        phone.run("wait 1");

        phone.run("menu @id/action_sort_locations");
        phone.run("wait 1");
        // Sorted by location, the headers are location names: "Stand 1" heads the page and Acme
        // Robotics is its first row.
        assertEquals("Stand 1", DirectoryScreens.page(a, 0).get(0));
        assertEquals("Acme Robotics", DirectoryScreens.page(a, 0).get(1));

        phone.run("tap Filter");
        // Page 2 shows nothing until a tag is chosen.
        assertEquals(Arrays.asList(), DirectoryScreens.page(a, 2));
        String screen = phone.run("tap Technology");
        phone.run("wait 1");
        assertTrue(screen, screen.contains("Filter on"));
        // Only Acme Robotics carries the Technology tag in this content, so it is the one row
        // left, under its letter.
        assertEquals(Arrays.asList("A", "Acme Robotics"), DirectoryScreens.page(a, 2));
    }

    @Test
    public void detailsShowTheirRowsAndAFavouriteStaysAfterASync() throws Exception {
        File content = tmp.newFile("directory.json");
        phone = DirectoryScreens.phone(content);
        phone.run("tap Exhibitors");
        phone.run("wait 2");
        phone.run("tap Acme Robotics");
        // The text returned by wait is the details screen, and each row below must appear
        // somewhere in it.
        String details = phone.run("wait 2");
        for (String row : new String[]{"Locations", "Stand 1", "acme.example.org", "+3225550381", "Sales desk",
                "Technology", "More information", "Add to favourites", "Share", "image: Play"}) {
            assertTrue(row + " in " + details, details.contains(row));
        }
        // The four social buttons must be shown, not just present in the layout.
        for (int social : new int[]{R.id.email, R.id.linkedin, R.id.twitter, R.id.facebook}) {
            assertTrue(phone.top().findViewById(social).isShown());
        }
        assertTrue(phone.run("tap @id/linkedin").contains("dat=https://www.linkedin.com/"));
        // startedBy goes back after the tap, so the details screen is on top again for the
        // favourite tap.
        assertEquals(AuctionDetails.class, startedBy("@id/action"));
        // Adding the favourite switches the same button to its remove label.
        assertTrue(phone.run("tap Add to favourites").contains("Remove from favourites"));
        phone.run("back");
        phone.run("wait 1");
        phone.run("tap Favourites");
        phone.run("wait 1");
        ExhibitorsActivity list = (ExhibitorsActivity) phone.top();
        // Page 1 is the favourites tab, holding only the exhibitor added above.
        assertEquals(Arrays.asList("A", "Acme Robotics"), DirectoryScreens.page(list, 1));

        // The server changes the exhibitor: the next sync brings it, and the favourite stays.
        String json = new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8);
        // Changes the description in the served file, so the next sync brings a changed exhibitor.
        Files.write(content.toPath(), json.replace("Robots for warehouses.", "Robots for shops.").getBytes(StandardCharsets.UTF_8));
        // The static last update time is set to 0 before going home, so the sync that follows
        // starts with no earlier update time.
        DiffUpdateTask.lastUpdateTime = 0;
        phone.run("back");
        // Waits on the home screen long enough for that sync to finish before the list is opened
        // again.
        phone.run("wait 6");
        phone.run("tap Exhibitors");
        phone.run("wait 2");
        assertEquals(Arrays.asList("A", "Acme Robotics"), DirectoryScreens.page((ExhibitorsActivity) phone.top(), 1));
        // The details now show the new description, so the sync replaced the exhibitor while its
        // favourite stayed.
        assertTrue(phone.run("tap Acme Robotics").contains("Robots for shops. Visit our stand."));
    }

    /**
     * Returns the class of the activity on top right after the tap, then goes back. If the tap
     * opens nothing, this is the caller's own class, and back leaves the caller's screen.
     */
    private Class<?> startedBy(String tap) throws Exception {
        phone.run("tap " + tap);
        Class<?> started = phone.top().getClass();
        phone.run("back");
        return started;
    }

    @Test
    public void shareByEmailStartsTheMailIntentWithTheExhibitorsText() throws Exception {
        phone = DirectoryScreens.phone(tmp.newFile("directory.json"));
        phone.run("tap Exhibitors");
        phone.run("wait 2");
        phone.run("tap Acme Robotics");
        phone.run("wait 1");
        phone.run("tap Share");
        phone.run("tap E-mail");
        // peek reads the intent that the E-mail choice started without taking it off the shadow's
        // queue.
        Intent mail = shadowOf(phone.top()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri data = mail.getData();
        assertEquals("mailto", data.getScheme());
        assertTrue(data.toString(), data.toString().contains("subject=Acme%20Robotics"));
        // The body is compared in Uri.encode form because the mailto URI holds the description
        // percent-encoded, just as the subject has %20 for its space.
        assertTrue(data.toString(), data.toString().contains(Uri.encode("Robots for warehouses. Visit our stand.")));
    }
}
