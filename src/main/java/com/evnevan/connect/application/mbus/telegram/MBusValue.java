package com.evnevan.connect.application.mbus.telegram;

import com.evnevan.connect.application.mbus.exception.MBusInterpretationException;
import com.evnevan.utils.hex.HexString;
import com.evnevan.utils.hex.HexStringException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// One M-Bus record (EN 13757-3): its DIB, its VIB and the data they describe.
public class MBusValue implements IMBusValue {

	// == TABLES =================================
	// data type and data length of each DIF data field; D is variable (LVAR), F runs to the end
	private static final int[] DATA_TYPES = {0, 1, 1, 1, 1, 3, 1, 1, 0, 2, 2, 2, 2, 4, 2, 5};
	/**
	 * Indexed by the low nibble of the DIF: 04 is a 4-byte integer, 0C is 8 BCD digits in 4 bytes,
	 * and 0D takes its length from LVAR.
	 */
	private static final int[] DATA_LENGTHS = {0, 1, 2, 3, 4, 4, 6, 8, 0, 1, 2, 3, 4, 0, 6, 0};

	// first and last VIF, dimension, unit (null: time unit in the last two bits) and exponent of the first, if any
	private static final Object[][] PRIMARY_VIFS = {
			{0x00, 0x07, "Energy", "Wh", -3}, {0x08, 0x0F, "Energy", "J", 0}, {0x10, 0x17, "Volume", "m^3", -6},
			{0x18, 0x1F, "Mass", "kg", -3}, {0x20, 0x23, "On time", null}, {0x24, 0x27, "Operating time", null},
			{0x28, 0x2F, "Power", "W", -3}, {0x30, 0x37, "Power", "J/h", 0}, {0x38, 0x3F, "Volume flow", "m^3/h", -6},
			{0x40, 0x47, "Volume flow", "m^3/min", -7}, {0x48, 0x4F, "Volume flow", "m^3/s", -9},
			{0x50, 0x57, "Mass flow", "kg/h", -3}, {0x58, 0x5B, "Flow temperature", "C", -3},
			{0x5C, 0x5F, "Return temperature", "C", -3}, {0x60, 0x63, "Temperature difference", "K", -3},
			{0x64, 0x67, "External temperature", "C", -3}, {0x68, 0x6B, "Pressure", "bar", -3},
			{0x6C, 0x6C, "Date"}, {0x6D, 0x6D, "Date and time"}, {0x6E, 0x6E, "HCA units"},
			{0x70, 0x73, "Averaging duration", null}, {0x74, 0x77, "Actuality duration", null},
			{0x78, 0x78, "Fabrication number"}, {0x79, 0x79, "Identification"},
			{0x7A, 0x7A, "Bus address"}, {0x7C, 0x7C, "Plain text"}, {0x7E, 0x7E, "Any VIF"},
			{0x7F, 0x7F, "Manufacturer specific"}};
	/**
	 * Codes after an FD VIF. An FB VIF is looked up in an empty table, so it always reads as
	 * unknown.
	 */
	private static final Object[][] FD_VIFS = {
			{0x08, 0x08, "Access number"}, {0x09, 0x09, "Medium"}, {0x0A, 0x0A, "Manufacturer"},
			{0x0B, 0x0B, "Parameter set id"}, {0x0C, 0x0C, "Model/version"},
			{0x0D, 0x0D, "Hardware version"}, {0x0E, 0x0E, "Firmware version"},
			{0x0F, 0x0F, "Software version"}, {0x17, 0x17, "Error flags"},
			{0x3A, 0x3A, "Dimensionless"}, {0x3B, 0x3B, "Wireless M-Bus data container"},
			{0x40, 0x4F, "Voltage", "V", -9}, {0x50, 0x5F, "Current", "A", -12}};
	/**
	 * Indexed by the last two bits of the VIF: 22 gives h.
	 */
	private static final String[] TIME_UNITS = {"s", "min", "h", "d"};
	// VIFE 00 to 1F: an action from master to slave, a record error from slave to master; empty: reserved
	private static final String[] ACTIONS = ("Write|Add|Subtract|OR|AND|XOR|AND NOT|Clear|Add entry|Delete entry||Freeze data"
			+ "|Add to readout list|Delete from readout list").split("\\|");
	/**
	 * Indexed by the VIFE code. ACTIONS ends before 1F, so addVIFE names the later codes Reserved.
	 */
	private static final String[] ERRORS = ("No error|Too many DIFEs|Storage number not implemented|Unit number not implemented"
			+ "|Tariff number not implemented|Function not implemented|Data class not implemented|Data size not implemented"
			+ "||||Too many VIFEs|Illegal VIF group|Illegal VIF exponent|VIF/DIF mismatch|Unimplemented action|||||"
			+ "|No data available|Data overflow|Data underflow|Data error||||Premature end of record").split("\\|");
	private static final String[] PER_TIME = {"per second", "per minute", "per hour", "per day", "per week", "per month",
			"per year", "per revolution"};

