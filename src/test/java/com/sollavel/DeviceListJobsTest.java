/*
 * Exercises the OTA tool's MainActivity and its BleDevicesList fragment under Robolectric. It
 * covers scanning with bonded and advertising devices, the enable-Bluetooth and error dialogs, the
 * saved update speed, log-file recording and rotation, the Bluetooth reset timer, and BleManager's
 * connection handling. setUp rebuilds the tool's static state and serves BleScanCallback binds,
 * and start() builds and settles the activity. The helpers read views, menus, dialogs by tag and
 * preferences. Timed behaviour is driven with ServiceHost.advance, and work the tool posts from
 * its own threads is awaited with waitFor.
 */
package com.sollavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.sport9.OtaSollavelStartActivity;
import com.lanratra.ibraceletplus.sport9.R;
import com.sollavel.Ble.BleManager;
import com.sollavel.Ble.BleScanCallback;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.Dialog.EnableBluetoothDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.Fragment.BleDevicesList;
import com.sollavel.Log.BleLogMonitor;
import com.sollavel.Log.TalnevikLogWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.FakeBand;
import standin.ServiceHost;

/** The OTA tool's device list, started from com.sollavel.MainActivity with the stand-in band. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListJobsTest {
	private static final String BAND = "C0:FF:EE:00:00:01";
	private BluetoothAdapter adapter;
	private MainActivity activity;

	@Before
	public void setUp() {
		// the tool's statics outlive a test; start each from a fresh process's state
		MainActivity.logWriter = new TalnevikLogWriter();
		BleDevicesList.scanner = null;
		BleDevicesList.logClosed = false;
		// BLE is reported as a system feature here, and noBleShowsErrorDialog turns it off again
		// to reach the no-BLE error.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Binds to BleScanCallback are served so that the device list's scan service connects.
		ServiceHost.serveBinds(BleScanCallback.class);
	}

	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ServiceHost.settle();
	}

	private Button scanButton() {
		return (Button) activity.findViewById(R.id.scan);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		ServiceHost.settle();
	}

	/**
	 * Settles first so that a dialog fragment added by a posted transaction can be found; a
	 * missing fragment fails with its tag as the message.
	 */
	private AlertDialog dialog(String tag) {
		ServiceHost.settle();
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, fragment);
		return (AlertDialog) fragment.getDialog();
	}

	private void assertMessage(int message, String tag) {
		assertEquals(activity.getString(message), shadowOf(dialog(tag)).getMessage().toString());
	}

	/** Settles the main looper until what a thread of the tool posts there has happened. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for up to 5 s, settling each time, and fails with "timed out" if the
		// condition is still false after that.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ServiceHost.settle();
		}
	}

	private boolean scanning() {
		// Scanning means the shadow LE scanner holds at least one callback.
		return !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
	}

	private int speedPreference() {
		// -1 marks an unsaved preference, apart from the 0 (slow) and 1 (fast) that the tool
		// writes.
		return activity.getPreferences(Context.MODE_PRIVATE).getInt(activity.getString(R.string.speed_mode), -1);
	}

	private void assertSpeedIcon(int icon) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Compares the resource id the icon was created from, which the drawable's shadow records.
		assertEquals(icon, shadowOf(menu.findItem(R.id.speed_mode).getIcon()).getCreatedFromResId());
	}

	/** Whether the menu offers the item when it is shown again. */
	private boolean offered(int id) {
		// Invalidating makes the menu be prepared again, so visibility reflects the current
		// recording state.
		activity.invalidateOptionsMenu();
		ServiceHost.settle();
		return shadowOf(activity).getOptionsMenu().findItem(id).isVisible();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void scanListsBondedDevicesAndBandUntilStopOrFourteenSeconds() {
		BluetoothDevice headset = adapter.getRemoteDevice("11:22:33:44:55:66");
		shadowOf(headset).setName("Headset");
		// Bonded devices are listed first, so the headset takes row 0 and the advertising band row
		// 1.
		shadowOf(adapter).setBondedDevices(Collections.singleton(headset));
		FakeBand band = new FakeBand(BAND, "S4C_BAND", "BANDS4C_V011");
		start();

		scanButton().performClick();
		ServiceHost.settle();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(headset, list.getAdapter().getItem(0));
		assertEquals(band.device, list.getAdapter().getItem(1));
		assertEquals("2 devices", text(R.id.device_number));
		assertEquals("Stop", scanButton().getText().toString());
		assertTrue(scanning());

		scanButton().performClick();
		assertEquals("Scan", scanButton().getText().toString());
		assertFalse(scanning());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.status).getVisibility());

		// left alone, a scan ends after 14 s
		scanButton().performClick();
		// After 13 s the scan is still running; 1.5 s more passes the 14 s limit, after which the
		// button reads Scan again.
		ServiceHost.advance(Duration.ofSeconds(13));
		assertTrue(scanning());
		ServiceHost.advance(Duration.ofMillis(1500));
		assertFalse(scanning());
		assertEquals("Scan", scanButton().getText().toString());
	}

	@Test
	public void tapOpensUpdateScreenWithTheDevice() {
		new FakeBand(BAND, "S4C_BAND", "BANDS4C_V011");
		start();
		scanButton().performClick();
		ServiceHost.settle();

		// The row is found by its displayed name, and the started intent carries the name and the
		// address as extras for the update screen.
		shadowOf((ListView) activity.findViewById(android.R.id.list)).clickFirstItemContainingText("S4C_BAND");
		Intent update = shadowOf(activity).getNextStartedActivity();
		assertEquals(OtaSollavelStartActivity.class.getName(), update.getComponent().getClassName());
		assertEquals("S4C_BAND", update.getStringExtra("DEVICE_NAME"));
		assertEquals(BAND, update.getStringExtra("DEVICE_ADDRESS"));
	}

	@Test
	public void bluetoothOffEnableLeadsToWorkingScan() throws Exception {
		// Bluetooth starts off, so start() shows the enable dialog.
		shadowOf(adapter).setEnabled(false);
		new FakeBand(BAND, "S4C_BAND", "BANDS4C_V011");
		start();
		// Remembers the current scanner so that waitFor can tell when the list has bound a new
		// one.
		final Object before = BleDevicesList.scanner;

		dialog(EnableBluetoothDialog.TAG).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the list binds its scan service again from a thread once the adapter reports on
		waitFor(() -> BleDevicesList.scanner != null && BleDevicesList.scanner != before);
		assertTrue(adapter.isEnabled());
		scanButton().performClick();
		ServiceHost.settle();
		// Only the advertising band is counted, because this test sets no bonded devices.
		assertEquals("1 devices", text(R.id.device_number));
		assertTrue(scanning());
	}

	@Test
	public void bluetoothOffCancelClosesTool() {
		shadowOf(adapter).setEnabled(false);
		start();
		// Declining finishes the tool and leaves Bluetooth off.
		dialog(EnableBluetoothDialog.TAG).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ServiceHost.settle();
		assertTrue(activity.isFinishing());
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void noBluetoothShowsErrorAndScanStaysInert() {
		// With no adapter, the tool shows the no-Bluetooth error and the scan button changes
		// nothing.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		start();
		assertMessage(R.string.dialog_error_no_bluetooth, ErrorDialog.TAG);
		scanButton().performClick();
		assertEquals("Scan", scanButton().getText().toString());
		assertEquals("0 devices", text(R.id.device_number));
	}

	@Test
	public void noBleShowsErrorDialog() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		start();
		assertMessage(R.string.dialog_error_no_ble, ErrorDialog.TAG);
	}

	@Test
	public void slowAndFastUpdateAreSavedAndShown() {
		start();
		// The fast icon is shown while no speed has been saved.
		assertSpeedIcon(R.drawable.fast_icon_100);
		menu(R.id.slow_updating);
		// Slow is saved as 0 in the activity's private preferences.
		assertEquals(0, speedPreference());
		assertSpeedIcon(R.drawable.slow_icon_100);

		// the next start shows the saved mode and offers the other
		start();
		assertSpeedIcon(R.drawable.slow_icon_100);
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.fast_updating).isVisible());
		menu(R.id.fast_updating);
		assertEquals(1, speedPreference());
		assertSpeedIcon(R.drawable.fast_icon_100);
	}

	@Test
	public void logRecordingKeepsTenNewestAndStopsOnStop() throws Exception {
		// The tool logs to OTALog on external storage; the folder is created here with ten older
		// logs already in it.
		File dir = new File(Environment.getExternalStorageDirectory(), "OTALog");
		assertTrue(dir.mkdirs());
		for (int day = 1; day <= 10; day++) {
			assertTrue(new File(dir, String.format("TalnevikLog_2020-01-%02d_120000.log", day)).createNewFile());
		}
		// the logcat capture's files share the folder and are neither counted nor deleted
		assertTrue(new File(dir, "Logcat_2019-01-01_120000.log").createNewFile());
		start();

		// namingAllLog holds the name part of this run's log file.
		File log = new File(dir, "TalnevikLog_" + MainActivity.namingAllLog + ".log");
		assertTrue(read(log).contains("start log-recording, app version: " + activity.getString(R.string.dialog_version)));
		// With ten old logs plus the new one, the oldest by name is deleted so that ten remain.
		assertFalse(new File(dir, "TalnevikLog_2020-01-01_120000.log").exists());
		assertTrue(new File(dir, "TalnevikLog_2020-01-02_120000.log").exists());
		assertTrue(new File(dir, "Logcat_2019-01-01_120000.log").exists());
		assertEquals(10, dir.list((d, name) -> name.startsWith("TalnevikLog_")).length);

		menu(R.id.stop_recording);
		// Stopping unbinds BleLogMonitor and writes no stop line to the run's log.
		assertNull(ServiceHost.get(BleLogMonitor.class));
		assertFalse(read(log).contains("stop log-recording"));
		// Once recording has stopped, the menu offers logcat recording.
		assertTrue(offered(R.id.logcat_recording));

		menu(R.id.logcat_recording); // a new file, or the same one within the same second
		assertTrue(offered(R.id.stop_recording));
		// Restarting may open another file, so the count is only bounded by ten, and the
		// next-oldest log is removed as well.
		assertTrue(dir.list((d, name) -> name.startsWith("TalnevikLog_")).length <= 10);
		assertFalse(new File(dir, "TalnevikLog_2020-01-02_120000.log").exists());
		String all = "";
		for (File f : dir.listFiles()) {
			all += read(f);
		}
		// The restart writes a different start line ("version:" rather than "app version:") into
		// one of the files.
		assertTrue(all.contains("start log-recording, version: " + activity.getString(R.string.dialog_version)));
	}

	@Test
	public void shortFileNameInTheLogFolderLeavesLogRecordingWorking() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "OTALog");
		assertTrue(dir.mkdirs());
		// A file too short to match the log naming must not stop recording, and it is left in
		// place.
		assertTrue(new File(dir, "notes.txt").createNewFile());
		start();
		assertTrue(read(new File(dir, "TalnevikLog_" + MainActivity.namingAllLog + ".log")).contains("start log-recording"));
		assertTrue(new File(dir, "notes.txt").exists());
	}

	@Test
	public void resetBluetoothTurnsItOffAndOnThenConfirms() throws Exception {
		start();
		// Reset turns the adapter off at once; the click is not settled so that the off state can
		// be observed.
		shadowOf(activity).clickMenuItem(R.id.reset_bluetooth);
		assertFalse(adapter.isEnabled());
		// After 3.1 s the timer has turned Bluetooth back on, and the confirmation dialog arrives
		// from another thread.
		ServiceHost.advance(Duration.ofMillis(3100));
		assertTrue(adapter.isEnabled());
		waitFor(() -> activity.getFragmentManager().findFragmentByTag(ErrorDialog.TAG) != null);
		assertMessage(R.string.dialog_reset_bluetooth_successfully, ErrorDialog.TAG);
	}

	@Test
	public void versionDialogShows() {
		start();
		menu(R.id.action_settings);
		assertMessage(R.string.dialog_version, ErrorDialog.TAG);
	}

	// error paths

	@Test
	public void bluetoothOffBackOnTheDialogAlsoClosesTool() {
		shadowOf(adapter).setEnabled(false);
		start();
		// Cancelling the dialog is handled like its negative button.
		dialog(EnableBluetoothDialog.TAG).cancel();
		ServiceHost.settle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noBluetoothToolClosesAndItsBleManagerReportsNoAdapter() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ActivityController<MainActivity> tool = Robolectric.buildActivity(MainActivity.class).setup();
		tool.pause().stop().destroy();
		// Android throws on unbinding a null connection
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(null));
		// initialize returns false when there is no adapter.
		assertFalse(new BleManager().initialize(tool.get()));
	}

	@Test
	public void bleManagerClosesTheGattItHoldsWhenConnectingToAnotherDevice() {
		Context app = RuntimeEnvironment.getApplication();
		BleManager manager = new BleManager();
		assertTrue(manager.initialize(app));
		// Connecting to a second address closes the first gatt and holds a new, open one.
		assertTrue(manager.connect(app, BAND));
		BluetoothGatt first = manager.getGatt();
		assertTrue(manager.connect(app, "C0:FF:EE:00:00:02"));
		assertTrue(shadowOf(first).isClosed());
		assertFalse(shadowOf(manager.getGatt()).isClosed());
	}

	@Test
	public void bleManagerRetriesABandOutOfRangeOnceThenReportsTheDisconnection() {
		final int[] retries = { 0 };
		final int[] disconnections = { 0 };
		BluetoothDevice band = adapter.getRemoteDevice(BAND);
		// out of range: gatt.connect() (which the shadow reports connected at once) never gets through
		shadowOf(band).setGattConnectionInterceptor(gatt -> {
			final BluetoothGattCallback manager = shadowOf(gatt).getGattCallback();
			shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						retries[0]++;
					} else {
						manager.onConnectionStateChange(g, status, newState);
					}
				}
			});
		});
		Context app = RuntimeEnvironment.getApplication();
		BleManager manager = new BleManager();
		manager.setServiceListener(new BleServiceListener() {
			public void onConnected() {}
			public void onDisconnected() { disconnections[0]++; }
			public void onServiceDiscovered() {}
			public void onDataAvailable(String service, String characteristic, String hex, byte[] value) {}
		});
		assertTrue(manager.initialize(app));
		assertTrue(manager.connect(app, BAND));
		// the first attempt times out, then the retry
		shadowOf(band).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
		shadowOf(band).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals(1, retries[0]);
		assertEquals(1, disconnections[0]);
		assertEquals(BleManager.STATE_DISCONNECTED, manager.getState());
	}

	/** Robolectric's text toasts have no view; on the SDK the tool targets (22) they have one, with the message. */
	@Implements(Toast.class)
	public static class ToastWithView extends ShadowToast {
		private TextView message;

		@Implementation
		@Override
		protected View getView() {
			if (message == null) {
				message = new TextView(RuntimeEnvironment.getApplication());
				message.setId(android.R.id.message);
			}
			return message;
		}
	}

	@Test
	@Config(shadows = ToastWithView.class)
	public void resetBluetoothThatStaysOffShowsRedToast() throws Exception {
		start();
		menu(R.id.reset_bluetooth);
		// Turning Bluetooth off after the last enable() leaves it off when the result is checked
		// 400 ms later.
		ServiceHost.advance(Duration.ofMillis(2700)); // after the last of the timer's enable() calls
		shadowOf(adapter).setEnabled(false);
		ServiceHost.advance(Duration.ofMillis(400));
		assertEquals(activity.getString(R.string.reset_bt_still_fail), ShadowToast.getTextOfLatestToast());
		TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
		// The failure toast's text is coloured red.
		assertEquals(Color.RED, message.getCurrentTextColor());
		// Lets anything posted from another thread arrive, then checks that no success dialog
		// followed the failure.
		Thread.sleep(100);
		ServiceHost.settle();
		assertNull(activity.getFragmentManager().findFragmentByTag(ErrorDialog.TAG));
	}
}
