package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.CredentialValidationCache;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.destination.Destination.PRIVACY_LEVEL;
import com.sollavik.focus.common.jobs.JobIdQuery;
import com.sollavik.focus.common.jobs.PtidFilter;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.user.UserList;

/**
 * A job is named by a PTID, by a printer URI plus job ID, or by a job URI that is split into those
 * two. Job lookup prefers the PTID.
 */
public abstract class JobCommand extends FocusCommand {
    /**
     * Marks "no job ID". Lookup only uses IDs above zero, so zero and other negatives also find
     * nothing.
     */
    public static final Integer INVALID_JOB_ID = new Integer(-1);
    /**
     * Returned by parsePrinterURI when the job URI has no "/job-" segment.
     */
    public static final String INVALID_PRINTER_URI = "<invalid printer uri>";
    protected String jobURI;
    protected String printerURI;
    protected Integer jobID;
    protected String PTID;

    // used to cache the documentInfo, which we use in nearly every command
    protected DocumentInfo documentInfo = null;

    /**
     * Default constructor.
     */
    public JobCommand() {
        // With empty identifiers the job lookup returns null until one is set.
        super();
        jobURI = "";
        printerURI = "";
        jobID = INVALID_JOB_ID;
        PTID = "";
    }

    /**
     * Constructor accepting jobURI.
     * 
     * @param jobURI
     *            The job URI
     */
    public JobCommand(String jobURI) {
        super();
        this.jobURI = jobURI;
        PTID = "";
        printerURI = parsePrinterURI(jobURI);
        jobID = parseJobID(jobURI);
    }

    /**
     * Constructor accepting printerURI and jobID.
     * 
     * @param printerURI
     *            The printer URI
     * @param jobID
     *            The job ID
     */
    public JobCommand(String printerURI, Integer jobID) {
        super();
        this.printerURI = printerURI;
        this.jobID = jobID;
        PTID = "";
        jobURI = formatJobURI(printerURI, jobID);
    }

    /**
     * Constructor accepting ptid and credentials.
     * 
     * @param ptid
     *            The PTID of the job
     * @param credentials
     *            The user name and password for the administrator issuing this
     *            command
     */
    public JobCommand(String ptid, Credentials credentials) {
        super(credentials);
        printerURI = "";
        jobID = INVALID_JOB_ID;
        PTID = ptid;
    }

    /**
     * Gets the job URI of this command.
     * 
     * @return The job URI
     */
    public String getJobURI() {
        return jobURI;
    }

    /**
     * Gets the printer URI associated with the job of this command.
     * 
     * @return The printer URI
     */
    public String getPrinterURI() {
        return printerURI;
    }

    /**
     * Sets the printer URI for the job of this command.
     * 
     * @param url
     *            The printer URI
     */
    public void setPrinterURI(String url) {
        printerURI = url;
    }

    /**
     * Gets the job ID of this command.
     * 
     * @return The job ID
     */
    public Integer getJobID() {
        return jobID;
    }

    /**
     * Gets the PTID associated with the job of this command, if any.
     * 
     * @return The PTID
     */
    public String getPTID() {
        return PTID;
    }

    /**
     * Returns everything before the last "/job-".
     */
    protected String parsePrinterURI(String jobURI) {
        if (jobURI.length() > 0) {
            int jobPropId = jobURI.lastIndexOf("/job-");
            if (jobPropId >= 0) {
                int jobRefId = jobURI.lastIndexOf("/job-");
                if (jobRefId >= 0) {
                    return jobURI.substring(0, jobURI.lastIndexOf("/job-"));
                }
            }
        }

        return INVALID_PRINTER_URI;
    }

