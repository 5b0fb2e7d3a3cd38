/*
 * Serves the stored data of one print job to a client after an access check, and builds the query
 * string a client sends to ask for it. Access needs full credentials or a non-empty release code;
 * the release code must match the job's recipient, with rules that differ between director and
 * listener cores. getDataTransferObject returns either an XML error or a descriptor of the data
 * file. streamResponse writes an HTTP body, gzip-wrapped when asked, straight from the file.
 * processPlain and processXML embed Base64 chunks of the file in text. setPartialInfo and
 * setDataFormatRaw must run before any of these, because every path reads the resume and
 * raw-format fields.
 */
package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.JobAttributeCodes;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.Base64;
import com.sollavik.focus.common.util.DocumentDataInputStream;
import com.sollavik.focus.common.util.FileUtils;
import com.sollavik.focus.common.webserver.HttpUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * A JobCommand that answers a request for one job's data; each instance carries its own resume
 * offset and raw-format choice, and every response method reads the documentInfo field only after
 * getDocumentInfo() has returned non-null.
 */
public class GetJobDataCommand
    extends JobCommand
{
    /**
     * When true, output starts at resumePoint instead of byte zero; the streaming methods, the XML
     * and plain part builders and getRequestString all honour it, while getDataTransferObject
     * reports the whole file length regardless.
     */
    private boolean resumeDownload = false;
    /**
     * Byte offset into the job data file where a resumed download begins; for example 65536 skips
     * exactly the first two 32768-byte chunks, so the XML part index restarts at 0 on what was the
     * third chunk.
     */
    private long resumePoint = 0L;
    /**
     * Selects the raw path: access checks are followed by rendering, decryption or decompression
     * steps, and the streaming methods read through DocumentDataInputStream instead of opening the
     * data file directly; getRequestString sends it as dataFormat=raw.
     */
    private boolean dataFormatRaw = false;

    /**
     * Static, so one setting covers every instance; while true, getDataTransferObject leaves a
     * compressed data file as it is instead of running decompressData on it.
     */
    private static boolean useOnTheFlyDecompression = true;

    public GetJobDataCommand()
    {
        super();
    }

    public GetJobDataCommand(String aRequest)
    {
        super(aRequest);
    }

    public GetJobDataCommand(String aRequest, Integer aClientVersion)
    {
        super(aRequest, aClientVersion);
    }

    public GetJobDataCommand(String aprinterURI, Credentials aCredentials)
    {
        super(aprinterURI, aCredentials);
    }

    /**
     * Reports the shared decompression setting so callers can tell whether a compressed file will
     * be handed over still compressed.
     */
    public boolean getUseOnTheFlyDecompression()
    {
        return useOnTheFlyDecompression;
    }

    /**
     * Delegates unchanged; the methods below test its result for null and then read the
     * documentInfo field directly, so both must refer to the same loaded job record.
     */
    @Override
    public DocumentInfo getDocumentInfo()
    {
        return super.getDocumentInfo();
    }

    /**
     * Runs the access checks and transformations, then returns either a DataTransferObject naming
     * the data file with a null error string, or one whose error string is an XML error document
     * and whose size is that document's byte count. It returns null only when even the fallback
     * error document could not be built.
     */
    public DataTransferObject getDataTransferObject()
    {
        Logger.log(Level.FINER, "This is getDataTransferObject().");

        // basos doubles as the failure flag: each later step runs only while it is still empty,
        // and the first error written stops every step after it.
        ByteArrayOutputStream basos = new ByteArrayOutputStream();

        try
        {
            // Gate: the request must carry both credential fields or a non-empty release code;
            // anything less, including null credentials with an empty code, gets
            // AuthenticationRequired.
            if((credentials != null && credentials.hasBothFields()) ||
               (releaseCode != null && releaseCode.length() != 0))
            {
                // Credentials are validated only when both fields are present; a release-code-only
                // request passes here and is matched against the job's recipient further down.
                if(credentials == null || !credentials.hasBothFields() || validateCredentials())
                {
                    // A null record means the job could not be found, for example because it has
                    // been purged, and the reply is JobNotFound.
                    if(getDocumentInfo() == null)
                    {
                        Logger.log(Level.FINE, "Could not get documentInfo; maybe the job has been purged already.");
                        Logger.log(Level.FINE, "  printerURI: " + printerURI);
                        Logger.log(Level.FINE, "  PTID: " + PTID);
                        // The job ID is printed only when positive, so an unset ID of 0 logs as
                        // blank; jobID must be non-null here or the log line throws.
                        Logger.log(Level.FINE, "  jobID: " + (jobID.intValue() > 0 ? jobID.toString() : ""));

                        // Every error reply has the same shape: an XML declaration, then one
                        // self-closing GetJobData element carrying the server version attribute
                        // and the attributes of the config object named after the error.
                        basos.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                        basos.write(("<GetJobData " +
                                     getServerVersionAttribute() + " " +
                                     AppEnvironment.getConfigObject("FAPIJobNotFound").toXMLAttributes() +
                                     " />").getBytes());
                    }
                    else
                    {
                        // The job record exists but its data file fails the check, so the reply is
                        // JobDataNotFound rather than JobNotFound.
                        if(!checkDataFile(documentInfo))
                        {
                            // The director core also lists printing among the likely causes; the
                            // message is the only difference between the two branches.
                            if (AppEnvironment.isDirectorCore())
                            {
                              Logger.log(Level.FINE, "Got documentInfo, but data file is gone; maybe the job has been printed, has been canceled " +
                                     "or is being purged.");
                            }
                            else
                            {
                              Logger.log(Level.FINE, "Got documentInfo, but data file is gone; maybe the job has been canceled " +
                                         "or is being purged.");
                            }

                            Logger.log(Level.FINE, "  printerURI: " + printerURI);
                            Logger.log(Level.FINE, "  PTID: " + PTID);
                            Logger.log(Level.FINE, "  jobID: " + (jobID.intValue() > 0 ? jobID.toString() : ""));
                            Logger.log(Level.FINE, "  status: " + documentInfo.status);

                            basos.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                            basos.write(("<GetJobData " +
                                         getServerVersionAttribute() + " " +
                                         AppEnvironment.getConfigObject("FAPIJobDataNotFound").toXMLAttributes() +
                                         " />").getBytes());
                        }
                        else
                        {
                            Logger.log(Level.FINER, "GetJobDataCommand got the job!");

                            // The director core applies the three-way release-code rule; other
                            // cores only check a release code when the request lacks full
                            // credentials.
                            if (AppEnvironment.isDirectorCore())
                            {
                              // Without a release code the credentials must validate; with one, it must match the job
                              // and any supplied credentials must validate as well.
                              if (releaseCode == null || releaseCode.length() == 0)
                              {
                                // This branch is reached only with both credential fields present,
                                // since the gate admitted no release code, so it repeats the
                                // validation already done at the gate and answers
                                // AuthenticationRequired if it fails.
                                if(!validateCredentials())
                                {
                                  Logger.log(Level.FINER, "No credentials were supplied!");

                                  basos.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                                  basos.write(("<GetJobData " +
                                               getServerVersionAttribute() + " " +
                                               AppEnvironment.getConfigObject("FAPIAuthenticationRequired").toXMLAttributes() +
                                               " />").getBytes());
                                }
                              }
                              else if(credentials == null || !credentials.hasBothFields())
                              {
                                // A release-code-only request on the director is allowed only if
                                // the code matches the job's recipient; otherwise
                                // PermissionDenied.
                                if(!documentInfo.matchesRecipient(releaseCode))
                                {
                                  Logger.log(Level.FINER, "credentials (releaseCode) were supplied, but they're wrong!");

                                  basos.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                                  basos.write(("<GetJobData " +
                                               getServerVersionAttribute() + " " +
                                               AppEnvironment.getConfigObject("FAPIPermissionDenied").toXMLAttributes() +
                                               " />").getBytes());
                                }
                              }
                              else
                              {
                                // With both a release code and full credentials, either failing
                                // gives PermissionDenied.
                                if(!validateCredentials() || !documentInfo.matchesRecipient(releaseCode))
                                {
                                  Logger.log(Level.FINER, "credentials were supplied, but they're wrong!");

                                  basos.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                                  basos.write(("<GetJobData " +
                                               getServerVersionAttribute() + " " +
                                               AppEnvironment.getConfigObject("FAPIPermissionDenied").toXMLAttributes() +
                                               " />").getBytes());
                                }
                              }
                            }
                            else if ((credentials == null || !credentials.hasBothFields()) &&
                                     !documentInfo.matchesRecipient(releaseCode))
                            {
                              // On non-director cores, requests with full credentials were already
                              // validated at the gate, so only a release-code-only request is
                              // checked here, against the job's recipient.
                              Logger.log(Level.FINER, "credentials (releaseCode) were supplied, but they're wrong!");

                              basos.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                              basos.write(("<GetJobData " +
                                           getServerVersionAttribute() + " " +
                                           AppEnvironment.getConfigObject("FAPIPermissionDenied").toXMLAttributes() +
                                           " />").getBytes());
                            }

                            // Raw-format transformations run only if no access error was written;
                            // for a non-raw request the file is handed over exactly as stored.
                            if (basos.size() == 0 && dataFormatRaw)
                            {
                              Logger.log(Level.FINER, "Requested data format is RAW.");

                              // A listener core cannot decrypt or render: an encrypted job gets
                              // TransformationInvalid, and an unrendered job is returned unchanged
                              // with only a log note.
                              if (AppEnvironment.isListenerCore())
                              {
                                if (documentInfo.encryptionType != 0)
                                {
                                  Logger.log(Level.WARNING, "This server cannot perform job data file decryption!");

                                  basos.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                                  basos.write(("<GetJobData " +
                                               getServerVersionAttribute() + " " +
                                               AppEnvironment.getConfigObject("FAPIJobDataTransformationInvalid").toXMLAttributes() +
                                               " />").getBytes());
                                }
                                else if (documentInfo.dataType != DocumentInfo.RENDERED_DATA_TYPE)
                                {
                                  Logger.log(Level.FINER, "This server cannot perform print job rendering, so RAW data will be returned.");
                                }
                              }
                              else
                              {
                                // Other cores render any job whose data type is not RENDERED
                                // before handing it over; a rendering failure is reported as
                                // TransformationError.
                                if (documentInfo.dataType != DocumentInfo.RENDERED_DATA_TYPE)
                                {
                                  // if the data is not in RENDERED format, then we need to produce a rendered file for transmission.

                                  try
                                  {
                                    // logit is true, so a destination that cannot render throws
                                    // and ends up as TransformationError instead of passing
                                    // silently.
                                    renderDocument(documentInfo, true);
                                  }
                                  catch (Exception e)
                                  {
                                    Logger.log(Level.FINE, "While attempting to render print job data for job with ID: " + documentInfo.jobId +
                                               ", caught Exception: " + e.getClass().getName() + " - " + e.getMessage());

                                    basos.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                                    basos.write(("<GetJobData " +
                                                 getServerVersionAttribute() + " " +
                                                 AppEnvironment.getConfigObject("FAPIJobDataTransformationError").toXMLAttributes() +
                                                 " />").getBytes());
                                  }
                                }
                              }

                              // Decryption happens in place on the stored file and runs only if
                              // nothing, including a rendering error, has been written so far.
                              if (basos.size() == 0 && (documentInfo.encryptionType != 0))
                              {
                                // Up to three attempts, retry values 0, 1 and 2; a failure on 0 or
                                // 1 triggers a GC and a 500 ms pause, and a failure on 2 writes
                                // the error, so the worst case sleeps about one second in total.
                                final int maxRetries = 3;

                                for (int retry = 0; retry < maxRetries; retry++)
                                {
                                  try
                                  {
                                    // Size before decryption is taken from the record, while the
                                    // size after is read from the file itself, because decryption
                                    // rewrites the file.
                                    long beforeSize = documentInfo.getFileSizeBytes();

                                    Logger.log(Level.FINER, "About to decrypt print job data for job with ID: " + documentInfo.jobId + "; size: " +
                                               FileUtils.formatBytes(beforeSize, true));

                                    long now1 = System.nanoTime();

                                    documentInfo.decryptData();

                                    long now2 = System.nanoTime();

                                    long afterSize = documentInfo.getDataFile().length();

                                    Logger.log(Level.FINER, "... decryption complete for job with ID: " + documentInfo.jobId + "; final size: " +
                                               FileUtils.formatBytes(afterSize, true) + "; elapsed time: " +
                                               FileUtils.formatDuration(now2 - now1));

                                    Logger.log(Level.FINER, "Decryption processing speed: " + FileUtils.formatRate(afterSize, (now2 - now1), true));

                                    // The record is marked unencrypted before it is passed to the
                                    // PJA file writer's updateJob, so the record handed over
                                    // matches the now-decrypted file.
                                    documentInfo.encryptionType = 0;
                                    PJAFileWriterLocator.getPJAFileWriter().updateJob(documentInfo, true, true, true);

                                    // Leaves the retry loop after the first successful attempt;
                                    // without it the data would be decrypted again.
                                    break;
                                  }
                                  catch (Exception e)
                                  {
                                    Logger.log(Level.FINE, "While attempting to decrypt print job data for job with ID: " + documentInfo.jobId +
                                               ", caught Exception: " + e.getClass().getName() + " - " + e.getMessage());

                                    // Only the last attempt writes an error; earlier failures
                                    // leave basos empty so the loop can try again.
                                    if (retry < (maxRetries - 1))
                                    {
                                      // try a gc and a delay before looping back to retry

                                      System.gc();

                                      try
                                      {
                                        Thread.sleep(500);
                                      }
                                      catch (Throwable t)
                                      {
                                        // do nothing
                                      }
                                    }
                                    else
                                    {
                                      basos.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                                      basos.write(("<GetJobData " +
                                                   getServerVersionAttribute() + " " +
                                                   AppEnvironment.getConfigObject("FAPIJobDataTransformationError").toXMLAttributes() +
                                                   " />").getBytes());
                                    }
                                  }
                                }
                              }

                              // Decompression runs only when on-the-fly decompression is switched
                              // off and no earlier step failed; its retry pattern matches the
                              // decryption block above.
                              if (basos.size() == 0 && (documentInfo.compressionType != 0) && !useOnTheFlyDecompression)
                              {
                                final int maxRetries = 3;

                                for (int retry = 0; retry < maxRetries; retry++)
                                {
                                  try
                                  {
                                    long beforeSize = documentInfo.getFileSizeBytes();

                                    Logger.log(Level.FINE, "About to decompress print job data for job with ID: " + documentInfo.jobId + "; size: " +
                                               FileUtils.formatBytes(beforeSize, true));

                                    long now1 = System.nanoTime();

                                    documentInfo.decompressData();

                                    long now2 = System.nanoTime();

                                    long afterSize = documentInfo.getDataFile().length();

                                    Logger.log(Level.FINE, "... decompression complete for job with ID: " + documentInfo.jobId + "; final size: " +
                                               FileUtils.formatBytes(afterSize, true) + "; elapsed time: " +
                                               FileUtils.formatDuration(now2 - now1));

                                    // The ratio is decompressed size over stored size; for example
                                    // 1,000,000 stored bytes expanding to 4,000,000 logs 4.0000. A
                                    // zero beforeSize would give Infinity or NaN in the log text
                                    // but no exception.
                                    Logger.log(Level.FINE, "Decompression processing speed: " + FileUtils.formatRate(afterSize, (now2 - now1), true) +
                                               " - compression ratio: " + String.format("%.4f", (afterSize / (double) beforeSize)));

                                    // The record must describe the new file: compression is
                                    // cleared and fileSize is stored in kilobytes, so 4,194,304
                                    // bytes becomes 4096.0.
                                    documentInfo.compressionType = 0;
                                    // Dividing by 1024d keeps the fraction; 1,500 bytes becomes
                                    // about 1.46 rather than 1.
                                    documentInfo.fileSize = afterSize / 1024d;
                                    PJAFileWriterLocator.getPJAFileWriter().updateJob(documentInfo, true, true, true);

                                    break;
                                  }
                                  catch (Exception e)
                                  {
                                    Logger.log(Level.FINE, "While attempting to decompress print job data for job with ID: " + documentInfo.jobId +
                                               ", caught Exception: " + e.getClass().getName() + " - " + e.getMessage());

                                    if (retry < (maxRetries - 1))
                                    {
                                      Logger.log(Level.FINE, "Attempt to decompress print job data for job with ID: " + documentInfo.jobId +
                                                 " failed after retry " + (retry+1) + "; it will be retried momentarily.");

                                      // try a gc and a delay before looping back to retry

                                      System.gc();

                                      try
                                      {
                                        Thread.sleep(500);
                                      }
                                      catch (Throwable t)
                                      {
                                        // do nothing
                                      }
                                    }
                                    else
                                    {
                                      Logger.log(Level.FINE, "Attempt to decompress print job data for job with ID: " + documentInfo.jobId +
                                                 " failed after all retries.");

                                      basos.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                                      basos.write(("<GetJobData " +
                                                   getServerVersionAttribute() + " " +
                                                   AppEnvironment.getConfigObject("FAPIJobDataTransformationError").toXMLAttributes() +
                                                   " />").getBytes());
                                    }
                                  }
                                }
                              }
                            }

                            // An empty basos means every check and transformation succeeded, so
                            // the reply describes the data file instead of carrying an error.
                            if (basos.size() == 0)
                            {
                              File dataFile = documentInfo.getDataFile();
                              // The length is read after any rendering, decryption or
                              // decompression, so it describes the file as it now is; resumePoint
                              // is not subtracted.
                              return new DataTransferObject(null, dataFile.length(), dataFile, documentInfo.dataType);
                            }
                        }
                    }
                }
                else
                {
                  Logger.log(Level.FINER, "credentials were supplied, but they're wrong!");

                  basos.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                  basos.write(("<GetJobData " +
                               getServerVersionAttribute() + " " +
                               AppEnvironment.getConfigObject("FAPIPermissionDenied").toXMLAttributes() +
                               " />").getBytes());
                }
            }
            else
            {
                Logger.log(Level.FINER, "No credentials were supplied!");

                basos.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                basos.write(("<GetJobData " +
                             getServerVersionAttribute() + " " +
                             AppEnvironment.getConfigObject("FAPIAuthenticationRequired").toXMLAttributes() +
                             " />").getBytes());
            }
        }
        catch(IOException ioe)
        {
            // Any IOException replaces whatever was written so far with a single ProcessingError
            // document.
            System.gc();

            try
            {
                // A fresh buffer stops half-written error text from an earlier step from being
                // mixed into the new document.
                basos = new ByteArrayOutputStream();
                basos.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                basos.write(("<GetJobData " +
                             getServerVersionAttribute() + " " +
                             AppEnvironment.getConfigObject("FAPIProcessingError").toXMLAttributes() +
                             " />").getBytes());
            }
            catch(IOException ioex)
            {
                // If building the error itself fails, basos may stay empty and the method returns
                // null.
                Logger.log(Level.FINER, "GetJobDataCommand.getDataTransferObject() was unable to construct the required error response.");
            }
        }

        if(basos.size() > 0)
        {
            byte [] baret = basos.toByteArray();
            // The error string is the XML text; dataSize is the length of its encoded bytes, which
            // can differ from the character count.
            return new DataTransferObject(basos.toString(), baret.length);
        }
        else
        {
            return null;
        }
    }

    /** Flushes the response body and, when it is gzip-compressed, ends the gzip stream. */
    private static void endBody(OutputStream osToUse, int compressionType) throws IOException
    {
        osToUse.flush();
        // Closing the GZIPOutputStream writes the gzip trailer and, as java.util.zip does, closes
        // the wrapped stream too; for other compression types the stream is only flushed and stays
        // open.
        if (compressionType == 2)
        {
            osToUse.close();
        }
    }

    /**
     * Writes an optional HTTP 200 header and then a body that is either the raw job bytes or one
     * XML error document. The access checks mirror getDataTransferObject, but each error exits
     * early through endBody. Decryption and decompression are not done here, so the file is sent
     * as stored, apart from rendering in raw mode.
     */
    public void streamResponse(boolean incHeader, String contentType, String httpVer,
                               boolean keepAlive, boolean sendChunked, OutputStream os,
                               int compressionType, String requestString)
        throws IOException
    {
      Logger.log(Level.FINER, "This is streamResponse.");

      try
      {
        if(incHeader)
        {
            // The status is 200 even when the body carries an error; the error travels only in the
            // XML.
            HttpUtil.writeResponseHeader(contentType, "200",
                                         sendChunked,
                                         os, compressionType, requestString);

            // The extra CRLF ends the header block so everything after it is read as the body.
            os.write("\r\n".getBytes());
        }

        OutputStream osToUse = null;

        // compression type 2 wraps the response body in gzip
        if (compressionType == 2)
        {
            // Only what goes through osToUse is gzip-compressed; the header already went to os
            // uncompressed, and 32768 is the deflater's buffer size.
            osToUse = new GZIPOutputStream(os, 32768);
        }
        else
        {
            osToUse = os;
        }

        // Same gate as getDataTransferObject: full credentials or a non-empty release code;
        // otherwise AuthenticationRequired.
        if((credentials != null && credentials.hasBothFields()) ||
           (releaseCode != null && releaseCode.length() != 0))
        {
            // Credentials are validated only when both fields are present; release-code-only
            // requests are matched against the job further down.
            if(credentials == null || !credentials.hasBothFields() || validateCredentials())
            {
                // The lookup also fills documentInfo, which is read directly from here on.
                if(getDocumentInfo() == null)
                {
                    Logger.log(Level.FINE, "Could not get documentInfo; maybe the job has been purged already.");
                    Logger.log(Level.FINE, "  printerURI: " + printerURI);
                    Logger.log(Level.FINE, "  PTID: " + PTID);
                    Logger.log(Level.FINE, "  jobID: " + (jobID.intValue() > 0 ? jobID.toString() : ""));

                    osToUse.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                    osToUse.write(("<GetJobData " +
                                   getServerVersionAttribute() + " " +
                                   AppEnvironment.getConfigObject("FAPIJobNotFound").toXMLAttributes() +
                                   " />").getBytes());
                }
                else
                {
                    // The record exists but its data file is gone, so the body is JobDataNotFound.
                    if(!checkDataFile(documentInfo))
                    {
                        if (AppEnvironment.isDirectorCore())
                        {
                          Logger.log(Level.FINE, "Got documentInfo, but data file is gone; maybe the job has been printed, has been canceled " +
                                     "or is being purged.");
                        }
                        else
                        {
                          Logger.log(Level.FINE, "Got documentInfo, but data file is gone; maybe the job has been canceled " +
                                     "or is being purged.");
                        }

                        Logger.log(Level.FINE, "  printerURI: " + printerURI);
                        Logger.log(Level.FINE, "  PTID: " + PTID);
                        Logger.log(Level.FINE, "  jobID: " + (jobID.intValue() > 0 ? jobID.toString() : ""));
                        Logger.log(Level.FINE, "  status: " + documentInfo.status);

                        osToUse.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                        osToUse.write(("<GetJobData " +
                                       getServerVersionAttribute() + " " +
                                       AppEnvironment.getConfigObject("FAPIJobDataNotFound").toXMLAttributes() +
                                       " />").getBytes());
                    }
                    else
                    {

                      Logger.log(Level.FINER, "GetJobDataCommand got the job!");

                      // Without a release code the credentials must validate; with one, it must match the job
                      // and any supplied credentials must validate as well.
                      if (AppEnvironment.isDirectorCore())
                      {
                        if (releaseCode == null || releaseCode.length() == 0)
                        {
                          if(!validateCredentials())
                          {
                            Logger.log(Level.FINER, "No credentials were supplied!");

                            osToUse.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                            osToUse.write(("<GetJobData " +
                                           getServerVersionAttribute() + " " +
                                           AppEnvironment.getConfigObject("FAPIAuthenticationRequired").toXMLAttributes() +
                                           " />").getBytes());
                            // Each early exit ends the body first, so a gzip stream still gets its
                            // trailer and the client can decode the error.
                            endBody(osToUse, compressionType);
                            return;
                          }
                        }
                        else if(credentials == null || !credentials.hasBothFields())
                        {
                          // A release-code-only request on the director must match the job's
                          // recipient.
                          if(!documentInfo.matchesRecipient(releaseCode))
                          {
                            Logger.log(Level.FINER, "credentials were supplied, but they're wrong!");

                            osToUse.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                            osToUse.write(("<GetJobData " +
                                           getServerVersionAttribute() + " " +
                                           AppEnvironment.getConfigObject("FAPIPermissionDenied").toXMLAttributes() +
                                           " />").getBytes());
                            endBody(osToUse, compressionType);
                            return;
                          }
                        }
                        else
                        {
                          // With both a release code and full credentials, both must pass.
                          if(!validateCredentials() || !documentInfo.matchesRecipient(releaseCode))
                          {
                            Logger.log(Level.FINER, "credentials were supplied, but they're wrong!");

                            osToUse.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                            osToUse.write(("<GetJobData " +
                                           getServerVersionAttribute() + " " +
                                           AppEnvironment.getConfigObject("FAPIPermissionDenied").toXMLAttributes() +
                                           " />").getBytes());
                            endBody(osToUse, compressionType);
                            return;
                          }
                        }
                      }
                      else if ((credentials == null || !credentials.hasBothFields()) &&
                               !documentInfo.matchesRecipient(releaseCode))
                      {
                        // Non-director cores check the recipient only when full credentials are
                        // absent; credentialed requests already passed at the gate.
                        Logger.log(Level.FINER, "credentials were supplied, but they're wrong!");

                        osToUse.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                        osToUse.write(("<GetJobData " +
                                       getServerVersionAttribute() + " " +
                                       AppEnvironment.getConfigObject("FAPIPermissionDenied").toXMLAttributes() +
                                       " />").getBytes());
                        endBody(osToUse, compressionType);
                        return;
                      }


                      // Rendering applies only to raw-format requests; otherwise the stored bytes
                      // go out unchanged.
                      if (dataFormatRaw)
                      {
                        Logger.log(Level.FINER, "Requested data format is RAW.");

                        if (AppEnvironment.isListenerCore())
                        {
                          // A listener core cannot decrypt, so an encrypted job gets
                          // TransformationInvalid instead of unreadable bytes.
                          if (documentInfo.encryptionType != 0)
                          {
                            Logger.log(Level.WARNING, "This server cannot perform job data file decryption!");

                            osToUse.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                            osToUse.write(("<GetJobData " +
                                           getServerVersionAttribute() + " " +
                                           AppEnvironment.getConfigObject("FAPIJobDataTransformationInvalid").toXMLAttributes() +
                                           " />").getBytes());
                            endBody(osToUse, compressionType);
                            return;
                          }
                          else if (documentInfo.dataType != DocumentInfo.RENDERED_DATA_TYPE)
                          {
                            // An unrendered job on a listener is streamed as it is stored.
                            Logger.log(Level.FINER, "This server cannot perform print job rendering, so RAW data will be returned.");
                          }
                        }
                        else
                        {
                          if (documentInfo.dataType != DocumentInfo.RENDERED_DATA_TYPE)
                          {
                            // if the data is not in RENDERED format, then we need to produce a rendered file for transmission.

                            try
                            {
                              // Rendering failures, including a destination that cannot render,
                              // end the reply with TransformationError.
                              renderDocument(documentInfo, true);
                            }
                            catch (Exception e)
                            {
                              osToUse.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
                              osToUse.write(("<GetJobData " +
                                             getServerVersionAttribute() + " " +
                                             AppEnvironment.getConfigObject("FAPIJobDataTransformationError").toXMLAttributes() +
                                             " />").getBytes());
                              endBody(osToUse, compressionType);
                              return;
                            }
                          }
                        }
                      }

                      // Streaming errors are handled inside: an Exception appends an error
                      // document after any bytes already sent, and other Throwables are only
                      // logged.
                      streamJobDataByteChannel(osToUse, documentInfo);
                      Logger.log(Level.FINER, "... sent the job data...");

                    }

                }
            }
            else
            {
              Logger.log(Level.FINER, "credentials were supplied, but they're wrong!");

              osToUse.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
              osToUse.write(("<GetJobData " +
                             getServerVersionAttribute() + " " +
                             AppEnvironment.getConfigObject("FAPIPermissionDenied").toXMLAttributes() +
                             " />").getBytes());
            }
        }
        else
        {
            Logger.log(Level.FINER, "No credentials were supplied!");

            osToUse.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
            osToUse.write(("<GetJobData " +
                           getServerVersionAttribute() + " " +
                           AppEnvironment.getConfigObject("FAPIAuthenticationRequired").toXMLAttributes() +
                           " />").getBytes());
        }

        // The normal exit also runs endBody, so gzip output is always finished whether the body
        // was data or an error.
        endBody(osToUse, compressionType);

        os.flush();

      }
      catch (IOException e)
      {
        // The exception is logged and rethrown so the caller can drop the connection; the
        // early-exit paths above do not reach this handler unless writing fails.
        Logger.log(Level.FINE, "While processing streamResponse(), caught IOException: " + e.getClass().getName() + " - " + e.getMessage());
        throw e;
      }

      Logger.log(Level.FINER, "streamResponse done.");
    }

    /**
     * Renders the job into its data file by loading a renderer class by name, building it with the
     * job record and its destination, and invoking its no-argument renderDocumentToFile. Only
     * plain-device destinations are rendered; any other destination throws when logit is true and
     * does nothing when it is false.
     */
    private void renderDocument(DocumentInfo documentInfo, boolean logit)
	    throws Exception
	{
	    Destination destination = documentInfo.getDestination();

	    if (destination != null && destination.isPlainDevice())
	    {
		try
		{
		    // Loading by name means the renderer need not be on the class path at compile time; if
		    // it is absent, ClassNotFoundException is logged and rethrown below.
		    Class<?> docRendererClass = Class.forName("com.sollavik.focus.director.document.DocumentRenderer");
		    Constructor<?> docRendererConstructor = docRendererClass.getConstructor(new Class[] {DocumentInfo.class, Destination.class});
		    Object docRenderer = docRendererConstructor.newInstance(new Object[] {documentInfo, destination});

		    // A null parameter-type array is treated as empty, so this finds the no-argument
		    // overload.
		    Method renderDocumentToFile = docRendererClass.getMethod("renderDocumentToFile", (Class<?>[])null);
		    renderDocumentToFile.invoke(docRenderer, (Object[])null);
		}
		catch (Exception e)
		{
		    Logger.log(Level.WARNING, "GetJobDataCommand.renderDocument() caught Exception " + e.getClass().getName() + " - " + e.getMessage());
		    // Rethrown so the callers can map any rendering failure to a TransformationError
		    // reply.
		    throw e;
		}
	    }
	    else
	    {
		if(logit)
		{
		    // A null destination logs as unknown.
		    Logger.log(Level.WARNING, "Unable to render job to destination: " + (destination != null ? destination.device : "unknown"));

		    throw new Exception("Destination not capable of rendering print job data!");
		}
	    }
	}

    /**
     * Must be called before the response methods or getRequestString run; it sets both values
     * together, and resumePoint is ignored while resumeDownload is false.
     */
    public void setPartialInfo(boolean resumeDownload, long resumePoint)
    {
        this.resumeDownload = resumeDownload;
        this.resumePoint = resumePoint;
    }

    /**
     * Controls the raw path in every response method and adds dataFormat=raw to the request
     * string.
     */
    public void setDataFormatRaw(boolean dataFormatRaw)
    {
        this.dataFormatRaw = dataFormatRaw;
    }

    public boolean getDataFormatRaw()
    {
        return dataFormatRaw;
    }

    @Override
    public String getRequestString()
    {
        setCommandID();

        // Builds the client-side query: fcsAPIfunc first, then parameters through appendParameter;
        // empty or null values are left out, except ippCommand, which is always sent.
        StringBuilder rs = new StringBuilder(1024);
        rs.append("fcsAPIfunc=" + commandName);
        // The clientSWVer parameter carries this side's serverVersion value.
        rs.append(appendParameter("clientSWVer", serverVersion));
        rs.append(appendParameter("commandID", getCommandID().toString()));

        if(this.PTID != null &&
           this.PTID.length() > 0)
        {
            rs.append(appendParameter("PTID", this.PTID));
        }

        // The job ID sent prefers the pon-ext-original-job-id extension of a loaded record; for
        // example an extension value of 42 is sent even if jobID holds another number, and jobID
        // is used only when the record or the extension is missing.
        DocumentInfo docInfo = documentInfo;
        String jobIdString = null;

        if (docInfo != null)
        {
          jobIdString = docInfo.getExtension("pon-ext-original-job-id");
        }

        if (jobIdString == null)
        {
          if(this.jobID != null)
          {
            rs.append(appendParameter("jobID", this.jobID.toString()));
          }
        }
        else
        {
          rs.append(appendParameter("jobID", jobIdString));
        }

        if(this.getCredentials() != null)
        {
            // Username and password go through safeURLEncoder so reserved characters cannot break
            // the query; empty strings are omitted, not sent blank.
            if(this.getCredentials().username != null &&
               this.getCredentials().username.length() > 0)
            {
                rs.append(appendParameter("userName", safeURLEncoder(this.getCredentials().username)));
            }

            if(this.getCredentials().password != null &&
               this.getCredentials().password.length() > 0)
            {
                rs.append(appendParameter("password", safeURLEncoder(this.getCredentials().password)));
            }
        }

        // End-user credentials are sent as separate endUserName and endUserPassword parameters,
        // following the same omit-if-empty rule.
        if(this.getEndUserCredentials() != null)
        {
            if(this.getEndUserCredentials().username != null &&
               this.getEndUserCredentials().username.length() > 0)
            {
                rs.append(appendParameter("endUserName", safeURLEncoder(this.getEndUserCredentials().username)));
            }

            if(this.getEndUserCredentials().password != null &&
               this.getEndUserCredentials().password.length() > 0)
            {
                rs.append(appendParameter("endUserPassword", safeURLEncoder(this.getEndUserCredentials().password)));
            }
        }

        // ippCommand is always sent, as the literal true or false.
        rs.append(appendParameter("ippCommand", (this.getIsIPPCommand() ? "true" : "false")));

        // The resume parameters travel as a pair; resumePoint is sent as a decimal string, for
        // example 65536.
        if(resumeDownload)
        {
            rs.append(appendParameter("resumeDownload", "true"));
            rs.append(appendParameter("resumePoint", Long.toString(resumePoint)));
        }
        if(dataFormatRaw)
        {
            rs.append(appendParameter("dataFormat", "raw"));
        }

        return rs.toString();
    }

    /**
     * Copies the job data to out through NIO channels with a 32768-byte buffer. In raw mode it
     * reads through DocumentDataInputStream and applies no resume offset here; otherwise it opens
     * the data file and positions its channel at resumePoint. Failures are reported in the stream,
     * never thrown, and the streams are closed in finally.
     */
    private void streamJobDataByteChannel(OutputStream out, DocumentInfo printJob)
    throws IOException
    {
      Logger.log(Level.FINER, "This is streamJobDataByteChannel...");
      long totalBytes = 0;
      ReadableByteChannel rbc = null;

      InputStream is = null;

      try
      {
        if(dataFormatRaw)
        {
            is = new DocumentDataInputStream(printJob);
        }
        else
        {
            // Positioning the file channel before wrapping it skips the first resumePoint bytes
            // without reading them; a position past the end makes the first read return -1, so
            // zero bytes are sent.
            FileInputStream fis = new FileInputStream(printJob.getDataFile());
            is = Channels.newInputStream(fis.getChannel().position(resumeDownload ? resumePoint : 0));
        }

        // Wraps the stream back into a channel so the same read loop serves both the raw and the
        // file source.
        rbc = Channels.newChannel(is);
        WritableByteChannel wbc = Channels.newChannel(out);
        int bytesRead = 0;

        final int BUFFER_SIZE = 32768;
        ByteBuffer byteBuffer = null;
        byteBuffer = ByteBuffer.allocate(BUFFER_SIZE);

        // Read fills the buffer, flip exposes the bytes for writing, and compact keeps any bytes
        // the write did not take so they go out on the next pass instead of being lost.
        while( -1 != (bytesRead = rbc.read(byteBuffer)) )
        {
          byteBuffer.flip();
          // totalBytes counts bytes read, not bytes confirmed written, and feeds only the final
          // log line.
          totalBytes += bytesRead;

          wbc.write(byteBuffer);
          byteBuffer.compact();
        }
      }
      catch(Exception e)
      {
          // The error document is appended after any job bytes already written, so the client may
          // receive partial data followed by XML.
          Logger.log(Level.FINER, "While processing GetJobDataCommand.streamJobData(), caught Exception: " + e.getClass().getName() + " - " + e.getMessage());

          out.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
          out.write(("<GetJobData " +
                     getServerVersionAttribute() + " " +
                     AppEnvironment.getConfigObject("FAPIJobDataTransformationError").toXMLAttributes() +
                     " />").getBytes());
      }
      catch(Throwable t)
      {
        // Nothing to be done here; just note the fact...
        Logger.log(Level.FINE, "While GetJobDataCommand was writing to the output stream, caught Throwable: " + t.getClass().getName() + " - " + t.getMessage());
      }
      finally
      {
        // Flush failures are logged and swallowed so the closes below still run.
        try
        {
          out.flush();
        }
        catch(IOException ioe)
        {
          Logger.log(Level.FINE, "While GetJobDataCommand was flushing the output stream, caught IOException: " + ioe.getClass().getName() + " - " + ioe.getMessage());
        }

        if (rbc != null)
        {
        	try
        	{
        		// Closing the channel closes the stream it wraps; the separate close of is below
        		// still covers the case where wrapping never happened.
        		rbc.close();
        	}
        	catch (IOException e)
        	{
        		// do nothing
        	}

        	rbc = null;
        }

        if (is != null)
        {
        	try
        	{
        		is.close();
        	}
        	catch (Exception e)
        	{
        		// do nothing
        	}

        	is = null;
        }

        // A collection is requested after each transfer; it has no effect on what is sent.
        System.gc();
      }

        Logger.log(Level.FINER, "For job with ID: " + documentInfo.jobId + " streamJobData transmitted " + totalBytes +
                   " total bytes of data.");
    }

    /**
     * Same transfer as streamJobDataByteChannel but with a plain byte array; here the resume
     * offset is applied by skip in both raw and file mode, and the same error reporting is used.
     */
    private void streamJobData(OutputStream out, DocumentInfo printJob)
        throws IOException
    {
      long totalBytes = 0;

      InputStream is = null;

      try
      {
        if(dataFormatRaw)
        {
            is = new DocumentDataInputStream(printJob);
        }
        else
        {
            is = new BufferedInputStream(new FileInputStream(printJob.getDataFile()), 32768);
        }

        int bytesRead = 0;
        if(resumeDownload)
        {
            // Skips resumePoint bytes before the first read; the number actually skipped is not
            // checked.
            is.skip(resumePoint);
        }

        int BUFFER_SIZE = 32768;
        byte[] buff = new byte[BUFFER_SIZE];

        // Each read's bytesRead, not the buffer length, bounds the write, so a short final read
        // sends only real bytes.
        while( -1 != (bytesRead = is.read(buff)) )
        {
          out.write(buff, 0, bytesRead);
          totalBytes += bytesRead;
        }
      }
      catch(Exception e)
      {
        Logger.log(Level.FINER, "While processing GetJobDataCommand.streamJobData(), caught Exception: " + e.getClass().getName() + " - " + e.getMessage());

        out.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n".getBytes());
        out.write(("<GetJobData " +
                   getServerVersionAttribute() + " " +
                   AppEnvironment.getConfigObject("FAPIJobDataTransformationError").toXMLAttributes() +
                   " />").getBytes());
      }
      catch(Throwable t)
      {
        // Nothing to be done here; just note the fact...
        Logger.log(Level.FINE, "While GetJobDataCommand was writing to the output stream, caught Throwable: " + t.getClass().getName() + " - " + t.getMessage());
      }
      finally
      {
        try
        {
          out.flush();
        }
        catch(IOException ioe)
        {
          Logger.log(Level.FINE, "While GetJobDataCommand was flushing the output stream, caught IOException: " + ioe.getClass().getName() + " - " + ioe.getMessage());
        }

        if (is != null)
        {
        	try
        	{
        		is.close();
        	}
        	catch (Exception e)
        	{
        		// do nothing
        	}

        	is = null;
        }

        System.gc();
      }

      	Logger.log(Level.FINER, "For job with ID: " + documentInfo.jobId + " streamJobData transmitted " + totalBytes +
        	         " total bytes of data.");
    }

    /**
     * Builds the plain key=value reply: a checkCredentials error wins first, then
     * validateCredentials, then the job and file checks. On success it writes return_code=0, the
     * job attributes, a part count and one Base64 field per 32768-byte chunk, separated by '?'.
     */
    @Override
    protected void processPlain()
    {
        StringBuilder respSB = new StringBuilder();

        // A non-null code names a config object whose plain form becomes the whole reply, skipping
        // every later check.
        String errCode = checkCredentials();
        if(errCode != null)
        {
          responseString = AppEnvironment.getConfigObject(errCode).toPlainResponse();
          return;
        }

        // Unlike the other paths, the plain reply always requires validated credentials and never
        // accepts a release code on its own.
        if(validateCredentials())
        {
            if(getDocumentInfo() == null)
            {
              Logger.log(Level.FINER, "Could not get documentInfo!");
              Logger.log(Level.FINER, "  printerURI: " + printerURI);
              Logger.log(Level.FINER, "  PTID: " + PTID);
              Logger.log(Level.FINER, "  jobID: " + (jobID.intValue() > 0 ? jobID.toString() : ""));

              respSB = new StringBuilder(AppEnvironment.getConfigObject("FAPIJobNotFound").toPlainResponse());
            }
            else
            {
              if(!checkDataFile(documentInfo))
              {
                Logger.log(Level.FINER, "Got documentInfo, but data file is gone!");
                Logger.log(Level.FINER, "  printerURI: " + printerURI);
                Logger.log(Level.FINER, "  PTID: " + PTID);
                Logger.log(Level.FINER, "  jobID: " + (jobID.intValue() > 0 ? jobID.toString() : ""));

                respSB = new StringBuilder(AppEnvironment.getConfigObject("FAPIJobDataNotFound").toPlainResponse());
              }
              else
              {
                // formats job attributes into the respSB string buffer
                respSB.append("return_code=0");
                // Attributes are appended straight after return_code=0, before the data fields.
                formatJobAttributes(respSB, documentInfo);

                // formats job data parts into the respSB string buffer
                List<byte[]> jobDataList = getJobDataParts(documentInfo);
                // For a 70,000-byte file read in full chunks the parts are 32768, 32768 and 4464
                // bytes, so job_parts=3 followed by job_data_0 to job_data_2.
                respSB.append("?job_parts=" + jobDataList.size());
                for(int i = 0; i < jobDataList.size(); i++)
                {
                    respSB.append("?job_data_" + i + "=" + new String(Base64.encode(jobDataList.get(i))));
                }
              }
            }
        }
        else
        {
            respSB = new StringBuilder(AppEnvironment.getConfigObject("FAPIPermissionDenied").toPlainResponse());
        }

        responseString = respSB.toString();
    }

    /**
     * Builds the XML reply with the same not-found and data-missing checks and a single root
     * element per outcome. On success it contains returnCode="0", the job attributes and a jobData
     * section with Base64 parts. On non-director cores only a release-code-only request is checked
     * against the recipient; any other request that passed checkCredentials gets the data.
     */
    @Override
    protected void processXML()
    {
        StringBuilder respSB = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");

        // A non-null code from checkCredentials becomes the whole reply, and no job lookup is
        // made.
        String errCode = checkCredentials();
        if(errCode != null)
        {
            addErrorResponseXML(commandName, errCode, respSB);
        }
        else
        {
            if(getDocumentInfo() == null)
            {
                Logger.log(Level.FINER, "Could not get documentInfo!");
                Logger.log(Level.FINER, "  printerURI: " + printerURI);
                Logger.log(Level.FINER, "  PTID: " + PTID);
                Logger.log(Level.FINER, "  jobID: " + (jobID.intValue() > 0 ? jobID.toString() : ""));

                addErrorResponseXML(commandName, "FAPIJobNotFound", respSB);
            }
            else
            {
              if(!checkDataFile(documentInfo))
              {
                Logger.log(Level.FINER, "Got documentInfo, but data file is gone!");
                Logger.log(Level.FINER, "  printerURI: " + printerURI);
                Logger.log(Level.FINER, "  PTID: " + PTID);
                Logger.log(Level.FINER, "  jobID: " + (jobID.intValue() > 0 ? jobID.toString() : ""));

                addErrorResponseXML(commandName, "FAPIJobDataNotFound", respSB);
              }
              else
              {
                Logger.log(Level.FINER, "GetJobDataCommand got the job!");

                // Without a release code the credentials must validate; with one, it must match the job
                // and any supplied credentials must validate as well.
                if (AppEnvironment.isDirectorCore())
                {
                  if (releaseCode == null || releaseCode.length() == 0)
                  {
                      if(!validateCredentials())
                      {
                          addErrorResponseXML("GetJobs", "FAPIPermissionDenied", respSB);
                      }
                      else
                      {
                          respSB.append("<").append(commandName);
                          respSB.append(" ").append(getServerVersionAttribute());
                          respSB.append(" returnCode=\"0\">");
                          respSB.append("\r\n");

                          // Attributes come before the jobData section, and the root element is
                          // closed only after both have been appended.
                          formatJobAttributesXML(respSB, documentInfo);
                          appendJobData(respSB, documentInfo); // data payload

                          respSB.append("</").append(commandName).append(">");
                      }
                  }
                  else if(credentials == null || !credentials.hasBothFields())
                  {
                      if(!documentInfo.matchesRecipient(releaseCode))
                      {
                          addErrorResponseXML(commandName, "FAPIPermissionDenied", respSB);
                      }
                      else
                      {
                          respSB.append("<").append(commandName);
                          respSB.append(" ").append(getServerVersionAttribute());
                          respSB.append(" returnCode=\"0\">");
                          respSB.append("\r\n");

                          formatJobAttributesXML(respSB, documentInfo);
                          appendJobData(respSB, documentInfo); // data payload

                          respSB.append("</").append(commandName).append(">");
                      }
                  }
                  else
                  {
                    if(!validateCredentials() || !documentInfo.matchesRecipient(releaseCode))
                    {
                        addErrorResponseXML(commandName, "FAPIPermissionDenied", respSB);
                    }
                    else
                    {
                        respSB.append("<").append(commandName);
                        respSB.append(" ").append(getServerVersionAttribute());
                        respSB.append(" returnCode=\"0\">");
                        respSB.append("\r\n");

                        formatJobAttributesXML(respSB, documentInfo);
                        appendJobData(respSB, documentInfo); // data payload

                        respSB.append("</").append(commandName).append(">");
                    }
                  }
                }
                else if (releaseCode != null && releaseCode.length() != 0 &&
                         (credentials == null || !credentials.hasBothFields()) &&
                         !documentInfo.matchesRecipient(releaseCode))
                {
                  addErrorResponseXML(commandName, "FAPIPermissionDenied", respSB);
                }
                else
                {
                  respSB.append("<").append(commandName);
                  respSB.append(" ").append(getServerVersionAttribute());
                  respSB.append(" returnCode=\"0\">");
                  respSB.append("\r\n");

                  formatJobAttributesXML(respSB, documentInfo);
                  appendJobData(respSB, documentInfo); // data payload

                  respSB.append("</").append(commandName).append(">");
                }
              }

            }
        }

        responseString = respSB.toString();
        // Logs the reply length in characters; Base64 makes it about four thirds of the data bytes
        // plus markup.
        Logger.log(Level.FINER, "GetJobDataCommand response size: " + responseString.length());
    }

    /**
     * Reads the data file, from resumePoint when resuming, into byte arrays of at most 32768 bytes
     * in file order. Errors are logged and swallowed, so the list holds whatever was read before
     * the failure, and it is empty if the file cannot be opened.
     */
    private List<byte[]> getJobDataParts(DocumentInfo documentInfo)
    {
      List<byte[]> dataParts = new ArrayList<byte[]>();
      InputStream is = null;

      try
      {
          String jobDir = ServerSettings.getPrintJobDirectory();
          // The logged path is built from the job directory and the file name, while the stream
          // itself opens getDataFile().
          Logger.log(Level.FINER, "Fetching data from file: " + jobDir + File.separator + documentInfo.getDataFileName());
          is = new BufferedInputStream(new FileInputStream(documentInfo.getDataFile()), 32768);

          if(resumeDownload)
          {
              is.skip(resumePoint);
          }

          int BUF_SIZE = 32768;
          byte[] buffer = new byte[BUF_SIZE];
          int bytesRead = 0;
          while(-1 != (bytesRead = is.read(buffer)))
          {
              // A full read adds a copy of the whole buffer; a short read adds only its valid
              // bytes, so no stale bytes from the previous pass leak into the last part.
              if(bytesRead == BUF_SIZE)
              {
                // The clone is required because buffer is overwritten on the next read; adding
                // buffer itself would leave every entry pointing at the same final contents.
                dataParts.add(buffer.clone());
              }
              else
              {
                  byte[] smallerBuffer = new byte[bytesRead];
                  System.arraycopy(buffer, 0, smallerBuffer, 0, bytesRead);
                  dataParts.add(smallerBuffer.clone());
              }
          }

          is.close();
      }
      catch(Exception e)
      {
        Logger.log(Level.FINER, e.getMessage());
      }
      finally
      {
          if(is != null)
          {
              try
              {
                is.close();
              }
              catch(Exception e)
              {
              }
          }
      }

      return dataParts;
    }

    /**
     * Appends a jobData element holding numParts and one indexed Base64 part per 32768-byte chunk,
     * starting at resumePoint when resuming. Errors are swallowed, and the closing tag is still
     * written, so the surrounding XML stays well formed.
     */
    private void appendJobData(StringBuilder respSB, DocumentInfo documentInfo)
    {
      respSB.append("  <jobData>\r\n");

      InputStream is = null;

      try
      {
          File jobFile = documentInfo.getDataFile();

          int BUF_SIZE = 32768;
          // numParts is the remaining byte count over 32768, rounded up: 70,000 bytes with no
          // resume gives ceil(2.14) = 3; resuming at 40,000 leaves 30,000 bytes and 1 part; max
          // keeps an offset past the end at 0 rather than negative.
          int numParts = (int) Math.ceil((double)Math.max(0L, jobFile.length() - (resumeDownload ? resumePoint : 0L)) / (double)BUF_SIZE);

          // numParts comes from the file size before reading, so it matches the number of parts
          // written only when every read but the last fills the buffer.
          respSB.append("    <numParts>").append(numParts).append("</numParts>").append("\r\n");

          is = new BufferedInputStream(new FileInputStream(jobFile), 32768);

          if(resumeDownload)
          {
              is.skip(resumePoint);
          }

          // Part indexes start at 0 on the first chunk after the resume offset, not at the
          // offset's position in the whole file.
          int index = 0;
          byte[] buffer = new byte[BUF_SIZE];
          int bytesRead = 0;
          while(-1 != (bytesRead = is.read(buffer)))
          {
              if(bytesRead == BUF_SIZE)
              {
                  respSB.append("    <jobDataPart index=\"").append(index).append("\">").append("\r\n");
                  // A full buffer is encoded directly, since all 32768 bytes are valid.
                  respSB.append("      <partData>").append(new String(Base64.encode(buffer))).append("</partData>").append("\r\n");
                  respSB.append("    </jobDataPart>").append("\r\n");
              }
              else
              {
                  byte[] smallerBuffer = new byte[bytesRead];
                  // A short read is copied into an exact-size array so the Base64 text holds only
                  // this read's bytes.
                  System.arraycopy(buffer, 0, smallerBuffer, 0, bytesRead);

                  respSB.append("    <jobDataPart index=\"").append(index).append("\">").append("\r\n");
                  respSB.append("      <partData>").append(new String(Base64.encode(smallerBuffer))).append("</partData>").append("\r\n");
                  respSB.append("    </jobDataPart>").append("\r\n");
              }
              index++;
          }

          is.close();
      }
      catch(Exception e)
      {
          Logger.log(Level.FINER, e.getMessage());
      }
      catch(Throwable t)
      {
          // errors are swallowed; the closing tag is still written below
      }
      finally
      {
          if(is != null)
          {
              try
              {
                  is.close();
              }
              catch(Exception e)
              {
              }
          }

          // Written in finally so the element is closed even when reading fails partway.
          respSB.append("  </jobData>\r\n");
      }
    }

    /**
     * Result of getDataTransferObject: a non-null errorString marks an error reply whose dataSize
     * is the error's byte count; a null errorString marks success, with the data file, its length
     * and its data type. It is an inner class, so each instance keeps a reference to its
     * GetJobDataCommand.
     */
    public class DataTransferObject
    {
        private String errorString = null;
        /**
         * Holds one of two meanings depending on errorString: the error text's byte length, or the
         * data file's length.
         */
        private long dataSize = 0;
        private File file = null;
        /**
         * Stays FORMAT_UNKNOWN unless the four-argument constructor or setDataType supplies a
         * type; the error replies never set it.
         */
        private short dataType = JobAttributeCodes.FORMAT_UNKNOWN;

        public DataTransferObject()
        {
            super();
        }

        public DataTransferObject(String errorString, long dataSize)
        {
            super();
            this.setErrorString(errorString);
            this.setDataSize(dataSize);
        }

        public DataTransferObject(String errorString, long dataSize, File dataFile)
        {
            super();
            this.setErrorString(errorString);
            this.setDataSize(dataSize);
            this.setDatafile(dataFile);
        }

        /**
         * The success constructor used by getDataTransferObject: errorString is null, dataSize is
         * the file length and dataType is the record's data type.
         */
        public DataTransferObject(String errorString, long dataSize, File dataFile, short dataType)
        {
            super();
            this.setErrorString(errorString);
            this.setDataSize(dataSize);
            this.setDatafile(dataFile);
            this.setDataType(dataType);
        }

        public void setErrorString(String errorString)
        {
            this.errorString = errorString;
        }
        public String getErrorString()
        {
            return errorString;
        }

        public void setDataSize(long dataSize)
        {
            this.dataSize = dataSize;
        }
        public long getDataSize()
        {
            return dataSize;
        }

        public void setDatafile(File dataFile)
        {
            this.file = dataFile;
        }
        public File getDataFile()
        {
            return file;
        }

        public void setDataType(short dataType)
        {
            this.dataType = dataType;
        }
        public short getDataType()
        {
            return dataType;
        }
    }
}
