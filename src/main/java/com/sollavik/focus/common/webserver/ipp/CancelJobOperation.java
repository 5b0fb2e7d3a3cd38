/*
 * Handles an IPP cancel-job request. It reads the target printer and job from the operation
 * attributes, then cancels the job either through a remote command or directly in the local
 * JobManager. A job-uri, when present, overrides printer-uri and job-id. Otherwise printer-uri
 * plus job-id are used. Optional user name, password and PTID are read from the same group and
 * passed on as credentials. AppEnvironment.isDirectorCore() decides which path runs: the remote
 * path maps the command's return code to the response status, and the local path checks
 * cancellability before changing the job's status.
 */
package com.sollavik.focus.common.webserver.ipp;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.commands.CancelJobCommand;
import com.sollavik.focus.common.commands.CommandResponse;
import com.sollavik.focus.common.jobs.JobIdQuery;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.pii.IPPTransport;
import com.sollavik.focus.common.pii.PIIException;
import com.sollavik.focus.common.pii.PIIItem;
import com.sollavik.focus.common.pii.PiiUtility;
import com.sollavik.focus.common.util.UrlParser;
import com.sollavik.focus.common.webserver.UserAgentInfo;

import java.util.HashSet;
import java.util.Map;

public class CancelJobOperation extends IPPOperation {

	/**
	 * Constructor.
	 * @param headers Map of HTTP headers.
	 * @param body IPPTransport structure.
	 * @param path Path of this operation.
	 * @param userAgentInfo User agent info object.
	 */
	public CancelJobOperation(Map<String, String> headers, IPPTransport body,
			UrlParser path, UserAgentInfo userAgentInfo) {
		// Passes 8 as the operation code, and leaves the extra known attribute set empty, unlike
		// the two job-query operations.
		super(8, headers, body, path, userAgentInfo);
		extraKnownAttributes = new HashSet<String>();
	}
	
