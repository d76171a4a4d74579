package com.evnevan.semantic.mbus.deviceid;

import com.evnevan.telegram.interpreter.commandline.osgi.internal.ConsoleTestBase;
import com.evnevan.utils.locale.S4Locale;

import java.util.GregorianCalendar;

import org.junit.Test;

public class MBusDeviceIDTest extends ConsoleTestBase {

	// meter 12345678 of KAM, version 1, heat
	private static final String LONG_FRAME = "68 19 19 68 08 01 72 78 56 34 12 2D 2C 01 04 55 00 00 00 04 06 39 30 00 00 02 5A 2C 01 3E 16";
	/**
	 * 2D 2C read low byte first gives 0x2C2D = 11309.
	 */
	private static final String KAM_METER = "Device ID: 123456782C2D0104    (Serial number: 12345678; Manufacturer: KAM/11309; "
			+ "Generation/Version: 1/x1; Medium/Type: Heat/4)\n[0] Energy = 12345000 Wh";

	@Test
	public void mbuseNamesTheMeterOfALongFrame() throws Exception {
		assertPrinted(console("mbuse \"" + LONG_FRAME + "\""), KAM_METER);
	}

	@Test
	public void mbuseReadsEachFrameOfAD8Log() throws Exception {
		// 21 bytes of log header, then each frame with its type F date and 2 more bytes
		// the first frame's value holds 68 0A 0A 68, which is no frame start; the last lacks its date
		String out = console("mbuse \"D8 00 00 00 00 D8" + " 00".repeat(15) + " 68 15 15 68 08 01 72 21 43 65 87 A5 11 9A 15 56 00 00 00"
				+ " 04 06 68 0A 0A 68 74 16 1E 08 4C 3C 00 00 " + LONG_FRAME + " 1E 08 4C 3C 00 00 " + LONG_FRAME + " 1E 08\"");
		// Months count from 0, so 11 is December.
		String date = "\n\ndate: " + S4Locale.getDateTimeFormatterShort().format(new GregorianCalendar(2026, 11, 12, 8, 30).getTime());
		// The first energy value is 68 0A 0A 68 read low byte first: 0x680A0A68 = 1745488488,
		// times 10^3 Wh.
		assertPrinted(out, date + "\n\nDevice ID: 8765432111A59A15    (Serial number: 87654321; Manufacturer: DME/4517; "
				+ "Generation/Version: 154/x9A; Medium/Type: Hot water/21)\n[0] Energy = 1745488488000 Wh",
				"\n\nTelegram found: " + LONG_FRAME + " 1E 08 4C 3C 00 00" + date + "\n\n" + KAM_METER);
	}
}
