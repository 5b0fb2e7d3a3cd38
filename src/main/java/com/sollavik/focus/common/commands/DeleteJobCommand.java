/*
 * Deletes one job after checking who is asking, and reports the outcome as a plain "return_code"
 * string or an XML element; it also builds the outgoing delete request. Both process methods take
 * the same path. A checkCredentials error key ends processing early, and a missing document gives
 * FAPIJobNotFound. Permission rules run next, then the job's data file is removed. The job record
 * is then removed on a director core or marked STATUS_DELETED on a listener core. On a listener, a
 * successful update of a job for which isStatusH holds also dispatches a PrintLogTask, unless one
 * for that job is already running.
 */
package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.pts.PrintLogTask;
import com.sollavik.focus.common.task.AsynchronousDispatcher;

public class DeleteJobCommand extends JobCommand {

	/**
	 * Passed as the last argument of updateJob when a listener marks the job deleted.
	 */
	private static final boolean enablePrintLogOnDelete = true;

	public DeleteJobCommand() {
	}

	public DeleteJobCommand(String PTID) {
		super(PTID);
	}

	public DeleteJobCommand(String PTID, Integer jobID) {
		super(PTID, jobID);
	}

	public DeleteJobCommand(String PTID, Credentials cred) {
		super(PTID, cred);
	}

	protected void processPlain() {
		responseString = "";

		String errKey;
		// checkCredentials returns a config key naming an error, or null when there is none; that
		// key's plain response becomes the whole reply.
		errKey = checkCredentials();
		if (errKey != null) {
			responseString = AppEnvironment.getConfigObject(errKey).getPlainResponse();
			return;
		}

		// Valid credentials or a release code are needed, as in processXML:
		if ((validateCredentials() == true) || ((releaseCode != null) && (releaseCode.length() != 0))) {
			// The documentInfo field used below is read only after getDocumentInfo() has returned
			// non-null.
			if (getDocumentInfo() == null) {
				responseString = AppEnvironment.getConfigObject("FAPIJobNotFound").getPlainResponse();
			} else {
				// Trimmed, so a deliver-to password made only of spaces counts as empty in the
				// final check.
				String deliverToPassword = (new String(documentInfo.getDeliverToPassword())).trim();
				// A director applies stricter rules before the general check. Each rule that fails
				// returns FAPIPermissionDenied at once, and the general check below is never
				// reached.
				if (AppEnvironment.isDirectorCore()) {
					if ((releaseCode != null) && (releaseCode.length() != 0)) // Can't have empty releaseCode
					{
						// If user/pass is included in the request as well as a releaseCode, both
						// the credentials and the recipient have to match.
						if ((credentials != null) && (credentials.hasBothFields())) {
							if ((validateCredentials() == false) ||
									(documentInfo.matchesRecipient(releaseCode)) == false) {
								responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").getPlainResponse();
								return;
							}
						} else {
							// ONLY the releaseCode was given, so make sure it matches the deliver-to user...
							if (documentInfo.matchesRecipient(releaseCode) == false) {
								responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").getPlainResponse();
								return;
							}
						}
					} else {
						// ONLY credentials were given: make sure they authenticate:
						if (validateCredentials() == false) {
							responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").getPlainResponse();
							return;
						}
					}
				}
				// Either the credentials validate, the recipient matches, or the deliver-to password
				// and the release code match:
				if ((validateCredentials() == false) && (documentInfo.matchesRecipient(releaseCode) == false) &&
						((deliverToPassword.length() <= 0) || (deliverToPassword.equals(releaseCode) == false))) {
					responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").getPlainResponse();
				} else {
					// The data file is removed first, and its result gates the record step. If
					// file removal fails, the record is left in place and FAPIJobCannotBeDeleted
					// is returned.
					boolean bSuccess = PJAFileWriterLocator.getPJAFileWriter().removeJobDataFile(documentInfo);
					if (!documentInfo.isStatusB()) {
					}
					Logger.log(Level.FINE, "DeleteJob will try to delete job with ID: " + documentInfo.jobId);
					if (AppEnvironment.isDirectorCore()) {
						if (bSuccess) {
							if (PJAFileWriterLocator.getPJAFileWriter().removeJob(documentInfo.jobId, true, true)) {
								responseString = "return_code=0";
							} else {
								responseString = AppEnvironment.getConfigObject("FAPIJobCannotBeDeleted").getPlainResponse();
							}
						} else {
							responseString = AppEnvironment.getConfigObject("FAPIJobCannotBeDeleted").getPlainResponse();
						}
					}
					else if (AppEnvironment.isListenerCore()) {
						if (bSuccess) {
							// A listener keeps the record and marks it STATUS_DELETED through
							// updateJob, while a director removes the record outright.
							documentInfo.status = DocumentInfo.STATUS_DELETED;
							if (PJAFileWriterLocator.getPJAFileWriter().updateJob(documentInfo, true, true, enablePrintLogOnDelete)) {
								responseString = "return_code=0";
								// isStatusH is tested on the document after its status was set and
								// updated. The isRunning check stops a second PrintLogTask from
								// being submitted for the same job.
								if (documentInfo.isStatusH()) {
									PrintLogTask pl = new PrintLogTask(documentInfo, null);
									if (AsynchronousDispatcher.getInstance().isRunning(pl)) {
										Logger.log(Level.FINER, "PrintLog for job: " + documentInfo.jobId + " already dispatched.");
									}
									else {
										Logger.log(Level.FINE, "Dispatching PrintLog for job: " + documentInfo.jobId);
										AsynchronousDispatcher.getInstance().submit(pl);
									}
								}
							} else {
								responseString = AppEnvironment.getConfigObject("FAPIJobCannotBeDeleted").getPlainResponse();
							}
						} else {
							responseString = AppEnvironment.getConfigObject("FAPIJobCannotBeDeleted").getPlainResponse();
						}
					} else {
						// Reached when the core is neither director nor listener; the data file
						// was already removed above, but the reply still reports that the job
						// cannot be deleted.
						responseString = AppEnvironment.getConfigObject("FAPIJobCannotBeDeleted").getPlainResponse();
					}
				}
			}
		}
		else {
			// Reached when the credentials do not validate and the release code is null or empty.
			responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").getPlainResponse();
		}
	}

