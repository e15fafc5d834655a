/*
 * Gathers the checks made before any scan or connection. getBleStatus tests the LE feature, then
 * the adapter, then whether the adapter is on, and returns the code of the first check that fails.
 * createExecutor wraps a listener as the callback for connectGatt.
 */
package com.talnevik.ota_library.Ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Static helpers for the adapter and the GATT callback.
 */
public class BleUtils {

    /**
     * Results of {@link #getBleStatus(Context)}.
     */
    private static final int STATUS_BLE_ENABLED = 0;
    private static final int STATUS_BLUETOOTH_NOT_AVAILABLE = 1;
    private static final int STATUS_BLE_NOT_AVAILABLE = 2;
    private static final int STATUS_BLUETOOTH_DISABLED = 3;

    public static BleGattExecutor createExecutor(BleExecutorListener listener) {
        return new BleGattExecutor(listener);
    }

    /**
     * Null when the device has no Bluetooth.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        // getSystemService may give null, in which case this returns null rather than throwing, so
        // callers must check the result.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return null;
        }
        return bluetoothManager.getAdapter();
    }

    /**
     * 0 = enabled, 1 = no Bluetooth, 2 = no Bluetooth Low Energy, 3 = Bluetooth off.
     */
    public static int getBleStatus(Context context) {
        // The feature check runs first, so a device without LE support gets 2 even if it has an
        // adapter. Code 1 only comes when the feature is present but no adapter is returned.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return STATUS_BLE_NOT_AVAILABLE;
        }
        final BluetoothAdapter adapter = getBluetoothAdapter(context);
        if (adapter == null) {
            return STATUS_BLUETOOTH_NOT_AVAILABLE;
        }
        if (!adapter.isEnabled()) {
            return STATUS_BLUETOOTH_DISABLED;
        }
        return STATUS_BLE_ENABLED;
    }
}
