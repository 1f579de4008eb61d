/*
 * Checks the speaker list of the program sample through the scripted phone's screen dumps: sort
 * orders, search, the details page with its sessions, favourites and the tag filter. Screen text
 * is matched literally, including the two-space indent and the section letters the dump writes.
 * count tells how often a name appears when several pager pages are in one dump.
 */
package com.zalsano.nextel.activities;


import com.zalsano.nextel.host.PhoneTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The speakers, sorted, searched, filtered and favoured, and their details. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SpeakersTest extends PhoneTest {

    /**
     * Counts occurrences of the text without overlaps. quote makes the text literal for split, and
     * the -1 limit keeps trailing empty parts, so a match at the very end still counts; for
     * example, "ab" in "xabab" splits into three parts, which gives 2.
     */
    private static int count(String screen, String text) {
        return screen.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    public void speakersSortSearchAndShowTheirPrograms() throws Exception {
        phone = ProgramSample.start(ProgramSample.FILE);
        phone.run("tap Speakers");
        String all = phone.run("wait 2");
        // Sorted by name, each initial heads its own section.
        assertTrue(all, all.contains("  D\n  Dubois, Claire\n  Design Director, Acme Design\n  M\n  Martin, Alice"));

        phone.run("menu @id/action_sort_company");
        String byCompany = phone.run("wait 1");
        // Sorted by company, the section letters follow the company instead, so the same speaker
        // now sits under A.
        assertTrue(byCompany, byCompany.contains("  A\n  Dubois, Claire\n  Design Director, Acme Design\n  B\n  Peeters, Bram"));

        phone.run("tap Search");
        String found = phone.run("type @id/search_src_text bra");
        // The search matches inside names, and the result shows the match once.
        assertEquals(found, 1, count(found, "Peeters, Bram"));
        assertFalse(found, found.contains("Dubois, Claire"));

        String details = phone.run("tap Peeters, Bram") + phone.run("wait 2");
        assertTrue(details, details.contains("== SpeakerDetailsActivity"));
        assertTrue(details, details.contains("Bram Peeters\n  Brightline\n  Founder"));
        assertTrue(details, details.contains("From idea to company") && details.contains("Closing panel"));
        // Only the speaker's own sessions are listed on the details page.
        assertFalse(details, details.contains("Opening keynote"));
        phone.run("tap Funding rounds");
        assertTrue(phone.run("wait 2").startsWith("== ProgramDetailsActivity"));
    }

    @Test
    public void favouriteAndTagFilterPages() throws Exception {
        phone = ProgramSample.start(ProgramSample.FILE);
        phone.run("tap Speakers");
        phone.run("wait 2");
        phone.run("tap Martin, Alice");
        phone.run("wait 2");
        phone.run("tap Add to favourites");
        phone.run("back");
        // The pager keeps the pages beside the shown one: all speakers and the favourites.
        phone.run("tap Favourites");
        String favourites = phone.run("wait 1");
        // The favourite appears twice because the all-speakers page and the favourites page are
        // both in the dump. A speaker who isn't favoured appears once, on the all-speakers page
        // only.
        assertEquals(favourites, 2, count(favourites, "Martin, Alice"));
        assertEquals(favourites, 1, count(favourites, "Dubois, Claire"));

        String filter = phone.run("tap Filter");
        assertTrue(filter, filter.contains("Technology") && filter.contains("Business"));
        filter = phone.run("tap Business");
        assertTrue(filter, filter.contains("Filter on") && filter.contains("Peeters, Bram"));
        // With the filter set, the favoured speaker appears once instead of twice.
        assertEquals(filter, 1, count(filter, "Martin, Alice"));
    }
}
