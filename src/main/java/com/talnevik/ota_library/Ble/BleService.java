/*
 * Keeps one BleManager alive for as long as the service lives and hands it to clients through a
 * local binder. A client binds, casts the IBinder to LocalBinder, calls getService and then
 * getBleManager. Because LocalBinder returns the service object itself, this works only for
 * clients in the same process.
 */
package com.talnevik.ota_library.Ble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that owns the one {@link BleManager} of the OTA procedure. Clients bind, fetch
 * the service through {@link LocalBinder} and work on {@link #getBleManager()}.
 */
public class BleService extends Service {

    private final IBinder binder = new LocalBinder();

    /**
     * Created once with the service, so every caller gets the same gatt, callbacks and listeners.
     */
    private final BleManager bleManager = new BleManager();

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public BleManager getBleManager() {
        return bleManager;
    }

    /**
     * Events of the link reach the listener through the manager.
     */
    public void setServiceListener(BleServiceListener listener) {
        bleManager.setServiceListener(listener);
    }
}
