/*
 * Lists exhibitors tied to the beacons the parent ExhibitorsActivity currently detects nearby,
 * refreshing as new scans arrive. onActivityCreated registers a scan listener and loads every
 * beacon and the config in a background task. Each scan is stored under sampleLocker, and
 * mUpdateContentRunnable runs on the UI thread, turning the stored samples into beacon ids. It
 * requeries exhibitors only when that id list differs from the last one, then creates or swaps the
 * list cursor. Between onStart and onStop a Bluetooth state receiver keeps the empty-list text in
 * line with whether Bluetooth is on.
 */
package com.zalsano.nextel.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.ExhibitorDetailsActivity;
import com.zalsano.nextel.activities.ExhibitorsActivity;
import com.zalsano.nextel.adapters.ExhibitorsCursorAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.BeaconModel;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.tasks.BaseAsyncTask;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.callavio.ibeacon.core.BeaconUtils;
import com.callavio.ibeacon.monitor.models.GeneralBeaconSample;
import com.callavio.ibeacon.monitor.models.KnownBeaconFingerprint;
import com.callavio.ibeacon.monitor.models.ProximityArea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExhibitorInRangeListFragment extends BaseFragment {
    private static final String TAG = "ExhibitorInRange";

    private ConfigModel mConfig;
    private List<BeaconModel> mAllBeacons;
    private ExhibitorsCursorAdapter mAdapter;
    /**
     * Beacon ids used for the last query; reset to null in onDestroyView along with the adapter.
     */
    private List<Integer> mLastFoundBeaconIds;

    private ListView listView;
    /**
     * Guards the two scan fields below, which the listener writes and the refresh runnable reads
     * on the UI thread.
     */
    private Object sampleLocker = new Object();
    /**
     * True from onActivityCreated until onDestroyView; the listener and the runnable do nothing
     * outside that window.
     */
    private boolean activityWasCreated = false;
    private List<KnownBeaconFingerprint> allKnownBeaconFps;
    private SparseArray<GeneralBeaconSample> knownBeaconSamples;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The casts to ExhibitorsActivity in onActivityCreated and onDestroyView rely on this
        // check.
        if (!(activity instanceof ExhibitorsActivity))
            throw new IllegalStateException("Parent activity must be a subclass of the BeaconActivity");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_search).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.list_activity_with_tags, container, false);

        TextView emptyView = (TextView) v.findViewById(R.id.empty_view);
        listView = (ListView) v.findViewById(R.id.list_view);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(exhibitorListenr);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((ExhibitorsActivity) getActivity()).addOnBeaconsDiscoveredListener(mBeaconsListener);
        activityWasCreated = true;

        new BaseAsyncTask<Map<String, Object>>() {
            @Override
            protected Map<String, Object> doInBackground(Void... params) {
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(ExhibitorInRangeListFragment.this.getActivity(), SQLiteDataHelper.class);

                try {
                    Map<String, Object> ret = new HashMap<>();
                    ret.put("beacons", dbHelper.getBeaconDAO().queryForAll());
                    ret.put("config", dbHelper.getConfigDAO().queryForId(0));

                    return ret;
                } finally {
                    if (dbHelper != null) OpenHelperManager.releaseHelper();
                }
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                super.onPostExecute(result);
                // Unchecked casts that match the keys put in doInBackground.
                mAllBeacons = (List<BeaconModel>) result.get("beacons");
                mConfig = (ConfigModel) result.get("config");
                // Runs a refresh at once so a scan stored before the load finished is shown.
                mUpdateContentRunnable.run();
            }
        }.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop.
        getActivity().registerReceiver(mBtStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onResume() {
        super.onResume();
        try {
            BluetoothAdapter bta;
            // BluetoothManager is used on API 18 and above, the default adapter below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                bta = bluetoothManager.getAdapter();
            } else {
                bta = BluetoothAdapter.getDefaultAdapter();
            }
            setTextForListEmptyView(bta != null && bta.isEnabled());
        } catch (Exception e) {
            setTextForListEmptyView(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mBtStateReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activityWasCreated = false;
        ((ExhibitorsActivity) getActivity()).removeOnBeaconsDiscoveredListener(mBeaconsListener);
        if (mAdapter != null) {
            // changeCursor closes the cursor the adapter held.
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
        mLastFoundBeaconIds = null;
    }

    private void setTextForListEmptyView(boolean isBtOn) {
        ((TextView) listView.getEmptyView()).setText(
                isBtOn ? getString(R.string.nothing_to_show) : String.format(
                        getString(R.string.exhibitors_near_empty_bt_off),
                        getString(R.string.nothing_to_show)
                )
        );
    }

    private BroadcastReceiver mBtStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);
                int currState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                // Reacts only on arriving at ON or OFF, so intermediate states change nothing:
                // previous TURNING_ON and current ON updates the text, previous ON and current
                // TURNING_OFF does not.
                if ((currState == BluetoothAdapter.STATE_ON && prevState != BluetoothAdapter.STATE_ON) || (currState == BluetoothAdapter.STATE_OFF && prevState != BluetoothAdapter.STATE_OFF)) {
                    setTextForListEmptyView(currState == BluetoothAdapter.STATE_ON);
                }
            }
        }
    };

    private AdapterView.OnItemClickListener exhibitorListenr = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Started from the activity so the result, with request code 10001, goes to the
            // activity; the title comes from the activity's own intent.
            ExhibitorInRangeListFragment.this.getActivity().startActivityForResult(
                    new Intent(getActivity(), ExhibitorDetailsActivity.class)
                            .putExtra("id", (int) id)
                            .putExtra("title", getActivity().getIntent().getStringExtra("title")), 10001
            );
        }
    };

    private ExhibitorsActivity.OnBeaconsDiscoveredListener mBeaconsListener = new ExhibitorsActivity.OnBeaconsDiscoveredListener() {

        @Override
        public void onBeaconsDiscovered(List<KnownBeaconFingerprint> allKnownBeaconFps,
                                   SparseArray<GeneralBeaconSample> knownBeaconSamples,
                                   List<GeneralBeaconSample> unknownBeaconSamples) {
            synchronized (sampleLocker) {
                ExhibitorInRangeListFragment.this.allKnownBeaconFps = allKnownBeaconFps;
                ExhibitorInRangeListFragment.this.knownBeaconSamples = knownBeaconSamples;
            }
            Log.i(TAG, "ExhibInRange: activity listener. N known beacons = " + knownBeaconSamples.size());
            if (activityWasCreated) {
                // The refresh touches views, so it is posted to the UI thread.
                getActivity().runOnUiThread(mUpdateContentRunnable);
            }
        }
    };

    private Runnable mUpdateContentRunnable = new Runnable() {
        @Override
        public void run() {

            if (activityWasCreated) {

                synchronized (sampleLocker) {
                    // Returns until both the background load and the first scan have arrived and
                    // the list view exists.
                    if (allKnownBeaconFps == null || knownBeaconSamples == null
                            || mAllBeacons == null || listView == null)
                        return;

                    List<Integer> foundBeaconIds = new ArrayList<>();
                    // A known beacon counts when this scan has a sample for its id and that sample
                    // passes isInProximityArea for AREA_FAR.
                    for (KnownBeaconFingerprint bfp : allKnownBeaconFps) {
                        GeneralBeaconSample smp = knownBeaconSamples.get(bfp.getBeaconId());
                        if (smp != null && smp.isInProximityArea(ProximityArea.AREA_FAR))
                            foundBeaconIds.add(smp.getBeaconId());
                    }
                    Log.d(TAG, "List of new beacon IDs: " + foundBeaconIds.toString());

                    // Only requery when the set of beacons in range has changed
                    if (!BeaconUtils.areDifferencesInIdsLists(foundBeaconIds, mLastFoundBeaconIds))
                        return;

                    // Stored before the query, so the same id set is not queried again on the next
                    // scan.
                    mLastFoundBeaconIds = foundBeaconIds;

                    SQLiteDataHelper dbHelper = getHelperInternal();
                    try {
                        Cursor cursor = dbHelper.getPreparedQueries().exhibitorsForBeacons(Global.currentLanguage, foundBeaconIds, ExhibitorListFragment.EXHIBITORS_COLUMNS);
                        // Walks the whole cursor only to log the exhibitor ids, then rewinds it to
                        // the first row for the adapter.
                        if (cursor.moveToFirst()) {
                            List<Integer> ids = new ArrayList<>();
                            do {
                                ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
                            } while (cursor.moveToNext());
                            cursor.moveToFirst();
                            Log.i(TAG, "Selected exhibitors: " + ids.toString());
                        }
                        // The first result creates the adapter; later results swap in the new
                        // cursor and close the one swapCursor returns.
                        if (mAdapter == null) {
                            mAdapter = new ExhibitorsCursorAdapter(getActivity(), cursor);
                            listView.setAdapter(mAdapter);
                        } else {
                            mAdapter.swapCursor(cursor).close();
                        }
                    } finally {
                        if (dbHelper != null) releaseHelperInternal();
                    }
                }
            }
        }
    };

    @Override
    public void update() {
        mUpdateContentRunnable.run();
    }
}
