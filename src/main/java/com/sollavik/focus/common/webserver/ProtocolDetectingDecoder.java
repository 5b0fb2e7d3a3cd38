package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.handler.codec.http.HttpContentCompressor;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.logging.LoggingHandler;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.handler.timeout.WriteTimeoutHandler;
import org.jboss.netty.util.Timer;

import com.sollavik.focus.common.util.SslContextHolder;

/**
 * First decoder on a connection. It waits for 5 bytes, inserts TLS handling when the bytes look
 * like TLS, and enforces sslRequired. It then installs the HTTP handlers and passes the bytes on.
 */
public class ProtocolDetectingDecoder extends FrameDecoder {
	private final int portNumber;
	private final boolean allowHttp;
	private final boolean sslEnabled;
	private final boolean sslRequired;
	private ExecutionHandler executionHandler;
	private Timer timer;
	
	private final String LOGGING_HANDLER_NAME = "logging";
	private final String SSL_HANDLER_NAME = "ssl";
	
	public ProtocolDetectingDecoder(int portNumber, boolean sslEnabled, boolean sslRequired, boolean allowHttp, ExecutionHandler executionHandler) {
		timer = Clock.getInstance().getTimer();
		this.portNumber = portNumber;
		this.sslEnabled = sslEnabled;
		// Requiring SSL only takes effect when SSL is enabled.
		this.sslRequired = sslEnabled && sslRequired;
		this.allowHttp = allowHttp;
		this.executionHandler = executionHandler;
	}

