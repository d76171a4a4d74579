/*
 * Maps a wireless or a plain M-Bus telegram to the ID of the meter that sent it.
 */
package com.evnevan.semantic.mbus.deviceid;

import com.evnevan.connect.application.mbus.telegram.IMBusTelegram;
import com.evnevan.connect.application.radio.IRadioTelegram;
import com.evnevan.semantic.deviceid.IDeviceID;

// Names the meter that sent a telegram.
public interface IMBusDeviceIDMapper {

	IDeviceID getDeviceID(IRadioTelegram telegram);

	IDeviceID getDeviceID(IMBusTelegram telegram);
}