	// ===========================================

	private byte[] rawDIB = new byte[0];
	private byte[] rawVIB = new byte[0];
	private byte[] rawData = new byte[0];
	// the LVAR byte of variable-length data, else -1
	private int lvar = -1;
	private int direction;
	private int stringVIFInterpretationMode;
	private int dataType;
	private int functionField;
	private long storageNumber;
	private int tariffNumber;
	private int subUnitNumber;
	private boolean manufacturerSpecific;
	private String dimension = "";
	private String unit = "";
	private int exponent;
	private final List<String> dimensionExtensions = new ArrayList<>();
	private final List<String> unitExtensions = new ArrayList<>();

	// == READING ================================
	@Override
	public void setDIB(byte[] data, int offset) throws MBusInterpretationException {
		int dif = byteAt(data, offset, "DIB");
		// setVIB and setData may change this type later.
		dataType = DATA_TYPES[dif & 0x0F];
		// DIF 0F and 1F: manufacturer data up to the end, without a VIB
		manufacturerSpecific = (dif & 0xEF) == 0x0F;
		// The function field comes from DIF bits 4 and 5, and storage bit 0 from DIF bit 6.
		functionField = manufacturerSpecific ? 0 : dif >> 4 & 3;
		storageNumber = dif >> 6 & 1;
		int end = offset;
		// each DIFE adds the next higher bits
		for (int i = 0; (byteAt(data, end, "DIB") & 0x80) != 0; i++) {
			int dife = byteAt(data, ++end, "DIB");
			// DIFE i adds storage bits from 1 + 4i, tariff bits from 2i and subunit bit i: DIF C4
			// then DIFE 01 gives storage 3.
			storageNumber |= (long) (dife & 0x0F) << (1 + 4 * i);
			tariffNumber |= (dife >> 4 & 3) << (2 * i);
			subUnitNumber |= (dife >> 6 & 1) << i;
		}
		// Runs from the DIF to the last DIFE; the caller advances by its length.
		rawDIB = Arrays.copyOfRange(data, offset, end + 1);
	}

	@Override
	public void setDirection(int direction) {
		this.direction = direction;
	}

	// 0: a plain-text unit is read last character first, -2: in whichever order starts with a letter
	void setStringVIFInterpretationMode(int stringVIFInterpretationMode) {
		this.stringVIFInterpretationMode = stringVIFInterpretationMode;
	}

