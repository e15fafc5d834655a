/*
 * Drives a firmware update for the BLE device whose name and address are stored in the local
 * database. A button tap, or a launch with the startUpdate extra, requests a device-version read.
 * mUpdateReceiver decodes the reply into fwVer, a background thread sends it to a remote update
 * service, and firmwareUpgradeHandler turns the JSON answer into a broadcast that the same
 * receiver compares against the device version. If the user accepts, downloadServerFwFile saves
 * the image to a fixed file; the download-success broadcast then disconnects, waits ten seconds
 * and hands the device to OTA_Main, whose listeners import that file, report progress and
 * reconnect afterwards. Flags such as bCheckFw, isOTA and bOtaSuccess carry state between these
 * asynchronous steps, and progressDialog, created by the download step, is shared by every later
 * one.
 */
package com.lanratra.ibraceletplus.sport9;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevik.ota_library.Ble.BleServiceListener;
import com.talnevik.ota_library.OTA.ErrorReportListener;
import com.talnevik.ota_library.OTA.NotificationListener;
import com.talnevik.ota_library.OTA.OTAMainScanListener;
import com.talnevik.ota_library.OTA.OTA_Main;
import com.talnevik.ota_library.OTA.ProcedureListener;
import com.talnevik.ota_library.OTA.ServiceConnectionListener;
import com.talnevik.ota_library.OTA.TransferringDirectionListener;
import com.lanratra.ibraceletplus.sport9.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.sport9.bean.DownloadFile;
import com.lanratra.ibraceletplus.sport9.util.SysUtils;
import com.lanratra.ibraceletplus.sport9.widget.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the read-version button and the back row; helpers such as
 * disconnect, reconnectBleDevice, readDeviceInfo, getActivity and bStopService are inherited from
 * BleFragmentActivity.
 */
public class OtaActivity extends BleFragmentActivity implements View.OnClickListener {
	private final static String TAG = OtaActivity.class.getSimpleName();

	private SharedPreferences share = null;
	private String CodeType;

