/*
 * Once the channel future it listens to completes, writes a 200 OK HTTP/1.1 response on the
 * context's channel. The response carries an Allow header listing POST and OPTIONS.
 */
package com.sollavik.focus.common.webserver;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

class AllowHeaderListener implements ChannelFutureListener {
	final ChannelHandlerContext context;
	final ProtocolDetectingDecoder handler;

	AllowHeaderListener(ProtocolDetectingDecoder handler, ChannelHandlerContext context) {
		this.handler = handler;
		this.context = context;
	}

	/**
	 * The future is never inspected, so the response is written whether the earlier operation
	 * succeeded or failed.
	 */
	public void operationComplete(ChannelFuture future) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		response.addHeader("Allow", "POST,OPTIONS");

		context.getChannel().write(response);

	}
}
