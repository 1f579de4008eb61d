/*
 * Hosts a single web page fragment that loads the URL from the URL extra, with the screen titled
 * from the TITLE extra. When no network is reported, it shows a short toast and leaves through
 * onBackPressed instead of adding the fragment.
 */
package com.zalsano.nextel.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.fragments.WebViewFragment;
import com.zalsano.nextel.network.Network;

public class WebViewActivity extends BaseActivity {

    public static final String TITLE = "title";
    public static final String URL = "url";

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
    public int getContentViewId() { return R.layout.frame_container_layout; }

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle(getIntent().getStringExtra(TITLE));

        if (Network.isNetworkAvailable(this)) {

            // setUrl returns the fragment, so it can be configured inline; replace discards
            // whatever already sits in the container.
            getSupportFragmentManager().beginTransaction()
                    .replace(
                            R.id.top_content_container,
                            new WebViewFragment().setUrl(getIntent().getStringExtra(URL)) )
                    .commit();

        } else {
            Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
            // Leaves the screen at once, so the user goes back to the previous screen with only
            // the toast shown.
            onBackPressed();
        }

    }

}
