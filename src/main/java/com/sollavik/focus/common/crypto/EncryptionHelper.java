package com.sollavik.focus.common.crypto;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.util.HexCodec;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA work of job encryption: wrapping a job's secret key with a public key, and unwrapping job
 * keys and RSA-encrypted values with this server's private key (the RSAPrivateKey setting, hex of
 * its PKCS#8 encoding).
 */
public class EncryptionHelper {
	/**
	 * This is package-private so CipherKeySizes.detectLibrary probes this exact transformation.
	 */
	static final String RSA_CIPHER = "RSA/ECB/PKCS1Padding";

	/** @return the key bytes encrypted with the public key */
	public static byte[] encode(byte[] keyBytes, PublicKey publicKey) throws Exception {
		Cipher cipher = Cipher.getInstance(RSA_CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// PKCS#1 padding allows at most the key length minus 11 bytes: 117 for RSA-1024, so a
		// 32-byte AES-256 key fits. The result is as long as the key, 128 bytes here.
		return cipher.doFinal(keyBytes);
	}

	public static byte[] encryptKey(byte[] keyBytes, PublicKey publicKey) throws Exception {
		return encode(keyBytes, publicKey);
	}

	/** @return the bytes decrypted with this server's private key */
	public static byte[] decode(byte[] encrypted) throws Exception {
		Cipher cipher = Cipher.getInstance(RSA_CIPHER);
		// The private key is read from the settings and parsed again on every call.
		cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
		return cipher.doFinal(encrypted);
	}

	public static byte[] decodePassword(byte[] encrypted) throws Exception {
		return decode(encrypted);
	}

	/** @return the hex text decrypted with this server's private key, or unchanged if it cannot be */
	public static String decrypt(String hex) {
		try {
			return new String(decode(new HexCodec(hex).toBytes()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return hex;
		}
	}

	private static PrivateKey getPrivateKey() throws Exception {
		String hex = ConfigManager.getStore().getString(ConfigSettings.rsaPrivateKey);
		byte[] encoded = new HexCodec(hex).toBytes();
		return KeyFactory.getInstance(CipherKeySizes.getInstance().getKeyPairAlgorithm())
				.generatePrivate(new PKCS8EncodedKeySpec(encoded));
	}
}
