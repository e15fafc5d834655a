/*
 * Runs the watch firmware update screen: it reads the watch's firmware version, asks a server for
 * the newest version, downloads the file, and then finds the watch again with a Bluetooth scan so
 * OtaSollavelStartActivity can take over. Control moves mostly through broadcasts caught by
 * mUpdateReceiver. A version-read broadcast starts a background HTTP request, and the JSON reply
 * returns through firmwareUpgradeHandler as another broadcast that drives the upgrade dialog. A
 * download-success broadcast disconnects the watch and binds the BleScanCallback service, whose
 * listener starts the update screen once the stored device address is seen. Many fields are public
 * static, so the scanner, progress dialog, connection mode, firmware path and scanned-device list
 * are shared with other classes and outlive one activity instance.
 */
package com.lanratra.ibraceletplus.sport9;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavel.Ble.BleDevicesScanner;
import com.sollavel.Ble.BleScanCallback;
import com.sollavel.Ble.BleUtils;
import com.sollavel.Log.TalnevikLogWriter;
import com.sollavel.MainActivity;
import com.lanratra.ibraceletplus.sport9.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.sport9.bean.DownloadFile;
import com.lanratra.ibraceletplus.sport9.util.SysUtils;
import com.lanratra.ibraceletplus.sport9.widget.LoadingDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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
 * Calls disconnect, reconnectBleDevice and readDeviceInfo, which it inherits from
 * BleFragmentActivity rather than defining here.
 */
public class OtaSollavelActivity extends BleFragmentActivity implements View.OnClickListener {

    /**
     * The scan listener sets this just before the update screen starts: it becomes
     * UNKNOWN_CONNECTION_MODE, then NORMAL_CONNECTION_MODE when the found device has no bond.
     */
    public static int CONNECTION_MODE = OtaSollavelActivity.UNKNOWN_CONNECTION_MODE;
    public static int enterOnce;
    protected static final String TAG = "OtaSollavelActivity";
    public static final int UNKNOWN_CONNECTION_MODE = -1;
    public static final int NORMAL_CONNECTION_MODE = 0;
    public static final int PAIRED_CONNECTION_MODE = 1;
    public static final int PAIRED_HID_CONNECTION_MODE = 2;
    /**
     * Cleared to false each time the scan listener accepts the stored device.
     */
    public static boolean isPaired = false;
    public static final long scanTime = 14000;
    private static final long SCAN_PERIOD = 500;

    /**
     * Holds the last scanned device whose address matched DeviceAddress, set just before
     * OtaSollavelStartActivity is launched.
     */
    public static BluetoothDevice bleDevice = null;

    public static boolean logClosed;
    // Log
    public static TalnevikLogWriter logWriter = new TalnevikLogWriter();
    // 是否進入了更新畫面
    public static boolean intoUpdate = false;
    // 下載到的韌體路徑
    public static String ota_doc_url = "";
    private BluetoothAdapter mBluetoothAdapter;
    /* ota device scanner */
    public static BleDevicesScanner scanner;
    public static BleScanCallback bleScanCallback;
    public static SharedPreferences sharedPref;
    public static SharedPreferences.Editor editor;
    /**
     * One dialog serves both the download and the upgrade progress. It is created only in
     * downloadServerFwFile, so the receiver's download and upgrade branches assume that method ran
     * first.
     */
    private static ProgressDialog progress;

    public static boolean pairedHIDModeConnected = false;

    /**
     * Name and address of the device stored in the database, loaded in init. Scan results are
     * matched against this address, and onResume reconnects to it.
     */
    private String DeviceName;
    private String DeviceAddress;

    /**
     * Firmware URL passed in the starting Intent when the caller asks for an immediate update.
     */
    private String startUpdateFwUrl;
    private SharedPreferences share = null;
    private TextView tv_fw;
    private TextView tv_msg;
    private TextView tv_hw;
    private Button but_sle_firmware;
    private Button but_upgrade_firmware;
    private TextView tv_usable_fw;
    private ProgressBar mProgressBar;
    private LinearLayout re_return;
    // Loading
    private LoadingDialog operatingDialog;
    // 本機電池電量
    protected int phoneBattery;
    /**
     * True only between a request for the device version and the first version broadcast that
     * follows. A version broadcast arriving while it is false only closes the loading dialog.
     */
    private boolean bCheckFw = false;
    /**
     * Device version as readable text after hex decoding. It is kept because the later
     * server-version broadcast compares against it.
     */
    protected String fwVer;
    /**
     * Version suffix of the offered firmware (characters from index 8 on), or the value passed in
     * the Intent.
     */
    protected String newFwVer;
    /**
     * Read from the Intent in onCreate. When true, the version check is skipped and the download
     * starts at once.
     */
    private boolean startUpdate = false;

