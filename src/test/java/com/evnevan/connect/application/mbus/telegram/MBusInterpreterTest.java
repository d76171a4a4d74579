/*
 * Tests the M-Bus record reader. Console commands cover whole records and single DIB and VIB
 * blocks. Direct calls check the DIF and DIFE bit fields, BCD signs, plain-text units and the
 * messages for cut-off blocks.
 */
package com.evnevan.connect.application.mbus.telegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.evnevan.connect.application.mbus.exception.MBusInterpretationException;
import com.evnevan.telegram.interpreter.commandline.osgi.internal.ConsoleTestBase;

import org.junit.Test;

public class MBusInterpreterTest extends ConsoleTestBase {

	@Test
	public void vdbeAndMbuseReadBareRecords() throws Exception {
		// The third record declares four data bytes but holds only one, so a cut-off message is
		// printed instead of a value.
		String out = console("VDBe -e \"04 06 39 30 00 00 02 5A 2C 01\"", "mbuse -s \"14 86 15 39 30 00 00\"", "VDBe \"04 06 39\"");
		assertPrinted(out, "[0] Energy = 12345000 Wh \t( DIB: 04 \t| VIB: 06 \t| Data: 39 30 00 00 )", "VIB(06): Energy IN 10^3 [Wh]",
				"[1] Flow temperature = 30.0 C", "[0] Energy -> No data available max = 12345000 Wh", "Record cut off: 4 data bytes needed at byte 2, 1 left");
	}

	@Test
	public void dibeAndVibeReadTheirBlocks() throws Exception {
		// The same VIFE 00 reads as Write under -m and as No error under -s.
		String out = console("DIBe \"C4 41\"", "VIBe -m \"86 00\"", "VIBe -s \"86 00\"");
		assertPrinted(out, "DIB(C4 41): Datatype: int | Storage#: 3 | Unit#: 1 | Tariff#: 0 | Function: instantaneous",
				"VIB(86 00): Energy -> Write IN 10^3 [Wh]", "VIB(86 00): Energy -> No error IN 10^3 [Wh]");
	}

	private static IMBusValue record(String hex, int stringVIFInterpretationMode) throws Exception {
		byte[] vdb = bytes(hex);
		return new MBusInterpreter().interpretVDB(vdb, 0, vdb.length, 1, stringVIFInterpretationMode).getValues().get(0);
	}

	@Test
	public void eachDIFEAddsHigherBits() throws Exception {
		// Storage 354: the DIF gives bit 0 as 0, the first DIFE adds 1 at bit 1 (2), and the
		// second adds 11 at bit 5 (352). Tariff 6: 2 from the first DIFE plus 1 at bit 2 (4). Unit
		// 2: 1 at bit 1 from the second DIFE.
		IMBusValue value = record("84 A1 5B 06 39 30 00 00", 0);
		assertEquals(354, value.getStorageNumber());
		assertEquals(6, value.getTariffNumber());
		assertEquals(2, value.getSubUnitNumber());
	}

	@Test
	public void bcdTakesItsSign() throws Exception {
		// An F in the top digit is a minus sign. With 0D, the length comes from D2, which gives a
		// negative four-digit number.
		assertEquals("123.4", record("0A 5A 34 12", 0).getDataAsString());
		assertEquals("-23.4", record("0A 5A 34 F2", 0).getDataAsString());
		assertEquals("-123.4", record("0D 5A D2 34 12", 0).getDataAsString());
	}

	@Test
	public void smartReadsPlainTextInEitherOrder() throws Exception {
		// Mode 0 gives the stored characters reversed. Mode -2 gives m^3 from either byte order.
		assertEquals("3^m", record("02 7C 03 6D 5E 33 2C 01", 0).getMBusUnit());
		assertEquals("m^3", record("02 7C 03 6D 5E 33 2C 01", -2).getMBusUnit());
		assertEquals("m^3", record("02 7C 03 33 5E 6D 2C 01", -2).getMBusUnit());
	}

	@Test
	public void cutOffBlocksNameWhere() {
		assertEquals("DIB cut off at byte 2", assertThrows(MBusInterpretationException.class, () -> record("2F 84", 0)).getMessage());
		assertEquals("VIB cut off at byte 2", assertThrows(MBusInterpretationException.class, () -> record("04 86", 0)).getMessage());
	}
}
