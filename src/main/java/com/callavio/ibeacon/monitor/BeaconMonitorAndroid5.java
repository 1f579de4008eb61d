/*
 * Runs a repeating Bluetooth LE scan cycle and hands each finished scan period to a listener
 * through a background looper thread. Scan start and stop runnables run on mUiHandler. Each period
 * gets a fresh ScanCallbackEx that buffers results, and the period ends on a one-second ticker
 * timeout or when the same address arrives twice in a row. The stop step copies the buffered
 * results into a map message for ResultProcessingThread, which parses them and calls the listener.
 * The UI side then schedules the next period after the passive time. The state moves TURNED_OFF,
 * TURNING_ON, TURNED_ON, TURNING_OFF and back; the worker thread completes the ON and OFF steps,
 * so startMonitoring and stopMonitoring must alternate.
 */
package com.callavio.ibeacon.monitor;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.callavio.ibeacon.monitor.models.BLESample;
import com.callavio.ibeacon.monitor.models.BeaconMonitorState;
import com.callavio.ibeacon.monitor.models.GeneralBeaconSample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TargetApi only tells lint that the API 21 scanner classes are used on purpose; instances must
 * still only be created on API 21 or later.
 */
@TargetApi(21)
public class BeaconMonitorAndroid5 extends BaseBeaconMonitor {

    /**
     * Message codes for the worker handler: 101 and 102 finish the monitor state changes, while
     * 103 and 104 mark the start and end of one scan period.
     */
    private static final int MSG_START_MONITORING = 101;
    private static final int MSG_STOP_MONITORING = 102;
    private static final int MSG_START_LESCAN_PERIOD = 103;
    private static final int MSG_STOP_LESCAN_PERIOD = 104;

    /**
     * Start runnable still waiting to run, kept so a stop while turning off can cancel it; it is
     * set and cleared under lockerNextStartScanningRunnable.
     */
    private Runnable mNextStartScanningRunnable;

    /**
     * Callback of the current scan period, or null between periods; the ticker and the stop
     * runnable use its null-ness to tell whether a sample is active.
     */
    private ScanCallbackEx mScanCallback;
    private BluetoothAdapter mBtAdapter;
    private BluetoothLeScanner mLeScanner;

    private ResultProcessingThread mProcessingThread;

    private Handler mUiHandler;

    /**
     * Runs once a second during a period. clearTick runs at the start and on each scan result, so
     * the tick counts seconds since the last result.
     */
    private Runnable mTickerRunnable = new Runnable() {
        @Override
        public void run() {
            int tick = incrementTick();
            if(D) Log.w(TAG, "Tick "+tick);
            if(mScanCallback!=null) {
                int nDevs = mScanCallback.getNumBeaconsFound();
                // No device ends the period after 4 quiet ticks, one to seven devices after 9, and
                // eight or more after 16. For example, three devices followed by 9 ticks with no
                // result posts a reporting stop.
                if(nDevs==0&&tick>=4||nDevs>0&&nDevs<8&&tick>=9||nDevs>=8&&tick>=16) {
                    mUiHandler.post(new StopScanningRunnable(false));
                    if(D) Log.d(TAG, "Close sample by timeout");
                }
                else mUiHandler.postDelayed(mTickerRunnable, 1000);
            }
        }
    };

    /**
     * Guards Ntic, which the scan callback resets and the ticker increments.
     */
    private final Object lockerNtick = new Object();
    private int Ntic;

    /**
     * Sample counter, zeroed on each start and pre-incremented for each period, so the first
     * period is number 1.
     */
    private int nSamples = 0;

    /**
     * Either field stays null when the system service or adapter is missing. The scanner is also
     * null if Bluetooth is off at this point; initializeMonitor can fetch it again later.
     */
    public BeaconMonitorAndroid5(Context c) {
        super();
        mUiHandler = new Handler();
        BluetoothManager btm = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        if(btm!=null) {
            mBtAdapter = btm.getAdapter();
            if(mBtAdapter!=null)
                mLeScanner = mBtAdapter.getBluetoothLeScanner();
        }
    }

    /**
     * Fetches the scanner again, for example after Bluetooth was turned on, because
     * startMonitoring throws while the scanner is null.
     */
    public void initializeMonitor() {
        if(mBtAdapter!=null)
            mLeScanner = mBtAdapter.getBluetoothLeScanner();
    }

    /**
     * Returns false with no adapter, or with an enabled adapter but no scanner; a disabled adapter
     * counts as available without the scanner being checked.
     */
    public boolean isBtAvailable() {
        boolean ret = true;
        if(mBtAdapter!=null) {
            if(mBtAdapter.isEnabled()) {
                if(mLeScanner==null) ret = false;
            }
        }
        else ret = false;
        return ret;
    }

