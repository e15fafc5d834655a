/*
 * onStartCommand and the connection, discovery, descriptor, read and write callbacks all run under
 * the service's own lock, and only they change linkState, busy, current and queue. A connection
 * moves from IDLE to CONNECTING, to CONNECTED while services are discovered, then through the
 * notification descriptor write to READY. Any step that fails returns to IDLE through
 * connectFailed, which fails the whole queue. On READY the firmware read goes to the head of the
 * queue and next() drains it one GATT operation at a time: each callback clears busy and calls
 * next() again. Band notifications become broadcasts in onBandData without touching the queue.
 */
package com.lanratra.ibraceletplus.sport9;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Owns the band's GATT link. Commands arrive as startService intents with a "cmd" extra (connect, setpersonalinfo,
 * startsport, readdeviceinfo, disconnect, scan, stopscan); answers leave as sport9.* broadcasts.
 *
 * Band protocol: command service 0xFFF0, written on 0xFFF2, answered on 0xFFF1 (notifications):
 * switch sport [0x01, mode, start] -> [0x81, mode, status]; personal info [0x02, height, weight, age, gender]
 * -> [0x82, status]; while a sport runs [0x83, mode, count high, count low]. Status 0 is ok.
 * Device Information 0x180A holds the firmware revision 0x2A26 (12 ASCII characters).
 *
 * A command that arrives while the link is not ready connects the bound band first and goes out once it is ready.
 * GATT operations run one at a time, each started when the previous one called back.
 * A switch-sport command that does not reach the band is answered with sport9.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR.
 */
public class BluetoothLeService extends Service {
	private static final String TAG = "BluetoothLeService";

	public static final UUID SERVICE_DEVICE_INFO = uuid16(0x180A);
	public static final UUID CHAR_FIRMWARE_REVISION = uuid16(0x2A26);
	public static final UUID SERVICE_COMMAND = uuid16(0xFFF0);
	public static final UUID CHAR_COMMAND_NOTIFY = uuid16(0xFFF1);
	public static final UUID CHAR_COMMAND_WRITE = uuid16(0xFFF2);
	public static final UUID DESCRIPTOR_CCCD = uuid16(0x2902);

	/** Values of the "state" extra of sport9.BLESTATECHANGED_BROADCAST. */
	public static final int STATE_IDLE = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_READY = 3;
	public static final int STATE_CONNECT_FAILED = 4;
	public static final int STATE_SEND_FAILED = 5;

	/**
	 * Ten seconds; when it runs out, scanTimeout stops the scan and broadcasts
	 * sport9.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT.
	 */
	private static final long SCAN_PERIOD = 10 * 1000;
	/** Queue entry that reads the firmware revision instead of writing a command. */
	private static final byte[] READ_FIRMWARE = new byte[0];

	private BluetoothAdapter adapter;
	private IBraceletplusSQLiteHelper ownHelper;
	/**
	 * Bound to the main looper, so the scan timeout runs on the main thread, where onStartCommand
	 * also runs.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private BluetoothGatt gatt;
	private String address;
	/**
	 * One of the STATE_ values. STATE_IDLE also marks a disconnect the service asked for, which
	 * onLinkStateChange then ignores.
	 */
	private int linkState = STATE_IDLE;
	/**
	 * True from the start of a GATT read or write until its callback; next() starts nothing while
	 * it is set.
	 */
	private boolean busy = false;
	/** The operation under way while busy. */
	private byte[] current;
	/**
	 * Set by readdeviceinfo. The next successful firmware read broadcasts the version once and
	 * clears it, and every failure path clears it too.
	 */
	private boolean versionWanted = false;
	/**
	 * Holds command payloads and READ_FIRMWARE in sending order. READ_FIRMWARE is recognised by
	 * identity, so a command array of length 0 would still count as a write.
	 */
	private final LinkedList<byte[]> queue = new LinkedList<byte[]>();
	private boolean scanning = false;

