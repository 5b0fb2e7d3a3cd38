package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.common.webserver.ClientReplicator;

/**
 * Contains information about a replication client and allows
 * processing of API requests.
 **/
public class ReplicateClientCommand extends FocusCommand implements TaskListener {

   /** add action **/
   public static final String ACTION_ADD = "add";

   /** remove action **/
   public static final String ACTION_REMOVE = "remove";

   /**
    * The DirectorID of the remote Director.
    */
   private String directorID = null;

   /**
    * The PrinterURI for the remote Director.
    */
   private String printerURI = null;

   /**
    * The action to perform: add or remove.
    */
   private String action = null;


   @Override
   public void process() {
      // This command always answers in the plain form, even when process() is called.
      processPlain();
   }


   @Override
   protected void processPlain() {

      Logger.log(Level.FINER, "This is ReplicateClientCommand.process()");

      StringBuilder outstring = new StringBuilder();

      if (validateCredentials()) {
         try {
            // is this an add or a remove?
            if (ACTION_ADD.equals(action)) {
               // timeout in milliseconds, passed on in whole minutes (at least 1)
               int t = (timeout / 60) / 1000;
               if (t < 1) {
                  t = 1;
               }

               ClientReplicator.checkDirectorCommunication(directorID, printerURI, t);
            } else {
               ClientReplicator.getInstance().removeClient(directorID);
            }

            outstring.append("return_code=0");
         } catch (Exception e) {
            Logger.log(Level.FINE, "While processing ReplicateClientCommand, caught Exception: " + e.getClass().getName() + " - " + e.getMessage());
            outstring.append(AppEnvironment.getConfigObject("FAPIProcessingError").getValue());
         }
      } else {
         outstring.append(AppEnvironment.getConfigObject("FAPIPermissionDenied").getValue());
      }

      responseString = outstring.toString();

      Logger.log(Level.FINER, "process() returning: " + responseString);
   }


   /*  
    * This method handles the functionality to process Replicate command in an XML format.
    */
   @Override
   protected void processXML() {
      Logger.log(Level.FINER, "This is ReplicateClientCommand.processXML()");

      StringBuilder outstring = new StringBuilder(64);
      outstring.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");

      if (validateCredentials()) {
         Logger.log(Level.FINER, "validateCredentials() is OK");

         try {
            // is this an add or a remove?
            if (ACTION_ADD.equals(action)) {
               // timeout in milliseconds, passed on in whole minutes (at least 1)
               int t = (timeout / 60) / 1000;
               if (t < 1) {
                  t = 1;
               }

               ClientReplicator.checkDirectorCommunication(directorID, printerURI, t);
            } else {
               ClientReplicator.getInstance().removeClient(directorID);
            }

            outstring.append("<");
            outstring.append(commandName);
            outstring.append(" ");
            outstring.append(getServerVersionAttribute());
            outstring.append(" returnCode=\"0\" />");

         } catch (Exception e) {
            Logger.log(Level.FINE, "While processing ReplicateClientCommand, caught Exception: " + e.getClass().getName() + " - " + e.getMessage());
            addErrorResponseXML(commandName, "FAPIProcessingError", outstring);
         }
      } else {
         addErrorResponseXML(commandName, "FAPIPermissionDenied", outstring);
      }

      responseString = outstring.toString();

      Logger.log(Level.FINER, "processXML() returning: " + responseString);
   }


   /**
    * Set the clientID for this command.
    * 
    * @param clientID the clientID to set.
    */
   public void setClientID(String clientID) {
      this.directorID = clientID;
   }


   /**
    * Set the printerURI for this command.
    * 
    * @param printerURI the printerURI to set.
    */
   public void setPrinterURI(String printerURI) {
      this.printerURI = printerURI;
   }


   /**
    * Set the timeout for this command.
    * 
    * @param timeout the timeout to set.
    */
   @Override
   public void setTimeout(int timeout) {
      // The value is stored in the inherited field, in milliseconds, and converted to minutes only
      // in processPlain and processXML.
      this.timeout = timeout;
   }


   /**
    * Set the action for this command; values other than add or remove are ignored.
    * 
    * @param action the action to set.
    */
   public void setAction(String action) {
      // Any other value, including null, leaves the previous action unchanged.
      if (ACTION_ADD.equals(action) || ACTION_REMOVE.equals(action)) {
         this.action = action;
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
      targetString.append(appendParameter("clientID", directorID));
      targetString.append(appendParameter("printerURI", printerURI));
      // timeout is sent in milliseconds, not the minutes passed to ClientReplicator.
      targetString.append(appendParameter("timeout", String.valueOf(timeout)));
      targetString.append(appendParameter("action", action));
      // credentials must be non-null here.
      targetString.append(appendParameter("userName", safeURLEncoder(credentials.username)));
      targetString.append(appendParameter("password", safeURLEncoder(credentials.password)));

      return (targetString.toString());
   }


   @Override
   public void taskComplete(AsynchronousTask completedTask) {
      // notifyAll may only be called while holding the object's monitor. It wakes every thread
      // waiting on signalObject when the task completes.
      synchronized (signalObject) {
         signalObject.notifyAll();
      }
   }


   @Override
   public void taskUpdate(AsynchronousTask updatedTask) {
      // nothing needed
   }

}
