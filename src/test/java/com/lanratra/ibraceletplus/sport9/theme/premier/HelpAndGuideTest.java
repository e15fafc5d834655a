/*
 * Checks the help and permission-guide screens that MainActivity's entries 9 and 10 start. A help
 * topic opens HtmlContentHelpActivity with a URL built from the bound band's model. That URL falls
 * back to the DEFAULT page when the loaded title reports an error. With no firmware stored, topic
 * taps start nothing, and the guide closes on a tap or at once when it has no layout.
 */
package com.lanratra.ibraceletplus.sport9.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.sport9.BleFragmentActivity;
import com.lanratra.ibraceletplus.sport9.R;
import com.lanratra.ibraceletplus.sport9.newui.MainActivity;
import com.lanratra.ibraceletplus.sport9.newui.MainScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.FakeBand;

/** Help pages and the permission guide, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndGuideTest {
	/**
	 * Prefix shared by every help page; the tests append a model part and a topic suffix such as
	 * _en2.
	 */
	private static final String PAGES = "http://download.vendor.example:8181/docs/9sport/swan_";
	private MainActivity main;

	@Before
	public void setUp() {
		// The helper is static, so it is cleared before each MainActivity is built and no bound
		// band carries over from another test.
		BleFragmentActivity.iBraceletplusHelper = null;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private Activity open(int entry) {
		return MainScreen.open(main, entry);
	}

	/**
	 * Taps a topic and builds the page activity from the intent the tap started, returning its
	 * content WebView so the loaded URL can be read from its shadow.
	 */
	private WebView topic(Activity help, int view) {
		help.findViewById(view).performClick();
		Intent intent = shadowOf(help).getNextStartedActivity();
		HtmlContentHelpActivity page = Robolectric.buildActivity(HtmlContentHelpActivity.class, intent).setup().get();
		return (WebView) page.findViewById(R.id.wvContent);
	}

	@Test
	public void topicsOpenTheBoundModelsPagesAndErrorsFallBackToTheDefault() {
		// bind the stand-in band from the main screen: on connection the service stores its firmware revision
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		new FakeBand("C0:FF:EE:00:00:01", "S4C_BAND", "BANDS4C_V011").advertise();
		MainScreen.bindFirstBand(main);
		Activity help = open(9);
		assertEquals("Help", ((TextView) help.findViewById(R.id.tvTitle)).getText().toString());

		WebView page = topic(help, R.id.solution_Text1_text);
		assertEquals(PAGES + "S4C__en2", shadowOf(page).getLastLoadedUrl());
		// The error title is fed by hand, as the WebView would report it after loading a missing
		// page; the page then loads the DEFAULT variant of the same topic.
		shadowOf(page).getWebChromeClient().onReceivedTitle(page, "404 Not Found");
		assertEquals(PAGES + "DEFAULT_en2", shadowOf(page).getLastLoadedUrl());

		// The third topic is opened from the same help screen, and its first load is already the
		// DEFAULT page with suffix en4.
		assertEquals(PAGES + "DEFAULT_en4", shadowOf(topic(help, R.id.solution_Text3_text)).getLastLoadedUrl());
	}

	@Test
	public void withoutTheBandsFirmwareTheTopicsOpenNothing() {
		Activity help = open(9);
		help.findViewById(R.id.solution_Text1_text).performClick();
		// No started activity shows that the tap was ignored, because this test binds no band.
		assertNull(shadowOf(help).getNextStartedActivity());
	}

	@Test
	public void guideShowsTheAppNameAndClosesOnATap() {
		Activity guide = open(10);
		String name = main.getString(R.string.app_name);
		assertTrue(((TextView) guide.findViewById(R.id.tv_findapp)).getText().toString().contains(name));
		assertTrue(((TextView) guide.findViewById(R.id.tvFindApp2)).getText().toString().contains(name));
		assertFalse(guide.isFinishing());
		// The guide stays open until its root layout ll_main is tapped.
		guide.findViewById(R.id.ll_main).performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void guideWithoutALayoutFinishesAtOnce() {
		// With type 4 the guide has no layout to show and finishes during setup.
		Intent intent = new Intent(main, PermissionGuideDetailActivity.class).putExtra("type", 4);
		assertTrue(Robolectric.buildActivity(PermissionGuideDetailActivity.class, intent).setup().get().isFinishing());
	}
}
