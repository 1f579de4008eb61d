/*
 * Runs periodic Bluetooth LE scanning through the pre-Lollipop BluetoothAdapter callback API and
 * reduces each scan period's advertisements to one distance per beacon, which it hands to a
 * listener. A java.util.Timer alternates active and passive periods. Each BtTimerTask turns the
 * scan on or off, schedules the next task and posts a message to a dedicated looper thread. That
 * thread alone owns the sample buffers and per-device filters; the scan callback only posts raw
 * discoveries to it. State moves TURNED_OFF → TURNING_ON → TURNED_ON → TURNING_OFF → TURNED_OFF
 * under lockerMonitorState, and the scanning flag is guarded by lockerIsScanning.
 */
package com.callavio.ibeacon.monitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.callavio.ibeacon.filtering.CommonDistanceFilterInterface;
import com.callavio.ibeacon.filtering.MeanDistanceFilterImpl;
import com.callavio.ibeacon.filtering.RobustDistanceFilterImpl;
import com.callavio.ibeacon.monitor.models.BLESample;
import com.callavio.ibeacon.monitor.models.BeaconMonitorState;
import com.callavio.ibeacon.monitor.models.GeneralBeaconSample;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BeaconMonitorPreLollipop extends BaseBeaconMonitor{

    /**
     * Message codes handled by the worker's handler. The worker posts MSG_START_MONITORING to
     * itself, and a timer task posts MSG_STOP_MONITORING once a stop was requested.
     */
    private static final int MSG_START_MONITORING = 101;
    private static final int MSG_STOP_MONITORING = 102;

    /**
     * Posted by the timer task when an active period begins or ends, and by the scan callback for
     * every advertisement received.
     */
    private static final int MSG_START_LESCAN_PERIOD = 103;
    private static final int MSG_STOP_LESCAN_PERIOD = 104;
    private static final int MSG_DEVICE_DISCOVERED = 105;

    /**
     * Guards the filter parameters, which setDataFiltering writes on the caller's thread and the
     * worker copies when MSG_START_MONITORING is handled.
     */
    private final Object lockerFilteringParams  = new Object();
    private boolean mUseFiltering;
    private int mFilterType;
    /**
     * The default of 12 lies inside the 8 to 25 range that setDataFiltering accepts.
     */
    private int mFilterWindowSize = 12;
    private int nSpacesBeforeLoosingDevice = 1;

    /**
     * A new thread is created on every startMonitoring; its looper quits when MSG_STOP_MONITORING
     * is handled.
     */
    private ResultProcessingThread mProcessingThread;

    private BluetoothAdapter mBtAdapter;

    private final Object lockerIsScanning = new Object();
    /**
     * True between startLeScan and stopLeScan; the timer task flips it and stopMonitoring reads
     * it, both under lockerIsScanning.
     */
    private boolean mScanning;

    /**
     * Created on the worker thread at start and cancelled at stop. A Timer runs its tasks one at a
     * time on a single background thread, so two BtTimerTasks never overlap.
     */
    private Timer mBtTimer;

    /* -------------------------------- BEACON  DISCOVERY ------------------------------------- */

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Advertisements arriving before the worker starts or after its looper has quit are
            // dropped, because isAlive() is false outside run().
            if(mProcessingThread != null && mProcessingThread.isAlive()) {
                BaseBeaconMonitor.LeDeviceSample smp = new LeDeviceSample();

                if (D) {
                    Log.d(TAG,
                            "Device discovered at " + System.currentTimeMillis() + ". MAC=" + device.getAddress() + "; Name=" +
                                    device.getName() + "; RSSI=" + rssi);
                }
                if (D) {
                    Log.w(TAG, MonitorUtils.byteArrayToString(scanRecord));
                }

                smp.device = device;
                smp.rssi = rssi;
                smp.scanRecordBytes = scanRecord;

                // May return null before run() has created the handler; in that case the sample is
                // discarded.
                Handler h = mProcessingThread.getWorkerHandler();
                if (h != null) {
                    h.sendMessage(h.obtainMessage(MSG_DEVICE_DISCOVERED, smp));
                }
            }
        }
    };

    /* ------------------------------------------------------------------------------------------- */
   /* ---------------------------------- BEACON  TIME-TASK ------------------------------------- */

    private class BtTimerTask extends TimerTask {

        /* run() method is called on timer's thread. So I use a dedicated lock object. */
        @Override
        public void run() {
            // Locks are taken in the same order as in stopMonitoring (state, then scanning), so
            // the two paths cannot deadlock each other.
            synchronized (lockerMonitorState) {
                // Once the state is TURNED_OFF the task does nothing and schedules no successor,
                // which ends the task chain.
                if (mMonitorState != BeaconMonitorState.TURNED_OFF) {

                    synchronized (lockerIsScanning) {
                        Handler h = mProcessingThread.getWorkerHandler();
                        // Three cases: idle with a stop requested means stop now; scanning means
                        // end the active period; otherwise idle means begin a new active period.
                        if (!mScanning && mMonitorState == BeaconMonitorState.TURNING_OFF) {
                            h.sendMessage(h.obtainMessage(MSG_STOP_MONITORING));

                            if (D) {
                                Log.i(TAG, "Early call task to stop monitoring");
                            }

                        } else if (mScanning) {
                            mScanning = false;
                            mBtAdapter.stopLeScan(mLeScanCallback);

                            // STOP_LESCAN_PERIOD is queued before STOP_MONITORING, so the last
                            // period's samples are processed and delivered before the looper
                            // quits.
                            h.sendMessage(h.obtainMessage(MSG_STOP_LESCAN_PERIOD));

                            if (mMonitorState == BeaconMonitorState.TURNING_OFF) {

                                h.sendMessage(h.obtainMessage(MSG_STOP_MONITORING));

                                if (D) {
                                    Log.i(TAG, "Stop scanning - end the task. t=" + System.currentTimeMillis());
                                }
                            } else {
                                // Each task schedules exactly one successor, so active and passive
                                // delays alternate in a single chain.
                                scheduleNewBtTimerTaskPassiveTime();

                                if (D) {
                                    Log.i(TAG, "Stop scanning - reschedule task for the next scan. t=" + System.currentTimeMillis());
                                }
                            }

                        } else {
                            mScanning = true;
                            mBtAdapter.startLeScan(mLeScanCallback);

                            h.sendMessage(h.obtainMessage(MSG_START_LESCAN_PERIOD));

                            scheduleNewBtTimerTaskActiveTime();
                            if (D) {
                                Log.i(TAG, "Start scanning - t=" + System.currentTimeMillis());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A zero delay runs the task at once on the timer thread. This starts the first scan and also
     * handles a stop requested while idle.
     */
    private void scheduleNewBtTimerTaskImmediately(){
        mBtTimer.schedule(new BtTimerTask(), 0);
    }

    private void scheduleNewBtTimerTaskActiveTime(){

        synchronized (lockerScanTime){
            // The scan times are read under lockerScanTime, the same lock the worker uses when
            // reporting them.
            mBtTimer.schedule(new BtTimerTask(), mScanActiveTime);
        }
    }

    private void scheduleNewBtTimerTaskPassiveTime(){
        synchronized (lockerScanTime) {
            mBtTimer.schedule(new BtTimerTask(), mScanPassiveTime);
        }
    }
    /* --------------------------------------------------------------------------------------- */


    @SuppressWarnings("deprecation")
    public BeaconMonitorPreLollipop(Context context){
        // If the system service is missing, mBtAdapter stays null, so isBtAvailable returns false
        // and startMonitoring throws.
        BluetoothManager btm = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);

        if(btm != null) {
            mBtAdapter = btm.getAdapter();
        }
    }


    /**
     * Nothing is needed here; the adapter is already obtained in the constructor.
     */
    @Override
    public void initializeMonitor() {

    }

    @Override
    public boolean isBtAvailable() {
        return mBtAdapter != null;
    }

    @Override
    public boolean isBtEnabled() {
        return mBtAdapter != null && mBtAdapter.isEnabled();
    }

    @Override
    public void setMonitoringPeriod(long activeTime, long passiveTime) {
        // For example, (50, 1000) throws, while (100, 0) is accepted. A passive time of 0
        // schedules the next scan with no delay.
        if(activeTime < 100 || passiveTime < 0){
            throw new IllegalArgumentException(
                    "Minimum active time must be 100 ms. Passive time must not be less 0.");
        }

        super.setMonitoringPeriod(activeTime, passiveTime);
    }

    @Override
    public boolean setDataFiltering(boolean useFiltering,
                                    int filterType,
                                    int nSamplesWindow, int nSpacesBeforeLoosingDevice) {
        // The accepted window is 8 to 25 inclusive, whatever the message text says. A window of 30
        // or nSpaces of 6 throws.
        if(nSamplesWindow < 8 || nSamplesWindow > 25){
            throw new IllegalArgumentException(
                    "nSamplesWindow must be between 8 and 20 inclusive. Passed value is " + nSamplesWindow);
        }
        if(nSpacesBeforeLoosingDevice > 5){
            throw new IllegalArgumentException(
                    "nSpacesBeforeLoosingDevice must not exeed 5. Passed value is " + nSpacesBeforeLoosingDevice);
        }

        // Checked so that the parameters only change while no worker is reading them.
        BeaconMonitorState state = getMonitorState();

        if(state != BeaconMonitorState.TURNED_OFF){
            throw new IllegalStateException(
                    "This method can only be called if state if TURNED_OFF. Current state is " + state);
        }

        // The worker copies these only when monitoring starts, so changes take effect on the next
        // start.
        synchronized (lockerFilteringParams){
            mUseFiltering = useFiltering;
            mFilterType = filterType;
            mFilterWindowSize = nSamplesWindow;
            this.nSpacesBeforeLoosingDevice = nSpacesBeforeLoosingDevice;

            return true;
        }
    }

    @Override
    public void startMonitoring(OnBeaconMonitorListener listener) {

        synchronized (lockerMonitorState) {
            if (mMonitorState != BeaconMonitorState.TURNED_OFF) {
                throw new IllegalStateException(
                        "startMonitoring() can be called only when the monitor is in TURNED_OFF state. Current state - "
                                + mMonitorState);
            }

            if (mBtAdapter == null) {
                throw new IllegalStateException("Bluetooth funactionality not available");
            }

            if (!mBtAdapter.isEnabled()) {
                throw new IllegalStateException("Bluetooth adapter not enabled");
            }

            // The state is only TURNING_ON here. The worker sets TURNED_ON about 10 ms later, so
            // an immediate stopMonitoring call throws.
            mProcessingThread = new ResultProcessingThread(listener);
            mProcessingThread.start();

            mMonitorState = BeaconMonitorState.TURNING_ON;
        }
    }


    @Override
    public void stopMonitoring() {
        synchronized (lockerMonitorState) {
            synchronized (lockerIsScanning) {
                // Allowed only from TURNED_ON; a second call, or a call made during TURNING_ON,
                // throws.
                if(mMonitorState != BeaconMonitorState.TURNED_ON){
                    throw new IllegalStateException();
                }

                mMonitorState = BeaconMonitorState.TURNING_OFF;

                /* In case we're between periods of sampling, there will be no more scheduled
                 * task. So we need one that will call monitor stop ob BtTimer's thread.
                 * Otherwise the case that thread wake up and stop bluetooth will be handled inside
                 * the scheduled task */
                if (!mScanning) {
                    // While a scan is running, the next scheduled task sees TURNING_OFF, stops the
                    // scan and posts the stop itself.
                    scheduleNewBtTimerTaskImmediately();
                }
            }
        }
    }

    private class ResultProcessingThread extends Thread{

        private WorkerHandler mWorkerHandler;
        private OnBeaconMonitorListener mExtListener;

        /* My own collections */
        private final SparseArray<List<BLESample>> mAllBLESamples = new SparseArray<>();
        /**
         * Filters persist across periods for the whole monitoring session and are cleared only at
         * start.
         */
        private final SparseArray<CommonDistanceFilterInterface> mAllDeviceFilters = new SparseArray<>();
        private final List<GeneralBeaconSample> mAllFinalBeaconSamples = new ArrayList<>();

        public ResultProcessingThread(OnBeaconMonitorListener listener){
            mExtListener = listener;
        }

        /**
         * Synchronized because the handler is assigned on this thread but read from the scan
         * callback and timer threads.
         */
        public synchronized Handler getWorkerHandler(){

            return mWorkerHandler;
        }

        @Override
        public void run() {
            // prepare() must come before creating the Handler so that the handler binds to this
            // thread's looper.
            Looper.prepare();

            mWorkerHandler = new WorkerHandler();
            // The start message sits in the queue until loop() begins dispatching.
            mWorkerHandler.sendMessageDelayed(mWorkerHandler.obtainMessage(MSG_START_MONITORING), 10);

            if (D ) {
                Log.i(TAG, "Monitoring thread started.");
            }

            Looper.loop();

        }

        private class WorkerHandler extends Handler{

            /**
             * Worker-local copies of the filter parameters, so the reduction step needs no lock.
             */
            boolean useFiltering = false;
            int filterWindowSize = 0;
            int nSpacesBeforeLoosing = 0;
            int fltType;

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case MSG_START_MONITORING:{
                        /* Inform external listener */
                        mBtTimer  = new Timer();
                        mScanning = false;

                        synchronized (lockerMonitorState) {
                            mMonitorState = BeaconMonitorState.TURNED_ON;
                        }

                        mAllDeviceFilters.clear();

                        synchronized (lockerFilteringParams){
                            useFiltering = mUseFiltering;
                            fltType = mFilterType;
                            filterWindowSize = mFilterWindowSize;
                            nSpacesBeforeLoosing = nSpacesBeforeLoosingDevice;
                        }

                        // All listener callbacks run on this worker thread.
                        mExtListener.onStartMonitoring();

                        scheduleNewBtTimerTaskImmediately();

                        break;
                    }
                    case MSG_STOP_MONITORING:{
                        // cancel() drops any pending BtTimerTask, and the timer thread ends.
                        mBtTimer.cancel();
                        mBtTimer = null;

                        synchronized (lockerMonitorState) {
                            mMonitorState = BeaconMonitorState.TURNED_OFF;
                        }

                        mExtListener.onStopMonitoring();

                        // Quitting makes loop() and run() return, so isAlive() turns false and
                        // later discoveries are ignored.
                        getLooper().quit();

                        break;
                    }
                    case MSG_START_LESCAN_PERIOD: {

                        // Both lists start empty for each active period, so results never carry
                        // over from earlier periods.
                        mAllBLESamples.clear();
                        mAllFinalBeaconSamples.clear();

                        long t;
                        synchronized (lockerScanTime) {
                            t = mScanActiveTime;
                        }
                        // Reports the active time, with a scan counter that is always 0.
                        mExtListener.onStartScanning(t, 0);
                        break;
                    }

                    case MSG_STOP_LESCAN_PERIOD: {
                        long t;
                        long timeStamp = System.currentTimeMillis();
                        List<BLESample> smpBuff;

                        /* if no filtering is requested - just do a mean */
                        if(!useFiltering){
                            for(int i = 0; i < mAllBLESamples.size(); i++){
                                smpBuff = mAllBLESamples.get(mAllBLESamples.keyAt(i));
                                double dist = MonitorUtils.computeSamplesMeanDistance(smpBuff);
                                mAllFinalBeaconSamples.add(new GeneralBeaconSample(timeStamp, smpBuff.get(0), dist));
                            }
                        } else {
                            // Filters for devices seen this period are moved out into usedFilters.
                            // Whatever remains in mAllDeviceFilters then belongs to devices not
                            // seen, which are told of a lost sample before the used filters are
                            // put back.
                            SparseArray<CommonDistanceFilterInterface> usedFilters = new SparseArray<>();
                            for (int i = 0; i < mAllBLESamples.size(); i++) {
                                int deviceHash = mAllBLESamples.keyAt(i);
                                smpBuff = mAllBLESamples.get(deviceHash);
                                CommonDistanceFilterInterface filter = mAllDeviceFilters.get(deviceHash);

                                // On a device's first sighting a filter is created: fltType 1
                                // gives the robust filter, any other value the mean filter.
                                if(filter == null){
                                    /* There is no such filter instance yet, so create one */
                                    switch (fltType){
                                        case 1:
                                            filter = new RobustDistanceFilterImpl(filterWindowSize,
                                                        nSpacesBeforeLoosing);
                                            break;
                                        default:
                                            filter = new MeanDistanceFilterImpl(filterWindowSize,
                                                        nSpacesBeforeLoosing);
                                            break;
                                    }


                                    /* Since it is the first time that we encounter such a device, the data in it can be used as
                                     * an initial value. */
                                    double initVal = MonitorUtils.computeSamplesMeanDistance(smpBuff);
                                    // For example, first-period distances 1.0, 2.0 and 3.0 (four
                                    // or fewer samples, so no trimming) seed the filter memory
                                    // with 2.0, and the same samples are then fed in.
                                    filter.initFilterMemoryWithValue(initVal);

                                    mAllDeviceFilters.put(deviceHash, filter);
                                }

                                // The whole period's distances go into the filter, and its current
                                // result becomes this period's distance.
                                filter.putSamples(MonitorUtils.listBeaconSamples2ArrayOfDists(smpBuff));
                                mAllFinalBeaconSamples.add(new GeneralBeaconSample(timeStamp, smpBuff.get(0), filter.getResult()));

                                usedFilters.put(deviceHash, filter);

                                mAllDeviceFilters.remove(deviceHash);
                            }

                            /* If some of the devices wasn't discovered, it means that there is a sample loss for it. */
                            for(int i = 0; i < mAllDeviceFilters.size(); i++){
                                    CommonDistanceFilterInterface f = mAllDeviceFilters.get(mAllDeviceFilters.keyAt(i));
                                    f.notifyLostSample();
                            }

                            /* Put back filter instances that was used, but also had some loosing
                             * to handle before us.*/
                            for(int i = 0; i < usedFilters.size(); i++){
                                int deviceHash = usedFilters.keyAt(i);
                                CommonDistanceFilterInterface f = usedFilters.get(deviceHash);
                                mAllDeviceFilters.put(deviceHash, f);
                            }
                        }

                        /* Pass out samples to client */
                        passOutFinalSamplesToClient(mAllFinalBeaconSamples, mExtListener);

                        synchronized (lockerScanTime) {
                            t = mScanPassiveTime;
                        }

                        // Reports the passive time until the next scan; the other two arguments
                        // are always 0.
                        mExtListener.onStopScanning(t, 0, 0);
                        break;
                    }

                    case MSG_DEVICE_DISCOVERED: {
                        // Parsing is done here, on the worker, rather than in the scan callback,
                        // so the callback thread only allocates and posts.
                        BLESample bSample = parseBTAdapterData2BLESample((BaseBeaconMonitor.LeDeviceSample) msg.obj);

                        /* The parser returns null for data that cannot be treated as a beacon's sample. */
                        if (bSample != null) {
                            // The hash is computed the same way for the lookup and for the put, so
                            // repeat sightings append to the existing buffer.
                            List<BLESample> existedBuffer = mAllBLESamples.get(bSample.hashCode());

                            if (existedBuffer != null) {
                                existedBuffer.add(bSample);
                            } else {
                                /* There is no existed menebership, add new buffer and record */
                                if (D) {
                                    Log.d(TAG, "----> Create new buffer for hash: " + bSample.hashCode());
                                }

                                existedBuffer = new ArrayList<>();
                                existedBuffer.add(bSample);

                                mAllBLESamples.put(bSample.hashCode(), existedBuffer);
                            }

                            if (D) {
                                Log.d(TAG, "----> BLESample parsed - " + bSample);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

   /* -------------------------------------------------------------------------------------- */
}
