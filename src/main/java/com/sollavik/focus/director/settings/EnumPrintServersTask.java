/*
 * Builds the list of network print servers for the settings dialog on a worker task. On Windows
 * with the native library loaded, one JNI call returns the servers. Elsewhere the user confirms
 * SMB credentials in a dialog and the network is walked with jcifs, descending into workgroups
 * recursively. Either way run gets a semicolon-delimited string, splits it into PrinterGroup
 * entries sorted by label, sets status 3 on success, 4 on failure or 6 on cancel, and reports to
 * the task listener. The credentials field is static, so every instance shares the last
 * credentials entered.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.JNIWindows;
import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class EnumPrintServersTask extends AsynchronousTask {
	private List<PrinterGroup> printServers;
	/**
	 * Static, so credentials typed for one run prefill the dialog of the next run, on any
	 * instance.
	 */
	private static QualifiedKey credentials = null;
	/**
	 * Holds the message of the latest listing failure found by collectServers; only the SMB path
	 * sets it.
	 */
	private String lastError = null;

	public EnumPrintServersTask(TaskListener taskListener) {
		super(taskListener);
		int taskID = 1;

		poolName = "EnumPrintServersTask";
		this.taskID = taskID;
		maxActiveCount = 1;
		timeout = 0;

		retryNumber = 0;
		maxRetries = 0;

		// Status starts at 0; run later leaves it at 3, 4 or 6 before reporting.
		status = 0;
		statusMessage = "";

		setName(poolName);
	}

	public void setCredentials(QualifiedKey key) {
		credentials = key;
	}

	public QualifiedKey getCredentials() {
		return credentials;
	}

	public String getLastError() {
		return lastError;
	}

	/**
	 * Enumerates the network print servers and notifies the task listener.
	 */
	@Override
	public void run() {
		initBeforeRun();

		// A new list on each run, so getPrintServers returns only the latest results and stays
		// empty when enumeration fails.
		printServers = new ArrayList<PrinterGroup>();

		Logger.log(Level.FINER, "Starting enum print servers task.");
		try {

			String servers = null;

			if (AppEnvironment.isWindows() && JNIWindows.libraryOK == true) {
				servers = JNIWindows.getPrintServerList();
				Logger.log(Level.FINER, "JNI Finished!");
			} else {
				SMBCredentialsDialog dialog = new SMBCredentialsDialog(DirectorSettingsDialog.getInstance());
				if( credentials != null ) {
					dialog.setCredentials(credentials);
				}
				dialog.setVisible(true);
				// Any button result other than 1 counts as cancel: status 6 is reported at once
				// and nothing is enumerated.
				if(dialog.buttonPressed != 1) {
					status = 6;
					if (taskListener != null) {
						taskListener.taskComplete(this);
					}
					return;
				}
				// Stored in the shared static field before enumerateServers, which reads the
				// credentials from there.
				credentials = dialog.getCredentials();
				servers = enumerateServers();
			}

			// Status can become 6 while enumeration runs; collectServers stops early then, and the
			// partial result is dropped here.
			if (status == 6) { // The user pressed cancel
				// Callback the caller
				if (taskListener != null) {
					taskListener.taskComplete(this);
				}
				return;
			}

			// A null list leaves the status as it was unless lastError holds a message, in which
			// case the status becomes 4.
			if (servers == null) {
				String errMsg = "";
				if( lastError != null ) {
					status = 4;
				}

			} else {

				// Now build up the underlying structure represented by the
				// semicolon delimited string returned above.
				Map<String, PrinterGroup> serverMap = new TreeMap<String, PrinterGroup>();
				// Empty tokens are skipped, so the semicolon after each entry never yields a blank
				// server; "A;B;" gives two tokens.
				StringTokenizer st = new StringTokenizer(servers, ";", false);
				PrinterGroup server;
				String serverName;
				String serverAddress;
				while (st.hasMoreTokens()) {
					String serverResourceString = st.nextToken();
					serverName = PrinterGroup.getLeadingText(serverResourceString);
					serverAddress = PrinterGroup.getHostName(serverResourceString);
					if (PrinterGroup.getResourceName(serverResourceString).length() > 0) { // skip
																			// rooted
																			// resources
						continue;
					}
					server = new PrinterGroup(serverName, serverAddress);
					// Each server gets a single "Placeholder" printer entry; this task does not
					// list the server's real printers.
					server.getPrinters().add("Placeholder");
					// The TreeMap keys on the label, so servers come out sorted by label, and a
					// repeated label keeps only the last entry put.
					serverMap.put(server.getLabel(), server);
				}
				printServers.addAll(serverMap.values());
				status = 3;
				Logger.log(Level.FINER, "EnumPrintServersTask is done.");
			}

		} catch (Exception e) {
			Logger.log(Level.FINER, "EnumPrintServersTask has FAILED: " + e.getMessage());

			status = 4;
		}

		// The listener is called on success, or once retryNumber has reached maxRetries, both of
		// which the constructor sets to 0.
		if ((retryNumber >= maxRetries) || (status == 3)) {
			taskListener.taskComplete(this);
		}
	}

	public List<PrinterGroup> getPrintServers() {
		return printServers;
	}

	private String enumerateServers() throws MalformedURLException, SmbException {
		List<SmbFile> serverList = new ArrayList<SmbFile>();
		String path = "";
		if( credentials.suffix != null && credentials.suffix.length() > 0 ) {
			path = credentials.suffix+"/";
		}
		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication( credentials.prefix, credentials.scope, credentials.name);
		SmbFile smbFile = new SmbFile("smb://"+path, auth);
		// Cleared first so lastError reflects only this walk.
		lastError = null;

		collectServers(smbFile, serverList);

		// Now build up the string to return. Each server is followed by a
		// semicolon.
		StringBuilder sb = new StringBuilder();
		for (SmbFile server : serverList) {
			sb.append(server.getUncPath());
			sb.append(";");
		}
		serverList.clear();
		smbFile = null;
		auth = null;

		return sb.toString();
	}

	/**
	 * Depth-first walk: workgroup entries are listed recursively, server entries are appended to
	 * serverList, and other types are ignored. A failed listFiles does not throw: it is logged,
	 * lastError is set and this level adds nothing, so the walk goes on with sibling workgroups
	 * and lastError keeps only the latest failure.
	 */
	private void collectServers(SmbFile smbFile, List<SmbFile> serverList) throws SmbException {
		SmbFile[] servers = null;
		try {
			servers = smbFile.listFiles();
		} catch (Exception e) {
			String msg = "While obtaining list of network print servers in: " + smbFile.getName() + " as userID: "
					+ "\\\\" + credentials.prefix + "\\" + credentials.scope + ", encountered Exception: "
					+ e.getClass().getName() + ": " + e.getMessage();
			Logger.log(Level.FINE, msg);
			
			if( e instanceof SmbAuthException ) {
				lastError = e.getMessage();
			} else if( e instanceof SmbException ) {
				SmbException se = (SmbException)e;
				// When the root cause's message equals one of the credential fields, that field is
				// named in lastError; for example, a message equal to prefix gives "Unknown Domain
				// Name: " followed by it.
				Throwable t = se.getRootCause();
				if( t == null ) {
					lastError = se.getMessage();
				} else {
					String errMsg = t.getMessage();
					if( errMsg.equals(credentials.prefix) ) {
						lastError = "Unknown Domain Name: "+errMsg;
					} else if( errMsg.equals(credentials.scope) ) {
						lastError = "Unknown User ID: "+errMsg+" or bad password.";
					} else if( errMsg.equals(credentials.name) ) {
						lastError = "Unknown User ID: "+errMsg+"or bad password.";
					} else {
						lastError = "Unrecognized error: "+se.toString();
					}
				}
			} else {
				lastError = e.getMessage();
			}
		}

		if (servers == null) {
			return;
		}
		for (int i = 0; i < servers.length; i++) {
			// Checked before each entry, so a cancel stops the walk at every depth.
			if (status == 6) { // The user cancelled the task
				return;
			}
			if (servers[i].getType() == SmbFile.TYPE_WORKGROUP) {
				collectServers(servers[i], serverList); // Recursive call
			} else if (servers[i].getType() == SmbFile.TYPE_SERVER) {
				serverList.add(servers[i]);
			}
		}
	}
}