	public static UUID uuid16(int shortUuid) {
		// Places the 16-bit value in the Bluetooth base UUID: 0xFFF0 gives
		// 0000fff0-0000-1000-8000-00805f9b34fb.
		return UUID.fromString(String.format("%1$08x-0000-1000-8000-00805f9b34fb", shortUuid));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// The intent must not be null. Unknown or missing commands fall through and are ignored.
		String cmd = intent.getStringExtra("cmd");
		Log.i(TAG, "cmd " + cmd);
		if ("connect".equals(cmd)) {
			connect(intent.getStringExtra("address"));
		} else if ("setpersonalinfo".equals(cmd)) {
			// Each value is narrowed to one byte, so only its low eight bits reach the band: a
			// stored height of 300 is sent as 44. Integer.valueOf throws on a stored value that is
			// not a whole number.
			send(new byte[] { 0x02, (byte) personalInfo("height", BleFragmentActivity.DEFAULT_HEIGHT_CM),
					(byte) personalInfo("weight", BleFragmentActivity.DEFAULT_WEIGHT_KG),
					(byte) personalInfo("age", BleFragmentActivity.DEFAULT_AGE),
					(byte) personalInfo("gender", BleFragmentActivity.DEFAULT_GENDER) });
		} else if ("startsport".equals(cmd)) {
			// Missing extras send 0 for both mode and start.
			send(new byte[] { 0x01, (byte) intent.getIntExtra("sportMode", 0), (byte) intent.getIntExtra("start", 0) });
		} else if ("readdeviceinfo".equals(cmd)) {
			versionWanted = true;
			// When READY, the read is queued behind earlier commands. Otherwise the connection's
			// own first read answers, so nothing is queued here.
			if (linkState == STATE_READY) {
				queue.add(READ_FIRMWARE);
				next();
			} else {
				// every connection starts with this read
				connectBoundDevice();
			}
		} else if ("disconnect".equals(cmd)) {
			disconnect(intent.getBooleanExtra("close", false));
		} else if ("scan".equals(cmd)) {
			startScan();
		} else if ("stopscan".equals(cmd)) {
			stopScan();
		}
		return START_NOT_STICKY;
	}

	@Override
	public synchronized void onDestroy() {
		// disconnect clears the queue directly, so commands still waiting here get no switch-sport
		// error broadcast.
		stopScan();
		disconnect(true);
		super.onDestroy();
	}

