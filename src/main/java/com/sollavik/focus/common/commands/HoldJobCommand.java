package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PJAFileWriterLocator;

/**
 * Puts a job on hold. Both reply paths go through canChangeStatus, targetStatus, changeFailedKey
 * and replyName. An override of those four changes the required state, the new status, the failure
 * message and the reply element without touching the flow.
 */
public class HoldJobCommand extends JobCommand {

    /**
     * Default constructor.
     */
    public HoldJobCommand() {
        super();
    }

    /**
     * Constructor accepting jobURI.
     * 
     * @param jobURI
     *            The job URI
     */
    public HoldJobCommand(String jobURI) {
        super(jobURI);
    }

    /**
     * Constructor accepting printerURI and jobID.
     * 
     * @param printerURI
     *            The printer URI
     * @param jobID
     *            The job ID
     */
    public HoldJobCommand(String printerURI, Integer jobID) {
        super(printerURI, jobID);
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
    public HoldJobCommand(String ptid, Credentials credentials) {
        super(ptid, credentials);
    }

    /**
     * Whether the job's status allows this command's change; a held job must be queued.
     */
    protected boolean canChangeStatus() {
        return documentInfo.isStatusC();
    }

    /**
     * The status this command gives the job.
     */
    protected Short targetStatus() {
        return DocumentInfo.STATUS_HELD;
    }

    /**
     * The message key replied when the store does not change the job's status.
     */
    protected String changeFailedKey() {
        return "FAPIJobCannotBeHeld";
    }

    /**
     * The element name of an XML reply, given the name this command replies with.
     */
    protected String replyName(String name) {
        // Here the element name is used unchanged.
        return name;
    }

    /*
     * Processes this command by sending a plain text response to the user.
     */
    @Override
    protected void processPlain() {
        responseString = "";
        // validate credentials
        String errorCode = this.checkCredentials();
        // checkCredentials returns the config key of the failure, or null when it passes. After
        // this, a non-IPP command must also hold valid credentials before the job is looked up.
        if (errorCode != null) {
            responseString = AppEnvironment.getConfigObject(errorCode).toPlainResponse();
            return;
        }

        // check if user has permission to issue this command
        if (!getIsIPPCommand() && !this.validateCredentials()) {
            responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").toPlainResponse();
            return;
        }

        // try to find job
        if (this.getDocumentInfo() == null) {
            // getDocumentInfo() queries the store again. The job is looked up by PTID if one is
            // set, otherwise by a job ID above zero; with neither it is reported as not found.
            responseString = AppEnvironment.getConfigObject("FAPIJobNotFound").toPlainResponse();
            return;
        }

        // The printer password is trimmed. It counts below only when non-empty.
        String expectedPrinterPassword = new String(documentInfo.getDeliverToPassword()).trim();

        // check releaseCode if one was provided
        if (AppEnvironment.isDirectorCore()) {
            // Director only, in three cases. Without a release code, valid credentials are
            // required. With a release code and a full credential pair, both must pass. With a
            // release code alone, it must match the job's recipient. Other cores go straight to
            // the combined test below.
            if ((this.releaseCode == null) || (this.releaseCode.length() == 0)) {
                // release code not supplied
                if (!this.validateCredentials()) {
                    responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").toPlainResponse();
                    return;
                }
            } else {
                // release code supplied

                // with credentials, both the credentials and the release code
                // must be valid
                if (credentials != null && credentials.hasBothFields()) {
                    if (!this.validateCredentials() || !this.documentInfo.matchesRecipient(this.releaseCode)) {
                        responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").toPlainResponse();
                        return;
                    }
                } else {
                    // no credentials: release code must match the job's recipient
                    if (!this.documentInfo.matchesRecipient(releaseCode)) {
                        responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").toPlainResponse();
                        return;
                    }
                }
            }
        }

        // success if credentials are valid, the release code matches the
        // recipient, or it matches the printer password
        if (this.validateCredentials() || documentInfo.matchesRecipient(releaseCode)
                || (expectedPrinterPassword.length() > 0 && expectedPrinterPassword.equals(releaseCode))) {
            // The job's state is checked only after authorization has passed.
            if (canChangeStatus()) {
                // false from changeStatus is reported with changeFailedKey, kept apart from the
                // state-based refusal below.
                if (PJAFileWriterLocator.getPJAFileWriter().changeStatus(documentInfo.jobId, targetStatus())) {
                    responseString = "return_code=0";
                } else {
                    responseString = AppEnvironment.getConfigObject(changeFailedKey()).toPlainResponse();
                }
            } else {
                responseString = AppEnvironment.getConfigObject("FAPIJobStatePreventsAction").toPlainResponse();
            }

        }
    }

    /*
     * Processes this command by sending an XML response to the user.
     */
    @Override
    protected void processXML() {
        // No IPP permission step runs here; authorization rests on the director checks and the
        // combined test further down.
        StringBuilder response = new StringBuilder(256);
        response.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");

        // validate credentials
        String errorCode = this.checkCredentials();
        if (errorCode != null) {
            // The error element goes through replyName, so an override of it renames error replies
            // too.
            this.addErrorResponseXML(replyName("HoldJob"), errorCode, response);

            responseString = response.toString();
            return;
        }

        // try to find job
        if (this.getDocumentInfo() == null) {
            this.addErrorResponseXML(replyName("HoldJob"), "FAPIJobNotFound", response);

            responseString = response.toString();
            return;
        }

        // Trimmed the same way as in processPlain; only a non-empty value can match the release
        // code.
        String expectedPrinterPassword = new String(documentInfo.getDeliverToPassword()).trim();

        if (AppEnvironment.isDirectorCore()) {
            // if Director check releaseCode if one was provided
            if ((this.releaseCode == null) || (this.releaseCode.length() == 0)) {
                // release code not supplied
                if (!this.validateCredentials()) {
                    this.addErrorResponseXML(replyName("ReleaseJob"), "FAPIPermissionDenied", response);

                    responseString = response.toString();
                    return;
                }
            } else {
                // release code supplied

                // with credentials, both the credentials and the release code
                // must be valid
                if (credentials != null && credentials.hasBothFields()) {
                    if (!this.validateCredentials() || !this.documentInfo.matchesRecipient(this.releaseCode)) {
                        this.addErrorResponseXML(replyName("ReleaseJob"), "FAPIPermissionDenied", response);

                        responseString = response.toString();
                        return;
                    }
                } else {
                    // no credentials: release code must match the job's recipient
                    if (!this.documentInfo.matchesRecipient(releaseCode)) {
                        this.addErrorResponseXML(replyName("ReleaseJob"), "FAPIPermissionDenied", response);

                        responseString = response.toString();
                        return;
                    }
                }
            }
        }

        // check if user has permission to issue this command
        if (!(this.validateCredentials() || documentInfo.matchesRecipient(releaseCode)
                || (expectedPrinterPassword.length() > 0 && expectedPrinterPassword.equals(releaseCode)))) {
            this.addErrorResponseXML(replyName("HoldJob"), "FAPIPermissionDenied", response);
        } else {
            // success!
            if (canChangeStatus()) {
                if (PJAFileWriterLocator.getPJAFileWriter().changeStatus(documentInfo.jobId, targetStatus())) {
                    // Success is a self-closing element carrying the server version and
                    // returnCode="0".
                    response.append("<" + replyName("HoldJob") + " ");
                    response.append(getServerVersionAttribute());
                    response.append(" returnCode=\"0\" />");
                } else {
                    this.addErrorResponseXML(replyName("HoldJob"), changeFailedKey(), response);
                }
            } else {
                this.addErrorResponseXML(replyName("HoldJob"), "FAPIJobStatePreventsAction", response);
            }
        }

        responseString = response.toString();
    }

    /**
     * Gets the request string for the holdJob command.
     */
    @Override
    public String getRequestString() {
        // Each identifier is sent only when it is set. Credentials and end-user credentials are
        // URL-encoded, and ippCommand is always sent as true or false.
        this.setCommandID();

        StringBuilder uri = new StringBuilder(1024);
        uri.append("fcsAPIfunc=" + commandName);
        uri.append(appendParameter("clientSWVer", serverVersion));
        uri.append(appendParameter("commandID", getCommandID().toString()));

        if (getPrinterURI() != null && getPrinterURI().length() > 0) {
            uri.append("&printerURI=").append(getPrinterURI());
        }

        // INVALID_JOB_ID (-1) marks no job ID and is not sent.
        if (getJobID() != null && !getJobID().equals(JobCommand.INVALID_JOB_ID)) {
            uri.append("&jobID=").append(getJobID());
        }

        if (getPTID() != null && getPTID().length() > 0) {
            uri.append("&PTID=").append(getPTID());
        }

        if (getCredentials() != null) {
            if (getCredentials().username != null && getCredentials().username.length() > 0) {
                uri.append("&userName=").append(safeURLEncoder(this.getCredentials().username));
            }
            if (getCredentials().password != null && getCredentials().password.length() > 0) {
                uri.append("&password=").append(safeURLEncoder(this.getCredentials().password));
            }
        }

        if (getEndUserCredentials() != null) {
            if (getEndUserCredentials().username != null && !getEndUserCredentials().username.equals("")) {
                uri.append("&endUserName=").append(safeURLEncoder(this.getEndUserCredentials().username));
            }
            if (getEndUserCredentials().password != null && !getEndUserCredentials().password.equals("")) {
                uri.append("&endUserPassword=").append(safeURLEncoder(this.getEndUserCredentials().password));
            }
        }

        uri.append(appendParameter("ippCommand", this.getIsIPPCommand() ? "true" : "false"));

        return uri.toString();
    }
}
