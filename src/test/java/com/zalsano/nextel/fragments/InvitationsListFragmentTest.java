/*
 * Tests the meeting invitations of the networking module through the scripted phone and direct
 * server calls. The first test opens another attendee's invite form and checks the refusals for a
 * missing start, a meeting that is too short and an end before the start. It then sends a valid
 * invitation and reads it back from the server's kept invitations. The second test logs in with an
 * account, has two others invite the user through the server, accepts one invitation and declines
 * the other. It then checks the answers' states and that only the accepted one shows as a meeting
 * in My program.
 */
package com.zalsano.nextel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import com.zalsano.nextel.activities.ConnectPhone;
import com.zalsano.nextel.activities.ProgramActivity;
import com.zalsano.nextel.activities.SendInviteActivity;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Sending invitations, answering those received, and the accepted meetings. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class InvitationsListFragmentTest extends PhoneTest {

    @Test
    public void anInvitationSentForATimeAndPlaceReachesTheServer() throws Exception {
        // Logs in with the networking content and no external login. The author and invited ids
        // asserted later come from this content.
        phone = ConnectPhone.start(ConnectPhone.content(tmp.newFile("networking.json"), null));
        ConnectPhone.logIn(phone, "CARLA");
        phone.run("tap People");
        phone.run("tap David Smit");
        phone.run("tap @id/invite");
        // Kept to check later that the form has closed after the send.
        SendInviteActivity invite = (SendInviteActivity) phone.top();

        String screen = phone.run("tap Send");
        assertTrue(screen, screen.contains("toast: Please select a start time"));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        // A meeting tomorrow from 10:00 to 10:05 lasts five minutes, under the ten-minute minimum.
        pick(day, 10, 0, 10, 5);
        screen = phone.run("tap Send");
        assertTrue(screen, screen.contains("toast: The meeting must last at least 10 minutes"));
        // 10:00 to 9:30 ends before it starts. This gives a different refusal from the short
        // meeting, so both rules are checked.
        pick(day, 10, 0, 9, 30);
        screen = phone.run("tap Send");
        assertTrue(screen, screen.contains("toast: The end time is before the start time"));
        // None of the three refused attempts reached the server.
        assertTrue(ConnectPhone.kept(phone, "invitations").isEmpty());

        // 10:00 to 10:30 passes both rules.
        pick(day, 10, 0, 10, 30);
        phone.run("tap Select location");
        phone.run("tap Room B");
        phone.run("tap @id/ok");
        screen = phone.run("tap Send") + phone.run("wait 3");
        assertTrue(screen, screen.contains("toast: Your invitation has been sent"));
        // After the send, the form is no longer on top.
        assertFalse(phone.top() == invite);

        List<JSONObject> sent = ConnectPhone.kept(phone, "invitations");
        assertEquals(1, sent.size());
        JSONObject meeting = sent.get(0).getJSONObject("meeting");
        assertEquals(2001, sent.get(0).getInt("authorId"));
        assertEquals(2002, sent.get(0).getInt("invitedId"));
        // The server gets dates as month/day/year, so the expected day is formatted the same way.
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // The pickers set hours and minutes; the seconds are those of the moment of picking.
        assertTrue(meeting.getString("from"), meeting.getString("from").startsWith(f.format(day.getTime()) + " 10:00:"));
        assertTrue(meeting.getString("till"), meeting.getString("till").startsWith(f.format(day.getTime()) + " 10:30:"));
        // The picked room arrives as its location id, here the value the content gives it.
        assertEquals(12, meeting.getInt("location-id"));
    }

    @Test
    public void aReceivedInvitationAcceptedBecomesAMeetingInMyProgramAndADeclinedOneDoesNot() throws Exception {
        // Meetings go into My program with the event's accounts (external login) only.
        phone = ConnectPhone.start(ConnectPhone.content(tmp.newFile("networking.json"), root -> root.put("externalLogin", true)));
        // Meetings reach My program only with an account login, so this test logs in with one.
        ConnectPhone.logInWithAccount(phone, "carla@example.org", "Carla2026");
        // David and Eva invite Carla from their phones.
        invite(2002, "06/15/2026 12:00:00", "06/15/2026 12:30:00");
        // Both invitations are posted before the Programme opens, so its Invitations tab finds
        // them on its first load.
        invite(2003, "06/15/2026 14:00:00", "06/15/2026 15:00:00");

        phone.run("back");
        phone.run("tap Programme");
        phone.run("wait 2");
        // Kept so the test can show later that My program is a page of this same activity, not a
        // new one.
        ProgramActivity program = (ProgramActivity) phone.top();
        String screen = phone.run("tap Invitations");
        screen = phone.run("wait 2");
        assertTrue(screen, screen.contains("David Smit") && screen.contains("Eva Peeters"));

        phone.run("tap David Smit");
        screen = phone.run("tap @id/yes") + phone.run("wait 3");
        assertTrue(screen, screen.contains("toast: Your answer has been sent"));
        phone.run("tap Eva Peeters");
        phone.run("tap @id/no");
        screen = phone.run("wait 3");
        assertFalse(screen, screen.contains("Eva Peeters"));
        // The invitation from 2002 was accepted and must carry state 1. The declined one must
        // carry state 2.
        for (JSONObject answered : ConnectPhone.kept(phone, "invitations")) {
            assertEquals(answered.getInt("authorId") == 2002 ? 1 : 2, answered.getInt("state"));
        }

        phone.run("tap My program");
        screen = phone.run("wait 3");
        assertTrue(screen, screen.contains("Meeting with David Smit"));
        assertFalse(screen, screen.contains("Meeting with Eva Peeters"));
        assertTrue(phone.top() == program);
    }

    /** Picks the day and times in the screen's date and time dialogs, as the user would. */
    private void pick(Calendar day, int fromHour, int fromMinute, int tillHour, int tillMinute) throws Exception {
        phone.run("tap Select start");
        // ConnectPhone.dialog gives the latest dialog. The date must be confirmed before the time
        // dialog opens, which is why there is a short wait after each click.
        DatePickerDialog date = (DatePickerDialog) ConnectPhone.dialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.run("wait 0.2");
        TimePickerDialog time = (TimePickerDialog) ConnectPhone.dialog();
        time.updateTime(fromHour, fromMinute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.run("wait 0.2");
        // The end gets only a time dialog, so start and end fall on the same picked day.
        phone.run("tap Select end");
        time = (TimePickerDialog) ConnectPhone.dialog();
        time.updateTime(tillHour, tillMinute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.run("wait 0.2");
    }

    /** Another attendee's phone sends Carla (2001) an invitation through the server. */
    private void invite(int author, String from, String till) throws Exception {
        // Posts as the given author, with the event code header. The body invites only user 2001,
        // at location 11.
        HttpURLConnection c = (HttpURLConnection) new URL(phone.server().getBaseUrl()
                + "/mobile.svc/v3/networking/invitations/" + author).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("EO-Event-Code", "860");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("from", from).put("till", till).put("invitedIds", new JSONArray().put(2001))
                    .put("location-id", 11).toString().getBytes(StandardCharsets.UTF_8));
        }
        // A 201 confirms that the server stored the invitation before the app looks at its list.
        assertEquals(201, c.getResponseCode());
    }
}
