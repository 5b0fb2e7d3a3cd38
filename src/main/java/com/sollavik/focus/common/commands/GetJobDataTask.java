package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.common.util.AsyncStreamWriter;
import com.sollavik.focus.common.util.FileUtils;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.HttpUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.zip.GZIPInputStream;

/**
 * <b>SUMMARY</b><br>
 * Handles httpclient communications between a server and a remote listener, when the server requests that the remote
 * listener transmit a job. Receives the job file data from the remote listener and stores it in a file.
 * 
 * <p>
 * <b>DETAILS</b><br>
 * Handles all tasks related to receiving a print job from a remote device, including ensuring the incoming data is
 * as expected (contains job file data rather than an xml response envelope, and the expected number of bytes) and
 * finally saving it to a file.
 */
public class GetJobDataTask extends AsynchronousTask {

    private static final String TEMP_FILE_NAME = "tempfile.tmp";
    RemoteListenerSettings remoteListener;
    private boolean trustAllSSLCerts;

    private String userName;

    private String password;

    private DocumentInfo thisDocument;

    private double originalFileSize;
    /**
     * Written by abortDownload() on another thread and read by the download loop without
     * synchronization or volatile, so the loop is only guaranteed to see the change once memory
     * happens to be flushed.
     */
    private boolean abortDownload = false; // set to true to abort download
    /**
     * Public so listeners can read progress in taskUpdate; on a resumed download it starts at the
     * existing temp file length, not zero.
     */
    public long bytesAccumulated = 0; // number of bytes received
    public boolean receivedNonJobData = false;
    private boolean allowResume = false;
    private HttpClient httpClient = null;
    private DocumentInfo documentInfo = null;

    /**
     * Reflection handles cached by collectorIsAlive() so the lookup runs at most once per task;
     * theInstance stays null until getInstance returns a non-null value.
     */
    Class<?> theClass = null;
    Method getInstance = null;
    Method isAlive = null;
    Object theInstance = null;

    /**
     * Creates an instance of this task.
     * 
     * @param listener the listener that should be notified of important task events
     * @param remoteListener the remote listener that sends the job data
     * @param trustAllSSLCerts whether all SSL certificates are trusted
     * @param userName the user name sent with the request
     * @param password the password sent with the request
     * @param document the job whose data is downloaded
     * @param originalFileSize the expected size of the job data, in kilobytes
     * @param allowResume whether a partial download may be resumed
     */
    public GetJobDataTask(TaskListener listener, RemoteListenerSettings remoteListener, boolean trustAllSSLCerts, String userName, String password,
        DocumentInfo document, double originalFileSize,
        boolean allowResume) {
        super(listener);

        // The task ID is the job ID, so two tasks for the same job share an ID and a temp file
        // name.
        taskID = document.jobId;
        poolName = "GetJobDataTask"; //$NON-NLS-1$
        maxActiveCount = 10;
        // Allows five minutes, much longer than a plain getJob request, because the whole job file
        // is transferred.
        timeout = 300000;
        retryNumber = 0;
        maxRetries = 0;
        status = 0;
        statusMessage = ""; //$NON-NLS-1$
        setName(poolName + document.jobId);

        this.remoteListener = remoteListener;
        this.trustAllSSLCerts = trustAllSSLCerts;
        this.userName = userName;
        this.password = password;
        this.thisDocument = document;
        this.documentInfo = document;
        this.originalFileSize = originalFileSize;
        this.allowResume = allowResume;

    }

    /**
     * Sends a request to the remote listener and expects the response stream to contain the data for the job. The
     * received job data is saved to the file identified by {@link #getTempFileName()}.
     */
    @Override
    public void run() {

        // Only the channel-based variant runs; run(boolean) is not called from this class.
        run_ByteChannel();
    }

