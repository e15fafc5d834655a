/*
 * Bound Android service that builds the BLE scan callback that fits the running API level and
 * sends each scan result to one registered listener on the main thread. onCreate makes a
 * ScanCallback on API 21 and above and a legacy LeScanCallback below it, so the getter for the
 * other kind returns null. Clients bind, get this instance through LocalBinder, set the listener
 * and pass the callback to the scanner themselves. The listener must be set before scanning
 * starts, because results are handed to it directly.
 */
package com.talnevik.ota_library.Ble;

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

    public static final String TAG = "BleScanCallback";
    private BleServiceListener listener;
    private ScanCallback mScanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;


    /**
     * deviceName comes from the scan record when one exists; otherwise it comes from
     * BluetoothDevice.getName(), and either may be null.
     */
    public interface BleServiceListener{
        void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord,
                              String deviceName);
    }

    private final IBinder binder = new LocalBinder();

    public BluetoothAdapter.LeScanCallback getLeScanCallback() {
        return leScanCallback;
    }

    public ScanCallback getScanCallback() {
        return mScanCallback;
    }

    public class LocalBinder extends Binder {
        public BleScanCallback getService() {
            // Return this instance of BleScanCallback so clients can call public methods
            return BleScanCallback.this;
        }
    }

    /**
     * Holds only the latest result's Thread. That thread is never started; it is posted as a
     * Runnable, so run() executes on the main looper.
     */
    Thread mainThread;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mScanCallback = new ScanCallback() {

                // Batch results and scan failures only reach the superclass; the listener hears
                // nothing about them.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }

                // When the result has no scan record, the listener gets null bytes and the
                // device's own name instead of the advertised one.
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    mainThread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

                                BluetoothDevice device = result.getDevice();
                                int rssi = result.getRssi();
                                byte[] scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                                listener.onLeScanListener(device, rssi, scanRecord, result.getScanRecord() == null ? device.getName() : result.getScanRecord().getDeviceName());
                            }
                        }
                    });

                    synchronized(mainThread){
                        mainThreadHandler.post(mainThread);
                    }
                }
            };

        }
        else{
            // Used below API 21, where the legacy callback supplies the device, RSSI and raw
            // record directly, with the name taken from the device.
            leScanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     final byte[] scanRecord) {

                    mainThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLeScanListener(device, rssi, scanRecord, device.getName());

                        }
                    });

                    synchronized(mainThread){
                        mainThreadHandler.post(mainThread);
                    }
                }
            };
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void setServiceListener(BleServiceListener listener) {
        this.listener = listener;
    }

}
