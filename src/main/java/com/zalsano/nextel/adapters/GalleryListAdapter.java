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
 * Album rows: the album's cover and title. The cursor needs the columns _id, title and
 * image; the list's row ids are the album ids.
 */
public class GalleryListAdapter extends CursorAdapter {

	private LayoutInflater inflater;

	public GalleryListAdapter(Context context, Cursor c) {
		super(context, c, true);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.gallery_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));

		holder.image.setImageBitmap(null);
		// -1 means no cover image. The cleared bitmap leaves the row blank.
		int imageId = cursor.getInt(cursor.getColumnIndex("image"));
		if (imageId != -1) {
			AsyncImageLoader.displayImage(holder.image, imageId);
		}
	}

	private class ViewHolder {
		TextView title;
		ImageView image;
	}
}
