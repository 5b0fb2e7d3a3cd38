package com.sollavik.focus.common;

import com.sollavik.focus.common.crypto.AuthEncoder;
import com.sollavik.focus.common.crypto.CipherKeySizes;
import com.sollavik.focus.common.crypto.CryptoUtil;
import com.sollavik.focus.common.crypto.EncryptionHelper;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.HexCodec;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedStream {
	private InputStream input = null;
	private OutputStream output = null;
	private byte[] keyBytes = null;
	private boolean encrypt = false;
	private int algorithmId = -1;

	private PublicKey publicKey = null;
	private String keyAlgorithm = null;
	private String cipherAlgorithm = null;

	/******************************************************************************
	 * Establishes an encrypted stream. Supports Triple DES and the configured
	 * algorithm.
	 * 
	 * @param keyArg
	 *            This may be the Triple DES (binary) password or the public
	 *            key.
	 * @param isEncrypt
	 *            True for encrypt, false for decrypt.
	 * @param algorithmArg
	 *            The algorithm ID.
	 *****************************************************************************/

	public EncryptedStream(InputStream inputArg, OutputStream outputArg, byte[] keyArg, boolean isEncrypt,
			int algorithmArg) {
		input = inputArg;
		output = outputArg;

		if (isEncrypt) {
			setPublicKey(new HexCodec(keyArg).toString());
		} else {
			keyBytes = keyArg;
		}

		encrypt = isEncrypt;
		algorithmId = algorithmArg;

		initAlgorithms();
	}

	private void initAlgorithms() {
		keyAlgorithm = "None"; // The symmetric algorithm used to generate the
		// password.
		cipherAlgorithm = "Identity"; // The algorithm used to encrypt the
		// stream.

		if (CipherKeySizes.isTripleDesAlgorithm(algorithmId)) {
			keyAlgorithm = CipherKeySizes.getInstance().DES3Algorithm;
			cipherAlgorithm = CipherKeySizes.getInstance().DES3Cipher;
		} else if (CipherKeySizes.isConfiguredAlgorithm(algorithmId)) {
			keyAlgorithm = CipherKeySizes.getInstance().getKeyAlgorithm();
			cipherAlgorithm = CipherKeySizes.getInstance().getCipherAlgorithm();
		} else {
			Logger.log(Level.FINE, "Unexpected encryption algorithm ID encountered: " + algorithmId
					+ "; defaulting to keyAlgorithm: " + keyAlgorithm + " and cipherAlgorithm: " + cipherAlgorithm);
		}
	}

	/** In encrypt mode, the wrapped key of the stream once it is opened. */
	public byte[] getEncryptedKey() {
		return keyBytes;
	}

	private void setPublicKey(String publicKeyStr) {
		try {
			byte[] publicKeyBytes = new HexCodec(publicKeyStr).toBytes();
			publicKey = CipherKeySizes.getInstance().decodePublicKey(publicKeyBytes);
		} catch (Exception e) {
			Logger.log(Level.FINER, "Could not setPublicKey(): " + e.getMessage());
		}
	}

	/**************************************************************************************************
	 * Creates a cipher.
	 * 
	 * @throws Exception
	 *             if unable to create a cipher.
	 *****************************************************************************/

	@SuppressWarnings("null")
	protected Cipher createCipher() throws Exception {
		Logger.log(Level.FINEST, "This is getCipher().");

		SecretKey password = createSecretKey();

		/* Get a cipher object */

		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(cipherAlgorithm);
		} catch (Exception e) {
			Logger.log(Level.FINE, "Caught exception: " + e.getMessage());
			throw new Exception(e.getMessage());
		}

		/* Activate the cipher */

		try {
			int blockSize = cipher.getBlockSize();
			IvParameterSpec params = new IvParameterSpec(new byte[blockSize]);

			if (encrypt) {
				Logger.log(Level.FINEST, "setting ENCRYPT_MODE");
				if (CipherKeySizes.getInstance().useIvParameterSpec()) {
					cipher.init(Cipher.ENCRYPT_MODE, password, params);
				} else if (CipherKeySizes.getInstance().hasCryptoProvider()) {
					cipher.init(Cipher.ENCRYPT_MODE, password);
				} else {
					throw new Exception("No crypto provider!");
				}
			} else {
				Logger.log(Level.FINER, "setting DECRYPT_MODE");
				if (CipherKeySizes.getInstance().useIvParameterSpec()) {
					cipher.init(Cipher.DECRYPT_MODE, password, params);
				} else if (CipherKeySizes.getInstance().hasCryptoProvider()) {
					cipher.init(Cipher.DECRYPT_MODE, password);
				} else {
					throw new Exception("No crypto provider!");
				}
			}
		} catch (Exception e) {
			Logger.log(Level.FINE, "Caught Exception: " + e.getMessage());
			throw e;
		}

		Logger.log(Level.FINEST, "cipher.getAlgorithm(): " + cipher.getAlgorithm());
		Logger.log(Level.FINEST, "cipher.getBlockSize(): " + cipher.getBlockSize());
		Logger.log(Level.FINEST, "cipher has been initialized");

		return cipher;
	}

	private SecretKey createSecretKey() throws Exception {
		Logger.log(Level.FINEST, "This is getSecretKey()");

		/* Get a key (a.k.a. password) */

		SecretKey password = null;

		if (encrypt) {
			try {

				if (keyAlgorithm.startsWith(CipherKeySizes.getInstance().getKeyAlgorithm())) {
					/*
					 * For the configured algorithm just generate a random key.
					 */
					password = CryptoUtil.generateKey(CipherKeySizes.getKeySize(algorithmId));
				} else {

					SecureRandom random = CipherKeySizes.getInstance().getSecureRandom();
					String seedStr = ServerSettings.getSerialNumber() + ":";
					try {
						ConfigSettings configStore = ConfigManager.getStore();
						String installTimestamp = configStore.getString(ConfigSettings.installTimestamp);
						String clientSWUID = configStore.getString(ConfigSettings.clientSWUID);
						seedStr += installTimestamp + ":" + clientSWUID;
					} catch (ConfigKeyException e) {
					}

					seedStr = seedStr + System.currentTimeMillis();
					seedStr = AuthEncoder.encode(seedStr);
					random.setSeed(seedStr.getBytes());

					KeyGenerator generator = KeyGenerator.getInstance(keyAlgorithm);
					generator.init(random);
					password = generator.generateKey();
				}

				/* Encode the key with the public key */

				byte[] passwordBytes = password.getEncoded();

				byte[] encodedPasswordBytes = EncryptionHelper.encode(passwordBytes,
						CipherKeySizes.getInstance().getWrappingKey(publicKey));
				// Kept for the receiver, who needs it to decrypt the stream
				keyBytes = encodedPasswordBytes;

				// Log the encoded password
				HexCodec hexCodec = new HexCodec(encodedPasswordBytes);
				String logMessage = "The encoded secret key is: " + hexCodec.toString();
				Logger.log(Level.FINEST, logMessage);
			} catch (Exception e) {
				/*
				 * Exceptions are really unexpected at this point
				 */
				String logMessage = "While generating symmetric key, caught Exception: " + e.getClass().getName()
						+ " - " + e.getMessage();
				Logger.log(Level.INFO, logMessage);
				throw e;
			}
		} else {
			/* First we need to decode the encryption password */
			try {
				byte[] passwordBytes = EncryptionHelper.decode(keyBytes);
				password = new SecretKeySpec(passwordBytes, keyAlgorithm);
			} catch (Exception e) {
				Logger.log(Level.FINE, "Unable to decode encryption password; caught exception: "
						+ e.getClass().getName() + ": " + e.getMessage());
				throw e;
			}
		}

		Logger.log(Level.FINEST, "key.getAlgorithm(): " + password.getAlgorithm());
		Logger.log(Level.FINEST, "key.getFormat(): " + password.getFormat());

		return password;
	}

	/************************************************************************************************************
	 * Wraps the input stream in a decrypting stream. Returns just the input stream if the algorithm is Identity.
	 * 
	 * @throws Exception
	 *             if unable to create the decrypting stream.
	 *****************************************************************************/

	public InputStream openInputStream() throws Exception {
		// Don't use decryption if Identity algorithm specified...
		if (keyAlgorithm.equalsIgnoreCase("none") && cipherAlgorithm.equalsIgnoreCase("identity")) {
			return input;
		}

		// Fall back to the plain stream if no cipher was created...
		Cipher cipher = createCipher();
		if (cipher == null) {
			return input;
		}

		// Create a decrypting input stream:
		return new CipherInputStream(input, cipher);
	}
}
