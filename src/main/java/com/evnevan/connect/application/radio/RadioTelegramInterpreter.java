package com.evnevan.connect.application.radio;

import com.evnevan.connect.application.mbus.exception.MBusInterpretationException;
import com.evnevan.connect.application.mbus.telegram.IMBusInterpreter;
import com.evnevan.connect.application.mbus.telegram.IMBusTelegram;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// The radioTelegramInterpreter service: reads wireless M-Bus telegrams (L C M A CI header records), AES-128 mode 5.
public class RadioTelegramInterpreter implements IRadioTelegramInterpreter {

	private final IMBusInterpreter mBusInterpreter;

	public RadioTelegramInterpreter(IMBusInterpreter mBusInterpreter) {
		this.mBusInterpreter = mBusInterpreter;
	}

	@Override
	public IRadioTelegram interpret(byte[] telegram, RadioKey[] keys) throws IOException {
		// CI follows L, C, M (2 bytes) and A (6 bytes). A shorter telegram gets no CI and faces
		// the 11-byte check below.
		int ci = telegram.length > 10 ? telegram[10] & 0xFF : -1;
		// CI 7A: short header, 72: long header, 78: none; 6E to 70: application errors
		int header = ci == 0x7A ? 15 : (ci == 0x72 ? 23 : 11);
		int type = ci == 0x7A ? 50 : (ci == 0x72 ? 51 : (ci >= 0x6E && ci <= 0x70 ? 48 : 0));
		// Checked before any copy below reads the header.
		if (telegram.length < header)
			throw new IOException("Telegram of " + telegram.length + " bytes is shorter than its header of " + header);

		// the meter's ID, M, version and type: the long header's, else the link layer's
		byte[] address = new byte[8];
		if (ci == 0x72)
			System.arraycopy(telegram, 11, address, 0, 8);
		else {
			// In the link layer, M is at byte 2, ID at 4, and version and type at 8; they are
			// reordered to ID, M, version, type.
			System.arraycopy(telegram, 4, address, 0, 4);
			System.arraycopy(telegram, 2, address, 4, 2);
			System.arraycopy(telegram, 8, address, 6, 2);
		}

		// A copy, so getTelegramBytes keeps the bytes as sent.
		byte[] decrypted = telegram.clone();
		// Without a configuration word, only CI 78 counts as unencrypted. Modes other than 0 and 5
		// stay unknown.
		int state = ci == 0x78 ? 1 : 0;
		if (header > 11) {
			// configuration word: security mode in bits 8 to 12, encrypted blocks in bits 4 to 7
			int configuration = (telegram[header - 2] & 0xFF) | (telegram[header - 1] & 0xFF) << 8;
			int mode = configuration >> 8 & 0x1F;
			if (mode == 0)
				state = 1;
			else if (mode == 5)
				state = decrypt(decrypted, header, (configuration >> 4 & 0x0F) * 16, address, telegram[header - 4], keys) ? 2 : 3;
		}

		try {
			// records only where they can be read, from slave to master
			IMBusTelegram mBusTelegram = mBusInterpreter.interpretVDB(decrypted, header,
					state == 1 || state == 2 ? decrypted.length - header : 0, 1, 0);
			mBusTelegram.setSecondaryAddress(address, 0, 2);
			return new RadioTelegram(mBusTelegram, type, state, telegram, decrypted);
		} catch (MBusInterpretationException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	// AES-128-CBC with each key until the plain text starts with 2F 2F, which then replaces the blocks in data.
	private static boolean decrypt(byte[] data, int offset, int length, byte[] address, byte access, RadioKey[] keys)
			throws IOException {
		// Blocks past the end give state 3, the same as a wrong key.
		if (offset + length > data.length)
			return false;
		// IV: M, ID, version, type, then 8 times the access number
		byte[] iv = new byte[16];
		System.arraycopy(address, 4, iv, 0, 2);
		System.arraycopy(address, 0, iv, 2, 4);
		System.arraycopy(address, 6, iv, 6, 2);
		Arrays.fill(iv, 8, 16, access);
		for (int i = 0; i < keys.length; i++) {
			try {
				// NoPadding fits because the length is always whole 16-byte blocks.
				Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[i].getKey(), "AES"), new IvParameterSpec(iv));
				byte[] plain = cipher.doFinal(data, offset, length);
				// The 2F 2F start is the only check of a key, and zero blocks never pass it.
				if (length >= 2 && plain[0] == 0x2F && plain[1] == 0x2F) {
					// Only the encrypted blocks are replaced; bytes after them stay as sent.
					System.arraycopy(plain, 0, data, offset, length);
					return true;
				}
			} catch (GeneralSecurityException e) {
				// A cipher failure stops the search instead of trying the next key.
				throw new IOException("AES decryption failed: " + e.getMessage(), e);
			}
		}
		return false;
	}
}
