/*
 * Receives each scan result with its signal strength, raw advertisement bytes and resolved name.
 */
package com.talnevik.ota_library.OTA;

import android.bluetooth.BluetoothDevice;

/**
 * Devices found by the library's scanner.
 */
public interface OTAMainScanListener {

    void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord, String deviceName);
}
