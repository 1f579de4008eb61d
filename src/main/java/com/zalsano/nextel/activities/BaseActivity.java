/*
 * Builds the common window for every screen that extends this class. The subclass gives a layout
 * id through getContentViewId(), and onCreate wraps that layout in a toolbar and, when cross
 * navigation applies, in a navigation drawer. It also colours the status bar and action bar from
 * look-and-feel values read from the database. onPostCreate runs after onCreate: when
 * isHidingActionBar() is true, it links a NotifyingScrollView to the action bar alpha, and it
 * fills the drawer list and registers the badge receiver, which onDestroy unregisters. onStart may
 * start a periodic diff update, using static fields of DiffUpdateTask that all activities share.
 * Each database access takes the helper and then releases it in a finally block.
 */
package com.zalsano.nextel.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.CrossNavigationListAdapter;
import com.zalsano.nextel.core.ConnectUserRelatedDataLoader;
import com.zalsano.nextel.core.CoreApplication;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.tasks.DiffUpdateTask;
import com.zalsano.nextel.tasks.SelectCrossNavItemsTask;
import com.zalsano.nextel.utils.AbUtils;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.ViewUtils;
import com.zalsano.nextel.widgets.NotifyingScrollView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.util.List;
import java.util.Locale;

/**
 * Gives its subclasses a database helper of type SQLiteDataHelper through the OrmLite base class,
 * and they also get the toolbar, drawer and update behaviour.
 */
public abstract class BaseActivity extends OrmLiteBaseActivity<SQLiteDataHelper> {

	public static final String ARG_DEVICE_ID = "device_id";
	public static final String ARG_EVENT_ID = "event_id";
	public static final String ARG_TITLE = "title";
	private ConfigModel config;
	private Handler handler;

	private Drawable mActionBarBackgroundDrawable;

	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private int actionBarBgColor;
	private ProgressBar progressBar;

	/**
	 * Listens for badge reset broadcasts; the flag below is set only after registerReceiver
	 * succeeds, so onDestroy never unregisters a receiver that was never registered.
	 */
	private HamburgerBadgeResetReceiver mResetBadgeReceiver;
	private boolean mResetBadgeReceiverRegistered = false;

    private SelectCrossNavItemsTask mSelCrossNavTask;
	
	/**
	 * Subclasses answer these four hooks; onCreate and onPostCreate ask them before any view
	 * exists, so the answers must not depend on the views.
	 */
	public abstract boolean isSomeDetailsActivity();

	public abstract int getContentViewId();

	public abstract boolean isHidingActionBar();

	public abstract int getTopImageHeightForAbAnimation();

	/**
	 * Both single-argument overloads are blocked so that subclasses can't bypass the drawer and
	 * toolbar wrapping; onCreate itself calls super or the two-argument overload.
	 */
	@Override
    public void setContentView(int layoutResID) {
	    throw new RuntimeException(
	            "You must not use this method for activities derived from BaseActivity. Provide pointer to a content via getContentViewId() instead.");

    }
    
