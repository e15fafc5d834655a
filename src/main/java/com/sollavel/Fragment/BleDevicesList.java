/*
 * Lists bonded and nearby Bluetooth devices so the user can pick one, then passes the chosen
 * device's name and address to the update activity. On create it starts the log-monitor service
 * and prepares a log file, a step that also reads the Bluetooth adapter. It then registers a
 * receiver for ACL connect and disconnect broadcasts and binds the scan-callback service. The
 * scanner and list adapter are built only when that binding connects, and the scan button wired in
 * onResume depends on both. Scan results flow from the service's listener into the adapter and
 * into a static list of every device seen, which other screens read along with static fields such
 * as CONNECTION_MODE and bleDevice. The options menu switches update speed, starts or stops log
 * recording and resets Bluetooth.
 */
package com.sollavel.Fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavel.Adapter.BleDevicesAdapter;
import com.sollavel.Ble.BleDevicesScanner;
import com.sollavel.Ble.BleScanCallback;
import com.sollavel.Ble.BleUtils;
import com.sollavel.Dialog.EnableBluetoothDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.Log.BleLogMonitor;
import com.sollavel.MainActivity;
import com.lanratra.ibraceletplus.sport9.OtaSollavelStartActivity;
import com.lanratra.ibraceletplus.sport9.OtaSollavelStartUpdate;
import com.lanratra.ibraceletplus.sport9.R;
import com.talnevik.ota_library.OTA.OTA_Main;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implements the enable-Bluetooth dialog listener, so the dialog shown in onResume reports back
 * through onEnableBluetooth and onCancel.
 */
public class BleDevicesList extends ListFragment implements EnableBluetoothDialog.onClickListener {

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private static final String TAG = "BleDevicesList";

	/**
	 * Passed to the scanner as its scan period in milliseconds; the length of a whole session is
	 * scanTime.
	 */
	private static final long SCAN_PERIOD = 500;
	/**
	 * Length of one scan session started from the button, 14 * 1000 = 14000 ms, after which the
	 * countdown stops the scanner unless a device was chosen.
	 */
	public static final long scanTime = 14 * 1000;

	private BluetoothAdapter bluetoothAdapter;
	private Button scanButton;
	/**
	 * Null until the scan-callback service connects in initializeScanner; being static, it is
	 * shared by every instance.
	 */
	public static BleDevicesScanner scanner;
	private CountDownTimer scanCountDown;
	private TextView devicesnumber;
	private BleDevicesAdapter mLeDeviceListAdapter;
	private boolean connectionModeCheckingSkipper = false;

	/**
	 * logClosed becomes true once the user stops recording and decides whether choosing a device
	 * starts a fresh logcat capture; pairedHIDModeConnected follows the ACL connect and disconnect
	 * broadcasts.
	 */
	public static boolean logClosed, pairedHIDModeConnected;
	public static Set<BluetoothDevice> pairedDevices;
	public static BluetoothDevice bleDevice;
	private MenuItem showSpeedMode, slowUpdateMode, fastUpdateMode, logRecordingOpen, logRecordingClose;
	public static BleScanCallback bleScanCallback;
	private ServiceConnection scanCallbackServiceConnection;
	private ImageView statusImgView;
	/**
	 * Set when a device is chosen so the scan countdown's onFinish leaves the scanner running;
	 * cleared again in onResume.
	 */
	private boolean enteredUpdate = false;
	/**
	 * Values stored in CONNECTION_MODE: reset to unknown on each device choice, set to normal for
	 * an unbonded device, and raised to paired HID by the receiver.
	 */
	public static final int UNKNOWN_CONNECTION_MODE = -1;
	public static final int NORMAL_CONNECTION_MODE = 0;
	public static final int PAIRED_CONNECTION_MODE = 1;
	public static final int PAIRED_HID_CONNECTION_MODE = 2;
	public static int CONNECTION_MODE = UNKNOWN_CONNECTION_MODE;
	/**
	 * Every device reported by the scan listener, without duplicates, kept across scans until
	 * clearReconnDeviceList runs; clearing the on-screen list does not touch it.
	 */
	private static List<BluetoothDevice> reconnectedDeviceList = new ArrayList<BluetoothDevice>();
	/**
	 * Set in onDetach so the Bluetooth-reset timer shows nothing once the fragment has left its
	 * activity.
	 */
	private boolean onDetached = false;
	/**
	 * Receives the timestamped file name and the start flag when a device is chosen while
	 * recording is open.
	 */
	private static BleLogMonitor ble = new BleLogMonitor();
	public static boolean isPaired = false;

