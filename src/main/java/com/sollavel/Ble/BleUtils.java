/*
 * Creates GATT callbacks for this package and forwards the adapter and status queries unchanged to
 * the OTA library's class of the same simple name.
 */
package com.sollavel.Ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * Static Bluetooth helpers; the adapter and its status come from the OTA library's helpers.
 */
public class BleUtils {
    public static BleGattExecutor createExecutor(BleExecutorListener listener) {
        return new BleGattExecutor(listener);
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        // The fully qualified name is needed because this class has the same simple name.
        return com.talnevik.ota_library.Ble.BleUtils.getBluetoothAdapter(context);
    }

    /**
     * 1 when the device has no Bluetooth, 2 when it has no Bluetooth Low Energy; other values are usable.
     */
    public static int getBleStatus(Context context) {
        return com.talnevik.ota_library.Ble.BleUtils.getBleStatus(context);
    }
}
