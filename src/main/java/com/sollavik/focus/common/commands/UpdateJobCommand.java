/*
 * Handles an update-job request that raises a stored job's print count or sets its integrator
 * data, after authorizing the caller by credentials, release code or document password. On a
 * director core it writes the changed job and, unless the job is now marked printed, submits an
 * asynchronous JobUpdateTask. processPlain and processXML apply the same checks and differ mainly
 * in response format; toString and getRequestString serialize the command outward. setQueryKeys
 * must supply the parameter map before either process method runs, because both read it without a
 * null check.
 */
package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.jobs.JobUpdateTask;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousDispatcher;

import java.util.Map;

public class UpdateJobCommand extends JobCommand {
	/**
	 * Request parameters by name; only printCount and integratorData are read. Stays null until
	 * setQueryKeys is called.
	 */
	Map<String, String>	queryKeys	= null;

	public UpdateJobCommand() {
		super();
	}

	public UpdateJobCommand(String jobID) {
		super(jobID);
	}

	public UpdateJobCommand(String printerURI, Integer jobID) {
		super(printerURI, jobID);
	}

	public UpdateJobCommand(String ptid, Credentials credentials) {
		super(ptid, credentials);
	}

	/**
	 * Keeps the caller's map reference, so later changes the caller makes to it are seen at
	 * processing time.
	 */
	public void setQueryKeys(Map<String, String> qKeys) {
		this.queryKeys = qKeys;
	}

