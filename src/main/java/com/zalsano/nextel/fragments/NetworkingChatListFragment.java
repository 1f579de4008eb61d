package com.zalsano.nextel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.NetworkingChatActivity;
import com.zalsano.nextel.adapters.NetworkingChatListAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.MMChatModel;
import com.zalsano.nextel.models.mainmodels.MMUserModel;
import com.zalsano.nextel.tasks.FetchNetworkingMessagesTask;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.j256.ormlite.dao.GenericRawResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists chat partners, users with unread messages first. While shown, it refetches messages every
 * 8 seconds.
 */
public class NetworkingChatListFragment extends BaseFragment {

    private NetworkingChatListAdapter mAdapter;
    private ListView mList;

    private Handler mHandler;
    private final int mInterval = 8 * 1000; // 8 seconds
    private Runnable mStatusChecker;

    public NetworkingChatListFragment() {
        // A fetch starts only while attached, and the list refreshes only if still visible. The
        // runnable reposts itself on every run, so polling continues until stopRepeatingTask
        // removes it.
        mStatusChecker = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    new FetchNetworkingMessagesTask(getActivity(), false) {

                        @Override
                        protected void onPostExecute(Boolean trimmed) {
                            super.onPostExecute(trimmed);

                            if (isVisible()) {
                                updateUserList();
                            }
                        }
                    }.execute();
                }

