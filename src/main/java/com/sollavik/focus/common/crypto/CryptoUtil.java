package com.sollavik.focus.common.crypto;

import com.sollavik.focus.common.util.HexCodec;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES work of the configured algorithm: job keys, job data streams, and the hex-encoded secret
 * strings (passwords in job records and requests), which use a fixed key of the project's own.
 */
public class CryptoUtil {
	/**
	 * 16 bytes, so the secret strings always use AES-128 whatever the job algorithm.
	 */
	private static final byte[] STRING_KEY = {
		(byte) 0xE7, (byte) 0x77, (byte) 0x9A, (byte) 0x19, (byte) 0x1E, (byte) 0x81, (byte) 0x56, (byte) 0x16,
		(byte) 0xBD, (byte) 0x70, (byte) 0x8D, (byte) 0x02, (byte) 0xA5, (byte) 0x4D, (byte) 0x31, (byte) 0x9E };

	/** @return a new random AES key of the given length in bits */
	public static SecretKey generateKey(int bits) throws NoSuchAlgorithmException {
		KeyGenerator generator = KeyGenerator.getInstance(CipherKeySizes.getInstance().getKeyAlgorithm());
		// bits must be an AES length the provider accepts, such as the 128, 192 or 256 of
		// getAesKeyLength; other values throw.
		generator.init(bits);
		return generator.generateKey();
	}

	/**
	 * Encrypts a stream with the configured cipher and an all-zero IV, as CipherFileProcessor
	 * decrypts it, and closes the output.
	 */
	public static void encryptStream(InputStream in, OutputStream out, SecretKey key) throws Exception {
		OutputStream cipherOut = new CipherOutputStream(out, createCipher(Cipher.ENCRYPT_MODE, key));
		try {
			byte[] buffer = new byte[8192];
			int n;
			while (-1 != (n = in.read(buffer))) {
				cipherOut.write(buffer, 0, n);
			}
		} finally {
			// Closing writes the padded final block and closes the output as well; without it the
			// last block would be lost. The input is left open.
			cipherOut.close();
		}
	}

	/**
	 * @param hex the hex text of an encrypted string
	 * @return the plain string
	 * @throws Exception if the text is not a string encrypted by encryptStringSafe
	 */
	public static String decryptString(String hex) throws Exception {
		// The padding of the last block is checked, so text that was not encrypted this way
		// usually fails here.
		byte[] plain = createCipher(Cipher.DECRYPT_MODE, stringKey()).doFinal(new HexCodec(hex).toBytes());
		return new String(plain, StandardCharsets.UTF_8);
	}

	public static String decrypt(String hex) throws Exception {
		return decryptString(hex);
	}

	/** @return the plain string, or the text unchanged if it cannot be decrypted */
	public static String decryptStringSafe(String hex) {
		try {
			return decryptString(hex);
		} catch (Exception e) {
			// Any failure returns the input, so a value that was never encrypted passes through
			// unchanged.
			return hex;
		}
	}

	/** @return the string encrypted as hex text, or unchanged if it cannot be encrypted */
	public static String encryptStringSafe(String text) {
		try {
			// PKCS5 padding rounds up to whole 16-byte blocks. 5 bytes of text give 16 bytes,
			// which is 32 hex digits; 16 bytes of text give 32 bytes, which is 64 digits.
			byte[] encrypted = createCipher(Cipher.ENCRYPT_MODE, stringKey()).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return new HexCodec(encrypted).toString();
		} catch (Exception e) {
			return text;
		}
	}

	private static SecretKey stringKey() {
		return new SecretKeySpec(STRING_KEY, CipherKeySizes.getInstance().getKeyAlgorithm());
	}

	private static Cipher createCipher(int mode, SecretKey key) throws Exception {
		Cipher cipher = Cipher.getInstance(CipherKeySizes.getInstance().getCipherAlgorithm());
		// The IV is one block, 16 bytes for AES. Both directions build it the same way, so they
		// agree.
		cipher.init(mode, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
		return cipher;
	}
}
