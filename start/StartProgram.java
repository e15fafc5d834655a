/*
 * Runs one of the two apps through launch and a scan click inside Robolectric and records what it
 * shows. The order matters: Bluetooth LE is switched on and the band is created before the
 * activity exists. After both the launch and the click, settle runs the looper and any services
 * started, so the text dump and the bitmap show the screen after the scan.
 */
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.FakeBand;
import standin.ServiceHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts one of the two programs under Robolectric with the stand-in band advertising, taps its scan button, prints
 * the texts on its screen and writes the screen to target/screens/&lt;program&gt;.png.
 * mvn -B -q test -Dtest=StartProgram -Dprogram=band|tool
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class StartProgram {
	@Test
	public void start() throws Exception {
		String program = System.getProperty("program", "band");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		new FakeBand("C0:FF:EE:00:00:01", "S4C_BAND", "BANDS4C_V011").advertise();
		// Creates the scan callback service now and registers its onBind binder, so the activity's
		// bind gets that binder.
		ServiceHost.serveBinds(com.sollavel.Ble.BleScanCallback.class);

		// Only the exact value tool picks the other app; any other value, or none, starts the band
		// app.
		Class<? extends Activity> start = "tool".equals(program) ? com.sollavel.MainActivity.class
				: com.lanratra.ibraceletplus.sport9.newui.MainActivity.class;
		Activity activity = Robolectric.buildActivity(start).setup().get();
		ServiceHost.settle();
		activity.findViewById("tool".equals(program) ? com.lanratra.ibraceletplus.sport9.R.id.scan
				: com.lanratra.ibraceletplus.sport9.R.id.btnScan).performClick();
		ServiceHost.settle();

		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getName() + " ==");
		print(decor);
		// createBitmap throws on a zero width or height, so this relies on setup() having laid the
		// window out at the qualifiers' 400 by 900 dp.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screens/" + program + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			// Rows come from the adapter with no recycled view, so every item is printed,
			// including those never attached to the list.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				print(row);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
