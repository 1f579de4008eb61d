/*
 * Checks the Twitter feed and the auctions module against the program sample. The feed test writes
 * the content to a file it keeps and starts the phone on it. It then appends a tweet to the same
 * file so that the feed's periodic refresh picks it up, and the order in the dump shows newest
 * first. The auction test follows one auction to its exhibitor's details.
 */
package com.zalsano.nextel.activities;

import com.zalsano.nextel.host.PhoneTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Twitter feed and the auctions. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TwitterAndAuctionsTest extends PhoneTest {

    @Test
    public void twitterFeedShowsTheServersTweetsAndRefreshes() throws Exception {
        // The content is read once and kept, so the same object can be changed and written back to
        // the same file later.
        JSONObject content = ProgramSample.read();
        File file = ProgramSample.write(content);
        phone = ProgramSample.start(file);
        phone.run("tap Twitter");
        phone.run("wait 2");
        // Waits until the tweet text appears, because the feed fills in after the screen opens.
        String feed = phone.waitUntilShown("Doors are open!");
        assertTrue(feed, feed.contains("button: All tweets\n  button: Official\n  #exampleexpo"));
        // Newest first; the official page (beside it) has the event's own tweets only.
        assertTrue(feed, feed.indexOf("Great opening keynote #exampleexpo #iot") < feed.indexOf("Doors are open! #exampleexpo"));
        // One copy of the other user's tweet and two of the event's own tweet: both the all-tweets
        // page and the official page beside it are in the dump.
        assertEquals(feed, 1, feed.split("Great opening keynote").length - 1);
        assertEquals(feed, 2, feed.split("Doors are open!").length - 1);

        // The new tweet is stamped with the current time, so it sorts before the older ones.
        content.getJSONObject("twitter").getJSONArray("tweets").put(new JSONObject()
                .put("createdate", ProgramSample.hoursFromNow(0)).put("user_name", "ben")
                .put("display_name", "Ben").put("message_text", "Coffee at stand 4 #exampleexpo")
                .put("profile_img", "{server}/img/ef6c00-48x48.png"));
        ProgramSample.write(content, file);
        // The feed is asked again every sn.twitterUpdateInterval (5 s in the sample).
        phone.run("wait 6");
        // The new author's name in the dump shows that the refresh took place.
        String refreshed = phone.waitUntilShown("Ben | ");
        assertTrue(refreshed, refreshed.contains("Ben | "));
        assertTrue(refreshed, refreshed.indexOf("Coffee at stand 4") < refreshed.indexOf("Great opening keynote"));
    }

    @Test
    public void anAuctionLeadsToItsExhibitor() throws Exception {
        phone = ProgramSample.start(ProgramSample.FILE);
        phone.run("tap Auctions");
        String auctions = phone.run("wait 2");
        assertTrue(auctions, auctions.contains("Robot arm auction\n  Bid on a demo robot arm."));
        phone.run("tap Robot arm auction");
        // The details screen's dump heading starts with AuctionDetails.
        assertTrue(phone.run("wait 1").startsWith("== AuctionDetails"));
        String exhibitor = phone.run("tap Exhibitor of this auction") + phone.run("wait 2");
        assertTrue(exhibitor, exhibitor.contains("== ExhibitorDetailsActivity") && exhibitor.contains("Acme Robotics"));
    }
}
