/*
 * Builds a two-page screen: the first page depends on the content list rows for value 7, and the
 * second page lists notifications. The title comes from the "title" extra, falls back to
 * LFUtils.getTitle, and is replaced by a content page's own title when one is shown. A badge on
 * the notifications tab shows the unread count from LFUtils.getModuleBadgeCount. The badge is
 * refreshed on create, on resume and whenever the notifications broadcast arrives. Opening the
 * notifications page marks every notification read, broadcasts a badge reset and hides the badge.
 */
package com.zalsano.nextel.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.NetworkingMessagesPagesAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.BaseFragment;
import com.zalsano.nextel.fragments.ContentListFragment;
import com.zalsano.nextel.fragments.ContentPageFragment;
import com.zalsano.nextel.fragments.WebViewFragment;
import com.zalsano.nextel.models.mainmodels.ContentListModel;
import com.zalsano.nextel.models.mainmodels.ContentPageModel;
import com.zalsano.nextel.models.mainmodels.LooknFeelModel;
import com.zalsano.nextel.notifications.NotificationsFragment;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class InfoActivity extends DetailsYouTubeActivity {
	/**
	 * Intent extra key; when it is true, onCreate opens the pager on the notifications page
	 * instead of the first one.
	 */
	public static final String OPEN_NOTIFICATIONS = "open_notifications";

	/**
	 * Page indexes; these must match the order in which onCreate adds fragments (first page, then
	 * notifications).
	 */
	private final int TAB_INFO = 0;
	/**
	 * Also used as the child index of the notifications tab view inside the tab strip when the
	 * badge is attached.
	 */
	private final int TAB_NOTIFICATIONS = 1;

	private ViewPager viewPager;
	private PagerSlidingTabStrip mTitles;

	/**
	 * Parallel to mPageTitles: the fragment at index i is shown under the title at index i, and
	 * onPageSelected reads titles by pager position.
	 */
	private List<BaseFragment> mPageFragments;
	private List<String> mPageTitles;

	private ContentPageFragment contentPageFragment;
	private String title;
	private BadgeView notificationsBadge;
	private BroadcastReceiver notificationsBroadcast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		viewPager = (ViewPager) findViewById(R.id.pager);

		mPageFragments = new ArrayList<BaseFragment>();
		mPageTitles = new ArrayList<String>();

		Cursor cursor = null;
		// This local title shadows the field; the field is assigned only after the fallback
		// lookup.
		String title = getIntent().getStringExtra("title");

		// Every getHelperInternal call in this class is paired with releaseHelperInternal in a
		// finally block, so the helper is released even when a query throws.
		SQLiteDataHelper dbHelper = getHelperInternal(this);
		try {
			if (TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(7, dbHelper);
			}
			this.title = title;

			// Built up front as the fallback page, used whenever the rows don't resolve to a
			// single content page or web container.
			ContentListFragment contentListFragment = new ContentListFragment().setData(7);

			// The special first page is picked only when exactly one row comes back; zero rows or
			// two or more rows fall through to the list fragment.
			cursor = dbHelper.getPreparedQueries().getContentList(7, false, Global.currentLanguage, "_id", "content_type", "content");
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				// valueOf throws IllegalArgumentException if the column text is not the name of a
				// ContentType constant.
				ContentListModel.ContentType contentType = ContentListModel.ContentType.valueOf(cursor.getString(cursor.getColumnIndex("content_type")));
				String contentValue = cursor.getString(cursor.getColumnIndex("content"));

				if (contentType == ContentListModel.ContentType.CONTENT_PAGE) {
					// For a content page, the content column holds the numeric id of the page row;
					// non-numeric text makes Integer.valueOf throw NumberFormatException.
					ContentPageModel contentPageModel = dbHelper.getContentPagesDAO().queryForId(Integer.valueOf(contentValue));
					// The page's own title wins when it is non-empty; otherwise the title resolved
					// above is kept.
					this.title = TextUtils.isEmpty(contentPageModel.getTitle()) ? this.title : contentPageModel.getTitle();
					contentPageFragment = new ContentPageFragment().setData(Integer.valueOf(contentValue), this.title, false);
					mPageFragments.add(contentPageFragment);
				} else if (contentType == ContentListModel.ContentType.WEB_CONTAINER) {
					mPageFragments.add(new WebViewFragment().setUrl(contentValue));
				} else {
					mPageFragments.add(contentListFragment);
				}
			} else {
				mPageFragments.add(contentListFragment);
			}
		} finally {
			if ((cursor != null) && (!cursor.isClosed())) {
				cursor.close();
			}
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}
		// Added after the try block so the first tab gets the title as possibly overridden by the
		// content page.
		mPageTitles.add(this.title);
		mPageFragments.add(new NotificationsFragment());
		mPageTitles.add(getString(R.string.notifications));

		viewPager.setAdapter(new NetworkingMessagesPagesAdapter(getSupportFragmentManager(), mPageFragments, mPageTitles));

		mTitles = (PagerSlidingTabStrip) findViewById(R.id.titles);
		// The strip installs its own listener on the pager in setViewPager and forwards events to
		// this delegate, so the listener is handed to the strip rather than to the pager.
		mTitles.setOnPageChangeListener(mOnPageChangeListener);
		mTitles.setBackgroundColor(getResources().getColor(R.color.tab_background));
		mTitles.setDividerColor(getResources().getColor(R.color.tab_divider));
		mTitles.setTextColor(getResources().getColor(R.color.tab_text));
		mTitles.setIndicatorColor(getResources().getColor(R.color.tab_indicator));
		mTitles.setViewPager(viewPager);

		// Child 0 of the strip is the layout holding the tab views; this works only after
		// setViewPager has created those views.
		notificationsBadge = new BadgeView(this, ((LinearLayout) mTitles.getChildAt(0)).getChildAt(TAB_NOTIFICATIONS));
		notificationsBadge.setTextAppearance(this, android.R.style.TextAppearance_Small);
		notificationsBadge.setTextColor(getResources().getColor(R.color.badge_text_tab));
		notificationsBadge.setBackgroundResource(R.drawable.badge);
		notificationsBadge.setBadgePosition(2);
		notificationsBadge.setBadgeMargin((int) getResources().getDimension(R.dimen.badge_tab));

		// Sets the initial badge state; at this point the pager is still on the first page.
		updateNotificationBadge();

		notificationsBroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateNotificationBadge();
			}
		};
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(notificationsBroadcast, new IntentFilter("com.zalsano.nextel.notifications_broadcast"));

		if (getIntent().getBooleanExtra(OPEN_NOTIFICATIONS, false)) {
			// The page change reaches mOnPageChangeListener through the strip, which marks
			// notifications read; the title is then set explicitly below.
			viewPager.setCurrentItem(TAB_NOTIFICATIONS);
			setTitle(getString(R.string.notifications));
		} else {
			setTitle(this.title);
		}
	}

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Titles are looked up by position in mPageTitles, so the list order must stay in step
			// with mPageFragments.
			setTitle(mPageTitles.get(position));
			if (position == TAB_NOTIFICATIONS) {
				SQLiteDataHelper dbHelper = getHelperInternal(InfoActivity.this);
				try {
					// Marks everything read in the database, then tells other screens to reset
					// their notification badges before hiding this one.
					dbHelper.readAllNotifications();
					Intent resetNotifications = new Intent("com.zalsano.nextel.ResetNotificationBadges");
					resetNotifications.putExtra("contentTypes", LooknFeelModel.NOTIFICATION_MODULES);
					sendBroadcast(resetNotifications);

					notificationsBadge.hide();
				} finally {
					if (dbHelper != null) {
						releaseHelperInternal();
					}
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Counts may have changed while this screen was in the background.
		updateNotificationBadge();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null while onCreate hasn't reached the registration, so unregistering is skipped in that
		// case.
		if (notificationsBroadcast != null) {
			unregisterReceiver(notificationsBroadcast);
		}
	}

	public void updateNotificationBadge() {
		if (notificationsBadge != null) {
			// On the first page the badge shows the unread count, for example 3 gives "3" and 0
			// hides it. On the notifications page the notifications are being viewed, so they are
			// marked read and a reset is broadcast instead.
			switch (viewPager.getCurrentItem()) {
				case TAB_INFO:
					SQLiteDataHelper dbHelper = getHelperInternal(this);
					try {
						int countOfNotification = LFUtils.getModuleBadgeCount(7, dbHelper);
						if (countOfNotification > 0) {
							notificationsBadge.setText(String.valueOf(countOfNotification));
							notificationsBadge.show();
						} else {
							notificationsBadge.hide();
						}
					} finally {
						if (dbHelper != null) {
							releaseHelperInternal();
						}
					}
					break;

				case TAB_NOTIFICATIONS:
					dbHelper = getHelperInternal(this);
					try {
						dbHelper.readAllNotifications();
						Intent resetNotifications = new Intent("com.zalsano.nextel.ResetNotificationBadges");
						resetNotifications.putExtra("contentTypes", LooknFeelModel.NOTIFICATION_MODULES);
						sendBroadcast(resetNotifications);
					} finally {
						if (dbHelper != null) {
							releaseHelperInternal();
						}
					}
					break;
			}
		}
	}

	/**
	 * Fixed answers to base-class hooks: no top image animation, the pager layout, a visible
	 * action bar, not a details screen, and no diff update task.
	 */
	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}

	@Override
	public int getContentViewId() {
		return R.layout.view_pager_activity;
	}

	@Override
	public boolean isHidingActionBar() {
		return false;
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return false;
	}

	/**
	 * View ids the YouTube base class looks up in the layout.
	 */
	@Override
	protected int getYoutubeStartButtonId() {
		return R.id.youtube_start;
	}

	@Override
	protected int getYoutubePreviewImageId() {
		return R.id.youtube_preview;
	}

	@Override
	protected int getYoutubeFrameContainerId() {
		return R.id.youtube_frame_container;
	}

	@Override
	protected int getMainScrollId() {
		return R.id.scroll;
	}

	@Override
	protected boolean shouldRunDiffUpdateTask() {
		return false;
	}
}
