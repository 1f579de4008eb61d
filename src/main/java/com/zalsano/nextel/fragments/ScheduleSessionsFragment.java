/*
 * Shows the days that have program sessions as groups of an expandable list; each day expands to
 * its sessions, and each session opens a details screen. The day rows come from two distinct-day
 * queries, one over session start times and one over end times. When the end-time query yields any
 * day missing from the start-time one, both sets are merged into one sorted in-memory cursor that
 * replaces the first. The resulting cursor becomes the group cursor of the session adapter, and an
 * expand listener keeps at most one day open.
 */
package com.zalsano.nextel.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.ProgramDetailsActivity;
import com.zalsano.nextel.adapters.ProgramSessionAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class ScheduleSessionsFragment extends BaseFragment {

    private ExpandableListView mList;
    private int mLastExpandedPosition = -1; // only one group is kept expanded at a time

    /**
     * Opens the details screen for the clicked session. It passes the child row id narrowed to int
     * and the title extra of the intent that started the hosting activity, and the hosting
     * activity gets the result under request code 1852.
     */
    private ExpandableListView.OnChildClickListener programListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {
            getActivity().startActivityForResult(
                    new Intent(activity, ProgramDetailsActivity.class)
                            .putExtra("id", (int) id)
                            .putExtra("title",
                                    getActivity().getIntent()
                                            .getStringExtra("title")),
                    1852);
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.program_sessions_list, container, false);

        mList = (ExpandableListView) mainView
                .findViewById(R.id.program_sessions_list);
        mList.setEmptyView(mainView.findViewById(R.id.empty_view));
        mList.setGroupIndicator(null);
        mList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // The previous group is collapsed only when a different group opens, so expanding
                // the same position again collapses nothing; the new position is stored either
                // way.
                if (mLastExpandedPosition != -1
                        && groupPosition != mLastExpandedPosition) {
                    mList.collapseGroup(mLastExpandedPosition);
                }
                mLastExpandedPosition = groupPosition;
            }
        });
        mList.setOnChildClickListener(programListener);

        // Start-time days are the base rows: a cursor whose first column is a day string ending in
        // midnight.
        Cursor cursor = getCursor(true);

        ProgramSessionAdapter adapter = new ProgramSessionAdapter(getActivity());

        try {
            List<Date> dates = new ArrayList<Date>();
            TreeSet<String> datesTree = new TreeSet<String>();
            boolean addNewItems = false;
            String tempDate;

            // Each day string is kept twice: parsed into a Date for the membership test below, and
            // as text in a TreeSet, which keeps the strings unique and in string order.
            if (cursor.moveToFirst()) {
                do {
                    tempDate = cursor.getString(0);
                    dates.add(DateUtils.parseSqlDate(tempDate));
                    datesTree.add(tempDate);
                } while (cursor.moveToNext());
            }

            Cursor endCursor = getCursor(false);

            try {
                if (endCursor.moveToFirst()) {
                    Date date;
                    do {
                        tempDate = endCursor.getString(0);
                        date = DateUtils.parseSqlDate(tempDate);

                        // Date.equals compares millisecond values, so a day already seen from
                        // either query is skipped, and only a genuinely new day sets addNewItems.
                        if (!dates.contains(date)) {
                            dates.add(date);
                            datesTree.add(tempDate);
                            addNewItems = true;
                        }
                    } while (endCursor.moveToNext());
                }

                // The cursor is rebuilt only when end times add a day; otherwise the start-time
                // cursor is used as is. Rebuilt rows come from the TreeSet, so start days {D1, D3}
                // plus end days {D3, D4} yield D1, D3, D4, each once and in string order.
                if (addNewItems) {
                    MatrixCursor matrixCursor = new MatrixCursor(
                            new String[]{"row1"});

                    ArrayList<String> datesArray = new ArrayList<String>(datesTree);
                    for (int i = 0; i < datesArray.size(); i++) {
                        matrixCursor.addRow(new Object[]{datesArray.get(i)});
                    }

                    // The start-time cursor is closed before the variable is pointed at the
                    // single-cursor MergeCursor wrapping the rebuilt rows.
                    cursor.close();
                    cursor = new MergeCursor(new Cursor[]{matrixCursor});
                }
            } finally {
                endCursor.close();
            }
        } catch (Exception e) {
            // A failure while reading or rebuilding is only logged, and the list still receives
            // whatever cursor the variable refers to at that point.
            e.printStackTrace();
        }

        adapter.setGroupCursor(cursor);
        mList.setAdapter(adapter);

        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewUtils.hideSoftKeyboard(activity);
    }

    /**
     * Runs the program-days query with a distinct projection that keeps the first ten characters
     * of startTime or endTime and appends a midnight time, so each day appears once. The
     * isStartTime flag picks that column and is also passed, negated, as one of the query's flags.
     * The helper is released in finally after the cursor has been obtained.
     */
    private Cursor getCursor(boolean isStartTime) {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            return dbHelper
                    .getPreparedQueries().programDays(
                            Global.currentLanguage,
                            -1,
                            false,
                            false,
                            true,
                            null,
                            !isStartTime,
                            String.format("distinct substr(%s, 1, 10) || ' 00:00:00.000'",
                                    isStartTime ? "startTime" : "endTime"));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }
}