	private static final int FILE_CHOOSER = 0;
	/**
	 * These UUIDs are 128-bit forms built on the Bluetooth base UUID ending in
	 * 0000-1000-8000-00805f9b34fb, so each one is named by the 16-bit value in its first group.
	 */
	private static final UUID UUID_OTA = UUID
			.fromString("0000feba-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_OTA_DATA = UUID
			.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_OTA_CMD = UUID
			.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_OTA_STATUS = UUID
			.fromString("0000fa12-0000-1000-8000-00805f9b34fb");
	/**
	 * 0x2901 is the standard Characteristic User Description descriptor in the same base-UUID
	 * form.
	 */
	private static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID
			.fromString("00002901-0000-1000-8000-00805f9b34fb");
	private final static byte[] OTA_DATA = { 0x4f, 0x54, 0x41, 0x5f, 0x44,
			0x41, 0x54, 0x41 };
	private final static byte[] OTA_CMD = { 0x4f, 0x54, 0x41, 0x5f, 0x43, 0x4d,
			0x44 };
	private final static byte[] HEAD_END = { 0x48, 0x45, 0x41, 0x44, 0x5f, 0x45,
			0x4e, 0x44 };
	private final static byte[] OTA_STATUS = { 0x4f, 0x54, 0x41, 0x5f, 0x53,
			0x54, 0x41, 0x54, 0x55, 0x53 };
	private final static byte[] STATUS_0 = { 0x01, 0x00 };
	private final static byte[] STATUS_1 = { 0x02, 0x00 };
	private final static byte[] STATUS_2 = { 0x02, 0x01 };
	private String filename;
	private String deviceName;
	/**
	 * Loaded from the database in init; used to spot the device in scan results and to point
	 * OTA_Main at it. The scan listener compares it case-sensitively, while the broadcast receiver
	 * ignores case.
	 */
	private String deviceAddress;
	private File file;
	private long blockSize;
	private int currentBlock;
	private byte[] currentAddress;
	private byte[] filedata;
	private BluetoothGattCharacteristic writeCodeChar;
	private BluetoothGattCharacteristic dataChar;
	private BluetoothGattCharacteristic cmdChar;
	private List<byte[]> startAddress;
	private int[] startHead;
	private int[] updateCount;
	private int startcount;
	private byte[] updateData;
	private int head;
	private static final String AP_HEAD = "app";
	private static final String OS_HEAD = "os";
	private static final String OTA_HEAD = "ota";
	private static final String OS_COMMAND_FORMAT_7BYTES = "00000100";
	private static final String OS_COMMAND_FORMAT_3BYTES = "00000000";
	private static final String AP_COMMAND_FORMAT_7BYTES = "00000101";
	private static final String AP_COMMAND_FORMAT_3BYTES = "00000001";
	private static final byte UNDEFINED_OP_CODE = 0x02;
	private static final byte UNKNOWN_DATA_FORMAT = 0x03;
	private static final byte TERMINATE_PROCEDURE_UNSUCCESSFULLY = 0x03;
	private static final byte NO_VERSION_VALUE_FOUND = 0x04;
    private static final byte PROCEDURE_NOT_COMPLETE = 0x05;
	private byte counter_3Bytes;
	private int counter_7Bytes;
	private static final String UPDATE_FILE_PATH = Environment
			.getExternalStorageDirectory() + "/updatehex.hex";
	protected String firmwareFilename;
	private String startUpdateFwUrl;

	private int otabut = 0;

	private boolean isServiceDiscover = false;

	private TextView tv_fw;
	private TextView tv_msg;
	private TextView tv_hw;
	private TextView tv_usable_fw;
	private ProgressBar mProgressBar;
	private Button but_sle_firmware;
	private Button but_upgrade_firmware;
	private LinearLayout re_return;

	public final static String EXTRA_DATA = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DATA";
	public final static String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_NAME";
	public final static String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_ADDRESS";
	public final static String EXTRA_FILE_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_URI";
	public final static String EXTRA_FILE_PATH = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_PATH";
	public final static String EXTRA_LOG_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_LOG_URI";

	public static IBraceletplusSQLiteHelper iBraceletplusHelper = null;
	protected String fwVer;
	protected int phoneBattery;

	private boolean hasStatus = false;
	private OTA_Main ota_main;
	private boolean file1HasBeenSelected = false;
	private boolean file2HasBeenSelected = false;
	private boolean flagForDisconnectATime = false;
	private boolean onDestroyed = false;
	private boolean firstConnect = true;
	private boolean dontActivelyReconnFromClient = false;
	private boolean serviceDiscoverCountDown = false;
	private boolean firstDisconnectOnFLOW1 = false;
	private boolean sentDisconnectReqOnFLOW1 = false;
	/**
	 * Set when the firmware download succeeds and cleared by the first scan broadcast whose
	 * address matches deviceAddress, so only one match is acted on.
	 */
	protected boolean bStartOtaScaning = false;
	protected int otaTryTimes = 0;
	private boolean startUpdate = false;
	public CountDownTimer discoverServiceCountDown;
	private LoadingDialog operatingDialog;
	/**
	 * Gate for the device-version broadcast: set when a read is requested and cleared on the first
	 * reply, so later version broadcasts only close the loading dialog.
	 */
	private boolean bCheckFw = false;
	protected int deviceVerion = 0;
	/**
	 * Set once the transfer reaches its maximum progress; onDisconnected then dismisses the dialog
	 * instead of reconnecting.
	 */
	protected boolean bOtaSuccess = false;

	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	/**
	 * True from startOtaService until the transfer completes; while true, every disconnect
	 * triggers a reconnect to deviceAddress.
	 */
	private boolean isOTA = false;
	
	/**
	 * Either the launch extra given with startUpdate, or the server version minus its first eight
	 * characters once the user is offered an upgrade.
	 */
	protected String newFwVer;

	/**
	 * Static and created only by downloadServerFwFile, yet every OTA listener, the download
	 * broadcasts and onDestroy use it, so the download step must run before any of them fire.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * Bound to the thread that constructs the activity; it carries the ten-second delayed OTA
	 * start and the completion step, and onDestroy clears it.
	 */
	private Handler handler = new Handler();
	/**
	 * Acquired in init and released in onDestroy, so the screen stays dimly on for the whole time
	 * the activity exists.
	 */
	private PowerManager.WakeLock wl;

	/**
	 * Single entry point for scan, version, download, upgrade and battery broadcasts; each branch
	 * matches one action string registered in init, so at most one branch runs per intent.
	 */
	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("sport9.SCANDEVICEDATA_BROADCAST")) {
				String device_name = intent
						.getStringExtra("device_name");
				String device_mac_address = intent
						.getStringExtra("device_mac_address");
				int device_rssi = intent.getIntExtra(
						"device_rssi", 0);
				Log.i(TAG, String.format(
						"scan device[%1$s] address[%2$s] rssi[%3$d]",
						device_name, device_mac_address, device_rssi));
				// Scan results without a name or address are dropped before any comparison.
				if (device_name == null) {
					return;
				}
				if (device_mac_address == null)
					return;
				if (bStartOtaScaning) {
					if (device_mac_address
							.equalsIgnoreCase(deviceAddress)) {
						Log.w(TAG, String.format("fetch ota device[%1$s] address[%2$s] rssi[%3$d]", 
								 device_name, device_mac_address, device_rssi));
						
						// Clearing the flag first means later scan broadcasts for the same address
						// are ignored.
						bStartOtaScaning = false;
						// The sleep runs on a new thread so that the five-second wait does not
						// block the receiver, which runs on the main thread.
						new Thread(new Runnable() {  
			                public void run() {  
			                	Log.e(TAG, "start ota service");
			                	try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

			                }  
			            }).start();  // runs off the UI thread
					}
				}
				
			} else if (action.equals("sport9.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT")) {
				// The OK listener is empty; the dialog only informs the user.
				new AlertDialog.Builder(OtaActivity.this)
						.setMessage(R.string.device_conn_error)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}

