/*
 * Runs a Bluetooth Low Energy firmware update on one peripheral for a host activity. The class
 * binds a scan-callback service to find devices and a BleService for the GATT link. After service
 * discovery it negotiates the MTU and reads the OTA characteristics and their user-description
 * descriptors. From these it picks one of three flows: a single-file flow, a two-file flow driven
 * by a status characteristic, or a 3-byte/7-byte flow. Device replies go through onDataAvailable,
 * a state machine keyed on proStatus, which checks versions against the file header and sends
 * blocks of data packets. Much of the state is static, and several flags persist in the activity's
 * preferences so that they are read back after the device reconnects.
 */
package com.talnevik.ota_library.OTA;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;

import com.talnevik.ota_library.Ble.BleActionsReceiver;
import com.talnevik.ota_library.Ble.BleDevicesScanner;
import com.talnevik.ota_library.Ble.BleManager;
import com.talnevik.ota_library.Ble.BleScanCallback;
import com.talnevik.ota_library.Ble.BleService;
import com.talnevik.ota_library.Ble.BleServiceListener;
import com.talnevik.ota_library.Ble.BleUtils;
import com.talnevik.ota_library.Ble.CCallBack;
import com.talnevik.ota_library.Ble.CallBack;
import com.talnevik.ota_library.Tools.Log;
import com.talnevik.ota_library.Tools.OtaPackets;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * OTA function main entry point.
 * <p>
 * Integrate {@link BleDevicesScanner} and {@link BleService}, doing the process following the OTA procedure.
 */
public class OTA_Main implements android.content.ServiceConnection, BleServiceListener {
    /**
     * Assigned in the static block. UUID_STANDARD_OTA and UUID_OTA are two alternative update
     * services, and serviceDiscoveredProcess refuses a device that exposes both. The DATA, CMD,
     * STATUS and DATA_ERROR_STATUS characteristics are then looked up inside whichever of the two
     * was chosen.
     */
    private static final UUID UUID_STANDARD_OTA ;
    public static final  UUID UUID_OTA ;
    public static final  UUID UUID_OTA_DATA ;
    public static final  UUID UUID_OTA_CMD ;
    private static final  UUID UUID_OTA_STATUS ;
    private static final  UUID UUID_DATA_ERROR_STATUS ;
    /**
     * Descriptor read on each OTA characteristic before that characteristic is used. The
     * descriptor's value must equal the matching byte array below, or the check chain falls back
     * to the 3-byte service.
     */
    private static         UUID CHARACTERISTIC_USER_DESCRIPTION ;
    /**
     * Service and characteristics of the 3-byte flow as seen during discovery. Only
     * UUID_3BYTE_USER_APP_OTA is read here, and only when an OTA service is also present.
     * check3byteUUID looks up its characteristics through a Uuid object instead.
     */
    private static final UUID UUID_3BYTE;
    private static final UUID UUID_3BYTE_RESP;
    private static final UUID UUID_3BYTE_WRITE;
    private static final UUID UUID_3BYTE_USER_APP_OTA;

    /**
     * Expected descriptor and characteristic values. They are compared with Arrays.equals, so the
     * length and every byte must match exactly. HEAD_END is the marker checkFile looks for right
     * after the block table of an OTA file.
     */
    private static final byte[] OTA_DATA;
    private static final byte[] OTA_CMD;
    private static final byte[] USER_APP_OTA;
    private static final byte[] HEAD_END;
    private static final byte[] OTA_STATUS;
    /**
     * Two-byte values of the status characteristic in the two-file flow. checkOTAstatus maps them
     * to OTAFLOW2status 0, 1 and 2. autoUpdate imports the first file for STATUS_1 and the second
     * for STATUS_2. Any other value leaves OTAFLOW2status unchanged.
     */
    private static final byte[] STATUS_0;
    private static final byte[] STATUS_1;
    private static final byte[] STATUS_2;
    private static final byte[] DATA_ERROR_STATUS;



    static {
        // UUIDs for services, characteristics, descriptors
        UUID_STANDARD_OTA = UUID.fromString("0000fdf2-0000-1000-8000-00805f9b34fb");
        UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
        UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
        UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
        UUID_OTA_STATUS = UUID.fromString("0000fa12-0000-1000-8000-00805f9b34fb");
        UUID_DATA_ERROR_STATUS = UUID.fromString("0000fa13-0000-1000-8000-00805f9b34fb");
        CHARACTERISTIC_USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
        UUID_3BYTE  = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
        UUID_3BYTE_RESP = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
        UUID_3BYTE_WRITE = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
        UUID_3BYTE_USER_APP_OTA = UUID.fromString("0000ffb3-0000-1000-8000-00805f9b34fb");


        OTA_DATA = new byte[] {0x4f, 0x54, 0x41, 0x5f, 0x44, 0x41, 0x54, 0x41};
        OTA_CMD = new byte[] {0x4f, 0x54, 0x41, 0x5f, 0x43, 0x4d, 0x44};
        USER_APP_OTA = new byte[] {0x55, 0x53, 0x45, 0x52, 0x5f, 0x41, 0x50, 0x50, 0x5f, 0x4f, 0x54, 0x41};
        HEAD_END = new byte[] {0x48, 0x45, 0x41, 0x44, 0x5f, 0x45, 0x4e, 0x44};
        OTA_STATUS = new byte[] {0x4f, 0x54, 0x41, 0x5f, 0x53, 0x54, 0x41,0x54, 0x55, 0x53 };
        STATUS_0 = new byte[] {0x01, 0x00};
        STATUS_1 = new byte[] {0x02, 0x00};
        STATUS_2 = new byte[] {0x02, 0x01};
        DATA_ERROR_STATUS = new byte[] {0x44, 0x41, 0x54, 0x41, 0x5f, 0x45, 0x52, 0x52, 0x4f, 0x52, 0x5f, 0x53, 0x54, 0x41, 0x54, 0x55, 0x53};


    }

    /**
     * Log tag used by every message in this class.
     */
    public static final String TAG = OTA_Main.class.getSimpleName() ;
    /**
     * Static, so the service bound by the most recent instance replaces any earlier one. It is set
     * in the scan-callback binding's onServiceConnected and cleared when that service disconnects.
     */
    public static BleScanCallback bleScanCallback;
    /**
     * Static preferences of the most recently constructed instance's activity. They hold the flags
     * that must outlive reconnections: the first-disconnect marker, the update result, the OTA
     * loop result and the speed mode.
     */
    public static SharedPreferences sharedPref;
    public static SharedPreferences.Editor editor;

    // Request checking
    private static final byte highSpeedRespPreByte = (byte)0x0C;

    // Constants
    private static final long SCAN_PERIOD = 500;

    /**
     * Kept so that releaseScanner can unbind exactly the connection that initializeScanner bound.
     */
    private ServiceConnection scanCallbackServiceConnection;
    /**
     * Chosen in serviceDiscoveredProcess. It is null when neither OTA service exists, and
     * vSendAbortAlert is the only method that checks for that.
     */
    private BluetoothGattService OTAService;
    private BluetoothGattService OTA3ByteUUIDService;
    /**
     * One command characteristic reused for every request. Each reply handler calls setValue with
     * the next request and then writes it, so the value present at write time is what the device
     * receives.
     */
    private BluetoothGattCharacteristic cmdChar ;
    private BluetoothGattCharacteristic dataChar ;
    private BluetoothGattCharacteristic writeCodeChar ;
    private BluetoothAdapter bluetoothAdapter;
    private BleDevicesScanner scanner;

    /**
     * The thread that enables indications on the command characteristic. onDisconnected interrupts
     * it and clears the reference.
     */
    private Thread checkOTAcmdThread ;
    private Thread dataTransferThread ;
    private Thread tFlowCheckingThread;
    /**
     * The 3-byte big-endian address of the data packet sent last. Before each later packet it is
     * advanced by packetSize, for example 00 00 F0 + 16 gives 00 01 00.
     */
    private byte[] currentAddress;
    /**
     * Block count read from bytes 16–19 of an OTA file. The update ends when currentBlock, counted
     * up after each block-end reply, reaches this number.
     */
    private long blockSize;
    /**
     * Last value read from the status characteristic. It starts at STATUS_0, and newProcedure
     * resets it there.
     */
    private byte[] OTAstatus = STATUS_0;
    /**
     * Numeric form of OTAstatus (0, 1 or 2) for callers; this class only writes it.
     */
    public int OTAFLOW2status = 0;
    /**
     * Set once the status characteristic has been read successfully. It selects the two-file
     * branches in the descriptor callbacks, and makes the firmware-version step send the
     * high-speed request instead of the block start.
     */
    private boolean hasStatus = false;
    /**
     * Per-block tables built by checkFile. They hold each block's 3-byte start address, the file
     * offset of its first data byte, and its remaining packet count. The count is decremented as
     * each packet goes out.
     */
    private List<byte[]> startAddress;
    private int[] startHead;
    private int[] updateCount;
    /**
     * 4 when the 3-byte payload (file length minus the 4-byte header) exceeds 4096 bytes,
     * otherwise 2. A 5000-byte file has 4996 > 4096, giving 4. The value is passed to
     * OtaPackets.threeBytePacketCode with each packet counter.
     */
    private int threeByteBinSize = 2;
    /**
     * Index into startAddress, startHead and updateCount for the block in transfer.
     */
    private int currentBlock;
    /**
     * Packet payload buffer, refilled in place before each data write. checkFile allocates it, so
     * its length is the packetSize in effect at that moment.
     */
    private byte[] udpateData;
    /**
     * Full contents of the first and second imported files. They are cleared after the last block
     * of the final file.
     */
    private byte[] filedata;
    private byte[] filedata2;
    /**
     * Read offset into the file data. It is advanced by one for every byte copied into a packet,
     * so it always points at the next unsent byte.
     */
    private int head;
    /**
     * Sequence counter of 3-byte packets. checkFile sets it to 1, and it grows by one each time
     * the device acknowledges a packet.
     */
    private int counter_3Bytes;
    private int counter_7Bytes;
    /**
     * One of the four 8-character binary strings taken from byte 0 of a 3-byte file. It selects
     * the start request that StartUpdate and autoUpdate send.
     */
    private String CodeType;

    // Callback
    private ErrorReportListener errorReportListener;
    /**
     * These start as no-op implementations from initializeListeners, so the calls that don't check
     * for null still work until a setter replaces them.
     */
    private BleServiceListener bleServiceListener;
    private ServiceConnectionListener serviceConnectionListener;
    private TransferringDirectionListener transferringDirectionListener;
    private NotificationListener notificationListener;
    private ProcedureListener procedureListener;
    private OTAMainScanListener otaMainScanListener;

    // Time
    private long UpdatingStartTime;
    /**
     * System.nanoTime stamps taken at the start of data transfer and at the procedure-end reply.
     * Their difference is logged in seconds.
     */
    private long UpdatingEndTime;

    /**
     * Supplies the preferences, the contexts, service binding and receiver registration.
     * Everything this class registers or binds goes through it.
     */
    private Activity activity;

    public static final int FILE_CHOOSER = 0;
    public static final int FILE_CHOOSER2 = 1;
    /**
     * The first update file and its data. In flow 1 and the 3-byte flow it is the only file, and
     * in flow 2 it is the one used while the status is STATUS_1.
     */
    private File file;
    private String file1Path;
    private File file2;
    private String file2Path;

    // 3 bytes file header
    private static final String AP_HEAD = "app";
    /**
     * File-name prefixes, i.e. the text before the first underscore, lower-cased. "OS_boot.bin"
     * gives "os", which selects the OS command formats.
     */
    private static final String OS_HEAD = "os" ;
    private static final String OTA_HEAD = "ota" ;

    /**
     * Byte 0 of a 3-byte file as eight binary digits. The byte 0x04 becomes "100", padded to
     * "00000100", which equals OS_COMMAND_FORMAT_7BYTES.
     */
    private static final String OS_COMMAND_FORMAT_3BYTES = "00000000";
    private static final String AP_COMMAND_FORMAT_3BYTES = "00000001";
    private static final String OS_COMMAND_FORMAT_7BYTES = "00000100";
    private static final String AP_COMMAND_FORMAT_7BYTES = "00000101";

    /**
     * Status codes read from byte 3 of a command reply. TERMINATE_PROCEDURE_UNSUCCESSFULLY and
     * UNKNOWN_DATA_FORMAT share 0x03: the first is tested on the command characteristic, the
     * second only on the data and error-status characteristics.
     */
    private static final byte NO_VERSION_VALUE_FOUND = (byte) 0x04;
    private static final byte TERMINATE_PROCEDURE_UNSUCCESSFULLY = (byte) 0x03;
    private static final byte PROCEDURE_NOT_COMPLETE = (byte) 0x05;
    private static final byte UNDEFINED_OP_CODE = (byte) 0x02;
    private static final byte UNKNOWN_DATA_FORMAT = (byte) 0x03;

    // Pre bytes
    private static final byte Flow2ProcedureChange = (byte) 0x0E;
    /**
     * Values compared with byte 2 of a reply, which names the request the reply is about. This
     * matters when byte 3 carries UNDEFINED_OP_CODE or the loop-support status.
     */
    private static final byte OTALoop_Support = (byte) 0x06;
    private static final byte OTALoopRespPreByte = (byte)0x0B;
    private static final byte OTAResetIntervalPreByte = (byte)0x09;

    // OTA MODE
    public static final int OTA_MODE_DoOTAUUID = 0;
    /**
     * OTAmode holds OTA_MODE_DoOTAUUID (0) until the flow is decided, and a FLOW_ constant after
     * that. ProcedureChoose compares its argument with these OTA_MODE values, not with OTAmode.
     */
    public static final int OTA_MODE_Do3ByteUUID = 1;
    public static final int OTA_MODE_ForChoosing = 2;
    /**
     * Stored under the "Speed Mode" preference, which defaults to fast when it was never written.
     * The slow value clears hasErrorStatus at the high-speed step.
     */
    public static final int SPEED_MODE_SLOW_UPDATE = 0;
    public static final int SPEED_MODE_FAST_UPDATE = 1;


    // Checking connection mode during the start of the OTA.
    public static final int UNKNOWN_CONNECTION_MODE = -1;
    /**
     * A static result of how the link was made. The first ACL-connected broadcast seen while it is
     * still unknown sets it to PAIRED_HID_CONNECTION_MODE.
     */
    public static final int NORMAL_CONNECTION_MODE = 0;
    public static final int PAIRED_CONNECTION_MODE = 1;
    public static final int PAIRED_HID_CONNECTION_MODE = 2;
    /**
     * Static, so the value set by one instance stays in place for later instances of the class.
     */
    public static int CONNECTION_MODE = UNKNOWN_CONNECTION_MODE;

    // ErrorStatus Codes
    public static final int BOTH_SERVICES_EXIST = 0;
    /**
     * Identifiers passed to ErrorReportListener.ErrorReport. WRONG_PROCEDURE_DETECTED also carries
     * a "current-expected" pair of procedureStatus numbers as its message.
     */
    public static final int DESCRIPTOR_OTA_DATA_NOT_EXIST = 1;
    public static final int DESCRIPTOR_OTA_CMD_NOT_EXIST = 2;
    public static final int SERVICE_NOT_FOUND = 3;
    public static final int CHARACTERISTIC_RESPONSE_NOT_FOUND = 4;
    public static final int CHARACTERISTIC_RESPONSE_PROPERTY_NOT_FOUND = 5;
    public static final int CHARACTERISTIC_WRITE_NOT_FOUND = 6;
    public static final int CHARACTERISTIC_WRITE_PROPERTY_NOT_FOUND = 7;
    public static final int DEVICE_FILE_INCORRECT = 8;
    public static final int CODE_TYPE_INCORRECT = 9;
    public static final int CODE_SIZE_INCORRECT = 10;
    public static final int NO_HEADER = 11;
    public static final int FILE_HAS_NOT_CHOSE = 12;
    public static final int SLOW_MODE_CHANGE = 13;
    public static final int INCORRECT_DATA_LENGTH = 14;
    public static final int FLOW2_IGNORE_PROCEDURE_CHANGED = 15;
    public static final int ERROR_UNDEFINED_OPCODE = 16;
    public static final int ERROR_UNKNOWN_DATA_FORMAT = 17;
    public static final int ERROR_TERMINATE_PROCEDURE_UNSUCCESSFULLY = 18;
    public static final int ERROR_NO_VERSION_VALUE_FOUND = 19;
    public static final int ERROR_PROCEDURE_NOT_COMPLETE = 20;
    public static final int NOT_MATCH_CUSTOMER_VERSION = 21;
    public static final int NOT_MATCH_PRODUCT_VERSION = 22;
    public static final int NOT_MATCH_FIRMWARE_VERSION = 23;
    public static final int WRONG_PROCEDURE_DETECTED = 24;
    public static final int IGNORE_RESET_CONNECTION_INTERVAL= 25;
    public static final int ALREADY_CHECKED_OTA_LOOP = 26;
    public static final int DEVICE_DOESNT_CHANGE_STATUS = 27;

    /**
     * Static. Set when the error-status descriptor matches. When it is still true at the
     * high-speed step, the device is first asked to turn error status off, and after the first
     * packets a background thread streams the rest of the block without waiting for per-packet
     * acks.
     */
    public static boolean hasErrorStatus = false;
    /**
     * Handler on the main looper. High-speed packet batches are posted here, and onConnected and
     * onDestroy drop everything still queued.
     */
    private Handler sendAllData;

    /**
     * Last result of checkFile, one of the FILE_ERROR_ constants. When checkFile runs with OTAmode
     * undecided, it keeps its old value.
     */
    private int FILE_CHECK_RESULT = 0;
    public static final int FILE_ERROR_FILE_IS_VALID = 0;
    public static final int FILE_ERROR_FILE_INCORRECT = 1;
    public static final int FILE_ERROR_NO_HEADER = 2;

    // setting checker
    private String setting_modified = "Setting Modified";

    // FLOW Process
    public static final int FLOW_UNKNOWN = 0;
    /**
     * The flow values stored in OTAmode once the discovery checks have decided.
     */
    public static final int FLOW_OTA_1 = 1;
    public static final int FLOW_OTA_2 = 2;
    public static final int FLOW_3BYTE = 3;

    // Update States
    public static int UpdateDone = 0;
    /**
     * Static completion flags, set after the final block of the flow. On the next connection
     * autoUpdate asks for the firmware version again, and an in-range answer reports
     * onProcedureFinished(true).
     */
    public static int OneBinUpdateDone = 0;
    public static int ThreeByteUpdateDone = 0;
    // OTA Transmitting Status
    public static final int TRANSFERRING_DIRECTION_MASTER_TO_SLAVE = 0;
    /**
     * Values sent through TransferringDirectionListener.PacketTransferring as requests are written
     * and replies arrive.
     */
    public static final int TRANSFERRING_DIRECTION_SLAVE_TO_MASTER = 1;
    public static final int TRANSFERRING_DIRECTION_DATA_TRANSFERRING = 2;

