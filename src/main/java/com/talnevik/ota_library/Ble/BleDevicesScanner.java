/*
 * Runs a Bluetooth LE scan that can restart itself on a fixed period. start sets isScanning and
 * starts the platform scan. If the period is positive, it also posts restartScan on the main
 * looper, and each run stops the scan, starts it again and posts itself again. stop clears the
 * flag, removes the pending run and stops the scan. The flag makes repeated start or stop calls do
 * nothing.
 */
package com.talnevik.ota_library.Ble;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

/**
 * Scans with the callbacks of a {@link BleScanCallback} until {@link #stop()}. With a scan period
 * set, the scan is stopped and started again after each period, so the stack reports devices
 * afresh.
 */
public class BleDevicesScanner {

    private final BluetoothAdapter bluetoothAdapter;
    private final BleScanCallback bleScanCallback;
    /**
     * Bound to the main looper, so every restart runs on the main thread whichever thread called
     * start.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private long scanPeriod = 0;
    private boolean isScanning = false;

    /**
     * Reposts itself with the current scanPeriod, so a period of 3000 gives a stop and start every
     * 3 seconds until stop removes it.
     */
    private final Runnable restartScan = new Runnable() {
        @Override
        public void run() {
            stopScan();
            startScan();
            mainThreadHandler.postDelayed(this, scanPeriod);
        }
    };

    public BleDevicesScanner(BluetoothAdapter adapter, BleScanCallback callback) {
        this.bluetoothAdapter = adapter;
        this.bleScanCallback = callback;
    }

    /**
     * Takes effect at the next start().
     */
    public void setScanPeriod(long scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    public boolean getScanningState() {
        return isScanning;
    }

    /**
     * Does nothing while a scan runs.
     */
    public void start() {
        if (isScanning) {
            return;
        }
        isScanning = true;
        startScan();
        if (scanPeriod > 0) {
            mainThreadHandler.postDelayed(restartScan, scanPeriod);
        }
    }

    /**
     * Does nothing while no scan runs.
     */
    public void stop() {
        if (!isScanning) {
            return;
        }
        isScanning = false;
        mainThreadHandler.removeCallbacks(restartScan);
        stopScan();
    }

    /**
     * The SDK check picks the API. stopScan must hand the platform the same callback object that
     * startScan gave it, or the platform cannot match it to the running scan.
     */
    private void startScan() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.getBluetoothLeScanner().startScan(bleScanCallback.getScanCallback());
        } else {
            bluetoothAdapter.startLeScan(bleScanCallback.getLeScanCallback());
        }
    }

    private void stopScan() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(bleScanCallback.getScanCallback());
        } else {
            bluetoothAdapter.stopLeScan(bleScanCallback.getLeScanCallback());
        }
    }
}