	@Override
    public void setContentView(View view) {
	    throw new RuntimeException(
	            "You must not use this method for activities derived from BaseActivity. Provide pointer to a content via getContentViewId() instead.");

    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper is taken here and released in the finally block at the end, even if building
		// the views throws.
		SQLiteDataHelper dbHelper = getHelperInternal(this);
		try {
			// Set app status bar color for Android 5.0
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = this.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(LFUtils.getStatusBarColor(dbHelper));
			}

			// Decides for the whole lifetime whether the drawer layout, drawer list task and badge
			// receiver are used.
			useNavDrawer = AbUtils.checkCrossNavigationApplicable(this);

			mResetBadgeReceiver = new HamburgerBadgeResetReceiver();

			int resid = getContentViewId();

			// A zero or negative id skips all view building, so no toolbar is installed and the
			// action bar setup below is skipped unless the theme supplies one.
			if (resid > 0) { // if child set content view
				LayoutInflater inflater = LayoutInflater.from(this);
				View resView;
				if (!useNavDrawer) {
                    super.setContentView(resid);
                    resView = inflater.inflate(resid, null, false);

				} else {
					// overriding the standard method behavior for activity with cross navigation
					resView = inflater.inflate(R.layout.activity_nav_drawer, null, false);
					mDrawerLayout = (DrawerLayout) resView;

					// containing view in custom frame:
					View coreContentView = inflater.inflate(resid, null, false);
					((ViewGroup) resView.findViewById(R.id.content_frame)).addView(coreContentView,
							new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				View actionBarView = inflater.inflate(R.layout.my_toolbar, null, false);
				// If the toolbar layout isn't a Toolbar, progressBar stays null, so
				// updateProgressBarVisibility does nothing.
				if (actionBarView instanceof Toolbar) {
					progressBar = (ProgressBar) actionBarView.findViewById(R.id.progress);
					setSupportActionBar((Toolbar) actionBarView);
				}
				// In hiding mode the content fills a FrameLayout and the toolbar is added after it
				// at the top, so it draws over the content, which can scroll beneath it.
				if (isHidingActionBar()) {
					if (progressBar != null)
						progressBar.setPadding(0,0,(int)getResources().getDimension(R.dimen.base_margin), 0);

					FrameLayout emptyFrameForActionBar = new FrameLayout(this);

					emptyFrameForActionBar.addView(resView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					emptyFrameForActionBar.addView(actionBarView, new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                    emptyFrameForActionBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));

                    resView = emptyFrameForActionBar;

				} else {
                    // Otherwise the toolbar sits above the content in a vertical stack; when
                    // shouldAddActionBar() returns false, the toolbar is still the support action
                    // bar but is not shown in the layout.
                    LinearLayout myResView = new LinearLayout(this);
                    myResView.setOrientation(LinearLayout.VERTICAL);

					if (shouldAddActionBar())
					    myResView.addView(actionBarView, new FrameLayout.LayoutParams(
						    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    myResView.addView(resView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    resView = myResView;

				}
				setContentView(resView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		
		handler = new Handler();
        // Reads the config row with id 0; when it exists, the device language is used if it is in
        // availableLanguages, else the config default. For example, "xx" not in the list falls
        // back to getDefaultLanguage(). A null config also makes checkUpdate skip the update.
        config = dbHelper.getConfigDAO().queryForId(0);
        if (config != null) {
            String currentLocale = Locale.getDefault().getLanguage();

            Global.currentLanguage = Global.availableLanguages.contains(currentLocale) ? currentLocale
                    : config.getDefaultLanguage();
        }

	    ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
				//window specific presets for activities
			String looknfeelKey = String.valueOf(104);
			// The same key and index are used in onPostCreate for the drawer background, so the
			// drawer and the action bar get the same colour.
			actionBarBgColor = dbHelper.getPreparedQueries().getLooknFeelColor(looknfeelKey, 1);

			mActionBarBackgroundDrawable = new ColorDrawable(actionBarBgColor);
			Drawable lfAbUpIndicator = getResources().getDrawable(R.drawable.ic_ab_back);
			actionBar.setDisplayHomeAsUpEnabled(true);
				if (isHidingActionBar()) {
					actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
					actionBar.setHomeAsUpIndicator(lfAbUpIndicator);
					// Starts fully transparent; the scroll listener set up in onPostCreate raises
					// the alpha as the user scrolls.
					mActionBarBackgroundDrawable.setAlpha(0);

					// check for before Jelly Bean MR1
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
						mActionBarBackgroundDrawable.setCallback(new AbUtils.AbDrawableCallback(actionBar));
					}
				}

			actionBar.setBackgroundDrawable(mActionBarBackgroundDrawable);
				if (mDrawerLayout != null) {
					// The toggle must be set as the drawer listener so that its indicator follows
					// the open and close state; onPostCreate and onResume call syncState to match
					// the current state.
					mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0);
					mDrawerToggle.setDrawerIndicatorEnabled(true);
					if (isHidingActionBar())
						mDrawerToggle.setHomeAsUpIndicator(lfAbUpIndicator);
					mDrawerLayout.setDrawerListener(mDrawerToggle);
					actionBar.setHomeButtonEnabled(true);
				}
			}
			ViewUtils.setUpKeyBoardHider(findViewById(android.R.id.content), this);

			ImageUtils.init(this);
			AsyncImageLoader.init(this);

			// Get tracker.
			CoreApplication application = (CoreApplication) getApplication();
			application.getTracker(CoreApplication.TrackerName.APP_TRACKER);
	    } finally {
	        if (dbHelper != null) {
	            releaseHelperInternal();
            }
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Registration happens only in onPostCreate when the drawer is used, so all three
		// conditions guard against unregistering an unknown receiver.
		if (useNavDrawer && (mResetBadgeReceiver != null) && (mResetBadgeReceiverRegistered)){
			unregisterReceiver(mResetBadgeReceiver);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Hiding mode requires the subclass layout to contain a NotifyingScrollView with id
		// R.id.scroll; otherwise this throws at startup.
		if (isHidingActionBar()) {
			View scrollView = findViewById(R.id.scroll);
			if (scrollView == null || !(scrollView instanceof NotifyingScrollView)) {
				throw new IllegalStateException(
						"For this activity content must be inside NotifyingScrollView container with the id= R.id.scroll");
			}
			((NotifyingScrollView) scrollView).setOverScrollEnabled(false);
			((NotifyingScrollView) scrollView).setOnScrollChangedListener(new NotifyingScrollView.OnScrollChangedListener() {

				@Override
				public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
					// Returning -1 from getTopImageHeightForAbAnimation turns off the fade. The
					// fade length is the image height minus the action bar height. Example: 400
					// minus 100 gives 300; a scroll of 150 gives ratio 0.5 and alpha 127; 500
					// clamps to 255; a negative scroll gives 0. A height of 0 keeps the alpha at
					// 0.
					if (getTopImageHeightForAbAnimation() != -1) {
						final int headerHeight = Math.max(getTopImageHeightForAbAnimation()
								- getSupportActionBar().getHeight(), 0);
						final float ratio = headerHeight == 0 ? 0.0F
								: (float) Math.min(Math.max(t, 0), headerHeight) / headerHeight;
						final int newAlpha = (int) (ratio * 255);
						mActionBarBackgroundDrawable.setAlpha(newAlpha);
					}
				}
			});
		}

        if (useNavDrawer) {
            ListView drawerList = ((ListView) findViewById(R.id.left_drawer));
            // Apply L&F Background
            SQLiteDataHelper dbHelper = getHelperInternal(this);
            try {
                int lfColor = dbHelper.getPreparedQueries().getLooknFeelColor(String.valueOf(104), 1);
                drawerList.setBackgroundColor(lfColor);
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }

            // No top padding when the action bar is not hidden
            if (!isHidingActionBar()) {
                drawerList.setPadding(drawerList.getPaddingLeft(), 0, drawerList.getPaddingRight(), drawerList.getPaddingBottom());
            }
            // The drawer items load in the background; the field is cleared when the task
            // finishes, so onBackPressed cancels only a pending task.
            mSelCrossNavTask = new SelectCrossNavItemsTask(this, drawerList) {

                @Override
                protected void onPostExecute(List<CrossNavigationListAdapter.CrossNavigationItemModel> result) {
                    super.onPostExecute(result);
                    mSelCrossNavTask = null;
                }
            };
            mSelCrossNavTask.safeExecute();

			// From here on, broadcasts with this action can reach the drawer badges.
			registerReceiver(mResetBadgeReceiver, new IntentFilter("com.zalsano.nextel.ResetNotificationBadges"));
			mResetBadgeReceiverRegistered = true;
		}

		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	/**
	 * Expects an int array extra named "contentTypes" and passes it to the drawer adapter. The
	 * broadcast is ignored when there is no drawer or the adapter is another type.
	 */
	public class HamburgerBadgeResetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (useNavDrawer && intent.hasExtra("contentTypes")) {
				ListView drawerList = ((ListView) findViewById(R.id.left_drawer));
				if ((drawerList.getAdapter() != null) && (drawerList.getAdapter() instanceof CrossNavigationListAdapter)) {
					((CrossNavigationListAdapter) drawerList.getAdapter()).updateBadge(intent.getExtras().getIntArray("contentTypes"));
				}
			}
		}
	}

	/**
	 * Runs the title through ViewUtils.getTitle with the database helper; setTitleWithoutChanges
	 * below sets the text as given.
	 */
	public void setTitle(String title) {
	    ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) {
            SQLiteDataHelper dbHelper = getHelperInternal(this);
            try {
                actionBar.setTitle(ViewUtils.getTitle(title, dbHelper));
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }
		}
	}

    public void setTitleWithoutChanges(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mDrawerToggle != null) {
            // Pass any configuration change to the drawer toggle
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Set in onCreate, but read by onDestroy, onPostCreate and the receiver.
     */
    private boolean useNavDrawer;

    /**
     * By default cross navigation is allowed; subclasses can override this.
     */
    public boolean isCrossNavigationProhibited() {
        return false;
    }

    @Override
	protected void onStart() {
		super.onStart();
		// Records which activity class started the check so that only that class's onStop clears
		// isShouldRunMainActivity; a second activity's onStart that ran in between is not undone
		// by the first one's onStop.
		if (shouldRunDiffUpdateTask()) {
			checkUpdate();
			
			DiffUpdateTask.className = getClass().getSimpleName();
			DiffUpdateTask.isShouldRunMainActivity = true;
		}	
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (getClass().getSimpleName().equals(DiffUpdateTask.className)) {
			DiffUpdateTask.isShouldRunMainActivity = false;	
		}
	}
	
	private void checkUpdate() {
		// clear connect cache table
		ViewUtils.deleteAllConnectionBetweenEventsAndPush(this);

		// Skips the update when there is no config or an update is already running. The sync
		// period is in minutes and turned into milliseconds; for example, 15 gives 900000 ms since
		// lastUpdateTime.
		if (!(config == null || DiffUpdateTask.isUpdateRun)) {
			if ((System.currentTimeMillis() - DiffUpdateTask.lastUpdateTime) > (config.getSyncPeriod() * 60 * 1000)) {
				Log.d(getClass().getSimpleName(), "Time to update");

				DiffUpdateTask syncTask = new DiffUpdateTask(this, DiffUpdateTask.Mode.DIFF_UPDATE, "",
						!TextUtils.isEmpty(getConfig().getExternalLoginUrl()) ? DiffUpdateTask.UPDATE_WITHOUT_NETWORKING_USERS_AND_PARTICIPANTS
								: DiffUpdateTask.UPDATE_WITHOUT_NETWORKING_USERS) {
					@Override
					protected void onPostExecute(DiffUpdateTask.UpdateResult result) {
						Log.d(BaseActivity.class.getSimpleName(), "DiffUpdateTask.onComplete()");
						super.onPostExecute(result);

						// isDestroyed() is only available above Jelly Bean, so older versions rely
						// on the isFinishing() check alone before user-related data loading
						// starts.
						if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) || !isDestroyed()) {
							if (!isFinishing()) {
								// Start loading user-related data:
								ConnectUserRelatedDataLoader.getInstance().startLoading(BaseActivity.this);
							}
						}
					}
				};
				syncTask.execute();

			} else {
				Log.d(getClass().getSimpleName(), "Too early for update");
			}
		} else {
			Log.d(getClass().getSimpleName(), "Diff update is running or config === null");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// The drawer toggle gets the first chance at the item; otherwise the home button acts as
		// back, and all other items are left unhandled.
		if ((mDrawerToggle != null) && mDrawerToggle.onOptionsItemSelected(item)) {
			handled = true;
		} else {
			switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				handled = true;
				break;
			default:
				break;
			}
		}


		return handled;
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; only when the drawer is closed does it cancel a
		// pending drawer load and leave.
		if ((mDrawerLayout != null) && mDrawerLayout.isDrawerVisible(mDrawerLayout.findViewById(R.id.left_drawer))) {
			mDrawerLayout.closeDrawers();
		} else {
			if (mSelCrossNavTask != null) {
				mSelCrossNavTask.cancel(true);
				mSelCrossNavTask = null;
			}
			super.onBackPressed();
		}
	}
	
	/**
	 * Hooks that subclasses override to skip the diff update check in onStart or to keep the
	 * toolbar out of the stacked layout.
	 */
	protected boolean shouldRunDiffUpdateTask() {
		return true;
	}

	protected boolean shouldAddActionBar() {
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
			
		}
	}
	
	@Override
	public void setTitle(int titleId) {
		setTitle(getString(titleId));
	}
	
	public void setSubTitle(String strSubTitle) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			actionBar.setSubtitle(strSubTitle);
		}
	}

	/**
	 * Takes the helper from OpenHelperManager, which counts uses; each call must be matched by
	 * releaseHelperInternal, as every method here does in finally.
	 */
	@Override
	protected SQLiteDataHelper getHelperInternal(Context context) {
		return OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
	}
	
	protected void releaseHelperInternal() {
		OpenHelperManager.releaseHelper();
	}
	
	public Handler getHandler() {
		return handler;
	}

    public ConfigModel getConfig() {
        return config;
    }
    
    public int getActionBarBgColor() {
    	return actionBarBgColor;
    }

	/**
	 * Does nothing when no toolbar progress bar was found in onCreate.
	 */
	public void updateProgressBarVisibility(boolean isLoading) {
		if (progressBar != null)
        	progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}
}
