/*
 * Wraps another BaseAdapter and inserts a header row before each group of items that share a
 * section title from the Sectionizer. findSections walks the wrapped items once and records each
 * new title with the list position of its header, which is the item index plus the number of
 * headers already placed. getIndexForPosition maps a list position back to a wrapped item index by
 * subtracting the headers before it. Header rows use view type 0, are disabled and are reported as
 * pinned, and the wrapped adapter's view types are shifted up by one. Both notify methods rebuild
 * the section map before notifying observers, so positions stay in step with the data.
 */
package com.zalsano.nextel.adapters.sectionadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalsano.nextel.widgets.PinnedSectionListView;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleSectionAdapter<T> extends BaseAdapter implements SectionIndexer,
        PinnedSectionListView.PinnedSectionListAdapter {

    static final String TAG = SimpleSectionAdapter.class.getSimpleName();
    static final boolean DEBUG = false;

    private static final int VIEW_TYPE_SECTION_HEADER = 0x00;

    private Context mContext;

    private BaseAdapter mListAdapter;

    private int mSectionHeaderLayoutId;

    private int mSectionTitleTextViewId;

    /**
     * -1 means no colour; together with mSectionDividerId it decides whether header title and
     * divider are tinted.
     */
    private int mInteractiveColor = -1;

    private int mSectionDividerId = -1;

    private Sectionizer<T> mSectionizer;

    /**
     * Maps each title to the list position of its header. LinkedHashMap keeps insertion order,
     * which findSections makes ascending by position, and getIndexWithinSections relies on that
     * order.
     */
    private Map<String, Integer> mSections;

    /**
     * Titles in the same order as mSections, so an array index is the section number used by
     * SectionIndexer.
     */
    private String[] mSectionTitles;

    public SimpleSectionAdapter(
            Context context,
            BaseAdapter listAdapter,
            int sectionHeaderLayoutId,
            int sectionTitleTextViewId,
            Sectionizer<T> sectionizer,
            int interactiveColor,
            int sectionDividerId) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }
        if (listAdapter == null) {
            throw new IllegalArgumentException("listAdapter cannot be null.");
        }
        if (sectionizer == null) {
            throw new IllegalArgumentException("sectionizer cannot be null.");
        }
        // Inflates the header layout once so a bad id fails at construction. A missing view is not
        // an instance of TextView, so it is rejected as well.
        if (!isTextView(context, sectionHeaderLayoutId, sectionTitleTextViewId)) {
            throw new IllegalArgumentException("sectionTitleTextViewId should be a TextView.");
        }

        this.mContext = context;
        this.mListAdapter = listAdapter;
        this.mSectionHeaderLayoutId = sectionHeaderLayoutId;
        this.mSectionTitleTextViewId = sectionTitleTextViewId;
        this.mSectionizer = sectionizer;
        this.mSections = new LinkedHashMap<String, Integer>();
        mInteractiveColor = interactiveColor;
        mSectionDividerId = sectionDividerId;
        findSections();

    }

    private boolean isTextView(
            Context context,
            int layoutId, int viewId) {
        View v = View.inflate(context, layoutId, null);
        return v.findViewById(viewId) instanceof TextView;
    }

    @Override
    public int getCount() {
        // Example: wrapped titles A, A, B give headers at 0 and 3, so the count is 3 + 2 = 5.
        return mListAdapter.getCount() + getSectionCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        SectionHolder sectionHolder = null;
        switch (getItemViewType(position)) {
            case VIEW_TYPE_SECTION_HEADER:
                // A recycled header view keeps its holder in the tag, so only the title is reset
                // below; tinting is applied just once, when the view is inflated.
                if (convertView == null) {
                    view = View.inflate(this.mContext, this.mSectionHeaderLayoutId, null);
                    sectionHolder = new SectionHolder();
                    sectionHolder.titleTextView = (TextView) view.findViewById(this.mSectionTitleTextViewId);
                    // Tinting needs both a colour and a divider id, because the colour is applied
                    // to the divider view looked up by that id.
                    if (mInteractiveColor != -1 && mSectionDividerId != -1) {
                        sectionHolder.titleTextView.setTextColor(mInteractiveColor);
                        sectionHolder.divider = view.findViewById(mSectionDividerId);
                        sectionHolder.divider.setBackgroundColor(mInteractiveColor);
                    }
                    view.setTag(sectionHolder);
                } else {
                    view = convertView;
                    sectionHolder = (SectionHolder) view.getTag();
                }
                break;

            default:
                view = mListAdapter.getView(getIndexForPosition(position),
                        convertView,
                        parent);
                break;
        }

        if (sectionHolder != null) {
            String title = sectionTitleForPosition(position);
            sectionHolder.titleTextView.setText(title);
        }

        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Any section forces false because header rows report disabled in isEnabled.
        return mListAdapter.areAllItemsEnabled() && (mSections.size() == 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Header positions are found by a linear scan of the map values on each call.
        return mSections.values().contains(position) ?
                VIEW_TYPE_SECTION_HEADER :
                mListAdapter.getItemViewType(getIndexForPosition(position)) + 1;
    }

    @Override
    public int getViewTypeCount() {
        return mListAdapter.getViewTypeCount() + 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return (!mSections.values().contains(position)) &&
                mListAdapter.isEnabled(getIndexForPosition(position));
    }

    @Override
    public Object getItem(int position) {
        return this.mListAdapter.getItem(getIndexForPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return this.mListAdapter.getItemId(getIndexForPosition(position));
    }

    @Override
    public void notifyDataSetChanged() {
        this.mListAdapter.notifyDataSetChanged();
        findSections();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        this.mListAdapter.notifyDataSetInvalidated();
        findSections();
        super.notifyDataSetInvalidated();
    }

    /**
     * Get listview position for an index separated from sections
     */
    public int getIndexForPosition(int position) {
        // Counts the headers placed before the position. With headers at 0 and 3, position 4 gives
        // 4 - 2 = 2. A header position such as 3 gives 2, the first item under that header.
        int offset = 0;

        for (Map.Entry<String, Integer> entry : this.mSections.entrySet()) {
            if (entry.getValue() < position) {
                offset++;
            }

        }

        return position - offset;
    }

    private void findSections() {
        int offset = 0;

        mSections.clear();

        for (int i = 0; i < this.mListAdapter.getCount(); i++) {

            String title = this.mSectionizer.getSectionTitleForItem(
                    (T) this.mListAdapter.getItem(i));

            // Only the first item with a given title gets a header, so the wrapped items are
            // expected to be grouped by title; a later item with an earlier title is placed under
            // that earlier header.
            if (!mSections.containsKey(title)) {
                // Adding offset turns the item index into a list position. For titles A, A, B, B
                // is stored at 2 + 1 = 3.
                mSections.put(title, i + offset);
                offset++;
            }
        }

        mSectionTitles = new String[mSections.size()];
        int i = 0;
        for (Object key : mSections.keySet()) {
            mSectionTitles[i] = key.toString();
            i++;
        }

    }

    private int getSectionCount() {
        return mSections.size();
    }

    private String sectionTitleForPosition(int position) {
        for (Map.Entry<String, Integer> entry : this.mSections.entrySet()) {
            if (entry.getValue() == position) {
                return entry.getKey();
            }
        }

        return "";
    }


    @Override
    public int getPositionForSection(int section) {

        // An empty map or an out-of-range section falls back to position 0 instead of failing the
        // lookup.
        if (mSections.size() == 0 || mSectionTitles.length == 0 || section >= mSectionTitles.length)
            return 0;

        return mSections.get(mSectionTitles[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        Object[] sections = getSections();

        int sectionIndex = getIndexWithinSections(position);
        // Clamps to section 0 when the computed index is beyond the titles, which also covers the
        // case with no sections at all.
        if(sectionIndex >= sections.length) {
            sectionIndex = 0;
        }

        return sectionIndex;
    }

    @Override
    public Object[] getSections() {
        return mSectionTitles;
    }

    public int getIndexWithinSections(int listPosition) {
        boolean isSection = false;
        int index = 0;


        // Walks headers in ascending position. It counts those before listPosition and stops on an
        // exact header match or at the first header beyond it.
        for (Map.Entry<String, Integer> entry : this.mSections.entrySet()) {
            if (listPosition > entry.getValue()) {
                index++;
            } else if (listPosition == entry.getValue()) {
                isSection = true;
                break;
            } else {
                break;
            }
        }

        if (!isSection) {
            // A non-header row belongs to the last header counted, hence minus one. With headers
            // at 0 and 3, position 4 counts 2 and gives section 1, while header position 3 stays
            // 1.
            index = Math.max(index - 1, 0);
        }

        return index;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == VIEW_TYPE_SECTION_HEADER;
    }

    static class SectionHolder {
        public TextView titleTextView;
        public View divider;
    }
}
