/*
 * Hosts one FAQ list fragment in full mode inside a ViewPager with its title strip hidden. The
 * action-bar title comes from the "title" extra, or from LFUtils.getTitle(36, helper) when that
 * extra is empty. The activity implements the update listeners of both FAQ list adapters and
 * forwards updateFragments and updateCurrentScrollPosition to that fragment. Before the default
 * back handling, it tells the database helper to close all sections.
 */
package com.zalsano.nextel.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.FaqExpandableListAdapter;
import com.zalsano.nextel.adapters.FaqListAdapter;
import com.zalsano.nextel.adapters.FragmentPageAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.BaseFragment;
import com.zalsano.nextel.fragments.FaqListFragment;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.ViewUtils;

import java.util.ArrayList;

public class FaqActivity extends BaseActivity implements FaqExpandableListAdapter.UpdateFragmentListener, FaqListAdapter.UpdateFragmentListener {

  private FaqListFragment fullFragment;
  private ArrayList<BaseFragment> fragments;
  private FragmentPageAdapter fragmentAdapter;
  private ViewPager viewPager;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Capacity 1 because the pager holds exactly one page.
    fragments = new ArrayList<>(1);

    //Setting title taken from lookNfeel to action bar
    String title = getIntent().getStringExtra("title");
    SQLiteDataHelper helper = getHelperInternal(this);
    try {
      if (TextUtils.isEmpty(title)) {
        title = LFUtils.getTitle(36, helper);
      }
      setTitle(title);
    } finally {
      if (helper != null) {
        releaseHelperInternal();
      }
    }

    // Installs the keyboard hider on the root content view, so it covers the whole screen.
    ViewUtils.setUpKeyBoardHider(findViewById(android.R.id.content), this);
    fullFragment = new FaqListFragment().setMode(FaqListFragment.Mode.FULL);
    fragments.add(fullFragment);
    viewPager = (ViewPager) findViewById(R.id.pager);
    // The null third argument passes no page titles; the title strip is hidden just below.
    fragmentAdapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments, null);
    viewPager.setAdapter(fragmentAdapter);
    findViewById(R.id.titles).setVisibility(View.GONE);
  }

  @Override
  public void onBackPressed() {
    // Calls helper.closeAllSections before leaving, and releases the helper in finally even if
    // that call throws.
    SQLiteDataHelper helper = getHelperInternal(this);
    try {
      helper.closeAllSections();
    } finally {
      if (helper != null) {
        releaseHelperInternal();
      }
    }
    super.onBackPressed();
  }


  @Override
  public int getContentViewId() {
    return R.layout.view_pager_activity;
  }

  @Override
  public void updateFragments() {
    // Both adapters' update callbacks end here and refresh the single fragment.
    fullFragment.update();
  }
  @Override
  public void updateCurrentScrollPosition(){
    fullFragment.updateCurrentScrollPosition();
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
