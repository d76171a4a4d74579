/*
 * Reads a variable data block record by record. Each byte that is not filler starts a new
 * MBusValue, whose DIB, VIB and data are parsed in that order, each from where the previous part
 * ended. A record that is cut off stops the whole block with MBusInterpretationException.
 */
package com.evnevan.connect.application.mbus.telegram;

import com.evnevan.connect.application.mbus.exception.MBusInterpretationException;

import java.util.Arrays;

// The mBusInterpreter and mBusValueProvider services: reads M-Bus records into values.
public class MBusInterpreter implements IMBusInterpreter, IMBusValueProvider {

	@Override
	public IMBusTelegram interpretVDB(byte[] data, int offset, int length, int direction, int stringVIFInterpretationMode)
			throws MBusInterpretationException {
		// The copy puts the first record at index 0, and DIF F data, which runs to the end, stops
		// at offset + length.
		byte[] vdb = Arrays.copyOfRange(data, offset, offset + length);
		MBusTelegram telegram = new MBusTelegram();
		int position = 0;
		while (position < vdb.length) {
			// idle filler
			if (vdb[position] == 0x2F) {
				position++;
				continue;
			}
			MBusValue value = new MBusValue();
			value.setDirection(direction);
			value.setStringVIFInterpretationMode(stringVIFInterpretationMode);
			value.setDIB(vdb, position);
			position += value.getRawDIB().length;
			value.setVIB(vdb, position);
			position += value.getRawVIB().length;
			// setData returns the next offset because the data length may depend on the LVAR byte.
			position = value.setData(vdb, position);
			telegram.getValues().add(value);
		}
		return telegram;
	}

	@Override
	public IMBusValue getEmptyMBusValue() {
		return new MBusValue();
	}
}
