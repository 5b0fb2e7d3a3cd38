package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.RenderingPrinter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Subclass of <code>JobCommand</code>.
 * A class to maintain the state and operation of
 * the releaseJob API.
 **/
public class ReleaseJobCommand extends JobCommand {

   /**
    * The output port provided by the client; only used on core.
    * The value "null" discards the job.
    */
   private String outputPort = null;

   /**
    * Empty argument constructor.
    */
   public ReleaseJobCommand() {
      super();
   }


   /**
    * @param jurl a String identifying the job's printer.
    * @param urt an Integer job ID
    */
   public ReleaseJobCommand(String jurl, Integer urt) {
      super(jurl, urt);
   }


   /**
    * @param jurl a String identifying the job.
    * @param aCredentials the Credentials to be used for the job.
    */
   public ReleaseJobCommand(String jurl, Credentials aCredentials) {
      super(jurl, aCredentials);
   }
   
   
   /**
    * Set the output port to use for this release.
    * 
    * @param outputPort the output port to use for this release. 
    */
   public void setOutputPort(String outputPort) {
      this.outputPort = outputPort;
   }
   
   
   /**
    * Get the output port to use for this release.
    * 
    * @return String - the output port to use for this release. 
    */
   public String getOutputPort() {
      return outputPort;
   }


   @Override
   protected void processPlain() {

      // Set first so that an early return never leaves the response empty.
      responseString = "";

      // both URL based credentials and end user credentials are checked.
      String error_code = checkCredentials();

      if (error_code != null) {
         responseString = AppEnvironment.getConfigObject(error_code).getValue();
         return;
      }

      // IPP commands skip this first credential check and go on to the job lookup.
      if (!getIsIPPCommand() && !validateCredentials()) {
         responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").getValue();
      } else if (getDocumentInfo() == null) {
         responseString = AppEnvironment.getConfigObject("FAPIJobNotFound").getValue();
      } else {
         // get the deliver-to password so we can compare it
         // to the "releaseCode" passed in.
         String deliverToPassword = (new String(documentInfo.getDeliverToPassword())).trim();

         // On director core there is an extra gate before the general check. With no release code
         // the credentials alone decide. With a release code and both credential fields, both must
         // match. Otherwise the release code alone decides.
         if (AppEnvironment.isDirectorCore()) {
            if ((releaseCode == null) || (releaseCode.length() == 0)) {

               // no release code: the credentials must be valid.
               if (!validateCredentials()) {
                  responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").getValue();
                  return;
               }
            } else {

               if ((credentials != null) && credentials.hasBothFields()) {

                  // with full credentials, both the credentials and the release code must match.
                  if (!validateCredentials() || !documentInfo.matchesRecipient(releaseCode)) {
                     responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").getValue();
                     return;
                  }

               } else {

                  if (!documentInfo.matchesRecipient(releaseCode)) {
                     responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").getValue();
                     return;
                  }
               }
            }
         }

         // credentials, the release code or the deliver-to password must match.
         if (!(validateCredentials() || documentInfo.matchesRecipient(releaseCode) || ((deliverToPassword.length() > 0) && deliverToPassword.equals(releaseCode)))) {
            responseString = AppEnvironment.getConfigObject("FAPIPermissionDenied").getValue();
         } else {

            // see if the job is in a status that allows release
            if (!(documentInfo.isQueued() || documentInfo.isHeld() || (documentInfo.status == DocumentInfo.STATUS_PENDING.shortValue()))) {
               responseString = AppEnvironment.getConfigObject("FAPIJobStatePreventsAction").getValue();
            } else {
               
               if (AppEnvironment.isDirectorCore()) {
                  if (clientSWName != null) {
                     documentInfo.privacyPrintingReference = clientSWName;
                     // The reference is saved before any discard or dispatch below.
                     PJAFileWriterLocator.getPJAFileWriter().updateJob(documentInfo, true, true, true);
                  }
                  
                  if (outputPort != null) {
                     // "null", in any case, discards the job and returns without dispatching. This
                     // plain form reports success whatever changeStatus returns.
                     if (outputPort.equalsIgnoreCase("null")) {
                        PJAFileWriterLocator.getPJAFileWriter().changeStatus(documentInfo.jobId, DocumentInfo.STATUS_DISCARDED);
                        responseString = "return_code=0";
                        return;
                     }   

                     Destination dest = documentInfo.getDestination();
                     // device is set on the existing destination before any wrapping, so a
                     // RenderingPrinter built from it carries the new port.
                     dest.device = outputPort;
                     
                     // if a URI was given and the destination isn't already a rendering printer, convert it now.
                     if( Destination.isPlainUri(outputPort) && !(dest instanceof RenderingPrinter) ) {
                        dest = new RenderingPrinter(dest);
                     }
                     
                     documentInfo.setDestination(dest);
                  }
               }

               // Dispatch errors are swallowed inside dispatchPrintJob, so success is reported
               // whatever happens there.
               dispatchPrintJob(documentInfo.jobId);

               responseString = "return_code=0";
            }
         }
      }
   }


