/*
 * Builds client SSL sockets and blocks each one until its TLS handshake completes or 15 seconds
 * pass. One lazily built SSLSocketFactory is kept in a static field and cleared when the static
 * trust-all flag changes, so the next createSocket builds a new SSLContext with the new setting.
 * Without trust-all, sockets check the host name against the server certificate, and an unverified
 * peer fails the call. With trust-all, the context uses the trust managers from SslContextHolder
 * and an unverified peer is only logged. Each instance listens for its sockets' handshake events,
 * and handshakeCompleted wakes the thread waiting in createSocket.
 */
package com.sollavik.focus.common.rmi;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.SslContextHolder;

import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLClientSocketFactory implements HandshakeCompletedListener {
   private static SSLSocketFactory sslSocketFactory = null;
   /**
    * Static, so setting it through any instance changes the behaviour of all instances.
    */
   private static boolean trustAllCertificates      = false;

   /**
    * -1 means connect to the port the caller passes.
    */
   private int overridePort    = -1;
   /**
    * Monitor shared by createSocket's wait and handshakeCompleted's notify.
    */
   private Object signalObject = null;

   public SSLClientSocketFactory() {
      signalObject = new Object();
   }

   public SSLClientSocketFactory(final int overridePort) {
      this.overridePort = overridePort;
      signalObject = new Object();
   }


   public synchronized boolean getTrustAllCertificates() {
      return trustAllCertificates;
   }

   public synchronized void setTrustAllCertificates(final boolean trustAllCertificates) {
      // The cache is dropped only on an actual change, so setting the same value keeps the
      // existing factory.
      if (trustAllCertificates != SSLClientSocketFactory.trustAllCertificates) {
         sslSocketFactory = null;
      }
      SSLClientSocketFactory.trustAllCertificates = trustAllCertificates;
   }


   public synchronized Socket createSocket(final String host, final int port) throws IOException {

      int actualPort = port;
      // Allow the default port to be overridden.  This enables the use of an SSL tunnel.
      if (overridePort != -1) {
         // For example, createSocket("h", 1099) on an instance built with 8443 connects to h:8443.
         actualPort = overridePort;
      }

      SSLSocket sslSocket = (SSLSocket) getSSLSocketFactory().createSocket(host, actualPort);

      if (!trustAllCertificates) {
         SSLParameters sslParams = sslSocket.getSSLParameters();
         // HTTPS endpoint identification makes the handshake reject a certificate that does not
         // match the host name.
         sslParams.setEndpointIdentificationAlgorithm("HTTPS");
         sslSocket.setSSLParameters(sslParams);
      }

      // The listener is added before startHandshake so the completion event cannot arrive before
      // anyone is listening.
      sslSocket.addHandshakeCompletedListener(this);

      try {
         if (signalObject == null) {
            signalObject = new Object();
         }
         synchronized (signalObject) {
            sslSocket.startHandshake();
            // wait releases the monitor, and handshakeCompleted needs that monitor to notify, so
            // the notification cannot be lost. The wait ends early on notify and otherwise after
            // 15000 ms.
            signalObject.wait(15000L);
         }
         sslSocket.removeHandshakeCompletedListener(this);
      } catch (SSLPeerUnverifiedException ssle) {
         // With trust-all, the exception is logged and the socket is still returned.
         if (trustAllCertificates) {
            Logger.log(Level.FINE, "Suppressed SSLPeerUnverifiedException: " + ssle.getMessage());
         } else {
            Logger.log(Level.FINE, "Throwing SSLPeerUnverifiedException: " + ssle.getMessage());
            // If we're not supposed to trust all certificates, then propagate the exception.
            throw ssle;
         }
      } catch (IOException ioe) {
         // SSLPeerUnverifiedException is an IOException, so it must be caught by the earlier
         // clause for the trust-all handling to apply.
         Logger.log(Level.FINE, "IOException detected: " + ioe.getMessage());
         throw ioe;
      } catch (InterruptedException ie) {
         // be optimistic
         Logger.log(Level.FINER, "SSLClientSocketFactory interrupted while waiting for SSL Handshake.");
      }

      // Also returned after an interrupted wait, whether or not the handshake finished.
      return sslSocket;
   }


   /* (non-Javadoc)
    * @see javax.net.ssl.HandshakeCompletedListener#handshakeCompleted(javax.net.ssl.HandshakeCompletedEvent) */
   public void handshakeCompleted(final HandshakeCompletedEvent event) {
      synchronized (signalObject) {
         // Wakes the createSocket thread blocked on signalObject for this instance.
         signalObject.notifyAll();
      }
   }


   private synchronized SSLSocketFactory getSSLSocketFactory() {
      if (sslSocketFactory == null) {
         // Built from the trust-all flag's value at the time of this call.
         sslSocketFactory = getSSLContext().getSocketFactory();
      }
      return sslSocketFactory;
   }


   @SuppressWarnings("boxing")
   private SSLContext getSSLContext() {
      SSLContext sslContext = null;

      try {
         sslContext = SSLContext.getInstance("TLS");
         // some systems support either TLS or SSL.  Try both.
         if (sslContext == null) {
            sslContext = SSLContext.getInstance("SSL");
         }

         SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
         // Null key managers mean no client certificate. Null trust managers select the default
         // trust store, used whenever trust-all is off.
         sslContext.init(null, (trustAllCertificates ? SslContextHolder.getTrustManagers() : null), secureRandom);

      } catch (Exception eSSL) {
         // The exceptions that can be thrown from getInstance() and init
         // *all* indicate that we can't get SSL connections
         // going.  Just return null.
         Logger.log(Level.FINE, "While constructing SSLContext, caught exception: " + eSSL.getClass().getName()
               + "; " + eSSL.getMessage() );
         // Any failure, such as an unavailable SHA1PRNG, makes this return null.
         sslContext = null;
      }

      return sslContext;
   }

}
