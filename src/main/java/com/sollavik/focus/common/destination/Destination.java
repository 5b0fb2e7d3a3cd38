package com.sollavik.focus.common.destination;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobAttributeCodes;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.crypto.CipherKeySizes;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.DelimitedTokenizer;
import com.sollavik.focus.common.util.LocalizedStrings;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * This is an instance of a printer / print destination. 
 */

@SuppressWarnings("serial")
public class Destination extends AbstractDestination implements Cloneable, Comparable, Serializable {

	/** @see java.io.Serializable Object Serialization */
	public static final long serialVersionUID = 1L;
	
	/** Printer Name User visible human readable printer name / description. Maps to &lt;printAlias&gt;. */
	public String sollavikName = "";	
	
	/** Printer Number. Twelve digit number which uniquely identifies this device on the SollaVik network, without dashes. Maps to &lt;printNumber&gt;. */
	public String sollavikNumber = "";	
	
	/** Device: Physical device uri in the form &lt;scheme&gt;://&lt;address&gt;:&lt;port&gt; Maps to &lt;device&gt;. */
	public String device = "";
	
	
	/** Encryption Policy: Never/Optionally/Always.  Maps to &lt;encryptionPolicy&gt;. */
	public String encryptionPolicy = "";

	/** Encryption Supported: This entry describes the options available for a particular device. Maps to &lt;encryptionSupported&gt;. 
	 * When &lt;encryptionPolicy&gt; is either &quot;Always&quot; or &quot;Optionally&quot;, this field holds a semicolon-separated list of supported cipher IDs. 
	 */
	public String encryptionSupported = "";	
	/**
	 * Printer privacy level. Maps to &lt;privacyPrintingScheme&gt;.
	 */
	public PRIVACY_LEVEL privacyPrintingScheme = PRIVACY_LEVEL.OPTIONAL;  
	
	/**
	 * Printer anonymity level. Maps to the integer value in &lt;anonymityLevel&gt;.
	 */
	public ANONYMITY_LEVEL anonymityLevel = ANONYMITY_LEVEL.NONE;
	
	/**
	 * Vendor seed bytes loaded from the configuration.
	 */
	private byte[] crsVendorSeed = null;
	
	/**
	 * RSA public key of the device.
	 */
	private byte[] rsaPublicKey = null;
	
	/**
	 * If true, reprints are enabled. Maps to &lt;enableReprints&gt;.
	 */
	public boolean enableReprints = false;
	
	/** 
	 * Maximum number of reprints to allow for any eligible job. Maps to &lt;maxReprints&gt;.
	 */
	public int maxReprints = 5;
	
	/** Interval used when reprints are enabled. Maps to &lt;reprintsInterval&gt;.
	 */
	public int reprintInterval = 20;
	
	/** If true, the printer has the ability to generate a full colour print job. Maps to &lt;colour&gt;. */
	public boolean isColour = false;
	
	/** List of media sizes supported by the device. Maps to &lt;mediaSizes&gt;. */
	public String mediaSizes = defaultMediaSizes();
	
	/** Manages duplexing. Maps to &lt;duplexing&gt;. */
	public DUPLEXING_TYPE duplexing = DUPLEXING_TYPE.NOT_MANAGED;
	
	/** Authentication type to use for HTTP-based printers.  Maps to &lt;ippServerAuthenticationType&gt;. */
	public HTTP_AUTHENTICATION_TYPE ippServerAuthenticationType = HTTP_AUTHENTICATION_TYPE.NONE;
	
	/** List of document formats natively supported by printer. Maps to &lt;nativelySupportedFormats&gt;. 
	 * @see DocumentInfo */
	public Set<Short> nativelySupportedFormats;

	/** If true, support for format discovery is enabled. Maps to &lt;enableFormatDiscovery&gt;. */
	public boolean enableFormatDiscovery = true;
	
	/**
	 * Set by callers through setBeingRemoved. It is not copied by the copy constructor and takes
	 * no part in equals, toXml or hashCode.
	 */
	private boolean isBeingRemoved = false;
		
	private static List<String> schemePrefixes = new ArrayList<String>();
	static {
		schemePrefixes.add("http://");
		schemePrefixes.add("https://");
		schemePrefixes.add("ipp://");
		schemePrefixes.add("ipps://");
		schemePrefixes.add("raw://");
		schemePrefixes.add("tcp://");
		schemePrefixes.add("lpr://");
		schemePrefixes.add("local://");
		schemePrefixes.add("share://");
		schemePrefixes.add("file://");
		schemePrefixes.add("zc://");
		schemePrefixes.add("direct://");
		schemePrefixes.add("docapi://");
		schemePrefixes.add("docapis://");
		schemePrefixes.add("lrsq://");
	}
	
	public Destination() {}
	
	/**
	 * Copies field by field. The byte arrays and mediaSizes are shared with the source by
	 * reference, while the formats set's contents are copied into this instance's own set.
	 */
	public Destination(Destination copy) {
		this.sollavikName = copy.sollavikName;
		this.sollavikNumber = copy.sollavikNumber;
		this.device = copy.device;
		this.encryptionPolicy = copy.encryptionPolicy;
		this.encryptionSupported = copy.encryptionSupported;
		this.privacyPrintingScheme = copy.privacyPrintingScheme;
		this.anonymityLevel = copy.anonymityLevel;
		this.crsVendorSeed = copy.crsVendorSeed;
		this.rsaPublicKey = copy.rsaPublicKey;
		if (copy.nativelySupportedFormats != null) {
			// Reuse the existing set rather than replacing it.
			nativelySupportedFormats.clear();
			nativelySupportedFormats.addAll(copy.nativelySupportedFormats);
		}
		this.enableFormatDiscovery = copy.enableFormatDiscovery;
		this.enableReprints = copy.enableReprints;
		this.reprintInterval = copy.reprintInterval;
		this.maxReprints = copy.maxReprints;
		this.isColour = copy.isColour;
		this.mediaSizes = copy.mediaSizes;
		this.duplexing = copy.duplexing;
		this.ippServerAuthenticationType = copy.ippServerAuthenticationType;
	}
	
	/**
	 * Every set built by this method starts out holding DocumentInfo.DEFAULT_FORMAT.
	 * setNativelySupportedFormats clears the set first, so a later load replaces that default.
	 */
	@Override
	protected void initSettings() {
		if (nativelySupportedFormats == null) {
			nativelySupportedFormats = new HashSet<Short>();
		}
		
		nativelySupportedFormats.add(DocumentInfo.DEFAULT_FORMAT);
	}
		
	@Override
	protected void initClassName() {
		className = Destination.class.getSimpleName();
	}
	
