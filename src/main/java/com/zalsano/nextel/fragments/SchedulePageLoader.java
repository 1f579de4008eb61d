/*
 * Builds, off the main thread, the data for one schedule page: the programs of a day placed into
 * location columns, plus the column titles. Program and location ids come from a day query, and
 * each program is loaded through the DAO and grouped by location. The locations found are then
 * looked up, and a nameless fictive column is appended when needed. Each program gets the index of
 * its column. The last result is cached in mData, and the loader lifecycle overrides either
 * deliver that cache or force a new load.
 */
package com.zalsano.nextel.fragments;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.LocationModel;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.zalsano.nextel.utils.DateUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SchedulePageLoader extends AsyncTaskLoader<SchedulePageLoader.Result> {

    /**
     * The last delivered result. onStartLoading delivers it again without querying, and onReset
     * clears it.
     */
    private Result mData;
    private final Date mCurrentDate;

    private int mode;
    private HashSet<Integer> programWithTagsIds;
    private int eventId;
    private boolean isInEvent;


    public SchedulePageLoader(Context context, Date date, int mode, HashSet<Integer> programWithTagsIds,
                              int eventId, boolean isInEvent) {
        super(context);
        mCurrentDate = date;

        this.mode = mode;
        this.programWithTagsIds = programWithTagsIds;
        this.eventId = eventId;
        this.isInEvent = isInEvent;
    }

    @Override
    public Result loadInBackground() {
        // The helper is released in the outer finally, on both the success path and the exception
        // path.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            String date = DateUtils.formatSqlDate(mCurrentDate);
            // Only the first ten characters of the formatted date are passed to the day query.
            date = date.substring(0, 10);

            // Maps each location id to its programs. Location id 0 is treated as the fictive
            // column further down.
            Map<Integer, Set<ProgramModel>> idsForColumns = new HashMap<Integer, Set<ProgramModel>>();

            // mode 1008 shows the whole schedule, mode 1009 only programs with the given tags
            Cursor cursor = helper.getPreparedQueries().programsForDay(Global.currentLanguage, eventId, isInEvent, date, mode == 1008, mode == 1008 ? null : false, mode == 1009 ? programWithTagsIds : null, "_id", "locationId");
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Each row supplies only ids. The full ProgramModel is loaded with a
                        // separate queryForId per row.
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        int locationId = cursor.getInt(cursor.getColumnIndex("locationId"));
                        if (!idsForColumns.containsKey(locationId)) {
                            idsForColumns.put(locationId, new HashSet<ProgramModel>());
                        }
                        idsForColumns.get(locationId).add(helper.getProgramsDAO().queryForId(id));


                    } while (cursor.moveToNext());

                }
            } finally {
                cursor.close();
            }

            StringBuilder builder = new StringBuilder();

            // Collects only the non-zero ids, and only to check whether any real location exists.
            // The locations query itself receives the full key set.
            for (int id : idsForColumns.keySet()) {
                if (id != 0) {
                    if (builder.length() > 0) {
                        builder.append(',');
                    }
                    builder.append(id);
                }
            }

            List<LocationModel> locationList = new ArrayList<LocationModel>();

            if (builder.length() > 0) {
                // Location rows come back in cursor order, and that order becomes the column
                // order.
                cursor = helper.getPreparedQueries().locationsByIds(Global.currentLanguage, idsForColumns.keySet(), "localizedLocationTitle", "_id", "fictive");
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            LocationModel locationModel = new LocationModel();
                            locationModel.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                            locationModel.setUtilityTitle(cursor.getString(cursor.getColumnIndex("localizedLocationTitle")));
                            locationModel.setFictive(cursor.getInt(cursor.getColumnIndex("fictive")) == 1);
                            locationList.add(locationModel);
                        } while (cursor.moveToNext());

                    }
                } finally {
                    cursor.close();
                }
            }

            // Appends the fictive column last when some programs have location id 0, or when the
            // query returned fewer locations than were grouped. Example: keys {5, 7} with only
            // location 5 returned gives 1 < 2, so column 1 becomes fictive and the programs of
            // location 7 land there.
            if (idsForColumns.containsKey(0) || locationList.size() < idsForColumns.size()) {
                LocationModel fictiveLocation = new LocationModel();
                fictiveLocation.setId(0);
                fictiveLocation.setUtilityTitle("");
                fictiveLocation.setFictive(true);
                locationList.add(fictiveLocation);
            }

            Map<Integer, Integer> columnsForIds = new HashMap<Integer, Integer>();

            // A column index is a location's position in locationList, so titles and columns stay
            // aligned.
            for (int row = 0; row < locationList.size(); row++) {
                columnsForIds.put(locationList.get(row).getId(), row);
            }

            List<ProgramModel> programs = new ArrayList<ProgramModel>();

            for (int locationId : idsForColumns.keySet()) {
                Set<ProgramModel> temp = idsForColumns.get(locationId);
                for (ProgramModel model : temp) {
                    // Programs whose location has no title row go to the column of id 0. The
                    // condition above guarantees that column exists in that case.
                    if (columnsForIds.containsKey(locationId)) {
                        model.setColumn(columnsForIds.get(locationId));
                    } else {
                        model.setColumn(columnsForIds.get(0));
                    }
                    programs.add(model);
                }
            }

            final Result result = new Result();
            result.setSchedules(programs);
            result.setTitles(locationList);

            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public void deliverResult(Result data) {
        // A result that arrives after reset is dropped and not cached.
        if (isReset()) {
            // An async query came in while the loader is reset
            return;
        }
        mData = data;

        // When the loader is stopped, the result is only cached and is delivered at the next
        // onStartLoading.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }

        // Reloads when the content-changed flag was set or nothing is cached yet, after first
        // handing any cached result to the client.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // Also cancels any background load still in progress.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Stops loading before dropping the cache, so an in-flight load cannot refill it.
        onStopLoading();

        if (mData != null) {
            mData = null;
        }
    }

    /**
     * Holds the programs, each with its column already set, and the column titles in column order.
     */
    public static class Result {

        private List<ProgramModel> schedules;
        private List<LocationModel> titles;

        public List<ProgramModel> getSchedules() {
            return schedules;
        }

        public void setSchedules(List<ProgramModel> schedules) {
            this.schedules = schedules;
        }

        public List<LocationModel> getTitles() {
            return titles;
        }

        public void setTitles(List<LocationModel> titles) {
            this.titles = titles;
        }
    }

}
