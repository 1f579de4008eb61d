/*
 * Runs an Android service that is both bound and started, scans for Bluetooth beacons, forwards
 * scan events to registered listeners and turns beacon sightings into user notifications. A
 * platform-specific monitor is built in onCreate and driven through a start/stop scheduler. The
 * lifecycle callbacks and a Bluetooth state receiver pick a fast scan cadence while a client is
 * bound and a slow one when the service is only started. Each start or bind reloads the tracked
 * beacons from the database on a background task, which also rebuilds the per-action state
 * machines and carries their state over. Each discovered sample set is cached for 20 seconds,
 * relayed to weakly held listeners and fed through the state machines, and fired actions become an
 * exhibitor notification or a general one, each built off the main thread and posted with a fixed
 * id.
 */
package com.callavio.ibeacon.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.AskBtOnActivity;
import com.zalsano.nextel.activities.ExhibitorsActivity;
import com.zalsano.nextel.activities.InfoActivity;
import com.zalsano.nextel.activities.MainActivity;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.BeaconModel;
import com.zalsano.nextel.models.mainmodels.BeaconRelatedActionModel;
import com.zalsano.nextel.models.mainmodels.ExhibitorModel;
import com.zalsano.nextel.models.mainmodels.PushNotificationModel;
import com.zalsano.nextel.models.relations.BeaconsExhibitors;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.utils.StringToSHA1;
import com.zalsano.nextel.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.callavio.ibeacon.monitor.BaseBeaconMonitor;
import com.callavio.ibeacon.monitor.BeaconMonitorAndroid5;
import com.callavio.ibeacon.monitor.BeaconMonitorPreLollipop;
import com.callavio.ibeacon.monitor.OnBeaconMonitorListener;
import com.callavio.ibeacon.monitor.StartStopMonitorScheduler;
import com.callavio.ibeacon.monitor.models.BeaconMonitorState;
import com.callavio.ibeacon.monitor.models.GeneralBeaconSample;
import com.callavio.ibeacon.monitor.models.KnownBeaconFingerprint;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeaconObservingService extends Service
{
    private final static String TAG = "BeaconObserService";

    /**
     * The slow pair gives a cycle of 1300 active plus 3000 passive, 4300 in total. The fast pair
     * scans for 1200 with a passive period of zero, so scans run back to back. Every
     * setMonitoringPeriod call passes the active value first and the passive value second.
     */
    public final static long MONITOR_PASSIVE_PERIOD_SLOW = 3000L;
    public final static long MONITOR_ACTIVE_PERIOD_SLOW = 1300L;
    public final static long MONITOR_PASSIVE_PERIOD_FAST = 0L;
    public final static long MONITOR_ACTIVE_PERIOD_FAST = 1200L;

    /**
     * Because the ids are fixed, a new exhibitor notification replaces the previous exhibitor one
     * and a new general one replaces the previous general one, while the two kinds stay separate.
     */
    private final static int EXHIBITOR_BEACON_ACTION_NOTIF_ID = 101;
    private final static int GENERAL_BEACON_ACTION_NOTIF_ID = 102;

    /**
     * serviceWasStarted is set by onStartCommand and never reset, and onUnbind uses it to decide
     * whether to keep scanning in slow mode. serviceIsBound chooses fast over slow mode in the
     * Bluetooth receiver and onStartCommand, and it stops onBind from restarting a running monitor
     * that already has a bound client.
     */
    private boolean serviceWasStarted = false;
    private boolean serviceIsBound = false;

    /**
     * Holds one discovery callback as it arrived, plus the wall-clock time of its creation; the
     * constructor stores the monitor's own references rather than copies.
     */
    public class DiscoveredBeaconsDataSet
    {
        long timestamp;
        public List<KnownBeaconFingerprint> allKnownBeaconFps;
        public SparseArray<GeneralBeaconSample> knownBeaconSamples;
        public List<GeneralBeaconSample> unknownBeaconSamples;

        public DiscoveredBeaconsDataSet(List<KnownBeaconFingerprint> allKnownBeaconFps,
                                        SparseArray<GeneralBeaconSample> knownBeaconSamples,
                                        List<GeneralBeaconSample> unknownBeaconSamples)
        {
            this.allKnownBeaconFps = allKnownBeaconFps;
            this.knownBeaconSamples = knownBeaconSamples;
            this.unknownBeaconSamples = unknownBeaconSamples;
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * mBeaconMonitor is chosen per platform in onCreate. Start and stop requests go through
     * mStartStopCommandExecutor, which wraps the same monitor, while period and track-list
     * settings go to the monitor directly.
     */
    private BaseBeaconMonitor mBeaconMonitor;
    private OnBeaconMonitorListener mBeaconMonitorListener;
    /**
     * Written on the monitor callback in onBeaconsDiscovered and read by bound clients through
     * getBeaconsDataFromTheLastSample.
     */
    private DiscoveredBeaconsDataSet mBeaconsDataFromTheLastSample;
    private StartStopMonitorScheduler mStartStopCommandExecutor;

    /**
     * Guards mActionProcessors. UpdAllBeaconsTask swaps the list in under this lock and
     * onBeaconsDiscovered walks it under the same lock, so a scan result is never matched against
     * a half-rebuilt list.
     */
    private final Object lockerActionProcessors = new Object();
    private final List<BeaconActionStateMachine> mActionProcessors = new ArrayList<>();

    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.i(TAG, "onCreate() - service created");

        // SDK versions above KITKAT, that is Lollipop and newer, get BeaconMonitorAndroid5, and
        // KITKAT and older get BeaconMonitorPreLollipop. The same boundary later decides whether
        // turning Bluetooth off stops the monitor.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
        {
            mBeaconMonitor = new BeaconMonitorAndroid5(this);
        }
        else
        {
            mBeaconMonitor = new BeaconMonitorPreLollipop(this);
        }

        mBeaconMonitor.setDataFiltering(false, 1, 10, 2);
        mBeaconMonitor.enableLogging(true, "BeaconMonitor");

        // The scheduler and the listener are both created before the receiver is registered,
        // because the receiver's callbacks use both of them.
        mStartStopCommandExecutor = new StartStopMonitorScheduler(mBeaconMonitor);

        mBeaconMonitorListener = new OnBeaconMonitorListenerImpl();

        // Registered here and unregistered in onDestroy, so Bluetooth state changes are followed
        // for the whole life of the service.
        registerReceiver(mBtStateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Only two transitions take action: TURNING_ON to ON starts the monitor, and TURNING_OFF to
     * OFF stops it on KITKAT and older. Any other pair only gets logged, and that includes a
     * missing extra, which reads as the default 0 and matches no adapter state.
     */
    private BroadcastReceiver mBtStateChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                Log.d(TAG, "BT adapter state changed. " +
                        "Prev state: " + btState2String(intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0)) + ". " +
                        "New state: " + btState2String(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)));
            }

            // BT just enabled
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON &&
                    intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0) == BluetoothAdapter.STATE_TURNING_ON)
            {
                if (serviceIsBound)
                {
                    Log.i(TAG, "Turning ON beacon monitor. Mode = FAST");
                    // The cadence depends on whether a client is bound at that moment: fast (1200
                    // active, 0 passive) when bound, slow (1300 active, 3000 passive) otherwise.
                    mBeaconMonitor.setMonitoringPeriod(MONITOR_ACTIVE_PERIOD_FAST, MONITOR_PASSIVE_PERIOD_FAST);
                }
                else
                {
                    Log.i(TAG, "Turning ON beacon monitor. Mode = SLOW");
                    mBeaconMonitor.setMonitoringPeriod(MONITOR_ACTIVE_PERIOD_SLOW, MONITOR_PASSIVE_PERIOD_SLOW);
                }
                // This is the only path that calls initializeMonitor before the start command,
                // right after the adapter reaches STATE_ON. The start then goes through the
                // scheduler, and the beacon list is reloaded afterwards.
                mBeaconMonitor.initializeMonitor();
                mStartStopCommandExecutor.executeStartOrRestartCommand(mBeaconMonitorListener);

                updateListOfAllBeaconsForMonitor();
            }
            // BT just turned off
            else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_OFF &&
                    intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0) == BluetoothAdapter.STATE_TURNING_OFF)
            {
                // the monitor is stopped explicitly only up to KITKAT
                if (Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT)
                {
                    Log.i(TAG, "Turning OFF beacon monitor.");
                    mStartStopCommandExecutor.executeStopCommand();
                }
                else
                {
                    Log.i(TAG, "Don't turn off beacon monitor, because it's LOLLIPOP");
                }
            }
        }

        // Maps an adapter state to its constant name for the log. Any other value, such as the
        // default 0, becomes STATE_UNKNOWN.
        private String btState2String(int state)
        {
            switch (state)
            {
                case BluetoothAdapter.STATE_OFF:
                    return "STATE_OFF";
                case BluetoothAdapter.STATE_TURNING_OFF:
                    return "STATE_TURNING_OFF";
                case BluetoothAdapter.STATE_ON:
                    return "STATE_ON";
                case BluetoothAdapter.STATE_TURNING_ON:
                    return "STATE_TURNING_ON";
                default:
                    return "STATE_UNKNOWN";
            }
        }
    };

    /**
     * The checks run in this order. A monitor that is on or turning on only gets its beacon list
     * refreshed. While AskBtOnActivity reports that it is asking, the list is refreshed and
     * nothing is started. With Bluetooth on, the monitor is started in fast or slow mode depending
     * on serviceIsBound. Otherwise the Bluetooth prompt is launched. Returning
     * START_REDELIVER_INTENT lets the system restart the service and hand back the last intent,
     * with START_FLAG_REDELIVERY set in flags.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(TAG, "onStartCommand() - service started. " + ((flags & Service.START_FLAG_REDELIVERY) != 0 ? "Intent was redelivered by the system." : "Original intent from the APP."));

        // onUnbind reads this flag. Without it, onUnbind leaves the monitor's settings as they are
        // when the last client leaves, instead of switching to slow mode.
        serviceWasStarted = true;

        final BeaconMonitorState monitorState = mBeaconMonitor.getMonitorState();

        if (monitorState == BeaconMonitorState.TURNED_ON || monitorState == BeaconMonitorState.TURNING_ON)
        {
            updateListOfAllBeaconsForMonitor();
        }
        else
        {
            if (AskBtOnActivity.isAskingForBt())
            {
                updateListOfAllBeaconsForMonitor();
            }
            else if (mBeaconMonitor.isBtEnabled())
            {
                if (serviceIsBound)
                {
                    Log.i(TAG, "Turning ON beacon monitor. Mode = FAST");
                    mBeaconMonitor.setMonitoringPeriod(MONITOR_ACTIVE_PERIOD_FAST, MONITOR_PASSIVE_PERIOD_FAST);
                }
                else
                {
                    Log.i(TAG, "Turning ON beacon monitor. Mode = SLOW");
                    mBeaconMonitor.setMonitoringPeriod(MONITOR_ACTIVE_PERIOD_SLOW, MONITOR_PASSIVE_PERIOD_SLOW);
                }
                mStartStopCommandExecutor.executeStartOrRestartCommand(mBeaconMonitorListener);

                updateListOfAllBeaconsForMonitor();
            }
            else
            {
                // don't ask for enabling BT when the intent was redelivered
                if ((flags & Service.START_FLAG_REDELIVERY) == 0)
                {
                    Intent ask_intent = new Intent(getBaseContext(), AskBtOnActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                    // context. The extra passes this service's canonical class name to the prompt.
                    ask_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ask_intent.putExtra("service_class_name", getClass().getCanonicalName());
                    startActivity(ask_intent);
                }
            }
        }

        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Every branch marks the service as bound and returns the same LocalBinder; the branches
     * differ only in what they do to the monitor. A running monitor switches to fast mode unless a
     * client was already bound, and a pending Bluetooth prompt leaves the monitor alone. If
     * Bluetooth is enabled the monitor starts in fast mode, and if it is disabled the prompt is
     * launched.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.i(TAG, "onBind() - service is bound");

        // This local shadows the field of the same name, and each branch assigns it from
        // this.mBinder.
        final LocalBinder mBinder;
        if (mBeaconMonitor.getMonitorState() == BeaconMonitorState.TURNED_ON)
        {
            if (serviceIsBound)
            {
                // already set up as should be
            }
            else
            {
                Log.i(TAG, "Turning ON beacon monitor. Mode = FAST");
                mBeaconMonitor.setMonitoringPeriod(MONITOR_ACTIVE_PERIOD_FAST, MONITOR_PASSIVE_PERIOD_FAST);
                mStartStopCommandExecutor.executeStartOrRestartCommand(mBeaconMonitorListener);

                updateListOfAllBeaconsForMonitor();
            }
            serviceIsBound = true;
            mBinder = this.mBinder;
        }
        else if (AskBtOnActivity.isAskingForBt())
        {
            serviceIsBound = true;
            mBinder = this.mBinder;
        }
        else if (mBeaconMonitor.isBtEnabled())
        {
            Log.i(TAG, "Turning ON beacon monitor. Mode = FAST");
            mBeaconMonitor.setMonitoringPeriod(MONITOR_ACTIVE_PERIOD_FAST, MONITOR_PASSIVE_PERIOD_FAST);
            mStartStopCommandExecutor.executeStartOrRestartCommand(mBeaconMonitorListener);

            updateListOfAllBeaconsForMonitor();

            serviceIsBound = true;
            mBinder = this.mBinder;
        }
        else
        {
            // Unlike onStartCommand, this branch launches the prompt without checking for
            // redelivery, and the service still counts as bound afterwards.
            Intent ask_intent = new Intent(getBaseContext(), AskBtOnActivity.class);
            ask_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ask_intent.putExtra("service_class_name", getClass().getCanonicalName());
            startActivity(ask_intent);

            serviceIsBound = true;
            mBinder = this.mBinder;
        }

        return mBinder;
    }

    /**
     * The system calls this instead of onBind for later binds, because onUnbind returns true. It
     * follows onBind's branches, but the first branch also requires that no client is marked
     * bound. A running monitor that already has a bound client therefore falls through to the
     * later checks and, with Bluetooth on, is restarted in fast mode.
     */
    @Override
    public void onRebind(Intent intent)
    {
        Log.i(TAG, "onRebind() - service was rebound");

        if (mBeaconMonitor.getMonitorState() == BeaconMonitorState.TURNED_ON && !serviceIsBound)
        {
            Log.i(TAG, "Turning ON beacon monitor. Mode = FAST");
            mBeaconMonitor.setMonitoringPeriod(MONITOR_ACTIVE_PERIOD_FAST, MONITOR_PASSIVE_PERIOD_FAST);
            mStartStopCommandExecutor.executeStartOrRestartCommand(mBeaconMonitorListener);

            updateListOfAllBeaconsForMonitor();

            serviceIsBound = true;
        }
        else if (AskBtOnActivity.isAskingForBt())
        {
            serviceIsBound = true;
        }
        else if (mBeaconMonitor.isBtEnabled())
        {
            Log.i(TAG, "Turning ON beacon monitor. Mode = FAST");
            mBeaconMonitor.setMonitoringPeriod(MONITOR_ACTIVE_PERIOD_FAST, MONITOR_PASSIVE_PERIOD_FAST);
            mStartStopCommandExecutor.executeStartOrRestartCommand(mBeaconMonitorListener);

            updateListOfAllBeaconsForMonitor();

            serviceIsBound = true;
        }
        else
        {
            Intent ask_intent = new Intent(getBaseContext(), AskBtOnActivity.class);
            ask_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ask_intent.putExtra("service_class_name", getClass().getCanonicalName());
            startActivity(ask_intent);

            serviceIsBound = true;
        }
    }

    /**
     * Clears the bound flag first. A started service then drops to slow mode, restarts through the
     * scheduler and reloads its beacons, while a service that was only bound leaves the monitor as
     * it is. Returning true asks the system to call onRebind for the next client.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.i(TAG, "onUnbind() - service was unbound");

        serviceIsBound = false;
        if (serviceWasStarted)
        {
            mBeaconMonitor.setMonitoringPeriod(MONITOR_ACTIVE_PERIOD_SLOW, MONITOR_PASSIVE_PERIOD_SLOW);
            mStartStopCommandExecutor.executeStartOrRestartCommand(mBeaconMonitorListener);

            updateListOfAllBeaconsForMonitor();
        }

        return true;
    }

    /**
     * The Bluetooth receiver is unregistered before the stop is queued, so no adapter change can
     * reach it and queue a fresh start after the stop. The scheduler is then told to finish once
     * its queue is empty.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.i(TAG, "onDestroy() - service destroyed. Turning OFF beacon monitor.");
        unregisterReceiver(mBtStateChangeReceiver);
        mStartStopCommandExecutor.executeStopCommand();
        mStartStopCommandExecutor.finishAfterQueueBecomeEmpty();
    }

    /**
     * Each lifecycle path that starts or re-tunes the monitor calls this, and each call runs a new
     * UpdAllBeaconsTask. Nothing waits for the task, so the track list and the action processors
     * catch up asynchronously.
     */
    private void updateListOfAllBeaconsForMonitor()
    {
        UpdAllBeaconsTask updAllBeaconsTask = new UpdAllBeaconsTask();
        updAllBeaconsTask.safeExecute();
    }

    /**
     * Returns null when no sample has arrived yet or the last one is 20000 ms old or older.
     * Example: a sample stamped at 1000 is returned at 20999 (age 19999) but not at 21000 (age
     * 20000).
     */
    public DiscoveredBeaconsDataSet getBeaconsDataFromTheLastSample()
    {
        if (mBeaconsDataFromTheLastSample == null ||
            System.currentTimeMillis() - mBeaconsDataFromTheLastSample.timestamp >= 20000)
        {
            return null;
        }

        return mBeaconsDataFromTheLastSample;
    }

    /**
     * Listeners are held weakly so that a client which never unregisters can still be
     * garbage-collected. Cleared references are skipped when notifying and are pruned by
     * removeOnBeaconMonitorListener.
     */
    private List<WeakReference<OnBeaconMonitorListener>> mExtBeaconsListeners = new ArrayList<>();
    private final Object lockerExtBeaconsListeners = new Object();

    /**
     * Adds l only when no live reference already points to the same instance, compared by
     * identity, so registering twice leaves one entry. Cleared entries are not pruned here.
     */
    public void addOnBeaconMonitorListener(OnBeaconMonitorListener l)
    {
        synchronized (lockerExtBeaconsListeners)
        {
            boolean alreadyHasThisListener = false;
            for (WeakReference<OnBeaconMonitorListener> wrf : mExtBeaconsListeners)
            {
                if (wrf.get() != null && wrf.get() == l)
                {
                    alreadyHasThisListener = true;
                }
            }
            if (!alreadyHasThisListener)
            {
                mExtBeaconsListeners.add(new WeakReference<>(l));
            }
        }
    }

    /**
     * Drops every entry that points to l and, in the same pass, every entry whose referent has
     * been collected. The entries are removed after the loop so the list is not changed while it
     * is being iterated.
     */
    public void removeOnBeaconMonitorListener(OnBeaconMonitorListener l)
    {
        synchronized (lockerExtBeaconsListeners)
        {
            List<WeakReference<OnBeaconMonitorListener>> toRemove = new ArrayList<>();
            for (WeakReference<OnBeaconMonitorListener> wrf : mExtBeaconsListeners)
            {
                if (wrf.get() == null || wrf.get() == l)
                {
                    toRemove.add(wrf);
                }
            }
            mExtBeaconsListeners.removeAll(toRemove);
        }
    }

    /**
     * Only TURNED_ON counts; TURNING_ON and every other state report false.
     */
    public boolean isServiceMonitoringBeacons()
    {
        return mBeaconMonitor.getMonitorState() == BeaconMonitorState.TURNED_ON;
    }

    /**
     * Receives the monitor's callbacks and relays each one to the live external listeners while
     * holding lockerExtBeaconsListeners, so registration changes wait until a relay finishes. The
     * listeners run synchronously on whatever thread the monitor calls back on.
     */
    private class OnBeaconMonitorListenerImpl implements OnBeaconMonitorListener
    {
        @Override
        public void onStartMonitoring()
        {
            Log.w(TAG, "Monitor listener - start monitoring");
            synchronized (lockerExtBeaconsListeners)
            {
                for (WeakReference<OnBeaconMonitorListener> wrf : mExtBeaconsListeners)
                {
                    OnBeaconMonitorListener listener = wrf.get();
                    if (listener != null)
                    {
                        listener.onStartMonitoring();
                    }
                }
            }
        }

        @Override
        public void onStopMonitoring()
        {
            Log.w(TAG, "Monitor listener - stop monitoring");
            synchronized (lockerExtBeaconsListeners)
            {
                for (WeakReference<OnBeaconMonitorListener> wrf : mExtBeaconsListeners)
                {
                    OnBeaconMonitorListener listener = wrf.get();
                    if (listener != null)
                    {
                        listener.onStopMonitoring();
                    }
                }
            }
        }

        @Override
        public void onStartScanning(long activePeriod, int sampleNum)
        {
            Log.w(TAG, "Monitor listener - start sampling period");
            synchronized (lockerExtBeaconsListeners)
            {
                for (WeakReference<OnBeaconMonitorListener> wrf : mExtBeaconsListeners)
                {
                    OnBeaconMonitorListener listener = wrf.get();
                    if (listener != null)
                    {
                        listener.onStartScanning(activePeriod, sampleNum);
                    }
                }
            }
        }

        @Override
        public void onStopScanning(long passivePeriod, long sampleDuration, int sampleNum)
        {
            Log.w(TAG, "Monitor listener - end sampling period");
            synchronized (lockerExtBeaconsListeners)
            {
                for (WeakReference<OnBeaconMonitorListener> wrf : mExtBeaconsListeners)
                {
                    OnBeaconMonitorListener listener = wrf.get();
                    if (listener != null)
                    {
                        listener.onStopScanning(passivePeriod, sampleDuration, sampleNum);
                    }
                }
            }
        }

        /**
         * The snapshot is cached before the listeners hear about it, so a listener that calls
         * getBeaconsDataFromTheLastSample inside its callback already sees this data. Action
         * processing runs last, on the callback thread, and it includes database access.
         */
        @Override
        public void onBeaconsDiscovered(List<KnownBeaconFingerprint> allKnownBeaconFps,
                                        SparseArray<GeneralBeaconSample> knownBeaconSamples,
                                        List<GeneralBeaconSample> unknownBeaconSamples)
        {
            Log.d(TAG, "Monitor listener - onBeaconsDiscovered(): nKnown=" + knownBeaconSamples.size() +
                                                                        ",  nUnknown=" + unknownBeaconSamples.size());

            mBeaconsDataFromTheLastSample = new DiscoveredBeaconsDataSet(allKnownBeaconFps, knownBeaconSamples, unknownBeaconSamples);

            synchronized (lockerExtBeaconsListeners)
            {
                for (WeakReference<OnBeaconMonitorListener> wrf : mExtBeaconsListeners)
                {
                    OnBeaconMonitorListener listener = wrf.get();
                    if (listener != null)
                    {
                        listener.onBeaconsDiscovered(allKnownBeaconFps, knownBeaconSamples, unknownBeaconSamples);
                    }
                }
            }

            synchronized (lockerActionProcessors)
            {
                processSamplesForActions(knownBeaconSamples);
            }
        }
    }

    /**
     * Loads the beacons from the database in the background and pushes them to the monitor as
     * fingerprints. On the way it rebuilds one state machine for each beacon action.
     */
    private class UpdAllBeaconsTask extends AsyncTaskCompat<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            SQLiteDataHelper sqliteHelper = OpenHelperManager.getHelper(BeaconObservingService.this, SQLiteDataHelper.class);

            try
            {
                // Each relation row adds its beacon, keyed by beacon id. If one beacon has several
                // rows, the later row wins in both maps, so each beacon is tied to a single
                // exhibitor. Example: rows (beacon 4, exhibitor 9) then (beacon 4, exhibitor 12)
                // leave beacon 4 mapped to exhibitor 12.
                final List<BeaconsExhibitors> beRelations = sqliteHelper.getBeaconsExhibitorsRelationDao().queryForAll();
                Log.e(TAG, "Beacons-Exhibitors relations: " + beRelations);

                final Map<Integer, BeaconModel> map = new HashMap<>();
                final SparseArray<ExhibitorModel> mapBeaconExhibitor = new SparseArray<>();
                for (BeaconsExhibitors be : beRelations)
                {
                    map.put(be.getBeacon().getId(), be.getBeacon());
                    mapBeaconExhibitor.put(be.getBeacon().getId(), be.getExhibitor());
                }
                final List<BeaconModel> beaconsForExhibitors = new ArrayList<>(map.values());
                // Free beacons are all beacons whose ids are not among the keys collected above.
                // The combined list puts them first and the exhibitor beacons after them.
                final List<BeaconModel> freeBeacons = sqliteHelper.getBeaconDAO().queryBeaconsNotInTheList(map.keySet());

                final List<BeaconModel> allBeaconsToTrack = new ArrayList<>(beaconsForExhibitors.size() + freeBeacons.size());
                allBeaconsToTrack.addAll(freeBeacons);
                allBeaconsToTrack.addAll(beaconsForExhibitors);
                Log.e(TAG, "Free beacons: " + freeBeacons);

                synchronized (lockerActionProcessors)
                {
                    // The replacement list is built completely before mActionProcessors is
                    // cleared, and all of it happens under the lock, so readers see either the old
                    // processors or the new ones.
                    final List<BeaconActionStateMachine> newActionProcessors = new ArrayList<>();

                    for (BeaconModel b : beaconsForExhibitors)
                    {
                        for (BeaconRelatedActionModel action : b.getBeaconActions())
                        {
                            final BeaconActionStateMachine sm = new BeaconActionStateMachine(b.getId(), action, sqliteHelper);
                            // Tags each exhibitor machine with the exhibitor's class name and id.
                            // processSamplesForActions later uses this tag to send the action to
                            // the exhibitor notification.
                            sm.setRelatedInstance(ExhibitorModel.class.getName(), mapBeaconExhibitor.get(b.getId()).getId());

                            // For each new machine, the old list is scanned until
                            // copyStateFromSameMachine reports a match, so progress made by an
                            // earlier machine survives the reload. A machine with no match keeps
                            // its freshly constructed state.
                            for (BeaconActionStateMachine old_sm : mActionProcessors)
                            {
                                if (sm.copyStateFromSameMachine(old_sm))
                                {
                                    break;
                                }
                            }
                            newActionProcessors.add(sm);
                        }
                    }

                    // Machines for free beacons get no related instance, so their fired actions go
                    // to the general notification.
                    for (BeaconModel b : freeBeacons)
                    {
                        for (BeaconRelatedActionModel action : b.getBeaconActions())
                        {
                            final BeaconActionStateMachine sm = new BeaconActionStateMachine(b.getId(), action, sqliteHelper);

                            for (BeaconActionStateMachine old_sm : mActionProcessors)
                            {
                                if (sm.copyStateFromSameMachine(old_sm))
                                {
                                    break;
                                }
                            }
                            newActionProcessors.add(sm);
                        }
                    }

                    mActionProcessors.clear();
                    mActionProcessors.addAll(newActionProcessors);
                }

                // release DB-pooled connection ASAP
                if (sqliteHelper != null)
                {
                    OpenHelperManager.releaseHelper();
                    // Setting the local to null stops the finally block from releasing the helper
                    // a second time.
                    sqliteHelper = null;
                }

                Log.e(TAG, "Setting up beacons to track: " + allBeaconsToTrack);

                // Each fingerprint carries the beacon's id, MAC address, UUID, major and minor.
                // processSamplesForActions looks samples up by that same beacon id.
                List<KnownBeaconFingerprint> allBfpsToTrack = new ArrayList<>(allBeaconsToTrack.size());
                for (BeaconModel b : allBeaconsToTrack)
                {
                    allBfpsToTrack.add(new KnownBeaconFingerprint(b.getId(), b.getMacAddress(), b.getUuid(), b.getMajor(), b.getMinor()));
                }
                // The new list goes to the monitor only after the processors for the same beacons
                // are in place.
                mBeaconMonitor.setAllBeaconsToTrack(allBfpsToTrack);
            }
            finally
            {
                if (sqliteHelper != null)
                {
                    OpenHelperManager.releaseHelper();
                    sqliteHelper = null;
                }
            }

            return null;
        }
    }

    /**
     * Observing actions for beacons
     */
    private void processSamplesForActions(final SparseArray<GeneralBeaconSample> samples)
    {
        // Runs under lockerActionProcessors, called from onBeaconsDiscovered. Every processor gets
        // exactly one call per sample set: processSample when its beacon was seen and
        // processNotFoundSample when it was not, so machines can also advance when a beacon is
        // absent.
        boolean someActionFound = false;

        boolean exhibitorRelatedActionTriggered = false;
        final List<Integer> bIdsForFoundActions = new ArrayList<>();

        final List<BeaconRelatedActionModel> freeActionsTriggered = new ArrayList<>();

        // One pooled helper serves all processors in this pass, and the finally block releases it
        // even if a processor throws.
        SQLiteDataHelper sqliteHelper = OpenHelperManager.getHelper(BeaconObservingService.this, SQLiteDataHelper.class);

        try
        {
            for (BeaconActionStateMachine processor : mActionProcessors)
            {
                final GeneralBeaconSample smp = samples.get(processor.getBeaconId());
                if (smp != null)
                {
                    final boolean actionDetected = processor.processSample(smp, sqliteHelper);

                    if (actionDetected)
                    {
                        bIdsForFoundActions.add(smp.getBeaconId());
                        someActionFound = true;

                        // A fired exhibitor machine only raises the flag, and the continue skips
                        // adding its action to the general list. A fired machine with no related
                        // class, or with any other class name, has its action added to the general
                        // list.
                        if (processor.getRelatedInstanceClassName() != null)
                        {
                            if (processor.getRelatedInstanceClassName().equals(ExhibitorModel.class.getName()))
                            {
                                exhibitorRelatedActionTriggered = true;
                                continue;
                            }
                            freeActionsTriggered.add(processor.getAction());
                        }
                        else
                        {
                            freeActionsTriggered.add(processor.getAction());
                        }
                    }
                }
                else
                {
                    final boolean actionDetected = processor.processNotFoundSample(sqliteHelper);

                    if (actionDetected)
                    {
                        bIdsForFoundActions.add(processor.getBeaconId());
                        someActionFound = true;

                        if (processor.getRelatedInstanceClassName() != null)
                        {
                            if (processor.getRelatedInstanceClassName().equals(ExhibitorModel.class.getName()))
                            {
                                exhibitorRelatedActionTriggered = true;
                                continue;
                            }
                            freeActionsTriggered.add(processor.getAction());
                        }
                        else
                        {
                            freeActionsTriggered.add(processor.getAction());
                        }
                    }
                }
            }
        }
        finally
        {
            // release DB-pooled connection ASAP
            if (sqliteHelper != null)
            {
                OpenHelperManager.releaseHelper();
                sqliteHelper = null;
            }
        }

        // Once any exhibitor action fires, every exhibitor machine that is currently in its
        // required state contributes its exhibitor id, not only the ones that just fired, and the
        // set removes duplicates. Example: beacons 5 and 7 both linked to exhibitor 3 and both in
        // required state give the single id 3, next to the ids of any other exhibitor machines in
        // required state.
        final Set<Integer> exhibitorsIdToNotify = new HashSet<>();
        if (someActionFound)
        {
            Log.i(TAG, "Action detected for beacons: " + bIdsForFoundActions);

            for (BeaconActionStateMachine processor : mActionProcessors)
            {
                if (exhibitorRelatedActionTriggered)
                {
                    if (processor.getRelatedInstanceClassName() != null &&
                            processor.getRelatedInstanceClassName().equals(ExhibitorModel.class.getName()))
                    {
                        if (processor.isInRequiredState())
                        {
                            exhibitorsIdToNotify.add(processor.getRelatedInstanceId());
                        }
                    }
                }
            }
        }

        // Both calls return at once on an empty collection, so a pass in which nothing fired posts
        // nothing.
        issueNotificationForExhibitors(exhibitorsIdToNotify);

        issueNotificationForGeneralActions(freeActionsTriggered);
    }

    /**
     * Copies the list into an array because the task takes its inputs as varargs.
     */
    private void issueNotificationForGeneralActions(final List<BeaconRelatedActionModel> actions)
    {
        if (actions.size() != 0)
        {
            BeaconRelatedActionModel[] models = new BeaconRelatedActionModel[actions.size()];
            actions.toArray(models);

            IssueGeneralBeaconNotificationTask task = new IssueGeneralBeaconNotificationTask();
            task.safeExecute(models);
        }
    }

    private void issueNotificationForExhibitors(final Set<Integer> exhibitorIds)
    {
        if (exhibitorIds.size() != 0)
        {
            Integer[] ids = new Integer[exhibitorIds.size()];
            exhibitorIds.toArray(ids);

            IssueNotificationForExhibitorsTask task = new IssueNotificationForExhibitorsTask();
            task.safeExecute(ids);
        }
    }

    /**
     * Looks up the exhibitors and their locations off the main thread and builds a notification.
     * onPostExecute then attaches the tap intent and posts it.
     */
    private class IssueNotificationForExhibitorsTask extends AsyncTaskCompat<Integer, Void, NotificationCompat.Builder>
    {
        @Override
        protected NotificationCompat.Builder doInBackground(Integer... params)
        {
            NotificationCompat.Builder mBuilder;

            SQLiteDataHelper sqliteHelper = OpenHelperManager.getHelper(BeaconObservingService.this, SQLiteDataHelper.class);

            try
            {
                final RuntimeExceptionDao<ExhibitorModel, Integer> dao = sqliteHelper.getExhibitorsDAO();

                final List<ExhibitorModel> exhibitors = new ArrayList<>();
                final SparseArray<String> locationsForExhibitors = new SparseArray<>();

                // Ids with no exhibitor row are skipped. An exhibitor gets a location entry only
                // when its location string is not empty.
                for (Integer id : params)
                {
                    final ExhibitorModel exhib = dao.queryForId(id);
                    if (exhib != null)
                    {
                        exhibitors.add(exhib);

                        final String locationsString = selectLocationsForExhibitor(exhib.getId(), sqliteHelper);
                        if (!TextUtils.isEmpty(locationsString))
                        {
                            locationsForExhibitors.put(exhib.getId(), locationsString);
                        }
                    }
                }

                mBuilder = new NotificationCompat.Builder(BeaconObservingService.this).setSmallIcon(R.drawable.ic_launcher);
                // A single exhibitor gets a plain title and text. Otherwise the text lists all
                // titles joined by ", ", and an inbox style shows one line per exhibitor,
                // formatted with its location when one is known.
                if (exhibitors.size() == 1)
                {
                    ExhibitorModel exh = exhibitors.get(0);

                    mBuilder.setContentTitle(getString(R.string.notif_title_exhibitors));

                    final String txtLocation = locationsForExhibitors.get(exh.getId());

                    mBuilder.setContentText(
                            TextUtils.isEmpty(txtLocation) ? exh.getTitle() : getString(R.string.notif_text_exhibitors, exh.getTitle(), txtLocation));
                }
                else
                {
                    StringBuilder names = new StringBuilder();
                    for (int i = 0; i < exhibitors.size(); ++i)
                    {
                        if (i > 0)
                        {
                            names.append(", ");
                        }
                        names.append(exhibitors.get(i).getTitle());
                    }

                    mBuilder.setContentTitle(getString(R.string.notif_title_exhibitors));
                    mBuilder.setContentText(names.toString());

                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    inboxStyle.setBigContentTitle(getString(R.string.notif_title_exhibitors));

                    for (ExhibitorModel exhib : exhibitors)
                    {
                        final String txtLocation = locationsForExhibitors.get(exhib.getId());

                        inboxStyle.addLine(
                                TextUtils.isEmpty(txtLocation) ? exhib.getTitle() : getString(R.string.notif_text_exhibitors, exhib.getTitle(), txtLocation));
                    }

                    mBuilder.setStyle(inboxStyle);
                }

                // The vibration pattern waits 200 ms, vibrates for 300 ms and then pauses 200 ms.
                // The default notification sound plays, and the notification dismisses itself when
                // tapped.
                mBuilder.setVibrate(new long[]{200, 300, 200});
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                mBuilder.setAutoCancel(true);
            }
            finally
            {
                if (sqliteHelper != null)
                {
                    OpenHelperManager.releaseHelper();
                    sqliteHelper = null;
                }
            }

            return mBuilder;
        }

        /**
         * Runs on the main thread. The back stack is built from ExhibitorsActivity's declared
         * parents, so Back from the opened screen goes up that hierarchy. Request code 0 with
         * FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its extras.
         */
        @Override
        protected void onPostExecute(NotificationCompat.Builder builder)
        {
            // Creates an explicit intent
            Intent intent = new Intent(BeaconObservingService.this, ExhibitorsActivity.class);
            intent.putExtra("start_from_in_range", true);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(BeaconObservingService.this);
            stackBuilder.addParentStack(ExhibitorsActivity.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(resultPendingIntent);

            // Gets an instance of the NotificationManager service
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Builds the notification and issues it.
            mNotifyMgr.notify(EXHIBITOR_BEACON_ACTION_NOTIF_ID, builder.build());
        }

        /**
         * Queries the exhibitor's locations in Global.currentLanguage and reads the
         * localizedLocationTitle column. One row returns that title, several rows are joined as in
         * "A, B", and no rows give null. The finally block closes the cursor even if reading
         * fails.
         */
        private String selectLocationsForExhibitor(int exhibitorId, SQLiteDataHelper sqliteHelper)
        {
            final Cursor locCursor = sqliteHelper.getPreparedQueries()
                    .locationsOfExhibitor(Global.currentLanguage, Integer.toString(exhibitorId), "localizedLocationTitle");

            try
            {
                List<String> locations = new ArrayList<>();

                int titlePos;
                if (locCursor.moveToFirst())
                {
                    titlePos = locCursor.getColumnIndex("localizedLocationTitle");
                    do
                    {
                        locations.add(locCursor.getString(titlePos));
                    } while (locCursor.moveToNext());
                }

                if (locations.size() == 1)
                {
                    return locations.get(0);
                }
                else if (locations.size() > 1)
                {
                    return TextUtils.join(", ", locations);
                }
            }
            finally
            {
                locCursor.close();
            }

            return null;
        }
    }

    /**
     * Saves the flagged actions to the database as notification rows, then builds the general
     * notification. The builder is returned wrapped in a map under the key "builder".
     */
    private class IssueGeneralBeaconNotificationTask extends AsyncTaskCompat<BeaconRelatedActionModel, Void, Map<String, Object>>
    {
        @Override
        protected Map<String, Object> doInBackground(BeaconRelatedActionModel... params)
        {
            SQLiteDataHelper sqliteHelper = OpenHelperManager.getHelper(BeaconObservingService.this, SQLiteDataHelper.class);

            try
            {
                // timestamp is incremented before each saved row, so rows in one batch get
                // distinct, increasing stamps and ids. Example: starting at T, the first saved
                // action gets T+1 and the second T+2, and each id is the same value cast to int.
                long timestamp = System.currentTimeMillis();
                for (BeaconRelatedActionModel action : params)
                {
                    if (action.isNeedSaveNotificationToDb())
                    {
                        // The SHA-1 is taken over "title:message". If hashing throws, the stack
                        // trace is printed and the row is still saved with sha1 unchanged.
                        String sha1 = "";
                        try
                        {
                            sha1 = StringToSHA1.SHA1(action.getActionTitle() + ":" + action.getActionMessage());
                        }
                        catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }

                        final PushNotificationModel model = new PushNotificationModel();
                        model.setTimeStamp(++timestamp);
                        model.setTitle(action.getActionTitle());
                        model.setMessage(action.getActionMessage());
                        model.setSha1(sha1);
                        model.setId((int) timestamp);
                        model.setIsNew(true);

                        sqliteHelper.getPushNotificationDao().create(model);
                    }
                }
            }
            finally
            {
                // release DB-pooled connection ASAP
                if (sqliteHelper != null)
                {
                    OpenHelperManager.releaseHelper();
                    sqliteHelper = null;
                }
            }

            // The rows are written before the login check and regardless of its result, since that
            // check only controls posting in onPostExecute.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(BeaconObservingService.this).setSmallIcon(R.drawable.ic_launcher);

            // A single action shows its own title and message. Several actions show a localized
            // heading, their titles joined by ", ", an inbox line "title: message" for each
            // action, and their count as the notification number.
            if (params.length == 1)
            {
                mBuilder.setContentTitle(params[0].getActionTitle()).setContentText(params[0].getActionMessage());
            }
            else
            {
                List<String> allTitles = new ArrayList<>(params.length);
                List<String> allActionsLines = new ArrayList<>(params.length);

                for (BeaconRelatedActionModel action : params)
                {
                    allTitles.add(action.getActionTitle());
                    allActionsLines.add(action.getActionTitle() + ": " + action.getActionMessage());
                }

                mBuilder.setContentTitle(getString(R.string.notif_title_general_multiple, getString(R.string.app_name)));
                mBuilder.setContentText(TextUtils.join(", ", allTitles));

                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(getString(R.string.notif_title_general_multiple, getString(R.string.app_name)));
                for (String line : allActionsLines)
                {
                    inboxStyle.addLine(line);
                }

                mBuilder.setNumber(params.length);
                mBuilder.setStyle(inboxStyle);
            }

            mBuilder.setVibrate(new long[]{200, 300, 200});
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setAutoCancel(true);

            Map<String, Object> ret = new HashMap<>();
            ret.put("builder", mBuilder);

            return ret;
        }

        /**
         * Nothing is broadcast or posted unless ViewUtils reports that the user is logged in. The
         * broadcast goes out before the notification. Tapping the notification opens InfoActivity
         * with open_notifications set, backed by MainActivity's parent stack.
         */
        @Override
        protected void onPostExecute(Map<String, Object> result)
        {
            if (ViewUtils.isLoggedInToApp(BeaconObservingService.this))
            {
                final NotificationCompat.Builder builder = (NotificationCompat.Builder) result.get("builder");

                sendBroadcast(new Intent("com.zalsano.nextel.notifications_broadcast"));

                // Creates an explicit intent
                Intent resultIntent = new Intent(BeaconObservingService.this, InfoActivity.class);
                resultIntent.putExtra("open_notifications", true);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(BeaconObservingService.this);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);

                // Gets an instance of the NotificationManager service
                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // Builds the notification and issues it.
                mNotifyMgr.notify(GENERAL_BEACON_ACTION_NOTIF_ID, builder.build());
            }
        }
    }

    /**
     * Bound clients in the same process cast the returned IBinder to LocalBinder and call
     * getService to reach this instance directly.
     */
    public class LocalBinder extends Binder
    {
        public BeaconObservingService getService()
        {
            return BeaconObservingService.this;
        }
    }
    /**
     * Every onBind branch returns this single instance, so one binder serves all clients.
     */
    public LocalBinder mBinder = new LocalBinder();
}
