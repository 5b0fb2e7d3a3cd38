package com.sollavik.focus.common.webserver.ipp;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.CipherFileProcessor;
import com.sollavik.focus.common.CompressedFileStream;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.PageRange;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.crypto.AuthEncoder;
import com.sollavik.focus.common.crypto.CipherKeySizes;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.Destination.ANONYMITY_LEVEL;
import com.sollavik.focus.common.destination.Destination.PRIVACY_LEVEL;
import com.sollavik.focus.common.jobs.JobCodeQuery;
import com.sollavik.focus.common.jobs.PtidFilter;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.pii.AttributeGroupException;
import com.sollavik.focus.common.pii.IPPTransport;
import com.sollavik.focus.common.pii.PIIAttribute;
import com.sollavik.focus.common.pii.PIIException;
import com.sollavik.focus.common.pii.PiiUtility;
import com.sollavik.focus.common.pts.PtidFetcher;
import com.sollavik.focus.common.pts.ReportTask;
import com.sollavik.focus.common.task.AsynchronousDispatcher;
import com.sollavik.focus.common.util.FileUtils;
import com.sollavik.focus.common.util.HexCodec;
import com.sollavik.focus.common.util.UrlParser;
import com.sollavik.focus.common.webserver.HttpUtil;
import com.sollavik.focus.common.webserver.UserAgentInfo;
import com.sollavik.focus.exceptions.PTSException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PrintJobOperation handles incoming IPP Print Job requests.
 */
public class PrintJobOperation extends IPPOperation {

    private InetAddress clientAddress;  // IP address of client (network source)
    private long jobSize = 0;           // size of request in bytes, including data and metadata
    private int maxJobSize = -1;    // max allowable job size in bytes
    private boolean streaming = false;  // fetch job data as streams?

    /**
     * Creates the PrintJobOperation object.
     *
     * @param context  the context map
     * @param transport       the ipp transport object
     * @param path     the request path
     * @param clientAddress   the inet address of the client
     * @param jobSize         the size of the incoming print job request, in bytes
     * @param streaming       whether job data should be streamed (true) or read into memory directly (false)
     * @param info     the user agent info
     */
    public PrintJobOperation(Map<String, String> context, IPPTransport transport, UrlParser path, InetAddress clientAddress, long jobSize, boolean streaming, UserAgentInfo info) {

        super(2, context, transport, path, info);   // 2 = IPP Print-Job operation

        this.clientAddress = clientAddress;
        this.jobSize = jobSize;
        this.streaming = streaming;

        extraKnownAttributes = new HashSet<String>();

        // add PON-specific job attributes
        extraKnownAttributes.add("pon_mea");
        extraKnownAttributes.add("pon_ptid");
        extraKnownAttributes.add("pon_cid");
        extraKnownAttributes.add("pon-encryption");
        extraKnownAttributes.add("pon-encryption-password");
        extraKnownAttributes.add("pon-deliver-to-id");
        extraKnownAttributes.add("pon-deliver-to-password");
        extraKnownAttributes.add("pon-privacy");
        // The anonymity attribute is only accepted when anonymity control is enabled, matching its
        // handling in handleRequest.
        if (ServerSettings.getEnablePrinterAnonymityControl())
            extraKnownAttributes.add("pon-anonymity-level");
        extraKnownAttributes.add("pon-relay-url");
        extraKnownAttributes.add("pon-encoded-job-info");
        extraKnownAttributes.add("pon-pms-data");		// protocol-defined name
        extraKnownAttributes.add("pon-pms-client-uid");	// protocol-defined name
        extraKnownAttributes.add("pon-attr-encryption");
        extraKnownAttributes.addAll(jobTemplateAttributes);

        // Limits on size of incoming print job data
        if (ServerSettings.getEnableMaxJobSizeLimit())
            maxJobSize = ServerSettings.getMaxJobSizeLimit() * 1024 * 1024;

        Logger.log(Level.FINER, "maxAllowedPrintJobSize: " + maxJobSize);

    }   // PrintJobOperation

