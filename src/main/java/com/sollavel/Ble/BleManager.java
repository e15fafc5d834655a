/*
 * Wraps one Android BluetoothGatt client and turns its callbacks into listener events and OTA
 * update state. The constructor builds an executor. connect() hands that executor to connectGatt,
 * and the stack's callbacks come back through the BleExecutorListener methods here. A successful
 * connect reaches onConnectionStateChange, which starts service discovery on a delayed background
 * thread; onServicesDiscovered then tells the BleServiceListener. Read, write, notify and indicate
 * requests go straight to the GATT object. Their results arrive in the matching callbacks, which
 * call the CallBack or CCallBack stored by the last request and update the static OTA update flags
 * and status bar. Connection and discovery state live in static fields, so every instance and
 * outside code share them.
 */
package com.sollavel.Ble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.sollavel.CCallBack;
import com.sollavel.CallBack;
import com.sollavel.MainActivity;
import com.sollavel.Utils;
import com.lanratra.ibraceletplus.sport9.OtaSollavelStartUpdate;
import com.lanratra.ibraceletplus.sport9.R;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class BleManager implements BleExecutorListener {
    private static final String TAG = BleManager.class.getSimpleName();
    /**
     * Service UUID whose presence onServicesDiscovered only reports as a flag in its log line.
     */
    private static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic whose written payloads onCharacteristicWrite copies into the OTA matching
     * buffer.
     */
    private static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");

    /**
     * Created once in the constructor and passed to connectGatt, so all GATT callbacks for
     * connections made here come back to this object.
     */
    private BleGattExecutor executor;
    private BluetoothAdapter adapter;
    /**
     * Current GATT client. close() and setGattNull() clear it, and connect() reuses it only for
     * the same address.
     */
    private BluetoothGatt gatt;
    private String deviceAddress;
    private BleServiceListener serviceListener;
    /**
     * Stored by readDescriptor and called by every later onDescriptorRead until another read
     * replaces it.
     */
    private CallBack rCallBack;
    /**
     * Stored by notifyCharacteristic, but onDescriptorWrite calls it for every descriptor write,
     * including those from writeDescriptor and indicateCharacteristic.
     */
    private CallBack wCallBack;
    /**
     * Stored by readCharacteristic and called only for reads that report GATT_SUCCESS.
     */
    private CCallBack cCallBack;
    private Activity activity;
    /**
     * Client Characteristic Configuration descriptor from the Bluetooth standard. Writing it turns
     * notifications or indications on or off at the remote device.
     */
    private static UUID CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    public static final int STATE_IDLE = 0;
    public static final int STATE_SERVICE_DISCOVERING = 1;

    /**
     * Static, so setState(), connect() and the connection callback all work on one value shared by
     * every instance.
     */
    public static int connectionState = STATE_DISCONNECTED;
    public static int gattState = STATE_IDLE;
    /**
     * Set in onDescriptorWrite and cleared only by the reset methods, so a caller must reset it
     * before an enable and poll it afterwards.
     */
    private static boolean notifyEnableCompleteFlag = false;
    private static boolean indicateEnableCompleteFlag = false;

    /**
     * Only printed as a prefix in the discovery log; nothing here changes it.
     */
    private static int rediscoverServiceCounter = 1;
    /**
     * Cleared at each connect(), so onConnectionStateChange allows one reconnect per connect()
     * call while the state is CONNECTING.
     */
    private static boolean connectRetried = false;

    public int getState() {
        return connectionState;
    }

    /**
     * Writes the shared static state, which changes which branch onConnectionStateChange takes on
     * the next disconnect.
     */
    public void setState(int state) {
        connectionState = state;
    }

    public int getGattState() {
        return gattState;
    }

    public String getConnectedDeviceAddress() {
        return deviceAddress;
    }

    public void setServiceListener(BleServiceListener listener) {
        serviceListener = listener;
    }

    public BleManager() {
        executor = BleUtils.createExecutor(this);
    }

    /**
     * Looks the adapter up only on the first call and reuses it afterwards. It still returns false
     * on any call while Bluetooth is switched off.
     */
    public boolean initialize(Context context) {
        if (adapter == null) {
            adapter = BleUtils.getBluetoothAdapter(context);
            if (adapter != null) MainActivity.logWriter.i(TAG, "Mobile address: " + adapter.getAddress());
        }
        if (adapter == null || !adapter.isEnabled()) {
            MainActivity.logWriter.i(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public void setActivity(Activity a) {
        this.activity = a;
    }

    /**
     * Drops the reference without closing the client, unlike close().
     */
    public void setGattNull() {
        gatt = null;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * Reuses the existing GATT object when the address matches and the OTA code has not set
     * RecoverGatt; otherwise it closes the old client and opens a new one with autoConnect false.
     * A true result means an attempt has started, not that the link is up. The outcome arrives
     * later in onConnectionStateChange.
     */
    public boolean connect(Context context, final String address) {
        MainActivity.logWriter.i(TAG, "Start connect()");
        connectRetried = false;
        if (adapter == null || address == null) {
            MainActivity.logWriter.i(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        } else {
            MainActivity.logWriter.i(TAG, "RecoverGatt: " + OtaSollavelStartUpdate.RecoverGatt);
            if (deviceAddress != null && address.equals(deviceAddress)
                    && gatt != null && OtaSollavelStartUpdate.RecoverGatt == false) {
                MainActivity.logWriter.i(TAG, "Trying to use an existing BluetoothGatt for connection.");
                if (gatt.connect()) {
                    connectionState = STATE_CONNECTING;
                    MainActivity.logWriter.i(TAG, "connectionState: STATE_CONNECTING");

                    MainActivity.logWriter.i(TAG, "UpdateDone==" + OtaSollavelStartUpdate.UpdateDone
                            + ", OneBinUpdateDone==" + OtaSollavelStartUpdate.OneBinUpdateDone);
                    // After an OTA update has finished, the cached service table is refreshed so
                    // the next discovery does not reuse services cached before the update.
                    if (OtaSollavelStartUpdate.UpdateDone == 1
                            || OtaSollavelStartUpdate.OneBinUpdateDone == 1) {
                        boolean result = refreshDeviceCache(gatt);
                        MainActivity.logWriter.i(TAG, "Refresh device cache: " + result);
                    }

                    return true;
                } else {
                    return false;
                }
            } else {
                // Consumes the one-shot request for a fresh GATT object, so a later connect to the
                // same address can reuse the client again.
                OtaSollavelStartUpdate.RecoverGatt = false;
                final BluetoothDevice bleDevice = adapter.getRemoteDevice(address);
                if (bleDevice == null) {
                    MainActivity.logWriter.i(TAG, "Device not found.  Unable to connect.");
                    return false;
                }

                // The previous client is closed before a new one is opened, so at most one client
                // is held here.
                close();
                MainActivity.mainGatt = bleDevice.connectGatt(context, false, executor);
                connectionState = STATE_CONNECTING;
                MainActivity.logWriter.i(TAG, "connectionState: STATE_CONNECTING");

                // On this path the cache is refreshed on every new connection, not only after an
                // update.
                boolean result = refreshDeviceCache(MainActivity.mainGatt);
                MainActivity.logWriter.i(TAG, "Refresh device cache: " + result);
                MainActivity.logWriter.i(TAG, "Trying to create a new connection.");
                deviceAddress = address;
                // The same new object is kept both here and in MainActivity.mainGatt.
                gatt = MainActivity.mainGatt;
                return true;
            }
        }
    }

    /**
     * Only asks the stack to disconnect. The GATT object stays open for reuse by connect(), and
     * the drop is reported later through onConnectionStateChange.
     */
    public void disconnect() {
        MainActivity.logWriter.i(TAG, "Start disconnect()");
        if (adapter == null || gatt == null) {
            MainActivity.logWriter.i(TAG, "BluetoothAdapter not initialized");
            return;
        }
        gatt.disconnect();
    }

    public void close() {
        if (gatt == null) {
            return;
        }
        gatt.close();
        gatt = null;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null when there is no client.
        if (gatt == null) return null;

        return gatt.getServices();
    }

    public BluetoothGattService getSupportedGattService(UUID uuid) {
        if (gatt == null) return null;

        return gatt.getService(uuid);
    }

    /**
     * Returns whether the read was queued. The value arrives in onDescriptorRead, which passes it
     * to the callback stored here.
     */
    public boolean readDescriptor(BluetoothGattDescriptor descriptor, CallBack callBack) {
        MainActivity.logWriter.i(TAG, "Start readDescriptor()");
        if (adapter == null || gatt == null) {
            MainActivity.logWriter.i(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        rCallBack = callBack;
        boolean result = gatt.readDescriptor(descriptor);
        MainActivity.logWriter.i(TAG, "Read descriptor result: " + result);
        return result;
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        MainActivity.logWriter.i(TAG, "Start writeDescriptor()");
        if (adapter == null || gatt == null) {
            MainActivity.logWriter.i(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        return gatt.writeDescriptor(descriptor);
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic, CCallBack callBack) {
        MainActivity.logWriter.i(TAG, "Start readCharacteristic()");
        if (adapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        cCallBack = callBack;
        boolean result = gatt.readCharacteristic(characteristic);
        return result;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (adapter == null || gatt == null) {
            MainActivity.logWriter.i(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        // Marks a write for the OTA speed check even if the write then fails to queue;
        // onCharacteristicWrite clears the flag and resets its counter.
        OtaSollavelStartUpdate.speedModeCheckingStart = true;
        MainActivity.logWriter.i(TAG, "speedModeCheckingStart = true");
        return gatt.writeCharacteristic(characteristic);
    }


    /**
     * Enables local delivery first and then writes the configuration descriptor. If the
     * characteristic has no such descriptor it returns false, but the local notification setting
     * has already been changed. Completion comes through onDescriptorWrite, which calls the
     * callback stored here.
     */
    public boolean notifyCharacteristic(BluetoothGattCharacteristic characteristic, boolean enabled, CallBack callBack) {
        MainActivity.logWriter.i(TAG, "Start notifyCharacteristic()");

        if (adapter == null || gatt == null) {
            MainActivity.logWriter.i(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        gatt.setCharacteristicNotification(characteristic, enabled);
        wCallBack = callBack;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_CONFIG);
        if (descriptor == null) return false;
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }


    public boolean getNotifyEnableCompleteFlag() {
        return notifyEnableCompleteFlag;
    }

    /**
     * The completion flags are static and never cleared automatically, so reset them before each
     * enable you want to wait for.
     */
    public void resetNotifyEnableCompleteFlag() {
        notifyEnableCompleteFlag = false;
    }

    public boolean getIndicateEnalbeCompleteFlag() {
        return indicateEnableCompleteFlag;
    }

    public void resetIndicateEnableCompleteFlag() {
        indicateEnableCompleteFlag = false;
    }

    /**
     * True while the notify completion flag is clear.
     */
    public boolean isFlagReset() {
        return !notifyEnableCompleteFlag;
    }

    /**
     * Works like notifyCharacteristic but always enables, writes the indication value and leaves
     * the stored write callback unchanged.
     */
    public boolean indicateCharacteristic(BluetoothGattCharacteristic characteristic) {
        MainActivity.logWriter.i(TAG, "Start indicateCharacteristic()");
        if (adapter == null || gatt == null) {
            MainActivity.logWriter.i(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_CONFIG);
        if (descriptor == null) return false;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }


    /**
     * These three pass straight to the GATT object without the null checks used elsewhere, so they
     * need a live client.
     */
    public boolean beginReliableWrite() {
        return gatt.beginReliableWrite();
    }

    public boolean executeReliableWrite() {
        return gatt.executeReliableWrite();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void abortReliableWrite() {
        gatt.abortReliableWrite();
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt bGatt, int status, int newState) {
        MainActivity.logWriter.i(TAG, "onConnectionStateChange: " + newState);

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (gattState == STATE_SERVICE_DISCOVERING) {
                MainActivity.logWriter.i(TAG, "Unreasonable connectionChanged callback.");
            }

            if (serviceListener != null) {
                serviceListener.onConnected();
            }

            connectionState = STATE_CONNECTED;
            MainActivity.logWriter.i(TAG, "connectionState: STATE_CONNECTED");
            MainActivity.logWriter.i(TAG, "Connected to GATT server.");

            // Start service discovery after a short delay on a separate thread
            Thread discoveryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);

                        synchronized (this){
                            MainActivity.logWriter.i(TAG, "Attempting to start service discovery: "
                                    + bGatt.discoverServices());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            discoveryThread.start();

            // Set at once, before the delayed discoverServices call, so a drop during that second
            // takes the discovery retry branch below.
            gattState = STATE_SERVICE_DISCOVERING;
            MainActivity.logWriter.i(TAG, "gattState: STATE_SERVICE_DISCOVERING");
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A drop while discovering, or the first drop while connecting, causes one reconnect
            // attempt and keeps the state CONNECTING, without telling the listener. A drop from
            // CONNECTED, or a second drop while connecting, reports onDisconnected.
            if (gattState == STATE_SERVICE_DISCOVERING) {
                MainActivity.logWriter.i(TAG, "Now is service-discovering, try to retry connect once.");
                bGatt.connect();
                gattState = STATE_IDLE;
                connectionState = STATE_CONNECTING;
            } else if (connectionState == STATE_CONNECTING && !connectRetried) {
                MainActivity.logWriter.i(TAG, "Now is connecting, try to retry connect once.");
                connectRetried = true;
                bGatt.connect();
                gattState = STATE_IDLE;
                connectionState = STATE_CONNECTING;
            } else if(connectionState == STATE_DISCONNECTED){
                MainActivity.logWriter.i(TAG, "Connection state has been disconnected.");
                return;
            }else {
                MainActivity.logWriter.i(TAG, "Disconnected from GATT server.");
                connectionState = STATE_DISCONNECTED;
                MainActivity.logWriter.i(TAG, "connectionState: STATE_DISCONNECTED");
                if (serviceListener != null) {
                    serviceListener.onDisconnected();
                }
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        gattState = STATE_IDLE;
        MainActivity.logWriter.i(TAG, "gattState: STATE_IDLE");

        boolean otaServiceDiscoveredFlag = false;
        for (int i = 0; i < gatt.getServices().size(); i++) {
            MainActivity.logWriter.i(TAG, "service uuid: " + gatt.getServices().get(i).getUuid().toString());
            if (gatt.getServices().get(i).getUuid().equals(UUID_OTA)) otaServiceDiscoveredFlag = true;
        }
        MainActivity.logWriter.i(TAG, rediscoverServiceCounter + ". service amount: " + gatt.getServices().size()
                + "\nflag: " + otaServiceDiscoveredFlag);
        MainActivity.logWriter.i(TAG, "===================================================================");

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (serviceListener != null)
                serviceListener.onServiceDiscovered();
        } else {
            MainActivity.logWriter.i(TAG, "onServicesDiscovered received: " + status);
        }

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MainActivity.logWriter.i(TAG, characteristic.getStringValue(0));
        MainActivity.logWriter.i(TAG, "onCharacteristicRead");
        OtaSollavelStartUpdate.updateStatusBar(activity, R.string.master2slave);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        if (cCallBack != null) {
            cCallBack.callBack(characteristic, status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] valueToWrite = characteristic.getValue();

        // Only OTA data writes are recorded. Bytes from index 4 onward are appended at
        // otaDataIndex_Controller, which advances by one per byte. Example: a 20-byte write
        // appends 16 bytes and moves the index by 16.
        if (characteristic.getUuid().equals(UUID_OTA_DATA)) {
            // Keep the payload (after the 4-byte header) for later matching
            for (int i = 4; i < valueToWrite.length; i++) {
                OtaSollavelStartUpdate.otaWriteMatchingData_Controller[OtaSollavelStartUpdate.otaDataIndex_Controller++] = valueToWrite[i];
            }
        }

        // The switch only logs the status; nothing after it depends on which case matched.
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                Log.e(TAG, "onCharacteristicWrite: GATT_SUCCESS");
                break;
            case BluetoothGatt.GATT_FAILURE:
                Log.e(TAG, "onCharacteristicWrite: GATT_FAILURE");
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                Log.e(TAG, "onCharacteristicWrite: GATT_INSUFFICIENT_AUTHENTICATION");
                break;

            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                Log.e(TAG, "onCharacteristicWrite: GATT_INSUFFICIENT_ENCRYPTION");
                break;

            case BluetoothGatt.GATT_INVALID_OFFSET:
                Log.e(TAG, "onCharacteristicWrite: GATT_INVALID_OFFSET");
                break;

            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                Log.e(TAG, "onCharacteristicWrite: GATT_REQUEST_NOT_SUPPORTED");
                break;

            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                Log.e(TAG, "onCharacteristicWrite: GATT_WRITE_NOT_PERMITTED");
                break;
        }

        // The status bar shows the transfer message only for OTA data writes made while the OTA
        // error flag is set.
        if (characteristic.getUuid().equals(UUID_OTA_DATA)
                && OtaSollavelStartUpdate.hasErrorStatus == true) {
            OtaSollavelStartUpdate.updateStatusBar(activity, R.string.data_transferring_message);
        } else {
            OtaSollavelStartUpdate.updateStatusBar(activity, R.string.slave2master);
        }

        // Whatever the status, this clears the check flags set in writeCharacteristic and releases
        // the OTA write lock, so the update code can send the next write.
        OtaSollavelStartUpdate.speedModeCheckingCounter = 0;
        OtaSollavelStartUpdate.speedModeCheckingStart = false;
        MainActivity.logWriter.i(TAG, "[1]speedModeCheckingStart = false");

        OtaSollavelStartUpdate.onCharacteristicWriteLock = false;

        String valueInHexString = Utils.byteArray2String(valueToWrite);
        MainActivity.logWriter.i(TAG, "onCharacteristicWrite status " + status + " " + valueInHexString);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        OtaSollavelStartUpdate.updateStatusBar(activity, R.string.master2slave);
        broadcastUpdate(characteristic);
        MainActivity.logWriter.i(TAG, "onCharacteristicChanged: " + Utils.byteArray2String(characteristic.getValue()));
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MainActivity.logWriter.i(TAG, "onDescriptorRead " + status);
        OtaSollavelStartUpdate.updateStatusBar(activity, R.string.master2slave);
        if (rCallBack != null) {
            rCallBack.callBack(descriptor, status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        byte[] value = descriptor.getValue();
        String valueInHexString = Utils.byteArray2String(value);
        MainActivity.logWriter.i(TAG, "onDescriptorWrite " + status + " " + valueInHexString);

        if (value.equals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            MainActivity.logWriter.i(TAG, "set indicateEnabled: true");
            OtaSollavelStartUpdate.indicateEnabled = true;
            indicateEnableCompleteFlag = true;
        }

        if (value.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            MainActivity.logWriter.i(TAG, "set notifyEnableCompleteFlag: true");
            notifyEnableCompleteFlag = true;
        }

        if (wCallBack != null) {
            wCallBack.callBack(descriptor, status);
        }
    }

    /**
     * Sends the service UUID, characteristic UUID, hex text and raw bytes; without a listener the
     * value is dropped.
     */
    private void broadcastUpdate(BluetoothGattCharacteristic characteristic) {
        String serviceUuid = characteristic.getService().getUuid().toString();
        String uuid = characteristic.getUuid().toString();
        final byte[] value = characteristic.getValue();
        String hexString = Utils.byteArray2String(value);
        if (serviceListener != null) {
            serviceListener.onDataAvailable(serviceUuid, uuid, hexString, value);
        }
    }

    // Clears the cached GATT database through the hidden BluetoothGatt.refresh() method
    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        // Returns false whenever the method cannot be found or invoked, because any exception is
        // logged and swallowed.
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh", new Class[0]);
            if (refreshMethod != null) {
                return ((Boolean) refreshMethod.invoke(gatt, new Object[0])).booleanValue();
            }
        } catch (Exception e) {
            MainActivity.logWriter.i(TAG, "An exception occured while refreshing device");
        }
        return false;
    }

}