	@Override
	protected void processPlain() {
		this.responseString = ""; // clear the response string

		// checkCredentials returns the name of an error configuration object, or null when
		// credentials are acceptable; that name is rendered directly as the response.
		String strMessageName = checkCredentials();
		if (strMessageName != null) {
			// credentials are required but missing or wrong
			this.responseString = AppEnvironment.getConfigObject(strMessageName).toPlainResponse();
			return;
		}

		// valid credentials or a release code are needed, and the document must exist
		if (validateCredentials() || (this.releaseCode != null && this.releaseCode.length() > 0)) {
			// Reaching here needs valid credentials or a non-empty release code; the document
			// lookup happens only after that gate.
			if (this.getDocumentInfo() == null) {
				// the error is JOB_NOT_FOUND
				this.responseString = AppEnvironment.getConfigObject("FAPIJobNotFound").toPlainResponse();
				return;
			}

			// The deliver-to password is trimmed for comparison with the release code; an
			// all-blank password becomes empty and then never matches.
			String strPassword = new String(this.documentInfo.getDeliverToPassword()).trim();
			// On a director core there are three cases: no release code requires valid
			// credentials; a release code with supplied credentials needs both valid credentials
			// and a recipient match; a release code alone must match the recipient. Elsewhere only
			// the general test below decides.
			if (AppEnvironment.isDirectorCore()) {
				if (this.releaseCode == null || this.releaseCode.length() == 0) {
					if (!validateCredentials()) {
						// permission denied
						this.responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").toPlainResponse();
						return;
					}
				} else if (this.credentials != null && this.credentials.isSupplied()) {
					// check for the presence of good credentials first, and the
					// validity of releaseCode second
					if (!validateCredentials() || !(this.documentInfo.matchesRecipient(this.releaseCode))) {
						// permission denied
						this.responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").toPlainResponse();
						return;
					}
				} else if (!this.documentInfo.matchesRecipient(this.releaseCode)) {
					// permission denied
					this.responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").toPlainResponse();
					return;
				}
			}
			// Passes on any one of valid credentials, a release code matching the recipient, or a
			// release code equal to the non-empty document password; a stored password " 1234 "
			// trims to 1234, so release code 1234 passes.
			if (validateCredentials() || this.documentInfo.matchesRecipient(this.releaseCode) || (strPassword.length() > 0 && strPassword.equals(this.releaseCode))) {

				// Counts recognized attributes applied; zero means the request changed nothing and
				// is rejected.
				int countOfValidAttributes = 0;

				// check for printCount
				String printCount = this.queryKeys.get("printCount");
				// printCount may only rise: with a stored count of 2, a sent 1 or 2 is rejected
				// and 3 accepted. A value that does not parse as a short, such as 40000 or abc,
				// throws NumberFormatException and gives the same error.
				if (printCount != null) {
					try {
						short oldPrintCount = this.documentInfo.printCount;
						short printCountSent = Short.parseShort(printCount);
						if (printCountSent <= this.documentInfo.printCount) {
							this.responseString = AppEnvironment.getConfigObject("FAPIInvalidAttributeValueFound").toPlainResponse();
							return;
						}
						Logger.log(Level.FINE, "Updating jobID: " + this.documentInfo.jobId + "; printCount: " + printCount);

						this.documentInfo.printCount = printCountSent;

						// The first print time is stamped only on the move from zero to at least
						// one print, so later increases keep the original time.
						if (oldPrintCount == 0 && this.documentInfo.printCount >= 1) {
							this.documentInfo.firstPrintTime = System.currentTimeMillis();
						}
						// With no reprints left the job is marked printed, which also stops the
						// asynchronous update submitted further down.
						if (this.documentInfo.getRemainingReprints() <= 0) {
							this.documentInfo.status = DocumentInfo.d_FOCUS_PRINTED;
						}
						countOfValidAttributes++;
					} catch (NumberFormatException ex) {
						this.responseString = AppEnvironment.getConfigObject("FAPIInvalidAttributeValueFound").toPlainResponse();
						return;
					}
				}

				// check for integratorData
				String strIntegratorData = this.queryKeys.get("integratorData");
				// integratorData arrives URL-encoded and is decoded before storing; a decoded
				// value longer than 1024 characters is cut to its first 1023.
				if (strIntegratorData != null) {
					strIntegratorData = this.safeURLDecoder(strIntegratorData);
					if (strIntegratorData.length() > 1024)
						strIntegratorData = strIntegratorData.substring(0, 1023);
					Logger.log(Level.FINE, "Updating jobID: " + this.documentInfo.jobId + "; integratorData: " + strIntegratorData);
					this.documentInfo.setExtension("pon-ext-integratorData", strIntegratorData);
					countOfValidAttributes++;
				}
				if (countOfValidAttributes == 0) {
					// no attributes found so error!!!
					this.responseString = AppEnvironment.getConfigObject("FAPINoValidAttributesFound").toPlainResponse();
					return;
				}
				// Only a director core persists the change; elsewhere the in-memory edits above
				// stay made but the answer is FAPICommandNotSupported.
				if (AppEnvironment.isDirectorCore()) {
					// document info was found, so modify it now
					boolean bDocumentInfoModified = PJAFileWriterLocator.getPJAFileWriter().updateJob(this.documentInfo, true, true, true);
					if (bDocumentInfoModified) {
						// The follow-up task is submitted only for jobs not marked printed.
						if (this.documentInfo.status != DocumentInfo.d_FOCUS_PRINTED.shortValue()) {
							JobUpdateTask asyncJob = new JobUpdateTask(this.documentInfo, null);
							AsynchronousDispatcher.getInstance().submit(asyncJob);
						}
						// create response document
						this.responseString = "return_code=0";
					} else {
						// an error occurred. We couldn't update the job
						this.responseString = AppEnvironment.getConfigObject("FAPIProcessingError").toString();
					}
				} else {
					// command not supported
					this.responseString = AppEnvironment.getConfigObject("FAPICommandNotSupported").toPlainResponse();
				}
			} else {
				// permission denied
				this.responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").toPlainResponse();
			}
		} else {
			// permission denied
			this.responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").toPlainResponse();
		}
	}

