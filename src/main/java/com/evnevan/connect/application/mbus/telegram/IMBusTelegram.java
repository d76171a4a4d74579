package com.evnevan.connect.application.mbus.telegram;

import java.util.List;

// The records of an M-Bus telegram and the secondary address of its meter.
public interface IMBusTelegram {

	// encoding 2: the 8 address bytes as sent on the wire
	void setSecondaryAddress(byte[] data, int offset, int encoding);

	/**
	 * Null until setSecondaryAddress is called.
	 */
	byte[] getSecondaryAddress();

	List<IMBusValue> getValues();

	int getSerialNumberInt();
}
