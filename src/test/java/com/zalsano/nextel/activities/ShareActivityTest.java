package com.zalsano.nextel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.WebView;

import com.zalsano.nextel.host.Phone;
import com.zalsano.nextel.host.PhoneTest;
import com.zalsano.nextel.sharing.LinkedInLoginActivity;
import com.zalsano.nextel.sharing.ObjectToShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import winterwell.jtwitter.Twitter;

/** Issue 8, sharing: Twitter and LinkedIn through their sign-in pages, images to WhatsApp and Facebook. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ShareActivityTest extends PhoneTest {

    private static String flat(Bundle b) {
        StringBuilder out = new StringBuilder();
        for (String key : b.keySet()) {
            Object v = b.get(key);
            out.append(v instanceof Bundle ? flat((Bundle) v) : key + "=" + v).append(' ');
        }
        return out.toString();
    }

    private void shareNews() throws Exception {
        phone = DirectoryScreens.phone(tmp.newFile("directory.json"));
        phone.run("tap News");
        phone.run("wait 2");
        phone.run("tap Parking opens early");
        phone.run("tap Share");
    }

    @Test
    public void twitterSignsInOnItsPageThenTweetsTheNews() throws Exception {
        shareNews();
        phone.run("tap Twitter");
        phone.run("wait 1");
        // The stand-in's sign-in page grants at once: the page it loads is the app's callback
        // address, which the app catches as the page starts.
        WebView page = Phone.find(phone.top().getWindow().getDecorView(), WebView.class);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.example.org/twitter-callback?oauth_token="));
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        for (int i = 0; i < 10 && !"Your message has been posted".equals(ShadowToast.getTextOfLatestToast()); i++) {
            phone.run("wait 1");
        }
        List<Twitter.Status> posted = Twitter.getPostedStatuses();
        assertEquals("Parking opens early https://www.example.org/news/112 #exampleexpo", posted.get(posted.size() - 1).getText());
    }

    @Test
    public void linkedInOpensItsSignInPageAndRefusesAnAnswerOfAnotherState() throws Exception {
        shareNews();
        phone.run("tap LinkedIn");
        LinkedInLoginActivity login = (LinkedInLoginActivity) phone.top();
        WebView page = Phone.find(login.getWindow().getDecorView(), WebView.class);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.matches("https://www\\.linkedin\\.com/uas/oauth2/authorization\\?response_type=code&client_id=li-key"
                + "&state=dsa67sd8\\w+&redirect_uri=https://www\\.example\\.org/linkedin-callback"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "https://www.example.org/linkedin-callback?code=c0de&state=dsa67sd8forged"));
        phone.run("wait 1");
        assertTrue(login.isFinishing());
        assertEquals("Could not post your message", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anImageGoesToWhatsAppByItsIntentAndToFacebookThroughItsSdk() throws Exception {
        phone = DirectoryScreens.phone(tmp.newFile("directory.json"));
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(phone.top().getPackageManager()).installPackage(whatsApp);
        ObjectToShare image = new ObjectToShare("Stand photo", "", "", "", "");
        image.setImageId(1);
        Intent share = new Intent(phone.top(), ShareActivity.class).putExtra("message_object", image).putExtra("share_image", true);

        phone.top().startActivity(share);
        phone.run("wait 1");
        String sent = phone.run("tap WhatsApp");
        sent += phone.run("wait 2");
        assertTrue(sent, sent.contains("act=android.intent.action.SEND typ=image/jpeg") && sent.contains("pkg=com.whatsapp"));

        phone.top().startActivity(share);
        phone.run("wait 1");
        sent = phone.run("tap E-mail");
        sent += phone.run("wait 2");
        assertTrue(sent, sent.contains("act=android.intent.action.SEND_MULTIPLE typ=image/jpeg"));

        phone.top().startActivity(share);
        phone.run("wait 1");
        phone.run("tap Facebook");
        assertEquals("com.facebook.FacebookActivity", phone.top().getClass().getName());
        String dialog = flat(phone.top().getIntent().getExtras());
        assertTrue(dialog, dialog.contains("action=feed"));
        assertTrue(dialog, dialog.contains("picture=" + phone.server().getBaseUrl() + "/image-provider/1"));
        assertTrue(dialog, dialog.contains("link=https://www.example.org"));
    }
}