	/**
	 * Follows processPlain's decisions but appends each outcome as one XML element after the
	 * declaration. The document lookup here is not gated on credentials or a release code, so a
	 * missing job reports FAPIJobNotFound even for a caller with neither.
	 */
	@Override
	protected void processXML() {
		StringBuilder sXML = new StringBuilder(256);

		sXML.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");

		// check for credentials and their validity
		String strMessageName = checkCredentials();
		if (strMessageName != null) {
			// credentials are required, but missing or wrong
			addErrorResponseXML(this.commandName, strMessageName, sXML);
		} else if (this.getDocumentInfo() == null) {
			addErrorResponseXML(this.commandName, "FAPIJobNotFound", sXML);
		} else {
			String strDocumentPassword = new String(this.documentInfo.getDeliverToPassword()).trim();
			if (AppEnvironment.isDirectorCore()) {
				// check for credentials and their validity
				if (this.releaseCode == null || this.releaseCode.length() == 0) {
					if (!validateCredentials()) {
						// global credentials are required, but missing or wrong
						addErrorResponseXML(this.commandName, "FAPIPermissionDenied", sXML);
						// Each early return copies the builder into responseString itself, since
						// the assignment at the end is skipped.
						this.responseString = sXML.toString();
						return;
					}
				} else if (this.credentials != null && this.credentials.isSupplied()) {
					// check for the presence of good credentials first, and the
					// validity of releaseCode second
					if (!validateCredentials() || !(this.documentInfo.matchesRecipient(this.releaseCode))) {
						// permission denied
						addErrorResponseXML(this.commandName, "FAPIPermissionDenied", sXML);
						this.responseString = sXML.toString();
						return;
					}
				} else if (!this.documentInfo.matchesRecipient(this.releaseCode)) {
					// permission denied
					addErrorResponseXML(this.commandName, "FAPIPermissionDenied", sXML);
					this.responseString = sXML.toString();
					return;
				}
			}

			if (validateCredentials() || this.documentInfo.matchesRecipient(this.releaseCode) || (strDocumentPassword.length() > 0 && strDocumentPassword.equals(this.releaseCode))) {
				int countOfValidAttributes = 0;

				// check for printCount
				String printCount = this.queryKeys.get("printCount");
				if (printCount != null) {
					try {
						short oldPrintCount = this.documentInfo.printCount;
						short printCountSent = Short.parseShort(printCount);
						// Same rule as the plain path: the sent count must exceed the stored one
						// and fit in a short.
						if (printCountSent <= this.documentInfo.printCount) {
							addErrorResponseXML(this.commandName, "FAPIInvalidAttributeValueFound", sXML);
							this.responseString = sXML.toString();
							return;
						}
						Logger.log(Level.FINE, "Updating jobID: " + this.documentInfo.jobId + "; printCount: " + printCount);

						this.documentInfo.printCount = printCountSent;

						// Stamps the first print time only when leaving a count of zero.
						if (oldPrintCount == 0 && this.documentInfo.printCount >= 1) {
							this.documentInfo.firstPrintTime = System.currentTimeMillis();
						}
						if (this.documentInfo.getRemainingReprints() <= 0) {
							this.documentInfo.status = DocumentInfo.d_FOCUS_PRINTED;
						}
						countOfValidAttributes++;
					} catch (NumberFormatException ex) {
						addErrorResponseXML(this.commandName, "FAPIInvalidAttributeValueFound", sXML);
						this.responseString = sXML.toString();
						return;
					}
				}

				// check for integratorData
				String strIntegratorData = this.queryKeys.get("integratorData");
				if (strIntegratorData != null) {
					// Decoded, then cut to 1023 characters when longer than 1024, as in the plain
					// path.
					strIntegratorData = this.safeURLDecoder(strIntegratorData);
					if (strIntegratorData.length() > 1024)
						strIntegratorData = strIntegratorData.substring(0, 1023);
					Logger.log(Level.FINE, "Updating jobID: " + this.documentInfo.jobId + "; integratorData: " + strIntegratorData);
					this.documentInfo.setExtension("pon-ext-integratorData", strIntegratorData);
					countOfValidAttributes++;
				}

				// From here errors are appended and fall through to the single assignment at the
				// end.
				if (countOfValidAttributes == 0) {
					// no attributes found so error!!!
					addErrorResponseXML(this.commandName, "FAPINoValidAttributesFound", sXML);
				} else if (AppEnvironment.isDirectorCore()) {
					// document info was found, so modify it now
					boolean bDocumentInfoModified = PJAFileWriterLocator.getPJAFileWriter().updateJob(this.documentInfo, true, true, true);
					if (bDocumentInfoModified) {
						if (this.documentInfo.status != DocumentInfo.d_FOCUS_PRINTED.shortValue()) {
							JobUpdateTask asyncJob = new JobUpdateTask(this.documentInfo, null);
							AsynchronousDispatcher.getInstance().submit(asyncJob);
						}
						// create response document
						sXML.append("<");
						sXML.append(this.commandName);
						sXML.append(" ");
						sXML.append(getServerVersionAttribute());
						// The success element carries a returnCode attribute of 0 next to the
						// server version.
						sXML.append(" returnCode=\"0\" />");
					} else {
						// an error occurred. We couldn't update the job
						addErrorResponseXML(this.commandName, "FAPIProcessingError", sXML);
					}
				} else {
					// command not supported
					addErrorResponseXML(this.commandName, "FAPICommandNotSupported", sXML);
				}
			} else
				addErrorResponseXML(this.commandName, "FAPIPermissionDenied", sXML);
		}
		this.responseString = sXML.toString();
	}

