/*
 * Keeps the list state in three fields, the search pattern, the sort order and one filter value
 * per column. Every change to them calls update, which builds a new cursor through getCursor and
 * swaps it into the adapter. currentUserId is read once in onActivityCreated and is passed to
 * every query, so no query may run before it. The options menu drives search and sort directly.
 * Filtering goes through two dialogs: showFilterDialog picks a column, and showFilterValuesDialog
 * offers that column's values, which getFilterValues reads from the database.
 */
package com.zalsano.nextel.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
import com.zalsano.nextel.models.mainmodels.MMUserModel;
import com.zalsano.nextel.utils.NetworkingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Users tab of the networking module: every networking user except the current one, with a text
 * search, a sort by name or first name and filters on company, position, sector and expertise.
 * The list is read from the local database and reread each time the tab is shown.
 */
public class NetworkingUsersFragment extends BaseFragment {

    /**
     * Menu.FIRST is the lowest user item id; the five ids follow it one apart.
     */
    private static final int MENU_SEARCH = Menu.FIRST;
    private static final int MENU_SORT = Menu.FIRST + 1;
    private static final int MENU_SORT_NAME = Menu.FIRST + 2;
    private static final int MENU_SORT_FIRST_NAME = Menu.FIRST + 3;
    private static final int MENU_FILTER = Menu.FIRST + 4;

    /**
     * Columns the filter values are read from, in the order of the filter dialog. Company and
     * position are whole values; sector and expertiseShort hold lists joined by " + ".
     */
    private static final String[] FILTER_COLUMNS = {"company", "position", "sector", "expertiseShort"};
    /**
     * These indexes address both FILTER_COLUMNS and filters, and showFilterDialog pairs them with
     * the names of R.array.networking_users_filters by position, so all three must keep the same
     * order and length.
     */
    private static final int FILTER_COMPANY = 0;
    private static final int FILTER_POSITION = 1;
    private static final int FILTER_SECTOR = 2;
    private static final int FILTER_EXPERTISE = 3;

    private ListView mList;
    private NetworkingUsersCursorAdapter mAdapter;

