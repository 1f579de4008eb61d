/*
 * Shows the users matched with one given user. It starts a background fetch for that user and then
 * fills a list from a database cursor, or shows a "no matches" view. The user id comes from the
 * fragment arguments, or from saved state after a restart. Loading may only start between
 * onActivityCreated and onDestroyView, which is guarded by readyForDataLoading, and at most one
 * fetch task runs at a time. The list's cursor is kept so it can be closed when it is replaced or
 * when the view is torn down. Tapping a row opens that user's profile, and the chat control in a
 * row opens a chat with that user.
 */
package com.zalsano.nextel.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.NetworkingChatActivity;
import com.zalsano.nextel.activities.NetworkingProfileActivity;
import com.zalsano.nextel.adapters.NetworkingUsersCursorAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.tasks.FetchMMUserMatchesTask;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class MatchedUsersListFragment extends BaseFragment {

    private static final String ARG_USER_ID = "user_id";
    private int argUserId;

    private View vContent;
    private ListView vListUsers;
    private View vUpdateProgress;
    private View vNoMatches;

    private FetchMMUserMatchesTask mSelectDataTask;
    private boolean readyForDataLoading = false;
    private Cursor mMatchesCursor;

    /**
     * Stores the id in the arguments bundle, which survives re-creation of the fragment; onCreate
     * reads it back from there.
     */
    public static MatchedUsersListFragment newInstance(final int currentUserId) {
        final MatchedUsersListFragment f = new MatchedUsersListFragment();

        final Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, currentUserId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start reads the id from the arguments; a restore reads the copy that
        // onSaveInstanceState wrote under the same key.
        if (savedInstanceState == null) {
            argUserId = getArguments().getInt(ARG_USER_ID);
        } else {
            argUserId = savedInstanceState.getInt(ARG_USER_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The inflated view is kept across view re-creation, so the list and the state views are
        // set up only the first time.
        if (vContent == null) {
            vContent = inflater.inflate(R.layout.fragment_matched_users, container, false);

            vUpdateProgress = vContent.findViewById(R.id.progress);
            vNoMatches = vContent.findViewById(R.id.no_data);
            vListUsers = (ListView) vContent.findViewById(R.id.list);
            // Until a fetch finishes, the "no matches" view is the visible default.
            vListUsers.setVisibility(View.GONE);
            vNoMatches.setVisibility(View.VISIBLE);
            vUpdateProgress.setVisibility(View.GONE);

        } else {
            // Before the kept view is returned again it is removed from the container, because a
            // view that still has a parent cannot be added again.
            container.removeView(vContent);
        }

        return vContent;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putInt(ARG_USER_ID, argUserId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void update() {
        // Does nothing while a fetch is running or before the activity is created; see
        // setDataAsync.
        setDataAsync(argUserId);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The flag is set before the first load so setDataAsync will run; the views already exist
        // from onCreateView at this point.
        readyForDataLoading = true;
        setDataAsync(argUserId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The flag is cleared first, so no new fetch can start against views that are going away.
        readyForDataLoading = false;

        if (mSelectDataTask != null) {
            // Cancelling leads to onCancelled, which clears the field as well.
            mSelectDataTask.cancel(true);
            mSelectDataTask = null;
        }

        if (mMatchesCursor != null) {
            // The adapter is detached before its cursor is closed, so the list never reads from a
            // closed cursor.
            vListUsers.setAdapter(null);
            mMatchesCursor.close();
            mMatchesCursor = null;
        }
    }

    private void setDataAsync(final int userId) {
        // A call while a task is still running is dropped rather than queued, so a refresh asked
        // for during a fetch is lost.
        if (mSelectDataTask == null && readyForDataLoading) {
            vUpdateProgress.setVisibility(View.VISIBLE);

            mSelectDataTask = new FetchMMUserMatchesTask(getActivity(), null) {

                @Override
                protected void onPostExecute(List<Integer> result) {
                    // The field is cleared first, so that a later update can start a new fetch.
                    mSelectDataTask = null;

                    // The result is only used for its size; any non-empty list triggers a fresh
                    // database query for the matches.
                    if (result.size() > 0) {
                        populateMatches();
                    } else {
                        showNoMatches();
                    }
                }

                @Override
                protected void onCancelled() {
                    mSelectDataTask = null;
                    showNoMatches();
                }
            };

            mSelectDataTask.safeExecute(userId);
        }
    }

    private void showNoMatches() {
        vUpdateProgress.setVisibility(View.GONE);
        vNoMatches.setVisibility(View.VISIBLE);
        vListUsers.setVisibility(View.GONE);
    }

    private void populateMatches() {
        vUpdateProgress.setVisibility(View.GONE);
        vNoMatches.setVisibility(View.GONE);
        vListUsers.setVisibility(View.VISIBLE);

        // The helper is taken from OpenHelperManager directly here, not through the base class,
        // and is released in finally.
        final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            // Find matched users

            final ConfigModel config = dbHelper.getConfigDAO().queryForId(0);
            final Cursor cursor = dbHelper.getPreparedQueries()
                    .selectMatchedUsers(argUserId, NetworkingUsersCursorAdapter.COLUMNS);

            final NetworkingUsersCursorAdapter mAdapter =
                    new NetworkingUsersCursorAdapter(getActivity(), cursor, argUserId, mChatClickListener,
                            config.isNetworkingInvitationsEnabled(), config.isScoreEnabled());

            vListUsers.setAdapter(mAdapter);
            vListUsers.setOnItemClickListener(onItemClickListener);

            // Any cursor from an earlier load is closed only after the new adapter has replaced
            // it, and the new cursor is kept for onDestroyView.
            if (mMatchesCursor != null) {
                mMatchesCursor.close();
            }
            mMatchesCursor = cursor;

        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private View.OnClickListener mChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(getActivity(), NetworkingChatActivity.class);
            // The row view must carry the target user's id as an Integer tag, set by the adapter.
            intent.putExtra("user_id", (Integer) v.getTag());
            intent.putExtra("title", getActivity().getIntent().getStringExtra("title"));
            startActivity(intent);
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            final Intent i = new Intent(getActivity(), NetworkingProfileActivity.class);
            // -1 for both message fields means the profile is opened from the list and not from a
            // message.
            i.putExtra("message_id", -1);
            i.putExtra("message_type", -1);
            // The row id from the cursor is used as the user id.
            i.putExtra("user_id", (int) id);
            i.putExtra("title", getActivity().getIntent().getStringExtra("title"));
            startActivity(i);
        }
    };
}
