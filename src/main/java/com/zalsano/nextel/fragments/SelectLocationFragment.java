package com.zalsano.nextel.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.SelectLocationActivity;
import com.zalsano.nextel.adapters.sectionadapter.Sectionizer;
import com.zalsano.nextel.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.PinnedSectionListView;

import java.util.ArrayList;

/**
 * Lists the locations whose ids the host activity got under SelectLocationActivity.LOCATION_IDS,
 * grouped under their floor, and reports the tapped one to the host, which must implement
 * LocationSelectionListener. Fictive locations and locations without a title in the current
 * language are left out.
 */
public class SelectLocationFragment extends BaseFragment {

    public interface LocationSelectionListener {
        void onLocationSelected(int id);
    }

    /**
     * The location id is returned as _id, which CursorAdapter needs and the click handler reads.
     */
    private static final String[] COLUMNS = {"L._id AS _id", "localizedLocationTitle", "localizedFloorTitle"};

    private PinnedSectionListView pinnedListView;

    private Cursor listCursor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pinned_list_activity, container, false);

        pinnedListView = (PinnedSectionListView) v.findViewById(R.id.list_view);
        pinnedListView.setEmptyView(v.findViewById(R.id.empty_view));
        pinnedListView.setOnItemClickListener(onItemClickListener);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ArrayList<Integer> ids = getActivity().getIntent().getIntegerArrayListExtra(SelectLocationActivity.LOCATION_IDS);

        Cursor cursor;
        int listHeaderColor;
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            listHeaderColor = LFUtils.getListHeaderColor(dbHelper);
            cursor = dbHelper.getPreparedQueries().floorsWithLocationsByIds(Global.currentLanguage, ids, COLUMNS);
            listCursor = cursor;
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1,
                cursor, new String[]{"localizedLocationTitle"}, new int[]{android.R.id.text1}, 0);

        pinnedListView.setShadowColor(listHeaderColor);
        // The query sorts by floor first, so each floor's locations are contiguous under one
        // header.
        pinnedListView.setAdapter(new SimpleSectionAdapter<Cursor>(getActivity(), adapter, R.layout.list_header,
                R.id.title, floorSectionizer, listHeaderColor, R.id.divider));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (listCursor != null) {
            listCursor.close();
            listCursor = null;
        }
    }

    private Sectionizer<Cursor> floorSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor c) {
            String floor = c.getString(c.getColumnIndex("localizedFloorTitle"));
            return TextUtils.isEmpty(floor) ? "" : floor;
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id is the location id.
            ((LocationSelectionListener) getActivity()).onLocationSelected((int) id);
        }
    };
}
