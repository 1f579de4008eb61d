package com.zalsano.nextel.sharing;

import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.WebViewOauthActivity;

/**
 * LinkedIn sign-in page started by ShareActivity: WebViewOauthActivity's LinkedIn sign-in (its
 * network when no "user_info" is given), through LinkedIn2Model, which reads the key, secret and
 * callback from the stored config (the same values ShareActivity passes as linkedInKey and
 * linkedInSecret). No share post is made: the LinkedIn share call is not part of the code, so the
 * message, imageUrl and url extras are not used. The result is RESULT_OK with a "token" extra only
 * when a token was obtained; a failed sign-in shows the share_message_error text.
 */
public class LinkedInLoginActivity extends WebViewOauthActivity {

    /**
     * Called by LinkedIn2Model, possibly off the main thread, so the toast is posted to the UI
     * thread.
     */
    @Override
    public void setResponseCode(int responseCode, String token) {
        if (responseCode == ShareModel.SHARE_RESULT_OK && token != null) {
            super.setResponseCode(responseCode, token);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LinkedInLoginActivity.this, R.string.share_message_error, Toast.LENGTH_LONG).show();
                }
            });
            super.setResponseCode(responseCode, null);
        }
    }
}
