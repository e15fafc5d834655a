/*
 * Backs a ListView of scan results. addDevice merges each report into an ordered list and two maps
 * keyed by device, and getView reads them back by position. Nothing here calls
 * notifyDataSetChanged, so the caller must call it after addDevice or clear for the list to
 * redraw.
 */
package com.sollavel.Adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanratra.ibraceletplus.sport9.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The found devices, each listed once in the order first added, with the name and signal strength of
 * its latest report.
 */
public class BleDevicesAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Defines row order; the maps hold only the latest name and rssi for each device.
     */
    private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private final Map<BluetoothDevice, Integer> rssiMap = new HashMap<BluetoothDevice, Integer>();
    private final Map<BluetoothDevice, String> nameMap = new HashMap<BluetoothDevice, String>();

    public BleDevicesAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addDevice(BluetoothDevice device, int rssi, String name) {
        // contains relies on BluetoothDevice equality, which compares addresses. A device reported
        // again keeps its row but has its values updated.
        if (!devices.contains(device)) {
            devices.add(device);
        }
        rssiMap.put(device, rssi);
        nameMap.put(device, name);
    }

    public BluetoothDevice getDevice(int position) {
        return devices.get(position);
    }

    public Collection<BluetoothDevice> returnDevices() {
        // Returns the live list, not a copy, so changes made through it change the adapter.
        return devices;
    }

    public void clear() {
        devices.clear();
        rssiMap.clear();
        nameMap.clear();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when the list is cleared and refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses a recycled row when the ListView supplies one, and inflates a two-line row only
        // when needed.
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BluetoothDevice device = devices.get(position);
        String name = nameMap.get(device);
        TextView nameView = (TextView) view.findViewById(android.R.id.text1);
        TextView addressView = (TextView) view.findViewById(android.R.id.text2);
        // A null or empty latest name shows unknown_device instead.
        if (name == null || name.length() == 0) {
            nameView.setText(R.string.unknown_device);
        } else {
            nameView.setText(name);
        }
        addressView.setText(view.getContext().getString(R.string.device_address_rssi,
                device.getAddress(), rssiMap.get(device)));
        return view;
    }
}
