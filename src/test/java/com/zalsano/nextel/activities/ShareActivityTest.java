/*
 * Checks each sharing channel of ShareActivity through the scripted phone. shareNews opens one
 * news item and its share menu. The Twitter and LinkedIn tests then follow each sign-in flow and
 * check the result through jtwitter's record of posted statuses or through the server's kept
 * sign-ins. The last test starts ShareActivity directly with an image object and reads the
 * outgoing intents from the phone's step output; for Facebook it reads the extras of the activity
 * that opens.
 */
package com.zalsano.nextel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.zalsano.nextel.host.PhoneTest;
import com.zalsano.nextel.sharing.ObjectToShare;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import winterwell.jtwitter.Twitter;

/** Sharing: Twitter and LinkedIn through their sign-in pages, images to WhatsApp and Facebook. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ShareActivityTest extends PhoneTest {

    /**
     * Flattens a bundle into key=value pairs separated by spaces. It recurses into nested bundles
     * without writing their own key, so a search for "action=feed" matches at any depth. The pairs
     * follow keySet order, so callers test the result with contains, never with equality.
     */
    private static String flat(Bundle b) {
        StringBuilder out = new StringBuilder();
        for (String key : b.keySet()) {
            Object v = b.get(key);
            out.append(v instanceof Bundle ? flat((Bundle) v) : key + "=" + v).append(' ');
        }
        return out.toString();
    }

    private void shareNews() throws Exception {
        // Each call builds a fresh directory content file in the temporary folder rule.
        phone = DirectoryScreens.phone(tmp.newFile("directory.json"));
        phone.run("tap News");
        phone.run("wait 2");
        phone.run("tap Parking opens early");
        phone.run("tap Share");
    }

    @Test
    public void twitterSignsInOnItsPageThenTweetsTheNews() throws Exception {
        shareNews();
        // The stand-in's sign-in page grants at once: the page it loads is the app's callback
        // address, which the app catches as the phone's web view starts loading it.
        phone.run("tap Twitter");
        // Polls for up to ten one-second waits for the success toast. The loop never fails by
        // itself, so a post that never happens shows up in the assertion on the last posted status
        // below.
        for (int i = 0; i < 10 && !"Your message has been posted".equals(ShadowToast.getTextOfLatestToast()); i++) {
            phone.run("wait 1");
        }
        List<Twitter.Status> posted = Twitter.getPostedStatuses();
        // Takes the last posted status, so earlier posts in the same run don't matter. An empty
        // list throws here instead of failing an assertion.
        assertEquals("Parking opens early https://www.example.org/news/112 #exampleexpo", posted.get(posted.size() - 1).getText());
    }

    @Test
    public void linkedInSignsInOnItsPageAndGetsItsToken() throws Exception {
        shareNews();
        // The sign-in page answers the app's callback address with a code and the app's state,
        // which the app trades for a token; it posts nothing to LinkedIn.
        String screen = phone.run("tap LinkedIn") + phone.waitUntilShown("== NewsDetailsActivity");
        // Any toast text in the output fails the test, because the flow should return to the news
        // page without one.
        assertFalse(screen, screen.contains("toast"));
        List<JSONObject> signIns = phone.server().getKept("signIns");
        // Provider and client id of the first kept sign-in are joined and checked in one string.
        assertEquals("linkedin li-key", signIns.get(0).getString("provider") + " " + signIns.get(0).getString("clientId"));
    }

    @Test
    public void anImageGoesToWhatsAppByItsIntentAndToFacebookThroughItsSdk() throws Exception {
        phone = DirectoryScreens.phone(tmp.newFile("directory.json"));
        // WhatsApp is registered in Robolectric's package manager by its package name only, before
        // ShareActivity starts.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(phone.top().getPackageManager()).installPackage(whatsApp);
        // An image object with only a title. setImageId(1) sets the id that the Facebook picture
        // address ends with below.
        ObjectToShare image = new ObjectToShare("Stand photo", "", "", "", "");
        image.setImageId(1);
        // The same intent is started once for each channel tested below.
        Intent share = new Intent(phone.top(), ShareActivity.class).putExtra("message_object", image).putExtra("share_image", true);

        phone.top().startActivity(share);
        phone.run("wait 1");
        String sent = phone.run("tap WhatsApp");
        sent += phone.run("wait 2");
        // The step output prints the launched intent, so the action with its type and the target
        // package are matched as text.
        assertTrue(sent, sent.contains("act=android.intent.action.SEND typ=image/jpeg") && sent.contains("pkg=com.whatsapp"));

        phone.top().startActivity(share);
        phone.run("wait 1");
        sent = phone.run("tap E-mail");
        sent += phone.run("wait 2");
        // The e-mail channel sends with SEND_MULTIPLE, while WhatsApp received SEND.
        assertTrue(sent, sent.contains("act=android.intent.action.SEND_MULTIPLE typ=image/jpeg"));

        phone.top().startActivity(share);
        phone.run("wait 1");
        phone.run("tap Facebook");
        // The activity is compared by class name, without a reference to the Facebook class.
        assertEquals("com.facebook.FacebookActivity", phone.top().getClass().getName());
        String dialog = flat(phone.top().getIntent().getExtras());
        assertTrue(dialog, dialog.contains("action=feed"));
        // The picture address is built from the server's base URL and the image id set above.
        assertTrue(dialog, dialog.contains("picture=" + phone.server().getBaseUrl() + "/image-provider/1"));
        assertTrue(dialog, dialog.contains("link=https://www.example.org"));
    }
}
