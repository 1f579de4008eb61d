/*
 * Shows a modal password prompt and reports the result to a listener. The prompt's message and
 * error text come from the first stored config row, chosen by language. newInstance stores a
 * showError flag in the arguments, and onCreateDialog reads it to mark the field with the
 * localized error. The OK button compares the typed text with the config's app password and calls
 * onSuccess or onFailure. The Cancel button and a framework cancel both call onCancel, and typed
 * input is restored after recreation from the saved-state bundle.
 */
package com.zalsano.nextel.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Locale;

public class LocalLoginDialogFragment extends DialogFragment {
    /**
     * Kept only in memory, not in arguments or saved state, so after recreation it stays null
     * until setListener is called again; while null, button presses have no effect.
     */
    private OnLoginListener mListener;
    private EditText mInput;

    public interface OnLoginListener {
        void onSuccess();
        void onFailure();
        void onCancel();
    }

    /**
     * The flag goes into the arguments bundle rather than a field, so a recreated fragment still
     * knows whether to show the error.
     */
    public static LocalLoginDialogFragment newInstance(boolean showError) {
        LocalLoginDialogFragment f = new LocalLoginDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("showError", showError);
        f.setArguments(args);

        return f;
    }

    public void setListener(OnLoginListener listener) {
        this.mListener = listener;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OpenHelperManager reference-counts the helper, so every getHelper here is paired with
        // the releaseHelper in the finally block once the dialog is built.
        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            // Only the first config row is used, and get(0) throws if the table is empty; the
            // loaded model is kept by the OK listener for the later password check.
            final ConfigModel config = databaseHelper.getConfigDAO().queryForAll().get(0);

            mInput = new EditText(getActivity());
            mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            String text = "";
            String error = "";

            // The device language wins when it is in Global.availableLanguages, otherwise the
            // config default is used; for example a device in "de" with default "nl" gets the
            // Dutch texts, and "nl" is stored in Global.currentLanguage, which MainButtonsFragment
            // later reads.
            String locale = Locale.getDefault().getLanguage();
            if (!Global.availableLanguages.contains(locale)) {
                locale = config.getDefaultLanguage();
            }
            Global.currentLanguage = locale;

            // Any language other than en, nl or fr leaves both strings empty, so the dialog shows
            // a blank message and an empty error.
            switch (Global.currentLanguage) {
                case "en":
                    text = config.getLoginMessageEN();
                    error = config.getLoginErrorEN();

                    break;
                case "nl":
                    text = config.getLoginMessageNL();
                    error = config.getLoginErrorNL();

                    break;
                case "fr":
                    text = config.getLoginMessageFR();
                    error = config.getLoginErrorFR();

                    break;
                default:
                    break;
            }

            if (getArguments().getBoolean("showError")) {
                mInput.setError(error);
            }

            // Restores text saved under "input" by onSaveInstanceState, so a rotation does not
            // clear what was typed.
            if (savedInstanceState != null) { mInput.setText(savedInstanceState.getString("input")); }

            return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.login_dialog_title)
                .setMessage(text)
                .setView(mInput)
                .setPositiveButton(R.string.login_dialog_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String value = mInput.getText().toString();

                            if (mListener != null) {
                                // Exact, case-sensitive comparison; a null app password in the
                                // config makes every attempt a failure.
                                if (value.equals(config.getAppPassword())) {
                                    mListener.onSuccess();
                                } else {
                                    mListener.onFailure();
                                }
                            }
                        }
                    }
                )
                .setNegativeButton(R.string.login_dialog_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (mListener != null) { mListener.onCancel(); }
                        }
                    }
                )
                .setCancelable(false)
                .create();
        } finally {
            if(databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Runs when the dialog is cancelled rather than closed by a button, and sends the same
     * onCancel as the Cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onCancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // mInput exists only after onCreateDialog has run; the key must match the one read on
        // restore.
        savedInstanceState.putString("input", mInput.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }

}
