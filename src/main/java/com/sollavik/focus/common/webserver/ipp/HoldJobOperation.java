/*
 * Handles a hold request for one job, passing operation code 12 to IPPOperation. handleRequest
 * reads the printer URI, job-id and job-uri from the transport and lets a job-uri override the
 * other two. It then derives sollavikName from the printer URI path and reads the user name,
 * password and pon_ptid. On a director core it checks the stored job and switches it to the held
 * status code. Elsewhere it sends a HoldJobCommand and turns the command's return_code into the
 * transport status.
 */
package com.sollavik.focus.common.webserver.ipp;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.jobs.JobIdQuery;
import com.sollavik.focus.common.commands.CommandResponse;
import com.sollavik.focus.common.commands.HoldJobCommand;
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

public class HoldJobOperation extends IPPOperation {
	public HoldJobOperation(Map<String, String> headers, IPPTransport transport, UrlParser u,
			UserAgentInfo userAgentInfo) {
		super(12, headers, transport, u, userAgentInfo);

		// Left empty, so this operation adds no extra known attributes.
		extraKnownAttributes = new HashSet<String>();
	}

	@Override
	public void handleRequest(IPPTransport transport) throws PIIException {
		String printerURI = "";
		int jobID = 0;
		String jobURI = "";
		String sollavikName = "";
		PIIItem[] item = null;

		// Failures here and in the job-id and job-uri lookups are only logged, so the defaults (""
		// and 0) reach the checks below.
		try {
			printerURI = getPrinterUri();
		} catch (Exception ex) {
			Logger.log(Level.FINER, ex.getMessage());
		}

		try {
			item = this.transport.getAttributeValue((byte) 1, "job-id");
			if (item != null) {
				// Only the first value is used, and a failed conversion keeps jobID at 0.
				jobID = PiiUtility.byteArray2int((byte[]) item[0].getData());
			}
		} catch (Exception ex) {
			Logger.log(Level.FINER, ex.getMessage());
		}

		try {
			item = this.transport.getAttributeValue((byte) 1, "job-uri");
			if (item != null) {
				jobURI = item[0].getFormattedAttributeValue(charset);
			}
		} catch (Exception ex) {
			Logger.log(Level.FINER, ex.getMessage());
		}

		if (!jobURI.equals("")) {
			if (jobURI.lastIndexOf("/job-") >= 0) {
				printerURI = jobURI.substring(0, jobURI.lastIndexOf("/job-"));
				try {
					jobID = (new Integer(jobURI.substring(jobURI.lastIndexOf("/job-") + 5))).intValue();
				} catch (Exception e) {
					throw new PIIException("Could not parse job-id from job-uri: IPPERR_BAD_REQUEST");
				}
			} else {
				throw new PIIException("Cannot parse job-uri: IPPERR_BAD_REQUEST");
			}
		} else {
			// Without a job-uri, one is rebuilt from the printer URI and jobID, so jobID 7 gives
			// printerURI + "/job-7". If job-id was not sent, jobID stays 0. Having neither a
			// printer-uri nor a job-uri is a bad request.
			if (!printerURI.equals("")) {
				jobURI = printerURI + "/job-" + (new Integer(jobID)).toString().trim();
			} else {
				Logger.log(Level.FINER, "Operation attributes missing!  Must have printerURI and jobID!");
				throw new PIIException("Operation attributes missing in Request: IPPERR_BAD_REQUEST");
			}
		}

		if (!printerURI.equals("")) {
			try {
				UrlParser pURI = new UrlParser(printerURI);
				sollavikName = pURI.getPath();
				// Strips one leading slash. An empty path makes charAt throw, which is reported as
				// a malformed URL.
				if (sollavikName.charAt(0) == '/')
					sollavikName = sollavikName.substring(1);
			} catch (Exception e) {
				Logger.log(Level.FINER, "Exception!");
				throw new PIIException("Malformed URL detected in Request: IPPERR_BAD_REQUEST");
			}
		}

		Logger.log(Level.FINER, "HoldJobOperation parsed out values:");
		Logger.log(Level.FINER, "  printerURI: " + printerURI);
		Logger.log(Level.FINER, "  jobID: " + jobID);
		Logger.log(Level.FINER, "  jobURI: " + jobURI);
		Logger.log(Level.FINER, "  sollavikName: " + sollavikName);

		String userName = "";
		// Only a PIIException is swallowed for the user name, password and ptid lookups, and each
		// value stays empty when absent.
		try {
			item = this.transport.getAttributeValue((byte) 1, "requesting-user-name");
			if (item != null) {
				userName = item[0].getFormattedAttributeValue(charset);
			}
		} catch (PIIException ex) {
		}

		Logger.log(Level.FINER, "requesting-user-name: " + userName);

		String password = "";
		try {
			item = this.transport.getAttributeValue((byte) 1, "requesting-user-password");
			if (item != null) {
				password = item[0].getFormattedAttributeValue(charset);
			}
		} catch (PIIException ex) {
		}

		// The password is never written to the log, only a mask when one was given.
		Logger.log(Level.FINER, "requesting-user-password: " + (password.equals("") ? "" : "********"));

		String ptid = "";
		try {
			item = this.transport.getAttributeValue((byte) 1, "pon_ptid");
			if (item != null) {
				// Decodes the raw bytes with the platform default charset, not with the request
				// charset used for the other strings.
				ptid = new String((byte[]) item[0].getData());
			}
		} catch (PIIException ex) {
		}

		Logger.log(Level.FINER, "PTID: " + ptid);

		if (AppEnvironment.isDirectorCore()) {
			DocumentInfo job = PJAFileWriterLocator.getPJAFileWriter().getJob(new JobIdQuery(jobID));

			// An unknown job id is answered with status 1031, and no status change is attempted.
			if (job == null) {
				transport.setStatus((short) 1031);
				return;
			}
			// Verify that the job does indeed have a Job Status of C
			if (job.isStatusC()) {
				try {
					// Any Throwable while changing the status calls AppEnvironment.shutdown(false)
					// instead of setting an error status.
					PJAFileWriterLocator.getPJAFileWriter().changeStatus(jobID, DocumentInfo.HELD_STATUS_CODE);

				} catch (Throwable th) {
					AppEnvironment.shutdown(false);
				}
			} else {
				// A job not in status C is refused with status 1028 and left unchanged.
				transport.setStatus((short) 1028);
			}
		} else {
			HoldJobCommand c = null;
			Logger.log(Level.FINER, "Constructing remote Command object...");
			// get job based on ptid
			if (!ptid.equals("")) {
				c = new HoldJobCommand(ptid, new Credentials(userName, password));
			}

			// otherwise, use the sollavikName and jobID form
			if (c == null) {
				Integer iJobID = new Integer(-1);
				try {
					iJobID = new Integer(jobID);
				} catch (NumberFormatException nfe) {
				}
				Logger.log(Level.FINER, "... using sollavikName / jobID form...");
				c = new HoldJobCommand(sollavikName, iJobID);
				c.setCredentials(new Credentials(userName, password));
				Logger.log(Level.FINER, "... created command object; getting response... ");
			}
			c.setIsIPPCommand(true);

			// The response is parsed by CommandResponse.parseResponse with "?" as the second
			// argument. getStatusForCode then maps its return_code onto the transport status.
			Map<String, String> results = CommandResponse.parseResponse(c.getCommandResponse(), "?");
			transport.setStatus(getStatusForCode(results.get("return_code")));
		}
	}

}
