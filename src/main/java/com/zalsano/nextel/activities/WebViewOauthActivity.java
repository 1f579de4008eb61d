/*
 * Runs a social sign-in and hands the resulting token back to the calling screen through
 * setResult. The "user_info" extra picks the flow. Three of the flows pass a WebView added to the
 * layout to a sharing model, which drives the login and reports back through setResponseCode. The
 * Google flow opens an account picker and then fetches a token on a background task, possibly
 * after a consent screen. Every path through setResponseCode finishes the activity, and it returns
 * RESULT_OK only when a token is present.
 */
package com.zalsano.nextel.activities;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.sharing.FacebookModel;
import com.zalsano.nextel.sharing.LinkedIn2Model;
import com.zalsano.nextel.sharing.ShareCallbackInterface;
import com.zalsano.nextel.sharing.TwitterModel;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;

public class WebViewOauthActivity extends BaseActivity implements ShareCallbackInterface {

    /**
     * These two codes let onActivityResult tell the account picker's result from the consent
     * screen's result.
     */
    private static final int REQUEST_GOOGLE_LOGIN = 445;
    private static final int REQUEST_GOOGLE_AUTHORIZE = 446;

    @Override
    public boolean isCrossNavigationProhibited() { return true; }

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
    public int getContentViewId() { return R.layout.frame_container_layout; }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webview = new WebView(this);

        ((ViewGroup)findViewById(R.id.top_content_container)).addView(webview,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // JavaScript is on for the login pages, while saving of passwords and form data and all
        // caching are off, so the WebView neither stores what is typed nor reuses cached pages.
        WebSettings ts = webview.getSettings();
        ts.setJavaScriptEnabled(true);
        ts.setSavePassword(false);
        ts.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ts.setAppCacheEnabled(false);
        ts.setSaveFormData(false);

        webview.requestFocus(View.FOCUS_DOWN);
        // Asks for focus on each touch down and up so text fields in the page can take input;
        // returning false leaves the event to the WebView's own handling.
        webview.setOnTouchListener(new View.OnTouchListener() {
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

        // 111 LinkedIn, 222 Twitter, 333 Facebook, 444 Google
        int socialType = getIntent().getIntExtra("user_info", 111);

        // Without the extra the first case runs; a value that matches no case leaves the WebView
        // empty and the activity open.
        switch(socialType)
        {
            case 111:
                LinkedIn2Model linkedIn2Model = new LinkedIn2Model(getConfig(), webview, getHandler(), this);
                linkedIn2Model.getToken();
                break;
            case 333:
                FacebookModel facebookModel = new FacebookModel(getConfig(), null, webview, getHandler(), this);
                facebookModel.getToken();
                break;
            case 222:
                TwitterModel model = new TwitterModel(getConfig(), null, webview, getHandler(), this,  -1);
                model.getToken();
                break;
            case 444:
                String[] accountTypes = {"com.google"};
                // Limits the picker to Google accounts; the chosen account comes back under
                // REQUEST_GOOGLE_LOGIN.
                Intent intent =  AccountPicker.newChooseAccountIntent(null, null,
                        accountTypes, false, null, null, null, null);

                startActivityForResult(intent, REQUEST_GOOGLE_LOGIN);
                break;
        }
    }

    /**
     * The requestCode argument is not read. A non-null token is returned under "token" with
     * RESULT_OK; a null token finishes without setting a result, so the caller receives the
     * default RESULT_CANCELED.
     */
    @Override
    public void setResponseCode(int requestCode, String tokenPassword)
    {
        if (tokenPassword != null)
        {
            Intent i = new Intent();
            i.putExtra("token", tokenPassword);
            setResult(RESULT_OK, i);
        }

        finish();
    }

    @Override
    public void showWebView() { }

    /**
     * Exchanges an account name for an OAuth2 token off the main thread, with three possible
     * outcomes: the token, null when any other exception is thrown, or the marker "auth" when a
     * consent screen was launched instead.
     */
    private class GoogleLoginTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String token = null;
            try {
                token = GoogleAuthUtil.getToken(
                        WebViewOauthActivity.this, params[0], "oauth2:https://www.googleapis.com/auth/plus.login");
            } catch (UserRecoverableAuthException e) {
                startActivityForResult(e.getIntent(), REQUEST_GOOGLE_AUTHORIZE);
                // Marks that the consent screen now owns the flow, so onPostExecute neither
                // finishes nor shows an error; the token arrives later through
                // REQUEST_GOOGLE_AUTHORIZE.
                token = "auth";
            } catch (Exception e) { }

            return token;
        }

        @Override
        protected void onPostExecute(String token) {

            // A real token finishes with RESULT_OK, the "auth" marker is skipped, and null shows
            // an error toast while leaving the activity open.
            if (token != null) {
                if (!token.equalsIgnoreCase("auth")) {
                    setResponseCode(RESULT_OK, token);
                }
            } else {
                Toast.makeText(WebViewOauthActivity.this, R.string.networking_login_error, Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case REQUEST_GOOGLE_LOGIN:
                if (resultCode == RESULT_OK) {
                    // The chosen account name goes in as the first parameter; a cancelled picker
                    // finishes the activity with no result.
                    new GoogleLoginTask().execute(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), getConfig().getGoogleClientId());
                }
                else
                    finish();
                break;
            case REQUEST_GOOGLE_AUTHORIZE:
                if (resultCode == RESULT_OK) {
                    // The consent screen returns the token in its "authtoken" extra; a cancel
                    // finishes without a result.
                    setResponseCode(RESULT_OK, data.getStringExtra("authtoken"));
                }
                else
                    finish();
                break;
        }

    }

}
