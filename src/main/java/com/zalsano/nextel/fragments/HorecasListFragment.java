/*
 * Shows entries grouped by category from the local database, with the same one-category and
 * many-category layouts as the other list fragments, but with no search filter and no memory of
 * the open group. A background loader returns the categories. One category is shown as a flat list
 * of its entries; otherwise the categories are groups of an expandable list whose children are
 * queried per group through getChildCursor. Group taps keep at most one group open, finding the
 * row views through getGroupView. A tap on an entry opens its details screen with the entry id.
 */
package com.zalsano.nextel.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.HorecasDetailsActivity;
import com.zalsano.nextel.adapters.FacilitiesCursorAdapter;
import com.zalsano.nextel.adapters.FacilitiesExpandableListAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class HorecasListFragment extends BaseFragment
{
	public enum Mode
	{
		FULL
	}

	private View view;
	private ExpandableListView expandableListView;
	private FacilitiesExpandableListAdapter expandableListAdapter;
	private FacilitiesCursorAdapter listAdapter;
	private Cursor listChildCursor;
	private ListView listView;
	private TextView nothingToShow;
	private boolean useExpandableListView;
	private Mode mode = Mode.FULL;

	private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener()
	{
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
		{

			// A tap on an open group collapses it, and a tap on a closed group collapses all
			// groups and opens only the tapped one. The group's row may be off screen, which is
			// why the null checks are there.
			if(expandableListView.isGroupExpanded(groupPosition))
			{
				// Looked up before collapsing, while its flat position still matches the row on
				// screen.
				View groupView = getGroupView(groupPosition);
				expandableListView.collapseGroup(groupPosition);
				if(groupView != null)
				{
					groupView.setEnabled(false);
				}
			}
			else
			{
				// Fetched before the loop below collapses groups, because collapsing open groups
				// above it shifts its flat position and getGroupView would then find a different
				// row.
				View groupView = getGroupView(groupPosition);
				int groupCount = expandableListView.getExpandableListAdapter().getGroupCount();
				// Clears the selected state of each group row on screen; rows off screen give null
				// and are skipped.
				for(int i = 0;i < groupCount;i++)
				{
					View row = getGroupView(i);
					if(row != null)
					{
						row.setSelected(false);
					}
				}
				for(int i = 0;i < groupCount;i++)
				{
					expandableListView.collapseGroup(i);
				}
				if(groupView != null)
				{
					groupView.setEnabled(true);
				}
				expandableListView.expandGroup(groupPosition);
			}

			// Returning true consumes the click, so the list does not toggle the group by itself.
			return true;
		}
	};

	private View getGroupView(int groupPosition)
	{
		// Converts the group index to its row in the flattened list, which counts the child rows
		// of open groups above it. Example: with group 0 open and showing 3 children, group 1 is
		// flat row 4; if the first visible row is 2, group 1 is child view 2 of the list.
		// getChildAt returns null when that row is not on screen.
		int flatPosition = expandableListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
		return expandableListView.getChildAt(flatPosition - expandableListView.getFirstVisiblePosition());
	}

	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener()
	{
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
		{
			// The row id is narrowed to int and identifies the entry for the details screen.
			startDetailsActivity((int) id);

			return false;
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			startDetailsActivity((int) id);
		}
	};

	private FacilitiesExpandableListAdapter.ChildrenCursorListener mChildrenCursorListener = new FacilitiesExpandableListAdapter.ChildrenCursorListener()
	{
		@Override
		public Cursor getChildrenCursor(Cursor categoriesCursor)
		{
			// Reads the category's _id from the adapter's current group row and queries that
			// category's entries.
			return getChildCursor(categoriesCursor.getInt(categoriesCursor.getColumnIndex("_id")));
		}
	};
	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>()
	{
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
		{
			return new MyCursorLoader(getActivity(), mode);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
		{
			// Exactly one category: its entries are listed flat. Otherwise the expandable list is
			// used, and it stays empty, with the message shown, when there are no categories.
			if(cursor.getCount() == 1)
			{
				cursor.moveToFirst();
				setUseExpandableListView(false);
				// The previous flat-list cursor is closed only after the new adapter has replaced
				// it.
				Cursor oldChildCursor = listChildCursor;
				listChildCursor = getChildCursor(cursor.getInt(cursor.getColumnIndex("_id")));
				listAdapter = new FacilitiesCursorAdapter(getActivity(), listChildCursor);
				listView.setAdapter(listAdapter);
				if(oldChildCursor != null)
				{
					oldChildCursor.close();
				}
			}
			else
			{
				setUseExpandableListView(true);
				// A new adapter starts with every group collapsed, and nothing here reopens the
				// group that was open before.
				expandableListAdapter = new FacilitiesExpandableListAdapter(getActivity(), cursor, mChildrenCursorListener, FacilitiesExpandableListAdapter.Mode.HORECAS);
				expandableListView.setAdapter(expandableListAdapter);
			}
			// Depends only on the category count, not on how many entries a category has.
			nothingToShow.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{}
	};

	private void setUseExpandableListView(boolean useExpandableListView)
	{
		this.useExpandableListView = useExpandableListView;
		listView.setVisibility(useExpandableListView ? View.GONE : View.VISIBLE);
		expandableListView.setVisibility(useExpandableListView ? View.VISIBLE : View.GONE);
	}

	public HorecasListFragment setMode(Mode mode)
	{
		this.mode = mode;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.tourist_list_fragment, container, false);
		nothingToShow = (TextView) view.findViewById(R.id.no_items);

		expandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list);
		expandableListView.setOnGroupClickListener(groupClickListener);
		expandableListView.setOnChildClickListener(childClickListener);
		expandableListView.setGroupIndicator(null);

		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(onItemClickListener);

		LinearLayout searchContainer = (LinearLayout) view.findViewById(R.id.search_container);

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		ViewUtils.setUpKeyBoardHider(view, getActivity());
		// Loader id 0 is the one update() restarts.
		getLoaderManager().initLoader(0, getArguments(), mLoaderCallbacks);
	}

	private void startDetailsActivity(int id)
	{
		// Passes the entry id and the host activity's "title" extra to the details screen.
		startActivity(new Intent(getActivity(), HorecasDetailsActivity.class).putExtra("id", id).putExtra("title", getActivity().getIntent().getStringExtra("title")));
	}

	private Cursor getChildCursor(int categoryId)
	{
		// Stays null if the mode matches no case; FULL is the only Mode value.
		Cursor cursor = null;
		SQLiteDataHelper dbHelper = getHelperInternal();
		try
		{
			switch (mode)
			{
				case FULL:
					cursor = dbHelper.getPreparedQueries().horecasByCategory(Global.currentLanguage, categoryId);
					break;
			}

		}
		finally
		{
			// The helper is returned even when the query throws. The cursor stays open for the
			// adapter that receives it, and the flat-list one is closed on the next
			// single-category load.
			if(dbHelper != null)
			{
				releaseHelperInternal();
			}
		}
		return cursor;
	}

	static class MyCursorLoader extends CursorLoader
	{
		private Mode mode;
		private Context context;

		public MyCursorLoader(Context context, Mode mode)
		{
			super(context);
			this.mode = mode;
			// Stores the application context, so the loader holds no activity reference.
			this.context = context.getApplicationContext();
		}

		@Override
		public Cursor loadInBackground()
		{
			Cursor cursor = null;
			// Runs off the main thread and acquires and releases a helper through
			// OpenHelperManager on every load.
			SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try
			{
				switch (mode)
				{
					case FULL:
						cursor = dbHelper.getPreparedQueries().categoriesInHorecas(Global.currentLanguage, new String[] { "localizedCategoryTitle" });
						break;
				}
			}
			finally
			{
				if(dbHelper != null)
				{
					OpenHelperManager.releaseHelper();
				}
			}
			return cursor;
		}
	}
}
