/*
 * Handed a descriptor and its GATT status after a read or write.
 */
package com.talnevik.ota_library.Ble;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * Result of a descriptor read or write.
 */
public interface CallBack {

    void callBack(BluetoothGattDescriptor descriptor, int status);
}
