/*
 * Serves class-path files over HTTP for each connection handed to handleRequest. It reads the
 * request line and RFC 822 headers from a buffered socket stream, then records keep-alive, Expect:
 * 100-continue and the negotiated content coding. It can send a 100 interim response, after which
 * serveFile writes either the resource or a bundled 404 page. The contentCoding field and
 * httpVersion, set by parseRequestLine, carry per-request state between these steps.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.UrlParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

// =================================================================================
/**
 * HttpServer - Listens for HTTP requests
 */
public class HttpServer extends WebServerBase
{
   /**
    * Maps lower-case file extensions to MIME types; the static block below fills it once.
    */
   static Map<String, String> mimeTypes = new Hashtable<String, String>();

   static
   {
      mimeTypes.put( "html", "text/html" ); //$NON-NLS-1$ //$NON-NLS-2$
      mimeTypes.put( "htm", "text/html" ); //$NON-NLS-1$ //$NON-NLS-2$
      mimeTypes.put( "gif", "image/gif" ); //$NON-NLS-1$ //$NON-NLS-2$
      mimeTypes.put( "jpeg", "image/jpeg" ); //$NON-NLS-1$ //$NON-NLS-2$
      mimeTypes.put( "jpg", "image/jpeg" ); //$NON-NLS-1$ //$NON-NLS-2$
      mimeTypes.put( "png", "image/png" ); //$NON-NLS-1$ //$NON-NLS-2$
   }

   /**
    * Index into HttpUtil.contentEncodings for the current request; 0 unless coding is enabled and
    * negotiated.
    */
   private int contentCoding;
   private String clientAddress;
   private int clientPort;

   // ------------------------------------------------------------------------------
   public HttpServer( int port )
   {
      // --------------------------------------------------------------------------
      // IMPORTANT: Call our base class constructor first!
      // --------------------------------------------------------------------------
      super( port );

      Logger.log( Level.INFO, "HttpServer starting up.  Listening on port " + port ); //$NON-NLS-1$
   }

   // ------------------------------------------------------------------------------
   /**
    * Handle the request. Returns 1 if this socket should be kept alive for subsequent requests, 0 otherwise.
    */
   @Override
   public int handleRequest( Socket socket, long timeout ) throws IOException
   {
      // Defaults to closing the connection; only a Connection header containing keep-alive turns
      // it on.
      boolean keepAliveClient = false;
      contentCoding = 0;
      recordClient( socket );

      BufferedInputStream bis = connectionInput( socket, timeout );
      OutputStream os = socket.getOutputStream();
      String webPath;

      contentCoding = 0;

      String subsystem = ""; //$NON-NLS-1$
      String resource = ""; //$NON-NLS-1$

      try
      {
         // The request line must be read before the headers, since both come from the same
         // buffered stream in order.
         String requestLine = HttpUtil.readLine( bis );
         // Sets this request's state, such as httpVersion, that later responses use.
         parseRequestLine( requestLine );

         UrlParser kvp = HttpUtil.parseRequestLine( requestLine );

         webPath = HttpUtil.resolveWebPath( kvp.getPath() );

         Rfc822Header incomingHeader = new Rfc822Header( bis );

         if( incomingHeader != null )
         {
            String expectHeader = incomingHeader.getValue( "expect" ); //$NON-NLS-1$

            if( expectHeader != null && expectHeader.indexOf( "100-continue" ) > -1 ) //$NON-NLS-1$
            {
               continueExpected = true;
            }

            // When content coding is disabled, contentCoding stays 0, so the log line below
            // reports the first entry of contentEncodings.
            if( contentCodingEnabled )
               contentCoding = HttpUtil.acceptEncodingIndex( incomingHeader );
            Logger.log( Level.FINER, "Content-Coding requested is: " + HttpUtil.contentEncodings[contentCoding] ); //$NON-NLS-1$

            String connection = incomingHeader.getValue( "connection" ); //$NON-NLS-1$
            // Lower-cased before matching, so Keep-Alive and KEEP-ALIVE both count, and a value
            // like "keep-alive, Upgrade" also matches.
            if( connection != null && connection.toLowerCase().indexOf( "keep-alive" ) > -1 ) //$NON-NLS-1$
            {
               Logger.log( Level.FINE, "Client requested Keep-Alive" ); //$NON-NLS-1$
               keepAliveClient = true;
            }
            else
            {
               Logger.log( Level.FINE, "Client did not request Keep-Alive" ); //$NON-NLS-1$
               keepAliveClient = false;
            }

            // A stopping server always closes the connection after this response, whatever the
            // client asked.
            if( stopping )
            {
               keepAliveClient = false;
            }
         }

         // === 100 Continue here
         if( expectsInterimResponse() )
         {
            // The interim 100 status goes out with no body before serveFile writes the final
            // response.
            HttpUtil.writeResponse( true, httpVersion.get(), "100", false, keepAliveClient, null, os, contentCoding, "text/html" ); //$NON-NLS-1$ //$NON-NLS-2$
         }

         serveFile( webPath, os, keepAliveClient );

      }
      catch( IOException e )
      {
         Logger.log( Level.FINER, e.getMessage(), e );
      }
      // I/O failures are only logged; the keep-alive flag is still returned as far as it had been
      // set.
      return keepAliveClient ? 1 : 0;
   }

   // ------------------------------------------------------------------------------
   private void serveFile( final String file, final OutputStream os, final boolean keepAliveClient )
   {
      InputStream fromFile = null;
      try
      {

         // Without a leading slash the path resolves relative to this class's package; a missing
         // resource yields null.
         URL url = getClass().getResource( file );
         fromFile = url != null ? url.openStream() : null;
         String status = "200"; //$NON-NLS-1$
         // A missing resource gets the 404 page bundled beside this class; the MIME type below
         // still comes from the requested file name.
         if( fromFile == null )
         {
            // Get a default "File Not Found" message
            fromFile = getClass().getResource( "webroot/http_404.html" ).openStream(); //$NON-NLS-1$
            status = "404"; //$NON-NLS-1$
         }

         byte[] data = HttpUtil.readFully( fromFile );

         if( fromFile != null )
            fromFile.close();

         HttpUtil.writeResponse( true, httpVersion.get(), status, false, keepAliveClient, data, os, contentCoding, HttpUtil.getMimeType( file ) );
      }
      catch( IOException e )
      {
         Logger.log( Level.FINER, "While HttpServer was processing a fileRequest, caught IOException: " + e.getMessage(), e ); //$NON-NLS-1$
      }
   }

   // ------------------------------------------------------------------------------
   @Override
   public synchronized void handleError( Exception e )
   {
      Logger.log( Level.FINER, e.getMessage(), e );
   }

   // ------------------------------------------------------------------------------
   private void recordClient( final Socket sock )
   {
      // Falls back to a placeholder address and port -1 when the socket or its address is null.
      clientAddress = sock != null && sock.getInetAddress() != null ? sock.getInetAddress().getHostAddress() : "( unknown ip )"; //$NON-NLS-1$
      clientPort = sock == null ? -1 : sock.getPort();
   }
}
