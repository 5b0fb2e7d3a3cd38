package com.sollavik.focus.common.webserver.cgi;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.HashArray;
import com.sollavik.focus.common.util.DelimitedTokenizer;
import com.sollavik.focus.common.webserver.HttpUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class CgiHelper
{
	public static final int DEFAULT_WAIT_INTERVAL = 5000; // 5 seconds
	public static final int LOCAL_SPOOLING_WAIT_INTERVAL = 10000; // 10 seconds
	public static final int NON_LOCAL_SPOOLING_WAIT_INTERVAL = 15000; // 15 seconds
	
	/**
	 * File name of the upgrade file
	 */
	private static final String UPGRADE_FILE_NAME = "director.jar";
	
	public boolean headerPrinted = false;
	public String errstr = "200 OK";
	public String contentType = "text/html";
	public boolean useKeepAlive = false;
	public int maxContentLength = 32768;
	public String httpVersion = "HTTP/1.1";
	public String action = null;
	public String[] jobID; // array of job IDs
	public String sortname = "";
	public String sortprinter = "";
	public String sessionID = "";
	public int contentCoding = 0; // no content encoding
	public OutputStream outs; // raw byte output stream
	public Reader in = new InputStreamReader(System.in);
	public PrintWriter out = new PrintWriter(System.out, true);
	public PrintWriter err = new PrintWriter(System.err, true);
	public String[] argv = new String[0];
	public Map<String, String> env = new HashMap<String,String>();
	public HashArray query = new HashArray(); // query key-value pairs

	public void setup(InputStream in, OutputStream out, OutputStream err, String[] argv, Map<String, String> env)
	{
		this.in = new InputStreamReader(in);
		this.out = new PrintWriter(out, true);
		this.err = new PrintWriter(err, true);
		this.argv = argv;
		this.env = env;
		// outs is the same stream that out wraps. out flushes only on println, so flush it before
		// writing raw bytes to outs.
		this.outs = out;
	}

	public static String cgiEncode(String text)
	{		
		try
		{
			// UTF-8 is a charset every Java platform must support, so the fallback runs only if
			// that lookup fails.
			return URLEncoder.encode(text, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return cgiEncode2(text);
		}
	}
	
	private static String cgiEncode2(String text)
	{
		StringBuilder buf = new StringBuilder();
		// characters left unencoded besides alphanumerics
		String m1 = "-_.$";
		int i, j = 0;
		char c;
		for (i = 0; i < text.length(); i++)
		{
			c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || m1.indexOf(c) >= 0)
			{
				continue;
			}
			buf.append(text.substring(j, i) + '%' + Integer.toHexString(c));
			j = i + 1;
		}
		if (j < text.length())
		{
			buf.append(text.substring(j, i));
		}
		return buf.toString();
	}

	public static String cgiDecode(String text)
	{
		try
		{
			// URLDecoder rejects malformed escapes such as "100%", and null input ends in an
			// exception too. Either way the text is returned unchanged.
			return URLDecoder.decode(text, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return cgiDecode2(text);
		}
		catch(Exception e)
		{
			return text;
		}
	}

	private static String cgiDecode2(String text)
	{
		StringBuilder buf = new StringBuilder();
		if (text == null)
		{
			return text;
		}
		int index, i = 0;
		// replace: "+" with space
		buf.setLength(0);
		// First, each '+' becomes a space. Then each %XX becomes one byte, turned into a String
		// with the platform default charset. A '%' with fewer than two characters after it ends
		// the decoding.
		while (i < text.length())
		{
			index = text.indexOf("+", i);
			if (index < 0)
			{
				break;
			}
			buf.append(text.substring(i, index) + " ");
			i = index + 1;
		}
		if (i > 0)
		{
			text = buf.toString() + text.substring(i);
		}
		// expand: %20 with hex encoding to char notation
		// -	%20 --> space, %2c --> , etc.
		buf.setLength(0);
		i = 0;
		while (i < text.length())
		{
			index = text.indexOf("%", i);
			if (index < 0 || index + 3 > text.length())
			{
				break;
			}
			byte[] bytes = new byte[1];
			bytes[0] = (byte) Integer.parseInt(text.substring(index + 1, index + 3), 16);
			buf.append(text.substring(i, index) + new String(bytes));
			i = index + 3;
		}
		if (i > 0)
		{
			text = buf.toString() + text.substring(i);
		}
		return text;
	}

	/**
	 * Escapes < > & and ", which is enough for text and double-quoted attribute values. For
	 * example, a<"b" gives a&lt;&quot;b&quot;.
	 */
	public static String htmlEncode(String text)
	{
		StringBuilder buf = new StringBuilder();
		String chars = null;
		int i, j = 0;
		for (i = 0; i < text.length(); i++)
		{
			switch(text.charAt(i))
			{
			case '<':
				chars = "&lt;";
				break;
			case '>':
				chars = "&gt;";
				break;
			case '&':
				chars = "&amp;";
				break;
			case '"':
				chars = "&quot;";
				break;
			default:
				chars = null;
			}
			if (chars == null)
			{
				continue;
			}
			buf.append(text.substring(j, i) + chars);
			j = i + 1;
		}
		if (j < text.length())
		{
			buf.append(text.substring(j, i));
		}
		return buf.toString();
	}

	public void parseQuery(String query)
	{
		if (query == null)
		{
			return;
		}
		DelimitedTokenizer tokenizer = new DelimitedTokenizer("&", query);
		String keyValuePair;
		while ((keyValuePair = tokenizer.nextToken()) != null)
		{
			// A pair without '=' gives an empty value. Keys that are empty before decoding are
			// skipped.
			int index = keyValuePair.indexOf("=");
			String key = "";
			String value = "";
			if (index < 0)
			{
				key = keyValuePair;
			}
			else
			{
				key = keyValuePair.substring(0, index);
				value = keyValuePair.substring(index + 1);
				value = cgiDecode(value);
			}
			if (key.length() <= 0)
			{
				continue;
			}
			key = cgiDecode(key);
			this.query.putValue(key, value);
		}
	}

	public String scriptName()
	{
		return env.get("SCRIPT_NAME");
	}

	public String get(String key)
	{
		return query.getValue(key);
	}

	public String getHTMLEncoded(String key)
	{
		String value = get(key);
		value = (value == null) ? "" : value;
		return htmlEncode(value);
	}

	public String input(String type, String key)
	{
		StringBuilder buf = new StringBuilder();
		buf.append("<input");
		buf.append(" type=\"");
		buf.append(type);
		buf.append("\" name=\"");
		// The key goes into the name attribute as it stands. Only the value is HTML-encoded.
		buf.append(key);
		buf.append("\" value=\"");
		buf.append(getHTMLEncoded(key));
		buf.append("\">");
		return buf.toString();
	}

	public boolean hasQuery()
	{
		return (query != null) && (query.keySet().iterator().hasNext());
	}

	public void readQuery() throws IOException
	{
		boolean readQS = false;
		String queryString = env.get("QUERY_STRING");
		if (queryString != null)
		{
			readQS = true;
			parseQuery(queryString);
		}
		// A POST body is parsed into the same query as QUERY_STRING. It is capped at
		// maxContentLength, 32768 characters, even when CONTENT_LENGTH is larger.
		if ("POST".equals(env.get("REQUEST_METHOD")))
		{
			readQS = true;
			int maxLength = maxContentLength;
			String lengthStr = env.get("CONTENT_LENGTH");
			if (lengthStr != null)
			{
				maxLength = Integer.parseInt(lengthStr);
			}
			if (maxLength > maxContentLength)
			{
				maxLength = maxContentLength;
			}
			char[] buf = new char[maxLength];
			int total = 0;
			int n;
			while (total < maxLength && -1 != (n = in.read(buf, total, maxLength - total))) // -1 on EOF
			{
				total += n;
				if (lengthStr == null)
				{
					break; // no declared length: take what a single read returns
				}
			}
			lengthStr = new String(buf, 0, total);
			parseQuery(lengthStr);
		}
		// Command-line arguments are used only when there was neither a query string nor a POST
		// body.
		if (!readQS)
		{
			for (int i = 0; i < argv.length; i++)
			{
				parseQuery(argv[i]);
			}
		}
		return;
	}

	public void printHeader(String errstr)
	{
		this.errstr = errstr;
		printHeader();
	}

	protected void printHeader()
	{
		// The header goes out at most once per instance. A status set after that is not sent.
		if (headerPrinted)
		{
			return;
		}
		headerPrinted = true;
		printHeaderOnce();
	}

	protected void printHeaderOnce()
	{
		out.println(this.httpVersion + " " + this.errstr);
		out.println("Content-type: " + this.contentType);
		
		if (useKeepAlive)
		{
			out.println("Connection: keep-alive");
		}
		else
		{
			out.println("Connection: close");
		}
		// The empty line ends the header block.
		out.println("");
	}

	protected void print(String s)
	{
		printHeader();
		out.print(s);
	}

	protected void println(String s)
	{
		printHeader();
		out.println(s);
	}

	public void printQuery()
	{
		Iterator it = query.keySet().iterator();
		println("<table>");
		while (it.hasNext())
		{
			String key = (String) it.next();
			List answers = (List) query.get(key);
			String label = "<tr><td><b>" + htmlEncode(key) + "</b></td>";
			// Shows the value returned by get() in parentheses, then every stored value in its own
			// cell.
			print(label + " (" + getHTMLEncoded(key) + ")");
			for (int i = 0; i < answers.size(); i++)
			{
				String value = (String) answers.get(i);
				print("<td>" + htmlEncode(value) + "</td>");
			}
			println("</tr>");
		}
		println("</table>");
	}

	protected void printEnvironment()
	{
		Iterator it = env.keySet().iterator();
		println("<table>");
		while (it.hasNext())
		{
			String key = (String) it.next();
			String value = env.get(key);
			println("<tr><td><b>" + htmlEncode(key) + "</b></td><td>" + htmlEncode(value) + "</td></tr>");
		}
		println("</table>");
		println("");
	}

	/** Writes a debugging message to the script's error stream. */
	protected void debugMessage(String message)
	{
		err.println(message);
	}

	protected synchronized void catchException(Throwable t)
	{
		Logger.log(Level.FINER, "CgiHelper.catchException(): " + t.getMessage());
		printHeader("400 INTERNAL SERVER ERROR");
	}
	
	/**
	 * Triggers a rescan in the collector thread, and waits for a fixed interval  
	 */
	protected void triggerCollectorRescan() {

		triggerCollectorRescan(DEFAULT_WAIT_INTERVAL);
	}
	
	/**
	 * Triggers a rescan in the collector thread, and waits for a specified interval
	 * 
	 * @param numberOfMillisecondsToWaitWhenChangeDetected
	 * @param wait_for_manage_job
	 */
	protected void triggerCollectorRescan(int numberOfMillisecondsToWaitWhenChangeDetected, boolean wait_for_manage_job)
	{
		Logger.log(Level.FINER, "This is CgiHelper.triggerCollectorRescan( " + numberOfMillisecondsToWaitWhenChangeDetected + ", " + wait_for_manage_job+ " )");

		try
		{
			// Looked up by name, so this runs where the director classes are absent. In that case,
			// or when a method is missing, no rescan happens and nothing is reported.
			Class<?> startDirClass = Class.forName("com.sollavik.focus.director.StartDirector");
			
			Method getInstancemethod = startDirClass.getMethod("getInstance");
			// getInstance is static, so the receiver passed here is ignored.
			Object startDirObj = getInstancemethod.invoke(startDirClass);
			
			Method collectorGetter = startDirClass.getMethod("getCollectorThread");
			
			Object collector = collectorGetter.invoke(startDirObj);
			if (collector == null)
				return; // the director has not started its collector
			
			Class<?> collectorClass = collector.getClass();
			
			Method triggerRescan = collectorClass.getMethod("triggerRescan",
					Integer.TYPE,
					Boolean.TYPE);
			
			triggerRescan.invoke(collector,  
					Integer.valueOf(numberOfMillisecondsToWaitWhenChangeDetected),
					Boolean.valueOf(wait_for_manage_job));
		}
		catch (ClassNotFoundException cnfex)
		{
			// Do nothing. The CollectorThread method does not need to be invoked in this case.
		}
		catch (NoSuchMethodException nsmexp)
		{
			// Do nothing. The CollectorThread method does not need to be invoked in this case.
		}
		catch (SecurityException sexp)
		{
			// Do nothing. The CollectorThread method does not need to be invoked in this case.
		}
		catch (IllegalAccessException iaexp)
		{
			// Do nothing. The CollectorThread method does not need to be invoked in this case.
		}
		catch (IllegalArgumentException iaexp)
		{
			// Do nothing. The CollectorThread method does not need to be invoked in this case.
		}
		catch (InvocationTargetException itexp)
		{
			// Do nothing. The CollectorThread method does not need to be invoked in this case.
		}
		
	}
	

	/**
	 * Triggers a rescan in the collector thread
	 * 
	 * @param numberOfMillisecondsToWaitWhenChangeDetected
	 */
	protected void triggerCollectorRescan(int numberOfMillisecondsToWaitWhenChangeDetected) {

		// A null cannot be passed as a boolean, so this call resolves to the String overload.
		triggerCollectorRescan(numberOfMillisecondsToWaitWhenChangeDetected, null);
	}
	
	/**
	 * Triggers a rescan in the collector thread
	 * 
	 * @param numberOfMillisecondsToWaitWhenChangeDetected
	 * @param action indicates the action which was performed to trigger the rescan 
	 */
	protected void triggerCollectorRescan(int numberOfMillisecondsToWaitWhenChangeDetected, String action)
	{
		Logger.log(Level.FINER, "This is CgiHelper.triggerCollectorRescan( " + numberOfMillisecondsToWaitWhenChangeDetected + ", " + action+ " )");

		try
		{
			Class<?> startDirClass = Class.forName("com.sollavik.focus.director.StartDirector");
			
			Method getInstancemethod = startDirClass.getMethod("getInstance");
			Object startDirObj = getInstancemethod.invoke(startDirClass);
			
			Method collectorGetter = startDirClass.getMethod("getCollectorThread");
			
			Object collector = collectorGetter.invoke(startDirObj);
			if (collector == null)
				return; // the director has not started its collector
			
			Class<?> collectorClass = collector.getClass();
			
			Method triggerRescan = collectorClass.getMethod("triggerRescan",
					Integer.TYPE,
					String.class);
			
			triggerRescan.invoke(collector,  
					Integer.valueOf(numberOfMillisecondsToWaitWhenChangeDetected),
					action);
		}
		catch (ClassNotFoundException cnfex)
		{
			// Do nothing. The CollectorThread method does not need to be invoked in this case.
		}
		catch (NoSuchMethodException nsmexp)
		{
			// Do nothing. The CollectorThread method does not need to be invoked in this case.
		}
		catch (SecurityException sexp)
		{
			// Do nothing. The CollectorThread method does not need to be invoked in this case.
		}
		catch (IllegalAccessException iaexp)
		{
			// Do nothing. The CollectorThread method does not need to be invoked in this case.
		}
		catch (IllegalArgumentException iaexp)
		{
			// Do nothing. The CollectorThread method does not need to be invoked in this case.
		}
		catch (InvocationTargetException itexp)
		{
			// Do nothing. The CollectorThread method does not need to be invoked in this case.
		}
		
	}
	
	/**
	 * Gets the wait interval to use when spooling to either a local or remote 
	 * destination
	 *  
	 * @return an integer value which represents the wait interval
	 */
	protected int getWaitInterval() {
		
		int wait_interval = DEFAULT_WAIT_INTERVAL;
		AppEnvironment appEnv = AppEnvironment.getInstance();
		
		// Only 10000 or 15000 is returned. DEFAULT_WAIT_INTERVAL is never the result.
		if (appEnv.isPolicyEnabled()) {
			
			wait_interval = LOCAL_SPOOLING_WAIT_INTERVAL;
		
		} else {
			
			wait_interval = NON_LOCAL_SPOOLING_WAIT_INTERVAL;
		}
		
		return wait_interval;		
		
	}

	/**
	 * Reads content sent by the client as multipart/form-data into the query.
	 * A part carrying a file name is saved to the upgrade directory.
	 *
	 * This method cannot be used to read content with
	 * type "application/x-www-form-urlencoded", it is only meant for
	 * reading content with type "multipart/form-data".
	 *
	 * @throws IOException
	 */
	public void readMultiParts(InputStream is, int contentLength) throws IOException {
		// The first line of the body is taken as the boundary itself, as HttpUtil.readLine returns
		// it.
		String boundary = HttpUtil.readLine(is);
		String currentLine = boundary;
		String nextLine = null;
		String result = null;
		while (true) {
			nextLine = null;

			// Every part must begin with exactly the first line of the body. Any other line ends
			// parsing.
			if (!currentLine.equalsIgnoreCase(boundary)) {
				currentLine = null;
				break;
			}

			FileOutputStream fos = null;
			OutputStream os = null;

			String disposition = HttpUtil.readLine(is);
			if (disposition.startsWith("Content-Disposition:") && disposition.indexOf("filename") > -1) {

				String uploadFileName = extractFilename(disposition);
				query.putValue("upgradefile", uploadFileName);

				String contentTypeLine = HttpUtil.readLine(is);

				query.putValue("filetype", extractContentType(contentTypeLine));

				try
				{
					String upgradeDirectoryName = AppEnvironment.getProgramDataDirectory() + File.separator +  "upgrade";
					Logger.log(Level.INFO, "upgradeDirectoryName = " + upgradeDirectoryName);
					String downloadFileName = uploadFileName;
					// With no quoted filename, the upload is saved under the fixed upgrade name.
					if (downloadFileName == null)
						downloadFileName = UPGRADE_FILE_NAME;

					Logger.log(Level.INFO, "upgradeDirectoryName = " + upgradeDirectoryName);

					File upgradeDirectory = new File(upgradeDirectoryName);
					if (!upgradeDirectory.exists()) {
						Logger.log(Level.INFO, "upgradeDirectory not exists, making one!");
						upgradeDirectory.mkdirs();
					}
					else {
						Logger.log(Level.INFO, "upgradeDirectory.exists = " + upgradeDirectory);
						// A plain file at the directory path is deleted and replaced by a
						// directory.
						if (!upgradeDirectory.isDirectory()) {
							upgradeDirectory.delete();
							upgradeDirectory = new File(upgradeDirectoryName);
							upgradeDirectory.mkdirs();
						}
					}
					upgradeDirectory.setWritable(true);
					File upgradeFile = new File(upgradeDirectoryName, downloadFileName);
					if (upgradeFile.exists())
					{
						upgradeFile.delete(); // Delete the old file, if it exists;
					}
					
					fos = new FileOutputStream(upgradeFile);
					
					os = new BufferedOutputStream(fos, 32 * 1024);

					HttpUtil.readLine(is); //To read and discard an extra blank line
					// contentLength bounds the whole body, not just this part, so it only limits
					// how long the loop can run.
					int remaining = contentLength;

					byte[] tail = new byte[2]; // held back so the CR, LF at the end is not written
					int tailLen = 0;
					int count = 0;
					while (remaining > 0) {
						// A fresh zero-filled buffer is used on each pass so that trim() below
						// drops the unused NUL bytes and no bytes are left over from a longer
						// earlier line.
						byte[] bs = new byte[8192]; //8 * 1024
						try {
							count = readLine(is, bs, 0, bs.length);
							String tmpStr = new String(bs).trim();
							// Both the next part's boundary and the closing boundary with "--" end
							// the file data. The held-back tail is then dropped, not written.
							if (tmpStr.equals(boundary) == false && tmpStr.equals(boundary + "--") == false) {
								if (count > 0) {
									tailLen = writeHoldingBack(os, tail, tailLen, bs, count);
								}
							}
							else {
								result = new String(bs);
								// With the plain boundary the outer loop goes on with the next
								// part. With the closing "--" form, the equality test at the top
								// fails and parsing stops.
								currentLine = tmpStr;
								break;
							}
						}
						catch (Exception e) {
							throw new IOException("Upload data could not be read: " + e.getMessage(), e);
						}
						if (count == -1)
							break;
						remaining -= count;
					}
					// Closing the buffered stream flushes it and also closes fos.
					os.close();
					Logger.log(Level.INFO, "upgraded file is saved in: = " + upgradeDirectoryName);
				} 
				catch(IOException ioe) {
					
					// Log the error
					Logger.log(Level.INFO, "While installing upgraded software, caught IOException " + 
							ioe.getClass().getName() + "; " + ioe.getMessage()); 
					System.out.println("While installing upgraded software, caught IOException " + 
							ioe.getClass().getName() + "; " + ioe.getMessage());
					if (os != null) {
						os.close();
					}
					throw ioe;
				} 
				catch (Throwable t) {
					
					// Log the error
					Logger.log(Level.INFO, "While installing upgraded software, caught throwable " + 
							t.getClass().getName() + "; " + t.getMessage());
					
				} 
			} else {
				// A field without a file name: a blank line, then a single value line, then the
				// next part's boundary. Only the first line of a value is kept.
				String key = extractKey(disposition);
				String value = null;
				String str = HttpUtil.readLine(is); //read extra blank line

				str = HttpUtil.readLine(is);
				value = str;
								
				query.putValue(key, value);
				nextLine = HttpUtil.readLine(is);
				currentLine = nextLine;
			}

			// End of stream or an empty line ends the parts.
			if (currentLine == null || currentLine.length() <= 0)
				break;
		}
	}

	/**
	 * Writes the new bytes but always keeps the last two bytes of the data seen so far back in
	 * tail, so the CR, LF before the closing boundary never reaches the file. tailLen stays
	 * between 0 and tail.length. For example, with tail empty and count 5, total is 5 and flush is
	 * 3: bs[0..2] are written and bs[3], bs[4] become the new tail. On the next call with count 1,
	 * tail[0] is written and tail[1], bs[0] are kept. When total is 2 or less, nothing is written
	 * yet.
	 */
	private static int writeHoldingBack(OutputStream os, byte[] tail, int tailLen, byte[] bs, int count) throws IOException {
		int total = tailLen + count;
		if (total <= tail.length) {
			System.arraycopy(bs, 0, tail, tailLen, count);
			return total;
		}
		int flush = total - tail.length;
		int fromTail = Math.min(flush, tailLen);
		os.write(tail, 0, fromTail);
		int fromBs = flush - fromTail;
		os.write(bs, 0, fromBs);
		byte[] newTail = new byte[tail.length];
		int n = 0;
		for (int k = fromTail; k < tailLen; k++)
			newTail[n++] = tail[k];
		for (int k = fromBs; k < count; k++)
			newTail[n++] = bs[k];
		System.arraycopy(newTail, 0, tail, 0, n);
		return n;
	}

	/**
	 * Reads at most size bytes and stops after a '\n' or a '\r', which stays in buf. A CR, LF pair
	 * therefore comes back from two calls of one byte each, so the held-back tail has to work
	 * across calls. Returns -1 only at end of stream with nothing read.
	 */
	public int readLine(InputStream is, byte[] buf, int offset, int size)  throws IOException {
		if (size <= 0)
			return 0;
		int count = 0;
		int c = 0;
		while ((c = is.read()) != -1) {
			buf[offset++] = (byte) c;
			count++;
			if ((c == '\n') || (c == '\r') || (count == size)) {
				break;
			}
		}
		return (count > 0 ? count : -1);
	}
	
	private String extractKey(String disposition) throws IOException
	{
		int addition = 0;
		int nameIndex = disposition.indexOf("name=\"");
		int nameEnd = disposition.indexOf("\"", nameIndex + 7);
		if ((nameIndex == -1 || nameEnd == -1))
		{
			nameIndex = disposition.indexOf("name=", nameEnd);
			nameEnd = disposition.indexOf(";", nameIndex + 6);
			if ((nameIndex == -1))
			{
				throw new IOException("Content disposition corrupt: " + disposition);
			}
			else
			{
				if (nameEnd == -1)
				{
					nameEnd = disposition.length();
				}
			}
			addition = 5;
		}
		else
		{
			addition = 6;
		}

		// The offset is 6 for the quoted form name="x" and 5 for the unquoted form name=x;. For
		// example, form-data; name="action" gives action.
		return disposition.substring(nameIndex + addition, nameEnd);
	}

	private String extractFilename(String disposition)
	{
		String filename = null;
		int nameIndex = disposition.indexOf("filename=\"");
		int nameEnd = disposition.indexOf("\"", nameIndex + 10);
		if (nameIndex != -1 && nameEnd != -1)
		{
			filename = disposition.substring(nameIndex + 10, nameEnd);
			// Keeps only the text after the last '/' or '\', so the upload is written inside the
			// upgrade directory. For example, "C:\tmp\director.jar" becomes "director.jar".
			int index = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
			if (index > -1)
			{
				filename = filename.substring(index + 1);
			}
		}
		return filename;
	}

	private static String extractContentType(String contentType)
	{
		String contentLine = contentType.toLowerCase();
		int index = contentLine.indexOf(";");
		if (index == -1)
		{
			index = contentLine.length();
		}
		// Skips the 13 characters of "content-type:". For example, "Content-Type:
		// Application/Java-Archive; x" gives "application/java-archive".
		return contentLine.substring(13, index).trim();
	}

}
