package com.evnevan.connect.application.bluetooth.receiver.telegrams;

import com.evnevan.connect.application.radio.RadioKey;

import java.io.IOException;

// Reads Bluetooth receiver frames; encoding 2: raw bytes, 0: each byte as two ASCII hex digits.
public interface IBluetoothReceiverTelegramInterpreter {

	/**
	 * Throws IOException when a telegram runs past the end of the frame or has a character that is
	 * not a hex digit.
	 */
	IBluetoothReceiverTelegram interpret(byte[] frame, boolean withRSSI, RadioKey[] keys, int telegramEncoding, int rssiEncoding)
			throws IOException;
}
