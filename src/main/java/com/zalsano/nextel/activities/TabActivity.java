package com.zalsano.nextel.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.nextel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen with a row of tab indicators under a fragment container. Every tab's fragment is added
 * to the container when the tab is added and stays there hidden, so switching tabs only hides and
 * shows fragments and each fragment gets onHiddenChanged. The first tab added is selected at once.
 * Subclasses do not give a layout; this class supplies it.
 */
public abstract class TabActivity extends BaseActivity {

	private LinearLayout tabsContainer;
	private List<FragmentTab> tabs = new ArrayList<FragmentTab>();
	private FragmentTab currentTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabsContainer = (LinearLayout) findViewById(R.id.tab_activity_tabs);
	}

	@Override
	public int getContentViewId() {
		return R.layout.tab_activity;
	}

	/**
	 * Adds the tab's indicator to the tab row and its fragment, hidden, to the container. The
	 * first tab added is selected as if its indicator was clicked.
	 */
	public void addTab(final FragmentTab tab) {
		tabs.add(tab);

		tabsContainer.addView(tab.indicator, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.MATCH_PARENT, 1));
		tab.indicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(tab);
			}
		});

		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, tab.fragment)
				.hide(tab.fragment)
				.commit();

		if (tabs.size() == 1) {
			selectTab(tab);
		}
	}

	/**
	 * The listener is asked first, also when the tab is already the current one. A listener
	 * returning true keeps the current tab.
	 */
	private void selectTab(FragmentTab tab) {
		if (tab.listener != null && tab.listener.onTabSelected()) {
			return;
		}

		if (currentTab != tab) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (currentTab != null) {
				transaction.hide(currentTab.fragment);
				currentTab.indicator.setSelected(false);
			}
			transaction.show(tab.fragment).commit();
			currentTab = tab;
		}
		tab.indicator.setSelected(true);
		setTitle(tab.title);
	}

	public View createTabIndicator(int drawableRes, int stringRes) {
		return createTabIndicator(drawableRes, getString(stringRes));
	}

	public View createTabIndicator(int drawableRes, String title) {
		View indicator = LayoutInflater.from(this).inflate(R.layout.tab_activity_indicator, tabsContainer, false);
		((ImageView) indicator.findViewById(R.id.tab_activity_indicator_icon)).setImageResource(drawableRes);
		((TextView) indicator.findViewById(R.id.tab_activity_indicator_title)).setText(title);
		return indicator;
	}

	public void hideTabs() {
		tabsContainer.setVisibility(View.GONE);
	}

	public void showTabs() {
		tabsContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * One tab: the title shown in the action bar while it is selected, its fragment, its indicator
	 * view and an optional listener asked before it is selected.
	 */
	public static class FragmentTab {
		private String title;
		private Fragment fragment;
		private View indicator;
		private OnTabSelectedListener listener;

		public void setTabTitle(String title) {
			this.title = title;
		}

		public void setFragment(Fragment fragment) {
			this.fragment = fragment;
		}

		public void setTabIndicator(View indicator) {
			this.indicator = indicator;
		}

		public void setOnSelectTabListener(OnTabSelectedListener listener) {
			this.listener = listener;
		}

		public View getIndicator() {
			return indicator;
		}
	}

	public interface OnTabSelectedListener {
		/**
		 * @return true to stay on the current tab
		 */
		boolean onTabSelected();
	}
}
