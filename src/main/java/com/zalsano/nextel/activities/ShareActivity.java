/*
 * Shares one ObjectToShare, read from the launching intent, by email, Twitter, LinkedIn, Facebook
 * or WhatsApp. onCreate picks the path. A quick share goes straight to email. A retweet goes
 * straight to Twitter. Otherwise a ShareDialog is shown, and its SelectListener callbacks route to
 * one method per network. For image shares, each network method stores its choice in the social
 * field. It then either runs PrepareImageToShareTask, whose listener passes the resulting Uri to
 * shareImage, or calls shareImage(null) directly. Twitter and Facebook models post through the
 * shared WebView and Handler and report back through showWebView and setResponseCode.
 */
package com.zalsano.nextel.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.sharing.FacebookModel;
import com.zalsano.nextel.sharing.LinkedInLoginActivity;
import com.zalsano.nextel.sharing.ObjectToShare;
import com.zalsano.nextel.sharing.ShareCallbackInterface;
import com.zalsano.nextel.sharing.ShareModel;
import com.zalsano.nextel.sharing.TwitterModel;
import com.zalsano.nextel.tasks.PrepareImageToShareTask;
import com.zalsano.nextel.utils.ViewUtils;
import com.zalsano.nextel.widgets.ShareDialog;
import com.facebook.FacebookSdk;
import com.facebook.share.internal.ShareFeedContent;

import java.util.ArrayList;

