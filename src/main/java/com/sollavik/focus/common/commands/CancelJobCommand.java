package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;

/**
 * The cancelJob FAPI command: moves a job that may still be cancelled to the cancelled status.
 * It checks and replies as HoldJobCommand does, under its own name.
 */
public class CancelJobCommand extends HoldJobCommand {

    /**
     * Default constructor.
     */
    public CancelJobCommand() {
        super();
    }

    /**
     * Constructor accepting printerURI and jobID.
     * 
     * @param printerURI
     *            The printer URI
     * @param jobID
     *            The job ID
     */
    public CancelJobCommand(String printerURI, Integer jobID) {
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
    public CancelJobCommand(String ptid, Credentials credentials) {
        super(ptid, credentials);
    }

    @Override
    protected boolean canChangeStatus() {
        // Whether the job may be cancelled is decided by documentInfo alone.
        return documentInfo.isCancellable();
    }

    @Override
    protected Short targetStatus() {
        return DocumentInfo.STATUS_CANCELLED;
    }

    @Override
    protected String changeFailedKey() {
        // The key reported when the job cannot be moved to the cancelled status.
        return "FAPIProcessingError";
    }

    @Override
    protected String replyName(String name) {
        // The reply is named CancelJob whatever name is passed in.
        return "CancelJob";
    }
}
