/*
 * Shows facilities grouped by category, loaded from the local database and narrowed by an optional
 * search text. A background loader fetches the category rows. When exactly one category comes
 * back, its facilities fill a flat list; otherwise the categories become groups of an expandable
 * list, and each group's facilities are queried on demand through getChildCursor. Tapping a
 * facility in either list opens its details screen. updateSearch stores the filter and restarts
 * the loader, and both the category query and the per-category facility queries read that same
 * stored filter.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.FacilityDetailsActivity;
import com.zalsano.nextel.adapters.FacilitiesCursorAdapter;
import com.zalsano.nextel.adapters.FacilitiesExpandableListAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class FacilitiesListFragment extends BaseFragment
{
	public enum Mode
	{
		FULL
	}

	private View view;
	private ExpandableListView expandableListView;
	private FacilitiesExpandableListAdapter expandableListAdapter;
	private FacilitiesCursorAdapter listAdapter;
	private Cursor listCursor;
	private ListView listView;
	private TextView nothingToShow;
	private Mode mode = Mode.FULL;
	/**
	 * Search text already wrapped in % on both sides, or null for no filter. Both the loader and
	 * every per-category facility query read it.
	 */
	private String currentQuery;
	/**
	 * Index of the single expanded group, or -1 when none is open; kept so a reload can reopen the
	 * same group.
	 */
	private int currentOpenGroup = -1;

	private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener()
	{
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
		{
			// Accordion behaviour: tapping an open group closes it, while tapping a closed group
			// closes all groups and opens only the tapped one.
			if(expandableListView.isGroupExpanded(groupPosition))
			{
				expandableListView.collapseGroup(groupPosition);
				// The group row's enabled flag follows its open state: false after collapsing,
				// true just before expanding.
				v.setEnabled(false);
				currentOpenGroup = -1;
			}
			else
			{
				currentOpenGroup = groupPosition;
				// Collapse every group first, so the tapped group ends up the only one open.
				for(int i = 0;i < expandableListView.getExpandableListAdapter().getGroupCount();i++)
				{
					expandableListView.collapseGroup(i);
				}
				// getChildCount counts only the rows currently on screen, so only those rows lose
				// their selected state.
				for(int i = 0;i < expandableListView.getChildCount();i++)
				{
					expandableListView.getChildAt(i).setSelected(false);
				}
				v.setEnabled(true);
				expandableListView.expandGroup(groupPosition);
			}

			// Returning true consumes the click, so ExpandableListView does not toggle the group a
			// second time on top of the code above.
			return true;
		}
	};

	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener()
	{
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
		{
			// The adapter's row id is narrowed to int and sent as the "id" extra.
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

	private FacilitiesExpandableListAdapter.ChildrenCursorListener childrenCursorListener = new FacilitiesExpandableListAdapter.ChildrenCursorListener()
	{
		@Override
		public Cursor getChildrenCursor(Cursor categoriesCursor)
		{
			// Called by the expandable adapter for each category row. It reads that row's _id and
			// queries that category's facilities with the current filter.
			return getChildCursor(categoriesCursor.getInt(categoriesCursor.getColumnIndex("_id")));
		}
	};
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>()
	{
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
		{
			// The loader receives the mode and filter as they are right now, so a restart after
			// updateSearch builds a loader that uses the new filter.
			return new MyCursorLoader(getActivity(), mode, currentQuery);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
		{
			// With exactly one category the group level is dropped and its facilities appear
			// directly in the flat list. With zero categories or several, the expandable list is
			// used instead, and it stays empty when there are zero.
			if(cursor.getCount() == 1)
			{
				cursor.moveToFirst();
				setUseExpandableListView(false);
				// The new cursor is bound before the old one is closed, so the list is never
				// attached to a closed cursor.
				Cursor oldListCursor = listCursor;
				listCursor = getChildCursor(cursor.getInt(cursor.getColumnIndex("_id")));
				listAdapter = new FacilitiesCursorAdapter(getActivity(), listCursor);
				listView.setAdapter(listAdapter);
				if(oldListCursor != null)
				{
					oldListCursor.close();
				}
			}
			else
			{
				setUseExpandableListView(true);
				expandableListAdapter = new FacilitiesExpandableListAdapter(getActivity(), cursor, childrenCursorListener, FacilitiesExpandableListAdapter.Mode.FACILITIES);
				expandableListView.setAdapter(expandableListAdapter);
				// Reopens the group that was open before the reload, so the user keeps their place
				// after the search changes.
				if(currentOpenGroup != -1)
				{
					expandableListView.expandGroup(currentOpenGroup);
				}
			}
			// The empty message depends only on the category count, so a single category with no
			// facilities shows an empty list, not the message.
			nothingToShow.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{}
	};

	private void setUseExpandableListView(boolean useExpandableListView)
	{
		listView.setVisibility(useExpandableListView ? View.GONE : View.VISIBLE);
		expandableListView.setVisibility(useExpandableListView ? View.VISIBLE : View.GONE);
	}

	public FacilitiesListFragment setMode(Mode mode)
	{
		this.mode = mode;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.tourist_list_fragment, container, false);
		nothingToShow = (TextView) view.findViewById(R.id.no_items);

		expandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list);
		expandableListView.setOnGroupClickListener(groupClickListener);
		expandableListView.setOnChildClickListener(childClickListener);
		expandableListView.setGroupIndicator(null);

		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(onItemClickListener);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 is the same id that update() restarts.
		getLoaderManager().initLoader(0, getArguments(), loaderCallbacks);
	}

	private void startDetailsActivity(int id)
	{
		// Forwards the host activity's "title" intent extra to the details screen.
		startActivity(new Intent(getActivity(), FacilityDetailsActivity.class).putExtra("id", id).putExtra("title", getActivity().getIntent().getStringExtra("title")));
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
					cursor = dbHelper.getPreparedQueries().facilitiesByCategory(Global.currentLanguage, categoryId, currentQuery);
					break;
			}

		}
		finally
		{
			// The helper is released in finally, so a failing query still gives it back. The
			// cursor itself is left open for whichever adapter receives it.
			if(dbHelper != null)
			{
				releaseHelperInternal();
			}
		}
		return cursor;
	}

	@Override
	public void update()
	{
		getLoaderManager().restartLoader(0, getArguments(), loaderCallbacks);
	}

	public void updateSearch(String currentQuery)
	{
		if(!TextUtils.isEmpty(currentQuery))
		{
			// Example: "pool" becomes "%pool%". Empty or null text sets the filter to null
			// instead.
			currentQuery = "%" + currentQuery + "%";
			this.currentQuery = currentQuery;
		}
		else
		{
			this.currentQuery = null;
		}
		update();
	}

	private static class MyCursorLoader extends CursorLoader
	{
		private Context context;
		private Mode mode;
		private String currentQuery;

		public MyCursorLoader(Context context, Mode mode, String currentQuery)
		{
			super(context);
			// Keeps the application context, so a loader that outlives the fragment holds no
			// reference to the activity.
			this.context = context.getApplicationContext();
			this.mode = mode;
			this.currentQuery = currentQuery;
		}

		@Override
		public Cursor loadInBackground()
		{
			Cursor cursor = null;
			// Runs off the main thread, acquiring and releasing a helper through OpenHelperManager
			// on each load.
			SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try
			{
				cursor = dbHelper.getPreparedQueries().categoriesInFacilities(Global.currentLanguage, new String[] { "localizedCategoryTitle" }, currentQuery);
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
