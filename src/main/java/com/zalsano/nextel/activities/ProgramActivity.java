/*
 * Hosts the event program screen as a row of tabs: the full schedule, an optional tag filter,
 * favorites and optional networking invitations. onCreate builds every tab, adds the filter tab
 * only when the tag query reports tags visible, and adds the invitations tab only when the config
 * enables invitations and ensureSelfUserExist returns an id other than "-1". A
 * ProgramSearchFragment sits hidden in the fragment container and is shown in place of the tabs
 * whenever the action bar's search edit frame becomes visible, which a global layout listener
 * detects. Favorites can require an external login, after which favorite schedules and then
 * meetings are fetched and the favorites fragment is reloaded. The invitations badge is recounted
 * on resume and on a custom broadcast, while the selected invitations tab instead marks
 * invitations read; each database use brackets getHelperInternal and releaseHelperInternal in
 * try/finally.
 */
package com.zalsano.nextel.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.ProgramCursorAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.ExternalLoginDialogFragment;
import com.zalsano.nextel.fragments.InvitationsListFragment;
import com.zalsano.nextel.fragments.ProgramSearchFragment;
import com.zalsano.nextel.fragments.ScheduleDaysFragment;
import com.zalsano.nextel.fragments.SchedulePageFragment;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.LooknFeelModel;
import com.zalsano.nextel.tasks.FetchFavoriteSchedulesTask;
import com.zalsano.nextel.tasks.GetInvitationsTask;
import com.zalsano.nextel.tasks.GetMeetingsTask;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.zalsano.nextel.utils.SearchViewStyle;
import com.zalsano.nextel.widgets.BadgeView;
import com.zalsano.nextel.widgets.CustomProgressDialog;
import com.zalsano.nextel.widgets.ReviewInviteDialog;

/**
 * Acts as the schedule page's host for item and location clicks, as the adapter's updateFragments
 * target, and as the invite dialog's invitationsUpdated target.
 */
