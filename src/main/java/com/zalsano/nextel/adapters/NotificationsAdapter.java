/*
 * Lists notifications as title and message rows, looking both columns up by name on every bind.
 * The link color passed to the constructor is applied once to each inflated row's message view.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.zalsano.nextel.R;

public class NotificationsAdapter extends CursorAdapter
{
	private LayoutInflater inflater;
	private int interactiveTextColor;
	
	public NotificationsAdapter(Context ctx, Cursor data, int interactiveTextColor)
	{
		super(ctx, data, true);
		inflater = LayoutInflater.from(ctx);
		this.interactiveTextColor = interactiveTextColor;
	}
	
	@Override
	public View newView(Context ctx, Cursor c, ViewGroup vg)
	{
		View row = inflater.inflate(R.layout.notifications_list_row, vg, false);
		
		ViewHolder vh = new ViewHolder();
		vh.message = (TextView)row.findViewById(R.id.sub_title);
		// Sets only the color of links inside the message text; the rest of the text keeps its
		// layout color.
		vh.message.setLinkTextColor(interactiveTextColor);
		vh.title = (TextView)row.findViewById(R.id.title);
		row.setTag(vh);
		
		return  row;
	}
	
	@Override
	public void bindView(View v, Context ctx, Cursor c)
	{
		ViewHolder vh = (ViewHolder)v.getTag();
		vh.title.setText(c.getString(c.getColumnIndex("title")));
		vh.message.setText(c.getString(c.getColumnIndex("message")));
	}
	
	public class ViewHolder
	{
		public TextView title;
		public TextView message;
	}
}
