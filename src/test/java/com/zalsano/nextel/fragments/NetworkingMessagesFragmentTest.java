/*
 * Drives the app through a Phone to check the networking message board and the chat with one user.
 * Each test starts the app on a new networking.json, logs in, sends tap, type and wait steps, and
 * then checks both the screen text and what ConnectPhone.kept reports the server stored. post,
 * send and call act as another attendee by POSTing JSON straight to the server, so content appears
 * without going through the app. page reads the rows of one page of the board's pager.
 */
package com.zalsano.nextel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.ConnectPhone;
import com.zalsano.nextel.activities.NetworkingChatActivity;
import com.zalsano.nextel.activities.NetworkingMessageDetails;
import com.zalsano.nextel.activities.NetworkingNewMessageActivity;
import com.zalsano.nextel.host.PhoneTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The message board (posts, favourites) and the chat with one user. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NetworkingMessagesFragmentTest extends PhoneTest {

    @Test
    public void aPostedMessageShowsOnTheBoardAndAtTheServerAndAnEmptyOneIsRefused() throws Exception {
        phone = ConnectPhone.start(ConnectPhone.content(tmp.newFile("networking.json"), null));
        ConnectPhone.logIn(phone, "CARLA");
        phone.run("tap Messages");
        phone.run("tap New message");
        Activity write = phone.top();
        assertTrue(write instanceof NetworkingNewMessageActivity);
        // Phone splits this step into "@id/messageText" and an empty rest, so the trailing blanks
        // are dropped and the field gets an empty text, which the create button must refuse.
        phone.run("type @id/messageText    ");
        phone.run("tap @id/createMessageBtn");
        // String.valueOf turns a missing error into "null", so the assert fails instead of
        // throwing when no error was set.
        assertEquals(write.getString(R.string.message_body_empty), String.valueOf(((EditText) write.findViewById(R.id.messageText)).getError()));
        assertTrue(ConnectPhone.kept(phone, "messages").isEmpty());

        phone.run("type @id/messageText Who joins the robotics demo?");
        // Tapping the Technology tag before creating is what makes the kept post carry tag id 21
        // below.
        phone.run("tap Technology");
        phone.run("tap @id/createMessageBtn");
        // The wait lets the upload and the board refresh finish; the returned screen is the assert
        // message, so a failure prints what showed.
        String board = phone.run("wait 3");
        assertTrue(board, board.contains("Who joins the robotics demo?") && board.contains("Carla Jansen"));
        List<JSONObject> posted = ConnectPhone.kept(phone, "messages");
        assertEquals(1, posted.size());
        // The kept author must be the logged-in user, 2001 for CARLA, even though the app, not the
        // test, fills it in.
        assertEquals(2001, posted.get(0).getInt("author-id"));
        assertEquals(21, posted.get(0).getJSONArray("tags").getJSONObject(0).getInt("id"));

        String details = phone.run("tap Who joins the robotics demo?");
        assertTrue(details, phone.top() instanceof NetworkingMessageDetails && details.contains("Carla Jansen"));
    }

    @Test
    public void aFavouriteMessageShowsUnderFavouritesAndReachesTheServer() throws Exception {
        // The push registration id that Play services gave the app on an earlier start.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.zalsano.nextel", 0).edit()
                .putString("GCM regId2", "reg-4711").commit();
        phone = ConnectPhone.start(ConnectPhone.content(tmp.newFile("networking.json"), null));
        // Two posts by author 2003 are put on the server before DAVID logs in, so the All page
        // starts with exactly two rows.
        post(2003, "Meet us at stand 3");
        post(2003, "Coffee at ten");
        ConnectPhone.logIn(phone, "DAVID");
        phone.run("tap Messages");
        phone.run("wait 1");
        assertEquals(2, page(0).size());
        // The first row's text is remembered so that the favourite added later can be matched to
        // it.
        String first = page(0).get(0);
        phone.run("tap Favourites");
        phone.run("wait 1");
        assertTrue(page(1).isEmpty());

        phone.run("tap All");
        // The assert below expects this favourite button to belong to the row recorded in first.
        phone.run("tap @id/networking_row_favorite_add");
        phone.run("wait 3");
        phone.run("tap Favourites");
        phone.run("wait 1");
        assertEquals(Arrays.asList(first), page(1));
        // FavoritesSendService sends them with the push registration.
        List<JSONObject> kept = ConnectPhone.kept(phone, "favoriteMessages");
        // Exactly one upload, holding a single favourite.
        assertEquals(1, kept.size());
        assertEquals(1, kept.get(0).getJSONArray("favoriteMessages").length());
    }

    /** The rows of a page of the board (0 all, 1 favourites). */
    private List<String> page(int index) {
        // Asks the pager's adapter for the page's fragment and reads the rows of its list view, so
        // that page's view must already exist.
        android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) phone.top().findViewById(R.id.networking_messages_pages);
        android.support.v4.app.Fragment f = ((android.support.v4.app.FragmentStatePagerAdapter) pages.getAdapter()).getItem(index);
        return ConnectPhone.rows((android.widget.ListView) f.getView().findViewById(android.R.id.list));
    }

    @Test
    public void aChatMessageReachesTheServerAndTheReplyShowsWhenTheChatPolls() throws Exception {
        phone = ConnectPhone.start(ConnectPhone.content(tmp.newFile("networking.json"), null));
        ConnectPhone.logIn(phone, "CARLA");
        phone.run("tap People");
        phone.run("tap David Smit");
        phone.run("tap @id/networking_profile_chat");
        assertTrue(phone.top() instanceof NetworkingChatActivity);
        phone.run("type @id/messageText Shall we meet at noon?");
        phone.run("tap @id/networking_chat_send");
        String chat = phone.run("wait 2");
        assertTrue(chat, chat.contains("Shall we meet at noon?"));
        List<JSONObject> sent = ConnectPhone.kept(phone, "privateMessages");
        assertEquals(1, sent.size());
        // The server must keep one private message from CARLA (2001) to David (2002).
        assertEquals(Arrays.asList(2001, 2002), Arrays.asList(sent.get(0).getInt("author-id"), sent.get(0).getInt("recipient-id")));

        // David answers from his phone; the open chat fetches every 8 seconds.
        send(2002, 2001, "Noon is fine");
        // Nine seconds spans one 8-second fetch of the open chat; waitUntilShown then allows up to
        // 10 s more on a slow machine.
        phone.run("wait 9");
        chat = phone.waitUntilShown("Noon is fine");
        assertTrue(chat, chat.contains("Noon is fine"));
        // Two back steps leave the chat and the screen it was opened from before Chats is tapped.
        phone.run("back");
        phone.run("back");
        String chats = phone.run("tap Chats");
        chats = phone.run("wait 2");
        assertTrue(chats, chats.contains("David Smit"));
    }

    private void post(int author, String text) throws Exception {
        call("/mobile.svc/v3/networking/messages", new JSONObject().put("author-id", String.valueOf(author)).put("text", text));
    }

    private void send(int sender, int recipient, String text) throws Exception {
        // The sender id goes as a string, the recipient id as a number.
        call("/mobile.svc/v3/networking/private-messages", new JSONObject().put("senderId", String.valueOf(sender))
                .put("recipientId", recipient).put("text", text));
    }

    /** What another attendee's phone sends to the server. */
    private void call(String path, JSONObject body) throws Exception {
        // POSTs the body as UTF-8 with the event-code header to the phone's own server; the stream
        // is closed before the status is read, and any status but 201 fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(phone.server().getBaseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("EO-Event-Code", "860");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, c.getResponseCode());
    }
}
