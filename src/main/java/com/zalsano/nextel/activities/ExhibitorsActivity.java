/*
 * Shows exhibitor lists in swipeable tabs: all, favorites, and a filter tab that appears only when
 * the database reports tags as visible. On devices with Bluetooth LE, a background query looks for
 * beacons linked to exhibitors. If any are found, an in-range tab is appended and the activity
 * binds to the beacon observing service. Service callbacks reach mBeaconListener, which passes
 * every discovery on to child listeners held by weak references. Shared state ties these parts
 * together: IN_RANGE shifts to index 2 when there is no filter tab, isNeedUpdateFragments marks
 * tabs to reload when they are next selected, and search is tied to the tab that was current when
 * the search box opened.
 */
package com.zalsano.nextel.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.astuetz.PagerSlidingTabStrip;
import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.ExhibitorsCursorAdapter;
import com.zalsano.nextel.adapters.FragmentPageAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.BaseFragment;
import com.zalsano.nextel.fragments.ExhibitorInRangeListFragment;
import com.zalsano.nextel.fragments.ExhibitorListFragment;
import com.zalsano.nextel.models.mainmodels.BeaconModel;
import com.zalsano.nextel.models.relations.BeaconsExhibitors;
import com.zalsano.nextel.tasks.BaseAsyncTask;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.SearchViewStyle;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.callavio.ibeacon.core.BeaconObservingService;
import com.callavio.ibeacon.core.BeaconUtils;
import com.callavio.ibeacon.monitor.OnBeaconMonitorListener;
import com.callavio.ibeacon.monitor.models.GeneralBeaconSample;
import com.callavio.ibeacon.monitor.models.KnownBeaconFingerprint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the adapter's UpdateFragmentListener, so updateFragments can be triggered from
 * outside to reload the visible tab now and mark every other tab stale.
 */
public class ExhibitorsActivity extends BaseActivity implements ExhibitorsCursorAdapter.UpdateFragmentListener {

    protected static final String TAG = "ExhibitorsActivity";

    /**
     * Callback for children that want beacon data; the activity forwards each discovery, live or
     * replayed from the last sample, to every registered listener still reachable.
     */
    public interface OnBeaconsDiscoveredListener {
        void onBeaconsDiscovered(List<KnownBeaconFingerprint> allKnownBeaconFps,
                                 SparseArray<GeneralBeaconSample> knownBeaconSamples,
                                 List<GeneralBeaconSample> unknownBeaconSamples);
    }

    /**
     * Weak references keep registration from holding listeners alive. Every add, remove and
     * iteration synchronizes on this list itself.
     */
    private final List<WeakReference<OnBeaconsDiscoveredListener>> mBeaconsListenersForChildren = new ArrayList<>();

    /**
     * Intent extra; when true, the pager jumps to the in-range tab once that tab exists and, on
     * first connection, once monitoring is enabled.
     */
    public static final String ARG_START_FROM_IN_RANGE_TAB = "start_from_in_range";
    private String title;

    /**
     * Pager positions of the tabs; FILTERS is meaningful only when isTagsAvailable is true.
     */
    private final int FULL = 0;
    private final int FAVORITES = 1;
    private final int FILTERS = 2;
    /**
     * Not final, because onCreate lowers it to 2 when there is no filter tab, so it always matches
     * the last position added.
     */
    private int IN_RANGE = 3;

