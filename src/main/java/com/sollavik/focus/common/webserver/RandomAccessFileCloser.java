package com.sollavik.focus.common.webserver;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import com.sollavik.focus.common.ServerSettings;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * Closes the file being sent once the sending of its data has completed.  The "operationComplete(ChannelFuture)" method below
 * is called by netty after the write has finished; the open file is closed there and the default timeouts are restored.
 */
class RandomAccessFileCloser implements ChannelFutureListener
{

	final RandomAccessFile file;
	final ChannelHandlerContext context;
	final FocusRequestHandler server;

	RandomAccessFileCloser(final FocusRequestHandler server, final RandomAccessFile file, final ChannelHandlerContext context)
	{
		this.server = server;
		this.file = file;
		this.context = context;
	}

	/**
	 * Runs whether the write succeeded, failed or was cancelled, since the future is never
	 * checked, so the file is always closed and the timeouts are always restored.
	 */
	public void operationComplete(final ChannelFuture future)
	{
		try
		{
			// A failure to close is ignored so that the timeout reset below still runs.
			file.close();
		}
		catch (final IOException ignored) {}
		
		// add back the default read timeout
		server.setReadTimeout(this.context, ServerSettings.getSocketTimeout(), TimeUnit.MILLISECONDS);
		
		// and add back the default write timeout
		server.setWriteTimeout(this.context, 15, TimeUnit.SECONDS);
	}
}
