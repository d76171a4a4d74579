/*
 * Checks how a receiver frame of radio telegrams is split up, through the mbuse console command
 * and by calling the interpreter directly. A frame starts with 11. With RSSI, one byte such as C5
 * or B0 comes before each telegram; without RSSI, the telegrams follow one another directly.
 */
package com.evnevan.connect.application.bluetooth.receiver.telegrams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evnevan.connect.application.mbus.telegram.MBusInterpreter;
import com.evnevan.connect.application.radio.IRadioTelegram;
import com.evnevan.connect.application.radio.RadioKey;
import com.evnevan.connect.application.radio.RadioTelegramInterpreter;
import com.evnevan.telegram.interpreter.commandline.osgi.internal.ConsoleTestBase;
import com.evnevan.utils.hex.HexString;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class BluetoothReceiverTelegramInterpreterTest extends ConsoleTestBase {

	@Test
	public void mbuseReadsEachTelegramOfAFrame() throws Exception {
		// Telegrams are numbered from [1]. RADIO prints as unencrypted, and ENCRYPTED decrypts
		// with the KEY the console was started with.
		String out = console("mbuse \"11 C5 " + RADIO + " B0 " + ENCRYPTED + "\"");
		assertTrue(out, out.matches("(?s).*\\[1\\] telegram data:\n" + RADIO + "\nDevice ID: 123456782C2D0104 .*UNCRYPTED.*"
				+ "\\[2\\] telegram data:\n" + ENCRYPTED + "\nDevice ID: 123456782C2D0104 .*OK.*\\[1\\] Flow temperature = 30.0 C.*"));
	}

	/**
	 * Passes no keys, so an encrypted telegram keeps its raw bytes. The encoding is passed into
	 * both encoding arguments.
	 */
	private static List<IRadioTelegram> read(String frame, boolean withRSSI, int encoding) throws Exception {
		return new BluetoothReceiverTelegramInterpreter(new RadioTelegramInterpreter(new MBusInterpreter()))
				.interpret(bytes(frame), withRSSI, new RadioKey[0], encoding, encoding).getTelegrams();
	}

	@Test
	public void readsFramesWithoutRSSIAndInASCIIHex() throws Exception {
		assertArrayEquals(bytes(ENCRYPTED), read("11 " + RADIO + " " + ENCRYPTED, false, 2).get(1).getTelegramBytes());
		// Writes each character of the hex text as its ASCII code in hex, so the frame carries hex
		// digits rather than raw bytes.
		String ascii = HexString.getHumanReadableString(("C5" + RADIO + "B0" + ENCRYPTED).replace(" ", "").getBytes());
		assertArrayEquals(bytes(ENCRYPTED), read("11 " + ascii, true, 0).get(1).getTelegramBytes());
	}

	@Test
	public void rejectsFramesThatEndInsideATelegram() {
		// One frame ends right after the RSSI byte; the other ends seven bytes into RADIO.
		assertThrows(IOException.class, () -> read("11 C5", true, 2));
		assertThrows(IOException.class, () -> read("11 C5 " + RADIO.substring(0, 20), true, 2));
	}
}
