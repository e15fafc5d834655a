/*
 * Drives MainActivity under Robolectric the way a user would, so tests of other screens can reach
 * them. bindFirstBand taps scan and then the first device row. open taps an entry and builds the
 * activity that the tap asked to start.
 */
package com.lanratra.ibraceletplus.sport9.newui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.lanratra.ibraceletplus.sport9.R;

import org.robolectric.Robolectric;

import standin.ServiceHost;

/** Steps on the main screen as a user takes them, for the tests of the screens it opens. */
public final class MainScreen {
	/**
	 * Private constructor, because only the static steps are meant to be used.
	 */
	private MainScreen() {
	}

	/** Scans, taps the first band found and lets BluetoothLeService connect it. */
	public static void bindFirstBand(MainActivity main) {
		main.findViewById(R.id.btnScan).performClick();
		// The tap below reads row 0, so the scan's work is settled before the list is touched.
		ServiceHost.settle();
		((ListView) main.findViewById(R.id.lvDevices)).performItemClick(null, 0, 0);
		ServiceHost.settle();
	}

	/** Taps the entry and starts the screen it asks for. */
	public static Activity open(MainActivity main, int entry) {
		((ListView) main.findViewById(R.id.lvEntries)).performItemClick(null, entry, entry);
		// Robolectric only records the intent a tap starts, so the activity is built by hand from
		// the class named in the intent's component.
		Intent intent = shadowOf(main).getNextStartedActivity();
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
					intent).setup().get();
		} catch (ClassNotFoundException e) {
			// A class that cannot be loaded fails the calling test rather than surfacing as a
			// checked exception.
			throw new AssertionError(e);
		}
	}
}
