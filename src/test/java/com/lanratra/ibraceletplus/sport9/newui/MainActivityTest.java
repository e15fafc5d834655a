/*
 * Checks the main screen: that each list entry starts its screen, that a scanned band is bound,
 * stored and connected when tapped, and that the sport ring counts only today's workouts. The ring
 * test intercepts drawing on a canvas to read the texts and the arc that the view draws.
 */
package com.lanratra.ibraceletplus.sport9.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.sport9.BleFragmentActivity;
import com.lanratra.ibraceletplus.sport9.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.sport9.OtaActivity;
import com.lanratra.ibraceletplus.sport9.OtaSollavelActivity;
import com.lanratra.ibraceletplus.sport9.R;
import com.lanratra.ibraceletplus.sport9.fragment.SportOtherActivity;
import com.lanratra.ibraceletplus.sport9.theme.premier.HtmlContentActivity;
import com.lanratra.ibraceletplus.sport9.theme.premier.PermissionGuideDetailActivity;
import com.lanratra.ibraceletplus.sport9.theme.premier.SetPersonalInfoActivity;
import com.lanratra.ibraceletplus.sport9.theme.premier.SportActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.FakeBand;
import standin.ServiceHost;

/** The main screen opens every entry, binds a scanned band and shows today's workouts on its ring. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Also the address named by the stored workout rows.
	 */
	private static final String ADDRESS = "C0:FF:EE:00:00:01";

	@Before
	public void setUp() {
		// Cleared so the activity opens its own database helper and does not reuse one left by an
		// earlier test.
		BleFragmentActivity.iBraceletplusHelper = null;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@Test
	public void launcherOpensEveryEntry() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView entries = (ListView) main.findViewById(R.id.lvEntries);
		// One expected screen per entry, in list order; entries 11 and 12 are the two firmware
		// screens that FirmwareJobsTest opens.
		Class<?>[] screens = { SportActivity.class, SportActivity.class, SportActivity.class, SportActivity.class,
				SportActivity.class, SportOtherActivity.class, SetPersonalInfoActivity.class, SetPersonalInfoActivity.class,
				SetPersonalInfoActivity.class, HtmlContentActivity.class, PermissionGuideDetailActivity.class,
				OtaActivity.class, OtaSollavelActivity.class };
		assertEquals(screens.length, entries.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			// getNextStartedActivity takes each start off the queue, so every click is checked
			// against the start it caused.
			entries.performItemClick(null, i, i);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void scanBindsAndConnectsTheTappedBand() {
		FakeBand band = new FakeBand(ADDRESS, "S4C_BAND", "BANDS4C_V011");
		// The band advertises before the scan, so the scan list finds it.
		band.advertise();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnScan).performClick();
		// Runs the scan services so that their results reach the screen.
		ServiceHost.settle();
		ListView devices = (ListView) main.findViewById(R.id.lvDevices);
		assertEquals(1, devices.getAdapter().getCount());

		devices.performItemClick(null, 0, 0);
		// Lets the service connect and read the band before the database is checked.
		ServiceHost.settle();
		// Tapping stores the band as the bound device; the firmware key checked below is
		// "device_fw_" plus the address without its colons.
		assertEquals(ADDRESS, IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceAddress());
		assertTrue(((TextView) main.findViewById(R.id.tvBoundDevice)).getText().toString().contains(ADDRESS));
		// connected: the service read the firmware revision and stored it as hex text
		assertEquals("42414E445334435F56303131", IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper, "device_fw_C0FFEE000001", ""));
	}

	@Test
	public void ringShowsTodaysCountsAgainstTheGoal() {
		// Only created, so that the static helper exists for the inserts below; the second
		// activity, set up after them, draws the ring from the stored rows.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		IBraceletplusSQLiteHelper db = BleFragmentActivity.iBraceletplusHelper;
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Only rows dated today count: their sixth arguments, 150 and 100, give 250, while the
		// 2020 row's 900 is left out.
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(db, "1", today + " 08:00:00", 1, 60, 0, 150, 0, 0, 1, ADDRESS, "");
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(db, "2", today + " 09:00:00", 4, 60, 70, 100, 0, 0, 1, ADDRESS, "");
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(db, "3", "2020-01-01 09:00:00", 1, 60, 0, 900, 0, 0, 1, ADDRESS, "");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();

		final List<String> texts = new ArrayList<String>();
		final float[] sweep = new float[1];
		// The canvas records each drawn text and keeps the sweep of the last arc drawn, without
		// painting anything.
		main.findViewById(R.id.sportTasksView).draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}

			@Override
			public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
				sweep[0] = sweepAngle;
			}
		});
		assertTrue(texts.toString(), texts.contains("250") && texts.contains(MainActivity.DEFAULT_SPORT_GOAL));
		// The 250 expected is a quarter of the ring: 360 * 25 / 100 = 90 degrees.
		assertEquals(360 * 25 / 100f, sweep[0], 0.01);
	}
}
