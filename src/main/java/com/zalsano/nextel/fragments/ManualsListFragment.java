/*
 * Shows a list of device rows from the local database in one of four modes, and opens a details
 * screen when a row is tapped. The caller picks the mode and the tap target through setMode before
 * the activity is created. onActivityCreated then builds the adapter from getCursor, and update or
 * updateSearch later swap in a fresh cursor. getCursor reads the mode, the current query and the
 * sort order; in filter mode it also records the subtitle that getSubTitle returns. In search mode
 * with no query the adapter gets no cursor, so only the empty view shows.
 */
package com.zalsano.nextel.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.DeviceErrorsActivity;
import com.zalsano.nextel.activities.ManualDetailsActivity;
import com.zalsano.nextel.adapters.ManualsCursorAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.utils.LFUtils;

import java.util.Set;

public class ManualsListFragment extends BaseFragment {

    public enum Mode {
        NOT_FAVORITES, FAVORITES, FILTERS, SEARCH
    }

    /**
     * Columns passed to getDevices; "_id" gives the row id that the click listener receives as the
     * device id.
     */
    private final String[] COLUMNS = new String[]{
            "_id",
            "name",
            "serialNumber",
            "image"
    };
    private final String SORT_BY_NAME = String.format("%s COLLATE NOCASE", "name");

    /**
     * Stays 0 if setMode is never called, and 0 is not -1, so taps then take the first branch of
     * the click listener and open DeviceErrorsActivity.
     */
    private int targetActionType;
    /**
     * Set through setMode; it shapes getCursor and decides whether an empty search shows nothing.
     */
    private Mode mode = Mode.NOT_FAVORITES;
    private boolean goToModuleAfterAddingToFavorites;
    private String subTitle;
    private String currentQuery;
    private ManualsCursorAdapter adapter;
    private String sortOrder;
    private ListView listView;

    /**
     * Returns this so it can be chained right after construction; the values only take effect at
     * the next cursor load or tap.
     */
    public ManualsListFragment setMode(Mode mode, int targetActionType, boolean goToModuleAfterAddingToFavorites) {
        this.mode = mode;
        this.targetActionType = targetActionType;
        this.goToModuleAfterAddingToFavorites = goToModuleAfterAddingToFavorites;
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

        View view = inflater.inflate(R.layout.list_activity, container, false);

        listView = (ListView) view.findViewById(R.id.list_view);
        // The empty view is shown whenever the adapter has no rows or no cursor, which covers a
        // search with no query.
        listView.setEmptyView(view.findViewById(R.id.empty_view));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be set before getCursor runs below, because getCursor passes sortOrder to
        // getDevices.
        sortOrder = SORT_BY_NAME;
        adapter = new ManualsCursorAdapter(getActivity(),
                mode == Mode.SEARCH && TextUtils.isEmpty(currentQuery) ? null : getCursor());
        listView.setDivider(getResources().getDrawable(R.drawable.list_divider));
        listView.setDividerHeight(LFUtils.getPixelsFromDp(getActivity(), 1));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // Hands the adapter a null cursor so it stops holding the database cursor once the
            // list view is gone.
            adapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // -1 always opens ManualDetailsActivity without the favorites flag; any other value
            // picks ManualDetailsActivity only when it equals 47, and otherwise
            // DeviceErrorsActivity.
            if (targetActionType != -1) {
                getActivity().startActivityForResult(
                        new Intent(
                                getActivity(),
                                targetActionType == 47
                                        ? ManualDetailsActivity.class
                                        : DeviceErrorsActivity.class)
                                .putExtra("device_id", (int) id)
                                .putExtra("title", getActivity().getIntent().getStringExtra("title"))
                                .putExtra("goToModuleAfterAddingToFavorites", goToModuleAfterAddingToFavorites),
                        0);
            } else {
                getActivity().startActivityForResult(
                        new Intent(getActivity(), ManualDetailsActivity.class)
                                .putExtra("title", getActivity().getIntent().getStringExtra("title"))
                                .putExtra("device_id", (int) id),
                        0);
            }
        }
    };

    /**
     * Opens the helper only for the query and releases it in finally, after the cursor has been
     * built but before it is returned.
     */
    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            Set<Integer> filter = null;
            if (mode == Mode.FILTERS) {
                filter = dbHelper.getPreparedQueries().tagsByActionType(47,
                        -1, false, Global.currentLanguage, true, true, false);

                // The subtitle is only set in filter mode, so outside that mode getSubTitle
                // returns whatever an earlier filter load left.
                subTitle = !filter.isEmpty() ? getString(R.string.tags_filter_on) : null;
            }

            return dbHelper.getPreparedQueries().getDevices(Global.currentLanguage,
                    mode == Mode.FAVORITES, mode == Mode.FILTERS ? filter : null, currentQuery, sortOrder, COLUMNS);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void update() {
        // Mirrors the check in onActivityCreated, so clearing a search empties the list instead of
        // listing every device.
        if (mode == Mode.SEARCH && TextUtils.isEmpty(currentQuery)) {
            adapter.changeCursor(null);
        } else {
            adapter.changeCursor(getCursor());
        }
    }

    public void updateSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            // The query gets a percent sign on each side, so "pump" is stored as "%pump%"; null or
            // empty input clears the query.
            currentQuery = "%" + query + "%";
        } else {
            currentQuery = null;
        }
        update();
    }

    public String getSubTitle() {
        return subTitle;
    }

}
