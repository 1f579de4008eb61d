package com.zalsano.nextel.activities;

import com.zalsano.nextel.R;
import com.zalsano.nextel.host.PhoneTest;
import com.zalsano.nextel.utils.FilesUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A program's details, its rating, PDF and chat. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProgramDetailsTest extends PhoneTest {

    /**
     * The sample with programs moved near now: the keynote began 10 days ago, "From idea to
     * company" 40 days ago, "Funding rounds" runs now with a virtual user; ratings are taken for
     * 720 hours (30 days) after a start.
     */
    private static File content() throws Exception {
        JSONObject content = ProgramSample.read();
        content.getJSONObject("config").put("api.schedulesRatingDaysLimit", 720);
        JSONObject keynote = ProgramSample.fields(content, "schedules", 51);
        keynote.put("start-time", ProgramSample.hoursFromNow(-240)).put("end-time", ProgramSample.hoursFromNow(-239));
        JSONObject idea = ProgramSample.fields(content, "schedules", 52);
        idea.put("start-time", ProgramSample.hoursFromNow(-960)).put("end-time", ProgramSample.hoursFromNow(-959));
        JSONObject funding = ProgramSample.fields(content, "schedules", 54);
        funding.put("start-time", ProgramSample.hoursFromNow(-1)).put("end-time", ProgramSample.hoursFromNow(1));
        funding.put("virtualUserId", 1201).put("ratingEnabled", false);
        content.getJSONObject("sections").put("networkingUsers", new JSONArray().put(new JSONObject()
                .put("fields", new JSONObject().put("id", 1201).put("name", "Funding desk"))));
        return ProgramSample.write(content);
    }

    /** Opens a program found by a word of its title. */
    private String open(String word, String program) throws Exception {
        phone.run("tap Search");
        phone.run("type @id/search_src_text " + word);
        phone.run("tap " + program);
        return phone.run("wait 2");
    }

    @Test
    public void detailsShowTimePlaceSpeakersAndTakeARatingAndThePdf() throws Exception {
        phone = ProgramSample.start(content());
        phone.run("tap Programme");
        phone.run("wait 3");
        String details = open("keynote", "Opening keynote");
        assertTrue(details, details.startsWith("== ProgramDetailsActivity"));
        assertTrue(details, details.contains("Martin, Alice\n  Chief Scientist, Northwind Labs"));
        assertTrue(details, details.contains("button: Room A"));
        assertTrue(details, details.contains("Keynote slides"));

        // Within 30 days of its start the program takes one rating.
        assertTrue(phone.run("tap @id/program_rating_container").contains("Rate this session"));
        phone.run("tap 4 stars");
        phone.run("tap Send");
        phone.run("wait 2");
        assertEquals(1, phone.server().getKept("scheduleRatings").size());
        JSONObject rating = phone.server().getKept("scheduleRatings").get(0);
        assertEquals(51, rating.getInt("id"));
        assertEquals(4, rating.getInt("rate"));
        assertFalse(phone.run("tap @id/program_rating_container").contains("Rate this session"));

        // The PDF downloads on the first tap and opens on the next.
        phone.run("tap Keynote slides");
        phone.run("wait 5");
        assertTrue(FilesUtils.isPdfFileExists(RuntimeEnvironment.getApplication(), 61));
        String pdf = phone.run("tap Keynote slides");
        assertTrue(pdf, pdf.startsWith("== PdfViewerActivity \"Keynote slides\""));
        assertTrue(pdf, pdf.contains("Opening keynote The year ahead in connected devices") && pdf.contains("1 / 1"));

        phone.run("back");
        assertTrue(phone.run("tap Martin, Alice").startsWith("== SpeakerDetailsActivity"));
    }

    @Test
    public void ratingOnlyInItsWindowAndKeptOnlyWhenTakenChatOnlyWhileRunning() throws Exception {
        File content = content();
        phone = ProgramSample.start(content);
        // The first sync leaves the networking users out and counts them as loaded (networking
        // area), so they come only once they change: the virtual user is renamed and the app
        // started again.
        JSONObject changed = ProgramSample.read(content);
        ProgramSample.fields(changed, "networkingUsers", 1201).put("name", "Funding help desk");
        ProgramSample.write(changed, content);
        phone.run("launch");
        phone.run("wait 7");
        phone.run("tap Programme");
        phone.run("wait 3");
        String past = open("idea", "From idea to company");
        assertFalse(phone.top().findViewById(R.id.program_rating_container).isShown());
        assertFalse(past, past.contains("button: Chat"));
        phone.run("back");
        phone.run("tap Collapse");

        String running = open("Funding", "Funding rounds");
        assertTrue(running, running.contains("button: Chat"));
        // The chat is the networking module's: without a networking login it asks for one first.
        phone.run("tap Chat");
        assertTrue(phone.run("wait 2").startsWith("== NetworkingLoginActivity"));
        phone.run("back");
        phone.run("back");
        phone.run("tap Collapse");

        // A rating that the server refuses is not kept: the program takes one again. (The
        // server stops taking ratings of the keynote; the app has not synced that yet.)
        JSONObject refusing = ProgramSample.read(content);
        ProgramSample.fields(refusing, "schedules", 51).put("ratingEnabled", false);
        ProgramSample.write(refusing, content);
        open("keynote", "Opening keynote");
        phone.run("tap @id/program_rating_container");
        phone.run("tap 4 stars");
        phone.run("tap Send");
        phone.run("wait 2");
        assertTrue(phone.server().getKept("scheduleRatings").isEmpty());
        assertTrue(phone.run("tap @id/program_rating_container").contains("Rate this session"));
    }
}
