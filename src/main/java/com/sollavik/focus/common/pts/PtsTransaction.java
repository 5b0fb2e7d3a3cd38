/*
 * Runs one request and reply with a remote transaction server, then applies the reply to the local
 * configuration store. doTransaction first runs an imprint exchange when no software UID is
 * stored. It then has the subclass build the POST body and URL, posts the request, and parses the
 * '?'-separated key=value reply into responseParams before checking the return code. On success,
 * handlePtsResponse, processPrinterData2 and processUserData2 read responseParams in that order
 * and write settings, printers and users; the store is then saved and flushed. Subclass types such
 * as PdsConfigTransaction, BindPrinterTransaction and PtidFetcher change that processing through
 * instanceof checks.
 */
package com.sollavik.focus.common.pts;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.SettingsFactory;
import com.sollavik.focus.common.SettingsList;
import com.sollavik.focus.common.SystemUtils;
import com.sollavik.focus.common.crypto.CipherKeySizes;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.destination.BoundDestination;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.Destination.ANONYMITY_LEVEL;
import com.sollavik.focus.common.destination.Destination.DUPLEXING_TYPE;
import com.sollavik.focus.common.destination.Destination.PRIVACY_LEVEL;
import com.sollavik.focus.common.destination.DestinationList;
import com.sollavik.focus.common.destination.Printer;
import com.sollavik.focus.common.destination.PrinterList;
import com.sollavik.focus.common.user.UserCredential;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.AddressValidator;
import com.sollavik.focus.common.util.ConfigKey;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.common.util.UrlParser;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.HttpUtil;
import com.sollavik.focus.exceptions.ConfigKeyException;
import com.sollavik.focus.exceptions.PTSException;
import com.sollavik.serialnumber.SerialNumber;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Subclasses supply buildBody and getUrl. The fields hold the state of the latest exchange, so
 * getters such as getReturnCode, getPtid and getResponseParams describe the most recent
 * doTransaction call on this instance.
 */
public abstract class PtsTransaction {
	/**
	 * Every parameter value has these characters turned into spaces before URL encoding, so a
	 * value such as "a&b=c" is sent as the text "a b c" rather than with encoded separators.
	 */
	private static final char[] reservedChars = { '?', '&', '=', '|', '!', '%',
			'$', '[', ']', '(', ')', '<', '>', '{', '}' };

	/**
	 * Read from the stored client software UID at construction; a null value or the text "NULL"
	 * makes processImprint try an imprint exchange.
	 */
	protected String swUid;
	protected String swVersion;
	/**
	 * Fixed protocol version, sent as client_trans_ver in buildClientInfo.
	 */
	protected String transVersion;
	protected String serialNumber;
	protected String extraInfo;
	/**
	 * Raw reply body, or an empty string when the HTTP status was not 200.
	 */
	protected String response = null;// the response will be store here
	/**
	 * Taken from returnCode, or return_code when that key is absent; only "0" counts as success in
	 * doTransaction.
	 */
	protected String returnCode;
	protected String transactionType;
	/**
	 * The four key fields can be set by the setters before doTransaction; handlePtsResponse
	 * replaces them with reply values, and falls back to stored settings only while a field is
	 * still null.
	 */
	protected String publicKey;
	protected String privateKey;
	protected String privateKeyFormat;
	protected String keypairTimestamp;
	/**
	 * Becomes "Always" or "Optionally" from a numeric reply flag, "Never" for a PtidFetcher whose
	 * reply has no key algorithm, or otherwise the stored encryption policy.
	 */
	protected String forceCrypto;
	/**
	 * -1 marks the ID as unknown; handlePtsResponse then reads it from the stored settings when
	 * the reply gives none.
	 */
	protected int encryptionAlgorithmId = -1;
	/**
	 * printerName, printerNumber and printerData are filled only when a bind transaction's reply
	 * describes exactly one printer.
	 */
	protected String printerName;
	protected String printerNumber;
	protected String printerData;
	/**
	 * Updated whenever a reply carries a PTID, on failure as well as success.
	 */
	protected String ptid;

	/**
	 * Null until doTransaction parses a reply; getServerEnable and the processing steps read it
	 * without a null check, so they need a parsed reply first.
	 */
	protected Map<String, String> responseParams = null;

	/**
	 * Set when the printer or user list is rewritten. processPrinterData2 and processUserData2
	 * each clear their own flag before comparing lists, and doTransaction reads both flags after
	 * the user step.
	 */
	private boolean printerListChanged = false;
	private boolean userListChanged = false;

	/**
	 * Kept as a field so both the finally block of doTransaction and closeRequest can release the
	 * client of the current exchange.
	 */
	private HttpClient httpRequest = null;

	/**
	 * Read timeout in milliseconds passed to the HTTP client; 15000 is 15 seconds.
	 */
	protected int timeout = 15000;

	/**
	 * Captures the stored UID, the application version and the server serial number once. Later
	 * changes to the store reach this instance only through setSerialNumber or the reply handling.
	 */
	protected PtsTransaction() {
		swUid = readConfigString(ConfigSettings.clientSWUID);
		swVersion = AppEnvironment.getInstance().getFullVersion();
		transVersion = "2.4";
		serialNumber = ServerSettings.getSerialNumber();
	}

	public void setSerialNumber(String newVal) {
		serialNumber = newVal;
	}

