/*
 * Hosts an ErrorCodesListFragment under a title taken from the intent, or from the database when
 * the extra is empty. It refreshes the list on every resume. The add-devices button opens device
 * selection.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.ErrorCodesListFragment;
import com.zalsano.nextel.utils.LFUtils;

public class ErrorCodesActivity extends BaseActivity {

    private ErrorCodesListFragment fragment;
    private String title;

    /**
     * Only the add_devices click is handled; it passes action type 48 and the current title to the
     * device selection screen.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add_devices:
                    startActivity(new Intent(ErrorCodesActivity.this, SelectDevicePreviewActivity.class)
                            .putExtra("targetActionType", 48).putExtra("title", title));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String titleFromIntent = getIntent().getStringExtra("title");
        final SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // An empty or missing "title" extra falls back to the title read through the database
            // helper.
            title = TextUtils.isEmpty(titleFromIntent) ? LFUtils.getTitle(48, dbHelper)
                    : titleFromIntent;
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);

        fragment = new ErrorCodesListFragment();
        // The content layout must provide both list_container and add_devices, or the lookups here
        // fail.
        getSupportFragmentManager().beginTransaction().replace(R.id.list_container, fragment).commit();

        findViewById(R.id.add_devices).setOnClickListener(onClickListener);
    }

    @Override
    protected void onResume() {
        // Refreshes on every resume, for example on returning from device selection, so newly
        // added devices show up in the list.
        super.onResume();

        if (fragment != null) {
            fragment.update();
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
    public int getContentViewId() {
        return R.layout.manual_activity;
    }
}
