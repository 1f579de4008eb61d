/*
 * Lists the errors of one device through a DeviceErrorsFragment. The title comes from the intent's
 * "title" extra, or the database when that is empty. Back may also open the module, depending on
 * the intent's flag and the fragment's favorites state.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.SettingsController;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.DeviceErrorsFragment;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.LFUtils;

public class DeviceErrorsActivity extends BaseActivity {

    private DeviceErrorsFragment fragment;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final String titleFromIntent = intent.getStringExtra("title");
        final SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            title = TextUtils.isEmpty(titleFromIntent) ? LFUtils.getTitle(48, dbHelper)
                    : titleFromIntent;
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);

        // The fragment gets the device id from the intent, -1 when missing, and the current user
        // group.
        fragment = new DeviceErrorsFragment()
                .setData(intent.getIntExtra("device_id", -1),
                        SettingsController.getInstance().getUserGroup());
        getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        final Intent intent = getIntent();
        final boolean goToModuleAfterAddingToFavorites = intent
                .getBooleanExtra("goToModuleAfterAddingToFavorites", false);

        // All three must hold: the fragment exists, it reports the device as added, and the caller
        // asked for this with the intent flag.
        if (fragment != null && fragment.isAddedToFavorites() && goToModuleAfterAddingToFavorites) {
            // Open the module once the device has been added to favorites
            finish();
            ActivityUnits.goToModuleByActionType(48, this, getConfig(), title);
        }
        // Runs in both cases, after any module navigation has been started.
        super.onBackPressed();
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
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }
}
