package com.evnevan.connect.application.radio;

import com.evnevan.utils.hex.HexString;
import com.evnevan.utils.hex.HexStringException;

// An AES-128 key of wireless M-Bus meters.
public class RadioKey {

	public static final String KEYS_PROPERTY = "com.evnevan.connect.application.radio.keys";

	private final byte[] key;

	public RadioKey(byte[] key) {
		// The array is held as given, so changing it changes the key.
		this.key = key;
	}

	public byte[] getKey() {
		return key;
	}

	// The keys listed in the system property, comma-separated, 32 hex digits each; none when unset.
	public static RadioKey[] getDefaultKeys() {
		String list = System.getProperty(KEYS_PROPERTY, "").trim();
		// An unset or blank property gives no keys.
		String[] texts = list.isEmpty() ? new String[0] : list.split(",");
		RadioKey[] keys = new RadioKey[texts.length];
		for (int i = 0; i < texts.length; i++) {
			byte[] key = null;
			try {
				key = new HexString(texts[i]).getByteArray();
			} catch (HexStringException e) {
				// refused below
			}
			// Text that is not hex and text of the wrong length are refused alike. Whitespace
			// inside a key is dropped by HexString.
			if (key == null || key.length != 16)
				throw new IllegalArgumentException(KEYS_PROPERTY + " takes 32 hex digits a key, not: " + texts[i].trim());
			keys[i] = new RadioKey(key);
		}
		return keys;
	}
}