	/**
	 * Loads printer details for the given index from the configuration. Returns false if a required key is missing.
	 */
	public boolean loadFromConfig(int index) {
		// Any required key missing from the store aborts the whole load and returns false. Fields
		// assigned before the failing key keep their new values.
		try {
			ConfigSettings settings = ConfigManager.getStore();
						
			sollavikName = settings.getStringAt(ConfigSettings.printerURL, index);			
			// Remove a leading forward slash.
			if (sollavikName.length() > 0 && sollavikName.charAt(0) == '/') {
				sollavikName = sollavikName.substring(1);
			}
			
			try {
				// This is the only key allowed to be missing. sollavikNumber then keeps its
				// previous value, which is "" on a new instance.
				sollavikNumber = settings.getStringAt(ConfigSettings.printerNumber, index);
			} catch (ConfigKeyException e) {
				// The printer number is optional.
			}
			
			device = settings.getStringAt(ConfigSettings.printerName, index);
			privacyPrintingScheme = PRIVACY_LEVEL.fromLabelIgnoreCase(settings.getStringAt(ConfigSettings.printerPrivacy, index));
			// An unknown anonymity integer falls back to NONE through fromLevel.
			anonymityLevel = ANONYMITY_LEVEL.fromLevel(settings.getIntOrDefault(ConfigSettings.printerAnonymityLevel, index));
			
			// Converts the string with the platform default charset.
			setCrsVendorSeed(settings.getStringAt(ConfigSettings.printerCRSVendorSeed, index).getBytes());
			
			enableReprints = settings.getBooleanFlag(ConfigSettings.printerEnableReprints, index);
			maxReprints = settings.getIntOrDefault(ConfigSettings.printerMaxReprints, index);
			reprintInterval = settings.getIntOrDefault(ConfigSettings.printerReprintInterval, index);
			
			isColour = settings.getBooleanFlag(ConfigSettings.printerColour, index);		
			mediaSizes = settings.getStringAt(ConfigSettings.printerMediaSizes, index);			
			// An unrecognised duplexing label maps to NOT_MANAGED. The match ignores case.
			duplexing = DUPLEXING_TYPE.fromLabel(settings.getStringAt(ConfigSettings.printerDuplexing, index));
			
			// This lookup is case-sensitive, unlike duplexing. For example, "basic" maps to NONE.
			ippServerAuthenticationType = HTTP_AUTHENTICATION_TYPE.fromLabel(settings.getStringAt(ConfigSettings.printerAuthenticationType, index));
			
			setNativelySupportedFormats(settings.getStringAt(ConfigSettings.printerFormatsSupported, index));
			enableFormatDiscovery = settings.getBooleanFlag(ConfigSettings.printerEnableFormatDiscovery, index);
			
			// Must run last: it overwrites encryptionPolicy and encryptionSupported from the
			// server-wide settings, not from per-printer keys.
			initCapabilities();
			
			return true;
		} catch (ConfigKeyException e) {
			return false;
		}
	}
	
	/**
	 * Calculates and sets Capabilities and the default settings which can be determined from those Capabilities.
	 */
	@Override
	public void initCapabilities() {
		// The policy comes from one global setting, so every destination ends up with the same
		// encryption fields.
		applyEncryptionSettings(this);
	}
	
	/**
	 * @param dest The destination whose encryption settings are applied.
	 */
	public static void applyEncryptionSettings(Destination dest) {
		// Encryption policy from configuration; the current value is kept if it cannot be read.
		try {
			// Any failure leaves dest.encryptionPolicy unchanged, and setEncryptionPolicy then
			// works from that value.
			dest.encryptionPolicy = ConfigManager.getStore().getString(ConfigSettings.encryptionPolicy);
		} catch (Throwable e) {
		}
		
		// For example, algId 5 gives "0" for Never, "5" for Always and "0;5" for anything else.
		int algId = ServerSettings.getEncryptionAlgorithmID();
		setEncryptionPolicy(dest, dest.encryptionPolicy, algId);
	}
	
	/**
	 * The comparisons ignore case. Any value other than Never or Always, including "", is treated
	 * as optional and lists cipher 0 followed by algId.
	 */
	public static void setEncryptionPolicy(Destination dest, String encryptionPolicy, int algId) {
		dest.encryptionPolicy = encryptionPolicy;
		if (dest.encryptionPolicy.equalsIgnoreCase("Never")) {
			dest.encryptionSupported = Integer.toString(0);
		} else if (dest.encryptionPolicy.equalsIgnoreCase("Always")){
			dest.encryptionSupported = Integer.toString(algId);
		} else {
			dest.encryptionSupported = Integer.toString(0) + ";" + Integer.toString(algId);
		}
	}
	
	/**
	 * Locks on the set itself so readers sharing the instance never see it half-filled. Clear and
	 * refill keep the set's identity, so references held elsewhere stay current.
	 */
	public void setNativelySupportedFormats(String formats) {
		synchronized (nativelySupportedFormats) {
			nativelySupportedFormats.clear();
			nativelySupportedFormats.addAll(parseFormats(formats));
		}
	}
	
	/**
	 * @param formatsProperty semicolon-separated list of document format codes, or &quot;&lt;all formats&gt;&quot;.
	 * Unknown or non-numeric codes are skipped.
	 */
	public static Set<Short> parseFormats(String formatsProperty) {
		Set<Short> formats = new HashSet<Short>();
		// The literal "<all formats>" selects every key of FORMAT_MIME_TYPES. For example,
		// "1;abc;9999" keeps only 1, and keeps it only if 1 is in KNOWN_FORMATS.
		if (formatsProperty.equals("<all formats>")) {
			formats.addAll(JobAttributeCodes.FORMAT_MIME_TYPES.keySet());
		} else {
			DelimitedTokenizer tok = new DelimitedTokenizer(";", formatsProperty);
			String singleFormat = null;
			while ((singleFormat = tok.nextToken()) != null) {
				try {
					Short code = Short.parseShort(singleFormat);
					if (JobAttributeCodes.KNOWN_FORMATS.contains(code)) {
						formats.add(code);
					}
				} catch (NumberFormatException e) { }
			}
		}
		
		return formats;
	}
	
	public String getFormatsString() {
		// File and DocAPI devices always report "<all formats>", whatever the set holds.
		// parseFormats turns that string back into the full key set.
		if (isFileOrDocApiDevice()) {
			return "<all formats>";
		}
		
		return formatsToString(nativelySupportedFormats);
	}
	
