/*
 * Shows one tab holding a facilities list fragment in full mode, with an action-bar search that
 * filters that fragment. The tab title comes from the "title" intent extra, or from
 * LFUtils.getTitle(29, helper) when the extra is empty. Query text reaches the fragment through
 * updateSearch, and only while a layout listener has recorded the search edit frame as visible
 * (0). Until onCreateOptionsMenu has installed that listener, currentSearchVisibility stays -1, so
 * search updates are dropped. Collapsing the search item sends null to the fragment, and the same
 * listener hides the progress bar when the frame stops being visible.
 */
package com.zalsano.nextel.activities;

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
import com.zalsano.nextel.fragments.FacilitiesListFragment;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.SearchViewStyle;

public class FacilitiesActivity extends TabActivity {

  private MenuItem searchItem;
  private View searchEditFrame;
  //visibility of the search edit frame, 0 (View.VISIBLE) when search is shown, -1 before the first layout.
  private int currentSearchVisibility = -1;
  /**
   * Returning false from onQueryTextSubmit lets the SearchView run its default submit action.
   * Filtering happens only on text changes.
   */
  private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {

    @Override
    public boolean onQueryTextSubmit(String query) {
      return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
      // Non-empty text passes this check even while the frame is hidden, but updateSearch checks
      // visibility again, so that text is still dropped unless the visibility is 0.
      if (currentSearchVisibility == 0 || !TextUtils.isEmpty(newText)) {
        updateSearch(newText);
      }
      return true;
    }
  };
  /**
   * The only fragment in the tab, and the only target of search updates.
   */
  private FacilitiesListFragment fullFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FragmentTab fragmentTab;

    fragmentTab = new FragmentTab();

    String title = getIntent().getStringExtra("title");
    // The helper is released in finally, so an exception while reading the title still releases
    // it; a null helper is never released.
    SQLiteDataHelper helper = getHelperInternal(this);
    try {
      if (TextUtils.isEmpty(title)) {
        title = LFUtils.getTitle(29, helper);
      }
      fragmentTab.setTabTitle(title);
    } finally {
      if (helper != null) {
        releaseHelperInternal();
      }
    }

    // setMode returns the fragment itself, which lets creation and mode setting be chained.
    fullFragment = new FacilitiesListFragment().setMode(FacilitiesListFragment.Mode.FULL);

    fragmentTab.setFragment(fullFragment);
    fragmentTab.setTabIndicator(createTabIndicator(R.drawable.tab_byname_selector, R.string.tab_byname));
    addTab(fragmentTab);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.search, menu);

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

    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        // Null reaches the fragment only if currentSearchVisibility still reads 0 at collapse
        // time, because the layout listener may not have run yet.
        updateSearch(null);
        return true;
      }
    });

    searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
    searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      // Starts at -1 so that the first layout pass always counts as a change.
      int oldVisibility = -1;

      @Override
      public void onGlobalLayout() {
        currentSearchVisibility = searchEditFrame.getVisibility();

        // Acts only on real transitions. For example, VISIBLE (0) to GONE (8) hides the progress
        // bar once, and later layouts with 8 do nothing.
        if (currentSearchVisibility != oldVisibility) {
          oldVisibility = currentSearchVisibility;
          // The progress bar is hidden only when the search frame closes.
          if (currentSearchVisibility != View.VISIBLE) {
            updateProgressBarVisibility(false);
          }
        }
      }
    });

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Single gate for every search update, so text typed while the frame is not visible never
   * filters the list.
   */
  private void updateSearch(String newText) {
    if (currentSearchVisibility == 0) {
      fullFragment.updateSearch(newText);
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
}
