/*
 * Builds the pipeline for each new connection: every getPipeline call returns a new pipeline
 * holding only a fresh ProtocolDetectingDecoder, given the port, the SSL flag, the client-tracking
 * flag and the shared execution handler.
 */
package com.sollavik.focus.common.webserver;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.execution.ExecutionHandler;

public class OnDemandSslPipelineFactory implements ChannelPipelineFactory {

	private final boolean sslEnabled;
	private final int port;
	private final boolean detectSsl;

	private final boolean trackClients;

    private final ExecutionHandler executionHandler;

	public OnDemandSslPipelineFactory(final int port, final boolean sslEnabled, final boolean trackClients,
            final ExecutionHandler executionHandler) {
		this.port = port;
		this.sslEnabled = sslEnabled;
		// detectSsl is fixed to true whatever the arguments, so the decoder's third argument is
		// always false.
		this.detectSsl = true;
        this.trackClients = trackClients;
        this.executionHandler = executionHandler;
	}

	@Override
	public ChannelPipeline getPipeline() {
		ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast("onDemandSsl", new ProtocolDetectingDecoder(this.port, this.sslEnabled, 
		        !this.detectSsl, this.trackClients, this.executionHandler));
		return pipeline;
	}
	
}
