/*
 * Serves HTTP requests for a remote queue monitor on top of WebServerBase, one request per
 * handleRequest call on a worker thread. handleRequest reads the request line and headers from the
 * connection's buffered input, decides whether the connection stays open, and dispatches by path:
 * paths containing ".class" go to handleCgiRequest, which loads a CgiScript by reflection and runs
 * it with a CGI-style environment map; paths with a known extension go to handleFileRequest, which
 * streams a file from disk or the classpath; all others get handleNotFound. The per-thread
 * httpVersion set by parseRequestLine and the contentCoding field feed each response writer.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.UrlParser;
import com.sollavik.focus.common.webserver.cgi.CgiScript;
import com.sollavik.focus.common.webserver.webroot.mfp.MfpHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RemoteQueueMonitorServer extends WebServerBase
{
	/**
	 * Index into HttpUtil.contentEncodings chosen from the request's Accept-Encoding header, or 0
	 * when content coding is disabled; reset at the start of each request and passed to the CGI
	 * script and to the response writers.
	 */
	private int contentCoding;
	
	/**
	 * Always asks the base for persistent connections; the base builds the thread pools, and the
	 * SSL factory when ssl is true, before the log lines here run.
	 */
	public RemoteQueueMonitorServer(int port, boolean ssl) {
		super(port, ssl, true);
		Logger.log(Level.INFO, "RemoteQueueMonitorServer starting up.  Listening on port " + port);
		Logger.log(Level.INFO, "RemoteQueueMonitorServer SSL support: " + ssl);
		
		// Start up a background thread that initializes various HTML data structures in advance.
		Thread htmlInit = new Thread(new HtmlInitTask(this));
		// Daemon so this warm-up thread does not keep the JVM alive, and minimum priority so it
		// yields to request handling.
		htmlInit.setDaemon(true);
		htmlInit.setPriority(Thread.MIN_PRIORITY);
		htmlInit.setName("RQMInitThread");
		htmlInit.start();
		
	}

	@SuppressWarnings("resource")
	@Override
	public int handleRequest(Socket socket, long prevTimestamp) throws Exception
	{
		int keepAlive = 0;
		contentCoding = 0;
		
		if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER))
			Logger.log(Level.FINER, "Remote socket address: " + socket.getRemoteSocketAddress().toString());

		BufferedInputStream bufferedInput = connectionInput(socket, prevTimestamp);
		OutputStream output = socket.getOutputStream();
		
		InputStream input = null;
		boolean keepOpen = false;
		
		try {
			String httpRequestLine = HttpUtil.readLine(bufferedInput);
			// Lines shorter than two characters are rejected as unusable.
			if ((httpRequestLine == null) || (httpRequestLine.length() < 2)) {
				Logger.log(Level.FINE, "RemoteQueueMonitorServer unable to read requestString?!");
				throw new Exception("Unable to read requestString.");
			}
	
			Logger.log(Level.FINER, "request string is: " + httpRequestLine); 
			
			// Must run before any response is written, since it sets this thread's httpVersion and
			// requestMethod, which the writers read.
			parseRequestLine(httpRequestLine);
			
			UrlParser requestURL = HttpUtil.parseRequestLine(httpRequestLine);
			if (requestURL == null) {
				if (httpRequestLine == null)
					Logger.log(Level.FINER, "Unable to parse requestURL; requestString is null?!");
				else
					Logger.log(Level.FINE, "Unable to parse requestURL, requestString is: " + httpRequestLine);
				throw new Exception("Unable to parse requestURL.");
			}
			
			if (AppEnvironment.getLogLevel().isAtLeast(Level.FINEST))
				Logger.log(Level.FINEST, "In RemoteQueueMonitorServer.handleRequest(), requestURL is: " + requestURL.toString());
	
			// The translated path drives the dispatch below, while the file handler resolves the
			// raw URL path again on its own.
			String translatedPath = HttpUtil.resolveWebPath(requestURL.getPath());
			
			// Reads the header lines from the same buffered stream, leaving it at the start of the
			// request body for the CGI handler.
			Rfc822Header rfc822Header = new Rfc822Header(bufferedInput);
			if (rfc822Header == null)
				throw new Exception("Unable to parse HTTP Header.");
			
			if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
				ArrayList<String> keys = new ArrayList<String>(rfc822Header.keySet());
				for (String key : keys) {
					String value = rfc822Header.getValue(key);
					Logger.log(Level.FINER, "key: " + key + " value: " + value);				
				}
				String s = rfc822Header.toString();
			}
			
	        // Recorded on the shared server object; the interim reply further down depends only on
	        // expectsInterimResponse.
	        String val  = rfc822Header.getValue("expect"); // is this 100-continuation?
	        if ((val != null) && (val.indexOf("100-continue") > -1)) {
	        	continueExpected = true;
	        }
	        val = rfc822Header.getValue("user-agent");
	        if (val != null) {
	        	if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER))
	        		Logger.log(Level.FINER, "User-Agent is " + val);
	        }
	        val = rfc822Header.getValue("transfer-encoding");
	        if (val != null) {
	        	if (val.equalsIgnoreCase("chunked")) {
	        		Logger.log(Level.FINER, "Transfer encoding is chunked.");
	        	}
	        }
	        
	        // With coding enabled HttpUtil picks an index from Accept-Encoding; otherwise index 0
	        // is used, and the log line shows the chosen name.
	        if (contentCodingEnabled) {
	            contentCoding = HttpUtil.acceptEncodingIndex(rfc822Header);
	        } else {
	            contentCoding = 0;
	        }
	        if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER))
	          Logger.log(Level.FINER, "Content-Coding requested is: " + HttpUtil.contentEncodings[contentCoding]);
	             
			// Keep-alive is decided in order: the HTTP version sets the default, a Connection
			// header containing keep-alive or close overrides it, then a stopping server or a
			// non-Windows host forces close. An HTTP/1.0 request with Connection: keep-alive on
			// Windows ends with keepOpen true and a return of 1; the same request on Linux returns
			// 0.
			if (httpVersion.get().equalsIgnoreCase("HTTP/1.0")) {
				keepOpen = false; // no ... default behavior in 1.0 should be close.
			} else if (httpVersion.get().equalsIgnoreCase("HTTP/1.1")) {
				keepOpen = true; // yes, presume yes.
			} else {
				keepOpen = true; // yes, be positive.
			}
			val = rfc822Header.getValue("connection");
			if (val != null) {
				if (val.toLowerCase().indexOf("keep-alive") > -1) {
					keepOpen = true;
				} else if (val.toLowerCase().indexOf("close") > -1) {
					keepOpen = false;
				}
			}
			if (stopping)
				keepOpen = false;
	        if (!AppEnvironment.isWindows())
	        	keepOpen = false;
	        // The base returns false and this class does not override it, so no 100 response is
	        // written here.
	        if (expectsInterimResponse()) {
	        	HttpUtil.writeResponse(true, httpVersion.get(), "100", false, keepOpen, null, output, contentCoding, "text/html");
	        }
	
	       	// The index must be above 0, so ".class" needs at least one character before it;
	       	// /cgi/Status.class goes to the CGI handler, /index.html to the file handler when its
	       	// extension is known, and anything else to the 404 page.
	       	if (translatedPath.indexOf(".class") > 0) {
	    	    if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) { 
	    	        Logger.log(Level.FINER, "Calling handleCGIRequest...");
	    	        Logger.log(Level.FINER, "translatedPath: " + translatedPath);
	    	        Logger.log(Level.FINER, "requestURL: " + requestURL);
	    	        Logger.log(Level.FINER, "header: " + rfc822Header);
	    	    }
				handleCgiRequest(translatedPath, requestURL, rfc822Header, bufferedInput, output, keepOpen);
			} else if (HttpUtil.hasKnownExtension(translatedPath)) {
				handleFileRequest(HttpUtil.resolveFilePath(requestURL.getPath()), 
						           HttpUtil.resolveWebPath(requestURL.getPath()), output, keepOpen);
			} else {
				handleNotFound(output, keepOpen);
			}
		}
		catch (IOException ex) {
			Logger.log(Level.FINER, "While RQM handling request, caught exception: " + ex.getMessage(), ex);
			throw ex;
		}
		finally {
			// Flush errors are swallowed so they cannot replace an exception already in flight.
			try { output.flush(); } catch (Throwable any) { }
		}
		
		if (keepOpen)
			keepAlive = 1;
		
		return keepAlive;
	}
	
	/**
	 * Instantiates the CgiScript named by the path and runs it with args {translatedPath,
	 * postedData} and a CGI-style environment map; the script writes the whole response to output.
	 * If the class cannot be loaded or created, the request ends here with nothing written.
	 */
	private void handleCgiRequest(String translatedPath, UrlParser requestURL, Rfc822Header rfc822Header,
			                      InputStream input, OutputStream output, boolean persistent) {
		String postedData = null;
		  
		Map<String, String> m = new HashMap<String, String>();
		int contentLength = 0;
	      
		String classname = HttpUtil.toClassName(translatedPath);
	    if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER))
	    	Logger.log(Level.FINER, "CGI Classname is: " + classname);
	    CgiScript cgiScript = null;
	    try {
	      // Needs a public no-argument constructor; any failure, including a class that is not a
	      // CgiScript, is caught and leaves cgiScript null.
	      cgiScript = (CgiScript)Class.forName(classname).newInstance();
	    } catch (Exception ex) {
	        // We bail on servicing this request.
	        handleError(ex);
	    }
	    
	    if (cgiScript == null) {
	    	if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
	    	     Logger.log(Level.FINER, "Could not find or instantiate requested class in CgiExec: " + classname);
	    	}
	    	return;
	    }
		      
	    String contentLengthStr = rfc822Header.getValue("content-length");
	    if (contentLengthStr == null) {
	       // no POST data ?
	    } else {
	      m.put("CONTENT_LENGTH", contentLengthStr);
	      
	      // The value is trimmed before parsing; a non-numeric value throws NumberFormatException
	      // out of this method.
	      contentLength = Integer.parseInt(contentLengthStr.trim());
	      String contentType = rfc822Header.getValue("content-type");
	      
	      if (contentType != null) {
	        m.put("CONTENT_TYPE", contentType);
	        if (contentType.indexOf("multipart/form-data") > -1) {
	          try {
	            // The script consumes the multipart body itself from the buffered input, given the
	            // declared length.
	            cgiScript.readMultiParts(input, contentLength);
	          } catch (Exception ex) {
	            // the upload failed: answer with an error instead of running the script
	            handleError(ex);
	            // setup hands the script the streams it needs to print the 500 status header, and
	            // the method returns without running the script.
	            cgiScript.setup(input, output, System.err, new String[0], m);
	            cgiScript.printHeader("500 Internal Server Error");
	            return;
	          }
	        } else {
	        	byte[] chunk = new byte[8192];
	        	// Initial capacity is the body length floored at 0 and capped at one chunk, so a
	        	// negative Content-Length allocates nothing and the loop below does not run.
	        	ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(Math.max(contentLength, 0), chunk.length));
	        	int nRead = 0;
	        	// Reads at most one chunk or the remaining count per pass; a Content-Length of
	        	// 20000 is read as 8192, 8192 and 3616 bytes. End of stream or a read error stops
	        	// early and keeps what was read.
	        	for (int remaining = contentLength; remaining > 0; remaining -= nRead) {
	        		try {
	        			nRead = input.read(chunk, 0, Math.min(chunk.length, remaining));
	        		} catch (Exception nothing) {
	        			nRead = -1;
	        		}
	        		if (nRead == -1)
	        			break; // we're done...what happened?!
	        		bytes.write(chunk, 0, nRead);
	        	}
	        	// Decoded with the platform default charset.
	        	postedData = new String(bytes.toByteArray());
	        }
	      }
	    }
	    
	    // Without a body the URL query string becomes the script's data, or an empty string when
	    // there is none, so postedData is not null from here on.
	    if (postedData == null) {
	    	postedData = requestURL.getQueryString();
	    	if (postedData == null) {
	    		postedData = "";
	    	}
	    }
		      
	    String[] args = new String[2];
	    args[0] = translatedPath;
	    args[1] = postedData;
		      
	    m.put("QUERY_STRING", postedData);

	    m.put("SERVER_PORT", "" + port);
	    m.put("SERVER_SOFTWARE", "HttpServer.java");
	    m.put("SERVER_NAME", "HttpServer.java");
	    m.put("LISTENER_INTERFACE", "CGI/1.1");
	    m.put("PATH_TRANSLATED", translatedPath);
	    m.put("SCRIPT_NAME", translatedPath);

	    // Runs after the fixed entries, so any key it puts under the same name wins.
	    MfpHelper.populateCGIEnvironment(rfc822Header, m);

	    try {
	      
		    if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) 
		    	Logger.log(Level.FINER, "classname = " + classname);
		    
		    // The script gets this request's keep-alive decision and content coding so its own
		    // response headers match.
		    cgiScript.useKeepAlive = persistent;
		    cgiScript.contentCoding = contentCoding;
		    
	        cgiScript.run(input, output, System.err, args, m);
	    		   
	    } catch (Exception ex) {
	        // Script failures are only logged; whatever the script already wrote stays on the
	        // output.
	        Logger.log(Level.FINER, ex.getMessage(), ex);
	    }
	}
	
	/**
	 * Looks for the file on disk first, then as a classpath resource at requestPath, then serves
	 * the bundled 404 page. The writer needs the byte count up front, so classpath streams are
	 * read once to count and opened again to send.
	 */
	private void handleFileRequest(String translatedPath, String requestPath, OutputStream output, boolean keepAlive) {
		 InputStream input = null;
		 long byteTotal = 0L;
		 try {
			 
			 String contentType = HttpUtil.getMimeType(requestPath);
		     
			 if (contentType == null)
		    	contentType = "application/octet-stream";
			
			 Logger.log(Level.FINER, "in handleFileRequest(), translatedPath is: " + translatedPath);
			 
			 try {
				 File filePtr = new File(translatedPath);
				 
				 // File.length is 0 for a missing file, so the classpath count below starts from
				 // zero.
				 byteTotal = filePtr.length();
				 
			     input = new BufferedInputStream(new FileInputStream(translatedPath), 32768);
			 } catch (Exception ex) { // file not found, I presume?...
				 Logger.log(Level.FINER, "While attempting to read from " + translatedPath + ", caught Exception: " +
						 ex.getClass().getName() + " - " + ex.getMessage());
			 }
			    	
			 if (input == null) {
				 // Only check in the JAR if we couldn't find it on the system.
				 Logger.log(Level.FINER, "Attempting to read " + requestPath + " from JAR file.");
			     try {
				      input = this.getClass().getResourceAsStream(requestPath);
				      byte[] buf = new byte[512];
				      int nRead = 0;
				      // A missing resource gives a null stream whose read throws; the catch below
				      // leaves input null so the 404 branch runs.
				      while (-1 != (nRead = input.read(buf))) {
				            byteTotal += (long)nRead;
				      }
				      // Reopened because counting consumed the first stream.
				      input = this.getClass().getResourceAsStream(requestPath);
			     } catch (Exception ex) {
			     	    Logger.log(Level.FINE, "While attempting to read from " + requestPath + ", caught Exception: " +
					           ex.getClass().getName() + " - " + ex.getMessage());
			     }
			   }
			   
			   // The single-pass loop lets break skip the 200 response once the 404 page has been
			   // written.
			   for (int i = 0; i < 1; i++) { // a hack so I can be lazy with the next operation.
				   if (input == null) {
					   // not found ....
					   input = this.getClass().getResourceAsStream("webroot/http_404.html");
					   String statusCode = "404";
					   contentType = "text/html";
					   byte[] buffer = new byte[512];
			            int c = 0;
	
					   while ((-1 != (c = input.read(buffer)))) {
			                byteTotal += (long) c;
			           }
					   input = this.getClass().getResourceAsStream("webroot/http_404.html");
			           HttpUtil.writeStreamResponse(true, httpVersion.get(), statusCode, keepAlive, input, byteTotal, output, contentCoding, contentType);
			 
			           break;
			      }
			   
			      HttpUtil.writeStreamResponse(true, httpVersion.get(), "200", keepAlive, input, byteTotal, output, contentCoding, contentType);
			  }
		 } catch (IOException ie) {
		    	Logger.log(Level.FINE, "While RQM handling file request, caught IOException: " + 
		              		   ie.getClass().getName() + " - " + ie.getMessage(), ie);
		 } finally {
	           // Closes whichever stream was sent last, including the 404 page.
	           if (input != null) {
	               try {
	                   input.close();
	               } catch (Throwable th) {
	               }
	               input = null;
	           }
	     }
	  }

	/**
	 * Sends a 404 with the bundled page as body, or the plain bytes NOT FOUND when the page could
	 * not be read; the keep-alive flag passed in goes into the response.
	 */
	private void handleNotFound(OutputStream output, boolean keepAlive) {
		String statusCode = "404";
		String contentType = "text/html";
		InputStream input = null;
		byte[] content = null;
		try {
			input = getClass().getResourceAsStream("webroot/http_404.html");
			content = HttpUtil.readFully(new BufferedInputStream(input));
		} catch (IOException ie) {}
		finally {
	           if (input != null) {
	               try {
	                   input.close();
	               } catch (Throwable th) {
	               }
	               input = null;
	           }
		}
		
		try {
			if (content == null) // content has nothing to satisfy this request
				HttpUtil.writeResponse(true, httpVersion.get(), statusCode, false, keepAlive, "NOT FOUND".getBytes(), output, contentCoding, contentType);
			else
				HttpUtil.writeResponse(true, httpVersion.get(), statusCode, false, keepAlive, content, output, contentCoding, contentType);
		} catch (IOException ignore) {}
		finally {
			output = null;
		}
	}

	@Override
	public synchronized void handleError(Exception ex) {
		Logger.log(Level.FINER, ex.getMessage());
	}


}
