/*
 * Models one IPP message, either a request or a response, and sends requests over HTTP. A message
 * is either parsed from bytes by construct or built up with the setters and setAttributeValue.
 * construct reads the 8-byte header and then attribute groups until the end tag. Groups live in
 * two collections kept in step: a map keyed by type and per-type order for lookup, and a list in
 * arrival order that drives serialization and index-based access. Sending follows
 * openIPPConnection, then writeIPPConnection for the print data, then closeIPPConnection, which
 * parses the HTTP reply into a new response object; all three are synchronized on the instance.
 */
package com.sollavik.focus.common.pii;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

public class IPPTransport {
	public static final int IPP_DEFAULT_PORT = 631;

	/**
	 * These bounds are inclusive and are checked by construct against the parsed version; a
	 * version outside 0x0100 through 0x0200 makes parsing throw BadIPPVersionException. New
	 * objects start at IPP_DEFAULT_VERSION.
	 */
	private static final short IPP_MIN_VERSION = 0x0100;
	private static final short IPP_MAX_VERSION = 0x0200;
	private static final short IPP_DEFAULT_VERSION = 0x0101;

	/**
	 * Written as four bytes after the operation ID or status; validate rejects a value of 0.
	 */
	private int requestID;
	/**
	 * Only one of operationID and status is serialized: bRequest decides which one fills header
	 * bytes 2 and 3, both when parsing and when writing.
	 */
	private short operationID;
	private short version;
	private short status;
	/**
	 * In-memory print data. It is filled only by the byte-array constructor, when the input runs
	 * past the attribute groups, or by setPrintData.
	 */
	private byte[] printData;
	/**
	 * Keyed by getGroupHash(type, order), so several groups of the same type are told apart by
	 * their order number.
	 */
	private Map<String, PIIAttributeGroup> groups;
	/**
	 * Holds the same group objects as groups, in the order they were parsed or created.
	 * getIPPFormattedData writes groups in this order, and the index-based getters count through
	 * this list.
	 */
	private List<PIIAttributeGroup> orderedGroups;
	private boolean bRequest;
	private boolean trustAllSSLCerts;
	private String printerURI;
	/**
	 * In milliseconds; openIPPConnection applies it as both the read timeout and the connect
	 * timeout of the HTTP client.
	 */
	private int timeOut = 60000; // one minute

	/**
	 * httpClient and outputStream are both non-null only between a successful openIPPConnection
	 * and closeIPPConnection; writes and close throw PIIStreamException when either is null.
	 */
	private HttpClient httpClient = null;
	private OutputStream outputStream;

	/**
	 * Source for getPrintData(byte[]); streamPrintJobSize counts how many bytes may still be read
	 * from it.
	 */
	private InputStream printJobStream = null;
	private File printJobFile = null;
	private int streamPrintJobSize;
	
	private boolean enableProxy = false;
	
	public static final String DEFAULT_ATTRIBUTE_ENCODING = "utf-8";

	/**
	 * When constructing an empty IPP object, indicate if it will be a request
	 * or a response
	 * 
	 * @param requestOrResponse
	 *            true = create IPP Request, false = create IPP Response
	 */
	public IPPTransport(boolean requestOrResponse) {
		init(requestOrResponse);
	}

	/**
	 * When constructed from an InputStream, indicate if it will be a request or
	 * a response
	 * 
	 * @param requestOrResponse
	 *            true = create IPP Request, false = create IPP Response
	 * @param inputStream
	 * @param streamSize
	 */
	public IPPTransport(boolean requestOrResponse, InputStream inputStream, int streamSize)
			throws BadIPPDataException, BadIPPOperationException, BadIPPVersionException {
		PiiUtility.log("Using IPP formatted data to construct IPPTransport object; using (boolean, InputStream, int) constructor.");
		init(requestOrResponse);
		// construct leaves printJobStream set to inputStream and streamPrintJobSize set to
		// streamSize minus the header bytes, so the rest of inputStream is read as print data
		// through getPrintData(byte[]).
		construct(inputStream, streamSize);
	}

