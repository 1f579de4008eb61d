/*
 * Hosts two tabs for the user id passed in the intent: suggestions to swipe and matched users. It
 * finishes at once when the id is missing or not positive. A page that changes while off screen is
 * flagged in isNeedUpdateFragments and refreshed when it is next selected, while the visible page
 * is updated immediately. A broadcast receiver registered in onCreate refreshes the matches badge
 * and the matches tab, then switches to that tab. The badge shows a count read from the database
 * while the suggest tab is current. Showing the matches tab instead marks all matches read and
 * broadcasts a reset of notification badges.
 */
package com.zalsano.nextel.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.FragmentPageAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.BaseFragment;
import com.zalsano.nextel.fragments.MatchedUsersListFragment;
import com.zalsano.nextel.fragments.SuggestAndSwipeFragment;
import com.zalsano.nextel.indoors.task.AsyncTaskCompat;
import com.zalsano.nextel.models.mainmodels.LooknFeelModel;
import com.zalsano.nextel.models.mainmodels.MMUserMatchesModel;
import com.zalsano.nextel.models.mainmodels.MMUserRatingsModel;
import com.zalsano.nextel.tasks.FetchMMUserRatingsTask;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.BadgeView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.ArrayList;
import java.util.List;

public class SuggestAndSwipeActivity extends BaseActivity implements SuggestAndSwipeFragment.OnCommitSuggestionsListener {

    public static final String ARG_CURRENT_USER_ID = "current_user_id";
    public static final String ARG_START_FROM_MATCHES = "show_matches";

    /**
     * Sizes the fragment list, the title list and the update flags; TAB_SUGGEST_AND_SWIPE and
     * TAB_MATCHES index all three.
     */
    private static final int N_FRAGMENTS = 2;

    private final int TAB_SUGGEST_AND_SWIPE = 0;
    private final int TAB_MATCHES = 1;

    private PagerSlidingTabStrip vTitles;
    private ViewPager vPager;
    private List<String> pageTitles;

    private BadgeView matchesBadge;

    /**
     * One flag per page; true means that page's fragment must call update() when it is next
     * selected.
     */
    private boolean[] isNeedUpdateFragments = new boolean[N_FRAGMENTS];


