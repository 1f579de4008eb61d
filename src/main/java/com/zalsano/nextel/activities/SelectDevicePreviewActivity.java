/*
 * Lets the user choose how to pick a device. Each of two buttons opens SelectDeviceActivity for a
 * result and passes the target action type, the resolved title, the go-to-module flag and the list
 * or serial-number mode that matches the tapped view. onCreate resolves the title and stores the
 * current favorites count the same way SelectDeviceActivity does. When the started screen returns
 * and the count has changed, this screen backs out as well, so a favorite change made further down
 * unwinds both screens.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.utils.LFUtils;

public class SelectDevicePreviewActivity extends BaseActivity {

    /**
     * Intent extra keys shared with SelectDeviceActivity, which reads both from its own launching
     * intent.
     */
    public static final String ARG_TARGET_ACTION_TYPE = "targetActionType";
    public static final String ARG_GO_TO_MODULE_AFTER_ADDING_TO_FAVORITES = "goToModuleAfterAddingToFavorites";

    private String title;
    private int targetActionType;
    private int oldCountOfFavoriteDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        targetActionType = getIntent().getIntExtra(ARG_TARGET_ACTION_TYPE, -1);

        String tempTitle = getIntent().getStringExtra("title");

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // The title is resolved once here and forwarded, so SelectDeviceActivity receives it
            // and skips its own lookup unless this one is empty.
            title = TextUtils.isEmpty(tempTitle) ? LFUtils.getTitle(targetActionType, helper) : tempTitle;
            oldCountOfFavoriteDevices = helper.getPreparedQueries().getFavoritesDevices();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        setTitle(title);

        findViewById(R.id.select_from_serial_number).setOnClickListener(onClickListener);
        findViewById(R.id.select_from_list).setOnClickListener(onClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // The comparison always uses the count from onCreate, so any change made by the
            // started screen closes this one.
            if (oldCountOfFavoriteDevices != helper.getPreparedQueries().getFavoritesDevices()) {
                onBackPressed();
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(SelectDevicePreviewActivity.this, SelectDeviceActivity.class);
            intent.putExtra(ARG_TARGET_ACTION_TYPE, targetActionType);
            intent.putExtra("title", title);
            // The value of the extra is forwarded as given, and an absent extra is forwarded as
            // false.
            intent.putExtra(ARG_GO_TO_MODULE_AFTER_ADDING_TO_FAVORITES, getIntent().getBooleanExtra(ARG_GO_TO_MODULE_AFTER_ADDING_TO_FAVORITES, false));
            // Each of the two views registered in onCreate maps to one mode, and
            // SelectDeviceActivity switches on that mode extra to set up its fragment.
            switch (view.getId()) {
                case R.id.select_from_list:
                    intent.putExtra(SelectDeviceActivity.ARG_MODE, SelectDeviceActivity.MODE_SELECT_FROM_LIST);
                    break;
                case R.id.select_from_serial_number:
                    intent.putExtra(SelectDeviceActivity.ARG_MODE, SelectDeviceActivity.MODE_SEARCH_BY_SERIAL_NUMBER);
                    break;
            }
            // Request code 0 is not checked in onActivityResult, so any return runs the favorites
            // comparison.
            startActivityForResult(intent, 0);
        }
    };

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
        return R.layout.select_device_preview_activity;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }
}
