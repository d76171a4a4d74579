/*
 * Splits one Bluetooth receiver frame into wireless M-Bus telegrams and passes each one, with the
 * keys, to the injected radio interpreter. interpret steps through the frame. decode checks the
 * bounds and turns the bytes into raw form. width gives how many frame bytes carry one telegram
 * byte, so one loop reads both raw frames and hex-text frames.
 */
package com.evnevan.connect.application.bluetooth.receiver.telegrams;

import com.evnevan.connect.application.radio.IRadioTelegram;
import com.evnevan.connect.application.radio.IRadioTelegramInterpreter;
import com.evnevan.connect.application.radio.RadioKey;
import com.evnevan.utils.hex.HexString;
import com.evnevan.utils.hex.HexStringException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The btrTelegramInterpreter service: 11, then per telegram an RSSI byte (withRSSI) and L + 1 bytes from L.
public class BluetoothReceiverTelegramInterpreter implements IBluetoothReceiverTelegramInterpreter {

	private final IRadioTelegramInterpreter radioTelegramInterpreter;

	public BluetoothReceiverTelegramInterpreter(IRadioTelegramInterpreter radioTelegramInterpreter) {
		this.radioTelegramInterpreter = radioTelegramInterpreter;
	}

	@Override
	public IBluetoothReceiverTelegram interpret(byte[] frame, boolean withRSSI, RadioKey[] keys, int telegramEncoding,
			int rssiEncoding) throws IOException {
		List<IRadioTelegram> telegrams = new ArrayList<>();
		// Byte 0 belongs to no telegram, so a frame of 0 or 1 byte gives an empty list.
		int position = 1;
		while (position < frame.length) {
			if (withRSSI)
				position += width(rssiEncoding);
			// L counts the bytes after itself, so the telegram is L + 1 bytes long. For example, L
			// = 0x1E gives 31 bytes, or 62 characters when hex-encoded.
			int length = (decode(frame, position, 1, telegramEncoding)[0] & 0xFF) + 1;
			// The telegram is decoded from the L byte on, so the radio interpreter gets L as well.
			telegrams.add(radioTelegramInterpreter.interpret(decode(frame, position, length, telegramEncoding), keys));
			position += length * width(telegramEncoding);
		}
		return () -> telegrams;
	}

	// count bytes at offset, raw (encoding 2) or as ASCII hex digits (0)
	private static byte[] decode(byte[] frame, int offset, int count, int encoding) throws IOException {
		int size = count * width(encoding);
		// A frame that ends inside a telegram fails here, before any copy or hex parse.
		if (offset + size > frame.length)
			throw new IOException("Frame of " + frame.length + " bytes ends inside the telegram at byte " + offset);
		if (encoding != 0)
			return Arrays.copyOfRange(frame, offset, offset + size);
		try {
			return new HexString(new String(frame, offset, size, StandardCharsets.ISO_8859_1)).getByteArray();
		} catch (HexStringException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static int width(int encoding) {
		return encoding == 0 ? 2 : 1;
	}
}
