package com.sollavik.focus.common.rmi;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.ProxySettings;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.util.Base64;
import com.sollavik.focus.common.util.SslContextHolder;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLTunnelSocketFactory extends SSLSocketFactory {
   private SSLSocketFactory socketFactory;
   private String tunnelHost;
   private int tunnelPort;

   private ProxySettings proxySettings   = null;
   private boolean trustAllCertificates  = false;

   private static SecureRandom secureRandom = null;

   public SSLTunnelSocketFactory(final String proxyHost, final String proxyPort,
         final ProxySettings proxySettings) {
      this.tunnelHost = proxyHost;
      this.tunnelPort = Integer.parseInt(proxyPort);
      this.proxySettings = proxySettings;

      socketFactory = getSSLSocketFactory();
   }

   public boolean getTrustAllCertificates() {
      return trustAllCertificates;
   }

   public void setTrustAllCertificates(final boolean trustAllCertificates) {
      this.trustAllCertificates = trustAllCertificates;
      socketFactory = getSSLSocketFactory();
   }

   private SSLSocketFactory getSSLSocketFactory() {
      SSLContext sslContext = null;
      SSLSocketFactory lclSocketFactory = null;

      try {
         sslContext = SSLContext.getInstance("TLS");

         // some systems support either TLS or SSL.  Try both.
         if (sslContext == null) {
            sslContext = SSLContext.getInstance("SSL");
         }

         if (secureRandom == null) {
            secureRandom = new SecureRandom();
         }

         if (trustAllCertificates) {
            // If the caller has requested that we trust all certificates, construct the context
            // to do so.
            sslContext.init(null, SslContextHolder.getTrustManagers(), secureRandom );
         } else {
            // If they haven't explicitly asked to trust all certificates, then construct the context
            // to trust only certificates which can be verified.
            sslContext.init(null, null, secureRandom );
         }
      } catch (Exception eSSL) {
         // ignored
      }

      if (sslContext != null) {
         lclSocketFactory = sslContext.getSocketFactory();
      }

      return lclSocketFactory;
   }


   /* (non-Javadoc)
    * @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int) */
   @Override
   public Socket createSocket(final String host, final int port) throws IOException {
      return createSocket(null, host, port, true);
   }

   /* (non-Javadoc)
    * @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int,
    *         java.net.InetAddress, int) */
   @Override
   public Socket createSocket(final String host, final int port, final InetAddress localAddress, final int localPort) throws IOException {

      return createSocket(null, host, port, true);
   }

   /* (non-Javadoc)
    * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int) */
   @Override
   public Socket createSocket(final InetAddress address, final int port) throws IOException {
      return createSocket(null, address.getHostName(), port, true);
   }

   /* (non-Javadoc)
    * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int,
    *         java.net.InetAddress, int) */
   @Override
   public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
      return createSocket(null, address.getHostName(), port, true);
   }

   /* (non-Javadoc)
    * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.Socket,
    *         java.lang.String, int, boolean) */
   @Override
   public Socket createSocket(final Socket socket, final String remoteHost, final int remotePort, final boolean autoClose) throws IOException {
      Socket tunnel = new Socket(tunnelHost, tunnelPort);
      doTunnelHandshake(tunnel, remoteHost, remotePort);

      // Now that a tunnel has been established via proxy, wrap
      // a normal SSL socket around that tunnel. The call below
      // wraps the socket that was just connected to the proxy.
      SSLSocket sslLocalSocket = (SSLSocket) socketFactory.createSocket(tunnel, remoteHost,
            remotePort, autoClose);

      HandshakeCompletedListener hcl = new HandshakeCompletedListener() {
         /* (non-Javadoc)
          * @see javax.net.ssl.HandshakeCompletedListener#handshakeCompleted(javax.net.ssl.HandshakeCompletedEvent) */
         public void handshakeCompleted(@SuppressWarnings("unused") final HandshakeCompletedEvent event) {
         }
      };

      sslLocalSocket.addHandshakeCompletedListener(hcl);

      return sslLocalSocket;
   }


   private void doTunnelHandshake(final Socket tunnel, final String host, final int port)
   throws IOException {
      OutputStream tunnelOut = tunnel.getOutputStream();
      StringBuilder msg = new StringBuilder();
      msg.append("CONNECT ").append(host).append(":");
      msg.append(port).append(" HTTP/1.0\r\n");
      msg.append("User-Agent: ").append(AppEnvironment.getInstance().getPocVersionString()).append("\r\n");

      // Here we add user name & password if there is a username.
      String username = null;
      String password = null;

      if (proxySettings == null) {
         try {
            ConfigSettings settings = ConfigManager.getStore();

            if ( settings.getBoolean(ConfigSettings.httpProxyEnabled) ) {
               username = settings.getString(ConfigSettings.proxyUserName);
               password = settings.getString(ConfigSettings.proxyPassword);
            }
         } catch (ConfigKeyException e) {
            // nada.
         } catch (Throwable t) {
            // ignored; continue without proxy credentials
         }
      } else {
         if (proxySettings.getProxyEnabled()) {
            username = proxySettings.getProxyUser();
            password = proxySettings.getProxyPassword();
         }
      }

      if ((( username != null ) && (username.length() > 0)) || ((password != null) && (password.length() > 0))) {
         StringBuilder up = new StringBuilder();
         if (username != null) {
            up.append(username);
         }
         up.append(":");
         if (password != null) {
            up.append(password);
         }
         msg.append("Proxy-Authorization: Basic ");
         msg.append(Base64.encode(up.toString()));
         msg.append("\r\n");
      }

      msg.append("\r\n");

      byte[] theMsg = null;
      try {
         theMsg = msg.toString().getBytes("ASCII7");
      } catch (UnsupportedEncodingException use) {
         theMsg = msg.toString().getBytes();
      }
      tunnelOut.write(theMsg);
      tunnelOut.flush();

      // Now we'll try to read the response from the server.
      // Response bytes will be stored in a buffer until we get
      // two linefeeds in a row. We'll then check the first line
      // of the response for a 200 status code.

      int lineFeedCount = 0;
      boolean endOfLine = false;
      byte[] buf = new byte[200];
      int ixBuf = 0;
      InputStream tunnelIn = tunnel.getInputStream();

      // Loop until two (consecutive) newlines are read
      while (lineFeedCount < 2) {
         // Read one byte at a time because we can't waste any characters
         int b = tunnelIn.read();

         if (b < 0) {
            throw new IOException("Unexpected EOF from proxy");
         } else if (b == 0x0D) {    // carriage return
            // ignore carriage returns
         } else if (b == 0x0A)  {
            endOfLine = true;
            lineFeedCount++;
         } else {
            lineFeedCount = 0;      // Reset the count.
            if (!endOfLine && ixBuf < buf.length) {
               buf[ixBuf++] = (byte) b;
            }
         }
      }

      // Convert our response into a string, falling back to the
      // default encoding if "ASCII7" isn't supported.
      String reply;
      try {
         reply = new String(buf, 0, ixBuf, "ASCII7");
      } catch (UnsupportedEncodingException use) {
         reply = new String(buf, 0, ixBuf);
      }
      String[] statusParts = reply.trim().split("\\s+");
      if (statusParts.length < 2 || !statusParts[0].toUpperCase().startsWith("HTTP/")
            || !"200".equals(statusParts[1])) {
         throw new IOException("Unable to tunnel through " + tunnelHost + ":" + tunnelPort +
               ".  " + "Proxy returns \"" + reply + "\"");
      }
   }

      @Override
      public String[] getDefaultCipherSuites() {
         return socketFactory.getDefaultCipherSuites();
      }

      @Override
      public String[] getSupportedCipherSuites() {
         return socketFactory.getSupportedCipherSuites();
      }
}
