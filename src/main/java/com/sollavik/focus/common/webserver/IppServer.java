/*
 * Serves one HTTP request per handleRequest call on an accepted socket. It reads the request line
 * and headers, then sends bodies whose content type is exactly application/ipp to an IPP operation
 * class chosen by operation id, and answers every other request as a FAPI call dispatched on the
 * fcsAPIfunc query value. The integer returned to the caller decides the connection's fate: 1
 * keeps it open, 0 closes it, and 2 follows a RegisterClient request. Most FAPI handlers build
 * their command through createCommand, which parses the shared parameters, writes its own error
 * response and returns null when the request is bad. Background replication and resynch work runs
 * on a small thread pool that is created on first use, and updateDirectorPrinters records the
 * printer lists that Directors report in ClientReplicator.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.commands.CancelJobCommand;
import com.sollavik.focus.common.commands.CheckJobsCommand;
import com.sollavik.focus.common.commands.DeleteJobCommand;
import com.sollavik.focus.common.commands.FetchJobCommand;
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
import com.sollavik.focus.common.commands.ReplicateJobsCommand;
import com.sollavik.focus.common.commands.UpdateJobCommand;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.notification.NotificationClient;
import com.sollavik.focus.common.pii.IPPTransport;
import com.sollavik.focus.common.pii.PIIException;
import com.sollavik.focus.common.util.Base64;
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

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * The IppServer class handles the client connections to our internal HTTP webServer.
 * Requests with the content type application/ipp are handled as IPP operations; all other
 * requests are handled as FAPI requests, whose query is taken from the request URL or,
 * if that has none, from the POST body.
 */
public class IppServer extends WebServerBase {

    /**
     * Built once, when the class is initialised, from the message of the FAPIBadRequest config
     * object, which is placed inside the BadRequest element as its attribute text. Later changes
     * to that config object do not reach this string. Several FAPI handlers send it with HTTP
     * status 200 when a request cannot be parsed or is not served.
     */
    private static String badRequestResponse = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n" + "<BadRequest " + AppEnvironment.getConfigObject("FAPIBadRequest").getMessage() + " />";

    /**
     * Set by loadSettings from the enableFAPIServer setting; if that setting cannot be read, the
     * value stays false.
     */
    private boolean expectContinueEnabled = false;			// if false, FAPI requests are answered with HTTP 501

    /**
     * Fixed pool created lazily by initialize(). The replication and cluster-resynch runnables are
     * submitted to it, so that work runs after the FAPI response has been written rather than on
     * the connection's thread.
     */
    private ExecutorService executor = null;

    private boolean localOnly = false; // if true, only requests from 127.0.0.1 are served

    /**
     * When false, RegisterClient and DeRegisterClient fail the handleFapiRequest checks and fall
     * through to the unknown-request answer.
     */
    private boolean registrationEnabled = false;

    // This counter is used to create a unique printer URI for each "random" client registration.
    private long requestCounter = 0;

    private final boolean pipeliningEnabled = true;

    private final boolean chunkedEnabled = true;

    /**
     * Construct an IppServer.
     * 
     * @param port the port number
     * @param sslEnabled passed on to the base server
     * @param insecure passed on to the base server
     * @param registrationEnabled if true, the RegisterClient and DeRegisterClient requests will be served
     */
    public IppServer(final int port, final boolean sslEnabled, final boolean insecure, final boolean registrationEnabled) {

        super(port, sslEnabled, insecure);

        this.registrationEnabled = registrationEnabled;

        // Settings are loaded after the base server is constructed. The thread pool is started at
        // once only on a listener core; on other cores it stays null until a handler first calls
        // initialize().
        loadSettings(port);

        // If the Listener Core is present, start up listener services
        if (AppEnvironment.isListenerCore()) {
            this.initialize();
        }
    }

    /**
     * Returns the shared pool and creates it on the first call. Callers submit to the returned
     * value instead of reading the field, so a pool always exists by the time a task is submitted.
     */
    private ExecutorService initialize() {
        if (this.executor == null) {
            final int nThreads = 3;
            this.executor = Executors.newFixedThreadPool(nThreads);
        }
        return this.executor;
    }

    /**
     * The port is used only in the log line. Any failure while reading the setting, whether a
     * missing key or any other Throwable, is swallowed, which leaves expectContinueEnabled false
     * so that non-IPP requests receive 501.
     */
    private void loadSettings(final int port) {
        Logger.log(Level.INFO, "IppServer starting up.  Listening on port " + port);
        try {
            this.expectContinueEnabled = ConfigManager.getStore().getBoolean(ConfigSettings.enableFAPIServer);
        } catch (final ConfigKeyException e) {
            // ignore

        } catch (final Throwable t) {
            // nothing
        }
    }

    /**
     * Cancel the work horse
     */
    @Override
    public void cancel() {
        // A replication batch that is still running is aborted and dropped before the base class
        // shuts the listener down, so later calls do not see a stale command.
        if ((this.replicateJobsCommand != null) && this.replicateJobsCommand.isRunning()) {
            this.replicateJobsCommand.abort();
            this.replicateJobsCommand = null;
        }
        super.cancel();
    }

