/*
 * Exercises the events screen of the program sample. One test logs in to a private event's code
 * after three refusals, then removes the event. The other opens a public event's preview,
 * downloads it, opens its own program and deletes it. Each step is checked against the screen text
 * phone.run returns. It is also checked against the account codes the stub server registered for
 * the device, which gain a code on login or download and lose it on removal.
 */
package com.zalsano.nextel.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalsano.nextel.host.PhoneTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Public events, a private event by its code, download, details and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EventsTest extends PhoneTest {

    /** The account codes that the device is registered for, as the server keeps them. */
    private List<String> registrations() {
        List<String> codes = new ArrayList<>();
        for (JSONObject r : phone.server().getAccountRegistrations()) codes.add(r.optString("accountCode"));
        return codes;
    }

    private String login(String code) throws Exception {
        phone.run("type @id/code " + code);
        // Joins the tap's output with the wait's, so a toast raised after the tap still shows in
        // the result.
        return phone.run("tap Log in") + phone.run("wait 3");
    }

    @Test
    public void privateEventByCodeAfterItsRefusals() throws Exception {
        phone = ProgramSample.start(ProgramSample.FILE);
        phone.run("tap Events");
        String events = phone.run("wait 2");
        assertTrue(events, events.contains("Private event") && events.contains("button: Log in"));
        assertTrue(events, events.contains("Design workshop") && events.contains("Hack day"));

        // Two characters fail the length check, before the network matters.
        assertTrue(login("ab").contains("toast: The code must have at least 3 characters"));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored after the offline attempt. The
        // refusals come in order: length, network, then an unknown code at the server.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(login("VIP2026").contains("toast: No network connection"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertTrue(login("WRONG").contains("toast: Could not open an event with this code"));
        // None of the three refused attempts registered the device.
        assertTrue(registrations().isEmpty());

        login("VIP2026");
        String vip = phone.run("wait 1");
        // Once logged in, the private event is listed and the Log in button is gone.
        assertTrue(vip, vip.contains("VIP dinner\n  VIP dinner\n  15 jun 2026") && !vip.contains("button: Log in"));
        assertEquals(java.util.Collections.singletonList("VIP2026"), registrations());

        phone.run("tap @id/more_info");
        String details = phone.run("wait 2");
        assertTrue(details, details.startsWith("== EventDetailsActivity") && details.contains("VIP dinner"));
        // Remove event asks for confirmation, and the second tap confirms.
        phone.run("tap Remove event");
        phone.run("tap Remove");
        String after = phone.run("wait 3");
        // After removal the code entry is back and the server has dropped the registration.
        assertTrue(after, after.startsWith("== EventsActivity") && after.contains("button: Log in"));
        assertTrue(registrations().isEmpty());
    }

    @Test
    public void publicEventPreviewDownloadAndDelete() throws Exception {
        phone = ProgramSample.start(ProgramSample.FILE);
        phone.run("tap Events");
        phone.run("wait 2");
        String preview = phone.run("tap Hack day") + phone.run("wait 2");
        assertTrue(preview, preview.contains("== EventPreviewActivity") && preview.contains("Free"));
        phone.run("tap Download event");
        String details = phone.run("wait 4");
        assertTrue(details, details.startsWith("== EventDetailsActivity") && details.contains("Hack day"));
        // Downloading registers the device for the event's code.
        assertEquals(java.util.Collections.singletonList("HACKDAY"), registrations());

        // The event's own program.
        phone.run("tap Programme");
        String program = phone.run("wait 3");
        assertTrue(program, program.startsWith("== ProgramActivity") && program.contains("button: 09:00 - 17:00 Hack day"));
        // The event's program lists only its own session, not the main program's keynote.
        assertFalse(program, program.contains("Opening keynote"));
        phone.run("back");

        // Downloaded, the event opens its details from the list; deleted, its preview again.
        phone.run("back");
        assertTrue(phone.run("tap Hack day").startsWith("== EventDetailsActivity"));
        phone.run("tap Remove event");
        phone.run("tap Remove");
        phone.run("wait 3");
        assertTrue(registrations().isEmpty());
        // Once deleted, the same row opens the preview again instead of the details.
        assertTrue(phone.run("tap Hack day").startsWith("== EventPreviewActivity"));
    }
}