	/** 
	 * Handles IPP requests for this operation and forms the output IPPTransport for return to the caller.
	 * @param body IPPTransport that receives the response status.
	 * @throws PIIException Thrown if the operation is invalid.
	 */
	@Override
	public void handleRequest(IPPTransport body) throws PIIException {

		// Empty strings and 0 mean "not supplied"; the checks below compare against exactly these
		// defaults.
		String printerURI = "";
		int jobID = 0;
		String jobURI = "";
		String requestingUserName = "";
		String requestingUserPassword = "";
		String sollavikName = "";
		String ptid = "";
		
		// get printerURI, jobID, jobURI and parse out requestingUserName/Password and PTID if supplied:
		try {
			// A failure to read printer-uri is only logged and leaves it empty, so job-uri can
			// still supply the printer.
			printerURI = this.getPrinterUri();
		} catch (Exception e) {
			Logger.log(Level.FINER, e.getMessage());
		}

		// group 1 holds the operation attributes
		try {
			PIIItem[] attr = transport.getAttributeValue(
			        (byte) 1, "job-id");
			if (attr != null) {
				// The job-id value is raw bytes decoded as an int; any exception here, including a
				// failed cast, leaves jobID at 0.
				byte[] data = (byte[]) attr[0].getData();

				jobID = PiiUtility.byteArray2int(data);
			}
		} catch (Exception e) {
			Logger.log(Level.FINER, e.getMessage());
		}

		try {
			PIIItem[] attr = transport.getAttributeValue(
			        (byte) 1, "job-uri");
			if (attr != null) {
				jobURI = attr[0].getFormattedAttributeValue(charset);
			}
		} catch (Exception e) {
			Logger.log(Level.FINER, e.getMessage());
		}
		
		if (!jobURI.equals("")) {
			if (jobURI.lastIndexOf("/job-") >= 0) {
				printerURI = jobURI.substring(0, jobURI.lastIndexOf("/job-"));
				try {
					// A non-numeric tail such as "/job-abc" becomes a bad-request PIIException
					// instead of falling back to job-id.
					jobID = (new Integer(jobURI.substring(jobURI
					        .lastIndexOf("/job-") + 5)).intValue());
				} catch (Exception e) {
					throw new PIIException("Could not parse job-id from job-uri: IPPERR_BAD_REQUEST");
				}

			}
			else {
			    throw new PIIException("Cannot parse job-uri: IPPERR_BAD_REQUEST");
			}
		} else if (!printerURI.equals("")) {
			jobURI = (printerURI + "/job-" + new Integer(jobID).toString()
			        .trim());
		} else {
			Logger.log(Level.FINER, "Operation attributes missing!  Must have printerURI and jobID!");
			throw new PIIException("Operation attributes missing in Request: IPPERR_BAD_REQUEST");
		}
		
		if (!printerURI.equals("")) {
			try {
				// The printer name is the parsed URI path minus one leading slash, e.g.
				// "/printers/lab" becomes "printers/lab". Any exception, including charAt on an
				// empty path, is turned into a bad-request PIIException.
				sollavikName = (new UrlParser(printerURI)).getPath();

				if (sollavikName.charAt(0) == '/') {
					sollavikName = sollavikName.substring(1);
				}
			} catch (Exception e) {
				Logger.log(Level.FINER, "While handling printerURI, caught Exception: "
				            + e.getClass().getName() + " - " + e.getMessage());
				throw new PIIException("Exception detected in Request: IPPERR_BAD_REQUEST");
			}

		}
		Logger.log(Level.FINER, "CancelJobOperation parsed out values:");
		Logger.log(Level.FINER, "  printerURI: " + printerURI);
		Logger.log(Level.FINER, "  jobID: " + jobID);
		Logger.log(Level.FINER, "  jobURI: " + jobURI);
		Logger.log(Level.FINER, "  sollavikName: " + sollavikName);
		
		// get requestingUserName:
		try {
			// Only PIIException is caught for these optional attributes, so when they are absent
			// the user name, password and PTID stay empty.
			PIIItem[] attr = transport.getAttributeValue(
			        (byte) 1,
			        "requesting-user-name");

			if (attr != null) {
				requestingUserName = attr[0].getFormattedAttributeValue(charset);
			}
		} catch (PIIException e) {
			// optional attribute
		}

		Logger.log(Level.FINER, "requesting-user-name: " + requestingUserName);
		
		// get requestingUserPassword: 
		try {
			PIIItem[] attr = transport.getAttributeValue(
			        (byte) 1,
			        "requesting-user-password");

			if (attr != null) {
				requestingUserPassword = attr[0].getFormattedAttributeValue(charset);
			}
		} catch (PIIException e) {
			// optional attribute
		}
		// Only whether a password was given is logged; its text is replaced by asterisks.
		Logger.log(Level.FINER, "requesting-user-password: "
		        + ((requestingUserPassword == null || requestingUserPassword.equals("")) ? "" : "********"));
		
		//get PTID:
		try {
			PIIItem[] attr = transport.getAttributeValue(
			        (byte) 1, "pon_ptid");

			if (attr != null) {
				ptid = attr[0].getFormattedAttributeValue(charset);
			}
		} catch (PIIException e) {
			// optional attribute
		}
		Logger.log(Level.FINER, "PTID: " + ptid);
		
		// Outside the director core the cancel is delegated to a remote command. Inside it, the
		// local JobManager is changed directly.
		if (!AppEnvironment.isDirectorCore()) {
			Logger.log(Level.FINER, "Constructing remote Command object...");
			
			CancelJobCommand cmd = null;

			// When a PTID is present it addresses the job on its own, so the printer name and job
			// ID are not passed.
			if (!("".equals(ptid))) {
				cmd = new CancelJobCommand(ptid, new Credentials(requestingUserName, requestingUserPassword));
			}

			// Without a PTID the command addresses the job by printer name and numeric job ID,
			// with credentials attached separately.
			if (cmd == null) {
				Integer actualJobID = new Integer(-1);
				
				try {
				    actualJobID = new Integer(jobID);
				} catch (NumberFormatException e) {}
				
				Logger.log(Level.FINER, "... using sollavikName / jobID form...");
				cmd = new CancelJobCommand(sollavikName, actualJobID);

				cmd.setCredentials(new Credentials(requestingUserName, requestingUserPassword));
				Logger.log(Level.FINER, "... created command object; getting response... ");
			}
			
			cmd.setIsIPPCommand(true);
			
			String cmdResponse = cmd.getCommandResponse();
			final String keyValDelim = "?";
			// The response is key/value text split on "?". Only return_code is used, and
			// getStatusForCode turns it into the response status.
			Map<String, String> fields = CommandResponse.parseResponse(cmdResponse, keyValDelim);
			final String return_code = fields.get("return_code");
			
			// setup IPPTransport for response:
			body.setStatus(getStatusForCode(return_code));
		} else {
			// The local path looks the job up by numeric ID only; printer name, credentials and
			// PTID play no part.
			DocumentInfo doc = JobManager.getInstance().getJob(new JobIdQuery(jobID));
			if (doc == null) {
				body.setStatus((short) 1031);
			} else if (doc.isCancellable()) {
				boolean success = JobManager.getInstance().changeStatus(jobID,
						DocumentInfo.STATUS_CANCELLED);
				if (!success) {
					body.setStatus((short) 1284);
				}
			} else {
				body.setStatus((short) 1028);
			}
		}
	}
}
