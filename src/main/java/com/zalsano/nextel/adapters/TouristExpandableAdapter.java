package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Expandable list: each group is a tourist category ("_id", "category_logo",
 * "localizedCategoryTitle"), its children the items of that category ("_id", "favorite",
 * "item_logo", "item_title"), asked from the fragment through ChildrenCursorListener. Rows look
 * like TouristCursorAdapter's; the star only shows the favorite flag.
 */
public class TouristExpandableAdapter extends CategoriesTreeAdapter {

    private ChildrenCursorListener childrenCursorListener;
    private int favoriteActive;
    private int favoriteInactive;

    public TouristExpandableAdapter(Context context, Cursor cursor, ChildrenCursorListener listener) {
        super(context, cursor);
        this.childrenCursorListener = listener;

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // The group cursor is positioned on the category whose items are wanted.
        return childrenCursorListener.getChildrenCursor(groupCursor);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        View v = inflater.inflate(R.layout.tourist_cursor_adapter, parent, false);
        ChildViewHolder holder = new ChildViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.favorite = (StarView) v.findViewById(R.id.favorite);
        v.setTag(holder);
        return v;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        ChildViewHolder holder = (ChildViewHolder) view.getTag();
        holder.title.setText(cursor.getString(cursor.getColumnIndex("item_title")));
        holder.favorite.setColor(cursor.getInt(cursor.getColumnIndex("favorite")) > 0 ? favoriteActive : favoriteInactive);
        holder.image.setImageBitmap(null);
        AsyncImageLoader.displayImage(holder.image, cursor.getInt(cursor.getColumnIndex("item_logo")));
    }

    public interface ChildrenCursorListener {
        /**
         * @param top the group cursor, positioned on the category
         * @return the items of that category
         */
        Cursor getChildrenCursor(Cursor top);
    }

    private class ChildViewHolder {
        TextView title;
        ImageView image;
        StarView favorite;
    }
}
