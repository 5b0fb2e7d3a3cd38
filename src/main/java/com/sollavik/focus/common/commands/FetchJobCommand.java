/*
 * Fetches a stored print job's data file and returns it to a client, and also builds the request
 * that asks for one. On the server side, each of processPlain, processXML and streamResponse
 * follows the same chain: validate credentials, look up the document info, check the data file,
 * then emit either a configured error or the job attributes plus the file content. The content is
 * cut into 32 KiB parts, each Base64-encoded. processPlain and processXML store their text in the
 * inherited responseString field, while streamResponse writes straight to an output stream,
 * optionally gzip-compressed.
 */
package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.Base64;
import com.sollavik.focus.common.webserver.HttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class FetchJobCommand extends JobCommand {
	
	/**
	 * 32768 bytes per job data part. It is kept as a long so that numParts * BUFFER_SIZE_LONG is
	 * computed in long arithmetic for large files.
	 */
	private static final long BUFFER_SIZE_LONG = 32 * 1024;
	/**
	 * Int form of the part size, used for byte array sizes and to compare against the count
	 * returned by read().
	 */
	private static final int BUFFER_SIZE_INT = (int) BUFFER_SIZE_LONG;

	public FetchJobCommand() {
		super();
	}

	public FetchJobCommand(String clientVersionString) {
		super(clientVersionString);
	}

	public FetchJobCommand(String clientVersionString, Integer commandID) {
		super(clientVersionString, commandID);
	}

	public FetchJobCommand(String clientVersionString, Credentials credentials) {
		super(clientVersionString, credentials);
	}

	/**
	 * Plain output joins key=value fields with '?', for example
	 * "return_code=0?job_parts=2?job_data_0=...?job_data_1=...", with the attributes from
	 * formatJobAttributes in between. Each error branch replaces the buffer with the configured
	 * error text, so no return_code=0 is ever mixed into it.
	 */
	@Override
	protected void processPlain() {

		StringBuilder buffer = new StringBuilder();

		if (validateCredentials()) {
			// getDocumentInfo() is called first in this chain, and the later branches read the
			// documentInfo field, so the order of these tests matters.
			if (getDocumentInfo() == null) {
				Logger.log(Level.FINER, "Could not get documentInfo!");
				Logger.log(Level.FINER, "  printerURI: " + printerURI);
				Logger.log(Level.FINER, "  PTID: " + PTID);
				if (jobID > 0) {
					Logger.log(Level.FINER, "  jobID: " + jobID.toString());
				}

				buffer = new StringBuilder(
						AppEnvironment.getConfigObject("FAPIJobNotFound").getPlainText());
			}

			else if (!checkDataFile(documentInfo)) {
				Logger.log(Level.FINER,
						"Got documentInfo, but data file is gone!");
				Logger.log(Level.FINER, "  printerURI: " + printerURI);
				Logger.log(Level.FINER, "  PTID: " + PTID);
				if (jobID > 0) {
					Logger.log(Level.FINER, "  jobID: " + jobID.toString());
				}

				buffer = new StringBuilder(AppEnvironment.getConfigObject(
						"FAPIJobDataNotFound").getPlainText());
			}

			else {
				buffer.append("return_code=0");
				formatJobAttributes(buffer, documentInfo);

				// The whole file is read into memory here before any part is encoded, so memory
				// use grows with the file size.
				List<byte[]> dataParts = getJobDataParts(documentInfo);

				buffer.append("?job_parts=" + dataParts.size());
				for (int i = 0; i < dataParts.size(); i++) {
					byte[] bytes = dataParts.get(i);
					buffer.append("?job_data_" + i + "="
							+ new String(Base64.encode(bytes)));
				}

			}

		} else {
			buffer = new StringBuilder(
					AppEnvironment.getConfigObject("FAPIPermissionDenied").getPlainText());
		}

		responseString = buffer.toString();
	}

	/**
	 * The response starts with the XML declaration in every case. It then holds either one element
	 * carrying error attributes, or a <commandName ... returnCode="0"> element wrapping the job
	 * attributes and a jobData element.
	 */
	@Override
	protected void processXML() {

		StringBuilder buffer = new StringBuilder(256);
		buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>"
				+ "\r\n");

		if (validateCredentials()) {
			if (getDocumentInfo() == null) {
				Logger.log(Level.FINER, "Could not get documentInfo!");
				Logger.log(Level.FINER, "  printerURI: " + printerURI);
				Logger.log(Level.FINER, "  PTID: " + PTID);
				Logger.log(Level.FINER, "  jobID: " + ((jobID > 0) ? jobID.toString() : ""));

				buffer.append("<"
						+ commandName
						+ " "
						+ getServerVersionAttribute()
						+ " "
						+ AppEnvironment.getConfigObject("FAPIJobNotFound")
								.getXMLAttributes() + " />");
			}

			else if (!checkDataFile(documentInfo)) {
				Logger.log(Level.FINER,"Got documentInfo, but data file is gone!");
				Logger.log(Level.FINER, "  printerURI: " + printerURI);
				Logger.log(Level.FINER, "  PTID: " + PTID);
				Logger.log(Level.FINER, "  jobID: " + (jobID > 0 ? jobID.toString() : ""));

				// The not-found case above writes its element inline, while this case and
				// permission denied go through addErrorResponseXML with the matching config key.
				addErrorResponseXML(commandName, "FAPIJobDataNotFound", buffer);			
			}

			else {
				Logger.log(Level.FINER, "FetchJobCommand got the job!");
								
				buffer.append("<");
				buffer.append(commandName);
				buffer.append(" ");
				buffer.append(getServerVersionAttribute());
				buffer.append(" returnCode=\"0\">");
				buffer.append("\r\n");

				formatJobAttributesXML(buffer, documentInfo);
				appendJobData(buffer, documentInfo);

				buffer.append("</");
				buffer.append(commandName);
				buffer.append(">");
			}

		}

		else {
			addErrorResponseXML(commandName, "FAPIPermissionDenied", buffer);
		}

		responseString = buffer.toString();
		Logger.log(Level.FINER, "FetchJobCommand response size: " + responseString.length());
	}

	/**
	 * Reads the bytes of a job and divides them into manageable pieces.
	 * 
	 * @return The list of the job data parts
	 */
	private List<byte[]> getJobDataParts(DocumentInfo documentInfo) {

		// Returns the parts read so far. An exception is logged and ends the loop, so a missing
		// file gives an empty list rather than an error.
		List<byte[]> dataParts = new ArrayList<byte[]>();
		InputStream inputStream = null;

		try {
			String dataFileName = ServerSettings.getPrintJobDirectory();
			Logger.log(Level.FINER,
					"Fetching data from file: " + dataFileName + File.separator
							+ documentInfo.getDataFileName());
			inputStream = new FileInputStream(documentInfo.getDataFile());

			byte[] buffer = new byte[BUFFER_SIZE_INT];
			int length;
			while ((-1 != (length = inputStream.read(buffer)))) {
				// A short read copies just the filled bytes, so the last part of a 70000-byte file
				// holds 70000 - 2*32768 = 4464 bytes.
				if (length != BUFFER_SIZE_INT) {
					byte[] shortBuf = new byte[length];
					System.arraycopy(buffer, 0, shortBuf, 0, length);
					dataParts.add(shortBuf.clone());
				} else {
					// The read buffer is reused on every pass, so a full part must be cloned;
					// otherwise every list entry would point to the same array and hold the last
					// bytes read.
					dataParts.add(buffer.clone());
				}
			}
			inputStream.close();

		} catch (Exception exception) {
			Logger.log(Level.FINER, exception.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ignored) {

				}
			}
		}

		return dataParts;
	}

	/**
	 * Writes the jobData elements and subelements.
	 */
	private void appendJobData(StringBuilder buffer, DocumentInfo documentInfo) {
		// Writes numParts and then one jobDataPart per read, indexed from 0. The closing
		// </jobData> is appended in finally, so the element is closed even when opening or reading
		// the file throws.
		buffer.append("  <jobData>" + "\r\n");

		InputStream inputStream = null;
		try {
			File dataFile = documentInfo.getDataFile();
			long sizeOfFile = dataFile.length();
			// Ceiling division by the part size: 70000 bytes gives 70000/32768 = 2, then 2*32768 =
			// 65536 < 70000, so 3 parts. An exact 65536 bytes stays at 2, and an empty file gives
			// 0.
			long numParts = sizeOfFile / BUFFER_SIZE_LONG;
			while (numParts * BUFFER_SIZE_LONG < sizeOfFile) {
				++numParts;
			}

			buffer.append("    <numParts>" + numParts + "</numParts>" + "\r\n");
			inputStream = new FileInputStream(dataFile);
			int count = 0;
			byte[] buf = new byte[BUFFER_SIZE_INT];
			int length;
			String base64Data = null;

			while (-1 != (length = inputStream.read(buf))) {
				// A full read encodes buf directly. A partial read is first copied so that no
				// stale bytes from an earlier read are encoded.
				if (length == BUFFER_SIZE_INT) {
					Logger.log(Level.FINER, "writing a full buffer; part count: "
							+ count);
					base64Data = new String(Base64.encode(buf));
				} else {
					Logger.log(Level.FINER,
							"writing a partial buffer; part count: " + count);
					byte[] shortBuf = new byte[length];
					System.arraycopy(buf, 0, shortBuf, 0, length);
					base64Data = new String(Base64.encode(shortBuf));
				}

				buffer.append("    <jobDataPart index=\"" + (count++) + "\">"
						+ "\r\n");
				buffer.append("      <partData>" + base64Data + "</partData>"
						+ "\r\n");
				buffer.append("    </jobDataPart>" + "\r\n");
			}
			inputStream.close();
		} catch (Exception exception) {
			Logger.log(Level.FINER, exception.getMessage());
		} finally {
			buffer.append("  </jobData>" + "\r\n");
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Writes the whole response directly to out instead of building responseString, so large files
	 * are never held in memory as a single string. The XML layout matches processXML, but the job
	 * data goes through streamJobData.
	 */
	public void streamResponse(boolean sendHeader, String version,
			String responseCode, boolean isConnectionPersistent, boolean isSSL,
			OutputStream out, int compressionType, String compressionFormat)
			throws IOException {

		Logger.log(Level.FINER, "This is streamResponse.");

		// The header always reports status 200 with content type text/html, whatever responseCode
		// is passed. An extra CRLF follows it before the body.
		if (sendHeader) {
			HttpUtil.writeResponseHeader(version, "200", isSSL, out,
					compressionType, "text/html");

			out.write("\r\n".getBytes());
		}

		OutputStream wrappedOutputStream = null;
		
		// compression type 2 is gzip
		if (compressionType == 2) {
			wrappedOutputStream = new GZIPOutputStream(out, BUFFER_SIZE_INT);
		} else {
			wrappedOutputStream = out;
		}

		// write the standard "header"...
		wrappedOutputStream.write(("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>" + "\r\n").getBytes());

		if (validateCredentials()) {
			Logger.log(Level.FINER, "credentials are validated!");

			if (getDocumentInfo() == null) {
				Logger.log(Level.FINE, "Could not get documentInfo!");
				Logger.log(Level.FINE, "  printerURI: " + printerURI);
				Logger.log(Level.FINE, "  PTID: " + PTID);
				Logger.log(Level.FINE, "  jobID: " + (jobID > 0 ? jobID.toString() : ""));

				wrappedOutputStream.write(("<" + commandName + " " + getServerVersionAttribute()
								+ " " + AppEnvironment.getConfigObject("FAPIJobNotFound").getXMLAttributes() + " />")
						.getBytes());
			}

			else if (!checkDataFile(documentInfo)) {
				Logger.log(Level.FINE,
						"Got documentInfo, but data file is gone!");
				Logger.log(Level.FINE, "  printerURI: " + printerURI);
				Logger.log(Level.FINE, "  PTID: " + PTID);
				Logger.log(Level.FINE, "  jobID: " + (jobID > 0 ? jobID.toString() : ""));

				wrappedOutputStream.write((
						"<"	+ commandName
						+ " " + getServerVersionAttribute() + " "
						+ AppEnvironment.getConfigObject("FAPIJobDataNotFound").getXMLAttributes() + " />").getBytes());
			}

			else {
				Logger.log(Level.FINER, "FetchJobCommand got the job!");
				
				wrappedOutputStream.write(("<" + commandName + " " + getServerVersionAttribute()
						+ " returnCode=\"0\">" + "\r\n").getBytes());

				Logger.log(Level.FINEST, "Sent the opening XML element...");
				
				StringBuilder buffer = new StringBuilder();
				formatJobAttributesXML(buffer, documentInfo);
				wrappedOutputStream.write(buffer.toString().getBytes());
				
				Logger.log(Level.FINEST, "... sent the attribute data...");
				
				streamJobData(wrappedOutputStream, documentInfo);
				
				Logger.log(Level.FINEST, "... sent the job data...");
				
				wrappedOutputStream.write(("</" + commandName + ">").getBytes());
				
				Logger.log(Level.FINEST, "... sent the closing XML element.");

			}

		}

		else {
			Logger.log(Level.FINER, "credentials not validated; permission denied!");

			wrappedOutputStream.write(("<" + commandName + " "
					+ getServerVersionAttribute() + " "
					+ AppEnvironment.getConfigObject("FAPIPermissionDenied").getXMLAttributes()
					+ ">" + "\r\n" + "blah" + "</" + commandName + ">").getBytes());
		}

		wrappedOutputStream.flush();
		
		// Closing the GZIPOutputStream finishes the compressed data and writes the gzip trailer,
		// and it also closes the underlying out. That is why only the gzip case closes here.
		if (compressionType == 2) {
			wrappedOutputStream.close();
		}
		
		out.flush();
		
		Logger.log(Level.FINER, "streamResponse done.");
	}

	/**
	 * Streaming form of appendJobData. It writes each part as soon as it is encoded and flushes
	 * after each one, so only one 32 KiB buffer and its Base64 text are held at a time.
	 */
	private void streamJobData(OutputStream out, DocumentInfo documentInfo) {
		Logger.log(Level.FINER, "This is streamJobData...");
		
		InputStream inputStream = null;
		
		try {
			// Unlike appendJobData, the closing </jobData> is written inside the try block, so it
			// is only sent when every read and write succeeds.
			transmit(out, "  <jobData>" + "\r\n");
			
			File dataFile = documentInfo.getDataFile();
			long sizeOfFile = dataFile.length();
			long numParts = sizeOfFile / BUFFER_SIZE_LONG;
			while (numParts * BUFFER_SIZE_LONG < sizeOfFile) {
				++numParts;
			}
			
			Logger.log(Level.FINER, "will be sending: " + numParts + " data parts.");
			
			transmit(out, "    <numParts>" + numParts + "</numParts>" + "\r\n");
			
			inputStream = new FileInputStream(dataFile);
			int count = 0;
			byte[] buf = new byte[BUFFER_SIZE_INT];
			int length;
			String base64Data = null;
			
			while (-1 != (length = inputStream.read(buf))) {
				if (length == BUFFER_SIZE_INT) {
					Logger.log(Level.FINER, "writing a full buffer; part count: " + count);
					base64Data = new String(Base64.encode(buf));
				} else {
					Logger.log(Level.FINER,
							"writing a partial buffer; part count: " + count);
					byte[] shortBuf = new byte[length];
					System.arraycopy(buf, 0, shortBuf, 0, length);
					base64Data = new String(Base64.encode(shortBuf));
				}
				
				transmit(out, "    <jobDataPart index=\"" + (count) + "\">" + "\r\n");
				transmit(out, "      <partData>" + base64Data + "</partData>" + "\r\n");
				transmit(out, "    </jobDataPart>" + "\r\n");
				out.flush();
				
				// pause briefly every fifth part
				if ((count++ % 5) == 0) {
					try {
						Thread.sleep(25);
					} catch (InterruptedException ignored) {
					}
				}
			}
			
			transmit(out, "  </jobData>" + "\r\n");
			out.flush();
			
		} catch (Exception exception) {
			Logger.log(Level.FINER, exception.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ignored) {
				}
			}
		}
		
		Logger.log(Level.FINER, "...leaving streamJobData().");
	}

	/**
	 * Converts the text with String.getBytes(), which uses the platform default charset.
	 */
	private void transmit(OutputStream out, String s) throws IOException {
		out.write(s.getBytes());
	}
	
	/**
	 * Builds the query string for sending this command. Its fields are fcsAPIfunc, clientSWVer,
	 * commandID, any non-empty credentials, PTID, jobID and ippCommand.
	 */
	@Override
	public String getRequestString() {
		// Must run before getCommandID() below, which is then appended with toString().
		setCommandID();

		StringBuilder params = new StringBuilder(1024);

		params.append("fcsAPIfunc=" + commandName);
		params.append(appendParameter("clientSWVer", serverVersion));
		params.append(appendParameter("commandID", getCommandID().toString()));

		// Credential fields are added only when they are non-null and non-empty, URL-encoded.
		if (getCredentials() != null) {
			if (getCredentials().username != null
					&& !getCredentials().username.equals("")) {
				params.append("&userName=" + safeURLEncoder(getCredentials().username));
			}
			if (getCredentials().password != null
					&& !getCredentials().password.equals("")) {
				params.append("&password=" + safeURLEncoder(getCredentials().password));
			}
		}

		if (getEndUserCredentials() != null) {
			if (getEndUserCredentials().username != null
					&& !getEndUserCredentials().username.equals("")) {
				params.append("&end_user_name="
						+ safeURLEncoder(getEndUserCredentials().username));
			}
			if (getEndUserCredentials().password != null
					&& !getEndUserCredentials().password.equals("")) {
				params.append("&end_user_password="
						+ safeURLEncoder(getEndUserCredentials().password));
			}
		}

		// PTID is appended only when non-empty and is not URL-encoded, unlike the credential
		// values.
		if (PTID != null && !PTID.equals("")) {
			params.append("&PTID=" + PTID);
		}

		// jobID is sent whenever it is non-null, including zero or negative values, while the
		// server-side logging only prints it when it is greater than 0.
		if (jobID != null) {
			params.append("&jobID=" + jobID.toString());
		}

		params.append(appendParameter("ippCommand", getIsIPPCommand() ? "true"
				: "false"));

		return params.toString();
	}

}
