package com.evnevan.connect.application.mbus.telegram;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The records of an M-Bus telegram in the order read, and the secondary address of its meter.
public class MBusTelegram implements IMBusTelegram {

	private final List<IMBusValue> values = new ArrayList<>();
	// ID (4 bytes BCD), manufacturer (2), version, medium; least significant byte first
	private byte[] secondaryAddress;

	@Override
	public void setSecondaryAddress(byte[] data, int offset, int encoding) {
		if (encoding != 2)
			throw new IllegalArgumentException("Secondary address encoding " + encoding + " is not read, only 2 (raw bytes)");
		// copyOfRange pads with zeros when fewer than 8 bytes follow offset.
		secondaryAddress = Arrays.copyOfRange(data, offset, offset + 8);
	}

	@Override
	public byte[] getSecondaryAddress() {
		return secondaryAddress;
	}

	@Override
	public List<IMBusValue> getValues() {
		// The live list: MBusInterpreter adds each record to it.
		return values;
	}

	// The eight BCD digits of the ID as a number.
	@Override
	public int getSerialNumberInt() {
		int serialNumber = 0;
		// Most significant byte first: address bytes 78 56 34 12 give 12345678. The address must
		// be set first.
		for (int i = 3; i >= 0; i--)
			serialNumber = serialNumber * 100 + (secondaryAddress[i] >> 4 & 0x0F) * 10 + (secondaryAddress[i] & 0x0F);
		return serialNumber;
	}
}
