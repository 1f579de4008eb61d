/*
 * Presents a sign-in screen that accepts a five-character user code or hands off to a registration
 * screen, an OAuth web view or a Google REST login activity, and every successful path ends in
 * processSuccessfulLogin. Code sign-in chains RegisterUserTask and then
 * FetchNetworkingMessagesTask. Social sign-ins return a token through onActivityResult, which
 * starts SocialLoginTask to post that token with the stored device registration id and save the
 * returned id and code into the local user row. Google account names are read once in onCreate
 * into mExistedAccounts so the Google button can offer a chooser.
 */
package com.zalsano.nextel.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.googlelogin.GoogleRestLoginActivity;
import com.zalsano.nextel.googlelogin.model.GoogleAccountCredentials;
import com.zalsano.nextel.models.RegistrationData;
import com.zalsano.nextel.models.RequestResult;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.UserModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.tasks.BaseAsyncTask;
import com.zalsano.nextel.tasks.FetchNetworkingMessagesTask;
import com.zalsano.nextel.tasks.RegisterUserTask;
import com.zalsano.nextel.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class NetworkingLoginActivity extends BaseActivity {

    /**
     * Request codes tell apart the results arriving in onActivityResult, so they must stay
     * distinct; the three social ones are also sent to WebViewOauthActivity as the "user_info"
     * extra.
     */
    private static final int REQUEST_RESISTER = 176;
    private static final int REQUEST_LINKEDIN = 111;
    private static final int REQUEST_TWITTER = 222;
    private static final int REQUEST_FACEBOOK = 333;
    private static final int REQUEST_GOOGLE = 444;

    /**
     * Boolean intent extra read by processSuccessfulLogin, default false; when true, login ends
     * with setResult(RESULT_OK) and finish instead of opening NetworkingActivity.
     */
    public static final String ARG_JUST_REPORT_LOGIN_RESULT = "just_report_login";

    private EditText etCode;
    private Button btSignIn;
    private Button btNewAccount;

    /**
     * Names of the device's Google accounts, filled in onCreate; stays null if the account lookup
     * throws, which googleLoginWithREST treats the same as an empty array.
     */
    private String[] mExistedAccounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A caller-supplied title wins, otherwise one is looked up in the database; child
        // activities are later given the raw "title" extra, possibly null, not this resolved
        // value.
        String title = getIntent().getStringExtra("title");

        // Released in finally so the helper reference is returned even if the title lookup throws.
        SQLiteDataHelper db = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(12, db);
            }
            setTitle(title);
        } finally {
            if (db != null) {
                releaseHelperInternal();
            }
        }

        etCode = (EditText) findViewById(R.id.password);
        btSignIn = (Button) findViewById(R.id.login);
        btSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInUser();
            }
        });

        btNewAccount = (Button) findViewById(R.id.register);
        btNewAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SQLiteDataHelper db = getHelperInternal(NetworkingLoginActivity.this);
                try {
                    // Uses the first stored config row; an empty external login URL selects the
                    // standard registration screen, otherwise the private one, and both report
                    // back under REQUEST_RESISTER.
                    ConfigModel configModel = db.getConfigDAO().queryForAll().get(0);
                    if (TextUtils.isEmpty(configModel.getExternalLoginUrl())) {
                        startActivityForResult(new Intent(NetworkingLoginActivity.this, NetworkingRegisterActivity.class)
                                .putExtra("title", getIntent().getStringExtra("title")), REQUEST_RESISTER);
                    } else {
                        startActivityForResult(new Intent(NetworkingLoginActivity.this, NetworkingRegisterPrivateActivity.class)
                                .putExtra("title", getIntent().getStringExtra("title")), REQUEST_RESISTER);
                    }

                } finally {
                    if (db != null) {
                        releaseHelperInternal();
                    }
                }
            }
        });

        findViewById(R.id.linkedin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attachAccount(REQUEST_LINKEDIN);
            }
        });

        findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attachAccount(REQUEST_TWITTER);
            }
        });

        findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attachAccount(REQUEST_FACEBOOK);
            }
        });

        // google login with optional "peek account" dialog if the device has at least one google account
        findViewById(R.id.google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                googleLoginWithREST();
            }
        });

        // Any exception from the lookup is only logged, leaving mExistedAccounts null so Google
        // login starts without the account chooser.
        try {
            Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
            mExistedAccounts = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                mExistedAccounts[i] = accounts[i].name;
            }
        } catch (Exception e) {
            Log.i("Exception", "Exception:" + e);
        }

    }

    /**
     * With at least one known account, shows a chooser: tapping an entry passes that account name
     * to startGoogleLogin as an email hint, and the positive button starts login with no hint;
     * with no accounts, login starts directly with no hint.
     */
    private void googleLoginWithREST() {
        if (null != mExistedAccounts && mExistedAccounts.length > 0) {
            AlertDialog mPeekAccountDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.googlelogin_title_peek_account)
                    .setItems(mExistedAccounts, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startGoogleLogin(mExistedAccounts[which]);
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.googlelogin_choose_other_account,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startGoogleLogin(null);
                                }
                            }).create();
            mPeekAccountDialog.show();
        } else {
            startGoogleLogin(null);
        }
    }

    /**
     * Starts GoogleRestLoginActivity under REQUEST_GOOGLE; "prompt_email" is added only for a
     * non-null argument, and the title and colour extras style that screen.
     */
    private void startGoogleLogin(@Nullable String optEsmail) {
        Intent intent = new Intent(this, GoogleRestLoginActivity.class);

        if (optEsmail != null) {
            intent.putExtra("prompt_email", optEsmail);
        }
        intent.putExtra("title", getResources()
                .getString(R.string.googlelogin_activity_title));
        intent.putExtra("ab_color", getActionBarBgColor());
        intent.putExtra("top_bar_color", 45);
        startActivityForResult(intent, REQUEST_GOOGLE);
    }

    /**
     * Offline, only a toast is shown and no activity starts. Otherwise the request code doubles as
     * the "user_info" extra, and the same code routes the result to the matching case in
     * onActivityResult.
     */
    private void attachAccount(int requestCode) {
        if (!Network.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, WebViewOauthActivity.class);
            intent.putExtra("user_info", requestCode);
            startActivityForResult(intent, requestCode);
        }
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
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    /**
     * The layout must contain the ids password, login, register, linkedin, twitter, facebook and
     * google, since onCreate looks each up and attaches a listener.
     */
    @Override
    public int getContentViewId() {
        return R.layout.networking_login;
    }

    /**
     * The trimmed code must be exactly 5 characters: " 1234 " trims to "1234" and only gets a
     * field error. A valid code goes through RegisterUserTask; on OK status messages are fetched
     * and login completes after that fetch whatever its Boolean result, on any other status a
     * toast appears.
     */
    private void signInUser() {
        String code = etCode.getText().toString().trim();
        if (code.length() != 5) {
            etCode.setError(getString(R.string.invalid_user_code));
        } else {
            RegistrationData data = new RegistrationData();
            data.setCode(code);
            RegisterUserTask task = new RegisterUserTask(this, data, false) {
                @Override
                protected void onPostExecute(RequestResult result) {
                    if (result.getStatus() == RequestResult.Status.OK) {
                        (new FetchNetworkingMessagesTask(NetworkingLoginActivity.this, true) {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                processSuccessfulLogin();
                            }
                        }).execute();

                    } else {
                        Toast.makeText(NetworkingLoginActivity.this, getString(R.string.error_user_does_not_exist),
                                Toast.LENGTH_SHORT).show();
                    }
                    // The base task's own post-execute handling still runs after either branch
                    // above.
                    super.onPostExecute(result);
                }
            };
            task.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Token comes from the "token" extra of whichever result arrived and stays null without a
        // data intent; the Google case may replace it with an access token.
        String token = null;
        if (data != null) {
            token = data.getStringExtra("token");
        }
        // Unlisted request codes are ignored, and only the Google case reacts to a non-OK result;
        // the other cancellations are silent.
        switch (requestCode) {
            case REQUEST_RESISTER:
                if (resultCode == RESULT_OK) {
                    processSuccessfulLogin();
                }
                break;
            case REQUEST_LINKEDIN:
                if (resultCode == RESULT_OK) {
                    new SocialLoginTask(SocialLoginTask.SOCIAL_LINKEDIN, token).execute();
                }
                break;
            case REQUEST_TWITTER:
                if (resultCode == RESULT_OK) {
                    new SocialLoginTask(SocialLoginTask.SOCIAL_TWITTER, token).execute();
                }
                break;
            case REQUEST_FACEBOOK:
                if (resultCode == RESULT_OK) {
                    new SocialLoginTask(SocialLoginTask.SOCIAL_FACEBOOK, token).execute();
                }
                break;
            case REQUEST_GOOGLE:
                if (resultCode == RESULT_OK) {
                    // The "google_creeds" extra is parsed into credentials; when API tokens are
                    // present their access token replaces the value read from the "token" extra.
                    GoogleAccountCredentials creeds = new GoogleAccountCredentials(
                            data.getStringExtra("google_creeds"));
                    if (creeds != null && creeds.getApiTokens() != null)
                        token = creeds.getApiTokens().getAccessToken();
                    new SocialLoginTask(SocialLoginTask.SOCIAL_GOOGLE, token).execute();
                } else {
                    Toast.makeText(this, "Not authorized", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Posts a social token off the UI thread; its SOCIAL_ constants, not the activity's REQUEST_
     * codes, are what the server receives as "type", and onActivityResult maps one to the other.
     */
    private class SocialLoginTask extends BaseAsyncTask<Boolean> {

        public static final int SOCIAL_LINKEDIN = 1;
        public static final int SOCIAL_TWITTER = 2;
        public static final int SOCIAL_FACEBOOK = 3;
        public static final int SOCIAL_GOOGLE = 4;

        private int requestCode;
        private String token;

        private SocialLoginTask(int requestCode, String token) {
            super(NetworkingLoginActivity.this, true);
            this.requestCode = requestCode;
            this.token = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false unless the reply carries both an id and a code and the user row is
            // saved; exceptions in the inner try are swallowed, so every failure surfaces only as
            // the toast in onPostExecute.
            Boolean result = false;
            SQLiteDataHelper db = getHelperInternal(getContext());
            try {
                // Config row with id 0 supplies the event code sent in the EO-Event-Code header.
                ConfigModel configModel = db.getConfigDAO().queryForId(0);
                try {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "json");
                    headers.put("Content-Type", "application/json");
                    headers.put("EO-Event-Code", String.valueOf(configModel.getEventCode()));
                    // The endpoint comes from the activity's getConfig, not from the database row
                    // above.
                    NetworkRequest request = new NetworkRequest(NetworkingLoginActivity.this.getConfig().getMbUserRegisterSocialURL(), null, NetworkRequest.Method.POST, headers);

                    // Device id is the string stored under "GCM regId2" in the package-named
                    // preferences, empty when unset.
                    String regId = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString(
                            "GCM regId2", "");

                    // values are JSON-quoted so that they cannot break the request body
                    String data = String.format("{\"type\": %d, \"token\": %s, \"deviceId\": %s}",
                            requestCode, JSONObject.quote(String.valueOf(token)), JSONObject.quote(regId));
                    // For example type 3, token "abc" and an empty regId give {"type": 3, "token":
                    // "abc", "deviceId": ""}; a null token reaches the body as the quoted text
                    // "null" through String.valueOf.
                    request.setData(data);
                    NetworkResponse response = Network.doRequest(request);

                    JSONObject jResponse = new JSONObject(response.readResponse());

                    // Missing fields fall back to -1 and null, which fail the check below; a reply
                    // {"id": 42, "code": "X1"} stores userID "42" and userCode "X1".
                    int id = jResponse.optInt("id", -1);
                    String code = jResponse.optString("code", null);

                    if (id != -1 && code != null) {
                        // Updates user row 0 in place and createOrUpdate writes it back, so only
                        // that one local user is kept.
                        UserModel user = db.getUsersDAO().queryForId(0);
                        user.setUserID(String.valueOf(id));
                        user.setUserCode(code);

                        db.getUsersDAO().createOrUpdate(user);
                        result = true;
                    }
                } catch (Exception ignored) {
                }
            } finally {
                // Released in finally so the helper reference is returned whether or not the
                // request succeeded.
                if (db != null){
                    OpenHelperManager.releaseHelper();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Success completes login; failure shows a toast and leaves the user on this screen to
            // retry.
            if (result) {
                processSuccessfulLogin();
            } else {
                Toast.makeText(NetworkingLoginActivity.this, R.string.networking_login_error, Toast.LENGTH_LONG).show();
            }
        }


    }

    /**
     * Both branches finish this activity; in launch mode CLEAR_TOP makes an existing
     * NetworkingActivity in the task come forward with activities above it removed, and
     * ShowProfile asks it to open the profile.
     */
    private void processSuccessfulLogin(){
        if (getIntent().getBooleanExtra(ARG_JUST_REPORT_LOGIN_RESULT, false)) {
            setResult(RESULT_OK);
        } else {
            startActivity(new Intent(NetworkingLoginActivity.this, NetworkingActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("ShowProfile", true)
                    .putExtra("title", getIntent().getStringExtra("title")));
        }
        // Removes the login screen so Back does not return to it; in report mode the caller then
        // receives RESULT_OK.
        finish();
    }

}