    private int mCurrentUserId;
    /**
     * Set only after registration at the end of onCreate, so onDestroy skips unregisterReceiver
     * when onCreate returned early. Unregistering a receiver that was never registered would
     * throw.
     */
    private boolean mMatchedRcvRegged;
    private String commonActivityTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrentUserId = getIntent().getIntExtra(ARG_CURRENT_USER_ID, -1);
        // A missing extra gives the default -1, and zero or negative ids are rejected as well.
        if (mCurrentUserId <= 0) {
            Toast.makeText(this, "The mandatory arguments ARG_CURRENT_USER_ID is not " +
                    "provided for the Activity", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        commonActivityTitle = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(commonActivityTitle)) {
            commonActivityTitle = selectActivityTitleFromDB();
        }
        setTitle(commonActivityTitle);
        setIsNeedUpdateFragments(false);

        vTitles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        vPager = (ViewPager) findViewById(R.id.pager);
        List<BaseFragment> fragments = new ArrayList<>(N_FRAGMENTS);
        fragments.add(SuggestAndSwipeFragment.newInstance(mCurrentUserId, 5));
        fragments.add(MatchedUsersListFragment.newInstance(mCurrentUserId));

        pageTitles = new ArrayList<>(N_FRAGMENTS);
        pageTitles.add(getString(R.string.tab_suggest_and_swipe_proposition));
        pageTitles.add(getString(R.string.tab_suggest_and_swipe_matches));
        vPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles));

        vTitles.setBackgroundColor(getResources().getColor(R.color.tab_background));
        vTitles.setDividerColor(getResources().getColor(R.color.tab_divider));
        vTitles.setTextColor(getResources().getColor(R.color.tab_text));
        vTitles.setIndicatorColor(getResources().getColor(R.color.tab_indicator));
        vTitles.setViewPager(vPager);
        vTitles.setOnPageChangeListener(pagerListener);

        // The tab strip's first child is a LinearLayout with one view per tab, and the badge is
        // attached to the view at index TAB_MATCHES.
        matchesBadge = new BadgeView(this, ((LinearLayout) vTitles.getChildAt(0)).getChildAt(TAB_MATCHES));
        matchesBadge.setTextAppearance(this, android.R.style.TextAppearance_Small);
        matchesBadge.setTextColor(getResources().getColor(R.color.badge_text_tab));
        matchesBadge.setBackgroundResource(R.drawable.badge);
        matchesBadge.setBadgePosition(2);
        matchesBadge.setBadgeMargin((int) getResources().getDimension(R.dimen.badge_tab));
        updateMatchesBadge();

        if (getIntent().getBooleanExtra(ARG_START_FROM_MATCHES, false)) {
            vPager.setCurrentItem(TAB_MATCHES);
        }

        registerReceiver(mMatchedUsersReceiver,
                new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "MATCHED_USERS_NOTIFICATION")));
        mMatchedRcvRegged = true;
    }

    private String selectActivityTitleFromDB() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            return LFUtils.getTitle(55, dbHelper);
        } finally {
            if (null != dbHelper) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMatchedRcvRegged)
            unregisterReceiver(mMatchedUsersReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateMatchesBadge();
    }

    @Override
    public void onCommitted(int nItemsCommitted) {
        // Only a positive count flags the matches tab. It is refreshed the next time it is
        // selected, not now.
        if (nItemsCommitted > 0) {
            isNeedUpdateFragments[TAB_MATCHES] = true;
        }
    }

    @Override
    public void onCommitFailed() {
    }

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            setTitle(position == 0 ? commonActivityTitle : pageTitles.get(position));
            // The flag is cleared before update() so a deferred refresh runs once per change.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                getFragment(position).update();
            }

            // Once the matches tab is shown, the badge is hidden and the matches are marked read.
            if(position == TAB_MATCHES){
                matchesBadge.hide();
                readAllMatches();
            }
        }
    };

    private BaseFragment getFragment(int fragmentPosition) {
        return (BaseFragment) ((FragmentPageAdapter) vPager.getAdapter()).getItem(fragmentPosition);
    }

    /**
     * Updates at once if the page is on screen; otherwise sets its flag so onPageSelected updates
     * it later.
     */
    private void updateFragment(int fragmentPosition) {
        if (vPager.getCurrentItem() == fragmentPosition) {
            getFragment(fragmentPosition).update();
        } else {
            isNeedUpdateFragments[fragmentPosition] = true;
        }
    }

    /**
     * For example, with the current page 1, fragment 1 updates now and flag 0 is set, so page 0
     * refreshes when it is next selected.
     */
    public void updateAllTabs() {
        int curr = vPager.getCurrentItem();
        for (int i = 0; i < N_FRAGMENTS; ++i) {
            if (i == curr) {
                getFragment(curr).update();
            } else {
                isNeedUpdateFragments[i] = true;
            }
        }
    }

    private void setIsNeedUpdateFragments(boolean isNeedUpdate) {
        for (int i = 0; i < N_FRAGMENTS; ++i) {
            isNeedUpdateFragments[i] = isNeedUpdate;
        }
    }

    /**
     * The view is disabled until the background task finishes or is cancelled, so it cannot start
     * a second clear.
     */
    private void clearModule(final View view) {
        view.setEnabled(false);
        new AsyncTaskCompat<Integer, Void, Void>() {

            @Override
            protected Void doInBackground(Integer... params) {
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(SuggestAndSwipeActivity.this,
                        SQLiteDataHelper.class);
                try {
                    // Deletes the matches rows and then the ratings rows whose this_user equals
                    // params[0], the current user id passed to safeExecute, after resetting the
                    // ratings timestamp.
                    FetchMMUserRatingsTask.resetUpdateRatingsTimestamp(SuggestAndSwipeActivity.this);
                    DeleteBuilder<MMUserMatchesModel, String> dBuilder1 = dbHelper.getMMUserMatchesDAO().deleteBuilder();
                    dBuilder1.where().eq("this_user", params[0]);
                    dBuilder1.delete();
                    DeleteBuilder<MMUserRatingsModel, String> dBuilder2 = dbHelper.getMMUserRatingsDAO().deleteBuilder();
                    dBuilder2.where().eq("this_user", params[0]);
                    dBuilder2.delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (dbHelper != null)
                        OpenHelperManager.releaseHelper();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                view.setEnabled(true);
                // Refreshes the current tab now and flags the other, because the deleted rows
                // affect both.
                updateAllTabs();
            }

            @Override
            protected void onCancelled() {
                // On cancel the view is re-enabled but no tab is refreshed.
                view.setEnabled(true);
            }
        }.safeExecute(mCurrentUserId);
    }

    @Override
    public int getContentViewId() {
        return R.layout.layout_suggest_and_swipe;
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

    private BroadcastReceiver mMatchedUsersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("FetchMMUserMatches", "SSActivity - Broadcast intent on push. Update fragment");
            // Refreshes the badge, updates or flags the matches tab, and then brings that tab
            // forward with smooth scrolling if another tab is showing.
            updateMatchesBadge();
            updateFragment(TAB_MATCHES);

            if(vPager.getCurrentItem()!=TAB_MATCHES)
                vPager.setCurrentItem(TAB_MATCHES, true);
        }
    };

    public void updateMatchesBadge() {
        // Returns early when the badge has not been created yet.
        if (matchesBadge == null)
            return;
        // On the suggest tab the database count is shown, and zero or less hides the badge. On the
        // matches tab the matches are already on screen, so they are marked read instead.
        switch (vPager.getCurrentItem()) {
            case TAB_SUGGEST_AND_SWIPE:
                SQLiteDataHelper dbHelper = getHelperInternal(this);
                try {
                    int count = LFUtils.getModuleBadgeCount(55, dbHelper);
                    if (count > 0) {
                        matchesBadge.setText(String.valueOf(count));
                        matchesBadge.show();
                    } else {
                        matchesBadge.hide();
                    }
                } finally {
                    if (null != dbHelper) {
                        releaseHelperInternal();
                    }
                }
                break;
            case TAB_MATCHES:
                readAllMatches();

                break;
        }
    }

    private void readAllMatches() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // Marks every match of the current user read, then broadcasts the reset intent with
            // the suggest-and-swipe content types so other badge displays clear.
            dbHelper.readAllMatches(mCurrentUserId);

            Intent intent = new Intent("com.zalsano.nextel.ResetNotificationBadges");
            intent.putExtra("contentTypes", LooknFeelModel.SUGGEST_AND_SWIPE_MODULES);
            sendBroadcast(intent);
        } finally {
            if (null != dbHelper) {
                releaseHelperInternal();
            }
        }
    }
}
