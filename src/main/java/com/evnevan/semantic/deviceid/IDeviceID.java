package com.evnevan.semantic.deviceid;

// Identifies a device.
public interface IDeviceID {

	/**
	 * MBusDeviceID gives 16 hex characters here.
	 */
	String getID();
}
