/*
 * Extends the OTA library's procedure with process-wide static flags and buffers for the update
 * screens and the BLE manager, plus two static helpers. Because the statics outlive any screen, a
 * value from one update stays until code resets it. The update screen clears lockBackPressed on an
 * error, at completion and on destroy; nothing here resets the other fields.
 */
package com.lanratra.ibraceletplus.sport9;

import android.app.Activity;
import android.widget.TextView;

import com.talnevik.ota_library.OTA.OTA_Main;

/**
 * The OTA procedure of the Sollavel update screen. It is the library's procedure; the statics it
 * inherits (UpdateDone, OneBinUpdateDone, speedModeChecking*, hasErrorStatus, onCharacteristicWriteLock)
 * are the ones com.sollavel.Ble.BleManager reads and writes, and the statics below are the ones that
 * manager and the Sollavel screens share besides.
 */
public class OtaSollavelStartUpdate extends OTA_Main {

    /** True makes the next connect() build a new GATT client even for the address already in use. */
    public static boolean RecoverGatt = false;
    /** Set once an enable-indication descriptor write has completed. */
    public static boolean indicateEnabled = false;
    /** The firmware payload written to OTA_DATA so far, filled from otaDataIndex_Controller on. */
    public static byte[] otaWriteMatchingData_Controller;
    public static int otaDataIndex_Controller = 0;
    /** True while a transfer runs; the OTA screens then ignore Back. */
    public static boolean lockBackPressed = false;
    /** Address of the device the update screen last connected to. */
    static String connectedDeviceAddress = "";

    public OtaSollavelStartUpdate(Activity activity) {
        super(activity);
    }

    /**
     * Shows the string as the update screen's status text. It may be called on any thread; the text
     * is set on the activity's UI thread. Without an activity nothing is shown.
     */
    public static void updateStatusBar(final Activity activity, final int stringRes) {
        // A null activity returns at once without posting anything.
        if (activity == null) {
            return;
        }
        // The text is set inside the posted task, so the activity must then hold a TextView with
        // id sollavel_update_status.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) activity.findViewById(R.id.sollavel_update_status)).setText(stringRes);
            }
        });
    }

    /**
     * The address of the device last connected for an update, or "" before any connection.
     */
    public static String getTheDeviceAddrWhichHadConnected() {
        // Set by the update screen's onConnected and kept across disconnects until another device
        // connects.
        return connectedDeviceAddress;
    }
}
