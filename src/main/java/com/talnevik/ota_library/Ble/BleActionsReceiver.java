/*
 * Turns three connection broadcast actions into calls on one BleServiceListener. A caller
 * registers an instance with the filter from createIntentFilter, so the receiver only wakes for
 * the actions onReceive knows. Any sender of these actions then drives the listener.
 */
package com.talnevik.ota_library.Ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Passes connection broadcasts on to a {@link BleServiceListener}. {@link BleService} reports
 * through {@link BleManager#setServiceListener} instead and sends none of these actions, so the
 * listener is not told twice.
 */
public class BleActionsReceiver extends BroadcastReceiver {

    /**
     * The filter and onReceive both read these constants, so a sender must use exactly these
     * strings to reach the listener.
     */
    private static final String ACTION_GATT_CONNECTED = "com.talnevik.ota_library.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.talnevik.ota_library.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.talnevik.ota_library.ACTION_GATT_SERVICES_DISCOVERED";

    private final BleServiceListener listener;

    public BleActionsReceiver(BleServiceListener listener) {
        this.listener = listener;
    }

    public static IntentFilter createIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GATT_CONNECTED);
        filter.addAction(ACTION_GATT_DISCONNECTED);
        filter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null or unknown action matches no branch, because equals is called on the constant,
        // and it is dropped without any listener call.
        final String action = intent.getAction();
        if (ACTION_GATT_CONNECTED.equals(action)) {
            listener.onConnected();
        } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
            listener.onDisconnected();
        } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            listener.onServiceDiscovered();
        }
    }
}
