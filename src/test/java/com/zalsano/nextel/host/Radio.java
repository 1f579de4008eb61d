package com.zalsano.nextel.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's Bluetooth LE radio under Robolectric 4.18.1, and the iBeacons around it.
 *
 * From API 21 the app scans with BluetoothLeScanner.startScan(filters, settings, ScanCallback)
 * (BeaconMonitorAndroid5; the LeScanCallback monitor only runs up to API 19), and Robolectric's
 * ShadowBluetoothLeScanner keeps the callbacks of the scans running. A beacon put on the air
 * advertises once a second on the main looper's clock: each second every running scan hears each
 * beacon on the air once, in the order they came on the air, and the last one twice (its next
 * advertisement), so that the app's monitor, which ends a sample when a device repeats, closes it.
 */
public final class Radio {

    /** The proximity UUID of the beacons in stubs/sample/indoors.json. */
    public static final String SAMPLE_UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    /** How often a beacon advertises, ms. */
    public static final long INTERVAL = 1000;

    private static final Map<String, ScanResult> onAir = new LinkedHashMap<>();
    private static Handler air;
    private static Context radioContext;

    private static final Runnable ADVERTISE = new Runnable() {
        @Override
        public void run() {
            List<ScanResult> heard = new ArrayList<>(onAir.values());
            if (heard.isEmpty()) return;
            heard.add(heard.get(heard.size() - 1));
            BluetoothLeScanner scanner = adapter(radioContext).getBluetoothLeScanner();
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                for (ScanResult r : heard) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
            }
            air.postDelayed(this, INTERVAL);
        }
    };

    private Radio() {
    }

    /**
     * Gives the phone a switched-on Bluetooth LE radio with no beacon around. Call it before the app
     * starts: the splash screen, the exhibitors and the floor map check the BLE feature as they open.
     */
    public static void on(Context context) {
        radioContext = context.getApplicationContext();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter(context)).setState(BluetoothAdapter.STATE_ON);
        if (air != null) air.removeCallbacks(ADVERTISE);
        air = new Handler(Looper.getMainLooper());
        onAir.clear();
    }

    /**
     * Puts one iBeacon (proximity UUID, major, minor) on the air, heard at rssi dBm (its measured
     * power is -59 dBm at a metre, so -59 reads as about 1 m, -45 as 0.2 m, -75 as 6 m); a beacon
     * already on the air is now heard at this rssi. Call on the main thread, after {@link #on}.
     */
    public static void deliver(Context context, String uuid, int major, int minor, int rssi) {
        String address = address(uuid, major, minor);
        ScanRecord record = ScanRecord.parseFromBytes(iBeaconRecord(UUID.fromString(uuid), major, minor, -59));
        ScanResult result = new ScanResult(adapter(context).getRemoteDevice(address), record, rssi, SystemClock.elapsedRealtimeNanos());
        boolean silent = onAir.isEmpty();
        onAir.put(address, result);
        if (silent) {
            air.removeCallbacks(ADVERTISE);
            air.postDelayed(ADVERTISE, INTERVAL);
        }
    }

    /** Takes the beacon off the air: later scans no longer hear it. */
    public static void silence(Context context, String uuid, int major, int minor) {
        onAir.remove(address(uuid, major, minor));
    }

    private static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** A device address of its own for each beacon, from the UUID's last two bytes, major and minor. */
    private static String address(String uuid, int major, int minor) {
        long low = UUID.fromString(uuid).getLeastSignificantBits();
        return String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X", (low >> 8) & 0xFF, low & 0xFF,
                (major >> 8) & 0xFF, major & 0xFF, (minor >> 8) & 0xFF, minor & 0xFF);
    }

    /**
     * An iBeacon advertisement as a phone receives it: flags, Apple's manufacturer data (0x02 0x15,
     * UUID, major, minor, measured power at 1 m), zero-padded to 62 bytes.
     */
    static byte[] iBeaconRecord(UUID uuid, int major, int minor, int measuredPower) {
        ByteBuffer b = ByteBuffer.allocate(62);
        b.put(new byte[]{2, 0x01, 0x06});
        b.put(new byte[]{0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        b.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        b.putShort((short) major).putShort((short) minor).put((byte) measuredPower);
        return b.array();
    }
}
