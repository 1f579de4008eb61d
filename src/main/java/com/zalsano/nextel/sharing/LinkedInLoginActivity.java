package com.zalsano.nextel.sharing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.BaseActivity;

/**
 * LinkedIn sign-in page started by ShareActivity. The sign-in runs in a WebView through
 * LinkedIn2Model, which reads the key, secret and callback from the stored config (the same values
 * ShareActivity passes as linkedInKey and linkedInSecret). No share post is made: the LinkedIn
 * share call is not part of the code, so the message, imageUrl and url extras are not used. The
 * result is RESULT_OK with a "token" extra only when a token was obtained; a failed sign-in shows
 * the share_message_error text.
 */
public class LinkedInLoginActivity extends BaseActivity implements ShareCallbackInterface {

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

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);

        ((ViewGroup) findViewById(R.id.top_content_container)).addView(webView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Pages load fresh, and typed passwords and form data are not kept.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setSaveFormData(false);

        webView.requestFocus(View.FOCUS_DOWN);
        // Taking focus on touch lets text fields in the page get keyboard input. Returning false
        // leaves the event to the WebView.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus())
                            v.requestFocus();
                        break;
                }

                return false;
            }
        });

        LinkedIn2Model linkedIn2Model = new LinkedIn2Model(getConfig(), webView, getHandler(), this);
        linkedIn2Model.getToken();
    }

    /**
     * Called by LinkedIn2Model, possibly off the main thread, so the toast is posted to the UI
     * thread.
     */
    @Override
    public void setResponseCode(int responseCode, String token) {
        if (responseCode == ShareModel.SHARE_RESULT_OK && token != null) {
            Intent i = new Intent();
            i.putExtra("token", token);
            setResult(RESULT_OK, i);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LinkedInLoginActivity.this, R.string.share_message_error, Toast.LENGTH_LONG).show();
                }
            });
        }

        finish();
    }

    /**
     * The WebView is attached in onCreate already.
     */
    @Override
    public void showWebView() { }
}
