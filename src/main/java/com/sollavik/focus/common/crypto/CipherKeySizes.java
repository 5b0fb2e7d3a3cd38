package com.sollavik.focus.common.crypto;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;

/**
 * The job encryption algorithms and the JCE names behind them. Algorithm 1 is the legacy
 * Triple-DES one; the configured algorithm is AES, whose ids 2 and 4 to 14 pair an RSA key length
 * (for the wrapped job key) with an AES key length (for the job data).
 */
public class CipherKeySizes {
	/** Algorithm id to {RSA key bits, AES key bits}, for the configured (AES) algorithms. */
	public static final Map<Integer, int[]> ciphers;

	static {
		// Insertion order is kept, so getAlgorithmId searches ids in ascending order. There is no
		// id 3, and Triple-DES (1) is not in the table.
		Map<Integer, int[]> map = new LinkedHashMap<Integer, int[]>();
		map.put(2, new int[] { 1024, 128 });
		map.put(4, new int[] { 1024, 192 });
		map.put(5, new int[] { 1024, 256 });
		map.put(6, new int[] { 2048, 128 });
		map.put(7, new int[] { 2048, 192 });
		map.put(8, new int[] { 2048, 256 });
		map.put(9, new int[] { 3072, 128 });
		map.put(10, new int[] { 3072, 192 });
		map.put(11, new int[] { 3072, 256 });
		map.put(12, new int[] { 4096, 128 });
		map.put(13, new int[] { 4096, 192 });
		map.put(14, new int[] { 4096, 256 });
		// Callers cannot change the table, so ids are added only here.
		ciphers = Collections.unmodifiableMap(map);
	}

	private static final int TRIPLE_DES_ID = 1;
	private static final int DEFAULT_ID = 2;

	/** A class of the other provider library; looking it up shows whether that library is present. */
	private static final String OTHER_LIBRARY_CLASS = "com.baltimore.jcrypto.utils.Utils";

	private static CipherKeySizes instance;

	public final String DES3Algorithm = "DESede";
	public final String DES3Cipher = "DESede/CBC/PKCS5Padding";

	/** True when the platform's JCE can do the RSA and AES work of job encryption. */
	public boolean libraryFound = false;
	private boolean otherLibraryFound = false;
	private final SecureRandom random = new SecureRandom();

	private CipherKeySizes() {
		// The JCE is probed once here; recompute probes it again.
		detectLibrary();
	}

	public static synchronized CipherKeySizes getInstance() {
		if (instance == null) {
			instance = new CipherKeySizes();
		}
		return instance;
	}

	public static boolean isTripleDesAlgorithm(int algorithmId) {
		return algorithmId == TRIPLE_DES_ID;
	}

	public static boolean isDesAlgorithm(int algorithmId) {
		return isTripleDesAlgorithm(algorithmId);
	}

	/** @return true for an id of the configured (AES) algorithm */
	public static boolean isConfiguredAlgorithm(int algorithmId) {
		return ciphers.containsKey(algorithmId);
	}

	public static boolean isKnownAlgorithm(int algorithmId) {
		return isConfiguredAlgorithm(algorithmId);
	}

	/** @return true for no encryption (0) and for every algorithm this server can decrypt */
	public static boolean isSupported(int encryptionType) {
		// The supported ids are 0, 1, 2 and 4 to 14. Id 3 and anything above 14 are not supported.
		return (encryptionType == 0) || isTripleDesAlgorithm(encryptionType) || isConfiguredAlgorithm(encryptionType);
	}

	/** Attribute values of Triple-DES jobs are encoded with the ConfigBlockCodec. */
	public static boolean isBlockCodecType(int encryptionType) {
		return isTripleDesAlgorithm(encryptionType);
	}

	/** Attribute values of AES jobs are hex strings of the CryptoUtil cipher. */
	public static boolean isHexCipherType(int encryptionType) {
		return isConfiguredAlgorithm(encryptionType);
	}

	/** @return the RSA key length in bits; 1024 for Triple-DES and unknown ids */
	public static int getRsaKeyLength(int algorithmId) {
		int[] sizes = ciphers.get(algorithmId);
		// Id 1 (Triple-DES) also falls to 1024, which matches the name getAlgorithmName gives it.
		return (sizes == null) ? 1024 : sizes[0];
	}

	public static int getKeyLength(int algorithmId) {
		return getRsaKeyLength(algorithmId);
	}

	public static int getKeyBits(int algorithmId) {
		return getRsaKeyLength(algorithmId);
	}

	/** @return the AES key length in bits; 128 for unknown ids */
	public static int getAesKeyLength(int algorithmId) {
		int[] sizes = ciphers.get(algorithmId);
		return (sizes == null) ? 128 : sizes[1];
	}

	public static int getKeySize(int algorithmId) {
		return getAesKeyLength(algorithmId);
	}

	/** @return the display name of an algorithm, e.g. "RSA-2048 / AES-256" */
	public static String getAlgorithmName(int algorithmId) {
		if (isTripleDesAlgorithm(algorithmId)) {
			return "RSA-1024 / Triple-DES";
		}
		// Id 9 gives "RSA-3072 / AES-128". An unknown id such as 99 gives "RSA-1024 / AES-128",
		// the same name as id 2.
		return "RSA-" + getRsaKeyLength(algorithmId) + " / AES-" + getAesKeyLength(algorithmId);
	}

