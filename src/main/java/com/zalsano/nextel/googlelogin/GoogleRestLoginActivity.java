/*
 * Moves through a series of steps, each one reflected in the screen by setState. onCreate picks
 * the first step: a pending external screen, the account picker, or a token request. Account
 * picking and consent both run as separate activities whose results come back through
 * onActivityResult, which continues with requestToken or finishes. A token leads to requestUser,
 * and a profile leads to the AUTHORIZED state, where OK builds the result in returnCredentials.
 * The methods share mEmail, mAccessToken and mUser; mPendingRequest records which external screen
 * is open, and mTask the single background request running.
 */
package com.zalsano.nextel.googlelogin;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.zalsano.nextel.R;
import com.zalsano.nextel.googlelogin.helperes.NetworkErrorDescriptor;
import com.zalsano.nextel.googlelogin.helperes.NolistImageLoader;
import com.zalsano.nextel.googlelogin.model.AuthorizationState;
import com.zalsano.nextel.googlelogin.model.GoogleAccountCredentials;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.tasks.AsyncTaskCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Google sign-in: the user picks a Google account (skipped when "prompt_email" names one), Google
 * Play services give an access token for it (asking the user's consent when needed), and the
 * account's profile is read from Google's userinfo REST service and shown. OK returns RESULT_OK
 * with the credentials as JSON under "google_creeds" (see GoogleAccountCredentials); Back, up and
 * a cancelled picker or consent return RESULT_CANCELED.
 */
public class GoogleRestLoginActivity extends ActionBarActivity {

    /**
     * When given and non-empty, the account picker is skipped and the token is requested for this
     * account name directly.
     */
    public static final String ARG_PROMPT_EMAIL = "prompt_email"; // optional account name to sign in with
    public static final String ARG_TITLE = "title";
    public static final String ARG_ACTIONBAR_COLOR = "ab_color"; // ActionBar color

    /**
     * 255 turns the status bar black, and 0 gives it the action bar colour. It only applies when
     * an action bar colour is given.
     */
    public static final String ARG_STATUS_BAR_ALPHA = "top_bar_color"; // 0-255 value. 255 - black, 0 - not black

    public static final String RESULT_CREDENTIALS = "google_creeds";

    /**
     * Request codes for the two external screens; onActivityResult tells their results apart by
     * them, and mPendingRequest holds one of them while that screen is open.
     */
    private static final int REQUEST_PICK_ACCOUNT = 445;
    private static final int REQUEST_AUTHORIZE = 446;

    private static final String STATE_EMAIL = "email";
    private static final String STATE_PENDING_REQUEST = "pending_request";

    /**
     * Token scope asked of Google Play services; it covers reading the profile and email from
     * USER_INFO_URL.
     */
    private static final String TOKEN_SCOPE = "oauth2:profile email";
    private static final String USER_INFO_URL = "https://www.googleapis.com/oauth2/v2/userinfo";

    private String mEmail;
    /**
     * 0 means no external screen is open. It is saved with the state so a recreated activity waits
     * for the result instead of opening the screen a second time.
     */
    private int mPendingRequest;
    /**
     * The token and profile are not saved with the instance state, so a screen recreated after
     * sign-in fetches both again through requestToken.
     */
    private String mAccessToken;
    private JSONObject mUser;

    /**
     * The one background request currently running, whether token or profile. onDestroy cancels
     * it, and each request clears it when done.
     */
    private AsyncTaskCompat<?, ?, ?> mTask;

    private View vProgress;
    private ImageView vImage;
    private TextView vName;
    private TextView vEmail;
    private TextView vMessage;
    private View vOk;
    private View vOtherAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.activity_google_rest_login, null, false);
        View vTb = inflater.inflate(R.layout.my_toolbar, null, false);
        if (vTb instanceof Toolbar) {
            // setSupportActionBar must run before setActionBarStyle below, or getSupportActionBar
            // returns null and no styling is applied.
            setSupportActionBar((Toolbar) vTb);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(vTb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setActionBarStyle(getIntent().getExtras());
        setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        String title = getIntent().getStringExtra(ARG_TITLE);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        // The progress indicator sits inside the toolbar layout, not the content layout, so it is
        // looked up on vTb.
        vProgress = vTb.findViewById(R.id.progress);
        vImage = (ImageView) findViewById(R.id.image);
        vName = (TextView) findViewById(R.id.title);
        vEmail = (TextView) findViewById(R.id.sub_title);
        vMessage = (TextView) findViewById(R.id.message);
        vOk = findViewById(R.id.ok);
        vOtherAccount = findViewById(R.id.other_account);

        vOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnCredentials();
            }
        });
        vOtherAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAccount();
            }
        });

        // A recreated screen goes on with the account already chosen.
        mEmail = savedInstanceState != null ? savedInstanceState.getString(STATE_EMAIL)
                : getIntent().getStringExtra(ARG_PROMPT_EMAIL);
        // While a picker or consent screen is open, only the matching state is shown and nothing
        // is started; onActivityResult continues the flow.
        mPendingRequest = savedInstanceState != null ? savedInstanceState.getInt(STATE_PENDING_REQUEST) : 0;
        if (mPendingRequest == REQUEST_PICK_ACCOUNT) {
            setState(AuthorizationState.PICKING_ACCOUNT, null);
        } else if (mPendingRequest == REQUEST_AUTHORIZE) {
            setState(AuthorizationState.AUTHORIZING, null);
        } else if (TextUtils.isEmpty(mEmail)) {
            pickAccount();
        } else {
            // An account is already known, from the instance state or ARG_PROMPT_EMAIL, so the
            // picker is skipped.
            requestToken();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_EMAIL, mEmail);
        outState.putInt(STATE_PENDING_REQUEST, mPendingRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // No result is set before finishing, so the caller receives RESULT_CANCELED.
                finish();
                handled = true;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reset for every result, so a later recreation does not wait for a screen that has
        // already returned.
        mPendingRequest = 0;

        switch (requestCode) {
            case REQUEST_PICK_ACCOUNT:
                if (resultCode == RESULT_OK && data != null) {
                    // The chosen account name replaces any account given by ARG_PROMPT_EMAIL.
                    mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    requestToken();
                } else {
                    // A cancelled picker or a missing result intent finishes without a result.
                    finish();
                }
                break;
            case REQUEST_AUTHORIZE:
                // The user has given consent; the token can now be had without asking.
                if (resultCode == RESULT_OK) {
                    requestToken();
                } else {
                    finish();
                }
                break;
        }
    }

    private void pickAccount() {
        setState(AuthorizationState.PICKING_ACCOUNT, null);
        // The picker is limited to accounts of type "com.google" and set to always prompt, even
        // when only one account exists.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                true, null, null, null, null);
        try {
            startActivityForResult(intent, REQUEST_PICK_ACCOUNT);
            // Set only after a successful start, so a failure below leaves no pending request
            // behind.
            mPendingRequest = REQUEST_PICK_ACCOUNT;
        } catch (ActivityNotFoundException e) {
            // No Google Play services on the device to pick an account with.
            setState(AuthorizationState.AUTHORIZATION_FAILED, getString(R.string.googlelogin_error));
        }
    }

    /**
     * Gets an access token for mEmail from Google Play services. When the user has not yet allowed
     * the access, Google's consent screen is started and the request is repeated on its result.
     */
    private void requestToken() {
        setState(AuthorizationState.GETTING_TOKENS, null);
        AsyncTaskCompat<String, Void, String> task = new AsyncTaskCompat<String, Void, String>() {
            private Intent authorizeIntent;
            private String error;

            @Override
            protected String doInBackground(String... params) {
                try {
                    // Blocks on the network, which is why it runs in doInBackground; params[0] is
                    // mEmail as passed to safeExecute.
                    return GoogleAuthUtil.getToken(GoogleRestLoginActivity.this, params[0], TOKEN_SCOPE);
                } catch (UserRecoverableAuthException e) {
                    // Google Play services ask for user action first, usually consent; the intent
                    // they give is started in onPostExecute and yields no token now.
                    authorizeIntent = e.getIntent();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception message becomes the detail line under the general error text.
                    error = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String token) {
                mTask = null;
                if (token != null) {
                    mAccessToken = token;
                    requestUser();
                } else if (authorizeIntent != null) {
                    setState(AuthorizationState.AUTHORIZING, null);
                    // The consent screen's result comes back as REQUEST_AUTHORIZE in
                    // onActivityResult, which retries the token request.
                    startActivityForResult(authorizeIntent, REQUEST_AUTHORIZE);
                    mPendingRequest = REQUEST_AUTHORIZE;
                } else {
                    setState(AuthorizationState.AUTHORIZATION_FAILED, error);
                }
            }
        };
        mTask = task;
        task.safeExecute(mEmail);
    }

    /**
     * Reads the signed-in account's profile (name, email, picture) from the userinfo service.
     */
    private void requestUser() {
        setState(AuthorizationState.GETTING_USER, null);
        AsyncTaskCompat<String, Void, JSONObject> task = new AsyncTaskCompat<String, Void, JSONObject>() {
            private NetworkErrorDescriptor errorDescriptor;

            @Override
            protected JSONObject doInBackground(String... params) {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // The token from requestToken is sent as a Bearer token.
                headers.put("Authorization", "Bearer " + params[0]);
                NetworkRequest request = new NetworkRequest(USER_INFO_URL, null, NetworkRequest.Method.GET, headers);
                errorDescriptor = new NetworkErrorDescriptor(request);
                try {
                    NetworkResponse response = Network.doRequest(request);
                    errorDescriptor.responseCode = response.getResponseCode();
                    errorDescriptor.rawResponse = response.readResponse();
                    // Only a 2xx response is parsed as the profile; a 2xx body that is not valid
                    // JSON throws and is reported as JSONException.
                    if (errorDescriptor.responseCode >= 200 && errorDescriptor.responseCode < 300) {
                        return new JSONObject(errorDescriptor.rawResponse);
                    }
                    // Any other status is decoded into errorDescriptor, and null is returned.
                    readError(errorDescriptor);
                } catch (Exception e) {
                    e.printStackTrace();
                    errorDescriptor.error = e.getClass().getSimpleName();
                    errorDescriptor.errorDescription = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject user) {
                mTask = null;
                if (user != null) {
                    mUser = user;
                    setState(AuthorizationState.AUTHORIZED, null);
                } else {
                    // The readable description is preferred; the short error code or exception
                    // name is shown when there is none.
                    setState(AuthorizationState.AUTHORIZATION_FAILED, !TextUtils.isEmpty(errorDescriptor.errorDescription)
                            ? errorDescriptor.errorDescription : errorDescriptor.error);
                }
            }
        };
        mTask = task;
        task.safeExecute(mAccessToken);
    }

    /**
     * Google reports errors either as {"error": "...", "error_description": "..."} or as
     * {"error": {"code": ..., "message": "..."}}.
     */
    private static void readError(NetworkErrorDescriptor descriptor) {
        try {
            JSONObject json = new JSONObject(descriptor.rawResponse);
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                // In the nested form, "status" becomes the error code and "message" the
                // description.
                descriptor.error = error.optString("status", null);
                descriptor.errorDescription = error.optString("message", null);
            } else {
                descriptor.error = json.optString("error", null);
                descriptor.errorDescription = json.optString("error_description", null);
            }
        } catch (JSONException e) {
            // Non-JSON bodies keep only the status, for example "HTTP 404".
            descriptor.error = "HTTP " + descriptor.responseCode;
        }
    }

    private void returnCredentials() {
        try {
            JSONObject tokens = new JSONObject();
            tokens.put(GoogleAccountCredentials.KEY_ACCESS_TOKEN, mAccessToken);
            tokens.put(GoogleAccountCredentials.KEY_TOKEN_TYPE, "Bearer");

            JSONObject credentials = new JSONObject();
            // The profile's email wins, and the picked account name is used when the profile has
            // none.
            credentials.put(GoogleAccountCredentials.KEY_EMAIL, mUser.optString("email", mEmail));
            credentials.put(GoogleAccountCredentials.KEY_NAME, mUser.optString("name"));
            credentials.put(GoogleAccountCredentials.KEY_PICTURE, mUser.optString("picture"));
            credentials.put(GoogleAccountCredentials.KEY_API_TOKENS, tokens);

            setResult(RESULT_OK, new Intent().putExtra(RESULT_CREDENTIALS, credentials.toString()));
        } catch (JSONException e) {
            // If building the JSON fails, no result is set and finish still runs, so the caller
            // gets RESULT_CANCELED.
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Shows what the state needs: the progress while a request runs, the account once authorized,
     * the message (or a general one) on failure.
     */
    private void setState(AuthorizationState state, String message) {
        // AUTHORIZING counts as busy, so the progress shows while the consent screen runs.
        boolean busy = state == AuthorizationState.GETTING_TOKENS || state == AuthorizationState.GETTING_USER
                || state == AuthorizationState.AUTHORIZING;
        vProgress.setVisibility(busy ? View.VISIBLE : View.GONE);

        boolean authorized = state == AuthorizationState.AUTHORIZED;
        vImage.setVisibility(authorized ? View.VISIBLE : View.GONE);
        vName.setVisibility(authorized ? View.VISIBLE : View.GONE);
        vOk.setVisibility(authorized ? View.VISIBLE : View.GONE);
        // "Other account" shows after success and after failure, letting the user start again with
        // the picker.
        vOtherAccount.setVisibility(authorized || state == AuthorizationState.AUTHORIZATION_FAILED ? View.VISIBLE : View.GONE);
        // The picked account name is shown first; in the AUTHORIZED case it is replaced by the
        // profile email when the profile has one.
        vEmail.setText(mEmail);
        vEmail.setVisibility(TextUtils.isEmpty(mEmail) ? View.GONE : View.VISIBLE);

        switch (state) {
            case PICKING_ACCOUNT:
                vMessage.setText(R.string.googlelogin_title_peek_account);
                break;
            case AUTHORIZING:
            case GETTING_TOKENS:
            case GETTING_USER:
                vMessage.setText(R.string.dialog_loading);
                break;
            case AUTHORIZED:
                vMessage.setText(null);
                vName.setText(mUser.optString("name"));
                if (!TextUtils.isEmpty(mUser.optString("email"))) {
                    vEmail.setText(mUser.optString("email"));
                }
                NolistImageLoader.getInstance().showImage(vImage, mUser.optString("picture"));
                break;
            case AUTHORIZATION_FAILED:
                // The general error text always shows, and a specific message is added on a second
                // line when there is one.
                vMessage.setText(TextUtils.isEmpty(message) ? getString(R.string.googlelogin_error)
                        : getString(R.string.googlelogin_error) + "\n" + message);
                break;
        }
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setActionBarStyle(Bundle params) {
        ActionBar ab = getSupportActionBar();
        // Returns without changes when no toolbar was set as the action bar.
        if (ab == null) return;

        if (params != null && params.containsKey(ARG_ACTIONBAR_COLOR)) {
            // Status bar styling depends on this colour, so ARG_STATUS_BAR_ALPHA has no effect
            // without ARG_ACTIONBAR_COLOR.
            int abColor = params.getInt(ARG_ACTIONBAR_COLOR);
            ab.setBackgroundDrawable(new ColorDrawable(abColor));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && params.containsKey(ARG_STATUS_BAR_ALPHA)) {
                int alpha = params.getInt(ARG_STATUS_BAR_ALPHA);
                // Out-of-range values are clamped, so 300 acts as 255 and gives a black status
                // bar.
                if (alpha < 0) {
                    alpha = 0;
                } else if (alpha > 255) {
                    alpha = 255;
                }
                // Each channel of the action bar colour is scaled towards black by alpha / 255.
                float k = 1 - (float) alpha / 255;
                // For alpha 128, k is about 0.498, so a red channel of 204 becomes round(101.6) =
                // 102. The colour's own alpha is dropped, and Color.rgb makes the result opaque.
                int r = Math.round(k * ((abColor >> 16) & 0xff));
                int g = Math.round(k * ((abColor >> 8) & 0xff));
                int b = Math.round(k * (abColor & 0xff));
                Window window = getWindow();
                // The window must draw the system bar backgrounds and not be translucent for
                // setStatusBarColor to take effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.rgb(r, g, b));
            }
        }

        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }
}
