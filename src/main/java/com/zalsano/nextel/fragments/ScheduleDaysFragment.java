/*
 * Shows a program schedule as one tab per day: in full, for favorites only, or filtered by tags,
 * as chosen by the mode argument. newInstance stores the mode, event id and in-event flag as
 * arguments. Once the activity exists, loadData starts DataLoaderTask, which in the background
 * collects the distinct start and end days of the matching programs, merges and sorts them, and
 * builds the page adapter. Back on the UI thread, the task shows the pager and picks a starting
 * day and in-page focus from today's date in the event's time zone, or shows the empty view. The
 * subTitle field carries the tag-filter state from the task to the activity.
 */
package com.zalsano.nextel.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.BaseActivity;
import com.zalsano.nextel.activities.TagsListActivity;
import com.zalsano.nextel.adapters.SchedulePageAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.utils.DateUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class ScheduleDaysFragment extends BaseFragment {
    private static final String MODE = "mode";
    private static final String EVENT_ID = "event_id";
    private static final String IS_IN_EVENT = "isInEvent";
    /**
     * Mode values, passed as the MODE argument and switched on in the task and in
     * onCreateOptionsMenu.
     */
    public static final int FULL = 1007;
    public static final int FAVORITES = 1008;
    public static final int FILTERS = 1009;
    private ViewPager mPages;
    private PagerSlidingTabStrip mTitles;
    private View mEmpty;
    /**
     * substr keeps the first 10 characters of each time value and appends a fixed midnight suffix,
     * so every program on the same day yields an identical string, which distinct collapses to one
     * row per day.
     */
    private final String START_TIME = String.format("distinct substr(%s, 1, 10) || ' 00:00:00.000'", "startTime");
    private final String END_TIME = String.format("distinct substr(%s, 1, 10) || ' 00:00:00.000'", "endTime");

    /**
     * Stays null unless a filter-mode load finds tag ids; getSubTitle returns it, and
     * onPostExecute pushes it to the activity.
     */
    private String subTitle = null;

    public static ScheduleDaysFragment newInstance(int mode, int event_id, boolean isInEvent) {
        ScheduleDaysFragment fragment = new ScheduleDaysFragment();
        Bundle args = new Bundle();
        args.putInt(MODE, mode);
        args.putInt(EVENT_ID, event_id);
        args.putBoolean(IS_IN_EVENT, isInEvent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.schedule_days, container, false);

        mPages = (ViewPager) content.findViewById(R.id.schedule_days_pages);
        mTitles = (PagerSlidingTabStrip) content.findViewById(R.id.schedule_days_titles);
        mEmpty = content.findViewById(R.id.schedule_days_empty);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);

        return content;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTitles.setBackgroundColor(getResources().getColor(R.color.tab_background));
        mTitles.setDividerColor(getResources().getColor(R.color.tab_divider));
        mTitles.setTextColor(getResources().getColor(R.color.tab_text));
        mTitles.setIndicatorColor(getResources().getColor(R.color.tab_indicator));

        // Loading starts here, after onCreateView, so the pager, tab strip and empty view exist
        // when the task posts its result.
        loadData();
    }

    public void loadData() {
        // Nothing happens while the fragment is detached, so no helper is acquired without a task
        // to release it.
        if (getActivity() != null) {
            // The task queries the helper in the background and releases it when it is done.
            SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
            new DataLoaderTask(helper, getArguments().getInt(MODE)).execute();
        }

    }

    public String getSubTitle() {
        return subTitle;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SQLiteDataHelper helper = getHelperInternal();
        try {
            // A missing "event_id" extra yields -1, which is read as not being inside an event.
            int eventID = getActivity().getIntent().getIntExtra("event_id", -1);

            boolean isInEvent = eventID != -1;
            boolean tagCloudIsVisible;
            // 1009 is the FILTERS mode, and the other modes add no menu items. The tag entry
            // appears only when tagsIsVisible returns true, and its title comes from the
            // look-and-feel record with id 103.
            if (getArguments().getInt(MODE) == 1009) {
                tagCloudIsVisible = helper.getPreparedQueries().tagsIsVisible(1, eventID,
                        isInEvent, Global.currentLanguage, false);
                if (tagCloudIsVisible) {
                    inflater.inflate(R.menu.filter_activity, menu);
                    menu.findItem(R.id.action_search_tags).setTitle(
                            helper.getLooknFeelDAO().queryForId(Integer.valueOf(103)).getTitle());
                }
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search_tags:
                // Opens the tag list with action type 1 and the host's event id; starting through
                // the activity delivers the result for request code 103 to the activity. Returning
                // true marks the item as handled, while other items go to the superclass.
                getActivity().startActivityForResult(new Intent(getActivity(), TagsListActivity.class)
                                .putExtra("action_type", 1)
                                .putExtra("event_id",
                                        getActivity().getIntent().getIntExtra("event_id", -1)),
                        103);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * No execute arguments are used. Progress carries whether a tag filter is active, and the
     * result is the finished page adapter, or null when nothing could be loaded.
     */
    private class DataLoaderTask extends AsyncTask<Long, Boolean, SchedulePageAdapter> {
        private SQLiteDataHelper mHelper;
        private int mode;


        public DataLoaderTask(SQLiteDataHelper helper, int mode) {
            this.mHelper = helper;
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            // Shows the activity's progress indicator before the background work starts;
            // onPostExecute hides it again.
            activity.updateProgressBarVisibility(true);
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            // Runs on the UI thread; true means the filter query returned at least one tag id.
            subTitle = values[0] ? getString(R.string.tags_filter_on) : null;
        }

        @Override
        protected SchedulePageAdapter doInBackground(Long... params) {
            try {
                List<Date> dates = new ArrayList<>();
                Cursor values = null;
                int eventId = getArguments().getInt(EVENT_ID, -1);
                boolean isInEvent = getArguments()
                        .getBoolean(IS_IN_EVENT);
                HashSet<Integer> itemsWithTagsIds = null;
                // An unmatched mode leaves values null, so the method returns null and the empty
                // view is shown. This first pass collects each matching program's start day,
                // limited to favorites in FAVORITES mode and to the tag ids in FILTERS mode.
                switch (mode) {
                    case FULL:
                        values = mHelper.getPreparedQueries().programDays(Global.currentLanguage,
                                eventId,
                                isInEvent,
                                false,
                                false,
                                null,
                                false,
                                START_TIME);
                        break;
                    case FAVORITES:
                        values = mHelper.getPreparedQueries().programDays(Global.currentLanguage,
                                eventId,
                                isInEvent,
                                true,
                                null,
                                null,
                                false,
                                START_TIME);
                        break;
                    case FILTERS:
                        // These tag ids are reused for the end-day query and handed to the page
                        // adapter, and eventId != -1 serves as the in-event flag for this call. An
                        // empty set reports false through publishProgress, which leaves the
                        // subtitle off.
                        itemsWithTagsIds = mHelper.getPreparedQueries().tagsByActionType(1,
                                eventId,
                                eventId != -1,
                                Global.currentLanguage,
                                true,
                                true,
                                false);
                        publishProgress(!itemsWithTagsIds.isEmpty());
                        values = mHelper.getPreparedQueries().programDays(Global.currentLanguage,
                                eventId,
                                isInEvent,
                                false,
                                false,
                                itemsWithTagsIds,
                                false,
                                START_TIME);
                        break;
                }
                if (values == null) {
                    return null;
                }

                try {
                    if (values.moveToFirst()) {
                        do {
                            dates.add(DateUtils.parseSqlDate(values.getString(0)));
                        } while (values.moveToNext());
                    }
                } finally {
                    // Closing the cursor in finally releases it even if parsing a date throws.
                    values.close();
                }

                // The second pass gathers end days with the same filters, so a program ending on a
                // later day than it starts also gets a page for that day. Days already collected
                // are skipped.
                switch (mode) {
                    case FULL:
                        values = mHelper.getPreparedQueries().programDays(Global.currentLanguage,
                                eventId,
                                isInEvent,
                                false,
                                false,
                                null,
                                true,
                                END_TIME);
                        break;
                    case FAVORITES:
                        values = mHelper.getPreparedQueries().programDays(Global.currentLanguage,
                                eventId,
                                isInEvent,
                                true,
                                null,
                                null,
                                true,
                                END_TIME);
                        break;
                    case FILTERS:
                        values = mHelper.getPreparedQueries().programDays(Global.currentLanguage,
                                eventId,
                                isInEvent,
                                false,
                                false,
                                itemsWithTagsIds,
                                true,
                                END_TIME);
                        break;
                }

                try {
                    if (values.moveToFirst()) {
                        do {
                            Date date = DateUtils.parseSqlDate(values.getString(0));
                            if (!dates.contains(date)) {
                                dates.add(date);
                            }
                        } while (values.moveToNext());
                    }
                } finally {
                    values.close();
                }

                // The days end up in ascending order, which onPostExecute relies on when it
                // compares today with the first and last page.
                Collections.sort(dates);

                return new SchedulePageAdapter(getChildFragmentManager(), dates, mode, itemsWithTagsIds, eventId, isInEvent);
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }

        @Override
        protected void onPostExecute(SchedulePageAdapter schedulePageAdapter) {
            // The user may have left the screen before the load finished.
            if (!isAdded()) {
                return;
            }
            // A null adapter or one with no pages falls through to the empty view.
            if ((schedulePageAdapter != null) &&
                    (schedulePageAdapter.getCount() > 0)) {
                // The subtitle is pushed only while this fragment is shown; a hidden fragment
                // keeps it in subTitle for getSubTitle.
                if (!isHidden()) {
                    ((BaseActivity) getActivity()).setSubTitle(subTitle);
                }
                mEmpty.setVisibility(View.GONE);
                mPages.setVisibility(View.VISIBLE);
                mTitles.setVisibility(View.VISIBLE);

                int pageIndexToSet = 0;
                SchedulePageFragment.SchedulePageFocus inPageFocusType = SchedulePageFragment.SchedulePageFocus.FOCUS_CURRENT_TIME;

                // With several days, today picks the page. Take sorted days D1, D2 and D4. A today
                // before D1 opens page 0 at its first item, and a today after D4 opens the last
                // page at its last item. A today equal to D2 opens page 1 at the current time. D3
                // matches no page, so the first later day, D4 at index 2, opens at its first item.
                if (schedulePageAdapter.getCount() > 1) {
                    Calendar now = Calendar.getInstance();
                    // Removes the device zone offset to get UTC, then adds the event zone's offset
                    // at this moment, DST included. For example, 12:00 on a UTC+2 device is 10:00
                    // UTC, and a +5 event zone gives 15:00.
                    long utcTime = now.getTime().getTime() - now.getTimeZone().getOffset(now.getTimeInMillis());

                    SQLiteDataHelper helper = getHelperInternal();
                    try {
                        // The event time zone comes from the config row with id 0. The shifted
                        // instant is set back into the same calendar, so its day fields follow the
                        // event zone.
                        ConfigModel config = helper.getConfigDAO().queryForId(0);
                        now.setTime(new Date(TimeZone.getTimeZone(config.getEventsTimeZone()).getOffset(now.getTimeInMillis()) + utcTime));
                    } finally {
                        if (helper != null)
                            releaseHelperInternal();
                    }

                    // Zeroing the time fields turns today into a midnight value, which equals a
                    // page date only when both fall on the same day.
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    now.set(Calendar.SECOND, 0);
                    now.set(Calendar.MILLISECOND, 0);
                    now.getTimeInMillis();

                    Date today = now.getTime();

                    if (today.getTime() < schedulePageAdapter.getDate(0).getTime()) {
                        pageIndexToSet = 0;
                        inPageFocusType = SchedulePageFragment.SchedulePageFocus.FOCUS_FIRST_ITEM;
                    } else
                        // today is too late
                        if (today.getTime() > schedulePageAdapter.getDate(schedulePageAdapter.getCount() - 1).getTime()) {
                            pageIndexToSet = schedulePageAdapter.getCount() - 1;
                            inPageFocusType = SchedulePageFragment.SchedulePageFocus.FOCUS_LAST_ITEM;
                        } else
                            // today is between
                        {
                            long selectedTime = -1;
                            boolean incaugth = false;
                            for (int i = 0; i < schedulePageAdapter.getCount(); i++) {
                                selectedTime = schedulePageAdapter.getDate(i).getTime();
                                if (selectedTime == today.getTime()) {
                                    incaugth = true;
                                    pageIndexToSet = i;
                                    inPageFocusType = SchedulePageFragment.SchedulePageFocus.FOCUS_CURRENT_TIME;
                                    break;
                                }
                            }

                            if (!incaugth) {
                                for (int i = 0; i < schedulePageAdapter.getCount(); i++) {
                                    selectedTime = schedulePageAdapter.getDate(i).getTime();
                                    if (selectedTime > today.getTime()) {
                                        pageIndexToSet = i;
                                        inPageFocusType = SchedulePageFragment.SchedulePageFocus.FOCUS_FIRST_ITEM;
                                        break;
                                    }
                                }
                            }
                        }
                } else
                    // single day
                    if (schedulePageAdapter.getCount() == 1) {
                        inPageFocusType =
                                SchedulePageFragment.SchedulePageFocus.FOCUS_FIRST_ITEM;
                    }

                // The focus is stored on the adapter before it is attached. setViewPager follows
                // setAdapter because the tab strip builds its tabs from the pager's adapter.
                schedulePageAdapter.setSchedulePageFocusArgument(inPageFocusType);
                mPages.setAdapter(schedulePageAdapter);
                mTitles.setViewPager(mPages);
                mPages.setCurrentItem(pageIndexToSet);
            } else {
                mEmpty.setVisibility(View.VISIBLE);
                mPages.setVisibility(View.GONE);
                mTitles.setVisibility(View.GONE);
            }
            // The activity may be gone by the time the load finishes, so hiding the progress bar
            // is guarded.
            if (activity != null) {
                activity.updateProgressBarVisibility(false);
            }
        }
    }
}
