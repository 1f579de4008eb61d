/*
 * Shows one kind of networking message list (all, favorite, own or search) by merging rows from
 * the messages_mb and messages_other tables into a single cursor for the list adapter. The list
 * kind is fixed at creation through the arguments bundle. update swaps in a fresh cursor and runs
 * on resume, on each search edit, after a pull-to-refresh fetch and after each favorite toggle.
 * Row clicks and favorite toggles look the id up in the mb table first and then in the other
 * table. The search kind shows the search field and no empty view, and lists nothing while the
 * field is blank.
 */
package com.zalsano.nextel.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.NetworkingMessageDetails;
import com.zalsano.nextel.adapters.NetworkingListAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.MMBasemodel;
import com.zalsano.nextel.models.mainmodels.MMOtherModel;
import com.zalsano.nextel.models.mainmodels.MMmodel;
import com.zalsano.nextel.notifications.FavoritesSendService;
import com.zalsano.nextel.tasks.FetchNetworkingMessagesTask;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class NetworkingListFragment extends BaseFragment {

    /**
     * The same projection is used for both tables so the two cursors share one column layout and
     * can be stacked by the MergeCursor in getCursor; "_id" is the column cursor-backed list
     * adapters take row ids from.
     */
    private final String[] COLUMNS = {
            "_id",
            "messageType",
            "image",
            "favorite",
            "authorname",
            "foreignauthor",
            "created",
            "text"
    };

    /**
     * Stays -1 until onActivityCreated resolves the local user's id, and is passed into both
     * queries in getCursor.
     */
    private int currentUserId = -1;

    public enum NetworkingListType {
        ALL, FAVORITE, MY, SEARCH
    }

    private static String ARG_TYPE = "type";

    private ListView mList;
    private NetworkingListType mType;
    private NetworkingListAdapter mAdapter;

    private EditText mSearchEdit;

    /**
     * The type goes into the arguments bundle so that onCreate can read it back, including when
     * the system recreates the fragment.
     */
    public static NetworkingListFragment newInstance(NetworkingListType type) {
        NetworkingListFragment fragment = new NetworkingListFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = (NetworkingListType) getArguments().getSerializable(ARG_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.networking_list, container, false);

        mList = (ListView) rootView.findViewById(android.R.id.list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list mixes rows from both tables, so the clicked id is tried in the mb table
                // first and then in the other table; an id found in neither opens nothing.
                SQLiteDataHelper dbHelper = getHelperInternal();

                try {
                    MMBasemodel item = dbHelper.getMessageMbDAO().queryForId((int) id);
                    if (item != null) {
                        startMessageDetails(item);
                    } else {
                        item = dbHelper.getMessageOtherDAO().queryForId((int) id);
                        if (item != null) {
                            startMessageDetails(item);
                        }
                    }
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }

            }
        });

        // Search pages get no empty view, so a blank search shows a bare list rather than the
        // empty placeholder.
        if (mType != NetworkingListType.SEARCH) {
            mList.setEmptyView(rootView.findViewById(R.id.empty_view));
        }

        mSearchEdit = (EditText) rootView.findViewById(R.id.search_container).findViewById(R.id.search_field);
        // The field starts with the left search icon; editTextWatcher swaps it for a right cancel
        // icon once text is typed, and mOnTouchListener reads that right slot.
        mSearchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
        mSearchEdit.addTextChangedListener(editTextWatcher);
        mSearchEdit.setOnTouchListener(mOnTouchListener);

        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) rootView.findViewById(R.id.networking_list_refresh);
        refresh.setColorScheme(R.color.holo_red_light, R.color.holo_green_light, R.color.holo_blue_light, R.color.holo_orange_light);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // After the fetch task finishes, update reloads the cursor so new messages appear,
                // and the spinner is stopped; a cancelled task only stops the spinner.
                new FetchNetworkingMessagesTask(getActivity(), false) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        update();
                        refresh.setRefreshing(false);
                    }

                    @Override
                    protected void onCancelled() {
                        refresh.setRefreshing(false);
                    }
                }.execute();

                // Stops the spinner after 3000 ms whether or not the task has finished, so a slow
                // or stalled fetch cannot leave it spinning.
                refresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(false);
                    }
                }, 3000); // failsafe
            }
        });
        rootView.findViewById(R.id.search_container).setVisibility(mType == NetworkingListType.SEARCH ? View.VISIBLE : View.GONE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads the event time zone from the config row with id 0 and resolves the local user's
        // id, which ensureSelfUserExist returns as a string and is parsed to int here.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        String eventsTimeZone;
        try {
            ConfigModel configModel = dbHelper.getConfigDAO().queryForId(0);
            eventsTimeZone = configModel.getEventsTimeZone();
            currentUserId = Integer.valueOf(NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO()));
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        // The adapter starts with no cursor; update does nothing until this point, and the first
        // cursor arrives from onResume, which runs after this method.
        mAdapter = new NetworkingListAdapter(getActivity(), null, new NetworkingListAdapter.OnFavoriteListener() {
            // Sets the favorite flag in whichever table holds the id and reloads the list; it then
            // clears the favoritesSent2 preference and starts FavoritesSendService so the change
            // gets sent.
            @Override
            public void onFavoriteAdded(int id) {
                SQLiteDataHelper dbHelper = getHelperInternal();

                try {
                    MMBasemodel item = dbHelper.getMessageMbDAO().queryForId(id);
                    if (item != null) {
                        item.setFavorite(true);
                        dbHelper.getMessageMbDAO().createOrUpdate((MMmodel) item);
                    } else {
                        item = dbHelper.getMessageOtherDAO().queryForId(id);
                        if (item != null) {
                            item.setFavorite(true);
                            dbHelper.getMessageOtherDAO().createOrUpdate((MMOtherModel) item);
                        }
                    }
                } finally {
                    if (dbHelper != null) {
                        releaseHelperInternal();
                    }
                }

                update();

                getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("favoritesSent2", false).commit();
                getActivity().startService(new Intent(getActivity(), FavoritesSendService.class));
            }

            // Same steps as onFavoriteAdded, with the flag set to false.
            @Override
            public void onFavoriteRemoved(int id) {
                SQLiteDataHelper dbHelper = getHelperInternal();

                try {
                    MMBasemodel item = dbHelper.getMessageMbDAO().queryForId(id);
                    if (item != null) {
                        item.setFavorite(false);
                        dbHelper.getMessageMbDAO().createOrUpdate((MMmodel) item);
                    } else {
                        item = dbHelper.getMessageOtherDAO().queryForId(id);
                        if (item != null) {
                            item.setFavorite(false);
                            dbHelper.getMessageOtherDAO().createOrUpdate((MMOtherModel) item);
                        }
                    }
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }

                update();

                getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("favoritesSent2", false).commit();
                getActivity().startService(new Intent(getActivity(), FavoritesSendService.class));
            }
        }, getActivity().getIntent().getStringExtra("title"), eventsTimeZone);
        mList.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        // Detaches the cursor from the adapter when the view goes away; the null check covers a
        // view destroyed before onActivityCreated built the adapter.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    @Override
    public void update() {
        // mAdapter is null before onActivityCreated and after onDestroyView, so update is a no-op
        // in those windows.
        if (mAdapter != null) {
            mAdapter.changeCursor(getCursor());
        }
    }

    /**
     * Hands the details screen the message id, type and author id, plus the host activity's title
     * extra.
     */
    private void startMessageDetails(MMBasemodel item) {
        Intent i = new Intent(getActivity(), NetworkingMessageDetails.class);

        i.putExtra("message_id", item.getId());
        i.putExtra("message_type", item.getMessageType());
        i.putExtra("user_id", item.getAuthorId());
        i.putExtra("title", getActivity().getIntent().getStringExtra("title"));

        startActivity(i);
    }

    private TextWatcher editTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every edit reloads the list. While text is present the right cancel icon replaces
            // the search icon; for example, typing "a" shows cancel and the queries use "%a%".
            String searchFieldText = mSearchEdit.getText().toString();

            if (!searchFieldText.isEmpty()) {
                mSearchEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cancel, 0);
                update();
            } else {
                mSearchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                update();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // Clears the search field when the right (cancel) drawable is tapped
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View V, MotionEvent event) {
            // Index 2 of the compound drawables is the right one, which is set only while the
            // field has text, so the null return covers the search-icon state.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Drawable drawable = mSearchEdit.getCompoundDrawables()[2];

                if (drawable == null)
                    return false;
                // A release whose x falls within the drawable's width from the field's right edge
                // counts as a tap on cancel; clearing the text fires the watcher, which restores
                // the search icon and reloads. False is returned so the EditText still handles the
                // touch.
                if (event.getRawX() >= mSearchEdit.getRight() - drawable.getBounds().width()) {
                    mSearchEdit.setText("");
                    return false;
                }
            }

            return false;
        }
    };

    private Cursor getCursor() {
        // A search page with an empty field returns a null cursor, so it lists nothing until text
        // is entered.
        if (mType == NetworkingListType.SEARCH && mSearchEdit.getText().length() == 0) {
            return null;
        } else {
            Cursor messagesMbCursor, messagesOtherCursor;

            SQLiteDataHelper dbHelper = getHelperInternal();
            try {
                // Wraps the field text in percent signs, e.g. "abc" becomes "%abc%"; on non-search
                // pages the field stays empty, giving "%%".
                String search = String.format("%%%s%%", mSearchEdit.getText().toString());

                messagesMbCursor = dbHelper.getPreparedQueries().getNetworkingPublicMessages("messages_mb", mType, currentUserId, search, COLUMNS);
                messagesOtherCursor = dbHelper.getPreparedQueries().getNetworkingPublicMessages("messages_other", mType, currentUserId, search, COLUMNS);
            } finally {
                if ( dbHelper != null ) {
                    OpenHelperManager.releaseHelper();
                }
            }

            // mb rows come first and other rows follow in one cursor.
            return new MergeCursor(new Cursor[]{messagesMbCursor, messagesOtherCursor});
        }
    }
}
