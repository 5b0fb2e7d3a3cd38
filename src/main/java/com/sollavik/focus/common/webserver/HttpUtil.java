package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.crypto.CryptoUtil;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.Base64;
import com.sollavik.focus.common.util.DelimitedTokenizer;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.common.util.UrlParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLHandshakeException;

/** HttpUtil provides static utility methods for use in HTTP clients & servers.
 * 
 *
 */
public class HttpUtil {
	/** Protected Constructor
	 * 
	 */
	protected HttpUtil() { }
	
	
	
	/** Set of strings representing supported methods: {@code "HEAD"}, {@code "GET"},
	 * {@code "POST"} and {@code "TRACE"}.
	 */
	protected static final Set<String> supportedMethods = new HashSet<String>();
	static {
		supportedMethods.add("HEAD");
		supportedMethods.add("GET");
		supportedMethods.add("POST");
		supportedMethods.add("TRACE");
	}
	
	
	/** An array of supported content-encodings, indexed by encoding index.
	 */
	public static final String[] contentEncodings;
	static {
		// The order is fixed: acceptEncodingIndex, decodeContent and the response writers use
		// these indexes as literals, with 2 meaning gzip. Reordering breaks them all.
		contentEncodings = new String[4];
		contentEncodings[0] = "identity";
		contentEncodings[1] = "deflate";
		contentEncodings[2] = "gzip";
		contentEncodings[3] = "zlib";
	}
	
	/** Map of valid HTTP status codes to the corresponding messages.
	 */
	public static final Map<String, String> statusMessages;
	
	static {
		// Keys are the status codes as strings, matching the status argument of
		// buildResponseHeader.
		statusMessages = new HashMap<String, String>(64);
		statusMessages.put("100", "CONTINUE");
		statusMessages.put("101", "SWITCHING PROTOCOLS");
		statusMessages.put("200", "OK");
		statusMessages.put("201", "CREATED");
		statusMessages.put("202", "ACCEPTED");
		statusMessages.put("203", "NON-AUTHORATATIVE INFORMATION");
		statusMessages.put("204", "NO CONTENT");
		statusMessages.put("205", "RESET CONTENT");
		statusMessages.put("206", "PARTIAL CONTENT");
		statusMessages.put("300", "MULTIPLE CHOICES");
		statusMessages.put("301", "MOVED PERMANENTLY");
		statusMessages.put("302", "FOUND");
		statusMessages.put("303", "SEE OTHER");
		statusMessages.put("304", "NOT MODIFIED");
		statusMessages.put("305", "USE PROXY");
		statusMessages.put("307", "TEMPORARY REDIRECT");
		statusMessages.put("400", "BAD REQUEST");
		statusMessages.put("401", "UNAUTHORIZED");
		statusMessages.put("402", "PAYMENT REQUIRED");
		statusMessages.put("403", "FORBIDDEN");
		statusMessages.put("404", "NOT FOUND");
		statusMessages.put("405", "METHOD NOT ALLOWED");
		statusMessages.put("406", "NOT ACCEPTABLE");
		statusMessages.put("407", "PROXY AUTHENTICATION REQUIRED");
		statusMessages.put("408", "REQUEST TIME-OUT");
		statusMessages.put("409", "CONFLICT");
		statusMessages.put("410", "GONE");
		statusMessages.put("411", "LENGTH REQUIRED");
		statusMessages.put("412", "PRECONDITION FAILED");
		statusMessages.put("413", "REQUEST ENTITY TOO LARGE");
		statusMessages.put("414", "REQUEST-URI TOO LARGE");
		statusMessages.put("415", "UNSUPPORTED MEDIA TYPE");
		statusMessages.put("416", "REQUESTED RANGE NOT SATISFIABLE");
		statusMessages.put("417", "EXPECTATION FAILED");
		statusMessages.put("426", "UPGRADE REQUIRED");
		statusMessages.put("500", "INTERNAL SERVER ERROR");
		statusMessages.put("501", "NOT IMPLEMENTED");
		statusMessages.put("502", "BAD GATEWAY");
		statusMessages.put("503", "SERVICE UNAVAILABLE");
		statusMessages.put("504", "GATEWAY TIME-OUT");
		statusMessages.put("505", "HTTP VERSION NOT SUPPORTED");
	}
	
	/**
	 * This is filled in lazily by getWebRoot(). Setting it beforehand overrides the configured
	 * value.
	 */
	public static String webRootPath = null;
	
	/** Map of file extensions (don't include the '.') to MIME types.
	 * 
	 */
	public static final Map<String, String> mimeTypes;
	
	static {
		mimeTypes = new HashMap<String, String>(13);
		mimeTypes.put("css",  "text/css");
		mimeTypes.put("gif",  "image/gif");
		mimeTypes.put("htm",  "text/html");
		mimeTypes.put("html", "text/html");
		mimeTypes.put("ico",  "image/x-icon");
		mimeTypes.put("jpg",  "image/jpeg");
		mimeTypes.put("jpeg", "image/jpeg");
		mimeTypes.put("pdf",  "application/pdf");
		mimeTypes.put("png",  "image/png");
		mimeTypes.put("tif",  "image/tiff");
		mimeTypes.put("tiff", "image/tiff");
	}
	
	
	
	
	/** Look up the MIME type for the given file name, based on its extension.
	 * 
	 */
	public static String getMimeType(String fileName) {
		// Extensions match case-sensitively. For example, "A.PNG" and names with no dot both give
		// application/octet-stream.
		String mimeType = "application/octet-stream";
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0) {
			mimeType = HttpUtil.mimeTypes.get(fileName.substring(dot + 1));
			if (mimeType == null) {
				mimeType = "application/octet-stream";
			}
		}
		
