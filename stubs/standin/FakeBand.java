/*
 * Keeps the band's service list and a write handler per characteristic UUID, and hooks every GATT
 * the app opens through the device's connection interceptor. accept copies the services into that
 * gatt's shadow, enables their notify and indicate characteristics and wraps the app's callback in
 * Link. Link tells the band's own connected report from any other by the linking flag set around
 * notifyConnection. On a successful write it hands the shadow's latest written bytes to the
 * matching handler. onCommand answers through notifyApp, and a started sport keeps reposting
 * sportTick until its gatt disconnects or a later unrefused switch command arrives.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN: a plain stand-in for the fitness band (a device) under Robolectric's Bluetooth shadows, not a rebuild of
 * it. It speaks only what the app's code needs (APP.md, band protocol):
 * - it advertises its name to scans (the new scanner and legacy LeScanCallbacks);
 * - it accepts every GATT connection to its address (the app's BluetoothLeService and the OTA library each open
 *   their own); the connection completes when the main looper runs;
 * - Device Information 0x180A: Firmware Revision 0x2A26 (readable, the 12-character firmware string);
 * - command service 0xFFF0: write 0xFFF2, notify 0xFFF1. Switch sport [0x01, mode, start] is answered with
 *   [0x81, mode, status], personal info [0x02, height, weight, age, gender] with [0x82, status]; status 0, or 1
 *   after setRefuse(true). While a sport runs it notifies [0x83, mode, count high, count low] once a second,
 *   the count growing by 2 each time.
 * Everything the band sends goes through the main looper: a test idles it (idleFor for the counts).
 *
 * Extension points (the OTA service is added from its own file): addService + setWriteHandler give a service whose
 * written values the band sees, notifyApp notifies or indicates a value, drop ends every link as a reboot does;
 * connections made afterwards are accepted as before. Services must be added before the app connects.
 */