public class ProgramActivity extends TabActivity implements SchedulePageFragment.SchedulePageProcessorActivity,
        ProgramCursorAdapter.UpdateFragmentListener, ReviewInviteDialog.UpdateInvitationsListener {

    /**
     * Only the presence of this extra is tested with hasExtra, so any value makes onCreate open
     * the invitations tab.
     */
    public static final String SHOW_INVITATIONS = "ShowInvitations";
    /**
     * onActivityResult handles this request code whatever result code the tag picker returns.
     */
    public static final int REQUEST_SELECT_TAGS = 103;
    private ScheduleDaysFragment fullFragment;
    private ScheduleDaysFragment filterFragment;
    private ScheduleDaysFragment mFavoritesFragment;
    /**
     * Kept as a field so onActivityResult can click its indicator after tags are picked.
     */
    private TabActivity.FragmentTab filterTab;

    /**
     * Set by updateFragments while searching and consumed when the search frame hides, so
     * favorites reload once per search session rather than on every change.
     */
    private boolean favoriteChangedInSearch = false;
    private FragmentManager fragmentManager;
    private ProgramSearchFragment searchFragment;
    private InvitationsListFragment invitationsFragment;
    private MenuItem searchItem;
    private View searchEditFrame;
    /**
     * Stays -1 until the first global layout pass; updateSearch forwards queries only while this
     * equals View.VISIBLE.
     */
    private int currentSearchVisibility = -1;
    /**
     * Remembered so onCreateOptionsMenu, which can run after a tab is chosen, hides the search
     * item while invitations are selected.
     */
    private boolean invitationsTabSelected = false;
    private BadgeView invitationsBadge;
    private FragmentTab invitationsTab;
	/**
	 * Non-null only when the invitations tab was added and the receiver registered, which is why
	 * onDestroy checks it before unregistering.
	 */
	private BroadcastReceiver invitationsBroadcast;
	/**
	 * Carries the result of the favorites fetch that follows an external login into
	 * updateMeetings, which decides from it whether favorites must reload.
	 */
	private boolean needUpdateAfterFetchFavorites = false;
	/**
	 * Decides whether updateInvitationsBadge counts unread invitations (another tab selected) or
	 * marks them all read (invitations tab selected).
	 */
	private boolean invitationsFragmentNotSelected = true;

    /**
     * Every query and fragment receives eventId together with the flag eventId != -1, so -1
     * doubles as the value for no event.
     */
    private int eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventId = getIntent().getIntExtra("event_id", -1);

        fragmentManager = getSupportFragmentManager();

        fullFragment = ScheduleDaysFragment.newInstance(
                1007, eventId, eventId != -1);
        FragmentTab fullTab = new FragmentTab();
        fullTab.setTabTitle(getString(R.string.tab_program));
        fullTab.setFragment(fullFragment);
        fullTab.setTabIndicator(createTabIndicator(R.drawable.tab_programms_selector, R.string.tab_program));

        // Each tab listener resets search visibility, the invitations flag and the subtitle;
        // returning false here lets the selection proceed untouched.
        fullTab.setOnSelectTabListener(new OnTabSelectedListener() {

            @Override
            public boolean onTabSelected() {
                updateSearchMenuVisibility(true);
                invitationsFragmentNotSelected = true;
                setSubTitle(null);
                return false;
            }
        });

        filterFragment = ScheduleDaysFragment.newInstance(
                1009, eventId, eventId != -1);
        filterTab = new FragmentTab();
        filterTab.setTabTitle(getString(R.string.tab_filter));
        filterTab.setFragment(filterFragment);
        filterTab.setTabIndicator(createTabIndicator(R.drawable.tab_filters_selector, R.string.tab_filter));

        filterTab.setOnSelectTabListener(new OnTabSelectedListener() {

            @Override
            public boolean onTabSelected() {
                updateSearchMenuVisibility(true);
                invitationsFragmentNotSelected = true;
                // The filter tab alone shows a subtitle, taken from the filter fragment.
                setSubTitle(filterFragment.getSubTitle());

                SQLiteDataHelper helper = getHelperInternal(ProgramActivity.this);
                try {
                    // No tags selected yet: open the tag picker instead of switching tabs
                    if (helper.getPreparedQueries().tagsByActionType(
                            1, eventId, eventId != -1,
                            Global.currentLanguage, true, false, false).isEmpty()) {
                        startActivityForResult(new Intent(ProgramActivity.this, TagsListActivity.class)
                                .putExtra("action_type", 1)
                                .putExtra("event_id", eventId), REQUEST_SELECT_TAGS);
                        return true;
                    }
                } finally {
                    // The finally block also runs on the early return true, so the helper is
                    // released on both paths.
                    if (helper != null) releaseHelperInternal();
                }
                return false;
            }
        });

        mFavoritesFragment = ScheduleDaysFragment.newInstance(
                1008, eventId, eventId != -1);

        final FragmentTab favoriteTab = new FragmentTab();
        favoriteTab.setTabTitle(getString(R.string.tab_favorite_program));
        favoriteTab.setFragment(mFavoritesFragment);
        favoriteTab.setTabIndicator(createTabIndicator(R.drawable.tab_favorites_selector, R.string.tab_favorite_program));
        favoriteTab.setOnSelectTabListener(new OnTabSelectedListener() {

			@Override
			public boolean onTabSelected() {
            	updateSearchMenuVisibility(true);
            	invitationsFragmentNotSelected = true;
            	boolean needChangeTab = false;
                SQLiteDataHelper helper = getHelperInternal(ProgramActivity.this);
                try {
                    // The config is read from the row with id 0.
                    ConfigModel configModel = helper.getConfigDAO().queryForId(0);
                    String externalUrl = configModel.getExternalLoginUrl();
                    // Without an external login URL no login is needed and no meetings are
                    // fetched; the tab is selected with a cleared subtitle.
                    if (TextUtils.isEmpty(externalUrl))
                    {
                        setSubTitle(null);
                        return needChangeTab;
                    }
                    SharedPreferences prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
                    // Only the key's presence is checked; onSuccess below writes it, so a
                    // successful login is asked for once.
                    if (!prefs.contains("externallyLoggedIn2"))
                    {
                        needChangeTab = true;
                        ExternalLoginDialogFragment loginDialogFragment = ExternalLoginDialogFragment.newInstance(true);
                        loginDialogFragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                            @Override
                            public void onSuccess(int userId) {
                            	SharedPreferences prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
                            	// commit() writes synchronously, so the re-click after the fetch
                            	// already finds the key.
                            	prefs.edit().putBoolean("externallyLoggedIn2", true).commit();
                            	// Cleared before the fetch so a flag from an earlier run cannot
                            	// trigger a reload by itself.
                            	needUpdateAfterFetchFavorites = false;
                            	final CustomProgressDialog customProgressDialog = new CustomProgressDialog(ProgramActivity.this);
                                customProgressDialog.setCancelable(true);
                                new FetchFavoriteSchedulesTask(ProgramActivity.this, false) {
                                	@Override
                                	protected void onPostExecute(Boolean isDataUpdated) {
                                		super.onPostExecute(isDataUpdated);
                                        // isDestroyed exists from API 17, so it is consulted only
                                        // when SDK_INT is above JELLY_BEAN (16); on API 16 only
                                        // isFinishing stops the update.
                                        if ((android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN && isDestroyed())|| isFinishing())
                                        	return;

                                        if (mFavoritesFragment != null)
                                        {
                                        	// Hands the fetch result to updateMeetings: if
                                        	// favorites changed but meetings did not, favorites
                                        	// still reload.
                                        	needUpdateAfterFetchFavorites = isDataUpdated;
                                        	updateMeetings();
                                        }
                                		customProgressDialog.dismiss();
                                		// Re-selects the favorites tab; its listener now finds the
                                		// login key, calls updateMeetings and returns false.
                                		favoriteTab.getIndicator().performClick();
                                	}
                                }.execute();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                        // The listener then returns true, as the filter tab does when it opens the
                        // tag picker.
                        loginDialogFragment.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                    }
                    if (!needChangeTab)
                    {
                    	updateMeetings();
                    	setSubTitle(null);
                    }
                } finally {
                    if (helper != null) releaseHelperInternal();
                }
				return needChangeTab;
			}
		});
        invitationsFragment = new InvitationsListFragment();
        invitationsTab = new FragmentTab();
        invitationsTab.setTabTitle(getString(R.string.tab_invitations));
        invitationsTab.setFragment(invitationsFragment);
        invitationsTab.setTabIndicator(createTabIndicator(R.drawable.tab_invitations_selector, R.string.tab_invitations));
        invitationsTab.setOnSelectTabListener(new OnTabSelectedListener() {
			
			@Override
			public boolean onTabSelected() {				
				updateSearchMenuVisibility(false);
				invitationsFragmentNotSelected = false;
				setSubTitle(null);
                updateInvitations();
				return false;
			}
		});
        
        // Tabs are added in order: full program, filter when tags are visible, favorites, then
        // invitations when enabled.
        addTab(fullTab);

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
        	ConfigModel configModel = helper.getConfigDAO().queryForId(0);
        	if (helper.getPreparedQueries().tagsIsVisible(
        			1, eventId, eventId != -1, Global.currentLanguage, false)) {
            	addTab(filterTab);
            }
            addTab(favoriteTab);

			if (configModel.isNetworkingInvitationsEnabled()) {
				// A result of "-1" leaves the invitations tab, badge and receiver out entirely.
				String userId = NetworkingUtils.ensureSelfUserExist(helper.getUsersDAO());   
				if (!"-1".equals(userId)) {
					addTab(invitationsTab);

                    // The badge is anchored to the invitations tab indicator and filled at once
                    // from the database.
                    invitationsBadge = new BadgeView(this, invitationsTab.getIndicator());
                    invitationsBadge.setTextAppearance(this, android.R.style.TextAppearance_Small);
                    invitationsBadge.setTextColor(getResources().getColor(R.color.badge_text_tab));
                    invitationsBadge.setBackgroundResource(R.drawable.badge);
                    invitationsBadge.setBadgePosition(2);
                    invitationsBadge.setBadgeMargin((int) getResources().getDimension(R.dimen.badge_tab));
                    updateInvitationsBadge();
                    invitationsBroadcast = new BroadcastReceiver() {

						@Override
						public void onReceive(Context context, Intent intent) {
							updateInvitationsBadge();
							
						}
					};
					// The action is built by ActivityUnits.buildCustomIntentAction; the receiver
					// only recounts the badge.
					registerReceiver(invitationsBroadcast, new IntentFilter(
							ActivityUnits.buildCustomIntentAction(this, "INVITATION_NOTIFICATION")));
					
					if ( getIntent().hasExtra(SHOW_INVITATIONS ))
					{
						// Clicking the indicator runs the invitations listener, which hides search
						// and fetches invitations.
						invitationsTab.getIndicator().performClick();
					}
				}
			}
        } finally {
            if (helper != null) releaseHelperInternal();
        }

        // The search fragment is added and then hidden in a second transaction, so it starts
        // invisible until the search frame appears.
        searchFragment = new ProgramSearchFragment().setData(
                eventId, eventId != -1);
        fragmentManager.beginTransaction()
                .add(R.id.fragment_container, searchFragment)
                .commit();
        fragmentManager.beginTransaction()
                .hide(searchFragment)
                .commit();
    }


    @Override
	protected void onResume() {
		super.onResume();
		// Recounts the badge on every resume, since invitations may have been read elsewhere.
		updateInvitationsBadge();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (invitationsBroadcast != null) {
			unregisterReceiver(invitationsBroadcast);
		}
	}

	/**
	 * Opens the detail screen with request code 1852 and passes the activity's own title extra
	 * through.
	 */
	public void onScheduleItemClicked(int scheduleItemId) {
        startActivityForResult(
                new Intent(this, ProgramDetailsActivity.class)
                        .putExtra("id", scheduleItemId)
                        .putExtra("title", getIntent().getStringExtra("title")),
                1852);
    }

    @Override
    public void onLocationTitleClicked(int locationId) {
        ActivityUnits.openFloorMapActivity(this, locationId);
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The detail screen is expected to answer with result code 1852 too; favorites and search
        // reload only when it reports favorite_is_changed.
        if (requestCode == 1852) {
            switch (resultCode) {
                case 1852:
                    if (mFavoritesFragment != null && data.getBooleanExtra("favorite_is_changed", false)) {
                        mFavoritesFragment.loadData();
                        searchFragment.update();
                    }
                    break;
            }
        } else if (requestCode == REQUEST_SELECT_TAGS) {
            SQLiteDataHelper helper = getHelperInternal(this);
            try {
                if (!helper.getPreparedQueries().tagsByActionType(
                        1, eventId, eventId != -1, Global.currentLanguage, true, false, false).isEmpty()) {
                    filterTab.getIndicator().performClick();
                }
            } finally {
                if (helper != null) releaseHelperInternal();
            }
            filterFragment.loadData();
        }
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.program_activity, menu);

        searchItem = menu.findItem(R.id.action_search);
        // Applies a choice made before the menu existed, since updateSearchMenuVisibility skips a
        // null searchItem.
        searchItem.setVisible(! invitationsTabSelected);
        SearchView searchWidget = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchViewStyle.on(searchWidget)
                .setCursorColor(Color.WHITE)
                .setTextColor(Color.WHITE)
                .setHintTextColor(Color.WHITE)
                .setCloseBtnImageResource(R.drawable.ic_cancel_white)
                .setSearchHintDrawable(R.drawable.ic_search_white);

        searchWidget.setOnQueryTextListener(onQueryTextListener);

        // Returning true from both callbacks lets the item expand and collapse; collapsing clears
        // the query with null.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                updateSearch(null);
                return true;
            }
        });

        searchEditFrame = searchWidget.findViewById(R.id.search_edit_frame);
        // The edit frame's visibility, not the expand listener, drives showing the search
        // fragment; oldVisibility starts at -1, so the first layout pass always acts, e.g. a GONE
        // frame at first layout hides the fragment and shows the tabs.
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int oldVisibility = -1;

            @Override
            public void onGlobalLayout() {
                // Stored on every pass, not just on changes, so updateSearch sees the latest
                // visibility.
                currentSearchVisibility = searchEditFrame.getVisibility();

                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility == View.VISIBLE) {
                        fragmentManager.beginTransaction()
                                .show(searchFragment)
                                .commit();
                        hideTabs();
                    } else {
                        fragmentManager.beginTransaction()
                                .hide(searchFragment)
                                .commit();
                        // Leaving search hides the progress bar, restores the tabs and reloads
                        // favorites once if a favorite changed during the search.
                        updateProgressBarVisibility(false);
                        showTabs();
                        if (favoriteChangedInSearch) {
                            if (mFavoritesFragment != null) {
                                mFavoritesFragment.loadData();
                            }
                            favoriteChangedInSearch = false;
                        }
                    }
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Forwards text, or null to clear, only while the search frame is visible.
     */
    private void updateSearch(String newText) {
        if (currentSearchVisibility == View.VISIBLE) {
            searchFragment.updateSearch(newText);
        }
    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to the SearchView itself.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // updateSearch checks visibility again, so a query reaches the search fragment only
            // while the frame is visible.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText)) {
                updateSearch(newText);
            }
            return true;
        }
    };

    @Override
    public void updateFragments() {
        // Search results refresh at once, while the favorites reload waits until the search frame
        // hides.
        searchFragment.update();
        favoriteChangedInSearch = true;
    }

    private void updateSearchMenuVisibility(boolean isSearchMenuItemVisible) {
        // searchItem is null until onCreateOptionsMenu runs, so the flag carries the choice until
        // then.
        invitationsTabSelected = !isSearchMenuItemVisible;
        if (searchItem != null) {
            searchItem.setVisible(isSearchMenuItemVisible);
        }
    }

	@Override
	public void invitationsUpdated() {
		// Called by the invite dialog after an invitation changes, to refresh the list.
		invitationsFragment.update();		
	}
	
	/**
	 * Fetches invitations for the self user in a GetInvitationsTask; on completion it refreshes
	 * the list, marks every invitation read, broadcasts a badge reset for the invitation modules
	 * and hides the tab badge.
	 */
	public void updateInvitations() {
	       final CustomProgressDialog customProgressDialog = new CustomProgressDialog(this);
	        customProgressDialog.setCancelable(true);
	        SQLiteDataHelper helper = null;
	        try {
	        	helper = getHelperInternal(this);
	        	String userId = NetworkingUtils.ensureSelfUserExist(helper.getUsersDAO());
	        	new GetInvitationsTask(this, userId) {
	        		@Override
	        		protected void onPostExecute(Void result) {
	        			super.onPostExecute(result);
	                    // Skips all UI work if the activity was destroyed or is finishing while
	                    // the task ran.
	                    if ((android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN && isDestroyed())|| isFinishing())
	                    	return;
		        		invitationsFragment.update();
		        		customProgressDialog.dismiss();
	                    // Takes a fresh helper because the outer one was released in the finally
	                    // block right after execute().
	                    SQLiteDataHelper helper = getHelperInternal(ProgramActivity.this);
	                    try {
	                        helper.readAllInvitations();
	                        Intent messageIntent = new Intent("com.zalsano.nextel.ResetNotificationBadges");
	                        messageIntent.putExtra("contentTypes", LooknFeelModel.INVITATION_MODULES);
	                        sendBroadcast(messageIntent);
	                        invitationsBadge.hide();
	                    } finally {
	                        if (helper != null) releaseHelperInternal();
	                    }   
	        		}
	        	}.execute();
	        } finally {
	            if (helper != null) releaseHelperInternal();
	        }		
	}
	
	/**
	 * Meetings are fetched only when invitations are enabled and a self user exists. Favorites
	 * reload if meetings changed or the preceding favorites fetch changed data; without meetings,
	 * only on such a fetch.
	 */
	private void updateMeetings() {
        SQLiteDataHelper helper = getHelperInternal(this);

        try {
        	ConfigModel configModel = helper.getConfigDAO().queryForId(0);
        	String userId = NetworkingUtils.ensureSelfUserExist(helper.getUsersDAO());

			if (configModel.isNetworkingInvitationsEnabled()
					&& !"-1".equals(userId)) {				
        	   final CustomProgressDialog customProgressDialog = new CustomProgressDialog(this);
               customProgressDialog.setCancelable(true);
               new GetMeetingsTask(this, userId) {
               	@Override
               	protected void onPostExecute(Boolean isDataUpdated) {
               		super.onPostExecute(isDataUpdated);
                       if ((android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN && isDestroyed())|| isFinishing())
                       	return;
                       // Favorites reload if the meetings fetch changed data or the preceding
                       // favorites fetch did.
                       if (mFavoritesFragment != null && (isDataUpdated || needUpdateAfterFetchFavorites))
                       {
                       	mFavoritesFragment.loadData();
                       }
               		customProgressDialog.dismiss();
               	}
               }.execute();
			} else if (needUpdateAfterFetchFavorites && mFavoritesFragment != null) {
				// Cleared here so a later call without meetings does not reload favorites again.
				needUpdateAfterFetchFavorites = false;
				mFavoritesFragment.loadData();
			}
        } finally {
            if (helper != null) releaseHelperInternal();
        }
	}


    /**
     * Does nothing when the invitations tab was never added, since the badge then stays null.
     */
    public void updateInvitationsBadge() {     
        if (invitationsBadge != null && invitationsFragment != null) { 
        	if (invitationsFragmentNotSelected) 
        	{
        		SQLiteDataHelper helper = getHelperInternal(this);
        		try {
        			// Module 1's badge count decides display, e.g. 3 shows "3" and 0 hides the
        			// badge.
        			int countOfInvites = LFUtils.getModuleBadgeCount(1, helper);
        			if (countOfInvites > 0) {
        				invitationsBadge.setText(String.valueOf(countOfInvites));
        				invitationsBadge.show();
        			}
        			else 
        			{
        				invitationsBadge.hide();
        			}
        		} finally {
        			if (helper != null) releaseHelperInternal();
        		}   
        	}
        	else
        	{
        		// With the invitations tab selected, the unread count is not shown; all
        		// invitations are marked read and the other screens' badges are told to reset.
        		SQLiteDataHelper helper = getHelperInternal(this);
        		try {
        			helper.readAllInvitations();
        			Intent messageIntent = new Intent("com.zalsano.nextel.ResetNotificationBadges");
        			messageIntent.putExtra("contentTypes", LooknFeelModel.INVITATION_MODULES);
        			sendBroadcast(messageIntent);
        		} finally {
        			if (helper != null) releaseHelperInternal();
        		}   
        	}
        }
    }
}
