/*
 * Completes and then deletes the temporary file behind a multipart Attribute, retrying in the
 * background until the file is gone.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.FileUtils;

import java.io.IOException;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.multipart.Attribute;

class TempFileDeleter implements Runnable
{
   final IppRequestDecoder4 decoder;
   final Attribute attribute;

   TempFileDeleter( IppRequestDecoder4 decoder, Attribute attribute )
   {
      this.decoder = decoder;
      this.attribute = attribute;
   }

   @Override
   public void run()
   {
      // Up to 120 attempts 5 seconds apart, about 10 minutes in all, before giving up silently.
      for( int i = 0; i < 120; i++ )
      {
         try
         {
            if( !attribute.isCompleted() )
            {
               // Finish attribute
               if( decoder.debug )
                  System.out.println( "Completing temp file." );
               // An empty buffer flagged as last marks the attribute complete before its file is
               // deleted.
               attribute.addContent( ChannelBuffers.EMPTY_BUFFER, true ); // True - last chunk
            }
            // Now delete it
            if( !decoder.attributeFileExists( attribute ) )
               return;
            if( decoder.debug )
               System.out.println( "About to delete file with name: " + attribute.getFile().getName() );
            // The loop stops once deletion succeeds or once the file no longer exists; a failed
            // delete falls through to the sleep and retries.
            if( FileUtils.deleteFile( attribute.getFile() ) )
            {
               String success = "Deleted temp file ok!"; //$NON-NLS-1$
               Logger.log( Level.FINEST, success );
               if( decoder.debug )
                  System.out.println( success );
               return;
            }
         }
         catch( IOException e )
         {
            // unable to finish or delete the file, will retry
         }
         catch( Throwable e )
         {
            // Other errors end the loop only when no attribute is held; otherwise they are retried
            // like I/O errors.
            if( attribute == null )
               return;
         }
         try
         {
            Thread.sleep( 5000 );
         }
         catch( Throwable t )
         {
         }
      }
   }
}