	/**
	 * @param formats Document formats to convert to a semicolon-separated string.
	 * @return formats The semicolon-separated formats string.
	 */
	public static String formatsToString(Collection<Short> formats) {
		// Every code is followed by a separator, so {3,1} becomes "1;3;" and an empty collection
		// gives "".
		StringBuilder formatsString = new StringBuilder();
		
		// Sort the format codes so the resulting string is stable.
		List<Short> sortedList = new ArrayList<Short>(formats);
		Collections.sort(sortedList);
		for (Iterator<Short> it = sortedList.iterator(); it.hasNext();) {
			short next = it.next();
			formatsString.append(next);
			formatsString.append(";");
		}
		
		return formatsString.toString();
	}
	
	public boolean isFileOrDocApiDevice() {
		return isFileOrDocApiUri(device);
	}
	
	/**
	 * @param device The device URI to test.
	 * @return True if the specified device URI is a FILE: or DocAPI: device. False otherwise.
	 */
	public static boolean isFileOrDocApiUri(String device) {		
		return isFileUri(device) || isDocApiUri(device);
	}
	
	public static boolean isKnownProtocol(String protocol) {
		return protocol.equals("tcp://") ||
				protocol.equals("raw://") ||
				protocol.equals("lpr://") ||
				protocol.equals("ftp://") ||
				protocol.equals("http://") ||
				protocol.equals("https://") || 
				protocol.equals("ipp://") || 
				protocol.equals("docapi://") || 
				protocol.equals("docapis://") ||
				protocol.equals("lrsq://");
	}
	
	public static Destination fromPrinterURI(String printerURI) { return createDestination(printerURI); }
	
	public static Destination createDestination(String name) {
		Map<String, String> bindingProperties = null;
		
		if (bindingProperties == null) {
			Destination newDest = new Destination();
			newDest.sollavikName = name;
			// A valid printer number given as the name is also stored as the number.
			if (isPrinterNumber(name)) {
				newDest.sollavikNumber = name;
			}
			
			// Defaults to the optional policy, with cipher IDs filtered by the server key-size
			// switches rather than by the single algId that initCapabilities uses.
			newDest.encryptionPolicy = "Optionally";
			newDest.encryptionSupported = buildEncryptionSupported();
			
			newDest.privacyPrintingScheme = PRIVACY_LEVEL.OPTIONAL;
			newDest.anonymityLevel = ServerSettings.getEnablePrinterAnonymityControl() ? ANONYMITY_LEVEL.OPTIONAL : ANONYMITY_LEVEL.NONE;
			
			newDest.enableReprints = false;
			
			newDest.isColour = false;
			newDest.mediaSizes = defaultMediaSizes();
			newDest.duplexing = DUPLEXING_TYPE.NOT_MANAGED;
			newDest.ippServerAuthenticationType = HTTP_AUTHENTICATION_TYPE.NONE;
			
			newDest.setNativelySupportedFormats(JobAttributeCodes.OCTET_STREAM_PARAM);
			newDest.enableFormatDiscovery = false;
			
			return newDest;
		} else {
			return BoundDestinationParser.parseBoundDestination(bindingProperties);
		}
	}
	
	/**
	 * @return the semicolon delimited list of cipher IDs allowed by the server settings. 
	 */
	private static String buildEncryptionSupported() {
		StringBuilder supported = new StringBuilder();
		Set<Integer> cipherIds = CipherKeySizes.ciphers.keySet();
		Iterator<Integer> iterator = cipherIds.iterator();

		while (iterator.hasNext()) {
			Integer cipherId = iterator.next();
			// A cipher qualifies only when both its RSA and AES lengths are allowed. 1024-bit RSA
			// and 128-bit AES are always allowed, and other lengths need their server flag.
			int rsaBitLength = CipherKeySizes.getRsaKeyLength(cipherId);
			int aesBitLength = CipherKeySizes.getAesKeyLength(cipherId);
			
			boolean supportedRSA = 
					(rsaBitLength == 1024) ||
					((rsaBitLength == 2048) && ServerSettings.getEnable2048BitRSAKeys()) ||
					((rsaBitLength == 3072) && ServerSettings.getEnable3072BitRSAKeys()) ||
					((rsaBitLength == 4096) && ServerSettings.getEnable4096BitRSAKeys());
			
			boolean supportedAES = 
					(aesBitLength == 128) || 
					((aesBitLength == 192) && ServerSettings.getEnable192BitAESKeys()) || 
					((aesBitLength == 256) && ServerSettings.getEnable256BitAESKeys());
			
			if (supportedRSA && supportedAES) {
				supported.append(cipherId.toString() + ";");
			}
		}
		
		String supportedString = supported.toString();
		// Drops the trailing separator, so ciphers 1 and 3 give "1;3". If no cipher qualifies, the
		// result is "".
		if (supportedString.endsWith(";")) {
			supportedString = supportedString.substring(0, supportedString.length() - 1);
		}
		
		return supportedString;
	}
	
	/**
	 * @return A semicolon-delimited list of default media sizes. 
	 */
	public static String defaultMediaSizes() {
		// North American letter is the default.
		return "[na_letter_8.5x11in];";
	}
	
	public Set<Short> getNativelySupportedFormats() {
		return nativelySupportedFormats;
	}
	
	/**
	 * Get the formats this printer supports.
	 * @return the natively supported formats.
	 */
	public Set<Short> getSupportedFormatSet() { return nativelySupportedFormats; }
	
	public boolean isLprDevice() { return isLprUri(device); }
	
	public static boolean isLprUri(String device) { return device.toLowerCase().startsWith("lpr://"); }
	
	public boolean isRawOrTcpDevice() { return isRawOrTcpUri(device); }
	
	public static boolean isRawOrTcpUri(String device) { return (device.toLowerCase().startsWith("raw://") || device.toLowerCase().startsWith("tcp://")); }
	
	public static boolean isLocalUri(String device) { return (device.toLowerCase().startsWith("local://") || isLocalPortUri(device)); }
	
	/**
	 * @return Returns true if the device is a numbered local port.
	 */
	public boolean isLocalPortDevice() { return isLocalPortUri(device); }
	
	/**
	 * @return Returns true for "lpt#", "com#" on Windows and for /dev/lp#, /dev/usb/lp#, /dev/ttyS# elsewhere.
	 */
	public static boolean isLocalPortUri(String device)
	{
		if (AppEnvironment.isWindows()) {
			return hasNumericSuffix("lpt", device) || hasNumericSuffix("com", device);
		}
		
		return (hasNumericSuffix("/dev/usb/lp", device) || hasNumericSuffix("/dev/lp", device) || hasNumericSuffix("/dev/ttyS", device));
	}
	
	/**
	 * @return Returns true if the device is the given prefix followed by a non-negative number.
	 */
	public boolean isPortDevice(String portPrefix) { return hasNumericSuffix(portPrefix, device); }
	
