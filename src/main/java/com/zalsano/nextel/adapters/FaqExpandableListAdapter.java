package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.SectionModel;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Expandable FAQ list: each group is a category ("_id", "category_logo",
 * "localizedCategoryTitle"), its children the sections of that category, asked from the fragment
 * through ChildrenCursorListener. A section row shows the question and, while is_open is set, the
 * answer; a tap on it flips is_open and asks the hosting activity to keep the scroll position and
 * reload, as FaqListAdapter does.
 */
public class FaqExpandableListAdapter extends CategoriesTreeAdapter {

    private Context context;
    private ChildrenCursorListener childrenCursorListener;
    private UpdateFragmentListener updateFragmentListener;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ChildViewHolder holder = (ChildViewHolder) view.getTag();
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                SectionModel model = dbHelper.getSectionsDAO().queryForId(holder.id);
                model.setOpen(!model.isOpen());
                dbHelper.getSectionsDAO().update(model);
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
            // The position is saved before the reload, which rebuilds the list from a new cursor.
            updateFragmentListener.updateCurrentScrollPosition();
            updateFragmentListener.updateFragments();
        }
    };

    public FaqExpandableListAdapter(Context context, Cursor cursor, ChildrenCursorListener listener) {
        super(context, cursor);
        this.context = context;
        this.childrenCursorListener = listener;

        // The context must be the activity itself, implementing UpdateFragmentListener.
        if (!(context instanceof UpdateFragmentListener))
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");

        this.updateFragmentListener = (UpdateFragmentListener) context;
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // The group cursor is positioned on the category whose sections are wanted.
        return childrenCursorListener.getChildrenFacilitiesCursor(groupCursor);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        View v = inflater.inflate(R.layout.faq_list_adapter, parent, false);
        ChildViewHolder holder = new ChildViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.description = (TextView) v.findViewById(R.id.description);
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.arrow = (ImageView) v.findViewById(R.id.arrow);
        v.setTag(holder);
        // The fragment sets no child click listener; the row handles its own tap.
        v.setOnClickListener(onClickListener);
        return v;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        ChildViewHolder holder = (ChildViewHolder) view.getTag();
        holder.id = cursor.getInt(cursor.getColumnIndex("_id"));
        holder.title.setText(cursor.getString(cursor.getColumnIndex("item_title")));

        boolean isOpen = cursor.getInt(cursor.getColumnIndex("is_open")) == 1;
        // The answer is HTML; it is set only while shown.
        holder.description.setText(isOpen ? Html.fromHtml(cursor.getString(cursor.getColumnIndex("localizedSectionDescription"))) : null);
        holder.description.setVisibility(isOpen ? View.VISIBLE : View.GONE);
        holder.arrow.setImageResource(isOpen ? R.drawable.ic_arrow_up_black : R.drawable.ic_arrow_down_black);

        holder.image.setImageBitmap(null);
        AsyncImageLoader.displayImage(holder.image, cursor.getInt(cursor.getColumnIndex("item_logo")));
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

    private class ChildViewHolder {
        int id;
        TextView title;
        TextView description;
        ImageView image;
        ImageView arrow;
    }
}
