/*
 * Adds one service to a FakeBand and a write handler for each of its two characteristics, so every
 * successful write reaches onCommand or onData. onCommand compares only the first four bytes with
 * the library's request packets and replies on the command characteristic through the band's
 * notifyApp; a shorter value or an unknown head gets no reply. onData appends each packet from
 * index 4 on and acknowledges its first three bytes. The inLoader flag lets only the first loop
 * request drop the link until the procedure end clears it, and that end schedules its own drop.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.talnevik.ota_library.Tools.OtaPackets;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * STAND-IN: the band's OTA side (FLOW 1 of the talnevik OTA library) under Robolectric's Bluetooth shadows, added
 * to a {@link FakeBand} through its extension points. Not a rebuild of any firmware: it answers what OTA_Main sends,
 * with the packets of com.talnevik.ota_library.Tools.OtaPackets (layouts in that class's comment).
 * - Service 0000feba: 0xfa10 OTA_DATA (write, write without response, notify; 2901 "OTA_DATA", CCCD) and 0xfa11
 *   OTA_CMD (write, indicate; 2901 "OTA_CMD", CCCD). No 0xfa12/0xfa13, so the library runs FLOW 1.
 * - p() (OTA loop): q(). The first p() also reboots the band into its loader: the link drops right after q().
 * - f() / l() / n(): k() / m() / o() followed by the customer version, product version and firmware version.
 * - r(): slow mode [81 02 0C 02].
 * - x(): y(). Each data packet on 0xfa10 (address(3) + length(1) + data) is recorded; each one is
 *   acknowledged with OtaPackets.dataAck(address) on 0xfa10 (slow mode).
 * - z(): A(). B(): C(), then the band reboots into its firmware: the link drops REBOOT_MS of looper time later.
 * Everything it sends goes through FakeBand's main-looper delivery; create it before the app connects.
 */
public class FakeBandOta {
	private static final byte[] SLOW_MODE = new byte[] { (byte) 0x81, 0x02, 0x0C, 0x02 };
	/** How long the band takes, after its last reply, to reboot into its firmware. */
	private static final long REBOOT_MS = 1000;

	private final FakeBand band;
	private final byte[] customerVersion;
	private final byte[] productVersion;
	private final byte[] firmwareVersion;
	private final BluetoothGattCharacteristic dataChar;
	private final BluetoothGattCharacteristic cmdChar;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private boolean inLoader = false;
	private int packets = 0;

	/**
	 * @param customerVersion 4 bytes, matched against the firmware file's bytes 0..3
	 * @param productVersion  4 bytes, matched against the file's bytes 4..7
	 * @param firmwareVersion the running firmware's number, which the file's range (bytes 8..15) must contain
	 */
	public FakeBandOta(FakeBand band, byte[] customerVersion, byte[] productVersion, long firmwareVersion) {
		this.band = band;
		this.customerVersion = customerVersion.clone();
		this.productVersion = productVersion.clone();
		this.firmwareVersion = OtaFirmwareFile.uint32(firmwareVersion);

		BluetoothGattService ota = new BluetoothGattService(FakeBand.uuid(0xFEBA), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		dataChar = FakeBand.characteristic(ota, FakeBand.uuid(0xFA10), BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		describe(dataChar, "OTA_DATA");
		cmdChar = FakeBand.characteristic(ota, FakeBand.uuid(0xFA11), BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_INDICATE);
		describe(cmdChar, "OTA_CMD");
		band.addService(ota);
		band.setWriteHandler(dataChar.getUuid(), new FakeBand.WriteHandler() {
			@Override
			public void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
				onData(gatt, value);
			}
		});
		band.setWriteHandler(cmdChar.getUuid(), new FakeBand.WriteHandler() {
			@Override
			public void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
				onCommand(gatt, value);
			}
		});
	}

	/** The readable Characteristic User Description (0x2901), without a terminator. */
	private static void describe(BluetoothGattCharacteristic ch, String text) {
		BluetoothGattDescriptor d = new BluetoothGattDescriptor(FakeBand.uuid(0x2901), BluetoothGattDescriptor.PERMISSION_READ);
		d.setValue(text.getBytes(StandardCharsets.US_ASCII));
		ch.addDescriptor(d);
	}

	/** Every data byte received so far (the packets' data parts, in arrival order). */
	public byte[] getReceivedData() {
		return received.toByteArray();
	}

	/** Number of data packets received so far. */
	public int getReceivedPackets() {
		return packets;
	}

	private void onCommand(BluetoothGatt gatt, byte[] value) {
		if (value.length < 4) {
			return;
		}
		byte[] head = Arrays.copyOf(value, 4);
		if (Arrays.equals(head, OtaPackets.otaLoopRequest())) {
			answer(gatt, OtaPackets.otaLoopReply());
			if (!inLoader) {
				inLoader = true;
				band.drop();
			}
		} else if (Arrays.equals(head, OtaPackets.customerVersionRequest())) {
			answer(gatt, concat(OtaPackets.customerVersionReply(), customerVersion));
		} else if (Arrays.equals(head, OtaPackets.productVersionRequest())) {
			answer(gatt, concat(OtaPackets.productVersionReply(), productVersion));
		} else if (Arrays.equals(head, OtaPackets.firmwareVersionRequest())) {
			answer(gatt, concat(OtaPackets.firmwareVersionReply(), firmwareVersion));
		} else if (Arrays.equals(head, OtaPackets.highSpeedStructureRequest())) {
			answer(gatt, SLOW_MODE);
		} else if (Arrays.equals(head, OtaPackets.blockStartRequest())) {
			answer(gatt, OtaPackets.blockStartReply());
		} else if (Arrays.equals(head, OtaPackets.blockEndRequest())) {
			answer(gatt, OtaPackets.blockEndReply());
		} else if (Arrays.equals(head, OtaPackets.procedureEndRequest())) {
			answer(gatt, OtaPackets.procedureEndReply());
			inLoader = false;
			new Handler(Looper.getMainLooper()).postDelayed(band::drop, REBOOT_MS);
		}
	}

	private void onData(BluetoothGatt gatt, byte[] value) {
		received.write(value, 4, value.length - 4);
		packets++;
		band.notifyApp(gatt, dataChar, OtaPackets.dataAck(new byte[] { value[0], value[1], value[2] }));
	}

	private void answer(BluetoothGatt gatt, byte[] reply) {
		band.notifyApp(gatt, cmdChar, reply);
	}

	private static byte[] concat(byte[] first, byte[] second) {
		byte[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}
}
