/*
 * Sets up the tabbed networking screen and resolves its title from the "title" extra, or from
 * LFUtils.getTitle. On first run it shows a one-time welcome dialog. When SHOW_PROFILE is present,
 * FetchNetworkingMessagesTask runs first and initialize is called only after it finishes;
 * otherwise initialize runs at once. initialize adds the tabs in this order: messages, users,
 * chats (only for a logged-in user) and profile. Unread counts come from the config row with id 0.
 * Selecting the messages or chats tab zeroes its count and broadcasts a badge reset. The profile
 * tab sends a user without a self id to a login screen.
 */
package com.zalsano.nextel.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.BaseFragment;
import com.zalsano.nextel.fragments.ExternalLoginDialogFragment;
import com.zalsano.nextel.fragments.NetworkingChatListFragment;
import com.zalsano.nextel.fragments.NetworkingMessagesFragment;
import com.zalsano.nextel.fragments.NetworkingProfileFragment;
import com.zalsano.nextel.fragments.NetworkingUsersFragment;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.LabelsModel;
import com.zalsano.nextel.models.mainmodels.LooknFeelModel;
import com.zalsano.nextel.tasks.FetchNetworkingMessagesTask;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.zalsano.nextel.widgets.BadgeView;

import java.util.List;

public class NetworkingActivity extends TabActivity {
	/**
	 * Extra keys; only their presence is checked with hasExtra, not their values.
	 */
	public static final String SHOW_MESSAGE = "ShowMessage";
	public static final String SHOW_CHAT = "ShowChat";
	public static final String SHOW_PROFILE = "ShowProfile";
	public static final String RELOAD_DATA = "ReloadData";

	/**
	 * Label key whose first matching row supplies the welcome dialog text.
	 */
	private static final String KEY_LABEL_FIRST = "Connect_Welcome_Message";

	private String title;
	private BadgeView messagesBadge;
	/**
	 * Counts selections of the messages tab; with firstTabIsDefault true, every selection clears
	 * the count, otherwise only the second one does.
	 */
	private int tab1ClickCount = 0;
	private boolean firstTabIsDefault = true;
	private BadgeView chatsBadge;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");

		SQLiteDataHelper dbHelper = getHelperInternal(this);
		try {
			if (TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(12, dbHelper);
			}
			this.title = title;

			SharedPreferences preferences = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
			// The flag is written even when no label is found, so the welcome check runs only
			// until the first launch completes.
			if (!preferences.contains("firsttime2")) {
				List<LabelsModel> labels = dbHelper.getLabelsDao().queryForEq("key", KEY_LABEL_FIRST);
				if (!labels.isEmpty()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
							.setTitle(title)
							.setMessage(labels.get(0).getTitle())
							.setPositiveButton(android.R.string.ok, null);
					builder.show();
				}

				preferences.edit().putBoolean("firsttime2", true).commit();
			}
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}

