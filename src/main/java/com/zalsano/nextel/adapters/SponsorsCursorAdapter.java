/*
 * Lists sponsors from a cursor whose first three columns are title, id and image, and fills each
 * row's location line from a separate query. Locations not yet known are looked up on a
 * SmoothLocationResolver thread. Its result comes back through the handler to the thread that
 * built the adapter. There it is written to the row if the row still shows the same sponsor, and
 * stored in locationCache so later binds of that sponsor skip the query.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.SponsorModel;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class SponsorsCursorAdapter extends CursorAdapter {

	private Context					context;
	private LayoutInflater			inflater;
	private SponsorModel			model;
	/**
	 * Maps a sponsor id to its joined location text; an empty string means the query found no
	 * locations, while a missing entry means no lookup has finished yet.
	 */
	private final SparseArrayCompat<String> locationCache = new SparseArrayCompat<String>();
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Object[] obj = (Object[])msg.obj;
			TextView tv = (TextView)obj[0];
			String s = (String)obj[1];
			
			// The TextView's tag holds the sponsor id set in bindView. A recycled row bound to
			// another sponsor carries a different id, so a late result must not overwrite its
			// text.
			if (!Integer.valueOf(msg.what).equals(tv.getTag())) {
				// The row now shows another sponsor; only the cache is updated.
			}
			else if (TextUtils.isEmpty(s)) {
				tv.setVisibility(View.GONE);
			}
			else {
				tv.setVisibility(View.VISIBLE);
				tv.setText(s);
			}
			
			locationCache.put(msg.what, s);
		};
	};

	public SponsorsCursorAdapter(Context context, Cursor c) {
		super(context, c, true);
		this.context = context;
		
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.sponsors_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView)v.findViewById(R.id.title);
		holder.locations = (TextView)v.findViewById(R.id.sub_title);
		holder.image = (ImageView)v.findViewById(R.id.image);
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder)view.getTag();
		// Cursor columns are read by position, so the query must return title, id and image in
		// this order.
		holder.title.setText(cursor.getString(0));
		TextView locationsTV = holder.locations;
		int id = cursor.getInt(1);
		// Tagging the view with the id lets the handler check that the row still shows this
		// sponsor when the background result arrives.
		locationsTV.setTag(id);
		holder.image.setImageBitmap(null);
		AsyncImageLoader.displayImage(holder.image, cursor.getInt(2));

		String cachedLocation = locationCache.get(id);
		if (cachedLocation != null) {
			if (TextUtils.isEmpty(cachedLocation)) {
				locationsTV.setVisibility(View.GONE);
			}
			else {
				locationsTV.setVisibility(View.VISIBLE);
				locationsTV.setText(cachedLocation);	
			}
		}
		else {
			// Nothing is cached yet, so a new thread runs the location query for this id; the line
			// keeps its old content until the handler answers.
			new SmoothLocationResolver(locationsTV, id).start();
		}
	}

	private class ViewHolder {
		TextView	title;
		TextView	locations;
		ImageView	image;
	}

	private String getLocations(int sponsorId) {
		StringBuilder builder = new StringBuilder();
		String[] SPONSORS_COLUMNS = new String[] { String.format("SLOC.%s", "localizedSponsorTitle"),
												   String.format("L.%s", "_id"),
												   String.format("LLOC.%s", "localizedLocationTitle"),
												   String.format("FLOC.%s", "localizedFloorTitle"), };

		Cursor cursor = null;
		SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);

		try {
			cursor = dataHelper.getPreparedQueries().getLocationsForSponsor(Global.currentLanguage, sponsorId, -1, false, SPONSORS_COLUMNS);

			// Joins every location title with ", ": rows "Hall A" and "Hall B" give "Hall A, Hall
			// B", and no rows give an empty string.
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex("localizedLocationTitle");

				do {
					if (builder.length() > 0) builder. append(", ");

					builder.append(cursor.getString(index));
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e) {
			// Any failure is only logged, so the caller gets whatever was joined before it,
			// possibly an empty string, and caches that.
			e.printStackTrace();
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (dataHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return builder.toString();
	}

	private class SmoothLocationResolver extends Thread {
		
		private TextView tv;
		private int id;

		private SmoothLocationResolver(TextView tv, int id) {
			this.tv = tv;
			this.id = id;
		}

		@Override
		public void run() {
			String locations = getLocations(id);
			// The sponsor id travels as the message's what, and the view with its text as obj,
			// which handleMessage unpacks in that order.
			handler.sendMessage(handler.obtainMessage(id, new Object[] {tv, locations}));
		}
	}

}