   @Override
   protected void processXML() {

      // Unlike processPlain, there is no separate IPP-aware credential check before the job
      // lookup.
      StringBuilder xmlbuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");

      // both URL based credentials and end user credentials are checked.
      String error_code = checkCredentials();

      if (error_code != null) {
         addErrorResponseXML(commandName, error_code, xmlbuilder);
      } else if (getDocumentInfo() == null) {
         addErrorResponseXML(commandName, "FAPIJobNotFound", xmlbuilder);
      } else {
         // get the deliver-to password so we can compare it
         // to the "releaseCode" passed in.
         String deliverToPassword = (new String(documentInfo.getDeliverToPassword())).trim();

         if (AppEnvironment.isDirectorCore()) {
            if ((releaseCode == null) || (releaseCode.length() == 0)) {

               // no release code: the credentials must be valid.
               if (!validateCredentials()) {
                  addErrorResponseXML(commandName, "FAPIPermissionDenied", xmlbuilder);
                  responseString = xmlbuilder.toString();
                  return;
               }
            } else {

               if ((credentials != null) && credentials.hasBothFields()) {

                  // with full credentials, both the credentials and the release code must match.
                  if (!validateCredentials() || !documentInfo.matchesRecipient(releaseCode)) {
                     addErrorResponseXML(commandName, "FAPIPermissionDenied", xmlbuilder);
                     responseString = xmlbuilder.toString();
                     return;
                  }

               } else {

                  if (!documentInfo.matchesRecipient(releaseCode)) {
                     addErrorResponseXML(commandName, "FAPIPermissionDenied", xmlbuilder);
                     responseString = xmlbuilder.toString();
                     return;
                  }
               }
            }
         }

         // credentials, the release code or the deliver-to password must match.
         if (!(validateCredentials() || documentInfo.matchesRecipient(releaseCode) || ((deliverToPassword.length() > 0) && deliverToPassword.equals(releaseCode)))) {
            addErrorResponseXML(commandName, "FAPIPermissionDenied", xmlbuilder);
         } else {

            // see if the job is in a status that allows release
            if (!(documentInfo.isQueued() || documentInfo.isHeld() || (documentInfo.status == DocumentInfo.STATUS_PENDING.shortValue()))) {
               addErrorResponseXML(commandName, "FAPIJobStatePreventsAction", xmlbuilder);
            } else {
               
               if (AppEnvironment.isDirectorCore()) {
                  if (clientSWName != null) {
                     documentInfo.privacyPrintingReference = clientSWName;
                     PJAFileWriterLocator.getPJAFileWriter().updateJob(documentInfo, true, true, true);
                  }
                  
                  if (outputPort != null) {
                     if (outputPort.equalsIgnoreCase("null")) {
                        // Here the result of the status change decides between success and
                        // FAPIProcessingError.
                        if (PJAFileWriterLocator.getPJAFileWriter().changeStatus(documentInfo.jobId, DocumentInfo.STATUS_DISCARDED)) {
                           // log this cancellation
                           try {
                              // The discard is logged through reflection. Any failure there is
                              // ignored and does not affect the success response.
                              Class<?> sysloggerClass = Class.forName("com.sollavik.focus.director.document.b");
                              Method simplePrintLogMethod = sysloggerClass.getMethod("doSimplePrintLog", new Class[] { DocumentInfo.class });
                              simplePrintLogMethod.invoke(null, new Object[] { documentInfo });
                           } catch (ClassNotFoundException e) {
                           } catch (NoSuchMethodException e) {
                           } catch (SecurityException e) {
                           } catch (IllegalAccessException e) {
                           } catch (IllegalArgumentException e) {
                           } catch (InvocationTargetException e) {
                           }

                           xmlbuilder.append("<");
                           xmlbuilder.append(commandName);
                           xmlbuilder.append(" ");
                           xmlbuilder.append(getServerVersionAttribute());
                           xmlbuilder.append(" returnCode=\"0\" />");
                        } else {
                           addErrorResponseXML(commandName, "FAPIProcessingError", xmlbuilder);
                        }

                        responseString = xmlbuilder.toString();
                        return;
                     }
                     
                     Destination dest = documentInfo.getDestination();
                     dest.device = outputPort;
                     
                     // if a URI was given and the destination isn't already a rendering printer, convert it now.
                     if( Destination.isPlainUri(outputPort) && !(dest instanceof RenderingPrinter) ) {
                        dest = new RenderingPrinter(dest);
                     }
                     
                     documentInfo.setDestination(dest);
                  }
               }

               dispatchPrintJob(documentInfo.jobId);

               xmlbuilder.append("<");
               xmlbuilder.append(commandName);
               xmlbuilder.append(" ");
               xmlbuilder.append(getServerVersionAttribute());
               xmlbuilder.append(" returnCode=\"0\" />");
            }
         }
      }

      responseString = xmlbuilder.toString();
   }