                // Needs mHandler, which is created in onCreate.
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        };

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Handler is tied to the thread that creates it, so polling runs on that thread.
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.networking_users, container, false);

        mList = (ListView) view.findViewById(R.id.list_view);
        mList.setEmptyView(view.findViewById(R.id.empty_view));
        mList.setOnItemClickListener(onItemClickListener);
        // Hidden until ListView updates the empty view's visibility from adapter data.
        view.findViewById(R.id.empty_view).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            final ConfigModel config = dbHelper.getConfigDAO().queryForId(0);
            final String currentUserId = NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO());
            final boolean isInvitationsEnabled = config.isNetworkingInvitationsEnabled();

            mAdapter = new NetworkingChatListAdapter(getActivity(), new ArrayList<MMUserModel>(),
                    currentUserId, isInvitationsEnabled, config.isScoreEnabled());
            mList.setAdapter(mAdapter);

            // load user list
            updateUserList();

        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);

        // Polling runs only while the fragment is not hidden. Nothing here starts it on first
        // display.
        if (hidden) {
            stopRepeatingTask();
        } else {
            startRepeatingTask();
        }
    }

    public void updateUserList() {
        // The whole list is replaced on every refresh.
        mAdapter.clear();
        mAdapter.addAll(getUsers());
        mAdapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            final Intent intent = new Intent(getActivity(), NetworkingChatActivity.class);
            // Uses the adapter item's id, not the row id.
            intent.putExtra("user_id", mAdapter.getItem(position).getId());
            intent.putExtra("title", getActivity().getIntent().getStringExtra("title"));
            startActivity(intent);
        }
    };

    private List<MMUserModel> getUsers() {
        final SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // Stays null if the current user can't be resolved
            List<MMUserModel> usersSorted = null;

            try {
                final int currentUserId =
                        Integer.valueOf(NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO()));
                final Set<Integer> chatUsers = new HashSet<>();

                // User ID -> number of unread messages
                final Map<Integer, Integer> usersWithUnread = new HashMap<>();

                usersSorted = new ArrayList<>();

                final List<MMUserModel> usersWithUnreadChat = new ArrayList<>();
                final List<MMUserModel> usersWithoutChat = new ArrayList<>();

                // Every message sent or received by the current user, oldest first.
                final List<MMChatModel> userMessages = dbHelper.getMessageChatDAO().queryBuilder()
                        .orderBy("created", true)
                        .where()
                        .eq("author_id", currentUserId).or()
                        .eq("recipient_id", currentUserId)
                        .query();

                // Gather all known chat users and get list of unreaded messages from them
                for (final MMChatModel message : userMessages) {
                    final int otherUserId;
                    // The other user is whichever side is not the current user.
                    if (message.getAuthorId() == currentUserId) {
                        otherUserId = message.getRecipientId();
                    } else {
                        otherUserId = message.getAuthorId();
                    }
                    chatUsers.add(otherUserId);

                    // Unread messages are counted in both directions, e.g. three unread with user
                    // 7 gives {7: 3}.
                    if (!message.isAlreadyRead()) {
                        if (!usersWithUnread.containsKey(otherUserId)) {
                            usersWithUnread.put(otherUserId, 1);
                        } else {
                            usersWithUnread.put(otherUserId, usersWithUnread.get(otherUserId) + 1);
                        }
                    }
                }

                // With chat users {4, 9} and current user 2 this yields "`_id` IN (4, 9) AND _id
                // != '2' AND (UR.this_user = '2' OR UR.this_user IS NULL)". Ratings by other users
                // are excluded, and users with no rating row are kept. With no chat users the list
                // is empty, and SQLite's IN () matches nothing.
                final String where = String.format(
                        "`%s` IN (%s) AND %s != '%s' AND (UR.%s = '%s' OR UR.%s IS NULL)",
                        "_id",
                        TextUtils.join(", ", chatUsers),
                        "_id",
                        currentUserId,
                        "this_user",
                        currentUserId,
                        "this_user"
                );

                // Newest message involving that user first, with any partner; ties fall back to
                // name order.
                final String orderBy = String.format(
                        "(select MAX(%s) from %s where %s = L.%s or %s = L.%s) desc, %s",
                        "created", "MMChatModel",
                        "author_id", "_id",
                        "recipient_id", "_id",
                        MMUserModel.ORDER_BY_CURRENT_NAME);

                // Column order is fixed: 0 id, 1 full_name, 2 first_name, 3 last_name, 4
                // name_insertion, 5 company, 6 position, 7 image, 8 rating.
                final String sql = String.format(
                        "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s as L" +
                                " LEFT JOIN %s as UR on L.%s = UR.%s WHERE %s ORDER BY %s",
                        "_id",
                        "full_name",
                        "first_name",
                        "last_name",
                        "name_insertion",
                        "company",
                        "position",
                        "image",
                        "rating",
                        "MMUsers",
                        "MMUserRatings",
                        "_id", "other_user",
                        where, orderBy);

                // Align with column indexes in SQL query
                final GenericRawResults<String[]> readMessages = dbHelper.getMMUserDAO().queryRaw(sql);
                for (final String[] message : readMessages) {
                    final MMUserModel user = new MMUserModel();
                    user.setId(Integer.valueOf(message[0]));

                    final int unreadMessagesCount = usersWithUnread.containsKey(user.getId()) ?
                            usersWithUnread.get(user.getId()) : 0;

                    // With a last name, the display is "last, insertion first", e.g. "Smith",
                    // "de", "Ann" gives "Smith, de Ann". Without one, full_name is used.
                    if (TextUtils.isEmpty(message[3])) {
                        user.setFullName(message[1]);
                    } else {
                        final StringBuilder fullName = new StringBuilder();
                        fullName.append(message[3]);
                        if (!TextUtils.isEmpty(message[4]) || !TextUtils.isEmpty(message[2])) {
                            fullName.append(", ");
                        }
                        if (!TextUtils.isEmpty(message[4])) {
                            fullName.append(message[4]).append(' ');
                        }
                        fullName.append(message[2]);
                        user.setFullName(fullName.toString());
                    }

                    user.setCompany(message[5]);
                    user.setPosition(message[6]);
                    user.setImage(Integer.valueOf(message[7]));
                    user.setChatCount(unreadMessagesCount);
                    // The LEFT JOIN gives a null rating when the user has none, so the score
                    // defaults to 0.
                    user.setScore(message[8] != null ? Integer.valueOf(message[8]) : 0);

                    // Unread conversations go first. Each group keeps the SQL order.
                    if (unreadMessagesCount != 0) {
                        usersWithUnreadChat.add(user);
                    } else {
                        usersWithoutChat.add(user);
                    }
                }

                usersSorted.addAll(usersWithUnreadChat);
                usersSorted.addAll(usersWithoutChat);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return usersSorted;
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    void startRepeatingTask() {
        // Runs once now, then keeps rescheduling itself. Calling this again without
        // stopRepeatingTask starts a second polling chain.
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        // Does nothing before onCreate has created the handler.
        if (mHandler != null) {
            mHandler.removeCallbacks(mStatusChecker);
        }
    }
}
