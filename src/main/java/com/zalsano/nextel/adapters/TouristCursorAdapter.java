/*
 * Fixes the two star colours once, in the constructor, and then binds each row from the cursor
 * alone. bindView picks one of the stored colours from the row's favorite value, sets the title
 * and starts the logo load after clearing the old bitmap. A colour setting changed after
 * construction shows only in a new adapter.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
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
 * Flat list of the tourist items of one category: logo, title and a star showing the favorite
 * flag. The cursor is touristsByCategory ("_id", "favorite", "item_logo", "item_title"). The star
 * only shows the flag; it is changed on the details screen.
 */
public class TouristCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private int favoriteActive;
    private int favoriteInactive;

    @SuppressWarnings("deprecation")
    public TouristCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        inflater = LayoutInflater.from(context);

        // OpenHelperManager counts helper users, so each getHelper here is paired with
        // releaseHelper in finally. The count then drops even if a colour lookup throws.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // The colours are read here once, so binding a row needs no database access.
            favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.tourist_cursor_adapter, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        // The star is cached with the other views, so rebinding a recycled row only changes its
        // colour.
        holder.favorite = (StarView) v.findViewById(R.id.favorite);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(cursor.getString(cursor.getColumnIndex("item_title")));
        // Any positive value counts as favorite.
        holder.favorite.setColor(cursor.getInt(cursor.getColumnIndex("favorite")) > 0 ? favoriteActive : favoriteInactive);
        // Clearing first keeps a recycled row from showing another item's logo while the new one
        // loads.
        holder.image.setImageBitmap(null);
        AsyncImageLoader.displayImage(holder.image, cursor.getInt(cursor.getColumnIndex("item_logo")));
    }

    private class ViewHolder {
        TextView title;
        ImageView image;
        StarView favorite;
    }
}
