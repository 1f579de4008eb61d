package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.utils.AsyncImageLoader;

/**
 * Auction rows: the exhibitor's logo, the auction title and its description. The cursor needs the
 * columns _id, localizedAuctionTitle, localizedAuctionDescription and image (the exhibitor's).
 */
public class AuctionsAdapter extends CursorAdapter {

	private LayoutInflater inflater;

	public AuctionsAdapter(Context context, Cursor c) {
		super(context, c, true);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.auctions_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.description = (TextView) v.findViewById(R.id.sub_title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setText(cursor.getString(cursor.getColumnIndex("localizedAuctionTitle")));

		// The description is HTML like the other descriptions of the app; an empty one hides the
		// line.
		String description = cursor.getString(cursor.getColumnIndex("localizedAuctionDescription"));
		if (TextUtils.isEmpty(description)) {
			holder.description.setVisibility(View.GONE);
		} else {
			holder.description.setVisibility(View.VISIBLE);
			holder.description.setText(Html.fromHtml(description).toString().trim());
		}

		holder.image.setImageBitmap(null);
		// -1 means no image. The cleared bitmap leaves the row blank.
		int imageId = cursor.getInt(cursor.getColumnIndex("image"));
		if (imageId != -1) {
			AsyncImageLoader.displayImage(holder.image, imageId);
		}
	}

	private class ViewHolder {
		TextView title;
		TextView description;
		ImageView image;
	}
}
