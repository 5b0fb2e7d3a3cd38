/*
 * Runs one job replication in the background: it builds a ReplicateJobCommand for the stored
 * DocumentInfo, gives it the peer ID and password from FocusCommand, and processes it, logging
 * rather than rethrowing any failure.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.commands.FocusCommand;
import com.sollavik.focus.common.commands.ReplicateJobCommand;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

class ReplicateJobRunnable2 implements Runnable
{
   private DocumentInfo documentInfo = null;

   // ------------------------------------------------------------------------------
   public ReplicateJobRunnable2( DocumentInfo di )
   {
      this.documentInfo = di;
   }

   // ------------------------------------------------------------------------------
   @Override
   public void run()
   {
      try
      {
         Logger.log( Level.FINER, "This is ReplicateJobRunnable for job with ID: " + this.documentInfo.jobId ); //$NON-NLS-1$

         // Peer credentials are fetched on each run rather than at construction.
         String peerID = FocusCommand.getPeerID();
         String peerPassword = FocusCommand.getPeerPassword();

         ReplicateJobCommand rjc = new ReplicateJobCommand();
         rjc.setDocumentInfo( this.documentInfo );
         rjc.setCredentials( new Credentials( peerID, peerPassword ) );
         rjc.process();
      }
      catch( Throwable t )
      {
         // Because Throwable is caught, no error escapes the thread; only the class name and
         // message are logged, at FINE.
         Logger.log( Level.FINE, "ReplicateJobRunnable( " + this.documentInfo.jobId + " ) caught Throwable: " //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
               + t.getClass().getName() + " - " + t.getMessage() ); //$NON-NLS-1$
      }
      finally
      {
         Logger.log( Level.FINER, "ReplicateJobRunnable for job with ID: " + this.documentInfo.jobId + " is done." ); //$NON-NLS-1$ //$NON-NLS-2$
         // Drops the reference only after the final log line, which still reads jobId from it.
         this.documentInfo = null;
      }
   }
}// end class ReplicateJobRunnable2