	@Override
	public void setVIB(byte[] data, int offset) throws MBusInterpretationException {
		// Needs setDIB first. No VIB follows a manufacturer-specific DIF, so rawVIB stays empty.
		if ((rawDIB[0] & 0xEF) == 0x0F) {
			dimension = "Manufacturer specific";
			return;
		}
		int end = offset;
		int vif = byteAt(data, end, "VIB");
		Object[][] table = PRIMARY_VIFS;
		// After FB or FD (bit 7 masked), the next byte holds the code.
		if ((vif & 0x7F) == 0x7B || (vif & 0x7F) == 0x7D) {
			table = (vif & 0x7F) == 0x7D ? FD_VIFS : new Object[0][];
			vif = byteAt(data, ++end, "VIB");
		}
		int code = vif & 0x7F;
		// Kept when no entry matches, e.g. "Unknown VIF FB 1A".
		dimension = "Unknown VIF " + HexString.getHumanReadableString(Arrays.copyOfRange(data, offset, end + 1));
		for (int i = 0; i < table.length; i++) {
			if (code >= (int) table[i][0] && code <= (int) table[i][1]) {
				dimension = (String) table[i][2];
				if (table[i].length > 3) {
					// The exponent counts up from the entry's first code: VIF 13 is m^3 with 0x13
					// - 0x10 - 6 = -3. Time units take exponent 0.
					unit = table[i][3] == null ? TIME_UNITS[code & 3] : (String) table[i][3];
					exponent = table[i][3] == null ? 0 : code - (int) table[i][0] + (int) table[i][4];
				}
			}
		}
		boolean primary = table == PRIMARY_VIFS;
		manufacturerSpecific = primary && code == 0x7F;
		// time points are dates, the data container holds binary data
		if (primary && (code == 0x6C || code == 0x6D))
			dataType = 6;
		if (table == FD_VIFS && code == 0x3B)
			dataType = 5;
		// VIFEs after a manufacturer specific VIF are the manufacturer's too
		while ((vif & 0x80) != 0) {
			vif = byteAt(data, ++end, "VIB");
			if (!manufacturerSpecific)
				addVIFE(vif & 0x7F);
		}
		// plain-text unit: its length, then its characters, last one first
		if (primary && code == 0x7C) {
			int length = byteAt(data, ++end, "VIB");
			// Checks that the last character exists before the String is built; length 0 reads no
			// characters.
			byteAt(data, end + length, "VIB");
			String sent = new String(data, end + 1, length, StandardCharsets.ISO_8859_1);
			unit = new StringBuilder(sent).reverse().toString();
			// In mode -2, sent "m3" reverses to "3m", which does not start with a letter, so "m3"
			// is kept.
			if (stringVIFInterpretationMode == -2 && !startsWithLetter(unit) && startsWithLetter(sent))
				unit = sent;
			// end moves to the last character, so rawVIB holds the length byte and the text.
			end += length;
		}
		rawVIB = Arrays.copyOfRange(data, offset, end + 1);
	}

	/**
	 * Codes 70 to 77 add code - 76 to the exponent: 70 gives -6, 77 gives +1.
	 */
	private void addVIFE(int code) {
		// Direction 0 takes action names and any other direction takes error names; codes past the
		// table or with an empty name are Reserved.
		String[] names = direction == 0 ? ACTIONS : ERRORS;
		if (code < 0x20)
			dimensionExtensions.add(code < names.length && !names[code].isEmpty() ? names[code] : "Reserved");
		else if (code < 0x28)
			unitExtensions.add(PER_TIME[code - 0x20]);
		// multiplicative correction 10^(n-6)
		else if (code >= 0x70 && code < 0x78)
			exponent += code - 0x76;
		else
			dimensionExtensions.add("VIFE " + HexString.getHumanReadableString(new byte[] {(byte) code}));
	}

	// Reads the data that the DIF and the LVAR byte call for and returns the offset after it.
	int setData(byte[] data, int offset) throws MBusInterpretationException {
		int field = rawDIB[0] & 0x0F;
		// DIF F data runs to the end of the array given.
		int length = field == 0x0F ? data.length - offset : DATA_LENGTHS[field];
		lvar = -1;
		if (field == 0x0D) {
			lvar = byteAt(data, offset, "LVAR");
			if (lvar >= 0xF0)
				throw new MBusInterpretationException("LVAR " + String.format("%02X", lvar) + " at byte " + offset + " not supported");
			// C0 to DF are BCD and E0 to EF binary; below C0 the type stays text, as DATA_TYPES
			// gives it.
			if (lvar >= 0xC0)
				dataType = lvar >= 0xE0 ? 5 : 2;
			// The 1 counts the LVAR byte, which rawData keeps: LVAR 05 reads 6 bytes, and C3 reads
			// 4 bytes holding 6 BCD digits.
			length = 1 + (lvar < 0xC0 ? lvar : lvar & 0x0F);
		}
		// Checked here because copyOfRange would pad a cut-off record with zeros.
		if (offset + length > data.length)
			throw new MBusInterpretationException("Record cut off: " + length + " data bytes needed at byte " + offset + ", "
					+ (data.length - offset) + " left");
		rawData = Arrays.copyOfRange(data, offset, offset + length);
		return offset + length;
	}

