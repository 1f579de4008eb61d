/*
 * Presents a login form and reports the outcome through OnLoginListener. onCreateView reads the
 * first config row and sets Global.currentLanguage: the device language if it is available,
 * otherwise the config default. It then picks the message and error text for en, nl or fr. The
 * login button runs LoginTask, which sends the credentials off the main thread and, when the
 * server returns an id, saves it as local user row 0 and stores the password hash in config.
 * onPostExecute then either notifies the listener and dismisses, or shows a toast. The show
 * overrides add the fragment into the activity's content view with a back stack entry.
 */
package com.zalsano.nextel.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.UserModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.tasks.GetNetworkingUserQRCodeTask;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Login dialog that posts credentials to the URL from the config. On success it stores the
 * returned user id and a salted hash of the password locally.
 */
public class ExternalLoginDialogFragment extends DialogFragment {

    /**
     * The flag goes into the arguments Bundle, so it survives fragment recreation.
     */
    public static ExternalLoginDialogFragment newInstance(boolean skipWhenCancel) {
        ExternalLoginDialogFragment fragment = new ExternalLoginDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("skipWhenCancel", skipWhenCancel);

        fragment.setArguments(args);

        return fragment;
    }

    private ImageView mImage;
    private EditText mUsername;
    private EditText mPassword;
    private String mErrorMessage;
    /**
     * Not part of the arguments, so it must be set again after recreation; every use checks it for
     * null.
     */
    private OnLoginListener mListener;
    /**
     * Keeps the drawable from being set more than once across the repeated layout passes.
     */
    private boolean bannerWasSet;