		return mimeType;
	}
	
	
	/** Given a resource path with "/" separators and a suffix of ".class",
	 * convert it to a canonical class name with "." separators.
	 * This method assumes a leading slash.
	 * 
	 * @param resource
	 * @return Class Name
	 */
	public static String toClassName(String resource) {
		// This strips the leading '/' and the 6-character ".class". For example, "/a/b/C.class"
		// becomes "a.b.C".
		return resource.replace('/', '.').substring(1, resource.length() - 6);
	}
	
	
	/** Returns true if version starts with "HTTP/1.".
	 * 
	 * @param version
	 * @return boolean
	 */
	public static boolean isHttp1Version(String version) {
		return version == null ? false : version.startsWith("HTTP/1.");
	}


	/** Returns true if method is either POST or GET.
	 * A null method returns false.
	 * 
	 * @param method
	 * @return boolean
	 */
	public static boolean isPostOrGet(String method) {
		return method == null ? false : (method.equals("POST") || method.equals("GET"));
	}
	


	/** Convert a "web" path to a resource path -- that is, attach the 
	 * root document directory as a prefix and make sure to remove 
	 * any backtracking ".." strings from the URL.
	 * 
	 */
	public static String resolveWebPath(String sourceURIPath) {
		// sourceURIPath must be non-empty, since charAt(0) throws on an empty string. Only one
		// leading '/' is removed.
		StringBuilder buffer = new StringBuilder(128);
		if (sourceURIPath.charAt(0) == '/') {
			buffer.append(sourceURIPath.substring(1));
			
		} else {
			buffer.append(sourceURIPath);
			
		}
		// This relies on TextUtil.replaceAll to strip every "..". For example, "a/../b" becomes
		// "a//b", so no segment can climb above the webroot.
		TextUtil.replaceAll(buffer, "..", "");
		String sourcePath = buffer.toString();
		
		String candidateResourcePath;
		
		// If the path points to the root, then go to the default application.
		if (("/com/sollavik/focus/common/webserver/webroot/" + sourcePath).equals("/com/sollavik/focus/common/webserver/webroot/")) {
			// A request for "/" resolves to the default login class.
			candidateResourcePath = "/com/sollavik/focus/common/webserver/webroot/FocusLogin.class";
			
		} else if (("/com/sollavik/focus/common/webserver/webroot/" + sourcePath).equals("/com/sollavik/focus/common/webserver/webroot/mfp/")
		|| ("/com/sollavik/focus/common/webserver/webroot/" + sourcePath + "/").equals("/com/sollavik/focus/common/webserver/webroot/mfp/")) {
			// Both "/mfp" and "/mfp/" resolve to the MfpLogin class.
			candidateResourcePath = "/com/sollavik/focus/common/webserver/webroot/mfp/MfpLogin.class";
			
		} else {
			candidateResourcePath = "/com/sollavik/focus/common/webserver/webroot/" + sourcePath;
			
		}
		return candidateResourcePath;
	}


	/** Convert a "web" path to a resource filepath -- that is, attach the 
	 * root document directory as a prefix and make sure to remove 
	 * any backtracking ".." strings from the URL.
	 * 
	 */
	public static String resolveFilePath(String sourceURIPath) {
		StringBuilder buffer = new StringBuilder(128);
		String webRoot = getWebRoot();
		
		String rootToUse = webRoot;
		buffer.append(rootToUse);
		if (!rootToUse.endsWith(File.separator)) {
			buffer.append(File.separator);
		}
		if (sourceURIPath.charAt(0) == '/') {
			buffer.append(sourceURIPath.substring(1));
			
		} else {
			buffer.append(sourceURIPath);
			
		}
		TextUtil.replaceAll(buffer, "..", "");
		
		if (buffer.toString().equals(rootToUse)) {
			buffer.append("FocusLogin.class");
		}
		
		return buffer.toString();
	}

	private static String getWebRoot() {
		// The value is read once and cached in webRootPath. Any failure reading the configuration
		// falls back to the classpath webroot.
		if (webRootPath == null) {
			try {
				webRootPath = ConfigManager.getStore().getString(ConfigSettings.queueMonitorWebroot);
			} catch (Throwable t) {
				webRootPath = "/com/sollavik/focus/common/webserver/webroot/";
			}
		}
		
		return webRootPath;
	}
	
	
	/** Read a line terminated by a CR (the byte following the CR is consumed as well)
	 * or by the end of the stream.
	 * Socket timeouts, SSL handshake failures and other IOExceptions are propagated;
	 * any other exception is logged.
	 * 
	 * @param inputStream
	 * @return String
	 */
	public static String readLine(InputStream inputStream) throws IOException {
		StringBuilder line = new StringBuilder(64);
		byte data = 0;
		byte eol1 = 0;
		byte eol2 = 0;
		try {
			while (true) {
				// Each byte maps to one char. The CR itself is never added to the line.
				data = (byte) inputStream.read();
				
				if (data == '\r') {
					eol1 = data;
					eol2 = (byte) inputStream.read();
					break;
					
				} else if (data == -1) {
					break;
					
				}
				
				line.append((char) data);
			}
			
		} catch (SocketTimeoutException ste) {
			// Propagate
			throw ste;
			
		} catch (SSLHandshakeException she) {
			// Propagate
			throw she;
			
		} catch (IOException ioe) {
			// Propagate
			throw ioe;
			
		} catch (Exception e) {
			// Exceptions that are not IOExceptions end the read, and the characters read so far
			// are returned.
			Logger.log(Level.FINE, "While attempting to readLine(), caught Exception: " + e.getClass().getName() + " - " + e.getMessage());
		}
		
		return line.toString();
	}
	
	
	/** Read a line from whatever is currently available.
	 * Any exception is ignored and the characters read so far are returned.
	 * 
	 * @param inputStream
	 * @return String
	 */
	public static String readAvailableLine(InputStream inputStream) {
		StringBuilder line = new StringBuilder(128);
		try {
			// This stops as soon as no bytes are available, so a line still in transit comes back
			// partial and without error.
			while (inputStream.available() > 0) {
				byte data = (byte) inputStream.read();
				
				if (data == '\r') {
					if (inputStream.available() > 0) {
						data = (byte) inputStream.read();
					}
					break;
					
				} else if (data == -1) {
					break;
					
				}
				
				line.append((char) data);
			}
			
		} catch (Exception e) {
		}
		
		return line.toString();
	}
	
	
	/** Read characters from the stream.
	 * If numCharsToRead is 0, read the available line; otherwise read up to that number of characters.
	 * 
	 * @param inputStream
	 * @return String
	 */
	public static String readChars(InputStream inputStream, int numCharsToRead) {
		// A count of 0 means "read the available line", not "read nothing".
		if (numCharsToRead == 0) {		
			return readAvailableLine(inputStream);
		}
		
		StringBuilder chars = new StringBuilder(numCharsToRead * 2);
		try {
			while (chars.length() < numCharsToRead) {
				byte data = (byte) inputStream.read();
				
				if (data == -1) {
					break;
				}
				
				chars.append((char) data);
			}
		} catch (Exception e) {
		}
		
		return chars.toString();
	}
	
	
	
	/** Read bytes from an InputStream until the stream dries up or the
	 * optional limit is reached.
	 * If a stream exception occurs, it is propagated to the caller.
	 * 
	 * @param inputStream
	 * @param limit - limit to number of bytes; if 0 or less, then use it all
	 * @return byte[]
	 * @throws IOException
	 */
	public static byte[] readBytes(InputStream inputStream, int limit) throws IOException {
		InputStream in = toBufferedStream(inputStream);
		byte[] buffer = null;

		int bufSize = limit > 0 ? limit : 1024;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream(bufSize);

		buffer = new byte[bufSize];
		int bytesRead = 0;
		int totalBytes = 0;

		// With a limit, each read asks only for the bytes still missing, so the result never
		// exceeds the limit. Without a limit, reading continues until end of stream.
		while (-1 != (bytesRead = in.read(buffer, 0, 
						limit > 0 ? (bufSize - totalBytes) : buffer.length))) {
			totalBytes += bytesRead;
			bytes.write(buffer, 0, bytesRead);

			if (limit > 0 && totalBytes >= limit) {
				break;
			}
		}

		buffer = bytes.toByteArray();

		return buffer;
	}
	
	private static InputStream toBufferedStream(InputStream inputStream) {
		InputStream in = null;

		// A FilterInputStream, such as a BufferedInputStream, is used as is. Any other stream gets
		// a 32 KB buffer.
		if (inputStream instanceof FilterInputStream) {
			in = inputStream;

		} else {
			in = new BufferedInputStream(inputStream, 32768);
		}

		return in;
	}



	/** Process the byte array according to the given content-encoding algorithm.
	 * 
	 * @param data
	 * @param encodingAlgorithm
	 * @return re-processed data
	 */
	public static byte[] decodeContent(byte[] data, int encodingAlgorithm) {
		// Only gzip is decoded. Every other index returns data unchanged.
		if (encodingAlgorithm == 2) { // gzip
			try {
				GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data), 16384 * 2);
				
				ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
				int bytesRead;
				byte buf[] = new byte[1024];
				while (-1 != (bytesRead = gzip.read(buf, 0, buf.length)))
					out.write(buf, 0, bytesRead);

				gzip.close();
				out.close();
				
				data = out.toByteArray();
			} catch (IOException ioe) {
				// On a decoding failure the original, still-encoded bytes are returned.
				Logger.log(Level.WARNING, "While decoding data, caught IOException: " + ioe.getClass().getName() + " - " + ioe.getMessage());
			}
			
		}

		return data;
	}


	/** This method checks if the passed-in filepath has a known file extension, and if so, returns true.
	 * 
	 * @param filepath
	 * @return boolean
	 */
	public static boolean hasKnownExtension(String filepath) {
		int lastDotIndex = filepath.lastIndexOf('.');
		if (lastDotIndex >= 0) {
			String extension = filepath.substring(lastDotIndex + 1);
			
			return HttpUtil.mimeTypes.containsKey(extension);
		}
		
		return false;
	}
	
	
	
	/** Breaks the given line into tokens, and returns it as a UrlParser object.
	 * 
	 * @param requestLine
	 * @return UrlParser
	 */
	public static UrlParser parseRequestLine(String requestLine) {
		if (requestLine == null || requestLine.length() == 0) {
			return null;
		}
		
		DelimitedTokenizer lTok = new DelimitedTokenizer(" ", requestLine);
		
		String method = lTok.nextToken(); // expected to be POST or GET
		String uri = lTok.nextToken();
		String httpVersion = lTok.nextToken();
		
		if (isPostOrGet(method) && isHttp1Version(httpVersion)) {
			return new UrlParser("http://127.0.0.1" + uri);
		}
		
		return null;
	}
	
	
	
	/** Parse a list of key=value parameters given in the passed-in data, using the delimiters
	 * specified.
	 * Returns null if a token is not a key=value pair or no parameters were found.
	 * If the parameter "dataEncrypted" is "true", all values are decrypted.
	 * 
	 * @param parameters
	 * @return Map of parameters
	 */
	public static Map<String, String> parseParameters(String parameters, String delimiters) {
		if (parameters == null || parameters.length() == 0) {
			return null;
		}
		
		boolean dataEncrypted = false;
		Map<String, String> params = new HashMap<String, String>();
		StringTokenizer tok;
		
		try {
			// For example, "?a=1&b=2" with delimiters "&" gives {a=1, b=2}. The leading '?' of a
			// query string is dropped first.
			tok = new StringTokenizer(parameters.charAt(0) == '?' ? parameters.substring(1) : parameters, delimiters, false);
			
			while (tok.hasMoreTokens()) {
				String token = tok.nextToken();
				
				// "token" is key=value
				int equals = token.indexOf('=');
				// One token without '=' discards the whole result, even pairs parsed before it.
				if (equals == -1) {
					// Not a key=value pair; stop parsing
					return null;
				}
				
				String key = new String(token.substring(0, equals));
				String val = new String(token.substring(equals + 1));
				
				try {
					// A duplicate key keeps its last value. For example, "a=" maps a to "".
					params.put(key, val);
					
					// The flag may appear anywhere in the list, yet it applies to every value,
					// including its own "true".
					if (!dataEncrypted && key.equalsIgnoreCase("dataEncrypted")) {
						if (val.equalsIgnoreCase("true")) {
							dataEncrypted = true;
						}
					}
					
				} catch (NullPointerException npe) {
					// If I get this while parsing data, it's probably because I already got to
					// the end of the data and found some more empty tokens.
					Logger.log(Level.FINER, "While parsing an HTTP response, caught NullPointerException: " + npe.getMessage() + "; probably at end of data.");
				}
			}
			
			if (params.isEmpty()) {
				return null;
			}
			
		} catch (IllegalArgumentException iae) {
			// After a caught exception, parsing stops and the map built so far is returned, which
			// may be empty rather than null.
			Logger.log(Level.FINER, "While parsing an HTTP response, caught IllegalArgumentException: " + iae.getMessage());
			
		} catch (Exception e) {
			Logger.log(Level.FINER, "While parsing an HTTP response, caught Exception: " + e.getClass().getName() + " - " + e.getMessage());
			
		}
		
		if (dataEncrypted) {
			Logger.log(Level.FINER, "Data was encrypted; now decrypting...");

			Iterator<String> keysIter = params.keySet().iterator();
			while (keysIter.hasNext()) {
				String key = keysIter.next();
				String val = params.get(key);

				try {
					// Replacing the value of an existing key is not a structural change to a
					// HashMap, so the iterator stays valid. A value that fails to decrypt keeps
					// its raw form.
					params.put(key, CryptoUtil.decryptString(val));

				} catch (Exception e) { }
			}
			Logger.log(Level.FINER, "... decryption done.");
		}

		return params;
	}
	
	
	
	/** Return the first token in a line, the tokens being separated by space.
	 * If the line is null or empty, it returns null.
	 */
	public static String firstToken(String line) {
		if (line == null || line.length() == 0) {
			return null;
		}
		
		return new DelimitedTokenizer(" ", line).nextToken();
	}
	
	/** This method takes a given byte[] dataSet encoded with the HTTP (chunked)
	 * protocol and decodes it.
	 * 
	 * @param data
	 * @return de-chunked data
	 */
	public static byte[] dechunk(byte[] data) {
		Logger.log(Level.FINER, "De-chunk original data length: " + data.length);
		
		int crCode = '\r';
		int lfCode = '\n';
		
		int b1 = 0;
		int b2 = 0;
		
		// empty destdata to hold the data as it comes
		// This should be large enough to hold all the data.
		byte[] destData = new byte[data.length];
		int newDataPos = 0;
		
		int pos = 0;
		
		//      	Chunked-Body   = *chunk last-chunk trailer CRLF
		//
		//      	chunk          = chunk-size [ chunk-extension ] CRLF
		//                       chunk-data CRLF
		//      	chunk-size     = 1*HEX
		//      	last-chunk     = 1*("0") [ chunk-extension ] CRLF
		//
		//      	chunk-extension= *( ";" chunk-ext-name [ "=" chunk-ext-val ] )
		//      	chunk-ext-name = token
		//      	chunk-ext-val  = token | quoted-string
		//      	chunk-data     = chunk-size(OCTET)
		//      	trailer        = *(entity-header CRLF)

		boolean scanning;
		boolean chunkExtsOn = false;
		int chunkLenLength = 0;
		int chunkExtLen    = 0;
		int chunkLen = 0;
		
		while (true) {
			
			chunkLenLength = 0;
			chunkExtsOn    = false; // A chunk extension is a semicolon followed by some token characters.
			chunkExtLen    = 0;
			
			// Find the CRLF ending the chunk-size line
			scanning = true;
			while (scanning) {
				// If no CRLF is found, scanning stops at the end of the data and whatever was
				// scanned is parsed as the size.
				if (pos + chunkLenLength >= data.length) {
					scanning = false;
					break;
				}
				
				b1 = data[pos + chunkLenLength];
				
				if (pos + chunkLenLength + 1 >= data.length) {
					scanning = false;
					break;
				}

				b2 = data[pos + chunkLenLength + 1];
				
				if (b1 == ';') {
					Logger.log(Level.FINER, "Found a chunk extension.");
					chunkExtsOn = true;
				}
				
				if (b1 != crCode || b2 != lfCode) {
					chunkLenLength++;
					
					// If in chunk extension, tick up the length of the extension.
					if (chunkExtsOn) { chunkExtLen++; }
				} else {
					scanning = false;
				}
			}
			
			StringBuilder lenString = new StringBuilder();
			// The size line is read up to the ';' of any extension. For example, "1A;ext\r\n"
			// gives chunkLenLength 6 and chunkExtLen 4, so "1A" is parsed as 26.
			for (int i = 0; i < (chunkLenLength - chunkExtLen); i++) {
				lenString.append(new String(new byte[] { data[pos + i] }));
			}
			
			Logger.log(Level.FINER, "Chunk length string buffer is: " + lenString);
			
			try {
				// An unparsable size, including an empty line, makes the whole result an empty
				// array.
				chunkLen = Integer.parseInt(lenString.toString(), 16);
				
			} catch (Exception e) {
				Logger.log(Level.FINER, "Caught exception: " + e.getMessage());
				
				return new byte[0];
			}
			
			Logger.log(Level.FINER, "Chunk length: " + chunkLen);
			
			// If zero-length chunk, our work is done...
			if (chunkLen == 0) {
				break;
				
			} else {
				// Skip past the chunk-size line and its CRLF
				pos += chunkLenLength + 2;
				
				// This check keeps arraycopy inside both arrays. A size that overruns the input
				// yields an empty result rather than partial data.
				if (chunkLen < 0 || chunkLen > data.length - pos) {
					Logger.log(Level.FINER, "Chunk length " + chunkLen + " exceeds the remaining data.");
					
					return new byte[0];
				}
				
				// Copy the data to the destData array
				System.arraycopy(data, pos, destData, newDataPos, chunkLen);
				
				// OK, incrementing the position and bumping up the newDataPos addition
			    pos       +=  chunkLen;
			    newDataPos += chunkLen;
				
			    // Bump past next eol: "\r\n"
			    pos += 2;
			    // Data ending right after a chunk with no "0" chunk is accepted as complete.
			    if (pos >= data.length) {
			    	break;
			    }
			}
		}
		
		// Create a clone of dest data now that we're done.
		byte[] newData = new byte[newDataPos];
		// destData was sized to the input length. That is always enough, because every chunk's
		// size line and CRLFs make the encoded form longer than its payload.
		System.arraycopy(destData, 0, newData, 0, newDataPos);
		
		
		Logger.log(Level.FINER, "De-chunked data length: " + newData.length);

		return newData;
	}
	
	
	
	
	
	/** This method takes a given array of dataSet and encodes that using
	 * the HTTP (chunked) protocol.  There is more than one way to do this.
	 * This method assumes that the entire message is already contained
	 * within the incoming array originalData.
	 * 
	 * @param data the input byte array
	 * @return chunked data
	 */
	public static byte[] encodeChunked(byte[] data) {
		Logger.log(Level.FINER, "This is enChunk().  Processing originalData of size: " + data.length);

		byte[] chunkBody = new byte[0];

		int pos = 0;
		int chunkSize;
		int defaultChunkSize = 1024;

		byte crCode = '\r';
		byte lfCode = '\n';
		String hexString;
		byte[] thisChunk;


		//      	Chunked-Body   = *chunk last-chunk trailer CRLF
		//
		//      	chunk          = chunk-size [ chunk-extension ] CRLF
		//                       chunk-data CRLF
		//      	chunk-size     = 1*HEX
		//      	last-chunk     = 1*("0") [ chunk-extension ] CRLF
		//
		//      	chunk-extension= *( ";" chunk-ext-name [ "=" chunk-ext-val ] )
		//      	chunk-ext-name = token
		//      	chunk-ext-val  = token | quoted-string
		//      	chunk-data     = chunk-size(OCTET)
		//      	trailer        = *(entity-header CRLF)

		int totalChunkLength = 0;

		while (pos < data.length) {
			// Payload is split into chunks of at most 1024 bytes. For example, 2500 bytes gives
			// chunks of 400, 400 and 1C4 hex (1024, 1024, 452). Each chunk costs its hex length
			// plus 4 bytes of CRLFs.
			chunkSize = data.length - pos;

			if (chunkSize > defaultChunkSize) {
				chunkSize = defaultChunkSize;
			}


			Logger.log(Level.FINER, "Processing a chunk of size: " + chunkSize);

			// Convert the size to HEX
			hexString = Integer.toHexString(chunkSize).toUpperCase();

			Logger.log(Level.FINER, "chunk size string is: " + hexString);

			// Set up a byte array to hold this whole chunk.
			// length is: the size of the hexString, the chunk size, and two for the cr/lf pairs
			thisChunk = new byte[hexString.length() + 2 + chunkSize + 2];

			// Transfer hexString contents to thisChunk
			for (int i = 0; i < hexString.length(); i++) {
				// Hex digits are ASCII, so each one maps to a single byte.
				thisChunk[i] = hexString.substring(i, i + 1).getBytes()[0];
			}

			Logger.log(Level.FINER, "adding cr/lf after chunk size string bytes...");

			thisChunk[hexString.length()] = crCode;
			thisChunk[hexString.length() + 1] = lfCode;

			Logger.log(Level.FINER, "about to copy the actual chunk of data...");

			// copy the actual chunk of data
			System.arraycopy(data, pos, thisChunk, hexString.length() + 2, chunkSize);

			Logger.log(Level.FINER, "about to add the final cr/lf for this chunk... ");

			thisChunk[thisChunk.length - 2] = crCode;
			thisChunk[thisChunk.length - 1] = lfCode;

			// Bump the position past the chunk of data
			pos += chunkSize;

			totalChunkLength += thisChunk.length;

			Logger.log(Level.FINER, "about to accumulate the data...");

			// Tack the thisChunk onto the end of the growing chunkBody
			byte[] tempChunkBody = new byte[totalChunkLength]; 
			System.arraycopy(chunkBody, 0, tempChunkBody, 0, chunkBody.length);
			System.arraycopy(thisChunk, 0, tempChunkBody, chunkBody.length, thisChunk.length);

			Logger.log(Level.FINER, "OK, chunk accumulated.  Length so far: " + tempChunkBody.length);

			chunkBody = tempChunkBody;
		}

		// Add the trailer. Create a new array of the appropriate length.
		byte[] dummyChunk = new byte[chunkBody.length + 5];
		System.arraycopy(chunkBody, 0, dummyChunk, 0, chunkBody.length);
		// The last chunk and empty trailer "0\r\n\r\n" take exactly 5 bytes. An empty input
		// produces only these 5 bytes.
		dummyChunk[dummyChunk.length - 5] = "0".getBytes()[0];  // add "0"
		dummyChunk[dummyChunk.length - 4] = crCode;
		dummyChunk[dummyChunk.length - 3] = lfCode;
		dummyChunk[dummyChunk.length - 2] = crCode;
		dummyChunk[dummyChunk.length - 1] = lfCode;

		thisChunk = dummyChunk;


		Logger.log(Level.FINER, "enChunk returning data of size: " + thisChunk.length);

		return thisChunk;
	}
	
	

	/** Returns the index of the preferred content-encoding, as specified in an "Accept-Encoding" HTTP header.
	 * If such a header does not exist, or any other condition, returns an index of 0, "identity".
	 * 
	 * @param requestHeader the request Rfc822Header object
	 * @return int
	 */
	public static int acceptEncodingIndex(Rfc822Header requestHeader) {
		String acceptEncoding = requestHeader.getValue("accept-encoding");
		
		if (acceptEncoding != null) {
			if (acceptEncoding.length() == 0) {
				return 0;
				
			} else if ("gzip".equals(acceptEncoding) || "*".equals(acceptEncoding)) {
				// Common case is  "Accept-Encoding: gzip"
				return 2;
				
			}
			
			double bestScore = 0.0d;
			String bestEncoding = "identity";
			StringTokenizer toks = new StringTokenizer(acceptEncoding, ",", false);
			
			while (toks.hasMoreTokens()) {
				String encoding = null;
				String qVal = null;
				double qDval = 0.0d;
				
				String nxt = toks.nextToken().trim();
				int s = nxt.indexOf(';');
				
				if (s == -1) {
					encoding = nxt;
					qDval = 1.0d;
					
				} else {
					encoding = nxt.substring(0, s).toLowerCase();
					// This assumes the parameter is written as ";q=" directly after the ';'. For
					// example, "gzip;q=0.8" yields "0.8". An unparsable value scores 0 and can
					// never win.
					qVal = nxt.substring(s + 3);
					
					try {
						qDval = Double.parseDouble(qVal);
						
					} catch (Exception e) { }
					
				}

				// Ties go to gzip. For example, "deflate;q=0.5, gzip;q=0.5" returns 2. Tokens
				// without a q-value score 1.0 and keep their case.
				if (qDval > bestScore) {
					bestEncoding = encoding;
					bestScore = qDval;
				} else if (qDval == bestScore) {
					if ("gzip".equals(encoding)) {
						bestEncoding = encoding;
						bestScore = qDval;
					}
				}
			}
			
			
			// If the top-scoring encoding is not one of the four known names, identity is used
			// rather than the next best. For example, "br, gzip;q=0.8" returns 0.
			if (bestScore > 0.0) {
				if ("identity".equals(bestEncoding)) {
					return 0;
					
				} else if ("deflate".equals(bestEncoding)) {
					return 1;
					
				} else if ("gzip".equals(bestEncoding)) {
					return 2;
					
				} else if ("zlib".equals(bestEncoding)) {
					return 3;
					
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/** Retrieves the value of the Content-Length header from the Rfc822Header object, and converts
	 * it to an int.
	 * If no such header exists, attempts to convert a non-numeric Content-Length, or any other error
	 * results in an int zero.
	 * 
	 * @param requestHeader the request Rfc822Header object
	 * @return int
	 */
	public static int getContentLength(Rfc822Header requestHeader) {
		try {
			// A missing header makes parseInt(null) throw NumberFormatException, so the result is
			// 0. Negative values are passed through.
			return Integer.parseInt(requestHeader.getValue("content-length"));
		
		} catch (NumberFormatException nfe) {
		} catch (Exception e) { }
		
		return 0;
	}

	
	
	
	
	/** Write a HTTP response header.
	 * Cache-control headers are also added at this time.
	 * 
	 * @param version
	 * @param status
	 * @param keepAlive
	 * @param outputStream
	 * @param encodingIndex the index into contentEncodings that indicates what content-encoding should be used
	 * @param mimeType
	 */
	public static void writeResponseHeader(
			String version, String status, boolean keepAlive, OutputStream outputStream, int encodingIndex, String mimeType
	) throws IOException {
		outputStream.write(HttpUtil.buildResponseHeader(version, status, keepAlive, encodingIndex, mimeType).getBytes());
	}


	/** Build an HTTP response header.
	 * Cache-control headers are also added at this time.
	 * 
	 * @param version
	 * @param status
	 * @param keepAlive
	 * @param encodingIndex the index into contentEncodings that indicates what content-encoding should be used
	 * @param mimeType
	 */
	public static String buildResponseHeader(
			String version, String status, boolean keepAlive, int encodingIndex, String mimeType
	) {
		final String crlf = "\r\n";

		// Status codes are looked up as strings, and any code not in the map is sent with the
		// message "OK".
		String statusMessage = statusMessages.get(status);
		if (statusMessage == null) {
			statusMessage = "OK";
		}
		
		StringBuilder buffer = new StringBuilder(256);
		buffer.append(version + " " + status + " " + statusMessage);
		buffer.append(crlf);
		
		buffer.append("Content-Type: ");
		if (mimeType == null || mimeType.length() == 0) {
			buffer.append("text/html");
		} else {
			buffer.append(mimeType);
		}
		buffer.append(crlf);
		
		buffer.append("Connection: " + (keepAlive ? "keep-alive" : "close"));
		buffer.append(crlf);
		
		// No need to add empty header...
		if (encodingIndex != 0) {
			buffer.append("Content-Encoding: ");
			// encodingIndex must be 0 to 3, or this throws ArrayIndexOutOfBoundsException.
			buffer.append(contentEncodings[encodingIndex]);
			buffer.append(crlf);
		}

		buffer.append("Expires: 0" + crlf + "Cache-Control: max-age=-60,no-cache,no-store,must-revalidate" + crlf + "Pragma: no-cache" + crlf);
		
		// The header ends without the blank line. Callers must append Content-Length or
		// Transfer-Encoding and then the final CRLF themselves.
		return buffer.toString();
	}


	/** Write a HTTP response.
	 * 
	 * @param includeResponseHeader to include the response header
	 * @param version
	 * @param status
	 * @param chunked
	 * @param keepAlive
	 * @param body
	 * @param outputStream
	 * @param encodingIndex the index into contentEncodings that indicates what content-encoding should be used
	 * @param mimeType
	 */
	public static void writeResponse(
			boolean includeResponseHeader, String version, String status, boolean chunked, boolean keepAlive, byte[] body, OutputStream outputStream, int encodingIndex, String mimeType
	) throws IOException {
		OutputStream out = null;
		
		// A FilterOutputStream is written to directly. Any other stream is buffered, which is why
		// both streams are flushed at the end.
		if (outputStream instanceof FilterOutputStream) {
			out = outputStream;
			
		} else {
			out = new BufferedOutputStream(outputStream);
		}


		int gzipThreshold = 150;
		// Only gzip (index 2) is ever applied, and only to bodies over 150 bytes. Passing
		// useEncoding, not encodingIndex, to the header keeps Content-Encoding in step with the
		// bytes actually sent.
		int useEncoding = (body == null || body.length <= gzipThreshold || encodingIndex != 2) ? 0 : encodingIndex;		

		StringBuilder buffer = new StringBuilder(256);
		
		if (includeResponseHeader) {
			buffer.append(HttpUtil.buildResponseHeader(version, status, keepAlive, useEncoding, mimeType));
		}
		
		// chunked takes precedence over Content-Length
		if (body == null) {
			// A null body still gets a header block terminated by a blank line, with an explicit
			// zero length.
			buffer.append("Content-Length: 0");
			buffer.append("\r\n");
			buffer.append("\r\n");
			
			out.write(buffer.toString().getBytes());
			
		} else {
			// If necessary, determine the content-encoding
			byte[] encodedBody = body;
			if (useEncoding == 2) {
				// Create the streams
				InputStream in = null;
				GZIPOutputStream gzOut = null;
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				
				try {
					in = new ByteArrayInputStream(body);
					gzOut = new GZIPOutputStream(byteOut, 16384 * 2);

					int bytesRead = 0;
					byte buffer0[] = new byte[8192];
					while (-1 != (bytesRead = in.read(buffer0))) {
						gzOut.write(buffer0, 0, bytesRead);
					}
					
				} finally {
					if (in != null) {
						in.close();
					}
					in = null;

					// Closing the GZIPOutputStream writes the gzip trailer into byteOut.
					// toByteArray() must come after this close or the stream is truncated.
					if (gzOut != null) {
						gzOut.close();
					}
					gzOut = null;
				}

				encodedBody = byteOut.toByteArray();
				byteOut = null;
			}

			
			if (chunked) {
				buffer.append("Transfer-Encoding: chunked");
				buffer.append("\r\n");
				buffer.append("\r\n");
				
				out.write(buffer.toString().getBytes());
				out.write(encodeChunked(encodedBody));

			} else {
				buffer.append("Content-Length: " + encodedBody.length);
				buffer.append("\r\n");
				buffer.append("\r\n");
				
				out.write(buffer.toString().getBytes());
				out.write(encodedBody);
			}
		}
		out.flush();
		out = null;
		outputStream.flush();
		outputStream = null;
	}


	/** Write a HTTP response whose body is read from a stream.
	 * 
	 * @param includeResponseHeader to include the response header--a Content-Length header is also added
	 * @param version
	 * @param status
	 * @param keepAlive
	 * @param bodyIn
	 * @param bodyLen
	 * @param outputStream
	 * @param encodingIndex the index into contentEncodings that indicates what content-encoding should be used
	 * @param mimeType
	 */
	public static void writeStreamResponse(boolean includeResponseHeader, String version, String status, boolean keepAlive, InputStream bodyIn, long bodyLen, OutputStream outputStream, int encodingIndex, String mimeType) throws IOException {
		OutputStream outIO = null;
		InputStream in = bodyIn;

		if (outputStream instanceof FilterOutputStream) {
			outIO = outputStream;
		} else {
			outIO = new BufferedOutputStream(outputStream);
		}
		
		long contentLength = bodyLen;
		

		if (includeResponseHeader) {
			StringBuilder buffer = new StringBuilder(256);
			

			int gzipThreshold = 150;
			// Gzip is applied only when a header is being written, because only then can
			// Content-Length report the compressed size. Without a header the raw stream is copied
			// as is.
			int useEncoding = (bodyLen < gzipThreshold || encodingIndex != 2) ? 0 : encodingIndex;

			if (useEncoding == 2) {
				ByteArrayOutputStream gzBuffer = new ByteArrayOutputStream();
				OutputStream gzOut = new GZIPOutputStream(gzBuffer, 16384 * 2);
				try {
					int bytesRead;
					byte buf[] = new byte[8192];

					while (-1 != (bytesRead = bodyIn.read(buf))) {
						gzOut.write(buf, 0, bytesRead);
					}
				} finally {
					if (in != null) {
						in.close();
					}
					in = null;
					if (gzOut != null) {
						gzOut.close();
					}
					gzOut = null;
				}

				// The whole body has now been read and closed. From here on, "in" serves the
				// compressed bytes and contentLength is their count, not bodyLen.
				contentLength = gzBuffer.size();
				in = new ByteArrayInputStream(gzBuffer.toByteArray());
				gzBuffer = null;
			}

			buffer.append(HttpUtil.buildResponseHeader(version, status, keepAlive, useEncoding, mimeType));
			buffer.append("Content-Length: " + contentLength);
			buffer.append("\r\n");
			buffer.append("\r\n");

			// The header goes straight to outputStream while the body goes through outIO. The
			// order still holds because outIO has buffered nothing yet at this point.
			outputStream.write(buffer.toString().getBytes());
		}
		try {
			byte[] buf = new byte[256];
			int totalOut = 0;
			int totalIn  = 0;
			while (-1 != (totalIn = in.read(buf))) {
				outIO.write(buf, 0, totalIn);
				totalOut += totalIn;
			}
		} finally {
			// bodyIn is closed here too, since "in" may by now be the gzip buffer instead.
			if (bodyIn != null) {
				try {
					bodyIn.close();
				} catch (Exception e) {}
			}
			bodyIn = null;
			
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {}
			}
			in = null;
		}
		outIO.flush();
		outIO = null;
		outputStream.flush();
		outputStream = null;
	}


	/** Read fully from 'in' into a byte[] and return.
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static byte[] readFully(InputStream in) throws IOException {
		byte buf[] = new byte[512];
		int numread = 0;
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(buf.length * 4);
		// Reading stops at end of stream. The whole body is held in memory.
		while ((numread = in.read(buf)) > 0) {
			bytesOut.write(buf, 0, numread);
		}
		buf = null;
		return bytesOut.toByteArray();
	}


	/** Cleanup the resource or object passed in.
	 * Not guaranteed to actually disconnect anything.
	 * 
	 * @param resource
	 */
	public static void cleanupResource(Object resource) {
		// Objects of any other type are ignored.
		if (resource instanceof HttpClient) {
			cleanupHandler((HttpClient) resource);
			
		} else if (resource instanceof URLConnection) {
			cleanupConnection((URLConnection) resource);
			
		} else if (resource instanceof Socket) {
			cleanupSocket((Socket) resource);
			
		}
	}


	public static void cleanupHandler(HttpClient handler) {
		if (handler == null) {
			return;
		}

		handler.disconnect();
	}


	private static void cleanupConnection(URLConnection connection) {
		if (connection == null) {
			return;
		}

		try {
			// An IOException from getInputStream(), for instance on an error status, is only
			// logged, and disconnect is still attempted.
			if (connection.getDoInput()) {
				connection.getInputStream().close();
			}
		} catch (IOException ioe) {
			Logger.log(Level.FINER, "During cleanupConnection(), caught IOException: " + ioe.getClass().getName() + " - " + ioe.getMessage());
		}

		try {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		} catch (Throwable t) {
			Logger.log(Level.FINER, "During cleanupConnection(), caught Throwable: " + t.getClass().getName() + " - " + t.getMessage());
		}

		connection = null;
	}


	public static void cleanupSocket(Socket socket) {
		if (socket == null) {
			return;
		}

		try {
			try {
				socket.close();
			} catch (Throwable e1) {
			}
			try {
				socket = null;
			} catch (Throwable e2) {
			}
		} catch (Throwable t) {
			Logger.log(Level.FINER, "During cleanupSocket(), caught Throwable: " + t.getClass().getName() + " - " + t.getMessage());
		}

		socket = null;
	}
	
	
	/** Encodes the server credentials as a valid HTTP Basic Authorization header value.
	 * 
	 * @param authCreds a valid Credentials object
	 * @return String basic authentication client header value
	 */
	public static String encodeBasicAuth(Credentials authCreds) {
		try {
			// For example, user "user" and password "pass" encode as "dXNlcjpwYXNz". Any failure,
			// including null credentials, returns null.
			return Base64.encode(authCreds.username + ":" + authCreds.password);
		} catch (Throwable t) { }
		
		return null;
	}

	
	/** Decode an HTTP Basic Authorization header value.
	 * Verifies a properly encoded "Basic" value, then returns it as a Credentials object.
	 * Verification consists merely of determining a ":" value between the username and password.
	 * 
	 * @param basicAuthCreds the encoded HTTP Basic Authorization value
	 * @return Credentials (username and password)
	 */
	public static Credentials decodeBasicAuth(String basicAuthCreds) {
		if (basicAuthCreds == null) {
			return null;
		}

		// The "Basic " prefix must match case-sensitively.
		if (basicAuthCreds.startsWith("Basic ")) {
			String decodedCreds = Base64.decode(basicAuthCreds.substring(6).trim());

			if (decodedCreds.indexOf(":") == -1) {
				return null;
			}

			// The split is at the first ':', so a password may contain ':' but a username cannot.
			String username = decodedCreds.substring(0, decodedCreds.indexOf(":"));
			String password = decodedCreds.substring(decodedCreds.indexOf(":") + 1);

			return new Credentials(username, password);
		}

		return null;
	}
}
