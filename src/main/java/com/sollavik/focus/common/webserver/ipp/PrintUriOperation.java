/*
 * Accepts an IPP Print-URI request, which names a document by URI instead of carrying its data,
 * and turns it into a spooled job. The constructor fixes the state that handleRequest reads: the
 * extra attribute names this operation accepts, the byte size limit, the duplicate-PTID policy and
 * the accepted URI schemes. handleRequest first checks the destination. It then reads and
 * validates the operation attributes (group 1) and job attributes (group 2) in a fixed order, and
 * stops at the first failure by setting a status or throwing PIIException. Only after every check
 * passes does it allocate a job number, write the data file and register a DocumentInfo with the
 * PJA file writer. It finishes by putting the new job's attributes into the response.
 */
package com.sollavik.focus.common.webserver.ipp;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.PageRange;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.crypto.CipherKeySizes;
import com.sollavik.focus.common.jobs.PtidFilter;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.pii.AttributeGroupException;
import com.sollavik.focus.common.pii.IPPTransport;
import com.sollavik.focus.common.pii.PIIAttribute;
import com.sollavik.focus.common.pii.PIIException;
import com.sollavik.focus.common.pii.PiiUtility;
import com.sollavik.focus.common.pts.PtidFetcher;
import com.sollavik.focus.common.util.HexCodec;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.common.util.UrlParser;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.HttpUtil;
import com.sollavik.focus.common.webserver.UserAgentInfo;
import com.sollavik.focus.exceptions.PTSException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Each instance is built from one request's headers, transport, URL, client address and user
 * agent. handleRequest then reads these together with the fields set in the constructor.
 */
public class PrintUriOperation extends IPPOperation {
	/**
	 * Address of the submitting client. Its textual host address is stored as the job's userUrl.
	 */
	private InetAddress clientAddress;
	/**
	 * Largest accepted job in bytes, or -1 when the limit setting is off. Every size check also
	 * requires maxJobSize > 0, so -1 turns all size checks off.
	 */
	private int maxJobSize = -1;
	/**
	 * When true, a request whose PTID matches a job the PJA file writer already holds is refused.
	 */
	private boolean rejectDuplicates = false;
	/**
	 * Lower-case scheme names allowed in document-uri. handleRequest lower-cases the parsed scheme
	 * before looking it up, so mixed-case input such as HTTP still matches.
	 */
	private Set<String> supportedSchemes = null;

	public PrintUriOperation(Map<String,String> request_hdrs, IPPTransport transport, UrlParser requestUrl, InetAddress clientAddress, UserAgentInfo uaInfo) {
		super(3, request_hdrs, transport, requestUrl, uaInfo);	// Print-URI operation id

		this.clientAddress = clientAddress;
		// The names added to the inherited extraKnownAttributes set are the PON attributes that
		// handleRequest reads, plus the job template attributes added below.
		this.extraKnownAttributes = new HashSet<String>();
		this.extraKnownAttributes.add("pon_mea");						// user email address
		this.extraKnownAttributes.add("pon_ptid");						// primary tracking ID
		this.extraKnownAttributes.add("pon_cid");						// caller ID
		this.extraKnownAttributes.add("pon-encryption");				// job encryption type
		this.extraKnownAttributes.add("pon-encryption-password");		// job encryption password
		this.extraKnownAttributes.add("pon-deliver-to-id");				// deliver to ID
		this.extraKnownAttributes.add("pon-deliver-to-password");		// deliver to password (optional)
		this.extraKnownAttributes.add("pon-privacy");					// privacy level of job
		// pon-anonymity-level is registered only when anonymity control is enabled. This matches
		// handleRequest, which reads that attribute only under the same setting.
		if (ServerSettings.getEnablePrinterAnonymityControl()) {
			this.extraKnownAttributes.add("pon-anonymity-level");			// anonymity level of job
		}
		this.extraKnownAttributes.add("pon-relay-url");					// relay submission url
		this.extraKnownAttributes.add("pon-encoded-job-info");			// encoded job info
		this.extraKnownAttributes.add("pon-pms-data");					// pms session meta data (encoded string)
		this.extraKnownAttributes.add("pon-pms-client-uid");			// pms client uid (encoded string)
		this.extraKnownAttributes.add("pon-attr-encryption");			// PON attribute encryption

		this.extraKnownAttributes.addAll(jobTemplateAttributes);

		// The setting is in megabytes. For example, a limit of 50 becomes 50 * 1024 * 1024 =
		// 52428800 bytes. Without the setting, maxJobSize stays -1 and no size check applies.
		if (ServerSettings.getEnableMaxJobSizeLimit())
			maxJobSize = ServerSettings.getMaxJobSizeLimit() * 1024 * 1024;

		rejectDuplicates = ServerSettings.getRejectDuplicateJobs();

		Logger.log(Level.FINER, "maxAllowedPrintJobSize: " + maxJobSize);

		// Only these three schemes pass the first check in handleRequest. The fetch code later
		// branches on exactly the same three, and any other scheme gets status 1036.
		supportedSchemes = new HashSet<String>();
		supportedSchemes.add("file");
		supportedSchemes.add("http");
		supportedSchemes.add("https");
	}


