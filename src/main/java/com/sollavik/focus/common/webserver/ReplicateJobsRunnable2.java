/*
 * Replicates a batch of jobs in the background by creating a ReplicateJobsCommand, storing it on
 * the owning IppServer, giving it the document list and the peer credentials, and processing it.
 * Failures are logged, and the list is emptied and released afterwards.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.commands.FocusCommand;
import com.sollavik.focus.common.commands.ReplicateJobsCommand;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.util.List;

class ReplicateJobsRunnable2 implements Runnable
{
   private List<DocumentInfo> documentInfos = null;
   /**
    * Server whose replicateJobsCommand field receives the command, so the command in progress is
    * reachable through the owner.
    */
   final IppServer owner;

   // ------------------------------------------------------------------------------
   public ReplicateJobsRunnable2( final IppServer _owner, final List documentInfos )
   {
      this.owner = _owner;
      this.documentInfos = null;
      this.documentInfos = documentInfos;
   }

   // ------------------------------------------------------------------------------
   @Override
   public void run()
   {
      try
      {
         String peerID = FocusCommand.getPeerID();
         String peerPassword = FocusCommand.getPeerPassword();

         // Each run replaces whatever command the owner held before.
         this.owner.replicateJobsCommand = new ReplicateJobsCommand();
         this.owner.replicateJobsCommand.setDocumentInfoList( this.documentInfos );
         this.owner.replicateJobsCommand.setCredentials( new Credentials( peerID, peerPassword ) );
         this.owner.replicateJobsCommand.process();
      }
      catch( Throwable t )
      {
         Logger.log( Level.FINE, "While processing ReplicateJobsRunnable, caught Throwable: " + t.getClass().getName() + " - " + t.getMessage() ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      finally
      {
         if( this.documentInfos != null )
         {
            // This empties the very list passed to the constructor, so the caller's list is left
            // empty too.
            this.documentInfos.clear();
         }
         this.documentInfos = null;
      }
   }
}// end class ReplicateJobsRunnable2