    /**
     * Parses the text after the last "/job-" (five characters). "…/job-007" gives 7, while
     * "…/job-" or "…/job-7a" gives INVALID_JOB_ID.
     */
    protected Integer parseJobID(String jobURI) {
        if (jobURI.length() > 0) {
            int jobFlag = jobURI.lastIndexOf("/job-");
            if (jobFlag >= 0) {
                // string format: <printer uri>/job-<jobid>
                try {
                    return new Integer(jobURI.substring(jobURI.lastIndexOf("/job-") + 5));
                } catch (Exception e) {
                    return INVALID_JOB_ID;
                }
            }
        }

        return INVALID_JOB_ID;
    }

    protected String formatJobURI(String printerURI, Integer jobID) {
        return printerURI + jobID.toString().trim();
    }

    /**
     * Always refreshes. Every call queries the store again and replaces the cache; only
     * getDocumentInfo(false) reuses it.
     */
    protected DocumentInfo getDocumentInfo() {
        return this.getDocumentInfo(true);
    }

    // Returns the cached document info, looking the job up again if none is
    // cached or a refresh is requested
    protected synchronized DocumentInfo getDocumentInfo(boolean refresh) {
        // Lookup and cache assignment run under the instance lock.
        if (documentInfo == null || refresh) {
            // A non-empty PTID wins over the job ID.
            if (PTID != null && PTID.length() > 0) {
                // The level is checked first so the message string is built only when it would be
                // logged.
                if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
                    Logger.log(Level.FINER, "looking for job for PTID: " + PTID);
                }

                documentInfo = PJAFileWriterLocator.getPJAFileWriter().getJob(new PtidFilter(PTID));
            } else if (jobID != null && jobID.intValue() > 0) {
                if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
                    Logger.log(Level.FINER, "looking for job for jobID: " + jobID);
                }

                documentInfo = PJAFileWriterLocator.getPJAFileWriter().getJob(new JobIdQuery(jobID));
            } else {
                // Neither identifier is usable, so any earlier cached job is dropped.
                documentInfo = null;
            }
        }

        return documentInfo;
    }

    /**
     * True only for a job in status A or D whose data file exists. An exception from hasDataFile
     * counts as no file. The job must exist: a null lookup throws before the try is reached.
     */
    protected boolean checkDataFile() {
        // first make sure job is in proper state
        if (this.getDocumentInfo().isStatusA() || this.getDocumentInfo().isStatusD()) {
            // then check and see if the data file exists
            try {
                if (!this.getDocumentInfo().hasDataFile()) {
                    return false;
                } else {
                    return true;
                }
            } catch (Throwable ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same test on a job already looked up, with no store access.
     */
    protected static boolean checkDataFile(DocumentInfo docInfo) {
        // first make sure job is in proper state
        if (docInfo.isStatusA() || docInfo.isStatusD()) {
            // then check and see if the data file exists
            try {
                if (!docInfo.hasDataFile()) {
                    return false;
                } else {
                    return true;
                }
            } catch (Throwable ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * False when the job cannot be found.
     */
    protected boolean releaseCodeOK(String code) {
        if (this.getDocumentInfo() == null) {
            return false;
        }

        // An exact match against the untrimmed printer password. A null code never matches.
        return new String(documentInfo.getDeliverToPassword()).equals(code);
    }

    /**
     * Role accounts (Operator, Administrator, API Integration) are accepted before any job is
     * looked up. Job-specific rules follow.
     */
    @Override
    public boolean validateEndUserCredentials(Credentials credentials) {
        if (endUserCredentials == null) {
            // no end user credentials were provided
            return false;
        }

        // first, see if username and password are for operator, admin or API
        // integration
        UserList theUserList = new UserList();

        // Each role is checked with the end-user name and password held by this command.
        if (theUserList.checkCredentials(endUserCredentials.username, endUserCredentials.password, "Operator")) {
            // user is operator
            return true;
        }

        if (theUserList.checkCredentials(endUserCredentials.username, endUserCredentials.password, "Administrator")) {
            // user is administrator
            return true;
        }

        if (theUserList.checkCredentials(endUserCredentials.username, endUserCredentials.password, "API Integration")) {
            // user is API integration
            return true;
        }

        // next, check ptid or username, password and release code against
        // document info

        // check against doc
        if (this.getDocumentInfo() == null) {
            // Without the job none of the job-specific rules can be evaluated.
            Logger.log(Level.FINER, "Could not locate the job?!");
            // we have no way to match this up
            return false;
        } else {
            // Three job routes follow. First, the recipient and password must both be non-empty
            // and equal to the end user's, and the release code must equal the same printer
            // password. Second, under GENERAL_DELIVERY, see below. Third, under MEMBER, the user
            // name must match the job's email or recipient, the credentials must pass the
            // validation cache, and the release code must match.
            String printerPassword = new String(documentInfo.getDeliverToPassword());

            // if authentication details match the job's recipient and the
            // release code matches
            if (documentInfo.deliverToID.length() > 0 && printerPassword.length() > 0
                    && documentInfo.deliverToID.equals(endUserCredentials.username) && printerPassword.equals(endUserCredentials.password) && this.releaseCodeOK(releaseCode)) {
                // success!
                return true;
            } else {
                // if GDP is in use
                if (documentInfo.privacyPrintingMode == PRIVACY_LEVEL.GENERAL_DELIVERY) {
                    // With a printer password set, the release code alone decides, and the result
                    // is returned either way. Without one, a matching email or recipient, or a
                    // matching PTID, is accepted; otherwise the MEMBER test cannot match this mode
                    // and the result is false.
                    if (printerPassword.length() > 0) {
                        // then all we need to check is the release code
                        if (this.releaseCodeOK(releaseCode)) {
                            return true;
                        } else {
                            return false;
                        }
                    } else if (endUserCredentials.username.equals(documentInfo.userEmail) || endUserCredentials.username.equals(documentInfo.deliverToID)) {
                        // also acceptable
                        return true;
                    } else if (PTID.equals(documentInfo.PTID)) {
                        // also acceptable
                        return true;
                    }
                }

                // if MP is in use and authentication details match those of the
                // Director user and releaseCode matches
                if (documentInfo.privacyPrintingMode == PRIVACY_LEVEL.MEMBER
                        && (documentInfo.userEmail.equals(endUserCredentials.username) || documentInfo.deliverToID.equals(endUserCredentials.username))
                        && CredentialValidationCache.getInstance().validate(endUserCredentials) && this.releaseCodeOK(releaseCode)) {
                    // success!
                    return true;

                }
            }
        }

        // default to failure
        return false;
    }

    /**
     * Plain replies use toParamString, XML uses toDisplayString, and encrypted XML uses
     * toNamedString. The instance forms look the job up again on each call (twice when FINER
     * logging is on) and throw if it is not found.
     */
    protected void formatJobAttributes(StringBuilder response) {
        if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
            this.getDocumentInfo().logAllFields(Level.FINER);
        }

        response.append(this.getDocumentInfo().toParamString());
    }

    /**
     * Works on a job already looked up, with no store access.
     */
    protected static void formatJobAttributes(StringBuilder response, DocumentInfo docInfo) {
        if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
            docInfo.logAllFields(Level.FINER);
        }

        response.append(docInfo.toParamString());
    }

    protected void formatJobAttributesXML(StringBuilder response) {
        if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
            this.getDocumentInfo().logAllFields(Level.FINER);
        }

        response.append(this.getDocumentInfo().toDisplayString());
    }

    protected static void formatJobAttributesXML(StringBuilder response, DocumentInfo docInfo) {
        if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
            docInfo.logAllFields(Level.FINER);
        }

        response.append(docInfo.toDisplayString());
    }

    protected void formatEncryptedJobAttributesXML(StringBuilder response) {
        if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
            this.getDocumentInfo().logAllFields(Level.FINER);
        }

        response.append(this.getDocumentInfo().toNamedString());
    }

    protected static void formatEncryptedJobAttributesXML(StringBuilder response, DocumentInfo docInfo) {
        if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
            docInfo.logAllFields(Level.FINER);
        }

        response.append(docInfo.toNamedString());
    }
}
