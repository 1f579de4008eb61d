/*
 * Shows a networking profile for one user, optionally tied to a message, by hosting a
 * NetworkingProfileFragment in the frame container. The title comes from the launching intent or,
 * if the intent has none, from the database. The action bar is hidden, and its animation is keyed
 * to the fragment's header height.
 */
package com.zalsano.nextel.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.NetworkingProfileFragment;
import com.zalsano.nextel.utils.LFUtils;

public class NetworkingProfileActivity extends BaseActivity {
	public static final String ARG_USER_ID = "user_id";
	public static final String ARG_MESSAGE_ID = "message_id";
	public static final String ARG_MESSAGE_TYPE = "message_type";
	
	private NetworkingProfileFragment fragment;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String title = getIntent().getStringExtra("title");
        // The helper is only needed for the fallback title lookup, and it is released in finally
        // even if the lookup throws.
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
			if(TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(12, dbHelper);
			}
			setTitle(title);
        } finally {
        	if(dbHelper != null)
        		releaseHelperInternal();
        }
        
        // Each extra missing from the intent becomes -1 and is passed to the fragment as it is.
        int user_id = getIntent().getIntExtra(ARG_USER_ID, -1);
        int message_id = getIntent().getIntExtra(ARG_MESSAGE_ID, -1);
        int message_type = getIntent().getIntExtra(ARG_MESSAGE_TYPE, -1);
        
        fragment = new NetworkingProfileFragment().setData(false);
        fragment.setUserId(user_id);
        fragment.setMessage(message_id, message_type);
        
        getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, fragment).commit();
	}
	
	@Override
	public boolean isSomeDetailsActivity() {
		return false;
	}
	
	@Override
	public boolean isHidingActionBar() {
		return true;
	}
	
	@Override
	public int getTopImageHeightForAbAnimation() {
		// Returns 0 if called before onCreate has created the fragment.
		return fragment != null ? fragment.getHeaderHeight() : 0;
	}
	
	@Override
	public int getContentViewId() {
		return R.layout.frame_container_layout;
	}
}
