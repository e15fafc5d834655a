/*
 * Bound local service that builds the scan callback matching the running Android version and
 * passes each scan result to one listener on the main thread. onCreate builds a ScanCallback on
 * Lollipop and later and a legacy LeScanCallback otherwise. As a result, only one of the two
 * getters returns a callback. A client binds through LocalBinder, sets the listener and uses the
 * getter that matches its platform.
 */
package com.sollavel.Ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.util.List;

public class BleScanCallback extends Service {
    public static final String TAG = BleScanCallback.class.getSimpleName();
    /**
     * Returned from onBind, so a bound client in the same process reaches this instance through
     * getService().
     */
    private final IBinder binder = new LocalBinder();
    private BleServiceListener listener;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Tied to the main looper, so listener calls run on the UI thread whatever thread the scan
     * callback arrives on.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the most recently posted Runnable. It is never started as a thread: the handler
     * calls its run() directly.
     */
    Thread mainThread;
    private ScanCallback mScanCallback;

    /**
     * Receives the device, signal strength, raw advertising bytes or null, and a display name.
     */
    public interface BleServiceListener {
        void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord, String name);
    }

    public void setServiceListener(BleServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Null on Lollipop and later, because onCreate returns before building it.
     */
    public BluetoothAdapter.LeScanCallback getLeScanCallback() {
        return this.leScanCallback;
    }

    /**
     * Null below Lollipop.
     */
    public ScanCallback getScanCallback() {
        return this.mScanCallback;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public class LocalBinder extends Binder {
        public BleScanCallback getService() {
            return BleScanCallback.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Deliver scan results to the listener on the main thread
                    BleScanCallback.this.mainThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                BluetoothDevice device = result.getDevice();
                                int strength = result.getRssi();
                                // With no scan record, the bytes are null and the name comes from
                                // the device rather than from the advertisement.
                                byte[] scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                                BleScanCallback.this.listener.onLeScanListener(device, strength, scanRecord, result.getScanRecord() == null ? device.getName() : result.getScanRecord().getDeviceName());
                            }
                        }
                    });
                    synchronized (BleScanCallback.this.mainThread) {
                        BleScanCallback.this.mainThreadHandler.post(BleScanCallback.this.mainThread);
                    }
                }

                // Batch results and scan failures go only to the base class and never reach the
                // listener.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
            // Returning here leaves leScanCallback null on newer versions.
            return;
        }
        this.leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
                BleScanCallback.this.mainThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The legacy path always takes the name from the device.
                        BleScanCallback.this.listener.onLeScanListener(bluetoothDevice, rssi, scanRecord, bluetoothDevice.getName());
                    }
                });
                synchronized (BleScanCallback.this.mainThread) {
                    BleScanCallback.this.mainThreadHandler.post(BleScanCallback.this.mainThread);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