    /**
     * Handles the incoming request and adds the print job to the system.
     */
    @Override
    public void handleRequest(IPPTransport rsp_impl) throws PIIException {

        File dataFile = null;
        OutputStream dataFileStream = null;
        Map<String, String> extraAttributes = null;

        // Ensure that this server is configured to spool job data locally
        if (!(AppEnvironment.getInstance().isPolicyEnabled())) {
            Logger.log(Level.FINE, "This server is not configured to spool job data locally; returning IPPERR_NOT_ACCEPTING_JOBS.");
            rsp_impl.setStatus((short) 1286);   // IPPERR_NOT_ACCEPTING_JOBS
            // Job data is read and discarded before answering, so the request body is consumed.
            // Passing a null response means the too-large status is not set during this drain.
            streamJobData(null, null);  // consume all job data
            return;
        }

        // we just want the path part of the printer-uri
        String printerUri = getPrinterUri();
        String destinationUrl = Destination.normalizePrinterNumber(getRequestPath(printerUri));

        Destination destination = findDestination(destinationUrl);
        if (destination == null) {
            Logger.log(Level.FINE, "PrintJobOperation could not get Destination: " + destinationUrl + "; returning IPPERR_NOT_ACCEPTING_JOBS.");
            rsp_impl.setStatus((short) 1286);   // IPPERR_NOT_ACCEPTING_JOBS
            streamJobData(null, null);
            return;
        }

        // we need the Destination to obtain the status and we need the status to decide
        // if it is OK to submit the job to the destination.
        int status = getDestinationPrinterState(destination);
        // Only state 3, which the log message calls IDLE, accepts jobs.
        if (status != 3) {
            Logger.log(Level.FINE, "Printer isn't IDLE; returning IPPERR_NOT_ACCEPTING_JOBS.");
            rsp_impl.setStatus((short) 1286);   // IPPERR_NOT_ACCEPTING_JOBS
            return;
        }

        // see if job size is an issue
        if ((jobSize > maxJobSize) && (maxJobSize > 0)) {
            Logger.log(Level.INFO, "Incoming job is larger (" + jobSize + ") than max allowed size (" + maxJobSize + "); rejecting.");
            rsp_impl.setStatus((short) 1032);   // request value too large
            streamJobData(null, null);
            return;
        }

        // set response to success
        rsp_impl.setStatus((short) 0);

        try {

            // encryption type used for extension attribute values
            short attrEncryptionType = getEncryptionType();

            //-------------------------------------------------------
            // Get job name
            //-------------------------------------------------------
            PIIAttribute nameAttr = transport.getAttribute((byte) 1, "job-name");
            if (nameAttr == null)
                nameAttr = transport.getAttribute((byte) 1, "document-name");

            // job-name wins over document-name; with neither, the name is empty.
            String documentName = "";
            if (nameAttr != null)
                documentName = nameAttr.getFirstFormattedAttributeValue(charset);

            //-------------------------------------------------------
            // Get compression value
            //-------------------------------------------------------
            String compressionString = "none";
            int compressionType = 0;    // none

            PIIAttribute compressionAttr = transport.getAttribute((byte) 1, "compression");
            if (compressionAttr != null) {
                compressionString = compressionAttr.getFirstFormattedAttributeValue(charset);

                // A client claiming deflate is mapped to zlib (code 3) unless the server context
                // says it sends real deflate (code 1).
                if (compressionString.compareToIgnoreCase("deflate") == 0) {
                    // it isn't necessarily deflate just because the client says so
                    if (this.serverContext.usesRealDeflate()) {
                        compressionType = 1;    // deflate
                    } else {
                        Logger.log(Level.FINE, "The IPP Client claimed to be using deflate compression but is known to use zlib instead.");
                        compressionType = 3;    // zlib
                        compressionString = "zlib";
                    }
                } else if (compressionString.compareToIgnoreCase("gzip") == 0)
                    compressionType = 2;    // gzip
                else if (compressionString.compareToIgnoreCase("zlib") == 0)
                    compressionType = 3;    // zlib
            }

            // print jobs with compression should be rejected if the server is configured not to support compression
            if (ServerSettings.getCompressionPolicy().equals("Never") && (compressionType != 0)) {
                Logger.log(Level.FINE, "Rejecting job due to unsupported or unrecognized compression in request: " + compressionString);
                rsp_impl.setAttributeValue((byte) 5,
                        "compression",
                        (byte) 65,
                        compressionString,
                        false);
                streamJobData(null, null);  // consume all job data
                throw new PIIException("Attribute value compression:" + compressionString +
                        " unknown or not supported: " + "IPPERR_ATTRIB_NOT_SUPPORTED");
            }

            // print jobs without compression should be rejected if the server always requires compression
            if (ServerSettings.getCompressionPolicy().equals("Always") && (compressionType == 0)) {
                Logger.log(Level.FINE, "Rejecting job due to unsupported or unrecognized compression in request: " + compressionString);
                rsp_impl.setAttributeValue((byte) 5,
                        "compression",
                        (byte) 65,
                        compressionString,
                        false);
                streamJobData(null, null);  // consume all job data
                throw new PIIException("Attribute value compression:" + compressionString +
                        " unknown or not supported: " + "IPPERR_ATTRIB_NOT_SUPPORTED");
            }

            //-------------------------------------------------------
            // Figure out encryption options in effect
            //-------------------------------------------------------

            // "pon-encryption" is the job's selected encryption type; the default is plain (0).

            int encryptionType = 0;
            PIIAttribute encryptionAttr = transport.getAttribute((byte) 1, "pon-encryption");
            if (encryptionAttr != null) {
                String encryptionTypeString = encryptionAttr.getFirstFormattedAttributeValue(charset);
                try {
                    // A value that does not parse becomes 0. It is then checked by isSupported
                    // like any other value, and the policy checks below treat 0 as unencrypted.
                    encryptionType = Integer.parseInt(encryptionTypeString);
                } catch (NumberFormatException nfex) {
                    encryptionType = 0;
                }

                // check encryption type against available options
                if (!(CipherKeySizes.isSupported(encryptionType))) {
                    Logger.log(Level.FINE, "Rejecting job due to unsupported encryption type in request: " + encryptionType);
                    rsp_impl.setAttributeValue((byte) 5,
                            "pon-encryption",
                            (byte) 65,
                            Integer.toString(encryptionType),
                            false);
                    streamJobData(null, null);
                    throw new PIIException("Attribute value " + "encryptionType" + ":" + encryptionType +
                            " unknown, or not supported: " + "IPPERR_ATTRIB_NOT_SUPPORTED");
                }

            }

            Logger.log(Level.FINER, "encryptionType is " + encryptionType);

            // "encryptionPolicy" is the printer encryption policy string

            String encryptionPolicy = destination.encryptionPolicy;
            Logger.log(Level.FINER, "Printer encryption policy is " + encryptionPolicy);

            // "encryptionSupported" is the list of supported encryption types

            String encryptionSupported = destination.encryptionSupported;
            Logger.log(Level.FINER, "Printer encryption supported is " + encryptionSupported);

            // verify encryption type and printer encryption policy agree.
            if (encryptionPolicy.equalsIgnoreCase("Never") && encryptionType != 0) {
                Logger.log(Level.FINE, "Rejecting job because printer forbids encryption, but job is encrypted.");
                rsp_impl.setAttributeValue((byte) 5,
                        "pon-encryption",
                        (byte) 65,
                        Integer.toString(encryptionType),
                        false);
                // consume all job data
                streamJobData(null, null);

                throw new PIIException("Encryption policy and type mismatch: " + "IPPERR_CONFLICTING_ATTRS");
            } else if (encryptionPolicy.equalsIgnoreCase("Always") && encryptionType == 0) {
                Logger.log(Level.FINE, "Rejecting job because printer requires encryption, but job is unencrypted.");
                rsp_impl.setAttributeValue((byte) 5,
                        "pon-encryption",
                        (byte) 65,
                        Integer.toString(encryptionType),
                        false);
                // consume all job data
                streamJobData(null, null);

                throw new PIIException("Encryption policy and type mismatch: " + "IPPERR_CONFLICTING_ATTRS");
            }

            // Obtain the job's encryption key.  If the job is encrypted then
            // "pon-encryption-password" had better be present.

            byte[] encryptionKey = null;
            if (encryptionType != 0) {

                // determine key length: byte count = bit count / 8
                int keylen = CipherKeySizes.getKeyBits(encryptionType) / 8;

                // initialize key storage buffer
                encryptionKey = new byte[keylen];

                // get encryption password
                PIIAttribute passwordAttr = transport.getAttribute((byte) 1, "pon-encryption-password");
                if (passwordAttr == null) {
                    Logger.log(Level.FINE, "Rejecting job because job encryption password is missing!");
                    rsp_impl.setAttributeValue((byte) 5,
                            "pon-encryption",
                            (byte) 65,
                            Integer.toString(encryptionType),
                            false);
                    rsp_impl.setAttributeValue((byte) 5,
                            "pon-encryption-password",
                            (byte) 65,
                            "***attribute missing***",
                            false);
                    // consume all job data
                    streamJobData(null, null);

                    throw new PIIException("No encryption password found for encrypted job: " + "IPPERR_CONFLICTING_ATTRS");
                }

                // some clients send the key as text, others send it as binary
                if (passwordAttr.getAttributeType() == 65) {
                    String passwordString = passwordAttr.getFirstFormattedAttributeValue(charset);
                    Logger.log(Level.FINER, "Treating the encryption key as a TEXT.");
                    HexCodec hexCodec = new HexCodec(passwordString);
                    if (hexCodec.decode().length > keylen) {
                        Logger.log(Level.FINE, "Rejecting job because job encryption password is too long, length: " + hexCodec.decode().length);
                        rsp_impl.setAttributeValue((byte) 5,
                                "pon-encryption",
                                (byte) 65,
                                Integer.toString(encryptionType),
                                false);
                        rsp_impl.setAttributeValue((byte) 5,
                                "pon-encryption-password",
                                (byte) 65,
                                passwordString,
                                false);
                        // consume all job data
                        streamJobData(null, null);

                        throw new PIIException("Encryption password length reported was wrong length: " + "IPPERR_ATTRIB_NOT_SUPPORTED");
                    }
                    // A hex text key replaces the buffer outright. A key shorter than keylen is
                    // therefore kept at its own shorter length and is not padded.
                    encryptionKey = hexCodec.decode();
                } else if (passwordAttr.getAttributeType() == 48) {
                    Logger.log(Level.FINER, "Treating the encryption key as OCTET_STRING_UNSPEC.");
                    byte[] encode = (byte[]) passwordAttr.getFirstAttributeValue().getData();
                    // check the length
                    if (encode.length > keylen) {
                        Logger.log(Level.FINE, "Rejecting job because job encryption password length is invalid; length: " + encode.length);
                        rsp_impl.setAttributeValue((byte) 5,
                                "pon-encryption",
                                (byte) 65,
                                Integer.toString(encryptionType),
                                false);
                        rsp_impl.setAttributeValue((byte) 5,
                                "pon-encryption-password",
                                (byte) 48,
                                encryptionKey,
                                false);
                        // consume all job data
                        streamJobData(null, null);

                        throw new PIIException("Encryption password length reported was wrong length: " + "IPPERR_ATTRIB_NOT_SUPPORTED");
                    }

                    // copy to key storage
                    System.arraycopy(encode, 0, encryptionKey, 0, encode.length);
                } else {
                    Logger.log(Level.FINE, "Rejecting job because job encryption password is encoded with an unexpected IPP data type: " +
                            transport.getAttributeType((byte) 1, "pon-encryption-password"));
                    rsp_impl.setAttributeValue((byte) 5,
                            "pon-encryption",
                            (byte) 65,
                            Integer.toString(encryptionType),
                            false);
                    rsp_impl.setAttributeValue((byte) 5,
                            "pon-encryption-password",
                            transport.getAttributeType((byte) 1,
                                    "pon-encryption-password"),
                            (byte[]) passwordAttr.getFirstAttributeValue().getData(),
                            false);
                    // consume all job data
                    streamJobData(null, null);

                    throw new PIIException("Encryption password type unknown, or not supported: " + "IPPERR_ATTRIB_NOT_SUPPORTED");
                }
            }

            Logger.log(Level.FINER, "Seems like encryption settings in job are OK.");

            //-------------------------------------------------------
            // Figure out anonymity options in effect
            //-------------------------------------------------------
            ANONYMITY_LEVEL anonymityLevel = ANONYMITY_LEVEL.NONE;
            if (ServerSettings.getEnablePrinterAnonymityControl()) {

                // if the job did not contain an anonymity level then use the Destination's default anonymity level
                PIIAttribute anonymityAttribute = transport.getAttribute((byte) 1, "pon-anonymity-level");

                // A destination set to OPTIONAL lets each job choose its own level. With no level
                // in the job, such a destination falls back to NONE, while any fixed destination
                // level is inherited as is.
                if (anonymityAttribute == null) {
                    // jobs should inherit the "choose one" printer setting
                    if (destination.anonymityLevel == ANONYMITY_LEVEL.OPTIONAL) {
                        anonymityLevel = ANONYMITY_LEVEL.NONE; // the default
                    } else {
                        anonymityLevel = destination.anonymityLevel;
                    }
                } else {
                    // The level is read as a raw integer from the attribute bytes, not as text.
                    int anonymityLevelKey = PiiUtility.byteArray2int((byte[]) anonymityAttribute.getFirstAttributeValue().getData());
                    // Make sure anonymity level is recognized
                    if (!(ANONYMITY_LEVEL.isValidLevel(anonymityLevelKey))) {
                        Logger.log(Level.FINE, "Rejecting job because requested anonymity level is unrecognized!");
                        rsp_impl.setAttributeValue((byte) 5,
                                "pon-anonymity-level",
                                (byte) 33,
                                PiiUtility.int2ByteArray(anonymityLevelKey),
                                false);
                        streamJobData(null, null);

                        throw new PIIException("Job anonymity level not recognized: " + "IPPERR_ATTRIB_NOT_SUPPORTED");
                    } else {
                        // get anonymity level
                        anonymityLevel = ANONYMITY_LEVEL.fromLevel(anonymityLevelKey);

                        // check if this anonymity level is one we support
                        if (anonymityLevel == ANONYMITY_LEVEL.OPTIONAL) {
                            Logger.log(Level.FINE, "Rejecting job because requested anonymity level is unsupported!");
                            rsp_impl.setAttributeValue((byte) 5,
                                    "pon-anonymity-level",
                                    (byte) 33,
                                    PiiUtility.int2ByteArray(anonymityLevelKey),
                                    false);
                            streamJobData(null, null);

                            throw new PIIException("Job anonymity level not supported: " + "IPPERR_ATTRIB_NOT_SUPPORTED");
                        } else {
                            // verify anonymity level and printer anonymity policy agree.
                            ANONYMITY_LEVEL printerAnonymityLevel = destination.anonymityLevel;
                            if ((printerAnonymityLevel != ANONYMITY_LEVEL.OPTIONAL) &&	// mixed mode - any level is fine
                                    (anonymityLevel != printerAnonymityLevel)) {	// only the matching level permitted

                                // Both the requested level and the printer's fixed level go back
                                // in the response, so the client can see what would be accepted.
                                rsp_impl.setAttributeValue((byte) 5,
                                        "pon-anonymity-level",
                                        (byte) 33,
                                        PiiUtility.int2ByteArray(anonymityLevelKey),
                                        false);

                                rsp_impl.setAttributeValue((byte) 5,
                                        "pon-anonymity-level-supported", // custom Tag intended only for response
                                        (byte) 33,
                                        PiiUtility.int2ByteArray(printerAnonymityLevel.getLevel()),
                                        false);

                                // consume all job data
                                streamJobData(null, null);

                                throw new PIIException("Job anonymity level mismatch: " + "IPPERR_CONFLICTING_ATTRS");

                            }
                        }
                    }
                }
            }

            //-------------------------------------------------------
            // Figure out who sent the job
            //-------------------------------------------------------

            PIIAttribute reqAttr = transport.getAttribute((byte) 1, "requesting-user-name");
            String requestingUserName = "";
            if (reqAttr != null) {
                requestingUserName = reqAttr.getFirstFormattedAttributeValue(charset);
            }
            Logger.log(Level.FINER, "requesting-user-name is " + requestingUserName);

            PIIAttribute meaAttr = transport.getAttribute((byte) 1, "pon_mea");
            String mea = "";
            if (meaAttr != null) {
                mea = meaAttr.getFirstFormattedAttributeValue(charset);
            }

            Logger.log(Level.FINER, "pon_mea is " + mea);

            // if the caller included an authorization header, then the user name obtained from
            // that value should be used.

            String authorizedUserName = null;
            String authorizedUserPassword = null;
            String authorizationValue = getAuthorization();
            if (authorizationValue != null) {
                Credentials credentials = HttpUtil.decodeBasicAuth(authorizationValue);
                if (credentials != null) {
                    authorizedUserName = credentials.username;
                    authorizedUserPassword = credentials.password;
                }

                Logger.log(Level.FINER, "authorizedUserName is " + authorizedUserName);
            }

            String jobOwnerID = null;
            // The job owner is chosen in this order: pon_mea, then the Basic-auth user name, then
            // requesting-user-name, then an empty string. The stored password only ever comes from
            // the Authorization header.
            if (mea != null && mea.length() > 0)
                jobOwnerID = mea;
            else if (authorizedUserName != null && authorizedUserName.length() > 0)
                jobOwnerID = authorizedUserName;
            else if (requestingUserName != null && requestingUserName.length() > 0)
                jobOwnerID = requestingUserName;
            else
                jobOwnerID = "";
            Logger.log(Level.FINER, "jobOwnerID is: " + jobOwnerID);

            PIIAttribute cidAttr = transport.getAttribute((byte) 1, "pon_cid");
            String callerID = "";
            if (cidAttr != null) {
                callerID = cidAttr.getFirstFormattedAttributeValue(charset);
            }
            Logger.log(Level.FINER, "callerID is: " + callerID);

            //-------------------------------------------------------
            // Get PTID
            //-------------------------------------------------------
            PIIAttribute pidAttr = transport.getAttribute((byte) 1, "pon_ptid");
            String ptid = "";
            if (pidAttr != null) {
                ptid = pidAttr.getFirstFormattedAttributeValue(charset);
            }

            // supply PTID if missing and server is configured to supply missing PTIDs
            if (ptid.length() == 0 && ServerSettings.obtainPTIDIfMissing()) {
                PtidFetcher ptidFetcher = null;
                try {
                    ptidFetcher = new PtidFetcher(null, destinationUrl);
                    ptidFetcher.execute();
                    ptid = ptidFetcher.getPtid();
                } catch (PTSException ptsex) {
                    Logger.log(Level.FINER, "While attempting to obtain PTID value for incoming print request, caught PTSException: " + ptsex.getMessage());
                    // ensure we use some value even though it will probably not match anything
                    if (ptidFetcher != null) {
                        ptid = ptidFetcher.getPtid();
                    }
                }
                // eliminate null worst-case scenario
                if (ptid == null) {
                    ptid = "";
                }
            }

            Logger.log(Level.FINER, "PTID is: " + ptid);

            // jobs with duplicate PTIDs should not be processed
            if (ServerSettings.getRejectDuplicateJobs()) {
                // An empty PTID is never treated as a duplicate, so jobs without a PTID are always
                // accepted by this check.
                if (ptid.length() > 0) {
                    DocumentInfo duplicateJob = PJAFileWriterLocator.getPJAFileWriter().getJob(new PtidFilter(ptid));
                    if (duplicateJob != null) {
                        // The existing job in E status is updated before the new job is rejected.
                        // The rejection still happens either way.
                        if (duplicateJob.isStatusE()) {
                            // duplicate jobs can get stuck in E status, fix it
                            PJAFileWriterLocator.getPJAFileWriter().updateJob(duplicateJob, true, true, true);
                        }
                        Logger.log(Level.INFO, "Incoming job appears to be duplicate; rejecting.  PTID: " + ptid);
                        // report back the problem value
                        rsp_impl.setAttributeValue((byte) 5,
                                "pon_ptid",
                                (byte) 65,
                                ptid,
                                false);
                        streamJobData(null, null);
                        throw new PIIException("Job rejected due to duplicate PTID: " + "IPPERR_ATTRIB_NOT_SUPPORTED");
                    }
                }
            }

            //-------------------------------------------------------
            // Get DeliverTo ID
            //-------------------------------------------------------
            PIIAttribute deliverToAttr = transport.getAttribute((byte) 1, "pon-deliver-to-id");
            String deliverToID = "";
            if (deliverToAttr != null) {
                deliverToID = deliverToAttr.getFirstFormattedAttributeValue(charset);
            }
            Logger.log(Level.FINER, "DeliverToID is: " + deliverToID);

            //-------------------------------------------------------
            // Get DeliverTo Password
            //-------------------------------------------------------
            byte[] deliverToPw = null;
            PIIAttribute deliverToPwAttr = transport.getAttribute((byte) 1, "pon-deliver-to-password");
            if (deliverToPwAttr != null) {
                String deliverToPwStr = deliverToPwAttr.getFirstFormattedAttributeValue(charset);

                // The limit counts characters, not bytes. getBytes() below uses the platform
                // default charset, so non-ASCII text can produce more than 128 bytes.
                if (deliverToPwStr.length() > 128) {
                    Logger.log(Level.FINE, "Rejecting job because deliverToPassword is too long; length: " + deliverToPwStr.length());
                    // report back the problem attribute
                    rsp_impl.setAttributeValue((byte) 5,
                            "pon-deliver-to-password",
                            (byte) 65,
                            deliverToPwStr,
                            false);

                    // consume all job data
                    streamJobData(null, null);

                    throw new PIIException("Deliver To password length reported was wrong length: " + "IPPERR_ATTRIB_NOT_SUPPORTED");
                }

                deliverToPw = deliverToPwStr.getBytes();
            } else {
                // With no password the value is an empty array, never null.
                deliverToPw = new byte[0];
            }

            //-------------------------------------------------------
            // Figure out privacy options in effect
            //-------------------------------------------------------
            PRIVACY_LEVEL printingScheme = PRIVACY_LEVEL.AUTO;

            // if privacy level is present in the incoming job but does not match
            // any of the supported levels, we have an attribute value not supported.
            // if the privacy level is supported, but does not match the policy,
            // we have a conflicting options situation.

            // if setting not present in job, use printer default.
            PIIAttribute privacyAttribute = transport.getAttribute((byte) 1, "pon-privacy");

            // As with anonymity, an OPTIONAL destination means "job chooses", and a job that names
            // no level gets AUTO.
            if (privacyAttribute == null) {
                if (destination.privacyPrintingScheme == PRIVACY_LEVEL.OPTIONAL)
                    printingScheme = PRIVACY_LEVEL.AUTO;
                else
                    printingScheme = destination.privacyPrintingScheme;
            } else {
                String requestedPrivacyLevel = privacyAttribute.getFirstFormattedAttributeValue(charset);

                // Privacy levels arrive as text labels and are matched ignoring case. This differs
                // from anonymity levels, which are numeric.
                if (!(PRIVACY_LEVEL.isValidLabel(requestedPrivacyLevel))) {
                    Logger.log(Level.FINE, "Rejecting job because requested privacy level is unrecognized!");
                    rsp_impl.setAttributeValue((byte) 5,
                            "pon-privacy",
                            (byte) 65,
                            requestedPrivacyLevel,
                            false);

                    // consume all job data
                    streamJobData(null, null);

                    throw new PIIException("Job privacy level not recognized: " + "IPPERR_ATTRIB_NOT_SUPPORTED");

                } else {
                    printingScheme = PRIVACY_LEVEL.fromLabelIgnoreCase(requestedPrivacyLevel);

                    // check if this privacy level is one we support
                    if (printingScheme == PRIVACY_LEVEL.OPTIONAL) {
                        Logger.log(Level.FINE, "Rejecting job because requested privacy level is unsupported!");
                        rsp_impl.setAttributeValue((byte) 5,
                                "pon-privacy",
                                (byte) 65,
                                requestedPrivacyLevel,
                                false);

                        // consume all job data
                        streamJobData(null, null);

                        throw new PIIException("Job privacy level not supported: " + "IPPERR_ATTRIB_NOT_SUPPORTED");

                    } else {
                        // verify privacy level and printer privacy policy agree.
                        PRIVACY_LEVEL printerPrivacyScheme = destination.privacyPrintingScheme;

                        if ((printerPrivacyScheme != PRIVACY_LEVEL.OPTIONAL) &&	// mixed mode - any level is fine
                                (printingScheme != printerPrivacyScheme)) {	// only the matching level permitted
                            rsp_impl.setAttributeValue((byte) 5,
                                    "pon-privacy",
                                    (byte) 65,
                                    requestedPrivacyLevel,
                                    false);

                            rsp_impl.setAttributeValue((byte) 5,
                                    "pon-privacy-supported",
                                    (byte) 65,
                                    printerPrivacyScheme.toString(),
                                    false);

                            // consume all job data
                            streamJobData(null, null);

                            throw new PIIException("Job privacy level mismatch: " + "IPPERR_CONFLICTING_ATTRS");
                        }
                    }
                }
            }

            //-------------------------------------------------------
            // Get job encoded into tag/length/value groups
            //-------------------------------------------------------
            PIIAttribute encodedJobInfoAttribute = transport.getAttribute((byte) 1, "pon-encoded-job-info");
            String encodedJobInfoAttr = "";
            if (encodedJobInfoAttribute != null) {
                encodedJobInfoAttr = encodedJobInfoAttribute.getFirstFormattedAttributeValue(charset);
            }

            //-------------------------------------------------------
            // Get PMS session and client ID fields
            //-------------------------------------------------------

            // try the protocol-defined name, then the extension name
            PIIAttribute pmsSessionAttr = transport.getAttribute((byte) 1, "pon-pms-data");
            // The protocol-defined name wins. The extension name is the fallback and is stored as
            // an extension as well.
            if (pmsSessionAttr == null) {
                pmsSessionAttr = transport.getAttribute((byte) 1, "pon-ext-sessionMetaData");
            }

            String pmsSessionID = "";
            if (pmsSessionAttr != null) {
                pmsSessionID = pmsSessionAttr.getFirstFormattedAttributeValue(charset);
            }

            // try the protocol-defined name, then the extension name
            PIIAttribute pmsClientUidAttr = transport.getAttribute((byte) 1, "pon-pms-client-uid");
            if (pmsClientUidAttr == null) {
                pmsClientUidAttr = transport.getAttribute((byte) 1, "pon-ext-clientUID");
            }

            String pmsClientUID = "";
            if (pmsClientUidAttr != null) {
                pmsClientUID = pmsClientUidAttr.getFirstFormattedAttributeValue(charset);
            }

            //----------------------------------------------------------
            // Get document-format (i.e. the format of the document data)
            //------------------------------------------------------------
            String dataFormat = "unspecified";
            short typeNum = DocumentInfo.FORMAT_UNKNOWN.shortValue();

            PIIAttribute dataFormatAttr = transport.getAttribute((byte) 1, "document-format");
            // A missing document-format is treated as application/octet-stream rather than
            // rejected.
            if (dataFormatAttr == null) {
                Logger.log(Level.FINE, "Request does not specify document-format; assuming application/octet-stream.");
                dataFormat = "application/octet-stream";
                typeNum = DocumentInfo.FORMAT_OCTET_STREAM;
            } else {
                dataFormat = dataFormatAttr.getFirstFormattedAttributeValue(charset);

                typeNum = toPrinterCode(dataFormat);

            }

            // change document type of file/doc api destinations to pon-unrendered
            if (typeNum == DocumentInfo.FORMAT_UNKNOWN.shortValue() && destination.isFileOrDocApiDevice()) {
                typeNum = DocumentInfo.FORMAT_PON_UNRENDERED;
            }

            // check if document type is unknown
            if (typeNum == DocumentInfo.FORMAT_UNKNOWN.shortValue()) {
                Logger.log(Level.FINE, "Rejecting job due to unexpected document-format: " + dataFormat);
                rsp_impl.setAttributeValue((byte) 5,
                        "document-format",
                        (byte) 73,
                        dataFormat,
                        false);

                streamJobData(null, null);
                throw new PIIException("Document format is unsupported for this destination: " + "IPPERR_DOCUMENT_FORMAT_NOT_SUPPORTED");
            }

            // check if document type is supported for this destination
            if (AppEnvironment.isDirectorCore()) {
                // Per-destination format support is only enforced on a director core. File and
                // doc-API devices skip this check.
                if (!destination.isFileOrDocApiDevice() && !destination.isFormatSupported(typeNum)) {
                    Logger.log(Level.FINE, "Rejecting job due to unsupported document-format: " + typeNum);

                    rsp_impl.setAttributeValue((byte) 5,
                            "document-format",
                            (byte) 73,
                            dataFormat,
                            false);

                    // consume all job data
                    streamJobData(null, null);

                    throw new PIIException("Document format is unsupported for this destination: " + "IPPERR_DOCUMENT_FORMAT_NOT_SUPPORTED");
                }
            }

            //---------------------------------------------------
            // Get job media sheets and impressions, if present
            //---------------------------------------------------
            PIIAttribute mediaSheetsAttr = transport.getAttribute((byte) 1, "job-media-sheets");
            // The integer is truncated to short, so values above 32767 wrap. For example, 40000
            // becomes -25536.
            short numPages = (short) (mediaSheetsAttr == null ? 0 : PiiUtility.byteArray2int((byte[]) mediaSheetsAttr.getFirstAttributeValue().getData()));
            PIIAttribute impressionsAttr = transport.getAttribute((byte) 1, "job-impressions");
            short impressions = (short) (impressionsAttr == null ? 0 : PiiUtility.byteArray2int((byte[]) impressionsAttr.getFirstAttributeValue().getData()));

            //------------------------------------------------------
            // Grab the job's page range setting, if present
            //------------------------------------------------------
            String pageRangesSetting = "";

            // "Page Ranges" is a comma delimited list of page ranges to print.

            PIIAttribute pageRangesAttr = transport.getAttribute((byte) 1, "page-ranges");

            // No specified ranges means all pages should print.
            if (pageRangesAttr == null) {
                Logger.log(Level.FINER, "Incoming print job request did not specify page-ranges; assuming 'all'.");
            } else {
                // reassemble the complete page-range string
                StringBuilder complete = new StringBuilder();
                // Multi-valued page-ranges are joined with commas. For example, values "1-3" and
                // "7" become "1-3,7", and an empty string means all pages.
                List<String> values = pageRangesAttr.getFormattedAttributeValues(charset);
                for (int i = 0; i < values.size(); i++) {
                    if (i > 0)
                        complete.append(",");
                    complete.append(values.get(i));
                }
                pageRangesSetting = complete.toString();
            }

            // Check if the page ranges are OK
            List<PageRange> ranges = PageRange.parseList(pageRangesSetting);
            if (!(PageRange.areValid(ranges))) {
                Logger.log(Level.FINE, "Rejecting job due to invalid page-ranges value in request: " + pageRangesSetting);
                // report back the requested ranges
                for (PageRange thisRange : ranges) {
                    // Every parsed range is reported back, not only the invalid ones.
                    rsp_impl.setAttributeValue((byte) 5,
                            "page-ranges",
                            (byte) 51,
                            PiiUtility.rangeOfInteger(thisRange.firstPage,
                                    thisRange.lastPage),
                            false);
                }

                streamJobData(null, null);
                throw new PIIException("Page-Ranges value requested is invalid: " + "IPPERR_BAD_REQUEST");

            }

            //---------------------------------------------------
            // Get job copies, if present
            //---------------------------------------------------
            // handle AttributeGroupException thrown when AttributeGroup isn't found
            short copiesRequested = 1;
            // Each group-2 lookup is wrapped on its own, so a missing group leaves every default
            // in place. Those defaults are the destination duplexing, orientation 3, 600x600dpi
            // and "auto".
            try {
                PIIAttribute copiesAttribute = transport.getAttribute((byte) 2, "copies");
                // An absent copies attribute yields 0, not the initial 1. The value 1 survives
                // only when the job attributes group itself is missing.
                copiesRequested = (short) (copiesAttribute == null ? 0 : PiiUtility.byteArray2int((byte[]) copiesAttribute.getFirstAttributeValue().getData()));
            } catch (AttributeGroupException age) {
                Logger.log(Level.FINER, "Got an AttributeGroupException trying to get copies attribute; Job Attributes group not present.");
            }

            //------------------------------------------------
            // Grab the job's relay URL, if present
            //------------------------------------------------
            PIIAttribute relayURLAttr = transport.getAttribute((byte) 1, "pon-relay-url");

            String relayURLValueString = "";
            if (relayURLAttr != null) {
                relayURLValueString = relayURLAttr.getFirstFormattedAttributeValue(charset);
            }

            //------------------------------------------------
            // Grab the job's duplex option, if present.
            //------------------------------------------------

            String duplex = toDuplexValue(destination.duplexing);

            // handle AttributeGroupException thrown when AttributeGroup isn't found
            try {
                PIIAttribute sidesRequested = transport.getAttribute((byte) 2, "sides");
                // The requested sides value is stored as given. It is not compared with the
                // destination's duplexing setting.
                duplex = (sidesRequested == null ? toDuplexValue(destination.duplexing) : sidesRequested.getFirstFormattedAttributeValue(charset));
            } catch (AttributeGroupException age) {
                Logger.log(Level.FINER, "Got an AttributeGroupException trying to get sides attribute; Job Attributes group not present.");
            }

            //------------------------------------------------
            // Grab the job's orientation option, if present.
            //------------------------------------------------

            int orientationRequested = 3;   // portrait

            // handle AttributeGroupException thrown when AttributeGroup isn't found
            try {
                PIIAttribute orientationAttr = transport.getAttribute((byte) 2, "orientation-requested");
                orientationRequested = (orientationAttr == null ? 3 : PiiUtility.byteArray2int((byte[]) orientationAttr.getFirstAttributeValue().getData()));
            } catch (AttributeGroupException age) {
                Logger.log(Level.FINER, "Got an AttributeGroupException trying to get orientation attribute; Job Attributes group not present.");
            }

            //------------------------------------------------
            // Grab the job's printer-resolution option, if present.
            //------------------------------------------------

            String printerResolution = "600x600dpi";

            // handle AttributeGroupException thrown when AttributeGroup isn't found
            try {
                PIIAttribute printerResolutionRequested = transport.getAttribute((byte) 2, "printer-resolution");
                printerResolution = (printerResolutionRequested == null ? "600x600dpi" : printerResolutionRequested.getFirstFormattedAttributeValue(charset));
            } catch (AttributeGroupException age) {
                Logger.log(Level.FINER, "Got an AttributeGroupException trying to get resolution attribute; Job Attributes group not present.");
            }

            //------------------------------------------------
            // Grab the job's print-color-mode option, if present.
            //------------------------------------------------

            String colourMode = "auto";

            // handle AttributeGroupException thrown when AttributeGroup isn't found
            try {
                PIIAttribute colorModeRequested = transport.getAttribute((byte) 2, "print-color-mode");
                colourMode = (colorModeRequested == null ? "auto" : colorModeRequested.getFirstFormattedAttributeValue(charset));
            } catch (AttributeGroupException age) {
                Logger.log(Level.FINER, "Got an AttributeGroupException trying to get color attribute; Job Attributes group not present.");
            }

            //------------------------------------------------
            // Grab extended attributes, if present.
            //------------------------------------------------

            //for each item in the attribute names...
            for (String currAttr : transport.getAttributeNamesInGroup((byte) 1)) {
                String attributeName = currAttr;
                // Every operation attribute whose name starts with "pon-ext-" is collected, and
                // the match is case-sensitive. This includes the pon-ext-sessionMetaData and
                // pon-ext-clientUID fallbacks read above, so those are also stored as extensions.
                // It also covers pon-ext-pde-command, which decides whether this request is a
                // command job.
                if (attributeName.startsWith("pon-ext-")) {
                    PIIAttribute theAttr = transport.getAttribute((byte) 1, attributeName);
                    if (theAttr != null) {
                        if (extraAttributes == null)
                            extraAttributes = Collections.synchronizedMap(new HashMap<String, String>());
                        // Values are decoded with the attribute encryption type from
                        // getEncryptionType(), not with the job's pon-encryption type. Null
                        // characters are stripped after decoding. The map is created only when the
                        // first such attribute is found, so it stays null when there are none.
                        extraAttributes.put(attributeName, stripNulls(decodeAttributeValue(attrEncryptionType, theAttr.getFirstFormattedAttributeValue(charset))));
                    }
                }
            }

            String temp = ServerSettings.getPrintJobDirectory();

            // generate the system job id
            int jobID = nextJobId();

            if (jobID != -1)
                Logger.log(Level.FINER, "jobIndex is: " + jobID);
            else {
                Logger.log(Level.INFO, "Could not assign jobID number to incoming job!");
                throw new PIIException("Could not assign jobID number to incoming job: "
                        + "IPPERR_DEVICE_ERROR");
            }

            Logger.log(Level.FINEST, "SollavikName is: " + destinationUrl);

            // resolve listener (job) id
            String listenerId = resolveDestinationName(destinationUrl);

            Logger.log(Level.FINEST, "Listener ID is: " + listenerId);

            // The data file name is built from the raw job index before jobID is replaced by the
            // formatted id below. Files use the index, while the DocumentInfo record, the job-id
            // and the job-uri use the formatted id. Keep this order if either step moves.
            String jobFilename = DocumentInfo.buildDataFileName(listenerId, jobID);

            Logger.log(Level.FINEST, "jobFileName is: " + jobFilename);

            int tmpJobID = jobID;
            // convert the job ID into an integer
            try {
                // The formatted id replaces the index only if it parses as a decimal int.
                // Non-numeric output, or a value beyond int range, leaves the index as the job id.
                tmpJobID = Integer.parseInt(DocumentInfo.formatJobId(listenerId, jobID));
            } catch (NumberFormatException nfex) {
                // keep the job index as the job id number
            }

            jobID = tmpJobID;

            Logger.log(Level.FINER, "The jobID is: " + jobID);

            if (!createJobDirectory(temp)) {
                Logger.log(Level.FINE, "Could not access print job directory:  " + temp);
                throw new PIIException("Could not access print job directory: "
                        + "IPPERR_DEVICE_ERROR");
            }

            //----------------------------------
            // Get the job data...
            //----------------------------------
            int bytesCommitted = 0;

            // handle situation where jobs are received in advance of reaching ready state
            if (transport.getPrintJobFile() == null) {
                // temporary data file prior to decompression and decryption
                dataFile = new File(temp, jobFilename + ".TMP");

                // use streams to fetch the job data
                if (streaming) {
                    Logger.log(Level.FINER, "Fetching job data - streaming enabled.");

                    long contentLength = 0;

                    // adjust the content length by subtracting off the size of the IPP data portion, since getPrintData returns it to us now.
                    try {
                        // If the transport cannot report its IPP data size, contentLength stays 0,
                        // meaning "unknown". The loop then ends only at end of stream or on the
                        // idle timeout, and the completeness check after the loop can never fail.
                        // Example: jobSize 10,000 with a 400-byte IPP part gives 9,600 expected
                        // body bytes.
                        contentLength = jobSize - transport.getIPPDataSize();
                    } catch (Exception ippDataEx) {
                        Logger.log(Level.FINER, "While checking for IPPDataSize, caught Exception: " + ippDataEx.getClass().getName() + " - " + ippDataEx.getMessage());
                    }

                    Logger.log(Level.FINER, "Content length adjusted to " + contentLength);

                    int destinationBufferSize = 32768;

                    // create output stream to store the data into the temporary file on disk
                    dataFileStream = new BufferedOutputStream(new FileOutputStream(dataFile), destinationBufferSize);

                    int readTimeoutCounts = 0;
                    // This counts consecutive empty reads, and each is followed by a 25 ms sleep.
                    // 120 * 25 = 3000 reads, which is about 75 seconds of silence before giving
                    // up. Any data resets the count, so it bounds idle time rather than total
                    // transfer time.
                    int maxTimeoutCounts = 120 * 25;

                    byte[] destinationBuffer = new byte[destinationBufferSize];

                    // get the data from the available input stream
                    try {
                        int bytesRead = 0;

                        // keep reading data until we hit an error or we receive the entire file
                        while (true) {

                            bytesRead = transport.getPrintData(destinationBuffer);

                            //-------------------------------------------------------------------------
                            // At this point, bytesRead is -1 if the end of the job data input stream
                            // has been reached; we are done.  If bytesRead is zero, this means the data
                            // just hasn't arrived yet so we need to continue to wait for it (and only
                            // if we've read all the data already can we assume we're done).
                            //-------------------------------------------------------------------------
                            if (bytesRead == -1) {
                                String message = "ippRequest object reached end of input stream; total bytes received: " + bytesCommitted;
                                Logger.log(Level.FINER, message);

                                break;
                            } else if (bytesRead == 0) {
                                Logger.log(Level.FINER, "ippRequest object returned no data; we will wait for some to arrive.");

                                ++readTimeoutCounts;

                                // if no data has arrived recently OR we've got it all, then we're done...
                                if (readTimeoutCounts > maxTimeoutCounts || (bytesCommitted >= contentLength && contentLength > 0)) {
                                    break;
                                }

                                try {
                                    Thread.sleep(25);
                                } catch (InterruptedException intex) {
                                    // ignore
                                }

                                continue;
                            } else {

                                readTimeoutCounts = 0;
                                bytesCommitted += bytesRead;

                                // handle case where the job is too large
                                if ((bytesCommitted > maxJobSize) && (maxJobSize > 0)) {
                                    Logger.log(Level.INFO, "Incoming job is larger (" + bytesCommitted + ") than max allowed size (" + maxJobSize + "); rejecting.");

                                    try {
                                        dataFileStream.close();
                                    } catch (Throwable throwable) {
                                    }
                                    // These are nulled so that the finally block does not close
                                    // the stream again. The rest of the request body is not read
                                    // on this path.
                                    dataFileStream = null;
                                    try {
                                        dataFile.delete();
                                    } catch (Throwable throwable) {
                                    }
                                    dataFile = null;
                                    rsp_impl.setStatus((short) 1032);   // request value too large
                                    return;
                                }

                                String message = "PrintJobOperation is committing " + bytesRead + " bytes to print job data file; total: " + bytesCommitted + "  of: " + contentLength;
                                Logger.log(Level.FINER, message);
                                dataFileStream.write(destinationBuffer, 0, bytesRead);
                            }

                            // The loop stops as soon as the expected byte count is reached,
                            // without waiting for end of stream.
                            if ((bytesCommitted >= contentLength) && contentLength > 0)
                                break;

                            Thread.yield();
                        }
                        // flush the output file
                        dataFileStream.flush();
                    } catch (IOException ex) {
                        String message = "While processing incoming data stream, caught IOException: " + ex.getClass().getName() + " - " + ex.getMessage();
                        Logger.log(Level.FINER, message);
                    } finally {
                        destinationBuffer = null;
                    }

                    try {
                        dataFileStream.close();
                    } catch (IOException ioEx) {
                        String message = "While attempting to close data file output stream, caught IOException: " + ioEx.getClass().getName() + " - " + ioEx.getMessage();
                        Logger.log(Level.FINER, message);
                    } catch (Throwable t) {
                        // capture out of memory exception here with some additional logging
                        String message = "While attempting to close data file output stream, caught Throwable: " + t.getClass().getName() + " - " + t.getMessage();
                        Logger.log(Level.FINER, message);

                    }

                    // Check that we actually received all of the job data.
                    // Failing to receive the entire file results in an unreadable file, so give up now.
                    if (bytesCommitted < contentLength) {
                        String message = "Submitted job size too small.  Received only: " + bytesCommitted + " bytes of: " + contentLength + " expected.";
                        Logger.log(Level.FINE, message);

                        // delete the partial data file
                        FileUtils.deleteFile(dataFile);

                        // The outer catch handles this, deleting the data file again and
                        // rethrowing with this message.
                        throw new IOException("Did not receive entire print job data stream: " + "IPPERR_DEVICE_ERROR");
                    } else {
                        String message = "Received " + bytesCommitted + " bytes of " + contentLength + " expected.";
                        Logger.log(Level.FINER, message);
                    }
                } else {
                    Logger.log(Level.FINER, "Fetching job data - streaming not enabled.");

                    byte[] rawPrintData = transport.getPrintData();
                    if (rawPrintData == null) {
                        Logger.log(Level.FINE, "Error getting job data from IPPRequest object.");

                        // file not needed, delete
                        FileUtils.deleteFile(dataFile);

                        throw new IOException("Could not get job data from IPPRequest object: "
                                + "IPPERR_DEVICE_ERROR");
                    } else {
                        bytesCommitted = rawPrintData.length;

                        // handle case where the job is too large
                        if ((bytesCommitted > maxJobSize) && (maxJobSize > 0)) {
                            Logger.log(Level.INFO, "Incoming job is larger (" + bytesCommitted + ") than max allowed size (" + maxJobSize + "); rejecting.");

                            // file not needed, delete
                            FileUtils.deleteFile(dataFile);

                            rsp_impl.setStatus((short) 1032);   // request value too large
                            return;
                        }
                        else {
                            // An existing .TMP file with this name is left untouched, and the new
                            // data is not written over it.
                            writeFileIfAbsent(rawPrintData, dataFile);
                            dataFileStream = null;
                        }
                        Logger.log(Level.FINER, "... received: " + bytesCommitted + " bytes from PII.");
                    }
                }

            } else {
                // data already cached on disk in ATTR file, we will simply rename it
                Logger.log(Level.FINER, "Print job data already cached on disk as ATTR file; about to rename it.");

                // When the transport already spooled the data to disk, the file is moved rather
                // than copied. After the move it no longer exists at its old path.
                File rawDataFile = transport.getPrintJobFile();
                dataFile = new File(temp, jobFilename + ".TMP");

                // rename the files
                bytesCommitted = (int) rawDataFile.length();

                if (!FileUtils.moveFile(rawDataFile, dataFile)) {
                    Logger.log(Level.FINE, "Could not rename raw print job data file?!");
                    throw new PIIException("Unable to rename raw job data file: " + "IPPERR_DEVICE_ERROR");
                } else {
                    Logger.log(Level.FINER, "Renamed ATTR file to temp data file OK!");
                }

            }

            //------------------
            // If the job's compressed but the server doesn't support compression, then uncompress it.
            //------------------
            if (ServerSettings.getCompressionPolicy().equals("Never") && (compressionType != 0)) {
                Logger.log(Level.FINE, "Incoming print job data for job with ID " + jobID + " is compressed but this server isn't configured to support compression.");

                // is job encrypted?
                if (encryptionType == 0) {

                    // not encrypted; we can decompress now
                    Logger.log(Level.FINE, "Incoming print job data for job with ID " + jobID + " will be decompressed.");
                    // Decompression is expected to rewrite the .TMP file in place, which is why
                    // the file object and its length are rebuilt afterwards.
                    if (new CompressedFileStream((new File(temp, jobFilename + ".TMP")), true, (short) compressionType).process()) {
                        compressionType = 0;
                        dataFile = new File(temp, jobFilename + ".TMP");
                        bytesCommitted = (int) dataFile.length();
                        Logger.log(Level.FINE, "Incoming print job data for job with ID " + jobID + " has been decompressed.");
                    } else {
                        Logger.log(Level.FINE, "Unable to decompress job data for job with ID " + jobID);
                    }
                } else {
                    // Encrypted; we first need to decrypt, then decompress, then re-encrypt it.
                    if (AppEnvironment.isDirector()) {
                        Logger.log(Level.FINE, "Incoming print job data for job with ID " + jobID + " is also encrypted.  We will decrypt, decompress, then re-encrypt the data.");
                        // decrypt the data blob
                        new CipherFileProcessor((new File(temp, jobFilename + ".TMP")), encryptionKey, false, encryptionType).process();
                        Logger.log(Level.FINE, "Incoming print job data for job with ID " + jobID + " has been decrypted; ready to decompress.");
                        // uncompress the data blob
                        if (new CompressedFileStream((new File(temp, jobFilename + ".TMP")), true, (short) compressionType).process()) {
                            // If decompression fails, compressionType is kept and the
                            // still-compressed data is re-encrypted as is.
                            compressionType = 0;
                        }
                        Logger.log(Level.FINE, "Incoming print job data for job with ID " + jobID + " has been decompressed; ready to re-encrypt.");

                        // re-encrypt the data blob with the server's public key
                        String serverRsaPublicKey = ServerSettings.getRSAPublicKeyString();
                        // A missing key or the literal string "NULL" both count as no key.
                        // encryptionType is then reset to 0, so the decrypted data is stored and
                        // recorded as unencrypted.
                        if (serverRsaPublicKey == null || serverRsaPublicKey.equals("NULL")) {
                            // we lack a public key to re-encrypt with
                            Logger.log(Level.FINE, "Incoming print job data for job with ID " + jobID + " had been encrypted and we de-crypted it OK but we don't have an RSA Public Key so we won't be able to re-encrypt.  How very odd.");
                            encryptionType = 0;
                        } else {
                            // The server public key is stored as hex and decoded to bytes here.
                            byte[] keybuf = (new HexCodec(serverRsaPublicKey)).decode();

                            // Encrypt the data.
                            CipherFileProcessor cfp = new CipherFileProcessor(dataFile, keybuf, true, (short) encryptionType);
                            cfp.process();
                            // store the encrypted key
                            encryptionKey = cfp.getEncryptedKey();
                            Logger.log(Level.FINE, "Incoming print job data for job with ID " + jobID + " has been re-encrypted.");
                        }
                        // reset incoming file
                        dataFile = new File(temp, jobFilename + ".TMP");
                        bytesCommitted = (int) dataFile.length();
                    } else {
                        // On other servers the data stays encrypted and compressed, and
                        // compressionType is left unchanged.
                        Logger.log(Level.FINE, "Incoming print job data for job with ID " + jobID + " is also encrypted but this server cannot decrypt!");
                    }
                }
            }

            Logger.log(Level.FINER, "Finished getting job data; OK.");

            //-------------------------------------------------------------
            // Job data is ready - prepare to enqueue the job for processing
            //-------------------------------------------------------------

            DocumentInfo njmInfo = new DocumentInfo();

            // PON job version
            njmInfo.version = 0;

            // The record version is 1 only on a listener core when the attribute encryption type
            // is 3.
            if (AppEnvironment.isListenerCore() && attrEncryptionType == 3) {
                njmInfo.version = 1;
            }

            njmInfo.jobId = jobID;							// the unique job id

            njmInfo.timeReceived = System.currentTimeMillis() / 1000;
            // load all the attributes into the DocumentInfo object
            njmInfo.documentName = documentName;
            // The destination's printer number is used when it has one, otherwise the normalized
            // request path.
            njmInfo.sollavikID = (destination.hasPrinterNumber() ? destination.sollavikNumber : destinationUrl);

            njmInfo.userEmail = jobOwnerID;
            njmInfo.userPassword = (authorizedUserPassword == null ? "" : authorizedUserPassword);
            // The marker "*unknown*" stands in when no client address is known.
            njmInfo.userUrl = (clientAddress == null ? "*unknown*" : clientAddress.getHostAddress());	// indicate if the client address is unknown
            // Example: 1,536 bytes give 1.5 KB. The transmitted size is the same value, taken
            // after any decompression or re-encryption.
            njmInfo.fileSize = bytesCommitted / 1024.0;      // kilobytes
            njmInfo.transmittedSize = njmInfo.fileSize;
            njmInfo.compressionType = (short) compressionType;
            njmInfo.encryptionType = encryptionType;
            njmInfo.setEncryptionPassword(encryptionKey);
            njmInfo.PTID = ptid;
            njmInfo.deliverToID = deliverToID;
            njmInfo.setDeliverToPassword(deliverToPw);

            // set privacy removal/privacy printing settings
            njmInfo.privacyPrintingMode = printingScheme;
            // Any scheme other than AUTO marks privacy printing as required, including a scheme
            // inherited from the destination default.
            njmInfo.privacyPrintingRequired = (printingScheme != PRIVACY_LEVEL.AUTO);

            // anonymityLevel is already NONE unless anonymity control is enabled, and this repeats
            // that rule at the point of storing.
            njmInfo.anonymityLevel = (ServerSettings.getEnablePrinterAnonymityControl() ? anonymityLevel : ANONYMITY_LEVEL.NONE);

            // set the page count: media sheets if present, else impressions
            njmInfo.pages = numPages > 0 ? numPages : impressions;
            njmInfo.pageRanges = pageRangesSetting;
            njmInfo.relayURL = relayURLValueString;
            njmInfo.copiesRequested = copiesRequested;
            njmInfo.encodedJobInfo = encodedJobInfoAttr;

            njmInfo.pmsData = pmsSessionID;
            njmInfo.pmsClientUID = pmsClientUID;

            njmInfo.pmsStatus = 1;

            njmInfo.dataType = typeNum;
            njmInfo.sides = duplex;
            njmInfo.orientation = orientationRequested;
            njmInfo.printerResolution = printerResolution;
            njmInfo.colourMode = colourMode;
            njmInfo.isURI = false;

            // if there's anything in the extra attributes, pack them in
            if ((extraAttributes != null) && (extraAttributes.keySet() != null)) {
                Set<String> entries = extraAttributes.keySet();
                Iterator<String> i = entries.iterator();

                while (i.hasNext()) {
                    String key = i.next();
                    String attrValue = extraAttributes.get(key);
                    njmInfo.setExtension(key, attrValue);
                }
            }

            // The record is marked received before the data file gets its final name and the
            // record is written.
            njmInfo.status = DocumentInfo.STATUS_RECEIVED;

            // move the temporary data file to its final name
            FileUtils.moveFile(dataFile, new File(temp, jobFilename));

            dataFile = new File(temp, jobFilename);

            // Success of the rename is judged by whether the final file exists, not by the result
            // of moveFile.
            if (!dataFile.exists()) {
                Logger.log(Level.FINE, "Could not rename print job data file?!");
                throw new PIIException("Unable to rename job data file: " + "IPPERR_DEVICE_ERROR");
            } else {
                Logger.log(Level.FINER, "Successfully renamed print job data file - the job is ready to be added to the system.");
            }

            // Command jobs are only recognised on a director core. The command runs, the data file
            // is deleted and no job record is ever written. Elsewhere, a job carrying
            // pon-ext-pde-command is added as an ordinary job.
            if (AppEnvironment.isDirectorCore() && hasPdeCommand(njmInfo)) {
                runPdeCommand(njmInfo);

                // delete the data file
                FileUtils.deleteFile(dataFile);
            } else {
                // The received job is logged before the record is written, so it is logged even if
                // addJob fails.
                logReceivedJob(njmInfo);
                // Without an attribute record the data file would be orphaned, so it is deleted
                // before failing.
                if (!PJAFileWriterLocator.getPJAFileWriter().addJob(njmInfo, true, true)) {
                    Logger.log(Level.INFO, "Could not save attribute file for job with ID: " + njmInfo.jobId + "; the job will be removed from the system.");

                    // the data file can now be deleted since we did not manage to create a PJA for this job
                    FileUtils.deleteFile(dataFile);

                    throw new PIIException("Unable to write attribute file: " + "IPPERR_DEVICE_ERROR");
                } else {
                    Logger.log(Level.INFO, "Successfully added job with ID: " + njmInfo.jobId + " to the system.");

                }
            }

            // UPDATE THE PRINT-JOB RESPONSE HERE

            rsp_impl.setAttributeValue((byte) 2,
                    "job-id",
                    (byte) 33,
                    PiiUtility.int2ByteArray(jobID),
                    false);

            // The job-uri is built from the formatted job id, the same id returned in job-id.
            rsp_impl.setAttributeValue((byte) 2,
                    "job-uri",
                    (byte) 69,
                    buildJobUriForId(jobID, printerUri),
                    false);

            // set the job state to completed
            rsp_impl.setAttributeValue((byte) 2,
                    "job-state",
                    (byte) 35,
                    PiiUtility.int2ByteArray(9),
                    false);

            rsp_impl.setAttributeValue((byte) 2,
                    "job-state-reasons",
                    (byte) 68,
                    "none",
                    false);

        } catch (Exception ex) {
            // close data stream in cases where an exception occurred while receiving data
            if (dataFileStream != null) {
                try {
                    dataFileStream.close();
                } catch (Throwable dfsEx) {
                    // ignore
                }
            }
            // delete the data file
            FileUtils.deleteFile(dataFile);
            dataFile = null;
            throw new PIIException(ex.getMessage());
        } finally {
            // close data file if open
            if (dataFileStream != null) {
                try {
                    dataFileStream.close();
                } catch (Throwable t) {
                    // ignore
                }
            }
            dataFileStream = null;
            System.gc();
        }

    }   // handleRequest

