package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.config.ConfigManager2;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry holding at most one HttpServer per port.
 */
public class HttpServerManager
{
   protected static HttpServerManager instance = null;

   Map<Integer, HttpServer> servers = Collections.synchronizedMap( new HashMap<Integer, HttpServer>() );

   // ------------------------------------------------------------------------------
   private HttpServerManager()
   {
   }

   // ------------------------------------------------------------------------------
   public static synchronized HttpServerManager getInstance()
   {
      if( instance == null )
      {
         instance = new HttpServerManager();
      }
      return instance;
   }

   // ------------------------------------------------------------------------------
   /**
    * startServer() Start a server on the specified port. If one is already running, do nothing.
    */
   public void startServer( final int portNum )
   {
      // The check and the put are separate steps, so two calls at once for the same port could
      // both start a server.
      if( servers.containsKey( portNum ) )
         return;

      HttpServer server = new HttpServer( portNum );
      // Registered before execute() so isRunning reports the port at once.
      servers.put( portNum, server );
      server.execute();
   }

   // ------------------------------------------------------------------------------
   /**
    * stopServer() Stop the server on the given port. Do nothing if there's none on the port.
    */
   public void stopServer( final int portNum )
   {
      if( !servers.containsKey( portNum ) )
         return;

      // The entry is removed before cancel() so the port can be started again.
      HttpServer server = servers.remove( portNum );
      server.cancel();
   }

   // ------------------------------------------------------------------------------
   /**
    * isRunning() Return true if there's a server running on the given port, or false otherwise.
    */
   public boolean isRunning( final int portNum )
   {
      return servers.containsKey( portNum );
   }

   // ------------------------------------------------------------------------------
   /**
    * hasServers() Return true if there are servers running.
    */
   public boolean hasServers()
   {
      return servers.size() > 0;
   }

   // ------------------------------------------------------------------------------
   /**
    * stopAll() Stop all running servers and dispose of their resources.
    */
   public void stopAll()
   {
      // Iterates over a copy of the keys because stopServer removes entries from the map.
      for( Integer port : new ArrayList<Integer>( servers.keySet() ).toArray( new Integer[0] ) )
      {
         stopServer( port.intValue() );
      }

      // Drops anything added while the loop ran.
      servers.clear();
   }

   // ------------------------------------------------------------------------------
   /**
    * startConfiguredServers() Start servers on the configured ports. Returns false if a configuration key could not be read.
    */
   public boolean startConfiguredServers()
   {
      try
      {
         ConfigSettings cs = ConfigManager2.getSettings();

         // Each of the three configured ports starts only if its own flag is set; a port already
         // running is skipped.
         if( cs.getBoolean( ConfigSettings.defaultPortEnabled ) )
            startServer( cs.getInt( ConfigSettings.defaultPort ) );

         if( cs.getBoolean( ConfigSettings.port1Active ) )
            startServer( cs.getInt( ConfigSettings.port1 ) );

         if( cs.getBoolean( ConfigSettings.port2Active ) )
            startServer( cs.getInt( ConfigSettings.port2 ) );
      }
      catch( ConfigKeyException e )
      {
         Logger.log( Level.FINER, e.getMessage(), e );
         return false;
      }
      catch( Throwable e1 )
      {
         AppEnvironment.shutdown( false );
      }

      return true;
   }
}
