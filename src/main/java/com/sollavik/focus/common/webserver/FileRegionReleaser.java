/*
 * Netty write listener that, once the attached write completes, frees the file region's external
 * resources and then, through the request handler, sets the channel's read timeout back to the
 * configured socket timeout and its write timeout back to 15 seconds.
 */
package com.sollavik.focus.common.webserver;

import java.util.concurrent.TimeUnit;

import com.sollavik.focus.common.ServerSettings;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.FileRegion;

class FileRegionReleaser implements ChannelFutureListener
{

	final FileRegion region;
	final ChannelHandlerContext context;
	final FocusRequestHandler server;

	FileRegionReleaser(final FocusRequestHandler server, final FileRegion region, final ChannelHandlerContext context)
	{
		this.server = server;
		this.region = region;
		this.context = context;
	}

	public void operationComplete(final ChannelFuture future)
	{
		// The future's outcome is never checked, so the region is released and the timeouts
		// restored after a failed or cancelled write as well.
		region.releaseExternalResources();
		
		// add back the default read timeout
		server.setReadTimeout(this.context, ServerSettings.getSocketTimeout(), TimeUnit.MILLISECONDS);
		
		// and add back the default write timeout
		server.setWriteTimeout(this.context, 15, TimeUnit.SECONDS);
	}
}
