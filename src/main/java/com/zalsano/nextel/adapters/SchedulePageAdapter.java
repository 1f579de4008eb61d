/*
 * Supplies one schedule page per date to a view pager. getItem builds each SchedulePageFragment
 * from the date at that position plus the event, mode, focus and tag-filter values given to the
 * constructor and the setter. Pages that are live are tracked by position between instantiateItem
 * and destroyItem, and the page count follows the size of the date list.
 */
package com.zalsano.nextel.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zalsano.nextel.fragments.SchedulePageFragment;
import com.zalsano.nextel.utils.DateUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class SchedulePageAdapter extends FragmentStatePagerAdapter {

    private FragmentManager			mManager;
    /**
     * Maps a position to the fragment currently attached there; an entry exists from
     * instantiateItem until destroyItem for that position.
     */
    private SparseArray<SchedulePageFragment>	mFragments;
    private List<Date>				mDates;
    private int mode;
    private int eventId;
    private boolean isInEvent;
    SchedulePageFragment.SchedulePageFocus argPageFocusType;
    private HashSet<Integer> programWithTagsIds;

    public SchedulePageAdapter(final FragmentManager manager, final List<Date> dates, int mode,
                               HashSet<Integer> programWithTagsIds, int eventId, boolean isInEvent)
    {
        super(manager);
        mManager = manager;
        mDates = dates;
        mFragments = new SparseArray<SchedulePageFragment>();
        this.mode = mode;
        this.programWithTagsIds = programWithTagsIds;
        this.isInEvent = isInEvent;
        this.eventId = eventId;
    }

    /**
     * The focus is read only when getItem creates a fragment, so it must be set before the pager
     * builds its pages; pages already created keep the value they were given.
     */
    public void setSchedulePageFocusArgument(SchedulePageFragment.SchedulePageFocus inPageFocusType)
    {
        this.argPageFocusType = inPageFocusType;
    }
    
    public Date getDate(int position) {
        return mDates == null ? null : mDates.get(position);
    }
    
    @Override
    public Fragment getItem(int position) {
        return SchedulePageFragment.newInstance(eventId, isInEvent, mDates.get(position), mode, argPageFocusType, programWithTagsIds);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position < 0 && position > mDates.size() - 1 ? "" : DateUtils.PROGRAMS_TO_DATE.format(mDates.get(position));
    }

    @Override
    public int getCount() {
        return mDates.size();
    }

    @Override
    public Parcelable saveState() {
    	return null;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final SchedulePageFragment fragment = (SchedulePageFragment)super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
    	// Removes the fragment stored for this position in its own transaction before the base
    	// class handles the page, then drops the map entry so the position no longer points at it.
    	mManager.beginTransaction().remove(mFragments.get(position)).commit();
    	mFragments.remove(position);
        super.destroyItem(container, position, object);
    }

}