	/**
	 * When constructed from a byte array, indicate if it will be a request or a
	 * response
	 * 
	 * @param inputData
	 *            Complete input request as a byte array
	 * @param requestOrResponse
	 *            true = create IPP Request, false = create IPP Response
	 * @throws BadIPPDataException
	 *             If buffer is invalid
	 */
	public IPPTransport(boolean requestOrResponse, byte[] inputData) throws BadIPPDataException, BadIPPOperationException,
			BadIPPVersionException {
		PiiUtility.log("Using IPP formatted data to construct IPPTransport object; using (boolean, byte[]) constructor.");
		init(requestOrResponse);
		int size = inputData.length;
		ByteArrayInputStream bufIn = new ByteArrayInputStream(inputData);
		// construct returns how many bytes the header and groups used. For example, a 100-byte
		// array whose header and groups take 60 bytes has its last 40 bytes copied into printData.
		int constructorBytesRead = construct(bufIn, size);
		if (constructorBytesRead < size) { // if we only consumed part of the
											// inputData
			int jobSize = size - constructorBytesRead;
			PiiUtility.log("Got print job data: size = " + jobSize + " bytes.");
			printData = new byte[jobSize];
			System.arraycopy(inputData, constructorBytesRead, printData, 0, jobSize);
		}
	}

	/**
	 * @param requestOrResponse
	 *            true = create IPP Request, false = create IPP Response
	 * @param inputData
	 *            Complete input request as a byte array, excluding the print
	 *            job data stream
	 * @param inputStream
	 *            Complete print job data as an InputStream
	 * @param streamSize
	 *            size of the input stream
	 */
	public IPPTransport(boolean requestOrResponse, byte[] inputData, InputStream inputStream, int streamSize)
			throws BadIPPDataException, BadIPPOperationException, BadIPPVersionException {
		PiiUtility.log("Using IPP formatted data to construct IPPTransport object; using (boolean, byte[], InputStream, int) constructor.");
		init(requestOrResponse);
		ByteArrayInputStream bufIn = new ByteArrayInputStream(inputData);
		// The size passed is the header length plus streamSize. When inputData is exactly the
		// header, subtracting the consumed bytes in construct leaves streamSize as
		// streamPrintJobSize, and the next line swaps in the job stream as the source.
		construct(bufIn, inputData.length + streamSize);
		printJobStream = inputStream;
	}

	/**
	 * @param requestOrResponse
	 *            true = create IPP Request, false = create IPP Response
	 * @param inputData
	 *            Complete input request as a byte array, excluding the print
	 *            job data stream
	 * @param printJobFile
	 *            Complete print job data as a reference to a temporary file
	 */

	public IPPTransport(boolean requestOrResponse, byte[] inputData, File printJobFile) throws BadIPPDataException,
			BadIPPOperationException, BadIPPVersionException {
		PiiUtility.log("Using IPP formatted data to construct IPPTransport object; using (boolean, byte[], File) constructor.");
		init(requestOrResponse);
		ByteArrayInputStream bufIn = new ByteArrayInputStream(inputData);
		// Only inputData.length is passed, so no stream-based print data is counted; the job data
		// is reached through printJobFile instead.
		construct(bufIn, inputData.length);
		this.printJobFile = printJobFile;
	}

	public void setEnableProxy(boolean enableProxy) {
		this.enableProxy = enableProxy;
	}
	
	public boolean getEnableProxy() {
		return enableProxy;
	}

