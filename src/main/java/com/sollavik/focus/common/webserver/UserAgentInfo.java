package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

// ================================================================================
/**
 * The UserAgentInfo class encapsulates information about a client browser.
 */
public class UserAgentInfo
{
   private boolean pwc = false; // Is web client
   private boolean fcs = false; // Is FCS Client
   private boolean poc = false; // Is some other kind of POC client

   private boolean rfc1951Compliant = false; // Supports RFC 1951 compression
   private boolean aesSupported = false; // Supports AES file encryption
   private boolean ippAttributeEncryption = false; // Supports IPP attribute encryption

   // ------------------------------------------------------------------------------
   /**
    * Construct a UserAgentInfo object for the given client. UserAgentInfo provides methods to answer questions about the client's characteristics.
    * 
    * @param userAgent - The User-Agent string as reported in the HTTP header
    */
   public UserAgentInfo( final String userAgent )
   {
      // ---------------------------------------------------------------------------------------
      // Analyze the User-Agent property passed in so that we know things about this client
      // ---------------------------------------------------------------------------------------

      String s_ua;
      if( userAgent != null )
         s_ua = userAgent.toLowerCase();
      else
         s_ua = userAgent;

      Logger.log( Level.FINER, "User-Agent is: " + s_ua ); //$NON-NLS-1$

      // No User-Agent header is treated as an unknown client that supports compression and AES.
      if( s_ua == null )
      {
         this.pwc = false;
         this.fcs = false;
         this.poc = false;

         this.rfc1951Compliant = true;
         this.aesSupported = true;
      }
      else if( s_ua.startsWith( "poc fcs" ) || s_ua.startsWith( "poc pds" ) || s_ua.startsWith( "poc pd9" ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      {
         try
         {
            if( s_ua.lastIndexOf( "." ) > 0 ) //$NON-NLS-1$
            {
               if( AppEnvironment.getLogLevel().isAtLeast( Level.FINER ) )
               {
                  Logger.log( Level.FINER, "About to check version and build of FCS..." ); //$NON-NLS-1$
                  Logger.log( Level.FINER, "lastIndexOf( \".\" ) is: " + s_ua.lastIndexOf( "." ) ); //$NON-NLS-1$ //$NON-NLS-2$
                  Logger.log( Level.FINER, "length() is: " + s_ua.length() ); //$NON-NLS-1$
               }

               // Ex: POC FCS 1.5bs
               // and POC PD9 1.9ed
               int pos = s_ua.lastIndexOf( "." ) - 1; //$NON-NLS-1$
               String version = s_ua.substring( s_ua.lastIndexOf( " ", pos ) + 1, pos + 3 ); //$NON-NLS-1$ // 1.5
               String build = s_ua.substring( s_ua.length() - 2 ); // bs

               Logger.log( Level.FINER, "Version: " + version + "; build: " + build ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

               // Strings are compared lexically, which orders single-digit versions like "1.4" <
               // "1.6" but would place "1.10" before "1.6".
               if( version.equals( "1.4" ) && build.compareTo( "as" ) >= 0 || version.equals( "1.6" ) && build.compareTo( "ai" ) >= 0 || version.compareTo( "1.6" ) > 0 ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
               {
                  Logger.log( Level.FINER, "FCS Client is RFC1951 compliant." ); //$NON-NLS-1$
                  this.rfc1951Compliant = true;
               }
               else
               {
                  Logger.log( Level.FINER, "FCS Client is NOT RFC1951 compliant!" ); //$NON-NLS-1$
               }

               if( version.compareTo( "1.8" ) >= 0 ) //$NON-NLS-1$
               {
                  Logger.log( Level.FINER, "FCS Client supports AES encryption." ); //$NON-NLS-1$
                  this.aesSupported = true;
               }

               // IPP attribute encryption is off up to 1.7, for 1.8 builds up to "av" and for 1.9
               // builds up to "au", and on after that.
               if( version.equals( "1.9" ) && build.compareTo( "au" ) <= 0 || version.equals( "1.8" ) && build.compareTo( "av" ) <= 0 || version.compareTo( "1.7" ) <= 0 ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
               {
                  this.ippAttributeEncryption = false;
               }
               else
               {
                  Logger.log( Level.FINER, "FCS Client does IPP Attribute encryption." ); //$NON-NLS-1$
                  this.ippAttributeEncryption = true;
               }
            }
            else
            {
               this.rfc1951Compliant = false;
               this.aesSupported = false;
            }
         }
         catch( Exception e )
         {
            this.rfc1951Compliant = false;
            this.aesSupported = false;
         }

         // Set after the try so the client counts as FCS even when parsing fails.
         this.fcs = true;
         this.pwc = false;
         this.poc = false;

      }// end if : user agent is FCS client
      else if( s_ua.startsWith( "printerwhere" ) || s_ua.startsWith( "poc pwc" ) ) //$NON-NLS-1$ //$NON-NLS-2$
      {
         // Ex: "PrinterWhere 1.0" or "POC PWC 1.5 dn"
         this.pwc = true;
         this.fcs = false;
         this.poc = false;

         try
         {
            if( s_ua.lastIndexOf( "." ) > 0 ) //$NON-NLS-1$
            {
               if( AppEnvironment.getLogLevel().isAtLeast( Level.FINER ) )
               {
                  Logger.log( Level.FINER, "About to check version and build of PWC..." ); //$NON-NLS-1$
                  Logger.log( Level.FINER, "lastIndexOf( \".\" ) is: " + s_ua.lastIndexOf( "." ) ); //$NON-NLS-1$ //$NON-NLS-2$
                  Logger.log( Level.FINER, "length() is: " + s_ua.length() ); //$NON-NLS-1$
               }

               int pos = s_ua.lastIndexOf( "." ) - 1; //$NON-NLS-1$
               String version = s_ua.substring( s_ua.lastIndexOf( " ", pos ) + 1, pos + 3 ); //$NON-NLS-1$ // 1.5
               String build = s_ua.substring( s_ua.length() - 2 ); // dw

               Logger.log( Level.FINER, "Version: " + version + "; build: " + build ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

               // Versions after 1.5 qualify; 1.5 qualifies only from build "dn" on.
               if( version.compareTo( "1.5" ) > 0 || version.equals( "1.5" ) && build.compareTo( "dn" ) >= 0 ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               {
                  Logger.log( Level.FINER, "PWC Client is RFC1951 compliant." ); //$NON-NLS-1$
                  this.rfc1951Compliant = true;
               }
               else
               {
                  Logger.log( Level.FINER, "PWC Client is NOT RFC1951 compliant!" ); //$NON-NLS-1$
               }

               // If PWC version is later than 2.1, or 2.1 from build "bs" on, AES file encryption is supported
               if( version.compareTo( "2.1" ) > 0 || version.equals( "2.1" ) && build.compareTo( "bs" ) >= 0 ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               {
                  Logger.log( Level.FINER, "PWC Client supports AES encryption." ); //$NON-NLS-1$
                  this.aesSupported = true;
               }
               // PWC doesn't support IPP Attribute encryption.
               this.ippAttributeEncryption = false;
            }
            else
            {
               this.rfc1951Compliant = false;
               this.aesSupported = false;
            }
         }
         catch( Exception e )
         {
            this.rfc1951Compliant = false;
            this.aesSupported = false;
         }
      }
      else if( s_ua.startsWith( "poc" ) ) //$NON-NLS-1$
      {
         // Any other POC client is treated as supporting compression and AES encryption.
         this.pwc = false;
         this.fcs = false;
         this.poc = true;

         this.rfc1951Compliant = true;
         this.aesSupported = true;
      } // end if : user agent is PWC client
      else
      {
         // ---------------------------------------------------------------------------------------
         // User-Agent string is valid HTTP, but doesn't identify a client we know about ...
         // We can't say for sure that it isn't an FCS or PWC client without some more testing, so go
         // ahead and assume it isn't ...
         // "Mozilla/4.0 ( compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.0.3705 )"
         // "Mozilla/4.0 ( compatible; MSIE 6.0; Windows NT 5.1; NET CLR 2.0.50727 )"
         // etc.
         // ---------------------------------------------------------------------------------------
         this.pwc = false;
         this.fcs = false;
         this.poc = false;

         this.rfc1951Compliant = true;
         this.aesSupported = true;
      } // end if/else : user agent is ??? client
   } // end UserAgentInfo( String )

   // ------------------------------------------------------------------------------
   /**
    * Returns true if the client is an FCS, PWC or other POC client.
    */
   public boolean isKnownClient()
   {
      return this.pwc || this.fcs || this.poc;
   }

   public boolean isVendorClient() { return isKnownClient(); }

   // ------------------------------------------------------------------------------
   /**
    * Returns true if the client is a PWC (web) client.
    */
   public boolean getPwc()
   {
      return this.pwc;
   }

   /**
    * Returns true if the client is an FCS client.
    */
   public boolean getFcs()
   {
      return this.fcs;
   }

   /**
    * Returns true if the client supports RFC1951 compression.
    */
   public boolean getRfc1951Compliant()
   {
      return this.rfc1951Compliant;
   }

   public boolean useRawDeflate() { return getRfc1951Compliant(); }

   public boolean usesRealDeflate() { return getRfc1951Compliant(); }

} // end class UserAgentInfo