	/**
	 * Prefix matching is case-sensitive, and the rest must parse as an int of at least 0. For
	 * example, "lpt1" and "com10" match, while "lpt", "lpt-1" and "lpt1a" do not.
	 */
	private static boolean hasNumericSuffix(String lctoken, String s)
	{
		if (s.startsWith(lctoken)) {
			String nindex = s.substring(lctoken.length());
			try {
				int index = Integer.parseInt(nindex);
				if (index >= 0) {
					return true;
				}
			} catch (NumberFormatException nfe) {}
		}
		
		return false;
	}
	
	public boolean isSharedDevice() { return isShareUri(device); }
	
	public static boolean isShareUri(String device) { return (device.toLowerCase().startsWith("share://") || isUncPath(device)); }
	
	public boolean isDocApiDevice() { return isDocApiUri(device); }
	
	public static boolean isDocApiUri(String device) {
		if (device == null) {
			return false;
		}
		
		return (device.toLowerCase().startsWith("docapi://") || device.toLowerCase().startsWith("docapis://"));
	}
	
	public boolean isLrsqDevice() { return isLrsqUri(device); }
	
	public static boolean isLrsqUri(String device) {
		if (device == null) {
			return false;
		}
		
		return device.toLowerCase().startsWith("lrsq://");
	}
	
	public boolean isUncDevice() { return isUncPath(device); }
	
	/**
	 * Attempt to determine whether provided String is a UNC path. 
	 * 
	 * @param potentialSharePath	String to check.
	 * @return	True if the String represents a UNC path. False otherwise. 
	 */
	public static boolean isUncPath(String potentialSharePath) { 
		// Example: \\hostname\printername
		//       ^
		//       Indexed "3"
		boolean isSharePath = false;
		// Requires at least 5 characters starting with two backslashes. The search for the next
		// backslash begins at index 3, so the host part is at least one character long.
		if (potentialSharePath != null && potentialSharePath.length() >= 5) {
			if (potentialSharePath.startsWith("\\\\")) {		// UNC path, meaning paths start with \\.
				String temp = null;
				int firstSlash = -1;
				temp = potentialSharePath.substring(3); 				// Make sure there is a hostname. 
				firstSlash = temp.indexOf("\\");
				if (firstSlash <= -1) {
					// The string does not follow the format \\hostname\printername.
					isSharePath = false;
				} else {
					isSharePath = true;
				}
			} else {
				isSharePath = false;
			}
			
		}
		
		return isSharePath;
	}
	
	public boolean isIpDevice() { return isIpAddress(device); }
	
	/**
	 * True for the devices DestinationFactory makes an IPPPrinter of.
	 */
	public static boolean isIppDevice(String device) { return isIpAddress(device); }
	
	/**
	 * Determine if the String represents an IP printer: an ipp/http URI, or a four-part dotted address with an optional port.
	 * 
	 * @param device		String representing device name. 
	 * @return true if the String represents an IP printer. False otherwise. 
	 */
	public static boolean isIpAddress(String device) {
		boolean isIp = false;
		// The check order matters: ipp and http URIs count as IP even when the host is a name. The
		// other known schemes never count, whatever address they contain.
		if (isIppOrHttpUri(device)) {
			isIp = true;
		} else if (isRawOrTcpUri(device) || isLocalUri(device) || isShareUri(device) || isLprUri(device) || isDocApiUri(device) || isLrsqUri(device)) {
			isIp = false;
		} else {
			String ip = stripScheme(device);	// If the same String as device, does not have a scheme. 
			// Only strings with exactly four dot-separated tokens are tested. Each must parse as
			// an int, and the int's range is not checked.
			StringTokenizer st = new StringTokenizer(ip, ".");
					
			// Must have four tokens in an IP address.
			if (st.countTokens() != 4) {
				isIp = false;
			} else {
				// ...the last of which may have a port concatenated to the IP address. 
				String portString = null;
				String lastOctet = null;
				int portIndex = 0;
				for (int i = 0; st.hasMoreTokens(); i++) {
					try {
						if (i == 3) {
							// All that need to be checked on the last octet are for port and valid IP value.
							lastOctet = st.nextToken();
							portIndex = lastOctet.indexOf('/'); 
							if (portIndex != -1) {
								lastOctet = lastOctet.substring(0, portIndex);
							}
							portIndex = lastOctet.indexOf(':');
							if (portIndex != -1) {
								portString = lastOctet.substring(portIndex + 1);
								@SuppressWarnings("unused")
								int portValue = Integer.parseInt(portString);
								lastOctet = lastOctet.substring(0, portIndex);
							}
							@SuppressWarnings("unused")
							int lastOctetValue = Integer.parseInt(lastOctet);
						} else {
							@SuppressWarnings("unused")
							int octetValue = Integer.parseInt(st.nextToken());
						}
					} catch (NumberFormatException e) {
						return false;
					}
				}
				
				isIp = true;
			}
		}
		
		return isIp;
	}
	
	public boolean isFileDevice() { return isFileUri(device); }
	
	public static boolean isFileUri(String device) { return device.toLowerCase().startsWith("file://"); } 
	
	/**
	 * A plain device is a non-empty device that matches none of the known schemes or address forms.
	 * @return Returns TRUE if the device is a plain device.
	 */
	public boolean isPlainDevice() { return isPlainUri(device); }
	
	/**
	 * True for the devices DestinationFactory makes a RenderingPrinter of.
	 */
	public static boolean isRenderingDevice(String device) { return isPlainUri(device); }
	
	/**
	 * @return Returns TRUE if the device uses the direct:// scheme.
	 */
	public boolean isDirectDevice() { return isDirectUri(device); }
	
	public static boolean isDirectUri(String device) { return device.toLowerCase().startsWith("direct://"); }
	
	public static boolean isPlainUri(String device) {
		return ((device != null) && (device.length() != 0) && 
				!isIpAddress(device) &&
				!isRawOrTcpUri(device) &&
				!isLprUri(device) &&
				!isFileUri(device) &&
				!isShareUri(device) &&
				!isZeroconfUri(device) &&
				!isDocApiUri(device) &&
				!isLrsqUri(device));
	}
	
	public boolean isZeroconfDevice() { return isZeroconfUri(device); }
	
	/**
	 * Unlike the other scheme tests, this one is case-sensitive and throws on null.
	 */
	public static boolean isZeroconfUri(String device) { return device.startsWith("zc://"); }	
	
	public boolean isFormatSupported(short formatCode) {
		Set<Short> supportedFormats = this.getNativelySupportedFormats();
		// A file device accepts any format. Otherwise this is the same set lookup as
		// isNativelySupported.
		if (supportedFormats != null && supportedFormats.contains(new Short(formatCode))) return true;
		if (isFileDevice()) return true;	// everything can go into a file
		return isNativelySupported(formatCode);
	}
	
