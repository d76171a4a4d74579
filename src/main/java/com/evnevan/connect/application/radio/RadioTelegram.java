/*
 * Holds one interpreted radio telegram. The constructor stores the records, the type code, the
 * decryption state and both byte forms, and each getter returns its field unchanged, so the arrays
 * are shared with whoever passed them.
 */
package com.evnevan.connect.application.radio;

import com.evnevan.connect.application.mbus.telegram.IMBusTelegram;

// A wireless M-Bus telegram as read by the RadioTelegramInterpreter.
public class RadioTelegram implements IRadioTelegram {

	private final IMBusTelegram mBusTelegram;
	private final int telegramType;
	private final int decryptionState;
	private final byte[] telegramBytes;
	/**
	 * A clone of telegramBytes in which the encrypted blocks are replaced by plain text only when
	 * decryption succeeds.
	 */
	private final byte[] telegramBytesDecrypted;

	public RadioTelegram(IMBusTelegram mBusTelegram, int telegramType, int decryptionState, byte[] telegramBytes,
			byte[] telegramBytesDecrypted) {
		this.mBusTelegram = mBusTelegram;
		this.telegramType = telegramType;
		this.decryptionState = decryptionState;
		this.telegramBytes = telegramBytes;
		this.telegramBytesDecrypted = telegramBytesDecrypted;
	}

	@Override
	public IMBusTelegram getMBusTelegram() {
		return mBusTelegram;
	}

	@Override
	public int getTelegramType() {
		return telegramType;
	}

	@Override
	public int getDecryptionState() {
		return decryptionState;
	}

	@Override
	public byte[] getTelegramBytes() {
		return telegramBytes;
	}

	@Override
	public byte[] getTelegramBytesDecrypted() {
		return telegramBytesDecrypted;
	}
}
