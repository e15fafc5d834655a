/*
 * Callbacks that report the update procedure to the app: the progress scale and position, the
 * choice between the two update services, the result, and the end.
 */
package com.talnevik.ota_library.OTA;

import android.bluetooth.BluetoothGattService;

/**
 * Progress and milestones of the update procedure.
 */
public interface ProcedureListener {

    void onProgressInit(int maxProgress);

    /**
     * Each call carries both position and scale, so the receiver can draw a percentage without
     * keeping onProgressInit's value; for example, 512 of 2048 is 25%.
     */
    void onProgressUpdate(double currentProgress, double maxProgress);

    /**
     * The device offers both the OTA service and the 3-byte service; the app picks one through
     * OTA_Main.ProcedureChoose.
     */
    void onOTAModeChoosing();

    void onProcedureFinished(boolean success);

    /**
     * Reported after each connection's set-up: the flow, its status (1 when the file can be
     * imported and the update started), whether the update was already started, and the service.
     */
    void onAutoUpdateCheck(int mode, int flowStatus, boolean started, BluetoothGattService service);

    void onProcedureEnd();
}