	public boolean isNativelySupported(short formatCode) {
		Set<Short> formats = this.getSupportedFormatSet();
		if (formats == null) {
			return false;
		}
		
		return formats.contains(new Short(formatCode));
	}
	
	/**
	 * Simple test to see if something is a valid network device URI.
	 * @param uri The URI to validate
	 * @return True if this is a valid network device URI. Otherwise, false.
	 */
	public static boolean isNetworkUri(String uri) {
		// A plain URI counts as a network URI, so almost any non-empty string passes.
		if (uri == null) {
			return false;
		}
		
		return isZeroconfUri(uri) || isIpAddress(uri) || isPlainUri(uri);
	}
	
	/**
	 * Strips the scheme part off the Destination device.
	 * @return The device without the scheme part, or the current device if there is no scheme.
	 */
	public String getDeviceAddress() { return stripScheme(device); }
	
	/**
	 * Strips the scheme part off the passed in String if it is present. 
	 * @return String minus the scheme part if it is present, or, if there is no scheme, the same String. 
	 */
	public static String stripScheme(String s) {
		if (s == null) {
			return s;
		}
		
		String lSrc = s.toLowerCase();
		for (Iterator<String> itr = schemePrefixes.iterator(); itr.hasNext(); ) {
			String schemePrefix = itr.next();
			// The match ignores case, but the address is returned in its original case.
			if (lSrc.startsWith(schemePrefix)) {
				return s.substring(schemePrefix.length());
			}
		}
		
		return s;
	}
	
	/**
	 * @return the scheme  part of the Destination device.
	 */
	public String getScheme() { return extractScheme(device); }
	
	public static String extractScheme(String s) {
		if (s == null) {
			return "";
		}
		
		String lSrc = s.toLowerCase();
		for (Iterator<String> itr = schemePrefixes.iterator(); itr.hasNext(); ) {
			String schemePrefix = itr.next();
			if (lSrc.startsWith(schemePrefix)) {
				return schemePrefix;
			}
		}
		
		return "";
	}
	
	private static boolean isIppOrHttpUri(String device) { 
		return (device.toLowerCase().startsWith("ipp://") || device.toLowerCase().startsWith("ipps://") ||
				device.toLowerCase().startsWith("http://") || device.toLowerCase().startsWith("https://"));
	}
	
	/**
	 * @return A normalized copy of the media size list. 
	 */
	public List<String> getMediaSizeList() {
		return parseMediaSizes(mediaSizes);
	}
	
	public static List<String> parseMediaSizes(String mediaSizes) {
		List<String> sizes = new ArrayList<String>();
		DelimitedTokenizer tok = new DelimitedTokenizer(";", mediaSizes);
		String singleSize = null;
		while ((singleSize = tok.nextToken()) != null) {
			// Brackets mark a primary size and are removed here. For example, "[a4];letter;" gives
			// ["a4", "letter"].
			if (singleSize.startsWith("[") && singleSize.endsWith("]")) {
				sizes.add(singleSize.substring(1, singleSize.length() - 1));
			} else {
				// Sizes without brackets are added as they are.
				sizes.add(singleSize);				
			}
		}
		
		return sizes;
	}

	public String getPrimaryMediaSize() {
		return parsePrimaryMediaSize(mediaSizes);
	}

	/**
	 * The first bracketed entry wins, even when it is not first in the list. For example,
	 * "letter;[a4];" gives "a4", "letter;legal;" gives "letter", and an empty string gives null.
	 */
	public static String parsePrimaryMediaSize(String mediaSizes) {
		String primarySize = null;
		String backupSize = null;
		DelimitedTokenizer tok = new DelimitedTokenizer(";", mediaSizes);
		String singleSize = null;
		while ((singleSize = tok.nextToken()) != null) {
			if (singleSize.startsWith("[") && singleSize.endsWith("]")) {
				primarySize = singleSize.substring(1, singleSize.length() - 1);
				break;
			} else {
				// If no primary (bracketed) media size exists,
				// the first non-primary (non-bracketed) media size is returned.
				if (backupSize == null) {
					 backupSize = singleSize;
				}				
			}
		}
		
		if (primarySize != null) {
			// We found a primary size - use it.
			return primarySize;
		} else {
			// We found no primary sizes - use the first size found even though it may NOT be bracketed.
			return backupSize;
		}
	}
		
	public String toXml() {
		return toXml(false);
	}
	
	public String toXml(boolean includeNumber) {
		// The tag name comes from the runtime subclass, so subclasses produce their own element
		// unless mapped below.
		String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
		
		// IPPPrinter and DocAPIPrinter are written as Printer.
		if (className.equalsIgnoreCase("IPPPrinter") || className.equalsIgnoreCase("DocAPIPrinter")) {
			className = "Printer";
		}
		
		StringBuilder xml = new StringBuilder(1024);
		xml.append("<");
		xml.append(className);
		xml.append(">");
		xml.append("\r\n");
		
		// With includeNumber, a valid printer number replaces the name in printAlias. printNumber
		// is written either way.
		String printAlias = (includeNumber && hasPrinterNumber()) ? sollavikNumber : sollavikName;

		// The leading slash is written out here. loadFromConfig and matchesPrinter strip it back
		// off.
		xml.append("<printAlias>/");
		xml.append(TextUtil.escapeXml(printAlias));
		xml.append("</printAlias>");
		xml.append("\r\n");
		xml.append(TextUtil.xmlElement("printNumber", sollavikNumber));
		xml.append(TextUtil.xmlElement("device", device));
		xml.append(TextUtil.xmlElement("enabled", "true"));
		xml.append(TextUtil.xmlElement("encryptionPolicy", encryptionPolicy));
		// The comparison ignores case, matching setEncryptionPolicy.
		if (encryptionPolicy.equalsIgnoreCase("Never")) {
			// Do not export encryptionSupported when Encryption Policy indicates no encryption.
		} else {
			xml.append(TextUtil.xmlElement("encryptionSupported", encryptionSupported));
		}
		xml.append(TextUtil.xmlElement("privacyPrintingScheme", privacyPrintingScheme.toString()));
		xml.append(TextUtil.xmlElement("anonymityLevel", Integer.toString(anonymityLevel.getLevel())));
		xml.append(TextUtil.xmlElement("mediaSizes", mediaSizes));
		xml.append(TextUtil.xmlElement("colour", Boolean.toString(isColour)));
		xml.append(TextUtil.xmlElement("duplexing", duplexing.toString()));
		
		// Reprints Information
		xml.append("<reprints>");
		xml.append("\r\n");
		xml.append(TextUtil.xmlElement("enableReprints", Boolean.toString(enableReprints)));
		xml.append(TextUtil.xmlElement("reprintsInterval", Integer.toString(reprintInterval)));
		xml.append(TextUtil.xmlElement("maxReprints", Integer.toString(maxReprints)));
		xml.append("</reprints>");
		xml.append("\r\n");
		
		xml.append(TextUtil.xmlElement("ippServerAuthenticationType", ippServerAuthenticationType.toString()));
		xml.append(TextUtil.xmlElement("nativelySupportedFormats", getFormatsString()));
		xml.append(TextUtil.xmlElement("enableFormatDiscovery", Boolean.toString(enableFormatDiscovery)));
		
		xml.append("</");
		xml.append(className);
		xml.append(">");
		xml.append("\r\n");
		
		return xml.toString();
	}
	
