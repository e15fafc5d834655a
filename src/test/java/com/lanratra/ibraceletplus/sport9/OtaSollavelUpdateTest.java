/*
 * Runs OtaSollavelActivity's update. The first screen downloads the offered file, its scan finds
 * the bound band, and it starts OtaSollavelStartActivity with the band's address; that screen runs
 * the procedure and reports in a status text. The tests move both activities through their
 * lifecycles by hand, pausing the first while the update screen is up and restarting it once that
 * screen is destroyed. They cover a full update, a refused customer version, a missing download
 * and a truncated file, each judged by the status text, the packets the band received and the end
 * broadcast.
 */
package com.lanratra.ibraceletplus.sport9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.talnevik.ota_library.OTA.OTA_Main;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.ServiceHost;

/**
 * OtaSollavelActivity's "select firmware", through the download, scans for the bound band and opens
 * the update screen, which runs the procedure on the downloaded file.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaSollavelUpdateTest extends OtaUpdateBed {
	/**
	 * Controllers rather than activities, so the tests can move both screens through pause, stop,
	 * restart and destroy.
	 */
	private ActivityController<OtaSollavelActivity> screen;
	private ActivityController<OtaSollavelStartActivity> update;

	private static boolean dialogSays(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog may be null before any dialog shows, or may lack a message view; both
		// count as not saying the text.
		TextView message = d == null ? null : d.findViewById(android.R.id.message);
		return message != null && text.equals(message.getText().toString());
	}

	/** "Select firmware", accept the offer, download; the scan finds the band and the update screen opens. */
	private OtaSollavelStartActivity selectDownloadAndScan() throws Exception {
		screen = Robolectric.buildActivity(OtaSollavelActivity.class).setup();
		screen.get().findViewById(R.id.but_sle_firmware).performClick();
		until("the offer of the new version", () -> dialogSays("Firmware V012 is available."));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peek leaves the start queued, and the get below takes it, so a later check would not see
		// it again.
		until("the update screen", () -> shadowOf(screen.get()).peekNextStartedActivity() != null);
		Intent started = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(OtaSollavelStartActivity.class.getName(), started.getComponent().getClassName());
		// The scan must have matched the band bound in OtaUpdateBed.
		assertEquals(ADDRESS, started.getStringExtra("DEVICE_ADDRESS"));
		// The first screen is paused and stopped as it would be under the update screen that
		// covers it.
		screen.pause().stop();
		// The update screen is built from the exact intent the first screen started, extras
		// included.
		update = Robolectric.buildActivity(OtaSollavelStartActivity.class, started).setup();
		return update.get();
	}

	/** The update screen closed: the first screen comes back. */
	private void backToTheFirstScreen() {
		// The update screen is destroyed before the first one resumes, the order the app sees when
		// that screen finishes.
		update.pause().stop().destroy();
		screen.restart().resume();
	}

	private boolean otaEndSent() {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "sport9.ACTION_NOTIFY_UPdateOTAEND".equals(i.getAction()));
	}

	/** A successful update never shows an error report on the way. */
	private boolean noErrorShown(OtaSollavelStartActivity updating) {
		// Asserting inside a wait condition fails the test as soon as an error status appears, not
		// at the timeout; returning true lets the check lead an && chain.
		assertFalse(((TextView) updating.findViewById(R.id.sollavel_update_status)).getText().toString().startsWith("Update error"));
		return true;
	}

	@Test
	public void bandFoundUpdatedAndConnectedAgain() throws Exception {
		serve(CUSTOMER, 0);
		OtaSollavelStartActivity updating = selectDownloadAndScan();
		// Waits until the band has taken at least one packet, so the checks below see the update
		// in the middle of its transfer.
		until("the transfer", () -> noErrorShown(updating) && ota.getReceivedPackets() > 0);
		assertTrue(OtaSollavelActivity.intoUpdate);
		assertEquals(ADDRESS, OtaSollavelStartUpdate.getTheDeviceAddrWhichHadConnected());
		String status = ((TextView) updating.findViewById(R.id.sollavel_update_status)).getText().toString();
		// Either direction of the transfer may be the one under way at this moment.
		assertTrue(status, status.equals(app.getString(R.string.master2slave)) || status.equals(app.getString(R.string.slave2master)));
		// Back pressed on both screens during the transfer must be ignored, so neither screen
		// finishes.
		updating.onBackPressed();
		screen.get().onBackPressed();
		assertFalse(updating.isFinishing());
		assertFalse(screen.get().isFinishing());

		// The update screen finishes by itself when the procedure ends.
		until("the end of the update", () -> noErrorShown(updating) && updating.isFinishing());
		assertTrue(otaEndSent());
		assertArrayEquals(image, ota.getReceivedData());
		// Broadcasts are counted before going back, so only a reconnection after the update
		// satisfies ready(mark).
		int mark = broadcasts();
		backToTheFirstScreen();
		until("the success dialog", () -> dialogSays(app.getString(R.string.upgrade_new_firmware_version_file_success)));
		until("the band connected again", () -> ready(mark));
		// The flag that was set while updating is cleared once the first screen is back and the
		// band has reconnected.
		assertFalse(OtaSollavelActivity.intoUpdate);
	}

	/** An update the procedure stops: the status says why, no data went out, Back closes the screen, no success. */
	private void stopsShowing(String status) throws Exception {
		OtaSollavelStartActivity updating = selectDownloadAndScan();
		TextView text = updating.findViewById(R.id.sollavel_update_status);
		// Waits for the exact status given; any other stop text keeps the wait going until the
		// timeout.
		until("the status " + status, () -> status.equals(text.getText().toString()));
		// Five more seconds of looper time show that the status stays and nothing is sent
		// afterwards.
		ServiceHost.advance(Duration.ofSeconds(5));
		assertEquals(status, text.getText().toString());
		assertEquals(0, ota.getReceivedPackets());
		assertFalse(otaEndSent());
		// Once the procedure has stopped, Back closes the update screen, unlike during a transfer.
		updating.onBackPressed();
		assertTrue(updating.isFinishing());
		backToTheFirstScreen();
		// Lets anything the restarted first screen posts run before checking that no success
		// dialog appeared.
		ServiceHost.settle();
		assertFalse(dialogSays(app.getString(R.string.upgrade_new_firmware_version_file_success)));
	}

	@Test
	public void otherCustomerVersionStopsOnTheErrorReport() throws Exception {
		// Customer version 0x12 against the band's 0x11: the procedure refuses the file.
		serve(new byte[] { 0, 0, 0, 0x12 }, 0);
		stopsShowing(app.getString(R.string.ota_error_report, OTA_Main.NOT_MATCH_CUSTOMER_VERSION, ""));
	}

	@Test
	public void noDownloadedFileShowsTheNoFileReport() throws Exception {
		// serve() is never called here: the update screen is started directly with the band's name
		// and address, and no file has been downloaded.
		OtaSollavelStartActivity updating = Robolectric.buildActivity(OtaSollavelStartActivity.class, new Intent(app,
				OtaSollavelStartActivity.class).putExtra("DEVICE_NAME", NAME).putExtra("DEVICE_ADDRESS", ADDRESS)).setup().get();
		TextView text = updating.findViewById(R.id.sollavel_update_status);
		String status = app.getString(R.string.ota_error_report, OTA_Main.FILE_HAS_NOT_CHOSE, "");
		until("the no-file report", () -> status.equals(text.getText().toString()));
		ServiceHost.advance(Duration.ofSeconds(5));
		assertEquals(status, text.getText().toString());
		updating.onBackPressed();
		assertTrue(updating.isFinishing());
	}

	@Test
	public void truncatedFileIsRefused() throws Exception {
		// Dropping the last 100 bytes of the served file makes the procedure stop with the
		// connection-error status without sending anything.
		serve(CUSTOMER, 100);
		stopsShowing(app.getString(R.string.device_conn_error));
	}
}
