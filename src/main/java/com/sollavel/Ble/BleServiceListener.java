/*
 * A callback interface with no default methods, so every implementer must handle all four events.
 */
package com.sollavel.Ble;

/**
 * Connection, discovery and data events of a {@link BleManager}.
 */
public interface BleServiceListener {
    void onConnected();

    void onDisconnected();

    void onServiceDiscovered();

    void onDataAvailable(String serviceUuid, String characteristicUuid, String hexText, byte[] value);
}
