/*
 * Shows today's count against the stored goal as a ring, lists the app's screens, and lets the
 * user scan for and bind a band. Scan results arrive as broadcasts and are appended to two
 * parallel lists and the adapter, so a tapped row's position indexes the name and address
 * directly. Binding stores the band, reconnects through the base activity and refreshes the label.
 * The ring is recomputed in every onResume, so coming back from any screen picks up new counts or
 * a changed goal.
 */
package com.lanratra.ibraceletplus.sport9.newui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.sport9.BleFragmentActivity;
import com.lanratra.ibraceletplus.sport9.BluetoothLeService;
import com.lanratra.ibraceletplus.sport9.CommonAttributes;
import com.lanratra.ibraceletplus.sport9.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.sport9.OtaActivity;
import com.lanratra.ibraceletplus.sport9.OtaSollavelActivity;
import com.lanratra.ibraceletplus.sport9.R;
import com.lanratra.ibraceletplus.sport9.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.sport9.fragment.SportOtherActivity;
import com.lanratra.ibraceletplus.sport9.theme.premier.HtmlContentActivity;
import com.lanratra.ibraceletplus.sport9.theme.premier.PermissionGuideDetailActivity;
import com.lanratra.ibraceletplus.sport9.theme.premier.SetPersonalInfoActivity;
import com.lanratra.ibraceletplus.sport9.theme.premier.SportActivity;
import com.lanratra.ibraceletplus.sport9.widget.PremierSportTasksView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The band app's main screen: today's workout ring, the entries to every screen, and binding a band.
 */
public class MainActivity extends BleFragmentActivity {
	/** Daily goal of workout counts, kept as running data "sport_goal". */
	public static final String DEFAULT_SPORT_GOAL = "1000";

	private PremierSportTasksView sportTasksView;
	private TextView tvBoundDevice;
	private ArrayAdapter<String> devicesAdapter;
	private final List<String> deviceAddresses = new ArrayList<String>();
	private final List<String> deviceNames = new ArrayList<String>();

	/** Asks the band to start (start 1) or stop (start 0) the given workout mode. */
	public static void startSport(Activity activity, int sportMode, int start) {
		// It only starts BluetoothLeService with a cmd of "startsport" and the two ints; what
		// happens next is up to that service.
		Intent intent = new Intent(activity, BluetoothLeService.class);
		intent.putExtra("cmd", "startsport");
		intent.putExtra("sportMode", sportMode);
		intent.putExtra("start", start);
		activity.startService(intent);
	}

	/**
	 * Adds each newly seen address once. A repeat of an address is dropped even if its name
	 * changed, and a broadcast without an address is ignored. The three lists grow together, so
	 * their positions always line up.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String address = intent.getStringExtra("device_mac_address");
			if (address != null && !deviceAddresses.contains(address)) {
				String name = intent.getStringExtra("device_name");
				deviceAddresses.add(address);
				deviceNames.add(name);
				devicesAdapter.add(name + "\n" + address);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		sportTasksView = (PremierSportTasksView) findViewById(R.id.sportTasksView);
		tvBoundDevice = (TextView) findViewById(R.id.tvBoundDevice);

		ListView lvEntries = (ListView) findViewById(R.id.lvEntries);
		// Row positions follow the order of R.array.main_entries, which entryIntent maps to
		// screens, so reordering the array changes which screen a row opens.
		lvEntries.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.main_entries)));
		lvEntries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(entryIntent(position));
			}
		});

		devicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView lvDevices = (ListView) findViewById(R.id.lvDevices);
		lvDevices.setAdapter(devicesAdapter);
		lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				bindDevice(deviceNames.get(position), deviceAddresses.get(position));
			}
		});

		findViewById(R.id.btnScan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears all three lists together before asking for a new scan, which keeps their
				// positions aligned for the tap handler.
				deviceAddresses.clear();
				deviceNames.clear();
				devicesAdapter.clear();
				sendCmd("scan");
			}
		});

		// Registered here and unregistered in onDestroy, so results keep arriving while the
		// activity is in the background.
		registerReceiver(receiver, new IntentFilter("sport9.SCANDEVICEDATA_BROADCAST"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		showBoundDevice();
		// Counts are looked up by the local date as yyyy-MM-dd, so the day rolls over at local
		// midnight.
		int total = IBraceletplusSQLiteHelper.getRunningHistoryCount(iBraceletplusHelper,
				new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		// The goal is stored as text and parsed here. With nothing stored, it falls back to
		// DEFAULT_SPORT_GOAL.
		int goal = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "sport_goal", DEFAULT_SPORT_GOAL));
		// Percent done uses integer division and is capped at 100. For example, 250 of 1000 gives
		// 25 and 999 gives 99. 1500 gives 150, which is shown as 100 while the count text still
		// reads 1500.
		sportTasksView.setProgress(Math.min(100, total * 100 / goal), getString(R.string.main_ring_title),
				String.valueOf(total), null, null, getString(R.string.main_ring_goal), String.valueOf(goal));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void sendCmd(String cmd) {
		// Wraps a command name under the key "cmd" for the base class's sendBleCmd.
		Bundle bundle = new Bundle();
		bundle.putString("cmd", cmd);
		sendBleCmd(bundle);
	}

	/** Stores the tapped band as the bound one and connects it. */
	private void bindDevice(String name, String address) {
		sendCmd("stopscan");
		IBraceletplusSQLiteHelper.setBleDeviceInfo(iBraceletplusHelper, name, address);
		reconnectBleDevice(address);
		// Runs last because it reads back what setBleDeviceInfo just stored.
		showBoundDevice();
	}

	private void showBoundDevice() {
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		// A null address means no band has been bound. Otherwise the name and address fill the two
		// placeholders of main_bound_band.
		tvBoundDevice.setText(item.getBleDeviceAddress() == null ? getString(R.string.main_no_band)
				: getString(R.string.main_bound_band, item.getBleDeviceName(), item.getBleDeviceAddress()));
	}

	/** The screen behind each line of R.array.main_entries. */
	private Intent entryIntent(int position) {
		// Rows 0 to 4 are the five workout modes, passed as sport_mode 1 to 5; for example, row 2
		// opens mode 3.
		if (position < 5) {
			return new Intent(this, SportActivity.class).putExtra("sport_mode", position + 1);
		}
		switch (position) {
		case 5:
			return new Intent(this, SportOtherActivity.class).putExtra("mode", 1).putExtra("index", 0);
		case 6:
		case 7:
		case 8:
			// Rows 6, 7 and 8 become info types 1, 2 and 3.
			return new Intent(this, SetPersonalInfoActivity.class).putExtra(SetPersonalInfoActivity.infoTypeKey, position - 5);
		case 9:
			// The title is the row's own text, taken from the same array.
			return new Intent(this, HtmlContentActivity.class)
					.putExtra("title_name", getResources().getStringArray(R.array.main_entries)[position]).putExtra("type", 1);
		case 10:
			return new Intent(this, PermissionGuideDetailActivity.class)
					.putExtra("type", CommonAttributes.GUIDE_TYPE_BACKGROUNDPROCESS)
					.putExtra("resId_backgroundprocess", R.layout.guide_backgroundprocess);
		case 11:
			return new Intent(this, OtaActivity.class);
		// Row 12, and any row past it, opens OtaSollavelActivity.
		default:
			return new Intent(this, OtaSollavelActivity.class);
		}
	}
}
