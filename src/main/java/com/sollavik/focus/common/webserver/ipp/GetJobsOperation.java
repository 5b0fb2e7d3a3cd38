/*
 * Answers an IPP request listing jobs for a printer. It reads printer-uri and a set of optional
 * operation attributes: limit, which-jobs, my-jobs, user name and password, PTID, job_owner and
 * job_recipient. In the director core it walks the local JobManager's jobs and keeps those
 * matching the printer name, the owner and recipient filters and matchesJobFilters. Kept jobs are
 * written at consecutive response indexes until the limit is reached. Elsewhere it sends a
 * GetJobsCommand carrying these filters and rebuilds each job from numbered fields of the
 * "?"-delimited response before writing it out.
 */
package com.sollavik.focus.common.webserver.ipp;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.commands.CommandResponse;
import com.sollavik.focus.common.commands.GetJobsCommand;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.pii.IPPTransport;
import com.sollavik.focus.common.pii.PIIException;
import com.sollavik.focus.common.pii.PIIItem;
import com.sollavik.focus.common.pii.PiiUtility;
import com.sollavik.focus.common.util.UrlParser;
import com.sollavik.focus.common.webserver.UserAgentInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class GetJobsOperation extends IPPOperation {
	
	/**
	 * Constructor.
	 * @param headers Map of HTTP headers.
	 * @param body IPPTransport structure.
	 * @param path Path of this operation.
	 * @param userAgentInfo User agent info object.
	 */
	public GetJobsOperation(Map<String, String> headers, IPPTransport body,
			UrlParser path, UserAgentInfo userAgentInfo) {
		// Passes 10 as the operation code and accepts the inherited job template attributes as
		// extra known attributes.
		super(10, headers, body, path, userAgentInfo);
		extraKnownAttributes = new HashSet<String>();
		extraKnownAttributes.addAll(jobTemplateAttributes);
	}
	
	/** 
	 * Handles IPP requests for this operation and forms the output IPPTransport for return to the caller.
	 * @param body IPPTransport that receives the response status and job attributes.
	 * @throws PIIException Thrown if the operation is invalid.
	 */
	@Override
	public void handleRequest(IPPTransport body) throws PIIException {
		
		Logger.log(Level.FINER, "This is GetJobsOperation.processRequest().");

		// Unlike the single-job operations, getPrinterUri is called without a catch, so any
		// exception it throws leaves this method; a null URI just leaves the printer name empty.
		final String printerURI = getPrinterUri();
		Logger.log(Level.FINER, "printer-uri: " + printerURI);
		String sollavikName = "";
		
		if (printerURI != null) {
			try {
				sollavikName = (new UrlParser(printerURI)).getPath();

				// Only one leading slash is removed. A failure is only logged, and the name keeps
				// whatever value it had reached, e.g. an empty path stays empty.
				if (sollavikName.charAt(0) == '/') {
					sollavikName = sollavikName.substring(1);
				}
			} catch (Exception e) {
				Logger.log(Level.FINER, "While handling printerURI, caught Exception: "
				            + e.getClass().getName() + " - " + e.getMessage());
				// we don't return an error since printerURI is optional...
			}
		}
		Logger.log(Level.FINER, "printerName: " + sollavikName);

		// A limit of 0 means no limit, because the loop below only stops early when limit is
		// positive.
		int limit = 0;
		
		// group 1 holds the operation attributes
		try {
			PIIItem[] attr = transport.getAttributeValue(
			        (byte) 1, "limit");

			if (attr != null) {
				// The limit value is raw bytes decoded as an int.
				limit = PiiUtility.byteArray2int((byte[]) attr[0]
				        .getData());
			}
		} catch (PIIException e) {
			;
		}
		Logger.log(Level.FINER, "limit: " + limit);

		// Any which-jobs value other than "completed" (ignoring case) selects jobs that are not
		// completed, so this default and unknown values behave alike.
		String whichJobs = "not-completed";
		
		try {
			PIIItem[] attr = transport.getAttributeValue(
			        (byte) 1, "which-jobs");

			if (attr != null) {
				whichJobs = attr[0].getFormattedAttributeValue(charset);
			}
		} catch (PIIException e) {
			;
		}
		Logger.log(Level.FINER, "which-jobs: " + whichJobs);

		boolean myJobs = false;
		
		try {
			PIIItem[] attr = transport.getAttributeValue(
			        (byte) 1, "my-jobs");

			if (attr != null) {
				byte[] data = (byte[]) attr[0].getData();

				// my-jobs is true only when its first byte is 1; any other first byte keeps false.
				if (data[0] == (byte) 1) {
					myJobs = true;
				}
			}
		} catch (PIIException e) {
			;
		}
		Logger.log(Level.FINER, "my-jobs: " + myJobs);

		String requestingUserName = "";
		
		try {
			PIIItem[] attr = transport.getAttributeValue(
			        (byte) 1,
			        "requesting-user-name");

			if (attr != null) {
				requestingUserName = attr[0].getFormattedAttributeValue(charset);
			}
		} catch (PIIException e) {
			;
		}
		Logger.log(Level.FINER, "requesting-user-name: " + requestingUserName);

		String requestingUserPassword = "";
		
		try {
			PIIItem[] attr = transport.getAttributeValue(
			        (byte) 1,
			        "requesting-user-password");

			if (attr != null) {
				requestingUserPassword = attr[0].getFormattedAttributeValue(charset);
			}
		} catch (PIIException e) {
			;
		}
		Logger.log(Level.FINER, "requesting-user-password: "
		        + ((requestingUserPassword == null || requestingUserPassword.equals("")) ? "" : "********"));

		String ptid = "";
		
		try {
			PIIItem[] attr = transport.getAttributeValue(
			        (byte) 1, "pon_ptid");

			if (attr != null) {
				ptid = attr[0].getFormattedAttributeValue(charset);
			}
		} catch (PIIException e) {
			;
		}
		Logger.log(Level.FINER, "PTID: " + ptid);

		// job_owner and job_recipient decide which of the four match rules in the local loop is
		// applied.
		String jobOwner = "";
		
		try {
			PIIItem[] attr = transport.getAttributeValue(
			        (byte) 1, "job_owner");

			if (attr != null) {
				jobOwner = attr[0].getFormattedAttributeValue(charset);
			}
		} catch (PIIException e) {
			;
		}
		Logger.log(Level.FINER, "jobOwner: " + jobOwner);
		
		String jobRecipient = "";
		
		try {
			PIIItem[] attr = transport.getAttributeValue(
			        (byte) 1, "job_recipient");

			if (attr != null) {
				jobRecipient = attr[0].getFormattedAttributeValue(charset);
			}
		} catch (PIIException e) {
			;
		}
		Logger.log(Level.FINER, "jobRecipient: " + jobRecipient);

		
		if (AppEnvironment.isDirectorCore()) {
			// An empty or null job list ends the request here without adding anything to the
			// response.
			List<DocumentInfo> jobs = JobManager.getInstance().getJobs(true);
			if (jobs == null || jobs.size() == 0) {
				Logger.log(Level.FINER, "No jobs in system - nothing to report.");
				return;
			}

			// count of accepted jobs; also the index of each reported job
			int numAcceptedJobs = 0;
			// The printer name must always match, ignoring case. The owner is compared with
			// userEmail and the recipient with deliverToID only when given: owner alone checks
			// printer and userEmail, recipient alone checks printer and deliverToID, and both
			// check all three.
			for (int i=0, numJobs = jobs.size(); i<numJobs; i++) {
				DocumentInfo job = jobs.get(i);
				
				boolean acceptedJob = false;
				if (!jobOwner.equals("") && jobRecipient.equals("")) {
					if (job.getDestination().sollavikName.equalsIgnoreCase(sollavikName) &&
						job.userEmail.equalsIgnoreCase(jobOwner) &&
						matchesJobFilters(job, requestingUserName, whichJobs, myJobs)) {
						acceptedJob = true;
					} else {
						Logger.log(Level.FINER, "job rejected, ID: " + job.jobId);
						Logger.log(Level.FINER, "tried to match printer: " + sollavikName);
						Logger.log(Level.FINER, "printer is: " + job.getDestination().sollavikName);						
					}
				} else if (jobOwner.equals("") && !jobRecipient.equals("")) {
					if (job.getDestination().sollavikName.equalsIgnoreCase(sollavikName) &&
						job.deliverToID.equalsIgnoreCase(jobRecipient) &&
						matchesJobFilters(job, requestingUserName, whichJobs, myJobs)) {
						acceptedJob = true;
					} else {
						Logger.log(Level.FINER, "job rejected, ID: " + job.jobId);
						Logger.log(Level.FINER, "tried to match printer: " + sollavikName);
						Logger.log(Level.FINER, "printer is: " + job.getDestination().sollavikName);						
					}
				} else if (!jobOwner.equals("") && !jobRecipient.equals("")) {
					if (job.getDestination().sollavikName.equalsIgnoreCase(sollavikName) &&
						job.userEmail.equalsIgnoreCase(jobOwner) &&
						job.deliverToID.equalsIgnoreCase(jobRecipient) &&
						matchesJobFilters(job, requestingUserName, whichJobs, myJobs)) {
						acceptedJob = true;
					} else {
						Logger.log(Level.FINER, "job rejected, ID: " + job.jobId);
						Logger.log(Level.FINER, "tried to match printer: " + sollavikName);
						Logger.log(Level.FINER, "printer is: " + job.getDestination().sollavikName);						
					}
				} else {
					if (job.getDestination().sollavikName.equalsIgnoreCase(sollavikName) &&
						matchesJobFilters(job, requestingUserName, whichJobs, myJobs)) {
						acceptedJob = true;
					} else {
						Logger.log(Level.FINER, "job rejected, ID: " + job.jobId);
						Logger.log(Level.FINER, "tried to match printer: " + sollavikName);
						Logger.log(Level.FINER, "printer is: " + job.getDestination().sollavikName);						
					}
				}
				
				if (acceptedJob) {
					Logger.log(Level.FINER, "jobID: " + job.jobId + " has been accepted to report.");

					// numAcceptedJobs doubles as the response index, so kept jobs get 0, 1, 2 and
					// so on even when rejected jobs lie between them.
					addJobAttributes(job, numAcceptedJobs, body);

					++numAcceptedJobs;
				}
				
				// The check runs after every job, so with limit 2 the walk stops as soon as the
				// second job is kept; a zero or negative limit never stops it.
				if (limit > 0 && numAcceptedJobs >= limit) {
					break;
				}
				
			}
			
			Logger.log(Level.FINER, "Accepted: " + numAcceptedJobs + " jobs to be reported.");
		} else {
			Logger.log(Level.FINER, "Constructing remote Command object...");
			DocumentInfo jobInfo = null;
			GetJobsCommand cmd = null;

			// The remote command receives the printer name, owner, credentials, my-jobs as "true"
			// or "false", which-jobs and the limit.
			cmd = new GetJobsCommand();
			cmd.setPrinterName(sollavikName);
			cmd.setJobOwner(jobOwner);
			cmd.setCredentials(new Credentials(requestingUserName, requestingUserPassword));
			cmd.setMyJobs((myJobs)? "true" : "false");
			cmd.setWhichJobs(whichJobs);
			String limitAsString = "";
			
			try {
			    // The limit always converts to decimal text, so setLimit is always called and the
			    // default 0 is sent as "0".
			    limitAsString = new Integer(limit).toString();
			} catch (NumberFormatException e) {}
			
			if (!("".equals(limitAsString))) {
				cmd.setLimit(limitAsString);
			}
			
			Logger.log(Level.FINER, "Using limit value: " + limit);
			Logger.log(Level.FINER, "Using limitString value: " + limitAsString);
			
			cmd.setIsIPPCommand(true);
			
			String cmdResponse = cmd.getCommandResponse();
			Logger.log(Level.FINER, "... got the response: " + cmdResponse);
			final String keyValDelim = "?";
			Map<String, String> fields = CommandResponse.parseResponse(cmdResponse, keyValDelim);
			final String return_code = fields.get("return_code");
			Logger.log(Level.FINER, "Got return_code: " + return_code);

			// setup IPPTransport for response:
			if (return_code != null && return_code.equals("0")) {
				Logger.log(Level.FINER, "The return_code = 0... parsing rest of response...");

				// The response carries num_jobs and per-job fields suffixed with the job's
				// position, e.g. job_id_0, media_0, job_id_1. A missing or non-numeric num_jobs
				// throws NumberFormatException out of this method.
				int numJobs = Integer.parseInt(fields.get("num_jobs"));
				
				for (int i = 0; i < numJobs; i++) {
					jobInfo = new DocumentInfo();
					jobInfo.jobId = Integer.parseInt(fields.get("job_id_" + i));
					jobInfo.PTID = fields.get("ptid_" + i);
					
					jobInfo.userEmail = (fields.get("job_owner_" + i));
					jobInfo.userUrl = (fields.get("job_owner_url_" + i));
					jobInfo.deliverToID = (fields.get("job_recipient_" + i));
					
					// As in the single-job operation, job_crypto_i of "1" becomes the marker {1},
					// and anything else becomes {0}.
					if ("1".equals(fields.get("job_crypto_" + i))) {
						jobInfo.setEncryptionPassword(new byte[] {1});
					} else {
						jobInfo.setEncryptionPassword(new byte[] {0});
					}
					
					jobInfo.sollavikID = (fields.get("print_alias_" + i));
					jobInfo.jobId = Integer.parseInt(fields.get("job_id_" + i));
					jobInfo.documentName = (fields.get("job_name_" + i));
					jobInfo.fileSize = Double.parseDouble(fields.get("job_size_" + i));
					jobInfo.pages = Short.parseShort(fields.get("job_pg_count_" + i));
					jobInfo.finishing = Integer.parseInt(fields.get("finishing_" + i));
					jobInfo.media = fields.get("media_" + i);
					jobInfo.orientation = Integer.parseInt(fields.get("orientation_" + i));
					jobInfo.outputBin = fields.get("output_bin_" + i);
					jobInfo.printQuality = Integer.parseInt(fields.get("print_quality_" + i));
					jobInfo.printerResolution = fields.get("printer_resolution_" + i);
					jobInfo.sides = fields.get("sides_" + i);

					// The job state is parsed as a short and narrowed to a byte before conversion,
					// so values above 127 wrap. Both timestamps are parsed as long values.
					jobInfo.status = DocumentInfo.statusFromJobState(
							(byte) Short.parseShort(fields.get("job_state_" + i)));
					
					jobInfo.timeReceived = Long.parseLong(fields
							.get("time_at_creation_" + i));
					
					jobInfo.timeProcessed = Long.parseLong(fields
							.get("time_at_processing_" + i));

					Logger.log(Level.FINER, "PTID is: " + jobInfo.PTID);
					Logger.log(Level.FINER, "status is: " + jobInfo.status);
					// In the remote path the response index is the job's position i in the
					// response.
					addJobAttributes(jobInfo, i, body);
					
				}
			}
			body.setStatus(getStatusForCode(return_code));
		}
	}

	/**
	 * A job passes only when it satisfies both the user filter and the completion filter.
	 */
	private boolean matchesJobFilters(DocumentInfo job, String requestingUserName,
			String whichJobs, boolean myJobs) {
		return (matchesUser(job, requestingUserName, myJobs)
				&& matchesCompletionStatus(job, whichJobs));
	}
	
	/**
	 * The owner matters only when my-jobs is set. It is the trimmed userEmail, or the trimmed
	 * userUrl when the email is blank, and is compared with the requesting user ignoring case.
	 * E.g. userEmail " " and userUrl "U1" match the requester "u1".
	 */
	private boolean matchesUser(DocumentInfo job, String requestingUserName, boolean myJobs) {
		if (myJobs) {
			String jobOwner = "";
			
			if (job.userEmail.trim().equalsIgnoreCase("")) {
				jobOwner = job.userUrl.trim();
			} else {
				jobOwner = job.userEmail.trim();
			}
			
			if (!jobOwner.equalsIgnoreCase(requestingUserName)) {
				Logger.log(Level.FINER, "Job: " + job.jobId + " rejected by User.");
				return false;
			}
		}
		
		return true;
	}

	/**
	 * A which-jobs value of "completed" keeps only completed jobs; every other value keeps only
	 * jobs that are not completed.
	 */
	private boolean matchesCompletionStatus(DocumentInfo job, String whichJobs) {
		if (whichJobs.equalsIgnoreCase("completed")) {
			if (!job.isCompleted()) {
				Logger.log(Level.FINER, "Job rejected due to status (job is completed; User requested not-completed).");
				return false;
			}
		} else {
			if (job.isCompleted()) {
				Logger.log(Level.FINER, "Job rejected due to status (job is not completed; User requested completed).");
				return false;
			}
		}
		
		return true;
	}
}
