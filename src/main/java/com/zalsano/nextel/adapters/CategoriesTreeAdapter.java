/*
 * Turns category cursor rows into group views for an expandable list, leaving the child cursor and
 * child views to subclasses. newGroupView inflates a row once and keeps its views in a holder tag,
 * and bindGroupView reuses that holder for every cursor position.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.utils.AsyncImageLoader;

/**
 * Expandable list whose groups are categories ("_id", "category_logo", "localizedCategoryTitle"),
 * each with its logo, title and an arrow that shows whether it is open. The facilities, FAQ and
 * tourist lists give the children.
 */
public abstract class CategoriesTreeAdapter extends CursorTreeAdapter {

	protected LayoutInflater inflater;

	public CategoriesTreeAdapter(Context context, Cursor cursor) {
		// CursorTreeAdapter takes the cursor before the context, the reverse of CursorAdapter.
		super(cursor, context);
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		View v = inflater.inflate(R.layout.facilities_expandable_list_adapter, parent, false);
		GroupViewHolder holder = new GroupViewHolder();
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.arrow = (ImageView) v.findViewById(R.id.arrow);
		// The holder tag lets bindGroupView skip findViewById; its cast holds only for views made
		// here.
		v.setTag(holder);
		return v;
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		GroupViewHolder holder = (GroupViewHolder) view.getTag();
		holder.title.setText(cursor.getString(cursor.getColumnIndex("localizedCategoryTitle")));
		// Cleared first so a recycled row does not keep the previous category's logo while the new
		// one loads.
		holder.image.setImageBitmap(null);
		AsyncImageLoader.displayImage(holder.image, cursor.getInt(cursor.getColumnIndex("category_logo")));
		// Chosen again on every bind, so the arrow follows each expand or collapse.
		holder.arrow.setImageResource(isExpanded ? R.drawable.ic_arrow_up_black : R.drawable.ic_arrow_down_black);
	}

	private class GroupViewHolder {
		TextView title;
		ImageView image;
		ImageView arrow;
	}
}
