package com.evnevan.connect.application.mbus.telegram;

import com.evnevan.connect.application.mbus.exception.MBusInterpretationException;

// Reads M-Bus variable data blocks (records) into a telegram.
public interface IMBusInterpreter {

	// direction 0: master to slave, 1: slave to master; stringVIFInterpretationMode 0: standard, -2: smart
	IMBusTelegram interpretVDB(byte[] data, int offset, int length, int direction, int stringVIFInterpretationMode)
			throws MBusInterpretationException;
}
