/*
 * Handed the characteristic after a read, together with the platform's GATT status.
 */
package com.talnevik.ota_library.Ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Result of a successful characteristic read.
 */
public interface CCallBack {

    void callBack(BluetoothGattCharacteristic characteristic, int status);
}
