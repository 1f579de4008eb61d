/*
 * Lets the user change their networking password. onCreate sets the title and takes a snapshot of
 * the stored config and its password hash, and the save button's listener drives the rest. A click
 * first needs a network connection, then checkFields validates the inputs in a fixed order and
 * marks the first field that fails. Only after that does the listener resolve userId and start
 * ChangePasswordTask. On an OK result the hash of the new password is written back into the same
 * config row and the screen closes; any other result leaves the screen open for another try.
 */
package com.zalsano.nextel.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.RequestResult;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.tasks.ChangePasswordTask;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.regex.Pattern;

public class NetworkingChangePasswordActivity extends BaseActivity {

    /**
     * Each pattern is used with find(), so it matches from the last character of its class to the
     * end of the string. It therefore succeeds whenever at least one such character appears
     * anywhere: for example "abcD12ef" matches "D12ef" for capitals, while "abcdef12" fails that
     * check.
     */
    private final Pattern CAPITAL_LETTERS_PATTERN = Pattern.compile("[A-Z][^A-Z]*$");
    private final Pattern SMALL_LETTERS_PATTERN = Pattern.compile("[a-z][^a-z]*$");
    private final Pattern DIGITS_PATTERN = Pattern.compile("[0-9][^0-9]*$");

    private EditText oldPassword;
    private EditText newPassword;
    private EditText configPassword;

    private EditText[] allFields;
    private InputMethodManager inputMethodManager;
    /**
     * Hash read once in onCreate, and checkFields compares the typed old password against it. It
     * is not updated after a successful change, because the screen closes then.
     */
    private String currentOldPassword;

