package com.evnevan.connect.application.radio;

import com.evnevan.connect.application.mbus.telegram.IMBusTelegram;

// A wireless M-Bus telegram and what was read from it.
public interface IRadioTelegram {

	IMBusTelegram getMBusTelegram();

	// 50 Open Metering short, 51 long, 48 error, 0 unknown
	int getTelegramType();

	// 0 unknown, 1 unencrypted, 2 OK, 3 error
	int getDecryptionState();

	byte[] getTelegramBytes();

	/**
	 * The telegram bytes with the encrypted blocks replaced when decryption succeeds, otherwise
	 * the bytes as sent.
	 */
	byte[] getTelegramBytesDecrypted();
}
