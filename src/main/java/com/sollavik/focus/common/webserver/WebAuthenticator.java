/*
 * Supplies credentials when Java networking asks the Authenticator for them. A server challenge
 * gets the user name and password given at construction. A proxy challenge gets the proxy user and
 * password from ProxySettings, but only when the owning HttpClient uses a proxy and proxying is
 * enabled. Missing values become empty strings, and the request details are logged through the
 * owner.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.ProxySettings;
import com.sollavik.focus.common.log.Level;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class WebAuthenticator extends Authenticator
{
   private String userName = null;
   private String password = null;
   private ProxySettings credentials = null;

   /**
    * Provides the logger and the useProxy flag consulted for proxy challenges.
    */
   final HttpClient owner;

   // ------------------------------------------------------------------------------
   public WebAuthenticator( final HttpClient _owner, final String _userName, final String _password, final ProxySettings _credentials )
   {
      super();

      this.owner = _owner;

      this.userName = _userName;
      this.password = _password;
      this.credentials = _credentials;
   } // end WebAuthenticator( HttpClient, String, String, ProxySettings )

   // ------------------------------------------------------------------------------
   @Override
   public PasswordAuthentication getPasswordAuthentication()
   {
      // Holds HttpClient.resetLock for the whole lookup, so it cannot overlap other code that
      // synchronizes on the same lock.
      synchronized( HttpClient.resetLock )
      {
         owner.log( Level.FINER, "In getPasswordAuthentication(), getRequestingHost is  : " + getRequestingHost() );
         owner.log( Level.FINER, "In getPasswordAuthentication(), getRequestorType is   : " + getRequestorType() );

         if( getRequestingPrompt() != null )
            owner.log( Level.FINER, "In getPasswordAuthentication(), getRequestingPrompt is: " + getRequestingPrompt() );

         owner.log( Level.FINER, "In getPasswordAuthentication(), getRequestingScheme is: " + getRequestingScheme() );
         String user = "";
         String pass = "";

         // Any requestor type other than SERVER, that is PROXY, takes the proxy branch.
         if( getRequestorType().equals( Authenticator.RequestorType.SERVER ) )
         {
            // ---------------------------------------------------------------
            // Server requires a password
            // ---------------------------------------------------------------
            if( this.userName != null )
            {
               user = this.userName;
            } // end if
            if( this.password != null )
            {
               pass = this.password;
            } // end if
         }
         else
         {
            // ---------------------------------------------------------------
            // Proxy requires a password
            // ---------------------------------------------------------------
            if( ( this.owner.useProxy ) && ( this.credentials != null ) && ( this.credentials.getProxyEnabled() ) )
            {
               user = this.credentials.getProxyUser();
               pass = this.credentials.getProxyPassword();
            }
            else
            {
               user = "";
               pass = "";
            }
         } // end if

         // The password is masked in the log; only the user name is written.
         owner.log( Level.FINER, "Returning PasswordAuthentication( " + user + ", ******** )" );
         return new PasswordAuthentication( user, pass.toCharArray() );
      }
   } // end getPasswordAuthentication()

} // end class WebAuthenticator