    private void run(boolean useWriterThread) {
        initBeforeRun();
        Logger.log(Level.FINER, "Starting get job data task."); // $NON-NLS-1$
        byte[] buff = null;
        InputStream in = null;
        boolean fileHeaderStarted = false;
        StringBuilder fileHeaderSB = null;
        // originalFileSize is in kilobytes and may be fractional; for example 1.5 KB becomes 1536
        // bytes, and the cast truncates any remainder below one byte.
        long originalFileSizeBytes = (long)(originalFileSize * 1024); // convert to bytes
        long lastUpdateTime = 0;
        File tempFile = null;
        String filename = null;
        OutputStream out = null;
        AsyncStreamWriter writer = null;
        int b = 0;
        int recvLen = 0;

        try {
            buff = new byte[32768];

            fileHeaderStarted = true;
            // The argument is a capacity, the length of the XML declaration prefix, so the header
            // buffer holds roughly one probe's worth of text without growing.
            fileHeaderSB = new StringBuilder("<?xml version=\"1.0\" encoding=".length());
            tempFile = new File(getTempFileName());

            boolean append = false;
            // Resume only when the caller allows it and the job was left PARTIAL; otherwise the
            // file is truncated and counting starts from zero.
            if (allowResume && documentInfo.status == DocumentInfo.STATUS_PARTIAL) {
                if (tempFile.exists()) { // use the existing file size for bytes accumulated
                    bytesAccumulated = tempFile.length();
                    append = true;
                }
            }
            // The stream is opened before the request is sent, so a connection failure still
            // leaves an empty or truncated temp file, which the catch block deletes when nothing
            // was received.
            out = new BufferedOutputStream(new FileOutputStream(tempFile, append), 32768);

            if (useWriterThread) {
                writer = new AsyncStreamWriter(out, 100);
                writer.start();
            }

            if (AppEnvironment.isDirectorCore()) {
                documentInfo.status = DocumentInfo.STATUS_DOWNLOADING;
                PJAFileWriterLocator.getPJAFileWriter().updateJob(documentInfo, true, true, false);
            }

            // send out the GetJobData command so remote listener can begin transmission of job data
            String request = getGetJobDataRequest(); // get request URL

            if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
                Logger.log(Level.FINER, "GetJobData Request string is: " + request); //$NON-NLS-1$
            }

            String transactionURL = remoteListener.getBaseUrl(); // get remote listener base URL

            if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
                Logger.log(Level.FINER, "transactionURL is: " + transactionURL); //$NON-NLS-1$
            }

            httpClient = new HttpClient(transactionURL, request);
            httpClient.setTrustAllCerts(trustAllSSLCerts);
            
            /*
             * If the document is downloadable, request GZIP compression
             */
            if (this.documentInfo.isDownloadable()) {
            	httpClient.setAcceptEncoding(2);
            } else {
            	httpClient.setAcceptEncoding(0);
            }
            
            if (remoteListener.networkGatewayEnabled) {
                httpClient.setUsername(remoteListener.networkGatewayUsername);
                httpClient.setPassword(remoteListener.networkGatewayPassword);
            }   

            httpClient.connect();
            
            /*
             * If the response is GZIP encoded, create a GzipInputStream.
             */ 
            if (httpClient.getContentEncoding() == 2) {
                in = new GZIPInputStream(httpClient.getInputStream(), 32768);
            } else {
                in = new BufferedInputStream(httpClient.getInputStream(), 32768);
            }

