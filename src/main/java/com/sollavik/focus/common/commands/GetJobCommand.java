/*
 * Fetches the attributes of one job, as plain 'return_code=0...' text for IPP requests or as one
 * XML element otherwise. Both process paths check credentials, may ask the collector to rescan and
 * wait, look up the job's DocumentInfo, and apply the director-core release-code rules. A final
 * gate then needs valid credentials, a recipient match, or a release code equal to the job's
 * deliver-to password before the attributes are formatted. Any failed check replaces the whole
 * response with a permission-denied or job-not-found message. getRequestString builds the matching
 * outgoing request.
 */
package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

public class GetJobCommand extends JobCommand {
  public GetJobCommand() {
    super();
  }
  
  public
  
  GetJobCommand(String printerURI) {
    super(printerURI);
  }
  
  public
  
  GetJobCommand(String printerURI, Integer identifier) {
    super(printerURI, identifier);
  }
  
  public
  
  GetJobCommand(String PTID, Credentials ntAuthCredentials) {
    super(PTID, ntAuthCredentials);
  }
  
  @Override
  protected
  
  void processPlain() // This is the "plain text" format.
  {
    StringBuilder buffer = new StringBuilder(4096);
    String error;
    // A non-null result is a config key, and its plain-text message becomes the entire response.
    if ((error = checkCredentials()) != null) {
      responseString = AppEnvironment.getConfigObject(error).getPlainText();
      return;
    }
    
    // This check is skipped for IPP commands. process() calls processPlain only for them.
    if ((!getIsIPPCommand() && !validateCredentials())) {
      responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").getPlainText();
      return;
    }
    
    // A rescan runs only after setJobScanWait stored a wait of 0 or more.
    if (AppEnvironment.isDirectorCore() && jobScanWait > DEFAULT_WAIT_INTERVAL) {
      // Trigger a new collector thread rescan and wait.
      triggerCollectorRescan(jobScanWait);
    }
    
    if (getDocumentInfo() == null) {
      // Print some runtime info:
      Logger.log(Level.FINER, "Could not get documentInfo!");
      Logger.log(Level.FINER, "  printerURI: " + printerURI);
      Logger.log(Level.FINER, "  PTID: " + PTID);
      // jobID is unboxed here and is logged only when it is positive.
      Logger.log(Level.FINER, "  jobID: " + (jobID > 0 ? jobID.toString() : ""));
      responseString = AppEnvironment.getConfigObject("FAPIJobNotFound").getPlainText();
      return;
    }
    
    // The trimmed deliver-to password is compared later with the release code.
    String handlerPassword = new String(documentInfo.getDeliverToPassword()).trim();
    if (AppEnvironment.isDirectorCore()) {
      // Director-core rules: with no release code, the credentials must validate. With a release
      // code but incomplete credentials, the code must match the recipient. With both, both checks
      // must pass.
      if (releaseCode == null || releaseCode.length() == 0) {
        if (!validateCredentials()) {
          responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").getPlainText();
          return;
        }
      } else {
        if (credentials == null || !credentials.hasBothFields()) {
          if (!documentInfo.matchesRecipient(releaseCode)) {
            responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").getPlainText();
            return;
          }
        } else {
          if (!validateCredentials() || !documentInfo.matchesRecipient(releaseCode)) {
            responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").getPlainText();
            return;
          }
        }
      }
    }
    
    // Final gate. For example, on a non-director-core node, a release code equal to the non-empty
    // trimmed deliver-to password passes even without valid credentials.
    if (validateCredentials() || documentInfo.matchesRecipient(releaseCode) ||
        // or the releaseCode matches the info field:
        (handlerPassword.length() > 0 && handlerPassword.equals(releaseCode))) {
      buffer.append(FAPI_SUCCESS_MESSAGE);
      // The success marker comes first, and the formatted job attributes follow it.
      formatJobAttributes(buffer, documentInfo);
    } else {
      responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").getPlainText();
      return;
    }
    
    responseString = buffer.toString();
  }
  
  @Override
  protected
  
