/*
 * Base for the servers: it holds the port, an optional SSL socket factory and two thread pools,
 * and turns each accepted socket into a ClientHandler task on the worker pool. execute starts a
 * TcpListener for this server, submitConnection hands sockets to workers, and subclasses supply
 * handleRequest and handleError. Per-thread fields carry the HTTP version, method and buffered
 * input between parseRequestLine, connectionInput and the subclass. cancel sets stopping, wakes
 * the listener with a local connection and shuts both pools down.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.SslContextHolder;
import com.sollavik.focus.exceptions.SSLConfigException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocketFactory;

public abstract class WebServerBase extends Task
{
	/**
	 * Also reported by getProgress and used by cancel to connect to this server.
	 */
	public int port;
	boolean sslEnabled = false;
	boolean sslRequested = true;
	boolean persistent = false;
	int shutdownDelay = 0;
    SSLServerSocketFactory sslSocketFactory;
    ExecutorService workerPool = null;
    ScheduledExecutorService closeExecutor = null;
    /**
     * Set by cancel; the subclass reads it to force connections closed.
     */
    boolean stopping = false;
    // Held per thread: each connection is handled on its own worker thread, and requests run at once.
    public final ThreadLocal<String> httpVersion = ThreadLocal.withInitial(() -> "HTTP/1.0"); // Default.  We override this for HTTP/1.1 in parseRequestLine()
    public final ThreadLocal<String> requestMethod = ThreadLocal.withInitial(() -> "POST");   // Default.  We override this in parseRequestLine()
    // The connection's buffered input, kept for its later requests on the same worker thread, since
    // the bytes it has read ahead belong to the request that the client sent next.
    private final ThreadLocal<BufferedInputStream> connectionInput = new ThreadLocal<BufferedInputStream>();
    /**
     * Held on the server object as a whole, not per thread.
     */
    public boolean continueExpected = false; // Default.
    public boolean contentCodingEnabled = true; // Default.  True means we will send content encoded ... False, not.
	
	/**
	 * Builds a persistent server without SSL.
	 */
	public WebServerBase(int p) {
		port = p;
		sslEnabled = false;
		sslRequested = false;
		persistent = true;
		
		initialize();
	}
	
	public WebServerBase(int p, boolean ssl, boolean persist) {
		port = p;
		
		sslEnabled = ssl;
		sslRequested = ssl;

		persistent = persist;
		
		initialize();
	}

	/**
	 * Settings are floored before the pools are built: thread counts to at least 5, a zero timeout
	 * to 250 ms and the close pool size to at least minThreads. For min 2, max 3, timeout 0 and
	 * backlog 1 the pools get 5, 5, 250 ms and 5. maxThreads must stay at least minThreads after
	 * flooring, since ThreadPoolExecutor throws IllegalArgumentException otherwise.
	 */
	private void initialize() {
		
		if (sslEnabled) {
	        initSsl();
	    } else {
	        sslSocketFactory = null;
	    }
		
	    int minThreads = ServerSettings.getMinThreads();
	    int maxThreads = ServerSettings.getMaxThreads();
	    int timeout = ServerSettings.getSocketTimeout();
	    if (minThreads < 5) {
	    	minThreads = 5;
	    }
	    if (maxThreads < 5) {
	    	maxThreads = 5;
	    }
	    if (timeout == 0) {
	    	timeout = 250;
	    }
	    int socketBackLog = ServerSettings.getServerSocketBacklog();
	    if (socketBackLog < minThreads) {
	    	socketBackLog = minThreads;
	    }
	    shutdownDelay = ServerSettings.getSocketShutdownDelay();
	    
	    // The fair SynchronousQueue holds no tasks, so a connection goes straight to an idle or
	    // new thread up to maxThreads and is rejected beyond that; core threads start at once and
	    // do not time out.
	    workerPool = (ExecutorService) new ThreadPoolExecutor(minThreads, maxThreads, timeout, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(true), new TcpServerThreadFactory(this));
	    ((ThreadPoolExecutor) workerPool).setCorePoolSize(minThreads);
	    ((ThreadPoolExecutor) workerPool).setMaximumPoolSize(maxThreads);
	    ((ThreadPoolExecutor) workerPool).setKeepAliveTime(timeout, TimeUnit.MILLISECONDS);
	    ((ThreadPoolExecutor) workerPool).allowCoreThreadTimeOut(false);
	    ((ThreadPoolExecutor) workerPool).prestartAllCoreThreads();	

	    // ScheduledThreadPoolExecutor is a ThreadPoolExecutor, so the casts below hold; its core
	    // size ends up as minThreads.
	    closeExecutor = (ScheduledExecutorService) new ScheduledThreadPoolExecutor(socketBackLog, new CloseSocketThreadFactory(this));
	    ((ThreadPoolExecutor) closeExecutor).setCorePoolSize(minThreads);
	    ((ThreadPoolExecutor) closeExecutor).setMaximumPoolSize(socketBackLog);
	    ((ThreadPoolExecutor) closeExecutor).setKeepAliveTime(timeout, TimeUnit.MILLISECONDS);
	    ((ThreadPoolExecutor) closeExecutor).allowCoreThreadTimeOut(false);
	}


	  @Override
	  public int getProgress() {
		    return this.port;
	  }

	  @Override
	  public boolean isFinished() {
		  // Turns true once cancel has shut the worker pool down.
		  return workerPool == null;
	  }

	  /**
	   * On failure the error goes to handleError and sslSocketFactory stays null; this runs inside
	   * the base constructor, before subclass fields are set.
	   */
	  private void initSsl() {
		    SslContextHolder sslHolder = new SslContextHolder();

		    if (sslHolder.isReady()) {
		      this.sslSocketFactory = sslHolder.getSocketFactory();
		    } else {
		      if (sslHolder.getError() == null)
		    	  handleError(new SSLConfigException("Unexpected SSL Configuration Exception."));
		      else
		    	  handleError(new SSLConfigException(sslHolder.getError()));
		    }
	  }

	  public abstract void handleError(Exception ex);

	  /**
	   * A full pool makes submit throw, and the socket is then closed here instead of served.
	   */
	  public synchronized void submitConnection(Socket socket) {
	    try
	    {
	      this.workerPool.submit(new ClientHandler(this, this, socket));
	    } catch (Exception ex) {
	      HttpUtil.cleanupSocket(socket);
	      handleError(ex);
	    }
	  }

	  @Override
	  public void execute() {
	    new TcpListener(this).start();
	  }

	  @Override
	  public void cancel() {
		    this.stopping = true;
		    
		    Logger.log(Level.FINE, "Stop signal received for server on port " + this.port);
		    
		    // create/connect a new client Socket to "guarantee" that
		    // the server exits the accept() statement.
		    Socket localSocket = null;

		    try {
			      localSocket = new Socket();
			      localSocket.setSoTimeout(50);

		      localSocket.connect(new InetSocketAddress("127.0.0.1", this.port));
		      OutputStream localOutputStream = localSocket.getOutputStream();

		      localOutputStream.write(0);
		      localSocket.shutdownOutput();
		      localSocket.close();

		      Logger.log(Level.FINER, "Started bogus connection to kill the server.");
		    }
		    catch (Exception ex) {
		    	Logger.log(Level.FINER, "While trying to stop server on port: " + this.port + ", caught Exception: " + 
		    				ex.getClass().getName() + ": " + ex.getMessage());
		    }
		    finally {
		      HttpUtil.cleanupSocket(localSocket);
		    }

		    // wait until we truly do exit...
		    shutdownExecutor(this.workerPool);
		    this.workerPool = null;

		    shutdownExecutor(this.closeExecutor);
		    this.closeExecutor = null;
	  }

	  /**
	   * Waits up to the configured socket timeout in milliseconds, then forces shutdownNow; a
	   * timeout of 0 does not wait at all, and an interrupt ends the wait without forcing.
	   */
	  private void shutdownExecutor(ExecutorService exec) {
		    exec.shutdown();
		    try {
		      if (!exec.awaitTermination(ServerSettings.getSocketTimeout(), TimeUnit.MILLISECONDS))
		        exec.shutdownNow();
		    }
		    catch (InterruptedException localInterruptedException)
		    {
		    }
	  }

	  public abstract int handleRequest(Socket socket, long prev_timestamp) throws Exception;

	  /** The buffered input of the socket, new for a connection's first request (requestCount 0). */
	  protected BufferedInputStream connectionInput(Socket socket, long requestCount) throws IOException {
		  // A thread with no stored buffer also gets a new one, whatever requestCount says.
		  if ((requestCount == 0L) || (connectionInput.get() == null)) {
			  connectionInput.set(new BufferedInputStream(socket.getInputStream()));
		  }
		  return connectionInput.get();
	  }
	  
	  protected void parseRequestLine(String httpRequestString) {
		  // Any line containing HTTP/1.1 counts as 1.1 and every other as 1.0, so GET /q HTTP/1.1
		  // gives HTTP/1.1 while a line ending HTTP/2.0 gives HTTP/1.0.
		  httpVersion.set((httpRequestString.indexOf("HTTP/1.1") > -1) ? "HTTP/1.1" : "HTTP/1.0");
		  requestMethod.set(HttpUtil.firstToken(httpRequestString));
	  }
	  
	  /**
	   * Subclasses return true to have the request handler write a 100 interim response before
	   * dispatching.
	   */
	  protected boolean expectsInterimResponse() {
		  return false; // FALSE unless overridden in a derived class.
	  }
}