            Logger.log(Level.FINEST, "About to read from InputStream()..."); //$NON-NLS-1$
            // The first chunks are checked for an XML envelope before being trusted as job data;
            // the check stops once more than the prefix length has been seen.
            while (-1 != (recvLen = in.read(buff))) {

                if (fileHeaderStarted) {
                    // Instead of the desired job data, we may receive unrelated text, such as an xml response
                    // envelope - if so, discard the connection and throw an exception
                    fileHeaderSB.append(new String(buff, 0, recvLen));
                    // Only a match at offset 0 counts; the prefix appearing later in binary job
                    // data is ignored.
                    if (fileHeaderSB.indexOf("<?xml version=\"1.0\" encoding=") == 0) {
                        // we start with'<?xml version="1.0" encoding=' - this is probably an xml reply envelope
                        status = 4;
                        // discard connection
                        HttpUtil.cleanupHandler(httpClient);

                        if (writer != null) {
                                try {
                                    writer.abort();
                                } catch (IOException e) {
                        }
                    }
                        try {
                            out.close();
                        } catch (Throwable t) {
                        }
                        FileUtils.deleteFile(tempFile);

                        Logger.log(Level.FINER, "Unexpected data encountered while downloading job with ID: " //$NON-NLS-1$
                            + documentInfo.jobId + " - " + fileHeaderSB.toString()); //$NON-NLS-1$
                        
                        receivedNonJobData = true;
                        
                        throw new Exception("Did not receive job data!"); //$NON-NLS-1$
                            }
                            // We have received more bytes than the xml declaration header that do not match the
                            // pattern of an xml response envelope, so assume we got the desired job data
                    if (fileHeaderSB.length() > "<?xml version=\"1.0\" encoding=".length()
                        || bytesAccumulated > "<?xml version=\"1.0\" encoding=".length()) {
                        fileHeaderStarted = false;
                        fileHeaderSB = null;
                            }
                }

                Logger.log(Level.FINEST, "Received job data bytes, count: " + recvLen); //$NON-NLS-1$
                bytesAccumulated += recvLen;

                if (writer == null) {
                    out.write(buff, 0, recvLen);
                } else {
                    // Each chunk is copied because buff is reused by the next read while the
                    // writer thread may still be holding the previous chunk.
                    byte[] buff2 = new byte[recvLen];
                    System.arraycopy(buff, 0, buff2, 0, recvLen);
                    writer.write(buff2);
                }

                // Progress updates and the collector check are throttled to about once per second;
                // lastUpdateTime starts at 0, so the first chunk always triggers them.
                if (System.currentTimeMillis() - lastUpdateTime > (1000)) {
                    updateDispatchTime();
                    if (taskListener != null) {
                        taskListener.taskUpdate(this);
                    }

                    // ensure that the collector is still operating
                    if (AppEnvironment.isDirectorCore() && !collectorIsAlive()) {
                        Logger.log(Level.FINE, "Aborting job data download; collector is not running?!"); //$NON-NLS-1$
                        // Leaving the loop early is caught by the size check after the loop, which
                        // then fails the task as incomplete.
                        break;
                    }

                    lastUpdateTime = System.currentTimeMillis();
                }

                // check to determine if abort has been requested
                if (abortDownload) {
                    // discard data
                    status = 4;
                    if (writer != null) {
                        try {
                            writer.abort();
                        } catch (IOException e) {
                        }
                    }
                    try {
                        out.close();
                    } catch (Throwable t) {
                    }
                    FileUtils.deleteFile(tempFile);

                    throw new Exception("Job data reception aborted!"); //$NON-NLS-1$
                }

                // ----------------------------------------------------------------------------
                // check to be sure we have received the whole file
                // ----------------------------------------------------------------------------
                if (bytesAccumulated >= originalFileSizeBytes) {
                    // download is complete, break from loop
                    Logger.log(Level.FINER, "Job data download complete - received entire file."); //$NON-NLS-1$
                    break;
                }
            } // end loop -- there is no more incoming data

            if (writer != null) {
                writer.finish();
            }

            try {
                out.close();
            } catch (Throwable t) {
            }
            
            /*
             * Use the number of bytes actually received for the data transmission statistics.
             */
            if (documentInfo.transmittedSize == 0.0 ||
                AppEnvironment.isDirectorCore()) {

                documentInfo.transmittedSize = ((double)bytesAccumulated / 1024.0);
                
            }
              
            updateDispatchTime();
            if (taskListener != null) {
                taskListener.taskUpdate(this);
            }

            if (bytesAccumulated < originalFileSizeBytes) {
                // download was not complete; throw exception
                status = 4;
                throw new Exception("Did not receive entire job file!"); //$NON-NLS-1$
            }

