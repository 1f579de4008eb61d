/*
 * Drives the facilities, food, FAQ and tourist info screens from the home screen of a phone built
 * on a temporary directory.json. It checks which rows each tap reveals or hides. Facilities and
 * FAQ behave as expanding groups, and food lists the places of its one category. Tourist info
 * sends a tapped address to its map tab, where the marker's info window leads back to the item's
 * details. Shares are checked through the next intent the activity started, read without taking it
 * off the queue.
 */
package com.zalsano.nextel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import com.zalsano.nextel.host.Phone;
import com.zalsano.nextel.host.PhoneTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Facilities, horecas, FAQ and tourist info, from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FacilitiesFaqTouristTest extends PhoneTest {

    @Test
    public void facilitiesByCategoryWithDetailsAndQuickShare() throws Exception {
        phone = DirectoryScreens.phone(tmp.newFile("directory.json"));
        phone.run("tap Facilities");
        String list = phone.run("wait 2");
        // The categories start collapsed: none of their facilities show until a category is
        // tapped.
        assertTrue(list, list.contains("Services") && list.contains("Health") && !list.contains("Cloakroom"));
        list = phone.run("tap Services");
        // Tapping Services expands it to show its facilities.
        assertTrue(list, list.contains("Cloakroom") && list.contains("Lost and found"));
        list = phone.run("tap Health");
        // Opening Health shows First aid and hides Cloakroom, so opening one category closes the
        // other.
        assertTrue(list, list.contains("First aid") && !list.contains("Cloakroom"));
        // Services is opened again because Health's expansion hid Cloakroom.
        phone.run("tap Services");
        String details = phone.run("tap Cloakroom");
        assertTrue(details, details.contains("Cloakroom") && details.contains("View on map") && details.contains("Share"));
        phone.run("tap Share");
        Intent mail = shadowOf(phone.top()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Sharing a facility starts a mailto intent with its name as subject and its description
        // in the body, both percent-encoded in the URI.
        assertTrue(mail.getDataString(), mail.getDataString().contains("subject=Cloakroom"));
        assertTrue(mail.getDataString(), mail.getDataString().contains(Uri.encode("The cloakroom is next to the entrance.")));
    }

    @Test
    public void horecasOfTheirOneCategoryAndDetails() throws Exception {
        phone = DirectoryScreens.phone(tmp.newFile("directory.json"));
        phone.run("tap Food");
        phone.run("wait 2");
        // The places are read from the list view's row texts, in the order the rows show them.
        assertEquals(Arrays.asList("Bistro Nord", "Cafe Central"), DirectoryScreens.rows(phone.top().findViewById(com.zalsano.nextel.R.id.list)));
        String details = phone.run("tap Cafe Central");
        assertEquals(HorecasDetailsActivity.class, phone.top().getClass());
        assertTrue(details, details.contains("Cafe Central") && details.contains("Share"));
    }

    @Test
    public void faqAnswerOpensAndClosesOnATap() throws Exception {
        phone = DirectoryScreens.phone(tmp.newFile("directory.json"));
        phone.run("tap FAQ");
        phone.run("wait 2");
        String faq = phone.run("tap Tickets");
        // Opening the Tickets group shows its questions with every answer closed.
        assertTrue(faq, faq.contains("Where do I get my badge?") && !faq.contains("At the registration desk."));
        phone.run("tap Where do I get my badge?");
        faq = phone.run("wait 1");
        // Only the tapped question opens: the answer of the other question stays hidden.
        assertTrue(faq, faq.contains("At the registration desk.") && !faq.contains("Yes, until 16:00."));
        phone.run("tap Where do I get my badge?");
        faq = phone.run("wait 1");
        // A second tap on the same question closes its answer again.
        assertFalse(faq, faq.contains("At the registration desk."));
        // An answer left open is closed when the FAQ is left.
        phone.run("tap Where do I get my badge?");
        phone.run("back");
        phone.run("tap FAQ");
        phone.run("wait 2");
        faq = phone.run("tap Tickets");
        assertTrue(faq, faq.contains("Where do I get my badge?") && !faq.contains("At the registration desk."));
    }

    @Test
    public void touristInfoListsItsItemsAndShowsOneOnTheMap() throws Exception {
        phone = DirectoryScreens.phone(tmp.newFile("directory.json"));
        phone.run("tap Tourist info");
        String list = phone.run("wait 2");
        // The list screen shows both items and its Map tab.
        assertTrue(list, list.contains("Atomium") && list.contains("Grand Place") && list.contains("Map"));
        String details = phone.run("tap Grand Place");
        // The details show the name, web address, phone number, address and favourite button.
        for (String row : new String[]{"Grand Place", "visit.example.org/251", "+32 2 555 07 51", "Brussels", "Add to favourites"}) {
            assertTrue(row + " in " + details, details.contains(row));
        }
        // The address opens the map tab on the item: its marker shows its title.
        phone.run("tap Brussels");
        phone.run("wait 1");
        // The address tap stays in the app: the tourist info screen is on top again, on its map
        // tab.
        assertEquals(TouristInfoActivity.class, phone.top().getClass());
        // A further wait gives the map time to show the marker's info window.
        phone.run("wait 1");
        // The info window is read as the first child of the MapView found in the screen.
        TextView infoWindow = (TextView) Phone.find(phone.top().getWindow().getDecorView(), MapView.class).getChildAt(0);
        assertTrue(infoWindow.isShown());
        assertEquals("Grand Place", infoWindow.getText().toString());
        // Clicking the info window opens the item's details screen again.
        infoWindow.performClick();
        phone.run("wait 1");
        assertEquals(TouristInfoDetailsActivity.class, phone.top().getClass());
    }
}
