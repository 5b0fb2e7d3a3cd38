/*
 * Lists the printer share names of one print server on a worker task. On Windows with the native
 * library loaded, a JNI call returns them; elsewhere listShares asks the server over SMB with
 * jcifs, using credentials that setCredentials must supply beforehand. Both paths give a
 * semicolon-delimited list of UNC names. run keeps the names that belong to this server, reduces
 * them to share names and sorts them, then reports status 3, or 4 on any exception, to the task
 * listener.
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
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * Lists the printer shares of a print server.
 */
public class EnumPrintSharesTask extends AsynchronousTask {
	private PrinterGroup server;
	private List<String> shares;
	/**
	 * Per instance, unlike the static credentials of EnumPrintServersTask; listShares reads its
	 * fields, so it must be set before run takes the SMB path.
	 */
	private QualifiedKey credentials = null;
	private String lastError = null;

	public EnumPrintSharesTask(TaskListener taskListener, PrinterGroup aServer) {
		super(taskListener);
		int taskID = 1;

		server = aServer;
		poolName = "EnumPrintSharesTask";
		this.taskID = taskID;
		maxActiveCount = 1;
		timeout = 0;

		retryNumber = 0;
		maxRetries = 0;

		status = 0;
		statusMessage = "";

		setName(poolName);
	}
	
	public void setCredentials(QualifiedKey key) {
		this.credentials = key;
	}

	/**
	 * Enumerates the printer shares of the server and notifies the task listener.
	 */
	@Override
	public void run() {
		initBeforeRun();
		
		// Replaced on each run, so getShares holds only the latest result and stays empty when
		// listing fails.
		shares = new ArrayList<String>();

		Logger.log(Level.FINER, "Starting enum printers task.");
		try {
			String printers = null;
			
			if( AppEnvironment.isWindows() && JNIWindows.libraryOK == true ) {
				// The Java literal is two backslashes, so the argument is the group key, two
				// backslashes, then the server label.
				printers = JNIWindows.getPrinterList(server.getGroupKey()+"\\\\"+server.getLabel());
				Logger.log(Level.FINER, "JNI Finished!");
			} else {
				printers = listShares(server.getLabel());
			}
	
			if (status == 6) { // The user pressed cancel
				// Callback the caller
				if (taskListener != null) {
					taskListener.taskComplete(this);
				}
				return;
			}

			// A null list from the JNI call makes the tokenizer throw, and the catch below turns
			// that into status 4.
			StringTokenizer st = new StringTokenizer(printers, ";", false);
			String uncName;
			String prefix;
			String shareName;
			while (st.hasMoreTokens()) {
				uncName = st.nextToken();
				// An entry with no host part is kept as this server's; one whose host differs from
				// the label, ignoring case, is skipped.
				prefix = PrinterGroup.getHostName(uncName);
				if (prefix.length() > 0) { // Only keep shares of this server.
					if (!prefix.equalsIgnoreCase(this.server.getLabel())) {
						continue;
					}
				}
				shareName = PrinterGroup.getResourceName(uncName);
				// Entries that name only a host, with no share, add nothing.
				if (shareName.length() > 0) {
					shares.add(shareName);
				}
			}
			// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
			Collections.sort(shares);

			status = 3;
			Logger.log(Level.FINER, "EnumPrintSharesTask is done.");

		} catch (Exception e) {
			Logger.log(Level.FINER, "EnumPrintSharesTask has FAILED: "
					+ e.getMessage());

			status = 4;
		}

		if ((retryNumber >= maxRetries) || (status == 3)) {
			taskListener.taskComplete(this);
		}
	}

	public List<String> getShares() {
		return shares;
	}

	/**
	 * Throws when the listing fails, with the cause kept in lastError.
	 */
	private String listShares(String server) throws MalformedURLException, SmbException {
		List<SmbFile> shareList = new ArrayList<SmbFile>();

		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication( credentials.prefix, credentials.scope, credentials.name);
		// Listing the server URL makes jcifs return the server's shares rather than files.
		SmbFile smbFile = new SmbFile("smb://" + server + "/", auth);

		SmbFile[] shares = null;
		try {
			shares = smbFile.listFiles();
		} catch (Exception e) {
			String msg = "While obtaining list of network print shares on server: " + server + " as userID: "
					+ "\\\\" + credentials.prefix + "\\" + credentials.scope + ", encountered Exception: "
					+ e.getClass().getName() + ": " + e.getMessage();
			Logger.log(Level.FINE, msg);
			
			// The listing failure is wrapped in an unchecked exception, which run's catch turns
			// into status 4.
			lastError = e.getMessage();
			throw new RuntimeException(e);
		}

		if (shares == null) {
			return "";
		}
		for (int i = 0; i < shares.length; i++) {
			// On cancel the shares found so far are still returned, but run drops them when it
			// sees status 6.
			if (status == 6) { // The user cancelled the task
				break;
			}
			// Only printer-type shares are kept; shares of any other type are skipped.
			if (shares[i].getType() == SmbFile.TYPE_PRINTER) {
				shareList.add(shares[i]);
			}
		}

		// Now build up the string to return. Each share's UNC path loses its
		// last character and is followed by a semicolon.
		StringBuilder sb = new StringBuilder();
		for (SmbFile share : shareList) {
			sb.append(share.getUncPath());
			sb.setLength(sb.length() - 1);
			sb.append(";");
		}
		shareList.clear();
		shareList = null;
		smbFile = null;
		auth = null;

		return sb.toString();
	}

}
