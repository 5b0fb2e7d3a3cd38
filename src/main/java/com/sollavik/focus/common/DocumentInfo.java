/*
 * Holds one print job's attributes and converts them between in-memory fields, a URL-encoded
 * parameter map read by one constructor, ampersand-joined query strings built by the toParamString
 * family, and XML element lists used both for display and for the gzip-compressed PJA file that
 * saveToFile writes and loadFromFile reads. Status codes inherited from JobAttributeCodes drive
 * the is* predicates and the mapping to outward job-state numbers and names, and AppEnvironment's
 * role decides whether internal or outward codes are sent. Destination settings are looked up
 * lazily and cached in destinationInfo; they decide privacy release, default anonymity and reprint
 * limits. The job's data file, named from the job ID, can be decrypted, compressed or decompressed
 * in place, or streamed from a remote listener when no local copy exists. Static helpers build
 * file names and sort job lists in place by a named field.
 */
package com.sollavik.focus.common;

import com.sollavik.focus.common.commands.GetJobDataCommand;
import com.sollavik.focus.common.crypto.CryptoUtil;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.Destination.ANONYMITY_LEVEL;
import com.sollavik.focus.common.destination.Destination.PRIVACY_LEVEL;
import com.sollavik.focus.common.destination.DestinationList;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.Base64;
import com.sollavik.focus.common.util.FileUtils;
import com.sollavik.focus.common.util.DocumentDataInputStream;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.common.util.UrlParser;
import com.sollavik.focus.common.webserver.ClientReplicator;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.privacy.PrivacyKeys;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DocumentInfo extends JobAttributeCodes implements Serializable, Cloneable, Comparable {

	/**
	 * Fixed at 1, so Java serialization accepts older streams of this class whatever fields have
	 * been added since.
	 */
	private static final long serialVersionUID = 1L;

	/** Job status codes by name; the names follow LpdServer.statusNames. */
	public static final Short STATUS_RECEIVED = ATTR_CODE_0; // New
	/**
	 * Most constants below are aliases of one another; code that compares a status must use the
	 * value, not the name, since for example PENDING_STATUS and DEFAULT_STATUS_CODE are the same
	 * code.
	 */
	public static final Short STATUS_PENDING = ATTR_CODE_1; // Pending
	public static final Short PENDING_STATUS = STATUS_PENDING;
	public static final Short DEFAULT_STATUS_CODE = STATUS_PENDING;
	public static final Short d_FOCUS_PRINTED = ATTR_CODE_2; // Printed
	public static final Short STATUS_HELD = ATTR_CODE_5; // Held
	public static final Short HELD_STATUS_CODE = STATUS_HELD;
	/**
	 * This is one of the three codes isMarkedForRemoval treats as waiting for data-file deletion.
	 */
	public static final Short STATUS_DELETE = DELETE_PRINT_JOB_DATA_FILE_PENDING; // Delete Pending
	public static final Short STATUS_DELETED = ATTR_CODE_8; // Deleted
	public static final Short STATUS_PROCESSED = ATTR_CODE_10; // Done
	public static final Short STATUS_DISCARDED = ATTR_CODE_11; // Rejected
	public static final Short STATUS_CANCELLED = ATTR_CODE_16; // Deleted, as statusFromJobState gives for a canceled job
	public static final Short STATUS_DOWNLOADING = ATTR_CODE_23; // Downloading
	/**
	 * STATUS_REMOVED_FROM_LIST and REMOVED_FROM_LIST below carry this same value.
	 */
	public static final Short STATUS_REMOVED = ATTR_CODE_24; // Deleting
	public static final Short STATUS_REMOVED_FROM_LIST = STATUS_REMOVED;
	public static final Short REMOVED_FROM_LIST = STATUS_REMOVED;
	public static final Short STATUS_PARTIAL = ATTR_CODE_25; // Partially Downloaded
	/**
	 * deletePjaFile sets status to this value so that a later saveToFile call will not recreate
	 * the PJA file it just removed.
	 */
	public static final Short STATUS_NOT_PERSISTED = ATTR_CODE_NONE; // never written by saveToFile

	/** Document format (data type) codes by name. */
	public static final Short DEFAULT_FORMAT = FORMAT_OCTET_STREAM;
	/**
	 * DATA_TYPE_OCTET_STREAM, DATA_TYPE_DEFAULT, DATA_TYPE_TEXT and RENDERED_DATA_TYPE all share
	 * FORMAT_OCTET_STREAM, which is also the dataType a new object starts with.
	 */
	public static final Short DATA_TYPE_OCTET_STREAM = FORMAT_OCTET_STREAM;
	public static final Short DATA_TYPE_DEFAULT = FORMAT_OCTET_STREAM;
	public static final Short DATA_TYPE_TEXT = FORMAT_OCTET_STREAM;
	public static final Short RENDERED_DATA_TYPE = FORMAT_OCTET_STREAM;
	/**
	 * DATA_TYPE_DRPRINT shares this value, so a check for it cannot be told apart from a PDF
	 * check.
	 */
	public static final Short DATA_TYPE_PDF = FORMAT_PDF;
	public static final Short DATA_TYPE_DRPRINT = FORMAT_PDF; // the format Dr. Print renders
	public static final Short DATA_TYPE_TIFF = FORMAT_TIFF;
	public static final Short DATA_TYPE_EMF = FORMAT_EMF;
	public static final Short DATA_TYPE_URF = FORMAT_URF;

	/** Format codes by MIME type, for document-format values. */
	public static final Map<Short, String> PRINTER_CODES = FORMAT_MIME_TYPES;
	/**
	 * Fallback code when no format matches; UNMATCHED_PRINTER_CODE below marks a value that
	 * matched no known format.
	 */
	public static final Short DEFAULT_PRINTER_CODE = FORMAT_OCTET_STREAM;
	public static final Short UNMATCHED_PRINTER_CODE = FORMAT_UNKNOWN;

	/**
	 * Written as the dataVersion attribute of the PJA root element and as the data_version
	 * parameter, and read back from data_version by the map constructor.
	 */
	public short version;

	public int jobId;

	/**
	 * Internal status code; every is* predicate, the outward status mapping and the isCompleted
	 * cache all read it.
	 */
	public short status;

	/**
	 * Seconds since the epoch, as getSecondsSinceReceived subtracts it from the current time in
	 * seconds; also a sort key for "time" and "date".
	 */
	public long timeReceived;

	public long timeProcessed;

	public long timeNotified;

	public String fileNameX;

	public String documentName;

	public String sollavikID;

	public String userUrl;

	/**
	 * 0 means uncompressed; compress and decompressData accept 1, 2 and 3, and openJobDataStream
	 * treats 2 as gzip.
	 */
	public short compressionType;

	/**
	 * 0 means not encrypted; decryptData handles only 1 and 2. The Base64 password is written out
	 * only while this is non-zero.
	 */
	public int encryptionType;

	private byte encryptionPassword[]; // Private, use get/setEncryptionPassword for safety

	/**
	 * Size in kilobytes, as compress and decompressData store length / 1024.0; getFileSizeBytes
	 * converts it back.
	 */
	public double fileSize;

	public double transmittedSize;

	/**
	 * Compared first by isSameJob and parsed as a number by the "ptid" sort, which falls back to
	 * jobId when this is empty or not numeric.
	 */
	public String PTID;

	public String userEmail;

	/**
	 * Kept as plain text in memory; every serializer passes it through
	 * CryptoUtil.encryptStringSafe and the map constructor decrypts it again.
	 */
	public String userPassword;

	public PRIVACY_LEVEL privacyPrintingMode;

	/**
	 * When set, needsPrivacyRelease returns false under an OPTIONAL destination scheme, so the job
	 * prints without a release step.
	 */
	public boolean privacyPrintingRequired;

	public String privacyPrintingReference;

	/**
	 * Recipient ID; matchesRecipient compares against it, and a non-empty value narrows which
	 * fields isPrivacyFieldAllowed accepts.
	 */
	public String deliverToID;

	/**
	 * Never longer than 128 bytes, because setDeliverToPassword truncates; reached only through
	 * copying accessors.
	 */
	private byte deliverToPassword[];

	/**
	 * Serialized and honoured only while ServerSettings enables printer anonymity control;
	 * otherwise the map constructor forces NONE.
	 */
	public ANONYMITY_LEVEL anonymityLevel;

	public short pages;

	public String pageRanges;

	public String relayURL;

	public short copiesRequested;

	public short copiesCompleted;

	/**
	 * Already Base64, so appendParam writes it without URL encoding and the map constructor stores
	 * the raw, undecoded value.
	 */
	public String encodedJobInfo;

	public String pmsData;

	public String pmsClientUID;

	public short pmsStatus;

	public short dataType;

	/**
	 * Created lazily as a synchronized HashMap by setExtension or getExtensionNames; null until
	 * then, in which case getExtension returns null.
	 */
	private Map<String, String> extensionData = null;

	/**
	 * Compared with the destination's maxReprints by canReprint and getRemainingReprints.
	 */
	public short printCount;

	/**
	 * Compared directly with System.currentTimeMillis in isReprintWindowExpired, so it holds
	 * milliseconds, unlike timeReceived.
	 */
	public long firstPrintTime;

	public boolean isURI;

	/**
	 * The print attributes from here to colourMode get their defaults in the constructors and are
	 * serialized as plain values.
	 */
	public int finishing;

	public String media;

	public int orientation;

	public String outputBin;

	public int printQuality;

	public String printerResolution;

	public String sides;

	public String colourMode;

	/**
	 * Cache of the destination for sollavikID; filled by lookupDestination and read directly by
	 * several methods, which call lookupDestination first when it is null.
	 */
	protected Destination destinationInfo;

	public short printRetryCount; // DO NOT STORE IN FILE OR OUTPUT AS STRING

	public short printLogRetryCount;

	/**
	 * -99 is a sentinel no real status is expected to take, so the first isCompleted call always
	 * computes completed.
	 */
	private short oldStatus = -99; // DO NOT STORE IN FILE OR OUTPUT AS STRING
	private boolean completed = false; // DO NOT STORE IN FILE OR OUTPUT AS STRING

	/**
	 * Gives every string a non-null value and every print attribute a default, so serializers can
	 * call length() and toString() without null checks; transmittedSize, fileNameX and
	 * destinationInfo keep their Java defaults.
	 */
	public DocumentInfo() {
		sollavikID = "";
		documentName = "";
		userUrl = "";
		PTID = "";
		userEmail = "";
		userPassword = "";
		version = 0;
		jobId = 0;
		status = 0;
		timeReceived = 0;
		timeProcessed = 0;
		timeNotified = 0;
		fileSize = 0.0;
		compressionType = 0;
		encryptionType = 0;
		encryptionPassword = new byte[0];
		printRetryCount = 0;
		copiesRequested = 0;
		copiesCompleted = 0;
		printLogRetryCount = 0;
		privacyPrintingRequired = false;
		privacyPrintingReference = "";
		privacyPrintingMode = PRIVACY_LEVEL.AUTO;
		deliverToID = "";
		deliverToPassword = new byte[0];
		anonymityLevel = ANONYMITY_LEVEL.NONE;
		pages = 0;
		pageRanges = "";
		relayURL = "";
		encodedJobInfo = "";
		pmsData = "";
		pmsClientUID = "";
		pmsStatus = 0;
		dataType = FORMAT_OCTET_STREAM;
		extensionData = null;
		printCount = 0;
		firstPrintTime = 0;
		isURI = false;
		finishing = 3;
		media = "na_letter_8.5x11in";
		orientation = 3;
		outputBin = "face-down";
		printQuality = 4;
		printerResolution = "600x600dpi";
		sides = "one-sided";
		colourMode = "auto";
	}

	/**
	 * Copy constructor; the source is first cloned so the fields are read from a private snapshot
	 * rather than from doc while it may change.
	 */
	public DocumentInfo(final DocumentInfo doc) {

		// copy() is a shallow Object.clone, so the password arrays and the extension map below end
		// up shared with doc, not duplicated.
		DocumentInfo source = doc.copy();

		sollavikID = source.sollavikID;
		documentName = source.documentName;
		userUrl = source.userUrl;
		PTID = source.PTID;
		userEmail = source.userEmail;
		userPassword = source.userPassword;
		version = source.version;
		jobId = source.jobId;
		status = source.status;
		timeReceived = source.timeReceived;
		timeProcessed = source.timeProcessed;
		timeNotified = source.timeNotified;
		fileSize = source.fileSize;
		transmittedSize = source.transmittedSize;
		compressionType = source.compressionType;
		encryptionType = source.encryptionType;
		encryptionPassword = source.encryptionPassword;
		deliverToID = source.deliverToID;
		deliverToPassword = source.deliverToPassword;
		// getDestination may run a lookup on the snapshot if doc had no cached destination yet.
		this.destinationInfo = source.getDestination();
		pages = source.pages;
		pageRanges = source.pageRanges;
		copiesRequested = source.copiesRequested;
		copiesCompleted = source.copiesCompleted;
		printCount = source.printCount;
		firstPrintTime = source.firstPrintTime;
		printRetryCount = source.printRetryCount;
		printLogRetryCount = source.printLogRetryCount;
		pmsData = source.pmsData;
		pmsClientUID = source.pmsClientUID;
		pmsStatus = source.pmsStatus;
		dataType = source.dataType;

		isURI = source.isURI;
		relayURL = source.relayURL;
		finishing = source.finishing;
		media = source.media;
		orientation = source.orientation;
		outputBin = source.outputBin;
		printQuality = source.printQuality;
		printerResolution = source.printerResolution;
		sides = source.sides;
		colourMode = source.colourMode;

		privacyPrintingMode = source.privacyPrintingMode;
		privacyPrintingReference = source.privacyPrintingReference;
		privacyPrintingRequired = source.privacyPrintingRequired;
		anonymityLevel = source.anonymityLevel;
		encodedJobInfo = source.encodedJobInfo;

		// The same map instance as doc's, so setExtension on either object is seen by both.
		extensionData = source.extensionData;

		// Nothing should be without a value!
		normalizeFields();
	}

	/**
	 * Builds a DocumentInfo object from a map of URL-encoded job attributes.
	 */
	public DocumentInfo(Map<String, String> map) {
		// Starts from the same defaults as the no-argument constructor, so any key missing from
		// the map leaves its field at the default.
		sollavikID = "";
		documentName = "";
		userUrl = "";
		PTID = "";
		userEmail = "";
		userPassword = "";
		version = 0;
		jobId = 0;
		status = 0;
		timeReceived = 0;
		timeProcessed = 0;
		timeNotified = 0;
		fileSize = 0.0;
		compressionType = 0;
		encryptionType = 0;
		encryptionPassword = new byte[0];
		printRetryCount = 0;
		copiesRequested = 0;
		copiesCompleted = 0;
		printLogRetryCount = 0;
		extensionData = null;
		privacyPrintingRequired = false;
		privacyPrintingReference = "";
		privacyPrintingMode = PRIVACY_LEVEL.AUTO;
		deliverToID = "";
		deliverToPassword = new byte[0];
		anonymityLevel = ANONYMITY_LEVEL.NONE;
		pages = 0;
		pageRanges = "";
		relayURL = "";
		encodedJobInfo = "";
		pmsData = "";
		pmsClientUID = "";
		pmsStatus = 0;
		printCount = 0;
		firstPrintTime = 0;
		isURI = false;
		finishing = 3;
		media = "na_letter_8.5x11in";
		orientation = 3;
		outputBin = "face-down";
		printQuality = 4;
		printerResolution = "600x600dpi";
		sides = "one-sided";
		colourMode = "auto";

		// value is the URL-decoded form; svalue is kept raw for the Base64 fields, which
		// appendParam writes without URL encoding.
		String key, svalue, value;

		// Set when the map carried an anonymity level, so the destination default after the loop
		// is applied only when none was sent.
		boolean anonymityLevelReceived = false;

		Iterator<String> iter = map.keySet().iterator();
		while (iter.hasNext()) {
			key = iter.next();
			// Each key is handled inside its own try, so one malformed number is logged and
			// skipped while the other keys are still applied.
			svalue = map.get(key);

			try {
				value = urlDecode(svalue);
				// Unknown keys fall through every branch and are ignored; job_state_internal
				// itself is read only through the job_state branch. For example a map with
				// job_state=9 and job_state_internal=10 sets status to 10, while a map holding
				// only job_state_internal leaves status at 0.
				if (key.equals("data_version"))
					version = Short.parseShort(value);
				else if (key.equals("print_alias"))
					sollavikID = (value.charAt(0) == '/' ? value.substring(1) : value);
				else if (key.equals("ptid"))
					PTID = value;
				else if (key.equals("job_state"))
					// A director sends its own status in job_state_internal, job_state holding the IPP code.
					status = Short.parseShort(map.containsKey("job_state_internal") ? urlDecode(map.get("job_state_internal")) : value);
				else if (key.equals("job_id"))
					jobId = Integer.parseInt(value);
				else if (key.equals("job_name"))
					documentName = value;
				else if (key.equals("job_size"))
					fileSize = Double.parseDouble(value);
				else if (key.equals("job_transmitted_size"))
					transmittedSize = Double.parseDouble(value);
				else if (key.equals("job_pg_count"))
					pages = Short.parseShort(value);
				else if (key.equals("page_ranges"))
					pageRanges = value;
				else if (key.equals("job_crypto"))
					;
				else if (key.equals("job_owner"))
					userEmail = value;
				else if (key.equals("job_owner_password"))
					userPassword = CryptoUtil.decryptStringSafe(value);
				else if (key.equals("job_owner_url"))
					userUrl = value;
				else if (key.equals("job_recipient"))
					deliverToID = value;
				else if (key.equals("job_recipient_password")) {
					// Decodes svalue, not value, because this Base64 text was never URL-encoded on
					// the way out and URL decoding would turn any '+' into a space.
					setDeliverToPassword(Base64.decode(svalue.getBytes())); // Expects Base64.
				}
				else if (key.equals("job_privacy"))
					privacyPrintingMode = PRIVACY_LEVEL.fromLabelIgnoreCase(value);
				else if (key.equals("job_privacy_required"))
					privacyPrintingRequired = "true".equalsIgnoreCase(value);
				else if (key.equals("job_privacy_reference"))
					privacyPrintingReference = value;
				else if (key.equals("job_anonymity_level")) {
					// With anonymity control disabled the received level is discarded, so the job
					// is treated as not anonymous whatever the sender asked.
					if ( ServerSettings.getEnablePrinterAnonymityControl() ) {
						anonymityLevel = ANONYMITY_LEVEL.fromLevel(Integer.parseInt(value));
					} else {
						anonymityLevel = ANONYMITY_LEVEL.NONE;
					}
					// Marked received even when control is off, which suppresses the destination
					// lookup after the loop.
					anonymityLevelReceived = true;
				}
				else if (key.equals("job_copies_requested"))
					copiesRequested = Short.parseShort(value);
				else if (key.equals("job_compression_type"))
					compressionType = Short.parseShort(value);
				else if (key.equals("job_encryption_type"))
					encryptionType = Short.parseShort(value);
				else if (key.equals("job_encryption_password")) {
					// Same raw-Base64 handling as the recipient password above.
					setEncryptionPassword(Base64.decode(svalue.getBytes())); // Expects Base64.
				} else if (key.equals("time_at_creation"))
					timeReceived = Long.parseLong(value);
				else if (key.equals("time_at_processing"))
					timeProcessed = Long.parseLong(value);
				else if (key.equals("time_at_notifying"))
					timeNotified = Long.parseLong(value);
				else if (key.equals("time_at_completed"))
					;
				else if (key.equals("encoded_job_info"))
					encodedJobInfo = svalue;
				else if (key.equals("pms_data"))
					pmsData = value;
				else if (key.equals("pms_client_uid"))
					pmsClientUID = value;
				else if (key.equals("pms_status"))
					pmsStatus = Short.parseShort(value);
				else if (key.equals("data_type"))
					dataType = Short.parseShort(value);
				else if (key.equals("print_log_retry_count"))
					printLogRetryCount = Short.parseShort(value);
				else if (key.equals("print_count")) {
					// print_log_retry_count is read above, while printRetryCount is never read
					// from the map, matching the note on that field.
					printCount = Short.parseShort(value);
				} else if (key.equals("first_print_time")) {
					firstPrintTime = Long.parseLong(value);
				} else if (key.equals("is_uri")) {
					isURI = Boolean.valueOf(value);
				} else if (key.equals("finishing")) {
					finishing = Integer.parseInt(value);
				} else if (key.equals("media")) {
					media = value;
				} else if (key.equals("orientation")) {
					orientation = Integer.parseInt(value);
				} else if (key.equals("output_bin")) {
					outputBin = value;
				} else if (key.equals("print_quality")) {
					printQuality = Integer.parseInt(value);
				} else if (key.equals("printer_resolution")) {
					printerResolution = value;
				} else if (key.equals("sides")) {
					sides = value;
				} else if (key.equals("colour_mode")) {
					colourMode = value;
				}
				else if (key.startsWith("pon-ext-")) {
					// Stored under the full key, prefix included, so buildParamString writes it
					// back under the same name and a round trip keeps it.
					setExtension(key, value);
				}
			} catch (Exception e) {
				// For an empty print_alias, charAt(0) throws here and sollavikID stays empty.
				Logger.log(Level.FINER, "Parsing DocumentInfo, caught exception: " + e.getMessage());
			}
		}
		
		// No anonymity level was received, so take it from the destination.
		if (ServerSettings.getEnablePrinterAnonymityControl() && !anonymityLevelReceived) {
			// lookupDestination also caches the result in destinationInfo, so later calls on this
			// object reuse it.
			Destination destination = lookupDestination();
			if ( (destination != null) ) {
				// An OPTIONAL destination level becomes NONE, so a job that sent no level is not
				// made anonymous.
				anonymityLevel = destination.anonymityLevel == ANONYMITY_LEVEL.OPTIONAL ? ANONYMITY_LEVEL.NONE
						: destination.anonymityLevel;
			}
		}	
		
	} // DocumentInfo

	/**
	 * @return file size in bytes
	 */
	public long getFileSizeBytes() {
		// fileSize is in kilobytes; for example 2.5 becomes 2560 bytes, and the cast drops any
		// fraction.
		return (long) (fileSize * 1024);
	}

	public long getSecondsSinceReceived() {
		// Both sides are in seconds; a timeReceived of 0 yields the whole epoch time in seconds.
		return (System.currentTimeMillis() / 1000) - timeReceived;
	}

	/**
	 * Compares ID, dates and names of two jobs to establish if they are for the same Job.
	 */
	public boolean isSameJob(DocumentInfo doc) {
		// When this job has a PTID, that alone decides the match; otherwise an empty PTID on one
		// side and a non-empty one on the other is a mismatch, and the remaining fields must all
		// agree.
		if (doc == null) {
			return false;
		}
		if (null == PTID) {
			if (null != doc.PTID) {
				return false;
			}
		} else if (PTID.length() > 0) {
			// Receipt time, names and pages are not checked here, so two records with PTID "77"
			// match even if their names differ.
			return (PTID.equals(doc.PTID));
		} else if (null != doc.PTID && doc.PTID.length() > 0) {
			return false;
		}

		if (this.timeReceived != doc.timeReceived) {
			return false;
		}
		if (null != this.documentName && !this.documentName.equals(doc.documentName)) {
			return false;
		}
		if (null != this.sollavikID && !this.sollavikID.equals(doc.sollavikID)) {
			return false;
		}
		if (this.pages != doc.pages) {
			return false;
		}
		// Relies on pageRanges being non-null, which both constructors set.
		if (!this.pageRanges.equals(doc.pageRanges)) {
			return false;
		}
		return true;
	}

	private Map<String, String> newExtensionMap() {
		// Synchronized so that setExtension and getExtension from different threads do not corrupt
		// the HashMap.
		return Collections.synchronizedMap(new HashMap<String, String>());
	}

	/**
	 * Replaces any earlier value for name; a null value is stored as given.
	 */
	public void setExtension(String name, String value) {
		if (extensionData == null) {
			extensionData = newExtensionMap();
		}
		extensionData.put(name, value);
	}

	/**
	 * Creates the map when absent, so callers always get an iterator, possibly over no names,
	 * rather than null.
	 */
	public Iterator<String> getExtensionNames() {
		if (extensionData == null) {
			extensionData = newExtensionMap();
		}
		return extensionData.keySet().iterator();
	}

	/**
	 * Returns null both for an unknown name and when no extension was ever set.
	 */
	public String getExtension(String name) {
		if (extensionData == null || name == null) {
			return null;
		}
		return extensionData.get(name);
	}

	/**
	 * Shared by isReady and isQueued below.
	 */
	public boolean isStatusA() {
		return isSuppressedCode(status);
	}

	public boolean isCompleted() {
		// Recomputed only when status has changed since the last call, so status can be changed
		// directly and the next call still sees it.
		if (status != oldStatus) {
			completed = isInCodeSet5(status);
			oldStatus = status;
		}
		return completed;
	}

	public boolean isStatusB() {
		return isInCodeSet4(status);
	}

	public boolean isStatusC() {
		return isInCodeSet3(status);
	}

	/**
	 * Held means a valid code in set 2, or a status equal to ATTR_CODE_2 or ATTR_CODE_13 while
	 * reprints are still allowed.
	 */
	public boolean isStatusD() {
		if (!isValidCode(status)) {
			return false;
		}
		if (isInCodeSet2(status)) {
			return true;
		}
		// canReprint may look up and cache the destination, so this predicate can have that side
		// effect.
		if ((status == ATTR_CODE_2 || status == ATTR_CODE_13) && canReprint()) {
			return true;
		}
		return false;
	}

	public boolean isStatusE() {
		return isInCodeSet6(status);
	}

	public boolean isStatusF() {
		return isInCodeSet7(status);
	}

	public boolean isStatusG() {
		return isAlternateCode(status);
	}

	public boolean isStatusH() {
		return isInCodeSet8(status);
	}

	public boolean isStatusI() {
		return isInCodeSet9(status);
	}

	public boolean isStatusJ() {
		return isInCodeSet10(status);
	}

	public boolean isStatusK() {
		return isInCodeSet11(status);
	}

	public boolean isStatusL() {
		return isInCodeSet12(status);
	}

	/**
	 * isReady and isQueued run the same test, as do isDeletable and isCancellable below; changing
	 * one helper changes both names.
	 */
	public boolean isReady() { return isStatusA(); }

	public boolean isQueued() { return isStatusA(); }

	public boolean isHeld() { return isStatusD(); }

	public boolean isDeletable() { return isStatusB(); }

	public boolean isCancellable() { return isStatusB(); }

	/**
	 * True while the job's data file is about to be deleted (the *_PENDING codes).
	 */
	public boolean isMarkedForRemoval() {
		// These three codes are the ones isFinished adds to the completed set.
		return status == DELETE_PRINT_JOB_DATA_FILE_PENDING || status == CONSOLIDATION_DATA_FILE_DELETE_PENDING
				|| status == PAYMENT_DATA_FILE_DELETE_PENDING;
	}

	/**
	 * A finished job is completed or on its way out of the store.
	 */
	public boolean isFinished() {
		// isCompleted goes first and refreshes its cached value if status changed.
		return isCompleted() || isMarkedForRemoval();
	}

	/**
	 * Transient download status that a release waits out.
	 */
	public static boolean isRetryableStatus(short code) { return isAlternateCode(code); }

	/**
	 * Maps an IPP job-state to a job status.
	 */
	public static short statusFromJobState(byte jobState) { return toAttributeCode(jobState); }

	/**
	 * Seconds since processing, in the same units as getSecondsSinceReceived.
	 */
	public long getSecondsSinceProcessed() {
		return (System.currentTimeMillis() / 1000) - timeProcessed;
	}

	public long getSecondsSinceNotified() {
		return (System.currentTimeMillis() / 1000) - timeNotified;
	}

	// Tells if this document belongs to a particular recipient
	public boolean matchesRecipient(String destName) {

		// With a non-empty destName the document matches only when deliverToID equals it exactly;
		// with a null or empty destName it matches only documents that have no recipient.
		boolean match = false;
		String recipientEmail = null;
		if (recipientEmail != null && recipientEmail.length() == 0) {
			recipientEmail = null;
		}
		String recipientName = this.deliverToID;
		// An empty deliverToID is treated like no recipient at all.
		if (recipientName.length() == 0) {
			recipientName = null;
		}
		if (destName != null && destName.length() > 0) {
			if ((recipientEmail != null && recipientEmail.equals(destName))
					|| recipientName != null && recipientName.equals(destName)) {
				match = true;
			}
		} else {
			if (recipientEmail == null && recipientName == null) {
				match = true;
			}
		}
		return match;
	}

	public String getJobPath() {
		// A job copied from another keeps the original ID under this extension, so the path names
		// the original. Without it, sollavikID "lobby" and jobId 42 give "lobby/job-42".
		String originalJobId = getExtension("pon-ext-original-job-id");
		if (originalJobId == null) {
			return sollavikID + "/" + "job-" + jobId;
		} else {
			return sollavikID + "/" + "job-" + originalJobId;
		}
	}

	// Loads PJA data from a gzip-compressed PJA file, preferring a leftover temp file if one exists.
	// Falls back to reading the PJA file as uncompressed XML.
	public synchronized void loadFromFile(File pjaFile) throws IOException {

		// Try getting from temp first
		InputStream is = null;
		// synchronized so that a load and a save on the same object cannot interleave over the PJA
		// and temp files.
		try {
			// A temp file left next to the PJA means a save wrote new data but did not finish
			// moving it into place, so it is the newer copy.
			File pjaTempFile = new File(pjaFile.getParent(), pjaFile.getName() + ".tmp");
			// Any exception from here on, including a corrupt temp file, goes to the catch below,
			// which reads pjaFile as uncompressed XML and does not retry the gzip PJA.
			if (pjaTempFile.exists()) {
				is = new GZIPInputStream(new FileInputStream(pjaTempFile), 4096);
				// The handler is given this object, so parsed values land straight in these
				// fields.
				TextUtil.parseXmlStream(is, new JobInfoXmlHandler(this));
				is.close();
				// If successful, delete PJA and rename temp to PJA
				if (pjaFile.exists()) {
					// The old PJA is deleted before the rename because File.renameTo may fail when
					// the target already exists.
					pjaFile.delete();
				}
				// The rename result is not checked, so the temp file may remain and will be read
				// again on the next load.
				pjaTempFile.renameTo(pjaFile);
			} else {
				is = new GZIPInputStream(new FileInputStream(pjaFile), 4096);
				TextUtil.parseXmlStream(is, new JobInfoXmlHandler(this));
				is.close();
			}
		} catch (Exception e) {
			// Fall back to reading without compression
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(pjaFile));
				TextUtil.parseXmlReader(in, new JobInfoXmlHandler(this));
				in.close();
			} catch (Exception ex) {
				// Only the message survives; the exception from the gzip attempt is dropped.
				throw new IOException(ex.getMessage());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ee) {
					}
					in = null;
				}
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ee) {
				}
				is = null;
			}
		}
	} // loadFromFile

	// Writes the PJA data as gzip-compressed XML to a temp file, then moves it into place.
	public synchronized void saveToFile(File pjaFile) throws IOException {
		// Skips writing once deletePjaFile has marked the job, so a late save cannot bring a
		// deleted PJA back.
		if (status == ATTR_CODE_NONE)
			return;

		// Up to five attempts with a 250 ms pause between them; only the fifth failure is rethrown
		// to the caller.
		final int MAX_TRIES = 5;
		for (int t = 0; t < MAX_TRIES; t++) {
			OutputStream os = null;
			// Writing goes to a sibling .tmp file first, so a crash mid-write leaves the old PJA
			// intact and loadFromFile can pick up whichever copy is complete.
			File tempFile = new File(pjaFile.getParent(), pjaFile.getName() + ".tmp"); // if we reach the end, this will
																						// be renamed

			try {
				Logger.log(Level.FINER, "Writing PJA file for job with ID: " + jobId);
				// Fills null strings so the element writers below never see null.
				normalizeFields(); // Make sure we don't accidentally write a null field.

				// The 4096 is the gzip buffer size; loadFromFile opens this file with
				// GZIPInputStream.
				os = new GZIPOutputStream(new FileOutputStream(tempFile), 4096);
				// The XML header and root tag are written with getBytes() in the default charset,
				// while the body below is UTF-8.
				os.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
				os.write("<DocumentInfo dataVersion=\"".getBytes());
				os.write(Short.toString(version).getBytes());
				os.write("\">".getBytes());
				os.write("\r\n".getBytes());

				// Always passes true, so the PJA stores internal status codes whatever role this
				// process has.
				os.write(buildEncodedNamedParams(true).getBytes("utf-8"));

				os.write("</DocumentInfo>".getBytes());
				// Closing before the move is required so the gzip trailer is written; without it
				// the moved file would be truncated.
				os.close(); // Finished writing OK, so close it
				// Deleted first because the move may fail when the target exists.
				if (pjaFile.exists()) {
					pjaFile.delete();
				}
				// On success the loop ends at once, skipping the pause.
				if (FileUtils.moveFile(tempFile, pjaFile)) {
					Logger.log(Level.FINER, "Successfully renamed temp PJA file to final.");
					break;
				} else {
					Logger.log(Level.FINER, "Unable to rename temp PJA file?");
					// This IOException is caught by the handler below, which rethrows it because
					// this is the last try.
					if (t >= MAX_TRIES - 1) {
						throw new IOException("Unable to rename temp PJA file for job with ID: " + jobId);
					}
				}
			}

			catch (IOException e) {
				// Earlier failures are dropped silently and the loop retries after the pause.
				if (t >= MAX_TRIES - 1) {
					Logger.log(Level.FINE, "While writing PJA file, caught IOException: " + e.getClass().getName()
							+ " - " + e.getMessage());
					throw e;
				}
			} catch (Exception e) {
				// Non-IO failures on the last try are wrapped so callers only need to handle
				// IOException.
				if (t >= MAX_TRIES - 1) {
					Logger.log(Level.FINE, "While writing PJA file, caught Exception: " + e.getClass().getName() + " - "
							+ e.getMessage());
					throw new IOException(e.getMessage());
				}
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (Exception ee) {
					}
					os = null;
				}

				// Removes a leftover temp file after a failed attempt; after a successful move the
				// file no longer exists here.
				if (tempFile.exists()) {
					FileUtils.deleteFile(tempFile);
				}
			}
			// Wait a moment and try again.
			try {
				// The pause gives a process briefly holding either file time to release it.
				Thread.sleep(250);
			} catch (Throwable te) {
			}
		}
	}

	/**
	 * Returns true only when the delete call succeeded and a fresh existence check confirms the
	 * file is gone.
	 */
	public boolean deleteDataFile() { // true if the data file is gone, false if the data file is still there
		Logger.log(Level.FINE, "Handling request to delete data file for job with ID: " + jobId);

		String dataFileName = getDataFileName();
		// Looks in the configured print-job directory under the name built from jobId.
		if (FileUtils.deleteFileIn(ServerSettings.getPrintJobDirectory(), dataFileName)) {
			// Checks again because a reported success does not alone prove the file left the disk.
			if (hasDataFile()) {
				Logger.log(Level.FINE, "Request to delete data file reported success but the file is still there?!  ID: "
						+ jobId);
				return false;
			} else {
				Logger.log(Level.FINE, "Successfully deleted data file for job with ID: " + jobId);
				return true;
			}
		} else {
			Logger.log(Level.FINE, "Unable to delete data file for job with ID: " + jobId);
			return false;
		}
	}

	// Sets status to NONE before starting so that the file will not be written again by saveToFile.
	public synchronized boolean deletePjaFile() { // true if the PJA file is gone, false if the PJA file is still there
		Logger.log(Level.FINE, "Handling request to delete PJA file for job with ID: " + jobId);
		// Set before the delete and left in place even if the delete fails, so saveToFile will not
		// write this job again either way.
		status = ATTR_CODE_NONE;
		String pjaFileName = getPjaFileName();
		// Same double check as deleteDataFile: success is reported only if the file no longer
		// exists afterwards.
		if (FileUtils.deleteFileIn(ServerSettings.getPrintJobDirectory(), pjaFileName)) {
			if (hasPjaFile()) {
				Logger.log(Level.FINE, "Request to delete PJA file reported success but the file is still there?!  ID: "
						+ jobId);
				return false;
			} else {
				Logger.log(Level.FINE, "Successfully deleted PJA file for job with ID: " + jobId);
				return true;
			}
		} else {
			Logger.log(Level.FINE, "Unable to delete PJA file for job with ID: " + jobId);
			return false;
		}
	}

	/**
	 * A null argument leaves the current password unchanged; otherwise the bytes are copied so
	 * later changes to the caller's array do not reach this object.
	 */
	public void setEncryptionPassword(final byte[] pwd) {
		if (null == pwd)
			return;
		int len = pwd.length;
		this.encryptionPassword = new byte[len];
		System.arraycopy(pwd, 0, this.encryptionPassword, 0, len);
	}

	/**
	 * Callers get their own copy, so clearing or editing it does not touch the stored password.
	 */
	public byte[] getEncryptionPassword() {
		// Returns a copy of the byte array
		if (encryptionPassword == null)
			return new byte[0];
		int len = this.encryptionPassword.length;
		byte[] decoded = new byte[len];
		System.arraycopy(this.encryptionPassword, 0, decoded, 0, len);
		return decoded;
	}

	/**
	 * Alias kept so callers using recipient wording reach the same 128-byte-capped setter.
	 */
	public void setRecipientPassword(final byte[] pwd) { setDeliverToPassword(pwd); }

	/**
	 * A null argument is ignored; longer input is truncated, so a 200-byte password keeps only its
	 * first 128 bytes.
	 */
	public void setDeliverToPassword(final byte[] pwd) {
		if (null == pwd)
			return;
		int len = pwd.length;
		// Cap at 128 bytes
		if (len > 128)
			len = 128;
		this.deliverToPassword = new byte[len];
		System.arraycopy(pwd, 0, this.deliverToPassword, 0, len);
	}

	/**
	 * Returns a copy for the same reason as getEncryptionPassword.
	 */
	public byte[] getDeliverToPassword() {
		if (deliverToPassword == null)
			return new byte[0];
		int len = this.deliverToPassword.length;
		byte[] decoded = new byte[len];
		System.arraycopy(this.deliverToPassword, 0, decoded, 0, len);
		return decoded;
	}

	/**
	 * In a listener core the destination comes from ClientReplicator; elsewhere it comes from
	 * DestinationList. In both cases the result is cached in destinationInfo and returned.
	 */
	public synchronized Destination lookupDestination() {
		if (AppEnvironment.isListenerCore()) {
			Logger.log(Level.FINER, "ListenerCore is checking for destination: " + this.sollavikID);
			// sollavikID must already be set, since it is the only lookup key.
			Destination destination = ClientReplicator.getInstance().findDestination(this.sollavikID);
			if (destination == null) {
				// Promiscuous mode makes an ad hoc destination for an unknown alias instead of
				// leaving the job without one.
				if (ServerSettings.getPromiscuousMode()) {
					Logger.log(Level.FINER,
							"Destination: " + this.sollavikID + " not found but Promiscuous Mode is enabled.");
					destination = Destination.createDestination(this.sollavikID);
					// The relay URL the job arrived with becomes the ad hoc destination's device.
					destination.device = this.relayURL;
					destinationInfo = destination;
				} else {
					// In this branch destinationInfo is left as it was, so any earlier cached
					// value, or null, is returned.
					Logger.log(Level.FINER, "Destination: " + this.sollavikID
							+ " not found and Promiscuous Mode is not enabled.");
				}
			} else {
				destinationInfo = destination;
			}
		} else {
			// Overwrites the cache even with null when the list has no such alias.
			destinationInfo = DestinationList.getInstance().getDestination(this.sollavikID);
		}
		return destinationInfo;
	}

	/**
	 * Lets a caller supply the destination directly and skip the lookup.
	 */
	public synchronized void setDestination(Destination destination) {
		destinationInfo = destination;
	}

	/**
	 * Looks up only on first use; afterwards the cached destination is returned even if the lists
	 * have changed.
	 */
	public Destination getDestination() {
		return (destinationInfo == null) ? lookupDestination() : destinationInfo;
	}

	/**
	 * A shallow clone: strings, enums and primitives are safe to share, but arrays, the extension
	 * map and the destination are the same objects in both copies.
	 */
	public synchronized DocumentInfo copy() {
		try {
			return (DocumentInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen because the class implements Cloneable.
			throw new InternalError(); // Should never happen
		}
	}

	/**
	 * Decides from the destination's privacy scheme: OPTIONAL defers to the job's
	 * privacyPrintingRequired flag, AUTO always needs a release, and every other scheme or a
	 * missing destination needs none.
	 */
	public boolean needsPrivacyRelease() {
		if (destinationInfo == null) {
			lookupDestination();
			if (destinationInfo == null) {
				return false;
			}
		}
		if (destinationInfo.privacyPrintingScheme == PRIVACY_LEVEL.OPTIONAL) {
			return !privacyPrintingRequired; // Jobs with Privacy required set must print no matter what.
		}
		if (destinationInfo.privacyPrintingScheme != PRIVACY_LEVEL.AUTO) {
			return false;
		}
		return true;
	}

	/**
	 * Maps internal status to an outward job-state number; these are the same numbers
	 * getStatusName pairs with canceled-by-user (7), aborted-by-system (8), completed-successfully
	 * (9) and pending (3). Anything else reports 5.
	 */
	public String getStatusCode() {
		if (status == ATTR_CODE_8 || status == ATTR_CODE_16)
			return "7";
		if (status == ATTR_CODE_11 || status == ATTR_CODE_22)
			return "8";
		if (status == ATTR_CODE_18 || status == ATTR_CODE_20)
			return "8";
		if (status == ATTR_CODE_2 || status == ATTR_CODE_10 || status == ATTR_CODE_27)
			return "9";
		if (status == ATTR_CODE_0 || status == ATTR_CODE_3)
			return "3";

		return "5";
	}

	/**
	 * Byte form of getStatusCode, used where a numeric state is sent; the role check must come
	 * first because it overrides every status.
	 */
	public byte getStatusCodeByte() {
		// Listener and director always report 9.
		if (!AppEnvironment.isListener() && !AppEnvironment.isDirector()) {
			if (status == ATTR_CODE_8 || status == ATTR_CODE_16)
				return 7;
			if (status == ATTR_CODE_11 || status == ATTR_CODE_22)
				return 8;
			if (status == ATTR_CODE_18 || status == ATTR_CODE_20)
				return 8;
			if (status == ATTR_CODE_2 || status == ATTR_CODE_10 || status == ATTR_CODE_27)
				return 9;
			if (status == ATTR_CODE_0 || status == ATTR_CODE_3)
				return 3;

			return 5;
		}
		return 9;
	}

	/**
	 * Unlike getStatusCode, ATTR_CODE_4 has its own name here and any other unmapped status gives
	 * "none".
	 */
	public String getStatusName() {
		// Listener and director always report "queued-in-device".
		if (!AppEnvironment.isListener() && !AppEnvironment.isDirector()) {
			if (status == ATTR_CODE_8 || status == ATTR_CODE_16)
				return "canceled-by-user";
			if (status == ATTR_CODE_11 || status == ATTR_CODE_22)
				return "aborted-by-system";
			if (status == ATTR_CODE_18 || status == ATTR_CODE_20)
				return "aborted-by-system";

			if (status == ATTR_CODE_2 || status == ATTR_CODE_10 || status == ATTR_CODE_27)
				return "completed-successfully";
			if (status == ATTR_CODE_0 || status == ATTR_CODE_3)
				return "pending";

			if (status == ATTR_CODE_4)
				return "processing";

			return "none";
		}
		return "queued-in-device";
	}

	// Returns true if job encryption password is in use.
	public boolean hasEncryptionPassword() {
		// A password counts as set only if at least one byte is non-zero, so an empty array gives
		// false.
		int pwlen = encryptionPassword.length;
		for (int i = 0; i < pwlen; i++) {
			if (encryptionPassword[i] != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ensures no strings are ever null.
	 */

	private void normalizeFields() {
		// Trims as well as filling null, so IDs and names compare without stray spaces in
		// isSameJob and matchesRecipient.
		sollavikID = trimOrEmpty(sollavikID);
		documentName = trimOrEmpty(documentName);
		userUrl = trimOrEmpty(userUrl);
		PTID = trimOrEmpty(PTID);
		userEmail = trimOrEmpty(userEmail);
		deliverToID = trimOrEmpty(deliverToID);
		relayURL = trimOrEmpty(relayURL);
		// These three are only null-filled, not trimmed, since their contents are passed through
		// unchanged.
		if (encodedJobInfo == null)
			encodedJobInfo = "";
		if (pmsData == null)
			pmsData = "";
		if (pmsClientUID == null)
			pmsClientUID = "";
	}

	/**
	 * Trims whitespace on both ends of str; if null, returns empty string.
	 */
	private String trimOrEmpty(String str) {
		if (str == null) {
			return "";
		}
		return str.trim();
	}

	/**
	 * Logs every stored field, one line each, at the given level, with password values replaced by
	 * placeholders.
	 */
	public void logAllFields(Level level) {
		try {
			// Checked once up front so that nothing is built when the level is disabled.
			if (AppEnvironment.getLogLevel().isAtLeast(level)) {
				Logger.log(level, "documentInfo.version: " + version);
				Logger.log(level, "documentInfo.sollavikID: " + sollavikID);
				Logger.log(level, "documentInfo.jobId: " + jobId);
				Logger.log(level, "documentInfo.status: " + status);
				Logger.log(level, "documentInfo.timeReceived: " + timeReceived);
				Logger.log(level, "documentInfo.timeProcessed: " + timeProcessed);
				Logger.log(level, "documentInfo.timeNotified: " + timeNotified);
				Logger.log(level, "documentInfo.userUrl: " + userUrl);
				Logger.log(level, "documentInfo.compressionType: " + compressionType);
				Logger.log(level, "documentInfo.encryptionType: " + encryptionType);
				// Only the lengths of the password arrays are logged, never their bytes.
				Logger.log(level, "documentInfo.encryptionPassword: <suppressed>");
				Logger.log(level, "documentInfo.encryptionPasswordLength: " + encryptionPassword.length);
				Logger.log(level, "documentInfo.fileSize: " + fileSize);
				Logger.log(level, "documentInfo.transmittedSize: " + transmittedSize);
				Logger.log(level, "documentInfo.printwhereTID: " + PTID);
				Logger.log(level, "documentInfo.userEmail: " + userEmail);
				Logger.log(level, "documentInfo.userPassword: <suppressed>");
				Logger.log(level, "documentInfo.privacyPrintingRequired: " + privacyPrintingRequired);
				Logger.log(level, "documentInfo.privacyPrintingMode: " + privacyPrintingMode.toString());
				Logger.log(level, "documentInfo.privacyPrintingReference: " + privacyPrintingReference);
				Logger.log(level, "documentInfo.deliverToID: " + deliverToID);
				Logger.log(level, "documentInfo.deliverToPassword: <suppressed>");
				Logger.log(level, "documentInfo.deliverToPasswordLength: " + deliverToPassword.length);
				// Matches the serializers, which also mention anonymity only while the control is
				// enabled.
				if ( ServerSettings.getEnablePrinterAnonymityControl() ) {
					Logger.log(level, "documentInfo.anonymityLevel: " + anonymityLevel.getLevel());
				}
				Logger.log(level, "documentInfo.pages: " + pages);
				Logger.log(level, "documentInfo.pageRanges: " + pageRanges);
				Logger.log(level, "documentInfo.relayURL: " + relayURL);
				Logger.log(level, "documentInfo.copiesRequested: " + copiesRequested);
				Logger.log(level, "documentInfo.copiesCompleted: " + copiesCompleted);
				Logger.log(level, "documentInfo.encodedJobInfo: " + encodedJobInfo);
				Logger.log(level, "documentInfo.pmsData: " + pmsData);
				Logger.log(level, "documentInfo.pmsClientUID: " + pmsClientUID);
				Logger.log(level, "documentInfo.pmsStatus: " + pmsStatus);
				Logger.log(level, "documentInfo.dataType: " + dataType);
				Logger.log(level, "documentInfo.printLogRetryCount: " + printLogRetryCount);
				Logger.log(level, "documentInfo.printCount: " + printCount);
				Logger.log(level, "documentInfo.firstPrintTime:" + firstPrintTime);
				Logger.log(level, "documentInfo.isURI:" + isURI);
				Logger.log(level, "documentInfo.finishing:" + finishing);
				Logger.log(level, "documentInfo.media:" + media);
				Logger.log(level, "documentInfo.orientation:" + orientation);
				Logger.log(level, "documentInfo.outputBin:" + outputBin);
				Logger.log(level, "documentInfo.printQuality:" + printQuality);
				Logger.log(level, "documentInfo.printerResolution:" + printerResolution);
				Logger.log(level, "documentInfo.sides:" + sides);
				Logger.log(level, "documentInfo.colourMode:" + colourMode);

				Iterator<String> iter = getExtensionNames();
				while (iter.hasNext()) {
					String ename = iter.next();
					// Extension values named by isSecretKey are masked the same way as the
					// passwords above.
					String evalue = isSecretKey(ename) ? "<suppressed>" : getExtension(ename);
					Logger.log(level, "documentInfo." + ename + ": " + evalue);
				}
			}
		} catch (Exception e) {
		}
	} // logAllFields

	/**
	 * Returns the job ID and state in a query string format.
	 */
	public String getParamString() {
		// For example jobId 12 with a status equal to ATTR_CODE_10 gives "&job_id=12&job_state=9"
		// outside a listener core, and the internal code in place of 9 inside one.
		return buildSummary(AppEnvironment.isListenerCore());
	}

	/**
	 * Alias of getParamString.
	 */
	public String toSummaryParams() { return getParamString(); }

	/**
	 * useInternalCodes chooses between the raw status and the outward code from getStatusCode.
	 */
	private String buildSummary(boolean useInternalCodes) {
		StringBuilder buf = new StringBuilder(64);
		buf.append(appendParam("job_id", Integer.toString(jobId)));
		buf.append(appendParam("job_state", useInternalCodes ? Short.toString(status) : getStatusCode()));
		return buf.toString();
	}

	/**
	 * Full form of getParamString; the result can be split into a map and fed back to the map
	 * constructor.
	 */
	public String toParamString() {
		return buildParamString(AppEnvironment.isListenerCore());
	}

	/**
	 * Each pair starts with '&' and empty values are left out by appendParam, so an attribute
	 * equal to "" is simply absent and the reader keeps its default.
	 */
	private String buildParamString(boolean useInternalCodes) {
		StringBuilder buf = new StringBuilder(2048);
		buf.append(appendParam("data_version", Integer.toString(version)));

		buf.append(appendParam("job_id", Integer.toString(jobId)));

		// job_state may carry the outward code, so the internal code is always sent as well; the
		// map constructor prefers job_state_internal when both arrive.
		buf.append(appendParam("job_state", useInternalCodes ? Short.toString(status) : getStatusCode()));

		// Sent whatever useInternalCodes is, so a receiver can always restore the exact status.
		buf.append(appendParam("job_state_internal", Short.toString(status)));

		buf.append(appendParam("print_alias", sollavikID));

		buf.append(appendParam("ptid", PTID));
		buf.append(appendParam("job_name", documentName));
		buf.append(appendParam("job_size", Double.toString(fileSize)));

		buf.append(appendParam("job_transmitted_size", Double.toString(transmittedSize)));

		buf.append(appendParam("job_pg_count", Short.toString(pages)));
		buf.append(appendParam("page_ranges", pageRanges));

		// send the email if we have it, otherwise send the URL
		buf.append(appendParam("job_owner", userEmail.length() > 0 ? userEmail : userUrl));
		// Encrypted here and decrypted by the map constructor; an empty password sends an empty
		// value, which appendParam drops.
		buf.append(appendParam("job_owner_password", userPassword.length() > 0 ? CryptoUtil.encryptStringSafe(userPassword) : ""));
		buf.append(appendParam("job_owner_url", userUrl));

		buf.append(appendParam("job_recipient", deliverToID));
		// Base64 text, written raw because isEncodedField matches this name.
		buf.append(appendParam("job_recipient_password", new String(Base64.encode(getDeliverToPassword()))));

		buf.append(appendParam("job_privacy", privacyPrintingMode.toString()));
		buf.append(appendParam("job_privacy_required", Boolean.toString(privacyPrintingRequired)));
		buf.append(appendParam("job_privacy_reference", privacyPrintingReference));
		// Omitted while anonymity control is off, in which case the receiver picks its own
		// default.
		if ( ServerSettings.getEnablePrinterAnonymityControl() ) {
			buf.append(appendParam("job_anonymity_level", Integer.toString(anonymityLevel.getLevel())));
		}
		buf.append(appendParam("job_copies_requested", Short.toString(copiesRequested)));

		buf.append(appendParam("job_compression_type", Short.toString(compressionType)));
		buf.append(appendParam("job_encryption_type", Integer.toString(encryptionType)));
		// The password is sent only while the job is encrypted.
		if (encryptionType != 0) {
			buf.append(appendParam("job_encryption_password", new String(Base64.encode(getEncryptionPassword()))));
		}
		buf.append(appendParam("time_at_creation", Long.toString(timeReceived)));
		buf.append(appendParam("time_at_processing", Long.toString(timeProcessed)));
		buf.append(appendParam("time_at_notifying", Long.toString(timeNotified)));
		// time_at_completed reuses timeProcessed and is ignored by the map constructor.
		if (isInCodeSet5(status)) {
			buf.append(appendParam("time_at_completed", Long.toString(timeProcessed)));
		}
		buf.append(appendParam("encoded_job_info", encodedJobInfo));
		buf.append(appendParam("pms_data", pmsData));
		buf.append(appendParam("pms_client_uid", pmsClientUID));
		buf.append(appendParam("pms_status", Short.toString(pmsStatus)));
		buf.append(appendParam("data_type", Short.toString(dataType)));

		// Extension names go out as their own keys; only those starting with "pon-ext-" are read
		// back by the map constructor.
		Iterator<String> iter = getExtensionNames();
		while (iter.hasNext()) {
			String ename = iter.next();
			buf.append(appendParam(ename, getExtension(ename)));
		}

		// copiesCompleted, printRetryCount and printLogRetryCount are not in this string, so a
		// copy built from it starts them at their defaults.
		buf.append(appendParam("print_count", Short.toString(printCount)));
		buf.append(appendParam("first_print_time", Long.toString(firstPrintTime)));
		buf.append(appendParam("is_uri", Boolean.toString(isURI)));

		buf.append(appendParam("finishing", Integer.toString(finishing)));
		buf.append(appendParam("media", media));
		buf.append(appendParam("orientation", Integer.toString(orientation)));
		buf.append(appendParam("output_bin", outputBin));
		buf.append(appendParam("print_quality", Integer.toString(printQuality)));
		buf.append(appendParam("printer_resolution", printerResolution));
		buf.append(appendParam("sides", sides));
		buf.append(appendParam("colour_mode", colourMode));

		return buf.toString();
	}

	/**
	 * Same as toParamString(), but puts a suffix on each job attribute name. e.g. "&job_id_1=1234&job_name_1=blah"
	 **/
	public String toParamStringWithSuffix(short suffix) {
		// Same as toParamString, but each name gains "_" and the suffix so several jobs can share
		// one query string.
		return buildParamStringWithSuffix(AppEnvironment.isListenerCore(), suffix);
	}

	/**
	 * For example suffix 2 turns job_id 7 into "&job_id_2=7"; the suffixed password names still
	 * start with the raw field names, so isEncodedField still skips URL encoding for them.
	 */
	private String buildParamStringWithSuffix(boolean useInternalCodes, short suffix) {
		StringBuilder buf = new StringBuilder(2048);
		buf.append(appendIndexedParam("data_version", suffix, Integer.toString(version)));

		buf.append(appendIndexedParam("job_id", suffix, Integer.toString(jobId)));
		// Same internal/outward choice as buildParamString.
		buf.append(appendIndexedParam("job_state", suffix, useInternalCodes ? Short.toString(status) : getStatusCode()));
		buf.append(appendIndexedParam("job_state_internal", suffix, Short.toString(status)));

		buf.append(appendIndexedParam("print_alias", suffix, sollavikID));

		buf.append(appendIndexedParam("ptid", suffix, PTID));
		buf.append(appendIndexedParam("job_name", suffix, documentName));
		buf.append(appendIndexedParam("job_size", suffix, Double.toString(fileSize)));

		buf.append(appendIndexedParam("job_transmitted_size", suffix, Double.toString(transmittedSize)));

		buf.append(appendIndexedParam("job_pg_count", suffix, Short.toString(pages)));
		buf.append(appendIndexedParam("page_ranges", suffix, pageRanges));

		// send the email if we have it, otherwise send the URL
		buf.append(appendIndexedParam("job_owner", suffix, userEmail.length() > 0 ? userEmail : userUrl));
		buf.append(appendIndexedParam("job_owner_password", suffix,
				userPassword.length() > 0 ? CryptoUtil.encryptStringSafe(userPassword) : ""));
		buf.append(appendIndexedParam("job_owner_url", suffix, userUrl));

		buf.append(appendIndexedParam("job_recipient", suffix, deliverToID));
		// Written raw, since "job_recipient_password_2" still starts with a name isEncodedField
		// knows.
		buf.append(appendIndexedParam("job_recipient_password", suffix, new String(Base64.encode(getDeliverToPassword()))));

		buf.append(appendIndexedParam("job_privacy", suffix, privacyPrintingMode.toString()));
		buf.append(appendIndexedParam("job_privacy_required", suffix, Boolean.toString(privacyPrintingRequired)));
		buf.append(appendIndexedParam("job_privacy_reference", suffix, privacyPrintingReference));
		if ( ServerSettings.getEnablePrinterAnonymityControl() ) {
			buf.append(appendIndexedParam("job_anonymity_level", suffix, Integer.toString(anonymityLevel.getLevel())));
		}
		buf.append(appendIndexedParam("job_copies_requested", suffix, Short.toString(copiesRequested)));

		buf.append(appendIndexedParam("job_compression_type", suffix, Short.toString(compressionType)));
		buf.append(appendIndexedParam("job_encryption_type", suffix, Integer.toString(encryptionType)));
		if (encryptionType != 0) {
			buf.append(appendIndexedParam("job_encryption_password", suffix, new String(Base64.encode(getEncryptionPassword()))));
		}
		buf.append(appendIndexedParam("time_at_creation", suffix, Long.toString(timeReceived)));
		buf.append(appendIndexedParam("time_at_processing", suffix, Long.toString(timeProcessed)));
		buf.append(appendIndexedParam("time_at_notifying", suffix, Long.toString(timeNotified)));
		if (isInCodeSet5(status)) {
			buf.append(appendIndexedParam("time_at_completed", suffix, Long.toString(timeProcessed)));
		}
		buf.append(appendIndexedParam("encoded_job_info", suffix, encodedJobInfo));
		buf.append(appendIndexedParam("pms_data", suffix, pmsData));
		buf.append(appendIndexedParam("pms_client_uid", suffix, pmsClientUID));
		buf.append(appendIndexedParam("pms_status", suffix, Short.toString(pmsStatus)));
		buf.append(appendIndexedParam("data_type", suffix, Short.toString(dataType)));

		Iterator<String> iter = getExtensionNames();
		while (iter.hasNext()) {
			String ename = iter.next();
			buf.append(appendIndexedParam(ename, suffix, getExtension(ename)));
		}

		buf.append(appendIndexedParam("print_count", suffix, Short.toString(printCount)));
		buf.append(appendIndexedParam("first_print_time", suffix, Long.toString(firstPrintTime)));
		buf.append(appendIndexedParam("is_uri", suffix, Boolean.toString(isURI)));

		buf.append(appendIndexedParam("finishing", suffix, Integer.toString(finishing)));
		buf.append(appendIndexedParam("media", suffix, media));
		buf.append(appendIndexedParam("orientation", suffix, Integer.toString(orientation)));
		buf.append(appendIndexedParam("output_bin", suffix, outputBin));
		buf.append(appendIndexedParam("print_quality", suffix, Integer.toString(printQuality)));
		buf.append(appendIndexedParam("printer_resolution", suffix, printerResolution));
		buf.append(appendIndexedParam("sides", suffix, sides));
		buf.append(appendIndexedParam("colour_mode", suffix, colourMode));

		return buf.toString();
	}

	/**
	 * Plain XML elements without per-value encryption; only the owner password and secret
	 * extensions are encrypted.
	 */
	public String getEncodedParams() {
		return buildEncodedNamedParams(AppEnvironment.isListenerCore());
	}

	/**
	 * Returns all properties as XML elements, as GetJobs and the job commands report them.
	 */
	public String toDisplayString() { return getEncodedParams(); }

	/**
	 * Returns all properties as XML elements, with every value encrypted.
	 */
	public String toNamedString() {
		// Every value, including numbers and booleans, is encrypted, so the receiver must decrypt
		// each element before use.
		return buildNamedParams(AppEnvironment.isListenerCore());
	}

	/**
	 * Wraps the encrypted value in an element named key.
	 */
	private String formatPair(String key, String value) {
		return TextUtil.xmlElement(key, CryptoUtil.encryptStringSafe(value));
	}

	/**
	 * The same elements as buildEncodedNamedParams, but each value passes through formatPair.
	 */
	private String buildNamedParams(boolean useInternalCodes) {
		StringBuilder buf = new StringBuilder(2048);

		buf.append(formatPair("jobID", Integer.toString(jobId)));
		buf.append(formatPair("jobState", useInternalCodes ? Short.toString(status) : getStatusCode()));
		buf.append(formatPair("internalJobState", Short.toString(status)));

		buf.append(formatPair("printAlias", sollavikID));

		// Only a director core adds portName, and it may trigger a lookup whose result is cached
		// in destinationInfo.
		if (AppEnvironment.isDirectorCore()) {
			if (destinationInfo == null) {
				destinationInfo = lookupDestination();
			}
			if (destinationInfo != null) {
				buf.append(formatPair("portName", destinationInfo.device));
			}
		}
		buf.append(formatPair("PTID", PTID));
		buf.append(formatPair("jobName", documentName));
		buf.append(formatPair("jobSize", Double.toString(fileSize)));

		buf.append(formatPair("jobTransmittedSize", Double.toString(transmittedSize)));

		buf.append(formatPair("jobPgCount", Short.toString(pages)));
		buf.append(formatPair("pageRanges", pageRanges));
		// Reports only whether a usable password exists, not the password itself.
		buf.append(formatPair("jobCrypto", hasEncryptionPassword() ? "1" : "0"));

		// send the email if we have it, otherwise send the URL
		buf.append(formatPair("jobOwner", userEmail.length() > 0 ? userEmail : userUrl));
		// This value is already encrypted once, and formatPair encrypts the whole element value
		// again.
		buf.append(formatPair("jobOwnerPassword", userPassword.length() > 0 ? CryptoUtil.encryptStringSafe(userPassword) : ""));
		buf.append(formatPair("jobOwnerURL", userUrl));

		buf.append(formatPair("jobRecipient", deliverToID));
		buf.append(formatPair("jobRecipientPassword", new String(Base64.encode(getDeliverToPassword()))));

		buf.append(formatPair("jobPrivacy", privacyPrintingMode.toString()));
		buf.append(formatPair("jobPrivacyRequired", Boolean.toString(privacyPrintingRequired)));
		buf.append(formatPair("jobPrivacyReference", privacyPrintingReference));
		if ( ServerSettings.getEnablePrinterAnonymityControl() ) {
			buf.append(formatPair("jobAnonymityLevel", Integer.toString(anonymityLevel.getLevel())));
		}
		buf.append(formatPair("jobCopiesRequested", Short.toString(copiesRequested)));
		buf.append(formatPair("jobCopiesCompleted", Short.toString(copiesCompleted)));

		buf.append(formatPair("jobCompressionType", Short.toString(compressionType)));

		buf.append(formatPair("jobEncryptionType", Integer.toString(encryptionType)));
		if (encryptionType != 0) {
			// Put in the Encryption Password, Base64
			buf.append(formatPair("jobEncryptionPassword", new String(Base64.encode(getEncryptionPassword()))));
		}

		buf.append(formatPair("timeAtCreation", Long.toString(timeReceived)));
		buf.append(formatPair("timeAtProcessing", Long.toString(timeProcessed)));
		buf.append(formatPair("timeAtNotifying", Long.toString(timeNotified)));
		if (isInCodeSet5(status)) {
			buf.append(formatPair("timeAtCompleted", Long.toString(timeProcessed)));
		}
		if (encodedJobInfo != null) {
			buf.append(formatPair("encodedJobInfo", encodedJobInfo));
		}

		if (pmsData != null) {
			buf.append(formatPair("pmsData", pmsData));
		}
		if (pmsClientUID != null) {
			buf.append(formatPair("pmsClientUID", pmsClientUID));
		}
		buf.append(formatPair("pmsStatus", Short.toString(pmsStatus)));
		buf.append(formatPair("dataType", Short.toString(dataType)));

		// Extension values are encrypted like every other value here, so isSecretKey is not
		// consulted.
		Iterator<String> iter = getExtensionNames();
		while (iter.hasNext()) {
			String ename = iter.next();
			buf.append(formatPair(ename, getExtension(ename)));
		}

		buf.append(formatPair("printCount", Short.toString(printCount)));
		buf.append(formatPair("firstPrintTime", Long.toString(firstPrintTime)));
		buf.append(formatPair("isURI", Boolean.toString(isURI)));

		buf.append(formatPair("finishing", Integer.toString(finishing)));
		buf.append(formatPair("media", media));
		buf.append(formatPair("orientation", Integer.toString(orientation)));
		buf.append(formatPair("outputBin", outputBin));
		buf.append(formatPair("printQuality", Integer.toString(printQuality)));
		buf.append(formatPair("printerResolution", printerResolution));
		buf.append(formatPair("sides", sides));
		buf.append(formatPair("colourMode", colourMode));

		return buf.toString();
	}
	
	/**
	 * Plain-value XML used by toDisplayString and, with true, by saveToFile; the owner password
	 * and secret extensions are the only encrypted values.
	 */
	private String buildEncodedNamedParams(boolean useInternalCodes) {
		StringBuilder buf = new StringBuilder(2048);

		buf.append(TextUtil.xmlElement("jobID", Integer.toString(jobId)));
		// saveToFile calls this with true, so the PJA keeps the internal code in jobState as well.
		buf.append(TextUtil.xmlElement("jobState", useInternalCodes ? Short.toString(status) : getStatusCode()));
		buf.append(TextUtil.xmlElement("internalJobState", Short.toString(status)));

		buf.append(TextUtil.xmlElement("printAlias", sollavikID));

		// Same director-only portName element as buildNamedParams.
		if (AppEnvironment.isDirectorCore()) {
			if (destinationInfo == null) {
				destinationInfo = lookupDestination();
			}
			if (destinationInfo != null) {
				buf.append(TextUtil.xmlElement("portName", destinationInfo.device));
			}
		}
		buf.append(TextUtil.xmlElement("PTID", PTID));
		buf.append(TextUtil.xmlElement("jobName", documentName));
		buf.append(TextUtil.xmlElement("jobSize", Double.toString(fileSize)));

		buf.append(TextUtil.xmlElement("jobTransmittedSize", Double.toString(transmittedSize)));

		buf.append(TextUtil.xmlElement("jobPgCount", Short.toString(pages)));
		buf.append(TextUtil.xmlElement("pageRanges", pageRanges));
		buf.append(TextUtil.xmlElement("jobCrypto", hasEncryptionPassword() ? "1" : "0"));

		// send the email if we have it, otherwise send the URL
		buf.append(TextUtil.xmlElement("jobOwner", userEmail.length() > 0 ? userEmail : userUrl));
		buf.append(TextUtil.xmlElement("jobOwnerPassword", userPassword.length() > 0 ? CryptoUtil.encryptStringSafe(userPassword) : ""));
		buf.append(TextUtil.xmlElement("jobOwnerURL", userUrl));

		buf.append(TextUtil.xmlElement("jobRecipient", deliverToID));
		buf.append(TextUtil.xmlElement("jobRecipientPassword", new String(Base64.encode(getDeliverToPassword()))));

		buf.append(TextUtil.xmlElement("jobPrivacy", privacyPrintingMode.toString()));
		buf.append(TextUtil.xmlElement("jobPrivacyRequired", Boolean.toString(privacyPrintingRequired)));
		buf.append(TextUtil.xmlElement("jobPrivacyReference", privacyPrintingReference));
		if ( ServerSettings.getEnablePrinterAnonymityControl() ) {
			buf.append(TextUtil.xmlElement("jobAnonymityLevel", Integer.toString(anonymityLevel.getLevel())));
		}
		buf.append(TextUtil.xmlElement("jobCopiesRequested", Short.toString(copiesRequested)));
		buf.append(TextUtil.xmlElement("jobCopiesCompleted", Short.toString(copiesCompleted)));

		buf.append(TextUtil.xmlElement("jobCompressionType", Short.toString(compressionType)));

		buf.append(TextUtil.xmlElement("jobEncryptionType", Integer.toString(encryptionType)));
		if (encryptionType != 0) {
			// Put in the Encryption Password, Base64
			buf.append(TextUtil.xmlElement("jobEncryptionPassword", new String(Base64.encode(getEncryptionPassword()))));
		}

		buf.append(TextUtil.xmlElement("timeAtCreation", Long.toString(timeReceived)));
		buf.append(TextUtil.xmlElement("timeAtProcessing", Long.toString(timeProcessed)));
		buf.append(TextUtil.xmlElement("timeAtNotifying", Long.toString(timeNotified)));
		if (isInCodeSet5(status)) {
			buf.append(TextUtil.xmlElement("timeAtCompleted", Long.toString(timeProcessed)));
		}
		if (encodedJobInfo != null) {
			buf.append(TextUtil.xmlElement("encodedJobInfo", encodedJobInfo));
		}

		if (pmsData != null) {
			buf.append(TextUtil.xmlElement("pmsData", pmsData));
		}
		if (pmsClientUID != null) {
			buf.append(TextUtil.xmlElement("pmsClientUID", pmsClientUID));
		}
		buf.append(TextUtil.xmlElement("pmsStatus", Short.toString(pmsStatus)));
		buf.append(TextUtil.xmlElement("dataType", Short.toString(dataType)));

		// Extension names become element names, so the stored keys must be valid XML names.
		Iterator<String> iter = getExtensionNames();
		while (iter.hasNext()) {
			String ename = iter.next();
			String evalue = getExtension(ename);
			
			// Encrypt sensitive values
			if ( isSecretKey(ename) ) evalue = CryptoUtil.encryptStringSafe(evalue);
			
			// The value here is encrypted only when isSecretKey matched; other extensions are
			// written as stored.
			buf.append(TextUtil.xmlElement(ename, evalue));
		}

		buf.append(TextUtil.xmlElement("printCount", Short.toString(printCount)));
		buf.append(TextUtil.xmlElement("firstPrintTime", Long.toString(firstPrintTime)));
		buf.append(TextUtil.xmlElement("isURI", Boolean.toString(isURI)));

		buf.append(TextUtil.xmlElement("finishing", Integer.toString(finishing)));
		buf.append(TextUtil.xmlElement("media", media));
		buf.append(TextUtil.xmlElement("orientation", Integer.toString(orientation)));
		buf.append(TextUtil.xmlElement("outputBin", outputBin));
		buf.append(TextUtil.xmlElement("printQuality", Integer.toString(printQuality)));
		buf.append(TextUtil.xmlElement("printerResolution", printerResolution));
		buf.append(TextUtil.xmlElement("sides", sides));
		buf.append(TextUtil.xmlElement("colourMode", colourMode));

		return buf.toString();
	}
	
	// Determines which extensions are sensitive
	public static boolean isSecretKey(String ename) {
		// Only these two names are treated as secrets by logAllFields and buildEncodedNamedParams.
		return ename.equals("jobRecipient") || ename.equals("pon-ext-listener-password");
	}
	
	/**
	 * Adds a parameter name/value pair to a parameter string, using URLEncoder where required. For fields that are
	 * already encoded in Base64, such as Encryption and Recipient passwords and the Encoded Job Info, the fields are
	 * added to the string directly.
	 */
	protected String appendParam(String name, String value) {
		// Null and empty values produce nothing, so the parameter is left out instead of sent
		// blank.
		if (value == null || value.length() == 0)
			return "";
		StringBuilder buf = new StringBuilder(128);
		buf.append("&");
		// The name is trimmed, but its text is not URL-encoded, so callers must pass names that
		// are already safe in a query string.
		buf.append(name.trim());
		buf.append("=");
		// Base64 fields go out as they are; for other fields ("job_name", "a b") gives
		// "&job_name=a+b", since URLEncoder turns a space into '+'.
		if (isEncodedField(name)) {
			buf.append(value);
		} else {
			buf.append(urlEncode(value));
		}
		return buf.toString();
	}

	/**
	 * Adds a parameter name/value pair with an index suffix to a parameter string, using URLEncoder where required.
	 * For fields that are already encoded in Base64, such as Encryption and Recipient passwords and the Encoded Job
	 * Info, the fields are added to the string directly.
	 */
	protected String appendIndexedParam(String name, short index, String value) {
		// Same empty rule as appendParam.
		if (value == null || value.length() == 0)
			return "";
		StringBuilder buf = new StringBuilder(128);
		buf.append("&");
		buf.append(name.trim());
		// The suffix sits between the name and '=', so ("job_id", 3, "7") gives "&job_id_3=7".
		buf.append("_");
		buf.append(index);
		buf.append("=");
		if (isEncodedField(name)) {
			buf.append(value);
		} else {
			buf.append(urlEncode(value));
		}
		return buf.toString();
	}

	/**
	 * Alias of isEncodedField.
	 */
	public static boolean isRawValueAttribute(String name) { return isEncodedField(name); }

	/**
	 * Returns true if a field is already Base64 encoded. This indicates that such fields should not be URL encoded.
	 */
	public static boolean isEncodedField(String name) {

		// Null and empty names are never raw.
		if (name == null)
			return false;
		if (name.length() == 0)
			return false;

		// Prefix tests, so the suffixed names from appendIndexedParam also count as raw.
		return (

		name.startsWith("job_encryption_password") ||

		name.startsWith("job_recipient_password") ||

		name.startsWith("encoded_job_info"));
	}

	/**
	 * Uses java.net.URLEncoder.encode with UTF-8 encoding to encode a string.
	 */
	private String urlEncode(String text) {
		// UTF-8 is always supported by the JVM, so the catches are a formality.
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
		} catch (Exception e) {
		}
		// Reached only on failure; the text is then returned unencoded.
		return text;
	}

	/**
	 * Uses java.net.URLDecoder.decode with UTF-8 encoding to decode a string.
	 */
	private String urlDecode(String text) {
		// URLDecoder throws IllegalArgumentException for a malformed escape such as "%zz", which
		// the second catch absorbs.
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
		} catch (Exception e) {
		}
		// On such failure the raw text is used, so a value containing a stray '%' still reaches
		// the field.
		return text;
	}

	/**
	 * Decrypts the data file for this document, assuming the decryption password is present within the document.
	 * 
	 * After processing, sets the document's encryption type to zero.
	 */
	public void decryptData() throws Exception {

		// Runs decryption over the data file for encryption types 1 and 2 and then marks the job
		// unencrypted.
		Logger.log(Level.FINER, "Print job encryptionType is " + encryptionType);

		// Already plain, so there is nothing to do.
		if (encryptionType == 0) {
			return;
		}

		// Types other than 1 and 2 skip straight to the unsupported-type exception.
		if (encryptionType == 1 || encryptionType == 2) {
			CipherFileProcessor decryptor = null;
			try {
				// The password comes from getEncryptionPassword, so the stored bytes are not
				// exposed to the processor.
				decryptor = new CipherFileProcessor(getDataFile(), getEncryptionPassword(), false, encryptionType);

				if (!decryptor.process()) {
					throw new Exception("Print Job data decryption failed!");
				}

				// Cleared only after success, so a failed run leaves the job marked encrypted and
				// it can be retried.
				encryptionType = 0;

				return;
			} catch (FileNotFoundException fnfe) {
				Logger.log(Level.FINER, fnfe.getMessage(), fnfe);
			} catch (ConfigKeyException cke) {
				Logger.log(Level.FINER, cke.getMessage());
			} catch (Exception ioe) {
				// Exceptions other than the two logged above reach the caller unchanged.
				throw ioe;
			} catch (Throwable te) {
				// An Error here shuts the application down; if control returns, the method still
				// ends in the exception below.
				AppEnvironment.shutdown(false);
			}
		}

		// Also reached after a missing file or a key-config failure was logged, so callers see
		// this message in those cases too.
		throw new Exception("Unsupported Encryption Type: " + encryptionType);
	}

	/**
	 * Compresses the data file for this document with the given compression type, decompressing it first if it is
	 * already compressed.
	 * 
	 * @param cType
	 *            the required compression type
	 */
	public void compress(short cType) throws Exception {
		
		// Asking for the current type changes nothing.
		if (this.compressionType == cType)
			return;
		
		// Always decompresses first, so the new compression is applied to plain data, never
		// layered on old compression.
		if (this.compressionType != 0) {
			decompressData();
		}
		
		// Only types 1, 2 and 3 can be produced.
		if (cType == 1 || cType == 3 || cType == 2) {
			CompressedFileStream compressor = null;
			
			try {
				compressor = new CompressedFileStream(getDataFile(), false, cType);
				if (!compressor.process())
					throw new Exception("Document compression failed!");
						
				// Updated only after success, so a failure leaves the recorded type matching the
				// file on disk.
				this.compressionType = cType;
				// For example a 5120-byte result stores 5.0.
				fileSize = getDataFile().length() / 1024.0; // New file size in KB.
				return;
			}
			catch (FileNotFoundException fnfe) {
				Logger.log(Level.FINER, fnfe.getMessage(), fnfe);
			} 
			catch (ConfigKeyException cke) {
				Logger.log(Level.FINER, cke.getMessage());
			} 
			catch (Exception ioe) {
				throw ioe; 
			} 
			catch (Throwable te) {
				AppEnvironment.shutdown(false);
			}
		} 
		// The message shows this.compressionType at this point, which after the decompress step
		// above is the document's type, not the requested cType.
		throw new Exception("Unsupported Compression Type: " + this.compressionType);
	}
	
	/**
	 * Decompresses the data file for this document and sets its compression type to zero.
	 */
	public void decompressData() throws Exception {
		// Runs the decompressor over the data file using the type it was compressed with, then
		// records it as uncompressed.
		Logger.log(Level.FINER, "Print job compressionType is " + compressionType);

		if (compressionType == 0) {
			return;
		}

		// Other non-zero types end in the unsupported-type exception.
		if (compressionType == 1 || compressionType == 3 || compressionType == 2) {
			CompressedFileStream compressor = null;
			try {
				// true selects decompression, the opposite of the false passed by compress.
				compressor = new CompressedFileStream(getDataFile(), true, compressionType);

				if (!compressor.process()) {
					throw new Exception("Document decompression failed!");
				}

				compressionType = 0;
				// Same kilobyte recalculation as compress.
				fileSize = getDataFile().length() / 1024.0; // New file size in KB.
				return;
			} 
			catch (FileNotFoundException fnfe) {
				Logger.log(Level.FINER, fnfe.getMessage(), fnfe);
			} 
			catch (ConfigKeyException cke) {
				Logger.log(Level.FINER, cke.getMessage());
			} 
			catch (Exception ioe) {
				throw ioe;
			} 
			catch (Throwable te) {
				AppEnvironment.shutdown(false);
			}
		} 
		// Reached for unknown types and after a logged file or key-config failure.
		throw new Exception("Unsupported Compression Type: " + compressionType);
	} // decompressData

	/**
	 * destinationInfo must be set first, as canReprint and getRemainingReprints ensure.
	 * reprintInterval is in minutes: 30 gives a window of 1,800,000 ms counted from
	 * firstPrintTime.
	 */
	public boolean isReprintWindowExpired() {
		// returns true if reprintWindow has expired
		return ((System.currentTimeMillis() - firstPrintTime) > (destinationInfo.reprintInterval * 60 * 1000));
	}

	public boolean canReprint() {
		if (destinationInfo == null) {
			lookupDestination();
		}
		// printCount equal to maxReprints is still allowed, so with maxReprints 3 a job printed 3
		// times can print once more.
		return (destinationInfo != null && destinationInfo.enableReprints && printCount <= destinationInfo.maxReprints
				&& !isReprintWindowExpired());
	}

	/**
	 * Returns remaining reprint count to send to sockets client.
	 */
	public int getRemainingReprints() {
		// Only statuses in set 2 have reprints left; any other status gives 0.
		if (!isInCodeSet2(status)) {
			return 0;
		}
		if (destinationInfo == null) {
			lookupDestination();
		}
		// Same limits as canReprint, so the count shown is 0 whenever a reprint would be refused.
		if (destinationInfo == null || !destinationInfo.enableReprints || printCount > destinationInfo.maxReprints
				|| isReprintWindowExpired()) {
			return 0;
		}
		// The first print is not counted against the limit, so counts 0 and 1 both leave the full
		// maxReprints.
		if (printCount < 2) {
			return destinationInfo.maxReprints;
		}
		// With maxReprints 3, printCount 2 leaves 2 and printCount 3 leaves 1; printCount 4 has
		// already returned 0 above.
		return destinationInfo.maxReprints - printCount + 1;
	}

	/**
	 * see also: hasDataFile()
	 */
	public boolean canReprintNow() {
		// canReprint runs first and may cache the destination; the disk check is the last and
		// costliest test.
		return canReprint() && isInCodeSet2(status) && hasDataFile();
	}

	/**
	 * Return true if the document has the data file
	 */
	public boolean hasDataFile() {
		// The file is looked up in the print-job directory each time, so the answer reflects the
		// disk at the time of the call.
		return getDataFile().exists();
	}

	/**
	 * Return true if the document has a pja file
	 */
	public boolean hasPjaFile() {
		return getPjaFile().exists();
	}

	/**
	 * Return true if the job has a pja file
	 */
	public static boolean hasPjaFileForJob(int jobId) {
		// get the pja file
		File pjaFile = new File(ServerSettings.getPrintJobDirectory(), buildPjaFileName(jobId));
		// Lets callers test for a PJA by job ID without building a DocumentInfo.
		return pjaFile.exists();
	}

	/**
	 * Returns the PJA file name based on printJobId. For example, 10000 returns "0000010000.PJA".
	 */
	public String getPjaFileName() {
		// Uses the same 10-digit name as the static helper.
		return buildPjaFileName(jobId);
	}

	private static String buildPjaFileName(int id) {
		// No prefix, so the ID is padded to 10 digits.
		return formatJobId("", id) + ".PJA";
	}

	/**
	 * Returns the data file name based on printJobId. For example, 10000 returns "0000010000.PJ".
	 */
	public String getDataFileName() {
		// Same digits as the PJA name with a ".PJ" extension, so the two files sort side by side.
		return buildDataFileName(jobId);
	}

	/**
	 * The bare 10-digit ID without extension.
	 */
	public String getFormattedJobId() {
		return formatJobIdWithPrefix("");
	}

	/**
	 * Passes this job's ID to the static formatter.
	 */
	private String formatJobIdWithPrefix(String prefix) {
		return formatJobId(prefix, jobId);
	}
	
	/**
	 * Formats the job ID as 10 digits, or as 9 digits followed by the numeric prefix when one is given.
	 */
	public static String formatJobId(String prefix, int id) {
		// Zero-padded to width 10; longer IDs are not cut, and a negative ID keeps its minus sign
		// within the width.
		if (prefix == null || prefix.length() == 0)
			return String.format("%1$0" + Integer.toString(10) + "d", Integer.valueOf(id));
		// The prefix must parse as an integer, or Integer.valueOf throws. "3" with ID 10000 gives
		// "0000100003"; "%1d" is only a minimum width, so a prefix "12" gives an 11-character
		// name.
		return String.format("%1$0" + Integer.toString(9) + "d%2$1d", Integer.valueOf(id), Integer.valueOf(prefix));
	}

	/**
	 * No prefix; for example 10000 gives "0000010000.PJ".
	 */
	public static String buildDataFileName(int id) {
		return buildPrefixedDataFileName("", id);
	}

	/**
	 * Alias of buildPrefixedDataFileName.
	 */
	public static String buildDataFileName(String prefix, int id) { return buildPrefixedDataFileName(prefix, id); }

	/**
	 * The prefix rules are those of formatJobId.
	 */
	public static String buildPrefixedDataFileName(String prefix, int id) {
		return formatJobId(prefix, id) + ".PJ";
	}

	/**
	 * Built fresh on each call from the current directory setting and jobId.
	 */
	public File getDataFile() {
		return new File(ServerSettings.getPrintJobDirectory(), getDataFileName());
	}

	/**
	 * Same directory as the data file.
	 */
	public File getPjaFile() {
		return new File(ServerSettings.getPrintJobDirectory(), getPjaFileName());
	}

	public boolean isPrivacyFieldAllowed(String fieldName) {

		// getDestination may run a lookup; the destination's scheme decides which key set applies.
		PRIVACY_LEVEL schemeMode = getDestination().privacyPrintingScheme;

		// Deliver-to only allows certain values
		boolean allowed = false;
		// A job with a recipient may only use the four delivery fields tested below.
		String userId = new String(deliverToID);
		// A recipient that is empty or made only of zero characters counts as none, so every field
		// passes this first gate.
		if (userId.length() == 0 || !containsNonZero(deliverToID.getBytes())) {
			allowed = true;
		} else if (fieldName.equals("MFP Release Code") || fieldName.equals("General Delivery Release Code")
				|| fieldName.equals("Members") || fieldName.equals("Operator")) {
			allowed = true;
		}

		// OPTIONAL defers to the job's own mode; GENERAL_DELIVERY, MEMBER and OPERATOR each use
		// their key set; any other scheme, AUTO included, allows no field.
		return (allowed && (

		(schemeMode == PRIVACY_LEVEL.OPTIONAL && isPrivacyFieldAllowedByMode(fieldName)) ||

		(schemeMode == PRIVACY_LEVEL.GENERAL_DELIVERY && PrivacyKeys.protectedKeys.contains(fieldName)) ||

		(schemeMode == PRIVACY_LEVEL.MEMBER && PrivacyKeys.memberOperatorKeys.contains(fieldName)) ||

		(schemeMode == PRIVACY_LEVEL.OPERATOR && PrivacyKeys.operatorKeys.contains(fieldName))));
	}

	/**
	 * Used only under an OPTIONAL destination; here a job in AUTO mode gets the operator key set.
	 */
	private boolean isPrivacyFieldAllowedByMode(String fieldName) {
		PRIVACY_LEVEL jobMode = privacyPrintingMode;
		return ((jobMode == PRIVACY_LEVEL.AUTO && PrivacyKeys.operatorKeys.contains(fieldName)) ||

		(jobMode == PRIVACY_LEVEL.GENERAL_DELIVERY && PrivacyKeys.protectedKeys.contains(fieldName)) ||

		(jobMode == PRIVACY_LEVEL.MEMBER && PrivacyKeys.memberOperatorKeys.contains(fieldName)) ||

		(jobMode == PRIVACY_LEVEL.OPERATOR && PrivacyKeys.operatorKeys.contains(fieldName)));
	}

	/**
	 * Returns false for an empty array as well as for one made only of zero bytes.
	 */
	private static boolean containsNonZero(byte[] buf) {
		for (byte single : buf) {
			if (single != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unfinished means neither of the two status groups checked by isStatusG and isStatusF.
	 */
	public boolean isNotFinished() {
		return !(isStatusG() || isStatusF());
	}

	public boolean isLargerThan(long maxSize) {
		// A maxSize of 0 or less means no limit. With fileSize 2.0, 2048 bytes exceeds a maxSize
		// of 2000.
		if (maxSize > 0 && getFileSizeBytes() > maxSize) {
			return true;
		}
		return false;
	}

	public boolean isDownloadable() {
		return canDownload(this);
	}

	/**
	 * Returns false for every document, so isDownloadable is false and openJobDataStream asks the
	 * listener for no content encoding.
	 */
	public static boolean canDownload(DocumentInfo doc) {
		return false;
	}

	/**
	 * Same as the static openJobDataStream; the caller owns and must close the stream, which may
	 * be null.
	 */
	public InputStream getJobDataStream() throws Exception {
		return openJobDataStream(this);
	}

	// Opens the local data file if present, otherwise downloads the job data from the remote listener.
	public static InputStream openJobDataStream(DocumentInfo doc) throws Exception {
		// Stays null when the remote path fails, since every exception there is logged and not
		// rethrown.
		InputStream previewDataStream = null;
		// A local copy always wins, so no network call is made when the data file exists.
		if (doc.hasDataFile()) {
			previewDataStream = new DocumentDataInputStream(doc);
		} else {
			try {
				// Settings come from the listener extensions the job carries.
				RemoteListenerSettings settings = parseListenerInfo(doc);
				if (settings == null) {
					Logger.log(Level.FINE, "Unable to obtain stored remoteListener information; cannot download job data for job with ID: "
							+ doc.jobId);
					throw new Exception("Could not obtain stored remoteListener information!  Could not obtain job data for job with ID: " + doc.jobId);
				}
				String targetUrl = settings.getBaseUrl();
				boolean trustAllCerts = settings.trustAllCerts;

				// The request names the job by getJobPath, so a copied job asks for its original
				// ID.
				String requestString = buildGetJobDataRequest(doc);
				Logger.log(Level.FINER, "GetJobData Request string is: " + requestString);

				HttpClient httpClient = new HttpClient(targetUrl, requestString);
				httpClient.setTrustAllCerts(trustAllCerts);
				// 2 is gzip, 0 is no content encoding
				if (doc.isDownloadable()) {
					httpClient.setAcceptEncoding(2);
				} else {
					httpClient.setAcceptEncoding(0);
				}

				// Add Username and Password
				if (settings != null && settings.networkGatewayEnabled) {
					httpClient.setUsername(settings.networkGatewayUsername);
					httpClient.setPassword(settings.networkGatewayPassword);
				}

				// Must come before getContentEncoding and getInputStream, which read the response.
				httpClient.connect();

				// Layers are unwrapped in a fixed order: transfer gzip from the server, then
				// decryption, then the job's own gzip compression, so the data must have been
				// compressed before it was encrypted.
				if (doc.encryptionType == 0) {
					// Gzip is undone only if the server actually answered with encoding 2,
					// whatever was requested.
					FilterInputStream rawStream = httpClient.getContentEncoding() == 2 ? new GZIPInputStream(
							httpClient.getInputStream(), 32768) : new BufferedInputStream(httpClient.getInputStream(), 32768);
					// Only compressionType 2 is unwrapped; types 1 and 3 are passed through still
					// compressed.
					previewDataStream = doc.compressionType == 2 ? new GZIPInputStream(rawStream, 32768)
							: new BufferedInputStream(rawStream, 32768);
				} else {
					FilterInputStream rawStream = httpClient.getContentEncoding() == 2 ? new GZIPInputStream(
							httpClient.getInputStream(), 32768) : new BufferedInputStream(httpClient.getInputStream(), 32768);

					// Decrypts the transfer-decoded bytes with the job's password and type; the
					// null argument means there is no output stream.
					EncryptedStream decryptor = new EncryptedStream(rawStream, null, doc.getEncryptionPassword(),
							false, doc.encryptionType);

					InputStream decryptStream = decryptor.openInputStream();

					// The job's own compression is removed after decryption, as in the plain
					// branch.
					previewDataStream = doc.compressionType == 2 ? new GZIPInputStream(decryptStream,
							32768) : new BufferedInputStream(decryptStream, 32768);
				}
			} catch (Exception e) {
				// The error is only logged, so the caller receives null.
				Logger.log(Level.FINE, "Document.getJobDataInputStream() caught exception: "
						+ e.getClass().getName() + "; " + e.getMessage());
			}
		}
		// Either the local stream, a layered remote stream, or null.
		return previewDataStream;
	}

	/**
	 * Instance form of parseListenerInfo.
	 */
	public RemoteListenerSettings getListenerInfo() {
		return parseListenerInfo(this);
	}

	/**
	 * Never returns null; a failed XML parse leaves the settings object partly filled.
	 */
	public static RemoteListenerSettings parseListenerInfo(DocumentInfo doc) {
		String s;
		RemoteListenerSettings settings = new RemoteListenerSettings();

		// A stored XML settings block takes priority over the separate listener extensions.
		s = doc.getExtension("pon-ext-listener-info");

		// In this branch the URL, certificate flag and password are read from individual
		// extensions.
		if (s == null) { // No stored settings, rebuild them from the individual pon-ext values

			String transactionUrl = doc.getExtension("pon-ext-listener-url");
			UrlParser parsedUrl = new UrlParser(transactionUrl);
			Logger.log(Level.FINER, "transactionURL is: " + transactionUrl);

			boolean trustAllCerts = false;
			if ("true".equals(doc.getExtension("pon-ext-listener-trust-all-certs"))) {
				trustAllCerts = true;
			}
			String password = doc.getExtension("pon-ext-listener-password");

			// The URL path is folded into hostAddress, so getBaseUrl receives host and path
			// together.
			settings.hostAddress = parsedUrl.getHost() + parsedUrl.getPath();
			settings.hostPort = parsedUrl.getPort();

			// SSL is chosen from the URL scheme alone.
			settings.useSsl = parsedUrl.getProtocol().startsWith("https");
			settings.trustAllCerts = trustAllCerts;
			settings.password = password;

		} else {

			// The block is stored in Base64 and decoded before parsing.
			s = Base64.decodeString(s);
			// Adds the UTF-8 XML declaration only when the block lacks one, so a block that has
			// one is not given two.
			if (s.startsWith("<?xml version=\"1.0\" encoding=") == true) {
				// do nothing
			} else {
				s = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n" + s;
			}

			settings = new RemoteListenerSettings();
			SettingsHandler response = new SettingsHandler(settings);
			try {
				// SettingsHandler writes parsed values into settings; a parse error prints a stack
				// trace but still returns them.
				TextUtil.parseXmlString(s, response);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return settings;
	}

	/**
	 * Builds the GetJobData command string sent to the remote listener for this job.
	 */
	private static String buildGetJobDataRequest(DocumentInfo doc) {
		GetJobDataCommand cmd = new GetJobDataCommand(doc.getJobPath());
		// The server serial number and the job's stored listener password are the credentials.
		Credentials cred = new Credentials(ServerSettings.getSerialNumber(), getListenerPassword(doc));
		cmd.setCredentials(cred);
		String requestString = cmd.getRequestString();
		// Built and logged only when FINER is enabled.
		if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
			Logger.log(Level.FINER, "Document.getGetJobDataRequest string: " + requestString);
		}
		return requestString;
	}

	/**
	 * Null when the job carries no listener password extension.
	 */
	private static String getListenerPassword(DocumentInfo doc) {
		return doc.getExtension("pon-ext-listener-password");
	}

	// Sorting functions

	public static void sortRange(List<DocumentInfo> list, int lower, int upper, String fieldName, boolean ascending) {
		// Recursive quicksort over the inclusive range lower..upper, reordering list in place; a
		// range of one or zero entries ends the recursion.
		if (upper > lower)
		{
			// The pivot's final index is excluded from both halves, because it is already in
			// place.
			int split = partitionRange(list, lower, upper, fieldName, ascending);
			sortRange(list, lower, split - 1, fieldName, ascending);
			sortRange(list, split + 1, upper, fieldName, ascending);
		}
	}

	/**
	 * Partitions the range around the entry at upper. Internal use for sortRange.
	 */
	protected static int partitionRange(List<DocumentInfo> list, int lower, int upper, String fieldName, boolean ascending) {
		// The pivot is the last entry of the range; the scans below move smaller entries left and
		// larger ones right of it.
		DocumentInfo pivot = list.get(upper);
		// Starts one before lower and upper because each scan moves before it compares.
		int gndx = lower - 1;
		int lndx = upper;
		while (true) {
			gndx++;
			// Moves right past entries that sort before the pivot; the check against 1 depends on
			// compareByField returning only -1, 0 or 1.
			while (compareByField(pivot, list.get(gndx), fieldName, ascending) == 1 && gndx != upper)
				gndx++;
			lndx--;
			// Moves left past entries that sort after the pivot, stopping at lower so it cannot
			// run off the range.
			while (compareByField(pivot, list.get(lndx), fieldName, ascending) == -1 && lndx != lower)
				lndx--;

			// Once the scans meet or cross, every entry left of gndx sorts before the pivot.
			if (gndx >= lndx)
				break;

			swapEntries(list, gndx, lndx);
		}

		// Puts the pivot in its final place. For jobIds [3,1,2] ascending by "requestid" the loop
		// swaps 3 and 1 to give [1,3,2], then this swap gives [1,2,3] and index 1 is returned.
		swapEntries(list, gndx, upper);

		return gndx;

	} // partitionRange

	/**
	 * Uses List.set, so the list must allow set but need not allow adding or removing.
	 */
	protected static void swapEntries(List<DocumentInfo> list, int i, int j) {
		DocumentInfo tmp;
		tmp = list.get(i);
		list.set(i, list.get(j));
		list.set(j, tmp);
	} // swapEntries

	/**
	 * Compares two DocumentInfo entries using the "PTID" field name
	 */
	public int compareByPtid(DocumentInfo doc) {
		// The same PTID order compareTo uses.
		return compareByFieldName(this, doc, "ptid");
	}

	/**
	 * Depending on direction, compares two DocumentInfo entries using the given field name
	 */
	public static int compareByField(DocumentInfo doc1, DocumentInfo doc2, String fieldName, boolean ascending) {
		// Descending order negates the result, which keeps it within -1, 0 and 1.
		int returnVal = compareByFieldName(doc1, doc2, fieldName);
		return ascending ? returnVal : -returnVal;
	}

	/**
	 * Depending on what field name is specified, compares two DocumentInfo entries using the given field name.
	 */
	public static int compareByFieldName(DocumentInfo doc1, DocumentInfo doc2, String fieldName) {
		// A null field name sorts by PTID; names are matched ignoring case and surrounding spaces.
		fieldName = (fieldName != null) ? fieldName.trim() : "ptid";

		int returnVal;

		if (fieldName.equalsIgnoreCase("requestid")) {
			int requestId1 = doc1.jobId;
			int requestId2 = doc2.jobId;
			// Each branch reduces its comparison to -1, 0 or 1, as partitionRange's equality tests
			// require.
			returnVal = requestId1 > requestId2 ? 1 : requestId1 < requestId2 ? -1 : 0;
		} else if (fieldName.equalsIgnoreCase("pages")) {
			int requestPg1 = doc1.pages;
			int requestPg2 = doc2.pages;
			returnVal = requestPg1 > requestPg2 ? 1 : requestPg1 < requestPg2 ? -1 : 0;
		} else if (fieldName.equalsIgnoreCase("size")) {
			double requestSize1 = doc1.fileSize;
			double requestSize2 = doc2.fileSize;
			returnVal = requestSize1 > requestSize2 ? 1 : requestSize1 < requestSize2 ? -1 : 0;
		} else if (fieldName.equalsIgnoreCase("time") || fieldName.equalsIgnoreCase("date")) {
			long requestTime1 = doc1.timeReceived;
			long requestTime2 = doc2.timeReceived;
			returnVal = requestTime1 > requestTime2 ? 1 : requestTime1 < requestTime2 ? -1 : 0;
		} else if (fieldName.equalsIgnoreCase("ptid")) {
			long ptid1;
			long ptid2;
			try {
				// A PTID that is empty or not a number falls back to jobId, so "abc" with jobId 5
				// sorts as 5 and can interleave with numeric PTIDs.
				ptid1 = doc1.PTID.length() > 0 ? Long.parseLong(doc1.PTID) : doc1.jobId;
			} catch (NumberFormatException e) {
				ptid1 = doc1.jobId;
			}
			try {
				ptid2 = doc2.PTID.length() > 0 ? Long.parseLong(doc2.PTID) : doc2.jobId;
			} catch (NumberFormatException e) {
				ptid2 = doc2.jobId;
			}
			returnVal = ptid1 > ptid2 ? 1 : ptid1 < ptid2 ? -1 : 0;
		} else if (fieldName.equalsIgnoreCase("requestname") || fieldName.equalsIgnoreCase("docname")) {
			String docName1 = doc1.documentName;
			String docName2 = doc2.documentName;
			// String order here is String.compareTo, which is case-sensitive; both names must be
			// non-null.
			returnVal = docName1.compareTo(docName2) > 0 ? 1 : docName1.compareTo(docName2) < 0 ? -1 : 0;
		} else if (fieldName.equalsIgnoreCase("owner")) {
			String docOwner1 = doc1.userEmail;
			String docOwner2 =doc2.userEmail;
			returnVal = docOwner1.compareTo(docOwner2) > 0 ? 1 : docOwner1.compareTo(docOwner2) < 0 ? -1 : 0;
		} else if (fieldName.equalsIgnoreCase("status")) {
			short docStatus1 = doc1.status;
			short docStatus2 = doc2.status;
			returnVal = docStatus1 > docStatus2 ? 1 : docStatus1 < docStatus2 ? -1 : 0;
		} else {
			// An unknown field name makes every pair equal.
			returnVal = 0;
		}
		return returnVal;
	}

	/**
	 * Returns the same shallow copy as copy(), with fields shared as described there.
	 */
	@Override
	public Object clone() {
		return (Object)this.copy();
	}

	// Natural order compares by PTID
	@Override
	public int compareTo(Object o) {
		// The argument must be a DocumentInfo, or the cast throws ClassCastException.
		return this.compareByPtid((DocumentInfo)o);
	}
	
} // class
