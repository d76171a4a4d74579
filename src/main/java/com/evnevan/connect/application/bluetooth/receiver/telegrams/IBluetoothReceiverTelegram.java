package com.evnevan.connect.application.bluetooth.receiver.telegrams;

import com.evnevan.connect.application.radio.IRadioTelegram;

import java.util.List;

// A Bluetooth receiver frame: the wireless M-Bus telegrams it carries.
public interface IBluetoothReceiverTelegram {

	/**
	 * Telegrams in frame order; one telegram that cannot be read fails the whole frame.
	 */
	List<IRadioTelegram> getTelegrams();
}
