package com.lanratra.ibraceletplus.sport9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lanratra.ibraceletplus.sport9.newui.MainActivity;
import com.lanratra.ibraceletplus.sport9.newui.MainScreen;
import com.lanratra.ibraceletplus.sport9.util.SysUtils;
import com.sollavel.Ble.BleScanCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.FakeBand;
import standin.FirmwareServer;
import standin.ServiceHost;

/** Both firmware updates up to the downloaded file: main screen -> firmware screen -> band -> firmware server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {
	/**
	 * Indexes of the two firmware screens in the main screen's list of entries; they match
	 * positions 11 and 12 of the screen list that MainActivityTest walks.
	 */
	private static final int OTA = 11, OTA_SOLLAVEL = 12; // main screen entries
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private FirmwareServer server;
	private File model;

	@Before
	public void setUp() throws Exception {
		// A static helper left by an earlier test would carry its bound band over, so it is
		// cleared before any screen is built.
		BleFragmentActivity.iBraceletplusHelper = null;
		// The server's files live under a folder named for the band's model prefix, and firmware()
		// writes each version into it.
		model = folder.newFolder("S4C_");
		// Serves the temporary folder's root on port 18089; tearDown stops it so that the next
		// test can bind the port again.
		server = new FirmwareServer(18089, folder.getRoot());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// the screens bind these scan services (the OTA library's at start, the tool's after a download)
		ServiceHost.serveBinds(com.talnevik.ota_library.Ble.BleScanCallback.class, BleScanCallback.class);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Writes 5000 random bytes as "<versionCode>.bin" into the model folder and returns the file,
	 * so that a download can be compared with it byte for byte.
	 */
	private File firmware(String versionCode) throws Exception {
		byte[] data = new byte[5000];
		new Random().nextBytes(data);
		return Files.write(new File(model, versionCode + ".bin").toPath(), data).toFile();
	}

	/** Binds and connects the stand-in band (V011) on the main screen, then opens the entry's screen as it does. */
	private Activity open(int entry) {
		new FakeBand("C0:FF:EE:00:00:01", "S4C_BAND", "BANDS4C_V011");
		// MainActivity is fully set up before binding, because bindFirstBand and open act on a
		// live screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainScreen.bindFirstBand(main);
		Activity a = MainScreen.open(main, entry);
		// Lets the services bound while opening the screen run before the test presses anything.
		ServiceHost.settle();
		return a;
	}

	/** The firmware check and the download run on other threads; their answers come through the main looper. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 s of real time, and each round also runs what the
		// other threads posted; the final assert fails the test if the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ServiceHost.settle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** "Select firmware": the band's version, then the server's answer; returns the dialog shown. */
	private AlertDialog selectFirmware(Activity a) throws InterruptedException {
		// The latest dialog is remembered before the click because errors() calls this more than
		// once on one screen, and an earlier answer would otherwise count as the new one.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(R.id.but_sle_firmware).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	private static File downloaded() {
		// The download is checked at this fixed name, whatever version was served.
		return new File(SysUtils.createSDCardDir("/sport9/firmware"), "OTA_XXX_XXX_VFFF.bin");
	}

	private static boolean broadcast(String action) {
		// Looks through every broadcast sent since the test began, not only the newest one.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** V012 on the server: the update is offered, Upgrade downloads it byte for byte. */
	private void update(int entry, String offer) throws Exception {
		// V012 is newer than the band's V011, so the server's answer is an offer; the file is kept
		// to compare with the download.
		File fw = firmware("BANDS4C_V012");
		Activity a = open(entry);
		AlertDialog d = selectFirmware(a);
		assertEquals(offer, message(d));
		// Accepting the offer starts the download, and its success broadcast is the only signal
		// waited on before the files are compared.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> broadcast("sport9.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS"));
		assertArrayEquals(Files.readAllBytes(fw.toPath()), Files.readAllBytes(downloaded().toPath()));
	}

	/** V011 only: newest; the file gone before Upgrade: the download error; no network: the not-available dialog. */
	private void errors(int entry) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With only V011 on the server, the band's version equals the newest one.
		firmware("BANDS4C_V011");
		Activity a = open(entry);
		assertEquals(app.getString(R.string.cur_firmware_version_is_newest), message(selectFirmware(a)));

		// V012 is added after the screen is open, so the next "select firmware" finds it and
		// offers it.
		File fw = firmware("BANDS4C_V012");
		AlertDialog d = selectFirmware(a);
		// Deleting the file between the offer and Upgrade makes the download fail, which the
		// screen reports in a toast rather than a dialog.
		assertTrue(fw.delete());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> app.getString(R.string.download_new_firmware_version_file_error).equals(ShadowToast.getTextOfLatestToast()));

		// Without an active network the check ends at once in the not-available dialog, which
		// selectFirmware still sees as a new dialog.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(app.getString(R.string.app_network_error_not_available), message(selectFirmware(a)));
	}

	@Test
	public void otaActivityOffersAndDownloadsNewerFirmware() throws Exception {
		update(OTA, RuntimeEnvironment.getApplication().getString(R.string.new_version_arrived));
		// a scan sees the band while the update waits to start: the screen does not stall
		long start = System.nanoTime();
		// The scan broadcast names the same band that was bound, while the screen waits to start
		// the update.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("sport9.SCANDEVICEDATA_BROADCAST")
				.putExtra("device_name", "S4C_BAND").putExtra("device_mac_address", "C0:FF:EE:00:00:01"));
		shadowOf(Looper.getMainLooper()).idle();
		// The bound is real time measured around idling the main looper: 2 000 000 000 ns is two
		// seconds.
		assertTrue(System.nanoTime() - start < 2_000_000_000L);
	}

	@Test
	public void otaSollavelActivityOffersAndDownloadsNewerFirmware() throws Exception {
		// This screen's offer is a formatted text naming the served version, not a fixed resource
		// string.
		update(OTA_SOLLAVEL, "Firmware V012 is available.");
	}

	@Test
	public void otaActivityErrorPaths() throws Exception {
		errors(OTA);
	}

	@Test
	public void otaSollavelActivityErrorPaths() throws Exception {
		errors(OTA_SOLLAVEL);
	}
}
