package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.CredentialValidationCache;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobAttributeCodes;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.commands.AlertPeerCommand;
import com.sollavik.focus.common.commands.CancelJobCommand;
import com.sollavik.focus.common.commands.CheckJobsCommand;
import com.sollavik.focus.common.commands.DeleteJobCommand;
import com.sollavik.focus.common.commands.FocusCommand;
import com.sollavik.focus.common.commands.GetJobCommand;
import com.sollavik.focus.common.commands.GetJobDataCommand;
import com.sollavik.focus.common.commands.GetJobsCommand;
import com.sollavik.focus.common.commands.GetResynchTimestampCommand;
import com.sollavik.focus.common.commands.GetServerStatusCommand;
import com.sollavik.focus.common.commands.HoldJobCommand;
import com.sollavik.focus.common.commands.JobCommand;
import com.sollavik.focus.common.commands.JobsCommand;
import com.sollavik.focus.common.commands.NotifyPeerCommand;
import com.sollavik.focus.common.commands.ReleaseJobCommand;
import com.sollavik.focus.common.commands.ReplicateClientCommand;
import com.sollavik.focus.common.commands.ReplicateJobsCommand;
import com.sollavik.focus.common.commands.UpdateJobCommand;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.notification.NotificationClient;
import com.sollavik.focus.common.notification.NotificationConnection;
import com.sollavik.focus.common.notification.NotificationConnector;
import com.sollavik.focus.common.notification.NotificationRegistry;
import com.sollavik.focus.common.pii.BadIPPDataException;
import com.sollavik.focus.common.pii.BadIPPOperationException;
import com.sollavik.focus.common.pii.BadIPPVersionException;
import com.sollavik.focus.common.pii.IPPTransport;
import com.sollavik.focus.common.pii.PIIException;
import com.sollavik.focus.common.pii.PiiUtility;
import com.sollavik.focus.common.user.UserCredential;
import com.sollavik.focus.common.user.UserList;
import com.sollavik.focus.common.util.Base64;
import com.sollavik.focus.common.util.FileUtils;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.common.util.UrlParser;
import com.sollavik.focus.common.webserver.ipp.CancelJobOperation;
import com.sollavik.focus.common.webserver.ipp.GetJobAttributesOperation;
import com.sollavik.focus.common.webserver.ipp.GetJobsOperation;
import com.sollavik.focus.common.webserver.ipp.GetPrinterAttributesOperation;
import com.sollavik.focus.common.webserver.ipp.HoldJobOperation;
import com.sollavik.focus.common.webserver.ipp.IPPOperation;
import com.sollavik.focus.common.webserver.ipp.PrintJobOperation;
import com.sollavik.focus.common.webserver.ipp.PrintUriOperation;
import com.sollavik.focus.common.webserver.ipp.ReleaseJobOperation;
import com.sollavik.focus.common.webserver.ipp.ValidateJobOperation;
import com.sollavik.focus.exceptions.ConfigKeyException;
import com.sollavik.serialnumber.SerialNumber;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import lombok.SneakyThrows;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelConfig;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.DefaultFileRegion;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioSocketChannelConfig;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.multipart.Attribute;
import org.jboss.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import org.jboss.netty.handler.codec.http.multipart.DiskAttribute;
import org.jboss.netty.handler.codec.http.multipart.DiskFileUpload;
import org.jboss.netty.handler.codec.http.multipart.HttpDataFactory;
import org.jboss.netty.handler.codec.http.multipart.InterfaceHttpData;
import org.jboss.netty.handler.codec.http.multipart.InterfaceHttpData.HttpDataType;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.stream.ChunkedFile;
import org.jboss.netty.handler.timeout.ReadTimeoutException;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.handler.timeout.WriteTimeoutException;
import org.jboss.netty.util.CharsetUtil;
import org.jboss.netty.util.Timer;

/**
 * The FocusRequestHandler detects whether the incoming request is an IPP 
 * request or a Focus/API request and starts the appropriate decoder for the 
 * data.  It then handles the HTTP handshaking with the remote client, waits 
 * for the request data to arrive, and then sends the data to the appropriate 
 * request processing method to carry out the request specified via IPP or FAPI.
 * 
 */
public class FocusRequestHandler extends SimpleChannelUpstreamHandler {

    /**
     * This text is built once, when the class loads, from the default text of the FAPIBadRequest
     * config object, and it is not read again afterwards.
     */
    private static String badRequestResponse = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n" +
		"<BadRequest " + 
		AppEnvironment.getConfigObject("FAPIBadRequest").getDefaultText() +
		" />";
    
    /**
     * These fields hold per-connection state: the current request, chunking, decoders, response
     * text and auth type. One instance must serve only one channel at a time.
     */
    private HttpRequest currentRequest = null;
    private boolean inChunkedRequest = false;

    /**
     * Response text collects here until flushResponse or flushResponseAs sends it and empties the
     * buffer.
     */
    private final StringBuilder responseBuffer = new StringBuilder();

    /**
     * 1024 * 1024 = 1,048,576 bytes. An IPP body part above this moves from memory to a temp file.
     * Both factories are static and shared by all handlers.
     */
    private final static HttpDataFactory memoryDataFactory = new DefaultHttpDataFactory(1024 * 1024);    // 1MB before disk
    private final static HttpDataFactory diskDataFactory = new DefaultHttpDataFactory(false);	// always in memory

    private int port = 0;
    private boolean trusted;

    private boolean ippRequest = false;
    private volatile long requestCount = 0L;
    private volatile long requestStartNanos = -1L;

    private Timer timer=null;
    
    private String authType = null;
    private boolean debug = false;

    /**
     * Only one of the two decoders is set at a time, chosen by the request's Content-Type.
     */
    private IppRequestDecoder4 ippDecoder;
    private FapiRequestDecoder4 fapiDecoder;
    
    static {
	// Temp files are not registered for deletion at JVM exit. Every decoder and spilled part must
	// be cleaned up explicitly through destroy, cleanUp, cleanUpTempFile or delete. A null base
	// directory means the JVM temp directory.
	DiskFileUpload.deleteOnExitTemporaryFile = false;
	DiskFileUpload.baseDirectory = null;
	DiskAttribute.deleteOnExitTemporaryFile = false;
	DiskAttribute.baseDirectory = null;
    }
    
    public FocusRequestHandler(int port, boolean trusted) {
	super();
	this.port = port;
	timer = Clock.getInstance().getTimer();
	this.trusted = trusted;
	// DiskAttribute.baseDirectory is static, so each new handler sets it for every handler.
	// Spilled IPP data segments land in the print job directory, while file uploads keep the
	// directory set in the static block.
	DiskAttribute.baseDirectory = ServerSettings.getPrintJobDirectory();
    }
    
    /* (non-Javadoc)
     * @see org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelClosed(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.ChannelStateEvent)
     */
    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
	// Clean up resources...
	if (null != ippDecoder) {
	    // The else means only the decoder matching the last request type is expected to be set.
	    ippDecoder.destroy();
	} else if (null != fapiDecoder) {
	    fapiDecoder.cleanUp();
	}
	
	String elapsedTimeString = elapsedTimeString();
	String aMessage = "IppServerHandler4( " + port + " ) about to shut down client " + remoteEndpoint(ctx) +
		" after handling " + requestCount + " request" + (requestCount == 1? "" : "s") +
		"; elapsed time so far: " + elapsedTimeString + ".";
	Logger.log(Level.FINE, aMessage);
	
