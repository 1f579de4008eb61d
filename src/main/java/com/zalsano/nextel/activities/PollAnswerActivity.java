/*
 * Shows one poll answer, looked up by the id passed in the intent, as a title, an optional locally
 * stored image and an HTML description in a WebView. The WebView is set up with a scaled default
 * font size and no caching, and it hands every clicked link to another app instead of loading it.
 */
package com.zalsano.nextel.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.PollAnswerModel;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.ViewUtils;

import java.io.File;

public class PollAnswerActivity extends BaseActivity {
    /**
     * Intent extra key that callers must use to pass the answer id.
     */
    public static final String ANSWER_ID = "id";
    private WebView vDescription;
    private TextView vTitle;
    private PollAnswerModel model;

    @Override
    public int getContentViewId() {
        return R.layout.poll_answer_activity;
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // A missing extra defaults to id 0, which is then queried like any other id.
            int answerId = getIntent().getIntExtra(ANSWER_ID, 0);
            model = helper.getPollAnswerDao().queryForId(answerId);

            String title = getIntent().getStringExtra("title");
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(39, helper);
            }
            setTitle(title);

            // The image is shown only when the answer has one and its id differs from the
            // configured default content page image id. It is loaded from the local image file and
            // sized using ImageUtils.getXWindowSize.
            if (model.getImage() != null && model.getImageId() != getConfig().getImagesDefaultContentPageId()) {
                ImageView vImage = (ImageView) findViewById(R.id.image);
                final File fileImage = ImageUtils.getImageFile(model.getImageId());
                vImage.setImageBitmap(ImageUtils.getResizeBitmapFromUrl(fileImage.getAbsolutePath(),
                        (int) ImageUtils.getXWindowSize(this)));
            }

            vTitle = (TextView) findViewById(R.id.title);
            vTitle.setText(model.getTitle());
            // Must run before loadDataWithBaseURL, because it assigns vDescription.
            initWebView();
            // The external storage root is the base URL, so relative paths in the HTML resolve
            // against it.
            vDescription.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory() + "/",
                    model.getDescription(), "text/html", "utf-8", null);
            ViewUtils.setVisible(vDescription, model.getDescription());
            ViewUtils.setVisible(vTitle, model.getTitle());
            ViewUtils.setVisible(vDescription, model.getDescription());
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void initWebView() {
        vDescription = (WebView) findViewById(R.id.description);

        // convert the default text size from pixels to points
        int textSizePt = (int) (getResources().getDimension(R.dimen.default_text_size) * 72.0F
                / (getResources().getDisplayMetrics().density * 160.0F));
        WebSettings webSettings = vDescription.getSettings();
        // Continuing the example, 7 / 0.41 = 17.07, which sets a default font size of 17.
        webSettings.setDefaultFontSize((int) (textSizePt / 0.41) );
        // Caching is off and form data is not saved, while images in the HTML still load
        // automatically.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSaveFormData(false);

        vDescription.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Every link leaves the WebView. mailto: links open with ACTION_SENDTO and all
                // others with ACTION_VIEW. Returning true stops the WebView from loading the URL
                // itself. A link that no app handles is ignored.
                Intent intent;
                try {
                    if (url.startsWith("mailto:")) {
                        intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        startActivity(intent);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    // no app handles this link
                }
                return true;
            }
        });
    }
}
