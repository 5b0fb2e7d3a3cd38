package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.FileUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * Closes the streams whose data was sent once the sending has completed.  The "operationComplete(ChannelFuture)" method below
 * is called by netty after the write has finished; the open streams are closed there, the transfer statistics are logged and
 * the default timeouts are restored.
 */
class StreamCompletionListener implements ChannelFutureListener
{

	// we'll close this in operationComplete(...):
	final InputStream stream;
	
	// and this, also:
	final FileInputStream fileStream;
	
	final long startTime;
	final long byteCount;
	
	final ChannelHandlerContext context;
	final FocusRequestHandler server;

	StreamCompletionListener(final FocusRequestHandler server, final InputStream stream, final FileInputStream fileStream, final long startTime, final long byteCount, final ChannelHandlerContext context)
	{
		this.server = server;
		this.stream = stream;
		this.fileStream = fileStream;
		this.startTime = startTime;
		this.byteCount = byteCount;
		this.context = context;
	}

	/**
	 * Both streams are closed independently, so a failure closing one still lets the other close
	 * and the timeouts get restored.
	 */
	public void operationComplete(final ChannelFuture future)
	{
		// close the stream:
		if (this.stream != null)
		{
			try {this.stream.close();} catch (final Throwable ignored) {}
		}

		if (this.fileStream != null)
		{
			try {this.fileStream.close();} catch (final Throwable ignored) {}
		}
		
		// startTime must come from System.nanoTime() for this difference to be a valid elapsed
		// time; nanoTime values are only comparable with each other.
		final long endTime = System.nanoTime();
		// byteCount is supplied by the caller, not counted here, so the logged rate is only as
		// accurate as that value and is logged even if the write failed.
		Logger.log(Level.FINER, "... decompressed print job data streaming completed; elapsed time: " + FileUtils.formatDuration(endTime - this.startTime) + "; data transfer rate: " + FileUtils.formatRate(this.byteCount, endTime - this.startTime, true));
		
		// add back the default read timeout
		server.setReadTimeout(this.context, ServerSettings.getSocketTimeout(), TimeUnit.MILLISECONDS);
		
		// and add back the default write timeout
		server.setWriteTimeout(this.context, 15, TimeUnit.SECONDS);
	}
}