	/**
	 * Renders the command as an ampersand-joined key=value string with underscore-style keys.
	 * Optional parts appear only when present: printer URI if non-empty, job ID unless it equals
	 * INVALID_JOB_ID, PTID if non-empty, each credential pair if complete, and print count when
	 * document info is loaded. Values are appended as they are, without encoding.
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(128);

		result.append("fcsAPIfunc").append("=").append("Update-Job");

		result.append("&client_sw_ver");
		result.append("=").append(this.serverVersion);

		result.append("&command_id");
		result.append("=").append(getCommandID());

		if (getPrinterURI() != null && getPrinterURI().length() > 0) {
			result.append("&printer_uri");
			result.append("=").append(getPrinterURI());
		}

		if (getJobID() != null && !getJobID().equals(INVALID_JOB_ID)) {
			result.append("&job_id");
			result.append("=").append(getJobID());
		}

		if (getPTID() != null && getPTID().length() > 0) {
			result.append("&ptid");
			result.append("=").append(getPTID());
		}

		if (getCredentials() != null && getCredentials().isComplete()) {
			result.append("&user_name");
			result.append("=").append(getCredentials().username);
			result.append("&password");
			result.append("=").append(getCredentials().password);
		}

		if (getEndUserCredentials() != null && getEndUserCredentials().isComplete()) {
			result.append("&end_user_name");
			result.append("=").append(getEndUserCredentials().username);
			result.append("&end_user_password");
			result.append("=").append(getEndUserCredentials().password);
		}

		result.append("&ipp_command" + "=" + Boolean.toString(getIsIPPCommand()));

		if (getDocumentInfo() != null)
			result.append("&print_count" + "=" + this.documentInfo.printCount);

		return result.toString();
	}

	@Override
	public String getRequestString() {
		// setCommandID runs before getCommandID is read below for the commandID parameter.
		setCommandID();

		StringBuilder result = new StringBuilder(1024);

		result.append("fcsAPIfunc").append("=").append(this.commandName);
		result.append(appendParameter("clientSWVer", serverVersion));
		result.append(appendParameter("commandID", getCommandID().toString()));

		// Unlike toString, this form uses camel-case keys, omits the printer URI, and writes jobID
		// whenever it is non-null.
		if (this.PTID != null && this.PTID.length() > 0) {
			result.append(appendParameter("PTID", this.PTID));
		}

		if (this.jobID != null) {
			result.append(appendParameter("jobID", this.jobID.toString()));
		}

		// Each credential pair is sent only when complete, so a partial pair is dropped rather
		// than sent half.
		if (this.getCredentials() != null && this.getCredentials().isComplete()) {
			result.append(appendParameter("userName", this.getCredentials().username));
			result.append(appendParameter("password", this.getCredentials().password));
		}

		if (this.getEndUserCredentials() != null && this.getEndUserCredentials().isComplete()) {
			result.append(appendParameter("endUserName", this.getEndUserCredentials().username));
			result.append(appendParameter("endUserPassword", this.getEndUserCredentials().password));
		}

		if (this.getDocumentInfo() != null) {
			// Sends the count currently held in document info, so it reflects any update a prior
			// process call made on this object.
			result.append(appendParameter("printCount", String.valueOf(this.documentInfo.printCount)));
		}

		result.append(appendParameter("ippCommand", this.getIsIPPCommand() ? "true" : "false"));

		return result.toString();
	}
}
