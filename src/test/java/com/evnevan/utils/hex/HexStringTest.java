/*
 * Checks the error messages of HexString. Spaces are skipped when digits are counted, and digits
 * are numbered from 1.
 */
package com.evnevan.utils.hex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HexStringTest {

	@Test
	public void rejectsWhatIsNotPairsOfHexDigits() {
		assertEquals("Odd number of hex digits: 3", assertThrows(HexStringException.class, () -> new HexString("68 1")).getMessage());
		assertEquals("Not a hex digit: 'G' at digit 2", assertThrows(HexStringException.class, () -> new HexString("1G")).getMessage());
	}
}