public class ShareActivity extends BaseActivity implements ShareCallbackInterface, ShareDialog.SelectListener {
    public static final String MODE = "mode";
    /**
     * Compared against the MODE extra in email(); only this value lets the brief info stand in for
     * a missing full info.
     */
    public static final int SHARE_SPONSOR = 101;
    public static final String RE_TWEET = "reTweet";
    public static final String QUICK_SHARE = "quickshare";
    public static final String TWITTER_MODE = "twitter_mode";
    public static final String ARG_SHARE_IMAGE = "share_image";
    public static final String WHATS_APP_PACKAGE = "com.whatsapp";
    /**
     * Request code for the mail app; onActivityResult finishes the activity only when this code
     * comes back.
     */
    private final int SHARE_EMAIL = 100;
    private ObjectToShare data;
    private WebView webView;
    private Handler handler;
    private ConfigModel configModel;
    /**
     * True whenever the share_image extra is present, whatever its value.
     */
    private boolean shareImage;
    private PrepareImageToShareTask prepareImageToShare;
    /**
     * Set by each network method before the image path starts, and read by the switch in
     * shareImage to pick the target.
     */
    private Social social;
    /**
     * Receives the Uri produced by PrepareImageToShareTask for email, Twitter and WhatsApp image
     * shares.
     */
    private PrepareImageToShareTask.PrepareListener prepareImageToShareListener = new PrepareImageToShareTask.PrepareListener() {
        @Override
        public void processFinish(Uri uri) {
            // null means the image could not be prepared.
            if (uri == null) {
                // setResponseCode shows the toast matching the code and then finishes the
                // activity.
                setResponseCode(ShareModel.SHARE_RESULT_ERROR, null);
                return;
            }
            shareImage(uri);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configModel = getConfig();
        data = (ObjectToShare) getIntent().getExtras().getSerializable("message_object");
        shareImage = getIntent().hasExtra(ARG_SHARE_IMAGE);

        // Quick share skips the dialog and the WebView setup: the email path runs, and the
        // activity finishes as soon as email() returns.
        if (getIntent().hasExtra(QUICK_SHARE)) {
            email();
            finish();
        } else {
            // The Handler is created on the main thread, and the WebView is handed to TwitterModel
            // and FacebookModel; the view joins the layout only when showWebView is called.
            handler = new Handler();
            webView = new WebView(this);
            WebSettings settings;
            settings = webView.getSettings();
            // JavaScript is enabled, while password saving, form data saving and both caches are
            // turned off for the pages loaded here.
            settings.setJavaScriptEnabled(true);
            settings.setSavePassword(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setAppCacheEnabled(false);
            settings.setSaveFormData(false);
            webView.requestFocus(View.FOCUS_DOWN);
            // Requests focus on every down or up touch so fields inside the page can take input;
            // returning false lets the WebView still handle the event itself.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });

            // A retweet goes straight to Twitter without offering a choice of network.
            if (getIntent().hasExtra(RE_TWEET)) {
                twitter();
            } else {
                // No image gives DEFAULT; an image with WhatsApp installed gives
                // SHOW_FACEBOOK_AND_WHATS_APP; an image without WhatsApp gives SHOW_FACEBOOK.
                ShareDialog.Mode mode = ShareDialog.Mode.DEFAULT;
                if (shareImage) {
                    if (ViewUtils.isPackageInstalled(WHATS_APP_PACKAGE, this)) {
                        mode = ShareDialog.Mode.SHOW_FACEBOOK_AND_WHATS_APP;
                    } else {
                        mode = ShareDialog.Mode.SHOW_FACEBOOK;
                    }
                }

                // The dialog reference is not kept; the activity is passed both as context and as
                // the SelectListener that receives the user's choice.
                new ShareDialog(this, R.style.ShareDialog, mode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, such as the 0 used for LinkedIn, are ignored here.
        if (requestCode == SHARE_EMAIL) {
            finish();
        }
    }

    private void email() {
        if (shareImage) {
            social = Social.EMAIL;
            startPrepareImageToShareTask();
        } else {
            // Each non-empty field becomes an HTML paragraph; Html.fromHtml later turns the whole
            // text into plain text for the mail body.
            StringBuilder message = new StringBuilder();
            String temp;
            temp = data.getLocation();
            if (!TextUtils.isEmpty(temp))
                message.append("<p>").append(temp).append("</p>");

            temp = data.getContactPerson();
            if (!TextUtils.isEmpty(temp))
                message.append("<p>").append(temp).append("</p>");

            temp = data.getDate();
            if (!TextUtils.isEmpty(temp))
                message.append("<p>").append(temp).append("</p>");

            temp = data.getTime();
            if (!TextUtils.isEmpty(temp))
                message.append("<p>").append(temp).append("</p>");

            temp = data.getPrice();
            // Labelled fields use "%s %s", so a price of 10 becomes the price label string, a
            // space, then 10.
            if (!TextUtils.isEmpty(temp))
                message.append("<p>")
                        .append(String.format("%s %s", getString(R.string.key_price), temp))
                        .append("</p>");

            temp = data.getFullInfo();
            if (!TextUtils.isEmpty(temp)) {
                // Ampersands are removed from the info text. For example, "A & B" becomes "A  B".
                message.append("<p>").append(temp.replaceAll("&", "")).append("</p>")
                        .append("<br>");
            } else {
                // Brief info is used only when full info is empty and MODE equals SHARE_SPONSOR
                // (101); an absent MODE reads as -1 and skips it.
                if (getIntent().getIntExtra(MODE, -1) == SHARE_SPONSOR) {
                    if (!TextUtils.isEmpty(data.getBriefInfo())) {
                        message.append("<p>").append(data.getBriefInfo().replaceAll("&", "")).append("</p>")
                                .append("<br>");
                    }
                }
            }

            // Up to three website lines can appear, each with the same website label.
            temp = data.getLinkUrl();
            if (!TextUtils.isEmpty(temp)) {
                message.append("<p>")
                        .append(String.format("%s %s", getString(R.string.key_website), temp))
                        .append("</p>");
            }

            temp = data.getWebSite2();
            if (!TextUtils.isEmpty(temp)) {
                message.append("<p>")
                        .append(String.format("%s %s", getString(R.string.key_website), temp))
                        .append("</p>");
            }

            temp = data.getWebSite3();
            if (!TextUtils.isEmpty(temp)) {
                message.append("<p>")
                        .append(String.format("%s %s", getString(R.string.key_website), temp))
                        .append("</p>");
            }

            temp = data.getEmail();
            if (!TextUtils.isEmpty(temp))
                message.append("<p>")
                        .append(String.format("%s %s", getString(R.string.key_email), temp))
                        .append("</p>");

            temp = data.getPhone();
            if (!TextUtils.isEmpty(temp))
                message.append("<p>")
                        .append(String.format("%s %s", getString(R.string.key_phone), temp))
                        .append("</p>");

            temp = data.getAddress();
            if (!TextUtils.isEmpty(temp))
                message.append("<p>")
                        .append(String.format("%s %s", getString(R.string.key_address), temp))
                        .append("</p>");

            temp = data.getPdfUrl();
            if (!TextUtils.isEmpty(temp))
                message.append("<p>").append(temp).append("</p>");

            temp = data.getLinkedId();
            if (!TextUtils.isEmpty(temp))
                message.append("<p>")
                        .append(String.format("%s %s", getString(R.string.key_linkedin), temp))
                        .append("</p>");

            temp = data.getTwitter();
            if (!TextUtils.isEmpty(temp))
                message.append("<p>")
                        .append(String.format("%s %s", getString(R.string.key_twitter), temp))
                        .append("</p>");

            temp = data.getFacebook();
            if (!TextUtils.isEmpty(temp))
                message.append("<p>")
                        .append(String.format("%s %s", getString(R.string.key_facebook), temp))
                        .append("</p>");


            // Builds a mailto URI with an empty recipient, the title (or an empty string) as
            // subject, and the plain-text message as body, each part URI-encoded.
            String mailto = String.format("mailto:%s?subject=%s &body=%s", Uri.encode(""), Uri.encode(!TextUtils.isEmpty(data.getTitle()) ? data.getTitle() : ""), Uri.encode(Html.fromHtml(message.toString()).toString()));

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO).setData(Uri.parse(mailto));

            // When no app can take the mailto intent, the activity finishes here; otherwise it
            // finishes when the mail app returns in onActivityResult.
            try {
                startActivityForResult(emailIntent, SHARE_EMAIL);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
                finish();
            }
        }
    }

    private void twitter() {
        // Offline, a toast is shown and the activity closes; the LinkedIn, WhatsApp and Facebook
        // paths follow the same check.
        if (Network.isNetworkAvailable(this)) {
            if (shareImage) {
                social = Social.TWITTER;
                startPrepareImageToShareTask();
            } else {
                shareTwitter();
            }
        } else {
            makeToastInUI(R.string.network_unavailable);
            finish();
        }
    }

    private void shareTwitter() {
        // An absent TWITTER_MODE extra reaches TwitterModel as -1; the activity is passed as the
        // ShareCallbackInterface that receives the result.
        ShareModel twitter = new TwitterModel(configModel, data, webView, handler, this, getIntent().getIntExtra(TWITTER_MODE, -1));
        twitter.post();
    }

    private void linkedin() {
        if (Network.isNetworkAvailable(this)) {
            if (shareImage) {
                social = Social.LINKED_IN;
                // LinkedIn, like Facebook, skips the preparation task, so shareImage gets a null
                // Uri and relies on the image URL it builds.
                shareImage(null);
            } else {
                shareLinkedIn();
            }
        } else {
            makeToastInUI(R.string.network_unavailable);
            finish();
        }
    }

    private void shareLinkedIn() {
        String textMessage = "";
        // Text is built only for non-image shares, e.g. title "Expo", info "Hall 3" and hashtag
        // "#ev" give "Expo: Hall 3 #ev"; image shares send an empty message.
        if (data != null && !shareImage) {
            textMessage = String.format("%s: %s", data.getTitle(), data.getFullInfo());
            textMessage += " " + configModel.getHashTag();
        }

        // Hands the LinkedIn key and secret from the config, the message, the image URL and the
        // default share URL to the login activity.
        Intent linkedin = new Intent(this, LinkedInLoginActivity.class)
                .putExtra("linkedInKey", configModel.getLinkedinKey())
                .putExtra("linkedInSecret", configModel.getLinkedinSecret())
                .putExtra("message", textMessage)
                .putExtra("imageUrl", data.getImageUrl())
                .putExtra("url", configModel.getDefaultShareUrl());

        startActivityForResult(linkedin, 0);
        // This activity closes right after starting the login screen, so it never handles that
        // screen's result.
        onBackPressed();
    }

    private void whatsApp() {
        if (Network.isNetworkAvailable(this)) {
            // When shareImage is false this method does nothing at all.
            if (shareImage) {
                social = Social.WHATS_APP;
                startPrepareImageToShareTask();
            }
        } else {
            makeToastInUI(R.string.network_unavailable);
            finish();
        }
    }

    private void facebook() {
        if (Network.isNetworkAvailable(this)) {
            if (shareImage) {
                social = Social.FACEBOOK;
                shareImage(null);
            }
        } else {
            makeToastInUI(R.string.network_unavailable);
            finish();
        }
    }

    private void shareFaceBook() {
        ShareModel facebook = new FacebookModel(configModel, data, webView, handler, this);
        facebook.post();
    }

    /**
     * Both toast helpers post to the UI thread, so share models can report from background
     * threads.
     */
    private void makeToastInUI(int id) {
        makeToastInUI(getString(id));
    }

    private void makeToastInUI(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShareActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 111 shows the posted message, 333 the duplicate error, and any other code the generic error;
     * every case then finishes the activity.
     */
    @Override
    public void setResponseCode(int code, String pass) {
        switch (code) {
            case 111:
                makeToastInUI(R.string.share_message_posted);
                break;
            case 333:
                makeToastInUI(R.string.share_message_error_dub);
                break;
            default:
                makeToastInUI(R.string.share_message_error);
                break;
        }
        finish();
    }

    @Override
    public void showWebView() {
        // The WebView is added to top_content_container on the UI thread, filling it in both
        // directions.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup container = (ViewGroup) findViewById(R.id.top_content_container);
                container.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    @Override
    public void selectEmail() {
        email();
    }

    @Override
    public void selectTwitter() {
        twitter();
    }

    @Override
    public void selectLinkedIn() {
        linkedin();
    }

    @Override
    public void selectFacebook() {
        facebook();
    }

    @Override
    public void selectWhatsApp() {
        whatsApp();
    }

    @Override
    public void cancel() {
        // Cancelling the dialog closes the activity the same way as the back key.
        onBackPressed();
    }

    @Override
    protected boolean shouldAddActionBar() {
        return false;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    private void startPrepareImageToShareTask() {
        // The task receives only the image id; the listener is assigned through its public result
        // field before execute so processFinish gets the Uri.
        prepareImageToShare = new PrepareImageToShareTask(this, data.getImageId());
        prepareImageToShare.result = prepareImageToShareListener;
        prepareImageToShare.execute();
    }

    private void shareImage(Uri uri) {
        data.setImageUri(uri);
        // Builds the image URL by putting the image id into the config template, e.g. template
        // "img/{0}.jpg" with id 42 gives "img/42.jpg".
        data.setImageUrl(configModel.getApiImageProviderEx().replace("{0}", String.valueOf(data.getImageId())));
        switch (social) {
            case FACEBOOK:
                // For Facebook the activity is closed first; the SDK is then initialized and a
                // feed dialog shows the picture URL with the default share link.
                onBackPressed();
                FacebookSdk.sdkInitialize(this);
                com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog(this);
                ShareFeedContent content = new ShareFeedContent.Builder().setPicture(data.getImageUrl()).setLink(configModel.getDefaultShareUrl()).build();
                shareDialog.show(content);
                break;
            case LINKED_IN:
                shareLinkedIn();
                break;
            case TWITTER:
                // Twitter is told to post an image before the normal Twitter share runs.
                data.setTwitterAction(TwitterModel.TwitterAction.SHARE_IMAGE);
                shareTwitter();
                break;
            case EMAIL:
                // Email and WhatsApp finish this activity before starting the external app with
                // the prepared Uri.
                finish();
                shareImageViaEmail(uri);
                break;
            case WHATS_APP:
                finish();
                shareImageViaWhatsApp(uri);
                break;
        }
    }

    private void shareImageViaEmail(Uri uri) {
        ArrayList<Uri> listOfUri = new ArrayList<>();
        listOfUri.add(0, uri);

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        // The second setType replaces the first, so the intent goes out as image/jpeg.
        intent.setType("image/jpeg");
        // The single prepared Uri is sent as a one-item list through EXTRA_STREAM, as
        // ACTION_SEND_MULTIPLE expects.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listOfUri);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    private void shareImageViaWhatsApp(Uri uri) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        // The intent targets the WhatsApp package only, and the read-permission flag lets WhatsApp
        // open the prepared image Uri.
        share.setPackage(WHATS_APP_PACKAGE);
        share.putExtra(Intent.EXTRA_TEXT, "");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType("image/jpeg");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(share);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records which network an image share was started for, so shareImage can finish it after the
     * image is ready.
     */
    private enum Social {
        FACEBOOK,
        LINKED_IN,
        TWITTER,
        EMAIL, WHATS_APP,
    }
}
