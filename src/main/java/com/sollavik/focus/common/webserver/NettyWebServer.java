/*
 * Runs a Netty 3 NIO server on one port as a Task. execute builds the boss and worker pools,
 * applies socket options from ServerSettings, creates an ordered memory-aware handler pool and
 * binds the listening channel with pipelines from OnDemandSslPipelineFactory. The listening
 * channel and any Channel delivered through onEvent share one channel group. cancel asks Clock to
 * disconnect the port's clients, closes that group, then stops the pools and releases Netty
 * resources, skipping each field execute never set.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

public class NettyWebServer extends Task {
	
	/**
	 * Package-visible so IppServerThreadFactory can put it in thread names; also the bind port and
	 * part of the group's name.
	 */
	final int port;
	private final boolean ssl;
	private final boolean sslOnPort443;
	private final boolean sslDetection;
	
	/**
	 * Set by execute and torn down by cancel; null until execute runs.
	 */
	private ChannelFactory channelFactory = null;
	private ExecutorService bossExecutor = null;
	private ExecutorService workerExecutor = null;
	private ServerBootstrap bootstrap = null;
	private ThreadPoolExecutor handlerExecutor = null;
	private ExecutionHandler executionHandler = null;
	private Channel serverChannel = null;
	
	/**
	 * Created in the constructor, so it exists before execute; cancel closes every channel in it
	 * at once.
	 */
	private ChannelGroup channelGroup = null;
	private String serverName = "IppServer4";
	
	/**
	 * 
	 * @param port                  listening port
	 * @param wantSsl               whether SSL is wanted
	 * @param switchSsl             not used
	 * @param detectSsl             passed on to the pipeline factory
	 */
	public NettyWebServer(int port, boolean wantSsl, boolean switchSsl, 
		  	boolean detectSsl) {
		this.port = port;
		this.ssl = wantSsl;
		this.sslOnPort443 = wantSsl && port == 443;
		this.sslDetection = detectSsl;
		createChannelGroup(port);
	}
	
	private void createChannelGroup(int port) {
		channelGroup = new DefaultChannelGroup(serverName + "( " + port + " )");
	}

	
	@Override
	public void execute() {
		// The NIO factory takes its accept thread from bossExecutor and its socket I/O threads
		// from workerExecutor; cached pools grow as it asks for threads.
		bossExecutor = Executors.newCachedThreadPool();
		workerExecutor = Executors.newCachedThreadPool();
		channelFactory = new NioServerSocketChannelFactory(bossExecutor, workerExecutor);
		bootstrap = new ServerBootstrap(channelFactory);	 
		// Options without the child. prefix apply to the listening socket, child. options to each
		// accepted connection.
		bootstrap.setOption("backlog", ServerSettings.getServerSocketBacklog());
		bootstrap.setOption("connectTimeoutMillis", 5000);
		// The setting is in MB and turned into bytes, so 4 MB gives 4194304; a setting of 2048 or
		// more overflows int.
		bootstrap.setOption("receiveBufferSize", ServerSettings.getTcpServerBufferSizeMB() * 1024 * 1024);
		bootstrap.setOption("sendBufferSize", ServerSettings.getTcpServerBufferSizeMB() * 1024 * 1024);
		bootstrap.setOption("child.tcpNoDelay", ServerSettings.getDisableNagleAlgorithm());
		bootstrap.setOption("child.keepAlive", true );
		bootstrap.setOption("child.receiveBufferSize", 
		        ServerSettings.getTcpServerBufferSizeMB() * 1024 * 1024);
		bootstrap.setOption("child.sendBufferSize",
		        ServerSettings.getTcpServerBufferSizeMB() * 1024 * 1024);
		Logger.log(((AppEnvironment.isDirector()) ? Level.FINER : Level.FINE), 
		        "Constructing " + serverName + " using tcpServerBufferSize: "
				+ ServerSettings.getTcpServerBufferSizeMB() + " MB");

		// With 4 MB the high mark is 3145728 bytes and the low mark 2097152 bytes.
		int highWaterMark = (ServerSettings.getTcpServerBufferSizeMB() * 1024 * 1024)*3/4;
		int lowWaterMark = (ServerSettings.getTcpServerBufferSizeMB() * 1024 * 1024)/2;
		Logger.log(((AppEnvironment.isDirector()) ? Level.FINER : Level.FINE), 
				"Download buffer high water level: " + highWaterMark + " bytes");
		Logger.log(((AppEnvironment.isDirector()) ? Level.FINER : Level.FINE), 
				"Download buffer low water level : " + lowWaterMark + " bytes");
		
		int minThreads = ServerSettings.getMinThreads();
		int maxThreads = ServerSettings.getMaxThreads();
		int socketTimeout = ServerSettings.getSocketTimeout();
		// Core size is minThreads; queued events may hold 64 MB per channel and 128 MB in total
		// before submitters block, events of one channel run in order, and socketTimeout is the
		// idle time in milliseconds for threads above the core.
		handlerExecutor =
			new OrderedMemoryAwareThreadPoolExecutor(minThreads, 64 * 1024 * 1024,
			  128 * 1024 * 1024, socketTimeout, TimeUnit.MILLISECONDS,
			  new IppServerThreadFactory(this));	
		handlerExecutor.setMaximumPoolSize(maxThreads);
		// Core threads never time out, and all are started now, so early requests do not wait for
		// thread creation.
		handlerExecutor.allowCoreThreadTimeOut(false);
		handlerExecutor.prestartAllCoreThreads();

		// The pipeline factory passes this handler on to each connection's decoder, and it hands
		// the events it receives to handlerExecutor.
		executionHandler = new ExecutionHandler(handlerExecutor);
		// The constructor's detectSsl value reaches the factory's trackClients parameter.
		bootstrap.setPipelineFactory(
				new OnDemandSslPipelineFactory(port, ssl, sslDetection, executionHandler)
			);
		serverChannel = bootstrap.bind(new InetSocketAddress(port));
		
		// The bound server channel joins the channel group, so closing the
		// group also closes the listening port.
		channelGroup.add(serverChannel);
		
	}

	@Override
	public void cancel() {
		Logger.log(Level.FINE, "This is " + serverName + "( " + port + " ).stop().");
		if(channelGroup == null) {
			Logger.log(Level.FINER, serverName + "( " + port + " ) channel group is null - nothing to stop.");
		} else {
			Logger.log(Level.FINER, serverName + "( " + port + " ) is about to disconnect remote clients...");
			
			// Clock disconnects this port's clients first; the group close below then shuts the
			// listening socket and every channel added through onEvent.
			Clock.getInstance().disconnectClients(port);

			Logger.log(Level.FINER, serverName + "( " + port + " ) has disconnected remote clients.");
			Logger.log(Level.FINER, serverName + "( " + port + " ) is about to close the socket channel(s)...");

			// Waits until every close has completed, so the pools are stopped only after the
			// channels are down.
			channelGroup.close().awaitUninterruptibly();
			
			Logger.log(Level.FINER, serverName + "( " + port + " ) has closed the socket channel(s).");
		}
		if (handlerExecutor != null) {
			handlerExecutor.shutdownNow();
		}
		if(bossExecutor != null) {
			bossExecutor.shutdown();
			bossExecutor.shutdownNow();
		}
		if(workerExecutor != null) {
			workerExecutor.shutdown();
			workerExecutor.shutdownNow();
		}
		if(channelFactory != null) {
			Logger.log(Level.FINER, serverName + "( " + port + " ) is about to release server socket channel factory external resources...");
			// Releasing the NIO factory's resources also shuts down the boss and worker executors
			// it was given.
			channelFactory.releaseExternalResources();
			Logger.log(Level.FINER, serverName + "( " + port + " ) has released server socket channel factory external resources.");
		}
		if(bootstrap != null) {
			Logger.log(Level.FINER, serverName + "( " + port + " ) is about to release bootstrap external resources...");
			bootstrap.releaseExternalResources();
			Logger.log(Level.FINER, serverName + "( " + port + " ) has released bootstrap external resources.");
		}
		if (executionHandler != null) {
			Logger.log(Level.FINER, serverName + "( " + port + " ) is about to release execution handler external resources...");
			executionHandler.releaseExternalResources();
			Logger.log(Level.FINER, serverName + "( " + port + " ) has released execution handler external resources.");
		}
	}

	@Override
	public int getProgress() {
		return this.port;
	}

	/**
	 * Before execute binds, serverChannel is null, so this returns false.
	 */
	@Override
	public boolean isFinished() {
		// Finished once the bound listening channel has been closed.
		return serverChannel != null && !serverChannel.isOpen();
	}

	@Override
	public void onEvent(Object o) {
		// Objects that are not a Channel are ignored; the group drops a channel by itself once it
		// closes.
		if (o instanceof Channel) {
			channelGroup.add((Channel) o);
		}
	}
}
