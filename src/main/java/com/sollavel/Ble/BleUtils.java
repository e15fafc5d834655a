package com.sollavel.Ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Static Bluetooth helpers.
 */
public class BleUtils {
    private static final int STATUS_BLE_SUPPORTED = 0;
    private static final int STATUS_BLUETOOTH_NOT_AVAILABLE = 1;
    private static final int STATUS_BLE_NOT_AVAILABLE = 2;

    public static BleGattExecutor createExecutor(BleExecutorListener listener) {
        return new BleGattExecutor(listener);
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * 1 when the device has no Bluetooth, 2 when it has Bluetooth but no Bluetooth Low Energy, 0 otherwise
     * (whether Bluetooth is on or off).
     */
    public static int getBleStatus(Context context) {
        if (getBluetoothAdapter(context) == null) {
            return STATUS_BLUETOOTH_NOT_AVAILABLE;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return STATUS_BLE_NOT_AVAILABLE;
        }
        return STATUS_BLE_SUPPORTED;
    }
}
