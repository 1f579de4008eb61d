/*
 * Lists novelty rows from the local database, either all of them or only favorites, and opens a
 * details screen for the tapped row. Search text and sort menu choices change fragment state and
 * then call update(). update() queries again through getCursor() and swaps the adapter's cursor.
 * sortOrder must be set before the first getCursor() call, and onActivityCreated() does this. Each
 * query takes the database helper and releases it in a finally block.
 */
package com.zalsano.nextel.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.NoveltyActivity;
import com.zalsano.nextel.activities.NoveltyDetailsActivity;
import com.zalsano.nextel.adapters.NoveltyCursorAdapter;
import com.zalsano.nextel.adapters.TagsCursorAdapter;
import com.zalsano.nextel.adapters.sectionadapter.Sectionizer;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;

public class NoveltyListFragment extends BaseFragment {
    private final String[] NOVELTY_COLUMNS = new String[] {
            "_id",
            "briefDescription",
            "fullDescription",
            "image",
            "favorite",
            "title"
    };

    /**
     * Sorts by the lower-cased title under the UNICODE collation, so "apple" and "Banana" come out
     * as a, b whatever their case.
     */
    private final String SORT_BY_NAME = String.format("LOWER(%s) COLLATE UNICODE", "title");

    private ListView listView;
    private NoveltyCursorAdapter adapter;
    /**
     * Read only in getCursor, where FAVORITES becomes true for the favorites flag.
     */
    private Mode mode = Mode.FULL;
    private String currentQuery;
    /**
     * Starts at NAME, which matches the SORT_BY_NAME order set in onActivityCreated, so the first
     * menu check and the list order agree.
     */
    private GroupCriteria groupBy = GroupCriteria.NAME;
    private String sortOrder;
    /**
     * Kept from onCreateOptionsMenu so updateGroupBy can change the check; they are null until the
     * menu is built.
     */
    private MenuItem menuSortName, menuSortCompany;
    private String subTitle;

    public enum Mode {FULL, FAVORITES}

    public NoveltyListFragment setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.list_activity, container, false);

        listView = (ListView) v.findViewById(R.id.list_view);
        listView.setEmptyView(v.findViewById(R.id.empty_view));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come before getCursor, which passes sortOrder to the query.
        sortOrder = SORT_BY_NAME;
        adapter = new NoveltyCursorAdapter(getActivity(), getCursor());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // Detaches the cursor from the adapter as the list view goes away.
            adapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Both items must exist in the inflated menu, because the switch below uses them without a
        // null check.
        menuSortName = menu.findItem(R.id.action_sort_name);
        menuSortCompany = menu.findItem(R.id.action_sort_company);

        // Checks the item that matches groupBy each time the menu is built.
        switch (groupBy) {
            case NAME:
                menuSortName.setChecked(true);
                break;
            case COMPANY:
                menuSortCompany.setChecked(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the two sort items count as handled; any other item is left to the base
        // class.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_sort_name:
                updateGroupBy(GroupCriteria.NAME);
                break;
            case R.id.action_sort_company:
                updateGroupBy(GroupCriteria.COMPANY);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Starts the details screen through the activity, with the row id narrowed to int and
            // the host's "title" extra passed along.
            getActivity().startActivityForResult(new Intent(getActivity(), NoveltyDetailsActivity.class).putExtra("id", (int) id).putExtra("title", NoveltyListFragment.this.getActivity().getIntent().getStringExtra("title")), NoveltyActivity.REQUEST_DETAILS);
        }
    };


    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // currentQuery may be null for no search, and sortOrder is the ORDER BY text built
            // above.
            return dbHelper.getPreparedQueries().getNovelties(Global.currentLanguage,
                    mode == Mode.FAVORITES,
                    currentQuery, sortOrder, NOVELTY_COLUMNS);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void update() {
        // Needs adapter from onActivityCreated; calling it earlier throws.
        adapter.changeCursor(getCursor());
    }

    public void updateSearch(String currentQuery) {
        if (!TextUtils.isEmpty(currentQuery)) {
            // Example: "tv" becomes "%tv%"; null or empty input clears the search.
            this.currentQuery = "%" + currentQuery + "%";
        } else {
            this.currentQuery = null;
        }
        update();
    }

    public String getSubTitle() {
        return subTitle;
    }

    private Sectionizer<Cursor> alphabetSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor c) {
            String lastName = c.getString(c.getColumnIndex("title"));
            // Upper-cases the first character of the title, so "radio" gives "R"; a null or empty
            // title gives an empty section title.
            return TextUtils.isEmpty(lastName) ? "" : String.valueOf(lastName.charAt(0)).toUpperCase();
        }
    };

    private void updateGroupBy(GroupCriteria criteria) {
        // Picking the current criteria again does nothing, so no query is repeated.
        if (groupBy != criteria) {
            groupBy = criteria;
            switch (criteria) {
                case NAME:
                    menuSortName.setChecked(true);
                    sortOrder = SORT_BY_NAME;
                    break;
            }
            update();
        }
    }

    private enum GroupCriteria {
        NAME,
        COMPANY
    }

    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            update();
        }
    };
}