public class FakeBand {
	/** Sees a value the app wrote; runs before the app's onCharacteristicWrite. */
	public interface WriteHandler {
		void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value);
	}

	public static final int RSSI = -50;
	public final BluetoothDevice device;
	private final byte[] advertisement;
	private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
	private final Map<UUID, WriteHandler> writeHandlers = new HashMap<UUID, WriteHandler>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private final BluetoothGattCharacteristic answer;
	private boolean refuse = false;
	/** True while the band itself completes a connection (as opposed to the app's gatt.connect()). */
	private boolean linking = false;

	private BluetoothGatt sportGatt;
	private int sportMode;
	private int sportCount;
	private final Runnable sportTick = new Runnable() {
		@Override
		public void run() {
			if (!shadowOf(sportGatt).isConnected()) {
				return;
			}
			sportCount += 2;
			notifyApp(sportGatt, answer, new byte[] { (byte) 0x83, (byte) sportMode, (byte) (sportCount >> 8), (byte) sportCount });
			main.postDelayed(this, 1000);
		}
	};

	public static UUID uuid(int shortUuid) {
		return UUID.fromString(String.format("%1$08x-0000-1000-8000-00805f9b34fb", shortUuid));
	}

	/** A characteristic added to service; notify and indicate ones get their CCCD (0x2902). */
	public static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
			ch.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902),
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		service.addCharacteristic(ch);
		return ch;
	}

	public FakeBand(String address, String name, String firmware) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);

		BluetoothGattService info = new BluetoothGattService(uuid(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic(info, uuid(0x2A26), BluetoothGattCharacteristic.PROPERTY_READ)
				.setValue(firmware.getBytes(StandardCharsets.US_ASCII));
		addService(info);
		BluetoothGattService commands = new BluetoothGattService(uuid(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		answer = characteristic(commands, uuid(0xFFF1), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		characteristic(commands, uuid(0xFFF2), BluetoothGattCharacteristic.PROPERTY_WRITE);
		addService(commands);
		setWriteHandler(uuid(0xFFF2), new WriteHandler() {
			@Override
			public void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
				onCommand(gatt, value);
			}
		});
		shadowOf(device).setGattConnectionInterceptor(this::accept);

		// flags, complete local name, the command service's 16-bit UUID
		ByteArrayOutputStream adv = new ByteArrayOutputStream();
		byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
		adv.write(new byte[] { 2, 0x01, 0x06, (byte) (nameBytes.length + 1), 0x09 }, 0, 5);
		adv.write(nameBytes, 0, nameBytes.length);
		adv.write(new byte[] { 3, 0x03, (byte) 0xF0, (byte) 0xFF }, 0, 4);
		advertisement = adv.toByteArray();
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(scanResult());
		advertise();
	}

	private ScanResult scanResult() {
		return new ScanResult(device, ScanRecord.parseFromBytes(advertisement), RSSI, 0);
	}

	/** Delivers one advertisement to the scans now running (scans started later get it when they start, legacy ones only from here). */
	public void advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (ScanCallback cb : new ArrayList<ScanCallback>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
			cb.onScanResult(1, scanResult());
		}
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
			cb.onLeScan(device, RSSI, advertisement);
		}
	}

	public void setRefuse(boolean refuse) {
		this.refuse = refuse;
	}

	public void addService(BluetoothGattService service) {
		services.add(service);
	}

	public void setWriteHandler(UUID characteristic, WriteHandler handler) {
		writeHandlers.put(characteristic, handler);
	}

	/** Notifies (or indicates) value on characteristic to the app holding gatt, through the main looper. */
	public void notifyApp(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
		main.post(new Runnable() {
			@Override
			public void run() {
				if (!shadowOf(gatt).isConnected()) {
					return;
				}
				characteristic.setValue(value);
				shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
			}
		});
	}

	/** Ends every open link of the band through the main looper, as a reboot does. */
	public void drop() {
		main.post(new Runnable() {
			@Override
			public void run() {
				for (BluetoothGatt gatt : new ArrayList<BluetoothGatt>(shadowOf(device).getBluetoothGatts())) {
					if (shadowOf(gatt).isConnected()) {
						shadowOf(gatt).notifyDisconnection(device.getAddress());
					}
				}
			}
		});
	}

	private void onCommand(BluetoothGatt gatt, byte[] value) {
		byte status = (byte) (refuse ? 1 : 0);
		if (value[0] == 0x01) {
			if (!refuse) {
				main.removeCallbacks(sportTick);
				if (value[2] != 0) {
					sportGatt = gatt;
					sportMode = value[1];
					sportCount = 0;
					main.postDelayed(sportTick, 1000);
				}
			}
			notifyApp(gatt, answer, new byte[] { (byte) 0x81, value[1], status });
		} else if (value[0] == 0x02) {
			notifyApp(gatt, answer, new byte[] { (byte) 0x82, status });
		}
	}

	/** Runs for every gatt the app opens to the band: the band's services, and a callback that lets it see writes. */
	private void accept(final BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		for (BluetoothGattService service : services) {
			shadow.addDiscoverableService(service);
			for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
				if ((ch.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
					shadow.allowCharacteristicNotification(ch);
				}
			}
		}
		shadow.setGattCallback(new Link(shadow.getGattCallback()));
		complete(shadow);
	}

	/** Completes a connection through the main looper, as a radio link does. */
	private void complete(final ShadowBluetoothGatt shadow) {
		main.post(new Runnable() {
			@Override
			public void run() {
				if (!shadow.isClosed()) {
					linking = true;
					shadow.notifyConnection(device.getAddress());
					linking = false;
				}
			}
		});
	}

	/** The app's callback with the band in front of its writes; everything else is passed on as it is. */
	private class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Link(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
			WriteHandler handler = writeHandlers.get(ch.getUuid());
			if (handler != null && status == BluetoothGatt.GATT_SUCCESS) {
				handler.onWrite(gatt, ch, shadowOf(gatt).getLatestWrittenBytes());
			}
			app.onCharacteristicWrite(gatt, ch, status);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED && !linking) {
				// the app's gatt.connect(), which the shadow reports at once: the band answers later
				complete(shadowOf(gatt));
				return;
			}
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
			app.onCharacteristicRead(gatt, ch, value, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
			app.onCharacteristicChanged(gatt, ch, value);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status, byte[] value) {
			app.onDescriptorRead(gatt, d, status, value);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(gatt, d, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			app.onMtuChanged(gatt, mtu, status);
		}
	}
}
