/*
 * Encrypts or decrypts a file's stream with a JCE cipher chosen from an algorithm ID, as a
 * FileStreamProcessor whose processFile override does the work. In encrypt mode the constructor's
 * bytes are read as a public key; getSecretKey2 generates a fresh secret key and stores it,
 * wrapped with that public key, for getEncryptedKey. In decrypt mode the bytes are a password
 * decoded into the secret key. getCipher builds on getSecretKey2, so the wrapped key is null until
 * one of processFile, getCipher or the cipher stream methods has run in encrypt mode.
 */
package com.sollavik.focus.common;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.crypto.AuthEncoder;
import com.sollavik.focus.common.crypto.CipherKeySizes;
import com.sollavik.focus.common.crypto.CryptoUtil;
import com.sollavik.focus.common.crypto.EncryptionHelper;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.FileStreamProcessor;
import com.sollavik.focus.common.util.HexCodec;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherFileProcessor extends FileStreamProcessor {
	/**
	 * Set only in decrypt mode; stays null when encrypting.
	 */
	private byte[] password;
	private boolean encrypting;
	private String keyAlgorithm;
	private String cipherAlgorithm;
	private int algorithmId;
	/**
	 * Stays null if parsing fails, because setPublicKey logs the exception and carries on.
	 */
	private PublicKey publicKey = null;
	/**
	 * Each encrypt-mode call to getSecretKey2 replaces this with the wrapped form of a newly
	 * generated key.
	 */
	private byte[] encryptedKey = null;

	public CipherFileProcessor(File inputFile, byte[] aPassword, boolean useEncryption, int anAlgorithm) throws FileNotFoundException {
		super(inputFile);
		if (useEncryption) {
			// The bytes are turned into hex text here and parsed back to bytes in setPublicKey
			// before becoming a public key.
			setPublicKey(new HexCodec(aPassword).toString());
		} else {
			password = aPassword;
		}
		encrypting = useEncryption;
		algorithmId = anAlgorithm;
		// Must follow the assignment of algorithmId, which initAlgorithms reads.
		initAlgorithms();
	}// CipherFileProcessor()

	private void initAlgorithms() {
		CipherKeySizes ckz = CipherKeySizes.getInstance();
		// These defaults remain for unrecognised IDs, and createCipherInputStream returns the raw
		// input for exactly this pair.
		keyAlgorithm = "None";
		cipherAlgorithm = "Identity";

		// The DES test comes first, so a DES ID gets the DES3 names even if isKnownAlgorithm would
		// also accept it.
		if (CipherKeySizes.isDesAlgorithm(algorithmId)) {
			keyAlgorithm = CipherKeySizes.getInstance().DES3Algorithm;
			cipherAlgorithm = CipherKeySizes.getInstance().DES3Cipher;
		} else if (CipherKeySizes.isKnownAlgorithm(algorithmId)) {
			keyAlgorithm = ckz.getKeyAlgorithm();
			cipherAlgorithm = ckz.getCipherAlgorithm();
		} else {
			Logger.log(Level.FINE, "Unexpected encryption algorithm ID encountered: " + algorithmId + "; defaulting to keyAlgorithm: " + keyAlgorithm + " and cipherAlgorithm: "
					+ cipherAlgorithm);
		}
	}// initAlgorithms()

	public byte[] getEncryptedKey() {
		return encryptedKey;
	}// getEncryptedKey()

	private void setPublicKey(String publicKeyHex) {
		try {
			publicKey = CipherKeySizes.getInstance().parsePublicKey((new HexCodec(publicKeyHex)).toBytes());
		} catch (Exception e) {
			Logger.log(Level.FINER, "Could not setPublicKey(): " + e.getMessage());
		} // catch
	} // setPublicKey()

	protected Cipher getCipher() throws Exception {
		Logger.log(Level.FINEST, "This is getCipher().");
		Cipher cipher = null;
		// The key is made before the Cipher lookup, so in encrypt mode encryptedKey is set even if
		// getInstance then fails.
		SecretKey key = getSecretKey2();
		try {
			cipher = Cipher.getInstance(cipherAlgorithm);

		} catch (Exception e) {
			Logger.log(Level.FINE, "Caught exception: " + e.getMessage());
			throw new Exception(e.getMessage());
		}

		try {
			int blockSize = cipher.getBlockSize();
			// The IV length follows the cipher's block size, so a cipher with 16-byte blocks gets
			// a 16-byte IV.
			byte[] fakeIv = new byte[blockSize]; // constant all-zero IV
			IvParameterSpec initVector = new IvParameterSpec(fakeIv);

			if (encrypting) {
				Logger.log(Level.FINEST, "setting ENCRYPT_MODE");
				cipher.init(Cipher.ENCRYPT_MODE, key, initVector);
			} else {
				Logger.log(Level.FINEST, "setting DECRYPT_MODE");
				// Decryption drops the IV when it is not supported, while encryption always passes
				// one.
				if (CipherKeySizes.getInstance().supportsIv()) {
					cipher.init(Cipher.DECRYPT_MODE, key, initVector);
				} else if (CipherKeySizes.getInstance().hasCryptoProvider()) {
					cipher.init(Cipher.DECRYPT_MODE, key);
				} else {
					throw new Exception("No crypto provider!");
				}
			} // if
		} catch (Exception e) {
			Logger.log(Level.FINE, "Caught Exception: " + e.getMessage());
			throw e;
		} // catch

		Logger.log(Level.FINEST, "cipher.getAlgorithm(): " + cipher.getAlgorithm());
		Logger.log(Level.FINEST, "cipher.getBlockSize(): " + cipher.getBlockSize());
		Logger.log(Level.FINEST, "cipher has been initialized");

		return cipher;
	} // getCipher()

	private SecretKey getSecretKey2() throws Exception {
		Logger.log(Level.FINEST, "This is getSecretKey()");
		SecretKey key = null;
		if (encrypting) {
			try {
				// A prefix match on the configured key algorithm picks CryptoUtil with a size
				// looked up from the algorithm ID; other algorithms use a seeded KeyGenerator.
				if (keyAlgorithm.startsWith(CipherKeySizes.getInstance().getKeyAlgorithm())) {
					key = CryptoUtil.generateKey(CipherKeySizes.getKeySize(algorithmId));

				} else {
					CipherKeySizes src = CipherKeySizes.getInstance();
					SecureRandom sr = src.getSecureRandom();
					// If either config read throws ConfigKeyException, neither value is added,
					// because both are appended together, and the seed is just the serial number,
					// a colon and the current time.
					String seed = ServerSettings.getSerialNumber() + ":";
					try {
						ConfigSettings config = ConfigManager.getStore();
						String installTimestamp = config.getString(ConfigSettings.installTimestamp);

						String clientSWUID = config.getString(ConfigSettings.clientSWUID);
						seed += installTimestamp + ":" + clientSWUID;
					} catch (ConfigKeyException e) {
						// Ignore
					}

					seed += System.currentTimeMillis();
					byte[] seedBytes = AuthEncoder.encode(seed).getBytes();
					// The encoded seed feeds the SecureRandom that then drives the KeyGenerator.
					sr.setSeed(seedBytes);

					KeyGenerator kg = KeyGenerator.getInstance(keyAlgorithm);
					kg.init(sr);
					key = kg.generateKey();
				} // else

				// the secret key is encrypted with the public key
				encryptedKey = EncryptionHelper.encryptKey(key.getEncoded(), CipherKeySizes.getInstance().encryptWithPublicKey(publicKey));

				Logger.log(Level.FINEST, "The encoded secret key is: " + (new HexCodec(encryptedKey)).toString());
			} catch (Exception e) {
				Logger.log(Level.FINE, e.getClass().toString());
				Logger.log(Level.FINE, "Unable to create secretKey: " + e.getMessage());
				throw e;
			} // catch
		} else {
			try {
				byte[] decodedPW = EncryptionHelper.decodePassword(password);
				// The decoded password bytes are used directly as the raw key for keyAlgorithm, so
				// their length must suit that algorithm or cipher initialisation fails.
				key = new SecretKeySpec(decodedPW, keyAlgorithm);

			} catch (Exception e) {
				Logger.log(Level.FINE, "Unable to decode encryption password, caught exception: " + e.getClass().getName() + ": " + e.getMessage());
				throw e;
			} // catch
		} // else

		Logger.log(Level.FINEST, "key.getAlgorithm(): " + key.getAlgorithm());
		Logger.log(Level.FINEST, "key.getFormat(): " + key.getFormat());

		return key;
	} // getSecretKey()

	public OutputStream createCipherOutputStream() throws Exception {
		// NOTE: This assumes a fixed IV.
		Cipher cipher = getCipher();
		return new CipherOutputStream(outputStream, cipher);
	}

	public InputStream createCipherInputStream() throws Exception {
		// Both names are compared ignoring case, so the unencrypted path applies only to the
		// None/Identity default pair.
		if (keyAlgorithm.equalsIgnoreCase("none") && cipherAlgorithm.equalsIgnoreCase("identity")) {
			return inputStream;
		} else {
			Cipher cipher = getCipher();
			if (cipher == null) {
				return inputStream;
			}
			return new CipherInputStream(inputStream, cipher);
		}
	}// createCipherInputStream()

	@Override
	protected void processFile() throws Exception {
		Logger.log(Level.FINEST, "This is processFile()");
		InputStream fis = null;
		OutputStream cos = null;

		// When encrypting with the configured cipher, use encryptStream() to do
		// the encryption
		if (encrypting && cipherAlgorithm.startsWith(CipherKeySizes.getInstance().getCipherAlgorithm())) {
			try {
				SecretKey key = getSecretKey2();
				CryptoUtil.encryptStream(inputStream, outputStream, key);
			} catch (Exception e) {
				if (encrypting) {
					Logger.log(Level.FINE, "While encrypting, caught exception: " + e.getMessage());
				} else {
					Logger.log(Level.FINE, "While decrypting, caught exception: " + e.getMessage());
				}
				throw e;
			} // catch
		} else {
			fis = inputStream;
			cos = createCipherOutputStream();
			try {
				processStreams(fis, cos);
				// Closing the CipherOutputStream writes the cipher's final block; setting cos to
				// null then stops the finally block from closing it a second time.
				cos.close();
				cos = null;
			} catch (Exception e) {
				if (encrypting) {
					Logger.log(Level.FINE, "While encrypting, caught exception: " + e.getMessage());
				} else {
					Logger.log(Level.FINE, "While decrypting, caught exception: " + e.getMessage());
				}
				throw e;
			} // catch
			finally {
				// Close failures are swallowed so any exception already thrown is the one that
				// propagates, and the input stream is still closed.
				try {
					if (cos != null) {
						cos.close();
					}
				} catch (Throwable t) {
					// Ignore
				}
				cos = null;
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Throwable t) {
					// Ignore
				}
				fis = null;
			}
		}// if
	}// processFile()
}
