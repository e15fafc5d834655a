/*
 * Adapts the abstract class BluetoothGattCallback to the BleExecutorListener interface by
 * forwarding seven callbacks unchanged. It keeps no state of its own. Callbacks it does not
 * override, such as onReadRemoteRssi or onMtuChanged, fall to BluetoothGattCallback's empty
 * defaults and never reach the listener.
 */
package com.sollavel.Ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The callback given to connectGatt. Each callback is passed on, on the thread it arrives on, to the
 * listener given to {@link BleUtils#createExecutor(BleExecutorListener)}.
 */
public class BleGattExecutor extends BluetoothGattCallback {
    /**
     * Never reassigned. Every callback calls it without a check, so it must not be null.
     */
    private final BleExecutorListener listener;

    /**
     * Package-private, so code outside this package gets an instance only through
     * BleUtils.createExecutor.
     */
    BleGattExecutor(BleExecutorListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        listener.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        listener.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        listener.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        listener.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        listener.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        listener.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        listener.onDescriptorWrite(gatt, descriptor, status);
    }
}