	private static int byteAt(byte[] data, int offset, String part) throws MBusInterpretationException {
		if (offset >= data.length)
			throw new MBusInterpretationException(part + " cut off at byte " + offset);
		return data[offset] & 0xFF;
	}

	private static boolean startsWithLetter(String text) {
		return !text.isEmpty() && Character.isLetter(text.charAt(0));
	}

	// ===========================================

	// Numbers scaled by 10^exponent, BCD with its sign, text in reading order, dates; anything else in hex.
	@Override
	public String getDataAsString() {
		// Drops the LVAR byte.
		byte[] data = lvar < 0 ? rawData : Arrays.copyOfRange(rawData, 1, rawData.length);
		long number = 0;
		StringBuilder digits = new StringBuilder();
		// Data comes least significant byte first, so reading from the end builds both values most
		// significant first: 78 56 34 12 gives 0x12345678 and "12345678".
		for (int i = data.length - 1; i >= 0; i--) {
			number = number << 8 | (data[i] & 0xFF);
			digits.append(String.format("%02X", data[i] & 0xFF));
		}
		try {
			switch (dataType) {
				case 1:
					// Shifting the top data bit to bit 63 and back extends its sign: one byte FF
					// gives -1.
					int unused = 64 - 8 * data.length;
					return scale(new BigDecimal(number << unused >> unused));

				case 2:
					// F in the top nibble, or LVAR D0 to DF: negative
					if (digits.length() > 0 && digits.charAt(0) == 'F')
						digits.replace(0, 1, "-");
					if (lvar >= 0xD0)
						digits.insert(0, '-');
					// Digits A to F anywhere else throw NumberFormatException and fall back to
					// hex.
					return scale(new BigDecimal(digits.toString()));

				case 3:
					// NaN and infinity also throw NumberFormatException and end as hex.
					return scale(new BigDecimal(Float.toString(Float.intBitsToFloat((int) number))));

				case 4:
					// Text is sent last character first.
					return new StringBuilder(new String(data, StandardCharsets.ISO_8859_1)).reverse().toString();

				case 6:
					// type F date and time, or type G date (the same bits as the last two bytes of F)
					if (data.length == 4)
						return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new HexString(data).getTypeF());
					if (data.length == 2)
						return new SimpleDateFormat("yyyy-MM-dd").format(new HexString(new byte[] {0, 0, data[0], data[1]}).getTypeF());
					break;

				default:
					break;
			}
		} catch (NumberFormatException | HexStringException e) {
		}
		// Reached for types 0, 5 and 7, and for anything above that could not be read.
		return HexString.getHumanReadableString(data);
	}

	private String scale(BigDecimal number) {
		// toPlainString avoids exponent notation: 12345 with exponent -3 gives "12.345".
		return number.scaleByPowerOfTen(exponent).toPlainString();
	}

	// == ACCESS =================================
	@Override
	public int getDataType() {
		return dataType;
	}

	@Override
	public int getFunctionField() {
		return functionField;
	}

	@Override
	public long getStorageNumber() {
		return storageNumber;
	}

	@Override
	public int getTariffNumber() {
		return tariffNumber;
	}

	@Override
	public int getSubUnitNumber() {
		return subUnitNumber;
	}

	@Override
	public boolean isVIFAndDataManufacturerSpecific() {
		return manufacturerSpecific;
	}

	@Override
	public String getMBusDimension() {
		return dimension;
	}

	@Override
	public List<String> getDimensionExtensions() {
		return dimensionExtensions;
	}

	@Override
	public int getExponent() {
		return exponent;
	}

	@Override
	public String getMBusUnit() {
		return unit;
	}

	@Override
	public List<String> getUnitExtensions() {
		return unitExtensions;
	}

	@Override
	public byte[] getRawDIB() {
		return rawDIB;
	}

	@Override
	public byte[] getRawVIB() {
		return rawVIB;
	}

	@Override
	public byte[] getRawData() {
		return rawData;
	}
}