            if (AppEnvironment.isListenerCore()) {
            }
            // Only a task still in status 2 becomes 3; a status already set to 4 is left
            // unchanged.
            if (status == 2) {
                status = 3;
            }

        } catch (Exception e) {
            Logger.log(Level.FINE, "While processing GetJobDataTask, caught Exception: " + e.getClass().getName() //$NON-NLS-1$
                + " - " + e.getMessage()); //$NON-NLS-1$
            // If bytesAccumulated matches the original file size, the download is treated as complete
            if (writer != null) {
                try {
                    writer.abort();
                } catch (IOException e1) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception err) {
                }
            }
            out = null;

            // An exception raised after the full byte count was received, for example while
            // closing, still counts as success.
            if (bytesAccumulated == originalFileSizeBytes) {
                if (status == 2) {
                    status = 3;
                }
            } else {
                if (bytesAccumulated > 0) {
                    Logger.log(Level.FINE, "GetJobDataTask has FAILED: " + e.getMessage()); //$NON-NLS-1$
                    Logger.log(Level.FINE,
                        "Received " + bytesAccumulated + " out of " + ((long)(originalFileSize * 1024)) + " bytes expected."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    // failed in the middle of the job; keep the temp file only if resuming is allowed
                    if (allowResume) {
                        if (AppEnvironment.isDirectorCore()) {
                            // set document status to PARTIAL
                            documentInfo.status = DocumentInfo.STATUS_PARTIAL;
                            PJAFileWriterLocator.getPJAFileWriter().updateJob(documentInfo, true, true, false);
                        }
                    } else {
                        // no resume allowed, delete the file
                        if (tempFile != null) {
                            FileUtils.deleteFile(tempFile);
                        }
                        if (AppEnvironment.isDirectorCore()) {
                            PJAFileWriterLocator.getPJAFileWriter().removeJob(documentInfo.jobId, false, false);
                        }
                    }
                    status = 4;
                } else {
                    // Failed to download anything, so remove file.
                    if (tempFile != null) {
                        FileUtils.deleteFile(tempFile);
                    }
                    if (AppEnvironment.isDirectorCore()) {
                        PJAFileWriterLocator.getPJAFileWriter().removeJob(documentInfo.jobId, false, false);
                    }
                    status = 4;
                }
            }
        } finally {
            if (writer != null && !writer.isFinished()) {
                try {
                    writer.finish();
                } catch (IOException e) {
                }
            }
            buff = null;
            if (out != null) {
                try {
                    out.close();
                } catch (Exception err) {
                }
            }
            out = null;
            in = null;
            HttpUtil.cleanupHandler(httpClient);
            // An explicit collection hint after each download, which may be large.
            System.gc();
        }

        // Completion is reported only once retries are used up or the status is final; with
        // maxRetries 0 it is always reported.
        if (taskListener != null && (retryNumber >= maxRetries || isFinalStatus())) {
            taskListener.taskComplete(this);
        }
    }

    private void run_ByteChannel() {
        initBeforeRun();
        Logger.log(Level.FINER, "Starting get job data task."); // $NON-NLS-1$
        InputStream in = null;
        // Same kilobyte-to-byte conversion as run(boolean); the completion test compares against
        // this truncated value.
        long originalFileSizeBytes = (long)(originalFileSize * 1024); // convert to bytes
        long lastUpdateTime = 0;
        File tempFile = null;
        WritableByteChannel channel = null;

        try {

            String request = getGetJobDataRequest(); // get request URL

            if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
                Logger.log(Level.FINER, "GetJobData Request string is: " + request); //$NON-NLS-1$
            }

            String transactionURL = remoteListener.getBaseUrl(); // get remote listener base URL

            if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
                Logger.log(Level.FINER, "transactionURL is: " + transactionURL); //$NON-NLS-1$
            }

            httpClient = new HttpClient(transactionURL, request);
            httpClient.setTrustAllCerts(trustAllSSLCerts);

            if (this.documentInfo.isDownloadable()) {
                httpClient.setAcceptEncoding(2);
            } else {
                httpClient.setAcceptEncoding(0);
            }

            if (remoteListener.networkGatewayEnabled) {
                httpClient.setUsername(remoteListener.networkGatewayUsername);
                httpClient.setPassword(remoteListener.networkGatewayPassword);
            }

            // In this variant the request is sent before the temp file is opened, so a connection
            // failure leaves any partial file from an earlier attempt untouched until the catch
            // block runs.
            httpClient.connect();

            tempFile = new File(getTempFileName());
            boolean append = false;
            if (allowResume && documentInfo.status == DocumentInfo.STATUS_PARTIAL) {
                if (tempFile.exists()) { // use the existing file size for bytes accumulated
                    bytesAccumulated = tempFile.length();
                    append = true;
                }
            }

            // The file channel wraps a buffered stream, so data may reach the disk only when the
            // channel is closed.
            channel = Channels.newChannel(new BufferedOutputStream(new FileOutputStream(tempFile, append), 32768));

            if (AppEnvironment.isDirectorCore()) {
                documentInfo.status = DocumentInfo.STATUS_DOWNLOADING;
                PJAFileWriterLocator.getPJAFileWriter().updateJob(documentInfo, true, true, false);
            }

            ReadableByteChannel readableByteChannel = null;
            if (httpClient.getContentEncoding() == 2) {
                readableByteChannel = Channels
                    .newChannel(new GZIPInputStream(httpClient.getInputStream(), 32768));
            } else {
                readableByteChannel = Channels.newChannel(httpClient.getInputStream());
            }

            ByteBuffer byteBuffer = ByteBuffer.allocate(32768);

            int b = 0;
            int recvLen = 0;
            boolean fileHeaderStarted = true;
            StringBuilder fileHeaderSB = new StringBuilder("<?xml version=\"1.0\" encoding=".length());

            Logger.log(Level.FINEST, "About to read from InputStream()..."); //$NON-NLS-1$
            // The buffer is flipped to read what was just received, written out, then compacted
            // back into fill mode; any bytes the channel did not write stay at the front for the
            // next pass.
            while (-1 != (recvLen = readableByteChannel.read(byteBuffer))) {
                byteBuffer.flip();
                if (fileHeaderStarted) {
                    // Instead of the desired job data, we may receive unrelated text, such as an xml response
                    // envelope - if so, discard the connection and throw an exception

                    byteBuffer.mark();
                    // recvLen equals the bytes remaining only because the previous compact() left
                    // the buffer empty; bytes left over from a partial write would make the count
                    // differ.
                    byte[] temp = new byte[recvLen];
                    byteBuffer.get(temp, 0, recvLen);
                    byteBuffer.reset();

                    fileHeaderSB.append(new String(temp, 0, recvLen));
                    if (fileHeaderSB.indexOf("<?xml version=\"1.0\" encoding=") == 0) {
                        // we start with'<?xml version="1.0" encoding=' - this is probably an xml reply envelope
                        status = 4;
                        // discard connection
                        HttpUtil.cleanupHandler(httpClient);

                        try {
                            channel.close();
                        } catch (Throwable t) {
                        }
                        FileUtils.deleteFile(tempFile);

                        Logger.log(Level.FINER, "Unexpected data encountered while downloading job with ID: " //$NON-NLS-1$
                            + documentInfo.jobId + " - " + fileHeaderSB.toString()); //$NON-NLS-1$

                        receivedNonJobData = true;
                        throw new Exception("Did not receive job data!"); //$NON-NLS-1$
                    }
                    // We have received more bytes than the xml declaration header that do not match the
                    // pattern of an xml response envelope, so assume we got the desired job data
                    if (fileHeaderSB.length() > "<?xml version=\"1.0\" encoding=".length()
                        || bytesAccumulated > "<?xml version=\"1.0\" encoding=".length()) {
                        fileHeaderStarted = false;
                        fileHeaderSB = null;
                    }
                }

                Logger.log(Level.FINEST, "Received job data bytes, count: " + recvLen); //$NON-NLS-1$
                bytesAccumulated += recvLen;

                // bytesAccumulated is increased before this write, so it counts bytes received,
                // not bytes known to be written.
                channel.write(byteBuffer);
                byteBuffer.compact();

                if (System.currentTimeMillis() - lastUpdateTime > (1000)) {
                    updateDispatchTime();
                    if (taskListener != null) {
                        taskListener.taskUpdate(this);
                    }

                    // ensure that the collector is still operating
                    if (AppEnvironment.isDirectorCore() && !collectorIsAlive()) {
                        Logger.log(Level.FINE, "Aborting job data download; collector is not running?!"); //$NON-NLS-1$
                        break;
                    }

                    lastUpdateTime = System.currentTimeMillis();
                }

                // check to determine if abort has been requested
                if (abortDownload) {
                    // discard data
                    status = 4;
                    try {
                        channel.close();
                    } catch (Throwable t) {
                    }
                    FileUtils.deleteFile(tempFile);

                    throw new Exception("Job data reception aborted!"); //$NON-NLS-1$
                }

                // ----------------------------------------------------------------------------
                // check to be sure we have received the whole file
                // ----------------------------------------------------------------------------
                if (bytesAccumulated >= originalFileSizeBytes) {
                    // download is complete, break from loop
                    Logger.log(Level.FINER, "Job data download complete - received entire file."); //$NON-NLS-1$
                    break;
                }
            } // end loop -- there is no more incoming data
            
            // recvLen is -1 only when the stream ended; a break for completion or a dead collector
            // leaves the last chunk size here.
            if (recvLen == -1) {
                Logger.log(Level.FINEST, "While downloading job data file, received signal that there is no more data available."); //$NON-NLS-1$
            }

            if (documentInfo.transmittedSize == 0.0 ||
                AppEnvironment.isDirectorCore()) {
                documentInfo.transmittedSize = ((double)bytesAccumulated / 1024.0);
            }

            updateDispatchTime();
            if (taskListener != null) {
                taskListener.taskUpdate(this);
            }

            try {
                // The channel is closed before the size check so the buffered data is flushed to
                // the temp file even when the download is then reported as incomplete.
                channel.close();
            } catch (IOException t) {
                status = 4;
                throw new Exception("Could not write job file: " + t.getMessage()); //$NON-NLS-1$
            }

            if (bytesAccumulated < originalFileSizeBytes) {
                // download was not complete; throw exception
                status = 4;
                throw new Exception("Did not receive entire job file!"); //$NON-NLS-1$
            }

            if (AppEnvironment.isListenerCore()) {
            }
            if (status == 2) {
                status = 3;
            }

        } catch (Exception e) {
            Logger.log(Level.FINE, "While processing GetJobDataTask, caught Exception: " + e.getClass().getName() //$NON-NLS-1$
                + " - " + e.getMessage()); //$NON-NLS-1$
            // If bytesAccumulated matches the original file size, the download is treated as complete
            if (bytesAccumulated == originalFileSizeBytes) {
                if (status == 2) {
                    status = 3;
                }
            } else {
                if (bytesAccumulated > 0) {
                    Logger.log(Level.FINE, "GetJobDataTask has FAILED: " + e.getMessage()); //$NON-NLS-1$
                    Logger.log(Level.FINE,
                        "Received " + bytesAccumulated + " out of " + ((long)(originalFileSize * 1024)) + " bytes expected."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    // failed in the middle of the job; keep the temp file only if resuming is allowed
                    if (allowResume) {
                        if (AppEnvironment.isDirectorCore()) {
                            // set document status to PARTIAL
                            documentInfo.status = DocumentInfo.STATUS_PARTIAL;
                            PJAFileWriterLocator.getPJAFileWriter().updateJob(documentInfo, true, true, false);
                        }
                    } else {
                        // no resume allowed, delete the file
                        if (channel != null) {
                            try {
                                channel.close();
                            } catch (Exception err) {}
                        }
                        channel = null;
                        if (tempFile != null) {
                            FileUtils.deleteFile(tempFile);
                        }
                        if (AppEnvironment.isDirectorCore()) {
                            PJAFileWriterLocator.getPJAFileWriter().removeJob(documentInfo.jobId, false, false);
                        }
                    }
                    status = 4;
                } else {
                    // Failed to download anything, so remove file.
                    if (channel != null) {
                        try {
                            channel.close();
                        } catch (Exception err) {
                        }
                    }
                    channel = null;
                    if (tempFile != null) {
                        FileUtils.deleteFile(tempFile);
                    }
                    if (AppEnvironment.isDirectorCore()) {
                        PJAFileWriterLocator.getPJAFileWriter().removeJob(documentInfo.jobId, false, false);
                    }
                    status = 4;
                }
            }
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                } catch (Exception err) {
                }
            }

            channel = null;
            in = null;
            HttpUtil.cleanupHandler(httpClient);
            System.gc();
        }

        if (taskListener != null && (retryNumber >= maxRetries || isFinalStatus())) {
            taskListener.taskComplete(this);
        }

    }

    /**
     * Looks up the director's CollectorThread by reflection, so this common class does not need
     * that class at compile time. Any lookup or invocation failure counts as not alive, which ends
     * the download.
     */
    private boolean collectorIsAlive() {

        if (AppEnvironment.isDirectorCore()) {
            try {
                if (theClass == null) {
                    theClass = Class.forName("com.sollavik.focus.director.CollectorThread"); //$NON-NLS-1$
                }
                if (getInstance == null) {
                    getInstance = theClass.getMethod("getInstance", (Class[])null); //$NON-NLS-1$
                }
                if (isAlive == null) {
                    isAlive = theClass.getMethod("isAlive", (Class[])null); //$NON-NLS-1$
                }

                if (theInstance == null) {
                    theInstance = getInstance.invoke(null, (Object[])null);
                }

                if (theInstance == null) {
                    return false;
                }

                // isAlive is resolved by name with no parameters, so Thread.isAlive on the
                // instance is matched through inheritance.
                return ((Boolean)isAlive.invoke(theInstance, (Object[])null)).booleanValue();

            } catch (ClassNotFoundException e) {
                return false;
            } catch (NoSuchMethodException e) {
                return false;
            } catch (InvocationTargetException e) {
                return false;
            } catch (IllegalAccessException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Returns the {@link DocumentInfo Document Info} of the job whose data is downloaded by this task.
     * 
     * @return the Document Info of the job
     */
    public DocumentInfo getDocumentInfo() {
        return documentInfo;
    }

    /**
     * Builds the getJobData request for the current document and listener.
     * 
     * @return the getJobData request string
     */
    private String getGetJobDataRequest() {
        GetJobDataCommand getJobDataString = new GetJobDataCommand(documentInfo.getJobPath());
        getJobDataString.setCredentials(new Credentials(userName, password));

        // A resumed request sends the current temp file length, matching the bytesAccumulated
        // starting value the run methods read from the same file.
        if (allowResume) {
            if (documentInfo.status == DocumentInfo.STATUS_PARTIAL) {
                getJobDataString.setPartialInfo(true, new File(getTempFileName()).length());
            }
        }

        String commandString = getJobDataString.getRequestString();
        Logger.log(Level.FINER, "GetJobData request string: " + commandString); //$NON-NLS-1$
        return commandString;
    }

    /**
     * Returns the name that will be used for the temporary file where the received job data will be stored. Calculates
     * a filename using the formatted job ID of the current document and returns a full file path in the print job
     * directory.
     * 
     * @return full file path to the temp job file
     */
    public String getTempFileName() {
        try {
            String tempFile = TEMP_FILE_NAME;

            // A job ID of 0 or a missing document falls back to the shared "tempfile.tmp", so such
            // tasks overwrite each other's data.
            if ((thisDocument != null) && (thisDocument.jobId != 0)) {
                tempFile = thisDocument.getFormattedJobId() + ".tmp"; //$NON-NLS-1$
                Logger.log(Level.FINER, "tempFile is: " + tempFile); //$NON-NLS-1$
            } else {
                if (thisDocument == null) {
                    Logger.log(Level.FINER, "thisDocument is null?!"); //$NON-NLS-1$
                } else {
                    Logger.log(Level.FINER, "jobID is 0?!"); //$NON-NLS-1$
                }
            }

            String path = ServerSettings.getPrintJobDirectory() + File.separator + tempFile;
            Logger.log(Level.FINER, "using temp file name: " + path); //$NON-NLS-1$
            return path;
        } catch (Throwable ex) {
            Logger.log(Level.FINE,
                "While constructing tempFileName, caught throwable: " + ex.getClass().getName() + ": " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            // On failure this returns a bare name with no directory, so the file is resolved
            // against the process working directory.
            return TEMP_FILE_NAME;
        }
    }

    /**
     * Forces the release of network resources (the designated httpc connection) currently held by this task. This
     * should occur automatically when a task completes, but in case of failure, or the need to re-task or terminate a
     * connection prematurely, this method will ensure release.
     */
    public void closeConnection() {
        HttpUtil.cleanupHandler(httpClient);
    }

    /**
     * Requests that the download of job data from the remote listener be aborted.
     */
    public synchronized void abortDownload() {
        // Only sets a flag; the download loop checks it after each chunk, so a blocked read delays
        // the abort until data arrives or the connection is closed.
        abortDownload = true;
    }

}
