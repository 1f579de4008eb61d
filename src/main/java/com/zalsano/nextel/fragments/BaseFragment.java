/*
 * Abstract base for the app's fragments. onAttach keeps the host as a BaseActivity so subclasses
 * can call it directly. getHelperInternal and releaseHelperInternal wrap ORMLite's
 * OpenHelperManager, so each get must be paired with a release. The other public methods are no-op
 * defaults for subclasses to override, and consumeBackEvent returns false.
 */
package com.zalsano.nextel.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.zalsano.nextel.activities.BaseActivity;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public abstract class BaseFragment extends Fragment {

    protected BaseActivity activity;

    protected void hideKeyboard() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ViewUtils.hideSoftKeyboard(getActivity());
            }
        });
    };

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException unless the host is a BaseActivity, and the field
        // stays null until attach, so hideKeyboard and setTitle need an attached fragment.
        this.activity = (BaseActivity) activity;
        super.onAttach(activity);
    };

    public boolean consumeBackEvent() {
        return false;
    }

    public void refreshState() {

    }

    public void setTitle(String title) {
        activity.setTitle(title);
    }

    public void onInvisible() {

    };

    public void onVisible() {

    }

    protected SQLiteDataHelper getHelperInternal() {
        return OpenHelperManager.getHelper(activity, SQLiteDataHelper.class);
    }

    protected void releaseHelperInternal() {
        OpenHelperManager.releaseHelper();
    }

    public void update() {

    }

}
