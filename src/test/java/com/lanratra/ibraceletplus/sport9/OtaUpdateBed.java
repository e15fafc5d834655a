package com.lanratra.ibraceletplus.sport9;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.talnevik.ota_library.Ble.BleManager;
import com.talnevik.ota_library.OTA.OTA_Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.FakeBand;
import standin.FakeBandOta;
import standin.FirmwareServer;
import standin.OtaFirmwareFile;
import standin.ServiceHost;

/**
 * Shared set-up of the firmware-update tests: the stand-in band (running BANDS4C_V011, with its OTA
 * service) bound and connected through BluetoothLeService, and the firmware server stand-in offering BANDS4C_V012.
 */
public abstract class OtaUpdateBed {
	static final String ADDRESS = "C0:FF:EE:00:00:07";
	static final String NAME = "S4C_BAND";
	/**
	 * The band's OTA service is built with CUSTOMER and PRODUCT, and serve() writes them into the
	 * file; a test passes another customer version to get a refusal.
	 */
	static final byte[] CUSTOMER = { 0, 0, 0, 0x11 };
	static final byte[] PRODUCT = { 0, 0, 0, 0x22 };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	Application app;
	IBraceletplusSQLiteHelper db;
	FakeBand band;
	FakeBandOta ota;
	FirmwareServer server;
	/** The data of the served file's blocks, in address order. */
	byte[] image;

	@Before
	public void setUpBand() {
		app = RuntimeEnvironment.getApplication();
		// The screens need BLE support and an enabled adapter before they scan or connect.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// statics of the library and the screens outlive a test
		BleFragmentActivity.iBraceletplusHelper = null;
		BleManager.connectionState = BleManager.STATE_DISCONNECTED;
		BleManager.gattState = BleManager.STATE_IDLE;
		OTA_Main.CONNECTION_MODE = OTA_Main.UNKNOWN_CONNECTION_MODE;
		OTA_Main.onCharacteristicWriteLock = false;
		OtaSollavelActivity.intoUpdate = false;
		OtaSollavelActivity.ota_doc_url = "";
		OtaSollavelStartUpdate.lockBackPressed = false;
		OtaSollavelStartUpdate.connectedDeviceAddress = "";

		band = new FakeBand(ADDRESS, NAME, "BANDS4C_V011");
		// The band's OTA side records every packet and byte it receives, which the tests compare
		// with image.
		ota = new FakeBandOta(band, CUSTOMER, PRODUCT, 11);
		ServiceHost.serveBinds(com.talnevik.ota_library.Ble.BleService.class,
				com.talnevik.ota_library.Ble.BleScanCallback.class, com.sollavel.Ble.BleScanCallback.class);
		// the band bound as the main screen binds it: stored, then connected by BluetoothLeService
		db = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 5);
		BleFragmentActivity.iBraceletplusHelper = db;
		// Stored as the bound band, the same way the main screen records a band that is tapped.
		IBraceletplusSQLiteHelper.setBleDeviceInfo(db, NAME, ADDRESS);
		app.startService(new Intent(app, BluetoothLeService.class).putExtra("cmd", "connect").putExtra("address", ADDRESS));
		ServiceHost.settle();
		// Starting from index 0, any ready broadcast sent since the test began counts.
		assertTrue(ready(0));
	}

	@After
	public void tearDown() throws InterruptedException {
		if (server != null) {
			server.stop();
		}
		// the app's own threads (GATT helpers) must not post into the next test: let them finish, then cut the links
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Drains for at most 5 s, and stops sooner once 300 ms pass with no work done by the host
		// or the main looper.
		long end = System.nanoTime() + 5_000_000_000L;
		for (long busy = System.nanoTime(); System.nanoTime() < end && System.nanoTime() - busy < 300_000_000L;) {
			// Work done by the host, or tasks left on the main looper, restart the quiet period
			// after they run.
			if (ServiceHost.pump() || !main.isIdle()) {
				main.idle();
				busy = System.nanoTime();
			} else {
				Thread.sleep(5);
			}
		}
		// Every GATT link opened to the band is closed, so callbacks from this test cannot reach
		// the next one.
		for (BluetoothGatt gatt : shadowOf(band.device).getBluetoothGatts()) {
			gatt.close();
		}
		BleFragmentActivity.iBraceletplusHelper = null;
	}

	/** Serves BANDS4C_V012: two 512-byte blocks for a band with the given customer version, less its last `cut` bytes. */
	void serve(byte[] customerVersion, int cut) throws Exception {
		// A fixed seed gives the same two blocks on every run.
		Random random = new Random(7);
		byte[] one = new byte[512];
		byte[] two = new byte[512];
		random.nextBytes(one);
		random.nextBytes(two);
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.write(one);
		both.write(two);
		image = both.toByteArray();
		// newFolder fails if the folder already exists, so serve() can be called only once per
		// test.
		File model = folder.newFolder("S4C_");
		byte[] file = OtaFirmwareFile.build(customerVersion, PRODUCT, 10, 20, one, two);
		// With cut 0 the whole file is written; with cut 100 the last 100 bytes are dropped.
		Files.write(new File(model, "BANDS4C_V012.bin").toPath(), Arrays.copyOf(file, file.length - cut));
		// the app's URLs name port 18089; another test run on this machine may hold it for a moment
		for (int tries = 0; server == null; tries++) {
			// Retries every 100 ms and rethrows the BindException after 300 failed tries, about 30
			// s; the loop ends as soon as a server exists.
			try {
				server = new FirmwareServer(18089, folder.getRoot());
			} catch (java.net.BindException e) {
				if (tries == 300) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** Whether BluetoothLeService reported the band's link ready in a broadcast sent after the first `from`. */
	boolean ready(int from) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Starting at from skips broadcasts sent before a test's mark; a broadcast without the
		// state extra reads as 0 and is not counted.
		for (int i = from; i < sent.size(); i++) {
			Intent intent = sent.get(i);
			if ("sport9.BLESTATECHANGED_BROADCAST".equals(intent.getAction())
					&& intent.getIntExtra("state", 0) == BluetoothLeService.STATE_READY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The count serves as a mark for ready(from) and for skipping earlier broadcasts.
	 */
	int broadcasts() {
		return shadowOf(app).getBroadcastIntents().size();
	}

	/**
	 * Runs the app until done holds: the main looper one task at a time, the services it starts, and the app's own
	 * threads (HTTP, download, GATT helpers) in real time. The looper clock moves on to its next task only when
	 * nothing else happened for a few milliseconds. Fails after 20 s of real time.
	 */
	static void until(String what, BooleanSupplier done) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long deadline = System.nanoTime() + 20_000_000_000L;
		// Counts rounds in a row that found nothing to run.
		int quiet = 0;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.nanoTime() < deadline);
			// The host's pending work goes first, then one main-looper task at a time, so each
			// posted result is handled before done is checked again.
			if (ServiceHost.pump()) {
				quiet = 0;
			} else if (!main.isIdle()) {
				main.runOneTask();
				quiet = 0;
			} else if (++quiet < 10 || main.getNextScheduledTaskTime().isZero()) {
				Thread.sleep(1);
			} else {
				// After ten quiet rounds the looper clock jumps to the next scheduled task. For
				// example, a task due at uptime 1500 ms with the clock at 1000 ms means idling for
				// 500 ms, and a task already due gives 0.
				main.idleFor(Duration.ofMillis(Math.max(0, main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis())));
				quiet = 0;
			}
		}
	}
}
