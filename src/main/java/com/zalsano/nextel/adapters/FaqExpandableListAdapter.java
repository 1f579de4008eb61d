package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

/**
 * Expandable FAQ list: each group is a category ("_id", "category_logo",
 * "localizedCategoryTitle"), its children the sections of that category, asked from the fragment
 * through ChildrenCursorListener. The section rows are FaqListAdapter's: the question and, while
 * is_open is set, the answer; a tap flips is_open and asks the hosting activity (which implements
 * both adapters' UpdateFragmentListener) to keep the scroll position and reload.
 */
public class FaqExpandableListAdapter extends CategoriesTreeAdapter {

    private ChildrenCursorListener childrenCursorListener;
    private FaqListAdapter sectionRows;

    public FaqExpandableListAdapter(Context context, Cursor cursor, ChildrenCursorListener listener) {
        super(context, cursor);
        this.childrenCursorListener = listener;

        // The context must be the activity itself, implementing UpdateFragmentListener.
        if (!(context instanceof UpdateFragmentListener))
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");

        this.sectionRows = new FaqListAdapter(context, null);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // The group cursor is positioned on the category whose sections are wanted.
        return childrenCursorListener.getChildrenFacilitiesCursor(groupCursor);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        // The fragment sets no child click listener; the row handles its own tap.
        return sectionRows.newView(context, cursor, parent);
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        sectionRows.bindView(view, context, cursor);
    }

    public interface ChildrenCursorListener {
        /**
         * @param categoriesCursor the group cursor, positioned on the category
         * @return the sections of that category
         */
        Cursor getChildrenFacilitiesCursor(Cursor categoriesCursor);
    }

    public interface UpdateFragmentListener {
        void updateFragments();

        void updateCurrentScrollPosition();
    }
}
