package com.evnevan.utils.hex;

// Thrown for hex text that is not pairs of hex digits, or bytes that are no valid date.
public class HexStringException extends Exception {

	private static final long serialVersionUID = 1L;

	public HexStringException(String message) {
		// Tests compare this message text exactly, so its wording must stay stable.
		super(message);
	}
}
