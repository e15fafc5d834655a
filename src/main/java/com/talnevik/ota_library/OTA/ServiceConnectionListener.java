/*
 * Told when the app's bind to the BLE service succeeds or drops.
 */
package com.talnevik.ota_library.OTA;

/**
 * Binding state of the library's BleService.
 */
public interface ServiceConnectionListener {

    void onServiceConnected();

    void onServiceDisconnected();
}
