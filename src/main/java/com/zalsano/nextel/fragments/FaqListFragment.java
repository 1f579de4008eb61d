/*
 * Shows FAQ entries grouped by category, loaded from the local database. A background loader
 * fetches the categories. With exactly one category, its entries fill a flat list; otherwise the
 * categories become groups of an expandable list, and each group's entries are queried through
 * getChildCursor. useExpandableListView records which list is active, and
 * updateCurrentScrollPosition saves the first visible row of that list so the next load can scroll
 * back to it.
 */
package com.zalsano.nextel.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.FaqExpandableListAdapter;
import com.zalsano.nextel.adapters.FaqListAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class FaqListFragment extends BaseFragment
{
	public enum Mode
	{
		FULL
	}

	private View view;
	private ExpandableListView expandableListView;
	private FaqExpandableListAdapter expandableListAdapter;
	private Cursor listCursor;
	private ListView listView;
	private TextView nothingToShow;
	private Mode mode = Mode.FULL;
	/**
	 * True while the expandable list is the visible one; it decides which list
	 * updateCurrentScrollPosition reads from.
	 */
	private boolean useExpandableListView;
	/**
	 * First visible row saved by updateCurrentScrollPosition and restored after each load; 0 means
	 * the top.
	 */
	private int currentPosition = 0;
	/**
	 * Index of the expanded group, or -1 when none is open; reopened after each reload.
	 */
	private int currentOpenGroup = -1;

	private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener()
	{
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
		{

			// Accordion behaviour: a tap closes an open group, or closes every group and opens
			// only the tapped one. Returning true stops the list from toggling the group again by
			// itself.
			if(expandableListView.isGroupExpanded(groupPosition))
			{
				expandableListView.collapseGroup(groupPosition);
				v.setEnabled(false);
				currentOpenGroup = -1;
			}
			else
			{
				currentOpenGroup = groupPosition;
				for(int i = 0;i < expandableListView.getExpandableListAdapter().getGroupCount();i++)
				{
					expandableListView.collapseGroup(i);
				}
				// Only rows on screen are children of the list view, so only they are deselected.
				for(int i = 0;i < expandableListView.getChildCount();i++)
				{
					expandableListView.getChildAt(i).setSelected(false);
				}
				v.setEnabled(true);
				expandableListView.expandGroup(groupPosition);
			}

			return true;
		}
	};

	private FaqExpandableListAdapter.ChildrenCursorListener mChildrenCursorListener = new FaqExpandableListAdapter.ChildrenCursorListener()
	{
		@Override
		public Cursor getChildrenFacilitiesCursor(Cursor categoriesCursor)
		{
			// Called by the adapter for each category row; the category's _id column selects its
			// FAQ entries.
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
			// One category: its entries are shown flat, with no group level. Zero or several: the
			// expandable list is used, and it stays empty when there are zero.
			if(cursor.getCount() == 1)
			{
				cursor.moveToFirst();
				setUseExpandableListView(false);
				// The old cursor is closed only after the new adapter is set, so the list never
				// reads from a closed cursor.
				Cursor oldListCursor = listCursor;
				listCursor = getChildCursor(cursor.getInt(cursor.getColumnIndex("_id")));
				listView.setAdapter(new FaqListAdapter(getActivity(), listCursor));
				if(oldListCursor != null)
				{
					oldListCursor.close();
				}
				listView.setSelection(currentPosition);
			}
			else
			{
				setUseExpandableListView(true);
				expandableListAdapter = new FaqExpandableListAdapter(getActivity(), cursor, mChildrenCursorListener);
				expandableListView.setAdapter(expandableListAdapter);
				if(currentOpenGroup != -1)
				{
					expandableListView.expandGroup(currentOpenGroup);
				}
				// Applied after the group is reopened, because the flat position also counts the
				// rows of expanded groups.
				expandableListView.setSelection(currentPosition);
			}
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

	public FaqListFragment setMode(Mode mode)
	{
		this.mode = mode;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.faq_list_fragment, container, false);
		nothingToShow = (TextView) view.findViewById(R.id.no_items);

		expandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list);
		expandableListView.setOnGroupClickListener(groupClickListener);
		expandableListView.setGroupIndicator(null);

		listView = (ListView) view.findViewById(R.id.list);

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
					cursor = dbHelper.getPreparedQueries().faqByCategory(Global.currentLanguage, categoryId, "_id", "localizedSectionDescription", "is_open");
					break;
			}

		}
		finally
		{
			// Released in finally, so a failing query still returns the helper. The cursor stays
			// open for the adapter that uses it.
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
		getLoaderManager().restartLoader(0, getArguments(), mLoaderCallbacks);
	}

	static class MyCursorLoader extends CursorLoader
	{
		private Context context;
		private Mode mode;

		public MyCursorLoader(Context context, Mode mode)
		{
			super(context);
			// Stores the application context, so the loader keeps no activity alive.
			this.context = context.getApplicationContext();
			this.mode = mode;
		}

		@Override
		public Cursor loadInBackground()
		{
			Cursor cursor = null;
			// Runs off the main thread and acquires a helper for each load, releasing it
			// afterwards.
			SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try
			{
				switch (mode)
				{
					case FULL:
						cursor = dbHelper.getPreparedQueries().categoriesInFaq(Global.currentLanguage, new String[] { "localizedCategoryTitle" });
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

	public void updateCurrentScrollPosition()
	{
		// Call this before the next reload so onLoadFinished can scroll back to this row. The
		// saved value is a flat row index of whichever list was visible.
		currentPosition = useExpandableListView ? expandableListView.getFirstVisiblePosition() : listView.getFirstVisiblePosition();
	}
}
