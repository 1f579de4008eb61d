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
 * Expandable list: each group is a category ("_id", "category_logo", "localizedCategoryTitle"),
 * its children are the facilities or horecas of that category ("_id", "item_logo",
 * "item_title"). The child cursor of a group is asked from the fragment through
 * ChildrenCursorListener; the child "_id" is the child id the fragments open the details with.
 */
public class FacilitiesExpandableListAdapter extends CursorTreeAdapter {

	/**
	 * Which kind of items the list holds. Both kinds come with the same columns and are bound
	 * alike, so the adapter does not keep it.
	 */
	public enum Mode {
		FACILITIES, HORECAS
	}

	private LayoutInflater inflater;
	private ChildrenCursorListener childrenCursorListener;

	public FacilitiesExpandableListAdapter(Context context, Cursor cursor, ChildrenCursorListener listener, Mode mode) {
		super(cursor, context);
		this.inflater = LayoutInflater.from(context);
		this.childrenCursorListener = listener;
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// The group cursor is positioned on the group whose children are wanted.
		return childrenCursorListener.getChildrenCursor(groupCursor);
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		View v = inflater.inflate(R.layout.facilities_expandable_list_adapter, parent, false);
		GroupViewHolder holder = new GroupViewHolder();
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.arrow = (ImageView) v.findViewById(R.id.arrow);
		v.setTag(holder);
		return v;
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		GroupViewHolder holder = (GroupViewHolder) view.getTag();
		holder.title.setText(cursor.getString(cursor.getColumnIndex("localizedCategoryTitle")));
		holder.image.setImageBitmap(null);
		AsyncImageLoader.displayImage(holder.image, cursor.getInt(cursor.getColumnIndex("category_logo")));
		holder.arrow.setImageResource(isExpanded ? R.drawable.ic_arrow_up_black : R.drawable.ic_arrow_down_black);
	}

	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		View v = inflater.inflate(R.layout.facilities_cursor_adapter, parent, false);
		ChildViewHolder holder = new ChildViewHolder();
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.image = (ImageView) v.findViewById(R.id.image);
		v.setTag(holder);
		return v;
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		ChildViewHolder holder = (ChildViewHolder) view.getTag();
		holder.title.setText(cursor.getString(cursor.getColumnIndex("item_title")));
		holder.image.setImageBitmap(null);
		AsyncImageLoader.displayImage(holder.image, cursor.getInt(cursor.getColumnIndex("item_logo")));
	}

	public interface ChildrenCursorListener {
		/**
		 * @param categoriesCursor the group cursor, positioned on the category
		 * @return the items of that category
		 */
		Cursor getChildrenCursor(Cursor categoriesCursor);
	}

	private class GroupViewHolder {
		TextView title;
		ImageView image;
		ImageView arrow;
	}

	private class ChildViewHolder {
		TextView title;
		ImageView image;
	}
}
