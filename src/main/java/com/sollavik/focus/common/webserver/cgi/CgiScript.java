package com.sollavik.focus.common.webserver.cgi;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * CGI Script for testing.
 */
public class CgiScript extends CgiHelper {
	
	/** Debug flag; not consulted by debugMessage. */
	private static final boolean doDebug = false;
	
	/**
	 * Run the script with input, output, error, arguments, and environment.
	 * @param in {@link InputStream}
	 * @param out {@link OutputStream}
	 * @param err {@link OutputStream}
	 * @param args Arguments
	 * @param env Environment
	 * @return Exit code
	 */
	public int run(InputStream in, OutputStream out, OutputStream err, 
			String[] args, Map<String,String> env) {
		// Stays 0 when an exception is caught, so failures still report exit code 0.
		int code = 0;
		try {
			// Save input, output, error, arguments, and environment.
			this.setup(in, out, err, args, env);
			
			// Do work here.
			this.readQuery();
			// The query must be read before run() so printQuery has parameters to show.
			code = this.run();
		} catch(Throwable t) {
			// Catch all throwables so we don't propagate out of the script.
			this.catchException(t);
		}
		
		return code;
	}
	
	/**
	 * Run the script.
	 * @return Exit code
	 */
	public int run() {
		println("<html>");
		println("<head>");
		println("<title>CgiScript</title>");
		println("</head>");
		println("<body>");
		println("<h1>Query Parameters</h1>");
		// Query output comes before environment output; both go to the stream given to setup.
		this.printQuery();
		println("<h1>Environment</h1>");
		this.printEnvironment();
		println("</body></html>");
		
		return 0;
	}

	@Override
	protected void debugMessage(String message) {
		// Every message is logged at FINER regardless of doDebug.
		Logger.log(Level.FINER, message);
	}
}
