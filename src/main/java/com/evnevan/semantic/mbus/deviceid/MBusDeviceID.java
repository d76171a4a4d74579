package com.evnevan.semantic.mbus.deviceid;

// The device ID of an 8-byte M-Bus secondary address: ID (4 bytes BCD), manufacturer (2), version, medium.
public class MBusDeviceID implements IMBusDeviceID {

	// medium and device type names by code; empty: reserved
	private static final String[] MEDIA = ("Other|Oil|Electricity|Gas|Heat|Steam|Warm water|Water|Heat cost allocator"
			+ "|Compressed air|Cooling load|Cooling load|Heat (inlet)|Heat/cooling|Bus/system component|Unknown|||||"
			+ "|Hot water|Cold water|Dual water").split("\\|");

	private final String id;
	private final MBusCode manufacturer;
	private final MBusCode medium;
	private final byte generation;

	/**
	 * Reads bytes 0 to 7; a null address throws NullPointerException.
	 */
	public MBusDeviceID(byte[] secondaryAddress) {
		byte[] a = secondaryAddress;
		// BCD printed in hex shows its digits: bytes 78 56 34 12 print as 12345678.
		int serial = (a[3] & 0xFF) << 24 | (a[2] & 0xFF) << 16 | (a[1] & 0xFF) << 8 | a[0] & 0xFF;
		int code = (a[5] & 0xFF) << 8 | a[4] & 0xFF;
		// three letters of 5 bits each, 'A' = 1
		String letters = "" + (char) ('@' + (code >> 10 & 0x1F)) + (char) ('@' + (code >> 5 & 0x1F)) + (char) ('@' + (code & 0x1F));
		int type = a[7] & 0xFF;
		id = String.format("%08X%04X%02X%02X", serial, code, a[6] & 0xFF, type);
		manufacturer = new MBusCode(letters, code);
		// Codes past the table or with an empty name are Reserved.
		medium = new MBusCode(type < MEDIA.length && !MEDIA[type].isEmpty() ? MEDIA[type] : "Reserved", type);
		generation = a[6];
	}

	// The address in its written form: 8 ID digits, then manufacturer, version and medium in hex.
	@Override
	public String getID() {
		return id;
	}

	@Override
	public MBusCode getManufacturer() {
		return manufacturer;
	}

	@Override
	public MBusCode getMedium() {
		return medium;
	}

	@Override
	public byte getGeneration() {
		return generation;
	}
}