	/**
	 * True if printer has a SollaVik Printer Number.
	 */
	public boolean hasPrinterNumber() { return isPrinterNumber(sollavikNumber); }
	
	public static boolean isPrinterNumber(String pn) {
		if (pn == null) {
			return false;
		}
		
		textHandler: {
			// May contain dashes when conveyed within a transport. Normalize to our standard format. 
			String rawString = normalizePrinterNumber(pn);

		    // A valid number has exactly 12 characters after dash removal, starts with '3' and is
		    // all digits. For example, "3123-4567-8901" is accepted and "212345678901" is not.
		    if (rawString.length() != 12) {
		    	// Printer number is not twelve digits in length. Return false.
		    	break textHandler; 
		    }
		    
		    if (rawString.startsWith("3")) {		    	
			    char[] pnChars = rawString.toCharArray();
			    for (char single : pnChars) {
			    	if (! Character.isDigit(single)) {
			    		break textHandler;
			    	}
			    }		    
			    
			    return true;
		    }
		}
			
		return false;
	}
	
	/**
	 * Either the printer number or, if there is none, the printer name is returned.
	 */
	public String getPrinterId() { return hasPrinterNumber() ? sollavikNumber : sollavikName; }
	
	/**
	 * Matches either printer name or number
	 */
	public boolean matchesPrinter(String pid) {
		// A leading slash on the query is ignored, and a dashed printer number is normalized
		// before the number comparison.
		if (pid == null || pid.length() == 0) {
			return false;
		}
		
		// If the printer name we are given has a leading slash lets remove it as it could be either /3... or /Name.
		String printerOrName = pid;
		if (printerOrName.charAt(0) == '/') {
			printerOrName = printerOrName.substring(1);
		}
		
		String printerOnly = sollavikName;
		if (sollavikName.length() > 0 && sollavikName.charAt(0) == '/') {
			printerOnly = sollavikName.substring(1);
		}
		
		boolean pnMatches = (sollavikNumber != null) && sollavikNumber.equals(normalizePrinterNumber(printerOrName));
		
		boolean nameMatches = (printerOnly != null) && printerOnly.equals(printerOrName);
		
		return pnMatches || nameMatches;
	}
	
	public boolean matchesPrinterId(String pid) { return matchesPrinter(pid); }
	
	public boolean matchesPrinterURI(String printerURI) { return matchesPrinter(printerURI); }
	
	/**
	 * The print alias, as &lt;printAlias&gt; carries it.
	 */
	public String getAlias() { return sollavikName; }
	
	public void setCrsVendorSeed(byte[] crsVendorSeed) {
		this.crsVendorSeed = crsVendorSeed;
	}

	/**
	 * @return the CRS vendor seed.
	 */
	public byte[] getCrsVendorSeed() { return crsVendorSeed; }
	
	/**
	 * @param key The RSA public key.
	 */
	public void setRsaPublicKey(byte[] key) { rsaPublicKey = key; }
	
	public byte[] getRsaPublicKey() { return rsaPublicKey; }
	
	public boolean isBeingRemoved() { return isBeingRemoved; }
	
	public void setBeingRemoved(boolean isBeingRemoved) { this.isBeingRemoved = isBeingRemoved; }
	
	public int compareByName(Destination d) {
		// A null name compares as equal to everything. A null d.sollavikName throws from
		// compareTo.
		if (this.sollavikName != null) {
			return this.sollavikName.compareTo(d.sollavikName);
		}
		
		return 0;
	}
	
	public void logFields(Level level) {
		Logger.log(level, className + ".sollavikName: " + sollavikName);
		Logger.log(level, className + ".sollavikNumber: " + sollavikNumber);
		Logger.log(level, className + ".device: " + device);
		Logger.log(level, className + ".privacyPrintingScheme: " + privacyPrintingScheme);
		Logger.log(level, className + ".anonymityLevel: " + anonymityLevel);
		Logger.log(level, className + ".enableReprints: " + enableReprints);
		Logger.log(level, className + ".maxReprints: " + maxReprints);
		Logger.log(level, className + ".reprintInterval: " + reprintInterval);
		
		Logger.log(level, className + ".isColour: " + isColour);
		Logger.log(level, className + ".mediaSizes: " + mediaSizes);
		Logger.log(level, className + ".duplexing: " + duplexing);
		Logger.log(level, className + ".ippServerAuthenticationType: " + ippServerAuthenticationType);
		Logger.log(level, className + ".nativelySupportedFormats: " + getFormatsString());
		Logger.log(level, className + ".enableFormatDiscovery: " + enableFormatDiscovery);
	}
	
	// We cannot guarantee order on nativelySupportedFormats comparisons...if it is HashSet<Short>, for example. 
	private boolean formatSetsEqual(Set<Short> set1, Set<Short> set2) {		
		try {
			// Equal means same membership, whatever the set implementation or order. A null set on
			// either side counts as unequal rather than throwing.
			if (! (set1.containsAll(set2) && set2.containsAll(set1))) {
				return false;
			}
		} catch (ClassCastException cce) {
			return false;
		} catch (NullPointerException cce) {
			return false;
		}
		
		return true;
	}
		