    /**
     * Kept so onDestroy can unbind the scan service. It stays null until a download succeeds.
     */
    private ServiceConnection scanCallbackServiceConnection;

    /**
     * Every step of the flow arrives here on the main thread, usually in this order: device
     * version, server version, download success, upgrade progress, update end. Each branch reacts
     * to one action.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 接收搜尋到裝置
            if (action.equals("sport9.SCANDEVICEDATA_BROADCAST")) {
            } else if (action.equals("sport9.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT")) {
            }
            else if (action.equals("sport9.service.ota.updateiii")) {
            }
            // 手錶連線中則會接收狀態
            else if (action.equals("sport9.BLESTATECHANGED_BROADCAST")) {
                int state = intent.getIntExtra("state", 0);
            }
            // 取得手錶韌體版本
            else if (action.equals("sport9.ACTION_NOTIFY_GET_DEVICEVERSION")) {
                // With no loading dialog, no read was started from this screen, so the version
                // broadcast is ignored.
                if (operatingDialog == null)
                    return;
                operatingDialog.hide();
                operatingDialog.dismiss();
                // The dialog is closed even when bCheckFw is false, so a stray version broadcast
                // still clears the loading state.
                if (!bCheckFw) {
                    return;
                }
                bCheckFw = false;
                // The deviceVersion extra must be present. After trimming and hex decoding it
                // gives the readable version, and the part from index 8 on is what gets shown and
                // compared.
                fwVer = intent.getStringExtra("deviceVersion").trim();

                fwVer = SysUtils.hexStr2Str(fwVer);

                // Needs at least eight decoded characters, otherwise substring throws.
                String fw = fwVer.substring(8);

                tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n" + fw);

                // Without a network the flow stops here with a dialog, and the version shown above
                // stays on screen.
                if (!SysUtils.isNetworkAvailable(OtaSollavelActivity.this)) {
                    new AlertDialog.Builder(OtaSollavelActivity.this)
                            .setMessage(R.string.app_network_error_not_available)
                            .setPositiveButton(R.string.action_ok, null).show();
                    return;
                }
                String deviceType = "";
                if (fwVer.length() == 12) {
                    deviceType = fwVer.substring(4, 8);
                }
                // The server query runs off the main thread. Its answer comes back through
                // firmwareUpgradeHandler as a broadcast that the next branch handles.
                startGetFirmwareUpgradeInfoThread(fwVer);
            }
            // 伺服器韌體版本
            else if (action.equals("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION")) {
                // firmwareUpgradeHandler sends this with errorCode 0. The firmwareVer extra must
                // not be null, because it is turned into a char array at once.
                int errorCode = intent.getIntExtra("errorCode", 0);
                String ver = intent.getStringExtra("firmwareVer");
                String tips = intent.getStringExtra("updateTips");
                // 版本號第 8 個字元之後逐字元轉成字元碼再串接成數字比較
                char[] c = ver.toCharArray();
                String verstr = "";
                // Example: a suffix "V102" gives the codes 86, 49, 48, 50 and the string
                // "86494850". Characters with codes from 10 to 99 map to exactly two digits each,
                // so suffixes of equal length keep their text order.
                for (int i = 8; i < c.length; i++) {
                    verstr += String.valueOf((int) c[i]);
                }
                String url = intent.getStringExtra("url");
                // Applies the same conversion to the device's own version held in fwVer.
                char[] c1 = fwVer.toCharArray();
                String fwverstr = "";
                for (int i = 8; i < c1.length; i++) {
                    fwverstr += String.valueOf((int) c1[i]);
                }
                int nServerVersion = 0;
                // A suffix longer than four characters can produce ten or more digits, which is
                // beyond int range. Integer.valueOf then throws and the value stays 0, so no
                // upgrade is offered.
                try {
                    nServerVersion = Integer.valueOf(verstr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                int nCurVersion = 0;
                // If the current version fails to parse it stays 0, which is below nBadVersion, so
                // the newest-version message is shown instead.
                try {
                    nCurVersion = Integer.valueOf(fwverstr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Floor value: "V000" converts to 86, 48, 48, 48, so nBadVersion becomes 86484848.
                char[] fwCharArray 		 			= "V000".toCharArray();
                String badverstr 								= "";
                for (int i = 0; i < fwCharArray.length; i++) {
                    badverstr 									+= String.valueOf((int) fwCharArray[i]);
                }

                int nBadVersion 								= 0;
                try {
                    nBadVersion 								= Integer.valueOf(badverstr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // The upgrade is offered only when the server version is newer and the device is
                // at or above the floor. Example: device V101 gives 86494849 and server V102 gives
                // 86494850, so the upgrade dialog appears.
                if (errorCode == 0 && nServerVersion > nCurVersion && nCurVersion >= nBadVersion) {
                    // Records the offered suffix. The download itself starts only if the user taps
                    // upgrade.
                    newFwVer = ver.substring(8);
                    new AlertDialog.Builder(OtaSollavelActivity.this)
                            .setTitle(R.string.app_info)
                            .setMessage(tips)
                            .setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // url is captured from this broadcast, so tapping upgrade
                                    // downloads exactly the file the server named.
                                    downloadServerFwFile(url);
                                }
                            }).setNegativeButton(R.string.action_cancel, null).show();
                } else {
                    String tmp = fwVer.substring(8);
                    new AlertDialog.Builder(OtaSollavelActivity.this)
                            .setTitle(R.string.app_info)
                            .setMessage(getResources().getString(R.string.cur_firmware_version_is_newest))
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            }
            // 下載完成後進行更新
            else if (action.equals("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS")) {
                // Reuses the download dialog for the upgrade phase and leaves it open at 100
                // percent until the device is found again.
                progress.setTitle(R.string.upgrade_new_firmware_version);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setMessage(getResources().getString(R.string.download_new_firmware_version_file_success));
                progress.setProgress(100);
                progress.setCanceledOnTouchOutside(false);

                // Drops the connection and starts a fresh scan. The scan listener ends this phase
                // by starting the update screen and dismissing progress.
                disconnect(true);
                // The adapter is fetched here because initializeScanner hands it to the scanner,
                // and nothing else in this class sets it.
                mBluetoothAdapter = BleUtils.getBluetoothAdapter(getBaseContext());
                initializeScanner();

            } else if (action.equals("sport9.ACTION_NOTIFY_UPdateOTAEND")) {
                // Tapping OK finishes the activity. The disconnect and reconnect below run right
                // away and do not wait for the tap.
                new AlertDialog.Builder(OtaSollavelActivity.this)
                        .setTitle(R.string.app_info)
                        .setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success))
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();

                // Rebuilds the link to the stored address once the update has ended.
                disconnect(false);
                reconnectBleDevice(DeviceAddress);

            } else if (action.equals("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR")) {
                // Hides the dialog rather than dismissing it, so the same progress object stays
                // alive.
                progress.hide();
                Toast.makeText(getApplicationContext(), R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT).show();
            } else if (action.equals("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START")) {
                String message = intent.getStringExtra("message");
            } else if (action.equals("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING")) {
                int percent = intent.getIntExtra("percent", 0);
                int byteRate = intent.getIntExtra("byteRate", 0);
                int elapsedTime = intent.getIntExtra("elapsedTime", 0);
                // Percent comes straight from the extra and defaults to 0 when it is missing.
                progress.setProgress(percent);
                progress.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
            } else if (action.equals("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS")) {
                int percent = intent.getIntExtra("percent", 0);
                int byteRate = intent.getIntExtra("byteRate", 0);
                int elapsedTime = intent.getIntExtra("elapsedTime", 0);
                progress.setProgress(percent);
                progress.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
                progress.hide();
            } else if (action.equals("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR")) {
            }
            // 手機電池電量
            else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // Scales the raw level to a percentage. Example: level 45 with scale 50 gives 4500
                // / 50 = 90. A scale of 0 would throw.
                int level = intent.getExtras().getInt(BatteryManager.EXTRA_LEVEL);
                int scale = intent.getExtras().getInt(BatteryManager.EXTRA_SCALE);
                phoneBattery = (level * 100) / scale;
            }
        }
    };
    public static int disOnce = 1;
    /**
     * Set when the scan listener finds the stored device.
     */
    private boolean enteredUpdate = false;
    /**
     * Devices matched by the scan listener, one entry per device. It is static so the static
     * helpers below work without an instance.
     */
    private static List<BluetoothDevice> reconnected_device_list = new ArrayList<BluetoothDevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        bStopService = false;
        setContentView(R.layout.ota);
        // getPreferences returns this activity's own preferences file. editor is kept so
        // initialSomeImportantVariable can reuse it.
        sharedPref = this.getPreferences(MODE_PRIVATE);
        editor = sharedPref.edit();

