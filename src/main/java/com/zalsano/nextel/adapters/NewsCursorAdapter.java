/*
 * Shows news rows with a title, a date and an image. Column indices are resolved once from the
 * cursor passed to the constructor, so any cursor bound later must have the same column layout.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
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

public class NewsCursorAdapter extends CursorAdapter
{
	private LayoutInflater inflater;
	private int titleIndex;
	private int dateIndex;
	private int imageIndex;
	
	public NewsCursorAdapter(Context ctx, Cursor c)
	{
		super(ctx, c, true);
		inflater = LayoutInflater.from(ctx);
		// Reads the indices from c directly, so the constructor needs a non-null cursor.
		titleIndex = c.getColumnIndex("localizedNewsTitle");
		dateIndex = c.getColumnIndex("date_column");
		imageIndex = c.getColumnIndex("image");
	}
	
	@Override
	public View newView(Context ctx, Cursor c, ViewGroup vg)
	{		
		View v = inflater.inflate(R.layout.news_list_row, vg, false);
				
		ViewHolder vh = new ViewHolder();
		v.setTag(vh);
		vh.title = (TextView)v.findViewById(R.id.title);
		vh.date = (TextView)v.findViewById(R.id.sub_title);
		vh.image = (ImageView)v.findViewById(R.id.image);
		
		return v;
	}
	
	@Override
	public void bindView(View v, Context ctx, Cursor c)
	{
		ViewHolder vh = (ViewHolder)v.getTag();
		// The date column holds epoch milliseconds; the formatted text is lowercased and every
		// period is removed.
		vh.date.setText(DateUtils.NEWS_TO_DATE.format(new Date(c.getLong(dateIndex))).toLowerCase().replaceAll("\\.", ""));
		vh.title.setText(c.getString(titleIndex));
        // Clearing first keeps a recycled row from showing the previous item's image while the
        // async load runs.
        vh.image.setImageBitmap(null);
        AsyncImageLoader.displayImage(vh.image, c.getInt(imageIndex));        
	}
	
	private class ViewHolder
	{
		private TextView title, date;
		private ImageView image;
	}
}
