/*
 * Answers a request for printer attributes by writing printer-group values for one destination
 * into the response held by an IPPTransport. handleRequest first settles the product identity
 * strings. It then refuses with a status code if local spooling is disabled or the job directory
 * cannot be ensured; otherwise it resolves the destination from the request path and reads its
 * state and native formats. Next comes a long run of independent blocks, each gated by
 * isAttributeRequested, plus three attributes written for every request that is not refused.
 * Vendor clients get rewritten identity strings and extra pon-* attributes, and any failure is
 * logged and rethrown as a PIIException.
 */
package com.sollavik.focus.common.webserver.ipp;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.IPPPrinter;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.pii.IPPMediaName;
import com.sollavik.focus.common.pii.IPPTransport;
import com.sollavik.focus.common.pii.PIIAttribute;
import com.sollavik.focus.common.pii.PIICollectionItem;
import com.sollavik.focus.common.pii.PIIException;
import com.sollavik.focus.common.pii.PIISimpleItem;
import com.sollavik.focus.common.pii.PiiUtility;
import com.sollavik.focus.common.util.DelimitedTokenizer;
import com.sollavik.focus.common.util.UrlParser;
import com.sollavik.focus.common.webserver.UserAgentInfo;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GetPrinterAttributesOperation extends IPPOperation
	{
	/**
	 * Names of the pon-* attributes this operation handles beyond its base set. The set is built
	 * once per class load and handed by reference to each instance as extraKnownAttributes, so it
	 * must not be changed after the static block.
	 */
	private static final Set<String> ponAttributeNames;

	static
		{
		// Capacity 5 covers the three fixed names plus the optional anonymity one. The anonymity
		// flag is read here only once, at class load, so a later change to the setting does not
		// add or remove the name; handleRequest rechecks the flag before writing the value.
		ponAttributeNames = new HashSet<String>(5);
		ponAttributeNames.add("pon-encryption-supported");
		ponAttributeNames.add("pon-encryption-public-key");
		ponAttributeNames.add("pon-privacy-supported");
		if (ServerSettings.getEnablePrinterAnonymityControl())
			{
			ponAttributeNames.add("pon-anonymity-level-supported");
			}
		}

	public GetPrinterAttributesOperation(Map<String, String> parameterMap, IPPTransport transport, UrlParser serverContext, UserAgentInfo userAgentInfo)
		{
		// Passes the fixed operation code 11 and the request context up to IPPOperation, then
		// stores the shared pon-* name set in the inherited extraKnownAttributes field.
		super(11, parameterMap, transport, serverContext, userAgentInfo);
		extraKnownAttributes = ponAttributeNames;
		}

	/**
	 * Adds the requested printer attributes to the response.
	 */
	@Override
	public void handleRequest(IPPTransport transport) throws PIIException
		{
		Logger.log(Level.FINER, "This is GetPrinterAttributesOperation.processRequest()...");

		// Every step runs inside this try, including the early refusals. The catches below turn
		// any PIIException, Exception or Throwable into a PIIException, and the closing FINER log
		// runs only when the body falls through without returning.
		try
			{
			// These defaults are the build's code name and full version. They feed
			// printer-make-and-model, server-class and server-version.
			String productIdentifier = "AcmeCorp";
			String productName = AppEnvironment.getInstance().getProductCodeName();
			String productVersion = AppEnvironment.getInstance().getFullVersion();
	    	String printJobDirectory = ServerSettings.getPrintJobDirectory();
			// Only vendor clients see rewritten identity strings; every other client gets the
			// defaults above unchanged.
			if (serverContext.isVendorClient())
				{
				// PWC requires Experimental identifiers
				if (ServerSettings.getOverrideSoftwareNameForPWC())
					{
					// With the override on, all three parts become fixed placeholders whatever the
					// real build is.
					productIdentifier = "Experimental";
					productName = "Experimental";
					productVersion = "0.1aa";
					}
				else
					{
					productName = "Focus";
					// String.compareTo works character by character, so this test is lexical, not
					// numeric. A version of at least three characters that sorts before "2.6AA"
					// keeps only its last two characters behind a fixed prefix. Example: "2.5AB"
					// compares negative and its postfix is "AB", giving "2.6AB", or "2.9AB" when
					// offline. "2.6AA" itself compares 0 and is kept as is.
					if (productVersion.compareTo("2.6AA") <= -1 && productVersion.length() > 2) 
						// Older versions are reported as 2.6 or 2.9 followed by their last two characters.
						{
						String postfixExtra = productVersion.substring(productVersion.length() - 2);
						if (AppEnvironment.getInstance().isOffline())
							productVersion = "2.9" + postfixExtra;
						else
							productVersion = "2.6" + postfixExtra;
						}
					}
				}

			// The three identity parts are joined with single spaces, e.g. "Experimental
			// Experimental 0.1aa" in the override case. Only printer-make-and-model reads the
			// result.
			String makeAndModel = productIdentifier + " " + productName + " " + productVersion;

			// Each refusal sets status 1286 and returns before this method adds any printer
			// attribute; the log text names this status as not-accepting-jobs.
			if (!AppEnvironment.getInstance().isPolicyEnabled())
				{
				String msg = "This server is not configured to spool job data locally; returning IPPERR_NOT_ACCEPTING_JOBS.";
				Logger.log(Level.FINE, msg);

				transport.setStatus((short) 1286);

				return;
				}

			// The directory check runs only once spooling is enabled. A false result from
			// ensureJobDirectory gets the same status as the policy refusal, so the status alone
			// does not tell the two cases apart.
			if (!ensureJobDirectory(printJobDirectory))
				{
				String msg = "The configured print job directory could not be accessed; returning IPPERR_NOT_ACCEPTING_JOBS.";
				Logger.log(Level.FINE, msg);

				transport.setStatus((short) 1286);

				return;
				}

			// Starts at 5, and keeps that value for destinations that findDestination does not
			// find; only a found destination is asked through getDestinationPrinterState. The
			// value drives both printer-state and printer-is-accepting-jobs, which is true only
			// for 3.
			int printerState = 5;

			String printerUri = getPrinterUri();

    		// The device id is the request path of the printer URI after
    		// Destination.normalizePrinterNumber. The same id creates a destination when none is
    		// found, so every later block has a non-null destination.
    		String deviceId = Destination.normalizePrinterNumber(getRequestPath(printerUri));
    		
			Destination destination = findDestination(deviceId);
			
			if(destination == null)
				{
				destination = Destination.createDestination(deviceId);
				}
			else
				{
				printerState = getDestinationPrinterState(destination);
				}
			
			// The native formats gate document-format-supported and the jpeg, pdf and urf blocks
			// below.
			Set<Short> formats = destination.getNativelySupportedFormats();

			// Each block below follows one pattern: values go into group tag 4 and are written
			// only if isAttributeRequested names them, and repeated calls under one name are how
			// several values are given, in call order. The second byte is the value tag and has to
			// match the encoding of the value, e.g. int2ByteArray with 33 or 35, a one-byte array
			// with 34, rangeOfInteger with 51.
			if (isAttributeRequested("printer-uri-supported"))
				{
				// Sends the printer URI after toIppScheme, whereas printer-more-info below sends
				// the raw printerUri.
				transport.setAttributeValue((byte) 4, "printer-uri-supported",
						(byte) 69, toIppScheme(printerUri), false);
				}

			if (isAttributeRequested("uri-security-supported"))
				{
				// A single fixed value that nothing in the destination changes.
				String securityProtocol = "none";

				transport.setAttributeValue((byte) 4, "uri-security-supported",
						(byte) 68, securityProtocol, false);
				}

			if (isAttributeRequested("uri-authentication-supported"))
				{
				// toAuthMethods expands the string form of the destination's server authentication
				// type into one value per method, each written under the same attribute name.
				String[] authMethods = toAuthMethods(destination.ippServerAuthenticationType.toString());

				for (String authMethod : authMethods)
				{
				transport.setAttributeValue((byte) 4, "uri-authentication-supported",
						(byte) 68, authMethod, false);
				}
				}

			if (isAttributeRequested("printer-name"))
				{
				// The printer name is the destination's printer id and goes out with tag 66, while
				// location and info below use 65.
				transport.setAttributeValue((byte) 4, "printer-name", (byte) 66,
						destination.getPrinterId(), false);
				}

			if (isAttributeRequested("printer-location"))
				{
				// Location and info both send the literal text "no-value" rather than leaving the
				// attribute out.
				transport.setAttributeValue((byte) 4, "printer-location", (byte) 65,
						"no-value", false);
				}

			if (isAttributeRequested("printer-info"))
				{
				transport.setAttributeValue((byte) 4, "printer-info", (byte) 65,
						"no-value", false);
				}

			if (isAttributeRequested("printer-more-info"))
				{
				transport.setAttributeValue((byte) 4, "printer-more-info", (byte) 69,
						printerUri, false);
				}

			if (isAttributeRequested("printer-make-and-model"))
				{
				transport.setAttributeValue((byte) 4, "printer-make-and-model",
						(byte) 65, makeAndModel, false);
				}

			if (isAttributeRequested("printer-state"))
				{
				// printer-state is always returned.
				}

			// Written whatever was requested, together with printer-state-reasons fixed at "none",
			// whatever the destination state.
			transport.setAttributeValue((byte) 4, "printer-state", (byte) 35,
					PiiUtility.int2ByteArray(printerState), false);

			// printer-state-reasons is always returned.
			transport.setAttributeValue((byte) 4, "printer-state-reasons",
					(byte) 68, "none", false);

			if (isAttributeRequested("ipp-versions-supported"))
				{
				// Three values, sent in the order 1.0, 1.1, 2.0.
				transport.setAttributeValue((byte) 4, "ipp-versions-supported",
						(byte) 68, "1.0", false);

				transport.setAttributeValue((byte) 4, "ipp-versions-supported",
						(byte) 68, "1.1", false);

				transport.setAttributeValue((byte) 4, "ipp-versions-supported",
						(byte) 68, "2.0", false);

				}

			if (isAttributeRequested("operations-supported"))
				{
				// Nine operation codes in ascending order, each packed with int2ByteArray. Code 11
				// is the same one this operation passes to its superclass.
				transport.setAttributeValue((byte) 4, "operations-supported",
						(byte) 35, PiiUtility.int2ByteArray(2), false);
				transport.setAttributeValue((byte) 4, "operations-supported",
						(byte) 35, PiiUtility.int2ByteArray(3), false);
				transport.setAttributeValue((byte) 4, "operations-supported",
						(byte) 35, PiiUtility.int2ByteArray(4), false);
				transport.setAttributeValue((byte) 4, "operations-supported",
						(byte) 35, PiiUtility.int2ByteArray(8), false);
				transport.setAttributeValue((byte) 4, "operations-supported",
						(byte) 35, PiiUtility.int2ByteArray(9), false);
				transport.setAttributeValue((byte) 4, "operations-supported",
						(byte) 35, PiiUtility.int2ByteArray(10), false);
				transport.setAttributeValue((byte) 4, "operations-supported",
						(byte) 35, PiiUtility.int2ByteArray(11), false);
				transport.setAttributeValue((byte) 4, "operations-supported",
						(byte) 35, PiiUtility.int2ByteArray(12), false);
				transport.setAttributeValue((byte) 4, "operations-supported",
						(byte) 35, PiiUtility.int2ByteArray(13), false);
				}


			if (isAttributeRequested("charset-configured"))
				{
				// The charset and language answers are fixed at utf-8 and en-us; nothing in this
				// method reads the request's own charset or language.
				transport.setAttributeValue((byte) 4, "charset-configured", (byte) 71,
						"utf-8", false);
				}

			if (isAttributeRequested("charset-supported"))
				{
				transport.setAttributeValue((byte) 4, "charset-supported",
						(byte) 71, "utf-8", false);
				}

			if (isAttributeRequested("natural-language-configured"))
				{
				transport.setAttributeValue((byte) 4, "natural-language-configured",
						(byte) 72, "en-us", false);
				}

			if (isAttributeRequested("generated-natural-language-supported"))
				{
				transport.setAttributeValue((byte) 4, "generated-natural-language-supported",
						(byte) 72, "en-us", false);
				}

			if (isAttributeRequested("document-format-default"))
				{
				// The default is always application/octet-stream, even when that type is not among
				// the native formats listed next.
				transport.setAttributeValue((byte) 4, "document-format-default",
						(byte) 73, "application/octet-stream", false);
				}

			if (isAttributeRequested("document-format-supported"))
				{
				// One value per native format, in the Set's iteration order, with each format
				// mapped to its MIME type through DocumentInfo.FORMAT_MIME_TYPES.
				for (Short format : formats)
					{
					transport.setAttributeValue((byte) 4, "document-format-supported",
							(byte) 73, DocumentInfo.FORMAT_MIME_TYPES.get(format), false);
					}
				}

			if (isAttributeRequested("printer-is-accepting-jobs"))
				{
				// printer-is-accepting-jobs is always returned.
				}

			// Also unconditional: one byte, 1 when printerState is 3 and 0 otherwise, so a
			// destination that was not found (state 5) reports not accepting.
			transport.setAttributeValue((byte) 4, "printer-is-accepting-jobs",
					(byte) 34, new byte[] {(byte) ((printerState == 3) ? 1 : 0)}, false);

			if (isAttributeRequested("pdl-override-supported"))
				{
				transport.setAttributeValue((byte) 4, "pdl-override-supported",
						(byte) 68, "not-attempted", false);
				}

			if (isAttributeRequested("printer-up-time"))
				{
				// The value comes from the inherited getPrinterUpTime and is sent with tag 33.
				int upTime = getPrinterUpTime();
				transport.setAttributeValue((byte) 4, "printer-up-time",
						(byte) 33, PiiUtility.int2ByteArray(upTime), false);
				}

			if (isAttributeRequested("color-supported"))
				{
				// color-supported and print-color-mode-supported both follow destination.isColour:
				// a 1 or 0 byte for the first, "color" or "monochrome" for the second.
				transport.setAttributeValue((byte) 4, "color-supported",
						(byte) 34, new byte[] {(byte) (destination.isColour ? 1 : 0)}, false);
				}

			if (isAttributeRequested("print-color-mode-supported"))
				{
				transport.setAttributeValue((byte) 4, "print-color-mode-supported",
						(byte) 68, destination.isColour ? "color" : "monochrome", false);
				}

			if (isAttributeRequested("compression-supported"))
				{
					// "none" is always listed. "gzip" is added unless the compression policy
					// equals "Never" exactly; this test is case-sensitive, unlike the encryption
					// policy checks further down.
					transport.setAttributeValue((byte) 4, "compression-supported",
							(byte) 68, "none", false);
					if (!ServerSettings.getCompressionPolicy().equals("Never"))
						{
						transport.setAttributeValue((byte) 4, "compression-supported",
								(byte) 68, "gzip", false);
						}
					
				}

			if (isAttributeRequested("copies-default"))
				{
				transport.setAttributeValue((byte) 4, "copies-default", (byte) 33,
						PiiUtility.int2ByteArray(1), false);
				}

			if (isAttributeRequested("copies-supported"))
				{
				// Copies are offered as the range 1 to 100, while copies-default is 1.
				transport.setAttributeValue((byte) 4, "copies-supported",
						(byte) 51, PiiUtility.rangeOfInteger(1, 100), false);
				}

			if (isAttributeRequested("multiple-document-jobs-supported"))
				{
				// A single false byte.
				transport.setAttributeValue((byte) 4, "multiple-document-jobs-supported",
						(byte) 34, new byte[] {0}, false);
				}

			if (isAttributeRequested("multiple-operation-time-out"))
				{
				transport.setAttributeValue((byte) 4, "multiple-operation-time-out",
						(byte) 33, PiiUtility.int2ByteArray(1), false);
				}

			if (isAttributeRequested("server-class"))
				{
				// server-class and server-version reuse productName and productVersion after any
				// vendor-client rewriting above.
				transport.setAttributeValue((byte) 4, "server-class", (byte) 68,
						productName, false);
				}

			if (isAttributeRequested("server-version"))
				{
				transport.setAttributeValue((byte) 4, "server-version", (byte) 68,
						productVersion, false);
				}

			if (isAttributeRequested("queued-job-count"))
				{
				// Asks the shared file writer for its job count, passing false, and sends the
				// result unchanged.
				int activeJobs = PJAFileWriterLocator.getPJAFileWriter().getJobCount(false);
				transport.setAttributeValue((byte) 4, "queued-job-count", (byte) 33,
						PiiUtility.int2ByteArray(activeJobs), false);
				}

			if (isAttributeRequested("job-k-octets-supported"))
				{
				// When the limit is enabled, the upper bound is the configured limit times 1024 *
				// 1024 in int arithmetic; otherwise it is Integer.MAX_VALUE. E.g. a limit of 50
				// gives the range 0 to 52428800. The jpeg and pdf k-octets blocks repeat this
				// exact expression.
				transport.setAttributeValue((byte) 4, "job-k-octets-supported",
						(byte) 51,
						PiiUtility.rangeOfInteger(0, ServerSettings.getEnableMaxJobSizeLimit() ? 
								(ServerSettings.getMaxJobSizeLimit() * 1024 * 1024) : Integer.MAX_VALUE), false);
				}

			// Each jpeg-* and pdf-* attribute needs both a request for it and the matching native
			// format; if either is missing it is silently skipped.
			if (isAttributeRequested("jpeg-k-octets-supported") && formats.contains(DocumentInfo.FORMAT_JPEG))
				{
				transport.setAttributeValue((byte) 4, "jpeg-k-octets-supported",
						(byte) 51,
						PiiUtility.rangeOfInteger(0, ServerSettings.getEnableMaxJobSizeLimit() ?
								(ServerSettings.getMaxJobSizeLimit() * 1024 * 1024) : Integer.MAX_VALUE), false);
				}

			if (isAttributeRequested("jpeg-x-dimension-supported") && formats.contains(DocumentInfo.FORMAT_JPEG))
				{
				transport.setAttributeValue((byte) 4, "jpeg-x-dimension-supported",
						(byte) 51, PiiUtility.rangeOfInteger(0, 65535), false);
				}

			if (isAttributeRequested("jpeg-y-dimension-supported") && formats.contains(DocumentInfo.FORMAT_JPEG))
				{
				transport.setAttributeValue((byte) 4, "jpeg-y-dimension-supported",
						(byte) 51, PiiUtility.rangeOfInteger(1, 65535), false);
				}

			if (isAttributeRequested("pdf-k-octets-supported") && formats.contains(DocumentInfo.FORMAT_PDF))
				{
				transport.setAttributeValue((byte) 4, "pdf-k-octets-supported",
						(byte) 51,
						PiiUtility.rangeOfInteger(0, ServerSettings.getEnableMaxJobSizeLimit() ? 
								(ServerSettings.getMaxJobSizeLimit() * 1024 * 1024) : Integer.MAX_VALUE), false);
				}

			if (isAttributeRequested("pdf-versions-supported") && formats.contains(DocumentInfo.FORMAT_PDF))
				{
				// adobe-1.3 and adobe-1.4 are listed for every PDF-capable destination. adobe-1.5
				// to adobe-1.7 are added only for plain, file or DocApi devices.
				transport.setAttributeValue((byte) 4, "pdf-versions-supported", 
						(byte) 68, "adobe-1.3", false);
				transport.setAttributeValue((byte) 4, "pdf-versions-supported", 
						(byte) 68, "adobe-1.4", false);

				if ((destination.isPlainDevice() || destination.isFileDevice()
						|| destination.isDocApiDevice()))
					{
					transport.setAttributeValue((byte) 4, "pdf-versions-supported", 
							(byte) 68, "adobe-1.5", false);
					transport.setAttributeValue((byte) 4, "pdf-versions-supported", 
							(byte) 68, "adobe-1.6", false);
					transport.setAttributeValue((byte) 4, "pdf-versions-supported", 
							(byte) 68, "adobe-1.7", false);
					}
				}

			if (isAttributeRequested("urf-supported") && formats.contains(DocumentInfo.FORMAT_URF))
				{
				// For an IPPPrinter with a non-empty URF parameter, each comma-separated token
				// becomes one value, e.g. "W8,SRGB24" gives two. A missing or empty parameter, or
				// any other destination type, falls back to bindTransport's defaults.
				if(destination instanceof IPPPrinter)
					{
					String urfString = ((IPPPrinter)destination).getAdditionalParameters().get("URF");
					if((urfString == null) || (urfString.length() == 0))
						{
						bindTransport(transport);
						}
					else 
						{
						DelimitedTokenizer tokenizer = new DelimitedTokenizer(",", urfString);
						String token = null;
						while((token = tokenizer.nextToken()) != null)
							{
							transport.setAttributeValue((byte) 4, "urf-supported", 
									(byte) 68, token, false);
							}
						}
					}
				else
					{
					bindTransport(transport);
					}
				}

			// The pon-* attributes are sent only to vendor clients, even when another client's
			// request names them.
			if (serverContext.isVendorClient())
				{
				// encryptionPolicy is compared case-insensitively against "Always" and "Never";
				// encryptionSupported is read as a semicolon-separated list.
				String encryptionPolicy = destination.encryptionPolicy;

				String encryptionSupported = destination.encryptionSupported;

				if (isAttributeRequested("pon-encryption-supported"))
					{
					// Outcome by policy: "Always" leaves out the value "0", "Never" gives only
					// "0", and any other policy gives "0" followed by each listed value. Example:
					// policy "Optional" with encryptionSupported "0; 2" yields "0" then "2".
					if(! encryptionPolicy.equalsIgnoreCase("Always"))
						{
						transport.setAttributeValue((byte) 4, "pon-encryption-supported",
								(byte) 65,
								Integer.toString(0), false);
						}

					if(! encryptionPolicy.equalsIgnoreCase("Never"))
						{
						DelimitedTokenizer dt = new DelimitedTokenizer(";", encryptionSupported);

						String encryptionValue = null;

						while ((encryptionValue = dt.nextToken()) != null)
							{
							// Tokens are trimmed before the test, so " 0" is also caught and
							// skipped. This keeps "0" from being sent twice when the policy has
							// already added it.
							encryptionValue = encryptionValue.trim();
							if(! encryptionValue.equals(Integer.toString(0)))
								{
								transport.setAttributeValue((byte) 4,
										"pon-encryption-supported", (byte) 65, encryptionValue, false);
								}
							}
						}
					}

				if (isAttributeRequested("pon-encryption-public-key"))
					{
					if (! encryptionPolicy.equalsIgnoreCase("Never"))
						{
						// The key bytes go out raw with tag 65, and only when the policy is not
						// "Never" and the key is non-null and non-empty; otherwise the attribute
						// is left out.
						byte[] encoded = destination.getRsaPublicKey();
						if ((encoded != null) && (encoded.length > 0))
							{
							transport.setAttributeValue((byte) 4,
								"pon-encryption-public-key", (byte) 65, encoded, false);
							}
						}
					}

				if (isAttributeRequested("pon-privacy-supported"))
					{
					// Sends the string form of the destination's privacy printing scheme.
					transport.setAttributeValue((byte) 4, 
							"pon-privacy-supported", (byte) 65,
							destination.privacyPrintingScheme.toString(), false);
					}

				// The flag is checked again here because the static name set reflects the setting
				// at class load. The level is sent as an integer only when the flag is on, the
				// attribute is requested and the client is a vendor client.
				if (ServerSettings.getEnablePrinterAnonymityControl()
					&& isAttributeRequested("pon-anonymity-level-supported"))
					{
					transport.setAttributeValue((byte) 4, 
							"pon-anonymity-level-supported", (byte) 33,
							PiiUtility.int2ByteArray(destination.anonymityLevel.getLevel()), false);
					}
				}


			if (isAttributeRequested("reference-uri-schemes-supported"))
				{
				transport.setAttributeValue((byte) 4, "reference-uri-schemes-supported",
						(byte) 70, "http", false);
				transport.setAttributeValue((byte) 4, "reference-uri-schemes-supported",
						(byte) 70, "https", false);
				}

			// Fetched once. When it is null, media-default and media-col-default are both skipped;
			// the latter builds its media-size from this name.
			String mediaPrimaryValue = destination.getPrimaryMediaSize();

			if (isAttributeRequested("media-default") && mediaPrimaryValue != null)
				{
				transport.setAttributeValue((byte) 4, "media-default", (byte) 68,
						destination.getPrimaryMediaSize(), false);
				}

			if (isAttributeRequested("media-ready"))
				{
				// media-ready and media-supported both list every name from getMediaSizeList in
				// its order, so the two carry the same values.
				for (String mediaName : destination.getMediaSizeList())
					{
					transport.setAttributeValue((byte) 4, "media-ready", (byte) 68,
							mediaName, false);
					}
				}

			if (isAttributeRequested("media-supported"))
				{
				for (String mediaName : destination.getMediaSizeList())
					{
					transport.setAttributeValue((byte) 4, "media-supported", (byte) 68,
							mediaName, false);
					}				
				}

			if (isAttributeRequested("finishings-default"))
				{
				// Finishings, orientation and print quality each send one int2ByteArray value for
				// the default and the same single value for the supported list.
				transport.setAttributeValue((byte) 4, "finishings-default", (byte) 35,
						PiiUtility.int2ByteArray(3), false);
				}

			if (isAttributeRequested("finishings-supported"))
				{
				transport.setAttributeValue((byte) 4, "finishings-supported", (byte) 35,
						PiiUtility.int2ByteArray(3), false);
				}

			// Only portrait orientation is reported.
			if (isAttributeRequested("orientation-requested-default"))
				{
				transport.setAttributeValue((byte) 4, "orientation-requested-default", (byte) 35,
						PiiUtility.int2ByteArray(3), false);
				}
			if (isAttributeRequested("orientation-requested-supported"))
				{
				transport.setAttributeValue((byte) 4, "orientation-requested-supported", (byte) 35,
						PiiUtility.int2ByteArray(3), false);
				}

			if (isAttributeRequested("output-bin-default"))
				{
				transport.setAttributeValue((byte) 4, "output-bin-default", (byte) 68,
						"face-down", false);
				}

			if (isAttributeRequested("output-bin-supported"))
				{
				transport.setAttributeValue((byte) 4, "output-bin-supported", (byte) 68,
						"face-down", false);
				}

			if (isAttributeRequested("pages-per-minute"))
				{
	
				// Fixed rates: 42 pages per minute for every destination, and 21 for colour, sent
				// only when isColour is true.
				transport.setAttributeValue((byte) 4, "pages-per-minute", (byte) 33,
						PiiUtility.int2ByteArray(42), false);
				}

			if (isAttributeRequested("pages-per-minute-color"))
				{
				if (destination.isColour)
					{

					transport.setAttributeValue((byte) 4, "pages-per-minute-color",
							(byte) 33, PiiUtility.int2ByteArray(21), false);
					}
				}

			if (isAttributeRequested("print-quality-default"))
				{
				transport.setAttributeValue((byte) 4, "print-quality-default", (byte) 35,
						PiiUtility.int2ByteArray(4), false);
				}

			if (isAttributeRequested("print-quality-supported"))
				{
				transport.setAttributeValue((byte) 4, "print-quality-supported", (byte) 35,
						PiiUtility.int2ByteArray(4), false);
				}

			if (isAttributeRequested("printer-resolution-default"))
				{
				// An IPPPrinter's printer-resolution-default parameter is parsed by
				// formatIPPResolutionString. A missing or empty parameter, or a destination of
				// another type, gets 600 by 600 dpi from formatIPPResolutionInfo.
				byte[] resolutionInfo = null;
				if (destination instanceof IPPPrinter)
					{
					String resolutionString = ((IPPPrinter) destination).getAdditionalParameters().get("printer-resolution-default");
					if ((resolutionString == null) || (resolutionString.length() <= 0))
						{
						resolutionInfo = PiiUtility.formatIPPResolutionInfo(600, 600, "dpi");
						}
					else
						{
						resolutionInfo = PiiUtility.formatIPPResolutionString(resolutionString);
						}
					}
				else
					{
					resolutionInfo = PiiUtility.formatIPPResolutionInfo(600, 600, "dpi");
					}
				transport.setAttributeValue((byte) 4, "printer-resolution-default",
						(byte) 50, resolutionInfo, false);
				}

			if (isAttributeRequested("printer-resolution-supported"))
				{
				// 600 x 600 dpi unless an IPP printer declares its own values
				if (destination instanceof IPPPrinter)
					{
					String resolutionString = ((IPPPrinter) destination).getAdditionalParameters().get("printer-resolution-supported");
					if ((resolutionString == null) || (resolutionString.length() <= 0))
						{
						transport.setAttributeValue((byte) 4, "printer-resolution-supported",
								(byte) 50, PiiUtility.formatIPPResolutionInfo(600, 600, "dpi"), false);
						}
					else
						{
						// Several resolutions are separated by semicolons, and each is parsed into
						// its own value; the default above is parsed as one string without
						// splitting.
						DelimitedTokenizer tokenizer = new DelimitedTokenizer(";", resolutionString);
						String token = null;
						while ((token = tokenizer.nextToken()) != null)
							{
							transport.setAttributeValue((byte) 4, "printer-resolution-supported",
									(byte) 50, PiiUtility.formatIPPResolutionString(token), false);
							}
						}
					}
				else
					{
					transport.setAttributeValue((byte) 4, "printer-resolution-supported",
							(byte) 50, PiiUtility.formatIPPResolutionInfo(600, 600, "dpi"), false);
					}
				}

			if (isAttributeRequested("sides-default")) 
				{
				// sides values come from the destination's duplexing setting: toDuplexValue gives
				// the default and toSupportedDuplexValues gives the list.
				transport.setAttributeValue((byte) 4, "sides-default", (byte) 68,
						toDuplexValue(destination.duplexing), false);	
				}

			if (isAttributeRequested("sides-supported"))
				{
				for (String duplexValue : toSupportedDuplexValues(destination.duplexing))
					{
					transport.setAttributeValue((byte) 4, "sides-supported", (byte) 68,
							duplexValue, false);
					}
				}

			if (isAttributeRequested("media-col-default") && mediaPrimaryValue != null)
				{
				// A placeholder value is written first so that getAttribute can return the
				// attribute object. Members are then appended in this order: media-type,
				// media-color, the nested media-size, four margins, media-source.
				transport.setAttributeValue((byte) 4, "media-col-default", 
						(byte) 52, new byte[]{0}, false);
				PIIAttribute mediaColDefAttr = transport.getAttribute((byte) 4, "media-col-default");
				mediaColDefAttr.addAttributeValueToCollection("media-col-default", 
						new PIISimpleItem("media-type", (byte) 68, "stationery".getBytes()));
				mediaColDefAttr.addAttributeValueToCollection("media-col-default", 
						new PIISimpleItem("media-color", (byte) 68, "white".getBytes()));
				PIICollectionItem mediaCollDefSizeCollAttr = new PIICollectionItem("media-size", (byte) 52);
				IPPMediaName.MediaDimensions primaryMediaSize = IPPMediaName.parseMediaName(mediaPrimaryValue);
				// Each dimension is width or length times the unit's conversion factor, rounded;
				// e.g. 8.5 with a factor of 2540 gives 21590. Length maps to y-dimension.
				int xInMicrons = (int) Math.round((primaryMediaSize.getWidth() * primaryMediaSize.getUnit().getConversionFactor()));
				mediaCollDefSizeCollAttr.addItem(new PIISimpleItem("x-dimension", (byte) 33, PiiUtility.int2ByteArray(xInMicrons)));
				int yInMicrons = (int) Math.round((primaryMediaSize.getLength() * primaryMediaSize.getUnit().getConversionFactor()));
				mediaCollDefSizeCollAttr.addItem(new PIISimpleItem("y-dimension", (byte) 33, PiiUtility.int2ByteArray(yInMicrons)));
				mediaColDefAttr.addAttributeValueToCollection("media-col-default", mediaCollDefSizeCollAttr);
				// All four margins use the same 750, matching the media-*-margin-supported values
				// further down.
				int marginInMicrons = 750;
				mediaColDefAttr.addAttributeValueToCollection("media-col-default", 
						new PIISimpleItem("media-bottom-margin", (byte) 33, PiiUtility.int2ByteArray(marginInMicrons)));
				mediaColDefAttr.addAttributeValueToCollection("media-col-default", 
						new PIISimpleItem("media-left-margin", (byte) 33, PiiUtility.int2ByteArray(marginInMicrons)));
				mediaColDefAttr.addAttributeValueToCollection("media-col-default", 
						new PIISimpleItem("media-right-margin", (byte) 33, PiiUtility.int2ByteArray(marginInMicrons)));
				mediaColDefAttr.addAttributeValueToCollection("media-col-default", 
						new PIISimpleItem("media-top-margin", (byte) 33, PiiUtility.int2ByteArray(marginInMicrons)));
				mediaColDefAttr.addAttributeValueToCollection("media-col-default", 
						new PIISimpleItem("media-source", (byte) 68, "auto".getBytes()));
				}

			if (isAttributeRequested("media-col-ready"))
				{
				// Same construction as media-col-default, repeated for each media name and
				// appended to one attribute, so n names give n groups of members in list order. An
				// empty list leaves only the placeholder.
				transport.setAttributeValue((byte) 4, "media-col-ready", 
						(byte) 52, new byte[]{0}, false);
				PIIAttribute mediaColDefAttr = transport.getAttribute((byte) 4, "media-col-ready");
				for (String mediaName : destination.getMediaSizeList())
					{
					// add collection item
					mediaColDefAttr.addAttributeValueToCollection("media-col-ready", 
							new PIISimpleItem("media-type", (byte) 68, "stationery".getBytes()));
					mediaColDefAttr.addAttributeValueToCollection("media-col-ready", 
							new PIISimpleItem("media-color", (byte) 68, "white".getBytes()));
					PIICollectionItem mediaCollRdySizeCollAttr = new PIICollectionItem("media-size", (byte) 52);
					IPPMediaName.MediaDimensions currMediaSize = IPPMediaName.parseMediaName(mediaName);
					int xInMicrons = (int) Math.round((currMediaSize.getWidth() * currMediaSize.getUnit().getConversionFactor()));
					mediaCollRdySizeCollAttr.addItem(new PIISimpleItem("x-dimension", (byte) 33, PiiUtility.int2ByteArray(xInMicrons)));
					int yInMicrons = (int) Math.round((currMediaSize.getLength() * currMediaSize.getUnit().getConversionFactor()));
					mediaCollRdySizeCollAttr.addItem(new PIISimpleItem("y-dimension", (byte) 33, PiiUtility.int2ByteArray(yInMicrons)));
					mediaColDefAttr.addAttributeValueToCollection("media-col-ready", mediaCollRdySizeCollAttr);
					int marginInMicrons = 750;
					mediaColDefAttr.addAttributeValueToCollection("media-col-ready", 
							new PIISimpleItem("media-bottom-margin", (byte) 33, PiiUtility.int2ByteArray(marginInMicrons)));
					mediaColDefAttr.addAttributeValueToCollection("media-col-ready", 
							new PIISimpleItem("media-left-margin", (byte) 33, PiiUtility.int2ByteArray(marginInMicrons)));
					mediaColDefAttr.addAttributeValueToCollection("media-col-ready", 
							new PIISimpleItem("media-right-margin", (byte) 33, PiiUtility.int2ByteArray(marginInMicrons)));
					mediaColDefAttr.addAttributeValueToCollection("media-col-ready", 
							new PIISimpleItem("media-top-margin", (byte) 33, PiiUtility.int2ByteArray(marginInMicrons)));
					mediaColDefAttr.addAttributeValueToCollection("media-col-ready", 
							new PIISimpleItem("media-source", (byte) 68, "auto".getBytes()));
					}
				}
			
			if (isAttributeRequested("media-col-database"))
				{
				// Like media-col-ready, but each entry carries only media-size and the four
				// margins, without media-type, media-color or media-source.
				transport.setAttributeValue((byte) 4, "media-col-database", 
						(byte) 52, new byte[]{0}, false);
				PIIAttribute mediaColDefAttr = transport.getAttribute((byte) 4, "media-col-database");
				for (String mediaName : destination.getMediaSizeList())
					{
					// add collection item
					PIICollectionItem mediaCollRdySizeCollAttr = new PIICollectionItem("media-size", (byte) 52);
					IPPMediaName.MediaDimensions currMediaSize = IPPMediaName.parseMediaName(mediaName);
					int xInMicrons = (int) Math.round((currMediaSize.getWidth() * currMediaSize.getUnit().getConversionFactor()));
					mediaCollRdySizeCollAttr.addItem(new PIISimpleItem("x-dimension", (byte) 33, PiiUtility.int2ByteArray(xInMicrons)));
					int yInMicrons = (int) Math.round((currMediaSize.getLength() * currMediaSize.getUnit().getConversionFactor()));
					mediaCollRdySizeCollAttr.addItem(new PIISimpleItem("y-dimension", (byte) 33, PiiUtility.int2ByteArray(yInMicrons)));
					mediaColDefAttr.addAttributeValueToCollection("media-col-database", mediaCollRdySizeCollAttr);
					int marginInMicrons = 750;
					mediaColDefAttr.addAttributeValueToCollection("media-col-database", 
							new PIISimpleItem("media-bottom-margin", (byte) 33, PiiUtility.int2ByteArray(marginInMicrons)));
					mediaColDefAttr.addAttributeValueToCollection("media-col-database", 
							new PIISimpleItem("media-left-margin", (byte) 33, PiiUtility.int2ByteArray(marginInMicrons)));
					mediaColDefAttr.addAttributeValueToCollection("media-col-database", 
							new PIISimpleItem("media-right-margin", (byte) 33, PiiUtility.int2ByteArray(marginInMicrons)));
					mediaColDefAttr.addAttributeValueToCollection("media-col-database", 
							new PIISimpleItem("media-top-margin", (byte) 33, PiiUtility.int2ByteArray(marginInMicrons)));
					}
				}
			
			if (isAttributeRequested("media-col-supported"))
				{
				// Lists the eight member names that the media-col blocks above can emit.
				transport.setAttributeValue((byte) 4, "media-col-supported", 
						(byte) 68, "media-type", false);
				transport.setAttributeValue((byte) 4, "media-col-supported", 
						(byte) 68, "media-color", false);
				transport.setAttributeValue((byte) 4, "media-col-supported", 
						(byte) 68, "media-size", false);
				transport.setAttributeValue((byte) 4, "media-col-supported", 
						(byte) 68, "media-top-margin", false);
				transport.setAttributeValue((byte) 4, "media-col-supported", 
						(byte) 68, "media-left-margin", false);
				transport.setAttributeValue((byte) 4, "media-col-supported", 
						(byte) 68, "media-right-margin", false);
				transport.setAttributeValue((byte) 4, "media-col-supported", 
						(byte) 68, "media-bottom-margin", false);
				transport.setAttributeValue((byte) 4, "media-col-supported", 
						(byte) 68, "media-source", false);
				}

			if (isAttributeRequested("media-top-margin-supported"))
				{
				// Each margin-supported value is the single 750 used in every media collection.
				int topMarginInMicrons = 750;
				transport.setAttributeValue((byte) 4, "media-top-margin-supported", 
						(byte) 33, PiiUtility.int2ByteArray(topMarginInMicrons), false);
				}
				
			if (isAttributeRequested("media-bottom-margin-supported"))
				{
				int bottomMarginInMicrons = 750;
				transport.setAttributeValue((byte) 4, "media-bottom-margin-supported", 
						(byte) 33, PiiUtility.int2ByteArray(bottomMarginInMicrons), false);
				}
			
			if (isAttributeRequested("media-left-margin-supported"))
				{
				int leftMarginInMicrons = 750;
				transport.setAttributeValue((byte) 4, "media-left-margin-supported", 
						(byte) 33, PiiUtility.int2ByteArray(leftMarginInMicrons), false);
				}
			if (isAttributeRequested("media-right-margin-supported"))
				{
				int rightMarginInMicrons = 750;
				transport.setAttributeValue((byte) 4, "media-right-margin-supported", 
						(byte) 33, PiiUtility.int2ByteArray(rightMarginInMicrons), false);
				}
			if (isAttributeRequested("media-source-supported"))
				{
				// These two pass the bytes of "auto" and "stationery", taken with the platform
				// default charset, rather than a String; these are the same values placed in the
				// media collections.
				transport.setAttributeValue((byte) 4, "media-source-supported", 
						(byte) 68, "auto".getBytes(), false);
				}
			if (isAttributeRequested("media-type-supported"))
				{
				transport.setAttributeValue((byte) 4, "media-type-supported", 
						(byte) 68, "stationery".getBytes(), false);
				}

			if (isAttributeRequested("landscape-orientation-requested-preferred"))
				{
				// A fixed value of 4 with tag 35, unlike the 3 sent for the orientation default
				// and supported list.
				transport.setAttributeValue((byte) 4, "landscape-orientation-requested-preferred", 
						(byte) 35, PiiUtility.int2ByteArray(4), false);
				}

			if (isAttributeRequested("printer-device-id"))
				{
				if (destination instanceof IPPPrinter)
					{
					// Only an IPPPrinter with a non-empty printer-device-id parameter sends one.
					// The text is wrapped with language en-us by formatTextWithLanguageInfo and
					// sent with tag 53; other destinations leave the attribute out.
					String actualValue = ((IPPPrinter) destination).getAdditionalParameters().get("printer-device-id");
					if ((actualValue != null) && (actualValue.length() > 0))
						{
						transport.setAttributeValue((byte) 4, "printer-device-id", 
								(byte) 53, PiiUtility.formatTextWithLanguageInfo(actualValue, "en-us"), false);
						}
					}
				}

			if (isAttributeRequested("job-creation-attributes-supported"))
				{
				// Seven fixed keyword values in alphabetical order.
				transport.setAttributeValue((byte) 4, "job-creation-attributes-supported", 
						(byte) 68, "copies", false);
				transport.setAttributeValue((byte) 4, "job-creation-attributes-supported", 
						(byte) 68, "finishings", false);
				transport.setAttributeValue((byte) 4, "job-creation-attributes-supported", 
						(byte) 68, "ipp-attribute-fidelity", false);
				transport.setAttributeValue((byte) 4, "job-creation-attributes-supported", 
						(byte) 68, "job-name", false);
				transport.setAttributeValue((byte) 4, "job-creation-attributes-supported", 
						(byte) 68, "media", false);
				transport.setAttributeValue((byte) 4, "job-creation-attributes-supported", 
						(byte) 68, "orientation-requested", false);
				transport.setAttributeValue((byte) 4, "job-creation-attributes-supported", 
						(byte) 68, "requesting-user-name", false);
				}

			if (isAttributeRequested("printer-uuid"))
				{
				// The destination's UUID behind the urn:uuid: prefix, e.g. an id of abc gives
				// urn:uuid:abc.
				transport.setAttributeValue((byte) 4, "printer-uuid", 
						(byte) 69, "urn:uuid:" + destination.getUuid(), false);
				}
			}
		catch (PIIException piiException)
			{
			// Each catch logs at FINE and rethrows a new PIIException whose message is the caught
			// one with IPPERR_DEVICE_ERROR appended, with no separator. E.g. "timeout" becomes
			// "timeoutIPPERR_DEVICE_ERROR", and a null message becomes "nullIPPERR_DEVICE_ERROR";
			// only the message text is carried over.
			String errMsg = "GetPrinterAttributesOperation caught PIIException: " + piiException.getMessage();
			Logger.log(Level.FINE, errMsg);
			throw new PIIException(piiException.getMessage() + "IPPERR_DEVICE_ERROR");
			}
		catch (Exception ex)
			{
			// Catches any other Exception, including runtime exceptions from the calls above, and
			// converts it the same way.
			String errMsg = "GetPrinterAttributesOperation caught exception: " + ex.getMessage();
			Logger.log(Level.FINE, errMsg);
			throw new PIIException(ex.getMessage() + "IPPERR_DEVICE_ERROR");
			}
		catch (Throwable t)
			{
			// Catches Errors and any other Throwable, so callers only ever see PIIException from
			// this method.
			String errMsg = "GetPrinterAttributesOperation caught throwable: " + t.getMessage();
			Logger.log(Level.FINE, errMsg);
			throw new PIIException(t.getMessage() + "IPPERR_DEVICE_ERROR");
			}

		// Reached only when the try body completes without returning, so refused requests and
		// failures skip this log line.
		Logger.log(Level.FINER, "... GetPrinterAttributes.processRequest() has finished.");
		}
	
	// Adds the default urf-supported values.
	private void bindTransport(IPPTransport transport)
		{
		// Four fixed values in this order, used whenever no destination-specific URF list applies.
		transport.setAttributeValue((byte) 4, "urf-supported", 
				(byte) 68, "W8", false);
		transport.setAttributeValue((byte) 4, "urf-supported", 
				(byte) 68, "CP1", false);
		transport.setAttributeValue((byte) 4, "urf-supported", 
				(byte) 68, "RS600", false);
		transport.setAttributeValue((byte) 4, "urf-supported", 
				(byte) 68, "SRGB24", false);
		}
	}
