package com.evnevan.utils.hex;

import java.util.Date;
import java.util.GregorianCalendar;

// Bytes written as pairs of hex digits; whitespace is allowed anywhere in the text.
public class HexString {

	private final byte[] bytes;

	public HexString(String text) throws HexStringException {
		// Whitespace is removed first, so "68 1F" and "681F" give the same bytes.
		String digits = text.replaceAll("\\s", "");
		if (digits.length() % 2 != 0)
			throw new HexStringException("Odd number of hex digits: " + digits.length());
		bytes = new byte[digits.length() / 2];
		for (int i = 0; i < digits.length(); i++) {
			int digit = Character.digit(digits.charAt(i), 16);
			if (digit < 0)
				throw new HexStringException("Not a hex digit: '" + digits.charAt(i) + "' at digit " + (i + 1));
			// Even digits fill the high nibble: "1F" gives 0x10 | 0x0F. Either letter case is
			// accepted.
			bytes[i / 2] |= digit << (i % 2 == 0 ? 4 : 0);
		}
	}

	public HexString(byte[] bytes) {
		// The array is held as given, not copied.
		this.bytes = bytes;
	}

	public byte[] getByteArray() {
		return bytes;
	}

	public String getHumanReadableString() {
		return getHumanReadableString(bytes);
	}

	// The bytes as upper-case pairs of hex digits separated by single spaces, e.g. "68 1F 1F 68".
	public static String getHumanReadableString(byte[] data) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < data.length; i++)
			text.append(i == 0 ? "" : " ").append(String.format("%02X", data[i] & 0xFF));
		return text.toString();
	}

	// The M-Bus type F date and time of the 4 bytes, least significant byte first.
	public Date getTypeF() throws HexStringException {
		if (bytes.length != 4)
			throw new HexStringException("A type F date needs 4 bytes, not " + bytes.length);
		// Bit 7 of the minute byte marks the date invalid.
		if ((bytes[0] & 0x80) != 0)
			throw new HexStringException("Type F date marked invalid: " + getHumanReadableString());
		// Seven year bits, three from byte 2 and four from byte 3, added to 2000.
		int year = 2000 + ((bytes[2] & 0xE0) >> 5 | (bytes[3] & 0xF0) >> 1);
		// M-Bus months start at 1, and GregorianCalendar's start at 0.
		return new GregorianCalendar(year, (bytes[3] & 0x0F) - 1, bytes[2] & 0x1F, bytes[1] & 0x1F, bytes[0] & 0x3F).getTime();
	}
}