		if (getIntent().hasExtra(SHOW_PROFILE)) {
			// initialize is deferred until the fetch finishes, so the profile tab is built from
			// the freshly loaded data.
			new FetchNetworkingMessagesTask(this, true) {
				@Override
				protected void onPostExecute(Boolean success) {
					super.onPostExecute(success);

					initialize();
				}
			}.execute();
		} else {
			initialize();
		}
	}

	public void initialize() {
        int messageCount;
        int privateMessageCount;
		final String userId;

		SQLiteDataHelper dbHelper = getHelperInternal(this);
		try {
			// The returned id is "-1" when there is no logged-in self user; the tab setup below
			// relies on that value.
			userId = NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO());
			// The config row with id 0 holds both the public and private unread counts.
			messageCount = dbHelper.getConfigDAO().queryForId(0).getConnectUnreadMessages();
			privateMessageCount = dbHelper.getConfigDAO().queryForId(0).getConnectUnreadPrivateMessages();
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}

		BaseFragment messagesFragment = new NetworkingMessagesFragment();
		FragmentTab tab1 = new FragmentTab();
		tab1.setTabTitle(title);
		tab1.setFragment(messagesFragment);
		tab1.setTabIndicator(createTabIndicator(R.drawable.networking_tab_messages, R.string.networking_tab_messages));
		tab1.setOnSelectTabListener(new TabActivity.OnTabSelectedListener() {
			@Override
			public boolean onTabSelected() {
				tab1ClickCount++;
				if (tab1ClickCount == 2 || firstTabIsDefault) {
					// Second tap, or the messages tab is the default one: mark messages as read.
					if (messagesBadge != null) {
						messagesBadge.hide();
					}

					SQLiteDataHelper dbHelper = getHelperInternal(NetworkingActivity.this);
					try {
						// Zeroes the unread message count and saves the change, then broadcasts a
						// reset for the connect modules so badges elsewhere are cleared too.
						ConfigModel config = dbHelper.getConfigDAO().queryForId(0);
						config.setConnectUnreadMessages(0);
						dbHelper.getConfigDAO().createOrUpdate(config);

						Intent resetNotifications = new Intent("com.zalsano.nextel.ResetNotificationBadges");
						resetNotifications.putExtra("contentTypes", LooknFeelModel.CONNECT_MODULES);
						sendBroadcast(resetNotifications);
					} finally {
						if (dbHelper != null) {
							releaseHelperInternal();
						}
					}
				}
				return false;
			}
		});

		NetworkingUsersFragment usersFragment = new NetworkingUsersFragment();
		FragmentTab tab2 = new FragmentTab();
		tab2.setTabTitle(title);
		tab2.setFragment(usersFragment);
		tab2.setTabIndicator(createTabIndicator(R.drawable.networking_tab_users, R.string.networking_tab_users));



		NetworkingChatListFragment chatsFragment = new NetworkingChatListFragment();
		FragmentTab tab3 = new FragmentTab();
		tab3.setTabTitle(title);
		tab3.setFragment(chatsFragment);
		tab3.setTabIndicator(createTabIndicator(R.drawable.networking_tab_chats, R.string.networking_tab_chats));
		tab3.setOnSelectTabListener(new OnTabSelectedListener() {
			@Override
			public boolean onTabSelected() {
				if (chatsBadge != null) {
					chatsBadge.hide();
				}

				SQLiteDataHelper dbHelper = getHelperInternal(NetworkingActivity.this);
				try {
					// Same reset as the messages tab, applied to the private message count.
					ConfigModel config = dbHelper.getConfigDAO().queryForId(0);
					config.setConnectUnreadPrivateMessages(0);
					dbHelper.getConfigDAO().createOrUpdate(config);

					Intent resetNotifications = new Intent("com.zalsano.nextel.ResetNotificationBadges");
					resetNotifications.putExtra("contentTypes", LooknFeelModel.CONNECT_MODULES);
					sendBroadcast(resetNotifications);
				} finally {
					if (dbHelper != null) {
						releaseHelperInternal();
					}
				}

				return false;
			}
		});

		NetworkingProfileFragment profileFragment = new NetworkingProfileFragment().setData(true);
		profileFragment.setUserId(Integer.valueOf(userId));
		FragmentTab tab4 = new FragmentTab();
		tab4.setTabTitle(title);
		tab4.setFragment(profileFragment);
		tab4.setTabIndicator(createTabIndicator(R.drawable.networking_tab_profile, R.string.networking_tab_profile));
		tab4.setOnSelectTabListener(new TabActivity.OnTabSelectedListener() {
			@Override
			public boolean onTabSelected() {
				// Without a self user, selecting the profile tab opens a login flow and returns
				// true; a logged-in user gets false.
				if ("-1".equals(userId)) {
					SQLiteDataHelper dbHelper = getHelperInternal(NetworkingActivity.this);
					try {
						// Uses the first config row; queryForAll on an empty table makes get(0)
						// throw IndexOutOfBoundsException.
						final ConfigModel config = dbHelper.getConfigDAO().queryForAll().get(0);
						// With no external login URL the built-in login activity is used;
						// otherwise the external login dialog is shown.
						if (TextUtils.isEmpty(config.getExternalLoginUrl())) {
							startActivity(new Intent(NetworkingActivity.this, NetworkingLoginActivity.class)
									.putExtra("title", getIntent().getStringExtra("title")));
						} else {
							ExternalLoginDialogFragment dialog = ExternalLoginDialogFragment.newInstance(true);
							dialog.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
								@Override
								public void onSuccess(int userId) {
									// Records the external login, reopens this module with
									// SHOW_PROFILE so the new instance fetches data and jumps to
									// the profile tab, then finishes this instance.
									getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putBoolean("externallyLoggedIn2", true).commit();
									Bundle bundle = new Bundle();
									bundle.putBoolean(NetworkingActivity.SHOW_PROFILE, true);
									ActivityUnits.goToModuleByActionType(12, NetworkingActivity.this, config, getTitle().toString(), bundle);
									finish();
								}

								@Override
								public void onCancel() {
								}
							});
							dialog.show(getSupportFragmentManager(), "LOGIN_DIALOG");
						}
					} finally {
						if (dbHelper != null) {
							releaseHelperInternal();
						}
					}
					return true;
				}

				return false;
			}
		});

		// With no self user the chats tab is never added, so the profile tab moves from the fourth
		// position to the third.
		addTab(tab1);
		addTab(tab2);

		if (!"-1".equals(userId)) {
			// Chats are only available to a logged-in user
			addTab(tab3);

			// The badge is anchored to the chats tab's indicator, so it is created only after
			// addTab.
			chatsBadge = new BadgeView(NetworkingActivity.this, tab3.getIndicator());
			chatsBadge.setTextAppearance(NetworkingActivity.this, android.R.style.TextAppearance_Small);
			chatsBadge.setTextColor(getResources().getColor(R.color.badge_text_tab));
			chatsBadge.setBackgroundResource(R.drawable.badge);
			chatsBadge.setBadgePosition(2);
			chatsBadge.setBadgeMargin((int) NetworkingActivity.this.getResources().getDimension(R.dimen.badge_tab));

			if (privateMessageCount > 0) {
				chatsBadge.setText(String.valueOf(privateMessageCount));
				chatsBadge.show();
			} else {
				chatsBadge.hide();
			}
		}

		addTab(tab4);

		if (getIntent().hasExtra(SHOW_PROFILE)) {
			// A simulated click follows the same path as a user tap, including the profile tab's
			// selection listener.
			tab4.getIndicator().performClick();
		}

		if (getIntent().hasExtra(SHOW_MESSAGE)) {
			Intent messageIntent = new Intent(this, NetworkingMessageDetails.class);
			// Copies every extra of this intent, including the message identifiers, into the
			// details screen's intent.
			messageIntent.putExtras(getIntent());
			messageIntent.putExtra("title", getIntent().getStringExtra("title"));
			startActivity(messageIntent);
		}

		if (getIntent().hasExtra(SHOW_CHAT)) {
			Intent messageIntent = new Intent(this, NetworkingChatActivity.class);
			messageIntent.putExtras(getIntent());
			messageIntent.putExtra("title", getIntent().getStringExtra("title"));
			startActivity(messageIntent);
		}

		// The messages badge exists only when the messages tab is not the default tab; the tab
		// listener checks for null before hiding it.
		if (!firstTabIsDefault) {
			messagesBadge = new BadgeView(NetworkingActivity.this, tab1.getIndicator());
			messagesBadge.setTextAppearance(NetworkingActivity.this, android.R.style.TextAppearance_Small);
			messagesBadge.setTextColor(getResources().getColor(R.color.badge_text_tab));
			messagesBadge.setBackgroundResource(R.drawable.badge);
			messagesBadge.setBadgePosition(2);
			messagesBadge.setBadgeMargin((int) NetworkingActivity.this.getResources().getDimension(R.dimen.badge_tab));

			messagesBadge.setText(String.valueOf(messageCount));
			if (messageCount > 0) {
				messagesBadge.setText(String.valueOf(messageCount));
				messagesBadge.show();
			} else {
				messagesBadge.hide();
			}
		}
	}

	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}

	@Override
	public boolean isHidingActionBar() {
		return false;
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return false;
	}
}
