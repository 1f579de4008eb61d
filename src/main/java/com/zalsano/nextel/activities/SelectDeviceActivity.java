/*
 * Hosts a ManualsListFragment for picking a device in one of two modes set by the launching
 * intent: a plain list (the fragment's NOT_FAVORITES mode) or a serial-number search driven by the
 * action bar SearchView. onCreate reads the mode, the target action type and the go-to-module
 * flag, resolves a title, records the current favorites count and installs the fragment. The
 * options menu then wires the SearchView so query changes reach the fragment through updateSearch.
 * A layout listener copies the search field's visibility into currentSearchVisibility, which gates
 * every search update and finishes the screen when the field is gone. When a started screen
 * returns with a changed favorites count, this screen backs out.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.ManualsListFragment;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.SearchViewStyle;

public class SelectDeviceActivity extends BaseActivity {

    /**
     * Values for ARG_MODE. onCreate picks the fragment mode from them, and onCreateOptionsMenu
     * shows and expands the search item only for the serial-number one.
     */
    public static final int MODE_SELECT_FROM_LIST = 5323;
    public static final int MODE_SEARCH_BY_SERIAL_NUMBER = 5324;

    public static final String ARG_MODE = "mode";

    private MenuItem searchItem;
    /**
     * Last seen visibility of the SearchView's edit frame, written by the layout listener. It is
     * -1 until the first layout pass, and while it isn't View.VISIBLE no query reaches the
     * fragment.
     */
    private int currentSearchVisibility = -1;
    private View searchEditFrame;

    private ManualsListFragment fragment;
    private int mode;
    private int targetActionType;
    private String title;
    /**
     * Favorites count read once in onCreate and never refreshed; onActivityResult compares the
     * live count against it to tell whether a started screen changed favorites.
     */
    private int oldCountOfFavoriteDevices;
    private boolean goToModuleAfterAddingToFavorites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getIntExtra(ARG_MODE, -1);
        targetActionType = getIntent().getIntExtra(SelectDevicePreviewActivity.ARG_TARGET_ACTION_TYPE, -1);
        goToModuleAfterAddingToFavorites = getIntent().getBooleanExtra(SelectDevicePreviewActivity.ARG_GO_TO_MODULE_AFTER_ADDING_TO_FAVORITES, false);

        String tempTitle = getIntent().getStringExtra("title");

        // The helper is released in the finally block, so it is given back even if the title
        // lookup or the count query throws.
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // An absent or empty title extra falls back to a title derived from the target action
            // type through the database helper.
            title = TextUtils.isEmpty(tempTitle) ? LFUtils.getTitle(targetActionType, helper) : tempTitle;
            oldCountOfFavoriteDevices = helper.getPreparedQueries().getFavoritesDevices();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        setTitle(title);

        switch (mode) {
            case MODE_SELECT_FROM_LIST:
                fragment = new ManualsListFragment().setMode(ManualsListFragment.Mode.NOT_FAVORITES, targetActionType, goToModuleAfterAddingToFavorites);
                break;
            case MODE_SEARCH_BY_SERIAL_NUMBER:
                fragment = new ManualsListFragment().setMode(ManualsListFragment.Mode.SEARCH, targetActionType, goToModuleAfterAddingToFavorites);
                break;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the list each time the screen comes back to the front, for example after a
        // started screen returns.
        if (fragment != null) {
            fragment.update();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_divece_activity, menu);

        searchItem = menu.findItem(R.id.action_search);
        // Only the serial-number mode shows the search action, but the styling and listeners below
        // are attached in both modes.
        searchItem.setVisible(mode == MODE_SEARCH_BY_SERIAL_NUMBER);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        SearchViewStyle
                .on(searchView)
                .setCursorColor(Color.WHITE)
                .setTextColor(Color.WHITE)
                .setHintTextColor(getResources().getColor(R.color.white))
                .setCloseBtnImageResource(R.drawable.ic_cancel_white)
                .setSearchHintDrawable(R.drawable.ic_search_white);
        searchView.setOnQueryTextListener(onQueryTextListener);
        searchView.setQueryHint(getString(R.string.search_by_serial_number));

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears the search with null, and the fragment gets that null only if
                // the edit frame is still VISIBLE at that moment.
                updateSearch(null);
                return true; // Return true to collapse action view
            }
        });

        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int oldVisibility = -1;

            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass, which keeps the visibility current for
                // onQueryTextChange and updateSearch.
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                }
                // Closing the search field leaves the screen
                if (currentSearchVisibility == View.GONE) {
                    finish();
                }
            }
        });
        // Expanding here opens the serial-number field as soon as the menu is built, without a tap
        // on the search icon.
        if (mode == MODE_SEARCH_BY_SERIAL_NUMBER) {
            MenuItemCompat.expandActionView(searchItem);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Returning false leaves submit handling to the SearchView; results follow typing
            // through onQueryTextChange instead.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Changes pass this check while the field is shown or the text is non-empty, but
            // updateSearch still drops them unless the frame is VISIBLE.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText)) {
                updateSearch(newText);
            }
            return true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // A count different from the one read in onCreate makes this screen back out.
            // SelectDevicePreviewActivity runs the same check when it regains control, so a change
            // made here unwinds both screens.
            if (oldCountOfFavoriteDevices != helper.getPreparedQueries().getFavoritesDevices()) {
                onBackPressed();
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    private void updateSearch(String newText) {
        if (currentSearchVisibility == View.VISIBLE) {
            fragment.updateSearch(newText);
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
        return R.layout.frame_container_layout;
    }
}
