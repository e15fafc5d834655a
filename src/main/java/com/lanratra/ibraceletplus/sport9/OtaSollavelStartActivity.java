/*
 * Drives a firmware update through the OTA library. onCreate builds a status text and a progress
 * bar in code, registers four listeners, starts a new procedure for the device named in the
 * intent, binds the library's BLE service and marks OtaSollavelActivity.intoUpdate. From then on
 * the library calls back. Connection changes reconnect while updating is true, and the mode check
 * imports the downloaded file and starts the transfer. Progress fills the bar and closes the
 * screen once full, and errors unlock Back and show the report. Every status text goes through the
 * view with id sollavel_update_status.
 */
package com.lanratra.ibraceletplus.sport9;

import android.app.Activity;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnevik.ota_library.Ble.BleServiceListener;
import com.talnevik.ota_library.OTA.ErrorReportListener;
import com.talnevik.ota_library.OTA.OTA_Main;
import com.talnevik.ota_library.OTA.ProcedureListener;
import com.talnevik.ota_library.OTA.TransferringDirectionListener;

import java.io.File;

/**
 * The Sollavel update screen (extras DEVICE_NAME and DEVICE_ADDRESS). It runs the OTA procedure on
 * that device with the firmware file downloaded by OtaSollavelActivity, shows the status and the
 * progress, and broadcasts sport9.ACTION_NOTIFY_UPdateOTAEND and closes when the progress is full.
 * Back is refused while a transfer runs.
 */
public class OtaSollavelStartActivity extends Activity {
    private static final String TAG = "OtaSollavelStartActivity";

    private OtaSollavelStartUpdate otaUpdate;
    private TextView statusView;
    private ProgressBar progressBar;
    private String deviceName;
    private String deviceAddress;
    /** True from the start of the procedure until its progress is full; a dropped link is then reconnected. */
    private boolean updating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceName = getIntent().getStringExtra("DEVICE_NAME");
        deviceAddress = getIntent().getStringExtra("DEVICE_ADDRESS");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(this);
        // updateStatusBar finds the status view by this id, so the listeners' status updates need
        // it.
        statusView.setId(R.id.sollavel_update_status);
        // Horizontal style, so setMax and setProgress show a determinate bar.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        layout.addView(statusView);
        layout.addView(progressBar);
        setContentView(layout);

        otaUpdate = new OtaSollavelStartUpdate(this);
        initListeners();

