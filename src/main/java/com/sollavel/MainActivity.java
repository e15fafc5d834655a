/*
 * Sets up shared preferences, a timestamp for naming logs and a bare container, then adds the
 * device list fragment. Its public statics serve as process-wide state for the other OTA screens.
 * sharedPref, editor and namingAllLog stay null until this activity's onCreate has run in the
 * process.
 */
package com.sollavel;

import android.bluetooth.BluetoothGatt;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.sollavel.Fragment.BleDevicesList;
import com.sollavel.Log.TalnevikLogWriter;
import com.lanratra.ibraceletplus.sport9.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Launcher of the OTA tool: hosts the device list. Its statics are shared with the list, the update
 * screen and com.sollavel.Ble.BleManager.
 */
public class MainActivity extends FragmentActivity {
    /** Created with the class, so code that runs without this activity can log too. */
    public static TalnevikLogWriter logWriter = new TalnevikLogWriter();
    public static SharedPreferences sharedPref;
    public static SharedPreferences.Editor editor;
    /** Set to 0 when a device is chosen; the device list treats an ACL link as HID only above 1. */
    public static int enterOnce = 0;
    /** "yyyy-MM-dd_HHmmss" of the start, the name part of the first log file. */
    public static String namingAllLog;
    /**
     * A shared handle to a GATT connection, which this class only declares.
     */
    public static BluetoothGatt mainGatt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which already creates a device list restored from a saved state.
        sharedPref = getPreferences(MODE_PRIVATE);
        // One editor is shared by every user of it; changes take effect only after apply or commit
        // is called on it.
        editor = sharedPref.edit();
        namingAllLog = new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date());
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        // A fixed id lets the fragment manager put a restored fragment back into this container.
        container.setId(R.id.sollavel_fragment_container);
        setContentView(container);
        // On re-creation the fragment manager restores the list itself. Adding it only on a fresh
        // start avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.sollavel_fragment_container, BleDevicesList.newInstance())
                    .commit();
        }
    }
}
