/*
 * Sends one HTTP or HTTPS request through java.net.URLConnection and exposes the reply. The route
 * is chosen in connectWithProxy: an override ProxySettings, a loaded proxy configuration, a list
 * of proxies from ProxyAutoConfig tried one at a time, or a direct connection. Each attempt
 * reaches openConnection, which builds the URL, headers and body, writes the body and can read the
 * status line at once. The open connection, its cached streams and the responseReceived flag are
 * shared by every getter. The getters go through checkConnection, which reads the response only
 * the first time it is needed; disconnect drains the streams and clears that state so the instance
 * can connect again.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.ProxySettings;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.AcceptAllHostnameVerifier;
import com.sollavik.focus.common.util.UrlParser;
import com.sollavik.focus.common.webserver.docapi.FormPart;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.mail.internet.MimeUtility;
import javax.net.ssl.HttpsURLConnection;

/**
 * Holds one connection at a time, so an instance is meant to be used from one thread and reused
 * only after disconnect.
 */
public class HttpClient extends HttpUtil
{
   /**
    * Static flag shared by every instance; initSettings sets it on the first construction and
    * nothing else here reads it.
    */
   private static boolean initialized = false;
   
   /**
    * Only an exact case-insensitive "POST" makes openConnection write a body; any other method has
    * its request body appended to the URL instead.
    */
   private String			requestMethod		= "POST";
   /**
    * Used only as the first token of the request line written by logRequestHeaders, never sent on
    * the wire.
    */
   private String                  httpVersion          = "HTTP/1.1";
   private String			contentType			= "text/html";
   private String			url	=			"";
   private byte []		requestBody			= null;
   
   /**
    * When null, openConnection and doMultipartPost send AppEnvironment's version string as the
    * User-Agent.
    */
   private String			userAgent			= null;
   private String			username			= null;
   private String			password			= null;
   
   /**
    * Both timeouts are in milliseconds, so 15000 is 15 seconds; connectTimeout is also the age
    * limit in isConnectionExpired.
    */
   private int			readTimeout			= 15000;
   private int			connectTimeout		= 15000;
   /**
    * Overwritten by readResponse with the server's Content-Length, which HttpURLConnection reports
    * as -1 when the header is absent; readReplyData passes it to readBytes as a size hint.
    */
   private int			contentLength		= 0;
   /**
    * Master switch: when false, openConnection ignores any ProxySettings it is given and
    * connectWithProxy goes direct.
    */
   boolean				useProxy			= true;
   /**
    * When non-null, this overrides both the saved proxy configuration and automatic proxy
    * discovery in connectWithProxy.
    */
   private ProxySettings	proxySettings		= null;
   /**
    * Holds an index into contentEncodings; before a request it selects gzip compression of the
    * POST body, and after readResponse it holds the reply's encoding.
    */
   private int			contentEncoding		= 0;   // 0 = none, 2 = gzip
   /**
    * Only the value 2 adds an "Accept-Encoding: gzip" header; any other value sends no
    * Accept-Encoding.
    */
   private int			acceptEncoding		= 2;   // gzip
   private boolean		keepAlive			= true;
   private boolean		trustAllCerts		= false;
   
   /**
    * isConnectionExpired reads inUse and connectionStartTime; readResponse clears inUse once the
    * reply is in.
    */
   private boolean		inUse				= false;
   private long			connectionStartTime	= 0;
   /**
    * Non-null from the moment a URLConnection is opened until disconnect; checkConnection,
    * getOutputStream and readResponse throw "Not Connected" while it is null.
    */
   private URLConnection	connection			= null;
   /**
    * Both streams are opened lazily and cached, so repeated getOutputStream or getInputStream
    * calls reuse one stream per connection.
    */
   private OutputStream	outputStream        = null;
   private InputStream 	inputStream			= null;
   /**
    * Set by readResponse, including when it fails, and cleared at the start of connectWithProxy;
    * checkConnection reads the response only while this is false.
    */
   private boolean		responseReceived	= false;
   private final boolean			disabled			= false;
   
   /**
    * Added to the Content-Length in openConnection, which lets a caller write that many further
    * bytes through getOutputStream after connectWithProxy(false) and before reading the reply.
    */
   private int				extraLength			= 0;
   /**
    * Stays 0 when no HTTP status was obtained; connectWithProxy may also fill it from a proxy
    * tunnel error message.
    */
   private int 		       responseCode = 0;
   private String		    responseMessage=    null;
   /**
    * Affects only messages routed through log(); direct Logger.log calls in connect,
    * resetAuthenticatorCache and doMultipartPost still appear.
    */
   private boolean              loggingSuppressed       = false;
   
    /**
     * When true, the request and response headers are written to files in the program data
     * directory by logRequestHeaders and logResponseHeaders.
     */
    private boolean                     logRequestHeaders   = false;
    private boolean                     logResponseHeaders  = false;

    /**
     * Static so that every instance and thread serializes on one monitor while replacing the
     * JVM-wide authentication cache.
     */
    static Object resetLock = new Object();
   
	/**
	 * Leaves url empty and requestBody null; callers are expected to set both before connecting.
	 */
	public HttpClient()
	{
	    initSettings();
	}

	/**
	 * A null body becomes an empty array, so the POST path later writes only the trailing CRLF.
	 */
	public HttpClient(String url, String body) 
	{
	    this.url = url;
	    if (body == null)
	        this.requestBody = new byte[0];
	    else
	    {
	        try
	        {
	            // Encoded as UTF-8 so the byte count matches the Content-Length computed later;
	            // the platform default is used only if UTF-8 is reported unsupported.
	            this.requestBody = body.getBytes("utf-8");
	        }
	        catch (UnsupportedEncodingException ex)
	        {
	            this.requestBody = body.getBytes();
	        }
	    }
	    initSettings();
	}

	/**
	 * The body is copied, so changes the caller later makes to its array do not alter the request.
	 */
	public HttpClient(String url, byte[] body) 
	{
	    this.url = url;
	    if (body == null)
	        this.requestBody = new byte[0];
	    else
	    {
	        this.requestBody = new byte[body.length];
	        System.arraycopy(body, 0, this.requestBody, 0, body.length);
	    }
	    initSettings();
	}
	
	/**
	 * Loads the certificate setting from configuration; any failure, including a missing store, is
	 * swallowed and leaves trustAllCerts false.
	 */
	private void initSettings()
	{
        try
        {
            this.trustAllCerts = ConfigManager.getStore().getBoolean(ConfigSettings.trustAllSSLCertificates);
        }
        catch (Throwable ex) {}
        
        if (!initialized)
        {
            initialized = true;
        }
	}
	
	/**
	 * Calling this the first time after connectWithProxy(false) blocks while checkConnection reads
	 * the status line.
	 */
	public int getResponseCode() throws IOException
	{
	    checkConnection();
	    return responseCode;
	}
	   
    public String getResponseMessage() throws IOException
    {
        checkConnection();
        return responseMessage;
    }
   
