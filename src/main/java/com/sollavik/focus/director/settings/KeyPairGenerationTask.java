package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.TimeStamp;
import com.sollavik.focus.common.crypto.CipherKeySizes;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.common.util.HexCodec;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

/**
 * The KeyPairGenerationTask class allows an asynchronous
 * RSA key pair generation task to run in its own thread.
 *
 */
public class KeyPairGenerationTask extends AsynchronousTask {

	// The seed
	byte[] seed;

	private String publicKey;
	private String privateKey;
	private String identifier;
	private String keyTag;
	/**
	 * Stays at 2048 unless setKeySize is called with one of the two accepted sizes.
	 */
	private int keySize = 2048;

	/**
	 * Constructor for this class.
	 * 
	 * @param taskListener
	 *            The TaskListener to be notified upon task completion
	 * @param seed
	 *            The seed from which we'll generate our RSA key
	 */
	public KeyPairGenerationTask(TaskListener taskListener, byte[] seed) {
		super(taskListener);

		taskID = 1;
		poolName = "RSA KeyPair Generation";
		maxActiveCount = 1;
		timeout = 0;
		retryNumber = 0;
		maxRetries = 1;
		status = 0;
		setName(poolName);

		this.seed = seed;

	}

	// Get methods

	public String getPublicKey() {
		return publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getKeyTag() {
		return keyTag;
	}

	/**
	 * Sets the key size for this task. Accepted key sizes are 1024 and 2048.
	 * 
	 * @param keySize
	 *            The size of the key (1024 or 2048)
	 */
	public void setKeySize(int keySize) {
		// Any other size is silently ignored, so the previous value, 2048 by default, is kept.
		if (keySize == 1024 || keySize == 2048) {
			this.keySize = keySize;
		}
	}

	/**
	 * The actual run() method. Performs the RSA key pair generation. Sets the
	 * key pair fields when complete.
	 */
	@Override
	public void run() {

		// Force the initialization of the CipherKeySizes singleton
		CipherKeySizes.getInstance();

		// Initialize us for taking off
		initBeforeRun();
		// The interrupt is swallowed, so an interrupted thread still goes on to generate the key
		// pair.
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {
			// ignore
		}

		// With no seed supplied one is generated here; if that fails the listener is told of the
		// failure but execution falls through to the main block with a null seed.
		if (seed == null) {
			try {
				seed = CipherKeySizes.getInstance().generateSeed();
			} catch (NoSuchAlgorithmException ex) {
				Logger.log(Level.FINE, "Exception caught: " + ex.getMessage());
				status = 4; // failed
				taskListener.taskComplete(this);
			} catch (NoSuchProviderException ex) {
				Logger.log(Level.FINE, "Exception caught: " + ex.getMessage());
				status = 4; // failed
				taskListener.taskComplete(this);
			}
		}

		// Any failure below, including a null seed, ends with status 4 and one taskComplete call;
		// success ends with status 3.
		try {
			KeyPair rsaKeyPair = null;
			PrivateKey rsaPrivateKey = null;
			PublicKey rsaPublicKey = null;

			// Get an appropriate RNG
			SecureRandom sr = CipherKeySizes.getInstance().getSecureRandom();

			// Create the key pair generator
			KeyPairGenerator rsaKeyPairGenerator = KeyPairGenerator.getInstance(
					CipherKeySizes.getInstance().getKeyPairAlgorithm(),
					CipherKeySizes.getInstance().getProvider());

			// Seed the RNG using our seed
			sr.setSeed(seed);

			// Now use it to create a new key pair
			rsaKeyPairGenerator.initialize(keySize, sr);
			// Generation is seeded from the supplied seed, so runtime is dominated by the key
			// size, 2048 taking longer than 1024.
			rsaKeyPair = rsaKeyPairGenerator.generateKeyPair();
			rsaPublicKey = rsaKeyPair.getPublic();
			rsaPrivateKey = rsaKeyPair.getPrivate();

			// From which we can extract the encoded formatted versions
			byte[] rsaPrivateKeyArray = CipherKeySizes.getInstance().encodeKey(
					rsaPrivateKey);

			// The key tag is read from the same CipherKeySizes instance that encoded the keys, so
			// it describes that encoding.
			keyTag = CipherKeySizes.getInstance().getKeyTag();

			byte[] rsaPublicKeyArray = CipherKeySizes.getInstance().encodeKey(
					rsaPublicKey);

			Logger.log(Level.FINEST, "Generated an RSA key pair "
					+ (CipherKeySizes.getInstance().isUsingBaltimore() ? "" : "without ")
					+ "using Baltimore!");
			Logger.log(Level.FINEST, "rsaPrivateKeyArray length is: "
					+ rsaPrivateKeyArray.length);
			Logger.log(Level.FINEST, "rsaPrivateKey.getFormat() is: "
					+ rsaKeyPair.getPrivate().getFormat());
			Logger.log(Level.FINEST, "rsaPrivateKey.getEncoded().length is: "
					+ rsaKeyPair.getPrivate().getEncoded().length);
			Logger.log(Level.FINEST, "rsaPublicKeyArray length is: "
					+ rsaPublicKeyArray.length);
			Logger.log(Level.FINEST, "rsaPublicKey.getFormat() is: "
					+ rsaKeyPair.getPublic().getFormat());

			// Pass the info back
			privateKey = new HexCodec(rsaPrivateKeyArray).toString();

			publicKey = new HexCodec(rsaPublicKeyArray).toString();

			// The identifier is a timestamp of when generation finished, not when the task was
			// created.
			identifier = (new TimeStamp()).toString();
			// Fields are all set before status becomes 3, so a listener reading them in
			// taskComplete sees the complete result.
			status = 3; // completed
			taskListener.taskComplete(this);

		} catch (Exception ex) {
			Logger.log(Level.FINER, ex.getMessage(), ex);
			status = 4; // failed
			taskListener.taskComplete(this);
		}
	}

}
