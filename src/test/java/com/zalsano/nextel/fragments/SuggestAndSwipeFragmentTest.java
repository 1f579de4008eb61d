/*
 * Exercises the suggest-and-swipe screen through a Phone: rating suggested users, a mutual like
 * listed under Matches, a match push that opens Matches, and ratings made offline being uploaded
 * once the network returns. rate acts as another attendee by POSTing a rating straight to the
 * server. ratings reads back only CARLA's ratings as the server keeps them, and map builds the
 * expected map of other user id to state.
 */
package com.zalsano.nextel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsano.nextel.activities.ConnectPhone;
import com.zalsano.nextel.activities.SuggestAndSwipeActivity;
import com.zalsano.nextel.host.PhoneTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Suggest and swipe, the upload of the choices (also when the network returns) and matches. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SuggestAndSwipeFragmentTest extends PhoneTest {

    @Test
    public void likingASuggestedUserWhoLikedBackShowsAMatch() throws Exception {
        phone = ConnectPhone.start(ConnectPhone.content(tmp.newFile("networking.json"), null));
        // David liked Carla on his phone.
        rate(2002, 2001, 1);
        ConnectPhone.logIn(phone, "CARLA");
        phone.run("back");
        phone.run("tap Swipe");
        String screen = phone.run("wait 3");
        assertTrue(screen, phone.top() instanceof SuggestAndSwipeActivity);
        // David shares two profile words with Carla, Eva none: he comes first.
        assertTrue(screen, screen.contains("David Smit") && screen.contains("Score: 2"));
        // Like is kept as state 1 and Not interested as state 2, as the map checked below shows.
        phone.run("tap Like");
        screen = phone.run("wait 1");
        assertTrue(screen, screen.contains("Eva Peeters"));
        phone.run("tap Not interested");
        phone.run("wait 3");
        // David (2002) is liked and the second suggestion (2003) is marked not interested.
        assertEquals(ratings(), map(2002, 1, 2003, 2));

        // Both users liked each other, so Matches must list David.
        phone.run("tap Matches");
        screen = phone.run("wait 3");
        assertTrue(screen, screen.contains("David Smit"));
    }

    @Test
    public void aMatchPushOpensTheMatchesWhenItsNotificationIsTapped() throws Exception {
        phone = ConnectPhone.start(ConnectPhone.content(tmp.newFile("networking.json"), null));
        ConnectPhone.logIn(phone, "CARLA");
        phone.run("back");
        // The step's JSON has one key, message, whose value is itself a JSON string; Phone.push
        // puts each top-level key into the broadcast as a string extra.
        phone.run("push " + new JSONObject().put("message", new JSONObject().put("title", "Match").put("message", "You matched with David")
                .put("metadata", new JSONObject().put("type", 3).put("userId", 2002)).toString()));
        phone.waitUntilShown("notification: Match");
        // The screens after the tap and after the wait are joined, so text shown in either one
        // passes.
        String screen = phone.run("notification You matched") + phone.run("wait 2");
        assertTrue(screen, phone.top() instanceof SuggestAndSwipeActivity && screen.contains("Matches") && screen.contains("David Smit"));
    }

    @Test
    public void choicesMadeOfflineAreUploadedWhenTheNetworkReturns() throws Exception {
        phone = ConnectPhone.start(ConnectPhone.content(tmp.newFile("networking.json"), null));
        ConnectPhone.logIn(phone, "CARLA");
        phone.run("back");
        phone.run("tap Swipe");
        phone.run("wait 3");

        phone.run("network off");
        phone.run("tap Like");
        phone.run("tap Like");
        phone.run("wait 3");
        // Two Likes made while offline must not reach the server.
        assertTrue(ratings().isEmpty());

        // Back online, the app arms its upload alarm (12 s), which the phone fires.
        phone.run("network on");
        phone.run("wait 12");
        // Polls up to 10 s more and stops once both ratings are kept.
        for (int i = 0; i < 10 && ratings().size() < 2; i++) phone.run("wait 1");
        assertEquals(map(2002, 1, 2003, 1), ratings());
    }

    /** Carla's ratings as the server keeps them: other user id -> state. */
    private Map<Integer, Integer> ratings() throws Exception {
        Map<Integer, Integer> out = new HashMap<>();
        for (JSONObject r : ConnectPhone.kept(phone, "ratings")) {
            // Keeps only the rows whose userId is 2001, so David's own rating of Carla is left
            // out.
            if (r.getInt("userId") == 2001) out.put(r.getInt("otherId"), r.getInt("state"));
        }
        return out;
    }

    private static Map<Integer, Integer> map(int a, int sa, int b, int sb) {
        Map<Integer, Integer> out = new HashMap<>();
        // If a equals b, the second put overwrites the first and the map holds one entry.
        out.put(a, sa);
        out.put(b, sb);
        return out;
    }

    /** Another attendee's phone uploads a choice. */
    private void rate(int user, int other, int state) throws Exception {
        // Posts a one-element JSON array of id and state to the rating user's ratings path and
        // expects status 200.
        HttpURLConnection c = (HttpURLConnection) new URL(phone.server().getBaseUrl()
                + "/mobile.svc/v3/networking/ratings/" + user).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("EO-Event-Code", "860");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONArray().put(new JSONObject().put("id", other).put("state", state)).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
