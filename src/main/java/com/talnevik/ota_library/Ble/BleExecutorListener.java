/*
 * Declares the GATT events, one method for each BluetoothGattCallback method that BleGattExecutor
 * overrides, with the platform's arguments unchanged. Status values are the platform's, where 0
 * (GATT_SUCCESS) means the operation went through. Implementations must check status themselves,
 * because nothing before them filters out failures.
 */
package com.talnevik.ota_library.Ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Receives the GATT events a {@link BleGattExecutor} forwards. {@link BleManager} is the only
 * implementation.
 */
public interface BleExecutorListener {

    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
}