	@Override
	public boolean equals(Object obj) {
		// Every field that toXml writes is compared here, so equal destinations give equal
		// hashCode values. The name fields and other strings must be non-null, or this throws.
		if (obj == null) {
			return false;
		}
		
		Level debugLevel = Level.FINER;
		
		if (obj instanceof Destination) {
			Destination d2 = (Destination) obj;
			
			if (! this.sollavikName.equals(d2.sollavikName)) {
				Logger.log(debugLevel, "Destinations are not equal; sollavikName values not equal.");
				return false;
			}
			
			if (! this.sollavikNumber.equals(d2.sollavikNumber)) {
				Logger.log(debugLevel, "Destinations are not equal; sollavikNumber values are not equal.");
				return false;
			}
			
			if (! this.device.equals(d2.device)) {
				Logger.log(debugLevel, "Destinations are not equal; device values are not equal.");
				return false;
			}
			
			if (! this.encryptionPolicy.equals(d2.encryptionPolicy)) {
				Logger.log(debugLevel, "Destinations are not equal; encryptionPolicy values are not equal.");
				return false;
			}
			
			if (! this.encryptionSupported.equals(d2.encryptionSupported)) {
				Logger.log(debugLevel, "Destinations are not equal; encryptionSupported values are not equal.");
				return false;
			}
			
			if (! (this.privacyPrintingScheme == d2.privacyPrintingScheme)) {
				Logger.log(debugLevel, "Destinations are not equal; privacyPrintingScheme values are not equal.");
				return false;
			}
			
			if (! (this.anonymityLevel == d2.anonymityLevel)) {
				Logger.log(debugLevel, "Destinations are not equal; anonymityLevel values are not equal.");
				return false;
			}
			
			if (! (this.enableReprints == d2.enableReprints)) {
				Logger.log(debugLevel, "Destinations are not equal; enableReprints values are not equal.");
				return false;
			}
			
			if (this.maxReprints != d2.maxReprints) {
				Logger.log(debugLevel, "Destinations are not equal; maxReprints values are not equal.");
				return false;
			}
		
			if (this.reprintInterval != d2.reprintInterval) {
				Logger.log(debugLevel, "Destinations are not equal; reprintInterval values are not equal.");
				return false;
			}
			
			if (this.isColour != d2.isColour) {
				Logger.log(debugLevel, "Destinations are not equal; isColour values are not equal.");
				return false;
			}
			
			if (! this.mediaSizes.equals(d2.mediaSizes)) {
				Logger.log(debugLevel, "Destinations are not equal; mediaSizes values are not equal.");
				return false;
			}
			
			if (! (this.duplexing == d2.duplexing)) {
				Logger.log(debugLevel, "Destinations are not equal; duplexing values are not equal.");
				return false;
			}
			
			if (! (this.ippServerAuthenticationType.equals(d2.ippServerAuthenticationType))) {
				Logger.log(debugLevel, "Destinations are not equal; ippServerAuthenticationType values are not equal.");
				return false;
			}
			
			if (! formatSetsEqual(this.nativelySupportedFormats, d2.nativelySupportedFormats)) {
				Logger.log(debugLevel, "Destinations are not equal; documentFormatsSupported values are not equal.");
				return false;
			}
			
			if (! (this.enableFormatDiscovery == d2.enableFormatDiscovery)) {
				Logger.log(debugLevel, "Destinations are not equal; enableFormatDiscovery values are not equal.");
				return false;
			}
		} else {
			Logger.log(debugLevel, "Destinations are not equal; other destination is of type:" + obj.getClass().getName());
			return false;
		}
		
		return true;
	}
	
	// Note that this hash appropriately defines equality with respect to equals, 
	// though not normal Object equality, and so is less discriminant, since printers 
	// with the same settings but different names will appear the same under this hash. 
	@Override
	public int hashCode() {
		// Depends on toXml(false), which includes the name, so equal objects hash alike. Adding a
		// field to equals without adding it to toXml keeps this consistent but weakens the hash.
		return this.toXml().hashCode();
	}
	
	/**
	 * @param licenseNumber The printer number in string format, possibly with dashes.
	 * @return the printer number without dashes.
	 */
	public static String normalizePrinterNumber(String licenseNumber) {
		if (licenseNumber == null) {
			return null;
		}
		
		// May contain dashes when conveyed within a transport. Normalize to our standard format. 
		if (licenseNumber.length() <= 12 || !licenseNumber.startsWith("3")) {
			return licenseNumber;
		}
		
		String rawString = licenseNumber.replaceAll("-", "");
	    int pnLength = rawString.length();
	    if (pnLength == 12) {
		    
	    	// Make sure it is twelve digits in length. 
		    for (int j = 0; j < pnLength; j++) {
		    	if (! Character.isDigit(rawString.charAt(j))) {
		    		return licenseNumber;
		    	}
		    }
		    
		    return rawString;
	    }
	    
	    return licenseNumber;
	}
	
	public String getUuid() {
		// Gives a stable name-based (type 3) UUID. The same printer ID always gives the same UUID,
		// and the name is converted with the platform default charset.
		return nameUuid("SollaVik " + this.getPrinterId());
	}
	
	public static String nameUuid(String name) {
		UUID uuid = UUID.nameUUIDFromBytes(name.getBytes());
		return uuid.toString();
	}
	
	/* =================================================================
	 * clone method Implementation
	 * =================================================================
	 */
	public Destination copy() throws CloneNotSupportedException {
		// Delegates to the AbstractDestination implementation of cloneDestination; clone() and
		// cloneDestination() both route through here.
		return (Destination) super.cloneDestination();
	}
	
	@Override
	public AbstractDestination cloneDestination() throws CloneNotSupportedException {
		return copy();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}	
	
	@Override
	public int compareTo(Object o) {
		// Orders by printer name only. Throws ClassCastException for anything that is not a
		// Destination.
		return compareByName((Destination)o);
	}

	/**
	 * Each level integer is the value stored in configuration and written to the anonymityLevel
	 * element. Keep the integers unique, because lookups return the first match.
	 */
	public enum ANONYMITY_LEVEL {
		NONE("None", 0), 
		OPTIONAL("Optional", 1),
		ANONYMOUS("Anonymous", 2), 
		MINIMAL("Minimal", 3), 
		ANONYMOUS_MINIMAL("Anonymous+Minimal", 4);
	
		private String label;
		private int level;
	
		ANONYMITY_LEVEL(String label, int level) {
			this.label = label;
			this.level = level;
		}
	
		@Override
		public String toString() {
			return this.label;
		}
	
		public String getLocalizedName() {
			return LocalizedStrings.getString("AnonymityLevel_" + this.label, "Common", AppEnvironment.getLocale());
		}
	
		public int getLevel() {
			return this.level;
		}
		
		public String getName() { return toString(); }
	
		public static boolean isValidLevel(int levelValue) {
			ANONYMITY_LEVEL[] levels = values();
		
			for (int i = 0; i < levels.length; i++) {
				if (levels[i].level == levelValue) {
					return true;
				}
			}
		
			return false;
		}
	
		/**
		 * Any integer not in the table, such as a missing config value, maps to NONE rather than
		 * throwing.
		 */
		public static ANONYMITY_LEVEL fromLevel(int levelValue) {
			ANONYMITY_LEVEL[] levels = values();
		
			for (int i = 0; i < levels.length; i++) {
				if (levels[i].level == levelValue) {
					return levels[i];
				}
			}
		
			return ANONYMITY_LEVEL.NONE;
		}
	
