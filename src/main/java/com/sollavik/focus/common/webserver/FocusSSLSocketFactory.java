/*
 * Selects one SSLSocketFactory at construction and forwards every cipher-suite query and socket
 * creation to it unchanged.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.SslContextHolder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The SSL socket factory HttpClient puts on its https connections; with trustAll the
 * certificates go through TrustAllX509Certificates, otherwise through the platform default.
 */
public class FocusSSLSocketFactory extends SSLSocketFactory
{
	/**
	 * It is set once in the constructor, and each method below only delegates to it.
	 */
	private final SSLSocketFactory factory;

	public FocusSSLSocketFactory(boolean trustAll)
	{
		// The platform default stays as the fallback, so a failed trust-all setup still gives
		// sockets that check certificates the default way.
		SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
		if (trustAll)
		{
			try
			{
				SSLContext context = SSLContext.getInstance("TLS");
				// No key managers are given, so this side presents no certificate of its own. A
				// fresh SecureRandom seeds the handshakes.
				context.init(null, SslContextHolder.getTrustManagers(), new SecureRandom());
				f = context.getSocketFactory();
			}
			catch (GeneralSecurityException e)
			{
				// The failure is logged only at FINE, and callers cannot tell that the default
				// factory is in use.
				Logger.log(Level.FINE, "While creating SSL socket factory, caught Exception: " + e.getClass().getName() + " - " + e.getMessage());
			}
		}
		this.factory = f;
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return factory.getSupportedCipherSuites();
	}

	/**
	 * Returns an unconnected socket that the caller connects later.
	 */
	@Override
	public Socket createSocket() throws IOException
	{
		return factory.createSocket();
	}

	/**
	 * Layers SSL over the already connected socket s. With autoClose, closing the SSL socket also
	 * closes s.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
	{
		return factory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