	/** @return the id whose display name this is; the default algorithm for any other name */
	public static int getAlgorithmId(String algorithmName) {
		// Only AES ids are searched, so "RSA-1024 / Triple-DES" also yields the default 2.
		for (Integer id : ciphers.keySet()) {
			if (getAlgorithmName(id).equals(algorithmName)) {
				return id;
			}
		}
		return DEFAULT_ID;
	}

	/**
	 * Checks the platform's JCE for the algorithms of job encryption, and looks for the other
	 * provider library.
	 */
	public void detectLibrary() {
		try {
			// Both ciphers must be available; any exception from either leaves libraryFound false.
			Cipher.getInstance(getCipherAlgorithm());
			Cipher.getInstance(EncryptionHelper.RSA_CIPHER);
			libraryFound = true;
		} catch (Exception e) {
			libraryFound = false;
		}
		try {
			Class.forName(OTHER_LIBRARY_CLASS);
			otherLibraryFound = true;
		} catch (Throwable t) {
			otherLibraryFound = false;
		}
	}

	public void recompute() {
		detectLibrary();
	}

	public boolean isBaltimoreAvailable() {
		return otherLibraryFound;
	}

	public boolean isUsingBaltimore() {
		return isBaltimoreAvailable();
	}

	/** The JCE takes its providers from the platform, so there is always one. */
	public boolean hasCryptoProvider() {
		return true;
	}

	/** The configured cipher runs in CBC mode and so takes an IV. */
	public boolean useIvParameterSpec() {
		return true;
	}

	public boolean supportsIv() {
		return useIvParameterSpec();
	}

	public String getKeyAlgorithm() {
		return "AES";
	}

	public String getCipherAlgorithm() {
		return "AES/CBC/PKCS5Padding";
	}

	public String getKeyPairAlgorithm() {
		return "RSA";
	}

	/** @return the JCE provider of RSA key pairs */
	public String getProvider() {
		return "SunRsaSign";
	}

	public String getDigestAlgorithm() {
		return "SHA-1";
	}

	/** @return the format of keys made by encodeKey */
	public String getKeyTag() {
		return "PKCS8";
	}

	/** @return a key's standard encoding: PKCS#8 for private keys, X.509 for public keys */
	public byte[] encodeKey(Key key) {
		return key.getEncoded();
	}

	/** @return a public key from its X.509 encoding */
	public PublicKey decodePublicKey(byte[] encoded) throws Exception {
		return KeyFactory.getInstance(getKeyPairAlgorithm()).generatePublic(new X509EncodedKeySpec(encoded));
	}

	public PublicKey parsePublicKey(byte[] encoded) throws Exception {
		return decodePublicKey(encoded);
	}

	/** @return the key that wraps job keys; on the JCE the public key serves as it is */
	public PublicKey getWrappingKey(PublicKey publicKey) {
		return publicKey;
	}

	public PublicKey encryptWithPublicKey(PublicKey publicKey) {
		return getWrappingKey(publicKey);
	}

	public SecureRandom getSecureRandom() {
		// This makes a new generator on each call, unlike getRandom, which returns the one shared
		// instance.
		return new SecureRandom();
	}

	public Random getRandom() {
		return random;
	}

	/** @return 20 bytes of seed from the platform's seed source */
	public byte[] generateSeed() throws NoSuchAlgorithmException, NoSuchProviderException {
		// This throws if the SUN provider offers no SHA1PRNG.
		return SecureRandom.getInstance("SHA1PRNG", "SUN").generateSeed(20);
	}

	/** Creates an object of the named class with the constructor that takes the given arguments. */
	public Object createInstance(String className, Object[] args) throws Exception {
		int count = (args == null) ? 0 : args.length;
		// Constructors are matched by argument count only, and the first match in getConstructors
		// order is used, an order Java does not define. Null args selects the no-argument
		// constructor.
		for (Constructor<?> c : Class.forName(className).getConstructors()) {
			if (c.getParameterTypes().length == count) {
				return c.newInstance(args);
			}
		}
		throw new NoSuchMethodException(className + ".<init>");
	}

	/** Calls the named public method of an object that takes the given arguments. */
	public Object invokeMethod(Object target, String methodName, Object[] args) throws Exception {
		return findMethod(target.getClass(), methodName, args).invoke(target, args);
	}

	/** Calls the named public static method of the named class. */
	public Object invokeStaticMethod(String className, String methodName, Object[] args) throws Exception {
		// A null target works only for a static method; an instance method throws
		// NullPointerException.
		return findMethod(Class.forName(className), methodName, args).invoke(null, args);
	}

	private static Method findMethod(Class<?> cls, String methodName, Object[] args) throws NoSuchMethodException {
		int count = (args == null) ? 0 : args.length;
		// The rule is the same as for createInstance: the first public method with that name and
		// argument count is used, inherited ones included.
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(methodName) && (m.getParameterTypes().length == count)) {
				return m;
			}
		}
		throw new NoSuchMethodException(cls.getName() + "." + methodName);
	}
}
