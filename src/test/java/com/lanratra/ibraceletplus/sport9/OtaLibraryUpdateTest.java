package com.lanratra.ibraceletplus.sport9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.widget.TextView;

import com.talnevik.ota_library.OTA.OTA_Main;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.FakeBand;
import standin.ServiceHost;

/** OtaActivity's "select firmware", through the download, runs the library's OTA procedure on the band. */
@RunWith(RobolectricTestRunner.class)
public class OtaLibraryUpdateTest extends OtaUpdateBed {
	/**
	 * Kept in fields so that each test can read the screen and the progress dialog after
	 * selectAndDownload() returns.
	 */
	private OtaActivity screen;
	private ProgressDialog progress;

	/** "Select firmware", accept the offered version; returns once the download has been reported. */
	private void selectAndDownload() throws Exception {
		screen = Robolectric.buildActivity(OtaActivity.class).setup().get();
		screen.findViewById(R.id.but_sle_firmware).performClick();
		// Waits for an AlertDialog that carries the offer text, since other dialogs may show
		// first.
		until("the offer of the new version", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& app.getString(R.string.new_version_arrived).equals(message((AlertDialog) ShadowDialog.getLatestDialog())));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("the download dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The same ProgressDialog shows the download and then the upgrade, so one reference is
		// followed throughout.
		progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Any message other than the download-in-progress text means the download has ended and
		// the procedure has taken over the dialog.
		until("the download", () -> !app.getString(R.string.download_new_firmware_version_file_proceeding).equals(message(progress)));
	}

	private static String message(AlertDialog dialog) {
		// A dialog without a message view gives "", so the waits can compare it without a null
		// check.
		TextView text = dialog.findViewById(android.R.id.message);
		return text == null ? "" : text.getText().toString();
	}

	@Test
	public void procedureRunsToTheEndAndTheBandIsConnectedAgain() throws Exception {
		// The served file's customer version matches the one the band's OTA service was built
		// with, so the procedure does not refuse it.
		serve(CUSTOMER, 0);
		selectAndDownload();
		String success = app.getString(R.string.upgrade_new_firmware_version_file_success);
		until("the success message", () -> success.equals(message(progress)));
		// 8 packets of 128 bytes, 2 blocks: 8 + 2 * 2 + 4
		assertEquals(16, progress.getMax());
		assertEquals(16, progress.getProgress());
		// Broadcasts are counted before the wait, so the ready state sent during set-up is not
		// mistaken for the reconnection after the update.
		int mark = broadcasts();
		until("the band connected again", () -> ready(mark));
		// Two 512-byte blocks make 1024 bytes, sent as 8 packets of 128, and the band must have
		// received all of them in address order.
		assertArrayEquals(image, ota.getReceivedData());
		assertEquals(8, ota.getReceivedPackets());

		// the band reboots into the new firmware: the dialog closes, and the update does not start again
		until("the dialog closed", () -> !progress.isShowing());
		// Thirty seconds of looper time give any retry or restart the chance to happen before the
		// checks below.
		ServiceHost.advance(Duration.ofSeconds(30));
		assertFalse(app.getString(R.string.upgrade_new_firmware_version_file_proceeding).equals(message(progress)));
		// A single importFile log line means the downloaded file was loaded into the procedure
		// only once.
		assertEquals(1, ShadowLog.getLogsForTag("OtaActivity").stream().filter(l -> l.msg.startsWith("importFile")).count());
		int again = broadcasts();
		// Counting broadcasts first lets the wait skip the version reads sent before this second
		// press.
		screen.findViewById(R.id.but_sle_firmware).performClick();
		until("the version read again", () -> shadowOf(app).getBroadcastIntents().stream().skip(again)
				.anyMatch(i -> "sport9.ACTION_NOTIFY_GET_DEVICEVERSION".equals(i.getAction())));
	}

	@Test
	public void otherCustomerVersionStopsOnTheErrorReport() throws Exception {
		// Customer version 0x12 differs from the band's 0x11, so the library must stop before
		// sending any data.
		serve(new byte[] { 0, 0, 0, 0x12 }, 0);
		selectAndDownload();
		// The log line the screen writes for the library's error code; the wait below looks for
		// exactly this text.
		String report = "ErrorReport " + OTA_Main.NOT_MATCH_CUSTOMER_VERSION + " null";
		until("the error report", () -> ShadowLog.getLogsForTag("OtaActivity").stream().anyMatch(l -> report.equals(l.msg)));
		// Five more seconds of looper time show that the procedure stays stopped and does not
		// retry.
		ServiceHost.advance(Duration.ofSeconds(5));
		assertEquals(0, ota.getReceivedPackets());
		assertTrue(progress.getProgress() < progress.getMax());
		assertFalse(app.getString(R.string.upgrade_new_firmware_version_file_success).equals(message(progress)));
	}

	@Test
	public void threeByteServiceWhoseCharacteristicsHaveMorePropertiesIsTaken() throws Exception {
		// the band also offers the 3-byte update service, not asking for the user's app update (0xffb3);
		// its response characteristic can be read too, its code request one written with response too
		BluetoothGattService threeByte = new BluetoothGattService(FakeBand.uuid(0xFFB0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		FakeBand.characteristic(threeByte, FakeBand.uuid(0xFFB1),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
		FakeBand.characteristic(threeByte, FakeBand.uuid(0xFFB2),
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
		FakeBand.characteristic(threeByte, FakeBand.uuid(0xFFB3), BluetoothGattCharacteristic.PROPERTY_READ).setValue(new byte[] { 0 });
		// Added before serve() and before the screen is built, so the service is present when the
		// procedure inspects the band.
		band.addService(threeByte);
		serve(CUSTOMER, 0);
		selectAndDownload();
		// The log line the screen writes when the procedure chooses the 3-byte flow.
		String taken = "onAutoUpdateCheck " + OTA_Main.FLOW_3BYTE + " 0 false";
		// An error report also ends the wait, so a refused service fails at the assert below
		// instead of running into the 20 s timeout.
		until("the 3-byte service checked", () -> ShadowLog.getLogsForTag("OtaActivity").stream()
				.anyMatch(l -> taken.equals(l.msg) || l.msg.startsWith("ErrorReport")));
		assertTrue(ShadowLog.getLogsForTag("OtaActivity").stream().anyMatch(l -> taken.equals(l.msg)));
	}
}
