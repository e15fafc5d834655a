/*
 * Manages one Android GATT connection for an over-the-air update flow. initialize() obtains the
 * adapter, and connect() opens or reuses a BluetoothGatt whose callbacks come through the executor
 * and arrive at the overrides below, because this class is the executor's listener. Request
 * methods only queue work on the gatt and return whether it was accepted; the outcome arrives
 * later in the matching callback, which passes it to the callback object stored by the last
 * request of that kind and to any registered listener. Connection state, discovery state and the
 * descriptor completion flags are static fields shared by every instance, and OTA_Main static
 * flags are set when a write starts and cleared when it completes.
 */
package com.talnevik.ota_library.Ble;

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

import com.talnevik.ota_library.OTA.OTA_Main;
import com.talnevik.ota_library.Tools.Log;
import com.talnevik.ota_library.Tools.OtaPackets;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class BleManager implements BleExecutorListener{

    private static final String    TAG = BleManager.class.getSimpleName();

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); writing it on the remote
     * side switches notifications or indications on or off.
     */
    private static UUID CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter       adapter;       // non-null after initialize()
    private String                 deviceAddress; // non-null after connect()

    /**
     * Last gatt created by connect(). The instance field gatt points to the same object, but
     * close() and setGattNull() clear only gatt, so this static reference can outlive it.
     */
    public static BluetoothGatt            mainGatt;
    private  BluetoothGatt                 gatt;
    /**
     * Created at field initialisation with this class as its listener and passed to connectGatt(),
     * so every GATT event for the connection is routed to the overrides below.
     */
    private  BleGattExecutor executor = BleUtils.createExecutor(this);
    private BleServiceListener serviceListener;
    /**
     * Set on the first connected callback so that discovery starts only once per connection;
     * cleared on every disconnect so the next connection discovers again.
     */
    private boolean tryingServiceDiscovering = false;
    private Activity activity;
    public static int  connectionState  = BleManager.STATE_DISCONNECTED;
    /**
     * Holds STATE_IDLE or STATE_SERVICE_DISCOVERING. These share the values 0 and 1 with
     * STATE_DISCONNECTED and STATE_CONNECTING, so each group of constants only makes sense with
     * its own field.
     */
    public static int gattState = BleManager.STATE_IDLE;
    /**
     * rCallBack gets descriptor reads, cCallBack characteristic reads and wCallBack descriptor
     * writes. Each holds only the latest request's callback, so a second request made before the
     * first completes replaces it.
     */
    private CallBack rCallBack;
    private CCallBack cCallBack;


    private CallBack wCallBack;
    /**
     *  Bluetooth Status
     */
    public static final int STATE_IDLE                 = 0; // For initialization
    public static final int STATE_SERVICE_DISCOVERING  = 1;

    public static final int STATE_DISCONNECTED         = 0;

    public static final int STATE_CONNECTING           = 1;

    public static final int STATE_CONNECTED            = 2;

    /**
     * Set by onDescriptorWrite on the callback thread and read through the getters from other
     * threads; only resetNotifyEnableCompleteFlag() clears it, so callers reset it before each new
     * enable request.
     */
    private static volatile boolean notifyEnableCompleteFlag = false;

    private static boolean indicateEnableCompleteFlag = false;

    /**
     * Never changed in this class; it only prefixes the service-count log line in
     * onServicesDiscovered.
     */
    private static int rediscoverServiceCounter = 1;

    /**
     * True until an enable-notification descriptor write completes, and again after
     * resetNotifyEnableCompleteFlag().
     */
    public boolean isFlagReset(){
        return !notifyEnableCompleteFlag;
    }

    /**
     * The adapter is fetched only on the first call and kept. Returns false when none exists or
     * Bluetooth is off, so a caller can call it again once the user has enabled Bluetooth.
     */
    public boolean initialize(Context context) {

        if(adapter==null){
            adapter = BleUtils.getBluetoothAdapter(context);
            Log.i(TAG ,"Mobile address: " + (adapter == null ? null : adapter.getAddress()));
        }

        if (adapter == null || !adapter.isEnabled()) {
            Log.i(TAG,"Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Below API 21 it returns false without storing the listener. Otherwise it keeps the listener
     * for onMtuChanged and returns whether the request was queued; it needs a gatt from connect().
     */
    public boolean setMTU(int MTU, MTUListener listener){

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            this.mtuListener = listener;
            return gatt.requestMtu(MTU);
        }else return false;
    }

    /**
     * With the same address and a kept gatt, it reconnects that gatt; otherwise it opens a new
     * one. A true result means only that the attempt started, and the outcome arrives in
     * onConnectionStateChange.
     */
    public boolean connect(Context context, String address ) {
        Log.i(TAG ,"Start connect()");
        if (adapter == null || address == null){
            Log.i(TAG ,"BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        if (address.equals(deviceAddress) && gatt != null) {
            Log.i(TAG, "Trying to use an existing BluetoothGatt for connection.");
            if (gatt.connect()) {
                connectionState = STATE_CONNECTING;
                Log.i(TAG ,"connectionState: STATE_CONNECTING");

                // After either update-done flag in OTA_Main equals 1, the reused connection also
                // has its cached service table refreshed.
                if(OTA_Main.UpdateDone == 1 ||
                        OTA_Main.OneBinUpdateDone == 1){
                    boolean result = refreshDeviceCache(gatt);
                    Log.i(TAG ,"Refresh device cache: " + result);
                }

                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Log.i(TAG ,"Device not found.  Unable to connect.");
            return false;
        }

        // autoConnect is false, so this is a direct connection attempt. Its callbacks go to the
        // executor and then to this class.
        mainGatt = device.connectGatt(context, false, executor);


        connectionState = STATE_CONNECTING;
        Log.i(TAG ,"connectionState: STATE_CONNECTING");

        // A newly opened gatt always has its cache refreshed, unlike the reuse path, which
        // refreshes only after an update.
        boolean result = refreshDeviceCache(mainGatt);
        Log.i(TAG ,"Refresh device cache: " + result);

        Log.i(TAG ,"Trying to create a new connection.");
        // Address and gatt are stored only after the attempt starts, so a later connect() with the
        // same address takes the reuse path above.
        deviceAddress = address;
        gatt = mainGatt;
        return true;
    }

    /**
     * Calls BluetoothGatt's hidden refresh() through reflection. If getMethod cannot find it, it
     * throws NoSuchMethodException rather than returning null; that and any other failure are
     * logged and give false.
     */
    public boolean refreshDeviceCache(BluetoothGatt gatt){
        boolean result = false;
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                result = ((Boolean) refreshMethod.invoke(gatt)).booleanValue();
            }
        }
        catch (Exception e) {
            Log.i(TAG ,"An exception occured while refreshing device");
        }

        return result;
    }

    /**
     * Only requests the disconnect; the state change arrives later in onConnectionStateChange. The
     * gatt is kept so connect() can reuse it until close() is called.
     */
    public void disconnect() {

        Log.i(TAG ,"Start disconnect()");
        if (adapter == null || gatt == null) {
            Log.i(TAG ,"BluetoothAdapter not initialized");
            return;
        }

        gatt.disconnect();
    }

    /**
     * After this, connect() builds a new gatt even for the same address, because the reuse path
     * needs gatt to be non-null.
     */
    public void close() {

        if (gatt == null) {
            return;
        }

        gatt.close();
        gatt = null;
    }

    public int getState(){
        return connectionState;
    }

    public int getGattState(){
        return gattState;
    }

    /**
     * Sends whatever value the caller already set on the characteristic. The speed-mode flag set
     * here stays true until onCharacteristicWrite clears it and resets the counter.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {

        if (adapter == null || gatt == null) {
            Log.i(TAG ,"BluetoothAdapter not initialized");
            return false;
        }
        OTA_Main.speedModeCheckingStart = true;
        Log.i(TAG, "speedModeCheckingStart = true");
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * cCallBack is invoked from onCharacteristicRead, and only when the read status is
     * GATT_SUCCESS.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic, CCallBack cCallBack) {

        Log.i(TAG,"Start readCharacteristic()");
        if (adapter == null || gatt == null) {
            Log.w(TAG ,"BluetoothAdapter not initialized");
            return false;
        }
        this.cCallBack = cCallBack;

        return gatt.readCharacteristic(characteristic);

    }

    public void resetNotifyEnableCompleteFlag(){
        notifyEnableCompleteFlag = false;
    }

    public void resetIndicateEnableCompleteFlag()
    {
        indicateEnableCompleteFlag = false;
    }

    /**
     * Notification routing is changed locally and wCallBack is replaced before the descriptor is
     * looked up. When the descriptor is missing, the method returns false with those changes
     * already made.
     */
    public boolean notifyCharacteristic(BluetoothGattCharacteristic characteristic, boolean enable, CallBack callBack) {

        Log.i(TAG, "Start notifyCharacteristic()");
        if (adapter == null || gatt == null) {
            Log.i(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        gatt.setCharacteristicNotification(characteristic, enable);
        wCallBack = callBack;

        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_CONFIG);

        if (descriptor == null){
            return false;
        }

        descriptor.setValue(enable ?
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Leaves wCallBack untouched, so the completion of this descriptor write goes to whatever
     * callback an earlier request stored.
     */
    public boolean indicateCharacteristic(BluetoothGattCharacteristic characteristic) {


        Log.i(TAG ,"Start indicateCharacteristic()");
        if (adapter == null || gatt == null) {
            Log.i(TAG ,"BluetoothAdapter not initialized");
            return false;
        }

        gatt.setCharacteristicNotification(characteristic, true);

        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                CHARACTERISTIC_CONFIG);

        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        boolean result = gatt.writeDescriptor(descriptor);

        return result;
    }

    /**
     * Like the overload above, but first stores listener as wCallBack so it receives this write's
     * onDescriptorWrite.
     */
    public boolean indicateCharacteristic(BluetoothGattCharacteristic characteristic, CallBack listener) {

        Log.i(TAG ,"Start indicateCharacteristic()");
        if (adapter == null || gatt == null) {
            Log.i(TAG ,"BluetoothAdapter not initialized");
            return false;
        }
        wCallBack = listener;
        gatt.setCharacteristicNotification(characteristic, true);

        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                CHARACTERISTIC_CONFIG);

        if (descriptor == null){
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        boolean result = gatt.writeDescriptor(descriptor);
        return result;
    }

    /**
     * The stored rCallBack receives the result from onDescriptorRead whatever the status.
     */
    public boolean readDescriptor(BluetoothGattDescriptor descriptor, CallBack rCallBack)
    {
        Log.i(TAG ,"Start readDescriptor()");
        if (adapter == null || gatt == null) {
            Log.i(TAG ,"BluetoothAdapter not initialized");
            return false;
        }
        this.rCallBack = rCallBack;

        boolean result = gatt.readDescriptor(descriptor);
        Log.i(TAG ,"Read descriptor result: "+result);

        return result;
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor)
    {
        Log.i(TAG ,"Start writeDescriptor()");
        if (adapter == null || gatt == null) {
            Log.i(TAG ,"BluetoothAdapter not initialized");
            return false;
        }

        boolean result = gatt.writeDescriptor(descriptor);
        return result;
    }

    public BluetoothGattService getSupportedGattService(UUID uuid) {
        if (gatt == null) return null;

        return gatt.getService(uuid);
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (gatt == null) return null;

        return gatt.getServices();
    }

    /**
     * These reliable-write calls (begin, write characteristics, then execute or abort) use gatt
     * without a null check, so they need an open connection and throw NullPointerException before
     * connect() or after close().
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void abortReliableWrite()
    {
        gatt.abortReliableWrite();
    }

    public BluetoothAdapter getAdapter()
    {
        return adapter;
    }

    public boolean beginReliableWrite()
    {
        return gatt.beginReliableWrite();
    }

    public boolean executeReliableWrite()
    {
        return gatt.executeReliableWrite();
    }

    private WriteCharacteristicListener writeCharacteristicListener;

    /**
     * Optional observer that receives these events on top of the per-request callbacks; each event
     * reaches it before the stored callback.
     */
    public interface WriteCharacteristicListener {
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic);
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }

    public void setWriteCharacteristicListener(WriteCharacteristicListener listener){

        writeCharacteristicListener = listener;
    }

    private MTUListener mtuListener;
    public interface MTUListener{
        void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
    }

    /**
     * Drops the reference without closing it, unlike close().
     */
    public void setGattNull() {
        gatt = null;
    }


    /**
     * When connected, it notifies the listener, marks the connection connected and starts service
     * discovery at most once per connection. When disconnected during discovery or while
     * connecting, it calls connect() on the same gatt again. Any other disconnect is reported
     * once: if the state is already disconnected, it returns silently.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt bGatt, int status, int newState) {

        Log.i(TAG,"onConnectionStateChange: "+newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if(gattState == STATE_SERVICE_DISCOVERING){
                Log.i(TAG, "Unreasonable connectionChanged callback.");
            }
            if(serviceListener != null){
                serviceListener.onConnected();
            }
            connectionState = STATE_CONNECTED;
            Log.i(TAG,"connectionState: STATE_CONNECTED");
            Log.i(TAG ,"Connected to GATT server.");
            // Attempts to discover services after successful connection.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits 100 ms on the worker thread before discoverServices(), so the
                        // binder callback thread is not blocked.
                        Thread.sleep(100);
                        Log.i(TAG, "Attempting to start service discovery: "+
                                bGatt.discoverServices());
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            if (!tryingServiceDiscovering) {
                tryingServiceDiscovering = true;
                t.start();
                gattState = STATE_SERVICE_DISCOVERING;
                Log.i(TAG, "gattState: STATE_SERVICE_DISCOVERING");
            }
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            // Cleared first, so the next connected callback starts discovery again.
            tryingServiceDiscovering = false;
            if(gattState == STATE_SERVICE_DISCOVERING){
                Log.i(TAG ,"Now is service-discovering, try to retry connect once.");
            }
            else if(connectionState == STATE_CONNECTING){
                Log.i(TAG ,"Now is connecting, try to retry connect once.");
            }
            else{

                if (connectionState == STATE_DISCONNECTED){
                    Log.i(TAG ,"Connection state has been disconnected.");
                    return;
                }
                else Log.i(TAG ,"Disconnected from GATT server.");

                connectionState = STATE_DISCONNECTED;
                Log.i(TAG,"connectionState: STATE_DISCONNECTED");

                if(serviceListener != null)serviceListener.onDisconnected();
                return;
            }

            // If system connect to device failed, callback and retry once.
            bGatt.connect();
            gattState = STATE_IDLE;
            connectionState = STATE_CONNECTING;

        }
    }

    /**
     * Resets gattState to idle before anything else, so a later disconnect is handled as a normal
     * one. The loop only logs each service and whether UUID_OTA is present; serviceListener hears
     * about it only on GATT_SUCCESS.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        gattState = STATE_IDLE;
        Log.i(TAG, "gattState: STATE_IDLE");

        boolean otaServiceFound = false;

        int i=0;
        while(i<gatt.getServices().size()) {
            Log.i(TAG, "service uuid: "+ gatt.getServices().get(i).getUuid().toString());
            if(gatt.getServices().get(i).getUuid().equals(UUID_OTA))otaServiceFound = true;
            i++;
        }

        Log.i(TAG, rediscoverServiceCounter+". service amount: "+gatt.getServices().size() +"\nflag: "+otaServiceFound);
        Log.i(TAG, "===================================================================");

        if(status == BluetoothGatt.GATT_SUCCESS){
            if(serviceListener != null)serviceListener.onServiceDiscovered();
        }else {
            Log.i(TAG, "onServicesDiscovered received: " + status);
        }

    }

    /**
     * Each notification or indication goes first to the optional listener and then to
     * serviceListener through broadcastUpdate.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        Log.i(TAG ,"onCharacteristicChanged: "+ OtaPackets.bytesToHex(characteristic.getValue()));
        if(writeCharacteristicListener != null){
            writeCharacteristicListener.onCharacteristicChanged(gatt, characteristic);
        }

        broadcastUpdate(characteristic);
    }

    /**
     * The value is logged as a string from offset 0 before the status check. Listeners are called
     * only on GATT_SUCCESS, so a failed read reaches no callback.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        Log.i(TAG, characteristic.getStringValue(0));

        Log.i(TAG ,"onCharacteristicRead");

        if (status != BluetoothGatt.GATT_SUCCESS) return;

        if(writeCharacteristicListener != null){
            writeCharacteristicListener.onCharacteristicRead(gatt, characteristic, status);
        }

        if(cCallBack != null){
            cCallBack.callBack(characteristic, status);
        }
    }

    /**
     * The switch only names a few status codes; any other code appears only in the first log line.
     * The listener is called whatever the status. Afterwards the OTA_Main speed-mode counter and
     * flag are reset and onCharacteristicWriteLock is released.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        final byte[] value = characteristic.getValue();
        final String data = OtaPackets.bytesToHex(value);

        Log.i(TAG ,"onCharacteristicWrite status "+status + " "+data);

        switch(status){

            case BluetoothGatt.GATT_SUCCESS:
                Log.e(TAG ,"onCharacteristicWrite: GATT_SUCCESS");
                break;
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                Log.e(TAG ,"onCharacteristicWrite: GATT_WRITE_NOT_PERMITTED");
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                Log.e(TAG ,"onCharacteristicWrite: GATT_INSUFFICIENT_AUTHENTICATION");
                break;
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                Log.e(TAG ,"onCharacteristicWrite: GATT_REQUEST_NOT_SUPPORTED");
                break;
            case BluetoothGatt.GATT_INVALID_OFFSET:
                Log.e(TAG ,"onCharacteristicWrite: GATT_INVALID_OFFSET");
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                Log.e(TAG, "onCharacteristicWrite: GATT_INSUFFICIENT_ENCRYPTION");
                break;
            case BluetoothGatt.GATT_FAILURE:
                Log.e(TAG, "onCharacteristicWrite: GATT_FAILURE");
                break;
        }
        if(writeCharacteristicListener != null){
            writeCharacteristicListener.onCharacteristicWrite(characteristic);
        }

        OTA_Main.speedModeCheckingCounter = 0;
        OTA_Main.speedModeCheckingStart = false;
        Log.i(TAG, "[1]speedModeCheckingStart = false");

        OTA_Main.onCharacteristicWriteLock = false;
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        Log.i(TAG ,"onDescriptorRead " + status);

        if(writeCharacteristicListener != null){
            writeCharacteristicListener.onDescriptorRead(gatt, descriptor, status);
        }
        if(rCallBack != null){
            rCallBack.callBack(descriptor, status);
        }
    }

    /**
     * Sets the indicate or notify completion flag when the descriptor's value object equals the
     * matching enable constant, then passes the result to wCallBack whatever the status.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        final byte[] value = descriptor.getValue();
        final String data =OtaPackets.bytesToHex(value);
        Log.i(TAG ,"onDescriptorWrite " + status + " " + data);

        if(value.equals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)){
            indicateEnableCompleteFlag = true;
        }

        if(value.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)){
            Log.i(TAG, "set notifyEnableCompleteFlag: true");
            notifyEnableCompleteFlag = true;
        }

        if(wCallBack != null){
            wCallBack.callBack(descriptor, status);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

        Log.i(TAG, "mtu value: "+mtu+", status: "+status);
        if(mtuListener != null){
            mtuListener.onMtuChanged(gatt, mtu, status);
        }
    }

    /**
     * Hands the listener the service and characteristic UUID strings, the value as produced by
     * OtaPackets.bytesToHex, and the raw bytes.
     */
    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {

        // getService() is dereferenced directly, so the characteristic must belong to a discovered
        // service.
        String str_ServiceUUID = characteristic.getService().getUuid().toString();
        String str_CharacteristicUUID = characteristic.getUuid().toString();
        byte[] data = characteristic.getValue();
        String str_data = OtaPackets.bytesToHex(data);
        if(serviceListener!=null){
            serviceListener.onDataAvailable(str_ServiceUUID, str_CharacteristicUUID, str_data,
                    data);
        }
    }

    public void setServiceListener(BleServiceListener listener) {
        this.serviceListener = listener;
    }

    public void setActivity(Activity activity){
        this.activity = activity;
    }

    private static final UUID
            UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb"),
            UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb"),
            UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");

    public boolean getNotifyEnableCompleteFlag(){
        return notifyEnableCompleteFlag;
    }

    public boolean getIndicateEnalbeCompleteFlag()
    {
        return indicateEnableCompleteFlag;
    }

    public String getConnectedDeviceAddress(){
        return deviceAddress;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Writes the static field, so the state changes for every instance.
     */
    public void setState(int connectionState){
        this.connectionState = connectionState;
    }

}
