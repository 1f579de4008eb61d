/*
 * Binds public event rows from a cursor into list rows with a title, a date-and-time subtitle in a
 * given time zone, and an image. Column indexes are cached from the constructor's cursor, and
 * COLUMNS names every column looked up there. bindView also copies each row's id, code and
 * download flag into its ViewHolder. A row tap then passes these to the OnEventClickListener
 * without touching the cursor, and a null listener makes taps do nothing.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.DateUtils;

import java.util.Date;

public class PublicEventsCursorAdapter extends CursorAdapter {
	
	/**
	 * Filled with the start date (lowercased, dots removed), the start time and the end time,
	 * giving "date, start - end".
	 */
	private static final String DATE_PATTERN = "%s, %s - %s";
	/**
	 * Lists exactly the columns the constructor looks up, in a form usable as a query projection.
	 */
	public static final String[] COLUMNS = new String[] {
			"_id",
			"code",
			"price",
			"startTime",
			"endTime",
			"isDownload",
			"image",
			"localizedPublicEventTitle"
	};

	private LayoutInflater inflater;
	private OnEventClickListener listener;

	private int titleIndex;
	private int startDateIndex;
	private int endDateIndex;
	private int imageIndex;
	private int idIndex;
	private int isDownloadIndex;
	private int codeIndex;
	/**
	 * The time zone id is handed to the DateUtils formatters on every bind.
	 */
	private String timeZoneID;

	public PublicEventsCursorAdapter(Context context, Cursor cursor, OnEventClickListener listener, String timeZoneID) {
		// The third argument true turns on auto-requery for this CursorAdapter.
		super(context, cursor, true);
		
		this.listener = listener;
		inflater = LayoutInflater.from(context);
		
		titleIndex = cursor.getColumnIndex("localizedPublicEventTitle");
		startDateIndex = cursor.getColumnIndex("startTime");
		endDateIndex = cursor.getColumnIndex("endTime");
		imageIndex = cursor.getColumnIndex("image");
		idIndex = cursor.getColumnIndex("_id");
		isDownloadIndex = cursor.getColumnIndex("isDownload");
		codeIndex = cursor.getColumnIndex("code");
		this.timeZoneID = timeZoneID;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (listener != null) {
				ViewHolder holder = (ViewHolder) view.getTag();
				// The values come from the holder as last filled by bindView, so the click reports
				// the row currently shown in this view.
				listener.onClick(holder.code, holder.isDownload, holder.id);
			}
		}
	};

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.public_event_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		v.setTag(holder);
		// One listener instance serves every row and reads each row's data from the view's tag.
		v.setOnClickListener(onClickListener);
		holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		holder.title.setText(cursor.getString(titleIndex));

		String dirtyStartTime = cursor.getString(startDateIndex);
		String dirtyEndTime = cursor.getString(endDateIndex);

		int imageId = cursor.getInt(imageIndex);

		// When either time is empty, the subtitle is not set during this bind.
		if (!TextUtils.isEmpty(dirtyStartTime) && !TextUtils.isEmpty(dirtyEndTime)) {
			try {
				Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
				Date pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);

				holder.subTitle.setText(String.format(DATE_PATTERN,
						DateUtils.getEventsWithTimeZone(timeZoneID).format(pureStartTime).toLowerCase().replaceAll("\\.", ""),
						DateUtils.getContentPagesToTimeWithTimeZone(timeZoneID).format(pureStartTime),
						DateUtils.getContentPagesToTimeWithTimeZone(timeZoneID).format(pureEndTime)));
			} catch (Exception e) {
				e.printStackTrace();
				// On a parse or format failure the subtitle is cleared after the stack trace is
				// printed.
				holder.subTitle.setText(null);
			}
		}

		holder.image.setImageBitmap(null);
		// An image id of -1 leaves the cleared image in place and starts no load.
		if (imageId != -1) {
			AsyncImageLoader.displayImage(holder.image, imageId);
		}

		holder.id = cursor.getInt(idIndex);
		holder.code = cursor.getString(codeIndex);
		// Only a stored value of exactly 1 counts as a download.
		holder.isDownload = cursor.getInt(isDownloadIndex) == 1;
	}

	public interface OnEventClickListener {
		
		void onClick(String code, boolean isDownload, int id);
		
	}

	/**
	 * Besides the row's views, holds the row's id, code and download flag so the click listener
	 * can read them.
	 */
	private class ViewHolder {
		String code;
		ImageView image;
		TextView title;
		TextView subTitle;
		boolean isDownload;
		int id;
	}

}
