/*
 * Shows tourist info entries grouped by category. The category list is loaded on a background
 * CursorLoader, and each category's entries are queried on the calling thread. When exactly one
 * category comes back, its entries fill a plain ListView; otherwise an ExpandableListView shows
 * the categories and fetches each group's children through childrenCursorListener. Mode picks, in
 * both the loader and the child queries, whether only favorites are read. A tap on an entry opens
 * the details screen through the host activity. update restarts the loader, and currentOpenGroup
 * lets the expanded group be opened again after a reload.
 */
package com.zalsano.nextel.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.TouristInfoDetailsActivity;
import com.zalsano.nextel.adapters.TouristCursorAdapter;
import com.zalsano.nextel.adapters.TouristExpandableAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TouristListFragment extends BaseFragment {

    public enum Mode {FULL, FAVORITE}

    private Mode mode = Mode.FULL;
    /**
     * -1 means no group is open. The value survives loader restarts so onLoadFinished can expand
     * the same group again.
     */
    private int currentOpenGroup = -1;
    private TextView nothingToShow;
    private TouristCursorAdapter listAdapter;
    private Cursor listCursor;
    private ListView listView;
    private TouristExpandableAdapter expandableListAdapter;
    private ExpandableListView expandableListView;
    private View view;

    /**
     * Keeps exactly one of the two lists visible.
     */
    private void setUseExpandableListView(boolean value) {
        listView.setVisibility(value ? View.GONE : View.VISIBLE);
        expandableListView.setVisibility(!value ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns this for chaining. Mode is read when a loader is created and on each child query.
     */
    public TouristListFragment setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tourist_list_fragment, container, false);
        nothingToShow = (TextView) view.findViewById(R.id.no_items);
        expandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list);
        expandableListView.setOnGroupClickListener(groupClickListener);
        expandableListView.setOnChildClickListener(childClickListener);
        expandableListView.setGroupIndicator(null);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(onItemClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses loader id 0, the same id update restarts. onCreateLoader reads only mode and
        // ignores the arguments bundle.
        getLoaderManager().initLoader(0, getArguments(), loaderCallbacks);
    }

    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Returning true from this listener stops the default toggle, so the listener manages
            // expansion itself. A click on an open group collapses it, disables its view and
            // clears currentOpenGroup. A click on a closed group collapses the others first, so at
            // most one group stays open.
            if (expandableListView.isGroupExpanded(groupPosition)) {
                expandableListView.collapseGroup(groupPosition);
                View groupView = v;
                if (groupView != null) {
                    groupView.setEnabled(false);
                }
                currentOpenGroup = -1;
            } else {
                currentOpenGroup = groupPosition;
                for (int i = 0; i < expandableListView.getCount(); i++) {
                    expandableListView.collapseGroup(i);
                    // only rows currently on screen have a child view
                    View child = expandableListView.getChildAt(i);
                    if (child != null) {
                        child.setSelected(false);
                    }
                }
                View groupView = v;
                if (groupView != null) {
                    groupView.setEnabled(true);
                }
                expandableListView.expandGroup(groupPosition);
            }
            return true;
        }
    };

    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            startDetailsActivity((int) id);
            // Returns false, reporting the click as not handled.
            return false;
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            startDetailsActivity((int) id);
        }
    };

    private void startDetailsActivity(int id) {
        // Starts the activity through the host activity, not the fragment, so the result with
        // request code 102 goes to the activity. The host's own "title" extra is passed along.
        getActivity().startActivityForResult(new Intent(getActivity(), TouristInfoDetailsActivity.class)
                .putExtra("id", id)
                .putExtra("title", getActivity().getIntent().getStringExtra("title")), 102);
    }

    private TouristExpandableAdapter.ChildrenCursorListener childrenCursorListener = new TouristExpandableAdapter.ChildrenCursorListener() {
        @Override
        public Cursor getChildrenCursor(Cursor top) {
            // Each group's children come from a query keyed by that group's _id column.
            return getChildCursor(top.getInt(top.getColumnIndex("_id")));
        }
    };

    /**
     * The favorites flag is true only in FAVORITE mode. The helper is released whether the query
     * returns or throws.
     */
    private Cursor getChildCursor(int categoryId) {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            switch (mode) {
                case FULL:
                    return dbHelper.getPreparedQueries().touristsByCategory(Global.currentLanguage, categoryId, false);
                case FAVORITE:
                    return dbHelper.getPreparedQueries().touristsByCategory(Global.currentLanguage, categoryId, true);
            }
        } finally {
            if (dbHelper != null) releaseHelperInternal();
        }
        return null;
    }

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new MyCursorLoader(getActivity(), mode);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // a single category is shown as a plain list of its items
            if (data.getCount() == 1) {
                // Moves to the only row so its _id can be read. That category's entries are then
                // loaded straight into the flat list.
                data.moveToFirst();
                setUseExpandableListView(false);
                Cursor oldCursor = listCursor;
                listCursor = getChildCursor(data.getInt(data.getColumnIndex("_id")));
                listAdapter = new TouristCursorAdapter(getActivity(), listCursor);
                listView.setAdapter(listAdapter);
                // The old cursor is closed only after the new adapter is attached, so the list
                // never holds a closed cursor.
                if (oldCursor != null) oldCursor.close();
            } else {
                setUseExpandableListView(true);
                // Zero categories also reach this branch, which gives an empty expandable list. A
                // new adapter is built on each load, and the remembered group is then expanded
                // again.
                expandableListAdapter = new TouristExpandableAdapter(getActivity(), data, childrenCursorListener);
                expandableListView.setAdapter(expandableListAdapter);
                if (currentOpenGroup != -1) {
                    expandableListView.expandGroup(currentOpenGroup);
                }
            }
            // The empty message depends on the category count, not on the number of entries.
            nothingToShow.setVisibility(data.getCount() != 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Static, and it keeps the application context rather than the one passed in, so the loader
     * holds no reference to the activity. Mode is copied in when each loader is created.
     */
    private static class MyCursorLoader extends CursorLoader {

        private Context context;
        private Mode mode;

        public MyCursorLoader(Context context, Mode mode) {
            super(context);
            this.context = context.getApplicationContext();
            this.mode = mode;
        }

        @Override
        public Cursor loadInBackground() {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                // Requests only the category title column, plus the favorites-only flag.
                return dbHelper.getPreparedQueries().categoriesInTourists(Global.currentLanguage, new String[]{"localizedCategoryTitle"}, mode == Mode.FAVORITE);
            } finally {
                if (dbHelper != null) OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public void update() {
        // Throws away the current loader and builds a new one through onCreateLoader, which picks
        // up the current mode.
        getLoaderManager().restartLoader(0, getArguments(), loaderCallbacks);
    }
}