        // The helper must exist before init, which reads the stored device through it.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);
        init();
        Intent intent = getIntent();
        // When startUpdate is true, the device and server version checks are skipped and the given
        // URL is downloaded directly.
        startUpdate = intent.getBooleanExtra("startUpdate", false);
        newFwVer = intent.getStringExtra("newFwVer");
        startUpdateFwUrl = intent.getStringExtra("fwUrl");
        if (startUpdate) {
            operatingDialog = new LoadingDialog(this);
            operatingDialog.setTips(getResources().getString(R.string.action_upgrade_firmware_reading_device_info));
            operatingDialog.setCanceledOnTouchOutside(false);
            operatingDialog.show();
            // Set so that a version broadcast arriving later is still handled.
            bCheckFw = true;
            // Because this is called on the main thread, runOnUiThread runs the download
            // immediately, still inside onCreate.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadServerFwFile(startUpdateFwUrl);
                }
            });
        }
    }

    /**
     * 初始化
     */
    private void init() {
        // The device name and address come from the database. The scan filter and onResume depend
        // on the address.
        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);

        DeviceName = bleDeviceItem.getBleDeviceName();
        DeviceAddress = bleDeviceItem.getBleDeviceAddress();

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
        String fw = share.getString("fw", "");
        tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n");
        tv_hw.setText(getResources().getString(R.string.hardware_version) + "\n");

        // Intent 設定
        IntentFilter filter = new IntentFilter();
        // Every action that mUpdateReceiver tests must be added here, otherwise its branch never
        // runs.
        filter.addAction("sport9.BLESTATECHANGED_BROADCAST");
        filter.addAction("sport9.service.ota.updateiii");
        filter.addAction("sport9.SCANDEVICEDATA_BROADCAST");
        filter.addAction("sport9.ACTION_NOTIFY_GET_DEVICEVERSION");
        filter.addAction("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
        filter.addAction("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
        filter.addAction("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
        filter.addAction("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
        filter.addAction("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING");
        filter.addAction("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS");
        filter.addAction("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR");
        // ACTION_BATTERY_CHANGED is sticky, so registering also delivers the current battery level
        // right away.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("sport9.ACTION_NOTIFY_UPdateOTAEND");
        // Registered here and unregistered in onDestroy, so init must run exactly once per
        // instance.
        registerReceiver(mUpdateReceiver, filter);
    }


    /**
     * 下載伺服器上的韌體
     *
     * @param url
     */
    private void downloadServerFwFile(String url) {
        // The watch is disconnected before the download on every path that calls this.
        disconnect(true);
        String sdcardPath = SysUtils.createSDCardDir("/sport9/firmware");
        // When the returned path is empty, nothing is downloaded and no progress dialog is
        // created.
        if (sdcardPath.length() != 0) {
            // The fixed file name is stored in the static ota_doc_url so other classes can locate
            // the file.
            String filePath = sdcardPath + "/OTA_XXX_XXX_VFFF.bin";
            ota_doc_url = filePath;
            DownloadFile down = new DownloadFile(this, url, filePath);
            down.execute();

            // The dialog is built after the download starts. It stays up until the receiver's
            // download or upgrade branches change it.
            progress = new ProgressDialog(this);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setTitle(R.string.upgrade_new_firmware_version);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setMessage(getResources().getString(R.string.download_new_firmware_version_file_proceeding));
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }
    }

    /**
     * The handler is created while the activity is built on the main thread, so handleMessage runs
     * there and can send the broadcast the receiver waits for.
     */
    Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Bundle b = msg.getData();
            // An empty result from a failed request makes the JSONObject constructor throw. The
            // catch drops it, so no version broadcast and no dialog follow.
            String result = b.getString("result");
            String deviceFwVer = b.getString("deviceFwVer");
            logWriter.i(TAG, "upgrade result:" + result);
            try {
                JSONObject jsonObj = new JSONObject(result);
                // Expects updateInfo to hold versionCode, fwUrl and updateTips, with the tips
                // keyed by language and a "default" entry.
                JSONObject updateInfo = jsonObj.getJSONObject("updateInfo");
                String newFwVer = (String) updateInfo.get("versionCode");
                String newFwUrl = (String) updateInfo.get("fwUrl");
                JSONObject updateTipsJsonObj = updateInfo.getJSONObject("updateTips");
                String defaultLang = (String) updateTipsJsonObj.get("default");
                String language = getResources().getString(R.string.app_lang);
                // Uses the tips for the app's language when present, otherwise the default text.
                if (!updateTipsJsonObj.isNull(language)) {
                    defaultLang = (String) updateTipsJsonObj.get(language);
                }

                logWriter.i(TAG, "ble auth result : " + 0);
                Intent intent = new Intent();
                intent.setAction("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
                intent.putExtra("errorCode", 0);
                intent.putExtra("firmwareVer", newFwVer);
                intent.putExtra("updateTips", defaultLang);
                intent.putExtra("url", newFwUrl);
                intent.putExtra("deviceFwVer", deviceFwVer);
                sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    });


    /**
     * Carries the device version into the worker thread and returns the server reply and that
     * version in a Message bundle.
     */
    class firmwareUpgradeRunnable implements Runnable {

        String fw = "";

        firmwareUpgradeRunnable(String fw) {
            this.fw = fw;
        }

        @Override
        public void run() {
            // A blocking HTTP call, made here because this runs off the main thread.
            String result = firmwareUpgrade(fw);
            Message msg = new Message();
            Bundle b = new Bundle();// 存放資料
            b.putString("result", result);
            b.putString("deviceFwVer", fw);
            msg.setData(b);
            firmwareUpgradeHandler.sendMessage(msg);
        }
    }

    /**
     * Starts a new worker thread for each version check.
     */
    private void startGetFirmwareUpgradeInfoThread(String fw) {
        Thread t = new Thread(new firmwareUpgradeRunnable(fw));
        t.start();
    }

    /**
     * Returns the raw reply body, or an empty string when any exception occurs.
     */
    private String firmwareUpgrade(String fw) {
        HttpPost post = null;
        String result = "";
        try {
            String deviceType = "";
            // A 12-character version carries the device type in characters 4 to 7, which fill the
            // URL template. Any other length leaves the type empty.
            if (fw.length() == 12) {
                deviceType = fw.substring(4, 8);
            }
            String firmwareUpgradeUrl = String.format(getString(R.string.fw_upgrade_xml), deviceType);

            post = new HttpPost(firmwareUpgradeUrl);
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));
            // The only form field sent is the method name.
            post.setEntity(new UrlEncodedFormEntity(params));// 封裝請求

            DefaultHttpClient client = new DefaultHttpClient();// 使用默認HttpClient
            HttpResponse res = client.execute(post);// 執行請求
            HttpEntity entity = res.getEntity();// 獲取返回entity對象
            result = EntityUtils.toString(entity, "utf-8");// 獲取返回后的字串
            // Shuts down the client's connections after the body has been read into result.
            client.getConnectionManager().shutdown();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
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
     * Binding is asynchronous, so the scanner is only created and started inside
     * onServiceConnected.
     */
    private void initializeScanner() {
        Intent i = new Intent(this, BleScanCallback.class);

        scanCallbackServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logWriter.i(TAG, "onServiceConnected");

                bleScanCallback = ((BleScanCallback.LocalBinder) service).getService();

                BleScanCallback.BleServiceListener listener = new BleScanCallback.BleServiceListener() {
                    @Override
                    public void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord, String deviceName) {

                        logWriter.i(TAG, "device.getAddress()= " + device.getAddress());
                        // Only the address stored in the database is accepted, with letter case
                        // ignored.
                        if (device.getAddress().equalsIgnoreCase(DeviceAddress) ) {
                            // BluetoothDevice equality compares addresses, so repeated hits for
                            // one device add no duplicate.
                            if(!reconnected_device_list.contains(device))
                                reconnected_device_list.add(device);

                            enteredUpdate = true;
                            bleDevice = device;
                            MainActivity.logWriter.i(TAG, "A device has been choice, name: " + device.getName() + ", address: " + device.getAddress());
                            isPaired = false;
                            CONNECTION_MODE = UNKNOWN_CONNECTION_MODE;
                            if(device.getBondState()==BluetoothDevice.BOND_NONE)
                            {
                                CONNECTION_MODE = NORMAL_CONNECTION_MODE;
                            }
                            enterOnce = 0;
                            // Passes the stored name and address to the update screen, not the
                            // values from the scanned device.
                            Intent ii = new Intent(OtaSollavelActivity.this, OtaSollavelStartActivity.class);
                            ii.putExtra("DEVICE_NAME", DeviceName);
                            ii.putExtra("DEVICE_ADDRESS", DeviceAddress);
                            startActivity(ii);
                            // Stopping the scan and closing progress end the download phase.
                            // progress must already exist from downloadServerFwFile.
                            scanner.stop();
                            progress.dismiss();
                        }
                    }
                };

                bleScanCallback.setServiceListener(listener);

                // The scanner is built from the adapter fetched in the download-success branch and
                // given SCAN_PERIOD of 500 before it starts.
                scanner = new BleDevicesScanner(mBluetoothAdapter, bleScanCallback);
                scanner.setScanPeriod(SCAN_PERIOD);
                scanner.start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared when the service connection is lost.
                bleScanCallback = null;
            }
        };

        bindService(i, scanCallbackServiceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.return_back:
                finish();
                break;
            case R.id.but_sle_firmware:
                // Shows the loading dialog that the version branch of the receiver later closes.
                operatingDialog = new LoadingDialog(this);
                operatingDialog.setTips(getResources().getString(R.string.action_upgrade_firmware_reading_device_info));
                operatingDialog.setCanceledOnTouchOutside(false);
                operatingDialog.show();
                readDeviceInfo();
                // Setting this after readDeviceInfo is fine, because receiver callbacks run on the
                // main thread and cannot arrive before onClick returns.
                bCheckFw = true;
                break;
            default:
                break;
        }
    }

    /**
     * Empties the shared list and replaces it with a new ArrayList.
     */
    public static void clearReconnDeviceList(){
        reconnected_device_list.clear();
        reconnected_device_list = null;
        reconnected_device_list = new ArrayList<BluetoothDevice>();
    }

    /**
     * Uses an exact, case-sensitive address match, unlike the case-insensitive filter in the scan
     * listener. It keeps looping after a hit, but the result is the same.
     */
    public static boolean matchConnectedDeviceInNewList(String address){
        boolean bFound = false;
        for(int i = 0 ; i < reconnected_device_list.size() ; i++){
            if(reconnected_device_list.get(i).getAddress().equals(address))
                bFound = true;
        }

        return bFound;
    }


    /**
     * Example: two devices with addresses first and second give "first,second". With no devices
     * the result is the empty string.
     */
    public static String getScannedDeviceListString(){
        String s = "";
        for(int i = 0 ; i < reconnected_device_list.size() ; i++){
            s = s + reconnected_device_list.get(i).getAddress() + ",";
        }

        if(s.length() > 0){
            s = s.substring(0 , s.length() - 1);
        }
        return s;
    }

    /**
     * Resets four values in the activity preferences to 0, each committed synchronously. onDestroy
     * calls this so the next visit starts from zero.
     */
    private void initialSomeImportantVariable(){
        editor.putInt(getString(R.string.setting_modified) , 0);
        editor.commit();

        editor.putInt(getString(R.string.updating_result) , 0);
        editor.commit();

        editor.putInt(getString(R.string.first_disconnect_flag) , 0);
        editor.commit();

        editor.putInt(getString(R.string.check_ota_loop) , 0);
        editor.commit();
    }

    @Override
    public void onBackPressed(){
        // Outside the update flow, back works normally. Once intoUpdate is set, back works only
        // while OtaSollavelStartUpdate.lockBackPressed is false.
        if(!intoUpdate){
            super.onBackPressed();
        }else{
            if(!OtaSollavelStartUpdate.lockBackPressed){
                super.onBackPressed();
            }
        }
    }

    /** Cleans listeners on the activity destroyed. */
    @Override
    protected void onDestroy() {
        logWriter.i(TAG, "onDestroy");

        // Preferences are reset first, then the scan stops, the service is unbound and the
        // receiver is removed. Unbinding happens only if a scan was started.
        initialSomeImportantVariable();

        if (scanner != null) {
            scanner.stop();
        }
        if (scanCallbackServiceConnection != null) {
            unbindService(scanCallbackServiceConnection);
        }

        // Pairs with the registerReceiver call in init.
        unregisterReceiver(mUpdateReceiver);

        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reconnects on every resume, including the first one after onCreate, as long as init
        // found an address.
        if(DeviceAddress != null){
            reconnectBleDevice(DeviceAddress);
        }
    }
}
