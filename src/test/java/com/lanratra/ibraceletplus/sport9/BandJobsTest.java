/*
 * Drives the workout screens and the personal-info screen under Robolectric against a FakeBand. It
 * checks screen text, the bytes the band received and the saved database rows. Each test starts
 * from a fresh database that holds the band's address as the bound device. ServiceHost.advance
 * moves simulated time, and settle lets the BLE service and the band finish their exchanges before
 * the assertions run. start opens a screen and presses play, so most tests begin with a workout
 * already requested and its first timer tick shown.
 */
package com.lanratra.ibraceletplus.sport9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.sport9.fragment.SportOtherActivity;
import com.lanratra.ibraceletplus.sport9.theme.premier.SetPersonalInfoActivity;
import com.lanratra.ibraceletplus.sport9.theme.premier.SportActivity;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.FakeBand;
import standin.ServiceHost;

/** The workout and personal-info jobs, screen -> BluetoothLeService (run by ServiceHost) -> stand-in band. */
@RunWith(RobolectricTestRunner.class)
public class BandJobsTest {
	private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
	private Application app;
	private IBraceletplusSQLiteHelper db;
	private FakeBand band;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Version 5 of the app database. The static helper on BleFragmentActivity points at it, so
		// the screens read this test's rows.
		db = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 5);
		BleFragmentActivity.iBraceletplusHelper = db;
		band = new FakeBand(ADDRESS, "BAND-S4C", "BANDS4C_V011");
		// Registers the band as the bound device; tests that need no bound band delete these rows
		// again.
		IBraceletplusSQLiteHelper.setBleDeviceInfo(db, "BAND-S4C", ADDRESS);
	}

	@After
	public void tearDown() {
		// The helper is static, so clearing it keeps a closed database from reaching the next
		// test.
		BleFragmentActivity.iBraceletplusHelper = null;
		db.close();
	}

	private static void seconds(int s) {
		ServiceHost.advance(Duration.ofSeconds(s));
	}

	/** The workout screens post their first timer tick from a plain Thread; wait until it is queued. */
	private static void awaitTickThread() throws InterruptedException {
		// Polls at most 100 times at 5 ms, about half a second, while the main looper has nothing
		// queued, then runs the tick once it is posted. Without this, the first timer assertion
		// would race the tick thread.
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private <T extends Activity> T start(Class<T> screen, Intent intent) throws InterruptedException {
		T a = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
		a.findViewById(R.id.tvSportPlay).performClick();
		// settle lets the switch command reach the band and the band's answer come back before the
		// tick is awaited.
		ServiceHost.settle();
		awaitTickThread();
		return a;
	}

	/** The saved running-history row: sport_mode, passedsec, step, address, speed. */
	private Object[] history() {
		Cursor c = db.getReadableDatabase().rawQuery("SELECT sport_mode, passedsec, step, address, speed FROM running_history", null);
		try {
			assertTrue(c.moveToFirst());
			return new Object[] { c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getInt(4) };
		} finally {
			c.close();
		}
	}

	@Test
	public void sportMode2RunsAndStopSavesHistory() throws Exception {
		SportActivity a = start(SportActivity.class, new Intent().putExtra("sport_mode", 2));
		assertEquals(app.getString(R.string.sport_stop), text(a, R.id.tvSportPlay));
		// "BANDS4C_V011" as hex text, read after the connection
		assertEquals("42414E445334435F56303131", IBraceletplusSQLiteHelper.getRunningData(db, "device_fw_AABBCCDDEE01", ""));
		assertEquals("00:00:01", text(a, R.id.start_walk_times));
		// The timer follows simulated time: 00:00:01 plus 3 s reads 00:00:04.
		seconds(3);
		assertEquals("00:00:04", text(a, R.id.start_walk_times));
		// The band counts two steps a second, giving 6 steps after 3 s and 10 after 5 s. Speed, in
		// steps a minute, is still 0 at 3 s and 2 * 60 = 120 at 5 s.
		assertEquals("6", text(a, R.id.tvSportCount));
		assertEquals("0", text(a, R.id.tvSportSpeed));
		seconds(2);
		assertEquals("10", text(a, R.id.tvSportCount));
		assertEquals("120", text(a, R.id.tvSportSpeed));

		a.findViewById(R.id.tvSportPlay).performClick();
		ServiceHost.settle();
		assertEquals(app.getString(R.string.sport_start), text(a, R.id.tvSportPlay));
		// The saved row holds mode 2, 6 seconds (1 + 3 + 2), 10 steps, the band's address and
		// speed 120.
		assertArrayEquals(new Object[] { 2, 6, 10, ADDRESS, 120 }, history());
	}

	@Test
	public void sportMode5ShowsDistanceAndSpeedInKm() throws Exception {
		SportActivity a = start(SportActivity.class, new Intent().putExtra("sport_mode", 5));
		// Mode 5 switches the count to distance, so the count's title carries the km unit.
		assertTrue(text(a, R.id.tvSportCountTitle).contains(app.getString(R.string.distance_unit_km)));
		// 60 s at two steps a second gives the 120 steps the following comments use.
		seconds(60);
		// 120 steps with the default stride: 120 * 170 cm * 0.415 = 84 m
		assertEquals("0.08", text(a, R.id.tvSportCount));
		// 120 steps a minute: 7200 an hour, 5079 m
		assertEquals("5.08", text(a, R.id.tvSportSpeed));
	}

	@Test
	public void refusedSwitchShowsErrorDialogAndOkRetries() throws Exception {
		// With refuse set, the band turns the switch down, so the first press ends at the error
		// dialog and the button still reads start.
		band.setRefuse(true);
		SportActivity a = start(SportActivity.class, new Intent().putExtra("sport_mode", 2));
		assertEquals(app.getString(R.string.action_switch_sport_mode_error), dialogMessage());
		assertEquals(app.getString(R.string.sport_start), text(a, R.id.tvSportPlay));

		band.setRefuse(false);
		// OK retries the switch; with refuse cleared it now succeeds and the button reads stop.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServiceHost.settle();
		assertEquals(app.getString(R.string.sport_stop), text(a, R.id.tvSportPlay));

		refusedStopIsSentAgain(a);
		assertEquals(app.getString(R.string.sport_start), text(a, R.id.tvSportPlay));
		// SportOtherActivity shows its state with an image instead of text, and after a refused
		// stop and its retry it shows the restart image.
		SportOtherActivity other = start(SportOtherActivity.class, new Intent().putExtra("mode", 1).putExtra("index", 0));
		ImageView play = (ImageView) refusedStopIsSentAgain(other).findViewById(R.id.tvSportPlay);
		assertEquals(R.mipmap.btn_otsport_restart_nor, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	/** A running workout whose stop the band refuses: OK asks the band to stop again, not to start. */
	private <T extends Activity> T refusedStopIsSentAgain(T a) {
		band.setRefuse(true);
		a.findViewById(R.id.tvSportPlay).performClick();
		ServiceHost.settle();
		band.setRefuse(false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServiceHost.settle();
		List<BluetoothGatt> gatts = shadowOf(band.device).getBluetoothGatts();
		// The device's newest gatt carries the last write, and its byte 2 is 0 for the retried
		// stop.
		assertEquals(0, shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes()[2]);
		return a;
	}

	@Test
	public void startWithNoBoundBandShowsErrorDialog() throws Exception {
		// Removing every bledevice row leaves no address to connect to, and both screens report
		// this with the switch error dialog.
		db.getWritableDatabase().delete("bledevice", null, null);
		start(SportActivity.class, new Intent().putExtra("sport_mode", 1));
		assertEquals(app.getString(R.string.action_switch_sport_mode_error), dialogMessage());
		start(SportOtherActivity.class, new Intent().putExtra("mode", 1).putExtra("index", 0));
		assertEquals(app.getString(R.string.action_switch_sport_mode_error), dialogMessage());
	}

	@Test
	public void backWhileRunningAsksFirst() throws Exception {
		SportActivity a = start(SportActivity.class, new Intent().putExtra("sport_mode", 3));
		seconds(2);
		// onKeyDown returns false, and the exit prompt appears instead of the screen closing.
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(app.getString(R.string.action_switch_sport_mode_exit_prompt), dialogMessage());
		assertFalse(a.isFinishing());

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK finishes the screen, saves the mode 3 history row, and starts the service with start
		// set to 0.
		assertTrue(a.isFinishing());
		assertEquals(3, history()[0]);
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals(0, stop.getIntExtra("start", -1));
	}

	@Test
	public void sportOtherActivityRunsWithIconIndex() throws Exception {
		SportOtherActivity a = start(SportOtherActivity.class, new Intent().putExtra("mode", 1).putExtra("index", 2));
		ImageView icon = (ImageView) a.findViewById(R.id.ivSportMode);
		// Index 2 picks the third icon, sport_other_white_3.
		assertEquals(R.drawable.sport_other_white_3, shadowOf(icon.getDrawable()).getCreatedFromResId());
		ImageView play = (ImageView) a.findViewById(R.id.tvSportPlay);
		assertEquals(R.mipmap.btn_otsport_end_nor, shadowOf(play.getDrawable()).getCreatedFromResId());
		seconds(5);
		// The first tick plus 5 s reads 00:00:06, and two steps a second give 10 steps and a speed
		// of 120 a minute.
		assertEquals("00:00:06", text(a, R.id.start_walk_times));
		assertEquals("10", text(a, R.id.tvSportCount));
		assertEquals("120", text(a, R.id.tvSportSpeed));

		play.performClick();
		ServiceHost.settle();
		assertEquals(R.mipmap.btn_otsport_restart_nor, shadowOf(play.getDrawable()).getCreatedFromResId());
		assertEquals(10, history()[2]);
	}

	private SetPersonalInfoActivity personalInfo() {
		// Building the screen sends the personal info right away; settle lets the band answer.
		SetPersonalInfoActivity a = Robolectric.buildActivity(SetPersonalInfoActivity.class).setup().get();
		ServiceHost.settle();
		return a;
	}

	@Test
	public void setPersonalInfoShowsSuccessAndRefusal() {
		IBraceletplusSQLiteHelper.setRunningData(db, "height", "182");
		SetPersonalInfoActivity a = personalInfo();
		assertEquals(app.getString(R.string.app_set_personal_info_success), text(a, R.id.tvState));
		assertEquals(View.VISIBLE, a.findViewById(R.id.llClose).getVisibility());
		byte[] sent = shadowOf(shadowOf(band.device).getBluetoothGatts().get(0)).getLatestWrittenBytes();
		// 182 exceeds 127, so it is a negative Java byte; masking with 0xFF reads it back as 182.
		assertEquals(182, sent[1] & 0xFF);
		assertEquals(65, sent[2]);

		band.setRefuse(true);
		assertEquals(app.getString(R.string.app_set_personal_info_error), text(personalInfo(), R.id.tvState));
	}

	@Test
	public void linkErrorsReachTheScreen() {
		// a dropped link: the next command connects again
		personalInfo();
		band.drop();
		assertEquals(app.getString(R.string.app_set_personal_info_success), text(personalInfo(), R.id.tvState));

		// the band does not take the write
		shadowOf(shadowOf(band.device).getBluetoothGatts().get(0)).setWriteCharacteristicResult(133);
		// With the write result set to 133 instead of 0, the send fails, and the screen still
		// shows its close row.
		SetPersonalInfoActivity sendFailed = personalInfo();
		assertEquals(app.getString(R.string.state_send_data_failed), text(sendFailed, R.id.tvState));
		assertEquals(View.VISIBLE, sendFailed.findViewById(R.id.llClose).getVisibility());

		// the connection attempt fails (the stack gives up with status 133)
		app.stopService(new Intent(app, BluetoothLeService.class));
		// Stopping the service and settling ends the old link, so the next screen opens a new
		// connection.
		ServiceHost.settle();
		// An empty interceptor leaves the connection attempt pending, so the test alone decides
		// how it ends.
		shadowOf(band.device).setGattConnectionInterceptor(gatt -> { });
		SetPersonalInfoActivity a = personalInfo();
		// Status 133 with new state 0 (disconnected) is the failed attempt, and the screen shows
		// the connect failure.
		shadowOf(band.device).simulateGattConnectionChange(133, 0);
		ServiceHost.settle();
		assertEquals(app.getString(R.string.state_connected_failed), text(a, R.id.tvState));
		assertEquals(View.VISIBLE, a.findViewById(R.id.llClose).getVisibility());

		// no bound band
		db.getWritableDatabase().delete("bledevice", null, null);
		// With no bound band, the personal-info screen reports a send failure rather than a
		// connect failure.
		assertEquals(app.getString(R.string.state_send_data_failed), text(personalInfo(), R.id.tvState));
	}
}
