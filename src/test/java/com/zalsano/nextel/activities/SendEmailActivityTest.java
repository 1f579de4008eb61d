/*
 * Drives the participant e-mail form through the scripted phone. openForm walks from the
 * participants list to the form, and the two tests then check the form's validation and the
 * server's answer to a send. The server's kept "emails" list records what was actually sent, so
 * each test checks it besides the screen text and toasts. The content file is kept in a field so
 * that a test can change what the server serves while the form is already open.
 */
package com.zalsano.nextel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zalsano.nextel.R;
import com.zalsano.nextel.host.Phone;
import com.zalsano.nextel.host.PhoneTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The e-mail form of a participant's details (config api.ParticipantsContact 1). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SendEmailActivityTest extends PhoneTest {

    /**
     * The content file served for this test, kept so that aRefusedMailIsReportedAndTheFormStays
     * can edit it with Phone.change after the form has opened.
     */
    private File content;

    /**
     * Must run first in each test, since it sets both fields. It taps through to one participant's
     * details and their email button, and fails at once if the top activity is not
     * SendEmailActivity.
     */
    private void openForm() throws Exception {
        content = InfoPhone.content(null);
        phone = InfoPhone.start(content);
        phone.run("tap Participants");
        phone.run("wait 2");
        phone.run("tap Dupont, Carla");
        phone.run("wait 2");
        phone.run("tap @id/email");
        assertTrue(phone.top() instanceof SendEmailActivity);
    }

    /**
     * Reads the error that a field's EditText shows on the current top activity. With no error
     * this is null, which String.valueOf turns into the text "null", so the equality checks below
     * then fail.
     */
    private CharSequence error(int field) {
        return ((EditText) phone.top().findViewById(field)).getError();
    }

    @Test
    public void emptyOrBadFieldsAreRefusedAndAFullFormIsSent() throws Exception {
        openForm();
        // Sent with every field empty, but only the name field's error is checked here.
        phone.run("tap @id/send");
        assertEquals("This field cannot be empty", String.valueOf(error(R.id.send_dialog_name)));
        phone.run("type @id/send_dialog_name Ann");
        phone.run("type @id/send_dialog_email ann@");
        phone.run("tap @id/send");
        assertEquals("Please enter a valid email address", String.valueOf(error(R.id.send_dialog_email)));
        // The address is retyped as valid so that the next send is refused on the message alone.
        phone.run("type @id/send_dialog_email ann@example.org");
        // A message of line breaks only counts as empty.
        ((EditText) phone.top().findViewById(R.id.send_dialog_message)).setText("\n\n");
        phone.run("tap @id/send");
        assertEquals("This field cannot be empty", String.valueOf(error(R.id.send_dialog_message)));
        // No refused send may reach the server: after three refused sends the kept list is still
        // empty.
        assertTrue(phone.server().getKept("emails").isEmpty());

        phone.run("type @id/send_dialog_message Hello Carla");
        // Joining the tap and wait output keeps a toast shown during either step in the searched
        // text. A successful send also closes the form and returns to the participant's details.
        String sent = phone.run("tap @id/send") + phone.run("wait 2");
        assertTrue(sent, sent.contains("toast: Your email has been sent") && phone.top() instanceof ParticipantDetailsActivity);
        JSONObject mail = phone.server().getKept("emails").get(0);
        // The four fields are joined with | and checked in one assertion. The recipient is the
        // chosen participant's address, which was never typed into the form.
        assertEquals("Ann|ann@example.org|Hello Carla|carla@example.org", mail.getString("name") + "|" + mail.getString("email")
                + "|" + mail.getString("message") + "|" + mail.getString("recipient"));
    }

    /** A mail the server refuses is not reported as sent, and the form stays for another try. */
    @Test
    public void aRefusedMailIsReportedAndTheFormStays() throws Exception {
        openForm();
        // The participant left: the server knows no participant with that address any more.
        Phone.change(content, root -> root.getJSONObject("sections").remove("participants"));
        phone.run("type @id/send_dialog_name Ann");
        phone.run("type @id/send_dialog_email ann@example.org");
        phone.run("type @id/send_dialog_message Hello Carla");
        String refused = phone.run("tap @id/send") + phone.run("wait 2");
        assertTrue(refused, refused.contains("toast: Could not send your email") && phone.top() instanceof SendEmailActivity);
        assertTrue(phone.server().getKept("emails").isEmpty());
    }
}