    public void setListener(OnLoginListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        View v;
        try {
            // Expects at least one config row. With an empty table, get(0) throws and the view is
            // not built.
            ConfigModel config = dbHelper.getConfigDAO().queryForAll().get(0);
            mErrorMessage = "";
            String message = "";
            //Default language settings
            String lang = Locale.getDefault().getLanguage();
            // For example, a device language missing from availableLanguages falls back to
            // config.getDefaultLanguage().
            if ( !Global.availableLanguages.contains(lang)) {
                lang = config.getDefaultLanguage();
            }
            Global.currentLanguage = lang;
            // Any other language leaves both texts as the empty strings set above.
            switch(Global.currentLanguage) {
                case "en":
                    mErrorMessage = config.getExternalLoginErrorEN();
                    message = config.getExternalLoginMessageEN();
                    break;
                case "nl":
                    mErrorMessage = config.getExternalLoginErrorNL();
                    message = config.getExternalLoginMessageNL();
                    break;
                case "fr":
                    mErrorMessage = config.getExternalLoginErrorFR();
                    message = config.getExternalLoginMessageFR();
                    break;
            }
            v = inflater.inflate(R.layout.dialog_login, container, false);
            Drawable loadDrawable = null;
            // API 21 and later use the overload that takes a theme argument.
            if (Build.VERSION.SDK_INT >= 21) {
                loadDrawable = getResources().getDrawable(R.drawable.top_banner, null);
            } else {
                loadDrawable = getResources().getDrawable(R.drawable.top_banner);
            }
            final Drawable drawable = loadDrawable;
            mImage = (ImageView) v.findViewById(R.id.main_login_image);
            mImage.setVisibility(drawable != null ? View.VISIBLE : View.GONE);
            // Skipped when the drawable has no positive intrinsic size, which also avoids dividing
            // by zero below.
            if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Keeps the banner's aspect ratio at the measured width. For example,
                        // width 600 with a 320x100 drawable gives 600*100/320 = 187.5, rounded to
                        // 188.
                        mImage.getLayoutParams().height = Math.round((float) (mImage.getMeasuredWidth() * drawable.getIntrinsicHeight()) / drawable.getIntrinsicWidth());
                        if (!bannerWasSet) {
                            bannerWasSet = true;
                            mImage.setImageDrawable(drawable);
                        }
                    }
                });
            }

            ((TextView) v.findViewById(R.id.main_login_message)).setText(message);
            mUsername = (EditText) v.findViewById(R.id.login_username);
            mPassword = (EditText) v.findViewById(R.id.login_password);

            Button btnOk = (Button) v.findViewById(R.id.main_login_login);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(mUsername.getWindowToken(), 0);
                    // The task reads its parameters in order: username, password, then the
                    // registration id from app-private preferences, with "" when none is stored.
                    new LoginTask().execute(
                            mUsername.getText().toString(),
                            mPassword.getText().toString(),
                            getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).
                                    getString("GCM regId2", "")
                    );
                }
            });

            Button btnCancel = (Button) v.findViewById(R.id.main_login_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is told before the dialog is dismissed.
                    if (mListener != null) mListener.onCancel();
                    dismiss();
                }
            });

            TextView lostPassword = (TextView) v.findViewById(R.id.main_lost_password);
            // Wraps the text in an empty anchor only to style it as a link. The click is handled
            // by the listener below.
            lostPassword.setText(Html
                    .fromHtml(String.format("<a href=\"\">%s</a>",
                            getString(R.string.lost_password))));
            lostPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LostPasswordDialogFragment().show(getActivity().getSupportFragmentManager(), "LOST_PASSWORD_DIALOG");
                }
            });
        } finally {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
        return v;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restore last state for username and password
        if (savedInstanceState != null) {
            // Restores the text saved in onSaveInstanceState, after onCreateView has recreated the
            // fields.
            mUsername.setText(savedInstanceState.getString("username"));
            mPassword.setText(savedInstanceState.getString("password"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("username", mUsername.getText().toString());
        outState.putString("password", mPassword.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        // Delegates to the transaction overload, so both show paths attach the fragment the same
        // way.
        this.show(ft, tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Adds the fragment into the activity's content view and onto the back stack, so Back
        // removes it. It returns the commit id.
        return transaction.add(android.R.id.content, this, tag).addToBackStack(null).commit();
    }

    private class LoginTask extends AsyncTask<String, Void, Integer> {
        private ProgressDialog mProgress;

        @Override
        protected void onPreExecute() {
            mProgress = new ProgressDialog(getActivity());
            mProgress.setIndeterminate(true);
            mProgress.setMessage(getString(R.string.dialog_loading));
            // The progress dialog is not cancelable, so it stays until onPostExecute dismisses it.
            mProgress.setCancelable(false);
            mProgress.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Runs off the main thread, with its own helper that is released in finally.
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
            Integer id = null;
            try {
                ConfigModel config = dbHelper.getConfigDAO().queryForAll().get(0);
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "json");
                headers.put("Content-Type", "application/json");
                headers.put("EO-Event-Code", String.valueOf(860));
                // The JSON body below is sent as a POST to the config's external login URL.
                NetworkRequest request = new NetworkRequest(config.getExternalLoginUrl(), null, NetworkRequest.Method.POST, headers);
                // 0 - username, 1 - password, 2 - regId
                String data = new JSONObject()
                        .put("email", params[0])
                        .put("password", params[1])
                        .put("deviceId", params[2])
                        .toString();
                request.setData(data);
                NetworkResponse response = Network.doRequest(request);
                String responseString = response.readResponse();
                // optInt yields -1 when the response has no id. The result has three outcomes:
                // null after any exception, -1 when the login is rejected, and 0 or more on
                // success.
                id = new JSONObject(responseString).optInt("id", -1);
                if (id >= 0) {
                    // Users are kept in a single local row with id 0, created on first login.
                    UserModel model = dbHelper.getUsersDAO().queryForId(0);
                    if ( model == null ) {
                        model = new UserModel();
                        model.setId(0);
                    }
                    model.setUserID(String.valueOf(id));
                    dbHelper.getUsersDAO().createOrUpdate(model);
                    //Save the password's hash
                    config.setMbUserPassword(NetworkingUtils.hashPassword(params[1]));
                    dbHelper.getConfigDAO().createOrUpdate(config);
                    // Fetching the user's QR code starts here, from the background thread, after
                    // the user row is saved.
                    new GetNetworkingUserQRCodeTask(getActivity()).safeExecute(model);
                }
            } catch (Exception e) {
                e.printStackTrace();
                id = null;
            } finally {
                if (dbHelper != null) OpenHelperManager.releaseHelper();
            }
            return id;
        }

        @Override
        protected void onPostExecute(Integer id) {
            // Once the screen is recreated (a rotation), this fragment and its progress dialog
            // belong to a destroyed activity, so there is nothing left to update.
            if (!isAdded()) {
                return;
            }
            // Reached only while the fragment is still attached.
            mProgress.dismiss();
            // null means the request or parsing failed, so the generic error string resource is
            // shown.
            if (id == null) {
                Toast.makeText(getActivity(), R.string.networking_login_error, Toast.LENGTH_LONG).show();
            } else if (id >= 0) {
                if (mListener != null) mListener.onSuccess(id);
                dismiss();
            } else {
                // A rejected login shows the config error text for the current language, which is
                // "" for languages other than en, nl and fr.
                Toast.makeText(getActivity(), mErrorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * onSuccess receives the server's user id. onCancel fires only from the cancel button.
     */
    public interface OnLoginListener {
        void onSuccess(int id);

        void onCancel();
    }

}
