/*
 * Shows one day's schedule page and forwards taps on its items and location titles to the host
 * activity. newInstance packs the day, mode, event, tag filter and focus choice into the
 * arguments, and onCreate turns the focus choice back into an enum. onActivityCreated starts a
 * SchedulePageLoader with those arguments. When the loader finishes, the programs are sorted, a
 * time to scroll to is picked, and everything is handed to ScheduleView. onAttach must run before
 * any tap is forwarded, and onCreateView must run before the loader callbacks, because those
 * callbacks use the views it stores.
 */
package com.zalsano.nextel.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.zalsano.nextel.widgets.ScheduleView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class SchedulePageFragment extends BaseFragment {

    /**
     * Chooses where ScheduleView first scrolls to. It travels through the arguments as the
     * constant's name string.
     */
    public enum SchedulePageFocus {
        FOCUS_FIRST_ITEM, FOCUS_LAST_ITEM, FOCUS_CURRENT_TIME
    }

    private static final String ARG_CURRENT_DATE = "currentDate";
    private static final String ARG_INITIAL_FOCUS_TYPE = "initial_focus";
    private static final String ARG_MODE = "mode";
    private static final String ARG_PROGRAM_TAGS_IDS = "program_tags_ids";
    private static final String ARG_IS_IN_EVENT = "isInEvent";
    private static final String ARG_EVENT_ID = "eventId";

    /**
     * Set in onAttach and cleared in onDetach. The item and title click listeners call through it.
     */
    private SchedulePageProcessorActivity mActivity;

    private ScheduleView mSchedule;

    private View mEmpty;

    /**
     * Resolved once in onCreate from the arguments and read again in onLoadFinished.
     */
    private SchedulePageFocus mInitialFocusType;

    /**
     * Every parameter goes into the arguments bundle, so it survives when the fragment is
     * re-created. A null focus type is left out, which makes onCreate fall back to
     * FOCUS_FIRST_ITEM. The program id set is stored as a Serializable and read back unchanged by
     * onCreateLoader.
     */
    public static SchedulePageFragment newInstance(int eventId, boolean isInEvent, Date date, int mode, SchedulePageFocus initialFocusType, HashSet<Integer> programsIds) {
        final SchedulePageFragment fragment = new SchedulePageFragment();

        final Bundle args = new Bundle();
        args.putSerializable(ARG_CURRENT_DATE, date);
        args.putInt(ARG_MODE, mode);
        args.putInt(ARG_EVENT_ID, eventId);
        args.putBoolean(ARG_IS_IN_EVENT, isInEvent);
        if (initialFocusType != null) args.putString(ARG_INITIAL_FOCUS_TYPE, initialFocusType.toString());
        args.putSerializable(ARG_PROGRAM_TAGS_IDS, programsIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enum.valueOf throws on a null name (focus type missing) and on an unknown name. Both
        // cases are caught and fall back to FOCUS_FIRST_ITEM.
        try {
            mInitialFocusType = SchedulePageFocus.valueOf(getArguments().getString(ARG_INITIAL_FOCUS_TYPE));
        } catch (Exception ex) {
            mInitialFocusType = SchedulePageFocus.FOCUS_FIRST_ITEM;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View content = inflater.inflate(R.layout.schedule_page, container, false);
        mSchedule = (ScheduleView) content.findViewById(R.id.schedule_schedule);
        mSchedule.setOnItemClickListener(new ScheduleView.OnItemClickListener() {
            @Override
            public void onItemClicked(int id) {
                mActivity.onScheduleItemClicked(id);
            }

            @Override
            public void onTitleClicked(int locationId) {
                mActivity.onLocationTitleClicked(locationId);
            }
        });
        mEmpty = content.findViewById(R.id.schedule_page_empty);
        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses loader id 0 and passes the fragment's own arguments as the loader args. initLoader
        // reuses an existing loader with this id, so after a configuration change the cached
        // result is delivered again instead of being queried again.
        getLoaderManager().initLoader(0, getArguments(), mLoaderCallbacks);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast when the host does not implement the callback interface, because the click
        // listeners depend on it.
        if (activity instanceof SchedulePageProcessorActivity) {
            mActivity = (SchedulePageProcessorActivity) activity;
        } else {
            throw new IllegalArgumentException("Activity must implement SchedulePageProcessorActivity interface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    private LoaderManager.LoaderCallbacks<SchedulePageLoader.Result> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<SchedulePageLoader.Result>() {

        @Override
        public Loader<SchedulePageLoader.Result> onCreateLoader(int id, Bundle args) {
            // Turns on the activity's indeterminate progress indicator. onLoadFinished and
            // onLoaderReset turn it off.
            getActivity().setProgressBarIndeterminateVisibility(true);
            // A missing event id becomes -1. The date, event id and event flag come from args,
            // while the mode and the tag id set come from getArguments(). Both are the same bundle
            // here because initLoader passes the arguments.
            return new SchedulePageLoader(getActivity(), (Date) args.getSerializable(ARG_CURRENT_DATE), getArguments().getInt(ARG_MODE), (HashSet<Integer>) getArguments().getSerializable(ARG_PROGRAM_TAGS_IDS), args.getInt(ARG_EVENT_ID, -1), args.getBoolean(ARG_IS_IN_EVENT));
        }

        @Override
        public void onLoadFinished(Loader<SchedulePageLoader.Result> loader, SchedulePageLoader.Result data) {
            // A null result is what the loader returns after catching any exception, so it is
            // shown as the empty page.
            if (data != null) {
                final SQLiteDataHelper helper = getHelperInternal();
                try {

                    // The config row with id 0 supplies the events time zone, which is used for
                    // the current-time focus and passed to the view.
                    final ConfigModel mConfig = helper.getConfigDAO().queryForId(0);

                    mEmpty.setVisibility(android.view.View.GONE);

                    final Date currentDate = (Date) getArguments().getSerializable(ARG_CURRENT_DATE);

                    List<ProgramModel> schedules = data.getSchedules();
                    // Sorts in place. getSchedules returns the same list object, so the
                    // data.getSchedules() passed to setData below is this sorted list.
                    Collections.sort(schedules);

                    Date initialFocusDate;
                    // This copy of the page date stays as the focus target when the day has no
                    // programs.
                    initialFocusDate = new Date(currentDate.getTime());

                    if (schedules.size() > 0) {
                        switch (mInitialFocusType) {
                            case FOCUS_FIRST_ITEM:
                                // With the list sorted, this picks the first program that is still
                                // worth showing at the page date.
                                int index = getIndexFirstItemToBeShown(schedules, currentDate);
                                initialFocusDate = schedules.get(
                                        index).getStartTime();
                                break;
                            case FOCUS_LAST_ITEM:
                                initialFocusDate = schedules.get(
                                        schedules.size() - 1).getStartTime();
                                break;
                            default:
                                Calendar calendar = Calendar.getInstance();
                                Date currentDate2 = calendar.getTime();
                                // Shifts the current instant by the difference between the events
                                // zone offset and the device zone offset. For example, on a device
                                // at UTC+3 with events at UTC+1, the result is two hours earlier,
                                // so reading it in device time gives the event venue's wall-clock
                                // time.
                                long now = currentDate2.getTime() - calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
                                initialFocusDate = new Date(now + TimeZone.getTimeZone(mConfig.getEventsTimeZone()).getOffset(currentDate2.getTime()));
                                break;
                        }
                    }

                    // The boolean argument is true only for FOCUS_CURRENT_TIME. The events time
                    // zone is passed along as well.
                    mSchedule.setData(
                            currentDate,
                            data.getTitles(),
                            data.getSchedules(),
                            initialFocusDate,
                            mInitialFocusType == SchedulePageFocus.FOCUS_CURRENT_TIME,
                            mConfig.getEventsTimeZone()
                    );
                } finally {
                    // The helper from getHelperInternal is released even when the config query or
                    // setData throws.
                    if (helper != null) {
                        releaseHelperInternal();
                    }
                }
            } else {
                mEmpty.setVisibility(android.view.View.VISIBLE);
            }
            // getActivity() can be null if the fragment was detached before the load completed.
            if (getActivity() != null) getActivity().setProgressBarIndeterminateVisibility(false);
        }

        @Override
        public void onLoaderReset(Loader<SchedulePageLoader.Result> loader) {
            // mEmpty is still null if the loader is reset before onCreateView has run.
            if (mEmpty != null)
                mEmpty.setVisibility(android.view.View.VISIBLE);
            if (getActivity() != null)
                getActivity().setProgressBarIndeterminateVisibility(false);
        }


    };

    /**
     * The host activity must implement this interface, which onAttach enforces. Taps on items
     * report a program id, and taps on column titles report a location id.
     */
    public interface SchedulePageProcessorActivity {

        /**
         * Called when an schedule module is definitely tapped.
         *
         * @param id an id of schedule module that has just been tapped.
         */
        void onScheduleItemClicked(int id);

        void onLocationTitleClicked(int id);

    }

    /**
     * Scans the sorted list and returns the first index that either starts at or after
     * currentDate, or has already started and has more than 60000 ms left. It returns 0 when
     * nothing matches. Example with the page at 10:00: a program from 9:00 to 10:00:30 is skipped
     * (30 s left), and a following program from 9:30 to 11:00 is picked.
     */
    private int getIndexFirstItemToBeShown(List<ProgramModel> schedules, Date currentDate) {
        int index = 0;

        for (int i = 0; i < schedules.size(); i++) {
            if (schedules.get(i).getStartTime().getTime() >= currentDate.getTime()) {
                //Берем первую программу, которая начинается позже текущего времени
                index = i;
                break;
            } else if (schedules.get(i).getStartTime().before(currentDate)
                    //берем программу, которая идет в данный момент, если до ее конца
                    //остается больше одной минуты
                    && schedules.get(i).getEndTime().getTime() - currentDate.getTime() > 60000L) {
                index = i;
                break;
            }
        }

        return index;
    }


}
