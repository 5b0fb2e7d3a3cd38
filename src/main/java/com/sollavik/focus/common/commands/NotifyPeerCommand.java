package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.jobs.JobIdQuery;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

/**
 * Subclass of <code>FocusCommand</code>.
 * A class to maintain the state and operation of
 * the notifyPeer API.
 **/
public class NotifyPeerCommand extends FocusCommand {

   /**
    * The DocumentInfo set by the client.
    */
   private DocumentInfo documentInfo = null;

   @Override
   protected void processPlain() {
      Logger.log(Level.FINEST, "This is NotifyPeerCommand.process()");

      StringBuilder outstring = new StringBuilder(16);

      if (validateCredentials()) {
         handleJob();
         outstring.append("return_code=0");
      } else {
         // This replaces the builder with the configured denial text instead of appending to it.
         outstring = new StringBuilder(AppEnvironment.getConfigObject("FAPIPermissionDenied").getValue());
      }

      responseString = outstring.toString();

      // The level check avoids building the log string unless FINEST is enabled.
      if (AppEnvironment.getLogLevel().isAtLeast(Level.FINEST)) {
         Logger.log(Level.FINEST, "process() returning: " + responseString);
      }
   }


   @Override
   protected void processXML() {
      Logger.log(Level.FINEST, "This is NotifyPeerCommand.processXML()");

      StringBuilder outstring = new StringBuilder(64);
      outstring.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");

      if (validateCredentials()) {
         handleJob();

         outstring.append("<");
         outstring.append(commandName);
         outstring.append(" ");
         outstring.append(getServerVersionAttribute());
         outstring.append(" returnCode=\"0\"/>");
         outstring.append("\r\n");
      } else {
         addErrorResponseXML(commandName, "FAPIPermissionDenied", outstring);
      }

      responseString = outstring.toString();
      if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
         Logger.log(Level.FINER, "processXML() returning: " + responseString);
      }
   }


   /**
    * Set the DocumentInfo to be used for this command.
    * 
    * @param documentInfo the DocumentInfo to set
    */
   public void setDocumentInfo(DocumentInfo documentInfo) {
      this.documentInfo = documentInfo;
   }


   /**
    * Using the DocumentInfo sent by the peer, decide whether to remove, add or update the job.
    */
   private void handleJob() {

      // documentInfo must have been set through setDocumentInfo before processing. A removal from
      // the peer takes priority whether or not this server knows the job.
      if (documentInfo.status == DocumentInfo.STATUS_REMOVED.shortValue()) {

         // The peer removed the job, so remove it from this server as well.
         Logger.log(Level.FINE, "Handling notify peer request for jobID: " + documentInfo.jobId + " - this server needs to REMOVE this job.");
         removeJob();
      } else {

         // see if this server already knows the job
         DocumentInfo serverDocumentInfo = PJAFileWriterLocator.getPJAFileWriter().getJob(new JobIdQuery(documentInfo.jobId));

         // Whether this server already holds the job ID decides between add and update.
         if (serverDocumentInfo == null) {
            Logger.log(Level.FINE, "Handling notify peer request for jobID: " + documentInfo.jobId + " - this server needs to ADD this job.");
            addJob();
         } else {
            Logger.log(Level.FINE, "Handling notify peer request for jobID: " + documentInfo.jobId + " - this server needs to UPDATE this job.");
            updateJob();
         }
      }

   }


   /**
    * Add the job to this server.
    */
   private void addJob() {
      if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
         Logger.log(Level.FINER, "This is addJob(); jobId is: " + documentInfo.jobId);
         documentInfo.logAllFields(Level.FINER);
      }
      
      // Director core passes true for both flags; other servers pass false.
      if (AppEnvironment.isDirectorCore()) {
         PJAFileWriterLocator.getPJAFileWriter().addJob(documentInfo, true, true);
      } else {
         PJAFileWriterLocator.getPJAFileWriter().addJob(documentInfo, false, false);
      }

      Logger.log(Level.FINER, "... leaving addJob().");
   }


   /**
    * Remove the job and, if this server knows it, its data file.
    */
   private void removeJob() {
      Logger.log(Level.FINER, "This is removeJob(); jobID is: " + documentInfo.jobId);
      DocumentInfo serverDocumentInfo = PJAFileWriterLocator.getPJAFileWriter().getJob(new JobIdQuery(documentInfo.jobId));

      if (serverDocumentInfo != null) {
         // The data file is removed using this server's own record rather than the peer's copy,
         // and before the job record is removed.
         PJAFileWriterLocator.getPJAFileWriter().removeJobDataFile(serverDocumentInfo);
      }

      // The job record removal is requested even when this server had no record of the job.
      PJAFileWriterLocator.getPJAFileWriter().removeJob(documentInfo.jobId, false, false);
   }


   /**
    * Update a job on this server.
    */
   private void updateJob() {
      if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
         Logger.log(Level.FINER, "This is updateJob(); jobID is: " + documentInfo.jobId);
      }
      
      // On director core the update is always applied, without the checks below.
      if (AppEnvironment.isDirectorCore()) {
         PJAFileWriterLocator.getPJAFileWriter().updateJob(documentInfo, true, true, true);
      } else {
         // The job is looked up again because handleJob does not pass on the record it found.
         DocumentInfo serverDocumentInfo = PJAFileWriterLocator.getPJAFileWriter().getJob(new JobIdQuery(documentInfo.jobId));

         // nothing to update if this server doesn't know the job
         if (serverDocumentInfo == null) {
            return;
         }

         // when the peer has a data file, skip the update if status, compression
         // and encryption types are all unchanged
         if (documentInfo.hasPjaFile()) {
            boolean statusMatches = (serverDocumentInfo.status == documentInfo.status);
            boolean compTypeMatches = (serverDocumentInfo.compressionType == documentInfo.compressionType);
            boolean encryptTypeMatches = (serverDocumentInfo.encryptionType == documentInfo.encryptionType);

            // The update is skipped only when the peer has a data file and all three fields match;
            // without a data file the update always goes ahead.
            if (statusMatches && compTypeMatches && encryptTypeMatches) {
               return;
            }
         }
         
         PJAFileWriterLocator.getPJAFileWriter().updateJob(documentInfo, false, false, false);
      }
   }


   /*
    * This method formats the HTTP request string to perform the command.
    */
   @Override
   public String getRequestString() {
      setCommandID();

      StringBuilder targetString = new StringBuilder(1024);

      targetString.append("fcsAPIfunc=" + commandName);
      targetString.append(appendParameter("clientSWVer", serverVersion));
      targetString.append(appendParameter("commandID", getCommandID().toString()));

      // A removal sends only the summary parameters; any other status sends the full parameter
      // string.
      if (documentInfo.status == DocumentInfo.STATUS_REMOVED.shortValue()) {
         targetString.append(documentInfo.toSummaryParams());
      } else {
         targetString.append(documentInfo.toParamString());
      }

      // credentials must be non-null here.
      targetString.append(appendParameter("userName", safeURLEncoder(credentials.username)));
      targetString.append(appendParameter("password", safeURLEncoder(credentials.password)));

      return (targetString.toString());
   }

}