   /**
    * Submits a print job through the director's document class, loaded by reflection.
    * 
    * @param printID  ID of job to be released.
    **/
   private void dispatchPrintJob(int printID) {
      try {
         // The class is loaded by name at run time. If it or its methods are missing, every
         // exception is swallowed and nothing is submitted.
         Class<?> overseerClass = Class.forName("com.sollavik.focus.director.document.c");
         Method getInstanceMethod = overseerClass.getMethod("getInstance", (Class[]) null);
         // getInstance is called with the Class as its target; Method.invoke ignores the target
         // for static methods.
         Object overseerObject = getInstanceMethod.invoke(overseerClass, (Object[]) null);

         Method submitMethod = overseerClass.getMethod("submit", new Class[] { int.class });
         // printID is boxed to Integer for invoke and unboxed to match the int parameter.
         submitMethod.invoke(overseerObject, new Object[] { printID });
      } catch (ClassNotFoundException e) {
      } catch (NoSuchMethodException e) {
      } catch (SecurityException e) {
      } catch (IllegalAccessException e) {
      } catch (IllegalArgumentException e) {
      } catch (InvocationTargetException e) {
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

      // printerURI, jobID, PTID and each credential part are added only when present and
      // non-empty. jobID is also left out when it equals INVALID_JOB_ID.
      if ((getPrinterURI() != null) && (getPrinterURI().length() > 0)) {
         targetString.append("&printerURI=");
         targetString.append(getPrinterURI());
      }

      if ((getJobID() != null) && !getJobID().equals(INVALID_JOB_ID)) {
         targetString.append("&jobID=");
         targetString.append(getJobID());
      }

      if ((getPTID() != null) && (getPTID().length() > 0)) {
         targetString.append("&PTID=");
         targetString.append(getPTID());
      }

      if (getCredentials() != null) {
         if ((getCredentials().username != null) && (getCredentials().username.length() > 0)) {
            targetString.append("&userName=");
            targetString.append(safeURLEncoder(getCredentials().username));
         }
         if ((getCredentials().password != null) && (getCredentials().password.length() > 0)) {
            targetString.append("&password=");
            targetString.append(safeURLEncoder(getCredentials().password));
         }
      }

      if (getEndUserCredentials() != null) {
         if ((getEndUserCredentials().username != null) && (getEndUserCredentials().username.length() > 0)) {
            targetString.append("&endUserName=");
            targetString.append(safeURLEncoder(getEndUserCredentials().username));
         }
         if ((getEndUserCredentials().password != null) && (getEndUserCredentials().password.length() > 0)) {
            targetString.append("&endUserPassword=");
            targetString.append(safeURLEncoder(getEndUserCredentials().password));
         }
      }

      // ippCommand is always sent, as "true" or "false".
      targetString.append(appendParameter("ippCommand", getIsIPPCommand() ? "true" : "false"));

      return (targetString.toString());
   }

}