    private int currentUserId;
    /**
     * Null for no search, otherwise a LIKE pattern already wrapped in % by updateSearch.
     */
    private String currentQuery;
    /**
     * onCreateOptionsMenu checks the sort item matching this value, so the menu shows the order in
     * use.
     */
    private String sortOrder = MMUserModel.ORDER_BY_CURRENT_NAME;
    /**
     * Chosen value per FILTER_COLUMNS entry; null means no filter on that column.
     */
    private String[] filters = new String[FILTER_COLUMNS.length];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never called, and search, sort and filter would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.networking_users, container, false);

        mList = (ListView) view.findViewById(R.id.list_view);
        mList.setEmptyView(view.findViewById(R.id.empty_view));
        mList.setOnItemClickListener(onItemClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            ConfigModel config = dbHelper.getConfigDAO().queryForId(0);
            // The id must be set before getCursor below, which passes it to the query.
            currentUserId = Integer.valueOf(NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO()));

            mAdapter = new NetworkingUsersCursorAdapter(getActivity(), getCursor(dbHelper), currentUserId,
                    mChatClickListener, config.isNetworkingInvitationsEnabled(), config.isScoreEnabled());
            mList.setAdapter(mAdapter);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (mAdapter != null) {
            // changeCursor closes the old cursor, so passing null closes the list's cursor
            // together with the view.
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Users change with every networking update, so the list is reread whenever the tab is
        // shown again.
        if (!hidden) {
            update();
        }
    }

    @Override
    public void update() {
        // Does nothing before onActivityCreated has built the adapter.
        if (mAdapter == null) {
            return;
        }

        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // changeCursor closes the previous cursor, so each reread leaves only one cursor open.
            mAdapter.changeCursor(getCursor(dbHelper));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    private Cursor getCursor(SQLiteDataHelper dbHelper) {
        // The filters are handed over in the query's parameter order, which puts expertise before
        // sector, unlike the order of FILTER_COLUMNS.
        return dbHelper.getPreparedQueries().getNetworkingUsers(currentUserId, currentQuery, sortOrder,
                filters[FILTER_COMPANY], filters[FILTER_POSITION], filters[FILTER_EXPERTISE], filters[FILTER_SECTOR],
                NetworkingUsersCursorAdapter.COLUMNS);
    }

    /**
     * Wraps the text for a substring LIKE match, e.g. "ann" becomes "%ann%". Null or empty text
     * clears the search.
     */
    private void updateSearch(String query) {
        currentQuery = TextUtils.isEmpty(query) ? null : "%" + query + "%";
        update();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem searchItem = menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.menu_search);
        searchItem.setIcon(R.drawable.ic_search_white);
        // A new SearchView is made each time the menu is built; its listener reruns the query on
        // every change of the text.
        SearchView searchView = new SearchView(getActivity());
        searchView.setOnQueryTextListener(onQueryTextListener);
        MenuItemCompat.setActionView(searchItem, searchView);
        // With COLLAPSE_ACTION_VIEW the field opens only after the icon is tapped and can be
        // closed again, which calls onMenuItemActionCollapse.
        MenuItemCompat.setShowAsAction(searchItem,
                MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the field expand; false would keep it closed.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search field drops the search.
                updateSearch(null);
                return true;
            }
        });

        SubMenu sortMenu = menu.addSubMenu(Menu.NONE, MENU_SORT, Menu.NONE, R.string.menu_sort);
        MenuItemCompat.setShowAsAction(sortMenu.getItem(), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        // MENU_SORT doubles as the group id of both sort items; setGroupCheckable with exclusive
        // set makes them radio items, so checking one unchecks the other.
        sortMenu.add(MENU_SORT, MENU_SORT_NAME, Menu.NONE, R.string.menu_sort_name)
                .setChecked(MMUserModel.ORDER_BY_CURRENT_NAME.equals(sortOrder));
        sortMenu.add(MENU_SORT, MENU_SORT_FIRST_NAME, Menu.NONE, R.string.menu_sort_first_name)
                .setChecked(MMUserModel.ORDER_BY_CURRENT_NAME_FIRST_NAME.equals(sortOrder));
        sortMenu.setGroupCheckable(MENU_SORT, true, true);

        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, MENU_FILTER, Menu.NONE, R.string.tab_filter),
                MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SORT_NAME:
                // Checking this item unchecks the other sort item, as the group is exclusive.
                item.setChecked(true);
                sortOrder = MMUserModel.ORDER_BY_CURRENT_NAME;
                update();
                return true;
            case MENU_SORT_FIRST_NAME:
                item.setChecked(true);
                sortOrder = MMUserModel.ORDER_BY_CURRENT_NAME_FIRST_NAME;
                update();
                return true;
            case MENU_FILTER:
                showFilterDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Lists the four filters with their current value. Picking one opens its values; the neutral
     * button clears every filter.
     */
    private void showFilterDialog() {
        final String[] names = getResources().getStringArray(R.array.networking_users_filters);
        String[] items = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // For example, with a company filter set to "Acme" the first row reads "Company:
            // Acme", while an unset filter shows the All text.
            items[i] = String.format("%s: %s", names[i],
                    filters[i] != null ? filters[i] : getString(R.string.tab_all));
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tab_filter)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showFilterValuesDialog(which, names[which]);
                    }
                })
                .setNeutralButton(R.string.networking_users_filter_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A fresh array has null in every slot, which removes every filter at
                        // once.
                        filters = new String[FILTER_COLUMNS.length];
                        update();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The first entry ("All") removes the filter; the others are the distinct values of the
     * filter's column among the listed users.
     */
    private void showFilterValuesDialog(final int filter, String title) {
        final List<String> values = new ArrayList<>();
        values.add(getString(R.string.tab_all));
        values.addAll(getFilterValues(filter));

        // When no filter is set, the All row at 0 is checked. When the stored value is no longer
        // among the users, indexOf gives -1 and no row is checked.
        int checked = filters[filter] != null ? values.indexOf(filters[filter]) : 0;

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setSingleChoiceItems(values.toArray(new String[values.size()]), checked,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Row 0 is the All entry and clears the filter; any other row
                                // stores the value as shown, which is what getNetworkingUsers
                                // matches against.
                                filters[filter] = which == 0 ? null : values.get(which);
                                update();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Sorted distinct values of one filter column. Sector and expertise values are split on
     * " + ", so "a + b" offers "a" and "b", as getNetworkingUsers matches them one by one.
     */
    private TreeSet<String> getFilterValues(int filter) {
        // The case-insensitive comparator also merges values that differ only in case; the first
        // one read is kept, because TreeSet ignores the later duplicates.
        TreeSet<String> result = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        SQLiteDataHelper dbHelper = getHelperInternal();
        Cursor cursor = null;
        try {
            // One query returns all four filter columns; only the chosen column is read from it.
            cursor = dbHelper.getPreparedQueries().getNetworkingUsersFiltersData(currentUserId, FILTER_COLUMNS);
            int index = cursor.getColumnIndex(FILTER_COLUMNS[filter]);
            boolean isList = filter == FILTER_SECTOR || filter == FILTER_EXPERTISE;
            while (cursor.moveToNext()) {
                String value = cursor.getString(index);
                // Users with no value in the column add nothing to the list.
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                if (isList) {
                    // TextUtils.split takes a regular expression, so the plus is escaped; "Retail
                    // + Food" yields "Retail" and "Food".
                    for (String part : TextUtils.split(value, " \\+ ")) {
                        // Parts that are empty after trimming, as from a separator at the end, are
                        // skipped.
                        if (!TextUtils.isEmpty(part.trim())) {
                            result.add(part.trim());
                        }
                    }
                } else {
                    result.add(value);
                }
            }
        } finally {
            // The cursor is closed before the helper is released, also when reading fails.
            if (cursor != null) {
                cursor.close();
            }
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        return result;
    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves the submit to the SearchView's default handling; the list
            // already follows each change of the text.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Clearing the field sends an empty text, which removes the search.
            updateSearch(newText);
            return true;
        }
    };

    private View.OnClickListener mChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), NetworkingChatActivity.class);
            // The adapter sets the row's user id as the chat button's tag.
            intent.putExtra("user_id", (Integer) v.getTag());
            // The screen title is handed on from this screen's intent.
            intent.putExtra("title", getActivity().getIntent().getStringExtra("title"));
            startActivity(intent);
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Both message extras are set to -1 when the profile is opened from this list.
            Intent i = new Intent(getActivity(), NetworkingProfileActivity.class);
            i.putExtra("message_id", -1);
            i.putExtra("message_type", -1);
            // The cursor row id is the user id.
            i.putExtra("user_id", (int) id);
            i.putExtra("title", getActivity().getIntent().getStringExtra("title"));
            startActivity(i);
        }
    };
}
