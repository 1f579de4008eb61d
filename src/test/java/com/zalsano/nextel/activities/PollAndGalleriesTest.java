/*
 * Tests the poll, the image gallery and the video gallery on the program sample content, each on a
 * phone started and synced with ProgramSample.start. The vote is checked twice: in the server's
 * kept pollVotes and in the poll screen after it is reopened. The gallery test moves its ViewPager
 * directly and reads the share screen's intent extra. The video test follows a gallery item to its
 * player.
 */
package com.zalsano.nextel.activities;

import android.support.v4.view.ViewPager;

import com.zalsano.nextel.R;
import com.zalsano.nextel.host.PhoneTest;
import com.zalsano.nextel.sharing.ObjectToShare;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The poll, the image gallery and the video gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PollAndGalleriesTest extends PhoneTest {

    @Test
    public void aVoteReachesTheServerOnceAndThePollThenShowsIt() throws Exception {
        phone = ProgramSample.start(ProgramSample.FILE);
        phone.run("tap Poll");
        String poll = phone.run("wait 2");
        assertTrue(poll, poll.contains("Best talk\n  Which talk did you like most?"));
        assertTrue(poll, poll.contains("[ ]  @id/poll_answer_radio\n  Sensors at scale"));
        // Voting replaces the answers with a thank-you. The server then keeps one vote, with the
        // sample's poll id and answer id.
        phone.run("tap Sensors at scale");
        phone.run("tap Vote");
        String thanks = phone.run("wait 3");
        assertTrue(thanks, thanks.contains("Thank you\n  Your vote is counted.") && !thanks.contains("Sensors at scale"));
        assertEquals(1, phone.server().getKept("pollVotes").size());
        JSONObject vote = phone.server().getKept("pollVotes").get(0);
        assertEquals(95, vote.getInt("pollId"));
        assertEquals(97, vote.getInt("answerId"));

        // Reopening the poll shows the chosen answer checked and the vote button disabled.
        phone.run("back");
        phone.run("tap Poll");
        String voted = phone.run("wait 2");
        assertTrue(voted, voted.contains("[x]  @id/poll_answer_radio\n  Sensors at scale"));
        assertFalse(phone.top().findViewById(R.id.poll_vote).isEnabled());

        // The answer's info link opens PollAnswerActivity, which shows the program linked to that
        // answer.
        String answer = phone.run("tap @id/poll_answer_info") + phone.run("wait 1");
        assertTrue(answer, answer.contains("== PollAnswerActivity") && answer.contains("Opening keynote"));
    }

    @Test
    public void galleryPagesThroughItsImagesAndSharesTheShownOne() throws Exception {
        phone = ProgramSample.start(ProgramSample.FILE);
        phone.run("tap Gallery");
        phone.run("wait 2");
        String album = phone.run("tap Day one") + phone.run("wait 1");
        assertTrue(album, album.contains("image: Image 1 of 3, shown\n  image: Image 2 of 3\n  image: Image 3 of 3"));
        // A swipe of the pager moves the strip's mark; a tap on the strip moves the pager.
        ((ViewPager) phone.top().findViewById(R.id.gallery_pager)).setCurrentItem(1);
        assertTrue(phone.run("wait 1").contains("image: Image 2 of 3, shown"));
        // A tap on the third thumbnail sets the pager to index 2.
        phone.run("tap Image 3 of 3");
        assertEquals(2, ((ViewPager) phone.top().findViewById(R.id.gallery_pager)).getCurrentItem());

        // Share from the menu opens a screen whose intent holds the shown image as an
        // ObjectToShare under message_object; in the sample, the album's third image has id 6.
        phone.run("menu Share");
        phone.run("wait 1");
        ObjectToShare shared = (ObjectToShare) phone.top().getIntent().getSerializableExtra("message_object");
        assertEquals(6, shared.getImageId());
    }

    @Test
    public void videoGalleryPlaysAnItemThroughTheYouTubePlayer() throws Exception {
        phone = ProgramSample.start(ProgramSample.FILE);
        phone.run("tap Videos");
        phone.run("wait 2");
        phone.run("tap Keynotes");
        phone.run("wait 2");
        String item = phone.run("tap Opening keynote video") + phone.run("wait 1");
        assertTrue(item, item.contains("== VideoGalleryDetailsActivity") && item.contains("image: Play"));
        // Play starts the item's video in the player, which reports the video id and its playing
        // state.
        String playing = phone.run("tap Play") + phone.run("wait 1");
        assertTrue(playing, playing.contains("YouTube video kEyNoTe2026 (playing)"));
    }
}
