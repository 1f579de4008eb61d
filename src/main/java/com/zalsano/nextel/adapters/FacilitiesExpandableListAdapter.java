package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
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
public class FacilitiesExpandableListAdapter extends CategoriesTreeAdapter {

	/**
	 * Which kind of items the list holds. Both kinds come with the same columns and are bound
	 * alike, so the adapter does not keep it.
	 */
	public enum Mode {
		FACILITIES, HORECAS
	}

	private ChildrenCursorListener childrenCursorListener;

	public FacilitiesExpandableListAdapter(Context context, Cursor cursor, ChildrenCursorListener listener, Mode mode) {
		super(context, cursor);
		this.childrenCursorListener = listener;
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// The group cursor is positioned on the group whose children are wanted.
		return childrenCursorListener.getChildrenCursor(groupCursor);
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

	private class ChildViewHolder {
		TextView title;
		ImageView image;
	}
}