			// This starts a second if-chain, but the action strings differ from those above, so an
			// intent is still handled by one branch only.
			if (action.equals("sport9.ACTION_NOTIFY_GET_DEVICEVERSION")) {
				
				// Assumes operatingDialog was already created by onClick or by a startUpdate
				// launch.
				operatingDialog.hide();
				operatingDialog.dismiss();
				
				if(!bCheckFw)
					return;
				
				bCheckFw = false;
				
				// The version arrives as a hex string; it is trimmed and turned back into
				// characters, and the result is kept in fwVer because the server-version branch
				// compares against it later.
				fwVer = intent.getStringExtra("deviceVersion");
				fwVer = fwVer.trim();
				fwVer = SysUtils.hexStr2Str(fwVer);
				
				Log.i(TAG, "fwVer " + fwVer );

				// fwVer must hold at least eight characters; the part after index 8 is what the
				// screen shows as the firmware version.
				String curVer = fwVer.substring(8);
				tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n" + curVer);
				
				// Without a network the check stops here, after showing the current version.
				if(!SysUtils.isNetworkAvailable(OtaActivity.this)) {
					new AlertDialog.Builder(OtaActivity.this)
					.setMessage(R.string.app_network_error_not_available)
					.setPositiveButton(R.string.action_ok, null)
					.show();
					return;
				}

				String hw;
				if (fwVer.length() == 12) {
					hw = fwVer.substring(4, 8);
				}
				// The server lookup runs on a worker thread; its answer returns through
				// firmwareUpgradeHandler as a SERVER_FIRMWARE_VERSION broadcast.
				startGetFirmwareUpgradeInfoThread(fwVer);

			} else if (action
					.equals("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION")) {
				int errorCode = intent.getIntExtra(
						"errorCode", 0);
				String firmwareVer = intent
						.getStringExtra("firmwareVer");
				String updateTips = intent
						.getStringExtra("updateTips");
								
				// Each character after index 8 is replaced by its decimal code point and the codes
				// are joined, e.g. a suffix "V12" gives "86" + "49" + "50" = "864950".
				char[] ver_char = firmwareVer.toCharArray();
				String verstr = "";
				for (int i = 8; i < ver_char.length; i++) {
					verstr = verstr + String.valueOf((int) ver_char[i]);
				}
				final String finalUrl = intent.getStringExtra("url");
				// The device version is encoded the same way, so both sides are compared as
				// integers built from the same character codes.
				char[] fwver_char = fwVer.toCharArray();
				String fwverstr = "";
				for(int i = 8; i < fwver_char.length; ++i) {
					fwverstr += String.valueOf((int) fwver_char[i]);
				}

				// If the joined digits are not a valid int, for example when a longer suffix
				// exceeds the int range, the catch sets the version to 0.
				int nServerVersion;
				try {
					nServerVersion = Integer.valueOf(verstr);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					nServerVersion = 0;
				}

				int nCurVersion;
				try {
					nCurVersion = Integer.valueOf(fwverstr);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					nCurVersion = 0;
				}

				// 低于V000的设备版本不提示升级
				char bad_ver_char[] = "V000".toCharArray();
				// "V000" encodes as "86" + "48" + "48" + "48" = 86484848, the lowest current
				// version that is still offered an upgrade.
				String badverstr = "";
				for (int i = 0; i < bad_ver_char.length; i++) {
					badverstr += String.valueOf((int) bad_ver_char[i]);
				}

				int nBadVersion = 0;
				try {
					nBadVersion = Integer.valueOf(badverstr);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				// An upgrade is offered only if the server reported no error, its number is larger
				// than the device's, and the device is at least the encoded "V000"; otherwise the
				// user is told the firmware is the newest.
				if (errorCode == 0 
						&&	nServerVersion > nCurVersion
						&&  nCurVersion >= nBadVersion
					) {

					newFwVer = firmwareVer.substring(8);
					
					new AlertDialog.Builder(OtaActivity.this)
							.setMessage(getResources().getString(R.string.new_version_arrived))
							.setPositiveButton(R.string.action_upgrade,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Accepting starts the download with the URL from the
											// server reply; cancelling does nothing further.
											downloadServerFwFile(finalUrl);
										}
									})
							.setNegativeButton(R.string.action_cancel, null)
							.show();
				} else {	
					String curFwVersion = fwVer.substring(8);
					
					new AlertDialog.Builder(OtaActivity.this)
							.setMessage(getResources().getString(R.string.cur_firmware_version_is_newest))
							.setPositiveButton(R.string.action_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}

			} else if (action.equals("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS")) {
				// Assumes progressDialog exists, which holds because this broadcast follows
				// downloadServerFwFile.
				progressDialog
						.setMessage(getString(R.string.download_new_firmware_version_file_success));
				
				// Resets the OTA outcome and enables scan matching before the device is
				// disconnected, so the following scan and disconnect callbacks see the new state.
				otaTryTimes = 0;
				bOtaSuccess = false;
				bStartOtaScaning = true;
				disconnect(true);
				progressDialog.setMessage(getString(R.string.action_switch_sensor_heart_mode_prepaire));
				//等待10秒后再启动OTA服务
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						progressDialog.setMessage(getString(R.string.Scanning_equipment));
						// Runs on handler; onDestroy removes it if the activity ends within the
						// ten seconds.
						startOtaService();
					}
				}, 10*1000);

			} else if (action.equals("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR")) {
				// hide keeps the dialog object, so a later download can reuse the static
				// reference.
				progressDialog.hide();
				Toast.makeText(getApplicationContext(),	R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT).show();
				
			} else if (action
					.equals("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START")) {
				String message = intent
						.getStringExtra("message");
				
			} else if (action
					.equals("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING")) {
				int percent = intent
						.getIntExtra("percent", 0);
				int byteRate = intent
						.getIntExtra("byteRate",
								0);
				int elapsedTime = intent
						.getIntExtra(
								"elapsedTime", 0);
				// Progress arrives as a percentage, which fits the dialog maximum of 100 set in
				// downloadServerFwFile.
				progressDialog.setProgress(percent);
				progressDialog
						.setMessage(getResources()
								.getString(
										R.string.upgrade_new_firmware_version_file_proceeding));
			} else if (action
					.equals("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS")) {
				int percent = intent
						.getIntExtra("percent", 0);
				int byteRate = intent
						.getIntExtra("byteRate",
								0);
				int elapsedTime = intent
						.getIntExtra(
								"elapsedTime", 0);
				progressDialog.setProgress(percent);
				progressDialog
						.setMessage(getResources()
								.getString(
										R.string.upgrade_new_firmware_version_file_success));
				// The success text is set just before hiding, so it is only visible if the dialog
				// is shown again.
				progressDialog.hide();

			} else if (action
					.equals("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR")) {
				int percent = intent
						.getIntExtra("percent", 0);
				int byteRate = intent
						.getIntExtra("byteRate",
								0);
				int elapsedTime = intent
						.getIntExtra(
								"elapsedTime", 0);
				String errStr = intent
						.getStringExtra("errStr");
				progressDialog.setProgress(percent);
				// The error text, elapsed seconds and byte rate are shown together, e.g.
				// "timeout", 12, 300 gives "timeout\n12 s\n300 Bps".
				progressDialog
						.setMessage(generateDisplayMsg(errStr, elapsedTime, byteRate));
				progressDialog.hide();
			}else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int powLevel = intent.getExtras().getInt(BatteryManager.EXTRA_LEVEL);
				int powScale = intent.getExtras().getInt(BatteryManager.EXTRA_SCALE);
				// Level scaled to a percentage, e.g. level 45 of scale 50 gives 45 * 100 / 50 =
				// 90; the scale must be non-zero.
				phoneBattery = powLevel * 100 / powScale;
			}
		}

	};

	/**
	 * Builds the OTA callbacks and the database helper before init, because init reads the stored
	 * device from that helper.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;

		setContentView(R.layout.ota);
		
		initDb();

		init();
		
		Intent intent = getIntent();
		
		// A startUpdate launch skips the version check and downloads straight from the fwUrl
		// extra.
		startUpdate = intent.getBooleanExtra("startUpdate", false);
		newFwVer = intent.getStringExtra("newFwVer");
		startUpdateFwUrl = intent.getStringExtra("fwUrl");
		
		if(startUpdate) {
			
			operatingDialog = new LoadingDialog(this);
			operatingDialog.setTips(getResources().getString(R.string.action_upgrade_firmware_reading_device_info));
			operatingDialog.setCanceledOnTouchOutside(false);
			operatingDialog.show();
			
			// Set so that a version broadcast arriving in this mode is still handled once.
			bCheckFw = true;
			
			// Posting keeps the download, and the dialog it creates, on the main thread after
			// onCreate returns.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					downloadServerFwFile(startUpdateFwUrl);
				}
			});
		}
	}

	private void initDb() {
		// Opens "ibraceletplus.db" at schema version 5; the helper is static and shared with other
		// code through this field.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);
		
		// OTA_Main reports through the listeners registered below, and most of them only log.
		ota_main = new OTA_Main(this);
		ota_main.setOTAMainScanListener(new OTAMainScanListener() {
			@Override
			public void onLeScanListener(BluetoothDevice bluetoothDevice,
					int rssi, byte[] scanRecord, String name) {
				Log.i(TAG, "onLeScanListener " + bluetoothDevice.getAddress());
				// Keeps deviceName in step with the name the device advertises, because
				// startOtaService passes it to setDeviceInformation.
				if(bluetoothDevice.getAddress().equals(deviceAddress)) {
					deviceName = bluetoothDevice.getName();
				}
			}
		});
		
		ota_main.setBleServiceListener(new BleServiceListener() {
			@Override
			public void onConnected() {
				Log.i(TAG, "onConnected");
				// Connection callbacks update the shared progressDialog, so they require that the
				// download step has created it.
				progressDialog.setMessage(getString(R.string.upgrade_new_firmware_version_file_proceeding));
			}

			@Override
			public void onDisconnected() {
				Log.i(TAG, "onDisconnected");
				progressDialog.setMessage(getString(R.string.state_disconnected));
				//ota过程中断开时重新建立ble连接
				if (isOTA) {
					// While an OTA is in progress, every disconnect reconnects straight away to
					// the same address.
					ota_main.getBleService().getBleManager().connect(getActivity(), deviceAddress);
					progressDialog.setMessage(getString(R.string.state_connecting));
				} else if (bOtaSuccess) {
					// After a completed update, the final disconnect closes the dialog.
					progressDialog.dismiss();
				}
			}

			@Override
			public void onServiceDiscovered() {
				Log.i(TAG, "onServiceDiscovered");
			}

			@Override
			public void onDataAvailable(String serviceUuid, String charUuid, String hexText,
					byte[] value) {
				Log.i(TAG, "onDataAvailable");
			}
		});
		
		ota_main.setErrorReportListener(new ErrorReportListener() {
			@Override
			public void ErrorReport(int id, String msg) {
				Log.i(TAG, "ErrorReport " + id + " " + msg);
			}
		});
		
		ota_main.setNotificationListener(new NotificationListener() {
			@Override
			public void ModifyTitle(CharSequence text) {
				Log.i(TAG, "ModifyTitle");
			}

			@Override
			public void SetAndShow(CharSequence title, CharSequence text) {
				Log.i(TAG, "SetAndShow");
			}

			@Override
			public void SetProgress(String text) {
				Log.i(TAG, "SetProgress " + text);
			}
		});
		
		ota_main.setOTAMainProcedureListener(new ProcedureListener() {
			@Override
			public void onOTAModeChoosing() {
				Log.i(TAG, "onOTAModeChoosing");
			}

			/**
			 * Initializes the maximum of the progress bar.
			 * 
			 * @param maxProgress the maximum progress of the image transmission
			 */
			@Override
			public void onProgressInit(int maxProgress) {
				Log.i(TAG, "onProgressInit " + maxProgress);
				// The dialog maximum is changed from the download's 100 to the size reported for
				// the image transfer.
				progressDialog.setMax(maxProgress);
			}

			/**
			 * Imports the downloaded firmware file and starts the update
			 * when mode and flowStatus are both 1.
			 */
			@Override
			public void onAutoUpdateCheck(int mode, int flowStatus, boolean started,
					BluetoothGattService service) {
				Log.i(TAG, "onAutoUpdateCheck " + mode + " " + flowStatus + " " + started);
				// Only FLOW_OTA_1 with flowStatus 1 starts the update; other modes and statuses
				// are just logged.
				if (mode == OTA_Main.FLOW_OTA_1 && flowStatus == 1) {
					String file_path = SysUtils
							.createSDCardDir("/sport9/firmware");
					// This must be the same path and name that downloadServerFwFile wrote, or the
					// import reads a different file.
					String firmwareFilename = "OTA_XXX_XXX_VFFF.bin";
					File file = new File(file_path + "/" + firmwareFilename);

					// The import is checked before starting; only FILE_ERROR_FILE_IS_VALID leads
					// to StartUpdate, anything else shows a connection error.
					ota_main.importFile(file, 1);
					Log.i(TAG, "importFile " + file.getAbsolutePath());

					int fileCheckResult = ota_main.getFileCheckResult();
					Log.i(TAG, "getFileCheckResult " + fileCheckResult);
					if (fileCheckResult == OTA_Main.FILE_ERROR_FILE_IS_VALID) {
						ota_main.StartUpdate();
					} else {
						progressDialog
								.setMessage(getString(R.string.device_conn_error));
					}
				}

			}

			/**
			 * Updates the transfer progress.
			 * 
			 * @param speedProgress
			 *            current transfer progress
			 * @param maxProgress
			 *            maximum progress
			 */
			@Override
			public void onProgressUpdate(double speedProgress, double maxProgress) {
				Log.i(TAG, "onProgressUpdate " + speedProgress + " " + maxProgress);
				// Progress is cast to int, so fractional progress is truncated in the bar.
				progressDialog.setProgress((int)speedProgress);
				
				// Reaching the maximum ends the OTA: isOTA is cleared before the reconnect, so the
				// next disconnect dismisses the dialog instead of reconnecting.
				if (speedProgress >= maxProgress) {
					// Posted to handler so the state change and reconnect run on the thread that
					// owns the dialog.
					handler.post(new Runnable() {  
		                public void run() {  
		                	progressDialog.setMessage(getString(R.string.upgrade_new_firmware_version_file_success));
		                	isOTA = false;
		                	bOtaSuccess = true;
		                	reconnectBleDevice(deviceAddress);
		                }  
		            });  
				}
			}

			@Override
			public void onProcedureEnd() {
				Log.i(TAG, "onProcedureEnd");
			}

			@Override
			public void onProcedureFinished(boolean b) {
				Log.i(TAG, "onProcedureFinished" + b);
			}
		});
		
		ota_main.setServiceConnectionListener(new ServiceConnectionListener() {
			@Override
			public void onServiceConnected() {
				Log.i(TAG, "onServiceConnected");
			}

			@Override
			public void onServiceDisconnected() {
				Log.i(TAG, "onServiceDisconnected");
			}
		});
		
		ota_main.setTransferringDirectionListener(new TransferringDirectionListener() {
			@Override
			public void PacketTransferring(int i) {
				Log.i(TAG, "PacketTransferring " + i);
			}
		});
		
	}
	
	/**
	 * Reads the stored device, takes the wake lock, registers the receiver and binds the views;
	 * the lock and receiver are released in onDestroy.
	 */
	private void init() {
		BleDeviceItem infoItem = IBraceletplusSQLiteHelper
				.getBleDeviceInfo(iBraceletplusHelper);
		// Assumes the database already holds a device record; its address drives scan matching and
		// the OTA connection.
		deviceName = infoItem.getBleDeviceName();
		deviceAddress = infoItem.getBleDeviceAddress();
		Log.i(TAG, "infoItem " + deviceAddress + " " + deviceName);
				
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,  TAG);
		wl.acquire();

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("sport9.BLESTATECHANGED_BROADCAST");
		intentFilter.addAction("sport9.service.ota.updateiii");

		intentFilter.addAction("sport9.SCANDEVICEDATA_BROADCAST");
		intentFilter.addAction("sport9.ACTION_NOTIFY_GET_DEVICEVERSION");
		intentFilter.addAction("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
		
		intentFilter.addAction("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
		intentFilter.addAction("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
		intentFilter.addAction("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
		intentFilter.addAction("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING");
		intentFilter.addAction("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS");
		intentFilter.addAction("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR");
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

		// Registering here, before any read or download, means no reply broadcast can arrive
		// before the receiver exists.
		registerReceiver(mUpdateReceiver, intentFilter);

		share = super.getSharedPreferences("walknote", Context.MODE_PRIVATE);

		re_return = (LinearLayout) findViewById(R.id.return_back);
		re_return.setOnClickListener(this);

		tv_fw = (TextView) findViewById(R.id.tv_fw);
		tv_msg = (TextView) findViewById(R.id.tv_msg);
		tv_hw = (TextView) findViewById(R.id.tv_hw);

		but_sle_firmware = (Button) findViewById(R.id.but_sle_firmware);
		but_sle_firmware.setOnClickListener(this);

		but_upgrade_firmware = (Button) findViewById(R.id.but_upgrade_firmware);
		but_upgrade_firmware.setOnClickListener(this);

		tv_usable_fw = (TextView) findViewById(R.id.tv_usable_fw);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar_file);

		// Labels start with an empty value line, which the version reply fills in later.
		tv_fw.setText(getResources().getString(R.string.firmware_version)
				+ "\n");
		tv_hw.setText(getResources().getString(R.string.hardware_version)
				+ "\n");

	}

	/**
	 * Releases in reverse of setup: receiver, wake lock, pending handler work such as the delayed
	 * OTA start, the dialog, then the OTA service binding.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(mUpdateReceiver);
		wl.release();
		handler.removeCallbacksAndMessages(null);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		// Unbinds only when OTA_Main reports a connected service, so a session that never started
		// OTA skips this.
		if (ota_main.isServiceConnected()) {
			ota_main.unBindBleService();
		}
		
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.but_sle_firmware: {

			int temp_battery = Integer.valueOf(IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper, "temp_battery_value",
							String.valueOf(0)));

			// A fresh loading dialog is created on each tap; the version broadcast hides and
			// dismisses it.
			operatingDialog = new LoadingDialog(this);
			operatingDialog.setTips(getResources().getString(R.string.action_upgrade_firmware_reading_device_info));
			operatingDialog.setCanceledOnTouchOutside(false);
			operatingDialog.show();
			
			// bCheckFw is set right after the read request; the reply is handled by the broadcast
			// receiver, not here.
			readDeviceInfo();	
			bCheckFw = true;
		}
			break;

		case R.id.return_back:
			finish();
			break;
		}
	}

	/**
	 * Starts a new OTA_Main procedure for the stored device and binds its BLE service; later steps
	 * come through the listeners set in initDb.
	 */
	public void startOtaService() {
		Log.i(TAG, "startOtaService");
		ota_main.newProcedure();
		ota_main.setDeviceInformation(deviceName, deviceAddress);
		ota_main.bindBleService();
		progressDialog.setMessage(getString(R.string.state_connecting));
		// Set last, so the reconnect-on-disconnect behavior applies only once the service bind has
		// been requested.
		isOTA = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 11 is handled; any other result leaves the screen unchanged.
		if (resultCode == 11) {
			// Falls back to an empty string when no firmware version has been saved.
			String soft_ver = share.getString("fw", "");

			String[] availableFwArray = null;
			tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n" + soft_ver);

			try {
				// The first asset under "fw" is taken as the available image; an error listing the
				// assets ends the method.
				availableFwArray = getResources().getAssets().list("fw");
			} catch (IOException e1) {
				return;
			}

			if (availableFwArray != null && availableFwArray.length > 0) {

				filename = availableFwArray[0];
				// The file name without its last extension is compared as a string, e.g.
				// "V105.bin" against "V104" is greater, so the button offers an update; equal or
				// lower disables it.
				if ((filename.substring(0, filename.lastIndexOf(".")))
						.compareTo(soft_ver) > 0) {

					otabut = 1;
					but_sle_firmware.setText(getResources().getString(
							R.string.butt_update));
				} else {
					but_sle_firmware.setText(getResources().getString(
							R.string.no_update_firmware));
					but_sle_firmware.setEnabled(false);
				}

				// The displayed version cuts at the first dot, while the comparison above cuts at
				// the last dot.
				tv_usable_fw.setText(getResources()
						.getString(R.string.new_firmware_version)
						+ "\n"
						+ availableFwArray[0].substring(0, availableFwArray[0]
								.indexOf(".")));
			} else {
				tv_usable_fw.setText(getResources().getString(
						R.string.no_update_firmware));
			}
		}
	}

	/**
	 * Creates the shared progress dialog and starts an asynchronous download; the outcome comes
	 * back through the download broadcasts.
	 */
	private void downloadServerFwFile(String url) {
		String file_path;

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setMessage(getString(R.string.download_new_firmware_version_file_proceeding));
		progressDialog.setTitle(R.string.upgrade_new_firmware_version);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		// An empty path means the directory could not be created, and the download is not started.
		file_path = SysUtils.createSDCardDir("/sport9/firmware");
		if (file_path.length() != 0) {
			// Always the same fixed name, so each download overwrites the last and
			// onAutoUpdateCheck knows where to find it.
			String file_name = file_path + "/" + "OTA_XXX_XXX_VFFF.bin";
			new DownloadFile(this, url, file_name).execute();
		} else {
			progressDialog
					.setMessage(getString(R.string.download_new_firmware_version_file_error));
		}

	}

	private static String generateDisplayMsg(String message, int elapsedTime, int byteRate) {
		String display_str = message + "\n" + elapsedTime + " s" + "\n" + byteRate + " Bps";
		return display_str;
	}

	/**
	 * Created with no looper argument, so messages run on the thread that constructs the activity;
	 * this is where the worker's HTTP result is handled.
	 */
	Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// The result is the raw response body, or an empty string when the request failed.
			Bundle b = msg.getData();
			String result = b.getString("result");
			String deviceFwVer = b.getString("deviceFwVer");

			Log.i(TAG, "upgrade result:" + result);

			try {
				JSONObject container = new JSONObject(result);
				JSONObject jobj;

				// Expects updateInfo with versionCode, fwUrl and updateTips.default; a missing key
				// or unparsable body throws, is caught below, and no broadcast is sent.
				jobj = container.getJSONObject("updateInfo");
				String versionCode = (String) jobj.get("versionCode");
				String fwUrl = (String) jobj.get("fwUrl");

				JSONObject updateTips = jobj.getJSONObject("updateTips");

				String defaul = (String) updateTips.get("default");

				// The app_lang resource value chooses a locale-specific tip, falling back to
				// "default" when that key is absent or null.
				String locale = getResources().getString(R.string.app_lang);

				String _updateTips = defaul;
				if (!updateTips.isNull(locale)) {
					_updateTips = (String) updateTips.get(locale);
				}

				// Always 0, so the receiver's errorCode check passes for every reply that parses.
				int errorCode = 0;

				Log.w(TAG,
						"ble auth result : " + errorCode);

				Intent intent = new Intent(
						"sport9.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");

				intent.putExtra("errorCode",
						errorCode);
				intent.putExtra("firmwareVer",
						versionCode);
				intent.putExtra("updateTips",
						_updateTips);
				intent.putExtra("url",
						fwUrl);
				intent.putExtra("deviceFwVer",
						deviceFwVer);

				// Sent to this activity's own receiver, which compares versionCode with fwVer.
				OtaActivity.this.sendBroadcast(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;

		}

	});

	/**
	 * Runs on a worker thread because it performs a blocking HTTP POST; every exception is caught,
	 * and the method then returns an empty string.
	 */
	private String firmwareUpgrade(String deviceFwVer) {
		String result = "";    
	
		HttpResponse httpResponse = null;
		HttpEntity httpEntity = null;

		try {
			String deviceType = "";
			// Only a 12-character version yields a device type, characters 4 to 7; otherwise an
			// empty type is put into the URL.
			if(deviceFwVer.length() == 12) {
				deviceType = deviceFwVer.substring(4, 8);
			}
			// The endpoint comes from a format string resource with one placeholder for the device
			// type.
			String url = String.format(getString(R.string.fw_upgrade_xml_debug), deviceType);
			HttpPost httpPost = new HttpPost(url);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			// The request body holds just the method parameter, form-encoded.
			params.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));
			
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			
			httpPost.setEntity(entity);
			
			DefaultHttpClient client = new DefaultHttpClient();
			
			httpResponse = client.execute(httpPost);
			
			httpEntity = httpResponse.getEntity();
			
			// Reads the body as UTF-8 before shutting down the connection manager, because the
			// entity must be consumed while the connection is still open.
			result = EntityUtils.toString(httpEntity, "utf-8");
			client.getConnectionManager().shutdown();
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Starts a new thread for each call; there is no check for a lookup already in progress.
	 */
	public void startGetFirmwareUpgradeInfoThread(String ver) {
			
		new Thread(new firmwareUpgradeRunnable(ver)).start();
	}
	
	/**
	 * Carries the device version into the worker and hands the HTTP result back to
	 * firmwareUpgradeHandler.
	 */
	class firmwareUpgradeRunnable implements Runnable {
		
		String fw;
		
		firmwareUpgradeRunnable(String ver) {
			this.fw = ver;
		}
		
		@Override
		public void run() {			
			// The device version goes into the message along with the result, so the handler can
			// pass it on in the broadcast as deviceFwVer.
			String result = firmwareUpgrade(fw);
			
			Message msg = new Message();
			Bundle data = new Bundle();
					
			data.putString("result", result);
			data.putString("deviceFwVer", fw);        
			msg.setData(data);
			
			// Crosses from the worker thread back to the handler's thread, where views and
			// broadcasts are handled.
			OtaActivity.this.firmwareUpgradeHandler.sendMessage(msg);
		}
	}
	
	private CountDownTimer connectionCountDown;
}