	/**
	 * Unlike processPlain, there is no outer gate requiring valid credentials or a release code.
	 * The director rules and the final three-way check still apply.
	 */
	protected void processXML() {
		StringBuilder sb = new StringBuilder(256);

		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");

		String errKey;
		errKey = checkCredentials();
		if (errKey != null) {
			addErrorResponseXML(commandName, errKey, sb);
		} else if (getDocumentInfo() == null) {
			addErrorResponseXML(commandName, "FAPIJobNotFound", sb);
		} else {
			String deliverToPassword = (new String(documentInfo.getDeliverToPassword())).trim();
			if (AppEnvironment.isDirectorCore()) {
				if ((releaseCode != null) && (releaseCode.length() != 0)) // Can't have empty releaseCode
				{
					// If user/pass is included in the request as well as a releaseCode, both
					// the credentials and the recipient have to match.
					if ((credentials != null) && (credentials.hasBothFields())) {
						if ((validateCredentials() == false) ||
								(documentInfo.matchesRecipient(releaseCode)) == false) {
							addErrorResponseXML(commandName, "FAPIPermissionDenied", sb);
							// Each early return sets responseString itself, because it skips the
							// assignment at the end of the method.
							responseString = sb.toString();
							return;
						}
					} else {
						// ONLY the releaseCode was given, so make sure it matches the deliver-to user...
						if (documentInfo.matchesRecipient(releaseCode) == false) {
							addErrorResponseXML(commandName, "FAPIPermissionDenied", sb);
							responseString = sb.toString();
							return;
						}
					}
				} else {
					// ONLY credentials were given: make sure they authenticate:
					if (validateCredentials() == false) {
						addErrorResponseXML(commandName, "FAPIPermissionDenied", sb);
						responseString = sb.toString();
						return;
					}
				}
			}
			// Either the credentials validate, the recipient matches, or the deliver-to password
			// and the release code match:
			if ((validateCredentials() == false) && (documentInfo.matchesRecipient(releaseCode) == false) &&
					((deliverToPassword.length() <= 0) || (deliverToPassword.equals(releaseCode) == false))) {
				addErrorResponseXML(commandName, "FAPIPermissionDenied", sb);
			} else {
				boolean bSuccess = PJAFileWriterLocator.getPJAFileWriter().removeJobDataFile(documentInfo);
				if (!documentInfo.isStatusB()) {
				}
				Logger.log(Level.FINE, "DeleteJob will try to delete job with ID: " + documentInfo.jobId);
				if (AppEnvironment.isDirectorCore()) {
					if (bSuccess) {
						if (PJAFileWriterLocator.getPJAFileWriter().removeJob(documentInfo.jobId, true, true)) {
							// Success is written as a self-closing element with returnCode="0".
							sb.append("<");
							sb.append(commandName);
							sb.append(" ");
							sb.append(getServerVersionAttribute());
							sb.append(" returnCode=\"0\" />");
						} else {
							addErrorResponseXML(commandName, "FAPIJobCannotBeDeleted", sb);
						}
					} else {
						addErrorResponseXML(commandName, "FAPIJobCannotBeDeleted", sb);
					}
				}
				else if (AppEnvironment.isListenerCore()) {
					if (bSuccess) {
						documentInfo.status = DocumentInfo.STATUS_DELETED;
						if (PJAFileWriterLocator.getPJAFileWriter().updateJob(documentInfo, true, true, enablePrintLogOnDelete)) {
							sb.append("<");
							sb.append(commandName);
							sb.append(" ");
							sb.append(getServerVersionAttribute());
							sb.append(" returnCode=\"0\" />");
							if (documentInfo.isStatusH()) {
								PrintLogTask pl = new PrintLogTask(documentInfo, null);
								if (AsynchronousDispatcher.getInstance().isRunning(pl)) {
									Logger.log(Level.FINER, "PrintLog for job: " + documentInfo.jobId + " already dispatched.");
								}
								else {
									Logger.log(Level.FINE, "Dispatching PrintLog for job: " + documentInfo.jobId);
									AsynchronousDispatcher.getInstance().submit(pl);
								}
							}
						} else {
							addErrorResponseXML(commandName, "FAPIJobCannotBeDeleted", sb);
						}
					} else {
						addErrorResponseXML(commandName, "FAPIJobCannotBeDeleted", sb);
					}
				} else {
					addErrorResponseXML(commandName, "FAPIJobCannotBeDeleted", sb);
				}
			}
		}
		responseString = sb.toString();
	}

