/*
 * Implemented by the code that drives the link. Both the manager and BleActionsReceiver call it,
 * and onDataAvailable delivers each value both raw and as hex text.
 */
package com.talnevik.ota_library.Ble;

/**
 * Connection events and incoming values of the link {@link BleManager} holds.
 */
public interface BleServiceListener {

    void onConnected();

    void onDisconnected();

    void onServiceDiscovered();

    /**
     * @param serviceUuid the service's UUID string
     * @param charUuid    the characteristic's UUID string
     * @param hexText     the value as hex text
     * @param value       the raw value
     */
    void onDataAvailable(String serviceUuid, String charUuid, String hexText, byte[] value);
}