	requestCount = 0L;
	requestStartNanos = -1L;
    }
    
    /*
     * Returns a formatted representation of the time that has elapsed since 
     * the start of the most recent request.
     */
    private String elapsedTimeString() {
	// For example, 1,234,567,890 ns prints "1.235 s", 2,500,000 ns prints "2.500 ms" and 999 ns
	// prints "999 ns". The bounds are exclusive, so exactly 1,000,000,000 ns prints "1000.000 ms".
	String timeString = " *unknown*";
	long elapsedNanos = elapsedNanos();
	if (elapsedNanos < 0) {
	    // Negative elapsed time; leave the time unknown
	} else if (elapsedNanos > 1000000000) {
	    // At least one second/one billion nanoseconds
	    timeString = String.format("%.3f s", ((double)elapsedNanos / 1e9));
	} else if (elapsedNanos > 1000000) {
	    // At least one millisecond/one million nanoseconds
	    timeString = String.format("%.3f ms", ((double)elapsedNanos / 1e6));
	} else if (elapsedNanos > 1000) {
	    // At least one microsecond/one thousand nanoseconds
	    timeString = String.format("%.3f us", ((double)elapsedNanos / 1e3));
	} else {
	    // Less than a microsecond
	    timeString = "" + elapsedNanos + " ns";
	}

	return timeString;
    }

    
    private long elapsedNanos() {
	// Before the first message, requestStartNanos is -1. That yields 0 rather than a negative
	// value, so the log shows "0 ns".
	long elapsedNanos = requestStartNanos > 0? System.nanoTime() - requestStartNanos : 0L;
	
	return elapsedNanos;
    }
    
    /* (non-Javadoc)
     * @see org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelOpen(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.ChannelStateEvent)
     */
    @Override
    public void channelOpen(ChannelHandlerContext ctx,
            ChannelStateEvent e) {
	// Let the port's Task (if any) know about the newly opened Channel
        final Task t = Clock.getInstance().getTask(port);
        // The port's Task, if the Clock has one for this port, is given each new channel.
        if (t != null) {
            t.onEvent(e.getChannel());
        }
   }
    
    /* (non-Javadoc)
     * @see org.jboss.netty.channel.SimpleChannelUpstreamHandler#messageReceived(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.MessageEvent)
     */
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
	// A disabled port drops the connection at once, with no HTTP response.
	if (!Clock.getInstance().isPortEnabled(port)) {
	    ctx.getChannel().close();
	    return;
	}
	
	// The start time is set only while it is negative and reset only in channelClosed. The elapsed
	// time logged on close therefore runs from the first message of the connection, across all
	// keep-alive requests.
	if (requestStartNanos < 0) {
	    requestStartNanos = System.nanoTime();
	}
	
	// Each incoming message, whether head or chunk, restarts a 30 second read timer. A slow upload
	// only has to keep sending something every 30 seconds. A zero value disables the handler in
	// the write slot while the body is received.
	setReadTimeout(ctx, 30L, TimeUnit.SECONDS);
	setWriteTimeout(ctx, 0L, TimeUnit.SECONDS);

	// While inChunkedRequest is set, every message is cast to HttpChunk. It must be cleared on the
	// last chunk and on every error path, or the next request head would fail that cast.
	if (inChunkedRequest) {
	    //The data being at least partially contained in a HttpChunk
	    HttpChunk chunk = (HttpChunk) e.getMessage();

	    if (ippRequest) {
		//De-serialize the next chunk of data for the IPP Request.
		try {
		    ippDecoder.offer(chunk);
		} catch (IppRequestDecoder4.ErrorDataDecoderException ex) {
		    Logger.log(Level.FINE, "While decoding incoming IPP request from client " + remoteEndpoint(ctx) +
			    ", caught Exception: " + ex.getClass().getName() + " - " + ex.getMessage());
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    ex.printStackTrace(new PrintStream(baos));
		    Logger.log(Level.FINER, baos.toString());
		    responseBuffer.append("Error: " + ex.getClass().getName() + " - " + ex.getMessage());
		    // A decoding error goes out as a 200 text/plain body holding the exception name and
		    // message, and then the channel is closed. The other decoder error paths below do the
		    // same.
		    flushResponse(ctx);
		    
                    // Disallow further data by closing the channel...
                    Channels.close(e.getChannel());
		    inChunkedRequest = false;
		    return;
		}
		
		//Check to see if we received the last chunk of data.  If so, 
		if (chunk.isLast()) { 
		    // Disable read timeout handler since we are done reading from the socket...
		    setReadTimeout(ctx, 0L, TimeUnit.SECONDS);
		    
		    //Process the request since we are done reading it.
		    processIppRequest(ctx, currentRequest);

		    //Since we are done, set the indicator that we are no longer in the middle of a chunked request.
		    inChunkedRequest = false;
		    
		    //Clean up the IPP Request decoder
		    ippDecoder.destroy();
		    // Nulling the decoder after destroy keeps channelClosed and the next request head from
		    // destroying it again.
		    ippDecoder = null;

		    // Restore read timeout handler for the next request...
		    setReadTimeout(ctx, ServerSettings.getSocketTimeout(), TimeUnit.MILLISECONDS);
		}
	    } else {
		//De-serialize the next chunk of data for the FAPI Request.
		try {
		    fapiDecoder.offer(chunk);
		} catch (FapiRequestDecoder4.ErrorDataDecoderException ex) {
		    Logger.log(Level.FINE, "While decoding incoming Focus API request, caught Exception: " +
			    ex.getClass().getName() + " - " + ex.getMessage());
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    ex.printStackTrace(new PrintStream(baos));
		    Logger.log(Level.FINER, baos.toString());
		    responseBuffer.append("Error: " + ex.getClass().getName() + " - " + ex.getMessage());
		    flushResponse(ctx);
		    
                    // Disallow further data by closing the channel...
                    Channels.close(e.getChannel());
		    inChunkedRequest = false;
		    return;
		}
		
		//Check to see if we received the last chunk of data.  If so, 
		if (chunk.isLast()) { 
		    // Disable read timeout handler since we are done reading from the socket...
		    setReadTimeout(ctx, 0L, TimeUnit.SECONDS);
		    
		    //Process the request since we are done reading it.
		    processFapiRequest(ctx, currentRequest);
		    
		    //Since we are done, set the indicator that we are no longer in the middle of a chunked request.
		    inChunkedRequest = false;
		    
		    //FAPI Request decoder clean up will be done elsewhere.
		}
	    }
	} else {
	    // Only request heads are counted; chunks do not add to the count.
	    requestCount++;
	    
	    // Make sure we do not leak memory if we get a new request on a channel with a 
	    // previous one that may be abandoned...
	    if (null != ippDecoder) {
		// A chunked Focus API request leaves its decoder set after processing. It is cleaned up
		// here when the next request head arrives, or in channelClosed or exceptionCaught.
		ippDecoder.destroy();
		ippDecoder = null;
	    } else if (null != fapiDecoder) {
		fapiDecoder.cleanUp();
		fapiDecoder = null;
	    }
	    
	    // Outside a chunked body, every message must be an HttpRequest head.
	    currentRequest = (HttpRequest) e.getMessage();
	    
	    String contentType = currentRequest.getHeader(HttpHeaders.Names.CONTENT_TYPE);
	    // The match is a case-insensitive substring test, so "application/ipp" with parameters
	    // still counts as IPP. A missing Content-Type, or any other type, is handled as a Focus
	    // API request.
	    ippRequest = (contentType == null? false : (contentType.toLowerCase().indexOf("application/ipp") > -1));

	    if (ippRequest) {
		try {
		    // IPP bodies use the mixed factory. Parts up to 1 MB stay in memory, and larger ones
		    // go to a temp file in DiskAttribute.baseDirectory.
		    ippDecoder = new IppRequestDecoder4(memoryDataFactory, currentRequest);
		} catch (IppRequestDecoder4.ErrorDataDecoderException ex) {
		    Logger.log(Level.FINE, "While decoding incoming IPP request from client " + remoteEndpoint(ctx) + 
			    ", caught Exception: " + ex.getClass().getName() + " - " + ex.getMessage());
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    ex.printStackTrace(new PrintStream(baos));
		    Logger.log(Level.FINER, baos.toString());
		    responseBuffer.append("Error: " + ex.getClass().getName() + " - " + ex.getMessage());
		    flushResponse(ctx);
		    
                    // Disallow further data by closing the channel...
                    Channels.close(e.getChannel());
		    return;
		} catch (IppRequestDecoder4.IncompatibleDataDecoderException ex) {
		    Logger.log(Level.FINE, "While decoding incoming IPP request from client " + remoteEndpoint(ctx) + 
			    ", caught Exception: " + ex.getClass().getName() + " - " + ex.getMessage());
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    ex.printStackTrace(new PrintStream(baos));
		    Logger.log(Level.FINER, baos.toString());
		    responseBuffer.append("Error: " + ex.getClass().getName() + " - " + ex.getMessage());
		    flushResponse(ctx);
		    
                    // Disallow further data by closing the channel...
                    Channels.close(e.getChannel());
		    return;
		}
	    } else {
		try {
		    // Focus API bodies use the memory-only factory, so every form field is held on the
		    // heap whatever its size.
		    fapiDecoder = new FapiRequestDecoder4(diskDataFactory, currentRequest);
		} catch (FapiRequestDecoder4.ErrorDataDecoderException ex) {
		    Logger.log(Level.FINE, "While decoding incoming Focus API request, caught Exception: " +
			    ex.getClass().getName() + " - " + ex.getMessage());
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    ex.printStackTrace(new PrintStream(baos));
		    Logger.log(Level.FINER, baos.toString());
		    responseBuffer.append("Error: " + ex.getClass().getName() + " - " + ex.getMessage());
		    flushResponse(ctx);
		    
                    // Disallow further data by closing the channel...
                    Channels.close(e.getChannel());
		    return;
		} catch (FapiRequestDecoder4.IncompatibleDataDecoderException ex) {
		    Logger.log(Level.FINE, "While decoding incoming Focus API request, caught Exception: " +
			    ex.getClass().getName() + " - " + ex.getMessage());
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    ex.printStackTrace(new PrintStream(baos));
		    Logger.log(Level.FINER, baos.toString());
		    responseBuffer.append("Error: " + ex.getClass().getName() + " - " + ex.getMessage());
		    flushResponse(ctx);
		    
                    // Disallow further data by closing the channel...
                    Channels.close(e.getChannel());
		    return;
		}
	    }

	    if(currentRequest.isChunked()) {
		// The body arrives in subsequent HttpChunks
		inChunkedRequest = true;
	    } else {
		// Debug/trace info
		if (AppEnvironment.getLogLevel().isAtLeast(Level.FINE)) {
		    HttpMethod method = currentRequest.getMethod();
		    HttpVersion version = currentRequest.getProtocolVersion();
		    String uri = currentRequest.getUri();
		    String requestLine = version.getText() + " " + method.getName() + " " + uri;
		    String aMessage = "Port " + port + " handling request from " + remoteEndpoint(ctx) + " " + requestLine;
		    Logger.log(Level.FINE, aMessage);
		    if (debug) System.out.println(aMessage);
		}
		
		if (ippRequest) {
		    //Process the IPP request.
		    
		    // Disable read timeout handler since we are done reading from the socket...
		    setReadTimeout(ctx, 0L, TimeUnit.SECONDS);
		    
		    processIppRequest(ctx, currentRequest);

		    //Clean up the IPP Request decoder
		    ippDecoder.destroy();
		    ippDecoder = null;
		    
		    // Restore read timeout handler for the next request...
		    setReadTimeout(ctx, ServerSettings.getSocketTimeout(), TimeUnit.MILLISECONDS);
		} else {
		    //Process the Focus API request.
		    
		    // Disable read timeout handler since we are done reading from the socket...
		    setReadTimeout(ctx, 0L, TimeUnit.SECONDS);
		    
		    processFapiRequest(ctx, currentRequest);

		    //Clean up the FAPI Request decoder
		    fapiDecoder.cleanUp();
		    fapiDecoder = null;
		}
	    }
	}

    }
    
    /**
     * Handles the processing of IPP requests
     * 
     * @param ctx
     * @param request
     */
    private void processIppRequest(ChannelHandlerContext ctx, HttpRequest request) {
	Logger.log(Level.FINEST, "This is processIPPRequest().");
	
	String requestPrinterUri = null;
	String requestPath = null;
	byte[] arrIPPRequestBytes = null;
	try {
	    // Convert the original request into a Map of String keys and values
	    Map<String, String> httpHeaders = new HashMap<String, String>();
	    // Only the first value of a repeated header is kept, and headers with no value are left
	    // out.
	    for (String headerName : request.getHeaderNames()) {
		if (null != request.getHeader(headerName)) {
		    httpHeaders.put(headerName, request.getHeader(headerName));
		}
	    }
	    //Add the HTTP Method and URI to the Map.
	    httpHeaders.put("HttpMethod", request.getMethod().toString());
	    // HttpMethod and HttpURI are added as pseudo-headers in the same map, overwriting any real
	    // header with that name. They travel with the real headers into the auth checks and the
	    // IPP operation.
	    httpHeaders.put("HttpURI", request.getUri());

	    Logger.log(Level.FINER, "Incoming IPP Request includes these HTTP Headers:");
	    for (String headerName : httpHeaders.keySet()) {
		String headerValue = httpHeaders.get(headerName);
		Logger.log(Level.FINER, headerName + " : " + headerValue);
	    }
	    
	    //Read the IPP Data Segment - this will be present in all IPP Requests
	    // as long as it is properly formatted (which it should be).
	    InterfaceHttpData ippSegment = ippDecoder.getBodyHttpData("ipp_request");
	    // "ipp_request" holds the IPP operation bytes. Without it no IPP reply can be formed, so a
	    // plain-text error is sent instead.
	    if (ippSegment == null) {
		Logger.log(Level.FINE, "processIPPRequest() did not get IPP request segment?!  HttpRequest was: " + 
			request.toString());
		responseBuffer.append("Unable to read IPP request segment!");
		flushResponse(ctx);
	    } else {
		Logger.log(Level.FINER, "processIPPRequest() got IPP request segment.");
		
		//The data in the IPP Segment should be of type Attribute.  If not, something
		// is wrong with the IPP Request.
		if (ippSegment instanceof Attribute) {
		    // Read the IPP Request
		    arrIPPRequestBytes = ((Attribute)ippSegment).get();
		    Logger.log(Level.FINER, "IPP request segment length: " + arrIPPRequestBytes.length);
		    // The bytes are decoded with the platform default charset, for the log only.
		    Logger.log(Level.FINER, "IPP request segment: " + new String(arrIPPRequestBytes));
		    
		    File dataFile = null;
		    long dataFileLength = 0;
		    IPPTransport clientIPPRequest = null;
		    //Check if we have a 2nd IPP Segment (which will contain the print job if this
		    // requests is spooling one).
		    ippSegment = ippDecoder.getBodyHttpData("ipp_request_data");
		    // "ipp_request_data" holds the document data that follows the IPP header. It is absent
		    // for operations that carry none.
		    if (ippSegment == null) {
			//This IPP Request does not have a 2nd segment with print data.
			Logger.log(Level.FINER, "IPP request does not have a DATA segment - so probably not IPP_PRINT_JOB.");
			clientIPPRequest = new IPPTransport(true, arrIPPRequestBytes);
		    } else {
			//This request has a data segment - this IPP Request might be spooling data for a printer.
			Logger.log(Level.FINER, "IPP has a DATA segment - so probably IPP_PRINT_JOB.");
			
			//The IPP Data segment should be an Attribute.  If not, something is not right
			// with the IPP Request.
			if (ippSegment.getHttpDataType() == HttpDataType.Attribute) {
			    Attribute ippAttrSegment = (Attribute)ippSegment;
			    if (ippAttrSegment.isInMemory()) {
				// In-memory bytes are used directly, so any temp file the decoder made is removed
				// first.
				ippDecoder.cleanUpTempFile();	// Clean up any temporary file; the bytes stay in memory
				byte[] arrIPPDataSegment = ippAttrSegment.get();
				ByteArrayInputStream bais = new ByteArrayInputStream(arrIPPDataSegment);
				clientIPPRequest = new IPPTransport(true, arrIPPRequestBytes, bais, arrIPPDataSegment.length);
			    } else {
				dataFile = ippAttrSegment.getFile();
				Logger.log(Level.FINER, "IPP Data Segment cached to disk file: " + dataFile.getName() + 
					" - length: " + dataFile.length());
				// For a spilled data segment, the IPPTransport reads from the file itself. The
				// file is deleted only after Print-Job, below.
				dataFileLength = dataFile.length();
				// isClientTransmission is set to true...
				clientIPPRequest = new IPPTransport(true, arrIPPRequestBytes, dataFile);
			    }
			    Logger.log(Level.FINER, "IPPTransport object constructed.");
			} else {
			    Logger.log(Level.FINER, "Unexpected HttpDataType encountered in incoming IPP request, type: " + 
				    ippSegment.getHttpDataType().toString());
			    responseBuffer.append("Unexpected HttpDataType encountered in incoming IPP request, type: " + 
				    ippSegment.getHttpDataType().toString());
			    flushResponse(ctx);
			    return;		    
			}//else invalid IPP Data Segment data type...
		    }//else this is a data spool request...
		    
		    UrlParser urlParser = null;
		    // Prepending a scheme and host turns the request's path and query into an absolute URL
		    // that UrlParser can parse.
		    urlParser = new UrlParser("http://127.0.0.0" + request.getUri());

		    // Identify the requesting client software
		    String userAgentHeader = request.getHeader("User-Agent");
		    UserAgentInfo userAgentInfo = new UserAgentInfo(userAgentHeader);
		    Logger.log(Level.FINER, "Incoming IPP Request includes UserAgent string: " + userAgentHeader);
		    

		    //Get the requested printer URI and perform a FAPI-style normalization on it to
		    // see if it represents a valid printer.
		    IPPTransport ippTransport = null;
		    // The printer URI is read using the charset declared in the request's own attributes.
		    requestPrinterUri = IPPOperation.getRequestPrinterUri(clientIPPRequest, urlParser,
			    IPPOperation.readCharset(clientIPPRequest));
		    String normalizedPath = null;
		    try {
			requestPath = IPPOperation.getRequestPath(requestPrinterUri);
			normalizedPath = Destination.normalizePrinterNumber(requestPath);
		    } catch (PIIException ex) {
			Logger.log(Level.FINE, "While parsing incoming IPP Request, caught PIIException: " + ex.getMessage());
		    }
		    Destination dest = null;
		    //If normalizedPath is null then it was a bad printer URI.
		    if (null != normalizedPath) {
			dest = IPPOperation.findDestination(normalizedPath);
		    }
		    

		    // Check the IPP Username and Password...
		    boolean requiredAuth = false;
		    // Authentication is checked only when a destination was found and its type is not
		    // NONE.
		    if (null != dest) {
			requiredAuth = requiresIppAuth(dest);
		    }
		    if (requiredAuth) {
			try {
			    if (!isIppAuthorized(dest, httpHeaders)) {
				// return an HTTP 401 Unauthorized response...
				authType = dest.ippServerAuthenticationType.toString();
				// authType must be set before sendUnauthorized, because writeResponseWithStatus
				// picks the WWW-Authenticate scheme (Basic, Digest or none) from this field.
				sendUnauthorized(ctx);
				return;
			    }
			} catch (Throwable t) {
			    String aMessage = "Caught Throwable: " + t.getClass().getName() + " - " + t.getMessage();
			    Logger.log(Level.FINE, aMessage);
			    if (debug) System.out.println(aMessage);
			    sendUnauthorized(ctx);
			    return;
			}
		    }
		    
		    IPPOperation ippOperation = null;
		    String endpoint = remoteEndpoint(ctx);
		    
		    //Determine what type of request it is...
		    int ippOpID = clientIPPRequest.getOperationID();
		    // Only the IDs listed here are dispatched. Any other value gets status 1281, with the
		    // client's request ID echoed and the same charset and language attributes as the other
		    // error replies.
		    switch (ippOpID) {
			case 2:	// Print-Job
			    Logger.log(Level.FINE, "For " + endpoint + ", operation is IPPOP_PRINT_JOB.");
			    // The size given to Print-Job is the data file length plus the operation bytes;
			    // for example, 200,000 + 300 = 200,300.
			    ippOperation = new PrintJobOperation(httpHeaders, 
				    clientIPPRequest, urlParser,
				    remoteAddress(ctx), dataFileLength + arrIPPRequestBytes.length, true /*Data travelled over TCP*/,
				    userAgentInfo);
			    //Process the Print Job
			    ippTransport = ippOperation.processRequest();
			    Logger.log(Level.FINER, "IPPOP_PRINT_JOB has been handled.");
			    
			    //If the IPP Request had a data segment, let's clean up the temp file.
			    if (null != dataFile) {
				//Delete the temporary file.
				FileUtils.deleteFile(dataFile);
				// Only Print-Job deletes a spilled data file here.
				dataFile = null;
			    }
			    Logger.log(Level.FINER, "IPPOP_PRINT_JOB lingering resources (if any) cleaned up.");
			    break;
			case 3:	// Print-URI
			    Logger.log(Level.FINE, "For " + endpoint + ", operation is IPPOP_PRINT_URI.");
			    ippOperation = new PrintUriOperation(httpHeaders,
				    clientIPPRequest, urlParser,
				    remoteAddress(ctx), userAgentInfo);
			    ippTransport = ippOperation.processRequest();
			    break;
			case 4:	// Validate-Job
			    Logger.log(Level.FINE, "For " + endpoint + ", operation is IPPOP_VALIDATE_JOB.");
			    ippOperation = new ValidateJobOperation(httpHeaders,
				    clientIPPRequest, urlParser, userAgentInfo);
			    ippTransport = ippOperation.processRequest();
			    break;
			case 8:	// Cancel-Job
			    Logger.log(Level.FINE, "For " + endpoint + ", operation is IPPOP_CANCEL_JOB.");
			    ippOperation = new CancelJobOperation(httpHeaders,
				    clientIPPRequest, urlParser, userAgentInfo);
			    ippTransport = ippOperation.processRequest();
			    break;
			case 9:	// Get-Job-Attributes
			    Logger.log(Level.FINE, "For " + endpoint + ", operation is IPPOP_GET_JOB_ATTRS.");
			    ippOperation = new GetJobAttributesOperation(httpHeaders,
				    clientIPPRequest, urlParser, userAgentInfo);
			    ippTransport = ippOperation.processRequest();
			    break;
			case 10:	// Get-Jobs
			    Logger.log(Level.FINE, "For " + endpoint + ", operation is IPPOP_GET_JOBS.");
			    ippOperation = new GetJobsOperation(httpHeaders,
				    clientIPPRequest, urlParser, userAgentInfo);
			    ippTransport = ippOperation.processRequest();
			    break;
			case 11:	// Get-Printer-Attributes
			    Logger.log(Level.FINE, "For " + endpoint + ", operation is IPPOP_GET_PRINTER_ATTRIBUTES.");
			    ippOperation = new GetPrinterAttributesOperation(httpHeaders,
				    clientIPPRequest, urlParser, userAgentInfo);
			    ippTransport = ippOperation.processRequest();
			    break;
			case 12:	// Hold-Job
			    Logger.log(Level.FINE, "For " + endpoint + ", operation is IPPOP_HOLD_JOB.");
			    ippOperation = new HoldJobOperation(httpHeaders,
				    clientIPPRequest, urlParser, userAgentInfo);
			    ippTransport = ippOperation.processRequest();
			    break;
			case 13:	// Release-Job
			    Logger.log(Level.FINE, "For " + endpoint + ", operation is IPPOP_RELEASE_JOB.");
			    ippOperation = new ReleaseJobOperation(httpHeaders,
				    clientIPPRequest, urlParser, userAgentInfo);
			    ippTransport = ippOperation.processRequest();
			    break;
			default:
			    Logger.log(Level.FINE, "For " + endpoint + ", operation is unsupported - IPPOperationID value: " + 
				    ippOpID);
			    ippTransport = new IPPTransport(false);
			    ippTransport.setStatus((short) 1281);	// operation not supported
			    ippTransport.setRequestID( clientIPPRequest.getRequestID() );
			    ippTransport.setAttributeValue((byte) 1, 
				    "attributes-natural-language", (byte) 72, 
				    "en-us",  false);
			    ippTransport.setAttributeValue((byte) 1, 
				    "attributes-charset", (byte) 71, 
				    "utf-8",  false);
			    break;
		    }

		    // The IPP result, whether success or an error status, always travels as an HTTP 200
		    // with application/ipp; the IPP status carries the outcome.
		    writeResponse(ctx, ChannelBuffers.wrappedBuffer(ippTransport.getIPPFormattedData()), "application/ipp");
		    
		} else {
		    String aMessge = "For " + remoteEndpoint(ctx) + 
			    ", unexpected HttpDataType encountered in incoming IPP request, type: " + 
			    ippSegment.getHttpDataType().toString();
		    Logger.log(Level.FINER, aMessge);
		    responseBuffer.append(aMessge);
		    flushResponse(ctx);
		}
	    }
	} catch (BadIPPVersionException e) {
	    //Get the raw IPP Version...
	    short rawIPPVersion = PiiUtility.getVersion(arrIPPRequestBytes);
	    // The version and request ID are read from the raw bytes, so the reply can name the
	    // version and echo the client's request ID. For example, major 2 and minor 0 log as "02
	    // 00".
	    byte ippMajorVersion = PiiUtility.getMajorVersion(rawIPPVersion);
	    byte ippMinorVersion = PiiUtility.getMinorVersion(rawIPPVersion);
	    String aMessage = String.format("For %1$s, unsupported IPP version encountered in incoming IPP request, value: %2$02X %3$02X "
		    , remoteEndpoint(ctx), ippMajorVersion, ippMinorVersion);
	    Logger.log(Level.FINE, aMessage);

	    int requestId = PiiUtility.getRequestID(arrIPPRequestBytes);

	    IPPTransport ippTransport = new IPPTransport(false);
	    ippTransport.setStatus((short) 1283);	// version not supported
	    ippTransport.setRequestID(requestId);
	    ippTransport.setAttributeValue((byte) 1, 
			"attributes-natural-language", (byte) 72, 
			"en-us",  false);
	    ippTransport.setAttributeValue((byte) 1, 
			"attributes-charset", (byte) 71, 
			"utf-8",  false);
	    
	    Level trcLvl = Level.FINER;
	    if (AppEnvironment.getLogLevel().isAtLeast(trcLvl)) {
		Logger.log(trcLvl, "Transmitting IPP/" + PiiUtility.formatVersion(ippTransport.getVersion()) + " response as follows: \r\n" +
			PiiUtility.formatAttributeValues(ippTransport));
	    }
	    writeResponse(ctx, ChannelBuffers.wrappedBuffer(ippTransport.getIPPFormattedData()), "application/ipp");

	} catch (BadIPPOperationException e) {
	    // The operation ID is logged as four hex digits; for example, 34 becomes "0022".
	    short rawOperationID = PiiUtility.getOperationID(arrIPPRequestBytes);
	    String aMessage = String.format("For %1$s, unsupported IPP operation encountered in incoming IPP request, value: %2$04X",
		    remoteEndpoint(ctx), rawOperationID);
	    Logger.log(Level.FINE, aMessage);
	    
	    int requestId = PiiUtility.getRequestID(arrIPPRequestBytes);

	    IPPTransport ippTransport = new IPPTransport(false);
	    ippTransport.setStatus((short) 1281);	// operation not supported
	    ippTransport.setRequestID( requestId );
	    ippTransport.setAttributeValue((byte) 1, 
			"attributes-natural-language", (byte) 72, 
			"en-us",  false);
	    ippTransport.setAttributeValue((byte) 1, 
			"attributes-charset", (byte) 71, 
			"utf-8",  false);
	    
	    Level trcLvl = Level.FINER;
	    if (AppEnvironment.getLogLevel().isAtLeast(trcLvl)) {
		Logger.log(trcLvl, "Transmitting IPP/" + PiiUtility.formatVersion(ippTransport.getVersion()) + " response as follows: \r\n" +
			PiiUtility.formatAttributeValues(ippTransport));
	    }
	    writeResponse(ctx, ChannelBuffers.wrappedBuffer(ippTransport.getIPPFormattedData()), "application/ipp");
	} catch (BadIPPDataException e) {
	    String aMessage = String.format("For %1$s, unable to parse incoming IPP request - bad request.",
		    remoteEndpoint(ctx));
	    Logger.log(Level.FINE, aMessage);
	    
	    int requestId = PiiUtility.getRequestID(arrIPPRequestBytes);

	    IPPTransport ippTransport = new IPPTransport(false);
	    ippTransport.setStatus((short) 1024);	// bad request
	    ippTransport.setRequestID( requestId );
	    ippTransport.setAttributeValue((byte) 1, 
			"attributes-natural-language", (byte) 72, 
			"en-us",  false);
	    ippTransport.setAttributeValue((byte) 1, 
			"attributes-charset", (byte) 71, 
			"utf-8",  false);
	    
	    Level trcLvl = Level.FINER;
	    if (AppEnvironment.getLogLevel().isAtLeast(trcLvl)) {
		Logger.log(trcLvl, "Transmitting IPP/" + PiiUtility.formatVersion(ippTransport.getVersion()) + " response as follows: \r\n" +
			PiiUtility.formatAttributeValues(ippTransport));
	    }
	    writeResponse(ctx, ChannelBuffers.wrappedBuffer(ippTransport.getIPPFormattedData()), "application/ipp");
	} catch (IppRequestDecoder4.NotEnoughDataDecoderException | IOException e) {
	    // An incomplete or unreadable body gets a plain-text 200 reply rather than an IPP one.
	    String aMessage = "For " + remoteEndpoint(ctx) + ", unable to read incoming IPP request data: " +
		    e.getClass().getName() + " - " + e.getMessage();
	    Logger.log(Level.FINE, aMessage);
	    responseBuffer.append(aMessage);
	    flushResponse(ctx);
	} 

	Logger.log(Level.FINEST, "processIPPRequest() is exiting.");
    }
    
    
    /**
     * Checks the username and password information in the HTTP Headers to 
     * determine if the credentials are allowed to perform IPP functions 
     * against the specified printer or not.
     * 
     * @param dest
     * @param httpHeaders
     * @return
     */
    private boolean isIppAuthorized(Destination dest, Map<String, String> httpHeaders) {
	//Checking for missing data...
	if (null == dest) {
	    // A null destination counts as authorized. processIppRequest calls this only with a
	    // destination set.
	    return true;
	}
	if (null == httpHeaders) {
	    return false;
	}
	
	// Otherwise the port requires authentication...
	authType = dest.ippServerAuthenticationType.toString();
	
	// authType is stored on the handler as a side effect, so a later 401 uses this destination's
	// scheme.
	if ("NONE".equals(authType)) {
	    return true;
	}
	
	if ("Basic".equals(authType)) {
	    String authValue = httpHeaders.get(HttpHeaders.Names.AUTHORIZATION);
	    Credentials credentials = HttpUtil.decodeBasicAuth(authValue);
	    if (credentials == null) {
		return false;
	    } else {
		UserList userList = new UserList();
		// A user in the local UserList with the right password passes whatever their role. Unlike
		// the Focus API check, no role is needed here.
		if (userList.checkPassword(credentials.username, credentials.password)) {
		    return true;
		} else if (((ServerSettings.getEnablePONMemberAuthForIPP()) &&
			(credentials.isValid())) &&
			(CredentialValidationCache.getInstance().validate(credentials))) {
		        String path = extractRequestPath(currentRequest);
		        if (CredentialValidationCache.getInstance().validate(credentials, path)) {
		            return true;
		        }
		}
		
		return false;
	    }
	}
	
	if ("Digest".equals(authType)) {
	    // Digest checking for IPP is left to DigestAuthorization, which gets the whole header map.
	    if (DigestAuthorization.isAuthorized(httpHeaders)) {
		return true;
	    } else {
		return false;
	    }
	}

	// Otherwise, default behavior...
	return false;
    }
    
    /**
     * Checks the username and password information in the HTTP Headers to 
     * determine if the credentials are allowed to perform Focus API functions 
     * against this Server or not.
     * 
     * 
     * @param fapiAuthType - the required authentication type
     * @param httpHeaders - the HTTP Headers most recently handled
     * @return
     */
    private boolean isFapiAuthorized(String fapiAuthType, Map<String, String> httpHeaders) {
	//Checking for missing data...
	if ((fapiAuthType == null) || (httpHeaders == null)) {
	    // Unlike isIppAuthorized, missing data here always denies.
	    return false;
	}

	// Otherwise we have data to go on...
	authType = fapiAuthType;
	
	if ("NONE".equals(authType)) {
	    return true;
	}
	
	if ("Basic".equals(authType)) {
	    String authValue = httpHeaders.get(HttpHeaders.Names.AUTHORIZATION);
	    Credentials credentials = HttpUtil.decodeBasicAuth(authValue);
	    if (credentials == null) {
		return false;
	    } else {
		UserList userList = new UserList();
		// Local Basic users must hold the "API Integration" role.
		if (userList.checkCredentials(credentials.username, credentials.password, "API Integration")) {
		    return true;
		} else if (((ServerSettings.getEnablePONMemberAuthForFAPI()) &&
			(credentials.isValid())) &&
			(CredentialValidationCache.getInstance().validate(credentials))) {
		            String path = extractRequestPath(currentRequest);
		            if (CredentialValidationCache.getInstance().validate(credentials, path)) {
		                return true;
		            }
		}
		
		return false;
	    }
	}
	
	if ("Digest".equals(authType)) {
	     String digestAuthHeader = httpHeaders.get(HttpHeaders.Names.AUTHORIZATION);
	     if (digestAuthHeader == null) {
		 return false;
	     }
	    //Create a parsed HTTP Digest Header
	    final DigestAuthorization header = new DigestAuthorization(digestAuthHeader);
	    // An empty or missing nonce is denied before any user lookup.
	    if (header == null || header.nonce == null || header.nonce.length() == 0) {
		return false;
	    }
	    
	    // HttpMethod is the pseudo-header added in processFapiRequest; without it the method in
	    // the digest would be null.
	    final String httpMethod = httpHeaders.get("HttpMethod");
	    // The body is passed as empty text. The challenge sent by writeResponseWithStatus offers
	    // qop="auth", which does not cover the body.
	    final String httpBody = "";
	    
	    //Look up the user name to find the user's password.
	    UserList userList = new UserList();
	    UserCredential userCreds = userList.getUser(header.username);
	    if (userCreds == null) {
		return false;
	    }
	    
	    //If the user is not an API Integration user, then they are not authorized.
	    if (userCreds.role.equals("API Integration")) {
		// Only "API Integration" users are checked against the digest, with their UserList
		// password as the shared secret.
		if (header.isAuthorized(httpMethod, httpBody, userCreds.password)) {
		    return true;
		}
	    }
	    
	    return false;
	}

	// Otherwise, default behavior...
	return false;
    }
    
    /**
     * Examines an incoming HTTP Request to extract the path portion
     * of the URI.
     * 
     * Returns a String of the path of the URI (i.e. everything after the
     * server/port portion of the URL), or returns null if the String can not 
     * be extracted for some reason.
     * 
     * @param httpRequest
     * @return
     */
    private static String extractRequestPath(HttpRequest httpRequest) {
	String sRequestPath = null;
	URI uri = null;
	
	try {
	    // A URI that java.net.URI rejects, such as one with an unescaped space, is logged, and
	    // null is returned.
	    uri = new URI(httpRequest.getUri());
	    String uriPath = uri.getPath();
	    // For example, "/printer1?x=1" gives "printer1" and "/" gives "". An empty path gives
	    // null.
	    if (uriPath.length() > 0)
		sRequestPath = uriPath.substring((uriPath.charAt(0) == '/' ? 1 : 0));
	} catch (URISyntaxException e) {
	    Logger.log(Level.FINER, "While attempting to parse incoming HttpRequest, caught URISyntaxException: " +
		    e.getMessage());
	}
	
	return sRequestPath;
    }
    
    /**
     * Returns to the Client a response indicating that the request
     * is not authorized.
     * 
     * @param ctx
     */
    private void sendUnauthorized(ChannelHandlerContext ctx) {
	// The WWW-Authenticate header (if any) follows the current authType
	writeResponseWithStatus(ctx, ChannelBuffers.wrappedBuffer("401 Unauthorized".getBytes()), null, HttpResponseStatus.UNAUTHORIZED);
    }
    
    /**
     * Returns null when the remote address is not an InetSocketAddress.
     */
    private InetAddress remoteAddress(ChannelHandlerContext ctx) {
	InetAddress obj = null;
	SocketAddress remote = ctx.getChannel().getRemoteAddress();
	if (remote instanceof InetSocketAddress) {
	    obj = ((InetSocketAddress)remote).getAddress();
	}
	
	return obj;
    }
    
    private int remotePort(ChannelHandlerContext ctx) {
	// Returns 0 when the remote address is not an InetSocketAddress.
	int port = 0;
	SocketAddress remote = ctx.getChannel().getRemoteAddress();
	if (remote instanceof InetSocketAddress) {
	    int remotePort = ((InetSocketAddress)remote).getPort();
	    port = remotePort;
	}
	
	return port;
    }
    
    private String remoteEndpoint(ChannelHandlerContext ctx) {
	return remoteAddress(ctx).getHostAddress() + ":" + remotePort(ctx);
    }
    
    /**
     * Examines the incoming Focus API Request to determine which Focus API 
     * function is being requested, and passes the request off to the 
     * appropriate request processing method to handle the request.
     * 
     * @param ctx
     * @param request
     */
    @SneakyThrows
    private void processFapiRequest(ChannelHandlerContext ctx, HttpRequest request) {
	// @SneakyThrows lets checked exceptions from the decoder and the handlers escape unchecked.
	// Netty turns them into exceptionCaught, which closes the channel.
	Logger.log(Level.FINEST, "This is processFAPIRequest().");

	// Convert the original request into a Map of String keys and values
	Map<String, String> httpHeaders = new HashMap<String, String>();
	for (String headerName : request.getHeaderNames()) {
	    if (null != request.getHeader(headerName)) {
		httpHeaders.put(headerName, request.getHeader(headerName));
	    }
	}
	// The Digest check hashes the HTTP method, as the IPP path does
	httpHeaders.put("HttpMethod", request.getMethod().toString());
	Logger.log(Level.FINER, "Incoming FAPI Request includes these HTTP Headers:");
	for (String headerName : httpHeaders.keySet()) {
	    String headerValue = httpHeaders.get(headerName);
	    Logger.log(Level.FINER, headerName + " : " + headerValue);
	}


	// With the Focus API switched off, no auth or dispatch happens and the FAPINotEnabled text is
	// sent.
	if (isFapiEnabled()) {
	    boolean requiredAuth = requiresFapiAuth();
	    
	    // Check the FAPI Username and Password...
	    if (requiredAuth) {
		try {
		    if (!isFapiAuthorized(ServerSettings.getFAPIServerAuthenticationType(), httpHeaders)) {
			// return an HTTP 401 Unauthorized response...
			authType = ServerSettings.getFAPIServerAuthenticationType();
			sendUnauthorized(ctx);
			return;
		    }
		} catch (Throwable t) {
		    String aMessage = "Caught Throwable: " + t.getClass().getName() + " - " + t.getMessage();
		    Logger.log(Level.FINE, aMessage);
		    if (debug) System.out.println(aMessage);
		    sendUnauthorized(ctx);
		    return;
		}
	    }
	    
	    if (AppEnvironment.getLogLevel().isAtLeast(Level.FINE)) {
		// Body fields are listed only for a POST to "/" or an empty URI, and only for in-memory
		// attributes. This block only logs.
		if ((request.getUri().length() <= 1) && fapiDecoder.getMethod().equals(HttpMethod.POST)) {
		    // This allows for the scenario where the POST contains all of the query data on the 
		    //   body of the HTTP Request...
		    StringBuilder postQuery = new StringBuilder();
		    List<InterfaceHttpData> bodyHttpDatas = fapiDecoder.getHttpDatas();
		    for (InterfaceHttpData data : bodyHttpDatas) {
			if (data instanceof Attribute) {
			    Attribute attr = (Attribute)data;
			    if (attr.isInMemory()) {
				postQuery.append(data.getName()).append("=").append(attr.getValue()).append("&");
			    }
			}
		    }
		    String strPostQuery = postQuery.toString();
		    if (strPostQuery.endsWith("&")) {
			strPostQuery = strPostQuery.substring(0, strPostQuery.length() - 1);
		    }
		    Logger.log(Level.FINE, "From POST body, obtained query: " + strPostQuery);
		}
	    }
	   
	    String userAgentHeader = request.getHeader("User-Agent");
	    Logger.log(Level.FINER, "Incoming IPP Request includes UserAgent string: " + userAgentHeader);

	    String clientEndpoint = remoteEndpoint(ctx);

	    // The function name comes from the "fcsAPIfunc" field, and names are compared
	    // case-insensitively. A missing field dispatches to processUnknownRequest.
	    InterfaceHttpData dataSegment = fapiDecoder.getHttpData("fcsAPIfunc");
	    String fapiFunctionName;
	    if (null == dataSegment) {
		fapiFunctionName = "Unknown";
		Logger.log(Level.FINER, "Unable to obtain fcsAPIfunc from incoming request from client " +
			clientEndpoint + " - request type is Unknown.");
	    } else {
		fapiFunctionName = ((Attribute)dataSegment).getValue();
		Logger.log(Level.FINER, "For incoming request from client " +
			clientEndpoint + ", fcsAPIfunc is: " + fapiFunctionName);
	    }
	    if (debug) System.out.println("fapiFunctionName is: " + fapiFunctionName);

	    if (fapiFunctionName.equalsIgnoreCase("CheckJobs")) {
		processCheckJobs(ctx, request);
	    } else if (fapiFunctionName.equalsIgnoreCase("GetServerStatus")) {
		processGetServerStatus(ctx, request);
	    } else if (fapiFunctionName.equalsIgnoreCase("GetJobs")) {
		processGetJobs(ctx, request);
	    } else if (fapiFunctionName.equalsIgnoreCase("DeleteJob")) {
		processDeleteJob(ctx, request);
	    } else if (fapiFunctionName.equalsIgnoreCase("GetJobData")) {
		processGetJobData(ctx, request);
		// processGetJobData writes its own headers and body straight to the channel. This branch
		// must return before the shared flushResponse below, or a second response would follow on
		// the same connection.
		Logger.log(Level.FINE, "Completed processing " + fapiFunctionName + " request for client " +
			clientEndpoint);
		// Response is left to processGetJobData(...);
		return;
	    } else if ((fapiFunctionName.equalsIgnoreCase("GetJob")) ||
		    (fapiFunctionName.equalsIgnoreCase("GetJobAttributes"))) {
		// GetJob and GetJobAttributes are served by the same handler.
		processGetJob(ctx, request);
	    } else if (fapiFunctionName.equalsIgnoreCase("NotifyPeer")) {
		processNotifyPeer(ctx, request);
	    } else if (fapiFunctionName.equalsIgnoreCase("ReplicateJob")) {
		processReplicateJob(ctx, request);
	    } else if (fapiFunctionName.equalsIgnoreCase("ReplicateJobs")) {
		processReplicateJobs(ctx, request);
	    } else if (fapiFunctionName.equalsIgnoreCase("ClusterResynch")) {
		processClusterResynch(ctx, request);
	    } else if (fapiFunctionName.equalsIgnoreCase("GetResynchTimestamp")) {
		processGetResynchTimestamp(ctx, request);
	    } else if (fapiFunctionName.equalsIgnoreCase("ReleaseJob")) {
		processReleaseJob(ctx, request);
	    } else if (fapiFunctionName.equalsIgnoreCase("CancelJob")) {
		processCancelJob(ctx, request);
	    } else if (fapiFunctionName.equalsIgnoreCase("HoldJob")) {
		processHoldJob(ctx, request);
	    } else if (fapiFunctionName.equalsIgnoreCase("UpdateJob")) {
		processUpdateJob(ctx, request);
	    } else if (fapiFunctionName.equalsIgnoreCase("RegisterClient")) {
		if (processRegisterClient(ctx, request)) {
		    // A successful registration writes no HTTP response and switches off both timeouts.
		    // The channel stays open, and the NotificationClient made in processRegisterClient
		    // keeps its context for later pushes.
		    setReadTimeout(ctx, 0L, TimeUnit.MILLISECONDS);
		    setWriteTimeout(ctx, 0L, TimeUnit.MILLISECONDS);
		    String aMessage = "processRegisterClientRequest() returned OK!";
		    Logger.log(Level.FINER, aMessage);
		    if (debug) System.out.println(aMessage);
		    Logger.log(Level.FINE, "Completed processing " + fapiFunctionName + " request for client " +
			    clientEndpoint + " - OK");
		    return;	// Simply leave the Channel open for future data...
		} else {
		    String aMessage = "processRegisterClientRequest() returned not OK!";
		    Logger.log(Level.FINER, aMessage);
		    if (debug) System.out.println(aMessage);
		    Logger.log(Level.FINE, "Completed processing " + fapiFunctionName + " request for client " +
			    clientEndpoint + " - not OK");
		    // Response was left to processRegisterClient(...);
		    flushResponse(ctx);
		    return;
		}
	    } else if (fapiFunctionName.equalsIgnoreCase("DeRegisterClient")) {
		processDeRegisterClient(ctx, request);
	    } else if (fapiFunctionName.equalsIgnoreCase("AlertPeer")) {
		processAlertPeer(ctx, request);
	    } else if (fapiFunctionName.equalsIgnoreCase("ReplicateClient")) {
		processReplicateClient(ctx, request);
	    } else if (fapiFunctionName.equalsIgnoreCase("FetchJob")) {
		// FetchJob is recognised but answered with the not-supported response.
		processUnsupportedRequest(ctx, request);
	    } else {
		processUnknownRequest(ctx, request);
	    }
	    
	    // In most cases, all paths lead here for a response...
	    Logger.log(Level.FINE, "Completed processing " + fapiFunctionName + " request for client " +
		    clientEndpoint);
	    // This single flush serves every handler above that only appends to responseBuffer.
	    flushResponse(ctx);
	} else {
	    Logger.log(Level.FINER, "Focus API is not enabled!  Returning 'not supported' response.");
	    String aMessage = AppEnvironment.getConfigObject("FAPINotEnabled").getText();
	    responseBuffer.append(aMessage);
	    flushResponse(ctx);
	}
	
    }
    
    private boolean isFapiEnabled() {
	boolean fapiEnabled = false;
	try {
	    // Any failure reading the setting, checked or not, leaves the API disabled.
	    fapiEnabled = ConfigManager.getStore().getBoolean(ConfigSettings.enableFAPIServer);			
	}catch (ConfigKeyException e) {
	    //Do nothing.. the default assignment of fapiEnabled=false will be used...
	} catch (Throwable e) {
	    //Do nothing... the default assignment of fapiEnabled=false will be used...
	}

	return fapiEnabled;
    }
    
    @SneakyThrows
    private String getParam(String key) {
	// Returns null when the field is absent.
	InterfaceHttpData dataSegment = fapiDecoder.getHttpData(key);
	if (null == dataSegment) {
	    return null;
	}
	
	String val;
	if (dataSegment instanceof DiskAttribute) {
	    DiskAttribute attribute = (DiskAttribute)dataSegment;
	    val = attribute.getValue();
	    // A disk-backed value has its backing file deleted once it has been read.
	    attribute.delete();
	} else {
	    val = (dataSegment == null? null : ((Attribute)dataSegment).getValue());
	}
	
	return val;
    }
    
    /**
     * Handles the 'checkJobs' Focus API request.
     * 
     * @param ctx
     * @param request
     */
    @SneakyThrows
    private void processCheckJobs(ChannelHandlerContext ctx,
	    HttpRequest request) {

	URI uri = new URI(request.getUri());
	String strRequestPrinterUri = getParam("printerURI");
	String[] arrRequestedUris;
	// An explicit printerURI field wins. Otherwise the request path minus one leading slash is
	// used, so "/printer1" gives "printer1".
	if ((strRequestPrinterUri != null) && (strRequestPrinterUri.length() != 0)) {
	    arrRequestedUris = JobsCommand.getPrinterURIs(strRequestPrinterUri);
	} else {
	    // Get the printer name from the provided path instead...
	    String strPath = uri.getPath();
	    if (strPath.length() > 0)
		strRequestPrinterUri = strPath.substring((strPath.charAt(0) == '/' ? 1 : 0));
	    else
		strRequestPrinterUri = "";
	    arrRequestedUris = new String[]{strRequestPrinterUri};
	}
	
	// On a listener core a printer must be named. An empty path is refused, and so is "//", which
	// becomes "/". Other cores accept any value, including an empty one.
	if (((strRequestPrinterUri.length() != 0) && !("/".equals(strRequestPrinterUri))) ||
		(!AppEnvironment.isListenerCore())) {
	    
	    int jobScanWait = -1;
	    // jobScanWait is read only on a director core; elsewhere it stays -1.
	    if (AppEnvironment.isDirectorCore()) {
		String strWait = getParam("jobScanWait");
		if (strWait != null) {
		    try {
			jobScanWait = Integer.parseInt(strWait);
		    } catch (NumberFormatException nfe) {
			Logger.log(Level.FINER, "Unable to parse jobScanWait - using default of -1.");
		    }
		}
	    }
	    
	    CheckJobsCommand command = new CheckJobsCommand();
	    command.setPrinterName(strRequestPrinterUri);
		command.setPrinterURIs(arrRequestedUris);
		command.setJobScanWait(jobScanWait);
		responseBuffer.append(command.getCommandResponse());
	    return;
	} else {
	    //Return the 'missing URI' response
            String aMessage = AppEnvironment.getConfigObject("FAPIMissingURIorPath").getText();
	    responseBuffer.append(aMessage);
	    return;
	}
    }

    /**
     * Handles the 'getServerStatus' Focus API request.
     * 
     * @param ctx
     * @param request
     */
    private void processGetServerStatus(ChannelHandlerContext ctx,
	    HttpRequest request) {
	Logger.log(Level.FINEST, "This is processGetServerStatusRequest()");
	
	String userName = getParam("userName");
	if (userName == null) {
	    // Field names are tried in the order userName, username, user_name. A missing name becomes
	    // "", while the password may stay null.
	    userName = getParam("username");
	}
	if (userName == null) {
	    userName = getParam("user_name");
	}
	if (null == userName) {
	    userName = "";
	}
	String password = getParam("password");
	
	GetServerStatusCommand command = new GetServerStatusCommand(new Credentials(userName, password));
	responseBuffer.append(command.getCommandResponse());
    }
    
    /**
     * Handles the 'getJobs' Focus API request.
     * 
     * @param ctx
     * @param request
     */
    @SneakyThrows
    private void processGetJobs(ChannelHandlerContext ctx,
	    HttpRequest request) {
	Logger.log(Level.FINER, "This is processGetJobsRequest().");

	if ((ctx == null) || (null == request)) {
	    responseBuffer.append(badRequestResponse);
	    return;
	}
	
	String strRequestPrinterUri = getParam("printerURI");
	String[] arrRequestedUris;
	if ((strRequestPrinterUri != null) && (strRequestPrinterUri.length() != 0)) {
	    arrRequestedUris = JobsCommand.getPrinterURIs(strRequestPrinterUri);
	} else {
	    // Get the printer name from the provided path instead...
	    String strPath = new URI(request.getUri()).getPath();
	    if (strPath.length() > 0) {
		if (strPath.charAt(0) == '/') {
		    strRequestPrinterUri = strPath.substring(1);
		} else {
		    strRequestPrinterUri = strPath;
		}
	    } else
		strRequestPrinterUri = "";
	    arrRequestedUris = new String[]{strRequestPrinterUri};
	}
	
	if (((strRequestPrinterUri.length() != 0) && !("/".equals(strRequestPrinterUri))) ||
		(!AppEnvironment.isListenerCore())) {
	    
		String clientSWVer = getParam("clientSWVer");
		String clientSWName = getParam("clientSWName");
	    String userName = getParam("userName");
	    if (null == userName) {
		userName = getParam("username");
	    }
	    if (null == userName) {
		userName = getParam("user_name");
	    }
	    if (null == userName) {
		userName = "";
	    }
	    String password = getParam("password");
	    String endUserName = getParam("endUserName");
	    String endUserPassword = getParam("endUserPassword");
	    String jobOwner = getParam("jobOwner");
	    String jobRecipient = getParam("jobRecipient");
	    String whichJobs = getParam("whichJobs");
	    String myJobs = getParam("myJobs");
	    String limit = getParam("limit");
	    String sortField = getParam("sortField");
	    String releaseCode = getParam("releaseCode");
	    String strTimeout = getParam("timeout");
	    // Integer.parseInt(null) also throws NumberFormatException, so a missing or bad timeout
	    // leaves 1. The command gets the value only when the field was present: "abc" sets 1, and
	    // an absent field sets nothing.
	    int iNumTimeout = 1;
	    try {
		iNumTimeout = Integer.parseInt(strTimeout);
	    } catch (NumberFormatException nfe) {
		// OK, keep going, default value is just 1...
	    }
	    String strJobScanWait = getParam("jobScanWait");
	    int jobScanWait = -1;
	    if (strJobScanWait != null) {
		try {
		    jobScanWait = Integer.parseInt(strJobScanWait);
		} catch (NumberFormatException nfe) {
		    Logger.log(Level.FINER, "Unable to parse jobScanWait - using default of -1.");
		}
	    }
	    String strJobAge = getParam("jobAge");
	    // jobAge follows the same parsing rule with a default of 0, but it is always passed on.
	    int jobAge = 0;
	    try {
		jobAge = Integer.parseInt(strJobAge);
	    } catch (NumberFormatException nfe) {
		Logger.log(Level.FINER, "Unable to parse jobAge - using default of 0.");
	    }
	    
	    GetJobsCommand command = new GetJobsCommand();
	    command.setCredentials(new Credentials(userName, password));
	    // With valid credentials, the user name is treated as a director ID. A non-null result
	    // from updateDirectorPrinters replaces the requested printer list.
	    if (FocusCommand.validateCredentials(new Credentials(userName, password))) {
		// Update director printers from Query parameter...
		String[] addedPrinters = updateDirectorPrinters(userName, strRequestPrinterUri, iNumTimeout);
		if (null != addedPrinters) {
		    arrRequestedUris = addedPrinters;
		}
            }
	    
	    command.setClientSWVer(clientSWVer);
	    command.setClientSWName(clientSWName);
	    
	    command.setPrinterName(strRequestPrinterUri);
		command.setPrinterURIs(arrRequestedUris);
		
		command.setJobOwner(jobOwner);
	    command.setJobRecipient(jobRecipient);
	    // The end-user credentials fall back to the request's own credentials unless both end-user
	    // fields are present.
	    if ((endUserName != null) && (endUserPassword != null)) {
		command.setEndUserCredentials(new Credentials(endUserName, endUserPassword));
	    } else {
		command.setEndUserCredentials(new Credentials(userName, password));
	    }
	    if (releaseCode != null) {
		command.setReleaseCode(releaseCode);
	    }
	    if (whichJobs != null) {
		command.setWhichJobs(whichJobs);
	    }
	    if (myJobs != null) {
		command.setMyJobs(myJobs);
	    }
	    if (limit != null) {
		command.setLimit(limit);
	    }
	    if (strTimeout != null) {
		command.setTimeout(iNumTimeout);
	    }
	    command.setJobScanWait(jobScanWait);
	    command.setJobAge(jobAge);
	    if (sortField != null) {
		command.setSortField(sortField);
	    }
	    responseBuffer.append(command.getCommandResponse());
	    
	    Logger.log(Level.FINER, "processGetJobsRequest() has completed.");
	    return;
	} else {
	    // This is the same printer rule as processCheckJobs; here the refusal is the generic
	    // bad-request XML.
	    responseBuffer.append(badRequestResponse);
	    return;
	}
    }

    /**
     * Handles the 'deleteJob' Focus API request.
     * 
     * @param ctx
     * @param request
     */
    private void processDeleteJob(ChannelHandlerContext ctx,
	    HttpRequest request) {

	DeleteJobCommand command;
	
	try {
	    command = (DeleteJobCommand) createCommand(DeleteJobCommand.class, new UrlParser("http://127.0.0.1" + request.getUri()));
	    if (command == null) {
		return; // We should have already put a valid response together elsewhere...
	    }
	} catch (ClassNotFoundException e) {
	    Logger.log(Level.FINER, e.getMessage(), e);
	    return;
	}

	
	responseBuffer.append(command.getCommandResponse());
    }
    
    /**
     * Handles the 'getJobData' Focus API request.
     * 
     * After this method completes, no further response buffer 
     *   manipulation will be carried out!!!
     * 
     * @param ctx
     * @param request
     */
    private void processGetJobData(ChannelHandlerContext ctx,
	    HttpRequest request) {


	GetJobDataCommand command;
	try {
	    command = (GetJobDataCommand) createCommand(GetJobDataCommand.class, new UrlParser("http://127.0.0.1" + request.getUri()));
	    if (command == null) {
		return; // We should have already put a valid response together elsewhere...
	    }
	} catch (ClassNotFoundException e) {
	    Logger.log(Level.FINER, e.getMessage(), e);
	    String aMessage = AppEnvironment.getConfigObject("FAPIProcessingError").getText();
	    responseBuffer.append(aMessage);
	    // The caller does not flush after GetJobData, so each error path here flushes itself.
	    flushResponse(ctx);
	    return;
	}

	String strResumeDownload = getParam("resumeDownload");
	String strResumePoint = getParam("resumePoint");
	boolean resumeDownload = false;
	if (strResumeDownload != null) {
	    try {
		// Boolean.valueOf is true only for "true" in any letter case and never throws; anything
		// else means false.
		resumeDownload = Boolean.valueOf(strResumeDownload);
	    } catch (Exception e) {
		// Intentionally blank (leave resumeDownload set to false)
	    }
	}
	long resumePoint = 0L;
	if (strResumePoint != null) {
	    try {
		// A missing or unparsable resume point starts the transfer at byte 0.
		resumePoint = Long.parseLong(strResumePoint);
	    } catch (Exception e) {
		// Intentionally blank (leave default starting point at 0...)
	    }
	}
	command.setPartialInfo(resumeDownload, resumePoint);
	
	String dataFormat = getParam("dataFormat");
	boolean dataFormatRaw = false;
	if ("raw".equalsIgnoreCase(dataFormat)) {
	    dataFormatRaw = true;
	}
	command.setDataFormatRaw(dataFormatRaw);
	
	// Execute the GetJobData command...
	try {
	    GetJobDataCommand.DataTransferObject dataTransferObject = command.getDataTransferObject();
	    if (null == dataTransferObject) {
		String aMessage = AppEnvironment.getConfigObject("FAPIProcessingError").getText();
		responseBuffer.append(aMessage);
		flushResponse(ctx);
		return;
	    }
	    String errorString = dataTransferObject.getErrorString();

	    if (null == errorString) {
		DocumentInfo documentInfo = command.getDocumentInfo();
		// Compression type 0 means the data is stored as is; any other value means it is
		// compressed.
		boolean decompress = (documentInfo == null ? false : (documentInfo.compressionType == 0 ? false : true));
		// The data is decompressed on the fly only when raw data was asked for and the command
		// allows it. Otherwise the stored bytes go out unchanged, and compressed or encrypted data
		// is labelled as an octet stream.
		if (decompress && dataFormatRaw && command.getUseOnTheFlyDecompression()) {
		    streamDecompressedJobData(ctx, dataTransferObject.getDataFile(), resumePoint, 
			    dataTransferObject.getDataType());
		} else {
		    short appliedDataType = dataTransferObject.getDataType();
		    if ((null != documentInfo) && ((documentInfo.compressionType != 0) ||
			    (documentInfo.encryptionType != 0))) {
			appliedDataType = DocumentInfo.DATA_TYPE_OCTET_STREAM;
		    }
		    streamJobData(ctx, dataTransferObject.getDataFile(), resumePoint, appliedDataType);
		}
	    } else {
		responseBuffer.append(errorString);
		flushResponse(ctx);
		return;
	    }
	} catch (Exception e) {
	    Logger.log(Level.FINE, "While streaming data for GetJobData request, caught Exception: " +
		    e.getClass().getName() + " - " + e.getMessage());
	    // The exception is rethrown after logging so that exceptionCaught closes the channel. By
	    // then nothing, or only part of the response, may have been written.
	    throw e;
	}
    }

    /**
     * Handles the 'getJob' Focus API request.
     * 
     * @param ctx
     * @param request
     */
    private void processGetJob(ChannelHandlerContext ctx, HttpRequest request) {

	GetJobCommand command;
	
	try {
	    command = (GetJobCommand) createCommand(GetJobCommand.class, new UrlParser("http://127.0.0.1" + request.getUri()));
	    if (command == null) {
		return; // We should have already put a valid response together elsewhere...
	    }
	} catch (ClassNotFoundException e) {
	    Logger.log(Level.FINER, e.getMessage(), e);
	    return;
	}

	
	responseBuffer.append(command.getCommandResponse());
    }
    
    /**
     * Handles the 'notifyPeer' Focus API request.
     * 
     * @param ctx
     * @param request
     */
    private void processNotifyPeer(ChannelHandlerContext ctx,
	    HttpRequest request) {
	Logger.log(Level.FINEST, "This is processNotifyPeerRequest().");

	if ((ctx == null) || (request == null)) {
	    responseBuffer.append(badRequestResponse);
	    return;
	}

	// Every form attribute becomes a source for DocumentInfo fields; file parts are not included.
	Map<String, String> queryKeys = getFormParams();
	
	DocumentInfo documentInfo = new DocumentInfo(queryKeys);
	Logger.log(Level.FINER, "The DocumentInfo object is created.");
	documentInfo.logAllFields(Level.FINER);

	// Look for various permutations in incoming request...
	String userName = getParam("userName");
	if (null == userName) {
	    userName = getParam("username");
	}
	if (null == userName) {
	    userName = getParam("user_name");
	}
	// Here the user name may stay null; there is no "" default.
	String password = getParam("password");
	NotifyPeerCommand command = new NotifyPeerCommand();
	command.setDocumentInfo(documentInfo);
	command.setCredentials(new Credentials(userName, password));
	responseBuffer.append(command.getCommandResponse());
    }
    
    /**
     * Handles the 'replicateJob' Focus API request.
     * 
     * @param ctx
     * @param request
     */
    private void processReplicateJob(ChannelHandlerContext ctx, HttpRequest request) {
	if ((ctx == null) || (request == null)) {
	    responseBuffer.append(badRequestResponse);
	    return;
	}
	
	Map<String, String> queryKeys = getFormParams();
	
	DocumentInfo documentInfo = new DocumentInfo(queryKeys);
	documentInfo.logAllFields(Level.FINER);

	// Look for various permutations in incoming request...
	String userName = getParam("userName");
	if (null == userName) {
	    userName = getParam("username");
	}
	if (null == userName) {
	    userName = getParam("user_name");
	}
	String password = getParam("password");

	StringBuilder responseXml = new StringBuilder(64);
	if (FocusCommand.validateCredentials(new Credentials(userName, password))) {
	    
	    if (AppEnvironment.isListenerCore()) {
		boolean executeSynchronously = false;
		ReplicateJobRunnable rjr = new ReplicateJobRunnable(this, documentInfo);
		if (executeSynchronously) {
		    Logger.log(Level.FINE, "About to execute ReplicateJobRunnable for job ID: " + 
			    documentInfo.jobId + " SYNCHRONOUSLY");
		    rjr.run();
		    Logger.log(Level.FINE, "Synchronous execution of ReplicateJobRunnable for job ID: " + 
			    documentInfo.jobId + " has completed.");
		    responseXml.append(rjr.getResponse());
		} else {
		    // The job is replicated in the background. The client gets returnCode 0 as soon as the
		    // job is queued, not when it finishes.
		    Clock.getInstance().getExecutor().submit(rjr);
		    responseXml.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
		    responseXml.append("<ReplicateJob ");
		    responseXml.append(FocusCommand.getServerVersionAttribute());
		    responseXml.append(" returnCode=\"0\" />");
		}
	    }
	} else {
	    FocusCommand.addErrorResponseXML("ReplicateJob", "FAPIPermissionDenied", responseXml);
	}

	responseBuffer.append(responseXml.toString());
    }

    /**
     * Handles the 'replicateJobs' Focus API request.
     * 
     * @param ctx
     * @param request
     */
    private void processReplicateJobs(ChannelHandlerContext ctx,
	    HttpRequest request) {
	Logger.log(Level.FINER, "This is processReplicateJobsRequest().");
	if ((ctx == null) || (request == null)) {
	    Logger.log(Level.FINER, "processReplicateJobsRequest() - bad " +
		    "requestURL or queryKeys; returning error message.");
	    responseBuffer.append(badRequestResponse);
	    return;
	}

	// Look for various permutations in incoming request...
	String userName = getParam("userName");
	if (null == userName) {
	    userName = getParam("username");
	}
	if (null == userName) {
	    userName = getParam("user_name");
	}
	String password = getParam("password");
	if ((null != userName) && (null != password)) {
	    Logger.log(Level.FINER, "processReplicateJobsRequest() got the " +
		    "userName and password - OK.");
	} else {
	    Logger.log(Level.FINER, "processReplicateJobsRequest() did not get " +
		    "the userName and/or password?!");
	}

	StringBuilder responseXml = new StringBuilder(64);
	if (FocusCommand.validateCredentials(new Credentials(userName, password))) {
	    ReplicateJobsCommand.XMLParserHandler parserHandler = new ReplicateJobsCommand.XMLParserHandler();
	    
	    try {
		Logger.log(Level.FINE, "processReplicateJobsRequest() is about to read and parse the XML...");
		// A missing fapiString throws NullPointerException, which the catch below answers with
		// FAPIBadRequest.
		String xmlString = getParam("fapiString");
		
		InputStream reader = new ByteArrayInputStream(xmlString.getBytes("utf-8"));
		
		if (debug) System.out.println("Got a fapiString of length: " + xmlString.length());
		
		// Read the entire fapiString data, honouring the Content-Length 
		// and Content-Encoding headers where available.
		ByteArrayOutputStream os = new ByteArrayOutputStream(32 * 1024);
		// Content-Length is the size of the whole HTTP body and serves only as an upper bound on
		// the bytes copied. A missing or unparsable value means no bound.
		String contentLengthValue = request.getHeader("Content-Length");
		long contentLength=0;
		try {
		    contentLength = Long.parseLong(contentLengthValue);
		} catch (NumberFormatException e) {
		    // Keep going with 0
		}
		String contentEncodingValue = request.getHeader("Content-Encoding");
		String contentEncoding=null;
		// Any Content-Encoding containing "gzip" sends the copied bytes through a GZIPInputStream
		// before parsing.
		if ((null != contentEncodingValue) && (contentEncodingValue.toLowerCase().indexOf("gzip") > -1)) {
		    contentEncoding = "gzip";
		}
		byte[] buffer = new byte[1024];
		int count=0, len;
		// Copying also stops once the text read so far ends with CRLF CRLF. os.toString() rebuilds
		// that text on every 1 KB pass.
		while ((len = reader.read(buffer)) != -1) {
		    os.write(buffer, 0, len);
		    count += len;
		    if ((contentLength > 0L) && (count >= contentLength)) {
			break;
		    }
		    if (os.toString().endsWith("\r\n\r\n")) {
			break;
		    }
		}
		InputStream bais=null;
		if ("gzip".equalsIgnoreCase(contentEncoding)) {
		    bais = new GZIPInputStream(new ByteArrayInputStream(os.toByteArray()));
		} else {
		    bais = new ByteArrayInputStream(os.toByteArray());
		}
		TextUtil.parseXml(bais, parserHandler);
		
		List<DocumentInfo> infoList = parserHandler.getDocumentInfoList();
		Logger.log(Level.FINE, "... processReplicateJobsRequest() has read and " +
			"parsed the XML; job list size: " + infoList.size());

		
		// The success XML is built before the jobs are handed off, so a later failure in the
		// background is not reported to this client.
		responseXml.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
		responseXml.append("<ReplicateJobs ");
		responseXml.append(FocusCommand.getServerVersionAttribute());
		responseXml.append(" returnCode=\"0\" />");
		
		if (AppEnvironment.isListenerCore()) {
		    ReplicateJobsCommand rjc = Clock.getInstance().getReplicateJobsCommand();
		    // A ReplicateJobsCommand that is still running is aborted before the new list is
		    // submitted.
		    if ((null != rjc) && (rjc.isRunning())) {
			Logger.log(Level.FINE, "Found previous ReplicateJobsCommand; will abort and restart a new one.");
			rjc.abort();
			rjc = null;
		    } else {
			Logger.log(Level.FINE, "Previous ReplicateJobsCommand not found - OK.");
		    }
		    Logger.log(Level.FINE, "About to submit ReplicateJobsRunnable for " +
			    "processing for list of size: " + infoList.size());
		    ReplicateJobsRunnable rjr = new ReplicateJobsRunnable(this, infoList);
		    Clock.getInstance().getExecutor().submit(rjr);
		}
	    } catch (Exception e) {
		// If things are not OK...
		String msg = "While processing ReplicateJobs request, caught exception: " + 
			e.getClass().getName() + ": " + e.getMessage();
		Logger.log(Level.FINE, msg);
		if (debug) System.out.println(msg);
		FocusCommand.addErrorResponseXML("ReplicateJobs", "FAPIBadRequest", responseXml);
	    }
	} else {
	    FocusCommand.addErrorResponseXML("ReplicateJobs", "FAPIPermissionDenied", responseXml);
	}

	String logResponse = "processReplicateJobs is returning response: " + responseXml.toString();
	Logger.log(Level.FINE, logResponse);
	responseBuffer.append(responseXml.toString());
    }

    /**
     * Handles the 'clusterResynch' Focus API request.
     * 
     * @param ctx
     * @param request
     */
    private void processClusterResynch(ChannelHandlerContext ctx,
	    HttpRequest request) {
	Logger.log(Level.FINER, "This is processClusterResynchRequest()");

	boolean success=false;
	// Look for various permutations in incoming request...
	String userName = getParam("userName");
	if (null == userName) {
	    userName = getParam("username");
	}
	if (null == userName) {
	    userName = getParam("user_name");
	}
	String password = getParam("password");
	
	StringBuilder responseXml = new StringBuilder(128);
	responseXml.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
	if (FocusCommand.validateCredentials(new Credentials(userName, password))) {
	    success = true;
	    responseXml.append("<ClusterResynch ");
	    responseXml.append(FocusCommand.getServerVersionAttribute());
	    responseXml.append(" returnCode=\"0\" />");
	} else {
	    FocusCommand.addErrorResponseXML("ClusterResynch", "FAPIPermissionDenied", responseXml);
	}
	String responseString = responseXml.toString();
	if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
	    Logger.log(Level.FINER, "responseString is: " + responseString);
	}
	responseBuffer.append(responseString);
	// The resync starts after the reply text is queued, and only on a listener core with valid
	// credentials.
	if (AppEnvironment.isListenerCore() && (success)) {
	    Clock.getInstance().getExecutor().submit(new ResyncClusterRunnable());
	}
    }
    
    /**
     * Handles the 'getResynchTimestamp' Focus API request.
     * 
     * @param ctx
     * @param request
     */
    private void processGetResynchTimestamp(ChannelHandlerContext ctx,
	    HttpRequest request) {
	Logger.log(Level.FINEST, "This is processGetResynchTimestampRequest()");
	
	GetResynchTimestampCommand command;
	
	try {
	    command = (GetResynchTimestampCommand) createCommand(GetResynchTimestampCommand.class, new UrlParser("http://127.0.0.1" + request.getUri()));
	    if (command == null) {
		return; // We should have already put a valid response together elsewhere...
	    }
	} catch (ClassNotFoundException e) {
	    Logger.log(Level.FINER, e.getMessage(), e);
	    responseBuffer.append(unknownErrorResponse());
	    return;
	}

	
	responseBuffer.append(command.getCommandResponse());
    }
    
    /**
     * Handles the 'releaseJob' Focus API request.
     * 
     * @param ctx
     * @param request
     */
    private void processReleaseJob(ChannelHandlerContext ctx,
	    HttpRequest request) {
	ReleaseJobCommand command;

	
	try {
	    command = (ReleaseJobCommand) createCommand(ReleaseJobCommand.class, new UrlParser("http://127.0.0.1" + request.getUri()));
	    if (command == null) {
		return; // We should have already put a valid response together elsewhere...
	    }
	} catch (ClassNotFoundException e) {
	    Logger.log(Level.FINER, e.getMessage(), e);
	    String aMessage = AppEnvironment.getConfigObject("FAPIProcessingError").getText();
	    responseBuffer.append(aMessage);
	    return;
	}

	String strOutputPort = getParam("outputPort");
	if ((strOutputPort != null) && (strOutputPort.length() > 0)) {
	    // outputPort and clientSWName are URL-decoded. The clientSWName set here replaces the
	    // value createCommand already set.
	    command.setOutputPort(FocusCommand.safeURLDecoder(strOutputPort));
	}
	String strClientSwName = getParam("clientSWName");
	if ((strClientSwName != null) && (strClientSwName.length() > 0)) {
	    command.setClientSWName(FocusCommand.safeURLDecoder(strClientSwName));
	}
	responseBuffer.append(command.getCommandResponse());
    }
    
    /**
     * Handles the 'cancelJob' Focus API request.
     * 
     * @param ctx
     * @param request
     */
    private void processCancelJob(ChannelHandlerContext ctx,
	    HttpRequest request) {

	CancelJobCommand command;
	
	try {
	    command = (CancelJobCommand) createCommand(CancelJobCommand.class, new UrlParser("http://127.0.0.1" + request.getUri()));
	    if (command == null) {
		return; // We should have already put a valid response together elsewhere...
	    }
	} catch (ClassNotFoundException e) {
	    Logger.log(Level.FINER, e.getMessage(), e);
	    String aMessage = AppEnvironment.getConfigObject("FAPIProcessingError").getText();
	    responseBuffer.append(aMessage);
	    return;
	}

	responseBuffer.append(command.getCommandResponse());
    }
    
    /**
     * Handles the 'holdJob' Focus API request.
     * 
     * @param ctx
     * @param request
     */
    private void processHoldJob(ChannelHandlerContext ctx,
	    HttpRequest request) {
	
	HoldJobCommand command;
	
	try {
	    command = (HoldJobCommand) createCommand(HoldJobCommand.class, new UrlParser("http://127.0.0.1" + request.getUri()));
	    if (command == null) {
		return; // We should have already put a valid response together elsewhere...
	    }
	}  catch (ClassNotFoundException e) {
	    Logger.log(Level.FINER, e.getMessage(), e);
	    String aMessage = AppEnvironment.getConfigObject("FAPIProcessingError").getText();
	    responseBuffer.append(aMessage);
	    return;
	}
	
	responseBuffer.append(command.getCommandResponse());
    }
    
    /**
     * Handles the 'updateJob' Focus API request.
     * 
     * @param ctx
     * @param request
     */
    private void processUpdateJob(ChannelHandlerContext ctx,
	    HttpRequest request) {

	UpdateJobCommand command;
	
	try {
	    command = (UpdateJobCommand) createCommand(UpdateJobCommand.class, new UrlParser("http://127.0.0.1" + request.getUri()));
	    if (command == null) {
		return; // We should have already put a valid response together elsewhere...
	    }
	} catch (ClassNotFoundException e) {
	    Logger.log(Level.FINER, e.getMessage(), e);
	    String aMessage = AppEnvironment.getConfigObject("FAPIProcessingError").getText();
	    responseBuffer.append(aMessage);
	    return;
	}
	
	// UpdateJob gets every form attribute as its query keys.
	command.setQueryKeys(getFormParams());
	responseBuffer.append(command.getCommandResponse());
    }
    
    /**
     * Handles the 'registerClient' Focus API request.
     * 
     * @param ctx
     * @param request
     */
    @SneakyThrows
    private boolean processRegisterClient(ChannelHandlerContext ctx, HttpRequest request) {
	String clientIp = remoteAddress(ctx).getHostAddress();
	int clientPort = remotePort(ctx);

	String aMessage = "Handling a processRegisterClientRequest() for client " + remoteEndpoint(ctx);
	Logger.log(Level.FINER, aMessage);
	if (debug) System.out.println(aMessage);

	if (AppEnvironment.isListenerCore()) {
	    // Registration is served only on a trusted port of a listener core.
	    if (trusted) {
	        // The client identifies itself by its serial number
	        String userName = getParam("username");
		if (null == userName) {
		    userName = getParam("userName");
		}
		if (null == userName) {
		    userName = getParam("user_name");
		}

		// The user name must verify as a serial number, and it then serves as the client ID. Here
		// "username" is looked for first.
		if (!SerialNumber.verify(userName)) {
		    String aMsg = AppEnvironment.getConfigObject("FAPIPermissionDenied").getText();
	            responseBuffer.append(aMsg);
	            return false;
	        }
	        
	        URI uri = new URI(request.getUri());

		String strRequestPrinterUri = getParam("printerURI");
	        String[] arrRequestedUris;
		if ((strRequestPrinterUri != null) && (strRequestPrinterUri.length() != 0)) {
		    arrRequestedUris = JobsCommand.getPrinterURIs(strRequestPrinterUri);
		} else {
		    // Get the printer name from the provided path instead...
		    String strPath = uri.getPath();
		    if (strPath.length() > 0)
			strRequestPrinterUri = strPath.substring((strPath.charAt(0) == '/' ? 1 : 0));
		    else
			strRequestPrinterUri = "";
	            arrRequestedUris = new String[]{strRequestPrinterUri};
	        }
	        
		// The inner isListenerCore test is always true at this point, so this only refuses an
		// empty or "/" printer.
		if (!(((strRequestPrinterUri.length() != 0) && !("/".equals(strRequestPrinterUri))) ||
			(!AppEnvironment.isListenerCore()))) {
	            String aMsg = AppEnvironment.getConfigObject("FAPIMissingURIorPath").getText();
		    responseBuffer.append(aMsg);
		    return false;
		}

		String strTimeout = getParam("timeout");
		// A missing or unparsable timeout takes DEFAULT_TIMEOUT, and any value below MIN_TIMEOUT
		// is raised to it.
		int timeout = NotificationConnection.DEFAULT_TIMEOUT;
		try {
		    timeout = Integer.parseInt(strTimeout);
		} catch (NumberFormatException e) {
		   //If we can't parse the string value of the Timeout variable, then simply use the default value.
		}
		//If the client has set a TTL value below the minimum, reset up to the minimum value.
		if (timeout < NotificationConnection.MIN_TIMEOUT) {
		    timeout = NotificationConnection.MIN_TIMEOUT;
		}
		
		// The client keeps this channel's context and the server port, which is why a successful
		// registration leaves the channel open.
		NotificationClient notificationClient = new NotificationClient(userName, arrRequestedUris, timeout,
			clientIp, clientPort, ctx, port);
		Clock.getInstance().getNotificationRegistry().addClient(notificationClient);

		// In promiscuous mode the registration stays local. Otherwise peers are alerted, and the
		// client is replicated to them when replication is on.
		if (!ServerSettings.getPromiscuousMode()) {
		    if (isReplicationEnabled()) {
			if (debug) AppEnvironment.logDebug("In processRegisterClientRequest(), getEnableReplication() is true.");
			Clock.getInstance().getExecutor().submit(new ReplicateClientRunnable(userName,
				strRequestPrinterUri, timeout, "add"));
		    } else {
			if (debug) AppEnvironment.logDebug("In processRegisterClientRequest(), getEnableReplication() is false.");
		    }
		    Clock.getInstance().getExecutor().submit(new AlertPeersRunnable(userName,
			    strRequestPrinterUri, timeout, "add"));
		}
		
		// Returning true tells processFapiRequest to skip the flush and leave the channel open
		// with no timeouts. Every false return must leave its error text in responseBuffer,
		// because the caller flushes it.
		return true;
	    } else {
		String aMessage2 = AppEnvironment.getConfigObject("FAPICommandNotSupported").getText();
		responseBuffer.append(aMessage2);
		return false;
	    }
	} else {
	    responseBuffer.append(badRequestResponse);
	    return false;
	}
    }
    
    /**
     * Checks this Server Instance's configuration to determine whether or not 
     * Replication is currently enabled or not.
     * 
     * Returns true if Replication is enabled; false otherwise.
     * 
     * @return
     */
    static boolean isReplicationEnabled() {
	boolean val = false;
	
	try {
	    // Any failure reading the setting falls back to its declared default value.
	    val = ConfigManager.getStore().getBoolean(ConfigSettings.enableJobReplication);			
	} catch (Throwable err) {
	    // Fall back to the configured default
	    val = (Boolean)ConfigSettings.enableJobReplication.defaultValue;
	} 
	
	return val;
    }
    
    /**
     * Handles the 'deRegisterClient' Focus API request.
     * 
     * @param ctx
     * @param request
     */
    @SneakyThrows
    private void processDeRegisterClient(ChannelHandlerContext ctx,
	    HttpRequest request) {
	
	String aMessage = "Handling a processDeRegisterClientRequest() for client " + remoteEndpoint(ctx);
	Logger.log(Level.FINE, aMessage);
	if (debug) System.out.println(aMessage);
	
	if (AppEnvironment.isListenerCore()) {
	    if (trusted) {
	        String clientId=null;
	        String userName = getParam("username");
		if (null == userName) {
		    userName = getParam("userName");
		}
		if (null == userName) {
		    userName = getParam("user_name");
		}
	        // The client ID is the user name as given; unlike registration, it is not checked as a
	        // serial number here.
	        clientId = userName;
	        
	        URI uri = new URI(request.getUri());

		String strRequestPrinterUri = getParam("printerURI");
	        String[] arrRequestedUris;
		if ((strRequestPrinterUri != null) && (strRequestPrinterUri.length() != 0)) {
		    arrRequestedUris = JobsCommand.getPrinterURIs(strRequestPrinterUri);
		} else {
		    // Get the printer name from the provided path instead...
		    String strPath = uri.getPath();
		    if (strPath.length() > 0)
			strRequestPrinterUri = strPath.substring((strPath.charAt(0) == '/' ? 1 : 0));
		    else
			strRequestPrinterUri = "";
	            arrRequestedUris = new String[]{strRequestPrinterUri};
	        }
		
		// This is the same printer rule as processRegisterClient, written the other way round.
		if (((strRequestPrinterUri.length() == 0) || ("/".equals(strRequestPrinterUri))) &&
			(AppEnvironment.isListenerCore())) {
	            String aMsg = AppEnvironment.getConfigObject("FAPIMissingURIorPath").getText();
		    responseBuffer.append(aMsg);
		    return;
		}
		
		Logger.log(Level.FINER, "Received DeRegisterClientRequest with printerURI: " +
			strRequestPrinterUri);
		
		Clock.getInstance().getNotificationRegistry().removeClient(clientId);
		
		if (!ServerSettings.getPromiscuousMode()) {
		    if (isReplicationEnabled()) {
			// Removals are passed on with a timeout of 0.
			Clock.getInstance().getExecutor().submit(new ReplicateClientRunnable(clientId,
				strRequestPrinterUri, 0, "remove"));
		    }
		    Clock.getInstance().getExecutor().submit(new AlertPeersRunnable(clientId,
			    strRequestPrinterUri, 0, "remove"));
		}

		// The reply is the plain text "return_code=0", not XML.
		responseBuffer.append("return_code=0");
	    } else {
		String aMessage2 = AppEnvironment.getConfigObject("FAPICommandNotSupported").getText();
		responseBuffer.append(aMessage2);
	    }
	} else {
	    responseBuffer.append(badRequestResponse);
	}
    }
    
    /**
     * Handles the "alertPeer" command.
     * 
     * @param ctx
     * @param request
     */
    private void processAlertPeer(ChannelHandlerContext ctx,
	    HttpRequest request) {
	
	String aMessage = "Handling a processAlertPeerRequest().";
	Logger.log(Level.FINE, aMessage);
	if (debug) System.out.println(aMessage);
	
	if (AppEnvironment.isListenerCore()) {
	    if (trusted) {
		// In promiscuous mode the alert is acknowledged without any action.
		if (ServerSettings.getPromiscuousMode()) {
	            responseBuffer.append("return_code=0");
		    return;
		}
		
		String userName = getParam("userName");
		if (null == userName) {
		    userName = getParam("username");
		}
		if (null == userName) {
		    userName = getParam("user_name");
		}
		if (null == userName) {
		    userName = "";
		}
		String password = getParam("password");
		String clientId = getParam("clientID");
		String requestedPrinterUri = getParam("printerURI");
		String timeoutStr = getParam("timeout");
		int timeout = 0;
		try {
		    // A missing or bad timeout becomes 0.
		    timeout = Integer.parseInt(timeoutStr);
		} catch (NumberFormatException nfe) {
		}
		String action = getParam("action");
		
		AlertPeerCommand command = new AlertPeerCommand();
		command.setCredentials(new Credentials(userName, password));
		command.setClientID(clientId);
		command.setPrinterURI(requestedPrinterUri);
		command.setTimeout(timeout);
		command.setAction(action);
		
		responseBuffer.append(command.getCommandResponse());
	    } else {
		String aMessage2 = AppEnvironment.getConfigObject("FAPICommandNotSupported").getText();
		responseBuffer.append(aMessage2);
	    }
	} else {
	    responseBuffer.append(badRequestResponse);
	}
    }
    
    /**
     * Handles the "replicateClient" command.
     * 
     * @param ctx
     * @param request
     */
    private void processReplicateClient(ChannelHandlerContext ctx,
	    HttpRequest request) {
	
	String aMessage = "Handling a processReplicateClientRequest().";
	Logger.log(Level.FINE, aMessage);
	if (debug) System.out.println(aMessage);
	
	if (AppEnvironment.isListenerCore()) {
	    if (trusted) {
		if (ServerSettings.getPromiscuousMode()) {
	            responseBuffer.append("return_code=0");
		    return;
		}
		
		String userName = getParam("userName");
		if (null == userName) {
		    userName = getParam("username");
		}
		if (null == userName) {
		    userName = getParam("user_name");
		}
		if (null == userName) {
		    userName = "";
		}
		String password = getParam("password");
		String clientId = getParam("clientID");
		String requestedPrinterUri = getParam("printerURI");
		String timeoutStr = getParam("timeout");
		int timeout = 0;
		try {
		    timeout = Integer.parseInt(timeoutStr);
		} catch (NumberFormatException nfe) {
		}
		String action = getParam("action");
		
		ReplicateClientCommand command = new ReplicateClientCommand();
		command.setCredentials(new Credentials(userName, password));
		command.setClientID(clientId);
		command.setPrinterURI(requestedPrinterUri);
		command.setTimeout(timeout);
		command.setAction(action);
		
		String response = command.getCommandResponse();
		// Only an exact "return_code=0", in any letter case, passes the change on to the other
		// peers with the same action.
		if (response.equalsIgnoreCase("return_code=0")) {
		    Clock.getInstance().getExecutor().submit(new AlertPeersRunnable(clientId,
			    requestedPrinterUri, timeout, action));
		}
		
		responseBuffer.append(response);
	    } else {
		String aMessage2 = AppEnvironment.getConfigObject("FAPICommandNotSupported").getText();
		responseBuffer.append(aMessage2);
	    }
	} else {
	    responseBuffer.append(badRequestResponse);
	}
    }
    
    private void processUnknownRequest(ChannelHandlerContext ctx,
	    HttpRequest request) {
	    String responseXml = FocusCommand.formatErrorResponseXML("UnknownRequest", "FAPIUnknownFAPICommand");
	    responseBuffer.append(responseXml);
    }
    
    private void processUnsupportedRequest(ChannelHandlerContext ctx,
	    HttpRequest request) {
	    String responseXml = FocusCommand.formatErrorResponseXML("UsupportedRequest", "FAPICommandNotSupported");
	    responseBuffer.append(responseXml);
    }
    
    @SneakyThrows
    private Map<String, String> getFormParams() {
	Map<String, String> queryKeys = new HashMap<String, String>();
	
	// Only Attribute parts are collected. File uploads are skipped, and a repeated name keeps its
	// last value.
	List<InterfaceHttpData> bodyHttpDatas = fapiDecoder.getHttpDatas();
	for (InterfaceHttpData data : bodyHttpDatas) {
	    String fieldValue = null;
	    if (data.getHttpDataType().equals(HttpDataType.Attribute)) {
		  Attribute attr = (Attribute)data;
		  fieldValue = attr.getValue();
		  queryKeys.put(data.getName(), fieldValue);
	    }
	    if (debug) {
		String aMessage = "Got an InterfaceHttpData with name: " + data.getName() + " - type: " +
		    data.getHttpDataType() + " - value: " + fieldValue;
		Logger.log(Level.FINER, aMessage);
		if (debug) System.out.println(aMessage);
	    }
	}
	
	return queryKeys;
    }
    
    
    //Throw out all my READ Timeout handlers and create a new one...
    final void setReadTimeout(ChannelHandlerContext ctx,
	    long timeout, TimeUnit unit) {
	ChannelHandler replacingHandler;
	replacingHandler = new ReadTimeoutHandler(timer, timeout, unit);
	// The pipeline must already hold a handler named "readtimeout", or replace throws. A new
	// handler restarts the idle clock, and a timeout of 0 disables it. That is how the read timer
	// is stopped while a request is being processed.
	ctx.getPipeline().replace("readtimeout", "readtimeout", replacingHandler);
    }
    
    //Replace the handler in the "writetimeout" slot (a ReadTimeoutHandler is used there)...
    final void setWriteTimeout(ChannelHandlerContext ctx,
	    long timeout, TimeUnit unit) {
	ChannelHandler replacingHandler;
		replacingHandler = new ReadTimeoutHandler(timer, timeout, unit);
		// The same rules as setReadTimeout apply, for the slot named "writetimeout".
		ctx.getPipeline().replace("writetimeout", "writetimeout", replacingHandler);
    }
    
    
    /**
     * Sends the contents of responseBuffer to the requesting client, closing the channel if needed.
     * 
     * @param context
     */
    private void flushResponse(ChannelHandlerContext context) {
        // The text is encoded as UTF-8 and the buffer cleared before the write, so nothing carries
        // over into the next response. It goes out as 200 text/plain.
        ChannelBuffer buffer = ChannelBuffers.copiedBuffer(responseBuffer.toString(), CharsetUtil.UTF_8);
        responseBuffer.setLength(0);
        writeResponse(context, buffer, null);
    }

    /**
     * Sends the contents of responseBuffer to the requesting client, closing the channel if needed.
     * 
     * @param context
     */
    private void flushResponseAs(ChannelHandlerContext context, String specifiedContentType) {
        // Works like flushResponse, but sends the given Content-Type.
        ChannelBuffer buffer = ChannelBuffers.copiedBuffer(responseBuffer.toString(), CharsetUtil.UTF_8);
        responseBuffer.setLength(0);
        writeResponse(context, buffer, specifiedContentType);
    }

    /**
     * Returns an HTTP OK response for the HTTP Request to the client with the
     * specified Content-Type.
     * 
     * @param context
     * @param buffer
     * @param specifiedContentType
     */
    private void writeResponse(ChannelHandlerContext context, ChannelBuffer buffer, String specifiedContentType) {
	writeResponseWithStatus(context, buffer, specifiedContentType, HttpResponseStatus.OK);
    }
    
    /**
     * Returns an HTTP response for the HTTP Request to the client with the
     * specified Content-Type and the specified HTTP Status.
     * 
     * @param context
     * @param buffer
     * @param specifiedContentType
     */
    private void writeResponseWithStatus(ChannelHandlerContext context, ChannelBuffer buffer, String specifiedContentType, HttpResponseStatus status) {
        // Decide whether to close the connection or not...
        boolean close = HttpHeaders.Values.CLOSE.equalsIgnoreCase(currentRequest
                .getHeader(HttpHeaders.Names.CONNECTION))
                || currentRequest.getProtocolVersion().equals(HttpVersion.HTTP_1_0)
                && !HttpHeaders.Values.KEEP_ALIVE.equalsIgnoreCase(currentRequest
                        .getHeader(HttpHeaders.Names.CONNECTION));

        // Build the response object...
        HttpResponse response = new DefaultHttpResponse(currentRequest.getProtocolVersion(), status);
        // set the content...
        response.setContent(buffer);
        // Contents are either text or octet stream (binary)
        if (specifiedContentType == null) {
            // A null content type means UTF-8 plain text.
            response.setHeader(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
        } else {
            response.setHeader(HttpHeaders.Names.CONTENT_TYPE, specifiedContentType);
        }

        // For an unauthorized response, tell the client how to authenticate
        if (status == HttpResponseStatus.UNAUTHORIZED) {
            // The realm names the role of this server.
            String relm = (AppEnvironment.isDirector() ? "Example PDS" : "Example PDH");
            if ("Basic".equals(authType)) {
        	response.setHeader("WWW-Authenticate", 
        		"Basic realm=\"" + relm + "\"");
            } else if ("Digest".equals(authType)) {
        	String nonceValue = null;
        	boolean newNonceGenerated = false;
        	int nonceIterations = 0;
        	// Each nonce is registered with DigestAuthInfoManager before it is handed out. If
        	// addIfAbsent returns false, the value is already taken, so a new one is drawn, up to
        	// 100 tries. If every try collides, the 401 becomes a 500 with no challenge header.
        	do {
        	    nonceValue = DigestAuthorization.generateNonce();
        	    newNonceGenerated = DigestAuthInfoManager.getInstance().addIfAbsent(nonceValue, "00000000");
        	    nonceIterations++;
        	} while (!newNonceGenerated && (nonceIterations < 100));
        	
        	if (newNonceGenerated) {
            	    String opaqueValue = DigestAuthorization.generateOpaque();
            	    String authenticationHeader = 
            		"Digest realm=\"" + relm + "\"," +
			    "qop=\"auth\"," +
			    "nonce=\"" + nonceValue + "\"," +
			    "opaque=\"" + opaqueValue + "\"";
            	    response.setHeader("WWW-Authenticate", authenticationHeader);
        	} else {
        	    Logger.log(Level.WARNING, "Unable to create nonce value for Digest Authentication?!");
        	    response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
        	}
            }
        }
        
        // Set content-length...ASSUMES ONLY ONE READABLE CHUNK in buffer.
        if (!close) {
            // A response stays open unless the request sent "Connection: close", or is HTTP/1.0
            // without "Connection: keep-alive". Since && binds tighter than ||, HTTP/1.1 with no
            // Connection header stays open, HTTP/1.0 with keep-alive stays open, and plain
            // HTTP/1.0 is closed. Only a response that stays open carries Content-Length; a
            // closing one ends its body by the close. The length is taken from readableBytes, so
            // the buffer must hold the whole body.
            response.setHeader(HttpHeaders.Names.CONTENT_LENGTH, String.valueOf(buffer.readableBytes()));
        }

        // Send the response and close the connection if necessary.
	if (debug) System.out.println("Writing response: " + response.toString());
        ChannelFuture writeFuture = context.getChannel().write(response);
        if (close) {
            // Closing is attached to the write's future, so the response is sent in full first.
            writeFuture.addListener(ChannelFutureListener.CLOSE);
        }

	// Restore timeouts for the next request...
	setReadTimeout(context, ServerSettings.getSocketTimeout(), TimeUnit.MILLISECONDS);
	// Every response re-arms both timers. A kept-alive connection then waits for its next request
	// under the configured socket timeout, which is in milliseconds.
	setWriteTimeout(context, 15L, TimeUnit.SECONDS);
    }

    /**
     * Sends the specified binary file to the requesting client using the most
     * efficient means possible.
     * 
     * After this method completes, no further response buffer manipulation will
     * be carried out.
     * 
     * @param context
     * @param file
     * @param startPoint
     *            - if starting from the beginning, the caller should pass in 0L
     * @param dataType
     */
    @SneakyThrows
    private void streamJobData(ChannelHandlerContext context, File file,
	    long startPoint, short dataType) {
	
        // Decide whether to close the connection or not...
        boolean close = HttpHeaders.Values.CLOSE.equalsIgnoreCase(currentRequest
                .getHeader(HttpHeaders.Names.CONNECTION))
                || currentRequest.getProtocolVersion().equals(HttpVersion.HTTP_1_0)
                && !HttpHeaders.Values.KEEP_ALIVE.equalsIgnoreCase(currentRequest
                        .getHeader(HttpHeaders.Names.CONNECTION));

        // Build the response object...
        DefaultHttpResponse response = new DefaultHttpResponse(currentRequest.getProtocolVersion(), HttpResponseStatus.OK);
        
        // The content is always sent as an octet stream (binary)
            response.setHeader(HttpHeaders.Names.CONTENT_TYPE, "application/octet-stream");
            if (JobAttributeCodes.FORMAT_MIME_TYPES.containsKey(dataType)) {
        	// Intentionally blank (leave as octet stream)
            }

        RandomAccessFile raf;
        try {
            // A missing file is answered with an XML error body, and the response built above is
            // not used.
            raf = new RandomAccessFile(file, "r");
        } catch (FileNotFoundException fne) {
	    String aMessage = FocusCommand.formatErrorResponseXML(stripCommandSuffix("GetJobData"),
		    "FAPIProcessingError");
	    responseBuffer.append(aMessage);
	    flushResponseAs(context, "application/xml");
            return;
        }
        
        long fileLength = raf.length();

        // Content-Length counts only the bytes from the start point; for example, a 10,000 byte
        // file resumed at 4,000 sends 6,000.
        HttpHeaders.setContentLength(response, fileLength - startPoint);

        // Setting the Write Buffer size helps make the file binary streaming MUCH smoother...
        ChannelConfig c = context.getChannel().getConfig();
        if (c instanceof NioSocketChannelConfig) {
            NioSocketChannelConfig nc = (NioSocketChannelConfig) c;
	    // With a 4 MB setting, the high mark is 4 * 1,048,576 * 3 / 4 = 3,145,728 bytes and the
	    // low mark 2,097,152. isWritable turns false above the high mark and true again below the
	    // low one.
	    nc.setWriteBufferHighWaterMark(ServerSettings.getTcpServerBufferSizeMB() * 1024 * 1024 * 3 / 4);
	    nc.setWriteBufferLowWaterMark(ServerSettings.getTcpServerBufferSizeMB() * 1024 * 1024 / 2);
      }
        
        // Write the initial line and the header.
        context.getChannel().write(response);

        // Headers and body are written separately. A zero-copy file region is used only when no
        // SslHandler is in the pipeline, since SSL must see the bytes, and only up to the size
        // limit. Otherwise the file goes out in 32768-byte chunks, which needs a
        // ChunkedWriteHandler in the pipeline.
        ChannelFuture writeFuture = null;
        // Write the content.
        if ((fileLength <= 67076096L) && (context.getChannel().getPipeline().get(SslHandler.class) == null)) {
            // No encryption - use zero-copy.
            final DefaultFileRegion region = new DefaultFileRegion(raf.getChannel(),
                    startPoint, fileLength - startPoint);
            writeFuture = context.getChannel().write(region);
            // The region and its file are handed to this listener; nothing in this method closes
            // them.
            writeFuture.addListener(new FileRegionReleaser(this, region, context));
        } else {
            // Large file or SSL - send in chunks
            writeFuture = context.getChannel().write(new ChunkedFile(raf, startPoint, fileLength - startPoint, 32768));
            // Likewise, the RandomAccessFile is left to this listener.
            writeFuture.addListener(new RandomAccessFileCloser(this, raf, context));
        }

        // Decide to close the connection or not.
        if (close && (null != writeFuture)) {
            // Close the connection when the whole content is written out.
            writeFuture.addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * Sends the Decompressed binary file to the requesting client using the
     * most efficient means possible.
     * 
     * After this method completes, no further response buffer manipulation will
     * be carried out.
     * 
     * @param context
     * @param file
     * @param startPoint
     *            - if starting from the beginning, the caller should pass in 0L
     * @param dataType
     */
    @SneakyThrows
    private void streamDecompressedJobData(ChannelHandlerContext context,
	    File file, long startPoint, short dataType) {
	
        // Decide whether to close the connection or not...
        boolean close = HttpHeaders.Values.CLOSE.equalsIgnoreCase(currentRequest
                .getHeader(HttpHeaders.Names.CONNECTION))
                || currentRequest.getProtocolVersion().equals(HttpVersion.HTTP_1_0)
                && !HttpHeaders.Values.KEEP_ALIVE.equalsIgnoreCase(currentRequest
                        .getHeader(HttpHeaders.Names.CONNECTION));

        // Build the response object...
        DefaultHttpResponse response = new DefaultHttpResponse(currentRequest.getProtocolVersion(), HttpResponseStatus.OK);
        
        // The content is always sent as an octet stream (binary)
            response.setHeader(HttpHeaders.Names.CONTENT_TYPE, "application/octet-stream");
            if (JobAttributeCodes.FORMAT_MIME_TYPES.containsKey(dataType)) {
        	// Intentionally blank (leave as octet stream)
            }

	Logger.log(Level.FINER, "Getting print job decompressed data size... ");
	long beginTimeNanos = System.nanoTime();
        long decompressedSize = FileUtils.getUncompressedSize(file);
        long endTimeNanos = System.nanoTime();
        // A size of 0 or less, including an empty payload, is treated as a failure and answered
        // with an XML error.
        if (decompressedSize <= 0L) {
	    Logger.log(Level.FINER, "Unable to get print job decompressed data size?!  (" +
	    	"File name: " + file.getName() + ")");
	    String aMessage = FocusCommand.formatErrorResponseXML(stripCommandSuffix("GetJobData"),
		    "FAPIProcessingError");
	    responseBuffer.append(aMessage);
	    flushResponseAs(context, "application/xml");
            return;
        }
	Logger.log(Level.FINER, "... print job decompressed data size: " + FileUtils.formatBytes(decompressedSize, true) +
		" (" + decompressedSize + " bytes) ; " +
		"elapsed time: " + FileUtils.formatDuration(endTimeNanos - beginTimeNanos) +
		"; processing speed: " + FileUtils.formatRate(decompressedSize, endTimeNanos - beginTimeNanos, true));

        FileInputStream fis; GZIPInputStream gzis;
        try {
            fis = new FileInputStream(file);
            // The gzip stream reads through a 32 KB buffer.
            gzis = new GZIPInputStream(fis, 32 * 1024);
        } catch (FileNotFoundException fne) {
	    String aMessage = FocusCommand.formatErrorResponseXML(stripCommandSuffix("GetJobData"),
		    "FAPIProcessingError");
	    responseBuffer.append(aMessage);
	    flushResponseAs(context, "application/xml");
            return;
        }
        
        // The Content-Length covers only the decompressed data after the start point.
        Logger.log(Level.FINER, "Setting Content-Length to: " + (decompressedSize - startPoint));
        // For example, 50,000 decompressed bytes resumed at 20,000 give a Content-Length of
        // 30,000.
        HttpHeaders.setContentLength(response, decompressedSize - startPoint);
        
        // Setting the Write Buffer size helps make the file binary streaming MUCH smoother...
        ChannelConfig c = context.getChannel().getConfig();
        if (c instanceof NioSocketChannelConfig) {
            NioSocketChannelConfig nc = (NioSocketChannelConfig) c;
	    nc.setWriteBufferHighWaterMark(ServerSettings.getTcpServerBufferSizeMB() * 1024 * 1024 * 3 / 4);
	    nc.setWriteBufferLowWaterMark(ServerSettings.getTcpServerBufferSizeMB() * 1024 * 1024 / 2);
      }
        
        // Write the initial line and the header.
        context.getChannel().write(response);
        
        ChannelFuture writeFuture = null;
       	Logger.log(Level.FINER, "About to stream decompressed print job data to remote client starting at position " + startPoint);
	long startTimeNanos = System.nanoTime();
	
	ChannelBuffer buffer;
	byte[] buf = new byte[ServerSettings.getFileTransferBufferSize()];
	int numBytes = 0;
	int totalBytes =0;

	// Resuming reads and discards decompressed bytes up to the start point. With an 8,192 byte
	// buffer and a start point of 20,000, the reads are 8,192, 8,192 and then 3,616. After the
	// first pass totalBytes has reached the start point, so the skip loop does nothing on later
	// passes.
	while (true) {
	    // Get to the starting point...
	    if ((totalBytes < startPoint) && (startPoint > 0L)) {
		Logger.log(Level.FINER, "Skipping initial " + startPoint + " bytes...");
	    }
	    while (totalBytes < startPoint) {
		int len = buf.length;
		if (totalBytes + len >= startPoint) {
		    len = (int)startPoint - totalBytes;
		}
		numBytes = gzis.read(buf, 0, len);
		if (numBytes == -1) {
		    break;
		}
		totalBytes += numBytes;
	    }
	    if ((totalBytes >= startPoint) && (startPoint > 0L)) {
		Logger.log(Level.FINER, "... initial " + startPoint + " bytes skipped.");
	    }
	    
	    Logger.log(Level.FINER, "Transmitting remaining decompressed print job data data...");
	    // totalBytes counts the skipped bytes as well as the ones sent.
	    numBytes = gzis.read(buf, 0, buf.length);
	    if (numBytes == -1) {
		Logger.log(Level.FINEST, "Detected end of decompressed print job data stream; done!");
		break;
	    }
	    totalBytes += numBytes;

	    // Wait (up to 30 seconds) for the channel to become writable again
	    if (ServerSettings.getEnableDownloadPacingFeature() && !context.getChannel().isWritable()) {
		// With pacing on, the loop sleeps in 25 ms steps while the channel is not writable, then
		// writes anyway once 30 seconds have passed.
		long startTimeMillis = System.currentTimeMillis();
		while (!context.getChannel().isWritable() && (System.currentTimeMillis() - startTimeMillis < 30000L)) {
		    try {
			Thread.sleep(25L);
		    } catch (Throwable err) {
			// Ignore the issue for now...  we'll just keep trying...
		    }
		}
	    }

	    // buf is reused by the next read while this write may still be queued, so the bytes are
	    // copied.
	    buffer = ChannelBuffers.copiedBuffer(buf, 0, numBytes);
	    writeFuture = context.getChannel().write(buffer);
	    }
	Logger.log(Level.FINER, "... streamed decompressed print job data - COMPLETE - " +
		"total bytes written to channel: " + totalBytes);
        
        // Only the last write's future is kept. Writes complete in order, so its listener runs
        // after all earlier chunks have gone out, and the streams are handed to it there.
        if (null != writeFuture) {
            writeFuture.addListener(new StreamCompletionListener(this,
                    gzis, fis, startTimeNanos, decompressedSize, context));
        }
        
        // Decide to close the connection or not.
        if (close && (null != writeFuture)) {
            // Close the connection when the whole content is written out.
            writeFuture.addListener(ChannelFutureListener.CLOSE);
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.jboss.netty.channel.SimpleChannelUpstreamHandler#exceptionCaught(org
     * .jboss.netty.channel.ChannelHandlerContext,
     * org.jboss.netty.channel.ExceptionEvent)
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
	// Read and write timeouts are expected and logged at FINER only.
	if (e.getCause() instanceof ReadTimeoutException) {
	    // Exception is Expected, so just log it...
	    String aMessage = "IppServerHandler4( " + port + " ) handling client " + remoteEndpoint(ctx) + 
		    " encountered Read Timeout - the communication channel will be closed.";
	    Logger.log(Level.FINER, aMessage);
	    if (debug) System.out.println(aMessage);
	} else if (e.getCause() instanceof WriteTimeoutException) {
	    // Exception is Expected, so just log it...
	    String aMessage = "IppServerHandler4( " + port + " ) handling client " + remoteEndpoint(ctx) + 
		    " encountered Write Timeout - the communication channel will be closed.";
	    Logger.log(Level.FINER, aMessage);
	    if (debug) System.out.println(aMessage);
	} else if (e.getCause() instanceof PIIException) {
	    // Exception is Expected, so just log it...
	    String message = e.getCause().getMessage();
	    // Messages longer than 512 characters are cut to 512 followed by "...".
	    if (message.length() > 512) {
		message = message.substring(0, 512) + "...";
	    }
	    String aMessage = "IppServerHandler4( " + port + " ) handling client " + remoteEndpoint(ctx) + 
		    " has encountered PIIException: " + e.getCause().getClass().getName() + " - " + message;
	    Logger.log(Level.FINE, aMessage);
	    if (debug) {
		System.out.println(aMessage);
		e.getCause().printStackTrace();
	    }
	} else {
	    // All other exceptions are probably unexpected and probably not recoverable...
	    String message = e.getCause().getMessage();
	    if (null == message) {
		message = "<no text>";
	    } else if (message.length() > 512) {
		message = message.substring(0, 512) + "...";
	    }
	    String aMessage = "IppServerHandler4( " + port + " ) handling client " + 
		    remoteEndpoint(ctx) + 
		    " has encountered ExceptionEvent: " + e.getCause().getClass().getName() + 
		    " - " + message;
	    Logger.log(Level.FINE, aMessage);
	    if (debug) {
		System.out.println(aMessage);
		e.getCause().printStackTrace();
	    }
	    
	    // Since the connection encountered trouble, we need to remove related 
	    // elements from the Notification Registry Cache...
	    if (AppEnvironment.isListenerCore()) {
		if (debug) System.out.println("Before cleanup, num clients: " + 
			Clock.getInstance().getNotificationRegistry().getClientCount());
		// On a listener core, a failed connection removes every notification client bound to this
		// port and channel context, so no pushes go to a dead channel.
		NotificationRegistry nr = Clock.getInstance().getNotificationRegistry();
		NotificationConnector nc = null;
		if (nr != null) {		// Otherwise, the Registry might not be created yet...
		    nc = new NotificationConnector(port, ctx);
		    nr.removeClientsForConnector(nc);
		}
		if (debug) System.out.println("After cleanup, num clients: " + 
			Clock.getInstance().getNotificationRegistry().getClientCount());
	    }
	}
	
	// Both decoders are cleaned here, unlike channelClosed, which cleans at most one.
	if (null != ippDecoder) {
	    if (debug) System.out.println("Calling ippRequestDecoder.cleanFiles()...");
	    ippDecoder.destroy();
	    if (debug) System.out.println("... called.");
	}
	if (null != fapiDecoder) {
	    fapiDecoder.cleanUp();
	}
	// Every exception ends with the channel closed.
	e.getChannel().close();
    }
    
    /**
     * Checks to see if there has been any recent Director communication, and 
     * adds any new Director to the list if one exists therein.  Returns an 
     * array-type representation of the current Printer URIs available to a 
     * Director.
     * 
     * @param directorId
     * @param requestedUri
     * @param timeout
     * @return
     */
    private String[] updateDirectorPrinters(String directorId,
	    String requestedUri, int timeout) {
	Logger.log(Level.FINEST, "This is checkDirectorCommunication()...");
	
	// Without a director ID or a requested URI, nothing is recorded and null is returned, so the
	// caller keeps its own list.
	if ((null == directorId) || (directorId.length() == 0)) {
	    return null;	// Assuming this is not a Director talking at all!
	}
	
	if ((null == requestedUri) || (requestedUri.length() == 0)) {
	    return null;	// Again, we need something here to work with...
	}
	
	List<Destination> directorDestinations = null;
	String[] arrUrisToReturn = null;

	String strPrinterURIs = requestedUri;
	// Printer URI is often base64 encoded, so try to decode it, if necessary...
	String printerUri = "";
	String decodedUri = null;
	try {
	    // Base64 decoding is tried first, and a failure keeps the text as given. The decoded text
	    // is used only for the XML check and XML parsing; the non-XML branches parse the original
	    // requestedUri.
	    decodedUri = Base64.decode(requestedUri);
	} catch (Exception e) {
	    decodedUri = requestedUri;
	}
	printerUri = decodedUri.trim();
	Logger.log(Level.FINER, "Looks like useful data; directorID: " +
		directorId + " and printerURI: " + printerUri);

	try {
	    // Check to make sure we've got a REAL serial number here...
	    boolean validSerNum = SerialNumber.verify(directorId);
	    // Only a verified serial number is recorded as a director.
	    if (validSerNum) {
		Logger.log(Level.FINE, "A Director is communicating... serial number: " + 
			directorId);
		DirectorEntry directorInfo = ClientReplicator.getInstance().getDirectors().get(directorId);
		if (null == directorInfo) {
		    Logger.log(Level.FINER, "This is a new Director; " +
			    "adding to list...");
		    directorDestinations = new ArrayList<Destination>();
		    if (null == printerUri) {
			arrUrisToReturn = null;
		    } else if (printerUri.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")) {
			Logger.log(Level.FINER, "Director reported using XML...");
			DestinationXmlHandler parserHandler = new DestinationXmlHandler();
			TextUtil.parseXml(new ByteArrayInputStream(printerUri.getBytes()), parserHandler);
			Logger.log(Level.FINER, "... we parsed some destinations: " + parserHandler.getDestinations().size());
			directorDestinations = parserHandler.getDestinations();
			int len = directorDestinations.size();
			arrUrisToReturn = new String[len];
			for (int j = 0; j < len; j++) {
			    // The returned URIs are the destinations' sollavikName values.
			    arrUrisToReturn[j] = directorDestinations.get(j).sollavikName;
			}
		    } else {
			Logger.log(Level.FINER, "Director did not use XML to report.");
			String[] arrPrinterURIs = JobsCommand.getPrinterURIs(strPrinterURIs);
			arrUrisToReturn = arrPrinterURIs;
			for (int i = 0, len = arrPrinterURIs.length; i < len; i++) {
			    Logger.log(Level.FINER, "Adding printer to this Director's list: " +
				    arrPrinterURIs[i]);
			    directorDestinations.add(Destination.createDestination(arrPrinterURIs[i]));
			    Logger.log(Level.FINER, "... added printer to the list.");
			}
		    }
		    ClientReplicator.getInstance().addDirector(directorId, 
			    directorDestinations, timeout);
		    ClientReplicator.getInstance().touchDirector(directorId);
		    Logger.log(Level.FINER, "... added Director to the list.");
		} else {
		    Logger.log(Level.FINER, "We already know this Director.");
		    if (null == printerUri) {
			arrUrisToReturn = null;
		    } else if (printerUri.startsWith("<?xml version=\"1.0\" encoding=")) {
			Logger.log(Level.FINER, "Director reported using XML...");
			DestinationXmlHandler parserHandler = new DestinationXmlHandler();
			TextUtil.parseXml(new ByteArrayInputStream(printerUri.getBytes()), parserHandler);
			Logger.log(Level.FINER, "... we parsed some destinations: " + parserHandler.getDestinations().size());
			directorDestinations = parserHandler.getDestinations();
			directorInfo.destinations = directorDestinations;
			int len = directorDestinations.size();
			arrUrisToReturn = new String[len];
			for (int j = 0; j < len; j++) {
			    arrUrisToReturn[j] = directorDestinations.get(j).sollavikName;
			}
		    } else {
			Logger.log(Level.FINER, "Director did not use XML to report.");
			String[] arrPrinterURIs = JobsCommand.getPrinterURIs(strPrinterURIs);
			arrUrisToReturn= arrPrinterURIs;
			// A known director's list is cleared and rebuilt from this request.
			directorInfo.destinations.clear();
			for (int i = 0, len = arrPrinterURIs.length; i < len; i++) {
			    if (directorInfo.hasPrinterUri(arrPrinterURIs[i])) {
				Logger.log(Level.FINER, "We already know this printer: " +
					arrPrinterURIs[i]);
			    } else {
				Logger.log(Level.FINER, "Adding printer to this Director's list: " + 
					arrPrinterURIs[i]);
				directorInfo.destinations.add(Destination.createDestination(arrPrinterURIs[i]));
				Logger.log(Level.FINER, "... added printer to the list.");
			    }
			}
		    }
		    ClientReplicator.getInstance().touchDirector(directorId);
		}
		// Pass this server's listener ID along for the Director
		String listenerID = ConfigManager.getStore().getString(ConfigSettings.listenerID);
		ClientReplicator.getInstance().updateListenerId(directorId, listenerID);
	    } else {
		Logger.log(Level.FINE, "The directorID did not verify as a valid " +
			"serial number.");
		arrUrisToReturn = null;
	    }
	} catch (Exception e) {
	    Logger.log(Level.FINE, "Caught exception: " + e.getClass().getName() +
		    ": " + e.getMessage());
	    directorDestinations = null;
	    throw e;
	} catch (Throwable t) {
	    // A Throwable that is not an Exception shuts the application down through
	    // AppEnvironment.shutdown(false). The method still returns whatever it has collected.
	    AppEnvironment.shutdown(false);
	}

	Logger.log(Level.FINEST, "... checkDirectorCommunication() is exiting.");
	
	return arrUrisToReturn;
    }

    /**
     * Checks to see whether the specified destination requires Authentication for
     * IPP Request Processing or not.
     * 
     * @param dest
     * @return
     */
    private boolean requiresIppAuth(Destination dest) {
	// Any type other than NONE, in any letter case, requires authentication.
	if (dest.ippServerAuthenticationType.toString().equalsIgnoreCase("NONE")) {
	    return false;
	} else {
	    return true;
	}
    }
    
    /**
     * Checks to see whether this Server requires Authentication for
     * Focus API Request Processing or not.
     * 
     * @return
     */
    private boolean requiresFapiAuth() {
	// Any Focus API type other than NONE, in any letter case, requires authentication.
	if (ServerSettings.getFAPIServerAuthenticationType().equalsIgnoreCase("NONE")) {
	    return false;
	} else {
	    return true;
	}
    }
    
    /**
     * Creates a command object for the specified classType and the query string 
     * nested in the specified urlParser.  If a command cannot be created, the 
     * responseBuffer will be populated and the return will be null.
     * 
     * @param commandClassCandidate
     * @param urlParser
     * @return
     */
    private FocusCommand createCommand(Class<?> commandClassCandidate, UrlParser urlParser) throws ClassNotFoundException {
	// All parameters are read up front, before the command type matters.
	String clientSWName = getParam("clientSWName");
	String clientSWVer = getParam("clientSWVer");
	String requestedUri = getParam("printerURI");
	String userName = getParam("userName");
	if (null == userName) {
	    userName = getParam("username");
	}
	if (null == userName) {
	    userName = getParam("user_name");
	}
	String password = getParam("password");
	String endUserName = getParam("endUserName");
	String endUserPassword = getParam("endUserPassword");
	String ptid = getParam("PTID");
	if (null == ptid) {
	    ptid = getParam("ptid");
	}
	String timeoutStr = getParam("timeout");
	int timeout = 0;
	if (timeoutStr != null) {
	    try {
		timeout = Integer.parseInt(timeoutStr);
	    } catch (NumberFormatException nfe) {
	    }
	}
        String jobIdString = getParam("jobID");
        Integer jobId = JobCommand.INVALID_JOB_ID;
        if (jobIdString != null) {
            try {
        	// A jobID that is not an integer ends with a bad-parameter response naming jobID. An
        	// absent jobID leaves INVALID_JOB_ID.
        	jobId = new Integer(jobIdString);
    	    } catch (NumberFormatException nfe) {
        	Logger.log(Level.FINER, "badParameterInRequest response - could not parse jobID");
        	responseBuffer.append(badParameterResponse(simpleClassName(commandClassCandidate), "jobID"));
        	return null;
    	    }
        }
        
	String releaseCode = getParam("releaseCode");
        
	String jobScanWaitStr = getParam("jobScanWait");
	int jobScanWait = -1;
	if (jobScanWaitStr != null) {
	    try {
		jobScanWait = Integer.parseInt(jobScanWaitStr);
	    } catch (NumberFormatException nfe) {
		Logger.log(Level.FINER, "Unable to parse jobScanWait - using default of -1.");
	    }
	}
        
        Logger.log(Level.FINER, "preProcess... printerURI is: " + requestedUri);
        
	if (null != ptid) {
	    // A PTID that is present but empty is refused; an absent PTID is fine.
	    if (ptid.length() == 0) {
		Logger.log(Level.FINER, "badParameterInRequest response - PTID present but empty?!");
		responseBuffer.append(badParameterResponse(simpleClassName(commandClassCandidate), "PTID"));
		return null;
	    }
	}
	FocusCommand command;

        // With a printer URI and valid credentials, the user name is passed on as a director ID.
        // The returned list is not used here.
        if ((requestedUri != null) && FocusCommand.validateCredentials(new Credentials(userName, password))) {
            updateDirectorPrinters(userName, requestedUri, timeout);
        }

        // With no printerURI field, the URL path is used, minus one leading slash.
        if ((requestedUri == null) || (requestedUri.length() == 0)) {
	    String strPath = urlParser.getPath();
	    if (strPath.length() > 0) {
		requestedUri = strPath.substring((strPath.charAt(0) == '/' ? 1 : 0));
	    } else {
		requestedUri = "";
	    }
	}
        if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
            Logger.log(Level.FINER, "preProcess... printerURI is: " + requestedUri);
	}

	// A named printer must be a known destination. "" and "/" mean the server root and skip this
	// check.
	if ((null != requestedUri) && (requestedUri.length() != 0)) {
	    if (!("/".equals(requestedUri))) {
	        // not root of server
		Destination dest = IPPOperation.findDestination(requestedUri);
		if (dest == null) {
		    Logger.log(Level.FINER, "unknownURI response");
		    responseBuffer.append(unknownUriResponse(simpleClassName(commandClassCandidate)));
		    return null;
		}// Otherwise we obviously have a valid printer entry...
	    }
	}

	Credentials endUserCredentials = null;
	if ((endUserName != null) && (endUserPassword != null)) {
	    endUserCredentials = new Credentials(endUserName, endUserPassword);
	}
	if (AppEnvironment.getLogLevel().isAtLeast(Level.FINEST)) {
	    Logger.log(Level.FINEST, "About to construct FocusCommand object.");
	}

	Constructor<?> con = null;
	try {
	    // The constructor is chosen in this order. A PTID wins and needs a public (String,
	    // Credentials) constructor. Otherwise a valid job ID needs a public (String, Integer) one,
	    // which gets the printer URI. Otherwise the public no-argument constructor is used. A
	    // missing constructor ends in NoSuchMethodException and the processing-error text.
	    if (ptid != null && ptid.length() != 0) {
		con = commandClassCandidate.getConstructor(new Class[]{String.class, Credentials.class});
		command = (FocusCommand) con.newInstance(new Object[]{ptid, new Credentials(userName, password)});
		if (command instanceof JobCommand) {
		    ((JobCommand) command).setPrinterURI(requestedUri);
		}
		
	    } else if (jobId != null && !jobId.equals(JobCommand.INVALID_JOB_ID)) {
		con = commandClassCandidate.getConstructor(new Class[]{String.class, Integer.class});
		command = (FocusCommand) con.newInstance(new Object[]{requestedUri, jobId});
		command.setCredentials(new Credentials(userName, password));
		    
	    } else {
		// No-argument constructor
		con = commandClassCandidate.getConstructor((Class[])null);
		command = (FocusCommand) con.newInstance((Object[])null);
		command.setCredentials(new Credentials(userName, password));
	    }

	    if (null != clientSWName) {
		command.setClientSWName(FocusCommand.safeURLDecoder(clientSWName));
	    }
	    if (null != clientSWVer) {
		command.setClientSWVer(FocusCommand.safeURLDecoder(clientSWVer));
	    }
	    // Default the end-user credentials to the request's own credentials
	    if (null != endUserCredentials) {
		command.setEndUserCredentials(endUserCredentials);
	    } else {
		command.setEndUserCredentials(new Credentials(userName, password));
	    }
	    // A timeout of 0 or less, including a missing one, is not set on the command.
	    if (timeout > 0) {
		command.setTimeout(timeout);
	    }
	    if (null != releaseCode) {
		command.setReleaseCode(FocusCommand.safeURLDecoder(releaseCode));
            }
	    command.setJobScanWait(jobScanWait);
	    return command;
	} catch (NoSuchMethodException e) {
	    Logger.log(Level.FINER, e.getMessage(), e);
	    String aMessage = AppEnvironment.getConfigObject("FAPIProcessingError").getText();
	    responseBuffer.append(aMessage);
	    return null;
	} catch (InstantiationException e) {
	    Logger.log(Level.FINER, e.getMessage(), e);
	    String aMessage = AppEnvironment.getConfigObject("FAPIProcessingError").getText();
	    responseBuffer.append(aMessage);
	    return null;
	} catch (IllegalAccessException e) {
	    Logger.log(Level.FINER, e.getMessage(), e);
	    String aMessage = AppEnvironment.getConfigObject("FAPIProcessingError").getText();
	    responseBuffer.append(aMessage);
	    return null;
	} catch (InvocationTargetException e) {
	    Logger.log(Level.FINER, e.getMessage(), e);
	    String aMessage = AppEnvironment.getConfigObject("FAPIProcessingError").getText();
	    responseBuffer.append(aMessage);
	    return null;
	}
    }
    
    /**
     * @param type 
     * @return
     */
    private String simpleClassName(Class<?> type) {
        // For example, "a.b.DeleteJobCommand" gives "DeleteJobCommand".
        return type.getName().substring(type.getName().lastIndexOf(".") + 1);
    }

    private String unknownErrorResponse() {
	return FocusCommand.formatErrorResponseXML("UnknownError", "FAPIProcessingError");
    }
    
    private String badParameterResponse(String requestCommandName, String parameterName) {
	String responseNodeName = requestCommandName;
	String aMessage = AppEnvironment.getConfigObject("FAPIBadParameter").getDefaultText();
	// Strip out the quotation marks as needed...
	if (aMessage.lastIndexOf("\"") > -1) {
	    aMessage = aMessage.substring(1, aMessage.lastIndexOf("\""));
	}
	StringBuilder xmlBuilder = new StringBuilder(128);
	xmlBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
	xmlBuilder.append("<");
	xmlBuilder.append(responseNodeName);
	xmlBuilder.append(" ");
	xmlBuilder.append(aMessage);
	xmlBuilder.append(parameterName);
	xmlBuilder.append(".");
	// The closing double quote comes from here, so the config text must supply the opening one.
	xmlBuilder.append("\" />");
	return xmlBuilder.toString();
    }
    
    private String unknownUriResponse(String simpleClassName) {
	String fapiCommandName = stripCommandSuffix(simpleClassName);
	return FocusCommand.formatErrorResponseXML(fapiCommandName, "FAPIUnknownURI");
    }
    
    private String stripCommandSuffix(String className) {
	if (className.endsWith("Command")) {
	    // For example, "GetJobDataCommand" gives "GetJobData"; a name without the suffix comes
	    // back unchanged.
	    return className.substring(0, className.lastIndexOf("Command"));
	}
	
	return className;
    }
    
}