    /**
     * Writes the whole array to a new file. Returns false if the file already exists or the write
     * fails, and true only when the data was written.
     */
    private boolean writeFileIfAbsent(byte[] rawPrintData, File file) {
        OutputStream dataFileOutputStream = null;

        try {
            if (!file.exists()) {
                // create output stream to store the data into the temporary file on disk
                dataFileOutputStream = new BufferedOutputStream(new FileOutputStream(file), 32768);

                dataFileOutputStream.write(rawPrintData);
            } else {
                // new file already exists...
                return false;
            }

        } catch (Exception ex) {
            return false;
        } finally {
            if (dataFileOutputStream != null) {
                try {
                    dataFileOutputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return true;
    }

    /**
     * Retrieves the print job data from the ippRequest object and streams it to the
     * provided OutputStream object.  If the streaming setting is true, this method
     * will wait for all the data to arrive.
     *
     * @param os the output stream to write the data to; it is OK to pass null here.
     * @param rsp_impl the response whose status is set if the job is too large; may be null
     * @return false if the data could not be written or the job is too large; true otherwise.
     */
    private boolean streamJobData(OutputStream os, IPPTransport rsp_impl) {

        boolean m_ok = true;

        // use streams to fetch the job data
        if (streaming) {
            Logger.log(Level.FINER, "Fetching job data - streaming enabled.");

            long contentLength = 0;
            int total = 0;
            int timeout = 0;
            byte[] dataBuffer = new byte[32768];

            // As in handleRequest, 120 * 25 = 3000 empty reads with 25 ms sleeps, which is about
            // 75 seconds of idle time.
            int timeoutSeconds = 120;

            // adjust the content length by subtracting off the size of the IPP data portion, since getPrintData returns it to us now.
            try {
                contentLength = jobSize - transport.getIPPDataSize();
            } catch (Exception ippDataEx) {
                Logger.log(Level.FINER, ippDataEx.getMessage(), ippDataEx);
            }

            Logger.log(Level.FINER, "Content length adjusted to " + contentLength);

            int numBytes = 0;

            // get the data from the IPPRequest object

            try {
                boolean receivedEnough = false;
                while (!receivedEnough) {
                    numBytes = transport.getPrintData(dataBuffer);
                    if (numBytes == -1) {
                        Logger.log(Level.FINER, "ippRequest object reached end of stream.");
                        receivedEnough = true;
                    } else if (numBytes == 0) {
                        Logger.log(Level.FINER, "ippRequest object returned zero bytes.");

                        // timeout for waiting on data
                        ++timeout;
                        // Reaching the expected byte count also ends the wait, since the sender
                        // may not close the stream.
                        if (timeout > timeoutSeconds * 25 || (total >= contentLength && contentLength > 0)) {
                            receivedEnough = true;
                        } else {
                            try {
                                Thread.sleep(25);
                            } catch (InterruptedException intex) {
                                // ignore
                            }
                        }
                    } else {

                        timeout = 0;
                        total = total + numBytes;

                        // handle case where the job is too large
                        if ((total > maxJobSize) && (maxJobSize > 0)) {
                            Logger.log(Level.INFO, "Incoming job is larger (" + total + ") than max allowed size (" + maxJobSize + "); rejecting.");

                            try {
                                if (os != null) {
                                    os.close();
                                }
                            } catch (Exception ex) {
                                // ignore
                            }

                            if (rsp_impl != null)
                                rsp_impl.setStatus((short) 1032);   // request value too large
                            return false;
                        }

                        // The level check avoids building the log string for every buffer.
                        if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER))
                            Logger.log(Level.FINER, "committing " + numBytes + " bytes to print job; total: " + total + "  of: " + contentLength);
                        if (os != null) {
                            os.write(dataBuffer, 0, numBytes);
                        }
                        if (total >= contentLength && contentLength > 0)
                            receivedEnough = true;
                    }
                }
            }
            catch (IOException ex) {
                Logger.log(Level.FINER, ex.getMessage(), ex);
                m_ok = false;
            }

        } else {
            // stream job data from existing byte array in memory
            byte[] rawPrintData = transport.getPrintData();
            if (os != null) {
                try {
                    os.write(rawPrintData);
                } catch (IOException ex) {
                    m_ok = false;
                }
            }
        }

        return m_ok;

    }   // streamJobData

    /**
     * Returns true if the job carries a recognized PDE command.
     */
    private boolean hasPdeCommand(DocumentInfo info) {

        boolean result = false;

        if ((info != null) && (info.getExtension("pon-ext-pde-command") != null)) {
            // Both branches test the same nine commands and give the same result. The FINER branch
            // also logs each expected hash for every command except Reprint. When adding a
            // command, update both branches and runPdeCommand.
            Level logLevel = Level.FINER;
            if (AppEnvironment.getLogLevel().isAtLeast(logLevel)) {
                String releaseCommand = pdeCommandHash("PDE Command: Release", info);
                String deleteCommand = pdeCommandHash("PDE Command: Delete", info);
                String reloadCommand = pdeCommandHash("PDE Command: Reload", info);
                String reportCommand = pdeCommandHash("PDE Command: Report", info);
                String offCommand = pdeCommandHash("PDE Command: Logging OFF", info);
                String infoCommand = pdeCommandHash("PDE Command: Logging INFO", info);
                String fineCommand = pdeCommandHash("PDE Command: Logging FINE", info);
                String finerCommand = pdeCommandHash("PDE Command: Logging FINER", info);

                Logger.log(logLevel, "For job with ID: " + info.jobId + "; releaseCommand is: " + releaseCommand);
                Logger.log(logLevel, "For job with ID: " + info.jobId + "; deleteCommand is: " + deleteCommand);
                Logger.log(logLevel, "For job with ID: " + info.jobId + "; reloadCommand is: " + reloadCommand);
                Logger.log(logLevel, "For job with ID: " + info.jobId + "; reportCommand is: " + reportCommand);
                Logger.log(logLevel, "For job with ID: " + info.jobId + "; offLoggingCommand is: " + offCommand);
                Logger.log(logLevel, "For job with ID: " + info.jobId + "; infoLoggingCommand is: " + infoCommand);
                Logger.log(logLevel, "For job with ID: " + info.jobId + "; fineLoggingCommand is: " + fineCommand);
                Logger.log(logLevel, "For job with ID: " + info.jobId + "; finerLoggingCommand is: " + finerCommand);

                result = releaseCommand.equals(info.getExtension("pon-ext-pde-command"))
                        || matchesPdeCommand("PDE Command: Reprint", info)
                        || deleteCommand.equals(info.getExtension("pon-ext-pde-command"))
                        || reloadCommand.equals(info.getExtension("pon-ext-pde-command"))
                        || reportCommand.equals(info.getExtension("pon-ext-pde-command"))
                        || offCommand.equals(info.getExtension("pon-ext-pde-command"))
                        || infoCommand.equals(info.getExtension("pon-ext-pde-command"))
                        || fineCommand.equals(info.getExtension("pon-ext-pde-command"))
                        || finerCommand.equals(info.getExtension("pon-ext-pde-command"));
            } else
                result = matchesPdeCommand("PDE Command: Release", info)
                        || matchesPdeCommand("PDE Command: Reprint", info)
                        || matchesPdeCommand("PDE Command: Delete", info)
                        || matchesPdeCommand("PDE Command: Reload", info)
                        || matchesPdeCommand("PDE Command: Report", info)
                        || matchesPdeCommand("PDE Command: Logging OFF", info)
                        || matchesPdeCommand("PDE Command: Logging INFO", info)
                        || matchesPdeCommand("PDE Command: Logging FINE", info)
                        || matchesPdeCommand("PDE Command: Logging FINER", info);
        }

        return result;

    }   // hasPdeCommand

    /**
     * Returns true if the job's PDE command extension matches the hash of
     * <code><i>sollavik-number</i>: <i>command</i></code> for the job's destination.
     */
    private boolean matchesPdeCommand(String commandString, DocumentInfo info) {
        return pdeCommandHash(commandString, info).equals(info.getExtension("pon-ext-pde-command"));
    }

    /**
     * Returns the PDE hash associated with a specific command and job.
     *
     * @param command    the PDE command to generate a hash for
     * @param info the job info
     * @return the hash of the destination's printer number and the command
     */
    private String pdeCommandHash(String command, DocumentInfo info) {
        // The hash covers the destination's printer number and the command text, so a command only
        // matches on the destination it was built for. Example: number "1234" with "PDE Command:
        // Release" encodes the string "1234: PDE Command: Release".
        return AuthEncoder.encode(info.getDestination().sollavikNumber + ": " + command);
    }

    /**
     * Runs the PDE command if it is OK to do so.
     *
     * @param info the job info
     * @return true if a known command was processed, else false.
     */
    private boolean runPdeCommand(DocumentInfo info) {

        // The command check is repeated here, so calling this method with an ordinary job does
        // nothing and returns false.
        if (!(hasPdeCommand(info)))
            return false;

        if (matchesPdeCommand("PDE Command: Release", info)) {
            Logger.log(Level.CONFIG, "Processing 'Release' command.");
            releaseJob(info);
        } else if (matchesPdeCommand("PDE Command: Reprint", info)) {
            Logger.log(Level.CONFIG, "Processing 'Reprint' command.");
            reprintJobs(info);
        } else if (matchesPdeCommand("PDE Command: Delete", info)) {
            Logger.log(Level.CONFIG, "Processing 'Delete' command.");
            deleteJobs(info);
        } else if (matchesPdeCommand("PDE Command: Reload", info)) {

            // Neither branch reloads anything; only the log message differs.
            if (AppEnvironment.getInstance().isOffline()) {
                Logger.log(Level.CONFIG, "Processing 'Reload Configuration' command.");
            } else {
                Logger.log(Level.CONFIG, "Skipping 'Reload Configuration' command - does not apply to non-embedded version.");
            }

        } else if (matchesPdeCommand("PDE Command: Report", info)) {
            Logger.log(Level.CONFIG, "Processing 'Report' command.");
            // The report runs asynchronously, so this returns before the report is produced.
            ReportTask reportTask = new ReportTask(null);
            AsynchronousDispatcher.getInstance().submit(reportTask);
        } else if (matchesPdeCommand("PDE Command: Logging OFF", info)) {

            Logger.log(Level.CONFIG, "Processing 'Logging OFF' command.");

            try {
                // The new log level is written to the config store and flushed. Failures are
                // ignored, and the command still counts as processed.
                ConfigManager.getStore().setString(ConfigSettings.logLevel, "OFF");
                ConfigManager.getStore().flush();
            } catch (Throwable t) {
                // ignore
            }

        } else if (matchesPdeCommand("PDE Command: Logging INFO", info)) {

            Logger.log(Level.CONFIG, "Processing 'Logging INFO' command.");

            try {
                ConfigManager.getStore().setString(ConfigSettings.logLevel, "INFO");
                ConfigManager.getStore().flush();
            } catch (Throwable t) {
                // ignore
            }

        } else if (matchesPdeCommand("PDE Command: Logging FINE", info)) {

            Logger.log(Level.CONFIG, "Processing 'Logging FINE' command.");

            try {
                ConfigManager.getStore().setString(ConfigSettings.logLevel, "FINE");
                ConfigManager.getStore().flush();
            } catch (Throwable t) {
                // ignore
            }

        } else if (matchesPdeCommand("PDE Command: Logging FINER", info)) {

            Logger.log(Level.CONFIG, "Processing 'Logging FINER' command.");

            try {
                ConfigManager.getStore().setString(ConfigSettings.logLevel, "FINER");
                ConfigManager.getStore().flush();
            } catch (Throwable t) {
                // ignore
            }

        } else {
            Logger.log(Level.FINER, "Encountered unknown Command Job with ID: " + info.jobId + "; ignoring.");
            return false;
        }

        return true;

    }   // runPdeCommand

    /**
     * Starts a release task for the jobs matching the release code of a Command Job.
     *
     * @param info the job info
     */
    private void releaseJob(DocumentInfo info) {

        // The release runs on its own thread, using the command job's deliverToID as the release
        // code. This method returns before the release finishes.
        Thread jobRelease = new Thread(new ReleaseTask(this, info.deliverToID));
        jobRelease.start();
    }
    //--------------------------end releaseJob ------------------------------


    /**
     * Examines the jobs matching the release code of a Command Job for reprinting.
     *
     * @param info the job info
     */
    private void reprintJobs(DocumentInfo info) {

        Logger.log(Level.FINER, "Processing Reprint Command; searching for jobs with Release Code: " + info.deliverToID);

        // Get PJA records.
        List<DocumentInfo> filteredJobs = PJAFileWriterLocator.getPJAFileWriter().getJobs(
                new JobCodeQuery(info.deliverToID), true);

        Logger.log(Level.FINER, "Processing Reprint Command; found jobs matching specified Release Code, count: " + filteredJobs.size());

        for (DocumentInfo currentJob : filteredJobs) {

            Logger.log(Level.FINER, "Processing Reprint Command; examining job with ID: " + currentJob.jobId);

            // does the job meet the criteria for re-print?
            if (currentJob.isStatusD()) {
                Logger.log(Level.FINER, "Processing Reprint Command; found reprintable job with ID: " + currentJob.jobId);

                try {
                    Logger.log(Level.FINER, "Processing Reprint Command; issued release job request for job with ID: " + currentJob.jobId);
                } catch (Throwable t) {
                    Logger.log(Level.FINE, "While attempting to processReprintCommand for job with ID: " + currentJob.jobId + ", caught Throwable: " + t.getClass().getName() + ": " + t.getMessage());
                }
            }
        }

    }   // reprintJobs

    /**
     * Deletes a number of jobs based on a particular code value and deliver to
     * filter address for a Command Job.
     *
     * @param info the job info
     */
    private void deleteJobs(DocumentInfo info) {

        // if there is no code, we can't do anything, so get out
        if ((info.deliverToID == null) || (info.deliverToID.length() == 0)) {
            Logger.log(Level.FINE, "Received Delete Command but specified Release Code is null or zero length; skipping.");
            return;
        }

        Logger.log(Level.FINE, "Processing Delete Command; searching for jobs with Release Code: " + info.deliverToID);

        // Get PJA records.
        List<DocumentInfo> filteredJobs = PJAFileWriterLocator.getPJAFileWriter().getJobs(
                new JobCodeQuery(info.deliverToID), true);

        Logger.log(Level.FINE, "Processing Delete Command; found jobs matching specified Release Code, count: " + filteredJobs.size());

        for (DocumentInfo currentJob : filteredJobs) {

            Logger.log(Level.FINE, "Processing Delete Command; examining job with ID: " + currentJob.jobId);

            // does the job meet the criteria for deletion?
            if (currentJob.isStatusB()) {
                Logger.log(Level.FINE, "Processing Delete Command; found deleteable job with ID: " + currentJob.jobId);

                // prepare a deletion for this job
                try {
                    PJAFileWriterLocator.getPJAFileWriter().changeStatus(currentJob.jobId, DocumentInfo.STATUS_DELETE);
                    Logger.log(Level.FINE, "Processing Delete Command; issued delete job request for job with ID: " + currentJob.jobId);
                } catch (Throwable t) {
                    Logger.log(Level.FINE, "While attempting to processDeleteCommand for job with ID: " + currentJob.jobId + ", caught Throwable: " + t.getClass().getName() + ": " + t.getMessage());
                }
            }
        }

    }   // deleteJobs

}   // PrintJobOperation
