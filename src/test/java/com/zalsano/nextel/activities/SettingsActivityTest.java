/*
 * Exercises the user group choice and the settings page end to end through the scripted phone. The
 * first test shows that a module needing a user group sends the user to SettingsActivity to pick
 * one, then on to the device list, and skips that step once SettingsController holds a group. The
 * second test logs in, marks a device as favourite and writes a manual file for it. It then checks
 * that the settings page shows and changes that state: the push switch, the removal of the device
 * together with its file, and a group change.
 */
package com.zalsano.nextel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.SettingsController;
import com.zalsano.nextel.host.PhoneTest;
import com.zalsano.nextel.utils.FilesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Settings: the user group choice, the push switch, the favourite devices and the user's QR code. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsActivityTest extends PhoneTest {

    @Test
    public void aModuleThatNeedsAUserGroupAsksForItThenGoesOn() throws Exception {
        // Starts from the stored sample content as it stands, without a changed copy.
        phone = InfoPhone.start(new File("stubs/sample/info.json"));
        phone.run("tap Manuals");
        String groups = phone.run("wait 2");
        assertTrue(groups, phone.top() instanceof SettingsActivity && groups.contains("Pick your group to see its manuals."));
        // Both groups in the content are offered as choices on the settings screen.
        assertTrue(groups.contains("Group: Installers") && groups.contains("Group: Resellers"));

        phone.run("tap Group: Installers");
        phone.run("wait 1");
        assertTrue(phone.top() instanceof SelectDevicePreviewActivity);
        // The extra and the stored group are compared with the values the sample content leads to.
        // getIntExtra returns 0 for an absent extra, so a missing extra fails here.
        assertEquals(47, phone.top().getIntent().getIntExtra("targetActionType", 0));
        assertEquals(141, SettingsController.getInstance().getUserGroup());

        phone.run("back");
        // A second tap no longer asks for the group: the choice held by SettingsController sends
        // the user straight to the device list.
        phone.run("tap Manuals");
        phone.run("wait 2");
        assertTrue(phone.top() instanceof SelectDevicePreviewActivity);
    }

    /**
     * True only when the Devices table holds exactly one row with that id marked as favourite, so
     * a count of zero or two both give false.
     */
    private static boolean favourite(int device) {
        return InfoPhone.count("Devices", "_id = " + device + " AND isFavorite = 1") == 1;
    }

    /** The main page of the settings, from the home screen's menu. */
    @Test
    public void settingsPageChangesGroupPushAndDevicesAndShowsTheQrCode() throws Exception {
        // With externalLogin set, the launch shows the login form, which the next steps fill in.
        phone = InfoPhone.start(InfoPhone.content(root -> root.put("externalLogin", true)));
        phone.run("launch");
        phone.run("wait 2");
        phone.run("type @id/login_username anna@example.org");
        phone.run("type @id/login_password expo2026");
        phone.run("tap @id/main_login_login");
        phone.run("wait 4");
        phone.run("tap Manuals");
        phone.run("wait 2");
        phone.run("tap Group: Installers");
        phone.run("wait 1");
        phone.run("tap Select from list");
        phone.run("wait 2");
        phone.run("tap Thermo 200");
        String details = phone.run("wait 2") + phone.run("tap Add to my devices");
        assertTrue(details, favourite(151));
        // A manual file is written by hand where FilesUtils places it for this id. The later
        // removal of the device is then checked by the file's disappearance.
        File pdf = FilesUtils.getPdfFile(RuntimeEnvironment.getApplication(), 161);
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        // Back from the device goes on to the manuals, then home.
        String manuals = phone.run("back") + phone.run("wait 2");
        assertTrue(manuals, phone.top() instanceof ManualsActivity);
        // At most three backs are used to reach the home screen. The loop stops as soon as
        // MainActivity is on top, so no extra back can close the app.
        for (int i = 0; i < 3 && !(phone.top() instanceof MainActivity); i++) phone.run("back");
        assertTrue(phone.top() instanceof MainActivity);

        phone.run("menu Settings");
        String page = phone.run("wait 3");
        // The screen dump marks a checked switch with [x], so this asserts that push is on before
        // the tap below turns it off.
        assertTrue(page, page.contains("Installers") && page.contains("[x]  @id/pref_notifications_switcher"));
        assertTrue(page.contains("Favorite devices") && page.contains("Thermo 200"));
        assertNotNull(((ImageView) phone.top().findViewById(R.id.settings_qr_code)).getDrawable());
        // A tap on the QR code shows it full screen.
        phone.run("tap @id/settings_qr_code");
        phone.run("wait 2");
        // The full-screen code is a fragment found by its tag. Its view must already be built for
        // the next check, which is why the wait comes first.
        Fragment qr = ((SettingsActivity) phone.top()).getSupportFragmentManager().findFragmentByTag("QR_CODE_DIALOG");
        assertNotNull(((ImageView) qr.getView().findViewById(R.id.image)).getDrawable());
        phone.run("back");

        phone.run("tap @id/pref_notifications_switcher");
        assertFalse(SettingsController.getInstance().isPushNotificationsEnabled());
        phone.run("tap @id/btn_remove");
        phone.run("wait 1");
        assertFalse(favourite(151));
        assertFalse(pdf.exists());
        phone.run("tap Installers");
        phone.run("tap Group: Resellers");
        String changed = phone.run("wait 1");
        // The page now shows the new group, and the removed device stays absent.
        assertTrue(changed, changed.contains("Resellers") && !changed.contains("Thermo 200"));
        assertEquals(142, SettingsController.getInstance().getUserGroup());

        phone.run("back");
        // A single back leaves the settings straight for the home screen.
        assertTrue(phone.top() instanceof MainActivity);
    }
}
