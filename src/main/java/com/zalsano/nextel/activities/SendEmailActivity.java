/*
 * Collects a sender name, email address and message, checks them, and sends them through a
 * SendEmailTask to the recipient given by the launching intent. A tap on send runs checkFields,
 * which stops at the first bad field and shows its error with focus and the soft keyboard; the
 * task starts only when all fields pass. On completion a toast reports the outcome. Only a status
 * of OK closes the screen, so after a failure the typed text stays for another try.
 */
package com.zalsano.nextel.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.models.RequestResult;
import com.zalsano.nextel.tasks.SendEmailTask;

public class SendEmailActivity extends BaseActivity {

    public static final String RECIPIENT = "recipient";

    private EditText name;
    private EditText email;
    private EditText message;
    private EditText[] allFields;
    private String recipient;

    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.send_an_email));

        name = (EditText) findViewById(R.id.send_dialog_name);
        email = (EditText) findViewById(R.id.send_dialog_email);
        message = (EditText) findViewById(R.id.send_dialog_message);
        // The order matters: checkFields walks name, email and message in this order and reports
        // only the first field that fails.
        allFields = new EditText[]{name, email, message};
        // The launching intent must carry an extras bundle; a missing RECIPIENT key yields null
        // here.
        recipient = getIntent().getExtras().getString(RECIPIENT);

        inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        findViewById(R.id.send).setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (checkFields()) {
                new SendEmailTask(SendEmailActivity.this, name.getText().toString(), email.getText().toString(), message.getText().toString(), recipient) {
                    @Override
                    protected void onPostExecute(RequestResult requestResult) {
                        super.onPostExecute(requestResult);
                        // Any status other than OK counts as not sent and shows the error toast.
                        boolean isSend = requestResult.getStatus() == RequestResult.Status.OK;
                        Toast.makeText(getContext(), getContext().getString(isSend ? R.string.send_email_success : R.string.send_email_error), Toast.LENGTH_LONG).show();
                        if (isSend) {
                            SendEmailActivity.this.onBackPressed();
                        }
                    }
                }.execute();
            }
        }
    };

    private boolean checkFields() {
        for (EditText field : allFields) {
            if (field.getText().toString().isEmpty()) {
                showError(field, R.string.send_email_error_empty_field);
                return false;
            } else if (field.getId() == email.getId() && (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches())) {
                showError(email, R.string.send_email_error_incorrect_email);
                return false;
            } else if (field.getId() == message.getId()) {
                String messageData = message.getText().toString();
                // A message made only of line breaks counts as empty
                if (messageData.length() == messageData.length() - messageData.replace("\n", "").length()) {
                    showError(message, R.string.send_email_error_empty_field);
                    return false;
                }
            }
        }
        return true;
    }

    private void showError(EditText target, int errorTextId) {
        target.setError(getString(errorTextId));
        target.requestFocus();
        // The keyboard is raised on the failing field so the user can correct it at once.
        inputMethodManager.showSoftInput(target, 0);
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

    @Override
    public int getContentViewId() {
        return R.layout.send_email_activity;
    }
}
