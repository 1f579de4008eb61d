/*
 * Walks the manuals flow on a phone built from a temporary directory.json. The user chooses a
 * group, then a device from a list, then a manual. The first tap on the manual adds the device to
 * my devices and downloads the PDF into the app's files. The second tap opens that file in the PDF
 * viewer. The test then opens the error codes of the same device and checks that the page of one
 * code holds only that code's text.
 */
package com.zalsano.nextel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.artifex.mupdflib.PdfViewerActivity;
import com.zalsano.nextel.R;
import com.zalsano.nextel.host.PhoneTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** Manuals and error codes behind the user group and favourite device gates. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ManualsTest extends PhoneTest {

    @Test
    public void manualsAskForAGroupThenADeviceThenOpenTheDownloadedPdfAndErrorCodesShowSolutions() throws Exception {
        phone = DirectoryScreens.phone(tmp.newFile("directory.json"));
        phone.run("tap Manuals");
        assertTrue(phone.run("wait 2").contains("Group: Installer"));
        assertTrue(phone.run("tap Group: Installer").contains("Select from list"));
        String devices = phone.run("tap Select from list");
        assertTrue(devices, devices.contains("Router X200") && devices.contains("S16-0002"));
        String manual = phone.run("tap Router X200");
        assertTrue(manual, manual.contains("User manuals") && manual.contains("X200 installation guide") && manual.contains("Add to my devices"));

        // The first tap adds the device to "my devices" and downloads the PDF; the next opens it.
        assertFalse(phone.run("tap X200 installation guide").contains("Add to my devices"));
        phone.run("wait 6");
        File pdf = new File(phone.top().getFilesDir(), "pdfs/221.pdf");
        // ISO-8859-1 maps each byte to one char, so substring(0, 4) is the file's first four
        // bytes, which must be the PDF header.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").substring(0, 4));
        phone.run("tap X200 installation guide");
        assertEquals(PdfViewerActivity.class, phone.top().getClass());
        // The viewer gets the downloaded file's path as its intent data, so it opens the local
        // copy.
        assertEquals(pdf.getAbsolutePath(), phone.top().getIntent().getData().getPath());
        phone.run("back");
        String mine = phone.run("back");
        // Leaving the viewer and the device screen returns to the manuals screen, which now lists
        // the device among my devices.
        assertTrue(mine, mine.startsWith("== ManualsActivity") && mine.contains("X200-0001"));
        // Goes back at most five times until the home screen is on top, so the Error codes entry
        // can be tapped.
        for (int i = 0; i < 5 && !(phone.top() instanceof MainActivity); i++) phone.run("back");

        phone.run("tap Error codes");
        phone.run("wait 2");
        String errors = phone.run("tap Router X200");
        assertTrue(errors, errors.contains("E01 No signal") && errors.contains("E02 Overheating"));
        phone.run("tap E01 No signal");
        // The page is loaded as data with a base URL, so its HTML is read from the shadow's last
        // loadDataWithBaseURL call.
        String page = shadowOf((WebView) phone.top().findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("The power light blinks red.") && page.contains("Check the antenna cable."));
        // The text of another code must not be on this code's page.
        assertFalse(page, page.contains("Restart the router."));
    }
}
