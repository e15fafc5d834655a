/*
 * Immutable holder for a band's name and address, as read from the database; either value may be
 * null.
 */
package com.lanratra.ibraceletplus.sport9.bean;

/**
 * The bound band as stored by IBraceletplusSQLiteHelper; both fields are null while no band is bound.
 */
public class BleDeviceItem {
	private String bleDeviceName;
	/**
	 * The address BluetoothLeService passes to connect for the bound band.
	 */
	private String bleDeviceAddress;

	public BleDeviceItem(String bleDeviceName, String bleDeviceAddress) {
		this.bleDeviceName = bleDeviceName;
		this.bleDeviceAddress = bleDeviceAddress;
	}

	public String getBleDeviceName() {
		return bleDeviceName;
	}

	public String getBleDeviceAddress() {
		return bleDeviceAddress;
	}
}