	/**
	 * Decodes the received packets so far into a frame.
	 * 
	 * @param ctx the context of this handler
	 * @param channel the current channel
	 * @param buffer the cumulative buffer of received packets so far. Note that the buffer might be empty,
	 *                which means you should not make an assumption that the buffer contains at least one byte in your
	 *                decode implementation.
	 * 
	 * @return the decoded frame if a full frame was received and decoded. null if there's not enough buffered bytes to decode a frame.
	 */
	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) {
		//-- Make sure we have at least 5 bytes available
		if (buffer.readableBytes() < 5) {
			// Five bytes is the length of a TLS record header. FrameDecoder keeps the bytes and
			// calls decode again when more arrive.
			return null;
		}

		//-- Add the SSL handler only if it's not there
		if(sslEnabled && !hasSslHandler(ctx) && isTlsHandshake(buffer)) {
			addSslHandler(ctx);
		}

		//-- The client must use SSL, but the SSL handler has not been added
		// to the pipeline yet, which means this connection is not SSL
		//
		// Drop the associated buffer, and then close the channel
		if(sslRequired && !hasSslHandler(ctx)) {
			// The buffered bytes are discarded so none are passed on before the channel closes.
			buffer.skipBytes(buffer.readableBytes());
			ctx.getChannel().close();
			return null;
		}

		//-- Add the required HTTP handlers to the pipeline
		addHttpHandlers(ctx);

		//-- Pass the data downstream
		//
		// A copy of the cumulative buffer is made in case we need to re-process it once the
		// SSL handler has been removed from the pipeline
		ChannelBuffer buf = ChannelBuffers.copiedBuffer(buffer);

		// Now get rid of the data in the buffer, so it doesn't get re-processed
		try {
			// All buffered bytes go downstream as one frame.
			return buffer.readBytes(buffer.readableBytes());
		} catch(Exception ex) {
			if(hasSslHandler(ctx)) {
				removeSslHandler(ctx);
				return buf.readBytes(buf.readableBytes());
			} else {
				throw ex;
			}
		}
	}

	
	private void addSslHandler(ChannelHandlerContext ctx) {
		Logger.log(Level.FINER, "Adding SSL Handler");

		// Add the SSL handler
		ChannelPipeline pipeline = ctx.getPipeline();
		boolean addHttpHandlers = false;

		// Every TLS connection builds and initializes its own SslContextHolder.
		SslContextHolder ssl = new SslContextHolder();
		ssl.initialize();

		SSLEngine engine = ssl.getSSLContext().createSSLEngine();
		// This side acts as the server in the handshake
		engine.setUseClientMode(false);
		SslHandler sslHandler = new SslHandler(engine);
		// If the logging handler is there, the HTTP handlers already exist. SSL must then sit
		// before them so bytes are decrypted before HTTP decoding. Otherwise it goes last, and
		// addHttpHandlers appends the HTTP handlers after it.
		if(pipeline.get(LOGGING_HANDLER_NAME) != null) {
			pipeline.addBefore(LOGGING_HANDLER_NAME, SSL_HANDLER_NAME, sslHandler);
			addHttpHandlers = true;
		} else {
			pipeline.addLast(SSL_HANDLER_NAME, sslHandler);
		}

		// The handshake starts at once. The listener only runs when it completes.
		ChannelFuture handshakeFuture = sslHandler.handshake();
		if(addHttpHandlers) {
			// Add an AllowHeaderListener to the handshake future; it is
			// notified when the handshake completes.
			handshakeFuture.addListener(new AllowHeaderListener(this, ctx));
		} 

	}

	private void removeSslHandler(ChannelHandlerContext ctx) {
		Logger.log(Level.FINER, "Removing SSL Handler");
		
		if(!hasSslHandler(ctx)) {
			return;
		}

		// Remove the SSL handler
		ChannelPipeline pipeline = ctx.getPipeline();
		ChannelHandler sslHandler = pipeline.get(SSL_HANDLER_NAME);
		if(sslHandler != null) {
			pipeline.remove(sslHandler);
		}
	}		

	private boolean hasSslHandler(ChannelHandlerContext ctx) {
		return ctx.getPipeline().get(SSL_HANDLER_NAME) != null;
	}
	
	private void addHttpHandlers(ChannelHandlerContext ctx) {
		// Make sure the HTTP handlers have not yet been added
		ChannelPipeline pipeline = ctx.getPipeline();
		// "handler" is added last, so its presence means the full HTTP set is already installed.
		if(pipeline.get("handler") != null) {
			// handler is already there...nothing to do
			return;
		}

		// Add logging handler
		if(pipeline.get(LOGGING_HANDLER_NAME) == null) {
			pipeline.addLast(LOGGING_HANDLER_NAME, new LoggingHandler());
		}
		
		// Add HTTP handlers
		pipeline.addLast("decoder", new HttpRequestDecoder(4096, 8192, 65536));
		pipeline.addLast("encoder", new HttpResponseEncoder());
		pipeline.addLast("compressor", new HttpContentCompressor());
		pipeline.addLast("chunkedwritehandler", new ChunkedWriteHandler());
		// Connections with no read, or no finished write, for 30 seconds are timed out.
		pipeline.addLast("readtimeout", new ReadTimeoutHandler(timer, 30, TimeUnit.SECONDS));
		pipeline.addLast("writetimeout", new WriteTimeoutHandler(timer, 30, TimeUnit.SECONDS));

		// Add ExecutionHandler for HTTP requests
		if(executionHandler != null) {
			// Placed before the request handler, so requests are handled on the execution
			// handler's threads rather than the I/O thread.
			pipeline.addLast("executionhandler", executionHandler);
		}

		// Add the actual request handler to the pipeline
		pipeline.addLast("handler", new FocusRequestHandler(portNumber, allowHttp));
	}
	
	/**
	 * Needs at least 5 readable bytes, or tlsRecordLength throws IllegalArgumentException.
	 */
	public static boolean isTlsHandshake(ChannelBuffer buffer) {
		return tlsRecordLength(buffer) != -1;
	}

	private static int tlsRecordLength(ChannelBuffer buffer) {
		if (buffer.readableBytes() < 5) {
			// Not enough data for TLS.
			throw new IllegalArgumentException("buffer must have at least 5 readable bytes");
		}

		int packetLength = 0;

		// Check if first 3 bytes are acceptable.
		boolean tlsHandshake;
		// The first byte must be a TLS record content type: 20 change_cipher_spec, 21 alert, 22
		// handshake or 23 application_data.
		switch (buffer.getUnsignedByte(buffer.readerIndex())) {
		case 20:
		case 21:
		case 22:
		case 23:
			tlsHandshake = true;
			break;
			default:
				tlsHandshake = false;
		}

		if (tlsHandshake) {
			// A major version of 3 covers SSLv3 and all TLS versions.
			tlsHandshake = buffer.getUnsignedByte(buffer.readerIndex() + 1) == 3;
			if (tlsHandshake) {
				// The length is taken from bytes 3 and 4, plus the 5 byte header. For example, 00
				// 2a gives 42 + 5 = 47.
				packetLength = (readShortAt(buffer, buffer.readerIndex() + 3) & 0xFFFF) + 5;
				// The record must carry more than its 5 byte header
				if (packetLength <= 5) {
					tlsHandshake = false;
				}
			}
		}

		if (!tlsHandshake) {
			tlsHandshake = true;
			// Falls back to an SSLv2-style header. A set high bit in the first byte means a 2 byte
			// header, otherwise 3 bytes. The version byte read is then at offset 3 or 4, still
			// within the first 5 bytes.
			int headerLength = (buffer.getUnsignedByte(buffer.readerIndex()) & 0x80) != 0 ? 2 : 3;
			int majorVersion = buffer.getUnsignedByte(buffer.readerIndex() + headerLength + 1);
			if (majorVersion == 3 || majorVersion == 2) {
				// SSLv2 or SSLv3/TLS
				if (headerLength == 2) {
					// For example, 80 2e masks to 46, plus 2 gives 48.
					packetLength = (readShortAt(buffer, buffer.readerIndex()) & 0x7FFF) + 2;
				} else {
					packetLength = (readShortAt(buffer, buffer.readerIndex()) & 0x3FFF) + 3;
				}
				if (packetLength <= headerLength) {
					tlsHandshake = false;
				}
			} else {
				tlsHandshake = false;
			}

			if (!tlsHandshake) {
				return -1;
			}
		}
		return packetLength;
	}

	private static short readShortAt(ChannelBuffer buffer, int index) {
		// Masking the low byte with 0xFF stops sign extension from overwriting the high byte. The
		// callers mask the result again.
		return (short) (buffer.getByte(index) << 8 | buffer.getByte(index + 1) & 0xFF);
	}
}
