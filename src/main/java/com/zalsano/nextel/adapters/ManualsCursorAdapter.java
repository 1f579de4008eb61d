/*
 * Inflates a row once per recycled view and caches its three views in a holder, so bindView only
 * copies the current cursor row into them. Each bind clears the image and then asks
 * AsyncImageLoader for the device's image id, so the text appears at once and the picture follows.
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
import com.zalsano.nextel.utils.AsyncImageLoader;

/**
 * Device rows: image, name and serial number. The cursor is getDevices with the columns "_id",
 * "name", "serialNumber" and "image"; it may be null (search with no query), then the list is
 * empty.
 */
public class ManualsCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    /**
     * Passing true as the third argument uses the deprecated auto-requery constructor, which the
     * annotation silences.
     */
    @SuppressWarnings("deprecation")
    public ManualsCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.manuals_cursor_adapter, parent, false);
        // The holder saves the findViewById lookups each time a recycled row is bound again.
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) v.findViewById(R.id.title);
        holder.serialNumber = (TextView) v.findViewById(R.id.sub_title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
        holder.serialNumber.setText(cursor.getString(cursor.getColumnIndex("serialNumber")));
        // Clearing first keeps a recycled row from showing the previous device's image until the
        // new one loads.
        holder.image.setImageBitmap(null);
        AsyncImageLoader.displayImage(holder.image, cursor.getInt(cursor.getColumnIndex("image")));
    }

    private class ViewHolder {
        TextView name;
        TextView serialNumber;
        ImageView image;
    }
}
