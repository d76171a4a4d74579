/*
 * Builds a new short date-and-time DateFormat for the default locale on each call.
 */
package com.evnevan.utils.locale;

import java.text.DateFormat;

// Formats of the default locale.
public final class S4Locale {

	private S4Locale() {
	}

	public static DateFormat getDateTimeFormatterShort() {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}
}
