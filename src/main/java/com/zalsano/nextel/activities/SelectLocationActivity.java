/*
 * Shows SelectLocationFragment under the stands header and returns the chosen location id to the
 * caller under LOCATION_ID_RESULT with RESULT_OK. Leaving by the back button or by being stopped
 * returns RESULT_CANCELED.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.os.Bundle;

import com.zalsano.nextel.R;
import com.zalsano.nextel.fragments.SelectLocationFragment;

public class SelectLocationActivity extends BaseActivity implements SelectLocationFragment.LocationSelectionListener {

    public static final String LOCATION_IDS = "location_ids";
    public static final String LOCATION_ID_RESULT = "selected_location_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.header_stands));
        getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, new SelectLocationFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // If the screen is stopped without already finishing, for example when the app goes to the
        // background, it cancels and closes so it doesn't remain in the back stack.
        if (!isFinishing()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public void onLocationSelected(int id) {
        Intent data = new Intent();
        data.putExtra(LOCATION_ID_RESULT, id);
        setResult(RESULT_OK, data);
        finish();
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
