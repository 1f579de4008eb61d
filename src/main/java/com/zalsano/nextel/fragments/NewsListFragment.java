/*
 * Shows news rows from the local database in a list and opens a details screen for the tapped row.
 * In FILTERS mode it can also show a tag list beside the news. Tag changes and search text both
 * end in update(), which builds a new cursor through getCursor() and gives it to the adapter. Mode
 * must be set before the view is created, and update() needs onActivityCreated() to have built the
 * adapter first. Each database access takes the helper and releases it in a finally block.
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
import com.zalsano.nextel.activities.NewsActivity;
import com.zalsano.nextel.activities.NewsDetailsActivity;
import com.zalsano.nextel.adapters.NewsCursorAdapter;
import com.zalsano.nextel.adapters.TagsCursorAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.TagModel;

import java.util.Set;

public class NewsListFragment extends BaseFragment {
    /**
     * Columns requested from the news query; "_id" is the column a cursor-backed list uses for the
     * row id that click listeners receive.
     */
    private final String[] NEWS_COLUMNS = new String[] {
            "_id",
            "localizedNewsTitle",
            "localizedNewsBriefDescription",
            "localizedNewsFullDescription",
            "date_column",
            "image"
    };

    private ListView listView;
    private LinearLayout tagsContainer;
    private ListView tagsList;
    private NewsCursorAdapter adapter;
    /**
     * Defaults to FULL and is read in onCreateView and getCursor, so setMode must run before the
     * view is created for the tag panel to appear.
     */
    private Mode mode = Mode.FULL;
    /**
     * Holds the search pattern already wrapped in percent signs, or null for no search; only
     * updateSearch sets it.
     */
    private String currentQuery;
    /**
     * Set by getCursor in FILTERS mode only; in FULL mode it stays null.
     */
    private String subTitle;

    public enum Mode {FULL, FILTERS}

    /**
     * Returns this so the call can be chained right after construction.
     */
    public NewsListFragment setMode(Mode mode) {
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
        View v = inflater.inflate(R.layout.news_activity, container, false);

        listView = (ListView) v.findViewById(R.id.list_view);
        listView.setEmptyView(v.findViewById(R.id.empty_view));

        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The tag panel is shown only when both conditions hold; otherwise it keeps the
            // visibility the layout gives it and tagsList stays null.
            if (mode == Mode.FILTERS && dbHelper.getPreparedQueries().tagsIsVisible(5, -1, false, Global.currentLanguage, false)) {
                tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
                // The list's direct parent is the container made visible, so the layout must nest
                // the tag list directly in a LinearLayout or this cast throws.
                tagsContainer = (LinearLayout) tagsList.getParent();
                tagsContainer.setVisibility(View.VISIBLE);
                Set<Integer> tagsIds = dbHelper.getPreparedQueries().tagsByActionType(5, -1, false, Global.currentLanguage, false, false, false);
                // Tags are first narrowed to a set of ids, then loaded as a cursor for those ids
                // in the current language.
                final TagsCursorAdapter tagAdapter = new TagsCursorAdapter(getActivity(), dbHelper.getPreparedQueries().tagsByIds(Global.currentLanguage, tagsIds, TagModel.TAGS_COLUMNS), 5, -1);
                tagAdapter.setListener(tagsListener);
                tagsList.setAdapter(tagAdapter);
                tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Passes the tapped row's id to the tag adapter; a resulting change comes
                        // back through tagsListener and the news are queried again.
                        tagAdapter.clickOnItem(view, (int) id);
                    }
                });
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first query runs here, once the activity exists, because getCursor casts the
        // activity; a null cursor leaves the list on its empty view.
        adapter = new NewsCursorAdapter(getActivity(), getCursor());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // Detaches the cursor from the adapter when the list view is torn down.
            adapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Started through the activity, so the result reaches the activity's onActivityResult;
            // the row id is narrowed to int and the host intent's "title" extra is passed along.
            getActivity().startActivityForResult(new Intent(getActivity(), NewsDetailsActivity.class).putExtra("id", (int) id).putExtra("title", NewsListFragment.this.getActivity().getIntent().getStringExtra("title")), NewsActivity.REQUEST_DETAILS);
        }
    };


    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            Set<Integer> savedItemsWithTagsIds = null;
            if (mode == Mode.FILTERS) {
                // With a non-empty set the filter subtitle is shown on the host; with an empty set
                // the subtitle is cleared and null is returned, so the list shows its empty view.
                savedItemsWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(5, -1, false, Global.currentLanguage, true, true, false);
                subTitle = !savedItemsWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;
                ((BaseActivity) getActivity()).setSubTitle(subTitle);
                if (savedItemsWithTagsIds.isEmpty()) {
                    return null;
                }
            }
            // In FULL mode the tag set is null, so only the language and currentQuery narrow the
            // result.
            return dbHelper.getPreparedQueries().getNews(5, true,
                    Global.currentLanguage,
                    mode == Mode.FILTERS ? savedItemsWithTagsIds : null,
                    currentQuery, NEWS_COLUMNS);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void update() {
        // Needs adapter from onActivityCreated; the new cursor replaces the old one.
        adapter.changeCursor(getCursor());
    }

    public void updateSearch(String currentQuery) {
        if (!TextUtils.isEmpty(currentQuery)) {
            // Example: "expo" becomes "%expo%", the SQL wildcard form that matches the text
            // anywhere; null or empty input clears the search.
            this.currentQuery = "%" + currentQuery + "%";
        } else {
            this.currentQuery = null;
        }
        update();
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Set on the tag adapter in onCreateView; each tag change runs the news query again.
     */
    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            update();
        }
    };
}