    /**
     * The step the procedure is in. Each reply handler acts only when proStatus equals the step
     * that expects that reply; otherwise it reports WRONG_PROCEDURE_DETECTED.
     */
    public static procedureStatus proStatus = procedureStatus.Normal;
    /**
     * Numeric step marker: -1 idle, 0–3 the customer, product and firmware checks, 4 data, 5 block
     * end, 6 block-end reply, 7 discovering, 8 service found.
     */
    private static int transmittingStatus = -1;

    // OTAMain's data
    public static int OTAmode = OTA_MODE_DoOTAUUID;
    /**
     * Written by no method in this class; the high-speed step reads the "Speed Mode" preference
     * instead.
     */
    private int SPEED_MODE = SPEED_MODE_SLOW_UPDATE;
    /**
     * Copy of the first-disconnect preference, 1 once the flow-1 loop request has been scheduled.
     * checkMessageExchanged reports it as nonzero.
     */
    private int SentZNZZOnFLOW1 = 0;
    /**
     * Set when autoUpdate runs in flow 2 before the start button. StartUpdate then sends the
     * reset-connection-interval request instead of the customer version request.
     */
    private boolean SentZNZZOnFLOW2 = false;
    /**
     * Static. While the start flag is true, oneSecondTimerThread increments the counter once per
     * tick and reports a slow-mode change after eight ticks.
     */
    public static boolean speedModeCheckingStart = false;
    public static int speedModeCheckingCounter = 0;

    // OTAMain's Flags
    private boolean ServConnFlag = false;
    /**
     * Set by StartUpdate when a start path ran. On later reconnections autoUpdate restarts the
     * version checks by itself while it is true. It is cleared when the final file completes.
     */
    private boolean StartButtonClicked = false;
    /**
     * Set on every disconnection. While it is set, autoUpdate does not schedule the first flow-1
     * loop request. The started branch of flow 1 clears it.
     */
    private boolean UpdatingAbortFlag = false;
    /**
     * This class only ever sets it to true, right after each data write. The sending loops sleep 2
     * ms at a time until it reads false again, so whatever clears it paces the transfer.
     */
    public static volatile boolean onCharacteristicWriteLock = false;

    /**
     * Set in serviceDiscoveredProcess and only ever set to true here, so they accumulate over
     * repeated discoveries. Together they decide which service becomes OTAService.
     */
    private boolean STANDARD_OTA_EXIST = false;
    private boolean OTA_EXIST = false;
    private boolean THREE_BYTE_EXIST = false;
    /**
     * True once the device acknowledged the high-speed structure. From then on each
     * data-characteristic notification triggers a batch of highSpeedSendTimes packets instead of
     * one ack-driven packet.
     */
    private boolean highSpeedMode = false;
    /**
     * Set when the loop reply arrives during FirstOTALoopCheck. After that, the firmware-version
     * step goes straight to the high-speed request.
     */
    private boolean skipOTALoop = false;
    /**
     * Set by an error-status notification carrying an error code. It ends the streaming loop
     * started after the block start.
     */
    private boolean errorAndInterruptFlag = false;

    /**
     * Makes sure the checkpoint names are appended to procedureFlowString only once per procedure;
     * newProcedure resets it.
     */
    private boolean pFSsetted = false;

    /**
     * The MTU requested after discovery. Only an exact grant of this value switches packets to 128
     * data bytes; any other result keeps 16.
     */
    private final int MTUValue = 135;
    /**
     * Number of packets sent per data-characteristic notification in high-speed mode.
     */
    private final int highSpeedSendTimes = 4;

    // BLE data, object.
    private String deviceAddress;
    /**
     * Address set through setDeviceInformation. onServiceConnected connects to it when it is
     * non-null at bind time.
     */
    private String deviceName;



    /**
     * Checkpoint log. procedureFlow maps step numbers (from 1, in order of arrival) to names taken
     * from procedureFlowString. Index k of that list names checkpoint k+1.
     */
    private Map<Integer,String> procedureFlow = new HashMap<>();
    private List<String> procedureFlowString = new ArrayList<>();
    private int procedureFlowStartNum = 1;
    private boolean extendedPacketMode = false;
    /**
     * Data bytes per packet, kept in step with the length byte in packetLengthValue: 16 with 0x10,
     * or 128 with 0x80 after a granted MTU. The length byte goes into every data packet.
     */
    private int packetSize = 16;
    private byte[] packetLengthValue = new byte[]{(byte) 0x10};

    /**
     * Tracks the ACL connected and disconnected broadcasts. onServiceConnected returns early while
     * it is true in paired HID mode.
     */
    private boolean pairedHIDModeConnected = false;

    /**
     * Flow-1 checkpoints, reset by initialFlow1CheckPoints. Earlier checkpoints decide which
     * checkpoint a later connection is tagged as.
     */
    private boolean CHKPT1_F1_FISRT_CONNECTED = false;
    private boolean CHKPT2_F1_FIRST_DISCONNECT = false;
    private boolean CHKPT3_F1_SECOND_CONNECTED = false;
    private boolean CHKPT4_F1_START_BUTTON = false;
    private boolean CHKPT5_F1_CUSTOMER_OK = false;
    private boolean CHKPT6_F1_PRODUCT_OK = false;
    private boolean CHKPT7_F1_FIRMWARE_OK = false;
    private boolean CHKPT8_F1_LETS_START = false;
    private boolean CHKPT9_F1_END_BIN = false;
    private boolean CHKPT10_F1_SECOND_DISCONNECT = false;
    private boolean CHKPT11_F1_THIRD_CONNECTED = false;

    /**
     * Flow-2 checkpoints, reset by initialFlow2CheckPoints. CHKPT12 decides whether a connection
     * with neither status is tagged as the fourth one.
     */
    private boolean CHKPT1_F2_FISRT_CONNECTED = false;
    private boolean CHKPT2_F2_FIRST_DISCONNECT = false;
    private boolean CHKPT3_F2_SECOND_CONNECTED = false;
    private boolean CHKPT4_F2_START_BUTTON = false;
    private boolean CHKPT5_F2_CUSTOMER_OK = false;
    private boolean CHKPT6_F2_PRODUCT_OK = false;
    private boolean CHKPT7_F2_FIRMWARE_OK = false;
    private boolean CHKPT8_F2_LETS_START = false;
    private boolean CHKPT9_F2_LIB_END_BIN = false;
    private boolean CHKPT10_F2_SECOND_DISCONNECT = false;
    private boolean CHKPT11_F2_THIRD_CONNECTED = false;
    private boolean CHKPT12_F2_APP_END_BIN = false;
    private boolean CHKPT13_F2_THIRD_DISCONNECT = false;
    private boolean CHKPT14_F2_FOURTH_CONNECTED = false;

    // String intial values
    private String dialog_error_no_ble = "Bluetooth Low Energy technology is not supported on your device.";
    /**
     * Messages logged by initializeBluetoothAdapter and titles passed to NotificationListener; the
     * last group are preference keys.
     */
    private String dialog_error_no_bluetooth = "Bluetooth is not supported on your device.";
    private String notification_title = "OTA Updating";
    private String bt_reset_notifying_title = "Bluetooth resetting request.";
    private String bt_reset_notifying = "Please go back to application.";
    private String updating_result = "Setting Result";
    private String first_disconnect_flag = "Sent 0B00";
    private String first_connect_flag = "first connection";
    private String check_ota_loop = "OTA Loop";
    private String speed_mode = "Speed Mode";
    private String filter_address_list = "Filter Address List";
    private String filter_enable_list = "Filter Enable List";

    private long fstConnRetryCountdownTime = 11000;

    /**
     * When true, onDisconnected closes and drops the GATT. It is set before the requests after
     * which the device ends the link.
     */
    private boolean closeGattConnectionFlag = false;
    /**
     * Set by onDestroy. It breaks the write-retry loops and stops the posted loop and
     * reset-interval requests from writing; newProcedure clears it.
     */
    private boolean onDestroyed = false;

    /**
     * Handler of the constructing thread. tFlowCheckingThread is posted here, so its body runs on
     * that thread's looper, not as a new thread.
     */
    private Handler hAutoUpdateProcess = new Handler();

    /**
     * progressCurrent and progressMax feed ProcedureListener.onProgressUpdate, and checkFile sets
     * the maximum.
     */
    private int opdatingCurrentProgress = 0;
    private int opdatingMaxProgress = 0;
    private int progressCurrent = 0;
    private int progressMax = 0;
    private int sendDataCount = 0;

    private BleService bleService;
    /**
     * Receiver for BleService broadcasts. It is registered in bindBleService and unregistered in
     * unBindBleService.
     */
    private BroadcastReceiver bleActionsReceiver = new BleActionsReceiver(this);

    /**
     * Delay between scheduling and sending the first flow-1 loop request.
     */
    private final long BLE_COMMAND_BREAK_DURATION = 1000L;
    /**
     * Runs oneSecondTimerThread, which re-posts itself here every second.
     */
    private Handler oneSecondTimerHandler = new Handler();

