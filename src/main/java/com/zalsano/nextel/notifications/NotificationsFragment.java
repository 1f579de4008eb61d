/*
 * Shows the stored push notifications in a list that reloads on demand. When the activity is
 * created, it shows the activity's progress bar and attaches an adapter with no cursor. It then
 * runs a diff update for notifications, and only after that task finishes does it hide the bar and
 * start loader 0, whose background query feeds a cursor to the adapter. A broadcast receiver,
 * registered with the activity, restarts the loader whenever a notifications broadcast arrives,
 * and it is unregistered when the view is destroyed.
 */
package com.zalsano.nextel.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.BaseActivity;
import com.zalsano.nextel.adapters.NotificationsAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.BaseFragment;
import com.zalsano.nextel.tasks.DiffUpdateTask;
import com.zalsano.nextel.utils.LFUtils;

public class NotificationsFragment extends BaseFragment {

	/**
	 * Created with a null cursor in onActivityCreated; the loader callbacks later swap real
	 * cursors into it.
	 */
	private NotificationsAdapter adapter;
	private ListView notificationsListView;

	private BroadcastReceiver notificationsBroadcast;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.notifications_fragment, container, false);
		notificationsListView = (ListView) v.findViewById(R.id.notifications_list_view);
		// The empty view also shows before the first load finishes, since the adapter starts
		// without a cursor.
		notificationsListView.setEmptyView(v.findViewById(R.id.empty_view));

		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The helper is needed here only to read the interactive text color, and the finally block
		// releases it even if a step throws.
		SQLiteDataHelper dbHelper = getHelperInternal();
		try {
			((BaseActivity) getActivity()).updateProgressBarVisibility(true);
			adapter = new NotificationsAdapter(getActivity(), null, LFUtils.getInteractiveTextColor(dbHelper));
			notificationsListView.setAdapter(adapter);
			// Starting the loader in onPostExecute means the first query reads data that the diff
			// update has already refreshed.
			new DiffUpdateTask(getActivity(), null, null, DiffUpdateTask.UPDATE_NOTIFICATIONS) {
				@Override
				protected void onPostExecute(UpdateResult result) {
					super.onPostExecute(result);
					// The task can finish after the fragment is detached, when getActivity returns
					// null, so the UI and loader steps are skipped then.
					if(getActivity() != null) {
						((BaseActivity) getActivity()).updateProgressBarVisibility(false);
						getLoaderManager().initLoader(0, null, mLoaderCallbacks);
					}
				}
			}.execute();

			notificationsBroadcast = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Runs on the main thread for each matching broadcast and reloads the list.
                    update();
                }
            };

			getActivity().registerReceiver(notificationsBroadcast, new IntentFilter("com.zalsano.nextel.notifications_broadcast"));
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(notificationsBroadcast != null) {
			getActivity().unregisterReceiver(notificationsBroadcast);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(notificationsBroadcast != null) {
			getActivity().unregisterReceiver(notificationsBroadcast);
			// Clearing the field keeps onDestroy from unregistering the same receiver a second
			// time.
			notificationsBroadcast = null;
		}
	}

	@Override
	public void update() {
		// Discards any current loader 0 and builds a new one through onCreateLoader, so the query
		// runs again.
		getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
	}

	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// The loader keeps this helper reference for its later background query, while the
			// finally block releases it as soon as the loader is built.
			SQLiteDataHelper dbHelper = getHelperInternal();
			try {
				return new MyCursorLoader(getActivity(), dbHelper);
			} finally {
				if (dbHelper != null) {
					releaseHelperInternal();
				}
			}
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			adapter.changeCursor(cursor);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's reference to the cursor the loader is about to release.
			adapter.changeCursor(null);
		}
	};

	/**
	 * Static, so it holds only the context and helper passed in, not the fragment.
	 */
	private static class MyCursorLoader extends CursorLoader {
		protected SQLiteDataHelper dbHelper;

		public MyCursorLoader(Context context, SQLiteDataHelper _dbHelper) {
			super(context);
			dbHelper = _dbHelper;
		}

		@Override
		public Cursor loadInBackground() {
			// Runs on the loader's background thread and selects the id, title and message of
			// every push notification.
			return dbHelper.getPreparedQueries().allPushNotifications("_id", "title", "message");
		}
	}

}
