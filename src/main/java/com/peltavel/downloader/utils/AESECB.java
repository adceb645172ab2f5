package com.peltavel.downloader.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The shop protocol's encryption: AES in ECB mode with PKCS5 padding, carried as Base64 text.
 */
public class AESECB {
	private static final byte[] KEY = "r3l.sh0p.k3y.aes".getBytes(StandardCharsets.UTF_8);

	private static byte[] run(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"));
		return cipher.doFinal(data);
	}

	/** Encrypts str's UTF-8 bytes; the Base64 text is written with the given Base64 flags. */
	public static String cryptString(String str, int flags) {
		try {
			return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, str.getBytes(StandardCharsets.UTF_8)), flags);
		} catch (Exception e) {
			return null;
		}
	}

	/** Decrypts Base64 text; null when it is not a valid answer. */
	public static byte[] decodeResponse(byte[] data) {
		try {
			return run(Cipher.DECRYPT_MODE, Base64.decode(data, Base64.DEFAULT));
		} catch (Exception e) {
			return null;
		}
	}
}
