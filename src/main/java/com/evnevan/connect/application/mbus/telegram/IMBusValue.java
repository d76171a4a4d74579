package com.evnevan.connect.application.mbus.telegram;

import com.evnevan.connect.application.mbus.exception.MBusInterpretationException;

import java.util.List;

// One M-Bus record: its data information block, value information block and data.
public interface IMBusValue {

	void setDIB(byte[] data, int offset) throws MBusInterpretationException;

	// 0: master to slave, 1: slave to master
	void setDirection(int direction);

	/**
	 * Call after setDIB and setDirection, because the VIB is read against the DIF and direction
	 * already set.
	 */
	void setVIB(byte[] data, int offset) throws MBusInterpretationException;

	// 0 no data, 1 int, 2 BCD, 3 float, 4 string, 5 manufacturer specific, 6 date, 7 error
	int getDataType();

	// 0 instantaneous, 1 maximum, 2 minimum, 3 error
	int getFunctionField();

	long getStorageNumber();

	int getTariffNumber();

	int getSubUnitNumber();

	boolean isVIFAndDataManufacturerSpecific();

	String getMBusDimension();

	List<String> getDimensionExtensions();

	/**
	 * Power of ten the data is scaled by, VIFE corrections included; -3 turns 12345 into 12.345.
	 */
	int getExponent();

	String getMBusUnit();

	List<String> getUnitExtensions();

	byte[] getRawDIB();

	byte[] getRawVIB();

	byte[] getRawData();

	String getDataAsString();
}
