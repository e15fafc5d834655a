/*
 * Drives one write of user settings to the paired BLE device and shows its progress in a small
 * dialog-like screen. On creation it opens the database, registers a receiver for the service's
 * broadcasts, shows a starting message and asks BluetoothLeService to run "setpersonalinfo".
 * Broadcast results replace the message, and the close control becomes visible only on a final
 * success or failure. The infoType extra changes only the wording; the command sent is the same
 * for all three types.
 */
package com.lanratra.ibraceletplus.sport9.theme.premier;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.sport9.BluetoothLeService;
import com.lanratra.ibraceletplus.sport9.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.sport9.R;
import com.lanratra.ibraceletplus.sport9.bean.BleDeviceItem;

public class SetPersonalInfoActivity extends Activity{
	
	/**
	 * Extra key that callers set to INFO_PERSONAL, INFO_ALARM or INFO_SEDENTARY; if it is missing,
	 * the default INFO_PERSONAL is kept.
	 */
	public static final String infoTypeKey = "infoType";
	public static final int INFO_PERSONAL = 1;
	public static final int INFO_ALARM = 2;
	public static final int INFO_SEDENTARY = 3;
	
	private int infoType = INFO_PERSONAL;//1：个人信息 2：闹钟信息 3:久坐信息
	
	private static final String TAG = "SetPersonalInfoActivity";
	private TextView tvState;
	private LinearLayout llClose;
	/**
	 * Static and replaced on every initDb call, so it is shared by all instances and holds the
	 * most recently created helper.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	
	/**
	 * Screen-local progress codes used only by getStateDesc; they are separate from the
	 * BluetoothLeService state constants.
	 */
	public static final int STATE_START = 1;
	public static final int STATE_SUCCESS = 2;
	public static final int STATE_FAILED = 3;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setpersonalinfo);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey(infoTypeKey)) {
			infoType = extras.getInt(infoTypeKey);
		}
		
		init();
	}

	/**
	 * The message text depends on both infoType and state. An infoType or state outside the listed
	 * constants returns an empty string.
	 */
	private String getStateDesc(int state) {
		String s = "";
		switch (infoType) {
		case INFO_PERSONAL:
			if (state == STATE_START) {
				s = getResources().getString(R.string.app_set_personal_info_starting);
			} else if (state == STATE_SUCCESS) {
				s = getResources().getString(R.string.app_set_personal_info_success);
			} else if (state == STATE_FAILED) {
				s = getResources().getString(R.string.app_set_personal_info_error);
			}
			break;
		case INFO_ALARM:
			if (state == STATE_START) {
				s = getResources().getString(R.string.app_set_alarm_info_starting);
			} else if (state == STATE_SUCCESS) {
				s = getResources().getString(R.string.app_set_alarm_info_success);
			} else if (state == STATE_FAILED) {
				s = getResources().getString(R.string.app_set_alarm_info_error);
			}
			break;
		case INFO_SEDENTARY:
			if (state == STATE_START) {
				s = getResources().getString(R.string.app_set_sedentary_info_starting);
			} else if (state == STATE_SUCCESS) {
				s = getResources().getString(R.string.app_set_sedentary_info_success);
			} else if (state == STATE_FAILED) {
				s = getResources().getString(R.string.app_set_sedentary_info_error);
			}
			break;
		}
		return s;
	}

	private void init() {
		// The database must be opened before anything that reads the paired device through
		// iBraceletplusHelper.
		initDb();
		IntentFilter bleIntentFilter = new IntentFilter();
		bleIntentFilter.addAction("sport9.BLESTATECHANGED_BROADCAST");
		bleIntentFilter.addAction("sport9.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS");
		bleIntentFilter.addAction("sport9.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR");
		bleIntentFilter.addAction("sport9.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
		bleIntentFilter.addAction("sport9.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
		// Registered before the command is sent, so a quick result broadcast is not missed.
		// onDestroy must unregister it.
		this.registerReceiver(receiver, bleIntentFilter);
		
		tvState=(TextView) findViewById(R.id.tvState);
		tvState.setText(getStateDesc(STATE_START));
		llClose=(LinearLayout) findViewById(R.id.llClose);
		// Hidden at first so the user waits for an outcome. Success, error, connect failure and
		// send timeout each make it visible again.
		llClose.setVisibility(View.INVISIBLE);
		llClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		setPersonalInfo();

		Log.i(TAG, "init finish.");
	}

	private void initDb() {
		// Opens "ibraceletplus.db" with schema version 5 through the app's SQLiteOpenHelper
		// subclass.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(getApplicationContext(), "ibraceletplus.db", null, 5);
	}

	/**
	 * Asks the service to connect to the stored device address. Returns false without starting
	 * anything when no address is stored.
	 */
	private boolean connectDevice() {
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		if (bleDeviceItem.getBleDeviceAddress() != null) {
			String bleDeviceAddress = bleDeviceItem.getBleDeviceAddress();
			Intent intent = new Intent(this, BluetoothLeService.class);
			Bundle cmd = new Bundle();
			cmd.putString("cmd", "connect");
			cmd.putString("address", bleDeviceAddress);
			intent.putExtras(cmd);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ComponentName componentName = startService(intent);
			Log.d(TAG, "writeBleCmd result=" + componentName.toString());
			return true;
		} else {
			return false;
		}
	}

	private void setPersonalInfo() {
		// Starts the service with a command extra and no data. The service is expected to read the
		// values to send on its own.
		Intent intent = new Intent(this,BluetoothLeService.class);
		Bundle cmd = new Bundle();
		cmd.putString("cmd", "setpersonalinfo");
		intent.putExtras(cmd);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The state-change broadcast carries the state as an int extra, 0 if absent. The
			// timeout and connect-failure actions are mapped onto the matching service states so
			// that one handler updates the UI.
			if (action.equals("sport9.BLESTATECHANGED_BROADCAST")) {  
				int state = intent.getIntExtra("state", 0);  
				onNotifyBleState(state);
			}else if (action.equals("sport9.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS")) {
				tvState.setText(getStateDesc(STATE_SUCCESS));
				llClose.setVisibility(View.VISIBLE);
			}else if (action.equals("sport9.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR")) {
				tvState.setText(getStateDesc(STATE_FAILED));
				llClose.setVisibility(View.VISIBLE);
			}else if (action.equals("sport9.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR")) {
				onNotifyBleState(BluetoothLeService.STATE_CONNECT_FAILED);
			}else if (action.equals("sport9.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT")) {
				onNotifyBleState(BluetoothLeService.STATE_SEND_FAILED);
			}
		}
	};

	public void onNotifyBleState(int state) {
		Resources res = getResources();
		String strNotify = null;
		switch (state) {
		// On a new connection the command is sent again, and the connected text is overwritten
		// right away by the starting message.
		case BluetoothLeService.STATE_CONNECTED:
			if (tvState != null) {
				strNotify = res.getString(R.string.state_connected);
				tvState.setText(strNotify);
				setPersonalInfo();
				tvState.setText(getStateDesc(STATE_START));
			}
			break;
		// Shows readiness only; the close control stays as it was.
		case BluetoothLeService.STATE_READY:
			if (tvState != null) {
				strNotify = res.getString(R.string.state_connected_completed);
				tvState.setText(strNotify);
			}
			break;
		// Connect and send failures are final, so the user is allowed to close.
		case BluetoothLeService.STATE_CONNECT_FAILED:
			if (tvState != null) {
				strNotify = res.getString(R.string.state_connected_failed);
				tvState.setText(strNotify);
				llClose.setVisibility(View.VISIBLE);
			}
			break;
		case BluetoothLeService.STATE_SEND_FAILED:
			if (tvState != null) {
				strNotify = res.getString(R.string.state_send_data_failed);
				tvState.setText(strNotify);
				llClose.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in init. It runs before super.onDestroy so the receiver
		// stops getting broadcasts before teardown.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

}
