package com.sollavik.focus.common.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way encoding of credentials and identifiers: the MD5 digest of a string as lower-case hex,
 * which is also H() of RFC 2617 digest authentication.
 */
public class AuthEncoder {

	/**
	 * @param text the text to digest, taken as UTF-8
	 * @return the MD5 digest of the text as 32 lower-case hex digits
	 */
	public static String encode(String text) {
		try {
			// 16 digest bytes make 32 hex digits. A null text throws NullPointerException.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(32);
			for (byte b : digest) {
				// The mask drops sign extension: byte 0xA7 is -89, which shifts to -6 and masks to
				// 10, the digit 'a'.
				hex.append(Character.forDigit((b >> 4) & 0xF, 16));
				hex.append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has MD5.
			throw new IllegalStateException(e);
		}
	}
}