	/**
	 * Returns a built request string.
	 *
	 * @return a built request string.
	 */
	public String getRequestString() {
		setCommandID();
		StringBuilder sb = new StringBuilder(1024);
		sb.append("fcsAPIfunc=" + commandName);
		sb.append(appendParameter("clientSWVer", serverVersion));
		sb.append(appendParameter("commandID", getCommandID().toString()));
		// Values here go through appendParameter.
		if ((PTID != null) && (PTID.length() > 0)) {
			sb.append(appendParameter("PTID", PTID));
		}
		if (jobID != null) {
			sb.append(appendParameter("jobID", jobID.toString()));
		}
		if (getCredentials() != null) {
			if ((getCredentials().username != null) && (getCredentials().username.length() > 0)) {
				sb.append(appendParameter("userName", getCredentials().username));
			}
			if ((getCredentials().password != null) && (getCredentials().password.length() > 0)) {
				sb.append(appendParameter("password", getCredentials().password));
			}
		}
		// The end user's credentials go out under separate endUserName and endUserPassword keys,
		// each sent only when non-empty.
		if (getEndUserCredentials() != null) {
			if ((getEndUserCredentials().username != null) && (getEndUserCredentials().username.length() > 0)) {
				sb.append(appendParameter("endUserName", getEndUserCredentials().username));
			}
			if ((getEndUserCredentials().password != null) && (getEndUserCredentials().password.length() > 0)) {
				sb.append(appendParameter("endUserPassword", getEndUserCredentials().password));
			}
		}

		// ippCommand is always the last parameter, sent as "true" or "false".
		sb.append(appendParameter("ippCommand", (getIsIPPCommand() ? "true" : "false")));
		return sb.toString();
	}
}
