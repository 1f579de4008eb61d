/*
 * Hosts the networking message lists as tabbed pages in a ViewPager and offers a button to write a
 * new message. The pages are built in onActivityCreated: All, Favorite, My only when a local user
 * exists, and Search. Selecting a tab makes that page reload its list. The new-message button
 * first checks for a local user; if there is none it runs a login flow, either a login activity or
 * an external login dialog depending on the config, before the composer opens.
 */
package com.zalsano.nextel.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.astuetz.PagerSlidingTabStrip;
import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.NetworkingLoginActivity;
import com.zalsano.nextel.activities.NetworkingNewMessageActivity;
import com.zalsano.nextel.adapters.NetworkingMessagesPagesAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

public class NetworkingMessagesFragment extends BaseFragment {

    private PagerSlidingTabStrip mTitles;
    private ViewPager mPages;
    private Button mNewMessage;

    /**
     * Parallel lists filled in onActivityCreated: the fragment at index i is titled by the string
     * at index i.
     */
    private List<BaseFragment> mPageFragments;
    private List<String> mPageTitles;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.networking_messages, container, false);

        mPages = (ViewPager) content.findViewById(R.id.networking_messages_pages);
        mTitles = (PagerSlidingTabStrip) content.findViewById(R.id.networking_messages_titles);
        // Reloads the newly selected page's list on every page change; the cast holds because
        // every page built in onActivityCreated is a NetworkingListFragment.
        mTitles.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                ((NetworkingListFragment) mPageFragments.get(position)).update();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mNewMessage = (Button) content.findViewById(R.id.networking_messages_new);
        mNewMessage.setTextColor(getResources().getColor(R.color.black));
        mNewMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDataHelper dbHelper = getHelperInternal();

                try {
                    // A "-1" id means no local user, so a login has to come before composing.
                    String userID = NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO());
                    if ("-1".equals(userID)) {
                        // Uses the first config row. With no external login URL the login activity
                        // opens; otherwise the external login dialog is shown.
                        ConfigModel config = dbHelper.getConfigDAO().queryForAll().get(0);
                        if (TextUtils.isEmpty(config.getExternalLoginUrl())) {
                            getActivity().startActivity(new Intent(getActivity(), NetworkingLoginActivity.class).putExtra("title", getActivity().getIntent().getStringExtra("title")));
                        } else {
                            ExternalLoginDialogFragment fragment = ExternalLoginDialogFragment.newInstance(true);
                            fragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                                @Override
                                public void onSuccess(int userId) {
                                    // On external login success, sets the externallyLoggedIn2
                                    // preference and opens the composer; a cancel leaves the user
                                    // where they were.
                                    getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("externallyLoggedIn2", true).commit();
                                    startNewMessageActivity();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            fragment.show(getActivity().getSupportFragmentManager(), "LOGIN_DIALOG");
                        }
                    }
                    else
                    {
                        startNewMessageActivity();
                    }
                } finally {
                    if (dbHelper != null) {
                        releaseHelperInternal();
                    }
                }
            }
        });

        return content;
    }

    /**
     * Forwards the host activity's title extra to the composer.
     */
    private void startNewMessageActivity() {
        getActivity().startActivity(new Intent(getActivity(), NetworkingNewMessageActivity.class).putExtra("title", getActivity().getIntent().getStringExtra("title")));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTitles.setBackgroundColor(getResources().getColor(R.color.tab_background));
        mTitles.setDividerColor(getResources().getColor(R.color.tab_divider));
        mTitles.setTextColor(getResources().getColor(R.color.tab_text));
        mTitles.setIndicatorColor(getResources().getColor(R.color.tab_indicator));

        String userID;
        // Resolves the local user once to decide whether the My tab exists.
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            userID = NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO());
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        // With a local user there are four pages and Search sits at index 3; without one there are
        // three pages and Search sits at index 2.
        boolean hasMyMessages = !"-1".equals(userID);

        mPageFragments = new ArrayList<BaseFragment>();
        mPageTitles = new ArrayList<String>();

        mPageFragments.add(NetworkingListFragment.newInstance(NetworkingListFragment.NetworkingListType.ALL));
        mPageTitles.add(getString(R.string.networking_messages_all));

        mPageFragments.add(NetworkingListFragment.newInstance(NetworkingListFragment.NetworkingListType.FAVORITE));
        mPageTitles.add(getString(R.string.networking_messages_favorite));

        if (hasMyMessages) {
            mPageFragments.add(NetworkingListFragment.newInstance(NetworkingListFragment.NetworkingListType.MY));
            mPageTitles.add(getString(R.string.networking_messages_my));
        }

        mPageFragments.add(NetworkingListFragment.newInstance(NetworkingListFragment.NetworkingListType.SEARCH));
        mPageTitles.add(getString(R.string.networking_messages_search));

        // The child fragment manager is used because the pages are nested inside this fragment.
        NetworkingMessagesPagesAdapter adapter = new NetworkingMessagesPagesAdapter(getChildFragmentManager(), mPageFragments, mPageTitles);
        mPages.setAdapter(adapter);

        // Bound after the adapter is set, so the tab strip reads the page titles from it.
        mTitles.setViewPager(mPages);

    }
}