        otaUpdate.newProcedure();
        otaUpdate.setDeviceInformation(deviceName, deviceAddress);
        otaUpdate.bindBleService();
        statusView.setText(R.string.state_connecting);
        // From here on a dropped link is reconnected. It is cleared at full progress or in
        // onDestroy.
        updating = true;
        // Static flag on OtaSollavelActivity, cleared again in onDestroy.
        OtaSollavelActivity.intoUpdate = true;
    }

    private void initListeners() {
        otaUpdate.setBleServiceListener(new BleServiceListener() {
            @Override
            public void onConnected() {
                Log.i(TAG, "onConnected");
                // Recorded so that getTheDeviceAddrWhichHadConnected can return it; it is not
                // cleared when the link drops.
                OtaSollavelStartUpdate.connectedDeviceAddress = deviceAddress;
            }

            @Override
            public void onDisconnected() {
                Log.i(TAG, "onDisconnected");
                // The device drops the link during the procedure (and may do so on purpose), so it is
                // connected again until the update is done.
                if (updating) {
                    otaUpdate.getBleService().getBleManager().connect(OtaSollavelStartActivity.this, deviceAddress);
                    // Shown as connecting again, not as disconnected, while the update is
                    // unfinished.
                    OtaSollavelStartUpdate.updateStatusBar(OtaSollavelStartActivity.this, R.string.state_connecting);
                } else {
                    OtaSollavelStartUpdate.updateStatusBar(OtaSollavelStartActivity.this, R.string.state_disconnected);
                }
            }

            @Override
            public void onServiceDiscovered() {
                Log.i(TAG, "onServiceDiscovered");
            }

            @Override
            public void onDataAvailable(String serviceUuid, String charUuid, String hexText, byte[] value) {
                Log.i(TAG, "onDataAvailable " + charUuid + " " + hexText);
            }
        });

        otaUpdate.setErrorReportListener(new ErrorReportListener() {
            @Override
            public void ErrorReport(final int id, final String msg) {
                Log.i(TAG, "ErrorReport " + id + " " + msg);
                // notes that a step is done, not errors: the update goes on
                if (id == OTA_Main.IGNORE_RESET_CONNECTION_INTERVAL || id == OTA_Main.ALREADY_CHECKED_OTA_LOOP) {
                    return;
                }
                // posted, not run at once: a status of an earlier step still queued must not replace the report
                statusView.post(new Runnable() {
                    @Override
                    public void run() {
                        // An error ends the locked transfer, so Back works again to leave the
                        // screen.
                        OtaSollavelStartUpdate.lockBackPressed = false;
                        // A null msg is shown as empty; the id always appears.
                        statusView.setText(getString(R.string.ota_error_report, id, msg == null ? "" : msg));
                    }
                });
            }
        });

        otaUpdate.setOTAMainProcedureListener(new ProcedureListener() {
            @Override
            public void onOTAModeChoosing() {
                Log.i(TAG, "onOTAModeChoosing");
            }

            @Override
            public void onProgressInit(final int maxProgress) {
                Log.i(TAG, "onProgressInit " + maxProgress);
                // The callback may arrive off the UI thread, so the bar is changed on it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setMax(maxProgress);
                    }
                });
            }

            /**
             * Imports the downloaded firmware file and starts the update in flow 1 when type is 1.
             * With no file that holds data, nothing is imported and StartUpdate reports FILE_HAS_NOT_CHOSE.
             */
            @Override
            public void onAutoUpdateCheck(int mode, int type, boolean started, BluetoothGattService service) {
                Log.i(TAG, "onAutoUpdateCheck " + mode + " " + type + " " + started);
                // Only flow 1 with type 1 imports and starts; every other mode and type is only
                // logged.
                if (mode == OTA_Main.FLOW_OTA_1 && type == 1) {
                    File firmware = new File(OtaSollavelActivity.ota_doc_url);
                    // File.length() is 0 for a missing file as well as an empty one, so neither is
                    // imported.
                    if (firmware.length() > 0) {
                        otaUpdate.importFile(firmware, 1);
                    }
                    // Read even when nothing was imported; any result other than
                    // FILE_ERROR_FILE_IS_VALID shows the connection error text and starts nothing.
                    int result = otaUpdate.getFileCheckResult();
                    Log.i(TAG, "getFileCheckResult " + result);
                    if (result == OTA_Main.FILE_ERROR_FILE_IS_VALID) {
                        // Back is locked before the transfer starts. It is unlocked on an error
                        // report, at full progress or in onDestroy.
                        OtaSollavelStartUpdate.lockBackPressed = true;
                        otaUpdate.StartUpdate();
                    } else {
                        OtaSollavelStartUpdate.updateStatusBar(OtaSollavelStartActivity.this, R.string.device_conn_error);
                    }
                }
            }

            @Override
            public void onProgressUpdate(final double currentProgress, final double maxProgress) {
                Log.i(TAG, "onProgressUpdate " + currentProgress + " " + maxProgress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress is cut to an int against the maximum set in onProgressInit.
                        progressBar.setProgress((int) currentProgress);
                        // Checking updating keeps a second full-progress callback from sending the
                        // end broadcast twice; finish() then leads to onDestroy.
                        if (currentProgress >= maxProgress && updating) {
                            updating = false;
                            OtaSollavelStartUpdate.lockBackPressed = false;
                            sendBroadcast(new Intent("sport9.ACTION_NOTIFY_UPdateOTAEND"));
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onProcedureEnd() {
                Log.i(TAG, "onProcedureEnd");
            }

            @Override
            public void onProcedureFinished(boolean success) {
                Log.i(TAG, "onProcedureFinished " + success);
            }
        });

        otaUpdate.setTransferringDirectionListener(new TransferringDirectionListener() {
            @Override
            public void PacketTransferring(int direction) {
                // Any direction that is neither master to slave nor data transferring shows the
                // slave-to-master text.
                int text = R.string.slave2master;
                if (direction == OTA_Main.TRANSFERRING_DIRECTION_MASTER_TO_SLAVE) {
                    text = R.string.master2slave;
                } else if (direction == OTA_Main.TRANSFERRING_DIRECTION_DATA_TRANSFERRING) {
                    text = R.string.data_transferring_message;
                }
                OtaSollavelStartUpdate.updateStatusBar(OtaSollavelStartActivity.this, text);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While locked, Back does nothing at all.
        if (!OtaSollavelStartUpdate.lockBackPressed) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before unbinding, so a disconnect reported from here on is not reconnected.
        updating = false;
        OtaSollavelStartUpdate.lockBackPressed = false;
        OtaSollavelActivity.intoUpdate = false;
        // Unbound only while connected; the procedure is released in any case.
        if (otaUpdate.isServiceConnected()) {
            otaUpdate.unBindBleService();
        }
        otaUpdate.onDestroy();
        super.onDestroy();
    }
}
