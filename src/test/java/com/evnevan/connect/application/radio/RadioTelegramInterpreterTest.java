/*
 * Tests the radio telegram reader. Console runs decrypt with the KEY passed at start-up and show a
 * radio telegram carried inside a wired long frame. Direct calls check which key is used, the
 * meter address of the long header, and input that is too short.
 */
package com.evnevan.connect.application.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evnevan.connect.application.mbus.telegram.MBusInterpreter;
import com.evnevan.telegram.interpreter.commandline.osgi.internal.ConsoleTestBase;

import java.io.IOException;

import org.junit.Test;

public class RadioTelegramInterpreterTest extends ConsoleTestBase {

	@Test
	public void radioDecryptsWithTheConfiguredKey() throws Exception {
		assertPrinted(console("radio \"" + ENCRYPTED + "\""), "Telegram type: OPEN METERING SHORT\nDecrypted telegram data: OK\n"
				+ "1E 44 2D 2C 78 56 34 12 01 04 7A 2A 00 10 05 2F 2F 04 06 39 30 00 00 02 5A 2C 01 2F 2F 2F 2F\n[0] Energy = 12345000 Wh");
	}

	@Test
	public void mbuseShowsADataContainer() throws Exception {
		String out = console("mbuse -e \"68 2C 2C 68 08 01 72 78 56 34 12 2D 2C 01 04 55 00 00 00 0D FD 3B 19 " + RADIO + " 0E 16\"");
		// The carried telegram is printed between a v---v rule and a ^---^ rule.
		assertTrue(out, out.matches("(?s).*v-+v\nDevice ID: 123456782C2D0104 .*UNCRYPTED\n.*Flow temperature = 30.0 C.*\n\\^-+\\^.*"));
	}

	/**
	 * Each hex key becomes a RadioKey, handed over in the order given.
	 */
	private static IRadioTelegram interpret(String hex, String... keys) throws Exception {
		RadioKey[] radioKeys = new RadioKey[keys.length];
		for (int i = 0; i < keys.length; i++)
			radioKeys[i] = new RadioKey(bytes(keys[i]));
		return new RadioTelegramInterpreter(new MBusInterpreter()).interpret(bytes(hex), radioKeys);
	}

	@Test
	public void decryptsWithTheRightKeyOnly() throws Exception {
		String wrongKey = "FF" + KEY.substring(2);
		// With the wrong key listed before KEY, the telegram still decrypts: state 2 and both
		// records.
		IRadioTelegram telegram = interpret(ENCRYPTED, wrongKey, KEY);
		assertEquals(2, telegram.getDecryptionState());
		assertEquals(2, telegram.getMBusTelegram().getValues().size());
		// With only the wrong key, the state is 3, no records are read, and the decrypted bytes
		// equal the input.
		telegram = interpret(ENCRYPTED, wrongKey);
		assertEquals(3, telegram.getDecryptionState());
		assertEquals(0, telegram.getMBusTelegram().getValues().size());
		assertArrayEquals(bytes(ENCRYPTED), telegram.getTelegramBytesDecrypted());
	}

	@Test
	public void readsTheMeterOfTheLongHeader() throws Exception {
		// The first address is 11111111, but the serial number is taken from the second address,
		// 78 56 34 12.
		IRadioTelegram telegram = interpret("1A 44 2D 2C 11 11 11 11 01 07 72 78 56 34 12 2D 2C 01 04 2A 00 00 00 02 5A 2C 01");
		assertEquals(51, telegram.getTelegramType());
		assertEquals(1, telegram.getDecryptionState());
		assertEquals(12345678, telegram.getMBusTelegram().getSerialNumberInt());
	}

	@Test
	public void rejectsTelegramsShorterThanTheirHeader() {
		// The first input is only four bytes; the second stops inside its short header.
		assertThrows(IOException.class, () -> interpret("0A 44 2D 2C"));
		assertThrows(IOException.class, () -> interpret("0D 44 2D 2C 78 56 34 12 01 04 7A 2A 00"));
	}
}
