package com.evnevan.semantic.mbus.deviceid;

// A code of an M-Bus device ID with its name: the manufacturer or the medium.
public final class MBusCode {

	private final String name;
	private final int id;

	/**
	 * id is the manufacturer's 16-bit code or the medium byte.
	 */
	public MBusCode(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getID() {
		return id;
	}
}
