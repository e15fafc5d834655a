/*
 * Base activity for the band screens. The first screen created opens the database helper and keeps
 * it in a static field, where every later screen and BluetoothLeService find it. Each command to
 * the band is a Bundle with a "cmd" string, sent to the service as a startService intent. Closing
 * a screen stops the service unless that screen cleared bStopService.
 */
package com.lanratra.ibraceletplus.sport9;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the band screens: holds the shared database helper and sends commands to BluetoothLeService.
 */
public class BleFragmentActivity extends FragmentActivity {
	/** Personal info defaults, used until the user stores other values. */
	public static final String DEFAULT_HEIGHT_CM = "170";
	public static final String DEFAULT_WEIGHT_KG = "65";
	public static final String DEFAULT_AGE = "25";
	public static final String DEFAULT_GENDER = "0";

	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

	/** Cleared by screens that keep the band service running when they close. */
	protected boolean bStopService = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per process; later screens reuse the same helper.
		if (iBraceletplusHelper == null) {
			iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);
		}
	}

	@Override
	protected void onDestroy() {
		if (bStopService) {
			// The service is only started, never bound, so this ends it and its link whichever
			// screen sent the commands.
			stopService(new Intent(this, BluetoothLeService.class));
		}
		super.onDestroy();
	}

	public Activity getActivity() {
		return this;
	}

	/**
	 * Metres walked for the given steps, with a stride of 0.415 times the stored height
	 * (running data "height", in cm; 170 by default, which gives 70.55 cm).
	 */
	public static int calcDistance(int steps) {
		// Integer.valueOf throws if the stored height is not a whole number. Example: 1000 steps
		// at 170 cm give 1000 * 170 * 0.415 / 100 = 705.5, cut to 705 m.
		int height = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "height", DEFAULT_HEIGHT_CM));
		return (int) (steps * height * 0.415 / 100);
	}

	protected void sendBleCmd(Bundle cmd) {
		Intent intent = new Intent(this, BluetoothLeService.class);
		intent.putExtras(cmd);
		// Starts the service if it is not running; each intent reaches onStartCommand with these
		// extras.
		startService(intent);
	}

	/** Asks the band for its firmware revision; the answer is sport9.ACTION_NOTIFY_GET_DEVICEVERSION. */
	public void readDeviceInfo() {
		Bundle cmd = new Bundle();
		cmd.putString("cmd", "readdeviceinfo");
		sendBleCmd(cmd);
	}

	/** Drops the band's link; with close the GATT client is released too, so another client may connect. */
	public void disconnect(boolean close) {
		Bundle cmd = new Bundle();
		cmd.putString("cmd", "disconnect");
		cmd.putBoolean("close", close);
		sendBleCmd(cmd);
	}

	public void reconnectBleDevice(String address) {
		Bundle cmd = new Bundle();
		cmd.putString("cmd", "connect");
		cmd.putString("address", address);
		sendBleCmd(cmd);
	}
}
