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
 * Flat list of the facilities (or horecas) of one category: logo and title. The cursor is the
 * item query of the category ("_id", "item_logo", "item_title"); "_id" becomes the item id the
 * fragments pass to the details screen.
 */
public class FacilitiesCursorAdapter extends CursorAdapter {

	private LayoutInflater inflater;

	@SuppressWarnings("deprecation")
	public FacilitiesCursorAdapter(Context context, Cursor c) {
		super(context, c, true);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.facilities_cursor_adapter, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setText(cursor.getString(cursor.getColumnIndex("item_title")));
		// Cleared first so a recycled row does not show the previous logo while loading.
		holder.image.setImageBitmap(null);
		AsyncImageLoader.displayImage(holder.image, cursor.getInt(cursor.getColumnIndex("item_logo")));
	}

	private class ViewHolder {
		TextView title;
		ImageView image;
	}
}