		public static ANONYMITY_LEVEL fromLocalizedName(String localizedName) {
			ANONYMITY_LEVEL[] levels = values();
		
			for (int i = 0; i < levels.length; i++) {
				// Matches in the current locale only, ignoring case. An unmatched name falls back to
				// NONE.
				if (LocalizedStrings.getString("AnonymityLevel_" + levels[i].label, "Common", AppEnvironment.getLocale()).equalsIgnoreCase(localizedName)) {
					return levels[i];
				}
			}
		
			return ANONYMITY_LEVEL.NONE;
		}
	}
	
	/**
	 * AUTO carries the label "None", so its toString and XML form is "None". fromLabelIgnoreCase maps
	 * that label back to AUTO.
	 */
	public enum PRIVACY_LEVEL {
		AUTO("None", 0), 
		OPTIONAL("Optional", 1),
		GENERAL_DELIVERY("General Delivery", 2), 
		MEMBER("Members Only", 3), 
		OPERATOR("Operators Only", 4);
	
		private String label;
		private int level;
	
		PRIVACY_LEVEL(String name, int level) {
			this.label = name;
			this.level = level;
		}
	
		@Override
		public String toString() {
			return this.label;
		}
	
		public String getLocalizedName() {
			return LocalizedStrings.getString("PrivacyPolicy_" + this.label, "Common", AppEnvironment.getLocale());
		}
	
		public static boolean isValidLabel(String s) {
			PRIVACY_LEVEL[] policies = PRIVACY_LEVEL.values();
			for (int i = 0; i < policies.length; i++) {
				// Exact, case-sensitive check, stricter than fromLabelIgnoreCase. For example,
				// "optional" fails here but parses there.
				if (policies[i].label.equals(s)) {
					return true;
				}
			}
		
			return false;
		}
	
		public static PRIVACY_LEVEL fromLabelIgnoreCase(String text) {
			PRIVACY_LEVEL[] policies = PRIVACY_LEVEL.values();
			for (int i = 0; i < policies.length; i++) {
				if (policies[i].label.equalsIgnoreCase(text)) {
					return policies[i];
				}
			}
		
			// An unknown label gives AUTO rather than the OPTIONAL default used for new destinations.
			return PRIVACY_LEVEL.AUTO;
		}
	
		public static PRIVACY_LEVEL fromLocalizedName(String text) {
			PRIVACY_LEVEL[] policies = PRIVACY_LEVEL.values();
			for (int i = 0; i < policies.length; i++) {
				if (LocalizedStrings.getString("PrivacyPolicy_" + policies[i].label, "Common", AppEnvironment.getLocale()).equalsIgnoreCase(text)) {
					return policies[i];
				}
			}
		
			return PRIVACY_LEVEL.AUTO;
		}
	}
	
	/**
	 * The labels are what config and XML carry. fromLabel and fromLocalizedName match them ignoring
	 * case, and the integers are not used by the lookups.
	 */
	public enum DUPLEXING_TYPE {
		NOT_MANAGED("Not Managed", 0),
		SINGLE_SIDED_ONLY("Single Sided Only", 1), 
		DOUBLE_SIDED_ONLY("Double Sided Only", 2),
		DEFAULT_TO_SINGLE_SIDED("Default to Single Sided", 3), 
		DEFAULT_TO_DOUBLE_SIDED("Default to Double Sided", 4);
	
		private String label;
		private int type;
	
		DUPLEXING_TYPE(String name, int type) {
			this.label = name;
			this.type = type;
		}		
	
		@Override
		public String toString() {
			return this.label;
		}
	
		public String getLocalizedName() {
			return LocalizedStrings.getString("DuplexingType_" + this.label, "Common", AppEnvironment.getLocale());
		}
	
		/**
		 * An unknown or null label gives NOT_MANAGED.
		 */
		public static DUPLEXING_TYPE fromLabel(String label) {
			DUPLEXING_TYPE[] types = DUPLEXING_TYPE.values();
			for (int i = 0; i < types.length; i++) {
				if (types[i].label.equalsIgnoreCase(label)) {
					return types[i];
				}
			}
		
			return DUPLEXING_TYPE.NOT_MANAGED;
		}
	
		public static DUPLEXING_TYPE fromLocalizedName(String localizedName) {
			DUPLEXING_TYPE[] types = DUPLEXING_TYPE.values();
			for (int i = 0; i < types.length; i++) {
				if (LocalizedStrings.getString("DuplexingType_" + types[i].label, "Common", AppEnvironment.getLocale()).equalsIgnoreCase(localizedName)) {
					return types[i];
				}
			}
		
			return DUPLEXING_TYPE.NOT_MANAGED;
		}
	}
	
	/**
	 * Labels must be matched exactly, with case, by fromLabel. Localized names are matched ignoring
	 * case, in the current locale.
	 */
	public enum HTTP_AUTHENTICATION_TYPE {
		NONE("None", 0),
		BASIC("Basic", 1),
		DIGEST("Digest", 2);
	
		private String label;
		private int level;
	
		HTTP_AUTHENTICATION_TYPE(String label, int level) {
			this.label = label;
			this.level = level;
		}
	
		@Override
		public String toString() {
			return label;
		}

		public String getLocalizedName() {
			return LocalizedStrings.getString("HTTPAuthenticationType_" + this.label, "Common", AppEnvironment.getLocale());
		}
	
		public static HTTP_AUTHENTICATION_TYPE fromLabel(String label) {
			HTTP_AUTHENTICATION_TYPE[] authenticationTypes = HTTP_AUTHENTICATION_TYPE.values();
			for (int i = 0; i < authenticationTypes.length; i++) {
				// This comparison is case-sensitive, and any other text, or null, yields NONE.
				if (authenticationTypes[i].label.equals(label)) {
					return authenticationTypes[i];
				}
			}
		
			return HTTP_AUTHENTICATION_TYPE.NONE;
		}
	
		public static HTTP_AUTHENTICATION_TYPE fromLocalizedName(String localizedName) {
			HTTP_AUTHENTICATION_TYPE[] authenticationTypes = HTTP_AUTHENTICATION_TYPE.values();
			for (int i = 0; i < authenticationTypes.length; i++) {
				if (LocalizedStrings.getString("HTTPAuthenticationType_" + authenticationTypes[i].label, "Common", AppEnvironment.getLocale()).equalsIgnoreCase(localizedName)) {
					return authenticationTypes[i];
				}
			}
		
			return HTTP_AUTHENTICATION_TYPE.NONE;
		}
	}
}
