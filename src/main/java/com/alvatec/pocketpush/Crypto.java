package com.alvatec.pocketpush;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

	private static SecretKey mKey;
	private PocketPushApp mApp;

	public Crypto (PocketPushApp app) {
		mApp = app;
		try {
			// The key comes from the seed alone, so messages stored in an earlier run decrypt.
			// (A seeded SHA1PRNG is random on current providers and gave a new key each start.)
			byte[] key = MessageDigest.getInstance("SHA-256").digest(app.getCryptoSeed().getBytes());
			mKey = new SecretKeySpec(key, 0, 16, "AES");
		} catch (Exception e) {
			app.logError("Crypto", e);
		}
	}

	public String decrypt (String encrypted) {
		byte[] decrypted = decrypt(decodeHexString(encrypted));
		return decrypted == null ? null : new String(decrypted);
	}

	private byte[] decrypt (byte[] raw) {
		byte[] decrypted = null;
		try {
			Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
			decrypted = cipher.doFinal(raw);
		} catch (Exception e) {
			mApp.logError("Crypto.decrypt", e);
		}
		return decrypted;
	}

	public String encrypt (String cleartext) {
		byte[] encrypted = encrypt(cleartext.getBytes());
		return encrypted == null ? null : encodeHexString(encrypted);
	}

	private byte[] encrypt (byte[] raw) {
		byte[] encrypted = null;
		try {
			Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
			encrypted = cipher.doFinal(raw);
		} catch (Exception e) {
			mApp.logError("Crypto.encrypt", e);
		}
		return encrypted;
	}

	private byte[] decodeHexString (String hexstring) {
		byte[] raw = new byte[(hexstring.length() / 2)];
		for (int i = 0; i < raw.length; i++) {
			raw[i] = Integer.valueOf(hexstring.substring(2 * i, 2 * i + 2), 16).byteValue();
		}
		return raw;
	}

	private String encodeHexString (byte[] raw) {
		String text = "";
		if (raw != null) {
			for (int i=0; i < raw.length; i++) {
				text += "0123456789ABCDEF".charAt((raw[i] >> 4) & 0xf);
				text += "0123456789ABCDEF".charAt(raw[i] & 0xf);
			}
		}
		return text;
	}

	private Cipher getCipher (int mode) {
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("AES");
			cipher.init(mode, mKey);
		} catch (Exception e) {
			mApp.logError("Crypto.getCipher", e);
		}
		return cipher;
	}
}