	/**
	 * Resets the header fields, printer URI, certificate flag and print data, and gives groups and
	 * orderedGroups new empty collections; every constructor calls this before any parsing.
	 */
	private void init(boolean requestOrResponse) {
		bRequest = requestOrResponse;
		version = IPP_DEFAULT_VERSION;
		status = 0;
		operationID = 0x00;
		requestID = 0x00;
		printerURI = null;
		trustAllSSLCerts = false;
		printData = null;
		groups = new HashMap<String, PIIAttributeGroup>();
		orderedGroups = new ArrayList<PIIAttributeGroup>();
	}

	// Returns the number of bytes consumed by the IPP header and attribute groups
	@SneakyThrows
	private int construct(InputStream inputStream, int streamSize) throws BadIPPDataException, BadIPPOperationException,
			BadIPPVersionException {
		// Reads in a fixed order: 2 bytes of version, 2 bytes of operation ID or status, 4 bytes
		// of request ID, then tag-led groups until tag 3 appears.
		byte[] byteBuffer = new byte[10];
		byte[] tempBuffer = null;
		int consumedByteCount = 0;
		// One occurrence counter per tag value, 0 through 15; each counter supplies the order part
		// of a group key, so a second group of type 4 is stored under order 1.
		int[] oGrpCount = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

		// The catch logs and rethrows any exception, and @SneakyThrows lets checked exceptions
		// that are not in the throws clause leave the method unwrapped.
		try {
			// Read the IPP version byte array
			PiiUtility.readData(inputStream, byteBuffer, 0, 2, 120000);
			version = PiiUtility.getVersion(byteBuffer);
			// For example, 0x0101 passes and 0x0201 is rejected.
			if (version < IPP_MIN_VERSION || version > IPP_MAX_VERSION) {
				throw new BadIPPVersionException(Short.toString(version));
			}

			// Read the IPP OperationID value --OR--
			// Read the IPP Status value.
			PiiUtility.readData(inputStream, byteBuffer, 0, 2, 120000);
			if (bRequest) { // This is a request
				// The value is the high byte times 256 plus the low byte; only operation IDs from
				// 0 through 0x1b are accepted.
				operationID = (short) ((byteBuffer[0] * 256) + byteBuffer[1]);
				if ((operationID < 0) || (operationID > 0x1b))
					throw new BadIPPOperationException("Invalid operation ID: " + operationID);
			} else { // This is a response
				status = (short) ((byteBuffer[0] * 256) + byteBuffer[1]);
				// Only an upper bound is checked: for example, 0x0406 passes and 0x050A is
				// rejected.
				if (status > 0x509) {
					throw new BadIPPDataException("Invalid response status code: " + status);
				}
			}

			// read the Request ID
			PiiUtility.readData(inputStream, byteBuffer, 0, 4, 120000);
			requestID = PiiUtility.byteArray2int(byteBuffer);

			// Eight bytes: 2 + 2 + 4 for the fields read above. Each group then adds the size it
			// reports.
			consumedByteCount = 8; // the version, status/operationID and
									// requestID
			// Next read the initial delimeter tag
			tempBuffer = new byte[3];
			PiiUtility.readData(inputStream, tempBuffer, 0, 3, 120000);
			// the first byte of tempBuffer holds the tag of the next group or the end tag
			while ((byteBuffer[0] = tempBuffer[0]) != 3) {
				byte gType = byteBuffer[0];
				if (gType < 1 || gType > 7) {
					// Tags outside 1 through 7 are treated as type 5, so an unknown group tag is
					// still parsed and stored under type 5.
					gType = 5;
				}

				PIIAttributeGroup newGroup = new PIIAttributeGroup(gType, inputStream, tempBuffer);

				int tempByteCount = newGroup.getConsumedIPPDataSize();
				// A group that reports zero consumed bytes ends parsing with BadIPPDataException.
				if (tempByteCount == 0) {
					throw new BadIPPDataException("Met invalid ipp data!");
				} else {
					consumedByteCount += tempByteCount;
				}
				// The post-increment uses the current count as this group's order, then advances
				// the count for the next group of the same type.
				String tempHash = getGroupHash(gType, (byte) oGrpCount[gType]++);
				groups.put(tempHash, newGroup);
				orderedGroups.add(newGroup);
			}

			if (byteBuffer[0] != 3) {
				throw new BadIPPDataException("There is no IPP_END_OF_ATTRIBUTES tag!");
			}

			// We're dealing with the IPP spooling data
			printJobStream = inputStream;
			// The bytes left after the header and groups; getPrintData(byte[]) reads at most this
			// many from printJobStream.
			streamPrintJobSize = streamSize - consumedByteCount;

		} catch (Exception e) {
			PiiUtility.log("Caught IOException: " + e.getMessage());
			throw e;
		}

		PiiUtility.log("Exit constructing IPPTransport from ipp stream.");
		return consumedByteCount;
	}

