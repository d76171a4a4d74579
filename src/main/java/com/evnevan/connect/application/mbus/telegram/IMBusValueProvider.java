package com.evnevan.connect.application.mbus.telegram;

// Hands out values to be filled from a DIB and a VIB.
public interface IMBusValueProvider {

	/**
	 * MBusInterpreter gives a new value each call; fill it with setDIB, then setVIB.
	 */
	IMBusValue getEmptyMBusValue();
}