	public void setPublicKey(String newVal) {
		publicKey = newVal;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPrivateKey(String newVal) {
		privateKey = newVal;
	}

	public void setPrivateKeyFormat(String newVal) {
		privateKeyFormat = newVal;
	}

	public void setKeypairTimestamp(String newVal) {
		keypairTimestamp = newVal;
	}

	public void setTimeout(int newVal) {
		timeout = newVal;
	}

	/**
	 * Returns the POST body; doTransaction calls it after processImprint and before getUrl.
	 */
	protected abstract String buildBody();

	/**
	 * A PTSException here aborts doTransaction, and diagnoseConnection reports it as its
	 * configuration error code.
	 */
	public abstract String getUrl() throws PTSException;

	/**
	 * The transaction URL held in the given setting, with the site label applied.
	 */
	protected String getConfiguredUrl(ConfigKey urlKey) throws PTSException {
		// readConfigString returns null for any read failure, so both an unset and an unreadable
		// setting lead to the exception below.
		String url = readConfigString(urlKey);
		if (url == null || url.length() == 0) {
			throw new PTSException("No " + urlKey.name + " configured.");
		}
		return applyDomainPrefix(url);
	}

	/**
	 * Each buildParam call yields "" for a null or empty value, so missing fields are left out of
	 * the result. If any call throws, the catch returns whatever parameters were appended up to
	 * that point.
	 */
	protected String buildClientInfo() {
		StringBuilder data = new StringBuilder(128);

		try {
			data.append(buildParam("client_sw_uid=", swUid));
			data.append(buildParam("client_sw_name=",
					AppEnvironment.getInstance().getProductCodeName()));
			data.append(buildParam("client_sw_ver=", swVersion));
			data.append(buildParam("client_trans_ver=", transVersion));
			// Sends the short OS code from detectOsCode, not the raw os.name property.
			data.append(buildParam("client_os_name=", detectOsCode()));
			data.append(buildParam("client_sn_key=", serialNumber));

		} catch (Exception e) {
			// Do Nothing
		}

		return data.toString();
	}

	/**
	 * The client info, followed by the member's name and password when credentials are given.
	 */
	protected String buildClientInfo(Credentials credentials) {
		// Starts from the base client info, so the credentials always follow the six client
		// fields.
		StringBuilder data = new StringBuilder(buildClientInfo());
		if (credentials != null) {
			// A null username or password is dropped by buildParam rather than sent as an empty
			// parameter.
			data.append(buildParam("user_name=", credentials.username));
			data.append(buildParam("user_password=", credentials.password));
		}
		return data.toString();
	}

	//****************************************************************
	public void doTransaction() throws PTSException {
		// Flow of one exchange: imprint check, body and URL, POST, parse, return-code check,
		// kill-switch check, reply processing, save, and an optional reapply of settings. Every
		// failure leaves as a PTSException, and the HTTP client is released in all cases.
		Logger.log(Level.FINER, "This is doTransaction() for PTSTransaction class name: " + getClass().getName());

		int httpResponseCode;

		// Cleared first so the finally block never releases a client left over from an earlier
		// call.
		httpRequest = null;

		try {
			// Runs before the body is built; if an imprint exchange is needed and fails, its
			// PTSException ends this transaction before any request is sent.
			processImprint();

			// The request body is built by the specific sub-class
			String body = buildBody();
			// determine the target URL;
			String baseURL = getUrl();
			Logger.log(Level.FINER, getClass().getName() + " request is: " + baseURL + "?" + body);

			httpRequest = new HttpClient();
			httpRequest.setRequestMethod("POST");
			httpRequest.setUrl(baseURL);
			httpRequest.setRequestBody(body);
			httpRequest.setReadTimeout(timeout);

			// The URL user ID and password come from the store; either may be null when the
			// setting is unset or unreadable.
			httpRequest.setUsername(readConfigString(ConfigSettings.urlUserID));
			httpRequest.setPassword(readConfigString(ConfigSettings.urlPassword));

			httpRequest.connect();

			httpResponseCode = httpRequest.getResponseCode();
			Logger.log(Level.FINER, getClass().getName() + " has obtained HTTP response code: " + httpResponseCode);

			if (httpResponseCode == HttpURLConnection.HTTP_OK) {
				// Only a 200 status body is read; any other status leaves an empty response, which
				// parseResponse rejects as zero-length.
				response = httpRequest.readReplyString();
			} else {
				response = "";
			}
			Logger.log(Level.FINER, getClass().getName() + " has obtained PTS response: " + response);

			// Throws for an empty reply or one without a single key=value pair, so the return-code
			// checks below always see a non-empty map.
			responseParams = parseResponse(response);

			// The camel-case key wins when both spellings are present.
			returnCode = responseParams.get("returnCode");
			// Support underscore variant of this variable name.
			if (returnCode == null) {
				returnCode = responseParams.get("return_code");
			}
			Logger.log(Level.FINEST, "PTS returnCode is: " + returnCode);

			// A reply with no return code fails with an empty message.
			if (returnCode == null) {
				// message already logged
				throw new PTSException("");
			}
			else if (returnCode.equals("0") == false) {
				// Store ptsTimestamp
				ConfigManager.getStore().setStringValue(ConfigSettings.ptsTimestamp,
						Long.toString(System.currentTimeMillis()));

				// Even on failure a PTID in the reply is kept, so getPtid reports it to the caller
				// after the exception.
				String ptidTmp = responseParams.get("PTID");
				if(ptidTmp != null) {
					Logger.log(Level.FINER, "... got a PTID value: " + ptidTmp);
					ptid = ptidTmp;
				}

				// When neither errText nor user_msg is present, the exception message reads "PTS
				// ERROR: null".
				String errText = responseParams.get("errText");
				if(errText == null) {
					// try underscore version
					errText = responseParams.get("user_msg");
				}

				if(errText == null) {
					Logger.log(Level.FINER,"PTS transaction failed; returnCode: " + returnCode);
				}
				else {
					Logger.log(Level.FINER,"PTS transaction failed; returnCode: " + returnCode + "; " + errText);
				}
				
				// Reset the configuration to default state
				if (this instanceof PdsConfigTransaction) {
					// A failed configuration exchange clears the serial number and printer list,
					// then reapplies the server settings before the exception is raised.
					resetConfiguration();
					applyConfigurationChanges();
				}
				throw new PTSException("PTS ERROR: " + errText);
			}
			else {
				Logger.log(Level.FINER, "PTSTransaction with class name: " + getClass().getName() + " has completed successfully.");
			}
			
			// Only the exact value "0" shuts the application down; a missing key or any other
			// value lets processing continue.
			String serverEnable = this.getServerEnable();
			if (null != serverEnable) {
				if (serverEnable.equals("0")) // kill-switch!
				{
					Logger.log(Level.SEVERE,"This software is not licensed to operate!");
					AppEnvironment.shutdown(true);
				}
			}

			// Runs before the printer and user steps. Their flag resets at the start of each step
			// mean the flags tested below reflect only the printer and user list comparisons.
			handlePtsResponse();

			// The printer step rewrites the stored printer list only when it decides the list
			// changed, and sets printerListChanged to match.
			processPrinterData2();

			// Replaces the stored users when the reply lists users that differ from the stored
			// ones, and sets userListChanged to match.
			processUserData2();

			Logger.log(Level.FINER, "doTransaction() is about to save the configuration settings...");
			// Save settings to disk
			ConfigManager.getStore().save();
			// The save is followed by a flush so the written settings are pushed out before any
			// reapply step.
			ConfigManager.getStore().flush();
			Logger.log(Level.FINER, "... saved.");

			// If the printer or user list has changed on a Director or
			// Listener core, apply the configuration changes
			if ((printerListChanged || userListChanged)
					&& (AppEnvironment.isDirectorCore() || AppEnvironment
							.isListenerCore())) {
				// Reapplying is limited to Director and Listener cores, and only when at least one
				// of the lists was rewritten.
				applyConfigurationChanges();
			}
		} catch (PTSException aE) {
			// A PTSException passes through unchanged. Any other exception, such as a
			// NumberFormatException from a non-numeric reprint value, is wrapped with its class
			// name and message.
			throw aE;
		} catch (Exception aE) {
			throw new PTSException(aE.getClass().getName() + " " + aE.getMessage());
		} finally {
			// Runs on every exit path, including exceptions thrown before the client was created.
			HttpUtil.cleanupResource(httpRequest);
		}
	}

	//****************************************************************
	protected void processImprint() throws PTSException {
		// done is true when there is no usable software UID, which is the only case that can start
		// an imprint.
		boolean done = (swUid == null || swUid.trim().equals("NULL"));

		if (done) {
			// isImprintNeeded makes the final decision, so a missing UID does not by itself force
			// an exchange.
			ImprintTransaction imprintTxn = new ImprintTransaction();

			if (imprintTxn.isImprintNeeded()) {
				try {
					Logger.log(Level.FINER, "Starting Imprint transaction...");
					// ImprintTransaction is just another sub-class
					// that takes care of a different configure concern
					imprintTxn.doTransaction();
					Logger.log(Level.FINER, "... Imprint transaction completed successfully.");
				} catch (PTSException pE) {
					// The imprint failure is logged with the localized event message and then
					// rethrown, ending the outer transaction.
					Logger.log(Level.SEVERE, AppEnvironment.getErrorMessage("EventLogImprintErr").toString());
					throw pE;
				}
			}
		}
	}

	//*************************************************************
	protected Map<String, String> parseResponse(String aResp) throws PTSException {
		// Example: "?returnCode=0?PTID=42?junk" gives returnCode "0" and PTID "42"; "junk" has no
		// '=' and is skipped. Only the first '=' splits a pair, so "a=b=c" maps a to "b=c".
		StringTokenizer st;
		int separatorIndex = 0;
		int index;
		String key;
		String value;

		// Hashtable, so the returned map is synchronized and never holds null keys or values;
		// substring results are never null.
		Map<String, String> params = new Hashtable<String, String>();

		if (aResp == null) {
			throw new PTSException("Null response string.");
		} else if (aResp.length() == 0) {
			throw new PTSException("Zero-length response string.");
		}

		// The response is a '?'-separated list of key=value pairs,
		// optionally starting with a '?'.
		try {
			// A single leading '?' is dropped; StringTokenizer then skips empty tokens, so
			// repeated '?' separators do no harm.
			if (aResp.charAt(0) == '?') {
				index = 1;
			} else {
				index = 0;
			}

			st = new StringTokenizer(aResp.substring(index), "?", false);

			while (st.hasMoreTokens()) {
				aResp = st.nextToken();
				// A token without '=' is ignored; a token starting with '=' is stored under the
				// empty key.
				separatorIndex = aResp.indexOf('=');

				if (separatorIndex == -1) {
					continue;
				}

				try {
					key = aResp.substring(0, separatorIndex);
					value = aResp.substring(separatorIndex + 1);
					// A repeated key overwrites the earlier value, so the last occurrence in the
					// reply wins.
					params.put(key, value);
				} catch (NullPointerException nE) {
					// Do Nothing
				}
			}
		} catch( IllegalArgumentException iae ) {
			// do nothing
		}

		// Thrown both when no pair was found and when parsing stopped on an
		// IllegalArgumentException before adding any pair.
		if (params.isEmpty()) {
			throw new PTSException("Bad data in response string.");
		}

		return params;
	}

	//*************************************************************
	protected String detectOsCode() {
		// Windows 95, 98, ME, NT and XP get their own codes; names containing "Linux" give "LX"
		// and names containing "OSX" give "AX". Every other Windows name, any unrecognised OS and
		// a missing property give "2K".
		String osName = System.getProperty("os.name");

		if (osName != null) {
			if (osName.startsWith("Windows")) {
				// The checks run in order, so a name matching an earlier test never reaches a
				// later one; "Windows NT" and "Windows XP" must match exactly.
				if (osName.indexOf("95") > -1) {
					return "95";
				} else if (osName.indexOf("98") > -1) {
					return "98";
				} else if (osName.startsWith("Windows M")) {
					return "ME";
				} else if (osName.equals("Windows NT")) {
					return "N4";
				} else if (osName.equals("Windows XP")) {
					return "XP";
				} else if (osName.indexOf("Windows 2003") > -1) {
					return "2K";
				} else if (osName.equals("Windows Vista")) {
					return "2K";
				} else if (osName.equals("Windows 7")) {
					return "2K";
				} else if (osName.indexOf("Windows Server 2008") > -1) {
					return "2K";
				} else {
					return "2K";
				}
			} else if (osName.indexOf("Linux") > -1) {
				return "LX";
			} else if (osName.indexOf("OSX") > -1) {
				return "AX";
			} else {
				return "2K";
			}
		}

		return "2K";
	}

	/**
	 * buildParam calls this for every value; being protected, a subclass can override it to change
	 * how all parameter values are cleaned.
	 */
	protected String sanitizeValue(String theVal) {
		theVal = replaceReservedChars(theVal);
		return theVal;
	}

	//*************************************************************
	protected String replaceReservedChars(String theVal) {
		// Needs a non-null value; buildParam guards against null before calling. The length never
		// changes, for example "a|b(c)" becomes "a b c ".
		StringBuilder replaced = new StringBuilder(theVal);
		int stringLen = replaced.length();
		int resvCharsLen = reservedChars.length;
		
		for (int n = 0; n < stringLen; n++) {
			for (int x = 0; x < resvCharsLen; x++) {
				if (replaced.charAt(n) == reservedChars[x]) {
					replaced.setCharAt(n, ' ');
					break;
				}
			}
		}

		return replaced.toString();
	}

	//****************************************************************
	protected String buildParam(String aLabel, String aValue) {
		// Example: buildParam("user_name=", "a b&c") cleans the value to "a b c", encodes it to
		// "a+b+c" and returns "&user_name=a+b+c". The label carries its own '=', and a null or
		// empty value yields "".
		if (aValue == null) {
			return "";
		}

		aValue = sanitizeValue(aValue);

		try {
			// UTF-8 is a charset every Java platform must support, so the catch below does not run
			// in practice.
			aValue = URLEncoder.encode(aValue, "utf-8");//UTF-8
		} catch (UnsupportedEncodingException aE) {
			// Do nothing
		}

		if (aValue.length() == 0) {
			return "";
		} else {
			return '&' + aLabel + aValue;
		}
	}

	//****************************************************************
	protected String getServerEnable() {
		// Returns the raw serverEnable value, or null when the reply has none.
		return (String)responseParams.get("serverEnable");
	}

	private boolean isServerEnabled() {
		// A missing value counts as enabled; when present only "1" counts. doTransaction shuts
		// down only on "0", so other values pass that check but still count as disabled here.
		return ((getServerEnable() == null) ? true : getServerEnable().equals("1"));
	}

	//****************************************************************
	private boolean processPrinterData2() {
		// Builds a printer list from the indexed printer keys of the reply. Each setting is taken
		// from the reply, else from a bind template, else from a default, starting from the stored
		// printer with the same ID. The result is then stored or merged depending on the
		// transaction type. The return value says whether the reply was treated as carrying
		// printer data.
		boolean isPrinter;
		Destination.PRIVACY_LEVEL prtPrivacyPrintingScheme;
		Destination.ANONYMITY_LEVEL prtAnonymityLevel;
		String prtCRSVendorSeed;
		int reprintMax;
		int reprintInterval;
		boolean prtIsColour;
		BoundDestination.BINDING_TYPE bindingType;
		String prtNetworkAuth;
		String mediaSizes;
		Destination.DUPLEXING_TYPE duplexing;
		String idn;
		String pName;
		String pNumber;
		String connect;
		Printer currentPrinter;
		Printer printer;
		boolean prtEnableReprints;

		Logger.log(Level.FINER, "This is processPrinterData()");

		isPrinter = false;

		// Cleared here, so whatever earlier steps set, printerListChanged afterwards reflects only
		// this method's decision.
		printerListChanged = false;

		List<Printer> newPrinterList = null;

		// The stored printers keyed by getPrinterId; each reply printer is looked up here to find
		// its previous settings.
		Map<String, Printer> originalPrinterMap = mapByPrinterId(PrinterList.loadPrinterList());

		// Printer supplied by a bind transaction, if any
		printer = null;

		// For this API only, at least BindPrinterTransaction,
		// parse certain client-supplied printer identifers.

		if (this instanceof BindPrinterTransaction) {
			// A bind transaction builds a template printer: the stored printer with the bound
			// identifier, or a new one using the identifier as both number and name. It then
			// copies in the caller's privacy, anonymity, colour, binding and duplexing choices,
			// which act as fallbacks when the reply omits them.
			BindPrinterTransaction boundTxn = (BindPrinterTransaction)this;
            printer = originalPrinterMap.get(boundTxn.getPrinterIdentifier());
            if (printer == null) {
                printer = new Printer();
                printer.sollavikNumber = boundTxn.getPrinterIdentifier();
                printer.sollavikName = boundTxn.getPrinterIdentifier();
            }
            printer.privacyPrintingScheme = boundTxn.getPrivacyLevel();
            printer.anonymityLevel = boundTxn.getAnonymityLevel();
            printer.isColour = boundTxn.isColour();
            printer.bindingType = boundTxn.getBindingType();
            printer.duplexing = boundTxn.getDuplexingType();
            printer.logFields(Level.FINER);
        }


		// For each supplied printer in the response string (there may be zero)
		for (int n = -1; n < Integer.MAX_VALUE; n++) {
			if (n > -1) {
				idn = Integer.toString(n);
			} else {
				// If we were passed printer info on the URL then that comes
				// without an index. We'll try to handle it like index 0.
				idn = "";
			}

			// printerNumber is the SollaVik ID
			pNumber = responseParams.get("printerNumber" + idn);
			// Each lookup tries the camel-case key first and the underscore key second.
			if (pNumber == null) {
				// try underscore output param version
				pNumber = responseParams.get("printer_numeric_alias" + idn);
			}

			// Missing numbers become the text "NULL", so an absent key and a literal "NULL" or
			// "null" from the server take the same path below.
			if (pNumber == null) {
				// Loop-terminating condition #1
				pNumber = "NULL";
			}

			// printerName is the SollaVik Name -- or our best proxy:
			pName = responseParams.get("printerName" + idn);
			if (pName == null) {
				// try underscore output param version
				pName = responseParams.get("printer_alias" + idn);
			}
			// Without a name the printer number doubles as its name.
			if (pName == null) {
				pName = pNumber;
			}

			// Only an index above 0 ends the loop; a NULL at -1 or 0 just skips that index.
			if (pNumber.equalsIgnoreCase("NULL")) {
				if (n > 0) {
					// Loop-terminating condition #2
					break;
				} else {
					// It is valid for NULL to be returned as the first element.
				}
			} else {
				// May be null for a printer not yet stored; each setting below then starts from a
				// built-in default instead of stored values.
				currentPrinter = originalPrinterMap.get(pNumber);

				// * Processing a legitimate PrinterID *

				// Local Device:
				// If we were supplied a device, use it. Otherwise use a
				// generated address, the previously stored device, or a
				// free local proxy (LPT).
				connect = responseParams.get("printerConnect" + idn);
				// Without a supplied device, a configuration transaction derives a TCP address
				// from the index. Other transactions reuse the stored device or pick a free LPT
				// name.
				if (connect == null){
					if (this instanceof PdsConfigTransaction) {
						int y = n / 65536;
						int z = (n - y * 65536) / 256;
						int iFour = n - y * 65536 - z * 256;
						connect = "tcp://10." + y + "." + z + "." + iFour;
					} else {
                        if (currentPrinter == null) {
                            // The LPT search starts at n + 2 and skips names used by any
                            // destination or by printers already built in this pass. For n = 0 it
                            // tries LPT2, then LPT3, until one is unused.
                            List<String> targets = collectDeviceNames(newPrinterList);
                            for (int i = 0; i < Integer.MAX_VALUE; i++) {
                                connect = "LPT" + (n + 2 + i);
                                if (targets.contains(connect) == false) {
                                    break;
                                } else {
                                    // match was found => try another lpt port
                                }
                            }
                        } else {
                            Logger.log(Level.FINER, "Handling printer with SollaVik ID: " + pNumber + ", using previously stored local name: " + currentPrinter.device);
                            // An existing printer keeps its stored device, so local mapping
                            // survives a refresh that does not name a device.
                            connect = currentPrinter.device;
                        }
					}
				}

				// The stored printer's value is not consulted here: a missing value comes from the
				// bind template, or is "NONE" when there is none.
				prtNetworkAuth = responseParams.get("printerNetworkAuth" + idn);
                if (prtNetworkAuth == null) {
                    // There was no value supplied for printerNetworkAuth
                    // Use the value from passed-in Printer object (if supplied).
                    if (printer == null) {
                        prtNetworkAuth = "NONE";
                    } else {
                        prtNetworkAuth = printer.networkAuth;
                    }
                }

				//Handle the privacy printing scheme;
				//the printer-specific privacy level setting
				//takes precidene over the global setting for the Director.
                prtPrivacyPrintingScheme =
                    (currentPrinter == null)
                        ? Destination.PRIVACY_LEVEL.AUTO
                        : currentPrinter.privacyPrintingScheme;
				// With printer privacy control off the level is always AUTO. With it on, the reply
				// label wins, then the bind template, then the stored printer, and AUTO for a new
				// printer.
				if (ServerSettings.getEnablePrinterPrivacyControl()) {
					String
					tempString = responseParams.get("printerPrivacy" + idn);
					if (tempString == null) {
                        // There was no value supplied for printerPrivacyPrintingScheme
                        // Use the value from passed-in Printer object (if supplied).
						if (printer != null) {
                            prtPrivacyPrintingScheme = printer.privacyPrintingScheme;
						}
					} else {
						prtPrivacyPrintingScheme = Destination.PRIVACY_LEVEL.fromLabelIgnoreCase(tempString);
					}
				} else {
					prtPrivacyPrintingScheme = Destination.PRIVACY_LEVEL.AUTO;
				}

				//Handle the anonymityLevel;
				//the printer-specific privacy level setting
				//takes precidene over the global setting for the Director.
				prtAnonymityLevel =
                    (currentPrinter == null)
					? Destination.ANONYMITY_LEVEL.NONE
					: currentPrinter.anonymityLevel;
				// Same order as privacy, with the reply giving a numeric level. With anonymity
				// control off the level is always NONE.
				if (ServerSettings.getEnablePrinterAnonymityControl()) {
					String tempString =
							responseParams.get("printerAnonymityLevel" + idn);
					if (tempString == null) {
                        // There was no value supplied for printerAnonymityLevel
                        // Use the value from passed-in Printer object (if supplied).
                        if (printer != null) {
                            prtAnonymityLevel = printer.anonymityLevel;
						}
					} else {
						try {
							// A non-numeric value leaves the level from the stored printer or the
							// default untouched.
							prtAnonymityLevel = Destination.ANONYMITY_LEVEL.fromLevel(Integer.parseInt(tempString));
						} catch (NumberFormatException nfE) {
                            // fall through to the null test below
				}
						// A null level at this point, such as one returned by fromLevel, ends as
						// NONE.
						if (prtAnonymityLevel == null) {
							prtAnonymityLevel = ServerSettings.getEnablePrinterAnonymityControl()
									? Destination.ANONYMITY_LEVEL.NONE
									: Destination.ANONYMITY_LEVEL.NONE;
						}
					}
				} else {
					prtAnonymityLevel = Destination.ANONYMITY_LEVEL.NONE;
				}


				// A missing seed becomes the text "NULL"; the seed is later stored as bytes in the
				// platform default charset.
				prtCRSVendorSeed = responseParams.get("printerCRSVendorSeed" + idn);
				if (prtCRSVendorSeed == null) {
					prtCRSVendorSeed = "NULL";
				}


                // We handle the prtEnableReprints value first in this series of steps.
                // Get old (default) value, parse new (possible) value, implement new setting if any.

                boolean enableReprintsControls = ServerSettings.getEnableReprintsControls();

                // Starts from the stored printer's flag, or the global reprint-control setting for
                // a new printer.
                prtEnableReprints = (currentPrinter == null)
                                        ? enableReprintsControls
                                        : currentPrinter.enableReprints;

                // A reply value of "1" or "true" in any case enables reprints; any other value
                // disables them. With a bind template and no reply value, the template's flag
                // counts only while global reprint controls are on.
                String tmpReprints = responseParams.get("printerEnableReprints" + idn);
                if (tmpReprints == null) {
                    // No value supplied.  Use printer object if we have it, otherwise keep the default
                    if (printer == null) {
                        String reprintsLabel = enableReprintsControls ? "true" : "false";
                    } else {
                        prtEnableReprints = enableReprintsControls ? printer.enableReprints : false;
                    }
                } else {
                    prtEnableReprints = (tmpReprints.equalsIgnoreCase("1") || tmpReprints.equalsIgnoreCase("true"));
                }


				// Without a reply value the bind template's count is used, and with no template
				// the count becomes 5, even for a stored printer.
				reprintMax = (currentPrinter == null)
                                        ? 5 : currentPrinter.maxReprints;
				String tempString = responseParams.get("printerMaxReprints" + idn);
				if (tempString == null) {
					if (printer == null) {
						reprintMax = 5;
		   				} else {
                        reprintMax = printer.maxReprints;
					}
				} else {
					// A non-numeric printerMaxReprints or printerReprintInterval throws
					// NumberFormatException. doTransaction turns this into a PTSException after
					// the response has already been partly applied.
					reprintMax = Integer.parseInt(tempString);
				}


				reprintInterval = (currentPrinter == null)
                                        ? 20
                                        : currentPrinter.reprintInterval;
				tempString = responseParams.get("printerReprintInterval" + idn);
				if (tempString == null) {
					if (printer == null) {
						reprintInterval = 20;
		   				} else {
                        reprintInterval = printer.reprintInterval;
					}
				} else {
					reprintInterval = Integer.parseInt(tempString);
				}


				// Keys are tried as colour, printerColour, then printer_colour; only the value "1"
				// means colour. With none present the template's flag is used, or false without
				// one.
				prtIsColour = (currentPrinter == null)
                                        ? false
                                        : currentPrinter.isColour;
				tempString = responseParams.get("colour" + idn);
				if (tempString == null) {
					tempString = responseParams.get("printerColour" + idn);
					if (tempString == null) {
						tempString = responseParams.get("printer_colour" + idn);
					}
				}
				if (tempString == null) {
					if (printer == null) {
						prtIsColour = false;
		   				} else {
						prtIsColour = printer.isColour;
					}
				} else {
					prtIsColour = tempString.equals("1");

				}


				// Reply binding label first (either spelling), then the bind template's type, else
				// EXCLUSIVE.
				bindingType = (currentPrinter == null)
                                        ? BoundDestination.BINDING_TYPE.EXCLUSIVE
                                        : currentPrinter.bindingType;
				tempString = responseParams.get("printerBindingType" + idn);
				if (tempString == null) {
					tempString = responseParams.get("printer_binding_type" + idn);
				}
				if (tempString == null) {
					if (printer == null) {
						bindingType = BoundDestination.BINDING_TYPE.EXCLUSIVE;
		   				} else {
						bindingType = printer.bindingType;
		   			}
				} else {
					bindingType = BoundDestination.BINDING_TYPE.fromLabel(tempString);
		   		}


				// These keys carry no index suffix, so the same media sizes value applies to every
				// printer in the reply. Without it the template's sizes or the default list are
				// used.
				mediaSizes = (currentPrinter == null)
                                        ? Destination.defaultMediaSizes()
                                        : currentPrinter.mediaSizes;
				tempString = responseParams.get("printerMediaSizes");
				if (tempString == null) {
					tempString = responseParams.get("printer_media_sizes");
				}
				if (tempString == null) {
					if (printer == null) {
						mediaSizes = Destination.defaultMediaSizes();
		   				} else {
						mediaSizes = printer.mediaSizes;
					}
				} else {
					mediaSizes = tempString;
		   		}


				// Duplexing is also read from unsuffixed keys; without them it is the template's
				// type or NOT_MANAGED.
				duplexing = (currentPrinter == null)
                        ? Destination.DUPLEXING_TYPE.NOT_MANAGED
                        : currentPrinter.duplexing;
				tempString = responseParams.get("printerDuplexing");
				if (tempString == null) {
					tempString = responseParams.get("printer_duplexing");
				}
				if (tempString == null) {
					if (printer == null) {
						duplexing = Destination.DUPLEXING_TYPE.NOT_MANAGED;
		   				} else {
						duplexing = printer.duplexing;
					}
				} else {
					duplexing = Destination.DUPLEXING_TYPE.fromLabel(tempString);
		   		}


				// Only numbers that pass isPrinterNumber become entries; other values are read
				// above and then dropped. Each entry is a fresh Printer marked bound, with
				// capabilities set up after all fields are filled.
				if (Destination.isPrinterNumber(pNumber)) {
					if (newPrinterList == null) {
						newPrinterList = new ArrayList<Printer>();
					}
					currentPrinter = new Printer();
					currentPrinter.sollavikNumber = pNumber;
					currentPrinter.sollavikName = pName;
					currentPrinter.device = connect;
					currentPrinter.networkAuth = prtNetworkAuth;
					currentPrinter.privacyPrintingScheme = prtPrivacyPrintingScheme;
					currentPrinter.anonymityLevel = prtAnonymityLevel;
					currentPrinter.setCrsVendorSeed(prtCRSVendorSeed.getBytes());
					currentPrinter.enableReprints = prtEnableReprints;
					currentPrinter.maxReprints = reprintMax;
					currentPrinter.reprintInterval = reprintInterval;
					currentPrinter.isColour = prtIsColour;
					currentPrinter.bindingType = bindingType;
					currentPrinter.mediaSizes = mediaSizes;
					currentPrinter.duplexing = duplexing;
					currentPrinter.initCapabilities();

					currentPrinter.bound = true;

					newPrinterList.add(currentPrinter);
				}
			}
		}

		// This is read again here because savePrinterList in the bind branch is given the stored
		// count, and the not-changed branch logs it.
		List<Printer> storedPrinterList = PrinterList.loadPrinterList();

		// A configuration transaction replaces the whole stored list when running offline or when
		// the list differs from the stored map. The old list is reset before the new one is saved.
		if (this instanceof PdsConfigTransaction) {
			Logger.log(Level.FINER, "processPrinterData() has determined that this is a PDSConfig transaction.");
			if (AppEnvironment.getInstance().isOffline() == true
					|| printerListChanged2(originalPrinterMap, newPrinterList)) {
				if (AppEnvironment.getInstance().isOffline()) {
					Logger.log(Level.FINER, "The system is running embedded, so we will store the obtained printer list data.");
				} else {
				    Logger.log(Level.FINER, "The printer list has changed, so we will store the obtained printer list data.");
				}
				printerListChanged = true;
				PrinterList.resetPrinterList();
				new PrinterList(
						newPrinterList).savePrinterList(0);
			} else {
				Logger.log(Level.FINER, "It appears that the printer list has NOT changed.");
				Logger.log(Level.FINEST, "storedPrinterList data to follow:");
				for (Printer printer2 : storedPrinterList) {
					Logger.log(Level.FINEST, "printerName: " + printer2.sollavikName
							+ " number: " + printer2.sollavikNumber
							+ " local name: " + printer2.device);
				}
				Logger.log(Level.FINEST, "printerList data to follow:");
				if (newPrinterList != null) {
					for (Printer printer3 : newPrinterList) {
						Logger.log(Level.FINEST, "printerName: " + printer3.sollavikName
								+ " number: " + printer3.sollavikNumber
								+ " local name: " + printer3.device);
					}
				}
			}
			// For a configuration transaction, any accepted printer counts as printer data,
			// whether or not the stored list changed.
			isPrinter = newPrinterList != null;
		} else if (this instanceof BindPrinterTransaction) {
			// A bind transaction merges the reply printers into the stored set: a "DELETE" command
			// removes them, any other command updates or adds them. The merged list is saved only
			// when it differs from the stored map.
			if (newPrinterList != null && newPrinterList.size() > 0) {
				Logger.log(Level.FINER, "PTSBindPrinter has obtained updated or new printer information, size: " + newPrinterList.size());

				List<Printer> returnedPrinterList = null;
				String cmd = ((BindPrinterTransaction)this).getCommand();
				if (cmd.equals( "DELETE" ) ) {
                    returnedPrinterList = removePrinters(originalPrinterMap, newPrinterList);
                } else {
                    returnedPrinterList = updateOrAddPrinters(originalPrinterMap, newPrinterList);
                }

				if (printerListChanged2(originalPrinterMap, returnedPrinterList)) {
    				Logger.log(Level.FINER, "Printer list has changed; about to update stored data.");
					printerListChanged = true;
                    new PrinterList(returnedPrinterList).savePrinterList(storedPrinterList.size());
				    } else {
    				Logger.log(Level.FINER, "Printer list has not changed, so no need to save the data.");
				}

				// A lot of work for so little data...
				if (newPrinterList.size() == 1) {
					Printer p = newPrinterList.get(0);
					printerName = p.sollavikName;
					printerNumber = p.sollavikNumber;
					printerData = new String(p.getCrsVendorSeed());
				}
				isPrinter = true;
			} else {
				isPrinter = false;
			}
		} else {
			// Other transaction types never store printer data from the reply; they only report
			// whether any was present.
			if (newPrinterList != null && newPrinterList.size() > 0) {
				Logger.log(Level.INFO,"Unexpected printer list data in PTS response; ignoring.");
				isPrinter = true;
			} else {
				isPrinter = false;
			}
		}
		Logger.log(Level.FINER, "... processPrinterData() is completed; printerListChanged is: " + printerListChanged);
		return isPrinter;
	}

	/**
	 * If two printers share an ID, the later one in the list replaces the earlier in the map.
	 */
	private Map<String, Printer> mapByPrinterId(List<Printer> aPrinterList) {
		Map<String, Printer> theMap = new HashMap<String, Printer>();
		for (Printer aPrinter : aPrinterList) {
			theMap.put(aPrinter.getPrinterId(), aPrinter);
		}
		return theMap;
	}

    /**
     * Returns the device names of all destinations and of the given printers.
     *
     */
	private List<String> collectDeviceNames(List<Printer> printerList) {
        // Collects every device name already taken, so the LPT search can avoid duplicates across
        // saved destinations and printers built in the current pass.
        List<String> returnList = new ArrayList<String>();
        for(Destination destination : DestinationList.getInstance().getDestinations() ) {
            returnList.add(destination.device);
        }

        if (printerList != null) {
            for (Printer printer : printerList) {
                returnList.add(printer.device);
            }
        }

        return returnList;
	}

	/**
	 * Given the stored map of existing printers, and a list of printers to
	 * update, produce a list which represents the sum of the two.
	 *
	 * @param originalPrinterMap
	 * @param updatePrinters
	 *
	 * @return a list containing the sum two source printer lists
	 */
	private List<Printer> updateOrAddPrinters(
			Map<String, Printer> originalPrinterMap,
			List<Printer> updatePrinters) {
		// Returns the stored printers plus the given ones, sorted by Printer's natural order; an
		// empty or null update list returns the stored printers sorted.
		Logger.log(Level.FINER, "This is PTSTransaction.updateOrAddPrinters().");
		Logger.log(Level.FINER, "storedPrinterMap.size() is: " + originalPrinterMap.size());
		if (updatePrinters == null || updatePrinters.size() == 0) {
			Logger.log(Level.FINER, "... PTSTransaction.updateOrAddPrinters() is returning early since the \'new\' "
							+ "printer list is null or empty.");
			List<Printer> returnList = new ArrayList<Printer>(originalPrinterMap.values());
			Collections.sort(returnList);
			return returnList;
		} else {
			Logger.log(Level.FINER, "new printerList.size() is: " + updatePrinters.size());
			Map<String, Printer> workingMap = new HashMap<String, Printer>(
					originalPrinterMap);
			// Overwrite original printers with the newer data
			for (Printer aPrinter : updatePrinters) {
				// A printer with an ID already in the map replaces the stored entry; new IDs are
				// added. Example: stored {A, B} plus update {B', C} gives the sorted list of A,
				// B', C.
				workingMap.put(aPrinter.getPrinterId(), aPrinter);
			}
			List<Printer> returnList = new ArrayList<Printer>(
					workingMap.values());
			Collections.sort(returnList);
			Logger.log(Level.FINER, "... PTSTransaction.updateOrAddPrinters() is returning the updated list;"
							+ " returnList.size() is: " + returnList.size());
			return returnList;
		}
	}

	/**
	 * Returns the stored printers minus those whose IDs appear in the given list, sorted. Example:
	 * stored {A, B, C} minus {B} gives A, C; IDs that are not stored are ignored.
	 */
	private List<Printer> removePrinters(Map<String, Printer> originalPrinterMap,
			List<Printer> updatePrinters) {
		if (updatePrinters == null || updatePrinters.size() == 0) {
			List<Printer> returnList = new ArrayList<Printer>(originalPrinterMap.values());
			Collections.sort(returnList);
			return returnList;
		} else {
			Map<String, Printer> workingMap = new HashMap<String, Printer>(originalPrinterMap);
			// Remove the given printers from the original printers
			for (Printer aPrinter : updatePrinters) {
				workingMap.remove(aPrinter.getPrinterId());
			}
			List<Printer> returnList = new ArrayList<Printer>(workingMap.values());
			Collections.sort(returnList);
			return returnList;
		}
	}

	//****************************************************************
	private void applyConfigurationChanges() {
		// Rebuilds the server settings through the factory and applies them; called after a failed
		// configuration exchange and after a list change on Director or Listener cores.
		Logger.log(Level.FINER, "This is applyConfigurationChanges()...");
		ServerSettings serverSettings = SettingsFactory.createSettings();
		serverSettings.applySettings();

		Logger.log(Level.FINER, "... applyConfigurationChanges() is exiting.");
	}

	protected String applyDomainPrefix(String url) {
		String siteLabel = AppEnvironment.getInstance().getSiteLabel();

		if (siteLabel.length()>0) {
			try {
				UrlParser parser = new UrlParser(url);
				String domain = AppEnvironment.getInstance().getSiteLabel()
						+ (AppEnvironment.getInstance().getSiteLabel().length()>0? "-": "");
						String newUrl = parser.getScheme() + "://" + domain + parser.getHost();
						// A port of -1 means the URL had none, so no port is written.
						if (parser.getPort() != -1)
							newUrl += ":" + parser.getPort();
						return newUrl + parser.getPath();
			} catch (Exception e) {
				return url;
			}
		} else {
			return url;
		}
	}

	//****************************************************************
	public String getReturnCode() {
		// Returns "" before any reply or when the reply had no return code.
		return (returnCode == null) ? "" : returnCode;
	}

	/**
	 * Applies the settings from the PTS response that are common to all
	 * transactions.
	 */
	private void handlePtsResponse() {
		// Reads the settings common to all transactions in a fixed order: personality, software
		// UID, PTID, versions, job size, encryption keys, remote listener, PMS URL, QoS, serial
		// number and locale. It ends by stamping the last transaction time. Most malformed values
		// are logged or skipped so later settings still apply.
		Logger.log(Level.FINER, "This is handlePTSResponse().");
		String parsedParam;

		parsedParam = (String)responseParams.get("personality");
		if (parsedParam != null) {
			Logger.log(Level.FINER, "handlePTSResponse() obtained a personality value...");
			String productPersonality = ServerSettings.getProductPersonality();
			// Personality names compare case-insensitively, so a change of case alone is treated
			// as no change.
			if (parsedParam.equalsIgnoreCase(productPersonality)) {
				Logger.log(Level.FINER, "... obtained personality value (" + parsedParam
						+ ") is the same as the existing personality; no change required.");
			} else if (ServerSettings.isPersonalityRecognized(parsedParam)) {
				// Only an offline system applies a new personality, by loading settings and
				// resetting defaults for it. Any Throwable there is logged and the rest of the
				// reply still runs.
				if (AppEnvironment.getInstance().isOffline()) {
					Logger.log(Level.FINER, "... handling personality change from: " + productPersonality + " to " + parsedParam);
					ServerSettings settings = SettingsFactory.createSettings();
					try {
						settings.load();
						settings.setDefaultsForPersonality(parsedParam);
					} catch (Throwable t) {
						Logger.log(Level.FINE, "While handling software personality change, caught Throwable: "
								+ t.getClass().getName() + " - " + t.getMessage());
					}
				} else if (AppEnvironment.isPersonalityUnused()) {
					Logger.log(Level.FINER, "... personality change ignored; this software doesn't use that setting.");
				} else {
					Logger.log(Level.FINER, "... personality change ignored; this software obtains that setting via other means.");
				}
			} else {
				Logger.log(Level.CONFIG, "... obtained personality value (" + parsedParam + ") is not recognized; ignoring.");
			}
		}

		// Three key spellings are accepted in order. The UID is stored only when it is not "null"
		// and differs, ignoring case, from the stored UID.
		parsedParam = (String)responseParams.get("swUID");
		if (parsedParam == null) {
			parsedParam = (String) responseParams.get("swUid");
		}
		if (parsedParam == null) {
			parsedParam = (String) responseParams.get("client_sw_uid");
		}

		if (parsedParam != null && parsedParam.equalsIgnoreCase("null") == false
				&& (parsedParam.equalsIgnoreCase(readConfigString(ConfigSettings.clientSWUID)) == false)) {
			Logger.log(Level.FINER, "... got a sw_uid value... storing... ");
			ConfigManager.getStore().setStringValue(ConfigSettings.clientSWUID, parsedParam);
			Logger.log(Level.FINER, "... sw_uid value stored.");
		}

		// Get PTID if we got one from the PTS Server 
    	String ptidTmp = responseParams.get("PTID");
		// Repeats the PTID capture done on failure, so success and failure both update getPtid.
		if(ptidTmp != null) {
			Logger.log(Level.FINER, "... got a PTID value: " + ptidTmp);
    		ptid = ptidTmp;
    	}

		// Specify "minimum version" value for candidate update check.

		String tmp_val = responseParams.get("client_req_ver");
    	// Versions are normalised by formatVersion first; "null" and "version_undefined" are
    	// skipped. The required version is stored only when not offline, while the current version
    	// below is stored in either mode.
    	if (tmp_val != null) {
    		tmp_val = AppEnvironment.formatVersion( tmp_val );
    		if (tmp_val.equalsIgnoreCase("null") == false &&
    			tmp_val.equalsIgnoreCase("version_undefined") == false) {
				Logger.log(Level.FINER, "PTS specifies requiredVersion: " + tmp_val);
				if (AppEnvironment.getInstance().isOffline() == false) {
    				ConfigManager.getStore().setStringValue(ConfigSettings.requiredVersion, tmp_val);
				}
			}
    	}

		// Specify "current version" value
		tmp_val = responseParams.get("client_cur_ver");
    	if (tmp_val != null) {
    		tmp_val = AppEnvironment.formatVersion( tmp_val );
    		if (tmp_val.equalsIgnoreCase("null") == false &&
    			tmp_val.equalsIgnoreCase("version_undefined") == false) {
				Logger.log(Level.FINER, "PTS specifies currentVersion: " + tmp_val);
    			ConfigManager.getStore().setStringValue(ConfigSettings.currentVersion, tmp_val);
    		}
    	}

		Logger.log(Level.FINER, "... about to parse out jobSizeLimit");
		// A positive number enables the job size limit with that value, for example "500"; zero or
		// a negative number disables it. A non-number leaves both settings untouched.
		String strJobSizeLimit = responseParams.get("jobSizeLimit");
		if (strJobSizeLimit != null) {
			try {
				int sizeLimit = Integer.parseInt(strJobSizeLimit);

				if (sizeLimit > 0) {
					ConfigManager.getStore().setBooleanValue(ConfigSettings.enableMaximumJobSizeLimit, true);
					ConfigManager.getStore().setIntOption(ConfigSettings.maximumJobSize, sizeLimit);
				} else {
					ConfigManager.getStore().setBooleanValue(ConfigSettings.enableMaximumJobSizeLimit, false);
				}
			} catch (NumberFormatException e) {
			}
		}

		short keyAlgId;
		// Without a key algorithm, a PtidFetcher forces the policy to "Never", and no key fields
		// are touched.
		String hv = responseParams.get("keyAlgorithm");
		if (hv == null) {
			hv = responseParams.get("key_algorithm");
		}
		if (hv == null) {
			if (this instanceof PtidFetcher) {
				forceCrypto = "Never";
			}
		} else {
			try {
				keyAlgId = Short.parseShort(hv);
			} catch (NumberFormatException e) {
				// A non-numeric ID becomes 0 and then goes through the same known-algorithm test
				// as any other value.
				keyAlgId = 0;
			}
			if (((CipherKeySizes.isKnownAlgorithm(keyAlgId))) == false) {
				Logger.log(Level.CONFIG,"PTS Response contains unrecognized encryption algorithm ID: " + hv + "; ignoring.");
			} else {
				// The following values are used only if the PTS Response
				// specifies a recognized key algorithm.
				hv = responseParams.get("publicKey");
				// Each key value below comes from the reply (either spelling), else from the field
				// already set, else from the stored setting.
				if (hv == null) {
					hv = responseParams.get("public_key");
				}
				if (hv == null) {
					if (publicKey == null) {
						publicKey = readConfigString(ConfigSettings.rsaPublicKey);
					}
				}
				else {
					publicKey = hv;
				}


				hv = responseParams.get("privateKey");
				if (hv == null) {
					hv = responseParams.get("private_key");
				}
				if (hv == null) {
					if (privateKey == null) {
						privateKey = readConfigString(ConfigSettings.rsaPrivateKey);
					}
				}
				else {
					privateKey = hv;
				}


				hv = responseParams.get("privateKeyFormat");
				if (hv == null) {
					hv = responseParams.get("private_key_format");
				}
				if (hv == null) {
					if (privateKeyFormat == null) {
						privateKeyFormat = readConfigString(ConfigSettings.rsaPrivateKeyFormat);
					}
				}
				else {
					privateKeyFormat = hv;
				}


				hv = responseParams.get("rsaKeypairTimestamp");
				if (hv == null) {
					hv = responseParams.get("keypair_timestamp");
				}
				if (hv == null) {
					if (keypairTimestamp == null) {
						keypairTimestamp = readConfigString(ConfigSettings.rsaKeyPairTimestamp);
					}
				}
				else {
					keypairTimestamp = hv;
				}


				hv = responseParams.get("encryptionAlgorithmID");
				if (hv == null) {
					hv = responseParams.get("encryption_algorithm_id");
				}
				if (hv == null) {
					if (encryptionAlgorithmId == -1) {
						// A stored ID that is not a number throws NumberFormatException, which
						// doTransaction reports as a wrapped PTSException.
						encryptionAlgorithmId = Integer.parseInt(readConfigString(ConfigSettings.encryptionAlgorithmID));
					}
				}
				else {
					encryptionAlgorithmId = Integer.parseInt(hv);
				}


				hv = responseParams.get("forceCrypto");
				if (hv == null) {
					hv = responseParams.get("force_crypto");
				}
				if (hv == null) {
					if (forceCrypto == null) {
						forceCrypto = readConfigString(ConfigSettings.encryptionPolicy);
					}
				}
				else {
					try {
						// A flag of 1 means "Always" and any other number "Optionally"; a
						// non-numeric flag keeps the previous policy.
						int forceFlag = Short.parseShort(hv);
						forceCrypto = (forceFlag == 1 ? "Always" : "Optionally");
					} catch (NumberFormatException ignore) {
						// keep the previous forceCrypto value
					}
				}

				// only config and bind transactions store the values
				if (this instanceof PdsConfigTransaction || this instanceof BindPrinterTransaction) {
					// Other transaction types only update the fields, which callers can read,
					// without writing them to the store.
					storeEncryptionParams();
				}
			}
		}

		// Offline systems keep a list of remote listeners; online systems keep a single listener
		// in flat settings in the else branch.
		if (AppEnvironment.getInstance().isOffline()) {
			Logger.log(Level.FINER, "... new Remote Listener parsing implementation...");
			// Only a positive numeric poll rate is stored; zero, negative and non-numeric values
			// are ignored.
			String tmpStr = responseParams.get("remoteIppPoll");

			if (tmpStr != null && tmpStr.length() > 0) {
				try {
					int rate = Integer.parseInt(tmpStr);
					if (rate > 0) {
						ConfigManager.getStore().setIntOption(ConfigSettings.pollingRate,
								Integer.parseInt(tmpStr));
					}
				} catch (NumberFormatException ignore) {
				}
			}
			Logger.log(Level.FINER, "... got the remoteIppPoll rate: " + tmpStr);

			// Collect all supplied Remote Listener data into a new
			// SettingsList and store it at the end.
			SettingsList listList = new SettingsList();
			RemoteListenerSettings listener;
			UrlParser parser;
			String checkJobsUri;
			String theUrl;
			String thePort;
			String theCJPort;
			String uriKey;
			String pwdKey;
			String checkJobsKey;
			int index = 0;
			// Index -1 reads the unsuffixed keys; when that URL is present it becomes the only
			// listener because of the break below. Otherwise indexes 0 to 9 are read, so at most
			// ten listeners are kept, and indexes without a URL are skipped.
			for (int i = -1; i < 10; i++) {
				Logger.log(Level.FINER, "... parsing out Remote Listener data index: " + i);
				uriKey = appendIndex("remoteIppUri", i);
				pwdKey = appendIndex("remoteIppPwd", i);
				checkJobsKey = appendIndex("checkJobsUri", i);
				theUrl = responseParams.get(uriKey);
				thePort = responseParams.get(pwdKey);
				checkJobsUri = responseParams.get(checkJobsKey);
				// Skip indexes without a Remote Listener URL.
				if (theUrl == null || theUrl.length() == 0) {
					continue;
				}
				listener = new RemoteListenerSettings();
				try {
					parser = new UrlParser(theUrl);
					listener.useSsl = (parser.getScheme().equalsIgnoreCase("https")) ? true
							: false;
					listener.hostPort = (parser.getPort() < 0) ? (parser.getScheme()
							.equalsIgnoreCase("https")) ? 443 : 80 : parser
									.getPort();
									listener.hostAddress = parser.getHost();
									if (parser.getPath() != null && parser.getPath().length() > 1) {
										listener.hostAddress += parser.getPath();
									}
				} catch (Exception e) {
					Logger.log(Level.WARNING, "While parsing Remote Listener URL " + theUrl
							+ ", caught Exception: " + e.getClass().getName() + " - "
							+ e.getMessage());
					continue;
				}
			
				if (thePort != null && thePort.length() > 0) {
					// thePort holds the value of the remoteIppPwd key and becomes the listener
					// password only when non-empty.
					listener.password = thePort;
				}
				listener.enabled = true;
				if (checkJobsUri != null && checkJobsUri.length() > 0) {
					try {
						parser = new UrlParser(checkJobsUri);
						// The check-jobs port is the URL's port, else 443 for https and 80
						// otherwise. Any failure only disables check-jobs for this listener.
						theCJPort = (parser.getPort() == -1) ? (parser.getScheme()
								.equalsIgnoreCase("https")) ? "443" : "80" : Integer
								.toString(parser.getPort());
						listener.checkJobsPort = Integer.parseInt(theCJPort);
						listener.checkJobsEnabled = true;
					} catch (Exception e) {
						Logger.log(Level.WARNING, "While parsing CheckJobs URL "
								+ checkJobsUri + ", caught Exception: "
								+ e.getClass().getName() + " - " + e.getMessage()
								+ "; ignoring!");
						listener.checkJobsEnabled = false;
					}
				} else {
					listener.checkJobsEnabled = false;
				}
				Logger.log(Level.FINER, "Adding a remoteListener; index number: " + index);
				if (index + 1 > listList.size()) {
					listList.add(listener);
				} else {
					listList.set(index, listener);
				}
				Logger.log(Level.FINER, "... added the remoteListener");
				index++;
				if (i == -1) {
					break;
				}
			}
			// The list is saved only when at least one listener was built, so an offline reply
			// without listener URLs leaves the stored list as it was.
			if (index > 0) {
				Logger.log(Level.FINER, "... obtained at least one Remote Listener... saving...");
				try {
					listList.save(false);
					Logger.log(Level.FINER, "... Remote Listener data saved.");
				} catch (Throwable t) {
					Logger.log(Level.FINE, 
					"While processing Remote Listener configuration data, caught Throwable: "
					+ t.getClass().getName() + " - " + t.getMessage());
				}
			}
		} else {
			Logger.log(Level.FINER, "... using original implementation for Remote Listener...");
			UrlParser parser;
			int port;
			String tmpStr;
			tmpStr = responseParams.get("remoteIppUri");
			if (tmpStr != null) {
				Logger.log(Level.FINER, "handlePTSResponse() obtained remoteIppUri value: " + tmpStr);
				try {
					parser = new UrlParser(tmpStr);
					ConfigManager.getStore().setBooleanValue(ConfigSettings.proxyUsesSSL,
							parser.getScheme().equals("https"));
					// Without a port in the URL, the direct port is 443 for https and 80
					// otherwise.
					if (parser.getPort() > 0) {
						ConfigManager.getStore().setIntOption(ConfigSettings.directPort,
								parser.getPort());
					} else {
						ConfigManager.getStore().setIntOption(ConfigSettings.directPort,
								parser.getScheme().equals("https") ? 443 : 80);
					}
					if (parser.getHost() != null) {
						ConfigManager.getStore().setStringValue(ConfigSettings.proxyServerIP,
								parser.getHost());
					}
				} catch (Exception e) {
				}
			}
			// The password and the poll rate below are stored whenever present; a non-numeric rate
			// is skipped.
			tmpStr = responseParams.get("remoteIppPwd");
			if (tmpStr != null) {
				ConfigManager.getStore().setStringValue(ConfigSettings.password, tmpStr);
			}
			tmpStr = responseParams.get("remoteIppPoll");
			try {
				if (tmpStr != null) {
					ConfigManager.getStore().setIntOption(ConfigSettings.pollingRate,
							Integer.parseInt(tmpStr));
			}
			} catch (NumberFormatException nfe) {
				// ignore an unparseable polling rate
			}
			tmpStr = responseParams.get("checkJobsUri");
			if (tmpStr != null) {
				Logger.log(Level.FINER, "handlePTSResponse() obtained checkJobsUri value: " + tmpStr);
				try {
					parser = new UrlParser(tmpStr);
					port = parser.getPort();
					// Without a port in the check-jobs URL, the service port is stored as "631".
					if (port > 0) {
						ConfigManager.getStore().setStringValue(ConfigSettings.checkJobsServicePort,
								Integer.toString(port));
					} else {
						ConfigManager.getStore().setStringValue(ConfigSettings.checkJobsServicePort,
							"631");
					}
					tmpStr = parser.getHost();
					if (tmpStr != null) {
						ConfigManager.getStore().setStringValue(ConfigSettings.checkJobsServiceIP,
								tmpStr);
					}
				} catch (Exception e) {
			}
		}
		}

		// A missing PMS URL clears the help setting only for a configuration transaction; other
		// transactions leave it unchanged.
		tmp_val = responseParams.get("pmsURL");
		if (tmp_val == null) {
			tmp_val = responseParams.get("pms_url");
		}
		if (tmp_val == null) {
			if (this instanceof PdsConfigTransaction) {
				Logger.log(Level.FINE, "PTS Response did not contain a PMS URL value; resetting and disabling PMS notification feature.");
				AppEnvironment.getInstance().setHelpVersion(null);
			}
		} else {
			Logger.log(Level.FINE, "PTS Reponse contained PMS URL value: " + tmp_val);
			AppEnvironment.getInstance().setHelpVersion(tmp_val);
			}

    	// The same rule holds for the QoS URL: only a configuration transaction disables the
    	// feature when the URL is missing.
    	tmp_val = responseParams.get("ponmonV1URL");
		if (tmp_val == null) {
			tmp_val = responseParams.get("ponmon_v1_url");
		}
		if (tmp_val == null) {
			if (this instanceof PdsConfigTransaction) {
				Logger.log(Level.FINE, "PTS Response did not contain QoS URL value; resetting and disabling QoS reporting feature.");
				ConfigManager.getStore().setBooleanValue(ConfigSettings.enableQoSFeature, false);
			}
		} else {
			Logger.log(Level.FINE, "PTS Response contained QoS URL value: " + tmp_val);
			// The interval is clamped to 5 through 1440, so "2" becomes 5 and "2000" becomes 1440.
			// A non-number keeps the setting's default.
			int qosVal = (Integer)ConfigSettings.qoSUpdateInterval.defaultValue;
			String hint = responseParams.get("ponmonV1UpdateInterval");
			if (hint == null) {
				hint = responseParams.get("ponmon_v1_updateInterval");
			}
			if (hint == null) {
				Logger.log(Level.FINE, "PTS Response did not contain QoS Interval value; using default value of: "
						  + qosVal);
			} else {
				try {
					Logger.log(Level.FINE, "PTS Reponse included QoS Interval value: " + hint);
					qosVal = Integer.parseInt(hint);
					if (qosVal < 5) {
						qosVal = 5;
					} else if (qosVal > 1440) {
						qosVal = 1440;
					}
					Logger.log(Level.FINER, "Using QoS Interval value: " + qosVal);
				} catch (NumberFormatException nfE) {
					Logger.log(Level.FINE, "Got unexpected Qos Interval value: "
							+ hint + "; ignoring.  Using default value: "
							+ qosVal + " instead.");
				}
			}
			// Only "1" enables status reporting; with no value the setting's default is kept.
			boolean trctlV = (Boolean) ConfigSettings.enablePrinterStatusReporting.defaultValue;
			hint = responseParams.get("enablePrinterStatusReporting");
			if (hint == null) {
				hint = responseParams.get("enable_printer_status_reporting");
			}
			if (hint == null) {
				Logger.log(Level.FINER, "PTS Response did not contain enablePrinterStatusReporting value; using default value of: "
						+ trctlV);
			} else {
				Logger.log(Level.FINE, "PTS Response included enablePrinterStatusReporting value: " + hint);
				trctlV = hint.equals("1");
				Logger.log(Level.FINE, "Using enablePrinterStatusReporting value: " + trctlV);
			}
			// All four QoS settings are written together, and only when the reply gave a URL.
			ConfigManager.getStore().setBooleanValue(ConfigSettings.enableQoSFeature, true);
			ConfigManager.getStore().setStringValue(ConfigSettings.qoSURL, tmp_val);
			ConfigManager.getStore().setIntOption(ConfigSettings.qoSUpdateInterval, qosVal);
			ConfigManager.getStore().setBooleanValue(ConfigSettings.enablePrinterStatusReporting, trctlV);
		}

		// Serial numbers come from serialNo or client_sn_key. A missing value changes nothing, and
		// a verified one is stored only while the server counts as enabled.
		tmp_val = (String)responseParams.get("serialNo");
		if (tmp_val == null) {
			tmp_val = (String)responseParams.get("client_sn_key");
		}
		if (tmp_val != null) {
			// A serial number that fails verification, or a verified one while serverEnable is not
			// "1", wipes the printers and marks both lists as changed. That makes doTransaction
			// apply the configuration on Director and Listener cores.
			if (verifySerial(tmp_val)) {
				if (isServerEnabled()) {
					ConfigManager.getStore().setStringValue(ConfigSettings.directorSerialNumber, tmp_val);
				} else {
					// The serial number is valid but the server is disabled,
					// so wipe out the configured printers.
					resetConfiguration();
					printerListChanged = true;
					userListChanged = true;
				}
			} else {
				// The serial number is not valid, so wipe out the
				// configured printers.
				resetConfiguration();
				printerListChanged = true;
				userListChanged = true;
			}
		}

		// Lowercased before validation. A value that LocaleUtils cannot turn into a locale is
		// logged and not stored.
		tmp_val = responseParams.get("printValetLocale");
		if (tmp_val == null) {
			tmp_val = responseParams.get("print_valet_locale");
		}
		if (tmp_val != null) {
			tmp_val = tmp_val.toLowerCase();
			if (LocaleUtils.toLocale(tmp_val) == null) {
				Logger.log(Level.CONFIG,"Encountered unexpected default Print Valet Locale value: " + tmp_val + "; ignoring.");
			} else {
				Logger.log(Level.FINER, "Setting Default Print Valet Locale using value: " + tmp_val);
				ConfigManager.getStore().setStringValue(ConfigSettings.printValetDefaultLocale, tmp_val);
			}
		}

    	//** lastly (and always) present the last successful transaction timestamp to config data
    	try {
    		// Written even when earlier steps skipped values. If the store cannot be written, the
    		// application shuts down.
    		ConfigManager.getStore().setStringValue(ConfigSettings.ptsTimestamp, 
				Long.toString(System.currentTimeMillis()));
		} catch (Throwable t) {
			AppEnvironment.shutdown(false);
		}
		Logger.log(Level.FINER, "... handlePTSResponse() is completed.");
	}

	/**
	 * Any Throwable from the store, including a missing store, yields null, so callers must treat
	 * null as both unset and unreadable.
	 */
	private String readConfigString(ConfigKey configItem) {
		String theValue = null;
		try {
			ConfigSettings store = ConfigManager.getStore();
			theValue = store.getString(configItem);
		} catch (Throwable t) { }
		return theValue;
	}

	/**
	 * Same as readConfigString, for one element of an indexed setting; null also marks an index
	 * past the end.
	 */
	private String readConfigIndexed(ConfigKey configItem, int index) {
		String theValue = null;
		try {
			ConfigSettings store = ConfigManager.getStore();
			theValue = store.getStringAt(configItem, index);
		} catch (Throwable t) { }
		return theValue;
	}

	/**
	 * Writes the key pair only when both the public and private keys are non-empty; otherwise the
	 * stored crypto settings stay as they were. Format, timestamp and policy are written as they
	 * stand alongside the keys, and any Throwable is logged rather than thrown.
	 */
	private void storeEncryptionParams() {
		// Store the encryption settings
		try {
			// If we do not have enough data about the encryption
			// configuration don't change anything since we will not be able
			// to support crypto driven printing
			if (((privateKey == null) || (privateKey.length() == 0))
					|| ((publicKey == null) || (publicKey.length() == 0))) {
				// Leave crypto settings as is, but don't throw a console error
			} else {
				// Assuming that an existing key is correct, we need to
				// update or set the new encryption configuration data.
				ConfigSettings store = ConfigManager.getStore();
				store.setStringValue(ConfigSettings.rsaPrivateKey, privateKey);
				store.setStringValue(ConfigSettings.rsaPrivateKeyFormat, privateKeyFormat);
				store.setStringValue(ConfigSettings.rsaPublicKey, publicKey);
				store.setStringValue(ConfigSettings.rsaKeyPairTimestamp, keypairTimestamp);
				store.setStringValue(ConfigSettings.encryptionPolicy, forceCrypto);
			}
		} catch (Throwable t) { 
			Logger.log(Level.CONFIG, "While attempting to store encryption parameters, caught Throwable: "
					+ t.getClass().getName() + " - " + t.getMessage());
		}
	}

	/**
	 * Example: ("remoteIppUri", -1) gives "remoteIppUri" and ("remoteIppUri", 3) gives
	 * "remoteIppUri3".
	 */
	private static String appendIndex(String base, int index) {
		StringBuilder output = new StringBuilder(base);

		if (index != -1) {
			output.append(Integer.toString(index));
		}

		return output.toString();
	}

	private boolean verifySerial(String aSerialNumber) {
		return SerialNumber.verify(aSerialNumber);
	}

	/**
	 * Sets the stored serial number to "NONE" and resets the printer list. On an offline Director
	 * it also reloads settings with the "Default" personality; a failure there shuts the
	 * application down with the error.
	 */
	private void resetConfiguration() {
		// Clear all knowledge of the existing serial number
		// Clear all printer and network settings so the
		// user can start fresh if a valid serial number is restored.
		ConfigManager.getStore().setStringValue(ConfigSettings.directorSerialNumber, "NONE");
		PrinterList.resetPrinterList();
		if (AppEnvironment.isDirector()
				&& AppEnvironment.getInstance().isOffline()) {
			try {
				ServerSettings settings = SettingsFactory.createSettings(); 
				settings.load();
				settings.personality = "Default"; // override any previously set value
				settings.setDefaultsForPersonality();
			} catch (Throwable t) {
				Logger.log(Level.FINE, "While attempting to reset configuration data, caught Throwable: "
						+ t.getClass().getName() + " - " + t.getMessage());
				AppEnvironment.shutdownWithError(false, t);
			}
		}
	}

	/**
	 * Returns true when the sizes differ, or when any compared printer's ID is missing from the
	 * map or its stored printer is not equal. Two empty or null inputs count as unchanged.
	 * Example: a map of 2 and a list of 3 gives true at once.
	 */
	private boolean printerListChanged2(Map<String, Printer> originalPrinterMap, List<Printer> compareList) {
		int originalPrinterMapSize = originalPrinterMap == null ? 0 : originalPrinterMap.size();
		int compareListSize = compareList == null ? 0 : compareList.size();
		Logger.log(Level.FINEST, "In printerListChanged(), originalPrinterMapSize is:  " + originalPrinterMapSize + "; compareListSize is: "
				+ compareListSize);
		if (originalPrinterMapSize != compareListSize) {
			Logger.log(Level.FINEST, "printerListChanged() is returning true because the lists are not the same size.");
			return true;
		}
		if (originalPrinterMapSize == 0) {
			Logger.log(Level.FINEST, "printerListChanged() is returning false because the lists are both of size zero.");
			return false;
		}
		
		for (Printer newPrinter : compareList) {
			Printer storedPrinter = originalPrinterMap.get(newPrinter.getPrinterId());
			if (storedPrinter == null) {
				return true;
			}
			else {
				if (!storedPrinter.equals(newPrinter)) {
					return true;
				}
			}
		}
		return false;
	}

	// *****************************************************************
	/**
	 * If the PTS Response has at least one user name and password pair
	 * and the users differ from the stored ones, the existing users are
	 * erased and replaced by the new list.
	 *
	 */
	private boolean processUserData2() {
		// Users are read from suffixes 0, 1, 2 and so on, with no unsuffixed form. A missing name
		// at index 0 is skipped, but a missing name at any later index ends the list. Only users
		// with a standard role are kept.
		String userName;
		String userPassword;
		String userClass;
		boolean isUser;
        UserCredential UserCredential;
		String usidx;

		Logger.log(Level.FINER, "This is processUserData()");
		isUser = false;
		List<UserCredential> userList = null;

		userListChanged = false;

		for (int i = 0; i < Integer.MAX_VALUE; i++) {
			usidx = Integer.toString(i);

          	userName = responseParams.get("userName" + usidx);
        	if (userName == null) {
			    // try underscore output param version
	            userName = responseParams.get("user_name" + usidx);
	        }
          	userPassword = responseParams.get("userPassword" + usidx);
	        if (userPassword == null) {
			    // try underscore output param version
	            userPassword = responseParams.get("user_password" + usidx);
	        }
          	userClass = responseParams.get("userClass" + usidx);
	        if (userClass == null) {
			    // try underscore output param version
	            userClass = responseParams.get("user_class" + usidx);
	        }

            // If there is no value for username, then we are done with
	        // the list
            if (userName == null ) {
                if (i > 0) {
                    break;
                }
            }

      		if (userName != null) {
				// Response contained at least one user credential, so
                // create the user credential list
				if (userList == null) {
					userList  = new ArrayList<UserCredential>();
				}
                UserCredential = new UserCredential();						
				UserCredential.userId = userName;
				UserCredential.password = userPassword;
				UserCredential.role = userClass;
				if (UserCredential.isStandardRole()) {
					userList.add(UserCredential);
		        }
			}
        }// end for
		
		// A reply without usable users leaves the stored users alone. A differing list clears the
		// stored users and then writes the new ones.
		if (userList != null && userList.size() > 0) {
    		if (userListChanged(userList)) {
    			userListChanged = true;
			    clearUserSettings();
	    		storeUsers(userList);
		    }
			isUser = true;
		} else {
			isUser = false;
		}

		Logger.log(Level.FINER, "... processUserData() is completed.");
		return isUser;
	}

	/**
	 * This method clears the user names out of the Config data.
	 *
	 */
	private void clearUserSettings() {
		// Walks the indexes while a user ID can still be read. For each, loadFile is called with
		// the indexed names of the user ID, password and class settings, then the user count is
		// set to 0.
		int ixi;
		for (ixi = 0; ixi < Integer.MAX_VALUE; ixi++) {
			if (readConfigIndexed(ConfigSettings.userID, ixi) == null) {
				break;
			}
			else {
				ConfigManager.getStore().loadFile(ConfigSettings.userID.name + ixi);
				ConfigManager.getStore().loadFile(ConfigSettings.userPassword.name + ixi);
				ConfigManager.getStore().loadFile(ConfigSettings.userClassName.name + ixi);
			}
		}
		// Erase the Number of Users storage
		ConfigManager.getStore().setIntOption(ConfigSettings.numOfUsers, 0);
	}

	/**
	 * New user values are added to existing user values.
	 * There is no set limit on the number of users to be stored
	 *
	 * @param aUserNames
	 */
	private void storeUsers(List<UserCredential> aUserNames) {
		// Null or empty input changes nothing.
		if (aUserNames == null || aUserNames.isEmpty()) {
			return;
		}

		String usernameList[];
		String passwordList[];
		String classNameList[];

		try {
			// The new users are appended after the stored count; example: 2 stored and 3 new give
			// arrays of 5. After clearUserSettings the count reads 0, so the arrays then hold only
			// the new users.
			int numUsers = ConfigManager.getStore().getInt(ConfigSettings.numOfUsers);
			
			int newNumOfUsers = (numUsers + aUserNames.size());
			usernameList = new String[newNumOfUsers];
			passwordList = new String[newNumOfUsers];
			classNameList = new String[newNumOfUsers];
			
			//First read the existing users.
			for (int ixi = 0; ixi < numUsers; ixi++) {
				usernameList[ixi] = readConfigIndexed(ConfigSettings.userID, ixi);
				passwordList[ixi] = readConfigIndexed(ConfigSettings.userPassword, ixi);
				classNameList[ixi] = readConfigIndexed(ConfigSettings.userClassName, ixi);
			}
			//Append the new users
			for (int ixi = 0; ixi < aUserNames.size(); ixi++) {
				UserCredential userCredential = aUserNames.get(ixi);
				int idx = numUsers + ixi;
				usernameList[idx] = userCredential.userId;
				passwordList[idx] = userCredential.password;
				classNameList[idx] = userCredential.role;
			}
			
			//Update the user values
			ConfigManager.getStore().setStringArrayValue(ConfigSettings.userID, usernameList);
			ConfigManager.getStore().setStringArrayValue(ConfigSettings.userPassword, passwordList);
			ConfigManager.getStore().setStringArrayValue(ConfigSettings.userClassName, classNameList);
			// The count is written last, after the three arrays, so it matches their length.
			ConfigManager.getStore().setIntOption(ConfigSettings.numOfUsers, newNumOfUsers);
		
		} catch (ConfigKeyException e) {
			Logger.log(Level.FINEST, "ConfigKeyException: " + e.getMessage());
		}
	}

	//****************************************************************
    private List<UserCredential> loadStoredUsers() {
       // Reads as many users as the stored count says; a ConfigKeyException is logged and the
       // users read so far are returned.
       List<UserCredential> userLoginList = new ArrayList<UserCredential>();

    	int userCount = 0;
    	UserCredential currUser;
    	String tmpUserId;
    	String tmpPassword;
    	String tmpClassName;
    	try{
    		userCount = ConfigManager.getStore().getInt(ConfigSettings.numOfUsers);
    		for (int ixUser = 0; ixUser < userCount; ixUser++) {
    			tmpUserId = readConfigIndexed(ConfigSettings.userID, ixUser);
    			tmpPassword = readConfigIndexed(ConfigSettings.userPassword, ixUser);
    			tmpClassName = readConfigIndexed(ConfigSettings.userClassName, ixUser);
    			currUser = new UserCredential();
				currUser.userId = tmpUserId;
				currUser.password = tmpPassword;
				currUser.role = tmpClassName;
				userLoginList.add(currUser);
    		}
    	} catch (ConfigKeyException e) {
    		Logger.log(Level.FINEST, "ConfigKeyException: " + e.getMessage());
    	}

       return userLoginList;
    }

	//****************************************************************
	private boolean userListChanged(List<UserCredential> theList) {
		// Returns true when the counts differ or when a stored user has no equal entry in the new
		// list; two empty lists count as unchanged. Example: stored {u1, u2} and new {u1, u3}
		// gives true because u2 has no match.
		List<UserCredential> storedUsers = loadStoredUsers();
		int storedUsersSize = storedUsers == null ? 0 : storedUsers.size();
		int theListSize = theList == null ? 0 : theList.size();
		if (storedUsersSize != theListSize) {
			return true;
		}
		if (storedUsersSize == 0) {
			return false;
		}

		UserCredential credential;
		boolean needToAdd;
		for (UserCredential storedUser : storedUsers) {
    		needToAdd = true;
			for (Iterator<UserCredential> it = theList.iterator(); it.hasNext();) {
				credential = it.next();
				if (credential.equals(storedUser)) {
					needToAdd = false;
					break;
				}
			}
			if (needToAdd) {
				return true;
			}
		}
		return false;
	}

	//****************************************************************
	public String getPrinterName() {
		return printerName;
	}

	//****************************************************************
	public String getPrinterNumber() {
		return printerNumber;
	}

	//****************************************************************
	public byte[] getPrinterBytes() {
		// Converts the stored seed text back to bytes in the platform default charset, or returns
		// null when no single bound printer was reported.
		return (printerData == null) ? null : printerData.getBytes();
	}

	//****************************************************************
	public String getPtid() {
		return ptid;
	}

	//****************************************************************
	public String getPasswordMode() {
		// "1" for the UI_EMAIL_PWD transaction type, "3" for every other type, including null.
		return "UI_EMAIL_PWD".equals(transactionType) ? "1" : "3";
	}

	//****************************************************************
	public String getTransactionType() {
		return transactionType;
	}

	//****************************************************************
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Returns the parsed map itself, or null before any reply was parsed.
	 */
	public Map<String, String> getResponseParams() {
		return responseParams;
	}

	/**
	 * Returns a short status string. On non-Windows systems it first checks the network cable,
	 * then checks that the transaction URL can be built and its host resolved. Results are "NO
	 * ERROR" or one of the fixed error strings below.
	 */
	public String diagnoseConnection() {
		String targetUrl;
		String dnsServerList;

		if (AppEnvironment.isWindows() == false) {
			if (SystemUtils.checkNetworkCable() == false) {
				Logger.log(Level.SEVERE, "Unable to detect live network; is the network cable plugged in and is the network alive?");
				return " NET Error: 02 ";
			}
		}

		String hostname = null;
		try {
			targetUrl = getUrl();
		} catch (PTSException e) {
			Logger.log(Level.SEVERE, "Unable to resolve obtain transaction URL due to apparent misconfiguration error: "
							+ e.getClass().getName() + ": " + e.getMessage());
			return "   Error: 001  ";
		}

		try {
			UrlParser parser = new UrlParser(targetUrl);
			hostname = parser.getHost();
			// Resolving the host name is the actual test; the resulting address itself is not
			// used.
			InetAddress ipAddr = InetAddress.getByName(hostname);
			@SuppressWarnings("unused")
			String ipAddress = ipAddr.getHostAddress();
			return "NO ERROR";
		} catch (UnknownHostException e) {
			Logger.log(Level.SEVERE, "Unable to resolve server IP Address for transaction URL: " + targetUrl
							+ " due to an apparent DNS failure: " + e.getClass().getName());
			
			List<String> serverList = AddressValidator.getDnsServers();
			if (serverList.size() == 0) {
				Logger.log(Level.SEVERE, "Unable to locate any DNS Servers!  Please check your network configuration and retry.");
			} else {
				Logger.log(Level.INFO, "Found " + serverList.size() + " DNS Server" + (serverList.size() == 1? "": "s") + " but still unable to resolve transaction URL: " + targetUrl);
				Logger.log(Level.INFO, "DNS Server list follows... ");
				for (String aServer : serverList) {
					Logger.log(Level.INFO, "DNS Server name or address: " + aServer);
				}
			}
			
			Logger.log(Level.SEVERE, "Problems with the DNS Server(s) or configuration may require you to restart this software.");
			dnsServerList = AddressValidator.getDnsServerDescription();
			Logger.log(Level.SEVERE,"Current DNS Servers: " + dnsServerList);

			// After a DNS failure, non-Windows systems also restart the network before the error
			// is returned.
			if (AppEnvironment.isWindows() == false) {
				// For non-Windows systems, try a network restart.
				SystemUtils.restartNetwork();
			}

			return " DNS Error: 03 ";
		} catch (Exception e) {
			Logger.log(Level.SEVERE, "Unable to resolve server IP Address for transaction URL: " + targetUrl + " due to an apparent misconfiguration error: "
							+ e.getClass().getName() + ": " + e.getMessage());
			return "   Error: 002  ";
		} catch (Throwable t) {
			Logger.log(Level.SEVERE, "Caught throwable while resolving transaction URL: "
							+ targetUrl + ": " + t.getClass().getName() + ": "
							+ t.getMessage());
			return " DNS Error: 04 ";
		}
	}

	public void closeRequest() {
		// Releases the HTTP client of the latest exchange; doTransaction does the same in its
		// finally block.
		HttpUtil.cleanupResource(httpRequest);
	}
}