  void processXML() {
    // utf-8 is set so getCommandResponseBytes encodes the XML to match its prolog.
    responseEncoding = "utf-8";
    StringBuilder buffer = new StringBuilder(4096);
    buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>");
    buffer.append("\r\n");
    
    String error;
    if ((error = checkCredentials()) != null) {
      // The error element follows the prolog already in the buffer, which keeps the document well
      // formed.
      addErrorResponseXML(commandName, error, buffer);
      responseString = buffer.toString();
      return;
    }
    
    if (AppEnvironment.isDirectorCore() && jobScanWait > DEFAULT_WAIT_INTERVAL) {
      // Trigger a new collector thread rescan and wait.
      triggerCollectorRescan(jobScanWait);
    }
    
    if (getDocumentInfo() == null) {
      addErrorResponseXML(commandName, "FAPIJobNotFound", buffer);
      responseString = buffer.toString();
      return;
    }
    
    String handlerPassword = new String(documentInfo.getDeliverToPassword()).trim();
    if (AppEnvironment.isDirectorCore()) {
      if (releaseCode == null || releaseCode.length() == 0) {
        if (!validateCredentials()) {
          addErrorResponseXML(commandName, "FAPIPermissionDenied", buffer);
          responseString = buffer.toString();
          return;
        }
      } else {
        if (credentials == null || !credentials.hasBothFields()) {
          if (!documentInfo.matchesRecipient(releaseCode)) {
            addErrorResponseXML(commandName, "FAPIPermissionDenied", buffer);
            responseString = buffer.toString();
            return;
          }
        } else {
          if (!validateCredentials() || !documentInfo.matchesRecipient(releaseCode)) {
            addErrorResponseXML(commandName, "FAPIPermissionDenied", buffer);
            responseString = buffer.toString();
            return;
          }
        }
      }
    }
    
    boolean queryDeliverToPasswordOK = false;
    // The same three-way gate as the plain path.
    queryDeliverToPasswordOK = (validateCredentials() || documentInfo.matchesRecipient(releaseCode) ||
        // or the releaseCode matches the info field:
        (handlerPassword.length() > 0 && handlerPassword.equals(releaseCode)));
    
    // Append the rest of the query attributes here:
    if (queryDeliverToPasswordOK == true) {
      // Result shape: <GetJob SWVer="..." dataVersion="..." returnCode="0"> followed by CRLF, the
      // job attributes, and </GetJob>.
      buffer.append("<" + commandName);
      buffer.append(" ");
      buffer.append(getServerVersionAttribute());
      buffer.append(" ");
      buffer.append(getDataVersionAttribute(documentInfo));
      buffer.append(" ");
      buffer.append("returnCode=" + "\"0\"" + ">");
      buffer.append("\r\n");
      formatJobAttributesXML(buffer, documentInfo);
      buffer.append("<" + "/" + commandName + ">");
    } else {
      addErrorResponseXML(commandName, "FAPIPermissionDenied", buffer);
    }
    
    responseString = buffer.toString();
  }
  
  @Override
  public
  
  String getRequestString() {
    // The shared counter is advanced before it is read, so each request built here carries a new
    // ID.
    setCommandID();
    StringBuilder requestString = new StringBuilder(1024);
    requestString.append("fcsAPIfunc=" + commandName);
    // This side's server version is sent as the client version.
    requestString.append(appendParameter("clientSWVer", serverVersion));
    requestString.append(appendParameter("commandID", getCommandID().toString()));
    // Add the job identification properties:
    if (getPrinterURI() != null && getPrinterURI().length() > 0) {
      // printerURI and PTID are appended without URL encoding, unlike the credentials below.
      requestString.append("&printerURI=" + getPrinterURI());
    }
    if (getJobID() != null && !getJobID().equals(INVALID_JOB_ID)) {
      requestString.append("&jobID=" + getJobID());
    }
    if (getPTID() != null && getPTID().length() > 0) {
      requestString.append("&PTID=" + getPTID());
    }
    // Add the credentials if we have them.
    if (getCredentials() != null) {
      if (getCredentials().username != null && getCredentials().username.length() > 0) {
        // Username and password are URL-encoded before appending, so '&' or '=' inside them cannot
        // split the parameter list.
        requestString.append(appendParameter("userName", safeURLEncoder(getCredentials().username)));
      }
      if (getCredentials().password != null && getCredentials().password.length() > 0) {
        requestString.append(appendParameter("password", safeURLEncoder(getCredentials().password)));
      }
    }
    // Always present, because "true" and "false" are never empty and so appendParameter keeps the
    // parameter.
    requestString.append(appendParameter("ippCommand", getIsIPPCommand() ? "true" : "false"));
    return requestString.toString();
  }
}
