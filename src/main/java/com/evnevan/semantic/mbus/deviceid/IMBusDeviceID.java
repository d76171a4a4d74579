package com.evnevan.semantic.mbus.deviceid;

import com.evnevan.semantic.deviceid.IDeviceID;

// A device ID from an M-Bus secondary address.
public interface IMBusDeviceID extends IDeviceID {

	MBusCode getManufacturer();

	MBusCode getMedium();

	/**
	 * The version byte of the secondary address.
	 */
	byte getGeneration();
}
