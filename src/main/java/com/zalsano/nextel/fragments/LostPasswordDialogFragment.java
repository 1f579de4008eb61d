/*
 * Shows a password-recovery form: the user enters an email, and SendEmailTask posts it as JSON to
 * the recovery URL stored in the first config row, then updates the form. onCreateView inflates
 * the layout, stops touches from passing through to views underneath, sizes the top banner to its
 * aspect ratio after layout, and wires the send, skip and back buttons to one shared click
 * listener. The custom show overloads add the fragment into the activity's content view with a
 * back-stack entry. On success the email field is hidden, the back button is shown and a success
 * message is set; failures show a toast.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

public class LostPasswordDialogFragment extends DialogFragment {
    private Button back;
    private ImageView mImage;
    /**
     * Set on the first layout pass, so the drawable is assigned once even though the height is
     * recomputed on every pass.
     */
    private boolean bannerWasSet;
    private EditText mEmail;
    private TextView message;
    /**
     * One listener for all three buttons, dispatching on view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.send:
                    // An empty email does nothing; each non-empty press starts a new task, so
                    // repeated presses send repeated requests.
                    if (!TextUtils.isEmpty(mEmail.getText().toString())) {
                        new SendEmailTask(getActivity()).execute(mEmail.getText().toString());
                    }

                    break;
                case R.id.skip:
                    dismiss();
                    break;
                case R.id.back:
                    dismiss();

                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            View view = inflater.inflate(R.layout.dialog_lost_password, container, false);
            // Swallow touches so they do not reach the views underneath
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            Drawable updBannerDrawable;

            // API 21 and up use the theme-aware overload; older versions fall back to the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= 21) {
                updBannerDrawable = getResources().getDrawable(R.drawable.top_banner, null);
            } else {
                updBannerDrawable = getResources().getDrawable(R.drawable.top_banner);
            }

            mImage = (ImageView) view.findViewById(R.id.image);

            // With no drawable the banner view is removed from layout entirely.
            mImage.setVisibility(updBannerDrawable != null ? View.VISIBLE : View.GONE);

            // A drawable with no intrinsic size reports zero or less, which would break the ratio
            // below, so such a drawable is never sized or set.
            if (updBannerDrawable != null
                    && updBannerDrawable.getIntrinsicWidth() > 0
                    && updBannerDrawable.getIntrinsicHeight() > 0) {
                final Drawable drawable = updBannerDrawable;
                // The listener is never removed, so the height is recomputed on each layout; for
                // example a measured width of 1080 with a 600x200 drawable gives round(1080 * 200
                // / 600) = 360 pixels.
                view.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Keep the banner's aspect ratio at the measured width
                                mImage.getLayoutParams().height = Math.round((mImage.getMeasuredWidth() * drawable.getIntrinsicHeight()) / ((float) drawable.getIntrinsicWidth()));
                                // After the first pass only the height is updated; the drawable
                                // itself is set once.
                                if (bannerWasSet) {
                                    return;
                                } else {
                                    bannerWasSet = true;
                                }
                                mImage.setImageDrawable(drawable);
                            }
                        }
                );
            }

            mEmail = (EditText) view.findViewById(R.id.email);

            view.findViewById(R.id.send).setOnClickListener(onClickListener);
            view.findViewById(R.id.skip).setOnClickListener(onClickListener);

            back = (Button) view.findViewById(R.id.back);
            back.setOnClickListener(onClickListener);

            message = (TextView) view.findViewById(R.id.message);

            return view;
        } finally {
            if(databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must be requested before the dialog's content is added, which is why it is done right
        // after creation.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so mEmail already exists when the saved email
        // is put back.
        if (savedInstanceState != null) {
            mEmail.setText(savedInstanceState.getString("email"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("email", mEmail.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    public void show(FragmentManager manager, String tag) {
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        show(fragmentTransaction, tag);
    }

    /**
     * Adding into a container, rather than calling the base show, makes the support DialogFragment
     * display the fragment inside the activity's content view instead of as a separate dialog
     * window; the returned value is the back-stack commit id.
     */
    public int show(FragmentTransaction transaction, String tag) {
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        return transaction.add(android.R.id.content, this, tag).addToBackStack(null).commit();
    }

    /**
     * The Boolean result has three states: true for a 2xx reply, false for any other reply, and
     * null for code 503 or any exception.
     */
    private class SendEmailTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog mProgress;
        /**
         * The activity captured when the task was started; it is used for the progress dialog, the
         * database helper and the toasts.
         */
        private Context context;

        public SendEmailTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            mProgress = new ProgressDialog(context);
            mProgress.setIndeterminate(true);
            mProgress.setMessage(getString(R.string.splash_text));
            // The progress dialog cannot be dismissed by the user, so it stays up until
            // onPostExecute closes it.
            mProgress.setCancelable(false);
            mProgress.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The helper is released in finally on every path, including the early returns and the
            // exception path.
            SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                HashMap<String, String> headers = new HashMap<>();

                headers.put("Accept", "json");
                headers.put("Content-Type", "application/json");
                headers.put("EO-Event-Code", "860");

                List<ConfigModel> data;
                data = databaseHelper.getConfigDAO().queryForAll();

                // The target URL is read from the first config row; an empty table throws here and
                // ends in the catch, giving null.
                String url = data.get(0).getMbUserRecoverPassword();

                NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, headers);

                String json = String.format("{\"email\": %s}", JSONObject.quote(params[0]));
                request.setData(json);

                NetworkResponse response = Network.doRequest(request);

                int code = response.getResponseCode();

                // null signals a network error to onPostExecute
                if (code == 503) {
                    return null;
                } else {
                    // For example 200 or 204 give true, while 400 or 404 give false and lead to
                    // the incorrect_password toast.
                    return code >= 200 && code < 300;
                }
            } catch (Exception ex) {
                // Any failure, whether network, database or parsing, is logged and falls through
                // to the null result below.
                ex.printStackTrace();
            } finally {
                if(databaseHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Once the screen is recreated (a rotation), this fragment and its progress dialog
            // belong to a destroyed activity, so there is nothing left to update.
            if (!isAdded()) {
                return;
            }
            // Reached only while the fragment is still added; in that case the progress dialog
            // shown in onPreExecute is closed before the result is shown.
            mProgress.dismiss();

            // Null covers both code 503 and an exception, and both show the same networking error
            // toast.
            if (result == null) {
                Toast.makeText(context, R.string.networking_login_error, Toast.LENGTH_LONG).show();

            } else if (result) {
                // Success swaps the form for a confirmation: the back button appears and the email
                // field's parent container is hidden so no second request can be sent.
                back.setVisibility(View.VISIBLE);
                ((View)mEmail.getParent()).setVisibility(View.GONE);

                message.setText(getString(R.string.lost_password_success));
            } else {
                Toast.makeText(context, R.string.incorrect_password, Toast.LENGTH_LONG).show();
            }
        }
    }
}
