/*
 * Builds an MBusDeviceID from a telegram's secondary address; the radio overload unwraps to the
 * M-Bus telegram, so both paths give the same ID.
 */
package com.evnevan.semantic.mbus.deviceid;

import com.evnevan.connect.application.mbus.telegram.IMBusTelegram;
import com.evnevan.connect.application.radio.IRadioTelegram;
import com.evnevan.semantic.deviceid.IDeviceID;

// The mBusDeviceIDMapper service: the device ID of a telegram's secondary address.
public class MBusDeviceIDMapper implements IMBusDeviceIDMapper {

	@Override
	public IDeviceID getDeviceID(IRadioTelegram telegram) {
		return getDeviceID(telegram.getMBusTelegram());
	}

	@Override
	public IDeviceID getDeviceID(IMBusTelegram telegram) {
		// The secondary address must be set first, since all eight of its bytes are read.
		return new MBusDeviceID(telegram.getSecondaryAddress());
	}
}