    /**
     * Loaded in onCreate. The listener reads its update-password value for the task and, after a
     * successful change, stores the new hash in it and saves the row.
     */
    private ConfigModel config;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                // 12 is the content type used for the networking screens' title
                title = LFUtils.getTitle(12, helper);
            }
            setTitle(title);

            // The config row lives under id 0. Its stored password hash is the snapshot that
            // checkFields checks the typed old password against.
            config = helper.getConfigDAO().queryForId(0);
            currentOldPassword = config.getMbUserPassword();
        } finally {
            // The helper is released here even when the title lookup or the config query throws.
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        oldPassword = (EditText) findViewById(R.id.old_password);
        newPassword = (EditText) findViewById(R.id.new_password);
        configPassword = (EditText) findViewById(R.id.confirm_password);
        // Only the new and confirm fields go through the strength rules. The old password is only
        // checked against the stored hash.
        allFields = new EditText[]{newPassword, configPassword};

        // Used by showError to raise the soft keyboard on the field that failed.
        inputMethodManager = (InputMethodManager)getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        Button savePassword = (Button) findViewById(R.id.save_password);
        savePassword.setOnClickListener(onClickListener);
        // Clearing the transformation method and resetting the typeface shows the label as
        // written, without the all-caps transformation a button theme may apply.
        savePassword.setTransformationMethod(null);
        savePassword.setTypeface(Typeface.DEFAULT);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The network check comes before validation, so a click while offline never marks
            // fields with errors.
            if (!Network.isNetworkAvailable(NetworkingChangePasswordActivity.this)) {
                Toast.makeText(NetworkingChangePasswordActivity.this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
            } else {
                if(checkFields()) {
                    final ProgressDialog progress = new ProgressDialog(NetworkingChangePasswordActivity.this);
                    progress.show();
                    // Not cancelable, so the dialog stays until onPostExecute dismisses it,
                    // whatever the result.
                    progress.setCancelable(false);
                    progress.setContentView(R.layout.load_dialog);
                    String userId;

                    SQLiteDataHelper helper = getHelperInternal(NetworkingChangePasswordActivity.this);
                    try {
                       // ensureSelfUserExist gives the current user's id as a string, which is
                       // passed to the task with the old and new passwords.
                       userId = NetworkingUtils.ensureSelfUserExist(helper.getUsersDAO());
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }

                    new ChangePasswordTask(NetworkingChangePasswordActivity.this,
                            config.getMbUserUpdatePassword(), oldPassword.getText().toString(),
                            newPassword.getText().toString(), userId) {
                        @Override
                        protected void onPostExecute(RequestResult requestResult) {
                            super.onPostExecute(requestResult);

                            boolean isSend = false;
                            // Only Status.OK counts as success. Every other status shows the error
                            // toast and leaves the typed values in place, so the user can retry.
                            if (requestResult.getStatus() == RequestResult.Status.OK) isSend = true;

                            Toast.makeText(NetworkingChangePasswordActivity.this,
                                    getString(isSend ? R.string.networking_password_change_success : R.string.networking_password_change_error),
                                    Toast.LENGTH_LONG).show();
                            progress.dismiss();
                            if (isSend) {
                                // The hash of the new password replaces the stored one, so the
                                // next visit's old-password check expects the new password.
                                config.setMbUserPassword(NetworkingUtils.hashPassword(newPassword.getText().toString()));
                                SQLiteDataHelper helper = getHelperInternal(NetworkingChangePasswordActivity.this);
                                try {
                                    helper.getConfigDAO().createOrUpdate(config);
                                } finally {
                                    if (helper != null) {
                                        OpenHelperManager.releaseHelper();
                                    }
                                }
                                // The screen closes only after the config row has been saved.
                                onBackPressed();
                            }
                        }
                    }
                    .execute();
                }
            }
        }
    };

    /**
     * Returns true only when every rule passes, stopping at the first failure in this order: the
     * old password against the stored hash; then, for the new field followed by the confirm field,
     * a length of at least 8, a capital, a small letter, a digit, and letters or digits only; then
     * new equal to confirm; then new different from old. For example, new "Abcdefg1" with confirm
     * "Abcdefg2" passes every per-field rule and fails only at the match step.
     */
    private boolean checkFields() {
        if (!NetworkingUtils.passwordMatches(oldPassword.getText().toString(), currentOldPassword)) {
            showError(oldPassword, R.string.networking_incorrect_old_password);
            return false;
        }

        for (EditText editText : allFields) {
            String password = editText.getText().toString();
            if (password.length() < 8) {
                showError(editText, R.string.networking_error_at_list_8_symbols);
                return false;
            } else if (!CAPITAL_LETTERS_PATTERN.matcher(password).find()) {
                showError(editText, R.string.networking_error_1_capital_letter);
                return false;
            } else if (!SMALL_LETTERS_PATTERN.matcher(password).find()) {
                showError(editText, R.string.networking_error_1_small_letter);
                return false;
            } else if (!DIGITS_PATTERN.matcher(password).find()) {
                showError(editText, R.string.networking_error_1_digit);
                return false;
            } else {
                // Character.isLetterOrDigit accepts any Unicode letter or digit, so "Abcdefg1ä"
                // passes here, while the patterns above count only ASCII letters and digits.
                for (int i = 0; i < password.length(); i++) {
                    if (!Character.isLetterOrDigit(password.charAt(i))) {
                        showError(editText, R.string.networking_error_only_digit_or_letters);
                        return false;
                    }
                }
            }
        }

        // Reached only when both fields passed the per-field rules, so this error is put on the
        // confirm field.
        if (!newPassword.getText().toString().equals(configPassword.getText().toString())) {
            showError(configPassword, R.string.networking_passwords_are_different);
            return false;
        } else if (oldPassword.getText().toString().equals(newPassword.getText().toString())) {
            showError(newPassword,  R.string.networking_error_passwords_match);
            return false;
        }

        // check was passed
        oldPassword.setError(null);
        newPassword.setError(null);
        configPassword.setError(null);

        return true;
    }

    /**
     * Show error for the certain field
     *
     * @param editText the field
     * @param resError message resource id
     */
    private void showError(EditText editText, int resError) {
        editText.setError(getString(resError));
        editText.requestFocus();

        // Runs after requestFocus so the keyboard targets the failing field; flag 0 requests it
        // with no extra options.
        inputMethodManager.showSoftInput(editText, 0);
    }

    // OVERRIDE METHODS
    @Override
    public int getContentViewId() {
        // This and the following overrides report the screen's settings to BaseActivity: this
        // layout, a visible action bar, not a details screen, a top image height of 0 and cross
        // navigation prohibited.
        return R.layout.networking_change_password_activity;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }
}
