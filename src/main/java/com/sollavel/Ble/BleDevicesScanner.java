/*
 * Wraps the two platform scan APIs behind start and stop, choosing between them by SDK level on
 * every call. A Runnable on a main-thread Handler restarts the scan every scanPeriod milliseconds
 * and reposts itself, so the cycle runs until stop removes it. scanning records only whether start
 * was called more recently than stop.
 */
package com.sollavel.Ble;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Scans for BLE devices from start() until stop(), delivering results to the callbacks of a bound
 * {@link BleScanCallback}: its ScanCallback on API 21 and up, its LeScanCallback below. The scan is
 * stopped and started again every scan period, so each cycle reports the devices that are still
 * advertising.
 */
public class BleDevicesScanner {
    private final BluetoothAdapter bluetoothAdapter;
    private final BleScanCallback scanCallback;
    /**
     * Uses the main looper, so restarts run on the main thread whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read each time start or a restart schedules the next cycle. It starts at 0, so set it before
     * start.
     */
    private long scanPeriod;
    private boolean scanning = false;

    private final Runnable restartScan = new Runnable() {
        @Override
        public void run() {
            stopScan();
            startScan();
            handler.postDelayed(this, scanPeriod);
        }
    };

    public BleDevicesScanner(BluetoothAdapter adapter, BleScanCallback callback) {
        bluetoothAdapter = adapter;
        scanCallback = callback;
    }

    public void setScanPeriod(long scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    public boolean getScanningState() {
        return scanning;
    }

    public void start() {
        scanning = true;
        startScan();
        // Schedules the first restart one period away; for example, with 10000 the scan restarts
        // at 10 s, 20 s and so on.
        handler.postDelayed(restartScan, scanPeriod);
    }

    /**
     * Ends the scan; does nothing when no scan is running.
     */
    public void stop() {
        // Removing the pending restart first keeps it from starting a new scan after stop.
        handler.removeCallbacks(restartScan);
        if (scanning) {
            stopScan();
            scanning = false;
        }
    }

    private void startScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback.getScanCallback());
        } else {
            bluetoothAdapter.startLeScan(scanCallback.getLeScanCallback());
        }
    }

    private void stopScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback.getScanCallback());
        } else {
            bluetoothAdapter.stopLeScan(scanCallback.getLeScanCallback());
        }
    }
}