    // Reports a slow mode change when the speed mode checking lasts too long, then re-posts itself every second.
    private Thread oneSecondTimerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Trace: the counter goes 0→7 over seven ticks, and on the eighth tick 7 > 6 resets it
            // and reports. The report happens only when the stored speed mode is fast.
            if (speedModeCheckingStart) {
                if (speedModeCheckingCounter > 6) {
                    speedModeCheckingStart = false;
                    speedModeCheckingCounter = 0;
                    Log.i(TAG, "[4]speedModeCheckingStart = " + speedModeCheckingStart);
                    int speedMode = sharedPref.getInt(speed_mode, SPEED_MODE_FAST_UPDATE);
                    Log.i(TAG, "CHECK_SPEED_MODE: " + speedMode);
                    if (speedMode == SPEED_MODE_FAST_UPDATE) {
                        errorReportListener.ErrorReport(SLOW_MODE_CHANGE, null);
                    }
                }
                // Runs after the reset as well, so the counter is 1 on the tick that reported; the
                // next tick's else branch clears it.
                speedModeCheckingCounter++;
            } else {
                speedModeCheckingCounter = 0;
            }
            // Re-posted in every branch, so once posted the check repeats every second for as long
            // as the Handler's looper runs.
            oneSecondTimerHandler.postDelayed(OTA_Main.this.oneSecondTimerThread, 1000L);
        }
    });

    /**
     * Constructor of {@link OTA_Main}.
     * @param activity The activity that require the OTA library.
     */
    public OTA_Main(Activity activity){

        // Construction order matters: the listeners are set up before anything that can fire
        // callbacks. The scanner exists only after its service binding connects.
        Log.i(TAG, "OTA_Main()");
        this.activity = activity;
        // Private preferences of this activity, stored in the static field, so a newer instance
        // replaces the preferences of an older one.
        sharedPref = this.activity.getPreferences(Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        // Main-looper handler for the high-speed batches, whatever thread builds this object.
        sendAllData = new Handler(activity.getBaseContext().getMainLooper());
        initializeListeners();
        initializeBluetoothAdapter();
        // Binding is asynchronous: scanner stays null until the callback runs, and until then
        // startScan and stopScan only log.
        initializeScanner();
        registerReceiver();
        // Seeds index 0 of the checkpoint names. initialProcedureTagFlow1 and
        // initialProcedureTagFlow2 append the rest later, so index k names checkpoint k+1.
        procedureFlowString.add("CHKPT1_FISRT_CONNECTED");

    }

    /**
     * Check if device has 3 Bytes UUID.
     */
    private void check3byteUUID() {
        // The service and characteristic UUIDs compared below come from this Uuid object, not from
        // the UUID_3BYTE constants.
        Uuid uuid = new UuidManager(activity).get();
        // Compare the UUID
        BluetoothGattService threeByteService = null;
        // Linear scan of the discovered services; the first match wins.
        for(int i = 0; i < bleService.getBleManager().getSupportedGattServices().size(); i++) {
            if (bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(uuid.getUUID_UPDATE_CODE_SERVICE())) {
                threeByteService = bleService.getBleManager().getSupportedGattServices().get(i);
                break;
            }
        }
        if(threeByteService != null){
            BluetoothGattCharacteristic respChar = null;
            // The else branch resets respChar, so it stays non-null only if the loop broke on a
            // match.
            for(int j = 0; j < threeByteService.getCharacteristics().size(); j++){
                if(threeByteService.getCharacteristics().get(j).getUuid().equals(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC())){
                    respChar = threeByteService.getCharacteristics().get(j);
                    break;
                }else {
                    respChar = null;
                }
            }
            if(respChar != null){
                Log.i(TAG, "respChar: " + respChar.getUuid().toString());

                // The response characteristic must support notify and the write characteristic
                // must support write without response, as StartUpdate uses them. Each failed
                // condition reports its own error code and stops the chain.
                if((respChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0){
                    BluetoothGattCharacteristic writeChar = null;
                    for(int j = 0; j < threeByteService.getCharacteristics().size(); j++){
                        if(threeByteService.getCharacteristics().get(j).getUuid().equals(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC())){
                            writeChar = threeByteService.getCharacteristics().get(j);
                            break;
                        }else {
                            writeChar = null;
                        }
                    }
                    if(writeChar != null){
                        Log.i(TAG, "writeChar: " + writeChar.getUuid().toString());
                        if((writeChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0){
                            // Success commits the flow to FLOW_3BYTE. autoUpdate starts the
                            // transfer only if StartButtonClicked is already set, and otherwise
                            // just reports onAutoUpdateCheck.
                            OTAmode = FLOW_3BYTE;
                            autoUpdate();
                        }else{
                            errorReportListener.ErrorReport(CHARACTERISTIC_WRITE_PROPERTY_NOT_FOUND,null);
                        }
                    }else{
                        errorReportListener.ErrorReport(CHARACTERISTIC_WRITE_NOT_FOUND,null);
                    }
                }else{
                    errorReportListener.ErrorReport(CHARACTERISTIC_RESPONSE_PROPERTY_NOT_FOUND,null);
                }
            }else{
                errorReportListener.ErrorReport(CHARACTERISTIC_RESPONSE_NOT_FOUND,null);
            }
        }else {
            // No matching service ends the check here, and autoUpdate is not called.
            errorReportListener.ErrorReport(SERVICE_NOT_FOUND,null);
        }
    }

    /**
     * Check the error status.
     * @param OTAService Update code service.
     */
    private void checkErrorStatus(final BluetoothGattService OTAService) {
        // Reached only when the command characteristic sits beside an error-status characteristic.
        // If that characteristic is missing, nothing further happens and autoUpdate is not called.
        final  BluetoothGattCharacteristic errorStatusChar = OTAService.getCharacteristic(UUID_DATA_ERROR_STATUS);
        Log.i(TAG, "Error status exist: " + (errorStatusChar != null));
        if(errorStatusChar != null){
            // A failed descriptor read repeats the whole check. A successful read whose value
            // doesn't match DATA_ERROR_STATUS also ends the chain without autoUpdate.
            bleService.getBleManager().readDescriptor(errorStatusChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor descriptor, int status) {
                    Log.i(TAG, "ErrorStatus read status: " + status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // A match enables notifications on the error-status characteristic. The
                        // procedure continues only when the enable callback reports success with
                        // ENABLE_NOTIFICATION_VALUE.
                        if (Arrays.equals(descriptor.getValue(), DATA_ERROR_STATUS)) {
                            hasErrorStatus = true;
                            Log.i(TAG, "checkErrorStatus read value callback");
                            String descriptorHex = "";
                            for (int j = 0; j < descriptor.getValue().length; j++){
                                descriptorHex += Integer.toHexString(descriptor.getValue()[j]).toUpperCase() + " ";
                            }
                            Log.i(TAG, "OTA ErrorStatus Descriptor: " + descriptorHex);
                            bleService.getBleManager().resetNotifyEnableCompleteFlag();
                            bleService.getBleManager().notifyCharacteristic(errorStatusChar, true, new CallBack() {
                                @Override
                                public void callBack(BluetoothGattDescriptor descriptor, int status) {
                                    byte[] value = descriptor.getValue();
                                    // This is the same continuation checkOTAcmd runs when no
                                    // error-status characteristic exists: reset the step, tag the
                                    // checkpoint for this connection, then call autoUpdate.
                                    if (status == BluetoothGatt.GATT_SUCCESS && Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                        Log.i(TAG, "checkErrorStatus notify enable callback");
                                        proStatus = procedureStatus.Normal;
                                        transmittingStatus = -1;
                                        // hasStatus separates the flows: false means flow 1 (no
                                        // status characteristic), true means flow 2.
                                        if (!hasStatus) {
                                            Log.i(TAG, "(checkErrorStatus)Flow type: OTA_FLOW1");
                                            if (notificationListener != null){
                                                notificationListener.ModifyTitle(notification_title);
                                            }
                                            printFlow1ProcedureResult();
                                            if (!pFSsetted) {
                                                initialProcedureTagFlow1();
                                                pFSsetted = true;
                                            }

                                        } else {
                                            Log.i(TAG, "Flow type: OTA_FLOW2");
                                            if (Arrays.equals(OTAstatus, STATUS_1)) {
                                                notificationListener.ModifyTitle(notification_title+ " - Lib");
                                            } else if (Arrays.equals(OTAstatus, STATUS_2)) {
                                                notificationListener.ModifyTitle(notification_title+ " - App");
                                            }
                                            // Log Point Initialize
                                            if (!pFSsetted) {
                                                initialProcedureTagFlow2();
                                                pFSsetted = true;
                                            }
                                            // Log Point Setting
                                            if (Arrays.equals(OTAstatus, STATUS_1)) {
                                                // The flow-2 connection count comes from the status:
                                                // STATUS_1 is the second connection (checkpoint 3),
                                                // STATUS_2 the third (checkpoint 11). Otherwise,
                                                // after the app end-bin, it is the fourth
                                                // (checkpoint 14).
                                                CHKPT3_F2_SECOND_CONNECTED = true;
                                                taggingPoints(procedureFlowString.get(2));
                                            } else if (Arrays.equals(OTAstatus, STATUS_2)) {
                                                CHKPT11_F2_THIRD_CONNECTED = true;
                                                taggingPoints(procedureFlowString.get(10));
                                            } else {
                                                if (CHKPT12_F2_APP_END_BIN) {
                                                    CHKPT14_F2_FOURTH_CONNECTED = true;
                                                    taggingPoints(procedureFlowString.get(13));
                                                }
                                            }
                                            printFlow2ProcedureResult();
                                        }
                                        // Runs after notifications are confirmed, so replies on
                                        // the error-status characteristic can already arrive.
                                        autoUpdate();
                                    }
                                }
                            });
                        }

                    }else{
                        // A failed read retries the same check.
                        checkErrorStatus(OTAService);
                    }
                }
            });
        }
    }

    /**
     * Check BIN file and settings.
     * @param file1 The bin file.
     * @param filedata1 The bin file in bytes.
     */
    private void checkFile(File file1,byte[] filedata1){
        // Parses the chosen file for the current OTAmode and stores the result in
        // FILE_CHECK_RESULT. On success it also resets the transfer cursor and progress and
        // reports onProgressInit. With OTAmode undecided, no branch runs.
        Log.i(TAG, "Check file(" + file1.getAbsolutePath() + "," + filedata1.length + ")");
        if(filedata1 != null && filedata1.length > 0) {
            // Computed for every flow, though only the 3-byte packets use it.
            if(filedata1.length - 4 > 4096){
                threeByteBinSize = 4;
            }else {
                threeByteBinSize = 2;
            }
            // The name is lower-cased, then split on underscores, so "OTA_App_v3.bin" yields "ota"
            // as the type prefix.
            String[] filehead = file1.getName().toLowerCase().split("_");
            int head1;
            int[] head2;
            String tempStr;
            long filelength = 0;
            // 3-byte layout: byte 0 is the code type, bytes 1–2 are the payload length,
            // big-endian, and byte 3 goes with them into the 7-byte start request.
            if (OTAmode == FLOW_3BYTE){
                if(filehead[0].toLowerCase().equals(OS_HEAD)||(filehead[0].toLowerCase().equals(AP_HEAD))){
                    // Rejects files too short to hold the 4-byte header.
                    if(filedata1.length < 4){
                        errorReportListener.ErrorReport(CODE_SIZE_INCORRECT, null);
                        FILE_CHECK_RESULT = FILE_ERROR_FILE_INCORRECT;
                        return;
                    }
                    // "%02x" prints a byte as two hex digits, so 0x12 and 0x34 join as "1234",
                    // which parses to 4660.
                    String filehead_1 = String.format("%02x", filedata1[1]);
                    String filehead_2 = String.format("%02x", filedata1[2]);
                    head1 = Integer.parseInt(filehead_1 + filehead_2, 16);
                    // Byte 0 becomes its 8-digit binary text: 0x01 gives "1", padded to
                    // "00000001", which is AP_COMMAND_FORMAT_3BYTES.
                    tempStr = String.format("%02x", filedata1[0]);
                    head2 = new int[] {Integer.parseInt(tempStr, 16)};
                    tempStr = Integer.toBinaryString(head2[0]);
                    int appendZero = 8 - tempStr.length();
                    if(appendZero > 0){
                        for(int i = 0; i < appendZero; i++){
                            tempStr = "0" + tempStr;
                        }
                    }
                    filelength = head1;
                    Log.i(TAG, "filehead[0].equals(OS_HEAD): " + String.valueOf(filehead[0].equals(OS_HEAD)));
                    // The prefix and the type byte must agree: an "os" file whose byte 0 is 0x01
                    // is rejected as CODE_TYPE_INCORRECT.
                    if(filehead[0].equals(OS_HEAD)) {
                        if (tempStr.equals(OS_COMMAND_FORMAT_3BYTES)) {
                            CodeType = OS_COMMAND_FORMAT_3BYTES;
                        } else if (tempStr.equals(OS_COMMAND_FORMAT_7BYTES)) {
                            CodeType = OS_COMMAND_FORMAT_7BYTES;
                        } else {
                            errorReportListener.ErrorReport(CODE_TYPE_INCORRECT, null);
                            FILE_CHECK_RESULT = FILE_ERROR_FILE_INCORRECT;
                            return;
                        }
                    }else if(filehead[0].equals(AP_HEAD)){
                        if (tempStr.equals(AP_COMMAND_FORMAT_3BYTES)) {
                            CodeType = AP_COMMAND_FORMAT_3BYTES;
                        } else if (tempStr.equals(AP_COMMAND_FORMAT_7BYTES)) {
                            CodeType = AP_COMMAND_FORMAT_7BYTES;
                        } else {
                            errorReportListener.ErrorReport(CODE_TYPE_INCORRECT, null);
                            FILE_CHECK_RESULT = FILE_ERROR_FILE_INCORRECT;
                            return;
                        }
                    }else {
                        errorReportListener.ErrorReport(CODE_TYPE_INCORRECT, null);

                    }
                }else{
                    errorReportListener.ErrorReport(DEVICE_FILE_INCORRECT, null);
                    FILE_CHECK_RESULT = FILE_ERROR_FILE_INCORRECT;
                    return;
                }

                Log.i(TAG, "code type: " + CodeType);
                // The declared length must equal the file length minus the 4-byte header: a
                // 4660-byte payload needs a 4664-byte file.
                if(filelength !=  file1.length() - 4){
                    errorReportListener.ErrorReport(CODE_SIZE_INCORRECT, null);
                    FILE_CHECK_RESULT = FILE_ERROR_FILE_INCORRECT;
                    return;
                }
                // Both counters restart at 1, and head starts at 4 so that the first packet begins
                // right after the header.
                counter_3Bytes = 1;
                counter_7Bytes = 1;
                // start head
                head = 4;
                udpateData = new byte[packetSize];
                progressCurrent = 0;
                // The maximum is the whole file length, because the 3-byte path reports head, a
                // byte offset, as its progress.
                progressMax = filedata1.length;
                procedureListener.onProgressInit(progressMax);
                FILE_CHECK_RESULT = FILE_ERROR_FILE_IS_VALID;

            }else if(OTAmode == FLOW_OTA_1 || OTAmode == FLOW_OTA_2){
                // OTA layout: bytes 0–3 customer version, 4–7 product version, 8–11 and 12–15 the
                // firmware range, 16–19 the block count. A table of 8-byte entries starts at 22,
                // then comes the 8-byte HEAD_END, then the data.
                if(filehead[0].toLowerCase().equals(OTA_HEAD)){
                    // The file needs at least 20 bytes so that the block count at 16–19 exists.
                    if(filedata1.length < 20){
                        errorReportListener.ErrorReport(NO_HEADER, null);
                        FILE_CHECK_RESULT = FILE_ERROR_NO_HEADER;
                        return;
                    }
                    // Big-endian block count: bytes 00 00 00 02 give "00000002", which is 2
                    // blocks.
                    byte[] blockSizeArray = new byte[] {filedata1[16],filedata1[17],filedata1[18],filedata1[19]};
                    String blockSizeStr = String.format("%02x", blockSizeArray[0]) + String.format("%02x", blockSizeArray[1]) + String.format("%02x", blockSizeArray[2]) + String.format("%02x", blockSizeArray[3]);
                    blockSize = Long.parseLong(blockSizeStr, 16);
                    Log.i(TAG, "blockSize " + blockSize);
                    // Offset of the first table entry. Entry i starts at 22 + 8i: bytes 0–2 are
                    // the start address and bytes 3–5 the end address; bytes 6–7 and file bytes
                    // 20–21 are never read.
                    int address = 22;

                    // For 2 blocks, HEAD_END occupies bytes 36–43 (8·2+20) and block data starts
                    // at byte 44 (8·2+28).
                    int startHeadInt = (int) blockSize * 8 + 28;
                    int endHeadInt = (int) blockSize * 8 + 20;
                    // HEAD_END and the data start must lie inside the file. The endHeadInt > 0
                    // test rejects an int cast that wrapped negative.
                    if((blockSize * 8 + 28 <= filedata1.length)&&(endHeadInt>0)&&(endHeadInt<filedata1.length)){
                        byte[] head_end_array = new byte[8];
                        head_end_array[0] = filedata1[endHeadInt];
                        head_end_array[1] = filedata1[endHeadInt+1];
                        head_end_array[2] = filedata1[endHeadInt+2];
                        head_end_array[3] = filedata1[endHeadInt+3];
                        head_end_array[4] = filedata1[endHeadInt+4];
                        head_end_array[5] = filedata1[endHeadInt+5];
                        head_end_array[6] = filedata1[endHeadInt+6];
                        head_end_array[7] = filedata1[endHeadInt+7];
                        if(Arrays.equals(head_end_array, HEAD_END)){
                            startAddress = new ArrayList<byte[]>();
                            startHead = new int[(int)blockSize];
                            Log.i(TAG, "startHead = new int[" + blockSize + "]");
                            updateCount = new int[(int)blockSize];
                            for(int i = 0; i< blockSize; i++){
                                startAddress.add(new byte[]{filedata1[address], filedata1[address+1], filedata1[address+2]});
                                Log.i(TAG, "translate[a]: " + String.format("%02x", filedata1[address+3]) + String.format("%02x", filedata1[address+4]) + String.format("%02x", filedata1[address+5]));
                                Log.i(TAG, "translate[b]: " + String.format("%02x", filedata1[address]) + String.format("%02x", filedata1[address+1]) + String.format("%02x", filedata1[address+2]));
                                // Packets per block = (end − start + 1) / packetSize. Start
                                // 0x000000 and end 0x0000FF give 256/16 = 16 packets, or 2 at 128
                                // bytes; integer division drops a partial tail.
                                updateCount[i] = ((Integer.parseInt(String.format("%02x", filedata1[address+3]) + String.format("%02x", filedata1[address+4]) + String.format("%02x", filedata1[address+5]), 16 ) - Integer.parseInt(String.format("%02x", filedata1[address]) + String.format("%02x", filedata1[address+1]) + String.format("%02x", filedata1[address+2]), 16) + 1)/ packetSize);
                                // Block addresses are offsets into the data section: start
                                // 0x000100 with 2 blocks gives 256 + 44 = byte 300 of the file.
                                startHead[i] = Integer.parseInt(String.format("%02x", filedata1[address]) + String.format("%02x", filedata1[address+1]) + String.format("%02x", filedata1[address+2]), 16)+ startHeadInt ;
                                Log.i(TAG, "startAddress " + OtaPackets.bytesToHex(new byte[]{filedata1[address], filedata1[address+1], filedata1[address+2]}) + " startHead " + startHead[i] + " updateCount " + updateCount[i]);
                                // Long arithmetic keeps the bound check from overflowing. A
                                // negative count, or a block running past the end of the file,
                                // rejects the whole file.
                                if(updateCount[i] < 0 || (long) startHead[i] + (long) updateCount[i] * packetSize > filedata1.length){
                                    errorReportListener.ErrorReport(CODE_SIZE_INCORRECT, null);
                                    FILE_CHECK_RESULT = FILE_ERROR_FILE_INCORRECT;
                                    return;
                                }

                                // Moves to the next 8-byte table entry.
                                address += 8;
                            }
                            int totalUpdateCount = 0;
                            for (int e : updateCount)
                            {
                                totalUpdateCount += e;

                            }

                            currentBlock = 0;

                            udpateData = new byte[packetSize];
                            progressCurrent = 0;
                            // The maximum counts every data packet, two replies per block (start
                            // and end), and four more steps. Two blocks of 16 packets give 32 + 4
                            // + 4 = 40.
                            progressMax = totalUpdateCount + (int)(2 * blockSize) + 4;
                            procedureListener.onProgressInit(progressMax);
                            FILE_CHECK_RESULT = FILE_ERROR_FILE_IS_VALID;
                        }else{
                            // The HEAD_END bytes differ, so the table or the block count is wrong
                            // for this file.
                            errorReportListener.ErrorReport(NO_HEADER, null);
                            FILE_CHECK_RESULT = FILE_ERROR_NO_HEADER;
                        }
                    }else{
                        errorReportListener.ErrorReport(NO_HEADER,null);
                        FILE_CHECK_RESULT = FILE_ERROR_NO_HEADER;
                    }
                }else{
                    errorReportListener.ErrorReport(DEVICE_FILE_INCORRECT,null);
                    FILE_CHECK_RESULT = FILE_ERROR_FILE_INCORRECT;
                }
            }
        }
    }

    /**
     * To check if device support OTA command.
     * @param OTAservice Update code service.
     */
    private void checkOTAcmd(final BluetoothGattService OTAservice) {
        // Shadows the cmdChar field: the indication is set up on this lookup, while the requests
        // are later written through the field.
        final  BluetoothGattCharacteristic cmdChar = OTAservice.getCharacteristic(UUID_OTA_CMD);
        if(cmdChar != null){
                if(cmdChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION)!= null) {
                    // Written before the asynchronous read. When checkOTAstatus called this after
                    // a status read, it writes FLOW_OTA_2 right after this method returns.
                    OTAmode = FLOW_OTA_1;
                    bleService.getBleManager().readDescriptor(cmdChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                        @Override
                        public void callBack(BluetoothGattDescriptor descriptor, int status) {
                            Log.i(TAG,"checkOTAcmd enable indication status: "+status);
                            if(status == BluetoothGatt.GATT_SUCCESS){
                                // A matching descriptor enables indications on a new thread; any
                                // other value sends the device to the 3-byte check.
                                if(Arrays.equals(descriptor.getValue(),OTA_CMD)){
                                    String descriptorHex = "";
                                    for (int j = 0; j < descriptor.getValue().length; j++){
                                        descriptorHex += Integer.toHexString(descriptor.getValue()[j]).toUpperCase() + " ";
                                    }
                                    Log.i(TAG, "OTA CMD Descriptor: " + descriptorHex);
                                    // Clears the indicate-complete flag before requesting the
                                    // indication.
                                    bleService.getBleManager().resetIndicateEnableCompleteFlag();
                                    checkOTAcmdThread = new Thread(new Runnable(){
                                        @Override
                                        public void run() {
                                            // The indication callback runs no status checks of its
                                            // own. With no error-status characteristic it goes on
                                            // with the same flow-1/flow-2 continuation as
                                            // checkErrorStatus; otherwise checkErrorStatus enables
                                            // that characteristic first.
                                            boolean status = bleService.getBleManager().indicateCharacteristic(cmdChar, new CallBack() {
                                                @Override
                                                public void callBack(BluetoothGattDescriptor descriptor, int status) {
                                                    BluetoothGattCharacteristic errorStatusChar = OTAservice.getCharacteristic(UUID_DATA_ERROR_STATUS);
                                                    Log.i(TAG, "errorStatusChar==null: " + (errorStatusChar==null));
                                                    if(errorStatusChar==null){
                                                        proStatus = procedureStatus.Normal;
                                                        if(transferringDirectionListener != null) {
                                                            transferringDirectionListener.PacketTransferring(TRANSFERRING_DIRECTION_MASTER_TO_SLAVE);
                                                        }
                                                        transmittingStatus = -1;
                                                        if (!hasStatus) {
                                                            Log.i(TAG, "(checkOTAcmd)Flow type: OTA_FLOW1");

                                                            if (notificationListener != null){
                                                                notificationListener.ModifyTitle(notification_title);
                                                            }
                                                            printFlow1ProcedureResult();
                                                            if (!pFSsetted) {
                                                                initialProcedureTagFlow1();
                                                                pFSsetted = true;
                                                            }


                                                        } else {
                                                            Log.i(TAG, "Flow type: OTA_FLOW2");
                                                            if (Arrays.equals(OTAstatus, STATUS_1)) {
                                                                if (notificationListener != null){
                                                                    notificationListener.ModifyTitle(notification_title+ " - Lib");
                                                                }

                                                            } else if (Arrays.equals(OTAstatus, STATUS_2)) {
                                                                if (notificationListener != null){
                                                                    notificationListener.ModifyTitle(notification_title+ " - App");
                                                                }
                                                            }
                                                            // Log Point Initialize
                                                            if (!pFSsetted) {
                                                                initialProcedureTagFlow2();
                                                                pFSsetted = true;
                                                            }
                                                            // Log Point Setting
                                                            if (Arrays.equals(OTAstatus, STATUS_1)) {
                                                                CHKPT3_F2_SECOND_CONNECTED = true;
                                                                taggingPoints(procedureFlowString.get(2));
                                                            } else if (Arrays.equals(OTAstatus, STATUS_2)) {
                                                                CHKPT11_F2_THIRD_CONNECTED = true;
                                                                taggingPoints(procedureFlowString.get(10));
                                                            } else {
                                                                if (CHKPT12_F2_APP_END_BIN) {
                                                                    CHKPT14_F2_FOURTH_CONNECTED = true;
                                                                    taggingPoints(procedureFlowString.get(13));
                                                                }
                                                            }
                                                            printFlow2ProcedureResult();
                                                        }
                                                        // The command path is ready, so autoUpdate decides
                                                        // between waiting for StartUpdate and sending the
                                                        // first request.
                                                        autoUpdate();
                                                    }else{
                                                        checkErrorStatus(OTAservice);
                                                    }
                                                }
                                            });
                                            Log.i(TAG, "indicateCharacteristic result: " + status);
                                        }
                                    });
                                    checkOTAcmdThread.start();

                                }else {
                                    check3byteUUID();
                                }
                            }else{
                                // A failed descriptor read retries the whole command check.
                                checkOTAcmd(OTAservice);
                            }
                        }
                    });
                }else{
                    Log.i(TAG, "descriptor \"OTA_CMD\" not found!!");
                    errorReportListener.ErrorReport(DESCRIPTOR_OTA_CMD_NOT_EXIST, null);

                }

            // Reported right after the read is issued, before its callback arrives.
            if (transferringDirectionListener != null) {
                transferringDirectionListener.PacketTransferring(TRANSFERRING_DIRECTION_SLAVE_TO_MASTER);
            }
        }else{
            // No command characteristic means the OTA service can't drive the update, so the
            // 3-byte service is tried.
            check3byteUUID();
        }
    }

    /**
     * Check if device support OTA data.
     * @param OTAservice Update code service.
     */
    private void checkOTAdata(final BluetoothGattService OTAservice) {
        // First link of the OTA chain: data, then status, then command, then optional error
        // status, then autoUpdate. A missing characteristic or a wrong descriptor value falls back
        // to check3byteUUID.
        final BluetoothGattCharacteristic dataChar = OTAservice.getCharacteristic(UUID_OTA_DATA);
        if(dataChar != null){
            // The characteristic exists but has no user description: this reports an error and
            // ends the chain.
            if(dataChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION)!= null){
                bleService.getBleManager().readDescriptor(dataChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                    @Override
                    public void callBack(BluetoothGattDescriptor descriptor, int status) {
                        if(status == BluetoothGatt.GATT_SUCCESS) {
                            String descriptorHex = "";
                            for (int j = 0; j < descriptor.getValue().length; j++){
                                descriptorHex += Integer.toHexString(descriptor.getValue()[j]).toUpperCase() + " ";
                            }
                            Log.i(TAG, "OTA DATA Descriptor: " + descriptorHex);
                            // Only an exact descriptor match continues to the status check.
                            if(Arrays.equals(descriptor.getValue(),OTA_DATA)){
                                checkOTAstatus(OTAservice);
                            }else{
                                check3byteUUID();
                            }
                        }else{
                            // A failed read retries this same step.
                            checkOTAdata(OTAservice);
                        }
                    }
                });
            }else {
                Log.i(TAG, "descriptor \"OTA_DATA\" not found!!");
                errorReportListener.ErrorReport(DESCRIPTOR_OTA_DATA_NOT_EXIST, null);

            }
            if (transferringDirectionListener != null) {
                transferringDirectionListener.PacketTransferring(TRANSFERRING_DIRECTION_SLAVE_TO_MASTER);
            }
        }else {
            check3byteUUID();
        }

    }

    /**
     * Check the status of OTA.
     * @param OTAservice Update code service.
     */
    private void checkOTAstatus(final BluetoothGattService OTAservice){
        // The status characteristic is optional: without it the device is treated as flow 1.
        final BluetoothGattCharacteristic statusChar = OTAservice.getCharacteristic(UUID_OTA_STATUS);
        Log.i(TAG, "Status exist: " + (statusChar != null));
        if(statusChar != null){
            bleService.getBleManager().readDescriptor(statusChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
                @Override
                public void callBack(BluetoothGattDescriptor descriptor, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // A matching descriptor leads to reading the status value. Any other
                        // descriptor keeps flow 1 and moves on to the command check.
                        if (Arrays.equals(descriptor.getValue(), OTA_STATUS)) {
                            bleService.getBleManager().readCharacteristic(statusChar, new CCallBack() {
                                @Override
                                public void callBack(BluetoothGattCharacteristic characteristic, int status) {
                                    if(status == BluetoothGatt.GATT_SUCCESS){
                                        // Set before checkOTAcmd so that its later callbacks take
                                        // the flow-2 branches.
                                        hasStatus = true;
                                        // Called before OTAmode and OTAstatus are assigned, so its
                                        // synchronous part briefly sets FLOW_OTA_1 and sees the
                                        // previous status. The lines below then overwrite both.
                                        checkOTAcmd(OTAservice);
                                        OTAmode = FLOW_OTA_2;
                                        OTAstatus = characteristic.getValue();
                                        // A value outside the three known statuses leaves
                                        // OTAFLOW2status at its previous value.
                                        if (Arrays.equals(OTAstatus, STATUS_0)){
                                            OTAFLOW2status = 0;
                                        } else if (Arrays.equals(OTAstatus, STATUS_1)){
                                            OTAFLOW2status = 1;
                                        } else if (Arrays.equals(OTAstatus, STATUS_2)){
                                            OTAFLOW2status = 2;
                                        }

                                        Log.i(TAG, "Get Status from device: " + String.format("%02x", OTAstatus[0]) + String.format(" %02x", OTAstatus[1]));

                                    }else {
                                        checkOTAstatus(OTAservice);
                                    }
                                }
                            });
                        } else {
                            Log.i(TAG,"Service contain status but is not OTA_STATUS");
                            OTAmode = FLOW_OTA_1;
                            checkOTAcmd(OTAservice);
                        }
                    } else {
                        // A failed descriptor read repeats the status check.
                        checkOTAstatus(OTAservice);
                    }
                }
            });
            if (transferringDirectionListener != null) {
                transferringDirectionListener.PacketTransferring(TRANSFERRING_DIRECTION_SLAVE_TO_MASTER);
            }
        } else {
            // No status characteristic: flow 1.
            OTAmode = FLOW_OTA_1;
            checkOTAcmd(OTAservice);
        }
    }

    /**
     * Initialize Flow 1 procedure points.
     */
    private void initialFlow1CheckPoints(){
        // Called after the confirming firmware check, so the next procedure logs checkpoints from
        // step 1 again. procedureFlowString keeps its names.
        CHKPT1_F1_FISRT_CONNECTED = false;
        CHKPT2_F1_FIRST_DISCONNECT = false;
        CHKPT3_F1_SECOND_CONNECTED = false;
        CHKPT4_F1_START_BUTTON = false;
        CHKPT5_F1_CUSTOMER_OK = false;
        CHKPT6_F1_PRODUCT_OK = false;
        CHKPT7_F1_FIRMWARE_OK = false;
        CHKPT8_F1_LETS_START = false;
        CHKPT9_F1_END_BIN = false;
        CHKPT10_F1_SECOND_DISCONNECT = false;
        CHKPT11_F1_THIRD_CONNECTED = false;
        procedureFlowStartNum = 1;
        procedureFlow.clear();
    }

    /**
     * Initialize Flow 2 procedure points.
     */
    private void initialFlow2CheckPoints(){
        // Flow-2 counterpart of initialFlow1CheckPoints, run after the confirming firmware check
        // of a two-file update.
        CHKPT1_F2_FISRT_CONNECTED = false;
        CHKPT2_F2_FIRST_DISCONNECT = false;
        CHKPT3_F2_SECOND_CONNECTED = false;
        CHKPT4_F2_START_BUTTON = false;
        CHKPT5_F2_CUSTOMER_OK = false;
        CHKPT6_F2_PRODUCT_OK = false;
        CHKPT7_F2_FIRMWARE_OK = false;
        CHKPT8_F2_LETS_START = false;
        CHKPT9_F2_LIB_END_BIN = false;
        CHKPT10_F2_SECOND_DISCONNECT = false;
        CHKPT11_F2_THIRD_CONNECTED = false;
        CHKPT12_F2_APP_END_BIN = false;
        CHKPT13_F2_THIRD_DISCONNECT = false;
        CHKPT14_F2_FOURTH_CONNECTED = false;
        procedureFlowStartNum = 1;
        procedureFlow.clear();
    }

    /**
     * Initialize defined procedure points, type of Flow 1.
     */
    private void initialProcedureTagFlow1(){
        // Appended after the constructor's first name, so get(6) is "CHKPT7_FIRMWARE_OK".
        // pFSsetted keeps these from being appended twice.
        procedureFlowString.add("CHKPT2_FIRST_DISCONNECT");
        procedureFlowString.add("CHKPT3_SECOND_CONNECTED");
        procedureFlowString.add("CHKPT4_START_BUTTON");
        procedureFlowString.add("CHKPT5_CUSTOMER_OK");
        procedureFlowString.add("CHKPT6_PRODUCT_OK");
        procedureFlowString.add("CHKPT7_FIRMWARE_OK");
        procedureFlowString.add("CHKPT8_LETS_START");
        procedureFlowString.add("CHKPT9_END_BIN");
        procedureFlowString.add("CHKPT10_SECOND_DISCONNECT");
        procedureFlowString.add("CHKPT11_THIRD_CONNECTED");
    }

    /**
     * Initialize defined procedure points, type of Flow 2.
     */
    private void initialProcedureTagFlow2(){
        // Thirteen more names than the seeded one, up to index 13, which the flow-2
        // fourth-connection tag reads.
        procedureFlowString.add("CHKPT2_FIRST_DISCONNECT");
        procedureFlowString.add("CHKPT3_SECOND_CONNECTED");
        procedureFlowString.add("CHKPT4_START_BUTTON");
        procedureFlowString.add("CHKPT5_CUSTOMER_OK");
        procedureFlowString.add("CHKPT6_PRODUCT_OK");
        procedureFlowString.add("CHKPT7_FIRMWARE_OK");
        procedureFlowString.add("CHKPT8_LETS_START");
        procedureFlowString.add("CHKPT9_LIB_END_BIN");
        procedureFlowString.add("CHKPT10_SECOND_DISCONNECT");
        procedureFlowString.add("CHKPT11_THIRD_CONNECTED");
        procedureFlowString.add("CHKPT12_APP_END_BIN");
        procedureFlowString.add("CHKPT13_THIRD_DISCONNECT");
        procedureFlowString.add("CHKPT14_FOURTH_CONNECTED");
    }

    private void initializeBluetoothAdapter() {
        // Codes 2 and 1 are only logged and leave bluetoothAdapter null; any other status fetches
        // the adapter.
        int bleStatus = BleUtils.getBleStatus(activity.getBaseContext());
        switch(bleStatus) {
            case 2:
                Log.i(TAG,dialog_error_no_ble);
                break;
            case 1:
                Log.i(TAG,dialog_error_no_bluetooth);
                break;
            default:
                bluetoothAdapter = BleUtils.getBluetoothAdapter(activity.getBaseContext());
                break;
        }
    }

    private void initializeListeners(){
        // No-op defaults, so every listener call works before the caller installs its own
        // listeners.
        otaMainScanListener = new OTAMainScanListener(){
            @Override
            public void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord, String deviceName) {

            }
        };
        errorReportListener = new ErrorReportListener() {
            @Override
            public void ErrorReport(int id, String msg) {

            }
        };
        bleServiceListener = new BleServiceListener() {
            @Override
            public void onConnected() {

            }
            @Override
            public void onDataAvailable(String serviceUuid, final String charUuid, String hexText, byte[] value) {
                // Do nothing.
            }
            @Override
            public void onDisconnected() {

            }
            @Override
            public void onServiceDiscovered() {

            }
        };
        serviceConnectionListener = new ServiceConnectionListener() {
            @Override
            public void onServiceConnected() {

            }

            @Override
            public void onServiceDisconnected() {

            }
        };
        transferringDirectionListener = new TransferringDirectionListener(){
            @Override
            public void PacketTransferring(int direction) {

            }
        };
        notificationListener = new NotificationListener(){
            @Override
            public void ModifyTitle(CharSequence text) {

            }

            @Override
            public void SetAndShow(CharSequence title, CharSequence text) {

            }

            @Override
            public void SetProgress(String groupframe) {

            }
        };
        procedureListener = new ProcedureListener(){
            @Override
            public void onProgressInit(int maxProgress) {
                // Do nothing.
            }
            @Override
            public void onProgressUpdate(double currentProgress, double maxProgress) {
                // Do nothing.
            }
            @Override
            public void onOTAModeChoosing() {
                // Do nothing.
            }
            @Override
            public void onProcedureFinished(boolean success) {
                // Do nothing.
            }

            @Override
            public void onAutoUpdateCheck(int mode, int flowStatus, boolean started, BluetoothGattService service) {
                // Do nothing.
            }

            @Override
            public void onProcedureEnd() {
                // Do nothing.
            }
        };
    }

    private void initializeScanner() {
        // The scanner exists only after this binding connects. The binding is kept so that
        // releaseScanner can undo it.
        Intent gattServiceIntent = new Intent(activity, BleScanCallback.class);
        scanCallbackServiceConnection = new ServiceConnection(){
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG,"onServiceConnected");
                // Scan results are forwarded to otaMainScanListener, which is read on each result,
                // so a later setOTAMainScanListener takes effect.
                bleScanCallback = ((BleScanCallback.LocalBinder) service).getService();
                BleScanCallback.BleServiceListener bleServiceListener = new BleScanCallback.BleServiceListener(){
                    @Override
                    public void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord, String deviceName){
                        if (otaMainScanListener != null){
                            otaMainScanListener.onLeScanListener(device, rssi, scanRecord, deviceName);
                        }
                    }
                };
                bleScanCallback.setServiceListener(bleServiceListener);
                // Built with whatever adapter initializeBluetoothAdapter left, and each scan runs
                // for SCAN_PERIOD milliseconds.
                scanner = new BleDevicesScanner(bluetoothAdapter,bleScanCallback);
                scanner.setScanPeriod(SCAN_PERIOD);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                bleScanCallback = null;
            }
        };
        activity.bindService(gattServiceIntent, scanCallbackServiceConnection, android.content.Context.BIND_AUTO_CREATE);
    }

    private void printFlow1ProcedureResult() {
        // Keys are consecutive from 1, because taggingPoints numbers them in order, so get(i+1)
        // walks the whole log.
        for(int i = 0; i < procedureFlow.size() ; i++ ){
            Log.i(TAG,"[" + String.valueOf(i+1) + "] " + procedureFlow.get(i+1));
        }
    }

    private void printFlow2ProcedureResult() {
        for(int i = 0; i < procedureFlow.size() ; i++ ){
            Log.i(TAG,"[" + String.valueOf(i+1) + "] " + procedureFlow.get(i+1));
        }
    }

    private byte[] read(File file1){
        Log.i(TAG, "File size: "+file1.length());
        // The buffer is sized from File.length() before the stream opens. A file that cannot be
        // read returns this buffer unfilled, or empty when the reported length is 0.
        byte[] filedata = new byte[(int) file1.length()];
        int totalBytesRead = 0;
        try {
            InputStream input = null;
            try {
                input = new BufferedInputStream(new FileInputStream(file1));
                // read may return fewer bytes than asked, so reading continues until the buffer is
                // full.
                while(totalBytesRead < filedata.length){
                    int bytesRemaining = filedata.length - totalBytesRead;
                    //input.read() returns -1, 0, or more :
                    int bytesRead = input.read(filedata, totalBytesRead, bytesRemaining);
                    if (bytesRead > 0){
                        totalBytesRead = totalBytesRead + bytesRead;
                    }
                }
                Log.i(TAG, "Num bytes read: " + totalBytesRead);
            }
            finally {
                Log.i(TAG, "Closing input stream.");
                if (input != null) {
                    input.close();
                }
            }
        }
        catch (FileNotFoundException ex) {
            Log.i(TAG, "File not found.");
        }
        catch (IOException ex) {
            Log.i(TAG, ex.toString());
        }
        // Returned in every case; exceptions are only logged.
        return filedata;
    }

    private void registerReceiver(){

        // Only the three ACL actions are registered here, so only those branches of mReceiver run.
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        final IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        final IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        activity.registerReceiver(mReceiver, filter);
        activity.registerReceiver(mReceiver, filter2);
        activity.registerReceiver(mReceiver, filter3);
    }

    private void releaseScanner() {
        activity.unbindService(scanCallbackServiceConnection);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.i(TAG,"Device found");
            }else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)){
                Log.i(TAG,"Device is about to disconnect");
            }else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){

                // The first ACL connection seen while the mode is unknown marks the paired-HID
                // case. onServiceConnected uses it to skip setting up the BLE link.
                if(CONNECTION_MODE==UNKNOWN_CONNECTION_MODE){
                    CONNECTION_MODE = OTA_Main.PAIRED_HID_CONNECTION_MODE;
                    Log.i(TAG,"The result of first checking connection mode: "+OTA_Main.CONNECTION_MODE);
                }
                pairedHIDModeConnected = true;
                Log.i(TAG,"Device is now connected. Device name: "+device.getName());

            }else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
                Log.i(TAG,"Bond state: " + String.valueOf(device.getBondState()));
                pairedHIDModeConnected = false;
                Log.i(TAG,"Device has disconnected");
            }else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i(TAG,"Done searching");
            }
        }
    };

    private void serviceDiscoveredProcess(){
        // Posted as a Runnable rather than started as a thread, so the check runs on
        // hAutoUpdateProcess's looper.
        transmittingStatus = 8;
        proStatus = procedureStatus.ServiceFound;
        if(transferringDirectionListener != null) {
            transferringDirectionListener.PacketTransferring(TRANSFERRING_DIRECTION_MASTER_TO_SLAVE);
        }
        tFlowCheckingThread = new Thread(new Runnable(){
            @Override
            public void run() {
                int waitTimes = 0;
                // Waits in 50 ms steps until onServiceConnected has set ServConnFlag, because the
                // loop below uses bleService.
                while (!ServConnFlag) {
                    try {
                        Log.i(TAG, "Wait for binding service... (" + waitTimes + ")");
                        Thread.sleep(50);
                        waitTimes++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Records which of the three services exist. Because the flags never reset, a
                // service seen in an earlier discovery still counts.
                for(int i = 0; i < bleService.getBleManager().getSupportedGattServices().size(); i++) {
                    if (bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(UUID_STANDARD_OTA)) {
                        Log.i(TAG, "Standard OTA service exist, UUID: " + bleService.getBleManager().getSupportedGattServices().get(i).getUuid());
                        STANDARD_OTA_EXIST = true;
                    }
                    if (bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(UUID_OTA)) {
                        Log.i(TAG, "OTA service exist, UUID: " + bleService.getBleManager().getSupportedGattServices().get(i).getUuid());
                        OTA_EXIST = true;
                    }
                    if (bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(UUID_3BYTE)) {
                        Log.i(TAG, "3Byte service exist, UUID: " + bleService.getBleManager().getSupportedGattServices().get(i).getUuid());
                        THREE_BYTE_EXIST = true;
                    }
                }

                // One OTA service must be chosen: both present reports BOTH_SERVICES_EXIST and
                // stops; neither leaves OTAService null.
                if(STANDARD_OTA_EXIST && !OTA_EXIST){
                    OTAService = bleService.getBleManager().getSupportedGattService(UUID_STANDARD_OTA);
                }else if(!STANDARD_OTA_EXIST && OTA_EXIST){
                    OTAService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
                }else if(STANDARD_OTA_EXIST && OTA_EXIST){
                    errorReportListener.ErrorReport(BOTH_SERVICES_EXIST,null);
                    return;
                }else{
                    OTAService = null;
                }
                BluetoothGattCharacteristic cmd = null;
                // With the 3-byte service present, its user-app characteristic is looked up for
                // the tie-break below.
                if(THREE_BYTE_EXIST){
                    OTA3ByteUUIDService = bleService.getBleManager().getSupportedGattService(UUID_3BYTE);
                    cmd = OTA3ByteUUIDService.getCharacteristic(UUID_3BYTE_USER_APP_OTA);
                }else {
                    OTA3ByteUUIDService = null;
                }

                // Undecided mode: an OTA service alone starts the descriptor chain; the 3-byte
                // service alone calls onOTAModeChoosing and check3byteUUID. When both exist, a
                // USER_APP_OTA value lets the user choose through ProcedureChoose; any other value
                // picks 3-byte.
                if (OTAmode == OTA_MODE_DoOTAUUID) {
                    Log.i(TAG, "STANDARD_OTA_EXIST: " + String.valueOf(STANDARD_OTA_EXIST) + ", OTA_EXIST: " + String.valueOf(OTA_EXIST) + ", THREE_BYTE_EXIST: " + String.valueOf(THREE_BYTE_EXIST));
                    if ((STANDARD_OTA_EXIST || OTA_EXIST) && !THREE_BYTE_EXIST) {
                        checkOTAdata(OTAService);
                    } else if (!STANDARD_OTA_EXIST && !OTA_EXIST && THREE_BYTE_EXIST) {
                        procedureListener.onOTAModeChoosing();
                        check3byteUUID();
                    } else if ((STANDARD_OTA_EXIST || OTA_EXIST) && THREE_BYTE_EXIST) {
                        bleService.getBleManager().readCharacteristic(cmd, new CCallBack() {
                            @Override
                            public void callBack(BluetoothGattCharacteristic characteristic, int status) {
                                if (Arrays.equals(characteristic.getValue(), USER_APP_OTA)) {
                                    procedureListener.onOTAModeChoosing();
                                } else {
                                    check3byteUUID();
                                }
                            }
                        });
                    }
                } else if (OTAmode == FLOW_OTA_1 || OTAmode == FLOW_OTA_2) {
                    // On reconnection the flow is already known, so the same chain repeats to
                    // reach autoUpdate again.
                    checkOTAdata(OTAService);
                } else if (OTAmode == FLOW_3BYTE) {
                    check3byteUUID();
                }

                // Called as soon as the checks have been started; it does not wait for their
                // asynchronous results.
                if(bleServiceListener!=null){
                    bleServiceListener.onServiceDiscovered();
                }
            }
        });
        hAutoUpdateProcess.post(tFlowCheckingThread);
    }

    private void taggingPoints(String taggingName){
        // Numbers start at procedureFlowStartNum, which the initialFlow methods reset to 1.
        procedureFlow.put(procedureFlowStartNum,taggingName);
        procedureFlowStartNum++;
    }

    /**
     * <p>Retrieving the transmitting status of including sending, receiving and error.
     */
    public String getTransmittingStatus(){
        // States without a case (Normal, FirstOTALoopCheck, NotificationDisable) return an empty
        // string.
        String s = "";
        switch (proStatus){
            case CusVerChk:
                s = "->Costumer version checking<-";
                break;
            case ProVerChk:
                s = "->Product version checking<-";
                break;
            case FirmVerChk:
                s = "->Firmware version checking<-";
                break;
            case OTALoop:
                s = "->OTA loop support checking<-";
                break;
            case HighSpdStructure:
                s = "->High speed structure checking<-";
                break;
            case PrepareStart:
                s = "->Prepare to starting<-";
                break;
            case DataTransferring:
                s = "->binary data transferring<-";
                break;
            case ProcedureFin:
                s = "->End of the bin file<-";
                break;
            case ProcedureEnd:
                s = "->Finish update<-";
                break;
            case ServiceDiscovering:
                s = "->Services discovering<-";
                break;
            case ServiceFound:
                s = "->Service found out, Initializing<-";
                break;
        }
        return s;
    }

    /**
     * BleManager's read and write callbacks are used only to report direction to the listener.
     */
    BleManager.WriteCharacteristicListener writeCharacteristicListener = new BleManager.WriteCharacteristicListener() {
        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
            if(transferringDirectionListener != null) {
                // Writes to the data characteristic count as data transfer only when error status
                // is active; other writes report slave-to-master.
                transferringDirectionListener.PacketTransferring(characteristic.getUuid().equals(UUID_OTA_DATA)&&hasErrorStatus?TRANSFERRING_DIRECTION_DATA_TRANSFERRING: TRANSFERRING_DIRECTION_SLAVE_TO_MASTER);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if(transferringDirectionListener != null) {
                transferringDirectionListener.PacketTransferring(TRANSFERRING_DIRECTION_MASTER_TO_SLAVE);
            }
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if(transferringDirectionListener != null) {
                transferringDirectionListener.PacketTransferring(TRANSFERRING_DIRECTION_MASTER_TO_SLAVE);
            }
        }
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if(transferringDirectionListener != null) {
                transferringDirectionListener.PacketTransferring(TRANSFERRING_DIRECTION_MASTER_TO_SLAVE);
            }
        }
    };

    /**
     * <p>Send the abort request to the OTA command characteristic.
     */
    private void vSendAbortAlert() {
        // Does nothing without an OTA service, so the 3-byte flow sends no abort.
        if(OTAService == null){
            return;
        }
        // The abort goes to the command characteristic as a write without response.
        BluetoothGattCharacteristic abortChar = OTAService.getCharacteristic(UUID_OTA_CMD);
        abortChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        abortChar.setValue(OtaPackets.abortRequest());
        bleService.getBleManager().writeCharacteristic(abortChar);
    }

    /**
     * <p>Choose which way of update code, "0" for the OTA service, "1" for the 3 bytes service.</p>
     * @param step The flow ID that a user intends to do update code.
     */
    public void ProcedureChoose(int step){
        // Answer to onOTAModeChoosing: 0 runs the OTA descriptor chain, 1 the 3-byte check, and
        // other values do nothing.
        if(step==OTA_MODE_DoOTAUUID){
            checkOTAdata(OTAService);
        }else if(step==OTA_MODE_Do3ByteUUID){
            check3byteUUID();
        }
    }

    /**
     * <p>First step of update code.
     * <p>The file that should be import must be first to be checked by "{@link #checkFile}".
     * <p>If the procedure can be process, or in another situation, the update progress cannot be continued, the callback is caught by {@link ProcedureListener} and {@link ErrorReportListener}.
     */
    public void StartUpdate(){
        // Reports the missing file but does not return. The next condition separately requires the
        // file data, so nothing starts.
        if (file == null || (file2 == null && OTAmode == FLOW_OTA_2)) {
            errorReportListener.ErrorReport(FILE_HAS_NOT_CHOSE,null);
        }
        // Flow 1 and the 3-byte flow need the first file; flow 2 needs both. With OTAmode still
        // undecided, no branch matches and nothing is sent.
        if(file != null && filedata !=null && (OTAmode == FLOW_OTA_1 || OTAmode == FLOW_3BYTE)
                ||(OTAmode == FLOW_OTA_2 && file2 != null && filedata2 !=null && file != null && filedata != null)) {
            if(OTAmode == FLOW_3BYTE){
                Log.i(TAG, "Device is 3bytes or 7bytes");
                // Same start sequence as the 3-byte branch of autoUpdate.
                Uuid uuid = new UuidManager(activity).get();
                BluetoothGattService threeByteService = null;
                threeByteService = bleService.getBleManager().getSupportedGattService(uuid.getUUID_UPDATE_CODE_SERVICE());

                BluetoothGattCharacteristic writeChar = threeByteService.getCharacteristic(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());
                writeCodeChar = writeChar;
                // A 3-byte code type sends a plain start. A 7-byte code type sends header byte 0,
                // bytes 1–2 and byte 3.
                if(CodeType.equals(OS_COMMAND_FORMAT_3BYTES) || CodeType.equals(AP_COMMAND_FORMAT_3BYTES)){
                    writeChar.setValue(OtaPackets.threeByteStartRequest());
                }else if(CodeType.equals(OS_COMMAND_FORMAT_7BYTES)||CodeType.equals(AP_COMMAND_FORMAT_7BYTES)){
                    writeChar.setValue(OtaPackets.sevenByteStartRequest(filedata[0], new byte[]{filedata[1],filedata[2]},filedata[3]));
                }

                writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                BluetoothGattCharacteristic respChar = threeByteService.getCharacteristic(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC());
                // The start request is written only in the notify-enable callback, so the response
                // characteristic can already deliver the device's reply.
                bleService.getBleManager().notifyCharacteristic(respChar, true, new CallBack() {
                    @Override
                    public void callBack(BluetoothGattDescriptor descriptor, int status) {
                        proStatus = procedureStatus.DataTransferring;
                        bleService.getBleManager().writeCharacteristic(writeCodeChar);
                    }
                });
            } else if (OTAmode == FLOW_OTA_1 || OTAmode == FLOW_OTA_2) {
                // Prepares the customer version request, which the flow-2 reset branch below
                // replaces.
                cmdChar = OTAService.getCharacteristic(UUID_OTA_CMD);
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                cmdChar.setValue(OtaPackets.customerVersionRequest());
                // In flow 2, status STATUS_0 or a pending SentZNZZOnFLOW2 sends the
                // reset-connection-interval request first. closeGattConnectionFlag makes the
                // disconnection that follows close the GATT.
                if(OTAmode == FLOW_OTA_2 && (Arrays.equals(OTAstatus, STATUS_0) || SentZNZZOnFLOW2)) {
                    closeGattConnectionFlag = true;
                    cmdChar.setValue(OtaPackets.resetConnectionIntervalRequest());
                    bleService.getBleManager().writeCharacteristic(cmdChar);
                    SentZNZZOnFLOW2 = false;
                }else {
                    // Otherwise the version checks start right away, and currentAddress is
                    // allocated fresh for the data phase.
                    transmittingStatus = 0;
                    // also check customer version when program starts.
                    proStatus = procedureStatus.CusVerChk;
                    bleService.getBleManager().writeCharacteristic(cmdChar);
                    currentAddress = new byte[3];
                }
            }
            // Set only after a start path ran, so autoUpdate resumes after later reconnections.
            StartButtonClicked = true;
        }
    }

    /**
     * <p>Send the abort request if the device is connected.
     */
    public void StopUpdateProcedure(){
        // The abort is sent only while BleManager reports a connected link.
        if(bleService != null && bleService.getBleManager().getState() == BluetoothProfile.STATE_CONNECTED){
            vSendAbortAlert();
        }
    }

    private Handler superHandler = new Handler();
    /**
     * Used as a Runnable posted to superHandler. onDestroyed stops a delayed post from writing
     * after teardown.
     */
    private Thread tRequestOTALoop = new Thread(new Runnable(){
        @Override
        public void run() {
            if (!onDestroyed){
                cmdChar = OTAService.getCharacteristic(UUID_OTA_CMD);
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                cmdChar.setValue(OtaPackets.otaLoopRequest());
                bleService.getBleManager().writeCharacteristic(cmdChar);
            }

        }
    });

    /**
     * Posted when the device rejects the loop request with UNDEFINED_OP_CODE. The device's reply
     * then tags the first flow-1 disconnection and drops the link.
     */
    private Thread tResetConnInterval = new Thread(new Runnable(){
        @Override
        public void run() {
            if (!onDestroyed){
                cmdChar = OTAService.getCharacteristic(UUID_OTA_CMD);
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                cmdChar.setValue(OtaPackets.resetConnectionIntervalRequest());
                bleService.getBleManager().writeCharacteristic(cmdChar);
            }
        }
    });

    /**
     * <p>Auto update function, this method is used during the procedure update.
     */
    public void autoUpdate(){
        Log.i(TAG,"Enter autoUpdate()");
        // Reported to onAutoUpdateCheck. The 3-byte branch replaces it with its own service when
        // it starts.
        BluetoothGattService OTAservice = OTAService;
        int flowStatus = 0;
        Log.i(TAG,"OTAmode: " + OTAmode);
        // Called after the characteristic checks on every connection. It decides from the flow,
        // the stored status, the preferences and StartButtonClicked what, if anything, to send. It
        // always ends with onAutoUpdateCheck.
        if (OTAmode == FLOW_OTA_2) {
            Log.i(TAG,"OTAstatus: " + OtaPackets.bytesToHex(OTAstatus));
            // Status STATUS_0 after a finished update means the device restarted; its firmware
            // version is requested to confirm the result.
            if (Arrays.equals(OTAstatus, STATUS_0)){

                if(UpdateDone == 1){
                    byte[] requestRst= OtaPackets.firmwareVersionRequest();
                    BluetoothGattCharacteristic requestRstChar = OTAService.getCharacteristic(UUID_OTA_CMD);
                    requestRstChar.setValue(requestRst);
                    requestRstChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    bleService.getBleManager().writeCharacteristic(requestRstChar);
                    proStatus = procedureStatus.FirmVerChk;
                }

                // Still STATUS_0 after the user started means the device did not switch stage.
                if(UpdateDone == 0){
                    if(StartButtonClicked){
                        errorReportListener.ErrorReport(DEVICE_DOESNT_CHANGE_STATUS,null);
                    }
                }
            }


            // flowStatus reports the stage (1 or 2) to onAutoUpdateCheck and stays 0 for other
            // statuses.
            if (Arrays.equals(OTAstatus, STATUS_1)){
                flowStatus = 1;
            } else if (Arrays.equals(OTAstatus, STATUS_2)){
                flowStatus = 2;
            }

            Log.i(TAG,"StartButtonClicked: " + String.valueOf(StartButtonClicked));
            // Once started, the file for this stage is re-checked, which rebuilds the block
            // tables, and the customer version check restarts.
            if(StartButtonClicked){
                cmdChar = OTAService.getCharacteristic(UUID_OTA_CMD);

                Log.i(TAG,"OTAstatus: " + OtaPackets.bytesToHex(OTAstatus));
                if (Arrays.equals(OTAstatus, STATUS_2)) {
                    checkFile(file2,filedata2);
                }else if (Arrays.equals(OTAstatus, STATUS_1)) {
                    checkFile(file,filedata);
                }

                transmittingStatus = 0;
                proStatus = procedureStatus.CusVerChk;
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                cmdChar.setValue(OtaPackets.customerVersionRequest());
                if(bleService.getBleManager().writeCharacteristic(cmdChar)){
                    Log.i(TAG,"Write first command: successful");
                }else {
                    Log.i(TAG,"Write first command: failed");
                }


                currentAddress = new byte[3];
            } else {
                // Before the user starts, the reset-interval request is marked as pending for
                // StartUpdate. In STATUS_2 the device is also asked to return to the first file.
                Log.i(TAG,"Program will resend 0x0900 first");
                SentZNZZOnFLOW2 = true;
            Log.i(TAG,"(autoUpdate)unlock two chooseFileBtn");
                if (Arrays.equals(OTAstatus, STATUS_2)){
                    cmdChar = OTAService.getCharacteristic(UUID_OTA_CMD);
                    cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    cmdChar.setValue(OtaPackets.returnToFirstFileRequest());
                    if(bleService.getBleManager().writeCharacteristic(cmdChar)){
                        Log.i(TAG,"Write first command: successful");
                    }else {
                        Log.i(TAG,"Write first command: failed");
                    }
                }
            }

        } else if (OTAmode == FLOW_OTA_1) {
            sharedPref.getInt(first_disconnect_flag, 0);
            // Defaults to 1 when never written, so only newProcedure's 0 keeps a fresh run from
            // being treated as finished.
            long updatingResult = sharedPref.getInt(updating_result, 1);
            Log.i(TAG,"Setting modified: " + String.valueOf(updatingResult));
            // A finished single-file update is confirmed by asking for the firmware version.
            if(OneBinUpdateDone == 1||updatingResult==1){
                Log.i(TAG,"Update has Completed, show message.");
                byte[] requestRst= OtaPackets.firmwareVersionRequest();
                BluetoothGattCharacteristic requestRstChar = OTAService.getCharacteristic(UUID_OTA_CMD);
                requestRstChar.setValue(requestRst);
                requestRstChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                bleService.getBleManager().writeCharacteristic(requestRstChar);
                proStatus = procedureStatus.FirmVerChk;
            }

            SentZNZZOnFLOW1 = sharedPref.getInt(first_disconnect_flag, 0);
            Log.i(TAG,"SentZNZZOnFLOW1: " + SentZNZZOnFLOW1 + ", UpdatingAbortFlag: " + UpdatingAbortFlag);
            // On the first flow-1 connection the marker is stored before the request is scheduled,
            // so later connections skip this. The reply in FirstOTALoopCheck sets skipOTALoop.
            if((SentZNZZOnFLOW1 == 0) && !UpdatingAbortFlag){
                Log.i(TAG,"Initialize FLOW1 and send disconnect request after 1 sec.");

                editor.putInt(first_disconnect_flag, 1);
                editor.commit();
                proStatus = procedureStatus.FirstOTALoopCheck;
                superHandler.postDelayed(tRequestOTALoop, BLE_COMMAND_BREAK_DURATION);
            } else if (SentZNZZOnFLOW1 == 1){
                flowStatus = 1;
            }

            // After StartUpdate, every flow-1 connection clears the abort flag, re-checks the file
            // and restarts at the customer version.
            if(StartButtonClicked){
                Log.i(TAG,"checkFile");
                UpdatingAbortFlag = false;
                checkFile(file,filedata);
                cmdChar = OTAService.getCharacteristic(UUID_OTA_CMD);

                transmittingStatus = 0;
                proStatus = procedureStatus.CusVerChk;
                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                cmdChar.setValue(OtaPackets.customerVersionRequest());
                if(bleService.getBleManager().writeCharacteristic(cmdChar)){
                    Log.i(TAG,"Write first command: successful");
                }else {
                    Log.i(TAG,"Write first command: failed");
                }
                currentAddress = new byte[3];
            }
        } else if (OTAmode == FLOW_3BYTE) {
            // Runs only when StartButtonClicked is already set; the first 3-byte start comes from
            // StartUpdate itself.
            if(StartButtonClicked){
                Log.i(TAG, "Device is 3bytes or 7bytes");
                Uuid uuid = new UuidManager(activity).get();
                OTAservice = bleService.getBleManager().getSupportedGattService(uuid.getUUID_UPDATE_CODE_SERVICE());

                BluetoothGattCharacteristic writeChar = OTAservice.getCharacteristic(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());
                writeCodeChar = writeChar;
                if(CodeType.equals(OS_COMMAND_FORMAT_3BYTES) || CodeType.equals(AP_COMMAND_FORMAT_3BYTES)){
                    writeChar.setValue(OtaPackets.threeByteStartRequest());
                }else if(CodeType.equals(OS_COMMAND_FORMAT_7BYTES)||CodeType.equals(AP_COMMAND_FORMAT_7BYTES)){
                    writeChar.setValue(OtaPackets.sevenByteStartRequest(filedata[0], new byte[]{filedata[1],filedata[2]},filedata[3]));
                }

                writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                BluetoothGattCharacteristic respChar = OTAservice.getCharacteristic(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC());
                bleService.getBleManager().notifyCharacteristic(respChar, true, new CallBack() {
                    @Override
                    public void callBack(BluetoothGattDescriptor descriptor, int status) {
                        proStatus = procedureStatus.DataTransferring;
                        bleService.getBleManager().writeCharacteristic(writeCodeChar);
                    }
                });
            }
        }
        // Called on every path, including when nothing was sent, so the caller learns the mode,
        // stage and start state.
        procedureListener.onAutoUpdateCheck(OTAmode, flowStatus, StartButtonClicked, OTAservice);
    }

    /**
     * <p>Check whether the first request of the current flow has already been sent.
     */
    public boolean checkMessageExchanged(){
        // Modes other than the two OTA flows report true.
        boolean result = true;
        if(OTAmode == FLOW_OTA_1){
            result = (SentZNZZOnFLOW1!=0);
        }else if(OTAmode == FLOW_OTA_2){
            result = SentZNZZOnFLOW2;
        }
        return result;
    }

    /**
     * <p>After checking the update code flow, a update code would start via {@link #StartUpdate()}.
     * <p>Remember, the update code procedure cannot be continued if something abnormal appears.
     * <p>The method {@link #checkFile(File, byte[])} would check the imported file.
     */
    public void importFile(File file1,int flowForWhichFile){
        // 1 loads the first file and 2 the second; any other value is ignored. The check runs with
        // the current OTAmode and packetSize, and autoUpdate checks the file again on start.
        Log.i(TAG, "File_number: " + flowForWhichFile);
        if (flowForWhichFile == 1){
            file = file1;
            filedata = read(file);
            checkFile(file, filedata);
            file1Path = file.getAbsolutePath();
        } else if (flowForWhichFile == 2){
            file2 = file1;
            Log.i(TAG, "file2: " + file2.getAbsolutePath());
            filedata2 = read(file2);
            checkFile(file2, filedata2);
            file2Path = file2.getAbsolutePath();
        }
    }

    public void newProcedure(){
        // Clears the static and instance flags of the last run and writes 0 to all four stored
        // flags, so the next connection starts flow 1 from its first-disconnect step.
        UpdateDone = 0;
        OneBinUpdateDone = 0;
        ThreeByteUpdateDone = 0;
        OTAstatus = STATUS_0;
        OTAmode = OTA_MODE_DoOTAUUID;
        hasErrorStatus = false;
        FILE_CHECK_RESULT = FILE_ERROR_FILE_IS_VALID;
        SentZNZZOnFLOW2 = false;
        onDestroyed = false;
        closeGattConnectionFlag = false;
        transmittingStatus = -1;
        UpdatingAbortFlag = false;
        pFSsetted = false;
        StartButtonClicked = false;
        // Each key is committed on its own, so every write is saved before the next begins.
        editor.putInt(setting_modified, 0);
        editor.commit();
        editor.putInt(updating_result, 0);
        editor.commit();
        editor.putInt(first_disconnect_flag, 0);
        editor.commit();
        editor.putInt(check_ota_loop, 0);
        editor.commit();
    }

    public void bindBleService() {
        // The receiver is registered before binding, so service broadcasts are caught from the
        // first connection on.
        activity.registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
        final Intent intent = new Intent(activity, BleService.class);
        activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onConnected() {
        Log.i(TAG,"bleDevice connected");
        // Marks the stored settings as in use once a device connects; newProcedure writes 0.
        editor.putInt(setting_modified, 1);
        editor.commit();
        // Drops high-speed batches still queued from an earlier connection.
        sendAllData.removeCallbacksAndMessages(null);
        Log.i(TAG, "Stop scanner");
        scanner.stop();
        transmittingStatus = 7;
        proStatus = procedureStatus.ServiceDiscovering;
        transferringDirectionListener.PacketTransferring(TRANSFERRING_DIRECTION_SLAVE_TO_MASTER);
        // A first disconnection already logged means this is the second flow-1 connection; a
        // finished bin means the third.
        if(CHKPT2_F1_FIRST_DISCONNECT){
            CHKPT3_F1_SECOND_CONNECTED = true;
            taggingPoints(procedureFlowString.get(2));
        }else if(CHKPT9_F1_END_BIN){
            CHKPT11_F1_THIRD_CONNECTED = true;
            taggingPoints(procedureFlowString.get(10));
        }
        if(bleServiceListener != null){
            bleServiceListener.onConnected();
        }
    }

    @Override
    public void onDataAvailable(String serviceUuid, final String charUuid, String hexText, byte[] objPacketData) {
        Log.i(TAG, "onDataAvailable " + charUuid + " " + hexText);
        // In the second stage of the two-file flow autoUpdate checked the second file: versions and data come from it.
        final byte[] filedata = Arrays.equals(OTAstatus, STATUS_2) ? filedata2 : this.filedata;
        // Non-3-byte replies are routed by characteristic UUID string; the 3-byte path compares
        // whole replies.
        if(OTAmode != FLOW_3BYTE){
            if(charUuid.equals(UUID_OTA_CMD.toString())){
                // Command replies: byte 1 counts the bytes after byte 2, byte 2 names the request,
                // byte 3 is the status, and bytes 4 onward are the payload. An 8-byte reply must
                // carry 0x06 in byte 1.
                if(objPacketData == null || objPacketData.length < 4){
                    Log.i(TAG, "data.length: " + (objPacketData == null ? 0 : objPacketData.length));
                    errorReportListener.ErrorReport(INCORRECT_DATA_LENGTH,null);
                    return;
                }
                int packetLength;
                try {
                    packetLength = Integer.parseInt(String.format("%02x", objPacketData[1]), 16);
                } catch (NumberFormatException e) {
                    packetLength = -1;
                }
                if((objPacketData.length-2!=packetLength)||(packetLength==0)){
                    Log.i(TAG, "length: "+packetLength + ", data.length: "+objPacketData.length);
                    errorReportListener.ErrorReport(INCORRECT_DATA_LENGTH,null);
                    return;
                }
                // A rejected request is identified by byte 2: loop → clear the loop flag and reset
                // the interval; reset interval → report; high speed → fall back to the
                // normal-speed block start.
                if(objPacketData[3] == UNDEFINED_OP_CODE){
                    if(objPacketData[2] == OTALoopRespPreByte){
                        editor.putInt(check_ota_loop, 0);
                        editor.commit();
                        new Handler().post(tResetConnInterval);
                        return;
                    }else if (objPacketData[2] == OTAResetIntervalPreByte){
                        Log.i(TAG,"[4]btnChooseFile.setEnabled(true)");

                        errorReportListener.ErrorReport(IGNORE_RESET_CONNECTION_INTERVAL,null);
                        return;
                    } else {
                        if(objPacketData[2] == highSpeedRespPreByte){
                            highSpeedMode = false;
                            proStatus = procedureStatus.PrepareStart;
                            Log.i(TAG, "high Speed Structure not support.");
                            if(cmdChar.setValue(OtaPackets.blockStartRequest())){
                                Log.i(TAG, "Set next request successfully: " + OtaPackets.bytesToHex(cmdChar.getValue()));
                            }else{
                                Log.i(TAG,"Next request setting has failed.");
                            }
                            if(bleService.getBleManager().writeCharacteristic(cmdChar)){
                                Log.i(TAG,"Write characteristic successfully.");
                            }else {
                                Log.i(TAG,"characteristic-writing has failed.");
                            }
                            progressCurrent++;
                            procedureListener.onProgressUpdate(progressCurrent,progressMax);
                            return;
                        }else if(objPacketData[2] == Flow2ProcedureChange){
                            errorReportListener.ErrorReport(FLOW2_IGNORE_PROCEDURE_CHANGED,null);
                        } else{
                            errorReportListener.ErrorReport(ERROR_UNDEFINED_OPCODE,null);
                        }
                    }
                }else if(objPacketData[3] == TERMINATE_PROCEDURE_UNSUCCESSFULLY){
                    errorReportListener.ErrorReport(ERROR_TERMINATE_PROCEDURE_UNSUCCESSFULLY,null);
                }else if(objPacketData[3] == NO_VERSION_VALUE_FOUND){
                    errorReportListener.ErrorReport(ERROR_NO_VERSION_VALUE_FOUND,null);
                }else if(objPacketData[3] == PROCEDURE_NOT_COMPLETE){
                    errorReportListener.ErrorReport(ERROR_PROCEDURE_NOT_COMPLETE,null);
                }else if(objPacketData[3] == OTALoop_Support){
                    if(objPacketData[2] == OTALoopRespPreByte){
                        editor.putInt(updating_result, 0); // Unfinished
                        editor.commit();
                        editor.putInt(check_ota_loop, 1);
                        editor.commit();
                    }
                }else {
                    // Each following check compares bytes 0–3 with one known reply. A handler that
                    // doesn't return falls through to the remaining comparisons.
                    byte[] customerVersionCheckingCompleted = new byte[]{objPacketData[0], objPacketData[1], objPacketData[2], objPacketData[3]};
                    // In flow 2, this reply marks the first disconnection. The link is dropped 200
                    // ms later if still connected.
                    if(Arrays.equals(customerVersionCheckingCompleted,OtaPackets.procedureChangeReply())){
                        CHKPT2_F2_FIRST_DISCONNECT = true;
                        taggingPoints(procedureFlowString.get(1));
                        new CountDownTimer(200, 200) {

                            public void onTick(long millisUntilFinished) {
                                // not used
                            }

                            public void onFinish() {
                                if(bleService.getBleManager().getState() == BluetoothProfile.STATE_CONNECTED){
                                    bleService.getBleManager().disconnect();
                                }
                            }

                        }.start();

                    }

                    // Flow-1 counterpart: the first disconnection is tagged and the link dropped
                    // at once.
                    if(Arrays.equals(customerVersionCheckingCompleted,OtaPackets.connectionIntervalResetReply())){
                        CHKPT2_F1_FIRST_DISCONNECT = true;
                        taggingPoints(procedureFlowString.get(1));
                        bleService.getBleManager().disconnect();
                    }

                    // Device bytes 4–7 must equal file bytes 0–3. In flow 2's second stage the
                    // local filedata is the second file.
                    if(Arrays.equals(customerVersionCheckingCompleted,OtaPackets.customerVersionReply())){
                        if(proStatus == procedureStatus.CusVerChk){
                            if(objPacketData.length < 8){
                                errorReportListener.ErrorReport(INCORRECT_DATA_LENGTH,null);
                                return;
                            }
                            byte[] deviceCustomerVersion = new byte[]{objPacketData[4],objPacketData[5],objPacketData[6],objPacketData[7]};
                            byte[] UpdateFileCustomerVersion = new byte[]{filedata[0],filedata[1],filedata[2],filedata[3]};
                            if(Arrays.equals(deviceCustomerVersion, UpdateFileCustomerVersion)) {
                                transmittingStatus = 1;
                                proStatus = procedureStatus.ProVerChk;
                                Log.i(TAG, "Customer version matched.");
                                CHKPT5_F1_CUSTOMER_OK = true;
                                CHKPT5_F2_CUSTOMER_OK = true;
                                taggingPoints(procedureFlowString.get(4));
                                if(cmdChar.setValue(OtaPackets.productVersionRequest())) {
                                    Log.i(TAG, "Set next request: successful: " + OtaPackets.bytesToHex(cmdChar.getValue()));
                                }else{
                                    Log.i(TAG,"Next request setting has failed.");
                                }
                                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                // The product request is retried on a new thread every 50 ms:
                                // trytime passes 100 on the 102nd failed write. The loop also ends
                                // when the write succeeds, on teardown, or when proStatus returns
                                // to Normal.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int trytime = 0;
                                        do {
                                            if (bleService.getBleManager().writeCharacteristic(cmdChar) || onDestroyed) {
                                                break;
                                            }
                                            Log.i(TAG, "Characteristic-writing has failed.");
                                            if (trytime > 100) {
                                                break;
                                            }
                                            try {
                                                Thread.sleep(50);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            trytime++;
                                        } while (!(proStatus == procedureStatus.Normal));
                                    }
                                }).start();
                                progressCurrent++;
                                procedureListener.onProgressUpdate(progressCurrent, progressMax);
                            }else {
                                errorReportListener.ErrorReport(NOT_MATCH_CUSTOMER_VERSION,null);
                            }
                        }else{
                            String errMessage = String.valueOf(proStatus.status()) + "-" + String.valueOf(procedureStatus.CusVerChk.status());
                            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED,errMessage);
                            return;
                        }
                    }
                    byte[] ProductVersionCheckingCompleted = new byte[]{objPacketData[0], objPacketData[1], objPacketData[2], objPacketData[3]};
                    // Device bytes 4–7 must equal file bytes 4–7. The retry here sleeps on the
                    // callback thread, up to 101 sleeps of 50 ms.
                    if (Arrays.equals(ProductVersionCheckingCompleted, OtaPackets.productVersionReply())) {
                        if(proStatus == procedureStatus.ProVerChk) {
                            if(objPacketData.length < 8){
                                errorReportListener.ErrorReport(INCORRECT_DATA_LENGTH,null);
                                return;
                            }
                            byte[] deviceProductVersion = new byte[]{objPacketData[4], objPacketData[5], objPacketData[6], objPacketData[7]};
                            byte[] UpdateFileProductVersion = new byte[]{filedata[4], filedata[5], filedata[6], filedata[7]};
                            if (Arrays.equals(deviceProductVersion, UpdateFileProductVersion)) {
                                transmittingStatus = 2;
                                proStatus = procedureStatus.FirmVerChk;
                                Log.i(TAG, "Product version matched.");
                                CHKPT6_F1_PRODUCT_OK = true;
                                CHKPT6_F2_PRODUCT_OK = true;
                                taggingPoints(procedureFlowString.get(5));
                                if (cmdChar.setValue(OtaPackets.firmwareVersionRequest())) {
                                    Log.i(TAG, "Set next request successfully: " + OtaPackets.bytesToHex(cmdChar.getValue()));
                                }else{
                                    Log.i(TAG,"Next request setting has failed.");
                                }
                                int trytime = 0;
                                while (!bleService.getBleManager().writeCharacteristic(cmdChar) && !onDestroyed) {
                                    Log.i(TAG, "Characteristic-writing has failed.");
                                    if(trytime > 100){
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    trytime ++;
                                }
                                progressCurrent++;
                                procedureListener.onProgressUpdate(progressCurrent,progressMax);
                            } else {
                                errorReportListener.ErrorReport(NOT_MATCH_PRODUCT_VERSION,null);
                            }
                        }else{
                            String errMessage = String.valueOf(proStatus.status()) + "-" + String.valueOf(procedureStatus.ProVerChk.status());
                            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED,errMessage);
                            return;
                        }
                    }
                    byte[] FirmwareVersionCheckingCompleted = new byte[]{ objPacketData[0], objPacketData[1], objPacketData[2], objPacketData[3] };
                    // The device's firmware value must lie in the file's inclusive range: start
                    // 0x00000100 and end 0x000001FF accept 0x00000150.
                    if (Arrays.equals(FirmwareVersionCheckingCompleted, OtaPackets.firmwareVersionReply())) {
                        if(proStatus == procedureStatus.FirmVerChk) {
                            if(objPacketData.length < 8){
                                errorReportListener.ErrorReport(INCORRECT_DATA_LENGTH,null);
                                return;
                            }

                            // Start and end are built from file bytes 8–11 and 12–15, four
                            // big-endian bytes each, parsed as long so that a high first byte
                            // stays positive.
                            long UpdateFileFirmwareStart = Long.parseLong(String.format("%02x", filedata[8]) + String.format("%02x", filedata[9]) + String.format("%02x", filedata[10]) + String.format("%02x", filedata[11]), 16);
                            long UpdateFileFirmwareEnd = Long.parseLong(String.format("%02x", filedata[12]) + String.format("%02x", filedata[13]) + String.format("%02x", filedata[14]) + String.format("%02x", filedata[15]), 16);

                            long firmwareIndex = Long.parseLong(String.format("%02x", objPacketData[4]) + String.format("%02x", objPacketData[5]) + String.format("%02x", objPacketData[6]) + String.format("%02x", objPacketData[7]), 16);
                            Log.i(TAG, "The update file firmware start: " + String.format("%02x", filedata[8]) + " " + String.format("%02x", filedata[9]) + " " + String.format("%02x", filedata[10]) + " " +  String.format("%02x", filedata[11]) + ", value: " + UpdateFileFirmwareStart);
                            Log.i(TAG, "The update file firmware end: " + String.format("%02x", filedata[12]) + " " + String.format("%02x", filedata[13]) + " " + String.format("%02x", filedata[14]) + " " +  String.format("%02x", filedata[15]) + ", value: " + UpdateFileFirmwareEnd);
                            Log.i(TAG, "Device firmware version: " + String.format("%02x", objPacketData[4]) + " " + String.format("%02x", objPacketData[5]) + " " + String.format("%02x", objPacketData[6]) + " " +  String.format("%02x", objPacketData[7]) + ", value: " + firmwareIndex);
                            if(firmwareIndex >= UpdateFileFirmwareStart && firmwareIndex <= UpdateFileFirmwareEnd) {
                                // With an update already marked done, this check was the
                                // confirmation after restart: it reports success, resets that
                                // flow's checkpoints and ends.
                                if(UpdateDone == 1 ||OneBinUpdateDone == 1){
                                    procedureListener.onProcedureFinished(true);
                                    if(OneBinUpdateDone == 1){
                                        initialFlow1CheckPoints();
                                    }else if(UpdateDone == 1){
                                        initialFlow2CheckPoints();
                                    }
                                    return;
                                }
                                transmittingStatus = 3;
                                Log.i(TAG, "Firmware version matched.");
                                CHKPT7_F1_FIRMWARE_OK = true;
                                CHKPT7_F2_FIRMWARE_OK = true;
                                taggingPoints(procedureFlowString.get(6));
                                byte[] nextcmd;
                                // The next request depends on the loop result: loop supported →
                                // loop request, or high speed if the loop was already checked.
                                // Otherwise flow 1 goes straight to block start and flow 2 to high
                                // speed.
                                int OTALoopStatus = 1;
                                if (sharedPref.getInt(check_ota_loop, 0) == OTALoopStatus) {
                                    // OTA loop checked.
                                    if(!skipOTALoop){
                                        proStatus = procedureStatus.OTALoop;
                                        nextcmd = OtaPackets.otaLoopRequest();
                                    }else{
                                        proStatus = procedureStatus.HighSpdStructure;
                                        nextcmd = OtaPackets.highSpeedStructureRequest();
                                    }
                                }else {
                                    if (!hasStatus) {
                                        proStatus = procedureStatus.PrepareStart;
                                        nextcmd = OtaPackets.blockStartRequest();
                                    } else {
                                        proStatus = procedureStatus.HighSpdStructure;
                                        nextcmd = OtaPackets.highSpeedStructureRequest();
                                    }
                                }
                                if(cmdChar.setValue(nextcmd)) {
                                    Log.i(TAG, "Set next request successfully: " + OtaPackets.bytesToHex(cmdChar.getValue()));
                                }else{
                                    Log.i(TAG,"Next request setting has failed.");
                                }
                                // Same retry as the product step, with up to 202 write attempts.
                                int trytime = 0;
                                while (!bleService.getBleManager().writeCharacteristic(cmdChar) && !onDestroyed) {
                                    Log.i(TAG, "Characteristic-writing has failed.");
                                    if(trytime > 200){
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    trytime ++;
                                }
                                progressCurrent++;
                                procedureListener.onProgressUpdate(progressCurrent,progressMax);
                            } else {
                                // A mismatch during the confirmation check also clears the done
                                // flags and stores the update as unfinished.
                                errorReportListener.ErrorReport(NOT_MATCH_FIRMWARE_VERSION,null);
                                if(UpdateDone == 1 ||OneBinUpdateDone == 1){
                                    if(OneBinUpdateDone == 1){
                                        initialFlow1CheckPoints();
                                    }else if(UpdateDone == 1){
                                        initialFlow2CheckPoints();
                                    }
                                    editor.putInt(updating_result, 0); // Unfinished
                                    editor.commit();
                                    UpdateDone = 0;
                                    OneBinUpdateDone = 0;
                                    return;
                                }

                            }

                        }else{
                            String errMessage = String.valueOf(proStatus.status()) + "-" + String.valueOf(procedureStatus.FirmVerChk.status());
                            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED,errMessage);
                            return;
                        }
                    }
                    byte[] OTALoopCheckingCompleted = new byte[]{ objPacketData[0], objPacketData[1], objPacketData[2], objPacketData[3] };
                    // A loop reply during OTALoop advances to high speed. During FirstOTALoopCheck
                    // it marks the loop as checked and stops. In any other state it also resets
                    // the first-disconnect marker.
                    if (Arrays.equals(OTALoopCheckingCompleted, OtaPackets.otaLoopReply())) {
                        if(proStatus == procedureStatus.OTALoop) {
                            proStatus = procedureStatus.HighSpdStructure;
                            Log.i(TAG, "OTA loop.");
                            if(cmdChar.setValue(OtaPackets.highSpeedStructureRequest())) {
                                Log.i(TAG, "Set next request successfully: " + OtaPackets.bytesToHex(cmdChar.getValue()));
                            }else{
                                Log.i(TAG,"Next request setting has failed.");
                            }
                            if(bleService.getBleManager().writeCharacteristic(cmdChar)){
                                Log.i(TAG,"Write characteristic successfully.");
                            }else{
                                Log.i(TAG,"characteristic-writing has failed.");
                            }
                            progressCurrent++;
                            procedureListener.onProgressUpdate(progressCurrent,progressMax);
                        } else if (proStatus == procedureStatus.FirstOTALoopCheck){
                            skipOTALoop = true;
                            editor.putInt(check_ota_loop, 1);
                            editor.commit();
                            new Handler().post(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG,"[5]btnChooseFile.setEnabled(true)");
                                    errorReportListener.ErrorReport(ALREADY_CHECKED_OTA_LOOP,null);
                                }
                            }));
                            return;
                        } else {
                            editor.putInt(first_disconnect_flag, 0);
                            editor.commit();
                            String errMessage = String.valueOf(proStatus.status()) + "-" + String.valueOf(procedureStatus.OTALoop.status());
                            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED,errMessage);
                            return;
                        }
                    }
                    byte[] highSpeedStructureSupportCompleted = new byte[]{ objPacketData[0], objPacketData[1], objPacketData[2], objPacketData[3] };
                    // Acceptance switches to high-speed sending. The slow preference clears
                    // hasErrorStatus, so the error-status switch-off is skipped and the next
                    // request is the block start.
                    if (Arrays.equals(highSpeedStructureSupportCompleted, OtaPackets.highSpeedStructureReply())){
                        // Device supports the high speed mode.
                        if(proStatus == procedureStatus.HighSpdStructure) {
                            highSpeedMode = true;
                            Log.i(TAG, "hasErrorStatus: " + hasErrorStatus);
                            if(sharedPref.getInt(speed_mode, SPEED_MODE_FAST_UPDATE) == SPEED_MODE_SLOW_UPDATE){
                                hasErrorStatus = false;
                            }
                            if(hasErrorStatus) { // device supports the error status feature
                                proStatus = procedureStatus.NotificationDisable;
                                if(cmdChar.setValue(OtaPackets.errorStatusOffRequest())) {
                                    Log.i(TAG, "Set next request successfully: " + OtaPackets.bytesToHex(cmdChar.getValue()));
                                }else{
                                    Log.i(TAG,"Next request setting has failed.");
                                }
                                if(!bleService.getBleManager().writeCharacteristic(cmdChar)){
                                    Log.i(TAG,"characteristic-writing has failed.");
                                }else {
                                    Log.i(TAG,"Write characteristic successfully.");
                                }
                            }else{
                                proStatus = procedureStatus.PrepareStart;
                                if(cmdChar.setValue(OtaPackets.blockStartRequest())){
                                    Log.i(TAG, "Set next request successfully: " + OtaPackets.bytesToHex(cmdChar.getValue()));
                                }else{
                                    Log.i(TAG,"Next request setting has failed.");
                                }
                                if(!bleService.getBleManager().writeCharacteristic(cmdChar)){
                                    Log.i(TAG,"characteristic-writing has failed.");
                                }else {
                                    Log.i(TAG,"Write characteristic successfully.");
                                }
                            }
                            progressCurrent++;
                            procedureListener.onProgressUpdate(progressCurrent,progressMax);
                        }else{
                            String errMessage = String.valueOf(proStatus.status()) + "-" + String.valueOf(procedureStatus.HighSpdStructure.status());
                            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED,errMessage);
                            return;
                        }
                    }
                    byte[] disableErrorStatusCompleted = new byte[]{objPacketData[0], objPacketData[1], objPacketData[2], objPacketData[3]};
                    // After error status is off, the next request is the block start.
                    if(Arrays.equals(disableErrorStatusCompleted, OtaPackets.errorStatusOffReply())){
                        if(proStatus == procedureStatus.NotificationDisable) {
                            highSpeedMode = true;
                            proStatus = procedureStatus.PrepareStart;
                            Log.i(TAG, "OTA loop .");
                            if(cmdChar.setValue(OtaPackets.blockStartRequest())) {
                                Log.i(TAG, "Set next request successfully.");
                            }else{
                                Log.i(TAG,"Next request setting has failed.");
                            }
                            if(!bleService.getBleManager().writeCharacteristic(cmdChar)){
                                Log.i(TAG,"characteristic-writing has failed.");
                            }else {
                                Log.i(TAG,"Write characteristic successfully.");
                            }
                            progressCurrent++;
                            procedureListener.onProgressUpdate(progressCurrent,progressMax);
                        }else{
                            String errMessage = String.valueOf(proStatus.status()) + "-" + String.valueOf(procedureStatus.NotificationDisable.status());
                            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED,errMessage);
                            return;
                        }
                    }

                    byte[] updateFileTransferringStartCompleted = new byte[] {objPacketData[0], objPacketData[1], objPacketData[2], objPacketData[3]};
                    // Block start accepted: notifications on the data characteristic are
                    // requested, and head moves to this block's first data byte.
                    if(Arrays.equals(updateFileTransferringStartCompleted, OtaPackets.blockStartReply())){
                        if(proStatus == procedureStatus.PrepareStart) {
                            transmittingStatus = 4;
                            proStatus = procedureStatus.DataTransferring;
                            bleService.getBleManager().resetNotifyEnableCompleteFlag();
                            Log.i(TAG, "Reset flag :" + bleService.getBleManager().isFlagReset());
                            dataChar = OTAService.getCharacteristic(UUID_OTA_DATA);
                            if (dataChar != null) {
                                Log.i(TAG, "Get characteristic again: success");
                            }
                            bleService.getBleManager().notifyCharacteristic(dataChar, true, new CallBack() {
                                @Override
                                public void callBack(BluetoothGattDescriptor descriptor, int status) {

                                }
                            });

                            Log.i(TAG,"currentBlock: " + currentBlock);
                            Log.i(TAG,"startHead!=null: " + startHead);
                            head = startHead[currentBlock];
                            Log.i(TAG,"head"+head);
                            // High speed sends a first packet at the block's start address, then
                            // three more; the rest depends on hasErrorStatus.
                            if(highSpeedMode){
                                for(int k = 0; k < packetSize; k++){
                                    udpateData[k] = filedata[head];
                                    head++;
                                }
                                currentAddress = startAddress.get(currentBlock); //startAddress

                                Log.i(TAG, "startAddress " + OtaPackets.bytesToHex(currentAddress));
                                if(dataChar.setValue(OtaPackets.dataPacket(currentAddress , packetLengthValue, udpateData))){
                                    Log.i(TAG, "Set next request successfully.");
                                }else{
                                    Log.i(TAG,"Next request setting has failed.");
                                }
                                // Busy-waits until the notify enable requested above is confirmed,
                                // so the first packet is not written before the device can answer.
                                boolean enable = bleService.getBleManager().getNotifyEnableCompleteFlag();
                                Log.i(TAG,"Enable: "+String.valueOf(enable));
                                long startTime = System.nanoTime();
                                while(!(bleService.getBleManager().getNotifyEnableCompleteFlag())){

                                }
                                long endTime = System.nanoTime();
                                long duration = (endTime - startTime);
                                Log.i(TAG,"Waiting for notify enable : " + String.valueOf(duration) + " nano seconds");
                                // Retried with no delay until the write is accepted or teardown
                                // starts.
                                while(!bleService.getBleManager().writeCharacteristic(dataChar)) {
                                    if(onDestroyed){
                                        break;
                                    }
                                    Log.i(TAG, "Write failed, retry.");
                                }
                                while (onCharacteristicWriteLock) {
                                    try {
                                        Thread.sleep(2);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                onCharacteristicWriteLock = true;
                                progressCurrent++;
                                procedureListener.onProgressUpdate(progressCurrent,progressMax);
                                updateCount[currentBlock]--;

                                // Three more packets, four in all, matching highSpeedSendTimes.
                                // Each one advances the address and head by packetSize and waits
                                // for the write lock.
                                for(int i = 0; i < 3; i++) {
                                    Log.i(TAG, "updateCount: " + updateCount[currentBlock]);

                                    System.nanoTime();
                                    // Address arithmetic in hex text: 00 0F F0 → "000ff0" = 4080;
                                    // + 16 = 4096 → "1000", padded to "001000".
                                    String addressStr = Integer.toHexString(Integer.parseInt(String.format("%02x", currentAddress[0]) + String.format("%02x", currentAddress[1]) + String.format("%02x", currentAddress[2]),16) + packetSize);
                                    if(addressStr.length() < 6){
                                        int addZero = 6 - addressStr.length();
                                        for(int j = 0; j < addZero; j++){
                                            addressStr = "0" + addressStr;
                                        }
                                    }
                                    currentAddress = OtaPackets.hexToBytes(addressStr);
                                    Log.i(TAG, "currentAddress " + OtaPackets.bytesToHex(currentAddress));
                                    //create new data byte array
                                    for(int k = 0; k < packetSize; k++){
                                        udpateData[k] = filedata[head];
                                        head++;
                                    }
                                    dataChar.setValue(OtaPackets.dataPacket(currentAddress,packetLengthValue,udpateData));

                                    while (!bleService.getBleManager().writeCharacteristic(dataChar) && !onDestroyed) {

                                    }
                                    Log.i(TAG, "onCharacteristicWriteLock before: " + onCharacteristicWriteLock);
                                    while (onCharacteristicWriteLock) {
                                        try {
                                            Thread.sleep(2);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Log.i(TAG, "onCharacteristicWriteLock after: " + onCharacteristicWriteLock);
                                    onCharacteristicWriteLock = true;
                                    progressCurrent++;
                                    if(procedureListener!=null){
                                        procedureListener.onProgressUpdate(progressCurrent, progressMax);
                                    }
                                    updateCount[currentBlock]--;
                                }
                                CHKPT8_F1_LETS_START = true;
                                CHKPT8_F2_LETS_START = true;
                                taggingPoints(procedureFlowString.get(7));
                                Log.i(TAG, "Update_Procedure_Start complete, start data transfer ==============================================================================================================================");


                                UpdatingStartTime = System.nanoTime();
                                // With error status, a thread streams the rest of the block
                                // without acks. Without it, every data notification triggers the
                                // next batch.
                                if (hasErrorStatus) {
                                    dataTransferThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Streaming stops when the count reaches 0, the link
                                            // drops, or an error notification arrives. Only a
                                            // count of 0 leads to the block end request.
                                            while (updateCount[currentBlock] > 0 &&(bleService.getBleManager().getState() == BluetoothProfile.STATE_CONNECTED)&&(!errorAndInterruptFlag)) {
                                                Log.i(TAG, "updateCount: " + updateCount[currentBlock]);

                                                String addressStr = Integer.toHexString(Integer.parseInt(String.format("%02x", currentAddress[0]) + String.format("%02x", currentAddress[1]) + String.format("%02x", currentAddress[2]),16) + packetSize);
                                                if(addressStr.length() < 6){
                                                    int addZero = 6 - addressStr.length();
                                                    for(int j = 0; j < addZero; j++){
                                                        addressStr = "0" + addressStr;
                                                    }
                                                }
                                                currentAddress = OtaPackets.hexToBytes(addressStr);
                                                //create new data byte array
                                                for(int k = 0; k < packetSize; k++){
                                                    udpateData[k] = filedata[head];
                                                    head++;
                                                }
                                                dataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                                dataChar.setValue(OtaPackets.dataPacket(currentAddress , packetLengthValue ,udpateData));
                                                while(!bleService.getBleManager().writeCharacteristic(dataChar)) {
                                                    if(onDestroyed){
                                                        break;
                                                    }
                                                    Log.i(TAG,"Write failed, retry.");
                                                    if(bleService.getBleManager().getState() != BluetoothProfile.STATE_CONNECTED){
                                                        break;
                                                    }
                                                }
                                                int trytime = 0;
                                                while (onCharacteristicWriteLock){
                                                    if(trytime % 20 == 0){
                                                        Log.i(TAG,"onCharacteristicWriteLock");
                                                    }
                                                    if(!(bleService.getBleManager().getState()==BluetoothProfile.STATE_CONNECTED)){
                                                        break;
                                                    }
                                                    try {
                                                        Thread.sleep(2);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    trytime++;
                                                }
                                                onCharacteristicWriteLock = true;
                                                progressCurrent++;
                                                if(procedureListener!=null)
                                                    procedureListener.onProgressUpdate(progressCurrent,progressMax);
                                                updateCount[currentBlock]--;
                                            }

                                            if (updateCount[currentBlock] == 0) {
                                                transmittingStatus = 5;
                                                proStatus = procedureStatus.ProcedureFin;
                                                cmdChar.setValue(OtaPackets.blockEndRequest());
                                                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                                bleService.getBleManager().writeCharacteristic(cmdChar);
                                                progressCurrent++;
                                                procedureListener.onProgressUpdate(progressCurrent, progressMax);
                                            }
                                        }
                                    });
                                    dataTransferThread.start();

                                }
                            } else{
                                // Normal speed sends one packet, and each matching data ack sends
                                // the next.
                                for(int k = 0; k < packetSize; k++){
                                    udpateData[k] = filedata[head];
                                    head++;
                                }
                                currentAddress = startAddress.get(currentBlock); //startAddress
                                Log.i(TAG, "startAddress " + OtaPackets.bytesToHex(currentAddress));
                                if(dataChar.setValue(OtaPackets.dataPacket(currentAddress , packetLengthValue, udpateData))){
                                    Log.i(TAG, "Set next request successfully.");
                                }else{
                                    Log.i(TAG,"Next request setting has failed.");
                                }

                                boolean enable = bleService.getBleManager().getNotifyEnableCompleteFlag();
                                Log.i(TAG,"Enable: "+String.valueOf(enable));
                                long startTime = System.nanoTime();
                                // Busy-waits for the notify enable, as in the high-speed branch.
                                while(!(bleService.getBleManager().getNotifyEnableCompleteFlag())){

                                }
                                long endTime = System.nanoTime();
                                long duration = (endTime - startTime);
                                Log.i(TAG,"Waiting for notify enable : " + String.valueOf(duration) + " nano seconds");
                                if(bleService.getBleManager().writeCharacteristic(dataChar)){
                                    Log.i(TAG, "Write characteristic successfully.");
                                }else{
                                    Log.i(TAG,"Characteristic-writing has failed.");
                                }
                                progressCurrent++;
                                procedureListener.onProgressUpdate(progressCurrent,progressMax);
                                updateCount[currentBlock]--;
                                CHKPT8_F1_LETS_START = true;
                                CHKPT8_F2_LETS_START = true;
                                taggingPoints(procedureFlowString.get(7));
                                Log.i(TAG, "Update_Procedure_Start complete, start data transfer ==============================================================================================================================");
                                UpdatingStartTime = System.nanoTime();
                            }
                        }else{
                            String errMessage = String.valueOf(proStatus.status()) + "-" + String.valueOf(procedureStatus.PrepareStart.status());
                            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED,errMessage);
                            return;
                        }
                    }

                    byte[] updateFileTransferringEndCompleted = new byte[] {objPacketData[0], objPacketData[1], objPacketData[2], objPacketData[3]};
                    // After a block end, currentBlock moves on: the last block ends the file, any
                    // other block leads to the next block start.
                    if(Arrays.equals(updateFileTransferringEndCompleted, OtaPackets.blockEndReply())){
                        if(proStatus == procedureStatus.ProcedureFin) {

                            transmittingStatus = 6;
                            Log.i(TAG, "sendDataCount: " + sendDataCount);
                            currentBlock++;
                            if (blockSize == (currentBlock)) {
                                proStatus = procedureStatus.ProcedureEnd;
                                // Final flow-2 stage: marks the update done and drops both files,
                                // so a new run must import them again.
                                if (Arrays.equals(OTAstatus, STATUS_2)) {
                                    Log.i(TAG, "set UpdateDone = 1");
                                    UpdateDone = 1;
                                    CHKPT12_F2_APP_END_BIN = true;
                                    taggingPoints(procedureFlowString.get(11));
                                    StartButtonClicked = false;
                                    file = null;
                                    this.filedata = null;
                                    file2 = null;
                                    filedata2 = null;

                                } else if (Arrays.equals(OTAstatus, STATUS_1)) {
                                    CHKPT9_F2_LIB_END_BIN = true;
                                    taggingPoints(procedureFlowString.get(8));
                                }
                                // Flow 1 stores the result in preferences, so the next
                                // connection's autoUpdate sends the firmware confirmation.
                                if(OTAmode == FLOW_OTA_1){
                                    Log.i(TAG, "set OneBinUpdateDone = 1");
                                    editor.putInt(updating_result, 1);
                                    editor.commit();
                                    OneBinUpdateDone = 1;
                                    CHKPT9_F1_END_BIN = true;
                                    taggingPoints(procedureFlowString.get(8));
                                    StartButtonClicked = false;
                                    file = null;
                                    this.filedata = null;
                                }
                                // The device disconnects after the procedure end; this makes
                                // onDisconnected close the GATT.
                                closeGattConnectionFlag = true;
                                if(cmdChar.setValue(OtaPackets.procedureEndRequest())){
                                    Log.i(TAG, "Set next request successfully.");
                                }else{
                                    Log.i(TAG,"Next request setting has failed.");
                                }
                                if(bleService.getBleManager().writeCharacteristic(cmdChar)){
                                    Log.i(TAG, "Write characteristic successfully.");
                                }else{
                                    Log.i(TAG,"Characteristic-writing has failed.");
                                }
                            } else {
                                // More blocks remain, so the next block start is requested; head
                                // moves to the next block when it is accepted.
                                proStatus = procedureStatus.PrepareStart;
                                if(cmdChar.setValue(OtaPackets.blockStartRequest())){
                                    Log.i(TAG, "Set next request successfully.");
                                }else{
                                    Log.i(TAG,"Next request setting has failed.");
                                }
                                if(bleService.getBleManager().writeCharacteristic(cmdChar)){
                                    Log.i(TAG, "Write characteristic successfully.");
                                }else{
                                    Log.i(TAG,"Characteristic-writing has failed.");
                                }
                            }
                            progressCurrent++;
                            procedureListener.onProgressUpdate(progressCurrent,progressMax);
                        }else{
                            String errMessage = String.valueOf(proStatus.status()) + "-" + String.valueOf(procedureStatus.ProcedureFin.status());
                            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED,errMessage);
                            return;
                        }
                    }

                    byte[] automaticallyLoopTransmittingStatus = new byte[] {objPacketData[0], objPacketData[1], objPacketData[2], objPacketData[3]};
                    // Final acknowledgement: the procedure returns to Normal, the disconnection is
                    // tagged, and the elapsed time is logged.
                    if(Arrays.equals(automaticallyLoopTransmittingStatus, OtaPackets.procedureEndReply())){
                        if(proStatus == procedureStatus.ProcedureEnd) {
                            transmittingStatus = -1;
                            proStatus = procedureStatus.Normal;
                            if (Arrays.equals(OTAstatus, STATUS_2)) {
                                CHKPT13_F2_THIRD_DISCONNECT = true;
                                taggingPoints(procedureFlowString.get(12));
                            } else if (Arrays.equals(OTAstatus, STATUS_1)) {
                                CHKPT10_F2_SECOND_DISCONNECT = true;
                                taggingPoints(procedureFlowString.get(9));
                            } else if(OTAmode == FLOW_OTA_1){
                                CHKPT10_F1_SECOND_DISCONNECT = true;
                                taggingPoints(procedureFlowString.get(9));
                            }
                            UpdatingEndTime = System.nanoTime() ;
                            // Elapsed nanoseconds as seconds: 12,500,000,000 ns logs 12.5.
                            double duration = UpdatingEndTime - UpdatingStartTime;
                            Log.i(TAG,"Total updaing time: "+String.valueOf(duration/1000000000.0));
                            Log.i(TAG,"Update successfully");
                            procedureListener.onProcedureEnd();
                        }else{
                            String errMessage = String.valueOf(proStatus.status()) + "-" + String.valueOf(procedureStatus.ProcedureEnd.status());
                            errorReportListener.ErrorReport(WRONG_PROCEDURE_DETECTED,errMessage);
                            return;
                        }
                    }

                    byte[] requestRstCompleted = new byte[] {objPacketData[0], objPacketData[1], objPacketData[2], objPacketData[3]};
                    // Only logged. The device's disconnection leads to the next reconnection's
                    // autoUpdate.
                    if(Arrays.equals(requestRstCompleted, OtaPackets.returnToFirstFileReply())){
                        Log.i(TAG,"Device disconnect and return to 1st .bin file.");
                    }
                    // The command branch always returns here after checking every known reply.
                    return;
                }
            }else if(charUuid.equals(UUID_OTA_DATA.toString())){
                // Error codes in byte 3 of a data reply end the handling here.
                if(objPacketData.length>3){
                    if(objPacketData[3] == UNDEFINED_OP_CODE){
                        errorReportListener.ErrorReport(ERROR_UNDEFINED_OPCODE,null);
                        return;
                    }else if(objPacketData[3] == UNKNOWN_DATA_FORMAT){
                        errorReportListener.ErrorReport(ERROR_UNKNOWN_DATA_FORMAT,null);
                        return;
                    }
                }
                if(objPacketData == null || objPacketData.length < 4){
                    Log.i(TAG,"onDataAvailable receive incorrect data");
                    return;
                }
                // In high-speed mode each notification posts a batch to the main looper. The batch
                // sends highSpeedSendTimes packets while the count is positive, otherwise the
                // block end request.
                if(highSpeedMode){
                    dataTransferThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The count is checked once per batch. A batch that takes it to 0 or
                            // below leads to the block end on the next notification.
                            if(updateCount[currentBlock] > 0){
                                for(int i = 0; i < highSpeedSendTimes; i++) {
                                    Log.i(TAG, "updateCount: " + updateCount[currentBlock]);

                                    String addressStr = Integer.toHexString(Integer.parseInt(String.format("%02x", currentAddress[0]) + String.format("%02x", currentAddress[1]) + String.format("%02x", currentAddress[2]),16) + packetSize);
                                    if(addressStr.length() < 6){
                                        int addZero = 6 - addressStr.length();
                                        for(int j = 0; j < addZero; j++){
                                            addressStr = "0" + addressStr;
                                        }
                                    }
                                    currentAddress = OtaPackets.hexToBytes(addressStr);
                                    //create new data byte array
                                    for(int k = 0; k < packetSize; k++){
                                        udpateData[k] = filedata[head];
                                        head++;
                                    }
                                    dataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                    dataChar.setValue(OtaPackets.dataPacket(currentAddress, packetLengthValue, udpateData));
                                    while (!bleService.getBleManager().writeCharacteristic(dataChar) && !onDestroyed) {
                                        Log.i(TAG, "bleService.getBleManager().writeCharacteristic(dataChar)");
                                    }
                                    while (onCharacteristicWriteLock) {
                                        Log.i(TAG, "onCharacteristicWriteLock");
                                        try {
                                            Thread.sleep(2);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    onCharacteristicWriteLock = true;
                                    progressCurrent++;
                                    procedureListener.onProgressUpdate(progressCurrent, progressMax);
                                    updateCount[currentBlock]--;
                                }

                            }else{
                                transmittingStatus = 5;
                                proStatus = procedureStatus.ProcedureFin;
                                cmdChar.setValue(OtaPackets.blockEndRequest());
                                cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                bleService.getBleManager().writeCharacteristic(cmdChar);
                                progressCurrent++;
                                procedureListener.onProgressUpdate(progressCurrent, progressMax);
                            }
                        }
                    });
                    // Runs on the main looper; onConnected and onDestroy can drop it before it
                    // runs.
                    sendAllData.post(dataTransferThread);
                }else{
                    // Normal speed: the first four bytes must equal OtaPackets.dataAck for the
                    // address just sent, or the reply is only logged.
                    if(Arrays.equals(new byte[]{objPacketData[0], objPacketData[1], objPacketData[2],objPacketData[3]}, OtaPackets.dataAck(currentAddress)) && objPacketData.length > 3) {
                        if(updateCount[currentBlock] > 0){
                            String addressStr = Integer.toHexString(Integer.parseInt(String.format("%02x", currentAddress[0]) + String.format("%02x", currentAddress[1]) + String.format("%02x", currentAddress[2]),16) + packetSize);
                            if(addressStr.length() < 6){
                                int addZero = 6 - addressStr.length();
                                for(int j = 0; j < addZero; j++){
                                    addressStr = "0" + addressStr;
                                }
                            }
                            currentAddress = OtaPackets.hexToBytes(addressStr);
                            Log.i(TAG, "currentAddress " + OtaPackets.bytesToHex(currentAddress));
                            //create new data byte array
                            for(int i = 0; i < packetSize; i++){
                                udpateData[i] = filedata[head];
                                head++;
                            }
                            // The write is posted on a Handler of the calling thread, so it runs
                            // after this callback returns.
                            new Handler().post(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    dataChar.setValue(OtaPackets.dataPacket(currentAddress, packetLengthValue, udpateData));
                                    bleService.getBleManager().writeCharacteristic(dataChar);
                                }
                            }));

                        progressCurrent++;
                        procedureListener.onProgressUpdate(progressCurrent, progressMax);
                        updateCount[currentBlock]--;
                        }else{
                            transmittingStatus = 5;
                            proStatus = procedureStatus.ProcedureFin;
                            cmdChar.setValue(OtaPackets.blockEndRequest());
                            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            bleService.getBleManager().writeCharacteristic(cmdChar);
                            progressCurrent++;
                            procedureListener.onProgressUpdate(progressCurrent, progressMax);
                        }
                        return;
                    }else{
                        Log.i(TAG,"onDataAvailable receive incorrect data");
                    }
                }
            }else {
                // Error notifications here set errorAndInterruptFlag, which stops the streaming
                // thread.
                if(charUuid.equals(UUID_DATA_ERROR_STATUS.toString())){
                    if(objPacketData.length>3){
                        if(objPacketData[3] == UNDEFINED_OP_CODE){
                            errorAndInterruptFlag = true;
                            errorReportListener.ErrorReport(ERROR_UNDEFINED_OPCODE,null);
                            return;
                        }else if(objPacketData[3] == UNKNOWN_DATA_FORMAT){
                            errorAndInterruptFlag = true;
                            errorReportListener.ErrorReport(ERROR_UNKNOWN_DATA_FORMAT,null);
                            return;
                        }

                    }
                }else {
                    Log.i(TAG,"onDataAvailable incorrect UUID");
                }
            }
        }else{
            // The expected packet code is computed from the current counter before any comparison,
            // so it matches the packet last sent.
            String threeByteCode1 = OtaPackets.threeBytePacketCode(counter_3Bytes, threeByteBinSize);
            // The start reply sends the first 16 bytes after the header, retrying every 50 ms
            // until accepted or torn down.
            if(Arrays.equals(objPacketData, OtaPackets.threeByteStartReply())){
                Log.i(TAG, "Start successfully 3Bytes " + head);
                Log.i(TAG, "Start counter_3Bytes: " + String.valueOf(counter_3Bytes));
                for(int k = 0; k < 16; k++){
                    udpateData[k] = filedata[head];
                    head++;
                }
                writeCodeChar.setValue(OtaPackets.threeBytePacket(threeByteCode1,udpateData));
                while(!bleService.getBleManager().writeCharacteristic(writeCodeChar)){
                    if(onDestroyed){
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                }
            }

            // An ack must echo both the code and the data of the packet just sent. The counter
            // then advances, and either the next 16 bytes or the end request follows.
            if(Arrays.equals(objPacketData, OtaPackets.threeBytePacketAck(threeByteCode1,udpateData))){
                counter_3Bytes++;
                Log.i(TAG,"Send successfully 3Bytes, start head: " + head );
                Log.i(TAG,"Next counter_3Bytes: "+String.valueOf(counter_3Bytes));
                // The end request goes only when head lands exactly on the file length: 4 + 16n
                // bytes.
                if(head == filedata.length) {
                    writeCodeChar.setValue(OtaPackets.threeByteEndRequest());
                    bleService.getBleManager().writeCharacteristic(writeCodeChar);
                }else {
                    String threeByteCode2 = OtaPackets.threeBytePacketCode(counter_3Bytes, threeByteBinSize);
                    for(int k = 0; k < 16; k++){
                        udpateData[k] = filedata[head];
                        head++;
                    }
                    writeCodeChar.setValue(OtaPackets.threeBytePacket(threeByteCode2,udpateData));
                    while(!bleService.getBleManager().writeCharacteristic(writeCodeChar)){
                        if(onDestroyed){
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {

                        }
                    }

                }
            }
            // Only the success reply marks the flow done and clears the start flag; failure just
            // reports it.
            if(Arrays.equals(objPacketData, OtaPackets.threeByteSuccessReply())){
                StartButtonClicked = false;
                procedureListener.onProcedureFinished(true);
                Log.i(TAG,"Update successfully");
                ThreeByteUpdateDone = 1;
            }else if(Arrays.equals(objPacketData, OtaPackets.threeByteFailureReply())){
                procedureListener.onProcedureFinished(false);
                Log.i(TAG,"Update unsuccessfully");
            }
            // Progress is the byte offset, against progressMax set to the file length by
            // checkFile.
            progressCurrent = head;
            procedureListener.onProgressUpdate(progressCurrent,progressMax);
        }
    }

    public void onDestroy() {
        // Teardown stops the timer check, ends the retry loops, drops queued batches, interrupts
        // the data thread, and releases the ACL receiver and the scanner binding. BleService is
        // released separately by unBindBleService.
        speedModeCheckingStart = false;
        speedModeCheckingCounter = 0;
        onDestroyed = true;
        sendAllData.removeCallbacksAndMessages(null);
        if (dataTransferThread != null) {
            dataTransferThread.interrupt();
            dataTransferThread = null;
        }
        activity.unregisterReceiver(mReceiver);
        releaseScanner();
    }

    @Override
    public void onDisconnected() {
        speedModeCheckingStart = false;
        speedModeCheckingCounter = 0;
        // Every disconnection, planned or not, blocks the automatic flow-1 loop request until the
        // next start.
        UpdatingAbortFlag = true;
        if(checkOTAcmdThread!=null){
            checkOTAcmdThread.interrupt();
            checkOTAcmdThread = null;
        }
        transmittingStatus = -1;
        proStatus = procedureStatus.Normal;

        // The GATT is closed only after the requests that set the flag; other disconnections keep
        // it for reconnecting.
        if(closeGattConnectionFlag && (bleService != null) ){
            if(bleService.getBleManager().getGatt() != null){
                bleService.getBleManager().getGatt().close();
                bleService.getBleManager().setGattNull();
            }
        }
        if(bleServiceListener != null){
            bleServiceListener.onDisconnected();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // While an ACL link is up in paired HID mode, setup is skipped, including ServConnFlag.
        if(CONNECTION_MODE==OTA_Main.PAIRED_HID_CONNECTION_MODE && pairedHIDModeConnected){
            return;
        }
        ServConnFlag = true;
        Log.i(TAG,"[[[[onServiceConnected()]]]]");
        Log.i(TAG, "Bind bleService and initialize Adapter.");


        // Install the listeners before initialize and connect, so early callbacks reach this
        // object.
        bleService = ((BleService.LocalBinder) service).getService();
        bleService.setServiceListener(this);
        bleService.getBleManager().setWriteCharacteristicListener(writeCharacteristicListener);
        bleService.getBleManager().setActivity(activity);
        // A failed initialize returns before the caller's listener is told.
        if (!bleService.getBleManager().initialize(activity.getBaseContext())) {
            Log.i(TAG, "Unable to initialize Bluetooth");
            return;
        }
        // Connects at once only if setDeviceInformation ran before binding.
        if(deviceAddress != null){
            bleService.getBleManager().connect(activity.getBaseContext(), deviceAddress);
        }
        serviceConnectionListener.onServiceConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serviceConnectionListener.onServiceDisconnected();
    }

    @Override
    public void onServiceDiscovered() {
        // After discovery the MTU is requested, and packet size follows from the result: exactly
        // 135 gives 128-byte packets, any other value 16. The service checks start in the
        // callback, or at once if the request couldn't be issued.
        boolean mtuRequestSuccessfully = bleService.getBleManager().setMTU(MTUValue, new BleManager.MTUListener() {
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                // packetLengthValue is changed in place, so every later data packet carries the
                // new length byte.
                if(mtu == MTUValue){
                    packetSize = 128;
                    packetLengthValue[0] = (byte) 0x80;
                    extendedPacketMode = true;
                }else{
                    packetSize = 16;
                    packetLengthValue[0] = (byte) 0x10;
                    extendedPacketMode = false;
                }
                serviceDiscoveredProcess();
            }
        });
        if (!mtuRequestSuccessfully){
            serviceDiscoveredProcess();
        }

    }

    public boolean getScanningState(){
        // Delegates to the scanner that the scan-callback binding creates.
        return scanner.getScanningState();
    }
    public void startScan(){
        if(scanner != null) {
            this.scanner.start();
        }else {
            Log.i(TAG, "scanner is not initialized.");
        }
    }

    public void stopScan(){
        if(scanner != null) {
            this.scanner.stop();
        }else {
            Log.i(TAG, "scanner is not initialized.");
        }
    }
    /**
     * Listeners are read on each event, so a replacement takes effect from the next callback.
     */
    public void setOTAMainScanListener(OTAMainScanListener listener){
        this.otaMainScanListener = listener;
    }
    public void setOTAMainProcedureListener(ProcedureListener listener){
        this.procedureListener = listener;
    }

    public void setTransferringDirectionListener(TransferringDirectionListener listener){
        this.transferringDirectionListener = listener;
    }

    public void setErrorReportListener(ErrorReportListener listener){
        this.errorReportListener = listener;
    }

    public void setBleServiceListener(BleServiceListener listener){
        this.bleServiceListener = listener;
    }

    public void setServiceConnectionListener(ServiceConnectionListener listener){
        this.serviceConnectionListener = listener;
    }


    public void setNotificationListener(NotificationListener listener){
        this.notificationListener = listener;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }
    /**
     * Must run before bindBleService for onServiceConnected to connect automatically.
     */
    public void setDeviceInformation(String deviceName,String deviceAddress){
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    public void unBindBleService() {
        // Ends with the receiver unregistered and this connection unbound.
        activity.registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());
        activity.unregisterReceiver(bleActionsReceiver);
        Intent gattServiceIntent = new Intent(activity, BleService.class);
        activity.bindService(gattServiceIntent, this, Context.BIND_AUTO_CREATE);
        activity.unbindService(this);
    }

    public int getFileCheckResult() {
        // Reflects the most recent checkFile run, from importFile or autoUpdate.
        return FILE_CHECK_RESULT;
    }

    public int getUpdateStatus() {
        // Returns the completion flag of the current flow, or -1 while the flow is undecided.
        if (OTAmode == FLOW_OTA_1) {
            return OneBinUpdateDone;
        }
        if (OTAmode == FLOW_OTA_2) {
            return UpdateDone;
        }
        if (OTAmode == FLOW_3BYTE) {
            return ThreeByteUpdateDone;
        }
        return -1;
    }

    public boolean isServiceConnected() {
        return ServConnFlag;
    }

    public BleService getBleService(){
        return bleService;
    }

    public int getCurrentFLow() {
        // Returns 0 while the flow is undecided, otherwise a FLOW_ constant.
        return OTAmode;
    }
}