    private ArrayList<BaseFragment> fragments;
    private List<String> pageTitles = new ArrayList<>();
    private ExhibitorListFragment filterFragment;
    private PagerSlidingTabStrip titles;
    private ViewPager viewPager;
    private MenuItem searchItem;
    /**
     * Holds -1 until the layout listener first reports the search edit frame's visibility; it is
     * compared against View.VISIBLE to tell whether search is open.
     */
    private int currentSearchVisibility = -1;
    /**
     * Pager position captured when the search box becomes visible; query changes are applied only
     * to this tab.
     */
    private int currentFragmentForSearch = 0;
    private boolean isTagsAvailable;
    private View searchEditFrame;
    private int countOfFragments = 4;
    /**
     * One stale flag per pager position, sized for the maximum of four tabs and indexed by pager
     * position.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String titleFromIntent = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            // Falls back to a database title when the intent has no "title" extra or it is empty.
            title = TextUtils.isEmpty(titleFromIntent) ? LFUtils.getTitle(2, dbHelper) : titleFromIntent;
            setTitle(title);
            isTagsAvailable = dbHelper.getPreparedQueries().tagsIsVisible(2, -1, false, Global.currentLanguage, false);
        } finally {
            // The helper is released in finally, so it is freed even when the title or tag query
            // throws.
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        // All tabs start out fresh; flags are set later only by updateFragments.
        setIsNeedUpdateFragments(false);

        // create fragments, parameters in which determined in which mode fragment run
        fragments = new ArrayList<>();
        // The filter fragment is kept in a field because onPageSelected reads its subtitle.
        if (isTagsAvailable) {
            filterFragment = new ExhibitorListFragment().setMode(ExhibitorListFragment.Mode.FILTERS);
        } else {
            IN_RANGE = 2; // if no tags, then in range takes index 2 in fragment list
        }
        // The order of these adds must match FULL, FAVORITES and FILTERS and the titles added
        // below; the in-range tab is appended later at IN_RANGE.
        fragments.add(new ExhibitorListFragment().setMode(ExhibitorListFragment.Mode.FULL));
        fragments.add(new ExhibitorListFragment().setMode(ExhibitorListFragment.Mode.FAVORITES));
        if (isTagsAvailable) {
            fragments.add(filterFragment);
        }

        // create titles for tabs, order depend of number of tabs
        pageTitles.add(getString(R.string.tab_all));
        pageTitles.add(getString(R.string.tab_favorites));
        if (isTagsAvailable) {
            pageTitles.add(getString(R.string.tab_filter));
        }

        // This first adapter has no in-range tab; createInRange replaces it when beacons are
        // found.
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles));

        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        titles.setBackgroundColor(getResources().getColor(R.color.tab_background));
        titles.setDividerColor(getResources().getColor(R.color.tab_divider));
        titles.setTextColor(getResources().getColor(R.color.tab_text)); // Text of title item
        titles.setIndicatorColor(getResources().getColor(R.color.tab_indicator));
        // After setViewPager, page changes reach pagerListener through the tab strip rather than
        // being set on the pager directly.
        titles.setViewPager(viewPager);
        titles.setOnPageChangeListener(pagerListener);

        try {
            // getExtras() returns null when the intent carries no extras; the catch then leaves
            // the flag false.
            argStartFromInRangeTab = getIntent().getExtras().getBoolean(ARG_START_FROM_IN_RANGE_TAB, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Without BLE the beacon query never runs, so there is no in-range tab and no service
        // binding.
        if (BeaconUtils.isBleFeatureAvailable(this)) {
            createInRange();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // While the selection task is still pending, its onPostExecute has not run, so the service
        // has not been bound yet and only the task is cancelled.
        if (mSelectBeaconsForExhibitorsTask != null) {
            mSelectBeaconsForExhibitorsTask.cancel(true);
        } else {
            if (mBeaconService != null) {
                mBeaconService.removeOnBeaconMonitorListener(mBeaconListener);
            }
            // The flag guards unbindService, which throws IllegalArgumentException for a
            // connection that is not bound.
            if (isBeaconServiceBound) {
                Log.i(TAG, "onDestroy() - start unbinding service");
                unbindService(mServiceConnection);
                isBeaconServiceBound = false;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.exhibitors_activity, menu);
        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchViewStyle.on(searchView)
                .setCursorColor(Color.WHITE)
                .setTextColor(Color.WHITE)
                .setHintTextColor(Color.WHITE)
                .setCloseBtnImageResource(R.drawable.ic_cancel_white)
                .setSearchHintDrawable(R.drawable.ic_search_white);
        searchView.setOnQueryTextListener(onQueryTextListener);
        // Collapsing the search view clears the filter by passing a null query to the tab where
        // the search started.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });
        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // The edit frame's visibility is how the code detects whether search is open. When it
        // turns visible, the current page is recorded as the search target; when it hides, the
        // progress bar is turned off.
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at -1 so that the first layout pass always counts as a change.
            int oldVisibility = -1;

            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility == View.VISIBLE) {
                        currentFragmentForSearch = viewPager.getCurrentItem();
                    } else {
                        updateProgressBarVisibility(false);
                    }
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false lets SearchView carry out its default submit action; filtering
            // happens as the text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Changes are forwarded only while the box is shown or the query is non-empty;
            // updateSearch then narrows them to the right tab.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(query)) {
                updateSearch(query, viewPager.getCurrentItem());
            }
            return true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // A screen started with this request code reports back whether a favorite changed. If
            // so, the current tab reloads and updateFragments marks the other tabs stale.
            case 10001:
                switch (resultCode){
                    case 10001:
                        boolean isChanged = data.getBooleanExtra("favorite_is_changed", false);
                        if(isChanged){
                            updateFragment(viewPager.getCurrentItem());
                            updateFragments();
                        }
                        break;
                }
                break;
        }
    }

    private void updateFragment(int fragment) {
        // The in-range position goes to the inRangeFragment field; any other position is fetched
        // from the adapter and cast to ExhibitorListFragment.
        if (fragment != IN_RANGE) {
            ((ExhibitorListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(fragment)).update();
        } else {
            inRangeFragment.update();
        }
    }

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Position 0 shows the activity title and other positions show their tab label.
            setTitle(position == 0 ? title : pageTitles.get(position));
            if (isTagsAvailable) {
                // The subtitle appears only on the filter tab and is cleared on every other tab.
                setSubTitle(position == FILTERS ? filterFragment.getSubTitle() : null);
            }

            // A tab marked stale reloads lazily here, when it becomes selected. The flag is
            // cleared first, so it reloads only once.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
            // Switching tabs closes an open search. The collapse listener then clears the query on
            // the tab where the search started, not on the new tab.
            if (currentSearchVisibility == View.VISIBLE) {
                MenuItemCompat.collapseActionView(searchItem);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private void updateSearch(String query, int position) {
        // All three conditions must hold. For example, if search opened on favorites (1) and the
        // pager now shows tab 0, nothing happens. The in-range tab is skipped because it is not an
        // ExhibitorListFragment.
        if (currentSearchVisibility == View.VISIBLE && position == currentFragmentForSearch && position != IN_RANGE) {
            ((ExhibitorListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position)).updateSearch(query);
        }
    }

    private void setIsNeedUpdateFragments(boolean isNeedUpdate) {
        for (int i = 0; i < countOfFragments; i++) {
            isNeedUpdateFragments[i] = isNeedUpdate;
        }
    }

    /**
     * Example with tab 1 current: the flags become true, false, true, true; tab 1 reloads now and
     * the others reload when selected.
     */
    @Override
    public void updateFragments() {
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    // =============================================================================================
    // BEACONS
    // =============================================================================================

    private boolean argStartFromInRangeTab;
    private ExhibitorInRangeListFragment inRangeFragment;

    /**
     * The beacon lookup runs off the UI thread; onPostExecute runs on the UI thread, so it can
     * change the pager directly.
     */
    private void createInRange() {

        mSelectBeaconsForExhibitorsTask = new SelectBeaconsForExhibitorsTask(){
            @Override
            protected void onPostExecute(List<BeaconModel> beaconModels) {
                super.onPostExecute(beaconModels);

                // When no beacons are linked to exhibitors, no in-range tab is added and the
                // service is never bound.
                if (beaconModels != null && beaconModels.size() > 0){
                    inRangeFragment = new ExhibitorInRangeListFragment();

                    fragments.add(inRangeFragment);
                    pageTitles.add(getString(R.string.tab_in_range));
                    // A new adapter is set because the fragment list grew, and
                    // notifyDataSetChanged makes the strip draw the new tab.
                    viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles));
                    titles.notifyDataSetChanged();

                    Log.i(TAG, "Beacons to track selected - " + beaconModels.size() + ". Start binding service");
                    // bindService reports whether binding started; onDestroy relies on this flag
                    // to decide whether to unbind.
                    isBeaconServiceBound = bindService(new Intent(ExhibitorsActivity.this, BeaconObservingService.class),
                            mServiceConnection, BIND_AUTO_CREATE);

                    // IN_RANGE already equals the new tab's position: 3 with the filter tab, 2
                    // without it.
                    if (argStartFromInRangeTab) {
                        viewPager.setCurrentItem(IN_RANGE);
                    }
                }

                // Clearing the field tells onDestroy that the task has finished and that service
                // cleanup applies instead.
                mSelectBeaconsForExhibitorsTask = null;
            }
        };
        mSelectBeaconsForExhibitorsTask.execute();
    }

    private BeaconObservingService mBeaconService;
    // bindService was called for the beacon service
    private boolean isBeaconServiceBound = false;
    private SelectBeaconsForExhibitorsTask mSelectBeaconsForExhibitorsTask;

    /**
     * Switches to the in-range tab once, when the start flag is set and monitoring is on. It then
     * clears the flag, so later monitoring events do not move the user again.
     */
    private Runnable updateInRangeTabEnStateRunnable = new Runnable() {

        @Override
        public void run() {
            if (inRangeFragment == null) {
                return;
            }
            if (argStartFromInRangeTab && isBeaconMonitoringEnabled) {
                argStartFromInRangeTab = false;
                viewPager.setCurrentItem(IN_RANGE);
            }
        }
    };
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The LocalBinder cast assumes the service runs in this process.
            BeaconObservingService.LocalBinder binder = (BeaconObservingService.LocalBinder) service;
            mBeaconService = binder.getService();
            // The current monitoring state is read at connection time, so the tab switch can
            // happen before any monitoring callback arrives.
            isBeaconMonitoringEnabled = mBeaconService.isServiceMonitoringBeacons();
            updateInRangeTabEnStateRunnable.run();

            mBeaconService.addOnBeaconMonitorListener(mBeaconListener);
            Log.i(TAG, "ServiceConnection:: onServiceConnected()");

            // When this connection is established, we notify the children
            getHandler().postDelayed(notifyChildrenWithLastDiscoveredBeaconsRunnable, 500);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mBeaconService != null) {
                mBeaconService.removeOnBeaconMonitorListener(mBeaconListener);
                mBeaconService = null;
            }
            isBeaconMonitoringEnabled = false;
            updateInRangeTabEnStateRunnable.run();
            Log.i(TAG, "ServiceConnection:: onServiceDisconnected()");

            // When this connection is not established any more, we stop notifying the children
            getHandler().removeCallbacks(notifyChildrenWithLastDiscoveredBeaconsRunnable);
        }
    };

    private Runnable notifyChildrenWithLastDiscoveredBeaconsRunnable = new Runnable() {
        @Override
        public void run() {
            // If the service disconnected before the replay ran, nothing is sent.
            if (mBeaconService != null) {
                BeaconObservingService.DiscoveredBeaconsDataSet bDataSet
                        = mBeaconService.getBeaconsDataFromTheLastSample();
                // A null data set means there is no earlier sample, so children wait for live
                // discoveries.
                if (bDataSet == null) {
                    return;
                }
                // The last sample goes through the same listener path as a live discovery, so
                // children handle both the same way.
                mBeaconListener.onBeaconsDiscovered(bDataSet.allKnownBeaconFps,
                        bDataSet.knownBeaconSamples, bDataSet.unknownBeaconSamples);
            }
        }
    };

    private OnBeaconMonitorListener mBeaconListener = new OnBeaconMonitorListener() {

        @Override
        public void onStartMonitoring() {
            Log.i(TAG, "ServiceListener - onStartMonitoring()");
            isBeaconMonitoringEnabled = true;
            // runOnUiThread makes the pager change happen on the UI thread, whichever thread
            // delivers the event.
            runOnUiThread(updateInRangeTabEnStateRunnable);
        }

        @Override
        public void onStopMonitoring() {
            Log.i(TAG, "ServiceListener - onStopMonitoring()");
            isBeaconMonitoringEnabled = false;
            runOnUiThread(updateInRangeTabEnStateRunnable);
        }

        @Override
        public void onStartScanning(long time, int nthSample) {
        }

        @Override
        public void onStopScanning(long starTime, long endTime,
                                   int totalCountOfSamples) {
        }

        @Override
        public void onBeaconsDiscovered(List<KnownBeaconFingerprint> allKnownBeaconFps,
                                        SparseArray<GeneralBeaconSample> knownBeaconSamples,
                                        List<GeneralBeaconSample> unknownBeaconSamples) {
            Log.i(TAG, "Monitor listener - onBeaconsDiscovered(): nKnown="
                    + knownBeaconSamples.size() + ",  nUnknown="
                    + unknownBeaconSamples.size());

            // The lock is held while each child is called. Cleared references are skipped here and
            // pruned only by removeOnBeaconsDiscoveredListener.
            synchronized (mBeaconsListenersForChildren) {
                for (WeakReference<OnBeaconsDiscoveredListener> wrf
                        : mBeaconsListenersForChildren) {
                    if (wrf.get() != null) {
                        wrf.get().onBeaconsDiscovered(allKnownBeaconFps,
                                knownBeaconSamples, unknownBeaconSamples);
                    }
                }
            }
        }
    };

    /**
     * Loads every beacon-to-exhibitor relation and returns each distinct beacon once; an empty
     * result means no in-range tab.
     */
    private class SelectBeaconsForExhibitorsTask extends BaseAsyncTask<List<BeaconModel>> {
        @Override
        protected List<BeaconModel> doInBackground(Void... params) {
            List<BeaconModel> mExhibitorBeacons = new ArrayList<>();
            SQLiteDataHelper sqLiteHelper = getHelperInternal(ExhibitorsActivity.this);
            try {
                List<BeaconsExhibitors> beRelations = sqLiteHelper.getBeaconsExhibitorsRelationDao().queryForAll();

                // de-duplicate beacons by id
                Map<Integer, BeaconModel> map = new HashMap<>();
                for (BeaconsExhibitors be : beRelations){
                    // A later relation with the same beacon id replaces the earlier entry. For
                    // example, ids 5, 7, 5 give two beacons, in HashMap order rather than relation
                    // order.
                    map.put(be.getBeacon().getId(), be.getBeacon());
                }
                mExhibitorBeacons.addAll(map.values());

            } catch (Exception e) {
                // Beacons are added only after the loop finishes, so a failure during the query or
                // loop returns an empty list.
                e.printStackTrace();
            } finally {
                if (sqLiteHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
            return mExhibitorBeacons;
        }
    }

    /**
     * Written by the service connection and the monitor callbacks, and read by
     * updateInRangeTabEnStateRunnable.
     */
    private boolean isBeaconMonitoringEnabled = false;

    /**
     * Duplicates are detected by identity (==), so registering the same listener twice keeps one
     * entry. Cleared references are not pruned here.
     */
    public void addOnBeaconsDiscoveredListener(OnBeaconsDiscoveredListener listener) {
        synchronized (mBeaconsListenersForChildren) {
            boolean alreadyHasThisListener = false;
            for (WeakReference<OnBeaconsDiscoveredListener> wrf : mBeaconsListenersForChildren) {
                if (wrf.get() != null && wrf.get() == listener) {
                    alreadyHasThisListener = true;
                    break;
                }
            }
            if (!alreadyHasThisListener) {
                mBeaconsListenersForChildren.add(new WeakReference<>(listener));
            }
        }
    }

    /**
     * Removes the given listener, compared by identity, and prunes all cleared references in the
     * same pass.
     */
    public void removeOnBeaconsDiscoveredListener(OnBeaconsDiscoveredListener listener) {
        synchronized (mBeaconsListenersForChildren) {
            List<WeakReference<OnBeaconsDiscoveredListener>> toRemove
                    = new ArrayList<WeakReference<OnBeaconsDiscoveredListener>>();
            for (WeakReference<OnBeaconsDiscoveredListener> wrf
                    : mBeaconsListenersForChildren) {
                // drop cleared references as well as the given listener
                if (wrf.get() == null || wrf.get() == listener) {
                    toRemove.add(wrf);
                }
            }
            mBeaconsListenersForChildren.removeAll(toRemove);
        }
    }

    /**
     * Fixed answers to BaseActivity hooks: this is not a details screen, the action bar stays
     * visible, there is no top image height for action-bar animation, and the content is the pager
     * layout.
     */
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
        return R.layout.view_pager_activity;
    }


}