    /**
     * Identifies the type of request that came in (IPP or FAPI) and handles it.
     * 
     * @return 1 to keep the connection alive, 0 to close it, 2 after a client registration
     * @exception Exception occurs when a problem is encountered handling the request
     */
    @Override
    public int handleRequest(final Socket socket, final long readTimeout) throws Exception
    {
        // Starts false so that every early-exit path below, which returns before any header is
        // read, yields 0 and the connection is closed.
        boolean useKeepAlive = false;
        // Index 0 means the error responses written before the headers are parsed carry no content
        // coding.
        int index = 0;

        // The read timeout is handed to the base class stream. With a positive timeout an idle
        // client surfaces as SocketTimeoutException, which the catch block below passes back to
        // the caller.
        final BufferedInputStream ins = connectionInput(socket, readTimeout);
        final OutputStream outs = socket.getOutputStream();

        // Address and port are kept as text and as a number for the log lines, and are passed to
        // the FAPI path, where RegisterClient stores them with its notification clients.
        final String remoteAdr = getClientAddress(socket);
        final int remotePort = getClientPort(socket);

        String requestString = null;
        try {
            // this readLine just gets the first line of the request 
            requestString = HttpUtil.readLine(ins);
            // A missing or empty first line is answered with 400 only when the read is blocking
            // (timeout 0). With a timeout the connection is closed quietly, as an idle keep-alive
            // connection normally ends that way.
            if ((requestString == null) || (requestString.length() == 0)) {

                if (readTimeout == 0L) {
                    Logger.log(Level.FINE, "IppServer.handleRequest( " + this.port + " ) unable to read requestString from " + remoteAdr + ":" + remotePort);
                    try {
                        HttpUtil.writeResponse(true, this.httpVersion.get(), "400", false, false, null, outs, index, "text/html");
                    } catch (final Exception e) {
                        // just giving up...
                    }
                }

                // useKeepAlive has not been assigned yet at this point, so this path returns 0.
                return (useKeepAlive ? 1 : 0);

            } else {

                // once we have the request string, we can parse it...
                parseRequestLine(requestString);
                // The request line was already parsed by the base class just above, so httpVersion
                // holds the client's version for the responses written below. The log text is
                // assembled only at FINE or finer, and passwords in the query are masked first.
                if (AppEnvironment.getLogLevel().isAtLeast(Level.FINE)) {
                    final StringBuilder ls = new StringBuilder(0x30 + requestString.length());
                    ls.append("Port ");
                    ls.append(socket.getLocalPort());
                    ls.append(" handling request from ");
                    ls.append(remoteAdr);
                    ls.append(":");
                    ls.append(remotePort);
                    ls.append(" ");
                    ls.append(maskSecrets(requestString));
                    Logger.log(Level.FINE, ls.toString());
                }

                // if the server has been configured to support local connections only, we implement that here:
                if (this.localOnly && !remoteAdr.equals("127.0.0.1")) {
                    // Connections from outside the local address are refused with 403 and closed.
                    // The comparison is against the literal text 127.0.0.1.
                    Logger.log(Level.FINE, "Only local communications are permitted; attempting to reply with HTTP 403.");
                    try {
                        HttpUtil.writeResponse(true, this.httpVersion.get(), "403", false, false, null, outs, index, "text/html");
                    } catch (final Exception e) {
                        // just giving up...
                    }
                    return (useKeepAlive ? 1 : 0);
                }

                // A second parse of the same line into a UrlParser, which gives the path and query
                // the handlers use. A null result is answered with 400 in the final else branch.
                final UrlParser up = HttpUtil.parseRequestLine(requestString);
                if (up != null) {

                    // take the stream, and parse it out for the attributes...
                    Rfc822Header header = null;

                    try {
                        // The header block is read from the same stream the body is read from
                        // later. Any parse failure is logged and leaves header null, which leads
                        // to the 400 reply further down.
                        header = new Rfc822Header(ins);
                    } catch (final Exception e) {
                        Logger.log(Level.FINE, "Caught exception parsing HTTP Header: " + e.getMessage());
                    }

                    if (header != null) {
                        // Multi-valued headers are joined with ';' for the FINEST log, and the
                        // trailing separator is removed. For example, values text/plain and
                        // text/html become "text/plain;text/html".
                        if (AppEnvironment.getLogLevel().isAtLeast(Level.FINEST)) {
                            Logger.log(Level.FINEST, "IppServer.handleRequest() parsed header OK!");
                            for (final String key : header.keySet()) {
                                String vals = "";
                                final Iterator it = header.getValues(key).iterator();
                                while (it.hasNext()) {
                                    vals += (String) it.next() + ";";
                                }
                                if (vals.endsWith(";")) {
                                    vals = vals.substring(0, vals.length() - 1);
                                }
                                Logger.log(Level.FINEST, key + ": " + vals);
                            }
                        }

                        // A 100-continue expectation is recorded in the base class flag. The IPP
                        // and FAPI paths then write an interim 100 response when
                        // expectsInterimResponse() reports one is due.
                        final String expect = header.getHeader("expect");
                        if ((expect != null) && (expect.indexOf("100-continue") > -1)) {
                            this.continueExpected = true;
                        }

                        final String contentType = header.getHeader("content-type");
                        if (contentType != null) {
                            Logger.log(Level.FINER, "content-type is: " + contentType);
                        }

                        if (this.sslEnabled) {
                        }

                        // Determine if we want to use keep-alive connections
                        useKeepAlive = this.httpVersion.get().equalsIgnoreCase("HTTP/1.1");
                        // In HTTP/1.1, persistent connections are assumed
                        Logger.log(Level.FINER, "Based on HTTP Version, useKeepAlive is: " + useKeepAlive);

                        // IPP responses use no content coding, whereas the FAPI path recomputes
                        // its own index from Accept-Encoding.
                        index = 0;

                        // an explicit "Connection" header overrides the HTTP version default
                        String keepAlive = header.getHeader("connection");
                        // The Connection header overrides the version default, and only the exact
                        // value keep-alive (in any case) keeps the connection open. For example,
                        // HTTP/1.1 with no header gives true, HTTP/1.0 with "Keep-Alive" gives
                        // true, and HTTP/1.1 with "close" gives false.
                        if (keepAlive != null) {
                            boolean keepAliveRequested = keepAlive.equalsIgnoreCase("keep-alive");
                            Logger.log(Level.FINER, "Client requests keep-alive: " + keepAliveRequested);
                            useKeepAlive = keepAliveRequested;
                        }

                        // The match is exact apart from case, so a type carrying parameters, such
                        // as "application/ipp; x=y", takes the FAPI branch.
                        if ("application/ipp".equalsIgnoreCase(contentType)) {
                            // For IPP requests the keep-alive decision made above becomes the
                            // return value; handleIppRequest changes it only when the server is
                            // stopping.
                            useKeepAlive = handleIppRequest(up, socket.getInetAddress(), header, index, useKeepAlive, ins, outs);
                            return (useKeepAlive ? 1 : 0);

                        } else {

                            // The base flag is set for every non-IPP request, even one that is
                            // then refused with 501.
                            this.persistent = true;

                            // With the FAPI server disabled, the request is refused with 501 but
                            // the connection follows the keep-alive decision already made.
                            if (!this.expectContinueEnabled) {
                                HttpUtil.writeResponse(true, this.httpVersion.get(), "501", false, useKeepAlive, null, outs, index, "text/html");
                                return (useKeepAlive ? 1 : 0);
                            }

                            boolean closeSocket = false;
                            // The handler's code is mapped back: 1 keeps the connection, 2 asks
                            // the caller to treat the connection as handed over after a
                            // registration, and 0 or any other value closes it.
                            switch (processFapiRequest(header, up, ins, outs, index, useKeepAlive, remoteAdr, remotePort)) {
                            case 0:
                                useKeepAlive = false;
                                closeSocket = false;
                                break;
                            case 1:
                                useKeepAlive = true;
                                closeSocket = false;
                                break;
                            case 2:
                                useKeepAlive = false;
                                closeSocket = true;
                                break;
                            default:
                                useKeepAlive = false;
                                closeSocket = false;
                            }

                            // Only the registration result returns 2; every other outcome is
                            // reduced to 1 or 0.
                            if (closeSocket) {
                                return 2;
                            } else {
                                return (useKeepAlive ? 1 : 0);
                            }
                        } // else

                    } else {
                        // A header that failed to parse gets 400, and the connection is closed
                        // because useKeepAlive is still false here.
                        Logger.log(Level.FINE, "Could not parse HTTP Header; attempting to reply with HTTP 400.");
                        try {
                            HttpUtil.writeResponse(true, this.httpVersion.get(), "400", false, false, null, outs, index, "text/html");
                        } catch (final Exception e) {
                            // just giving up...
                        }
                        return (useKeepAlive ? 1 : 0);
                    }

                } else { // if up
                    // Request lines that UrlParser rejects are logged with their secrets masked
                    // and answered with 400.
                    Logger.log(Level.FINE, "Unable to parse request string '" + maskSecrets(requestString) + "' - attempting to reply with HTTP 400.");

                    HttpUtil.parseRequestLine(requestString);

                    try {
                        HttpUtil.writeResponse(true, this.httpVersion.get(), "400", false, false, null, outs, index, "text/html");
                    } catch (final Exception e) {
                        // just giving up...
                    }
                    return (useKeepAlive ? 1 : 0);
                }
            } // return

        } catch (final Exception ex) {

            // a read timeout before any request line has arrived is passed on to the caller
            if (ex instanceof SocketTimeoutException) {
                // requestString is still null only if readLine itself threw, so a timeout while
                // waiting for a new request is rethrown without writing a 500. A timeout after the
                // request line was read falls through and is answered with 500.
                if ((requestString == null) && (readTimeout >= 1L)) {
                    throw ex;
                }
            }

            // in the case of an error, write out the 500
            if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
                // The detailed diagnostics, including the stack trace, are logged only at FINER or
                // finer; the request string is masked before it is logged.
                Logger.log(Level.FINER, "IPPServer.handleRequest( " + this.port + " ): " + ex.getMessage() + "; request string: " + maskSecrets(requestString));
                Logger.log(Level.FINER, "http version: " + this.httpVersion.get());
                Logger.log(Level.FINER, "http method: " + this.requestMethod.get());
                Logger.logStackTrace(Level.FINER, ex);
            }

            // A failure while writing the 500 is ignored so that the original exception, not the
            // write error, reaches the caller.
            try {
                HttpUtil.writeResponse(true, this.httpVersion.get(), "500", false, useKeepAlive, null, outs, index, "text/html");
            } catch (final Throwable t) {
                // ignore
            }

            throw ex;
        }
    }

    /**
     * This method handles an IPP request.
     * 
     * @param up the parsed request line
     * @param adr the remote address that we received the request from
     * @param header a Rfc822Header object containing the request's HTTP headers
     * @param ins the InputStream from this client instance
     * @param outs the OutputStream to this client instance
     * @param useKeepAlive Whether to use the keep-alive header.
     * @return whether we can keep this connection alive
     */
    private boolean handleIppRequest(final UrlParser up, final InetAddress adr, final Rfc822Header header,
            int index, boolean useKeepAlive, final InputStream ins, final OutputStream outs) throws Exception {
        Logger.log(Level.FINEST, "This is handleIPPRequest()...");
        // Stays 0 when Content-Length is absent, and handleIppOperation treats that as an unknown
        // length.
        int len = 0;

        boolean isChunked = false;

        // handleRequest only calls this with a parsed header; the check turns a null header into
        // an exception, which handleRequest answers with 500.
        if (header == null) {
            Logger.log(Level.FINE, "Could not parse HTTP header.");
            throw new Exception("Could not parse HTTP header.");
        }

        final String contentLength = header.getHeader("content-length");
        if (contentLength != null) {
            // A non-numeric Content-Length throws NumberFormatException here, which handleRequest
            // answers with 500.
            len = Integer.parseInt(contentLength.trim());
        }

        // user-agent parsing
        String userAgent = header.getHeader("user-agent");
        // Lower-casing and trimming happen before UserAgentInfo is built; a missing header passes
        // null to it.
        if (userAgent != null) {
            userAgent = userAgent.toLowerCase().trim();
        }

        final UserAgentInfo userAgentInfo = new UserAgentInfo(userAgent);

        // these clients may send IPP data that is read as a stream
        final boolean streamingClient = userAgentInfo.getPwc() || userAgentInfo.getFcs();

        // Chunked is recognised only when the whole header value is "chunked", ignoring case, so a
        // list such as "gzip, chunked" is not treated as chunked.
        final String transferEncoding = header.getHeader("transfer-encoding");
        if ((transferEncoding != null) && transferEncoding.equalsIgnoreCase("chunked")) {
            isChunked = true;
        }

        // While the server is stopping, every IPP response asks the client to close.
        if (stopping) {
            useKeepAlive = false;
        }

        index = this.contentCodingEnabled && !userAgentInfo.getPwc() ? HttpUtil.acceptEncodingIndex(header) : 0;

        // IPP responses are always sent without content encoding
        index = 0;

        // The interim 100 response is written before any of the body is read, so a client that
        // waits for it goes on to send the IPP data.
        if (expectsInterimResponse()) {
            HttpUtil.writeResponse(true, this.httpVersion.get(), "100", false, useKeepAlive, null, outs, index, "text/html");
        }

        // Any failure in the operation is rethrown as a plain Exception that carries only the
        // message, and handleRequest answers it with 500.
        try {
            Logger.log(Level.FINER, "About to call handleIPPOperation()...");
            handleIppOperation(ins, len, adr, outs, streamingClient, isChunked, userAgentInfo, up, index, useKeepAlive);
            Logger.log(Level.FINER, "... handleIPPOperation() completed.");

        } catch (final Exception ex) {
            Logger.log(Level.FINE, "IppServer.handleIPPRequest() caught exception: " + ex.getClass().getName() + "; " + ex.getMessage());
            throw new Exception("Exception encountered handling IPP Operation: " + ex.getMessage());
        }

        Logger.log(Level.FINEST, "... handleIPPRequest() completing.");
        // Returns the keep-alive choice made here; the value returned by handleIppOperation is not
        // consulted.
        return useKeepAlive;
    }

    /**
     * Handle an error that we encounter
     * 
     * @param e the exception that we encountered
     */
    @Override
    public synchronized void handleError(final Exception e) {
        final Level level = Level.FINER;
        if (AppEnvironment.getLogLevel().isAtLeast(level)) {
            Logger.log(level, getClass().getName() + " caught " + e.getClass().getName() + ": " + e.getMessage());
            Logger.logStackTrace(level, e);
        }
    }

    /**
     * This method handles IPP operations from this client instance.
     * 
     * @param ins the InputStream from this client instance
     * @param len the length of the IPP data passed in the request
     * @param remoteAdr the remote address that we received the request from
     * @param outs the OutputStream to this client instance
     * @param streamingClient whether the client may send its data as a stream when no usable length is given
     * @param isChunked whether the request and response use chunked transfer encoding
     * @param useKeepAlive Whether to use the keep-alive header.
     * @throws IOException if a socket problem occurs
     * @return whether we have kept the connection alive
     */
    private boolean handleIppOperation(final InputStream ins, int len, final InetAddress remoteAdr, final OutputStream outs,
            final boolean streamingClient, final boolean isChunked, final UserAgentInfo userAgentInfo, final UrlParser up, 
            final int index, final boolean useKeepAlive) throws PIIException, ConfigKeyException, IOException {

        // with a usable length the data is read into a buffer; otherwise a streaming client's data is read as a stream
        boolean streamedData = len > 0 && len < 256 * 1024 * 1024 ? false : streamingClient;

        // Chunked requests are always read into a buffer. A missing length becomes a read cap of
        // 32 KiB, and the raw bytes are read up to that cap. Example: length 0 from a streaming
        // client gives a streamed read unless the request is chunked, in which case it gives a
        // buffered read of up to 32768 bytes.
        if (isChunked) {
            streamedData = false;
            if (len == 0) {
                len = 32 * 1024;
            }
        }

        IPPTransport preParsedRequest = null;
        if (!streamedData) {
            Logger.log(Level.FINER, "Starting to get non-streamed data.  Expecting " + len + " bytes.");

            // The initial buffer capacity is clamped to between 0 and 32 KiB. For example, a
            // length of 100000 starts at 32768 and the buffer grows as needed.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(0, Math.min(len, 32 * 1024)));

            final byte buff[] = new byte[1024];
            int accu = 0;
            int n = 0;
            int cnt = 0;
            // Reads until len bytes have arrived, the stream ends, or 120 reads in a row return 0
            // (60000 divided by 500). Any read that makes progress resets the counter. When len is
            // 0 or negative the loop does not run, and an empty buffer is parsed.
            while (accu < len) {
                if (cnt >= 60000) {
                    break;
                }

                n = ins.read(buff, 0, Math.min(buff.length, len - accu));

                if (n > 0) {
                    baos.write(buff, 0, n);
                    accu += n;
                    cnt = 0;
                    continue;
                }

                if (n < 0) {
                    break;
                }

                // n == 0
                cnt += 500;
            }

            Logger.log(Level.FINER, "Retrieved non-streamed IPP data, length: " + accu);

            // The buffered bytes are parsed into the request object. Parse errors propagate out of
            // this method, and the caller turns them into a 500.
            preParsedRequest = new IPPTransport(true, baos.toByteArray());
        } else {
            Logger.log(Level.FINER, "Retrieving streamed ipp request; time: " + System.currentTimeMillis());

            try {
                // Streaming clients are parsed straight from the socket stream using the given
                // length. This lets large print data, including lengths of 256 MiB or more, bypass
                // the buffer.
                preParsedRequest = new IPPTransport(true, ins, len);
            } catch (final Exception e) {
                Logger.log(Level.FINER, "caught exception: " + e.getMessage());
                Logger.log(Level.FINER, "caught exception: " + e.toString());
                // The exception is narrowed to a PIIException that keeps only the message,
                // matching the method's declared exceptions.
                throw new PIIException(e.getMessage());
            }

            Logger.log(Level.FINER, "Retrieved streamed ipp request; data length: " + len + " time: " + System.currentTimeMillis());
        }

        // if the AcceptJobsFromPWCOnly is enabled any IPP calls that are not known to be PWC MUST be rejected.
        IPPTransport response;
        // Reading the setting may throw ConfigKeyException, which propagates. When the restriction
        // is on, clients not known to UserAgentInfo receive the not-supported status for every
        // operation, after their body has already been read.
        if (ConfigManager.getStore().getBoolean(ConfigSettings.acceptJobsFromPWCOnly) && !userAgentInfo.isKnownClient()) {
            Logger.log(Level.FINE, "IPP Client is not SollaVik but FCS is configured to accept SollaVik Clients only; operation is not supported.");

            response = new IPPTransport(false);
            response.setStatus((short) 1281); // 0x0501
            response.setRequestID(preParsedRequest.getRequestID());

            // The reply carries the charset and natural-language attributes plus the request id,
            // so the client can match the reply to its request even though the operation was
            // refused.
            response.setAttributeValue((byte) 1, "attributes-natural-language", (byte) 72, "en-us", false);
            response.setAttributeValue((byte) 1, "attributes-charset", (byte) 71, "utf-8", false);

        } else {

            // Each supported id constructs its operation class, whose processRequest builds the
            // full response. Only Print-Job also receives the client address, the length and the
            // streamed flag, because its document data may still be on the socket. Print-URI
            // receives the address only.
            switch (preParsedRequest.getOperationID()) {

            case 11:
                Logger.log(Level.FINE, "operation is IPPOP_GET_PRINTER_ATTRIBUTES.");
                response = new GetPrinterAttributesOperation(null, preParsedRequest, up, userAgentInfo).processRequest();
                break;
            case 9:
                Logger.log(Level.FINE, "operation is IPPOP_GET_JOB_ATTRS.");
                response = new GetJobAttributesOperation(null, preParsedRequest, up, userAgentInfo).processRequest();
                break;
            case 10:
                Logger.log(Level.FINE, "operation is IPPOP_GET_JOBS.");
                response = new GetJobsOperation(null, preParsedRequest, up, userAgentInfo).processRequest();
                break;
            case 4:
                Logger.log(Level.FINE, "operation is IPPOP_VALIDATE_JOB.");
                response = new ValidateJobOperation(null, preParsedRequest, up, userAgentInfo).processRequest();
                break;
            case 2:
                Logger.log(Level.FINE, "operation is IPPOP_PRINT_JOB.");
                // On a streamed request the document data that follows the parsed attributes is
                // read by this operation, so it must run before the response is written.
                response = new PrintJobOperation(null, preParsedRequest, up, remoteAdr, len, streamedData, userAgentInfo).processRequest();
                break;
            case 3:
                Logger.log(Level.FINE, "operation is IPPOP_PRINT_URI.");
                response = new PrintUriOperation(null, preParsedRequest, up, remoteAdr, userAgentInfo).processRequest();
                break;
            case 8:
                Logger.log(Level.FINE, "operation is IPPOP_CANCEL_JOB.");
                response = new CancelJobOperation(null, preParsedRequest, up, userAgentInfo).processRequest();
                break;
            case 13:
                Logger.log(Level.FINE, "operation is IPPOP_RELEASE_JOB.");
                response = new ReleaseJobOperation(null, preParsedRequest, up, userAgentInfo).processRequest();
                break;
            case 12:
                Logger.log(Level.FINE, "operation is IPPOP_HOLD_JOB.");
                response = new HoldJobOperation(null, preParsedRequest, up, userAgentInfo).processRequest();
                break;
            default:
                Logger.log(Level.FINE, "operation is unspported.");
                // Ids not listed get the same not-supported reply as refused clients, built field
                // by field in the same way.
                response = new IPPTransport(false);
                response.setStatus((short) 1281); // 0x0501
                response.setRequestID(preParsedRequest.getRequestID());

                response.setAttributeValue((byte) 1, "attributes-natural-language", (byte) 72, "en-us", false);
                response.setAttributeValue((byte) 1, "attributes-charset", (byte) 71, "utf-8", false);
            }
        }

        // The IPP reply is fully built in memory and sent with HTTP 200; the IPP status travels
        // inside the body. A chunked request gets a chunk-encoded response.
        HttpUtil.writeResponse(true, this.httpVersion.get(), "200", isChunked, useKeepAlive, isChunked ? HttpUtil.encodeChunked(response.getIPPFormattedData()) : response.getIPPFormattedData(), outs, index, "application/ipp");
        return useKeepAlive;
    }

    /**
     * Handles a FAPI request; any exception is logged.
     * 
     * @return 1 to keep the connection alive, 0 to close it, 2 after a client registration
     */
    private int processFapiRequest(final Rfc822Header header, final UrlParser up, final InputStream ins, final OutputStream outs, final int index, final boolean useKeepAlive2, final String remoteAdr, final int remotePort) {
        // Any exception from the handler is logged only, and 0 is returned, so handleRequest
        // closes the connection. No error response is written at this level, so the client may
        // have received a partial reply.
        int returnCode = 0;
        try {
            returnCode = handleFapiRequest(header, up, ins, outs, index, useKeepAlive2, remoteAdr, remotePort);
        } catch (final Exception ex) {
            Logger.log(Level.FINER, "In processFAPIRequest(), caught Exception: " + ex.getClass().getName() + " - " + ex.getMessage());
        }
        return returnCode;
    }

    /**
     * Reads the FAPI query (from the URL or the POST body) and dispatches it on its "fcsAPIfunc" value.
     * 
     * @param header a Rfc822Header object containing the request's HTTP headers
     * @param up the parsed request line
     * @param ins the InputStream from this client instance
     * @param outs the OutputStream to this client instance
     * @param useKeepAlive Whether to use the keep-alive header.
     * @param remoteAdr the remote address that we received the request from
     * @param remotePort the remote port that we received the request from
     * @return 1 to keep the connection alive, 0 to close it, 2 after a client registration
     */
    private int handleFapiRequest(final Rfc822Header header, final UrlParser up, final InputStream ins, final OutputStream outs, final int index2,
            boolean useKeepAlive, final String remoteAdr, final int remotePort) throws Exception {

        // Used twice: to gunzip a query posted in the body, and passed on to ReplicateJobs so that
        // it can decompress its XML.
        final String contentEncoding = header.getHeader("content-encoding");

        int len = HttpUtil.getContentLength(header);
        // Unlike the IPP path, FAPI responses may use a content coding chosen from the client's
        // Accept-Encoding header.
        int index = HttpUtil.acceptEncodingIndex(header);

        if (stopping) {
            useKeepAlive = false;
        }

        String queryString = null;

        try {
            // A URL without a query makes getQuery yield nothing usable; the exception is caught,
            // and the body is read instead.
            queryString = up.getQuery().trim();
        } catch (final Exception ex) {
            Logger.log(Level.FINER, "Caught exception: " + ex.getMessage());
        }

        // if the URL has no query, the query is read from the request body
        if ((queryString == null) || queryString.length() == 0) {

            Logger.log(Level.FINER, "Attepting to read POST data from body...");

            try {

                // Reads the body using the header's length. A gzip content encoding is decoded
                // before the bytes are turned into text with the charset named in Content-Type,
                // which defaults to utf-8. Read failures leave queryString null.
                byte[] octets = HttpUtil.readBytes(ins, len);
                if ("gzip".equalsIgnoreCase(contentEncoding)) {
                    octets = HttpUtil.decodeContent(octets, 2);
                }
                queryString = new String(octets, this.getRequestCharset(header)).trim();

            } catch (final Exception e) {
                Logger.log(Level.FINER, "Could not read POST data from body.");
            }

            if ((queryString != null) && (queryString.length() > 0)) {
                Logger.log(Level.FINE, "From POST body, obtained query: " + maskSecrets(queryString));
            }
        }

        Logger.log(Level.FINER, "handleFAPIRequest() read the query string:" + maskSecrets(queryString));

        // Pairs are split on '&'. A null string or a parse failure gives no map, and the request
        // is answered with the BadRequest XML.
        final Map<String, String> queryKeys = queryString == null ? null : HttpUtil.parseParameters(queryString, "&");

        if (queryKeys == null) {
            if (AppEnvironment.getLogLevel().isAtLeast(Level.FINE)) {
                Logger.log(Level.FINE, "Could not parse query from string: " + maskSecrets(queryString));
                Logger.log(Level.FINER, "Sending FAPIBadRequest response.");
            }
            // Bad requests get HTTP 200 with the BadRequest XML and return 0, so the connection is
            // closed after the reply.
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, badRequestResponse.getBytes(), outs, index, "text/html");
            return 0;
        }

        // send status 100 - Continue
        if (expectsInterimResponse()) {
            HttpUtil.writeResponse(true, this.httpVersion.get(), "100", false, useKeepAlive, null, outs, index, "text/html");
        }

        // The key is looked up case-sensitively, while the command name in its value is compared
        // case-insensitively below. For example, fcsAPIfunc=getjobs selects GetJobs.
        String fapiCommand = queryKeys.get("fcsAPIfunc");
        if (fapiCommand == null) {
            Logger.log(Level.FINE, "Could not recognize request from string: " + maskSecrets(queryString));
            Logger.log(Level.FINER, "Sending FAPIBadRequest response.");

            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, badRequestResponse.getBytes(), outs, index, "text/html");
            return 0;
        }

        if (fapiCommand.equalsIgnoreCase("CheckJobs")) {
            checkJobs(up, queryKeys, outs, index, useKeepAlive);

        } else if (fapiCommand.equalsIgnoreCase("DeleteJob")) {
            deleteJob(up, queryKeys, outs, index, useKeepAlive);

        } else if (fapiCommand.equalsIgnoreCase("GetJobData")) {
            getJobData(up, queryKeys, outs, index, useKeepAlive);

        } else if (fapiCommand.equalsIgnoreCase("GetJobs")) {

            getJobs(up, queryKeys, outs, index, useKeepAlive);
        } else if (fapiCommand.equalsIgnoreCase("NotifyPeer")) {

            notifyPeer(up, queryKeys, outs, index, useKeepAlive);
        } else if (fapiCommand.equalsIgnoreCase("ReplicateJob")) {

            replicateJob(up, queryKeys, outs, index, useKeepAlive);

        } else if (fapiCommand.equalsIgnoreCase("ReplicateJobs")) {

            // the job list XML follows in the request body
            replicateJobs(up, queryKeys, contentEncoding, len, ins, outs, index, useKeepAlive);

        } else if (fapiCommand.equalsIgnoreCase("ClusterResynch")) {

            clusterResynch(up, queryKeys, outs, index, useKeepAlive);

        } else if (fapiCommand.equalsIgnoreCase("GetResynchTimestamp")) {

            getResynchTimestamp(up, queryKeys, outs, index, useKeepAlive);

        } else if (fapiCommand.equalsIgnoreCase("ReleaseJob")) {

            releaseJob(up, queryKeys, outs, index, useKeepAlive);

        } else if (fapiCommand.equalsIgnoreCase("CancelJob")) {

            cancelJob(up, queryKeys, outs, index, useKeepAlive);

        } else if (fapiCommand.equalsIgnoreCase("HoldJob")) {

            holdJob(up, queryKeys, outs, index, useKeepAlive);

        } else if (fapiCommand.equalsIgnoreCase("GetJob") || fapiCommand.equalsIgnoreCase("GetJobAttributes")) {

            getJob(up, queryKeys, outs, index, useKeepAlive);

        } else if (fapiCommand.equalsIgnoreCase("UpdateJob")) {

            updateJob(up, queryKeys, outs, index, useKeepAlive);

        } else if (fapiCommand.equalsIgnoreCase("GetServerStatus")) {

            getServerStatus(up, queryKeys, outs, index, useKeepAlive);

        } else if (fapiCommand.equalsIgnoreCase("FetchJob")) {

            fetchJob(up, queryKeys, outs, index, useKeepAlive);

        } else if (fapiCommand.equalsIgnoreCase("RegisterClient") && this.registrationEnabled) {

            // the connection's output stream is handed to the notification client
            registerClient(up, queryKeys, outs, index, useKeepAlive, remoteAdr, remotePort);
            return 2;

        } else if (fapiCommand.equalsIgnoreCase("DeRegisterClient") && this.registrationEnabled) {

            // Reached only when registration is enabled; otherwise a DeRegisterClient request gets
            // the unknown-request response.
            deRegisterClient(up, queryKeys, outs, index, useKeepAlive);

        } else {

            unknownRequest(up, queryKeys, outs, index, useKeepAlive);
        }

        // Every other command maps its keep-alive choice to 1 or 0. A handler that swallowed its
        // own write error still returns normally here.
        return useKeepAlive ? 1 : 0;

    }

    /**
     * @param up
     * @param queryKeys
     * @param outs
     * @param index
     * @param useKeepAlive
     */
    private void registerClient(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive, final String remoteAdr, final int remotePort) throws IOException
    {

        // this functionality is supported in a listener system only
        if (AppEnvironment.isListenerCore()) {

            String data;
            String[] printerURIs = null;
            //
            data = queryKeys.get("printerURI");
            // if no printerURI is given, the request path names the printer
            if ((data == null) || (data.length() == 0)) {

                // Without a printerURI parameter, the request path names a single printer with one
                // leading slash removed. For example, "/printerA" gives "printerA", and "//" gives
                // "/", which the check below rejects.
                final String url = up.getPath();
                if (url.length() > 0) {
                    data = url.substring(url.charAt(0) == '/' ? 1 : 0);
                } else {
                    data = "";
                }

                printerURIs = new String[1];
                printerURIs[0] = data;

            } else {
                printerURIs = JobsCommand.getPrinterURIs(data);
            }
            // An empty name, or one that is just "/", gets the FAPIMissingURIorPath text and no
            // registration.
            if (((data.length() == 0) || data.equals("/")) && AppEnvironment.isListenerCore()) {
                // the URI is lacking or defective
                data = AppEnvironment.getConfigObject("FAPIMissingURIorPath").getText();
                HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, data.getBytes(), outs, index, "text/html");
                return;
            }

            data = queryKeys.get("timeout");
            // One hour is 3,600,000 ms. A missing timeout makes parseInt(null) throw
            // NumberFormatException, as does a non-numeric value, so both keep the default.
            int timeout = 60 * 60 * 1000; // default is 60 minutes
            try {
                timeout = Integer.parseInt(data);
            } catch (final NumberFormatException nfe) { // ignore
            }

            final int len = printerURIs.length;
            for (int i = 0; i < len; i++) {

                String uri = printerURIs[i];
                // Names beginning with random are replaced in place by a fixed prefix, this
                // server's port and a counter value. For example, port 631 with counter 5 gives
                // prefix-631-5, and the rewritten array is what every notification client
                // receives.
                if (uri.startsWith("random")) {
                    uri = "sollavik-" + Long.toString(this.port) + "-" + Long.toString(nextRequestId());
                }
                printerURIs[i] = uri;
            }

            // Each URI gets its own NotificationClient holding the full URI list, the client's
            // address and port, and this connection's output stream; the client is queued on the
            // replicator. When replication is disabled nothing is queued and this method writes no
            // response.
            if (Clock.getInstance().isReplicationEnabled()) {
                for (final String uri : printerURIs) {
                    final NotificationClient nc = new NotificationClient(uri, printerURIs, timeout, remoteAdr, remotePort, outs, this.port);
                    Clock.getInstance().getReplicator().enqueue(nc);
                }
            }

        } else {
            // Non-listener cores answer with the BadRequest XML.
            Logger.log(Level.FINE, "This server does not support the request type for this query string: " + maskSecrets(up.toString()));
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, badRequestResponse.getBytes(), outs, index, "text/html");
        }
    }

    /**
     * Synchronized so that concurrent registrations on this server never draw the same value.
     * Values start at 0 and increase by one per call.
     */
    private synchronized long nextRequestId() {
        return this.requestCounter++;
    }

    /**
     * @param up
     * @param queryKeys
     * @param outs
     * @param index
     * @param useKeepAlive
     */
    private void deRegisterClient(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive) throws IOException
    {

        // this functionality is supported in a listener system only
        if (AppEnvironment.isListenerCore()) {

            String data;

            // Only the lower-case username key is read here, unlike the other handlers, which also
            // accept userName and user_name.
            final String username = queryKeys.get("username");

            String[] printerURIs = null;
            //
            data = queryKeys.get("printerURI");
            // if no printerURI is given, the request path names the printer
            if ((data == null) || (data.length() == 0)) {

                final String url = up.getPath();
                if (url.length() > 0) {
                    data = url.substring(url.charAt(0) == '/' ? 1 : 0);
                } else {
                    data = "";
                }

                printerURIs = new String[1];
                printerURIs[0] = data;

            } else {
                printerURIs = JobsCommand.getPrinterURIs(data);
            }
            // The printer URI check gates the request the same way as in registerClient, but the
            // removal below is keyed by username alone.
            if (((data.length() == 0) || data.equals("/")) && AppEnvironment.isListenerCore()) {
                // the URI is lacking or defective
                data = AppEnvironment.getConfigObject("FAPIMissingURIorPath").getText();
                HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, data.getBytes(), outs, index, "text/html");
                return;
            }

            // With replication disabled nothing is removed, yet the success text is still sent.
            if (Clock.getInstance().isReplicationEnabled()) {
                Clock.getInstance().getReplicator().unregisterClient(username);
            }
            
            // Send response
            final String returnCode = "return_code=0";
            // The response is plain text, return_code=0, not XML.
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, returnCode.getBytes(), outs, index, "text/html");

        } else {
            Logger.log(Level.FINE, "This server does not support the request type for this query string: " + maskSecrets(up.toString()));
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, badRequestResponse.getBytes(), outs, index, "text/html");
        }
    }

    /**
     * @param up
     * @param queryKeys
     * @param outs
     * @param index
     * @param useKeepAlive
     */
    private void releaseJob(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive) throws Exception {

        // Pattern shared by the command handlers that use createCommand: a null result means
        // createCommand has already written an error response, so the handler only returns. A
        // ClassNotFoundException is logged and no response is written.
        ReleaseJobCommand command2 = null;
        try {
            command2 = (ReleaseJobCommand) createCommand(ReleaseJobCommand.class, up, queryKeys, outs, index, useKeepAlive);
            if (command2 == null) {
                return;
            }
        } catch (final ClassNotFoundException e) {
            Logger.log(Level.FINER, e.getMessage(), e);
            return;
        }
        final ReleaseJobCommand command = command2;

        // Optional parameters
        String s = queryKeys.get("outputPort");
        // outputPort and clientSWName are optional. Both are URL-decoded, and clientSWName
        // replaces the value createCommand may already have set.
        if ((s != null) && (s.length() > 0)) {
            command.setOutputPort(FocusCommand.safeURLDecoder(s));
        }

        s = queryKeys.get("clientSWName");
        if ((s != null) && (s.length() > 0)) {
            command.setClientSWName(FocusCommand.safeURLDecoder(s));
        }

        // The command's response bytes form the body of an HTTP 200 reply, whatever result the
        // command reports inside them.
        HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, command.getCommandResponseBytes(), outs, index, "text/html");
    }

    /**
     * @param up
     * @param queryKeys
     * @param outs
     * @param index
     * @param useKeepAlive
     */
    private void cancelJob(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive) throws Exception {
        // Cancelling needs nothing beyond createCommand's parameters: PTID or jobID, credentials,
        // and printer URI or path.
        CancelJobCommand command2 = null;
        try {
            command2 = (CancelJobCommand) createCommand(CancelJobCommand.class, up, queryKeys, outs, index, useKeepAlive);
            if (command2 == null) {
                return;
            }
        } catch (final ClassNotFoundException e) {
            Logger.log(Level.FINER, e.getMessage(), e);
            return;
        }
        final CancelJobCommand command = command2;

        HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, command.getCommandResponseBytes(), outs, index, "text/html");
    }

    /**
     * @param up
     * @param queryKeys
     * @param outs
     * @param index
     * @param useKeepAlive
     */
    private void holdJob(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive) throws Exception {
        // Holding a job, like cancelling, uses only the parameters createCommand reads.
        HoldJobCommand command2 = null;
        try {
            command2 = (HoldJobCommand) createCommand(HoldJobCommand.class, up, queryKeys, outs, index, useKeepAlive);
            if (command2 == null) {
                return;
            }
        } catch (final ClassNotFoundException e) {
            Logger.log(Level.FINER, e.getMessage(), e);
            return;
        }
        final HoldJobCommand command = command2;

        HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, command.getCommandResponseBytes(), outs, index, "text/html");
    }

    /**
     * @param up
     * @param queryKeys
     * @param outs
     * @param index
     * @param useKeepAlive
     */
    private void getJob(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive) throws Exception {

        // Both GetJob and GetJobAttributes end up here and build the same command.
        GetJobCommand command2 = null;
        try {
            command2 = (GetJobCommand) createCommand(GetJobCommand.class, up, queryKeys, outs, index, useKeepAlive);
            if (command2 == null) {
                return;
            }
        } catch (final ClassNotFoundException e) {
            Logger.log(Level.FINER, e.getMessage(), e);
            return;
        }
        final GetJobCommand command = command2;

        HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, command.getCommandResponseBytes(), outs, index, "text/html");
    }

    /**
     * @param up
     * @param queryKeys
     * @param outs
     * @param index
     * @param useKeepAlive
     */
    private void fetchJob(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive) throws Exception {
        // createCommand returns null after writing the error reply itself, so this handler writes
        // nothing more in that case.
        FetchJobCommand command2 = null;
        try {
            command2 = (FetchJobCommand) createCommand(FetchJobCommand.class, up, queryKeys, outs, index, useKeepAlive);
            if (command2 == null) {
                return;
            }
        } catch (final ClassNotFoundException e) {
            Logger.log(Level.FINER, e.getMessage(), e);
            return;
        }
        final FetchJobCommand command = command2;

        // Unlike the buffered handlers, the command writes the status line, the headers and the
        // body to the stream itself.
        command.streamResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, outs, index, "text/html");
    }

    /**
     * @param up
     * @param queryKeys
     * @param outs
     * @param index
     * @param useKeepAlive
     * @throws Exception
     */
    private void getJobData(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive) throws Exception {
        GetJobDataCommand command2 = null;
        try {
            command2 = (GetJobDataCommand) createCommand(GetJobDataCommand.class, up, queryKeys, outs, index, useKeepAlive);
            if (command2 == null) {
                return;
            }
        } catch (final ClassNotFoundException e) {
            Logger.log(Level.FINER, e.getMessage(), e);
            return;
        }
        final GetJobDataCommand command = command2;

        // Resume values are read leniently. Boolean.valueOf gives true only for "true" in any
        // case, and an unparsable resumePoint keeps 0. For example,
        // resumeDownload=TRUE&resumePoint=4096 gives (true, 4096).
        String val = queryKeys.get("resumeDownload");
        String val2 = queryKeys.get("resumePoint");
        boolean flag = false;
        long offset = 0L;

        if (val != null) {
            try {
                flag = Boolean.valueOf(val);
            } catch (final Exception e) {
                // nothing - ignore
            }
        }

        if (val2 != null) {
            try {
                offset = Long.parseLong(val2);
            } catch (final Exception ee) {
                // nothing - ignore
            }
        }
        command.setPartialInfo(flag, offset);

        // Only dataFormat=raw, in any case, changes the output format; any other value keeps the
        // default.
        val = queryKeys.get("dataFormat");
        if ((val != null) && val.equalsIgnoreCase("raw")) {
            command.setDataFormatRaw(true);
        }

        try {
            // The failure is logged and rethrown, so processFapiRequest logs it again and the
            // connection is closed.
            command.streamResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, outs, index, "application/octet-stream");
        } catch (final Exception ex) {
            Logger.log(Level.FINE, "While streaming data for GetJobData request, caught Exception: " + ex.getClass().getName() + " - " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * @param up
     * @param queryKeys
     * @param outs
     * @param index
     * @param useKeepAlive
     */
    private void deleteJob(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive) throws Exception {
        // Deleting uses only the parameters createCommand reads.
        DeleteJobCommand command2 = null;
        try {
            command2 = (DeleteJobCommand) createCommand(DeleteJobCommand.class, up, queryKeys, outs, index, useKeepAlive);
            if (command2 == null) {
                return;
            }
        } catch (final ClassNotFoundException e) {
            Logger.log(Level.FINER, e.getMessage(), e);
            return;
        }
        final DeleteJobCommand command = command2;

        HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, command.getCommandResponseBytes(), outs, index, "text/html");
    }

    /**
     * @param up
     * @param queryKeys
     * @param outs
     * @param index
     * @param useKeepAlive
     */
    private void updateJob(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive) throws Exception {
        UpdateJobCommand command2 = null;
        try {
            command2 = (UpdateJobCommand) createCommand(UpdateJobCommand.class, up, queryKeys, outs, index, useKeepAlive);
            if (command2 == null) {
                return;
            }
        } catch (final ClassNotFoundException e) {
            Logger.log(Level.FINER, e.getMessage(), e);

            return;
        }
        final UpdateJobCommand command = command2;

        // UpdateJob receives the whole parameter map, so the fields to update are read by the
        // command itself.
        command.setQueryKeys(queryKeys);

        HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, command.getCommandResponseBytes(), outs, index, "text/html");
    }

    /**
     * @param up
     * @param queryKeys
     * @param outs
     * @param index
     * @param useKeepAlive
     */
    private void checkJobs(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive) throws IOException
    {
        // The bad-request text here comes from the config object's getText, not from the cached
        // badRequestResponse.
        if ((up.getQuery() == null) && (queryKeys == null)) {
            // handle a bad request
            final String data = AppEnvironment.getConfigObject("FAPIBadRequest").getText();
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, data.getBytes(), outs, index, "text/html");
            return;
        }

        // The printer name comes from printerURI, split into a list by JobsCommand, or otherwise
        // from the path. The name is passed on as well as the list.
        String data = queryKeys.get("printerURI");
        // if no printerURI is given, the request path names the printer
        String[] printerURIs = null;
        if ((data == null) || (data.length() == 0)) {

            final String path = up.getPath();
            if (path.length() > 0) {
                data = path.substring(path.charAt(0) == '/' ? 1 : 0);
            } else {
                data = "";
            }

            printerURIs = new String[1];
            printerURIs[0] = data;

        } else {
            printerURIs = JobsCommand.getPrinterURIs(data);
        }
        // A missing name is refused only on a listener core; other cores continue with an empty
        // name.
        if (((data.length() == 0) || data.equals("/")) && AppEnvironment.isListenerCore()) {
            // the URI is lacking or defective
            data = AppEnvironment.getConfigObject("FAPIMissingURIorPath").getText();
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, data.getBytes(), outs, index, "text/html");
            return;
        }

        // jobScanWait is only read on a Director; default is -1
        int jobScanWait = -1;

        // jobScanWait is honoured only on a Director core; elsewhere the command always gets -1.
        if (AppEnvironment.isDirectorCore()) {
            final String s = queryKeys.get("jobScanWait");
            if (s != null) {
                try {
                    jobScanWait = Integer.parseInt(s);
                } catch (final NumberFormatException nfe) {
                    Logger.log(Level.FINER, "Unable to parse jobScanWait - using default of -1.");
                }
            }
        }

        final CheckJobsCommand command = new CheckJobsCommand();
        command.setPrinterName(data);
        command.setPrinterURIs(printerURIs);
        command.setJobScanWait(jobScanWait);

        // This response is always sent with encoding index 0, ignoring the index chosen from
        // Accept-Encoding.
        HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, command.getCommandResponseBytes(), outs, 0, "text/html");
    }

    /**
     * @param up
     * @param queryKeys
     * @param outs
     * @param index
     * @param useKeepAlive
     * @throws Exception
     */
    private void getJobs(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive) throws Exception {
        // A request with no parsed URL, or with neither a query nor parameters, gets the
        // BadRequest XML.
        if ((up == null) || ((up.getQuery() == null) && (queryKeys == null))) {
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, badRequestResponse.getBytes(), outs, index, "text/html");

            return;
        }

        String data;
        String[] printerURIs = null;
        //
        data = queryKeys.get("printerURI");
        // if no printerURI is given, the request path names the printer
        if ((data == null) || (data.length() == 0)) {

            // Same path fallback as the other handlers: one leading slash is removed, so "/p1"
            // gives "p1".
            final String path = up.getPath();
            if (path.length() > 0) {
                if (path.charAt(0) == '/') {
                    data = path.substring(1);
                } else {
                    data = path;
                }
            } else {
                data = "";
            }

            printerURIs = new String[1];
            printerURIs[0] = data;

        } else {
            printerURIs = JobsCommand.getPrinterURIs(data);
        }
        // The missing-name check applies only on a listener core and is logged with secrets
        // masked.
        if (((data.length() == 0) || data.equals("/")) && AppEnvironment.isListenerCore()) {
            Logger.log(Level.FINE, "GetJobsRequest is missing one or more required data field(s): " + maskSecrets(up.toString()));
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, badRequestResponse.getBytes(), outs, index, "text/html");

            return;
        }

        // get the input data
        String value = queryKeys.get("clientSWVer");
        final String clientSWVer = value;

        value = queryKeys.get("clientSWName");
        final String clientSWName = value;

        // The user name is read as userName, then as username; user_name is not consulted here.
        String userName = queryKeys.get("userName");
        if (userName == null) {
            userName = queryKeys.get("username");
        }

        final String password = queryKeys.get("password");

        final String endUserName = queryKeys.get("endUserName");
        final String endUserPwd = queryKeys.get("endUserPassword");

        final String jobOwner = queryKeys.get("jobOwner");
        final String jobRecipient = queryKeys.get("jobRecipient");
        final String whichJobs = queryKeys.get("whichJobs");
        final String myJobs = queryKeys.get("myJobs");
        final String limit = queryKeys.get("limit");
        final String sortField = queryKeys.get("sortField");
        final String releaseCode = queryKeys.get("releaseCode");

        value = queryKeys.get("timeout");
        final String timeoutValue = value;
        // The default is 1. A missing value makes parseInt(null) throw, so the default stays, but
        // setTimeout is called only when a timeout parameter was present, even if it failed to
        // parse.
        int timeout = 1;
        try {
            timeout = Integer.parseInt(value);
        } catch (final NumberFormatException nfe) {
            // ignore
        }

        // jobScanWait - default is -1
        int jobScanWait = -1;

        value = queryKeys.get("jobScanWait");
        if (value != null) {
            try {
                jobScanWait = Integer.parseInt(value);
            } catch (final NumberFormatException nfe) {
                Logger.log(Level.FINER, "Unable to parse jobScanWait - using default of -1.");
            }
        }

        // jobAge - default is 0
        int jobAge = 0;

        // jobAge is parsed even when it is absent, so a request without it logs the parse failure
        // at FINER and keeps 0.
        value = queryKeys.get("jobAge");

        try {
            jobAge = Integer.parseInt(value);
        } catch (final NumberFormatException nfe) {
            Logger.log(Level.FINER, "Unable to parse jobAge - using default of 0.");
        }

        // a Director with valid credentials reports its printers; its reported URIs replace the requested ones
        if (FocusCommand.validateCredentials(new Credentials(userName, password))) {

            // The user name is tried as a Director serial number. Only a verified Director's
            // reported list replaces printerURIs; an ordinary user gets null and the list from the
            // request is kept. Exceptions from recording the list propagate and close the
            // connection.
            final String[] updatePrinterURIs = updateDirectorPrinters(userName, data, timeout);
            if (updatePrinterURIs != null) {
                printerURIs = updatePrinterURIs;
            }
        }

        final GetJobsCommand command = new GetJobsCommand();

        command.setClientSWVer(clientSWVer);
        command.setClientSWName(clientSWName);
        command.setPrinterName(data);
        command.setPrinterURIs(printerURIs);

        command.setJobOwner(jobOwner);
        command.setJobRecipient(jobRecipient);

        // without explicit end user credentials, the request's credentials are used for the end user as well
        command.setCredentials(new Credentials(userName, password));
        // End user credentials are used only when both endUserName and endUserPassword are
        // present; otherwise the request's own credentials are passed again.
        if ((endUserName != null) && (endUserPwd != null)) {
            command.setEndUserCredentials(new Credentials(endUserName, endUserPwd));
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

        if (timeoutValue != null) {
            command.setTimeout(timeout);
        }

        command.setJobScanWait(jobScanWait);
        command.setJobAge(jobAge);

        if (sortField != null) {
            command.setSortField(sortField);
        }

        try {
            // Keep-alive connections get the whole body in a single writeResponse call. Closing
            // connections let the command stream its response itself.
            if (useKeepAlive) {
                HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, command.getCommandResponseBytes(), outs, index, "text/html");
            } else {
                command.streamResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, outs, index, "text/html");
            }

        } catch (final IOException e) {
            // A write failure is logged and the method returns normally, so handleFapiRequest
            // still reports the keep-alive result.
            Logger.log(Level.FINE, "Caught IOException: " + e.getMessage());
        }
    }

    /**
     * @param up
     * @param queryKeys
     * @param outs
     * @param index
     * @param useKeepAlive
     */
    private void notifyPeer(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive)
    {
        Logger.log(Level.FINEST, "This is processNotifyPeerRequest().");

        // The bad-request path writes the cached BadRequest XML; a failure while writing it is
        // only logged.
        if ((up.getQuery() == null) && (queryKeys == null)) {
            try {
                Logger.log(Level.FINE, "Unable to process NotifyPeerRequest using query string: " + maskSecrets(up.toString()));
                HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, badRequestResponse.getBytes(), outs, index, "text/html");

            } catch (final IOException e) {
                Logger.log(Level.FINE, "While handling processNotifyPeerRequest(), caught IOException: " + e.getMessage());
            }
            return;
        }

        // The job described by the request is built straight from the query parameters and logged
        // field by field at FINER.
        final DocumentInfo docInfo = new DocumentInfo(queryKeys);

        Logger.log(Level.FINER, "The DocumentInfo object is created.");
        docInfo.logAllFields(Level.FINER);

        // The user name is tried under three spellings in turn: userName, username, then
        // user_name.
        String userName = queryKeys.get("userName");
        if (userName == null) {
            userName = queryKeys.get("username");
        }
        if (userName == null) {
            userName = queryKeys.get("user_name");
        }

        final String password = queryKeys.get("password");

        final NotifyPeerCommand command = new NotifyPeerCommand();
        command.setDocumentInfo(docInfo);
        command.setCredentials(new Credentials(userName, password));

        try {
            // The command's response bytes are sent as an HTTP 200 reply; a write failure is
            // logged, not rethrown.
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, command.getCommandResponseBytes(), outs, index, "text/html");

        } catch (final IOException e) {
            Logger.log(Level.FINE, "While handling processNotifyPeerRequest(), caught IOException: " + e.getMessage());
        }
    }

    /**
     * @param up
     * @param queryKeys
     * @param outs
     * @param index
     * @param useKeepAlive
     */
    private void replicateJob(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive) {

        DocumentInfo dip = null;

        if ((up.getQuery() == null) && (queryKeys == null)) {
            try {
                Logger.log(Level.FINE, "Unable to process ReplicateJobRequest using query string: " + maskSecrets(up.toString()));
                HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, badRequestResponse.getBytes(), outs, index, "text/html");

            } catch (final IOException e) {
                Logger.log(Level.FINE, "Caught IOException: " + e.getMessage());
            }
            return;
        }

        // The document description is built from every query parameter before the credentials are
        // checked, and logged at FINER.
        dip = new DocumentInfo(queryKeys);

        dip.logAllFields(Level.FINER);

        String userName = queryKeys.get("userName");
        if (userName == null) {
            userName = queryKeys.get("username");
        }
        if (userName == null) {
            userName = queryKeys.get("user_name");
        }

        final String password = queryKeys.get("password");

        final StringBuilder sb = new StringBuilder(0x40);
        // With valid credentials, success is answered at once. On a listener core the job is then
        // processed by the thread pool, so the returnCode of 0 confirms only that the job was
        // queued.
        if (FocusCommand.validateCredentials(new Credentials(userName, password))) {

            sb.append("<ReplicateJob ");
            sb.append(FocusCommand.getServerVersionAttribute());
            sb.append(" returnCode=\"0\" />");

            if (AppEnvironment.isListenerCore()) {
                // Prepare to handle the document
                initialize().submit(new ReplicateJobRunnable2(dip));
            }

        } else {
            // Invalid credentials produce the permission-denied XML, and no work is submitted.
            FocusCommand.addErrorResponseXML("ReplicateJob", "FAPIPermissionDenied", sb);
        }

        try {
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, sb.toString().getBytes(), outs, index, "text/html");

        } catch (final IOException e) {
            Logger.log(Level.FINE, "While handling replicateJobRequest(), caught IOException: " + e.getMessage());
        }
    }

    /**
     * Package-visible handle on the replication batch that is running; both cancel and
     * replicateJobs abort it, if it is still running, before clearing it.
     */
    ReplicateJobsCommand replicateJobsCommand = null;

    /**
     * @param up
     * @param queryKeys
     * @param contentEncoding
     * @param len
     *            data length (so we don't read more than this amount from the ins)
     * @param ins
     *            data input stream
     * @param outs
     */
    private void replicateJobs(final UrlParser up, final Map<String, String> queryKeys, final String contentEncoding, final int len,
            final InputStream ins, final OutputStream outs, final int index, final boolean useKeepAlive) {
        Logger.log(Level.FINER, "This is processReplicateJobsRequest().");
        Logger.log(Level.FINER, "ins class type is: " + ins.getClass().getName());

        if ((up.getQuery() == null) && (queryKeys == null)) {
            try {
                Logger.log(Level.FINE, "Unable to process ReplicateJobsRequest using query string: " + maskSecrets(up.toString()));
                HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, badRequestResponse.getBytes(), outs, index, "text/html");

            } catch (final IOException e) {
                Logger.log(Level.FINE, "While handling processReplicateJobRequest(), caught IOException: " + e.getMessage());
            }
            return;
        }

        String userName = queryKeys.get("userName");
        if (userName == null) {
            userName = queryKeys.get("username");
        }
        if (userName == null) {
            userName = queryKeys.get("user_name");
        }

        final String password = queryKeys.get("password");

        // Missing credentials are only logged here; validateCredentials below decides the outcome.
        if ((userName == null) || (password == null)) {
            Logger.log(Level.FINER, "processReplicateJobsRequest() did not get the userName and/or password?!");
        } else {
            Logger.log(Level.FINER, "processReplicateJobsRequest() got the userName and password - OK.");
        }

        final StringBuilder sb = new StringBuilder(0x40);
        if (FocusCommand.validateCredentials(new Credentials(userName, password))) {

            final ReplicateJobsCommand.XMLParserHandler xmlParser = new ReplicateJobsCommand.XMLParserHandler();

            final boolean isGzip = "gzip".equalsIgnoreCase(contentEncoding);
            try {

                Logger.log(Level.FINE, "processReplicateJobsRequest() is about to read and parse the XML...");

                // The stream from handleRequest is already buffered and is used as it is; any
                // other stream is wrapped.
                final InputStream wrappedInputStream = ins instanceof BufferedInputStream ? ins : new BufferedInputStream(ins);

                final ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream(32 * 1024);

                // The body is copied in 1 KiB reads until the stream ends, until at least len
                // bytes have arrived when len is positive, or until the collected text ends with a
                // blank line. For example, with len 2048 two full reads stop the loop.
                int bytesRead = 0;
                final byte inArray[] = new byte[1024];
                int theseBytes = 0;
                // read until the given length is reached or the data ends with an empty line
                while (-1 != (theseBytes = wrappedInputStream.read(inArray))) {
                    byteArrayBuffer.write(inArray, 0, theseBytes);
                    bytesRead += theseBytes;
                    if (((len > 0) && (bytesRead >= len)) || (byteArrayBuffer.toString().endsWith("\r\n\r\n"))) {
                        break;
                    }
                }

                InputStream repInputStream;
                // The gzip body is decompressed only after all of it has been buffered, then
                // parsed as XML into one DocumentInfo per job.
                if (isGzip) {
                    repInputStream = new GZIPInputStream(new ByteArrayInputStream(byteArrayBuffer.toByteArray()));
                } else {
                    repInputStream = new ByteArrayInputStream(byteArrayBuffer.toByteArray());
                }
                TextUtil.parseXml(repInputStream, xmlParser);
                final List<DocumentInfo> dips = xmlParser.getDocumentInfoList();
                Logger.log(Level.FINE, "... processReplicateJobsRequest() has read and parsed the XML; job list size: " + dips.size());

                sb.append("<ReplicateJobs ");
                sb.append(FocusCommand.getServerVersionAttribute());
                sb.append(" returnCode=\"0\" />");

                // On a listener core a batch that is still running is aborted first, so a single
                // replication batch is in progress at a time. The new batch runs on the pool and
                // receives this server.
                if (AppEnvironment.isListenerCore()) {
                    if ((this.replicateJobsCommand != null) && this.replicateJobsCommand.isRunning()) {
                        this.replicateJobsCommand.abort();
                        this.replicateJobsCommand = null;
                    }

                    // Prepare to handle the documents
                    initialize().submit(new ReplicateJobsRunnable2(this, dips));
                }

            } catch (final Exception e) {

                // Any read, decompression or parse failure is logged and answered with the
                // FAPIBadRequest error XML.
                final String str = "While processing ReplicateJobs request, caught exception: " + e.getClass().getName() + ": " + e.getMessage();

                Logger.log(Level.FINE, str);
                FocusCommand.addErrorResponseXML("ReplicateJobs", "FAPIBadRequest", sb);
            }

        } else {
            // Invalid credentials produce the permission-denied XML, and no data is read from the
            // body.
            FocusCommand.addErrorResponseXML("ReplicateJobs", "FAPIPermissionDenied", sb);
        }

        try {
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, sb.toString().getBytes(), outs, index, "text/html");

        } catch (final IOException e) {
            Logger.log(Level.FINE, "While handling processReplicateJobRequest(), caught IOException: " + e.getMessage());
        }
    }

    /**
     * This method handles the ClusterResynch FAPICommand. On a Listener the resynch itself runs in the background.
     * 
     * @param up the UrlParser that has the URL String
     * @param queryKeys a Map with key/value pairs
     * @param outs the OutputStream to respond on
     * @param index the encoding index
     * @exception IOException when there is a problem writing to the OutputStream
     */
    private void clusterResynch(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive) throws IOException

    {
        Logger.log(Level.FINER, "This is processClusterResynchRequest()");

        String userName = queryKeys.get("userName");
        if (userName == null) {
            userName = queryKeys.get("username");
        }
        if (userName == null) {
            userName = queryKeys.get("user_name");
        }
        final String password = queryKeys.get("password");

        // The response starts with an XML declaration, which replicateJob and replicateJobs do not
        // add.
        final StringBuilder sb = new StringBuilder(0x80);
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");

        final boolean authorized = FocusCommand.validateCredentials(new Credentials(userName, password));
        if (authorized) {

            // we immediately indicate that the cluster resynch has started
            sb.append("<ClusterResynch ");
            sb.append(FocusCommand.getServerVersionAttribute());
            sb.append(" returnCode=\"0\" />");

        } else {

            FocusCommand.addErrorResponseXML("ClusterResynch", "FAPIPermissionDenied", sb);

        }
        final String responseString = sb.toString();

        if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
            Logger.log(Level.FINER, "responseString is: " + responseString);
        }
        // The reply is written before the resynch task is submitted, so the client is not held
        // until the resynch finishes.
        HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, responseString.getBytes(), outs, index, "text/html");

        // schedule the ClusterResynch task to handle this
        if (authorized && AppEnvironment.isListenerCore()) {
            // The task runs only for authorised requests and only on a listener core.
            initialize().submit(new ResyncClusterRunnable());
        }
    }

    /**
     * This method handles the GetResynchTimestamp FAPICommand.
     * 
     * @param up the UrlParser that has the URL String
     * @param queryKeys a Map with key/value pairs
     * @param outs the OutputStream to respond on
     * @param index the encoding index
     * @exception Exception when there is a problem writing to the OutputStream
     */
    private void getResynchTimestamp(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive2) throws Exception
    {
        Logger.log(Level.FINEST, "This is processGetResynchTimestampRequest()");

        GetResynchTimestampCommand command2 = null;
        try {
            // The timestamp command is built through createCommand like the job commands, so an
            // unknown printer URI gets the UnknownURI reply.
            command2 = (GetResynchTimestampCommand) createCommand(GetResynchTimestampCommand.class, up, queryKeys, outs, index, useKeepAlive2);
            if (command2 == null) {
                return;
            }
        } catch (final ClassNotFoundException e) {
            Logger.log(Level.FINER, e.getMessage(), e);
            return;
        }
        final GetResynchTimestampCommand command = command2;

        HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive2, command.getCommandResponseBytes(), outs, index, "text/html");
    }

    /**
     * This method will respond to the GetServerStatus command with stats about the server.
     * An IOException while sending the response is logged.
     * 
     * @param up the URL request
     * @param queryKeys a key/value pair of variables passed on this query
     * @param outs the client socket's OutputStream
     * @param index the compression indicator
     */
    private void getServerStatus(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive) {

        Logger.log(Level.FINEST, "This is processGetServerStatusRequest()");

        String key = queryKeys.get("userName");
        if (key == null) {
            key = queryKeys.get("username");
        }
        if (key == null) {
            key = queryKeys.get("user_name");
        }

        // A missing user name becomes the empty string, while the password may stay null; the
        // command receives both.
        if (key == null) {
            key = "";
        }
        final String password = queryKeys.get("password");

        final GetServerStatusCommand command = new GetServerStatusCommand(new Credentials(key, password));

        try {
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, command.getCommandResponseBytes(), outs, index, "text/html");

        } catch (final IOException e) {
            Logger.log(Level.FINE, "While handling processGetServerStatusRequest(), caught IOException: " + e.getMessage());
        }
    }

    /**
     * This method is a default for the Unknown FAPI Request Command.
     * An IOException while sending the response is logged.
     * 
     * @param queryKeys a key/value pair of variables passed on this query
     * @param outs the client socket's OutputStream
     * @param index the encoding index
     */
    private void unknownRequest(final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive) {
        // The element name UnknownRequest and the FAPIUnknownFAPICommand error are fixed, whatever
        // command was asked for.
        final StringBuilder sb = new StringBuilder(0x40);
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
        FocusCommand.addErrorResponseXML("UnknownRequest", "FAPIUnknownFAPICommand", sb);
        final String responseString = sb.toString();

        try {
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, responseString.getBytes(), outs, index, "text/html");

        } catch (final IOException e) {
            Logger.log(Level.FINE, "While handling processUnknownRequest(), caught IOException: " + e.getMessage());
        }
    }

    /**
     * This method will return a FAPI XML response back to the FAPI requestor. It will specify that the printer URI of the request is unknown.
     * 
     * @param commandName The UnknownURI error occured while processing this function.
     * @return String the XML response as defined above.
     */
    private String buildUnknownUriResponse(final String commandName) {
        // The element name is the command class name without its Command suffix, for example
        // GetJob.
        final StringBuilder sb = new StringBuilder(0x80);
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
        FocusCommand.addErrorResponseXML(stripCommandSuffix(commandName), "FAPIUnknownURI", sb);

        return sb.toString();
    }

    /**
     * Only the last occurrence of Command is cut off, and only when the name ends with it. For
     * example, "GetJobCommand" gives "GetJob", and "Status" is returned unchanged.
     */
    private String stripCommandSuffix(String commandName) {
        if (commandName.endsWith("Command")) {
            final int stripAt = commandName.lastIndexOf("Command");
            commandName = commandName.substring(0, stripAt);
        }
        return commandName;
    }

    /**
     * When the config message contains a quote, its first character and everything from its last
     * quote on are removed. The field name and a closing ." are then appended, so the field name
     * ends the attribute value the message opened. The element is named after the full class name,
     * Command suffix included.
     */
    private String badParameterResponse(final String cmdString, final String f) {
        String message = AppEnvironment.getConfigObject("FAPIBadParameter").getMessage();

        if (message.lastIndexOf("\"") > -1) {
            message = message.substring(1, message.lastIndexOf("\""));
        }
        final StringBuilder sb = new StringBuilder(0x80);
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
        sb.append("<");
        sb.append(cmdString);
        sb.append(" ");

        sb.append(message);
        sb.append(f);
        sb.append(".\" />");

        return sb.toString();
    }

    /**
     * Used when the command object cannot be created by reflection; the reply is a generic
     * processing error under the UnknownError element.
     */
    private String buildInternalErrorResponse() {
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
        FocusCommand.addErrorResponseXML("UnknownError", "FAPIProcessingError", sb);

        return sb.toString();
    }

    /*
     * This method looks at the URL parameters as well as the query keys to create a FocusCommand object.
     * If the request is bad, an error response is written and null is returned.
     */
    private FocusCommand createCommand(final Class<?> commandClass, final UrlParser up, final Map<String, String> queryKeys, final OutputStream outs, final int index, final boolean useKeepAlive) throws Exception {

        // Reads every parameter that the shared command types take, rejects bad values with an
        // error reply, and then picks a constructor by reflection. A null return always means a
        // response has already been written.
        String data;
        String val;

        val = queryKeys.get("clientSWName");
        final String clientSWName = val;

        val = queryKeys.get("clientSWVer");
        final String clientSWVer = val;

        val = queryKeys.get("printerURI");
        String printerURI = val;

        String userName = queryKeys.get("userName");
        if (userName == null) {
            userName = queryKeys.get("username");
        }
        if (userName == null) {
            userName = queryKeys.get("user_name");
        }

        val = queryKeys.get("password");
        final String password = val;

        val = queryKeys.get("endUserName");
        final String endUserName = val;

        val = queryKeys.get("endUserPassword");
        final String endUserPwd = val;

        // PTID is read in either of two spellings, upper or lower case; an empty value is rejected
        // further down.
        data = queryKeys.get("PTID");
        if (data == null) {
            data = queryKeys.get("ptid");
        }
        final String ptid = data;

        // Stays 0 when the parameter is missing or not numeric, and the command keeps its own
        // default because only values above 0 are applied.
        data = queryKeys.get("timeout");
        int timeout = 0;

        final String strTimeout = data;
        if (strTimeout != null) {
            try {
                timeout = Integer.parseInt(strTimeout);
            } catch (final NumberFormatException nfe) {
                // ignore
            }
        }

        // A jobID that is not a number ends the request with a bad-parameter reply that names
        // jobID. A missing jobID leaves the INVALID_JOB_ID marker.
        data = queryKeys.get("jobID");
        Integer jobID = JobCommand.INVALID_JOB_ID;
        if (data != null) {
            try {
                jobID = new Integer(data);
            } catch (final NumberFormatException nfe) {
                Logger.log(Level.FINER, "badParameterInRequest response - could not parse jobID");
                final String response = badParameterResponse(simpleClassName(commandClass), "jobID");
                HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, response.getBytes(), outs, index, "text/html");
                return null;
            }
        }

        val = queryKeys.get("releaseCode");
        final String releaseCode = val;

        data = queryKeys.get("jobScanWait");
        int jobScanWait = -1;

        if (data != null) {
            try {
                jobScanWait = Integer.parseInt(data);
            } catch (final NumberFormatException nfe) {
                Logger.log(Level.FINER, "Unable to parse jobScanWait - using default of -1.");
            }
        }

        Logger.log(Level.FINER, "preProcess... printerURI is: " + printerURI);
        // A PTID parameter that is present but empty is rejected, rather than being treated as
        // absent.
        if ((ptid != null) && (ptid.length() == 0)) {
            Logger.log(Level.FINER, "badParameterInRequest response - PTID present but empty?!");
            final String response = badParameterResponse(simpleClassName(commandClass), "PTID");
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, response.getBytes(), outs, index, "text/html");
            return null;
        }

        // registers or refreshes the printer list of a Director with valid credentials; the returned URIs are not used here
        if ((printerURI != null) && FocusCommand.validateCredentials(new Credentials(userName, password))) {
            updateDirectorPrinters(userName, printerURI, timeout);
        }

        // without a printerURI parameter, the request path names the printer
        if ((printerURI == null) || (printerURI.length() == 0)) {
            // With no usable printerURI, the request path supplies it with one leading slash
            // removed, so a path "/" gives an empty name.
            final String url = up.getPath();
            if (url.length() > 0) {
                data = url.substring(url.charAt(0) == '/' ? 1 : 0);
            } else {
                data = "";
            }
            printerURI = data;
            data = null;
        }

        if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
            Logger.log(Level.FINER, "preProcess... printerURI is: " + printerURI);
        }

        // an unknown printer gets an UnknownURI response and no command
        if (printerURI != null) {
            // Only a non-empty name other than "/" is checked against the known destinations. An
            // unknown one gets the UnknownURI reply, while an empty name passes through to the
            // command.
            if (printerURI.length() != 0) {
                if (!printerURI.equals("/")) {
                    if (IPPOperation.findDestination(printerURI) == null) {

                        Logger.log(Level.FINER, "unknownURI response");
                        data = buildUnknownUriResponse(simpleClassName(commandClass));
                        HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, data.getBytes(), outs, index, "text/html");
                        return null;
                    }
                }
            }
        }
        // If endUser credentials are present in request, store these for client update
        Credentials endUserCredentials = null;

        // End user credentials are used only when both the name and the password are present.
        if ((endUserName != null) && (endUserPwd != null)) {
            endUserCredentials = new Credentials(endUserName, endUserPwd);
        }

        if (AppEnvironment.getLogLevel().isAtLeast(Level.FINEST)) {
            Logger.log(Level.FINEST, "About to construct FocusCommand object.");
        }

        FocusCommand fc = null;
        try {

            // The constructor is chosen by priority. A PTID uses the (String, Credentials) form, a
            // valid jobID uses (printer URI, Integer), and otherwise the no-argument constructor
            // is used. For example, DeleteJob with jobID=42 and printerURI=p builds the command
            // from "p" and 42.
            if ((ptid != null) && (ptid.length() != 0)) {

                fc = (FocusCommand) commandClass.getConstructor(String.class, Credentials.class).newInstance(ptid, new Credentials(userName, password));

                if (fc instanceof JobCommand) {
                    ((JobCommand) fc).setPrinterURI(printerURI);
                }

            } else if ((jobID != null) && !jobID.equals(JobCommand.INVALID_JOB_ID)) {

                fc = (FocusCommand) commandClass.getConstructor(String.class, Integer.class).newInstance(printerURI, jobID);
                fc.setCredentials(new Credentials(userName, password));

            } else {

                fc = (FocusCommand) commandClass.getConstructor((Class[]) null).newInstance((Object[]) null);
                fc.setCredentials(new Credentials(userName, password));
            }
            // The client software name and version are URL-decoded before they are stored.
            if (clientSWName != null) {
                fc.setClientSWName(FocusCommand.safeURLDecoder(clientSWName));
            }

            if (clientSWVer != null) {
                fc.setClientSWVer(FocusCommand.safeURLDecoder(clientSWVer));
            }

            if (endUserCredentials != null) {
                fc.setEndUserCredentials(endUserCredentials);

            } else {
                // without explicit end user credentials, the request's credentials are used
                fc.setEndUserCredentials(new Credentials(userName, password));
            }

            if (timeout > 0) {
                fc.setTimeout(timeout);
            }

            if (releaseCode != null) {
                fc.setReleaseCode(FocusCommand.safeURLDecoder(releaseCode));
            }

            // jobScanWait is always set, and is -1 when the parameter was missing or not numeric.
            fc.setJobScanWait(jobScanWait);

        } catch (final NoSuchMethodException e) {

            // Each of the four reflection failures, such as a command class lacking the
            // constructor it needs, is logged and answered with the internal-error XML, and null
            // is returned.
            Logger.log(Level.FINER, e.getMessage(), e);
            data = buildInternalErrorResponse();
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, data.getBytes(), outs, index, "text/html");

            return null;

        } catch (final InstantiationException e) {

            Logger.log(Level.FINER, e.getMessage(), e);
            data = buildInternalErrorResponse();
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, data.getBytes(), outs, index, "text/html");

            return null;

        } catch (final IllegalAccessException e) {

            Logger.log(Level.FINER, e.getMessage(), e);
            data = buildInternalErrorResponse();
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, data.getBytes(), outs, index, "text/html");

            return null;

        } catch (final InvocationTargetException e) {

            Logger.log(Level.FINER, e.getMessage(), e);
            data = buildInternalErrorResponse();
            HttpUtil.writeResponse(true, this.httpVersion.get(), "200", false, useKeepAlive, data.getBytes(), outs, index, "text/html");

            return null;
        }

        return fc;

    }

    /**
     * Keeps the text after the last dot; for example, a class named pkg.GetJobCommand gives
     * "GetJobCommand".
     */
    private String simpleClassName(final Class<?> clazz) {
        return clazz.getName().substring(clazz.getName().lastIndexOf(".") + 1);
    }

    /**
     * This method registers a Director, identified by its serial number, with the printers it reports, or updates the
     * printers of a Director that is already known. The printers may be reported as XML or as a (Base64 encoded) URI list.
     * 
     * @param dppServerId the Director's serial number
     * @param printerURIList the printers reported by the Director
     * @param currentTimeout the timeout stored with a newly added Director
     * @return the reported printer URIs, or null if nothing was recorded
     * @exception Exception when the reported data cannot be processed
     */
    @SuppressWarnings("unchecked")
    private String[] updateDirectorPrinters(final String dppServerId, final String printerURIList, final int currentTimeout) throws Exception {

        Logger.log(Level.FINEST, "This is checkDirectorCommunication()...");

        // A missing ID or list records nothing and returns null, so callers keep their own URI
        // list.
        if ((dppServerId == null) || (dppServerId.length() == 0)) {
            return null;
        }
        if ((printerURIList == null) || (printerURIList.length() == 0)) {
            return null;
        }

        String[] printerURIs = null;

        String decodedList;
        try {
            // The list is first treated as Base64; if decoding fails, the raw text is used. The
            // trimmed result decides below whether the report is XML.
            decodedList = Base64.decode(printerURIList);
        } catch (final Exception e) {
            decodedList = printerURIList;
        }
        final String uriData = decodedList.trim();
        boolean recorded = false;
        Logger.log(Level.FINER, "Looks like useful data; directorID: " + dppServerId + " and printerURI: " + uriData);

        try {
            // Only an ID that verifies as a serial number is recorded. GetJobs passes the user
            // name here, so an ordinary user name returns null without changing anything.
            if (SerialNumber.verify(dppServerId)) {
                Logger.log(Level.FINE, "A Director is communicating... serial number: " + dppServerId);
                final DirectorEntry director = ClientReplicator.getInstance().getDirectors().get(dppServerId);
                if (director == null) {
                    Logger.log(Level.FINER, "This is a new Director; adding to list...");
                    List printers = new ArrayList<>();
                    if (uriData == null) {
                        recorded = false;
                    } else if (uriData.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")) {
                        Logger.log(Level.FINER, "Director reported using XML...");
                        final DestinationXmlHandler handler = new DestinationXmlHandler();
                        TextUtil.parseXml(new ByteArrayInputStream(uriData.getBytes()), handler);
                        Logger.log(Level.FINER, "... we parsed some destinations: " + handler.getDestinations().size());
                        printers = handler.getDestinations();
                        final int size = printers.size();
                        printerURIs = new String[size];
                        for (int i = 0; i < size; i++) {
                            // Each parsed destination's name becomes one entry of the returned URI
                            // array, in the order parsed.
                            printerURIs[i] = ((Destination) printers.get(i)).sollavikName;
                        }
                        recorded = true;
                    } else {
                        Logger.log(Level.FINER, "Director did not use XML to report.");
                        printerURIs = JobsCommand.getPrinterURIs(printerURIList);
                        final int length = printerURIs.length;
                        for (int i = 0; i < length; i++) {
                            Logger.log(Level.FINER, "Adding printer to this Director's list: " + printerURIs[i]);
                            printers.add(Destination.fromPrinterURI(printerURIs[i]));
                            Logger.log(Level.FINER, "... added printer to the list.");
                        }
                        recorded = true;
                    }
                    // The new Director is stored with its printers and the timeout from the
                    // request, and its timestamp is set at once.
                    ClientReplicator.getInstance().addDirector(dppServerId, printers, currentTimeout);
                    ClientReplicator.getInstance().updateTimestamp(dppServerId);
                    Logger.log(Level.FINER, "... added Director to the list.");
                } else {
                    Logger.log(Level.FINER, "We already know this Director.");
                    if (uriData == null) {
                        recorded = false;
                    } else if (uriData.startsWith("<?xml version=\"1.0\" encoding=")) {
                        Logger.log(Level.FINER, "Director reported using XML...");
                        final DestinationXmlHandler handler = new DestinationXmlHandler();
                        TextUtil.parseXml(new ByteArrayInputStream(uriData.getBytes()), handler);
                        Logger.log(Level.FINER, "... we parsed some destinations: " + handler.getDestinations().size());
                        final List printers = handler.getDestinations();
                        // An XML report replaces the known Director's destination list as a whole.
                        director.destinations = printers;
                        final int size = printers.size();
                        printerURIs = new String[size];
                        for (int i = 0; i < size; i++) {
                            printerURIs[i] = ((Destination) printers.get(i)).sollavikName;
                        }
                        recorded = true;
                    } else {
                        Logger.log(Level.FINER, "Director did not use XML to report.");
                        printerURIs = JobsCommand.getPrinterURIs(printerURIList);
                        // The list is cleared first, so the hasPrinter check below only drops
                        // duplicates within this one report. For example, a report of a, b, a ends
                        // as [a, b].
                        director.destinations.clear();
                        final int length = printerURIs.length;
                        for (int i = 0; i < length; i++) {
                            if (director.hasPrinter(printerURIs[i])) {
                                Logger.log(Level.FINER, "We already know this printer: " + printerURIs[i]);
                            } else {
                                Logger.log(Level.FINER, "Adding printer to this Director's list: " + printerURIs[i]);
                                director.destinations.add(Destination.fromPrinterURI(printerURIs[i]));
                                Logger.log(Level.FINER, "... added printer to the list.");
                            }
                        }
                        recorded = true;
                    }
                    Logger.log(Level.FINER, "Updating timestamp for Director with ID: " + dppServerId);
                    ClientReplicator.getInstance().updateTimestamp(dppServerId);
                }
                // The directorSetting value is read again and stored for every verified Director
                // on each contact.
                final String setting = ConfigManager.getStore().getString(ConfigSettings.directorSetting);
                ClientReplicator.getInstance().setDirectorSetting(dppServerId, setting);
            } else {
                Logger.log(Level.FINE, "The directorID did not verify as a valid serial number.");
                recorded = false;
            }
        } catch (final Exception e) {
            Logger.log(Level.FINE, "checkDirectorCommunication() caught exception: " + e.getClass().getName() + ": " + e.getMessage());
            throw e;
        } catch (final Throwable t) {
            AppEnvironment.shutdown(false);
        }
        Logger.log(Level.FINEST, "... leaving.");
        // The URIs are returned only if the report was recorded; every other outcome returns null.
        return recorded ? printerURIs : null;
    }

    private String getClientAddress(final Socket socket) {
        String adrText;
        // A null socket, or one whose address is null, is logged with a placeholder in place of an
        // address.
        if ((socket == null) || (socket.getInetAddress() == null)) {
            adrText = "( unknown ip )";
        } else {
            adrText = socket.getInetAddress().getHostAddress();
        }
        return adrText;
    }

    private int getClientPort(final Socket socket) {
        int port;
        // -1 stands for a missing socket; otherwise this is the remote port the socket reports.
        if (socket == null) {
            port = -1;
        } else {
            port = socket.getPort();
        }
        return port;
    }

    private String getRequestCharset(final Rfc822Header header) {
        String charset = "utf-8";
        final String contentType = header.getHeader("content-type");
        // The charset is whatever follows charset= up to the next ';', trimmed, and defaults to
        // utf-8. For example, "text/plain; charset=ISO-8859-1; x=y" gives "ISO-8859-1".
        if ((contentType != null) && (contentType.indexOf("charset=") > -1)) {
            String tmp = contentType.substring(contentType.indexOf("charset=") + 8);
            if (tmp.indexOf(";") > -1) {
                tmp = tmp.substring(0, tmp.indexOf(";"));
            }
            charset = tmp.trim();
        }
        return charset;
    }

    // hides password values (password, endUserPassword) before request data is written to the log
    private static String maskSecrets(final String text) {
        if (text == null) {
            return null;
        }
        // The match ignores case, and every key that ends in password= is caught, endUserPassword
        // included. The value up to the next '&' or whitespace is replaced, so
        // "a=1&PASSWORD=abc&b=2" becomes "a=1&PASSWORD=***&b=2". Null input returns null.
        return text.replaceAll("(?i)(password=)[^&\\s]*", "$1***");
    }
}
