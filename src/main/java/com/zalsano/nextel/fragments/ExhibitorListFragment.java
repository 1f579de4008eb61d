/*
 * Shows the event's exhibitors in a pinned-section list, either all of them, only favorites, or
 * only those matching saved tag filters, grouped by the first letter of the title or by location
 * title. getCursor builds one query from mode, groupBy and currentQuery. update swaps the result
 * into the ExhibitorsCursorAdapter, which sits inside a SimpleSectionAdapter. onActivityCreated
 * must run before any update, because it loads itemsWithoutLocations and creates both adapters. In
 * FILTERS mode a tag list may appear above the exhibitors, and each tag change re-runs the query
 * through tagsListener.
 */
package com.zalsano.nextel.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.BaseActivity;
import com.zalsano.nextel.activities.ExhibitorDetailsActivity;
import com.zalsano.nextel.adapters.ExhibitorsCursorAdapter;
import com.zalsano.nextel.adapters.TagsCursorAdapter;
import com.zalsano.nextel.adapters.sectionadapter.Sectionizer;
import com.zalsano.nextel.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class ExhibitorListFragment extends BaseFragment {

    /**
     * FULL queries every exhibitor, FAVORITES passes true as the favorites flag, and FILTERS
     * restricts the query to the saved tag ids.
     */
    public enum Mode {FULL, FAVORITES, FILTERS}

    private enum GroupCriteria {COMPANY, LOCATIONS}

    /**
     * Projection for company grouping, also used for the no-location cursor that is merged after
     * the location-grouped rows.
     */
    public static String[] EXHIBITORS_COLUMNS = new String[]{"title", "_id", "favorite", "image",
            "localizedExhibitorBriefDescription", "localizedExhibitorFullDescription"};
    /**
     * The first six columns line up with EXHIBITORS_COLUMNS, and index 6 is the location title
     * that locationsSectionizer reads by position.
     */
    private final String[] LOCATIONS_WITH_EXHIBITORS = new String[]{
            "ELOC.title", "E._id", String.format("E.%s", "favorite"), String.format("E.%s", "image"),
            String.format("ELOC.%s", "localizedExhibitorBriefDescription"),
            String.format("ELOC.%s", "localizedExhibitorFullDescription"),
            String.format("LLOC.%s", "localizedLocationTitle")};

    private Mode mode = Mode.FULL;
    private GroupCriteria groupBy = GroupCriteria.COMPANY;

    private PinnedSectionListView pinnedListView;
    private ExhibitorsCursorAdapter adapter;
    private SimpleSectionAdapter<Cursor> sectionAdapter;

    /**
     * Loaded once in onActivityCreated, and read by getCursor only when grouping by location.
     */
    private Set<Integer> itemsWithoutLocations;

    /**
     * currentQuery is either null or the search text wrapped in %. subTitle is recomputed by
     * getCursor in FILTERS mode only.
     */
    private String currentQuery, subTitle;

    private MenuItem menuSortCompany, menuSortLocations;
    private LinearLayout tagsContainer;
    private ListView tagsList;

    private int listHeaderColor;

    /**
     * Returns this for chaining. Call it before the view is created, because onCreateView and
     * getCursor read mode.
     */
    public ExhibitorListFragment setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the sort items appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.pinned_list_activity, container, false);
        pinnedListView = (PinnedSectionListView) v.findViewById(R.id.list_view);
        pinnedListView.setEmptyView(v.findViewById(R.id.empty_view));
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The tag panel is shown only in FILTERS mode and only when the tagsIsVisible query
            // returns true; otherwise its container stays hidden.
            if (mode == Mode.FILTERS &&
                    dbHelper.getPreparedQueries().tagsIsVisible(2, -1, false, Global.currentLanguage, false)) {
                tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
                tagsContainer = (LinearLayout) tagsList.getParent();
                tagsContainer.setVisibility(View.VISIBLE);
                final Set<Integer> tagsIds = dbHelper.getPreparedQueries().tagsByActionType(2, -1, false,
                        Global.currentLanguage, false, false, false);
                final TagsCursorAdapter tagAdapter = new TagsCursorAdapter(getActivity(),
                        dbHelper.getPreparedQueries().tagsByIds(Global.currentLanguage, tagsIds, TagModel.TAGS_COLUMNS), 2, -1) ;
                // Tag changes call update, so the exhibitor list re-queries with the new saved
                // tags.
                tagAdapter.setListener(tagsListener);
                tagsList.setAdapter(tagAdapter);
                tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        tagAdapter.clickOnItem(view, (int) id);
                    }
                });
            }
        } finally {
            // Runs in finally, so the helper is released even when a query throws.
            if (dbHelper != null) releaseHelperInternal();
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // Loaded here, before the first getCursor call, because getCursor iterates this set
            // when grouping by location.
            itemsWithoutLocations = dbHelper.getPreparedQueries().getExhibitorsWithoutLocations();
            listHeaderColor = LFUtils.getListHeaderColor(dbHelper);
        } finally {
            if (dbHelper != null) releaseHelperInternal();
        }
        pinnedListView.setShadowColor(listHeaderColor);
        // In FILTERS mode with no saved tags, getCursor returns null, so the adapter has no rows
        // and the empty view shows.
        adapter = new ExhibitorsCursorAdapter(getActivity(), getCursor());
        // Starts with companySectionizer to match the default groupBy of COMPANY.
        sectionAdapter = new SimpleSectionAdapter<>(getActivity(), adapter,
                R.layout.list_header, R.id.title, companySectionizer, listHeaderColor, R.id.divider);
        pinnedListView.setAdapter(sectionAdapter);
        pinnedListView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // CursorAdapter.changeCursor closes the previous cursor, so passing null releases the
            // current one.
            adapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_sort).setVisible(true);
        menuSortCompany = menu.findItem(R.id.action_sort_company);
        menuSortLocations = menu.findItem(R.id.action_sort_locations);
        // Checks the item that matches the current groupBy, so a rebuilt menu keeps the user's
        // choice.
        switch (groupBy) {
            case COMPANY:
                menuSortCompany.setChecked(true);
                break;
            case LOCATIONS:
                menuSortLocations.setChecked(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.action_sort_company:
                updateGroupBy(GroupCriteria.COMPANY);
                break;
            case R.id.action_sort_locations:
                updateGroupBy(GroupCriteria.LOCATIONS);
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * Returns null in FILTERS mode when no tag is saved. Otherwise it returns the main query,
     * possibly merged with the matching exhibitors that have no location.
     */
    private Cursor getCursor() {
        Cursor cursor;
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            Set<Integer> savedItemsWithTagsIds = null;
            if (mode == Mode.FILTERS) {
                savedItemsWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(
                        2, -1, false, Global.currentLanguage, true, true, false);
                // As a side effect, the host activity's subtitle is updated on every call in
                // FILTERS mode.
                if (!savedItemsWithTagsIds.isEmpty()) {
                    subTitle = getString(R.string.tags_filter_on);
                } else subTitle = null;
                ((BaseActivity) getActivity()).setSubTitle(subTitle);
                // Returning here still releases the helper in finally.
                if (savedItemsWithTagsIds.isEmpty()) return null;
            }
            // currentQuery is passed through as built by updateSearch. For example, a search for
            // abc arrives as %abc%.
            cursor = dbHelper.getPreparedQueries().getExhibitors(Global.currentLanguage,
                    mode == Mode.FAVORITES,
                    mode == Mode.FILTERS ? savedItemsWithTagsIds : null,
                    currentQuery, groupBy == GroupCriteria.LOCATIONS,
                    groupBy == GroupCriteria.LOCATIONS ? LOCATIONS_WITH_EXHIBITORS : EXHIBITORS_COLUMNS);
            if (groupBy == GroupCriteria.LOCATIONS) {
                // Exhibitors without a location are appended after the grouped ones
                final Set<Integer> itemsWithoutLocationsToShow = new HashSet<>();
                if (!itemsWithoutLocations.isEmpty()) {
                    if (mode == Mode.FILTERS) {
                        // In FILTERS mode this set is non-null here, because an empty set returned
                        // earlier. Example: no-location ids {3,7} with saved ids {7,9} leave {7}
                        // to show.
                        if (savedItemsWithTagsIds != null)
                            for (Integer id : itemsWithoutLocations)
                                if (savedItemsWithTagsIds.contains(id)) itemsWithoutLocationsToShow.add(id);
                    } else {
                        itemsWithoutLocationsToShow.addAll(itemsWithoutLocations);
                    }
                    if (!itemsWithoutLocationsToShow.isEmpty()) {
                        Cursor cursor2 = dbHelper.getPreparedQueries().getExhibitors(Global.currentLanguage,
                                mode == Mode.FAVORITES, itemsWithoutLocationsToShow,
                                currentQuery, false, EXHIBITORS_COLUMNS);
                        // moveToFirst tests that the second cursor has rows. An empty one is
                        // closed instead of merged, and a non-empty one places its rows after the
                        // main ones.
                        if (cursor2.moveToFirst()) cursor = new MergeCursor(new Cursor[]{cursor, cursor2});
                        else cursor2.close();
                    }
                }
            }
        } finally {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
        return cursor;
    }

    @Override
    public void update() {
        // changeCursor closes the old cursor. The notify makes the section adapter recompute its
        // headers for the new rows.
        adapter.changeCursor(getCursor());
        sectionAdapter.notifyDataSetChanged();
    }

    public void updateSearch(String currentQuery) {
        if (!TextUtils.isEmpty(currentQuery)) {
            // Wraps the text in % on both sides, so abc becomes %abc%. An empty or null query
            // clears the search.
            this.currentQuery = "%" + currentQuery + "%";
        } else {
            this.currentQuery = null;
        }
        update();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Opens details with the exhibitor id and the host activity's title extra. Request
            // code 10001 is returned to the activity's onActivityResult, since the activity starts
            // it.
            getActivity().startActivityForResult(new Intent(getActivity(), ExhibitorDetailsActivity.class)
                    .putExtra("id", (int) id)
                    .putExtra("title", getActivity().getIntent().getStringExtra("title")), 10001);
        }
    };

    public String getSubTitle() {
        return subTitle;
    }

    private Sectionizer<Cursor> companySectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor cursor) {
            String title = cursor.getString(cursor.getColumnIndex("title"));
            // Sections are the upper-cased first letter of the title, so acme falls under A. An
            // empty title gets the "" section.
            return (title.length() > 0) ? String.valueOf(Character.toUpperCase(title.charAt(0))) : "";
        }
    };

    private Sectionizer<Cursor> locationsSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor cursor) {
            String locationTitle = null;
            // Rows from the merged no-location cursor have only six columns, so they fall into the
            // "" section placed after the location groups.
            if (cursor.getColumnCount() > 6) {
                locationTitle = cursor.getString(6);
            }
            if (TextUtils.isEmpty(locationTitle)) locationTitle = "";
            return locationTitle;
        }
    };

    private void updateGroupBy(GroupCriteria criteria) {
        // Choosing the current grouping again does nothing and skips a re-query.
        if (groupBy == criteria) return;
        groupBy = criteria;
        // Swaps in a cursor with the projection for the new grouping, then builds a section
        // adapter whose sectionizer reads that projection.
        adapter.changeCursor(getCursor());
        switch (criteria) {
            case COMPANY:
                menuSortCompany.setChecked(true);
                sectionAdapter = new SimpleSectionAdapter<>(getActivity(), adapter,
                        R.layout.list_header, R.id.title, companySectionizer, listHeaderColor, R.id.divider);
                break;
            case LOCATIONS:
                menuSortLocations.setChecked(true);
                sectionAdapter = new SimpleSectionAdapter<>(getActivity(), adapter,
                        R.layout.list_header, R.id.title, locationsSectionizer, listHeaderColor, R.id.divider);
                break;
        }
        // Replacing the list's adapter makes the pinned list rebuild its sections. update then
        // re-queries and notifies.
        pinnedListView.setAdapter(sectionAdapter);
        update();
    }

    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            // Fired by TagsCursorAdapter when the user changes tags.
            update();
        }
    };

}
