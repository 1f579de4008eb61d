/*
 * Lists sponsors from the database and lets the user switch between a title-based query and a
 * location-based query, with optional tag filtering and a text search. onActivityCreated builds
 * the adapter from getCursor. update, updateSearch, the tag listener and updateGroupBy each query
 * again through getCursor and swap the new cursor into that same adapter. In FILTERS mode a tag
 * panel appears when the tag query reports visible tags, and getCursor also sets the host
 * activity's subtitle. The grouping choice picks both the projection and the location flag passed
 * to getSponsors.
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
import com.zalsano.nextel.activities.SponsorDetailsActivity;
import com.zalsano.nextel.adapters.SponsorsCursorAdapter;
import com.zalsano.nextel.adapters.TagsCursorAdapter;
import com.zalsano.nextel.adapters.sectionadapter.Sectionizer;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class SponsorsListFragment extends BaseFragment {

    /**
     * Projection for title grouping: five sponsor columns, unqualified.
     */
    public static String[] SPONSORS_COLUMNS = new String[] {
            "localizedSponsorTitle",
            "_id",
            "image",
            "localizedSponsorBriefDescription",
            "localizedSponsorFullDescription"
    };

    /**
     * The same five columns qualified by table alias, plus the location title as a sixth column at
     * index 5. locationsSectionizer reads that index by position, so adding a column before it
     * would shift the index. For example, String.format("SLOC.%s", "localizedSponsorTitle") gives
     * "SLOC.localizedSponsorTitle".
     */
    private final String[] LOCATIONS_WITH_SPONSORS = new String[]{
            String.format("SLOC.%s", "localizedSponsorTitle"),
            String.format("S.%s", "_id"),
            String.format("S.%s", "image"),
            String.format("SLOC.%s", "localizedSponsorBriefDescription"),
            String.format("SLOC.%s", "localizedSponsorFullDescription"),
            String.format("LLOC.%s", "localizedLocationTitle")
    };

    public enum Mode {FULL, FILTERS}

    private Mode mode = Mode.FULL;
    /**
     * Holds a LIKE pattern wrapped in percent signs, or null when there is no text filter.
     */
    private String currentQuery;
    private ListView listView;
    private LinearLayout tagsContainer;
    private ListView tagsList;

    /**
     * Returns this for chaining. It must be called before onCreateView, because both onCreateView
     * and getCursor read mode.
     */
    public SponsorsListFragment setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    private String subTitle;

    private enum GroupCriteria {TITLE, LOCATIONS}

    private GroupCriteria groupBy = GroupCriteria.TITLE;
    private MenuItem menuSortTitle;
    private MenuItem menuSortLocations;
    private SponsorsCursorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.list_activity_with_tags, container, false);
        listView = (ListView) v.findViewById(R.id.list_view);
        listView.setEmptyView(v.findViewById(R.id.empty_view));
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The tag panel is set up only in FILTERS mode and when the tag query reports visible
            // tags; otherwise tagsList and tagsContainer stay null.
            if (mode == Mode.FILTERS && dbHelper.getPreparedQueries().tagsIsVisible(6, -1,
                    false, Global.currentLanguage, false)) {
                tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
                // The panel is the list's direct parent, so that parent must be a LinearLayout for
                // this cast to succeed.
                tagsContainer = (LinearLayout) tagsList.getParent();
                tagsContainer.setVisibility(View.VISIBLE);
                Set<Integer> tagsIds = dbHelper.getPreparedQueries().tagsByActionType(6,
                        -1, false, Global.currentLanguage, false, false, false);
                final TagsCursorAdapter tagAdapter = new TagsCursorAdapter(getActivity(),
                        dbHelper.getPreparedQueries().tagsByIds(
                                Global.currentLanguage, tagsIds, TagModel.TAGS_COLUMNS),
                        6, -1);
                tagAdapter.setListener(tagsListener);
                tagsList.setAdapter(tagAdapter);
                tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Passes the tapped row's id, cast to int, to the tag adapter, which
                        // reports changes back through tagsListener.
                        tagAdapter.clickOnItem(view, (int) id);
                    }
                });
            }
        } finally {
            // Releases the helper even when a query throws.
            if (dbHelper != null) releaseHelperInternal();
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getCursor may return null in FILTERS mode, so the adapter can start with no cursor, and
        // the empty view is shown.
        adapter = new SponsorsCursorAdapter(getActivity(), getCursor());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // Gives the adapter a null cursor so it drops the current one before the view is
            // destroyed.
            adapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The sort action is hidden when the query reports no sponsor with a location.
            final boolean visible = dbHelper.getPreparedQueries().haveSponsorsWithLocation(Global.currentLanguage);
            menu.findItem(R.id.action_sort).setVisible(visible);
        } finally {
            if (dbHelper != null)
                OpenHelperManager.releaseHelper();
        }
        // Cached so updateGroupBy can move the check mark later; updateGroupBy uses them without a
        // null check.
        menuSortTitle = menu.findItem(R.id.action_sort_title);
        menuSortLocations = menu.findItem(R.id.action_sort_locations);
        switch (this.groupBy) {
            case TITLE:
                menuSortTitle.setChecked(true);
                break;
            case LOCATIONS:
                menuSortLocations.setChecked(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes the two sort items and passes every other item to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_sort_locations:
                updateGroupBy(GroupCriteria.LOCATIONS);
                break;
            case R.id.action_sort_title:
                updateGroupBy(GroupCriteria.TITLE);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The click id is the row id from the cursor, sent as the int extra "id".
            startActivity(new Intent(getActivity(), SponsorDetailsActivity.class)
                    .putExtra("id", (int) id));
        }
    };

    private Sectionizer<Cursor> companySectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor instance) {
            // The section is the upper-cased first letter, so "acme" falls under "A". An empty
            // title gives the section "".
            String title = instance.getString(instance.getColumnIndex("localizedSponsorTitle"));
            return title.length() > 0 ? String.valueOf(Character.toUpperCase(title.charAt(0))) : "";
        }
    };

    private Sectionizer<Cursor> locationsSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor instance) {
            // column 5 is the location title in LOCATIONS_WITH_SPONSORS
            String title = instance.getString(5);
            // A null or empty location title gives the section "".
            return TextUtils.isEmpty(title) ? "" : title;
        }
    };

    /**
     * In FILTERS mode, reads the saved tag ids first. An empty set clears the subtitle and returns
     * null, so no sponsor is shown. A non-empty set turns on the filter subtitle and limits the
     * query to those ids. FULL mode passes no tag set and leaves the subtitle alone. LOCATIONS
     * grouping sends true as the location flag and uses the six-column projection.
     */
    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        Set<Integer> savedItemsWithTagsIds = null;
        try {
            if (mode == Mode.FILTERS) {
                savedItemsWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(6,
                        -1, false, Global.currentLanguage, true, true, false);
                subTitle = !savedItemsWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;
                ((BaseActivity) getActivity()).setSubTitle(subTitle);
                if (savedItemsWithTagsIds.isEmpty()) return null;
            }
            return dbHelper.getPreparedQueries().getSponsors(Global.currentLanguage,
                    mode == Mode.FILTERS ? savedItemsWithTagsIds : null,
                    currentQuery, groupBy == GroupCriteria.LOCATIONS, false,
                    groupBy == GroupCriteria.LOCATIONS ? LOCATIONS_WITH_SPONSORS : SPONSORS_COLUMNS);
        } finally {
            if (dbHelper != null)
                OpenHelperManager.releaseHelper();
        }
    }

    @Override
    public void update() {
        // adapter is null until onActivityCreated, so this must not run earlier.
        adapter.changeCursor(getCursor());
    }

    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            // Any change in the tag selection reloads the sponsor list.
            update();
        }
    };

    public void updateSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            // Wraps the text for a substring LIKE match: "cafe" becomes "%cafe%". Null or empty
            // input clears the filter.
            currentQuery = "%" + query + "%";
        } else
            currentQuery = null;
        update();
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Does nothing when the criterion is unchanged. Otherwise it stores the criterion, loads a
     * cursor with the matching projection, moves the check mark, attaches the adapter to the list
     * again, and then queries once more through update.
     */
    private void updateGroupBy(GroupCriteria criteria) {
        if (this.groupBy != criteria) {
            this.groupBy = criteria;
            adapter.changeCursor(getCursor());
            switch (this.groupBy) {
                case TITLE:
                    menuSortTitle.setChecked(true);
                    break;
                case LOCATIONS:
                    menuSortLocations.setChecked(true);
                    break;
            }
            listView.setAdapter(adapter);
            update();
        }
    }
}