	public void setVersion(short version) {
		this.version = version;
	}

	/**
	 * @return The size of the IPP formatted data, including the
	 *         IPS_END_OF_ATTRIBUTES tag, but without any Print Data
	 */
	public int getIPPDataSize() {
		// An object with no groups reports 0 rather than the bare header size.
		if (groups.isEmpty())
			return 0;
		// The base of 9 is 2 version bytes + 2 operation or status bytes + 4 request ID bytes + 1
		// end tag byte; each group's formatted size is then added.
		int dataSize = 9;
		for (PIIAttributeGroup tempGroup : groups.values()) {
			dataSize += tempGroup.getIPPFormattedAttributeGroupDataSize();
		}
		return dataSize;
	}

	/**
	 * This method should only be used to retrieve IPP data without Print Data.
	 */
	public byte[] getIPPFormattedData() {
		// Writes the layout that construct reads. Each short is split into a high byte (value /
		// 256) and a low byte (value % 256), so version 0x0101 becomes 1, 1. Then come four
		// request ID bytes, the groups in orderedGroups order, and tag 3 to end the attributes.
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream(256);

			outStream.write((byte) (this.version / 256));
			outStream.write((byte) (this.version % 256));

			if (bRequest) {
				outStream.write((byte) (this.operationID / 256));
				outStream.write((byte) (this.operationID % 256));
			} else {
				outStream.write((byte) (this.status / 256));
				outStream.write((byte) (this.status % 256));
			}

			outStream.write(PiiUtility.int2ByteArray(this.requestID));

			int groupCount = orderedGroups.size();

			for (int i = 0; i < groupCount; i++) {
				PIIAttributeGroup tempGroup = orderedGroups.get(i);

				outStream.write(tempGroup.getIPPFormattedAttributeGroupData());
			}

			outStream.write(3);

			return outStream.toByteArray();

		} catch (IOException e) {
			// This should never happen
			return new byte[] {0};
		}
	}

	public short getVersion() {
		return version;
	}

	public short getOperationID() {
		return operationID;
	}

	public int getRequestID() {
		return requestID;
	}

	public byte[] getPrintData() {
		return printData;
	}
	
	public int getPrintData(byte[] byteBuffer) throws IOException {
		// The read never asks for more than the remaining counted size, so bytes after the print
		// data are left unread. The count shrinks by each read's result.
		int bytesRead = printJobStream.read(byteBuffer, 0, Math.min(byteBuffer.length, streamPrintJobSize));
		streamPrintJobSize -= bytesRead;
		return bytesRead;
	}
	
	public File getPrintJobFile() {
		return printJobFile;
	}

	public short getStatus() {
		return status;
	}

	public PIIItem[] getAttributeValue(byte group, String name) throws AttributeGroupException {
		return getAttributeValue(group, 0, name);
	}

	public PIIItem[] getAttributeValue(byte group, int groupOrder, String name) throws AttributeGroupException {
		// groupOrder chooses among several groups of the same type; the overloads without it use
		// order 0, the first such group.
		PIIAttributeGroup pagTarget = getAttributeGroup(group, groupOrder);
		if (pagTarget == null) {
			throw new AttributeGroupException("No group found of type " + group + ".");
		}
		return pagTarget.getAttributeValue(name);
	}

	public byte getAttributeType(byte group, String name) throws AttributeGroupException {
		return getAttributeType(group, 0, name);
	}

	public byte getAttributeType(byte group, int groupOrder, String name) throws AttributeGroupException {
		PIIAttributeGroup pagTarget = getAttributeGroup(group, groupOrder);
		if (pagTarget == null) {
			throw new AttributeGroupException("No group found of type " + group);
		}
		return pagTarget.getAttributeType(name);
	}

	public PIIAttribute getAttribute(byte group, String name) throws AttributeGroupException {
		return getAttribute(group, 0, name);
	}

	public PIIAttribute getAttribute(byte group, int groupOrder, String name) throws AttributeGroupException {
		PIIAttributeGroup pagTarget = getAttributeGroup(group, groupOrder);
		if (pagTarget == null) {
			throw new AttributeGroupException("No group found of type " + group);
		}
		return pagTarget.getAttribute(name);
	}

	public void setPrinterURI(String printURI) {
		printerURI = printURI;
	}

	public void setTrustAllSSLCerts(boolean trustAllSSLCerts) {
		this.trustAllSSLCerts = trustAllSSLCerts;
	}

	public boolean setAttributeValue(byte groupType, String attributeName, byte attributeType, String attributeValue,
			boolean noValueAsSeparateAttribute) {
		return setAttributeValue(groupType, 0, attributeName, attributeType, attributeValue, noValueAsSeparateAttribute);
	}

	public boolean setAttributeValue(byte groupType, String attributeName, byte attributeType, byte[] attributeValue,
			boolean noValueAsSeparateAttribute) {
		return setAttributeValue(groupType, 0, attributeName, attributeType, attributeValue, noValueAsSeparateAttribute);
	}

	public boolean setAttributeValue(byte groupType, int groupOrder, String attributeName, byte attributeType,
			String attributeValue, boolean noValueAsSeparateAttribute) {
		try {
			// These four attribute types are encoded as UTF-8. Every other type, and these four
			// too if UTF-8 is unavailable, falls through to the platform default charset. A null
			// value stays null.
			if (attributeType == 53 || attributeType == 65 || attributeType == 54 || attributeType == 66) {
				return setAttributeValue(groupType, groupOrder, attributeName, attributeType, (attributeValue == null) ? null
						: attributeValue.getBytes(DEFAULT_ATTRIBUTE_ENCODING), noValueAsSeparateAttribute);
			}
		} catch (UnsupportedEncodingException e) {
		}
		return setAttributeValue(groupType, groupOrder, attributeName, attributeType, (attributeValue == null) ? null
				: attributeValue.getBytes(), noValueAsSeparateAttribute);
	}

	@SneakyThrows
	public boolean setAttributeValue(byte groupType, int groupOrder, String attributeName, byte attributeType,
			byte[] attributeValue, boolean noValueAsSeparateAttribute) {

		// Group types 0 through 7 and attribute types 16 through 74 are accepted, and any others
		// throw. @SneakyThrows lets these exceptions out without a throws clause.
		if (groupType < 0 || groupType > 7) {
			throw new AttributeGroupException("Attribute group out of bounds!");
		} else if (attributeType < 16 || attributeType > 74) {
			throw new AttributeException("Attribute type unsupported!");
		}

		PIIAttributeGroup pagTarget = getAttributeGroup(groupType, groupOrder);

		// A missing group is created under the requested order and appended to orderedGroups, so
		// serialized order follows creation order, not type or order number.
		if (pagTarget == null) {
			pagTarget = new PIIAttributeGroup(groupType);
			String tempHash = getGroupHash(groupType, groupOrder);
			groups.put(tempHash, pagTarget);
			orderedGroups.add(pagTarget);
		}

		return pagTarget.setAttributeValue(attributeName, attributeType, attributeValue, noValueAsSeparateAttribute);
	}

	public void setRequestID(int requestID) {
		this.requestID = requestID;
	}

	public void setOperationID(short operationID) {
		this.operationID = operationID;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	public void setPrintData(byte[] printData) {
		this.printData = printData;
	}

	public boolean validate() {

		// Requires a non-zero operation ID and request ID. Group 1 must also hold
		// attributes-charset, attributes-natural-language and printer-uri. A PIIException from a
		// lookup yields false instead of propagating.
		try {
			// 1. Are the the required request attributes present?

			if (operationID == 0) {
				PiiUtility.log("Error -- there is no operation ID!");
				return false;
			}

			if (requestID == 0x00) {
				PiiUtility.log("Error -- there is no request ID!");
				return false;
			}

			if (getAttributeValue((byte) 1, "attributes-charset") == null) {
				PiiUtility.log("Error -- there is no attributes-charset setting.");
				return false;
			}

			if (getAttributeValue((byte) 1, "attributes-natural-language") == null) {
				PiiUtility.log("Error -- there is no attributes-natural-language setting.");
				return false;
			}

			if (getAttributeValue((byte) 1, "printer-uri") == null) {
				PiiUtility.log("Error -- there is no printer-uri settings.");
				return false;
			}
		} catch (PIIException e) {
			return false;
		}

		return true;
	}

	public void setTimeOut(int i) {
		timeOut = i;
	}

	public synchronized void openIPPConnection(int printDataSize) throws PIIException {
		// Only a request that passes validate may connect: a response throws PIIStreamException,
		// and a failed validation throws PIIException. printDataSize is given to the client as
		// extra length on top of the serialized header.
		if (bRequest) {
			if (validate()) {
				// A stream and client left over from an earlier open are closed and released
				// first, so calling this again starts a fresh connection.
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (Throwable e) {
					}
					try {
						outputStream = null;
					} catch (Throwable e) {
					}
				}

				HttpUtil.cleanupResource(httpClient);
				try {
					// The header is serialized at this point, so attribute changes made after
					// opening are not sent.
					byte[] ippData = getIPPFormattedData();
					this.httpClient = new HttpClient(printerURI, ippData);
					httpClient.setRequestMethod("POST");
					httpClient.setUserAgent(AppEnvironment.getInstance().getPocVersionString());
					httpClient.setContentType("application/ipp");
					httpClient.setExtraLength(printDataSize);
					httpClient.setReadTimeout(timeOut);
					httpClient.setConnectTimeout(timeOut);
					httpClient.setAcceptEncoding(2);
					// Keep-alive is used only when the header plus print data total under
					// 268435456 bytes (256 MiB); for example, a 300 MiB job is sent without
					// keep-alive.
					httpClient.setKeepAlive(ippData.length + printDataSize < 268435456 ? true : false);
					httpClient.setUseProxy(enableProxy);
					httpClient.connectWithProxy(false);
					outputStream = httpClient.getOutputStream();
					outputStream.flush();
				} catch (Exception e) {
					PiiUtility.log("openIPPConnection failed: " + e.getMessage());
					try {
						outputStream = null;
					} catch (Exception e1) {
					}
					HttpUtil.cleanupResource(httpClient);
					// Any failure here clears the stream and releases the client, then surfaces as
					// an unchecked RuntimeException that carries only the message.
					throw new RuntimeException("Exception thrown: " + e.getMessage());
				}

			} else {
				throw new PIIException("IPP Request failed validation!");
			}
		} else {
			throw new PIIStreamException("IPP Response attempting to open request stream - not permitted.");
		}
	}
	
	public void writeIPPConnection(byte[] byteBuffer) throws PIIStreamException {
		writeIPPConnection(byteBuffer, 0, byteBuffer.length);
	}

	public synchronized void writeIPPConnection(byte[] byteBuffer, int offset, int len) throws PIIStreamException {
		// Each write goes straight to the open request body and is flushed. Calling this before
		// openIPPConnection or after closeIPPConnection throws PIIStreamException.
		if (httpClient != null && outputStream != null) {
			try {
				outputStream.write(byteBuffer, offset, len);
				outputStream.flush();
			} catch (IOException e) {
				PiiUtility.log("Send print job data failed: " + e.getMessage());
				throw new PIIStreamException("IOException occurred: " + e.getMessage());
			}
		} else {
			throw new PIIStreamException("Connection uninitialized!");
		}
	}

	public synchronized IPPTransport closeIPPConnection() throws BadIPPDataException, BadIPPOperationException,
			BadIPPVersionException, PIIStreamException {
		if (httpClient != null && outputStream != null) {
			// Errors from flushing and from readResponse are only logged, so the reply data is
			// still read and parsed.
			try {
				try {
					outputStream.flush();
				} catch (Throwable t) {
					PiiUtility.log("closeIPPConnection() caught throwable: " + t.getClass().getName() + " - " + t.getMessage());
				}
				try {
					httpClient.readResponse();
				} catch (Exception e) {
					PiiUtility.log("In closeIPPConnection(), caught Exception: " + e.getClass().getName() + " - " + e.getMessage());
				}
				IPPTransport responseIPP = null;
				byte[] httpResponse = httpClient.readReplyData();
				PiiUtility.log("In IPPTransport.closeIPPConnection(), we read a response of length: " + httpResponse.length);
				try {
					outputStream.close();
				} catch (Exception e) {
				}
				try {
					outputStream = null;
				} catch (Exception e) {
				}
				// The client is released before parsing, so a parse failure leaves no open
				// connection behind.
				HttpUtil.cleanupResource(httpClient);

				// The reply body is first parsed as is. If that throws, the body is dechunked and
				// parsed again, and an exception from the second attempt reaches the caller.
				try {
					// Assume response is not chunked
					responseIPP = new IPPTransport(false, httpResponse);
				} catch (Exception e) {
					// Assume response is chunked
					responseIPP = new IPPTransport(false, HttpUtil.dechunk(httpResponse));
				}
				return responseIPP;

			} catch (IOException e) {
				PiiUtility.log(e.toString());
				throw new PIIStreamException("IOException occurred: " + e.getMessage());
			}
		} else {
			throw new PIIStreamException("Connection uninitialized!");
		}
	}

	/**
	 * Uses the same key that construct and setAttributeValue store under; the result is null when
	 * no group of that type has that order.
	 */
	private PIIAttributeGroup getAttributeGroup(byte group, int groupOrder) {
		String tempHash = getGroupHash(group, groupOrder);
		return groups.get(tempHash);
	}

	public boolean isRequest() {
		return bRequest;
	}

	public String[] getAttributeNamesInGroup(byte groupType) throws AttributeGroupException {
		return getAttributeNamesInGroup(groupType, 0);
	}

	public String[] getAttributeNamesInGroup(byte groupType, int groupOrder) throws AttributeGroupException {
		PIIAttributeGroup searchTarget = getAttributeGroup(groupType, groupOrder);
		if (searchTarget == null) {
			throw new AttributeGroupException("Attribute group not found!");
		}

		String[] attributeNames = null;
		try {
			attributeNames = searchTarget.getAttributeNames();
		} catch (AttributeException ae) {
			throw new AttributeGroupException("There are no attributes in the specified group!");
		}
		return attributeNames;
	}

	/**
	 * Collects each distinct type once, using a 16-slot seen table indexed by type. The order
	 * follows the map's iteration order, not insertion order. For example, groups keyed (1,0),
	 * (4,0) and (4,1) yield two types, 1 and 4.
	 */
	public byte[] getGroupTypes() {
		int numGroups = groups.size();
		if (numGroups < 1) {
			return new byte[0];
		}
		boolean[] typeExists = new boolean[] {false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false};
		byte[] groupTypes = new byte[numGroups];
		byte[] returnBytes;
		byte tempType;

		int uniqueGroups = 0;
		Set<String> grpKeys = groups.keySet();
		Iterator<String> grpKeyIterator = grpKeys.iterator();
		while (grpKeyIterator.hasNext()) {
			tempType = (groups.get(grpKeyIterator.next())).getType();
			if (!typeExists[tempType]) {
				typeExists[tempType] = true;
				groupTypes[uniqueGroups++] = tempType;
			}
		}
		returnBytes = new byte[uniqueGroups];
		System.arraycopy(groupTypes, 0, returnBytes, 0, uniqueGroups);
		return returnBytes;
	}

	public Map<String, PIIAttributeGroup> getGroups() {
		return groups;
	}

	/**
	 * @param groupIndex
	 *            one-based position of the group among all groups, in the
	 *            order they were added
	 * @param attrIndex
	 *            position of the attribute within the group
	 * @return null if the attribute cannot be found else its name
	 */
	public String getAttributeName(int groupIndex, int attrIndex) {
		// groupIndex is one-based. A value above the list size returns null, while 0 or a negative
		// value makes orderedGroups.get throw IndexOutOfBoundsException.
		if (groupIndex > orderedGroups.size()) {
			return null;
		}
		PIIAttributeGroup tempGroup = orderedGroups.get(groupIndex - 1);
		if (tempGroup == null) {
			return null;
		}
		PIIAttribute tempAtt = tempGroup.getAttributeAt(attrIndex);
		if (tempAtt == null) {
			return null;
		}
		return tempAtt.getAttributeName();
	}

	/**
	 * @param groupIndex
	 *            one-based position of the group among all groups, in the
	 *            order they were added
	 * @param attrIndex
	 *            position of the attribute within the group
	 * @return null if the attribute cannot be found else the attribute
	 */
	public PIIAttribute getAttribute(int groupIndex, int attrIndex) {
		// Same bounds rules as getAttributeName: an index above the size gives null, and an index
		// below 1 throws.
		if (groupIndex > orderedGroups.size()) {
			return null;
		}
		PIIAttributeGroup tempGroup = orderedGroups.get(groupIndex - 1);
		if (tempGroup == null) {
			return null;
		}
		PIIAttribute tempAtt = tempGroup.getAttributeAt(attrIndex);
		if (tempAtt == null) {
			return null;
		}
		return tempAtt;
	}

	private String getGroupHash(byte group, int groupOrder) {
		// Packs the type byte and the order, as four little-endian bytes, into a five-byte key
		// turned into a String. For example, type 4 with order 1 gives the bytes 4, 1, 0, 0, 0.
		// Equal type and order always produce an equal key.
		byte[] key = new byte[5];
		key[0] = group;
		key[1] = (byte) (groupOrder >> 0);
		key[2] = (byte) (groupOrder >> 8);
		key[3] = (byte) (groupOrder >> 16);
		key[4] = (byte) (groupOrder >> 24);
		return new String(key);
	}

	public List<String> getFormattedAttributeValuesInGroup(byte group) {
		List<String> vResults = new ArrayList<String>();
		final String encoding = PiiUtility.getAttributeEncoding(this);
		PIIAttributeGroup pagTarget;
		int groupOrder = 0;
		// Walks orders 0, 1, 2 and so on for the type, stopping at the first missing order, so a
		// group stored at order 2 with no order 1 is left out. The encoding comes from PiiUtility
		// for this message.
		while ((pagTarget = groups.get(getGroupHash(group, groupOrder))) != null) {
			vResults.addAll(pagTarget.getFormattedAttributeValuesInGroup(encoding));
			groupOrder++;
		}

		return vResults;
	}
}