    public boolean isBtEnabled() {
        return mBtAdapter!=null&&mBtAdapter.isEnabled();
    }

    @Override
    public void setMonitoringPeriod(long activeTime, long passiveTime) {
        // Only the passive time is checked here; StopScanningRunnable uses it as the delay before
        // the next scan period.
        if(passiveTime<0) throw new IllegalArgumentException("Passive time must not be less 0.");
        super.setMonitoringPeriod(activeTime, passiveTime);
    }

    @Override
    public boolean setDataFiltering(boolean useFiltering, int filterType, int nSamplesWindow, int
            nSpacesBeforeLoosingDevice) {
        //not implemented
        return false;
    }

    @Override
    public void startMonitoring(OnBeaconMonitorListener listener) {

        if(D) Log.e(TAG, "Call for start monitoring. State = TURNING_ON");

        // The check and the switch to TURNING_ON share the state lock, so two concurrent starts
        // cannot both pass; any failing check throws and leaves the state TURNED_OFF.
        synchronized (lockerMonitorState) {
            if(mMonitorState!=BeaconMonitorState.TURNED_OFF)
                throw new IllegalStateException("startMonitoring() can be called only when the monitor is in " +
                        "TURNED_OFF state. Current state - "+mMonitorState);
            if(mBtAdapter ==null||mLeScanner==null) throw new IllegalStateException("Bluetooth funactionality not " +
                    "available");
            if(!mBtAdapter.isEnabled()) throw new IllegalStateException("Bluetooth adapter not enabled");

            mMonitorState = BeaconMonitorState.TURNING_ON;
        }

        // The new thread's handler posts MSG_START_MONITORING 5 ms after the thread starts, and
        // handling it moves the state to TURNED_ON.
        mProcessingThread = new ResultProcessingThread(listener);
        mProcessingThread.start();

        nSamples = 0;

        // The first period starts after 35 ms. If the worker's handler does not exist yet at that
        // point, the start message for that period is skipped, but scanning still begins.
        postStartScanningRunnable(35);

    }

    @Override
    public void stopMonitoring() {

        if(D) Log.e(TAG, "Call for stop monitoring. State = TURNING_OFF");

        // Only TURNED_ON may stop, so a call during TURNING_ON, before the worker has handled its
        // start message, throws.
        synchronized (lockerMonitorState) {
            if(mMonitorState!=BeaconMonitorState.TURNED_ON) throw new IllegalStateException();
            mMonitorState = BeaconMonitorState.TURNING_OFF;
        }

        // The silent stop ends the current scan without reporting its devices. Because the state
        // is no longer TURNED_ON, it also cancels any pending next start instead of scheduling
        // one.
        mUiHandler.post(new StopScanningRunnable(true));

        if(mProcessingThread!=null) {
            Handler h = mProcessingThread.getWorkerHandler();
            if(h!=null) {
                // 15 ms later the worker sets TURNED_OFF, notifies the listener and quits its
                // looper. The thread reference is dropped at once, so the next start creates a
                // fresh thread.
                h.sendMessageDelayed(h.obtainMessage(MSG_STOP_MONITORING), 15);
            }
            mProcessingThread = null;
        }

    }

    /**
     * Storing the reference under the lock keeps it pointing at the latest scheduled start, which
     * a later stop can then cancel.
     */
    private void postStartScanningRunnable(long delay) {
        synchronized (lockerNextStartScanningRunnable) {
            mNextStartScanningRunnable = new StartScanningRunnable();
            mUiHandler.postDelayed(mNextStartScanningRunnable, delay);
        }
    }

    private void clearTick() {
        synchronized (lockerNtick) {
            Ntic = 0;
        }
    }

    private int incrementTick() {
        synchronized (lockerNtick) {
            return ++Ntic;
        }
    }

    // ======================================================================================================
    // Ресурсы, связанные с блокировками, а также многопоточным выполнением операций

    private final Object lockerNextStartScanningRunnable = new Object();

    // ======================================================================================================
    // Сканирование призраков.

    private class ScanCallbackEx extends ScanCallback {

        /**
         * Results in arrival order; a device appears more than once if its repeats are not
         * consecutive.
         */
        private List<ScanResult> deviceBuffer;
        private ScanResult prevDevice;
        private int nSample;
        private long timeSampleStart;

        ScanCallbackEx(int nSample, long timeSampleStart) {
            super();
            this.nSample = nSample;
            this.timeSampleStart = timeSampleStart;
            deviceBuffer = new ArrayList<>();
        }

