/*
 * Calls utility classes and the OTA library directly, without going through screens. It covers
 * MatchUtil's model answers, getDeviceVersion against a real SQLite helper, ShareUtil's typed
 * values and PollingUtils' repeating alarm. It also covers what PremierSportTasksView draws in
 * each mode, the two BleScanCallback services handling a scan result with no record, and
 * OTA_Main's file check in the 3-byte flow. Tests that change static state (iBraceletplusHelper,
 * OTAmode) put it back at the end, so later tests start from the default.
 */
package com.lanratra.ibraceletplus.sport9.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;

import com.lanratra.ibraceletplus.sport9.BleFragmentActivity;
import com.lanratra.ibraceletplus.sport9.BluetoothLeService;
import com.lanratra.ibraceletplus.sport9.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.sport9.widget.PremierSportTasksView;
import com.talnevik.ota_library.Ble.BleScanCallback;
import com.talnevik.ota_library.OTA.OTA_Main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** MatchUtil, ShareUtil, PollingUtils and the ring view's drawing; the OTA library's scan callbacks and file check. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
	/**
	 * Robolectric's application, used as the Context for helpers, services, alarms and files in
	 * every test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void matchUtilAnswersByItsLists() {
		// supportGps accepts the lowercase s4c_ prefix, while S2B_ gets no GPS.
		assertTrue(MatchUtil.supportGps("s4c_"));
		assertFalse(MatchUtil.supportGps("S2B_"));
		assertTrue(MatchUtil.supportMinHeart("S9Z_"));
		assertFalse(MatchUtil.supportMinHeart("E08A"));
		assertFalse(MatchUtil.supportSleep("S3E_"));
		// IsOneMinute is given a firmware revision string, not a device name: the revision
		// qualifies and the name does not.
		assertTrue(MatchUtil.IsOneMinute("BANDS4C_V011"));
		assertFalse(MatchUtil.IsOneMinute("S4C_BAND"));
		// supportCustom depends on both arguments: S4C_ passes with 0x8c and fails with 0x87, and
		// S2B_ fails with 0x40.
		assertTrue(MatchUtil.supportCustom("S4C_", 0x8c));
		assertFalse(MatchUtil.supportCustom("S4C_", 0x87));
		assertFalse(MatchUtil.supportCustom("S2B_", 0x40));
		assertFalse(MatchUtil.supportFemale("S4C_"));
	}

	@Test
	public void deviceVersionIsTheBoundBandsStoredString() {
		// A real SQLite helper on Robolectric's filesystem, installed as the static helper that
		// MatchUtil reads from.
		IBraceletplusSQLiteHelper db = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 5);
		BleFragmentActivity.iBraceletplusHelper = db;
		// With no bound device stored, getDeviceVersion returns an empty string rather than null.
		assertEquals("", MatchUtil.getDeviceVersion());
		IBraceletplusSQLiteHelper.setBleDeviceInfo(db, "S4C_BAND", "C0:FF:EE:00:00:01");
		// The firmware key is device_fw_ followed by the bound address without colons, and
		// getDeviceVersion returns the stored value unchanged.
		IBraceletplusSQLiteHelper.setRunningData(db, "device_fw_C0FFEE000001", "42414E445334435F56303131");
		assertEquals("42414E445334435F56303131", MatchUtil.getDeviceVersion());
		// Cleared again so that the helper does not reach other tests.
		BleFragmentActivity.iBraceletplusHelper = null;
	}

	@Test
	public void shareUtilReadsEachTypeBackByTheDefaultsType() {
		// ShareUtil is initialised with the application before any value is set or read.
		ShareUtil.init(app);
		ShareUtil.setValue("s", "text");
		ShareUtil.setValue("i", 7);
		ShareUtil.setValue("b", true);
		ShareUtil.setValue("f", 1.5f);
		ShareUtil.setValue("l", 8L);
		ShareUtil.setValue("d", 2.5);
		assertEquals("text", ShareUtil.getValue("s", ""));
		assertEquals(7, ShareUtil.getValue("i", 0));
		assertEquals(true, ShareUtil.getValue("b", false));
		assertEquals(1.5f, ShareUtil.getValue("f", 0f));
		assertEquals(8L, ShareUtil.getValue("l", 0L));
		// getValue picks the type to read from the default's type: a String default over the
		// stored double returns its text "2.5".
		assertEquals("2.5", ShareUtil.getValue("d", ""));
		assertEquals(3, ShareUtil.getValue("missing", 3));
		// A double default returns null, so doubles are only read back through a String default.
		assertNull(ShareUtil.getValue("d", 0.0));
	}

	@Test
	public void pollingRepeatsTheServiceAlarmUntilStopped() {
		// The alarm manager's shadow records alarms instead of firing them, so they can be
		// inspected.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		PollingUtils.startPollingService(app, 30, BluetoothLeService.class, "sport9.POLL");
		// The interval argument is in seconds: 30 is scheduled as a 30000 ms repeat.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(30000, alarm.interval);
		// The alarm's PendingIntent starts the given service with the given action and a fixed cmd
		// extra.
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		assertEquals(BluetoothLeService.class.getName(), intent.getComponent().getClassName());
		assertEquals("sport9.POLL", intent.getAction());
		assertEquals("requestLocationUpdate", intent.getStringExtra("cmd"));

		// Stopping is given the same class and action, so the cancelled PendingIntent matches the
		// scheduled one and the alarm list empties.
		PollingUtils.stopPollingService(app, BluetoothLeService.class, "sport9.POLL");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	/** The texts and bitmaps a draw of the view puts on the canvas. */
	private static List<Object> draw(PremierSportTasksView view) {
		// Collects texts and bitmaps in draw order, overriding only those two calls, while other
		// drawing still reaches the bitmap canvas.
		final List<Object> drawn = new ArrayList<Object>();
		// Gives the view a 400x400 size before it draws.
		view.layout(0, 0, 400, 400);
		view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				drawn.add(bitmap);
			}
		});
		return drawn;
	}

	@Test
	public void ringDrawsTheTextsOfEachMode() {
		PremierSportTasksView view = new PremierSportTasksView(app, null);
		view.setProgress(40, "Today", "120", "kcal", "30", "Goal", "1000");
		// Before any mode is selected, the six texts passed to setProgress are all drawn.
		assertTrue(draw(view).containsAll(List.of("Today", "120", "kcal", "30", "Goal", "1000")));
		// Modes 2 to 4 draw the setModeInfo texts instead of the progress texts, so "120" no
		// longer appears.
		for (int mode = 2; mode <= 4; mode++) {
			view.setmSelectMode(mode);
			view.setModeInfo(50, "Title" + mode, "12-16", "08:00", "Walk", false);
			List<Object> drawn = draw(view);
			assertTrue(drawn.containsAll(List.of("Title" + mode, "12-16", "08:00", "Walk")));
			assertFalse(drawn.contains("120"));
		}
		// The mode is still 4 from the loop; with the last flag true, the sleep ring and the
		// sleeping bitmap replace the normal ring.
		view.setModeInfo(50, "Sleep", "12-16", "23:00", "Asleep", true);
		List<Object> drawn = draw(view);
		assertTrue(drawn.contains(PremierSportTasksView.getRingSleepBmp()));
		assertTrue(drawn.contains(PremierSportTasksView.getRing_sleep_action_sleeping_bmp()));
		assertFalse(drawn.contains(PremierSportTasksView.getRingBmp()));

		// A negative progress makes the view skip drawing the title.
		view.setModeInfo(-1, "Sleep", "12-16", "23:00", "Asleep", true);
		assertFalse(draw(view).contains("Sleep"));
	}

	@Test
	public void scanResultWithoutRecordReportsTheDeviceByItsName() {
		BluetoothDevice band = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:02");
		shadowOf(band).setName("S4C_BAND");
		// A ScanResult whose record is null, so each callback has to take the name from the device
		// itself.
		ScanResult result = new ScanResult(band, null, -60, 0);
		List<String> seen = new ArrayList<String>();
		// Both services are created through Robolectric so that their lifecycle runs; the
		// library's and the tool's listeners take the same four arguments.
		BleScanCallback library = Robolectric.setupService(BleScanCallback.class);
		library.setServiceListener((device, rssi, record, name) -> seen.add("library " + device.getAddress() + " " + rssi + " " + name));
		library.getScanCallback().onScanResult(1, result);
		com.sollavel.Ble.BleScanCallback tool = Robolectric.setupService(com.sollavel.Ble.BleScanCallback.class);
		tool.setServiceListener((device, rssi, record, name) -> seen.add("tool " + device.getAddress() + " " + rssi + " " + name));
		tool.getScanCallback().onScanResult(1, result);
		// Idling the main looper lets listener calls posted there run before the order is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("library C0:FF:EE:00:00:02 -60 S4C_BAND", "tool C0:FF:EE:00:00:02 -60 S4C_BAND"), seen);
	}

	/** Imports a 3-byte application file of 16 code bytes with the given code type and size field; the check's result. */
	private static int checkThreeByteFile(OTA_Main ota, File file, int type, int size) throws IOException {
		// Byte 0 holds the code type and bytes 1 and 2 hold the size field high byte first, while
		// the rest stays zero; size 16 is written as 0x00 0x10 and 32 as 0x00 0x20.
		byte[] data = new byte[20];
		data[0] = (byte) type;
		data[1] = (byte) (size >> 8);
		data[2] = (byte) size;
		Files.write(file.toPath(), data);
		ota.importFile(file, 1);
		return ota.getFileCheckResult();
	}

	@Test
	public void otaLibraryBeforeAnyStepAndItsThreeByteFileCheck() throws IOException {
		OTA_Main ota = new OTA_Main(Robolectric.buildActivity(Activity.class).setup().get());
		assertNotNull(ota.getTransmittingStatus());
		// the flow the procedure takes for a band with the 3-byte service; type 01 is an application in 3-byte commands
		OTA_Main.OTAmode = OTA_Main.FLOW_3BYTE;
		File file = new File(app.getFilesDir(), "app_update.bin");
		assertEquals(OTA_Main.FILE_ERROR_FILE_IS_VALID, checkThreeByteFile(ota, file, 0x01, 16));
		// Type 0x02 is rejected in this flow.
		assertEquals(OTA_Main.FILE_ERROR_FILE_INCORRECT, checkThreeByteFile(ota, file, 0x02, 16));
		// a right file after a wrong one is valid again
		assertEquals(OTA_Main.FILE_ERROR_FILE_IS_VALID, checkThreeByteFile(ota, file, 0x01, 16));
		// A size field of 32 fails against a file carrying 16 code bytes.
		assertEquals(OTA_Main.FILE_ERROR_FILE_INCORRECT, checkThreeByteFile(ota, file, 0x01, 32));
		// Restores the default mode so later tests do not run in the 3-byte flow.
		OTA_Main.OTAmode = OTA_Main.OTA_MODE_DoOTAUUID;
	}
}