    /**
     * Returns 2 for a gzip reply and 0 otherwise once the response has been read, not the value
     * used for the request.
     */
    public int getContentEncoding() throws IOException
    {
        checkConnection();
        return contentEncoding;
    }

    public void setAcceptEncoding(int acceptEncoding)
    {
        this.acceptEncoding = acceptEncoding;
    }
    
    public int getContentLength() throws IOException
    {
        checkConnection();
        return contentLength;
    }
    
    /**
     * Any value set here is replaced by the server's header when readResponse runs.
     */
    public void setContentLength(int contentLength)
    {
        this.contentLength = contentLength;
    }
    
    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }
   
    public void setPassword(String password)
    {
        this.password = password;
    }
    
    public void setUseProxy(boolean useProxy)
    {
        this.useProxy = useProxy;
    }
    
    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * Decodes the stored bytes as UTF-8, the same charset the constructors and setRequestBody use
     * to encode.
     */
    public String getRequestBody()
    {
        String body = null;
        try
        {
            body = new String(this.requestBody, "utf-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            body = new String(this.requestBody);
        }
        return body;
    }
    
    /**
     * Encodes as UTF-8 like the String constructor, so getRequestBody returns the same text.
     */
    public void setRequestBody(String body)
    {
        try
        {
            this.requestBody = body.getBytes("utf-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            this.requestBody = body.getBytes();
        }
    }
    
    public void setReadTimeout(int readTimeout)
    {
        this.readTimeout = readTimeout;
    }
    
    public int getConnectTimeout()
    {
        return this.connectTimeout;
    }
    
    public void setConnectTimeout(int connectTimeout)
    {
        this.connectTimeout = connectTimeout;
    }
    
    public void setUsername(String username)
    {
        this.username = username;
    }
    
    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    /**
     * Names not contained in supportedMethods are ignored silently, leaving the previous method
     * (initially POST) in place.
     */
    public void setRequestMethod(String requestMethod)
    {
        if (supportedMethods.contains(requestMethod))
            this.requestMethod = requestMethod;
    }
    
    public void setProxySettings(ProxySettings proxySettings)
    {
        this.proxySettings = proxySettings;
    }

    /**
     * Counts bytes beyond the body that the caller will write itself; see the extraLength field.
     */
    public void setExtraLength(int extraLength)
    {
        this.extraLength = extraLength;
    }
    
    public void setTrustAllCerts(boolean trustAllCerts)
    {
        this.trustAllCerts = trustAllCerts;
    }

    public void setKeepAlive(boolean keepAlive)
    {
        this.keepAlive = keepAlive;
    }

    public void setLoggingSuppressed(boolean loggingSuppressed)
    {
        this.loggingSuppressed = loggingSuppressed;
    }

    /**
     * Instance-level logging gate used by most messages in this class.
     */
    void log(Level level, String text)
    {
        if (!this.loggingSuppressed)
            Logger.log(level, text);
    }

    /**
     * Always reads the response immediately, so getters called afterwards do not block again.
     */
    public void connect()
    {
        Logger.log(Level.FINER, "This is HttpClient.connect().");
        connectWithProxy(true);
        Logger.log(Level.FINER, "... HttpClient.connect() has completed.");
    }

    /**
     * With readNow false the request is sent but the status is left unread, so the caller can
     * still write to getOutputStream before the first getter calls readResponse. Failures are
     * never thrown: afterwards a null connection, or responseCode and responseMessage, show what
     * happened.
     */
    public void connectWithProxy(boolean readNow)
	{
	        // Clearing these first makes a failed attempt leave no stale connection or "response
	        // already read" flag behind from an earlier request.
	        this.connection = null;
	        this.responseReceived = false;
	        
		try 
		{
			if (useProxy)
			{
			    if (this.proxySettings == null)
			    {
			        log(Level.FINER, "Connecting to: "+ url +" not using override proxy settings.");
			        // Automatic discovery is used only when ProxyAutoConfig reports both proxying
			        // and auto-detection enabled; otherwise the saved proxy settings decide
			        // between a proxy and a direct connection.
			        if (!ProxyAutoConfig.isProxyEnabled() || !ProxyAutoConfig.isAutoDetectEnabled())
			        {
			            // need to load proxy settings, determine if enabled; if so, connect via proxy, otherwise connect directly.
			            ProxySettings ps = new ProxySettings();
			            ps.loadSettings();

			            if (ps.getProxyEnabled())
			            {
                                log(Level.FINE, "Connecting to: "+ url +" using configured proxy: " + ps.getProxyUrl() + ":"+ps.getProxyPort());
			                openConnection(readNow, this.url, ps);
			            }
			            else
			            {
			                log(Level.FINE, "Connecting to: "+ url +" using DIRECT connection (proxy not enabled).");
			                openConnection(readNow, this.url, null);
			            }
			        }
			        else
			        {
	                    log(Level.FINE, "Connecting to: "+ url +"; web proxy automatic discovery is enabled.");
			            // The host is passed separately because the proxy lookup takes both the
			            // full URL and its host name.
			            UrlParser parser = new UrlParser(this.url);
			            String hostname = parser.getHost();
			            connectViaProxyList(readNow, 
			                                ProxyAutoConfig.parsePacProxies(ProxyAutoConfig.getInstance().findProxyForUrl(this.url, hostname)));
			            // The outcome is reported back to ProxyAutoConfig; a null connection means
			            // every entry in the list failed, since connectViaProxyList disconnects
			            // after each failure.
			            if (this.connection == null)
			                ProxyAutoConfig.getInstance().recordFailure();
			            else
			                ProxyAutoConfig.getInstance().markSuccess();
			        }
			    }
			    else // proxy settings were configured
			    {
			        // The override is passed even when disabled, because openConnection itself
			        // checks getProxyEnabled and then goes direct.
			        if (this.proxySettings.getProxyEnabled())
                                log(Level.FINE, "Connecting to: "+ url +" using specified proxy: " + this.proxySettings.getProxyUrl()+":"+this.proxySettings.getProxyPort());
			        else
                                log(Level.FINE, "Connecting to: "+ url +" using DIRECT connection (specified proxy was specified but not enabled).");

			        openConnection(readNow, this.url, this.proxySettings);
			    }
		    }
			else
			{
			    // Reached when setUseProxy(false) was called for this instance.
			    log(Level.FINE, "Connecting to: "+ url +"; use of proxy suppressed for this call.");
				openConnection(readNow, this.url, null);
			}
		}	
		catch (IOException ex) 
		{
		      log(Level.FINE, "While attempting to connect(), caught IOException: " + ex.getClass().getName() + " - " + ex.getMessage());
	    // A failed proxy tunnel reports the HTTP status only inside the exception message,
	    // e.g. "Unable to tunnel through. Proxy returns "HTTP/1.1 403 Forbidden"", so parse it out.
	    String msg = ex.getMessage();

	    // Tracing the example message: substring(ofs + 14) skips "Proxy returns " and starts at
	    // the opening quote, then characters 10 to 12 give "403", which becomes the response code.
	    int ofs = msg.indexOf("Proxy returns");
	    if (ofs > -1)
	    {
	    	String s = msg.substring(ofs + 14);
	    	s = s.substring(10, 10+3);
	    	try 
	    	{
	    		this.responseCode = Integer.parseInt(s);
	    	} catch (NumberFormatException ex2) 
	    	{
	    		// ignore this error...
	    	}
	    }
	    else
		      this.responseMessage = ex.getMessage();
		}
		catch (Throwable t)
		{
       log(Level.FINE, "While attempting to connect(), caught Throwable: " + t.getClass().getName() + " - " + t.getMessage());
    		Logger.logStackTrace(Level.FINER, t);
		}
	}
	
	/**
	 * Tries each entry in order and returns on the first route whose response code is 2xx, leaving
	 * that connection open. Any other outcome disconnects and moves on, so after the last failure
	 * this.connection is null.
	 */
	private void connectViaProxyList(boolean readNow, List<String> list)
	{
	    log(Level.FINER, "Connecting to: "+ url +" using proxy list.");
	    // An empty list returns at once with connection still null, which connectWithProxy records
	    // as a failure.
	    if (list.size() > 0)
	    {
                    log(Level.FINE, "Proxy list length: " + list.size());
	        String proxyServer = null;
	        int    proxyPort = 0;
	        
	        // iterate through the list and try to connect via each proxy until we find one that works
	        
	        for (String item : list)
	        {
                    log(Level.FINE, "Handling proxy list entry: " + item);
	            try 
	            {
	                // In the event that connection attempt to a particular host fails, close the connection and then loop back around and try another.

	                ProxySettings ps = new ProxySettings();
	                // "DIRECT" in any letter case means no proxy; the later equals("DIRECT")
	                // checks are case-sensitive and affect only the log wording.
	                if (item.equalsIgnoreCase("DIRECT"))
	                {
                        proxyServer =   "";
                        proxyPort   =   0;
                        // The static ProxySettings.proxyHost records the route last tried: a fixed
                        // marker text for direct connections, the proxy host otherwise.
                        ProxySettings.proxyHost = "DIRECT-Communication to Northwind web site OK.";
                            log(Level.FINE, "About to connect to: " + url + " using DIRECT connection.");
                        openConnection(readNow, this.url, null);
	                }
	                else
	                {
	                    // Entry parsing: "cache:3128" gives host "cache" and port 3128, "cache"
	                    // alone defaults to port 80, and "cache:abc" also falls back to port 80.
	                    if (item.indexOf(":") == -1)
	                    {
	                        proxyServer = item;
	                        proxyPort = 80;
	                    }
	                    else
	                    {
	                        proxyServer = item.substring(0, item.indexOf(":"));
	                        try 
	                        {
                                proxyPort = Integer.parseInt(item.substring(item.indexOf(":") + 1));
	                        } 
	                        catch (NumberFormatException ex) 
	                        {
	                            proxyPort = 80;
	                        }
	                    }

                            log(Level.FINE, "About to connect to: " + url + " using proxy: " + proxyServer + ":" + proxyPort);
                        ProxySettings.proxyHost = proxyServer;
	                    
	                    // A fresh ProxySettings is built for each entry, so the saved
	                    // configuration is not consulted here.
	                    ps.setProxyEnabled(true);
	                    ps.setProxyUrl(proxyServer);
	                    ps.setProxyPort(proxyPort);
                        openConnection(readNow, this.url, ps);
	                }

	                // getResponseCode goes through checkConnection, so with readNow false this is
	                // where the response is read; a null connection throws and is handled by the
	                // catch below.
	                if ((getResponseCode() < 200) || (getResponseCode() >= 300))
	                {
	                    if (this.responseCode == 0)
	                    {
	                        if (item.equals("DIRECT"))
                                log(Level.FINE, "FAILURE!  Unable to connect to: " + url + " using DIRECT connection.");
	                        else
                                log(Level.FINE, "FAILURE!  Unable to connect to: " + url + " using proxy: " + proxyServer + ":" + proxyPort + ".");
	                    }
	                    else
	                    {
	                        if (item.equals("DIRECT"))
                                log(Level.FINE, "FAILURE!  Unable to connect to: " + url + "; using DIRECT connection.  HTTP response code: " + getResponseCode());
	                        else
                                log(Level.FINE, "FAILURE!  Unable to connect to: " + url + " using proxy: " + proxyServer + ":" + proxyPort + ".  HTTP reponse code: " + getResponseCode());
	                    }
	                    // Disconnecting drains and closes the failed connection before the next
	                    // entry, so its socket is not left open.
	                    disconnect();
	                    continue;
	                }
	                else    // we connected via this proxy!  
	                {
    	                if (item.equals("DIRECT"))
                                log(Level.FINE, "SUCCESS!  Connected to: " + url + " using DIRECT connection.");
    	                else
                                log(Level.FINE, "SUCCESS!  Connected to: " + url + " using proxy: " + proxyServer + ":" + proxyPort);
    	                return;
	                }
	            } 
	            catch (Exception ex) 
	            {
	            	// Any exception, including "Not Connected" from getResponseCode, causes a
	            	// disconnect and a try of the next entry rather than ending the loop.
	            	if (item.equals("DIRECT"))
                            log(Level.FINE, "While connecting to: " + url + " using DIRECT connection, caught exception: " + ex.getClass().getName() + ": " + ex.getMessage());
	            	else
                            log(Level.FINE, "While connecting to: " + url + " using proxy: "+proxyServer+":"+proxyPort+
                                               "; caught exception: " + ex.getClass().getName() + ": " + ex.getMessage());
                    disconnect();
	            } 
	        }
	    }
	}

	/**
	 * Builds and sends one request; readNow decides whether the status line is read before
	 * returning. The proxy argument applies only when the instance allows proxies and ps is
	 * enabled. IOExceptions are logged with the request body and then rethrown.
	 */
	private void openConnection(boolean readNow, String url, ProxySettings ps) throws IOException
	{
		int port = 0;
		// Local useProxy shadows the field and combines it with ps, so a null or disabled ps means
		// a direct connection.
		boolean useProxy = this.useProxy && (ps != null) && ps.getProxyEnabled();
		Proxy proxy = null;

        // In the two GUI processes the JDK's cached credentials are dropped first, so the
        // authenticator installed next is asked again.
        if ((AppEnvironment.isDirectorGui()) || (AppEnvironment.isListenerGui()))
            resetAuthenticatorCache();

        log(Level.FINER, "HttpClient is using URL authentication credentials: " + username + " / " + (password == null ? null : "********"));
        // Authenticator.setDefault is JVM-wide, so this replaces the authenticator for every other
        // connection in the process as well.
        Authenticator.setDefault(new WebAuthenticator(this, username, password, ps));

        // A null requestMethod counts as not POST.
        boolean usePost = (this.requestMethod == null ? false : "POST".equalsIgnoreCase(this.requestMethod));
		UrlParser parser = null;
		byte[] postData = null;
		if (usePost)
          parser = new UrlParser(url);
        else
          if (this.requestBody == null)
            parser = new UrlParser(url);
          else
            parser = new UrlParser(url+new String(this.requestBody));

		String host = parser.getHost();
	    URLConnection conn = null;
	    
	    boolean doRetry = false;
	    // doRetry is never set to true here, so the loop runs once and either exception handler
	    // rethrows on that first pass.
	    for (int i = 0; (i < (doRetry ? 2 : 1)); i++)
		{
	    	try 
	    	{
	    		// Rebuilt from parsed parts, so a port of -1 (none given), a null path or a null
	    		// query is left out.
	    		String fullUrl = parser.getScheme() + "://" + host;
	    		if (parser.getPort() != -1)
	    			fullUrl += ":"+parser.getPort();
	    		if (parser.getPath() != null)
	    			fullUrl += parser.getPath();
	    		if (parser.getQuery() != null)
	    			fullUrl += "?"+parser.getQuery();
	    		
	    		URL urlTarget;
	    		if (usePost 
	    				&& ((this.requestBody == null) || (this.requestBody.length == 0))
	    				&& (fullUrl.indexOf("?") > -1))
	    		{
	    			urlTarget = new URL(fullUrl);
	    			// move the query as text into the postData
	    			postData = fullUrl.substring(fullUrl.indexOf("?")).substring(1).getBytes();
	    		}
	    		else
	    		{
	    			urlTarget = new URL(fullUrl);
	    			postData = this.requestBody;
	    		}

	    		Proxy theProxy = null;
	    		if (useProxy)
	    		{
	    			// The proxy type comes from the settings, unlike doMultipartPost, which always
	    			// uses an HTTP proxy.
	    			InetSocketAddress addr = new InetSocketAddress(ps.getProxyUrl(), ps.getProxyPort());
	    			theProxy = new Proxy(ps.getProxyType(), addr);
	    		}
	    		this.connection = null;
	    		if (useProxy)
	    		{
	    			conn = urlTarget.openConnection(theProxy);
	    		}
	    		else
	    		{
	    			conn = urlTarget.openConnection();
	    		}
	    		this.connection = conn;

	    		// These must be set before the first write or read, which is when URLConnection
	    		// actually connects.
	    		conn.setConnectTimeout(this.connectTimeout);
	    		conn.setReadTimeout(this.readTimeout);

	    		conn.setUseCaches(false);

	    		conn.setAllowUserInteraction(false);

	    		if (this.contentType != null)
	    			conn.setRequestProperty("Content-Type", this.contentType);
	    		// Advertising gzip is what can make the server send compressed replies, which
	    		// readReplyData later decodes.
	    		if (this.acceptEncoding == 2)  // gzip
	    			conn.setRequestProperty("Accept-Encoding", "gzip");
	    		// The User-Agent header is set on every request, not only when userAgent is given.
	    		conn.setRequestProperty("User-Agent", (this.userAgent == null) ? AppEnvironment.getInstance().getVersionString() : this.userAgent);

	    		// Tested on the url argument, so the cast to HttpsURLConnection below is made only
	    		// for https targets.
	    		if (url.startsWith("https:"))
	    		{
	    			String jversion = System.getProperty("java.version");
	    			// This is a lexicographic String comparison of java.version, not a numeric
	    			// one.
	    			if (jversion.compareTo("1.6.0_14") >= 0)
	    			{
	    				FocusSSLSocketFactory factory = new FocusSSLSocketFactory(this.trustAllCerts);
	    				((HttpsURLConnection) conn).setSSLSocketFactory(factory);
	    			}
	    			// When set, any host name is accepted for the server certificate.
	    			if (this.trustAllCerts)
	    				((HttpsURLConnection) conn).setHostnameVerifier(new AcceptAllHostnameVerifier());
	    		}

	    		// The same keep-alive choice is sent as Proxy-Connection when a proxy is in use.
	    		conn.setRequestProperty("Connection", this.keepAlive ? "keep-alive" : "close");
	    		if (useProxy)
	    			conn.setRequestProperty("Proxy-Connection", this.keepAlive ? "keep-alive" : "close");
	    		
	    		// Basic credentials are added here only on the proxy route, as an Authorization
	    		// header to the target server.
	    		if (useProxy)
	    		{
	    			Credentials credentials = new Credentials(this.username, this.password);

	    			if (!credentials.isIncomplete())
	    			{
	    				// usernames with a doubled backslash are collapsed before sending
	    				if (this.username.indexOf("\\") > 0)
	    				{
	    					// A username containing two consecutive backslashes after its first
	    					// character has them collapsed to one before encoding; one with a
	    					// single backslash gets no header here, and one whose backslash is at
	    					// position 0 is sent unchanged.
	    					if (this.username.indexOf("\\\\") > 0)
	    					{
	    						credentials.username = this.username.replace("\\\\", "\\");
	    						conn.setRequestProperty("Authorization", "Basic " + encodeBasicAuth(credentials));
	    					}
	    				}
	    				else
	    				{
	    					conn.setRequestProperty("Authorization", "Basic " + encodeBasicAuth(credentials));
	    				}
	    			}
	    		}

	    		// Redirects are followed automatically, so the status read later belongs to the
	    		// final location.
	    		if (conn instanceof HttpURLConnection)
	    		{
	    			HttpURLConnection httpConn = (HttpURLConnection) conn;
	    			httpConn.setRequestMethod(this.requestMethod);
	    			httpConn.setInstanceFollowRedirects(true);
	    		}
	    		
	    		// The whole body is first built in memory so that its exact length, after optional
	    		// gzip and the trailing CRLF, is known for Content-Length.
	    		int requestLength = 0;
	    		if (usePost)
	    		{
	    			conn.setDoOutput(true);
	    			conn.setUseCaches(false);

	    			ByteArrayOutputStream baos = new ByteArrayOutputStream();

	    			OutputStream os = null;

	    			// With contentEncoding 2 the body is gzip-compressed, and the Content-Encoding
	    			// header is taken from the same index into contentEncodings.
	    			if (this.contentEncoding == 2)  // gzip
	    			{
	    				conn.setRequestProperty("Content-Encoding", contentEncodings[this.contentEncoding]);
	    				os = new GZIPOutputStream(baos, 32768);
	    			}
	    			else
	    				os = baos;

	    			// A null body is written as zero bytes, so the body can consist of just the
	    			// CRLF.
	    			os.write(postData == null ? new byte[0] : postData);
	    			// Every body gets a trailing CRLF except for application/ipp; a body "abc"
	    			// becomes 5 bytes, so Content-Length is 5 plus extraLength.
	    			if (!this.contentType.equalsIgnoreCase("application/ipp"))  // extra CRLF breaks printing!
	    				os.write("\r\n".getBytes());
	    			os.flush();
	    			os.close();

	    			// Closing the GZIPOutputStream writes its trailer, which must happen before
	    			// the buffer is read.
	    			postData = baos.toByteArray();
	    			os = null;
	    			requestLength = postData.length + this.extraLength;
	    		}
	    		else
	    			requestLength = this.extraLength;
	    		// Content-Length includes extraLength even for non-POST requests, where only the
	    		// extra bytes are counted.
	    		if (conn instanceof HttpURLConnection)
	    		{
	    			HttpURLConnection httpConn = (HttpURLConnection)conn;
	    			// Bodies over 256 MB are streamed in fixed-length mode rather than buffered.
	    			if ((usePost) && (requestLength > (256 * 1024 * 1024)))
	    			{
	    				// Above 268,435,456 bytes (256 MB) fixed-length streaming is used. In
	    				// streaming mode the JDK cannot resend the body for an authentication
	    				// challenge, so Basic credentials are attached up front when both fields
	    				// are present.
	    				httpConn.setFixedLengthStreamingMode(requestLength);

	    				Credentials credentials = new Credentials(this.username, this.password);
	    				if (credentials.hasBothFields())
	    				{
	    					String oldAuth = conn.getRequestProperty("Authorization");
	    					if ((oldAuth == null) || (oldAuth.length() == 0))
	    						conn.setRequestProperty("Authorization", "Basic " + encodeBasicAuth(credentials));
	    				}
	    			}
	    			else
	    				conn.setRequestProperty("Content-Length", Integer.toString(requestLength));
	    		}
	    		
	    		// The request header file is written before the body is sent.
	    		if (this.logRequestHeaders && (conn instanceof HttpURLConnection))
	    		{
	    			logRequestHeaders((HttpURLConnection) conn);
	    			log(Level.FINE, "HttpClient logged request headers OK.");
	    		}

	    		Level level = Level.FINER;

	    		if (usePost)
	    		{
	    			if (postData == null)
	    				log(level, "HttpClient request verb is POST but request body is null?!");
	    			else
	    			{
	    				// Bodies under 2048 bytes are logged as text at FINER; longer ones only by
	    				// size.
	    				if (postData.length < 2048)
	    					log(level, "HttpClient request verb is POST; request body is: " + new String(postData));
	    				else
	    					log(level, "HttpClient request verb is POST; request is quite long: " + postData.length + " bytes.");
	    			}
	    		}
	    		else
	    			log(level, "HttpClient request verb is GET; request (expected to be) included in URL.");
	    		
	    		// Writing through getOutputStream caches the buffered stream, and the flush is
	    		// what pushes the body onto the connection.
	    		if (usePost)
	    		{
	    			getOutputStream().write(postData);
	    			getOutputStream().flush();
	    		}
	    		// Reading here can throw IOException for error statuses; that exception reaches
	    		// the catch below and is rethrown.
	    		if (readNow)
	    			readResponse();
	    		
	    		// Success ends the loop; exceptions skip this and reach the handlers.
	    		break;
	    	}
	    	catch (MalformedURLException ex)
	    	{
	    	    // The URL failed to parse; with a single pass the exception is rethrown, and
	    	    // connectWithProxy logs it.
	    	    log(Level.WARNING, "HttpClient could not connect to " + url + " due to MalformedURLException: " + ex.getMessage());
	    	    if (i + 1 >= (doRetry ? 2 : 1))
	    	        throw ex;
	    	}
	    	catch (IOException ex) 
	    	{
	    	    // The logged body is postData as sent, after any query move, CRLF and compression.
	    	    Level level = (AppEnvironment.getInstance().isDev() || AppEnvironment.getInstance().isQa()) ? Level.FINER : Level.FINER;
	    	    
	    	    log(level, "HttpClient could not connect to " + url + " (" + host + ") due to IOException: " + ex.getMessage());
	    	    if (usePost)
	    	    {
	    	        if (postData == null)
	    	            log(level, "HttpClient request verb was POST but request body was null?!");
	    	        else
	    	        {
	    	            if (postData.length < 2048)
	    	                log(level, "HttpClient request verb was POST; request body was: " + new String(postData));
	    	            else
	    	                log(level, "HttpClient request verb was POST; request was quite long: " + postData.length + " bytes.");
	    	        }
	    	    }
	    	    else
	    	        log(level, "HttpClient request verb was GET; request (expected to be) included in URL.");
	    	    // On the one pass the IOException always propagates, leaving this.connection set
	    	    // to the half-used connection.
	    	    if (i + 1 >= (doRetry ? 2 : 1))
	    	        throw ex;
	    	}
	    }
	}
	
    /**
     * Reads the Reply Code and Reply String from connection.
     * <p>
     * This method may cause this thread to block until a response is
     * received or until the Command Timeout expires
     * 
     */
    
    public void readResponse() throws IOException
    {
        // Fills responseCode, responseMessage, contentLength and contentEncoding from the
        // connection and sets responseReceived. An error status still sets the code first, then
        // drains and logs the error body and rethrows, so callers can see both the code and the
        // exception.
        if (this.connection == null)
            throw new IOException("Not Connected");

        if (this.connection instanceof HttpURLConnection)
        {
            HttpURLConnection c = (HttpURLConnection) this.connection;
            try
            {
                // getResponseCode triggers sending the request and reading the status line if that
                // has not happened yet.
                this.responseCode = c.getResponseCode();
                this.responseMessage = c.getResponseMessage();
                this.contentLength = c.getContentLength();
                String ce = c.getContentEncoding();
                if ((ce != null) && (ce.equalsIgnoreCase("gzip")))
                    this.contentEncoding = 2;  // gzip
                else
                    this.contentEncoding = 0;  // none

                // The cached stream is cleared and the result of getInputStream is discarded: the
                // call is made only because HttpURLConnection throws from it for 4xx and 5xx
                // replies. getInputStream opens the stream again later.
                this.inputStream = null;
                
                this.connection.getInputStream();
            } 
            catch (IOException ex)
            {
                // Reading the error body lets its content appear in the log before the original
                // exception is rethrown.
                try
                {
                    // read and log whatever error details the server sent
                    InputStream errorStream = c.getErrorStream();
                    if (errorStream == null)
                        log(Level.FINER, "While handling IOException, HttpClient did not receive any data on error stream.");
                    else
                    {
                        byte[] errorBytes = readFully(errorStream);
                        errorStream.close();
                        log(Level.FINE, "HttpClient received data on the error stream: " + new String(errorBytes));
                    }
                }
                catch (IOException ex2)
                {
                    log(Level.FINE, "While processing error stream, HttpClient encountered Exception: " + ex2.getClass().getName() + " - " + ex2.getMessage());
                }
                
                if (this.logResponseHeaders)
                {
                    logResponseHeaders((HttpURLConnection) this.connection);
                    log(Level.FINER, "logged HttpClient response headers - OK");
                }

                // Even on failure the response counts as received, so checkConnection will not try
                // to read it again.
                this.inUse = false;
                this.responseReceived = true;
                
                throw ex;
            } 
            catch (Exception ex)
            {
                // Non-IO failures are wrapped in an IOException, so callers handle a single
                // exception type.
                log(Level.FINE, "While finalizing pending connection, HttpClient encountered Exception: " + ex.getClass().getName() + " - " + ex.getMessage());
                throw new IOException("HttpClient encountered Exception: " + ex.getClass().getName() + " - " + ex.getMessage());
            }
        }
        
        // On success the headers are logged here; on failure the catch above already did it.
        if (this.logResponseHeaders && (this.connection instanceof HttpURLConnection))
        {
            logResponseHeaders((HttpURLConnection) this.connection);
            log(Level.FINER, "logged HttpClient response headers - OK");
        }
        
        this.inUse = false;
        this.responseReceived = true;
    }

	/**
	 * Takes the charset parameter from the reply's Content-Type, for example "text/html;
	 * charset=ISO-8859-1; x" gives "ISO-8859-1", and falls back to "utf-8" when none is given or
	 * the connection is not HTTP.
	 */
	public String getResponseCharset() throws IOException
	{
	    checkConnection();
	    String charset = "utf-8";
	    if (this.connection instanceof HttpURLConnection)
	    {
	        HttpURLConnection c = (HttpURLConnection) this.connection;
	        String contentType = c.getContentType();
	        if ((contentType != null) && (contentType.indexOf("charset=") > -1))
	        {
	            String itemCharset = contentType.substring(contentType.indexOf("charset=")+8);
	            if (itemCharset.indexOf(";") > -1)
	                itemCharset = itemCharset.substring(0, itemCharset.indexOf(";"));
	            itemCharset = itemCharset.trim();
	            charset = itemCharset;
                log(Level.FINER, "Character encoding specified in response obtained by HttpClient is: " + itemCharset);
	        }
	    }
	    return charset;
	}
	
	/**
	 * An unknown charset name makes new String throw UnsupportedEncodingException, and the
	 * platform default charset is used instead.
	 */
	public String readReplyString() throws IOException
	{
	       log(Level.FINER, "HttpClient.readReplyString() is about to checkConnection()...");
        checkConnection();
           log(Level.FINER, "... checkConnection() completed.");

           log(Level.FINER, "HttpClient.readReplyString() is about to readReplyData()...");
        byte[] data = readReplyData();
        log(Level.FINER, "... readReplyData() completed.");
                
        try
        {
            String charset = getResponseCharset();
            return new String(data, charset);
        }
        catch (java.io.UnsupportedEncodingException ex)
        {
            return new String(data);
        }
	}
	
    /**
     * Reads the response first if needed, then opens and caches the connection's input stream.
     */
    public InputStream getInputStream() throws IOException
    {
        checkConnection();
        if (this.inputStream == null)
        {
            this.inputStream = this.connection.getInputStream();
        }
        return this.inputStream;
    }
    
    /**
     * Null connection means not expired, a read response means expired, and otherwise only an
     * in-use connection older than connectTimeout counts. For example, started 20000 ms ago with
     * the 15000 ms default, it is expired.
     */
    public boolean isConnectionExpired()
    {
        if (this.connection == null)
            return false;
        
        if (this.responseReceived)
            return true;
        
        if (this.inUse)
        {
            if (this.connectionStartTime > 0)
            {
                // A start time of 0 means no start was recorded, so that case is never treated as
                // expired.
                return ((System.currentTimeMillis() - this.connectionStartTime) > this.connectTimeout);
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * The buffered wrapper is cached, so data written through it reaches the socket only after
     * flush or close.
     */
    public OutputStream getOutputStream() throws IOException
    {
        if (this.connection == null)
            throw new IOException("Not Connected");

        if (this.outputStream == null)
            this.outputStream = new BufferedOutputStream(this.connection.getOutputStream());
        
        return this.outputStream;
    }

    /**
     * Gzip replies are read raw and passed to decodeContent; other replies are read through the
     * cached input stream.
     */
    public byte[] readReplyData() throws IOException
    {
        checkConnection();
    
        byte[] data = null;
    
        if (getContentEncoding() == 2)  // gzip
        {
            // This bypasses the cached stream and asks the connection directly, which
            // HttpURLConnection answers with the same underlying stream.
            data = readBytes(this.connection.getInputStream(), this.contentLength);
            data = decodeContent(data, getContentEncoding());
        }
        else
        {
            data = readBytes(getInputStream(), this.contentLength);
        }

        return data;
    }

    /**
     * Returns null for non-HTTP connections; the size hint 0 is passed because the error body
     * length is not tracked.
     */
    public byte[] getErrorData() throws IOException
    {
        checkConnection();
        
        byte[] data = null;

        if (this.connection instanceof HttpURLConnection)
        {
            data = readBytes(((HttpURLConnection) this.connection).getErrorStream(), 0);
        }

        return data;
    }
    
    /**
     * Precondition shared by the getters: a connection must exist. The first call after connecting
     * pays the cost of reading the response.
     */
    private void checkConnection() throws IOException
    {
    	if (this.connection == null)
    		throw new IOException("Not Connected");
    	if (!this.responseReceived)
    		readResponse();
    }
    
	/**
	 * Close the connection.
	 */
	public void disconnect()
	{
	    // Closing output first ends any body the caller was still writing; with no connection
	    // getOutputStream throws and the exception is ignored.
	    try 
	    {
	        getOutputStream().close();
      } catch (IOException ex) 
      {
      } catch (Throwable t) 
      {
      }
      InputStream tmp = null;
      try 
      { 
          // The rest of a read reply is consumed before closing, which lets HttpURLConnection
          // return a keep-alive socket to its cache.
          if (this.responseReceived)
          {
              tmp = getInputStream();

              byte[] b = new byte[1024];
              while (-1 != tmp.read(b))
                  ;
                  tmp.close();
          }
      } 
      catch (IOException ex)
      {
          // getInputStream throws for error statuses, so in that case the error stream is drained
          // instead.
          InputStream errStream = null;
          try
          {
              errStream = ((HttpURLConnection) this.connection).getErrorStream();
              if (errStream != null)
              {
                  byte[] b = new byte[1024];
                  while (-1 != errStream.read(b))
                      ;
                      errStream.close();
              }
          }
          catch (IOException ex2)
          {
          }
          catch (Throwable t)
          {
          }
          finally
          {
              if (errStream != null)
              {
                  try
                  {
                      errStream.close();
                  }
                  catch (Throwable t)
                  {
                  }
              }
          }
      }
      catch (Throwable t)
      {
      }
      finally 
      {
          if (tmp != null)
          {
              try
              {
                  tmp.close();
              }
              catch (Throwable t)
              {
              }
          }
      }
      
      // The error stream is drained again here, because a reply that was never read skips the
      // branch above.
      if (this.connection instanceof HttpURLConnection)
      {
          InputStream errStream = null;
          try
          {
              errStream = ((HttpURLConnection) this.connection).getErrorStream();
              if (errStream != null)
              {
                  byte[] b = new byte[1024];
                  while (-1 != errStream.read(b))
                      ;
                  errStream.close();
              }
          }
          catch (IOException ex)
          {
          }
          catch (Throwable t)
          {
          }
          finally
          {
              if (errStream != null)
              {
                  try
                  {
                      errStream.close();
                  }
                  catch (Throwable t)
                  {
                  }
              }
          }
          // HttpURLConnection.disconnect may close the socket outright instead of keeping it
          // alive; failures are ignored.
          try
          {
              ((HttpURLConnection) this.connection).disconnect();
          }
          catch (Throwable t)
          {
          }
      }
      // Clearing these makes the getters throw "Not Connected" until connectWithProxy or
      // doMultipartPost opens a new connection.
      this.inputStream = null;
      this.outputStream = null;
      this.connection = null;
	}
    
	/**
	 * Resets the JDK's HTTP authentication cache by installing a fresh cache instance.
     */
    public static void resetAuthenticatorCache()
    {
    	// Installs a fresh, empty instance of the JDK's internal HTTP authentication cache, so
    	// credentials remembered by earlier requests are forgotten.
    	Logger.log(Level.FINER, "This is HttpClient.resetAuthenticatorCache() for vm: " + AppEnvironment.getVmName());
    	
    	// Every instance locks the same static object, so two threads never replace the cache at
    	// once.
    	synchronized (HttpClient.resetLock)
    	{
		    try
		    {
                      // The classes are loaded through the system class loader by name and used
                      // only through reflection.
                      ClassLoader defaultClassLoader = URLClassLoader.getSystemClassLoader();

                      // Any failure, such as these internal classes being missing or inaccessible
                      // on the running JDK, ends in the catch below and is logged at FINER only.
                      Object obj = defaultClassLoader.loadClass("sun.net.www.protocol.http.AuthCacheImpl").getConstructor().newInstance();

                      invokeStaticMethod("sun.net.www.protocol.http.AuthCacheValue","setAuthCache", new Object[] { obj },
                                         new Class<?>[] { defaultClassLoader.loadClass("sun.net.www.protocol.http.AuthCache") });
		    } 
		    catch (Throwable ex) 
		    {
		    	Logger.log(Level.FINER, "During resetAuthenticatorCache(), caught Throwable: " + ex.getClass().getName() + " - " + ex.getMessage());
                }
    	}
    }

    /**
     * Calls a public static method by reflection and returns its result, or null when one of the
     * four reflection exceptions occurs; those are logged at SEVERE. Other runtime exceptions
     * reach the caller.
     */
    private static Object invokeStaticMethod(String className, String methodName, Object[] params, Class<?>[] paramTypes)
    {
       Object value = null;
       String errText = null;
       try
       {
          Class<?> clasz = URLClassLoader.getSystemClassLoader().loadClass(className);
        Method method = clasz.getMethod(methodName, paramTypes);
        // The null target is what makes this a static call; the params array must match paramTypes
        // in order.
        value = method.invoke(null, params);
       }
       catch (ClassNotFoundException ex)
       {
        errText = ex.getClass().getName() + ": " + ex.getMessage();
       }
       catch (NoSuchMethodException ex)
       {
        errText = ex.getClass().getName() + ": " + ex.getMessage();
       }
       catch (InvocationTargetException ex)
       {
        errText = ex.getClass().getName() + ": " + ex.getMessage();
       }
       catch (IllegalAccessException ex)
       {
        errText = ex.getClass().getName() + ": " + ex.getMessage();
       }
       
       // Failure is signalled only by a null return and this log entry, so callers cannot tell it
       // apart from a method that returned null.
       if (errText != null)
          Logger.log(Level.SEVERE, "While calling static method: " + className + "." + methodName + ", caught exception: " + errText);
       
       return value;
    }

    /**
     * Rewrites request.txt in the program data directory for each request, so only the latest
     * request is kept; write errors are logged and swallowed.
     */
    private void logRequestHeaders(HttpURLConnection conn)
    {
        Writer writer = null;
        try
        {
           File reqLogFile = new File(AppEnvironment.getProgramDataDirectory(), "request.txt");
           if (reqLogFile.exists())
              reqLogFile.delete();
            
           writer = new OutputStreamWriter(new FileOutputStream(reqLogFile));
           
           String reqMethod = conn.getRequestMethod();
           // The line is version, method and URL, in that order, using this.url as set rather than
           // the rebuilt URL.
           writer.write(this.httpVersion+" "+ reqMethod +" "+ this.url + "\r\n");
           
           Map<String, List<String>> hdrs = conn.getRequestProperties();
           StringBuilder sb = new StringBuilder();
           
           for (String key : hdrs.keySet())
           {
               // Keys that are null or the text "null" are written without a "name: " prefix, so
               // only their values appear on the line.
               if ((key != null) && !key.equals("null"))
                 writer.write(key+": ");
               sb.setLength(0);
               List<String> list = hdrs.get(key);
               // Multiple values for one header are joined with commas, so ["a","b"] is written as
               // "a,b".
               for (String s : list)
                   sb.append(s +",");
               String text = sb.toString();
               if (text.endsWith(","))
                   text = text.substring(0, text.length()-1);
               writer.write(text +"\r\n");
           }
           
           writer.write("\r\n");
        }
        catch (FileNotFoundException ex)
        {
            log(Level.FINE, "While logging HttpClient request, caught FileNotFoundException: " + ex.getClass().getName() + " - " + ex.getMessage());
        }
        catch (IOException ex)
        {
            log(Level.FINE, "While logging HttpClient request, caught IOException: " + ex.getClass().getName() + " - " + ex.getMessage());
        }
        finally
        {
           if (writer != null)
              try { writer.close(); } catch (Throwable t) { }
        }
    }

    /**
     * Like logRequestHeaders, but it rewrites res_hdrs.txt with the reply headers.
     */
    private void logResponseHeaders(HttpURLConnection conn)
    {
        Writer writer = null;
        try
        {
           File resLogFile = new File(AppEnvironment.getProgramDataDirectory(), "res_hdrs.txt");
           if (resLogFile.exists())
              resLogFile.delete();

           writer = new OutputStreamWriter(new FileOutputStream(resLogFile));
           
           Map<String, List<String>> hdrs = conn.getHeaderFields();
           StringBuilder sb = new StringBuilder();
           
           for (String key : hdrs.keySet())
           {
               // HttpURLConnection stores the status line under a null key, so it is written as a
               // bare line such as "HTTP/1.1 200 OK".
               if ((key != null) && !key.equals("null"))
                 writer.write(key+": ");
               sb.setLength(0);
               for (String s : conn.getHeaderFields().get(key))
                   sb.append(s +",");
               String text = sb.toString();
               if (text.endsWith(","))
                   text = text.substring(0, text.length()-1);
               writer.write(text +"\r\n");
           }
           
           writer.write("\r\n");
        }
        catch (FileNotFoundException ex)
        {
            log(Level.FINE, "While logging HttpClient response, caught FileNotFoundException: " + ex.getClass().getName() + " - " + ex.getMessage());
        }
        catch (IOException ex)
        {
            log(Level.FINE, "While logging HttpClient response, caught IOException: " + ex.getClass().getName() + " - " + ex.getMessage());
        }
        finally
        {
           if (writer != null)
              try { writer.close(); } catch (Throwable t) { }
        }
	}

    /**
     * Sends a multipart/form-data POST of the given parts and leaves the connection open with the
     * body flushed. Nothing is thrown: URL and IO failures are only logged. The reply is read
     * later by the getters through checkConnection.
     */
    public void doMultipartPost(List<FormPart> parts)
    {
	    // The "--" prefix plus the "AaB03x" token form every delimiter line, and the token is also
	    // announced as the boundary in Content-Type.
	    String BOUNDARY = "--";
	    String PARAMETER_DELIMITER = "AaB03x";
	    this.requestMethod = "POST";

		// Only the override proxySettings is consulted; saved proxy configuration and automatic
		// discovery are not used here.
		boolean useProxy = this.useProxy && (this.proxySettings != null) && this.proxySettings.getProxyEnabled();
		Proxy proxy = null;

		try 
		{
            // The authenticator is installed only on the proxy route, unlike openConnection, which
            // installs it on every request.
            if (useProxy)
            {
            	if ((AppEnvironment.isDirectorGui()) || (AppEnvironment.isListenerGui()))
            		resetAuthenticatorCache();

                log(Level.FINER, "HttpClient.doMultipartPost() is using URL authentication credentials: " + username + " / " + (password == null ? null : "********"));
                Authenticator.setDefault(new WebAuthenticator(this, username, password, this.proxySettings));

          		  InetSocketAddress addr = new InetSocketAddress(this.proxySettings.getProxyUrl(), this.proxySettings.getProxyPort());
          		  proxy = new Proxy(Proxy.Type.HTTP, addr);
            }

            URLConnection conn = null;
            // "docapi" and "docapis" scheme URLs are mapped to http and https before opening.
            URL urlTarget = new URL(rewriteDocApiUrl(this.url));
            this.connection = null;
            if (useProxy)
            {
              conn = urlTarget.openConnection(proxy);
            }
            else
            {
            	conn = urlTarget.openConnection();
            }

            this.connection = conn;

	        conn.setConnectTimeout(this.connectTimeout);
	        conn.setReadTimeout(this.readTimeout);
	        
            conn.setUseCaches(false);
             
            conn.setAllowUserInteraction(false);

            // The request is written only for HTTP connections; for anything else the connection
            // is opened but no body is sent.
            if (conn instanceof HttpURLConnection)
            {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setUseCaches(false);
                httpConn.setDoOutput(true);

                httpConn.setRequestMethod(this.requestMethod);
                conn.setRequestProperty("Connection", this.keepAlive ? "Keep-Alive" : "Close");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("User-Agent", (this.userAgent == null) ? AppEnvironment.getInstance().getVersionString() : this.userAgent);
                
    			// Credentials go in an Authorization header up front, before the output stream is
    			// opened.
    			Credentials credentials = new Credentials(this.username, this.password);
    			if (credentials.hasBothFields())
    			{
    				// send the Authorization header up front if none is set yet
                            String oldAuth = this.connection.getRequestProperty("Authorization");
                            if ((oldAuth == null) || (oldAuth.length() == 0))
                              this.connection.setRequestProperty("Authorization", "Basic " + encodeBasicAuth(credentials));
    			}
                
                // write out the multipart request over the socket
                httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + PARAMETER_DELIMITER);
                // Opening the output stream sends the request headers, so every header must be set
                // before this line.
                OutputStream out = httpConn.getOutputStream();
                int partIndex = 0;
                for (FormPart part : parts)
                {
                    Logger.log(Level.FINER, "HttpClient.doMultipartPost() is about to write a part with name: " + part.getName());
                    // For two parts the body is: "--AaB03x", part one, "--AaB03x", part two,
                    // "--AaB03x--", each line ending in CRLF. An empty list writes no delimiters
                    // at all.
                    if (partIndex == 0)
                        out.write((BOUNDARY + PARAMETER_DELIMITER + "\r\n").getBytes());
                    // Type matching is case-sensitive; an attribute part's name is encoded with
                    // MimeUtility.encodeText, which leaves plain ASCII unchanged and encodes other
                    // text as an RFC 2047 word.
                    if (part.getType().equals("ATTRIBUTE"))
                    {
                        Logger.log(Level.FINER, "HttpClient.doMultipartPost() has determined that part with name: " + part.getName() + " is of type MULTIPART_ATTRIBUTE.");
                        out.write(("Content-Disposition: form-data; name=\""+MimeUtility.encodeText(part.getName())+"\"" + "\r\n").getBytes());
                        out.write("Content-Type: text/plain;charset=\"utf-8\"\r\n".getBytes());
                    }
                    else if (part.getType().equals("FILE"))
                    {
                        // File parts are always sent under the form field name "attachmentURL",
                        // with the part's name used as the file name.
                        Logger.log(Level.FINER, "HttpClient.doMultipartPost() has determined that part with name: " + part.getName() + " is of type MULTIPART_FILE.");
                        out.write(("Content-Disposition: form-data; name=\"attachmentURL\"; filename=\""+MimeUtility.encodeText(part.getName())+"\"" + "\r\n").getBytes());
                        out.write("Content-Type: application/octet-stream\r\n".getBytes());
                    }
                    else
                    {
                        // A part of any other type gets no headers, but its data and delimiters
                        // are still written.
                        Logger.log(Level.FINE, "HttpClient.doMultipartPost() has determined that part with name: " + part.getName() + " is of an unrecognized type: " + part.getType());
                    }

                    out.write("\r\n".getBytes());

                    // A null stream sends an empty part body; the part is closed either way.
                    InputStream is = part.openStream();
                    if (is == null)
                    {
                        Logger.log(Level.FINE, "HttpClient.doMultipartPost() encountered null data for part with name: " + part.getName());
                    }
                    else
                    {
                        byte[] buf = new byte[1024];
                        int len = -1;
                        while ((len = is.read(buf)) != -1)
                        {
      							out.write(buf, 0, len);
                        }
                    }
                    
                    part.close();
                    out.write("\r\n".getBytes());

                    // The last part ends with the closing delimiter, which has "--" added after
                    // the token.
                    if (partIndex == (parts.size() - 1))
                        out.write((BOUNDARY + PARAMETER_DELIMITER + BOUNDARY + "\r\n").getBytes());
                    else
                        out.write((BOUNDARY +PARAMETER_DELIMITER + "\r\n").getBytes());
                        
                    partIndex++;
                    
                }
                // Flushing pushes the last buffered bytes; the stream stays open so the reply can
                // be read from the same connection.
                out.flush();
                
             }

        }
        catch (MalformedURLException ex)
        {
            // A failure leaves this.connection as it was when the exception happened, which is
            // null if the URL could not be built.
            log(Level.FINE, "While attempting multipart POST, caught MalformedURLException: " + ex.getClass().getName() + " - " + ex.getMessage());
        }
		catch (IOException ex) 
		{
			log(Level.FINE, "While attempting multipart POST, caught IOException: " + ex.getClass().getName() + " - " + ex.getMessage());
        }
    }
    
    private static String rewriteDocApiUrl(String url)
    {
	    if (url.startsWith("docapi://"))
	    	return "http://" + url.substring(9);
	    if (url.startsWith("docapis://")) 
	    	return "https://" + url.substring(10);
	    return url;
    }
}
