/*
 * Lists participants from the local database under pinned section headers and opens a details
 * screen for the tapped row. A SimpleSectionAdapter wraps ParticipantsCursorAdapter and groups
 * rows by the first letter of the field the current sort uses. Changing the sort swaps both the
 * SQL order and the sectionizer. Search text and sort choices query again through getCursor() via
 * update(), which then notifies the section adapter. setData must be called before the view
 * exists, and sortOrder must be set before the first query.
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

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.ParticipantDetailsActivity;
import com.zalsano.nextel.activities.ParticipantsActivity;
import com.zalsano.nextel.adapters.ParticipantsCursorAdapter;
import com.zalsano.nextel.adapters.sectionadapter.Sectionizer;
import com.zalsano.nextel.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class ParticipantsListFragment extends BaseFragment {
    /**
     * Projection for the participant query; it holds every column the three sectionizers read.
     */
    private final String[] COLUMNS = new String[] {
            "_id",
            "localizedParticipantFirstName",
            "localizedParticipantFullName",
            "localizedParticipantBriefDescription",
            "image",
            "company",
            "insertion",
            "nameTitle",
            "favorite",
            "position"
    };

    private final String SORT_BY_NAME;

    {
        // Full name first, with first name as tie-breaker, both case-insensitive:
        // "localizedParticipantFullName COLLATE NOCASE, localizedParticipantFirstName COLLATE
        // NOCASE".
        String localizedLastName = "localizedParticipantFullName";
        String localizedFirstName = "localizedParticipantFirstName";
        SORT_BY_NAME = String.format("%s COLLATE NOCASE, %s COLLATE NOCASE", localizedLastName, localizedFirstName);
    }

    private final String SORT_BY_FIRST_NAME;

    {
        String localizedLastName = "localizedParticipantFullName";
        String localizedFirstName = "localizedParticipantFirstName";
        // Same two columns and collation, with first name leading.
        SORT_BY_FIRST_NAME = String.format("%s COLLATE NOCASE, %s COLLATE NOCASE", localizedFirstName, localizedLastName);
    }

    // Participants without a company are sorted after those with one
    private final String SORT_BY_COMPANY;

    {
        String localizedLastName = "localizedParticipantFullName";
        String localizedFirstName = "localizedParticipantFirstName";
        String company = "company";
        // A row whose company is NULL or '' gets key 2, and any other row gets 1; the ascending
        // first key places 2 last. %1$s reuses company in all three places, and the names then
        // break ties.
        SORT_BY_COMPANY = String.format("CASE WHEN (%1$s IS NULL  or %1$s = '') THEN 2 ELSE 1 END ASC, %1$s COLLATE NOCASE, %2$s COLLATE NOCASE, %3$s COLLATE NOCASE", company, localizedLastName, localizedFirstName);
    }

    /**
     * Passed to the participant query with isInEvent; only setData sets them.
     */
    private int eventId;
    private boolean isInEvent;

    private PinnedSectionListView pinnedListView;
    private ParticipantsCursorAdapter adapter;
    /**
     * Wraps adapter; updateGroupBy replaces it on each grouping change, while adapter itself is
     * kept.
     */
    private SimpleSectionAdapter<Cursor> sectionAdapter;
    private Mode mode = Mode.FULL;
    private String currentQuery;
    /**
     * Starts at NAME to match the SORT_BY_NAME order and alphabetSectionizer set up in
     * onActivityCreated.
     */
    private GroupCriteria groupBy = GroupCriteria.NAME;
    private String sortOrder;
    private MenuItem menuSortName, menuSortFirstName, menuSortCompany;
    /**
     * Read from the database once in onActivityCreated and reused for the pinned shadow and every
     * section adapter built later.
     */
    private int listHeaderColor;
    /**
     * Set only in FILTERS mode and not passed to the activity here; the host reads it through
     * getSubTitle.
     */
    private String subTitle;

    public enum Mode {FULL, FAVORITES, FILTERS}

    /**
     * Returns this for chaining; it must run before the first query, which reads mode, eventId and
     * isInEvent.
     */
    public ParticipantsListFragment setData(Mode mode, int eventId, boolean isInEvent) {
        this.mode = mode;
        this.eventId = eventId;
        this.isInEvent = isInEvent;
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
        View v = inflater.inflate(R.layout.pinned_list_activity, container, false);

        pinnedListView = (PinnedSectionListView) v.findViewById(R.id.list_view);
        pinnedListView.setEmptyView(v.findViewById(R.id.empty_view));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The helper is needed only for the header color, so it is released before the list is
            // built.
            listHeaderColor = LFUtils.getListHeaderColor(dbHelper);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        pinnedListView.setShadowColor(listHeaderColor);

        // Set before getCursor so the first query is sorted by full name.
        sortOrder = SORT_BY_NAME;
        adapter = new ParticipantsCursorAdapter(getActivity(), getCursor());
        // Groups the adapter's rows with alphabetSectionizer; headers use the list_header layout
        // and the color just read.
        sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), adapter, R.layout.list_header, R.id.title, alphabetSectionizer
        , listHeaderColor, R.id.divider);
        pinnedListView.setAdapter(sectionAdapter);
        pinnedListView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        super.onDestroyView();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem menuSort = menu.findItem(R.id.action_sort);
        // This fragment shows the sort entry itself; the three sort items are kept for
        // updateGroupBy.
        menuSort.setVisible(true);

        menuSortName = menu.findItem(R.id.action_sort_name);
        menuSortFirstName = menu.findItem(R.id.action_sort_first_name);
        menuSortCompany = menu.findItem(R.id.action_sort_company);

        // Checks the item that matches groupBy each time the menu is built.
        switch (groupBy) {
            case NAME:
                menuSortName.setChecked(true);
                break;
            case FIRST_NAME:
                menuSortFirstName.setChecked(true);
                break;
            case COMPANY:
                menuSortCompany.setChecked(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the three sort items count as handled; other items are left to the base
        // class.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_sort_name:
                updateGroupBy(GroupCriteria.NAME);
                break;
            case R.id.action_sort_first_name:
                updateGroupBy(GroupCriteria.FIRST_NAME);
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
            // Starts the details screen through the activity, with the tapped row's id as an int
            // and the host's "title" extra.
            getActivity().startActivityForResult(new Intent(getActivity(), ParticipantDetailsActivity.class).putExtra("id", (int) id).putExtra("title", ParticipantsListFragment.this.getActivity().getIntent().getStringExtra("title")), ParticipantsActivity.REQUEST_DETAILS);
        }
    };

    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            Set<Integer> savedItemsWithTagsIds = null;
            if (mode == Mode.FILTERS) {
                // A non-empty set turns on the filter subtitle; an empty set is still passed to
                // the query below.
                savedItemsWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(14, -1, false, Global.currentLanguage, true, true, false);
                subTitle = !savedItemsWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;
            }
            // Mode chooses the filter: only FAVORITES sets the favorites flag, and only FILTERS
            // passes tag ids.
            return dbHelper.getPreparedQueries().getParticipants(Global.currentLanguage,
                    eventId, isInEvent,
                    mode == Mode.FAVORITES,
                    mode == Mode.FILTERS ? savedItemsWithTagsIds : null,
                    currentQuery,
                    sortOrder,
                    COLUMNS);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public void update() {
        // The cursor is swapped on the inner adapter first, and then the wrapping section adapter
        // is notified so it refreshes from the new rows.
        adapter.changeCursor(getCursor());
        sectionAdapter.notifyDataSetChanged();
    }

    public void updateSearch(String currentQuery) {
        if (!TextUtils.isEmpty(currentQuery)) {
            // Example: "lab" becomes "%lab%"; null or empty input clears the search.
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
            // Upper-cases the first character, so "abc" gives "A"; a null or empty value gives an
            // empty title.
            String lastName = c.getString(c.getColumnIndex("localizedParticipantFullName"));
            return TextUtils.isEmpty(lastName) ? "" : String.valueOf(lastName.charAt(0)).toUpperCase();
        }
    };

    private Sectionizer<Cursor> firstNameSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor c) {
            // Same first-letter rule applied to the first name, matching SORT_BY_FIRST_NAME.
            String firstName = c.getString(c.getColumnIndex("localizedParticipantFirstName"));
            return TextUtils.isEmpty(firstName) ? "" : String.valueOf(firstName.charAt(0)).toUpperCase();
        }
    };

    private Sectionizer<Cursor> companySectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor c) {
            // All rows with no company share the empty title, and SORT_BY_COMPANY places them at
            // the end.
            String company = c.getString(c.getColumnIndex("company"));
            return TextUtils.isEmpty(company) ? "" : String.valueOf(company.charAt(0)).toUpperCase();
        }
    };

    private void updateGroupBy(GroupCriteria criteria) {
        // Picking the current grouping again does nothing. Example, NAME to COMPANY: sortOrder
        // becomes SORT_BY_COMPANY and a new section adapter wraps the same adapter with
        // companySectionizer. That adapter is installed, and update then queries again and
        // notifies it.
        if (groupBy != criteria) {
            groupBy = criteria;
            switch (criteria) {
                case NAME:
                    menuSortName.setChecked(true);
                    sortOrder = SORT_BY_NAME;
                    sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), adapter, R.layout.list_header, R.id.title, alphabetSectionizer, listHeaderColor, R.id.divider);
                    break;
                case FIRST_NAME:
                    menuSortFirstName.setChecked(true);
                    sortOrder = SORT_BY_FIRST_NAME;
                    sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), adapter, R.layout.list_header, R.id.title, firstNameSectionizer, listHeaderColor, R.id.divider);
                    break;
                case COMPANY:
                    menuSortCompany.setChecked(true);
                    sortOrder = SORT_BY_COMPANY;
                    sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), adapter, R.layout.list_header, R.id.title, companySectionizer, listHeaderColor, R.id.divider);
                    break;
            }

            // The new wrapper must be on the list before update, so the notification reaches the
            // adapter the list shows.
            pinnedListView.setAdapter(sectionAdapter);
            update();
        }
    }

    private enum GroupCriteria {
        NAME,
        COMPANY,
        FIRST_NAME
    }
}
