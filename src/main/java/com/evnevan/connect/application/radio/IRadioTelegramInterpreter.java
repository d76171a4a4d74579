package com.evnevan.connect.application.radio;

import java.io.IOException;

// Reads wireless M-Bus telegrams, decrypting them with the keys given.
public interface IRadioTelegramInterpreter {

	/**
	 * Keys are tried in order; with none, encrypted telegrams stay undecrypted.
	 */
	IRadioTelegram interpret(byte[] telegram, RadioKey[] keys) throws IOException;
}
