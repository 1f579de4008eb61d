/*
 * Lists speakers in a pinned-section list, grouped by the first letter of either the full name or
 * the company, in one of three modes: all speakers, favorites, or filtered by saved tags. The
 * speaker cursor comes from getCursor, which reads the mode, event id, search pattern and sort
 * order held in fields. update swaps that cursor into the speaker adapter and refreshes the
 * section adapter wrapped around it. The options menu switches grouping, which replaces the sort
 * order and the section adapter before requerying. In filter mode a tag list may be shown, and
 * changes to it requery through the same update path.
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
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.BaseActivity;
import com.zalsano.nextel.activities.SpeakerDetailsActivity;
import com.zalsano.nextel.adapters.SpeakersCursorAdapter;
import com.zalsano.nextel.adapters.TagsCursorAdapter;
import com.zalsano.nextel.adapters.sectionadapter.Sectionizer;
import com.zalsano.nextel.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class SpeakersListFragment extends BaseFragment {

    /**
     * FAVORITES sets the favorites flag of the speaker query. FILTERS restricts the query to
     * speakers matching saved tags and may show the tag panel.
     */
    public enum Mode {FULL, FAVORITES, FILTERS}

    private enum GroupCriteria {NAME, COMPANY}

    /**
     * Projection for the speaker query; the sectionizers read the localizedSpeakerFullName and
     * company columns from it by name.
     */
    private final String[] SPEAKERS_COLUMNS = new String[]{"_id",
            "localizedSpeakerFirstName",
            "localizedSpeakerFullName",
            "localizedSpeakerBriefDescription", "image", "company",
            "insertion", "nameTitle", "favorite", "position"};

    /**
     * Case-insensitive order by full name, then first name, which keeps each first-letter section
     * together. For example, "alice" and "Bob" order as alice, Bob, giving sections A, then B.
     */
    private final String SORT_BY_NAME = String.format("%s COLLATE NOCASE, %s COLLATE NOCASE",
            "localizedSpeakerFullName", "localizedSpeakerFirstName");
    /**
     * Rows whose company is NULL or empty get key 2 and sort after all others, which get key 1.
     * The rest are ordered by company, then full name, then first name, all case-insensitive; the
     * trailing rows all receive the empty section title from the company sectionizer.
     */
    private final String SORT_BY_COMPANY = String.format(
            "CASE WHEN (%1$s IS NULL  or %1$s = '') THEN 2 ELSE 1 END ASC, %1$s COLLATE NOCASE, %2$s COLLATE NOCASE, %3$s COLLATE NOCASE",
            "company",
            "localizedSpeakerFullName",
            "localizedSpeakerFirstName");


    private PinnedSectionListView pinnedListView;
    private ListView tagsList;
    private LinearLayout tagsContainer;
    private SpeakersCursorAdapter adapter;
    private SimpleSectionAdapter<Cursor> sectionAdapter;
    private boolean isInEvent;
    private int eventId;
    private String sortOrder;
    private int listHeaderColor;
    /**
     * Mode and event id are read in onActivityCreated and getCursor, so setData must be called
     * before the fragment reaches onActivityCreated for them to apply.
     */
    private Mode mode = Mode.FULL;
    private GroupCriteria groupBy = GroupCriteria.NAME;
    /**
     * LIKE pattern built by updateSearch, or null when there is no search text.
     */
    private String currentQuery;
    private MenuItem menuSortName;
    private MenuItem menuSortCompany;

    /**
     * Set by getCursor in FILTERS mode: the tags-filter-on text when any tag is saved, otherwise
     * null.
     */
    private String subTitle;

    /**
     * Returns this so the call can be chained after construction.
     */
    public SpeakersListFragment setData(Mode mode, int eventId, boolean isInEvent) {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater.inflate(R.layout.pinned_list_activity, container, false);
        pinnedListView = (PinnedSectionListView) mainView.findViewById(R.id.list_view);
        pinnedListView.setEmptyView(mainView.findViewById(R.id.empty_view));
        tagsList = (ListView) mainView.findViewById(R.id.search_by_tags_list);

        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The tag panel appears only in FILTERS mode and only when the visibility query
            // returns true. The event flag passed to the queries is true for any eventId other
            // than -1.
            if (mode == Mode.FILTERS
                    && dbHelper.getPreparedQueries()
                    .tagsIsVisible(4, eventId,
                            eventId != -1, Global.currentLanguage,
                            false)) {


                // The panel is the tag list's parent layout and is made visible only here.
                tagsContainer = (LinearLayout) tagsList.getParent();
                tagsContainer.setVisibility(View.VISIBLE);
                Set<Integer> tagsIds = dbHelper
                        .getPreparedQueries().tagsByActionType(
                                4, eventId,
                                eventId != -1,
                                Global.currentLanguage, false, false, false);

                // Tag rows are loaded for the set of ids returned by the previous query.
                final TagsCursorAdapter tagAdapter = new TagsCursorAdapter(getActivity(),
                        dbHelper.getPreparedQueries().tagsByIds(
                                Global.currentLanguage, tagsIds,
                                TagModel.TAGS_COLUMNS), 4, eventId);

                // Tag changes reach update() through tagsListener, which requeries speakers with
                // the new tag set.
                tagAdapter.setListener(tagsListener);
                tagsList.setAdapter(tagAdapter);

                tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {

                                // Taps are forwarded to the adapter with the row id narrowed to
                                // int.
                                tagAdapter.clickOnItem(view, (int) id);
                            }

                        });
            }
            listHeaderColor = LFUtils.getListHeaderColor(dbHelper);
        } finally {
            // The helper is released in finally whether or not the tag queries ran.
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        pinnedListView.setShadowColor(listHeaderColor);

        // The order matches the current grouping and its sectionizer.
        sortOrder = groupBy == GroupCriteria.COMPANY ? SORT_BY_COMPANY : SORT_BY_NAME;
        // getCursor runs after sortOrder is set, so the first query already uses the chosen order.
        // In FILTERS mode with no saved tag it hands the adapter a null cursor.
        adapter = new SpeakersCursorAdapter(getActivity(), getCursor());
        sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), adapter, R.layout.list_header, R.id.title, groupBy == GroupCriteria.COMPANY ? companySectionizer : alphabetSectionizer, listHeaderColor, R.id.divider);
        pinnedListView.setAdapter(sectionAdapter);
        pinnedListView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        // null is passed to changeCursor of both adapters so that neither keeps a cursor once the
        // views are gone; the tag adapter is touched only if one was set.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        if (tagsList != null && tagsList.getAdapter() instanceof TagsCursorAdapter) {
            ((TagsCursorAdapter) tagsList.getAdapter()).changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The sort item and its two choices come from a menu inflated elsewhere. The choice
        // matching the current grouping is checked so the menu reflects a grouping kept from
        // earlier.
        menu.findItem(R.id.action_sort).setVisible(true);
        menuSortName = menu.findItem(R.id.action_sort_name);
        menuSortCompany = menu.findItem(R.id.action_sort_company);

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
        // Returns true for the two grouping choices and defers any other item to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {

            case R.id.action_sort_company:
                updateGroupBy(GroupCriteria.COMPANY);
                break;

            case R.id.action_sort_name:
                updateGroupBy(GroupCriteria.NAME);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {

            // Stays null outside FILTERS mode, so no tag restriction is passed to the speaker
            // query.
            Set<Integer> savedItemsWithTagsIds = null;

            if (mode == Mode.FILTERS) {
                // This tags query uses different flags from the panel's, and its ids restrict the
                // speaker query.
                savedItemsWithTagsIds = dbHelper
                        .getPreparedQueries().tagsByActionType(
                                4, eventId,
                                eventId != -1,
                                Global.currentLanguage, true, true, false);

                // The subtitle is recomputed on every requery, so removing the last saved tag also
                // removes the filter notice.
                subTitle = !savedItemsWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;

                ((BaseActivity) getActivity()).setSubTitle(subTitle);

                // With no saved tags, FILTERS mode returns null before querying instead of listing
                // every speaker.
                if (savedItemsWithTagsIds.isEmpty()) {
                    return null;
                }
            }

            // The favorites flag is true only in FAVORITES mode. currentQuery and sortOrder come
            // from the fields set by updateSearch and updateGroupBy.
            return dbHelper
                    .getPreparedQueries().getSpeakers(
                            Global.currentLanguage, eventId, isInEvent,
                            mode == Mode.FAVORITES,
                            mode == Mode.FILTERS ? savedItemsWithTagsIds : null, currentQuery, sortOrder,
                            SPEAKERS_COLUMNS);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public void update() {
        // A fresh cursor goes into the speaker adapter, and then the section adapter wrapped
        // around it is notified so it rebuilds its sections from the new rows.
        adapter.changeCursor(getCursor());
        sectionAdapter.notifyDataSetChanged();
    }

    public void updateSearch(String currentQuery) {
        // The text is wrapped in % wildcards for a substring LIKE match, so "ann" becomes "%ann%";
        // null or empty text clears the search. The query reruns in both cases.
        if (!TextUtils.isEmpty(currentQuery)) {
            this.currentQuery = "%" + currentQuery + "%";
        } else {
            this.currentQuery = null;
        }
        update();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens the speaker's details with the row id narrowed to int and the title extra from
            // the hosting activity's intent; the result returns under request code 10002.
            getActivity().startActivityForResult(
                    new Intent(getActivity(),
                            SpeakerDetailsActivity.class)
                            .putExtra("id", (int) id)
                            .putExtra(
                                    "title",
                                    getActivity()
                                            .getIntent()
                                            .getStringExtra("title")),
                    10002);
        }
    };

    private Sectionizer<Cursor> alphabetSectionizer = new Sectionizer<Cursor>() {

        @Override
        public String getSectionTitleForItem(Cursor c) {
            // The section title is the upper-cased first character of the full-name column, or
            // empty when that value is null or empty; for example, "bob" gives "B".
            String lastName = c.getString(c.getColumnIndex("localizedSpeakerFullName"));

            return TextUtils.isEmpty(lastName) ? "" : String.valueOf(lastName.charAt(0)).toUpperCase();
        }
    };

    private Sectionizer<Cursor> companySectionizer = new Sectionizer<Cursor>() {

        @Override
        public String getSectionTitleForItem(Cursor c) {
            // Same rule applied to the company column, so speakers without a company share the
            // empty title and, under SORT_BY_COMPANY, come last.
            String company = c.getString(c.getColumnIndex("company"));

            return TextUtils.isEmpty(company) ? "" : String.valueOf(company.charAt(0)).toUpperCase();
        }
    };


    private void updateGroupBy(GroupCriteria criteria) {
        // Selecting the grouping already in use does nothing. Otherwise the menu check, sort order
        // and a new section adapter with the matching sectionizer are switched together, and the
        // new adapter is set on the list. Only then does update() requery, so the rows arrive in
        // the order the new sections expect.
        if (groupBy != criteria) {
            groupBy = criteria;
            switch (criteria) {
                case NAME:
                    menuSortName.setChecked(true);
                    sortOrder = SORT_BY_NAME;
                    sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), adapter, R.layout.list_header, R.id.title, alphabetSectionizer, listHeaderColor, R.id.divider);
                    break;

                case COMPANY:
                    menuSortCompany.setChecked(true);
                    sortOrder = SORT_BY_COMPANY;
                    sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), adapter, R.layout.list_header, R.id.title, companySectionizer, listHeaderColor, R.id.divider);
                    break;
            }
            pinnedListView.setAdapter(sectionAdapter);
            update();
        }
    }

    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            // Every tag change requeries through update(), which in FILTERS mode also refreshes
            // the subtitle.
            SpeakersListFragment.this.update();
        }
    };

    /**
     * Stays null outside FILTERS mode; in that mode it reflects the most recent getCursor call.
     */
    public String getSubTitle() {
        return subTitle;
    }
}
