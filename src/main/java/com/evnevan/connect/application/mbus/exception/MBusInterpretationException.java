package com.evnevan.connect.application.mbus.exception;

// Thrown when M-Bus data cannot be read, e.g. a record that is cut off.
public class MBusInterpretationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked; RadioTelegramInterpreter wraps it in an IOException.
	 */
	public MBusInterpretationException(String message) {
		super(message);
	}
}