        public int getSampleNumber() {
            return nSample;
        }

        public long getTimeSampleStart() {
            return timeSampleStart;
        }

        public int getNumBeaconsFound() {
            return deviceBuffer.size();
        }

        public List<ScanResult> getScanResults() {
            return deviceBuffer;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Each result, including a repeat, resets the tick and restarts the ticker's
            // quiet-time count.
            clearTick();
            // Only a repeat of the immediately previous address ends the period, and the repeat is
            // not buffered. For example, A, B, A buffers three results, while A, A buffers one and
            // posts a stop.
            if(prevDevice!=null&&prevDevice.getDevice().getAddress().equals(result.getDevice().getAddress())) {
                mUiHandler.post(new StopScanningRunnable(false));
                if(D) Log.d(TAG, "Close sample by double");
            }
            else {
                deviceBuffer.add(result);
                prevDevice = result;
                if(D) Log.w(TAG, "New device: "+result.getDevice().getAddress()+". nSample = "+nSample);
            }
        }

    }

    private class StartScanningRunnable implements Runnable {

        @Override
        public void run() {
            synchronized (lockerNextStartScanningRunnable) {
                // Clearing the pending reference first leaves a later stop nothing to cancel for
                // this start.
                mNextStartScanningRunnable = null;
            }
            clearTick();
            mUiHandler.postDelayed(mTickerRunnable, 1000);
            // The callback becomes the active sample before scanning starts, so the ticker sees it
            // when it fires one second later.
            mScanCallback = new ScanCallbackEx(++nSamples, System.currentTimeMillis());
            // With Bluetooth off the period still runs on an empty buffer, ends after 4 ticks and
            // reports zero devices.
            if(mBtAdapter.isEnabled()) {
                mLeScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build(), mScanCallback);
            }
            if(mProcessingThread!=null) {
                Handler h = mProcessingThread.getWorkerHandler();
                if(h!=null) {
                    // arg1 carries the sample number through to the listener's onStartScanning.
                    h.sendMessageDelayed(h.obtainMessage(MSG_START_LESCAN_PERIOD, mScanCallback.getSampleNumber(), 0), 0);
                }
            }
        }
    }

    private class StopScanningRunnable implements Runnable {

        /**
         * When true, the devices are discarded and the worker gets null data, so the listener only
         * receives onStopScanning.
         */
        private boolean silentStop = false;

        public StopScanningRunnable(boolean b) {
            silentStop = b;
        }

        @Override
        public void run() {
            // Removing the ticker first stops it from posting a second stop for this period.
            mUiHandler.removeCallbacks(mTickerRunnable);
            // Several stops can be posted for one period, for example by a repeat and a timeout. A
            // stop that finds no active sample must not schedule another start.
            boolean wasActive = mScanCallback!=null;
            if(mScanCallback!=null) {
                if(mBtAdapter.isEnabled()) {
                    mLeScanner.stopScan(mScanCallback);
                }
                LeDeviceSample[] beaconsData = null;
                if(!silentStop) {
                    beaconsData = new LeDeviceSample[mScanCallback.getNumBeaconsFound()];
                    List<ScanResult> results = mScanCallback.getScanResults();
                    int index = 0;
                    for(ScanResult result : results) {
                        LeDeviceSample bSample = new LeDeviceSample();
                        bSample.device = result.getDevice();
                        bSample.rssi = result.getRssi();
                        // The scan record bytes are copied into a new array, so the worker thread
                        // gets its own array.
                        byte[] bb = new byte[result.getScanRecord().getBytes().length];
                        System.arraycopy(result.getScanRecord().getBytes(), 0, bb, 0, bb.length);
                        bSample.scanRecordBytes = bb;
                        beaconsData[index++] = bSample;
                    }
                }
                if(mProcessingThread!=null) {
                    Handler h = mProcessingThread.getWorkerHandler();
                    if(h!=null) {
                        Map<String, Object> arg = new HashMap<>();
                        // sample_length is the number of wall-clock milliseconds from the
                        // callback's creation to this stop.
                        arg.put("sample_length", System.currentTimeMillis()-mScanCallback.getTimeSampleStart());
                        arg.put("sample_number", mScanCallback.getSampleNumber());
                        arg.put("data", beaconsData);
                        h.sendMessage(h.obtainMessage(MSG_STOP_LESCAN_PERIOD, arg));
                    }
                }
                // A null callback marks that no sample is active. The ticker stops rescheduling,
                // and later stop runnables skip the data step and schedule no next sample.
                mScanCallback = null;
            }
            // In TURNED_ON the next period starts after the passive time, read under its lock; in
            // any other state a start that is still pending is cancelled.
            if(mMonitorState==BeaconMonitorState.TURNED_ON) {
                if(!wasActive) return;
                long delay;
                synchronized (lockerScanTime) {
                    delay = mScanPassiveTime;
                }
                postStartScanningRunnable(delay);
            }
            else {
                synchronized (lockerNextStartScanningRunnable) {
                    if(mNextStartScanningRunnable!=null) {
                        mUiHandler.removeCallbacks(mNextStartScanningRunnable);
                    }
                }
            }

        }

    }

    // ======================================================================================================
    // Выполнение обработки данных сняли...

    private class ResultProcessingThread extends Thread {

        /**
         * Created on this thread in run(), so it is null until the thread has started running;
         * callers skip their message while it is null.
         */
        private WorkerHandler mWorkerHandler;

        private OnBeaconMonitorListener mExtListener;

        public ResultProcessingThread(OnBeaconMonitorListener l) {
            super();
            mExtListener = l;
        }

        public synchronized Handler getWorkerHandler() {
            return mWorkerHandler;
        }

        @Override
        public void run() {
            // prepare must come before the handler is created so that the handler binds to this
            // thread's looper. loop() then blocks until MSG_STOP_MONITORING quits it.
            Looper.prepare();
            mWorkerHandler = new WorkerHandler();
            mWorkerHandler.sendMessageDelayed(mWorkerHandler.obtainMessage(MSG_START_MONITORING), 5);
            if(D) Log.e(TAG, "Monitoring thread started.");
            Looper.loop();

        }

        // All messages are handled on the looper of the result processing thread.
        private class WorkerHandler extends Handler {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {

                    case MSG_START_LESCAN_PERIOD: {
                        // The first argument is always 0 and the second is the sample number from
                        // arg1.
                        if(mExtListener!=null)
                            mExtListener.onStartScanning(0, (int)msg.arg1);
                    } break;

                    // Every listener call for the period is skipped when there is no listener.
                    case MSG_STOP_LESCAN_PERIOD: {
                        if(mExtListener!=null) {

                            Map<String, Object> arg = (Map<String, Object>)msg.obj;

                            // Getting basic information about sample we received
                            long sampleDuration = (long)arg.get("sample_length");
                            int sampleNum = (int)arg.get("sample_number");
                            LeDeviceSample[] beaconsData = (LeDeviceSample[])arg.get("data");

                            // Setting up final result holder

                            if(beaconsData!=null) {

                                // One timestamp is shared by every sample of the period.
                                long timeStamp = System.currentTimeMillis();
                                List<GeneralBeaconSample> allResultSamples = new ArrayList<>();

                                // Data has arrived. Parsing callback data.
                                for(LeDeviceSample b : beaconsData) {
                                    if(D) Log.i(TAG, "Beacon found: "+b+", data=["+
                                            MonitorUtils.byteArrayToString(b.scanRecordBytes)+"]");
                                    // Samples for which the parser returns null are dropped, so
                                    // the list passed on can be shorter than the number of devices
                                    // found, or empty.
                                    BLESample bSample = parseBTAdapterData2BLESample(b);
                                    if(bSample!=null) {
                                        allResultSamples
                                                .add(new GeneralBeaconSample(timeStamp, bSample, bSample.getDistance()));
                                    }
                                }

                                // Passing results to client
                                passOutFinalSamplesToClient(allResultSamples, mExtListener);

                            }

                            long tPassive;
                            synchronized (lockerScanTime) {
                                tPassive = mScanPassiveTime;
                            }

                            // Called after the results are passed on, even for a silent stop, with
                            // the passive time read when this message is handled.
                            mExtListener.onStopScanning(tPassive, sampleDuration, sampleNum);
                        }
                    } break;

                    // Completes startMonitoring; stopMonitoring only succeeds once this message
                    // has been handled.
                    case MSG_START_MONITORING: {

                        if(D) Log.e(TAG, "Result processing thread started. State = TURNED_ON");

                        synchronized (lockerMonitorState) {
                            mMonitorState = BeaconMonitorState.TURNED_ON;
                        }

                        if(mExtListener!=null) mExtListener.onStartMonitoring();
                    } break;

                    case MSG_STOP_MONITORING: {

                        synchronized (lockerMonitorState) {
                            mMonitorState = BeaconMonitorState.TURNED_OFF;
                        }

                        if(mExtListener!=null) mExtListener.onStopMonitoring();
                        // Quitting the looper ends run() and with it the thread; messages still
                        // queued are not handled.
                        getLooper().quit();
                        if(D) Log.e(TAG, "Result processing thread stopped! State = TURNED_OFF");
                    } break;

                }

            }

        }

    }

}
