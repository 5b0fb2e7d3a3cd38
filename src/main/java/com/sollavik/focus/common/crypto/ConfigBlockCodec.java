package com.sollavik.focus.common.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes and decodes data in 8-byte blocks with Triple-DES (ECB, no padding) under a fixed key
 * of the project's own. Used for the settings files, encrypted logs and encoded IPP attributes;
 * callers pad the last block with zeros.
 */
public class ConfigBlockCodec {
	/**
	 * 24 bytes: the three 8-byte DES keys that DESede takes.
	 */
	private static final byte[] KEY = {
		(byte) 0x42, (byte) 0x05, (byte) 0xC6, (byte) 0x01, (byte) 0x09, (byte) 0xB6, (byte) 0x81, (byte) 0x70,
		(byte) 0x80, (byte) 0x76, (byte) 0xEA, (byte) 0x0A, (byte) 0xBA, (byte) 0x69, (byte) 0x08, (byte) 0xEF,
		(byte) 0x03, (byte) 0x3B, (byte) 0xAA, (byte) 0x2C, (byte) 0xAD, (byte) 0x43, (byte) 0x9F, (byte) 0x22 };

	private final Cipher encoder;
	private final Cipher decoder;

	public ConfigBlockCodec() {
		try {
			SecretKeySpec key = new SecretKeySpec(KEY, "DESede");
			// Each cipher is initialised once. doFinal resets it, so the same pair serves every
			// call.
			encoder = Cipher.getInstance("DESede/ECB/NoPadding");
			encoder.init(Cipher.ENCRYPT_MODE, key);
			decoder = Cipher.getInstance("DESede/ECB/NoPadding");
			decoder.init(Cipher.DECRYPT_MODE, key);
		} catch (GeneralSecurityException e) {
			// Triple-DES is part of every Java platform.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param data whole 8-byte blocks of plain data
	 * @return the encoded blocks, as long as the input
	 */
	public byte[] encode(byte[] data) {
		// With no padding the output is exactly as long as the input: 16 bytes in, 16 bytes out.
		return run(encoder, data);
	}

	public byte[] encodeBlock(byte[] block) {
		return encode(block);
	}

	/**
	 * @param data whole 8-byte blocks of encoded data
	 * @return the decoded blocks, as long as the input
	 */
	public byte[] decode(byte[] data) {
		return run(decoder, data);
	}

	private static byte[] run(Cipher cipher, byte[] data) {
		try {
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// Only a length that is not a multiple of 8 gets here.
			throw new IllegalArgumentException(e);
		}
	}
}