	private IBraceletplusSQLiteHelper db() {
		// The screens' shared helper is preferred. The service opens its own only when no screen
		// has created one, and keeps it for its lifetime.
		if (BleFragmentActivity.iBraceletplusHelper != null) {
			return BleFragmentActivity.iBraceletplusHelper;
		}
		if (ownHelper == null) {
			ownHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 5);
		}
		return ownHelper;
	}

	private int personalInfo(String key, String defaultValue) {
		// Throws if the stored value is not a whole number; a missing key gives the default passed
		// in.
		return Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(db(), key, defaultValue));
	}

	private void broadcastState(int state) {
		Log.i(TAG, "state " + state);
		Intent intent = new Intent("sport9.BLESTATECHANGED_BROADCAST");
		intent.putExtra("state", state);
		sendBroadcast(intent);
	}

	private void send(byte[] command) {
		// Queued even when the link is down. The connection started below sends it once READY,
		// after the firmware read that goes first.
		queue.add(command);
		if (linkState == STATE_READY) {
			next();
		} else {
			connectBoundDevice();
		}
	}

	/** Connects the bound band unless a connection is already under way; without a bound band the queue fails. */
	private void connectBoundDevice() {
		// Any state but IDLE means a connection is under way or up, and its READY step will drain
		// the queue.
		if (linkState != STATE_IDLE) {
			return;
		}
		String bound = IBraceletplusSQLiteHelper.getBleDeviceInfo(db()).getBleDeviceAddress();
		// No band bound: each queued switch-sport command gets its error broadcast, and then
		// STATE_SEND_FAILED goes out once.
		if (bound == null) {
			dropQueue();
			versionWanted = false;
			broadcastState(STATE_SEND_FAILED);
			return;
		}
		connect(bound);
	}

	private void connect(String address) {
		// The same band is already connecting or connected, so nothing is done.
		if (gatt != null && address.equals(this.address) && linkState != STATE_IDLE) {
			return;
		}
		// A client for another band is closed; its late callbacks then fail the g != gatt checks
		// and are ignored.
		if (gatt != null && !address.equals(this.address)) {
			gatt.close();
			gatt = null;
		}
		this.address = address;
		linkState = STATE_CONNECTING;
		// Reset so the new link starts with no operation outstanding.
		busy = false;
		if (gatt == null) {
			// autoConnect false makes a direct connection attempt; the result arrives in
			// onLinkStateChange.
			gatt = adapter.getRemoteDevice(address).connectGatt(this, false, callback);
		} else if (!gatt.connect()) {
			connectFailed();
		}
	}

	private void connectFailed() {
		// gatt is never null here: every caller runs only after a client was made and matched.
		gatt.close();
		gatt = null;
		linkState = STATE_IDLE;
		busy = false;
		dropQueue();
		versionWanted = false;
		broadcastState(STATE_CONNECT_FAILED);
	}

	private void disconnect(boolean close) {
		// cleared first: the link's own disconnection callback is then not taken for a lost link
		linkState = STATE_IDLE;
		busy = false;
		// Cleared without notSent, so commands dropped by an explicit disconnect get no
		// switch-sport error broadcast.
		queue.clear();
		versionWanted = false;
		if (gatt == null) {
			return;
		}
		gatt.disconnect();
		// Without close the client is kept, and connect() reuses it for the same address.
		if (close) {
			gatt.close();
			gatt = null;
		}
	}

	/** Starts queued operations while the link is ready and none is outstanding. */
	private void next() {
		// The loop only turns again after a start that failed, because a started operation keeps
		// busy set until its callback.
		while (linkState == STATE_READY && !busy && !queue.isEmpty()) {
			byte[] op = queue.poll();
			busy = true;
			current = op;
			boolean started;
			// Identity check: only the shared READ_FIRMWARE array means a read; every other entry
			// is written to the command characteristic.
			if (op == READ_FIRMWARE) {
				started = gatt.readCharacteristic(
						gatt.getService(SERVICE_DEVICE_INFO).getCharacteristic(CHAR_FIRMWARE_REVISION));
			} else {
				BluetoothGattCharacteristic ch = gatt.getService(SERVICE_COMMAND).getCharacteristic(CHAR_COMMAND_WRITE);
				ch.setValue(op);
				started = gatt.writeCharacteristic(ch);
			}
			// A refused start fails only this entry, and the loop tries the next one at once.
			if (!started) {
				busy = false;
				broadcastState(STATE_SEND_FAILED);
				notSent(op);
			}
		}
	}

	/** A switch-sport command that did not reach the band gets the band's refusal, which the workout screens handle. */
	private void notSent(byte[] op) {
		// 0x01 is the switch-sport opcode; READ_FIRMWARE has length 0 and is skipped by the length
		// check.
		if (op.length > 0 && op[0] == 0x01) {
			sendBroadcast(new Intent("sport9.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR"));
		}
	}

	/** Empties the queue: none of it reaches the band. */
	private void dropQueue() {
		for (byte[] op : queue) {
			notSent(op);
		}
		queue.clear();
	}

	private void onLinkStateChange(BluetoothGatt g, int status, int newState) {
		if (g != gatt) {
			return;
		}
		// Connected: discovery follows, and its callback continues the chain. A refused discovery
		// fails the attempt.
		if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
			linkState = STATE_CONNECTED;
			broadcastState(STATE_CONNECTED);
			if (!g.discoverServices()) {
				connectFailed();
			}
			return;
		}
		if (linkState == STATE_IDLE) {
			// asked for by disconnect
			return;
		}
		// Dropped or failed before READY, during connecting, discovery or the descriptor write:
		// the attempt fails as a whole.
		if (linkState != STATE_READY) {
			connectFailed();
			return;
		}
		// the link was lost: what was still to be sent fails
		boolean pending = busy || !queue.isEmpty();
		// The operation in flight counts too, so a switch-sport write lost with the link still
		// gets its error broadcast.
		if (busy) {
			notSent(current);
		}
		linkState = STATE_IDLE;
		busy = false;
		dropQueue();
		versionWanted = false;
		// STATE_SEND_FAILED goes out only when something was lost; a ready, idle link that drops
		// broadcasts no state at all.
		if (pending) {
			broadcastState(STATE_SEND_FAILED);
		}
	}

	private void onServicesFound(BluetoothGatt g, int status) {
		if (g != gatt) {
			return;
		}
		BluetoothGattService command = g.getService(SERVICE_COMMAND);
		BluetoothGattCharacteristic notify = command == null ? null : command.getCharacteristic(CHAR_COMMAND_NOTIFY);
		// Both the command service with its notify characteristic and Device Information must be
		// present, because next() later uses them without null checks.
		if (status != BluetoothGatt.GATT_SUCCESS || notify == null || g.getService(SERVICE_DEVICE_INFO) == null
				|| !g.setCharacteristicNotification(notify, true)) {
			connectFailed();
			return;
		}
		// The band notifies only once this CCCD value is written; the write's callback leads to
		// onNotificationsOn.
		BluetoothGattDescriptor cccd = notify.getDescriptor(DESCRIPTOR_CCCD);
		cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		if (!g.writeDescriptor(cccd)) {
			connectFailed();
		}
	}

	private void onNotificationsOn(BluetoothGatt g, int status) {
		if (g != gatt) {
			return;
		}
		if (status != BluetoothGatt.GATT_SUCCESS) {
			connectFailed();
			return;
		}
		// Every descriptor write lands here, and the service writes only the CCCD, so this is the
		// last connection step.
		linkState = STATE_READY;
		broadcastState(STATE_READY);
		// addFirst puts the firmware read ahead of commands queued while connecting, so the
		// version is stored on every connection.
		queue.addFirst(READ_FIRMWARE);
		next();
	}

	private void onRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
		if (g != gatt) {
			return;
		}
		// Failed reads and other characteristics still clear busy below, so the queue never stalls
		// on them.
		if (status == BluetoothGatt.GATT_SUCCESS && CHAR_FIRMWARE_REVISION.equals(ch.getUuid())) {
			String version = toHex(ch.getValue());
			// Stored under device_fw_ plus the address without colons, e.g. 12:34:56:78:9A:BC
			// gives device_fw_123456789ABC. It is saved on every connection, whether or not a
			// screen asked.
			IBraceletplusSQLiteHelper.setRunningData(db(), "device_fw_" + g.getDevice().getAddress().replace(":", ""), version);
			if (versionWanted) {
				versionWanted = false;
				Intent intent = new Intent("sport9.ACTION_NOTIFY_GET_DEVICEVERSION");
				intent.putExtra("deviceVersion", version);
				sendBroadcast(intent);
			}
		}
		busy = false;
		next();
	}

	private void onWritten(BluetoothGatt g, int status) {
		if (g != gatt) {
			return;
		}
		busy = false;
		// A failed write fails only this entry; the rest of the queue goes on.
		if (status != BluetoothGatt.GATT_SUCCESS) {
			broadcastState(STATE_SEND_FAILED);
			notSent(current);
		}
		next();
	}

	private void onBandData(byte[] v) {
		// The opcode is read unsigned so that 0x81 to 0x83 match; any other opcode is ignored.
		switch (v[0] & 0xFF) {
		case 0x81:
			// Status byte 0 means ok: [0x81, mode, 0] is success, and any other status is the
			// refusal.
			sendBroadcast(new Intent(v[2] == 0 ? "sport9.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS"
					: "sport9.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR"));
			break;
		case 0x82:
			sendBroadcast(new Intent(v[1] == 0 ? "sport9.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS"
					: "sport9.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR"));
			break;
		case 0x83:
			Intent intent = new Intent("sport9.ACTION_NOTIFY_SPORT_DATA");
			intent.putExtra("sportMode", (int) v[1]);
			// Big-endian count, read unsigned: [0x83, 2, 0x01, 0x2C] gives sportCount 300.
			intent.putExtra("sportCount", ((v[2] & 0xFF) << 8) | (v[3] & 0xFF));
			sendBroadcast(intent);
			break;
		default:
			break;
		}
	}

	/** Two uppercase hex digits a byte, no separators. */
	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Example: bytes 0x31 0x2E give "312E", so a 12-character revision becomes 24 hex
			// digits.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			// Callbacks run on a binder thread; the lock keeps them from interleaving with
			// onStartCommand.
			synchronized (BluetoothLeService.this) {
				onLinkStateChange(g, status, newState);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			synchronized (BluetoothLeService.this) {
				onServicesFound(g, status);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			synchronized (BluetoothLeService.this) {
				onNotificationsOn(g, status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			synchronized (BluetoothLeService.this) {
				onRead(g, ch, status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			synchronized (BluetoothLeService.this) {
				onWritten(g, status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
			// Not under the lock: onBandData reads only the value and sends broadcasts.
			if (CHAR_COMMAND_NOTIFY.equals(ch.getUuid())) {
				onBandData(ch.getValue());
			}
		}
	};

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			Intent intent = new Intent("sport9.SCANDEVICEDATA_BROADCAST");
			// The name may be null for devices that advertise none.
			intent.putExtra("device_name", result.getDevice().getName());
			intent.putExtra("device_mac_address", result.getDevice().getAddress());
			intent.putExtra("device_rssi", result.getRssi());
			sendBroadcast(intent);
		}
	};

	private final Runnable scanTimeout = new Runnable() {
		@Override
		public void run() {
			// Takes the lock like every other entry point; the timeout broadcast goes out after
			// the scan has stopped.
			synchronized (BluetoothLeService.this) {
				stopScan();
			}
			sendBroadcast(new Intent("sport9.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT"));
		}
	};

	/** Scans for SCAN_PERIOD; a new scan command starts the period again. */
	private void startScan() {
		// Stops any running scan and removes its timeout, so a repeated scan command restarts the
		// ten seconds instead of adding a second timer.
		stopScan();
		adapter.getBluetoothLeScanner().startScan(scanCallback);
		scanning = true;
		handler.postDelayed(scanTimeout, SCAN_PERIOD);
	}

	private void stopScan() {
		// Removed first, so a stop by command leaves no timeout broadcast behind.
		handler.removeCallbacks(scanTimeout);
		if (scanning) {
			scanning = false;
			adapter.getBluetoothLeScanner().stopScan(scanCallback);
		}
	}
}