	public static BleDevicesList newInstance() {
		return new BleDevicesList();
	}

	public BleDevicesList() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainActivity.logWriter.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Intent mIntent = new Intent(getActivity(), BleLogMonitor.class);
		getActivity().getBaseContext().startService(mIntent);
        // Besides naming the log file, initializeLogFile checks Bluetooth support and assigns
        // bluetoothAdapter, so it must run before the null check below.
        initializeLogFile(MainActivity.namingAllLog);
        MainActivity.logWriter.i(TAG, "start log-recording, app version: " + getText(R.string.dialog_version));
        // Only these three ACL actions are registered; the same receiver is unregistered in
        // onDetach.
        IntentFilter filter_1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filter_2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter filter_3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        getActivity().registerReceiver(mReceiver, filter_1);
        getActivity().registerReceiver(mReceiver, filter_2);
        getActivity().registerReceiver(mReceiver, filter_3);
        // bluetoothAdapter stays null when initializeLogFile found no Bluetooth or no BLE support
        // and showed an error dialog; the scan service is then never bound.
        if (bluetoothAdapter == null) {
			return;
		}
        initializeScanner();
    }	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ota_fragment_ble_device_list, container, false);
        scanButton = (Button) view.findViewById(R.id.scan);
        statusImgView = (ImageView) view.findViewById(R.id.status);
        statusImgView.setVisibility(View.INVISIBLE); 
        devicesnumber = (TextView) view.findViewById(R.id.device_number);
        return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
        enteredUpdate = false;
        // Without an adapter nothing below runs, so the scan button gets no listener.
        if (bluetoothAdapter == null) {
			return;
		}
        MainActivity.logWriter.i(TAG, "showSpeedMode!=null: " + (showSpeedMode!=null));
        // Menu items exist only after onCreateOptionsMenu; the icon and the one selectable choice
        // mirror the stored speed mode, which defaults to fast.
        if (showSpeedMode != null) {
            if (MainActivity.sharedPref.getInt(getString(R.string.speed_mode), OTA_Main.SPEED_MODE_FAST_UPDATE)==OTA_Main.SPEED_MODE_SLOW_UPDATE) {
            	showSpeedMode.setIcon(R.drawable.slow_icon_100);
            	slowUpdateMode.setVisible(false);
            	fastUpdateMode.setVisible(true);
            }
            else {
            	showSpeedMode.setIcon(R.drawable.fast_icon_100);
            	slowUpdateMode.setVisible(true);
            	fastUpdateMode.setVisible(false);
            }
        }
        
        
        // Logs the last connected device and its bond state when an address was recorded.
        String address = OtaSollavelStartUpdate.getTheDeviceAddrWhichHadConnected();
        String deviceAddress = "";
        if (!address.equals("")) {
        	BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        	if (device != null) {
        		deviceAddress = device.getAddress();
        		String tmpBondState = String.valueOf(device.getBondState());
        		MainActivity.logWriter.i(TAG, "The address of last connected device: " + deviceAddress);
        		MainActivity.logWriter.i(TAG, "Bond state: " + tmpBondState);
        	}
        	else
        		MainActivity.logWriter.i(TAG, "The address of last connected device: not yet connected");
        }
        
        // Looking up the dialog by its tag keeps repeated resumes from stacking a second enable
        // dialog.
        if (!bluetoothAdapter.isEnabled()) {
			if (getFragmentManager().findFragmentByTag(EnableBluetoothDialog.TAG) == null) {
				EnableBluetoothDialog.newInstance(this).show(
						getActivity().getFragmentManager(),
						EnableBluetoothDialog.TAG);
			}
		}
        
        
        int image[] = {R.drawable.advertising_v02_state1, R.drawable.advertising_v02_state2, R.drawable.advertising_v02_state3};
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes each animation frame at a quarter of its width and height, one sixteenth of the
        // pixels.
        options.inSampleSize = 4;
        Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(),image[0], options);
        Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(),image[1], options);
        Bitmap bitmap3 = BitmapFactory.decodeResource(getResources(),image[2], options);
        final Drawable[] drawables = {new BitmapDrawable(Resources.getSystem(), bitmap1), 
        							  new BitmapDrawable(Resources.getSystem(), bitmap2), 
        							  new BitmapDrawable(Resources.getSystem(), bitmap3)};
        
        // The listener uses scanner and mLeDeviceListAdapter, which exist only after the
        // scan-callback service has connected.
        scanButton.setOnClickListener(
        		new OnClickListener() {
        			public void onClick(View v) {
        				// While a scan runs, a press cancels the countdown, stops the scanner and
        				// hides the animation.
        				if (scanner.getScanningState()) {
	        				if (scanCountDown != null) {
	        					scanCountDown.cancel();
	        					scanCountDown = null;
	        				}
	        				scanner.stop();
	        				scanButton.setText("Scan"); 
	        				statusImgView.setVisibility(View.INVISIBLE);
	                    	Iterator<BluetoothDevice> it = mLeDeviceListAdapter.returnDevices().iterator();
	                    	while (it.hasNext()) {
	                    		BluetoothDevice pairedDevice = it.next();
	        				 	bluetoothAdapter.getRemoteDevice(pairedDevice.getAddress());
	                    	}
        				}
        				else {
        					/** 
        					 * -----------------------
        					 *      clear old list
        					 * -----------------------
        					 */
        					mLeDeviceListAdapter.clear();
                            mLeDeviceListAdapter.notifyDataSetChanged();
        					/** ----------------------------------------------------
        					 *       add paired devices to newly created list
        					 * -----------------------------------------------------
        					 */
                            pairedDevices = bluetoothAdapter.getBondedDevices();
                            // Bonded devices are listed first with an rssi of 0, before any scan
                            // result arrives.
                            if (pairedDevices.size() > 0) {
                            	Iterator<BluetoothDevice> it = pairedDevices.iterator();
                            	while (it.hasNext()) {
                            		BluetoothDevice device = it.next();
            						mLeDeviceListAdapter.addDevice(device, 0, device.getName());
            						BluetoothDevice pairedDevice = bluetoothAdapter.getRemoteDevice(device.getAddress());
            						MainActivity.logWriter.i(TAG, "Name: " + pairedDevice.getName() + ", Address: " + pairedDevice.getAddress());
                            	}
                            }
                            devicesnumber.setText(getListAdapter().getCount()+" devices");
                            
        					scanner.start();
        					scanButton.setText("Stop");
        					statusImgView.setVisibility(View.VISIBLE); 
        					// Ticks every 200 ms over 14000 ms, about 70 ticks; the counter runs
        					// 1, 2, 0, 1 and so on, so the frame changes each tick and the
        					// three-frame cycle repeats every 600 ms.
        					scanCountDown = new CountDownTimer(scanTime, 200) {

        						private int i = 0;

        						public void onTick(long millisUntilFinished) {
        							i++;
        							if (i > 2) i=0;
        							// Frame updates are skipped once the fragment's view is gone.
        							if (getView() != null)
        								statusImgView.setImageDrawable(drawables[i]);
        						}

        						public void onFinish() {
        							// After a device is chosen, enteredUpdate is set and the
        							// scanner is not stopped here.
        							if (!enteredUpdate && scanner != null)
        								scanner.stop();
        							scanButton.setText("Scan"); 
        							statusImgView.setVisibility(View.INVISIBLE);
        						}
        					}.start();
        				}
        			}
        });
        
	}	
	    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops any running scan whenever the screen leaves the foreground; scanner is still null
		// if the service never connected.
		if (scanner!=null)
			scanner.stop();
	}
	
	@Override
	public void onDetach() {
		MainActivity.logWriter.i(TAG, "onDetach()");
		super.onDetach();
        // Undoes the receiver registration made in onCreate.
        getActivity().unregisterReceiver(mReceiver);
		if (scanCallbackServiceConnection != null)
			getActivity().unbindService(scanCallbackServiceConnection);
		onDetached = true;
	}
	    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_main, menu);
        showSpeedMode = menu.findItem(R.id.speed_mode);
        slowUpdateMode = menu.findItem(R.id.slow_updating);
        fastUpdateMode = menu.findItem(R.id.fast_updating);
        // Same rule as onResume: the stored speed mode picks the icon, and only the other mode
        // stays selectable.
        if (MainActivity.sharedPref.getInt(getString(R.string.speed_mode), OTA_Main.SPEED_MODE_FAST_UPDATE) == OTA_Main.SPEED_MODE_SLOW_UPDATE) {
        	showSpeedMode.setIcon(R.drawable.slow_icon_100);
        	slowUpdateMode.setVisible(false);
        	fastUpdateMode.setVisible(true);
        }
        else {
        	showSpeedMode.setIcon(R.drawable.fast_icon_100);
        	slowUpdateMode.setVisible(true);
        	fastUpdateMode.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// One intent serves both starting and stopping the log monitor service below.
		Intent mIntent = new Intent(getActivity(), BleLogMonitor.class);	
		switch (id) {
		// The speed choice is saved at once and then falls through to the superclass handler.
		case R.id.slow_updating:
        	showSpeedMode.setIcon(R.drawable.slow_icon_100);
        	MainActivity.editor.putInt(getString(R.string.speed_mode), OTA_Main.SPEED_MODE_SLOW_UPDATE);
            MainActivity.editor.commit();
        	break;
		case R.id.fast_updating:
        	showSpeedMode.setIcon(R.drawable.fast_icon_100);
            MainActivity.editor.putInt(getString(R.string.speed_mode), OTA_Main.SPEED_MODE_FAST_UPDATE);
            MainActivity.editor.commit();
        	break;

        // Starts a new log file named after the current time, clears the logcat buffer and starts
        // the monitor service again.
        case R.id.logcat_recording:
            logClosed = false;
            // Yields the date and time components of the TalnevikLog_ file name.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
            String formattedDate = df.format(new Date());
            initializeLogFile(formattedDate);
            try {
				// A failure to clear logcat is only printed; recording still starts.
				new ProcessBuilder().command("logcat", "-c").redirectErrorStream(true).start();
			} catch (Exception e) {
				e.printStackTrace();
			}		
			getActivity().getBaseContext().startService(mIntent);
            MainActivity.logWriter.i(TAG, "start log-recording, version: " + 
            		  getResources().getText(R.string.dialog_version));
            break;
		// The log writer is switched off and closed before the service is stopped.
		case R.id.stop_recording:
            logClosed = true;
			MainActivity.logWriter.setSwitchFlag(false);
			MainActivity.logWriter.closeFile();
			getActivity().getBaseContext().stopService(mIntent);
            MainActivity.logWriter.i(TAG, "stop log-recording");
			break;
        // Disables Bluetooth, then calls enable on each 600 ms tick of a 3000 ms timer, about five
        // attempts; when the timer finishes it reports success through mHandler or shows a red
        // failure toast.
        case R.id.reset_bluetooth:        	
        	MainActivity.logWriter.i(TAG, "Reset bluetooth switch.");
        	boolean bt_off_capture = bluetoothAdapter.disable();
        	MainActivity.logWriter.i(TAG, "Off result: " + bt_off_capture);
			// The thread only posts message 1, so the success dialog is built by mHandler on its
			// own thread.
			final Thread mthread = new Thread(new Runnable() {
				@Override
				public void run() {
					Message mesg = new Message();
					mesg.what = 1;
					mHandler.sendMessage(mesg);
				}
			});
        	Toast.makeText(getActivity().getBaseContext(), "Bluetooth Resetting, please wait for 3 seconds.", Toast.LENGTH_SHORT).show();
        	new CountDownTimer(3000, 600) {

				public void onTick(long millisUntilFinished) {
					
					if (!bluetoothAdapter.isEnabled()) {
						MainActivity.logWriter.i(TAG, "Try to open bluetooth...");
					}
					bluetoothAdapter.enable();
				}
				
				public void onFinish() {
					MainActivity.logWriter.i(TAG, "On result: " + bluetoothAdapter.isEnabled());
					if (bluetoothAdapter.isEnabled()) {
						// Both outcomes check onDetached, because the activity may be gone when
						// the timer ends.
						if (!onDetached) {
							mthread.start();	
						}
					}
					else if (!onDetached) {
						Toast toast = Toast.makeText(getActivity().getBaseContext(), R.string.reset_bt_still_fail, Toast.LENGTH_LONG);
						TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
						v.setTextColor(Color.RED);
						toast.show();
					}
				}
			}.start();
        	
        	// Returning true here and after the settings dialog skips the superclass handler.
        	return true;
		case R.id.action_settings:        	
		    // Shows the version text in the error-dialog type.
		    ErrorDialog.newInstance(
	    			new ErrorDialog.onClickListener() {
	    				@Override
	    				public void onDismiss() {}
	    			},
		    		R.string.dialog_version, 
		    		true) 
	    			.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
			return true;
        default:
    		break;    
		}  
		return super.onOptionsItemSelected(item);
	}

    private void init() {
		// The null guard creates the adapter once per fragment, even though every service
		// connection calls init.
		if (mLeDeviceListAdapter == null) {
			mLeDeviceListAdapter = new BleDevicesAdapter(getActivity().getBaseContext());
			setListAdapter(mLeDeviceListAdapter);
		}
	}
	    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A null device ends the click with nothing changed.
        final BluetoothDevice device = mLeDeviceListAdapter.getDevice(position);
        if (device == null) return;
        enteredUpdate = true;
        bleDevice = device;
        MainActivity.logWriter.i(TAG, "A device has been choice, name: " + device.getName()
        		+ ", address: " + device.getAddress());
		// Connection state starts over for each choice: unknown unless the device is unbonded,
		// which gives normal; the receiver may later raise unknown to paired HID.
		isPaired = false;
		CONNECTION_MODE = UNKNOWN_CONNECTION_MODE;
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
        	CONNECTION_MODE = NORMAL_CONNECTION_MODE;
        }
        // Clears the displayed list before leaving for the update screen.
        mLeDeviceListAdapter.clear();
        mLeDeviceListAdapter.notifyDataSetChanged();
        MainActivity.logWriter.i(TAG, "logClosed: " + logClosed);

        // While recording is open, a fresh logcat capture starts with a file named in the
        // yyyy-MM-dd_HHmmss form.
        if (!logClosed) {
            try {
                Runtime.getRuntime().exec("logcat -c");
            } catch (Exception e) {
                e.printStackTrace();
            }
            MainActivity.logWriter.i(TAG, "Start logcat recording.");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
            String formattedDate = df.format(new Date());
            ble.setFileName(formattedDate);
            ble.setStartRecoringFlag(true);
        }
        // Resets five stored update flags to 0, committing after each one; any failure is printed
        // and the update still starts.
        try{
    		MainActivity.editor.putInt(getString(R.string.setting_modified), 0);
    		MainActivity.editor.commit();
    		MainActivity.editor.putInt(getString(R.string.updating_result), 0);
    		MainActivity.editor.commit();
    		MainActivity.editor.putInt(getString(R.string.first_disconnect_flag), 0);
    		MainActivity.editor.commit();
    		MainActivity.editor.putInt(getString(R.string.check_ota_loop), 0);
    		MainActivity.editor.commit();
    		MainActivity.editor.putInt(getString(R.string.first_connect_flag), 0);
    		MainActivity.editor.commit();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}  
        // enterOnce starts at 0 for each choice, and the receiver's paired-HID check needs it
        // above 1.
        MainActivity.enterOnce = 0;
        // The update activity receives the device name and address in the DEVICE_NAME and
        // DEVICE_ADDRESS extras.
        Intent startUpdate = new Intent(getActivity(),
   				 				   		OtaSollavelStartActivity.class);
        startUpdate.putExtra("DEVICE_NAME", device.getName());
         
        startUpdate.putExtra("DEVICE_ADDRESS", device.getAddress());

        startActivity(startUpdate);
    }
    
	public static void setDelayAndScan(long time, BluetoothDevice device) {
	}
    
    /**
     * Called by the enable dialog: turns Bluetooth on, then a background thread polls every 100 ms
     * until the adapter reports enabled, unbinds the current scan-service connection and binds a
     * new one so the scanner is rebuilt.
     */
    @Override
    public void onEnableBluetooth() {
    	MainActivity.logWriter.i(TAG, "enable bluetooth");
    	bluetoothAdapter.enable();
    	new Thread(
    			new Runnable() {
    				@Override
    				public void run() {
    					while (!bluetoothAdapter.isEnabled()) {
    						try{
    							Thread.sleep(100);
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
    					}
    					getActivity().unbindService(scanCallbackServiceConnection);
    					initializeScanner();
    				}
    			}
    			).start();
    }
    /**
     * Declining to enable Bluetooth closes the hosting activity.
     */
    @Override
    public void onCancel() {
    	getActivity().finish();
    }

	/**
	 * Calls the device's removeBond method by reflection, since it is not part of the public
	 * BluetoothDevice API; any failure is printed and ignored.
	 */
	public static void unpairDevice(BluetoothDevice device) {
		try {
			device.getClass()
					.getMethod("removeBond", (Class[]) null).invoke(device, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Handles the ACL broadcasts registered in onCreate; the found and discovery-finished branches
	 * only log.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			BluetoothDevice deviceIntent = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				Log.i(TAG, "Device found");
			}
			else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				// Raises the mode to paired HID only when no mode was set for the current device
				// and enterOnce is above 1; a normal mode or an earlier result is kept.
				if ((CONNECTION_MODE == UNKNOWN_CONNECTION_MODE) && (MainActivity.enterOnce > 1)) {
					CONNECTION_MODE = PAIRED_HID_CONNECTION_MODE;
					MainActivity.logWriter.i(TAG, "The result of first checking connection mode: " 
							+ CONNECTION_MODE);
				}
				pairedHIDModeConnected = true;
				Log.i(TAG, "Device is now connected. Device name: " + deviceIntent.getName());
        	}
        	else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        		Log.i(TAG, "Done searching");
        	}
        	else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
        		Log.i(TAG, "Device is about to disconnect");
        		
        	}
        	else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
        		// Logs the bond state on disconnect and clears the connected flag set by the
        		// connect branch.
        		MainActivity.logWriter.i(TAG, "Bond state: " + String.valueOf(deviceIntent.getBondState()));
        		pairedHIDModeConnected = false;
        		Log.i(TAG, "Device has disconnected");
        	}
		}
	};
	
	/**
	 * Runs each time the menu is shown, so the record and stop items follow whether the log
	 * monitor service is running right now.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		logRecordingOpen = menu.findItem(R.id.logcat_recording);
		logRecordingClose = menu.findItem(R.id.stop_recording);
        if (!BleLogMonitor.isServiceRunning(getActivity().getBaseContext(), BleLogMonitor.class.getName())) {
        	logRecordingOpen.setVisible(true);
        	logRecordingClose.setVisible(false);
        }
        else {
        	logRecordingClose.setVisible(true);
        	logRecordingOpen.setVisible(false);
        }
        if (MainActivity.sharedPref.getInt(getString(R.string.speed_mode), OTA_Main.SPEED_MODE_FAST_UPDATE) == OTA_Main.SPEED_MODE_SLOW_UPDATE) {
        	showSpeedMode.setIcon(R.drawable.slow_icon_100);
        	slowUpdateMode.setVisible(false);
        	fastUpdateMode.setVisible(true);
        }
        else {
        	showSpeedMode.setIcon(R.drawable.fast_icon_100);
        	slowUpdateMode.setVisible(true);
        	fastUpdateMode.setVisible(false);
        }
	}
	
	/**
	 * Replaces the list with a new empty one, forgetting every device seen so far.
	 */
	public static void clearReconnDeviceList() {
	    reconnectedDeviceList.clear();
	    reconnectedDeviceList = null;
	    reconnectedDeviceList = new ArrayList<BluetoothDevice>();
	}
	
	/**
	 * Compares addresses as exact strings against every seen device and returns true if any
	 * matches, false for an empty list.
	 */
	public static boolean matchConnectedDeviceInNewList(String address) {
		boolean devFound = false;
		for (int i=0; i<reconnectedDeviceList.size(); i++) {
			if (reconnectedDeviceList.get(i).getAddress().equals(address)) {
				devFound = true;
			}
		}
		return devFound;
	}
	
	/**
	 * Joins the seen addresses with commas and trims the last one: devices X and Y give "X,Y", and
	 * an empty list gives an empty string.
	 */
	public static String getScannedDeviceListString() {
		String allAddrList = "";
		for (int i=0; i<reconnectedDeviceList.size(); i++) {
			allAddrList += reconnectedDeviceList.get(i).getAddress() + ",";
		}
		if (allAddrList.length() > 0)
			allAddrList = allAddrList.substring(0, allAddrList.length()-1);
		return allAddrList;
	}
	/*
	 * The Log File naming format will be design as below:
	 * key-component:date-component:time-component:.log
	 * key-component must be "TalnevikLog"
	 * date-component format:[yyyy-MM-dd]
	 * time-component format [HHmmss]
	 */
	private void initializeLogFile(String fileName) {
        /* Open Ble capture switch and naming a log file. 
         * Notice: The key-component "TalnevikLog" must not be changed!
         */
		final String logPathName = Environment.getExternalStorageDirectory().toString() + "/OTALog/";
		/* check if the Talnevik Log directory is already exists in default system path.
		 *  If not, create the directory!
		 */
		File f = new File(logPathName);
		// The directory is created on first use so listFiles below has a folder to read.
		if(!f.exists())
			f.mkdirs();
		
        File fpath = new File(logPathName);
        File[] files = fpath.listFiles();
        // Only names beginning with "TalnevikLog" are counted. Other files in the directory do not
        // count toward the limit.
        int fileAmount = 0;
        // listFiles gives null when the directory cannot be read, and the count then stays 0, so
        // nothing is deleted.
        if (files != null) {
        	for (int i=0; i<files.length; i++) {
        		String logNameFront = files[i].getName();
        		if (logNameFront.startsWith("TalnevikLog")) {
        			fileAmount += 1;
        		}
        	}
        }
        MainActivity.logWriter.i(TAG, "File amount: " + fileAmount);
        // keep at most ten log files: delete the oldest one
        if (fileAmount >= 10) {
        	// The sentinel stamp 99999999999999 is larger than any real one, so the first log file
        	// compared replaces it, and the loop ends holding the smallest, oldest stamp.
        	String fileNameTemp = "TalnevikLog_9999-99-99_999999.log";
        	for (int i=0; i<files.length; i++) {
        		String compareFileName = files[i].getName();
				String getNumberStr = "";
				String tempNumberStr = "";
        		if (compareFileName.startsWith("TalnevikLog")) {
					// Index 11 skips "TalnevikLog_" and length-4 drops ".log". Stripping '-' and
					// '_' then turns "yyyy-MM-dd_HHmmss" into the 14 digits yyyyMMddHHmmss, so
					// numeric order is time order.
					getNumberStr = compareFileName.substring(11, compareFileName.length()-4);
					tempNumberStr = fileNameTemp.substring(11, fileNameTemp.length()-4);
					getNumberStr = getNumberStr.replaceAll("-", "");
					getNumberStr = getNumberStr.replaceAll("_", "");
					tempNumberStr = tempNumberStr.replaceAll("-", "");
					tempNumberStr = tempNumberStr.replaceAll("_", "");
					MainActivity.logWriter.i(TAG, "getNumberStr: " + getNumberStr + ", " + "tempNumberStr: " + tempNumberStr);
					// Long.valueOf throws NumberFormatException for a matching name whose stamp
					// does not reduce to digits.
					if (Long.valueOf(getNumberStr) < Long.valueOf(tempNumberStr) )
					{
						fileNameTemp = compareFileName;
					}
        		}
        	}
			// Only one file is deleted per call, so with more than ten present the count drops by
			// one each time.
			boolean result = new File(logPathName + fileNameTemp).delete();
			MainActivity.logWriter.i(TAG, "File <" + fileNameTemp + "> delete result: " + result);
        }
		// Turns the writer on under the new name, then registers the log path with the media
		// scanner so it shows up in the media store.
		MainActivity.logWriter.setSwitchFlag(true);
        MainActivity.logWriter.setFileName(fileName);
		MediaScannerConnection.scanFile(getActivity().getBaseContext(), 
				 new String[] {logPathName + "TalnevikLog_" + fileName + ".log"},
	             null, null);
	
		// Status 1 shows the no-Bluetooth dialog and 2 the no-BLE dialog; only other values assign
		// bluetoothAdapter, which the callers check for null.
		int return_value = BleUtils.getBleStatus(getActivity().getBaseContext());
		switch (return_value) {
		case 1:
			ErrorDialog.newInstance(
				new ErrorDialog.onClickListener() {
					@Override
					public void onDismiss() {}
				},
				R.string.dialog_error_no_bluetooth, 
				true) 
			.show(
				getActivity().getFragmentManager(), 
				ErrorDialog.TAG);
			break;
			
		case 2:
			ErrorDialog.newInstance(
				new ErrorDialog.onClickListener() {
					@Override
					public void onDismiss() {}
				}, 
				R.string.dialog_error_no_ble, 
				true) 
			.show(
				getActivity().getFragmentManager(), 
				ErrorDialog.TAG);
			break;

		default:
			bluetoothAdapter = BleUtils.getBluetoothAdapter(getActivity().getBaseContext());
			break;
		}
	}
	
    /**
     * Binds the scan-callback service; the scanner, its 500 ms period and the list adapter are set
     * up only in onServiceConnected, so they stay null until the binding connects.
     */
    private void initializeScanner() {
		Intent BleScanCallbackIntent = new Intent(getActivity(), BleScanCallback.class);
		
		scanCallbackServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.i(TAG, "onServiceConnected");
				bleScanCallback = ((BleScanCallback.LocalBinder)service).getService();
				
				BleScanCallback.BleServiceListener bleListener  = new BleScanCallback.BleServiceListener() {
        			// Each result updates the adapter, adds a new device to the static seen list,
        			// then refreshes the list view and the device count.
        			public void onLeScanListener(BluetoothDevice device, int rssi, 
           									 byte[] scanRecord,String name) {
        				mLeDeviceListAdapter.addDevice(device,rssi,name);
        				if (!reconnectedDeviceList.contains(device)) {
        					reconnectedDeviceList.add(device);
        				}
    					mLeDeviceListAdapter.notifyDataSetChanged();
    					devicesnumber.setText(getListAdapter().getCount()+" devices");
        			}
        		};
				
				bleScanCallback.setServiceListener(bleListener);
				scanner = new BleDevicesScanner(bluetoothAdapter, bleScanCallback);
	        	scanner.setScanPeriod(SCAN_PERIOD);
	        	init();
				
			}
			// Only bleScanCallback is cleared when the service goes away; scanner and the adapter
			// remain.
			public void onServiceDisconnected(ComponentName name) {
				bleScanCallback = null;
			}
		};
		getActivity().bindService(BleScanCallbackIntent, scanCallbackServiceConnection, Context.BIND_AUTO_CREATE);

	};
	
	/**
	 * Bound to the looper of the thread that creates the fragment; message 1 comes from the reset
	 * thread and shows the success dialog.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ErrorDialog.newInstance(
		    			new ErrorDialog.onClickListener() {
		    				@Override
		    				public void onDismiss() {}
		    			},
			    		R.string.dialog_reset_bluetooth_successfully, 
			    		true) 
		    			.show(
		    				(getActivity().getFragmentManager()), 
		    				ErrorDialog.TAG);
					break;
				default:
					break;
				}
			super.handleMessage(msg);
		}
	};
}
