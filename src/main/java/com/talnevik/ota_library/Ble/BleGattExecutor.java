/*
 * Adapts the platform's BluetoothGattCallback to a BleExecutorListener by forwarding each of the
 * eight overridden events with the same gatt, characteristic or descriptor, and status. The
 * listener is fixed at construction and cannot be swapped, so one executor serves one listener for
 * the connection it was handed to. Calls arrive on the stack's thread, so a listener that touches
 * views or other main-thread state has to post that work there itself.
 */
package com.talnevik.ota_library.Ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The callback handed to connectGatt. It passes each event straight to its listener, on the
 * thread the stack calls it on; nothing is queued or reordered here.
 */
public class BleGattExecutor extends BluetoothGattCallback {

    private final BleExecutorListener listener;

    public BleGattExecutor(BleExecutorListener listener) {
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
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        listener.onCharacteristicChanged(gatt, characteristic);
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
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        listener.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        listener.onDescriptorWrite(gatt, descriptor, status);
    }

    /**
     * mtu is the negotiated ATT MTU, and one write can carry at most mtu - 3 bytes of value, so
     * the default 23 allows 20.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        listener.onMtuChanged(gatt, mtu, status);
    }
}