	/**
	 * Processes one Print-URI request and writes its status and attributes into ipp_resp. Refusals
	 * that need no attribute echo (policy off, unknown or non-idle destination, bad document-uri,
	 * fetch failure, oversized data) set a status and return. Attribute validation failures throw
	 * PIIException, usually after echoing the offending value into response group 5. Any exception
	 * inside the main try deletes the partly written data file and is rethrown as a new
	 * PIIException with the same message.
	 */
	@Override
	public void handleRequest(IPPTransport ipp_resp) throws PIIException {
		// auxFile and dest live outside the try so that the catch can delete the data file and the
		// finally can close the output stream.
		File auxFile = null;
		OutputStream dest = null;
		// Stays null unless at least one pon-ext- operation attribute is present.
		Map<String,String> extAttrs = null;

		// Without the policy the server does not spool job data locally, so the request is refused
		// before any attribute is read.
		if (!AppEnvironment.getInstance().isPolicyEnabled()) {
			Logger.log(Level.FINE, "This server is not configured to spool job data locally; returning IPPERR_NOT_ACCEPTING_JOBS.");
			ipp_resp.setStatus((short) 1286);
			return;
		}

		// what IPP printer does the job go to?
		String printerUri = this.getPrinterUri();
		// The printer is named by the path of the printer URI. That path passes through
		// normalizePrinterNumber before the destination lookup and before it is used for PTID
		// fetching and file naming.
		String ipp_req_printer = this.getRequestPath(printerUri);
		ipp_req_printer = Destination.normalizePrinterNumber(ipp_req_printer);

		Destination destn = findDestination(ipp_req_printer);
		if (destn == null) {
			Logger.log(Level.FINE, "PrintURIOperation could not get Destination: " + ipp_req_printer + "; returning IPPERR_NOT_ACCEPTING_JOBS.");
			ipp_resp.setStatus((short) 1286);
			return;
		}

		// is printer stopped? (3 means idle)
		if (getDestinationPrinterState(destn) != 3) {
			Logger.log(Level.FINE, "Printer isn't IDLE; returning IPPERR_NOT_ACCEPTING_JOBS.");
			ipp_resp.setStatus((short) 1286);
			return;
		}
		// The success status is set before validation. Later failures either overwrite it with
		// setStatus and return, or throw.
		ipp_resp.setStatus((short) 0);


		try {
			// make sure we have prereqs set correctly
			short encryptionType_req = getEncryptionType();

			// retrieve document uri (group 1 holds the operation attributes)
			String documentURI = "";
			PIIAttribute doc_uri = transport.getAttribute((byte) 1, "document-uri");
			// A missing attribute becomes the empty string, so the single emptiness check below
			// covers both the absent and the blank case.
			documentURI = doc_uri == null ? "" : doc_uri.getFirstFormattedAttributeValue(charset);
			URI uri = null;

			if (documentURI == null || documentURI.length() == 0) {
				Logger.log(Level.INFO, "PrintURIOperation could not find document-uri in request; rejecting.");
				ipp_resp.setStatus((short) 1036);
				return;
			} else {
				Logger.log(Level.FINE, "PrintURIOperation request specifies document-uri: " + documentURI);
				if (AppEnvironment.isWindows()) {
					StringBuilder sb = new StringBuilder(documentURI);
					TextUtil.replaceAll(sb, "\\", "/");
					documentURI = sb.toString();
					Logger.log(Level.FINE, "document-uri translated to: " + documentURI);
				}
				try {
					uri = new URI(documentURI);
					// getScheme returns null for a relative URI such as jobs/a.pdf. The
					// NullPointerException that follows is not a URISyntaxException, so it reaches
					// the outer catch and leaves as a PIIException.
					String scheme = uri.getScheme().toLowerCase();
					if (!supportedSchemes.contains(scheme)) {
						Logger.log(Level.INFO, "PrintURIOperation rejecting request due to unsupported URI scheme: " + scheme);
						ipp_resp.setStatus((short) 1036);
						return;
					}
				} catch (URISyntaxException e) {
					Logger.log(Level.INFO, "PrintURIOperation could not parse specified document-uri: " + documentURI);
					ipp_resp.setStatus((short) 1036);
					return;
				}
			}


			// retrieve document name, type
			String documentName = "";

			// job-name is preferred over document-name when both are sent.
			PIIAttribute doc_name = transport.getAttribute((byte) 1, "job-name");
			if(doc_name == null) {
				doc_name = transport.getAttribute((byte) 1, "document-name");
			}
			documentName = doc_name == null ? "" : doc_name.getFirstFormattedAttributeValue(charset);

			// if the document name is still unknown, then give up and parse
			// the URL and attempt to extract a sensible value from that
			if (documentName == null || documentName.length() == 0) {
				if (uri != null) {
					String tmp = uri.getPath();
					// Opaque URIs such as mailto:x have no path, so the scheme-specific part is
					// used. With no slash in it, lastIndexOf gives -1 and the substring starts at
					// 0, keeping all of it.
					if (tmp == null) tmp = uri.getSchemeSpecificPart();
					if (tmp == null)
						documentName = urlDecode(uri.toASCIIString());
					else {
						documentName = tmp.substring(tmp.lastIndexOf("/")+1);
						if (documentName == null || documentName.length() == 0)
							documentName = urlDecode(uri.toASCIIString());
					}
				}
			}


			// Names the compression of the incoming data. Whatever non-zero value results here
			// decides below that the bytes are stored unchanged rather than gzip-compressed on
			// write.
			PIIAttribute compressionPII = transport.getAttribute((byte) 1, "compression");
			int compressionType = 0;
			if (compressionPII != null) {
				String compression = compressionPII.getFirstFormattedAttributeValue(charset);
				// The comparison ignores case. deflate maps to 1 or 3 depending on the server
				// context's raw-deflate setting, gzip maps to 2 and zlib maps to 3. Any other
				// value, like a missing attribute, leaves 0. If the attribute exists but has no
				// formatted value, this call would fail with a NullPointerException.
				if (compression.compareToIgnoreCase("deflate") == 0)
					compressionType = this.serverContext.useRawDeflate() ? 1 : 3;
				else if (compression.compareToIgnoreCase("gzip") == 0)
					compressionType = 2;
				else if (compression.compareToIgnoreCase("zlib") == 0)
					compressionType = 3;
			}

			short encryptionType = 0;
			// A value that is not a number is treated as 0, meaning unencrypted, rather than
			// refused. Only 0, 1 and 2 pass; for example, 5 is echoed back and the job is refused
			// as unsupported.
			PIIAttribute encryptionPII = transport.getAttribute((byte) 1, "pon-encryption");
			if (encryptionPII != null) {
				String encBuf = encryptionPII.getFirstFormattedAttributeValue(charset);
				try {
					encryptionType = Short.parseShort(encBuf);
				} catch(NumberFormatException e) {
					encryptionType = 0;
				}
				if (encryptionType != 0 && encryptionType != 1 && encryptionType != 2) {
					// unrecognized encryption type; reject job
					Logger.log(Level.FINE, "Rejecting job due to unsupported encryption type in request: " + encryptionType);
					ipp_resp.setAttributeValue((byte) 5, "pon-encryption",
							(byte) 65, Integer.toString(encryptionType), false);
					throw new PIIException("Attribute value encryptionType:" + encryptionType + " unknown, or not supported: IPPERR_ATTRIB_NOT_SUPPORTED");
				}
			}
			Logger.log(Level.FINER, "encryptionType is " + encryptionType);

			// The policy is compared without case against Never and Always. Any other value
			// imposes no constraint on encryptionType here.
			String encryptionPolicy = destn.encryptionPolicy;
			Logger.log(Level.FINER, "Printer encryption policy is " + encryptionPolicy);
			String encryptionSupported = destn.encryptionSupported;
			Logger.log(Level.FINER, "Printer encryption supported is " + encryptionSupported);

			// make sure encryption type matches the policy and supported encryption settings for the printer
			if (encryptionPolicy.equalsIgnoreCase("Never") && encryptionType != 0) {
				Logger.log(Level.FINE, "Rejecting job because printer forbids encryption, but job is encrypted.");
				ipp_resp.setAttributeValue((byte) 5, "pon-encryption",
						(byte) 65, Integer.toString(encryptionType).getBytes(), false);

				throw new PIIException("Encryption policy and type mismatch: IPPERR_CONFLICTING_ATTRS");
			}

			if (encryptionPolicy.equalsIgnoreCase("Always") && encryptionType == 0) {
				Logger.log(Level.FINE, "Rejecting job because printer requires encryption, but job is unencrypted.");
				ipp_resp.setAttributeValue((byte) 5, "pon-encryption",
						(byte) 65, Integer.toString(encryptionType).getBytes(), false);
				throw new PIIException("Encryption policy and type mismatch: IPPERR_CONFLICTING_ATTRS");
			}

			// For an encrypted job, the password buffer is sized to the key length that
			// CipherKeySizes gives for the type. An unencrypted job keeps a null password, and
			// that null is what setEncryptionPassword receives.
			byte[] encryptionPassword = null;
			if(encryptionType != 0) {
				int keySizeBytes = CipherKeySizes.getKeyLength(encryptionType);
				encryptionPassword = new byte[keySizeBytes];
				PIIAttribute encryptionPasswordPII = transport.getAttribute((byte) 1, "pon-encryption-password");
				if (encryptionPasswordPII == null) {
					// encryption password not found
					Logger.log(Level.FINE, "Rejecting job because job encryption password is missing!");
					ipp_resp.setAttributeValue((byte) 5, "pon-encryption",
							(byte) 65, Integer.toString(encryptionType), false);
					ipp_resp.setAttributeValue((byte) 5, "pon-encryption-password",
							(byte) 65, "***attribute missing***", false);
					throw new PIIException("No encryption password found for encrypted job: IPPERR_CONFLICTING_ATTRS");
				}
				// Two encodings of the key are accepted: a text attribute holding hex, decoded
				// with HexCodec, or a raw octet-string attribute. In both cases a key longer than
				// keySizeBytes is refused, while a shorter one is accepted.
				if(encryptionPasswordPII.getAttributeType() == 65) {
					// the key is being wrapped in a text attribute
					String encBuf = encryptionPasswordPII.getFirstFormattedAttributeValue(charset);
					Logger.log(Level.FINER, "Treating the encryption key as a TEXT.");
					HexCodec codec = new HexCodec(encBuf);
					if(codec.toBytes().length > keySizeBytes) {
						// encryption password length is invalid
						Logger.log(Level.FINE, "Rejecting job because job encryption password is too long, length: " + codec.toBytes().length);
						ipp_resp.setAttributeValue((byte) 5, "pon-encryption",
								(byte) 65, Integer.toString(encryptionType), false);
						ipp_resp.setAttributeValue((byte) 5, "pon-encryption-password",
								(byte) 65, encBuf, false);
						throw new PIIException("Encryption password length reported was wrong length: IPPERR_ATTRIB_NOT_SUPPORTED");
					}
					// The hex path replaces the sized buffer, so a short key keeps its own length.
					// For example, 8 hex digits give a 4-byte key even when keySizeBytes is
					// larger.
					encryptionPassword = codec.toBytes();
				} else if (encryptionPasswordPII.getAttributeType() == 48) {
					// the key is being stored in an UNSPEC attribute
					Logger.log(Level.FINER, "Treating the encryption key as OCTET_STRING_UNSPEC.");

					byte[] buffer = (byte[]) encryptionPasswordPII.getFirstAttributeValue().getData();

					if (buffer.length > keySizeBytes) {
						// encryption password length is invalid
						Logger.log(Level.FINE, "Rejecting job because job encryption password length is invalid; length: " + buffer.length);
						ipp_resp.setAttributeValue((byte) 5, "pon-encryption",
								(byte) 65, Integer.toString(encryptionType), false);
						ipp_resp.setAttributeValue((byte) 5, "pon-encryption-password",
								(byte) 48, encryptionPassword, false);
						throw new PIIException("Encryption password length reported was wrong length: IPPERR_ATTRIB_NOT_SUPPORTED");
					}
					// Here the key is copied into the front of the sized buffer. For example, a
					// 16-byte key for a 32-byte cipher leaves the last 16 bytes zero.
					System.arraycopy(buffer, 0, encryptionPassword, 0, buffer.length);
				} else {
					// the key is being stored in an attribute that should
					// contain binary data; however, that attribute's data
					// type is not supported
					Logger.log(Level.FINE, "Rejecting job because job encryption password is encoded with an unexpected IPP data type: " +
							transport.getAttributeType((byte) 1, "pon-encryption-password"));
					// Any other attribute type is refused. Both the encryption type and the raw
					// password value, with its original attribute type, are echoed back.
					ipp_resp.setAttributeValue((byte) 5, "pon-encryption",
							(byte) 65, Integer.toString(encryptionType), false);
					ipp_resp.setAttributeValue((byte) 5, "pon-encryption-password",
							transport.getAttributeType((byte) 1, "pon-encryption-password"),
							(byte[]) encryptionPasswordPII.getFirstAttributeValue().getData(), false);
					throw new PIIException("Encryption password type unknown, or not supported: IPPERR_ATTRIB_NOT_SUPPORTED");
				}
			}
			Logger.log(Level.FINER, "Seems like encryption settings in job are OK.");

			// retrieve anonymity level
			Destination.ANONYMITY_LEVEL anonymityLevel = Destination.ANONYMITY_LEVEL.NONE;

			PIIAttribute anonymity = null;
			// With anonymity control off, the attribute is never read and anonymityLevel stays
			// NONE.
			if (ServerSettings.getEnablePrinterAnonymityControl()) {
				anonymity = transport.getAttribute((byte) 1, "pon-anonymity-level");
				if (anonymity == null) {
					// With no requested level, the destination's level is used, except that
					// OPTIONAL becomes NONE.
					anonymityLevel = (destn.anonymityLevel == Destination.ANONYMITY_LEVEL.OPTIONAL) ? Destination.ANONYMITY_LEVEL.NONE : destn.anonymityLevel;
				} else {
					// The level arrives as integer bytes converted with byteArray2int. Three cases
					// refuse the job: an unknown number, the OPTIONAL level itself, or a level
					// that differs from a destination level other than OPTIONAL. In the mismatch
					// case, both the requested and the supported level are echoed.
					int anonymityBuf = PiiUtility.byteArray2int((byte[]) anonymity.getFirstAttributeValue().getData());
					if (!Destination.ANONYMITY_LEVEL.isValidLevel(anonymityBuf)) {
						Logger.log(Level.FINE, "Rejecting job because requested anonymity level is unrecognized!");
						ipp_resp.setAttributeValue((byte) 5, "pon-anonymity-level",
								(byte) 33, PiiUtility.int2ByteArray(anonymityBuf),
								false);
						throw new PIIException("Job anonymity level not recognized: IPPERR_ATTRIB_NOT_SUPPORTED");
					}
					anonymityLevel = Destination.ANONYMITY_LEVEL.fromLevel(anonymityBuf);
					if (anonymityLevel == Destination.ANONYMITY_LEVEL.OPTIONAL) {
						Logger.log(Level.FINE, "Rejecting job because requested anonymity level is unsupported!");
						ipp_resp.setAttributeValue((byte) 5, "pon-anonymity-level",
								(byte) 33, PiiUtility.int2ByteArray(anonymityBuf),
								false);
						throw new PIIException("Job anonymity level not supported: IPPERR_ATTRIB_NOT_SUPPORTED");
					}
					Destination.ANONYMITY_LEVEL destnAnonymityLevel = destn.anonymityLevel;
					if (destnAnonymityLevel != Destination.ANONYMITY_LEVEL.OPTIONAL) {	// OPTIONAL means don't bother enforcing
						if(anonymityLevel != destnAnonymityLevel) {
							ipp_resp.setAttributeValue((byte) 5, "pon-anonymity-level",
									(byte) 33, PiiUtility.int2ByteArray(anonymityBuf),
									false);
							ipp_resp.setAttributeValue((byte) 5, "pon-anonymity-level-supported",
									(byte) 33, PiiUtility.int2ByteArray(destnAnonymityLevel.getLevel()),
									false);
							throw new PIIException("Job anonymity level mismatch: IPPERR_CONFLICTING_ATTRS");
						}
					}
				}
			}

			// An absent requesting-user-name becomes the empty string, which the owner selection
			// below skips.
			PIIAttribute jobOwnerNameAttr = transport.getAttribute((byte) 1, "requesting-user-name");
			String jobOwnerName = jobOwnerNameAttr == null ? "" : jobOwnerNameAttr.getFirstFormattedAttributeValue(charset);
			Logger.log (Level.FINER, "requesting-user-name is " + jobOwnerName);

			// Start retrieving user email
			PIIAttribute jobOwnerEmailAttr = transport.getAttribute((byte) 1, "pon_mea");
			// Without pon_mea, requesting-user-name stands in for the email, so userEmail and
			// jobOwnerName then hold the same value.
			if (jobOwnerEmailAttr == null) {
				jobOwnerEmailAttr = transport.getAttribute((byte) 1, "requesting-user-name");
			}
			String userEmail = (jobOwnerEmailAttr == null) ? "" : jobOwnerEmailAttr.getFirstFormattedAttributeValue(charset);
			Logger.log (Level.FINER, "user email is " + userEmail);

			String authorizedUserName = null;
			String authorizedPassword = null;
			// Credentials come from a Basic Authorization header when one is present and decodes.
			// The password later becomes the job's userPassword, or the empty string when there is
			// none.
			String authString = this.getAuthorization();
			if ( authString != null ) {
				Credentials authCred = HttpUtil.decodeBasicAuth(authString);
				if ( authCred != null ) {
					authorizedUserName = authCred.username;
					authorizedPassword = authCred.password;
				}
				Logger.log (Level.FINER, "authorizedUserName is " + authorizedUserName);
			}
			/*
			 * End Retrieving UserEmail
			 *
			 * We have to retrieve one of the following:
			 * user email address, authenticated user name, requesting user
			 * id, and in that order of preference retrieve the first non-
			 * empty value.
			 */
			String jobOwnerID = "";
			// Because of the email fallback above, a request with no pon_mea, Basic user alice and
			// requesting-user-name bob gets jobOwnerID bob. The authenticated name is used only
			// when requesting-user-name is also absent or empty.
			if ( userEmail != null && userEmail.length() > 0) {
				jobOwnerID = userEmail;
			} else if ( authorizedUserName != null && authorizedUserName.length() > 0) {
				jobOwnerID = authorizedUserName;
			} else if (jobOwnerName != null && jobOwnerName.length() > 0) {
				jobOwnerID = jobOwnerName;
			}
			Logger.log (Level.FINER, "jobOwnerID " + jobOwnerID);

			// retrieve caller ID
			PIIAttribute callerIDAttr = transport.getAttribute((byte) 1, "pon_cid");
			String callerID = (callerIDAttr == null) ? "" : callerIDAttr.getFirstFormattedAttributeValue(charset);
			Logger.log (Level.FINER, "callerID is: " + callerID);

			// retrieve PTID and obtain one, if needed
			PIIAttribute ptidAttr = transport.getAttribute((byte) 1, "pon_ptid");
			String PTID = (ptidAttr == null) ? "" : ptidAttr.getFirstFormattedAttributeValue(charset);
			// A PTID is fetched only when none was sent and the server is configured to obtain
			// one. The fetch is keyed on the normalized printer name, not the raw URI path.
			if (PTID.length() == 0 && ServerSettings.obtainPTIDIfMissing()) {
				// PTID attribute wasn't part of the request; see if we can go
				// get one...
				PtidFetcher fetcher = null;
				try {
					fetcher = new PtidFetcher(null, ipp_req_printer);
					fetcher.fetch();
					PTID = fetcher.getPtid();
				} catch (PTSException ptse) {
					Logger.log(Level.FINER, "While attempting to obtain PTID value for incoming print request, caught PTSException: " + ptse.getMessage());
					// the fetcher may still hold a PTID
					if (fetcher != null) PTID = fetcher.getPtid();
				}
				// Normalizing to the empty string keeps the length checks below from failing on a
				// null PTID.
				if (PTID == null) PTID = "";
			}

			Logger.log (Level.FINER, "PTID is: " + PTID);

			// see if we have received this job before
			if (rejectDuplicates && PTID.length() > 0) {
				PtidFilter filter = new PtidFilter(PTID);
				DocumentInfo tmpDocInfo = PJAFileWriterLocator.getPJAFileWriter().getJob(filter);
				if (tmpDocInfo != null) {
					if (tmpDocInfo.isStatusE()) {
						// update the existing job
						PJAFileWriterLocator.getPJAFileWriter().updateJob(tmpDocInfo, true, true, true);
					}
					Logger.log (Level.INFO, "Incoming job appears to be duplicate; rejecting.  PTID: " + PTID);
					ipp_resp.setAttributeValue((byte) 5, "pon_ptid",
							(byte) 65, PTID.getBytes(), false);
					throw new PIIException("Job rejected due to duplicate PTID: IPPERR_ATTRIB_NOT_SUPPORTED");
				}
			}

			// retrieve deliverToID and deliverToPassword
			PIIAttribute deliverToIDAttr = transport.getAttribute((byte) 1, "pon-deliver-to-id");
			String deliverToID = (deliverToIDAttr == null) ? "" : deliverToIDAttr.getFirstFormattedAttributeValue(charset);
			Logger.log (Level.FINER, "DeliverToID is: " + deliverToID);


			byte deliverToPassword[] = null;
			PIIAttribute deliverToPasswordAttr = transport.getAttribute((byte) 1, "pon-deliver-to-password");
			// A password longer than 128 characters is echoed and refused. It is stored as bytes
			// in the platform default charset, and an absent password becomes an empty array, so
			// setDeliverToPassword never receives null here.
			if (deliverToPasswordAttr != null) {
				String tmp = deliverToPasswordAttr.getFirstFormattedAttributeValue(charset);
				if (tmp.length() > 128) {
					Logger.log (Level.FINE, "Rejecting job because deliverToPassword is too long; length: " + tmp.length());
					ipp_resp.setAttributeValue((byte) 5, "pon-deliver-to-password",
							(byte) 65, tmp, false);
					throw new PIIException("Deliver To password length reported was wrong length: IPPERR_ATTRIB_NOT_SUPPORTED");
				}
				deliverToPassword = tmp.getBytes();
			} else {
				deliverToPassword = new byte[0];
			}

			// retrieve privacy level.
			Destination.PRIVACY_LEVEL privacyLevel = Destination.PRIVACY_LEVEL.AUTO;

			PIIAttribute privacyLevelAttr = transport.getAttribute((byte) 1, "pon-privacy");
			// Privacy follows the same rules as anonymity, but uses a text label matched without
			// case. With no request, an OPTIONAL destination yields AUTO; otherwise the
			// destination's scheme is taken as is.
			if (privacyLevelAttr == null) {
				privacyLevel = (destn.privacyPrintingScheme == Destination.PRIVACY_LEVEL.OPTIONAL) ? Destination.PRIVACY_LEVEL.AUTO : destn.privacyPrintingScheme;
			} else {
				String privacyLevelInput = privacyLevelAttr.getFirstFormattedAttributeValue(charset);
				if(!Destination.PRIVACY_LEVEL.isValidLabel(privacyLevelInput)) {
					Logger.log(Level.FINE, "Rejecting job because requested privacy level is unrecognized!");
					ipp_resp.setAttributeValue((byte) 5, "pon-privacy",
							(byte) 65, privacyLevelInput,
							false);
					throw new PIIException("Job privacy level not recognized: IPPERR_ATTRIB_NOT_SUPPORTED");
				}
				// A label that isValidLabel accepts but that maps to OPTIONAL is still refused,
				// because OPTIONAL describes a destination, not a job.
				privacyLevel = Destination.PRIVACY_LEVEL.fromLabelIgnoreCase(privacyLevelInput);
				if (privacyLevel == Destination.PRIVACY_LEVEL.OPTIONAL) {
					Logger.log(Level.FINE, "Rejecting job because requested privacy level is unsupported!");
					ipp_resp.setAttributeValue((byte) 5, "pon-privacy",
							(byte) 65, privacyLevelInput,
							false);
					throw new PIIException("Job privacy level not supported: IPPERR_ATTRIB_NOT_SUPPORTED");
				}
				Destination.PRIVACY_LEVEL destnPrivacyLevel = destn.privacyPrintingScheme;
				if (destnPrivacyLevel != Destination.PRIVACY_LEVEL.OPTIONAL) {		// OPTIONAL means don't bother enforcing
					if(privacyLevel != destnPrivacyLevel) {
						ipp_resp.setAttributeValue((byte) 5, "pon-privacy",
								(byte) 65, privacyLevelInput,
								false);
						ipp_resp.setAttributeValue((byte) 5, "pon-privacy" + "-supported",
								(byte) 65, destnPrivacyLevel.toString(),
								false);
						throw new PIIException("Job privacy level mismatch: IPPERR_CONFLICTING_ATTRS");
					}
				}
			}

			// PON encoded job info
			PIIAttribute encodedJobInfoAttr = transport.getAttribute((byte) 1, "pon-encoded-job-info");
			// Kept as received and copied to the job record without decoding.
			String encodedJobInfo = (encodedJobInfoAttr == null) ? "" : encodedJobInfoAttr.getFirstFormattedAttributeValue(charset);

			// PMS Session Data
			PIIAttribute sessionDataAttr = transport.getAttribute((byte) 1, "pon-pms-data");
			// The pon-pms- names are preferred and the pon-ext- names are fallbacks. Since the
			// fallbacks start with pon-ext-, the same value is also collected into extAttrs below.
			if (sessionDataAttr == null) {
				sessionDataAttr = transport.getAttribute((byte) 1, "pon-ext-sessionMetaData");
			}
			String pms_session_data = (sessionDataAttr == null) ? "" : sessionDataAttr.getFirstFormattedAttributeValue(charset);

			PIIAttribute clientUIDAttr = transport.getAttribute((byte) 1, "pon-pms-client-uid");
			if (clientUIDAttr == null) {
				clientUIDAttr = transport.getAttribute((byte) 1, "pon-ext-clientUID");
			}
			String pms_client_uid = (clientUIDAttr == null) ? "" : clientUIDAttr.getFirstFormattedAttributeValue(charset);

			String formatLabel = "unspecified";
			// retrieve the document type
			short docType = DocumentInfo.FORMAT_UNKNOWN.shortValue();

			// A missing format is taken as octet-stream. Any label that toPrinterCode maps to
			// FORMAT_UNKNOWN is echoed and refused below.
			PIIAttribute documentTypeAttr = transport.getAttribute((byte) 1, "document-format");
			if(documentTypeAttr == null) {
				Logger.log (Level.FINE, "Request does not specify document-format; assuming application/octet-stream.");
				formatLabel = "application/octet-stream";
				docType = DocumentInfo.FORMAT_OCTET_STREAM;
			} else {
				formatLabel = documentTypeAttr.getFirstFormattedAttributeValue(charset);
				docType = toPrinterCode(formatLabel);
			}
			if(docType == DocumentInfo.FORMAT_UNKNOWN.shortValue()) {
				Logger.log(Level.FINE, "Rejecting job due to unexpected document-format: " + formatLabel);
				ipp_resp.setAttributeValue((byte) 5, "document-format",
						(byte) 73, formatLabel,
						false);
				throw new PIIException("Document format is unsupported for this destination: IPPERR_DOCUMENT_FORMAT_NOT_SUPPORTED");
			}

			// only check supported formats when running on director core
			if (AppEnvironment.isDirectorCore() && !destn.isFileDevice() && !destn.isFormatSupported(docType)) {
				Logger.log(Level.FINE, "Rejecting job due to unsupported document-format: " + docType);
				ipp_resp.setAttributeValue((byte) 5, "document-format",
						(byte) 73, formatLabel,
						false);
				throw new PIIException("Document format is unsupported for this destination: IPPERR_DOCUMENT_FORMAT_NOT_SUPPORTED");
			}


			// retrieve page count
			short pages = 0;
			PIIAttribute pagesAttr = transport.getAttribute((byte) 1, "job-media-sheets");
			// pages holds job-media-sheets and sheets holds job-impressions, each converted with
			// byteArray2int and truncated to short. The job record uses pages when it is positive
			// and sheets otherwise.
			pages = pagesAttr == null ? 0:(short)PiiUtility.byteArray2int((byte[]) pagesAttr.getFirstAttributeValue().getData());

			// retrieve job-impressions, used when job-media-sheets is not positive
			pagesAttr = transport.getAttribute((byte) 1, "job-impressions");
			short sheets = pagesAttr == null ? 0:(short)PiiUtility.byteArray2int((byte[]) pagesAttr.getFirstAttributeValue().getData());

			// retrieve page ranges
			pagesAttr = transport.getAttribute((byte) 1, "page-ranges");
			String pageRanges = "";
			if (pagesAttr == null) {
				Logger.log(Level.FINER, "Incoming print uri request did not specify page-ranges; assuming 'all'.");
			} else {
				// Each formatted range value is joined with commas into one string for
				// PageRange.parseList. When page-ranges is absent, the empty string is passed,
				// which the log above treats as all pages.
				StringBuilder rp_sb = new StringBuilder();
				List<String> ips = pagesAttr.getFormattedAttributeValues(charset);
				for (int i = 0; i < ips.size(); i++) {
					if (i > 0) rp_sb.append(",");
					rp_sb.append(ips.get(i));
				}
				pageRanges = rp_sb.toString();
			}

			List<PageRange> range = PageRange.parseList(pageRanges);
			// make sure page ranges are valid
			if (!PageRange.areValid(range)) {
				Logger.log(Level.FINE, "Rejecting job due to invalid page-ranges value in request: " + pageRanges);
				// send back the attribute value so that the invalid page ranges could be logged on the front end
				for (PageRange r : range) {
					ipp_resp.setAttributeValue((byte) 5, "page-ranges",
							(byte) 51, PiiUtility.rangeOfInteger(r.firstPage, r.lastPage),
							false);
				}
				throw new PIIException("Page-Ranges value requested is invalid: IPPERR_BAD_REQUEST");
			}

			// retrieve copies (group 2 holds the job attributes)
			short copies = 1;

			// Job attributes live in group 2. When that group is absent, getAttribute throws
			// AttributeGroupException and copies keeps its initial 1. When the group is present
			// but copies is not, the result is 0.
			try {
				PIIAttribute copiesAttr = transport.getAttribute((byte) 2, "copies");
				copies = (copiesAttr == null) ? 0 : (short) PiiUtility.byteArray2int ((byte [])copiesAttr.getFirstAttributeValue().getData());
			} catch (AttributeGroupException age) {
				Logger.log(Level.FINER, "Got an AttributeGroupException trying to get copies attribute; Job Attributes group not present.");
			}

			// retrieve relay url
			PIIAttribute relayURLAttr = transport.getAttribute((byte) 1, "pon-relay-url");
			// Stored unchanged in the job record; this operation does not use the relay URL
			// itself.
			String relayURL = relayURLAttr == null ? "" : relayURLAttr.getFirstFormattedAttributeValue(charset);


			// determine duplexing
			String duplex = toDuplexValue(destn.duplexing);
			try {
				PIIAttribute duplexAttr = transport.getAttribute((byte) 2, "sides");
				duplex = duplexAttr == null ? toDuplexValue(destn.duplexing) : duplexAttr.getFirstFormattedAttributeValue(charset);
			} catch (AttributeGroupException age) {
				Logger.log(Level.FINER, "Got an AttributeGroupException trying to get sides attribute; Job Attributes group not present.");
			}


			// determine orientation
			int orientation = 3;	// portrait
			try {
				PIIAttribute orientationAttr = transport.getAttribute((byte) 2, "orientation-requested");
				orientation = orientationAttr == null ? 3 : PiiUtility.byteArray2int ((byte [])orientationAttr.getFirstAttributeValue().getData());
			} catch (AttributeGroupException age) {
				Logger.log(Level.FINER, "Got an AttributeGroupException trying to get orientation attribute; Job Attributes group not present.");
			}

			// determine resolution
			String resolution = "600x600dpi";
			try {
				PIIAttribute resolutionAttr = transport.getAttribute((byte) 2, "printer-resolution");
				resolution = resolutionAttr == null ? "600x600dpi" : resolutionAttr.getFirstFormattedAttributeValue(charset);
			} catch (AttributeGroupException age) {
				Logger.log(Level.FINER, "Got an AttributeGroupException trying to get resolution attribute; Job Attributes group not present.");
			}

			// determine color mode
			String color = "auto";
			try {
				PIIAttribute colorAttr = transport.getAttribute((byte) 2, "print-color-mode");
				color = colorAttr == null ? "auto" : colorAttr.getFirstFormattedAttributeValue(charset);
			} catch (AttributeGroupException age) {
				Logger.log(Level.FINER, "Got an AttributeGroupException trying to get color attribute; Job Attributes group not present.");
			}

			// retrieve extension attributes
			for (String name : transport.getAttributeNamesInGroup((byte) 1)) {
				if(name.startsWith("pon-ext-")) {
					PIIAttribute at = transport.getAttribute((byte) 1, name);
					if(at != null) {
						if(extAttrs == null) {
							//make sure the map is protected
							extAttrs = Collections.synchronizedMap(new HashMap<String,String>());
						}
						String tmp = at.getFirstFormattedAttributeValue(charset);
						extAttrs.put(name, stripNulls(decodeAttributeValue(encryptionType_req, tmp)));
					}
				}
			}

			String pja = ServerSettings.getPrintJobDirectory();

			// allocate a new jobIndex
			int jobIndex = nextJobId();
			if (jobIndex == -1) {
				Logger.log(Level.INFO, "Could not assign jobID number to incoming job; could not access PJH file.");
				throw new PIIException("Could not assign jobID number to incoming job: IPPERR_DEVICE_ERROR");
			}

			Logger.log (Level.FINER, "jobIndex is: " + jobIndex);


			Logger.log (Level.FINEST, "SollavikName is: " + ipp_req_printer);
			// The data file name comes from the resolved listener ID and jobIndex. The formatted
			// job ID is also reused as the numeric job-id when it parses as an integer, with
			// jobIndex as the fallback.
			String listenerid = resolveDestinationName(ipp_req_printer);
			Logger.log (Level.FINEST, "Listener ID is: " + listenerid);
			String filename = DocumentInfo.buildDataFileName(listenerid, jobIndex);
			Logger.log (Level.FINEST, "jobFileName is: " + filename);

			// make the filename consistent with the actual jobid
			String pjaName = DocumentInfo.formatJobId(listenerid, jobIndex) + ".PJA";
			Logger.log (Level.FINEST, "pjaFileName is: " + pjaName);

			int jobid = jobIndex;
			try {
				jobid = Integer.parseInt(DocumentInfo.formatJobId(listenerid, jobIndex));
			} catch (NumberFormatException e) {
				jobid = jobIndex;
			}

			Logger.log (Level.FINER, "The jobID is: " + jobid);

			// create the job directory, if needed
			boolean ok = createJobDirectory(pja);
			if (!ok) {
				Logger.log(Level.FINE, "Could not access print job directory:  " + pja);
				throw new PIIException("Could not access print job directory: IPPERR_DEVICE_ERROR");
			}

			// auxFile is the job's data file. From here on, any exception deletes it in the outer
			// catch.
			auxFile = new File(pja, filename);

			// Outside listener core, the document is fetched and stored. On listener core, only
			// the URI text is written as the job data, and the record is marked isURI.
			if(!AppEnvironment.isListenerCore()) {
				HttpClient httpConn = null;
				InputStream src = null;

				try {
					// File URIs are read through URLConnection. A read failure gives document
					// access status 1042 rather than an exception.
					if(uri.getScheme().equalsIgnoreCase("file")) {
						URL url = uri.toURL();
						try {
							URLConnection uc = url.openConnection();
							src = new BufferedInputStream(uc.getInputStream());
						} catch (IOException e) {
							Logger.log(Level.INFO, "Unable to access job from specified uri: " + documentURI);
							Logger.log(Level.INFO, "PrintURIOperation encountered IOException: " + e.getMessage());
							ipp_resp.setStatus((short) 1042);	// document access error
							return;
						}
					} else if(uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
						// The request asks for gzip encoding. A gzip-encoded response is unwrapped
						// by GZIPInputStream, so the loop below sees the plain document bytes.
						httpConn = new HttpClient(documentURI, (String) null);
						httpConn.setRequestMethod("GET");
						httpConn.setAcceptEncoding(2);	// gzip
						httpConn.connect();

						// Any response code other than 200 is reported as a document access error.
						if(httpConn.getResponseCode() != 200) {
							Logger.log(Level.INFO, "Unable to access job from specified uri: " + documentURI);
							Logger.log(Level.INFO, "PrintURIOperation obtained HTTP response code: " + httpConn.getResponseCode());
							ipp_resp.setStatus((short) 1042);	// document access error
							return;
						}

						// Content-Length is checked before reading. The read loop repeats the
						// check on the bytes actually received.
						int contentLength = httpConn.getContentLength();
						if (contentLength > maxJobSize && maxJobSize > 0) {
							//incoming job is too large to save; reject it.
							Logger.log (Level.INFO, "Incoming job is larger (" + contentLength + ") than max allowed size (" + maxJobSize + "); rejecting.");
							ipp_resp.setStatus((short) 1032);
							return;
						}
						if (httpConn.getContentEncoding() == 2) {
							src = new GZIPInputStream(httpConn.getInputStream(), 32768);
						} else {
							src = new BufferedInputStream(httpConn.getInputStream(), 32768);
						}
					} else {
						Logger.log(Level.SEVERE, "PrintURIOperation encountered unsupported URI scheme in documentURI: " + documentURI);
						ipp_resp.setStatus((short) 1036);
						return;
					}

					// Data that is encrypted or already compressed is stored unchanged. Plain data
					// is gzip-compressed on write, and compressionType becomes 2 so the job record
					// names the stored form.
					if(encryptionType != 0 || compressionType != 0) {
						dest = new BufferedOutputStream(new FileOutputStream(auxFile));
					} else {
						Logger.log(Level.FINER, "Compressing incoming job for storage.");
						// compress when storing to disk
						compressionType = 2;
						dest = new GZIPOutputStream(new FileOutputStream(auxFile), 32768);
						Logger.log(Level.FINER, "setting compressionType to: " + compressionType);
					}
					Logger.log(Level.FINER, "compressionType is: " + compressionType);

					// Bytes are copied 256 at a time. Once the running total passes maxJobSize,
					// the partial file is deleted and the status set. For example, with a
					// 1048576-byte limit and full reads, the read that brings the total to 1048832
					// trips the check.
					byte[] buf = new byte[256];
					int count = 0;
					long accumTotal = 0;

					while (-1 != (count = src.read(buf))) {
						accumTotal += count;
						if (accumTotal > maxJobSize && maxJobSize > 0) {
							//incoming job is too large to save; reject it.
							Logger.log (Level.INFO, "Incoming job is larger than max allowed size (" + maxJobSize + "); rejecting.");
							try {
								auxFile.delete();
							} catch (Throwable e) {
								// do nothing
							}
							ipp_resp.setStatus((short) 1032);
							return;
						}
						dest.write(buf, 0, count);
					}
					// Closing here completes the gzip stream, so auxFile.length() below sees the
					// whole file.
					dest.close();
					Logger.log (Level.FINER, "PrintURIOperation finished getting job data; OK.");
				} finally {
					try {
						if (src != null) src.close();
					} catch (Throwable e) {
						// do nothing
					}

					try {
						if (dest != null) dest.close();
					} catch (Throwable e) {
						// do nothing
					}

					HttpUtil.cleanupHandler(httpConn);
				}
			} else {
				// store the document uri itself as the job data
				OutputStream uriOut = new FileOutputStream(auxFile);
				uriOut.write(documentURI.getBytes());
				uriOut.close();
			}

			// use actual bytes written
			long written = auxFile.length();
			DocumentInfo docInfo = new DocumentInfo();
			docInfo.version = 0;
			// version is 1 only on listener core with encryptionType_req of 3; otherwise it is 0.
			if (AppEnvironment.isListenerCore()) {
				if (encryptionType_req == 3)
					docInfo.version = 1;
			}
			docInfo.jobId = jobid ;
			docInfo.timeReceived = System.currentTimeMillis()/1000;
			docInfo.documentName = documentName;
			// Uses the destination's own printer number when it has one, else the normalized name
			// from the request path.
			docInfo.sollavikID = destn.hasPrinterNumber() ? destn.sollavikNumber : ipp_req_printer ;
			docInfo.userEmail = jobOwnerID;
			docInfo.userPassword = authorizedPassword == null ? "" : authorizedPassword ;
			docInfo.userUrl = clientAddress.getHostAddress();
			docInfo.fileSize = written / 1024.00;
			docInfo.transmittedSize = docInfo.fileSize;
			docInfo.compressionType = (short) compressionType;
			docInfo.encryptionType = encryptionType;
			docInfo.setEncryptionPassword(encryptionPassword);
			docInfo.PTID = PTID;
			docInfo.deliverToID = deliverToID;
			docInfo.setDeliverToPassword(deliverToPassword);
			docInfo.privacyPrintingMode = privacyLevel;
			// Any privacy level other than AUTO marks privacy printing as required.
			docInfo.privacyPrintingRequired = privacyLevel != Destination.PRIVACY_LEVEL.AUTO;
			// With anonymity control off, the level is forced to NONE even though anonymityLevel
			// already defaults to NONE.
			docInfo.anonymityLevel = ServerSettings.getEnablePrinterAnonymityControl() ? anonymityLevel : Destination.ANONYMITY_LEVEL.NONE;
			// Prefers the job-media-sheets value and falls back to job-impressions when that is
			// zero or negative.
			docInfo.pages = pages > 0 ? pages : sheets;
			docInfo.pageRanges = pageRanges;
			docInfo.relayURL = relayURL;
			docInfo.copiesRequested = copies;
			docInfo.encodedJobInfo = encodedJobInfo;
			docInfo.pmsData = pms_session_data;
			docInfo.pmsClientUID = pms_client_uid;
			docInfo.pmsStatus = 1;
			docInfo.dataType = docType;
			docInfo.sides = duplex;
			docInfo.orientation = orientation;
			docInfo.printerResolution = resolution;
			docInfo.colourMode = color;
			docInfo.isURI = AppEnvironment.isListenerCore();

			if (extAttrs != null && extAttrs.keySet() != null) {
				for(String key : extAttrs.keySet()) {
					docInfo.setExtension(key, extAttrs.get(key));
				}
			}
			docInfo.status = DocumentInfo.STATUS_RECEIVED;

			Logger.log(Level.FINER, "docInfo.compressionType is: " + docInfo.compressionType);

			// If the record cannot be written, the data file is deleted, so no data file is left
			// without a record.
			boolean success = PJAFileWriterLocator.getPJAFileWriter().addJob(docInfo, true, true);
			if (!success) {
				Logger.log(Level.FINE, "Cannot save attribute file for: " + docInfo.getDataFileName());
				auxFile.delete();
				throw new PIIException("Unable to write attribute file: IPPERR_DEVICE_ERROR");
			}

			logReceivedJob(docInfo);

			Logger.log(Level.FINER, "docInfo.compressionType is: " + compressionType);

			// job state 9 is completed
			ipp_resp.setAttributeValue((byte) 2, "job-id",
										(byte) 33, PiiUtility.int2ByteArray(jobid), false);
			// job-uri is built from the same jobid as job-id, so the two response attributes
			// agree.
			ipp_resp.setAttributeValue((byte) 2, "job-uri",
										(byte) 69, buildJobUriForId(jobid, printerUri).getBytes(), false);
			// The job is reported with state 9 and reason none as soon as it is spooled.
			ipp_resp.setAttributeValue((byte) 2, "job-state",
										(byte) 35, PiiUtility.int2ByteArray(9), false);
			ipp_resp.setAttributeValue((byte) 2, "job-state-reasons",
										(byte) 68, "none".getBytes(), false);

		} catch (Exception e) {
			try {
				if (auxFile != null && auxFile.exists()) {
					auxFile.delete();
					auxFile = null;
				}
			} catch (SecurityException se) {
				// do nothing
			}
			throw new PIIException(e.getMessage());
		} finally {
			try {
				if (dest != null) dest.close();
			} catch (Exception e2) {}
		}
	}


	/**
	 * Wrapper for URLDecoder.decode that returns the input string as is
	 * if anything goes wrong, such as an UnsupportedEncodingException.
	 */
	private String urlDecode(String arg) {
		// For example, "my%20report.pdf" decodes to "my report.pdf". A malformed escape such as
		// "%zz" makes decode throw IllegalArgumentException, which the second clause catches, and
		// the input comes back unchanged.
		String out = arg;
		try { out = URLDecoder.decode(arg, "UTF-8"); }
		catch (UnsupportedEncodingException e) { }
		catch (Exception e) {}
		return out;
	}

}
