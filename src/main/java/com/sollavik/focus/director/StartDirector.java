package com.sollavik.focus.director;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.RmiAccessStore;
import com.sollavik.focus.common.SystemUtils;
import com.sollavik.focus.common.XmppMessageQueue;
import com.sollavik.focus.common.ZeroConfManager;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigManager2;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.destination.DestinationList;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.notification.NotificationConnection;
import com.sollavik.focus.common.notification.NotificationListener;
import com.sollavik.focus.common.rmi.ConfigServiceImpl;
import com.sollavik.focus.common.rmi.HttpServiceImpl;
import com.sollavik.focus.common.rmi.LogServiceImpl;
import com.sollavik.focus.common.util.ConfigKey;
import com.sollavik.focus.common.webserver.Clock;
import com.sollavik.focus.common.webserver.LpdServer;
import com.sollavik.focus.common.webserver.NettyWebServer;
import com.sollavik.focus.common.webserver.RemoteQueueMonitorServer;
import com.sollavik.focus.common.webserver.Task;
import com.sollavik.focus.director.rmi.DirectorServiceImpl;
import com.sollavik.focus.director.rmi.a;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The print server's start: the director core. It creates the settings files on first start,
 * stops a core already running, and then starts the RMI services, the job store, the collector
 * and the servers that the settings ask for.
 */
public class StartDirector
{
	/** The LPD port, as the settings program's text says. */
	public static final int LPD_PORT = 515;

	/** The appliance's install folder; its boot steps run only where it exists. */
	private static final String APPLIANCE_DIRECTORY = "/usr/local/PDS";

	private static StartDirector instance = null;

	private Registry registry = null;
	/**
	 * This holds only the servers that started, which are the ones stopServers cancels.
	 */
	private final List<Task> servers = new ArrayList<Task>();
	private final List<NotificationConnection> notificationConnections = new ArrayList<NotificationConnection>();
	private CollectorThread collectorThread = null;

	protected StartDirector()
	{
	}

	public static synchronized StartDirector getInstance()
	{
		if (instance == null)
		{
			instance = new StartDirector();
		}
		return instance;
	}

	public CollectorThread getCollectorThread()
	{
		return collectorThread;
	}

	/**
	 * Checks the configured serial number and version through AppEnvironment and logs the outcome.
	 *
	 * @return true if the licence is valid
	 */
	public static boolean testLicense()
	{
		boolean valid = AppEnvironment.getInstance().isLicenseValid();
		Logger.log(Level.INFO, "License test: " + (valid ? "licensed" : "not licensed"));
		return valid;
	}

	public static void main(String[] args)
	{
		if (!AppEnvironment.isDirectorCore())
		{
			System.setProperty("vm.name", "DirectorCore");
		}
		// The RMI stubs handed to the GUI VMs connect back to this host's loopback address.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");

		try
		{
			// The settings files must exist before the logger or anything else reads the store. A
			// failure is printed to standard output, because the logger starts only afterwards.
			createSettingsFiles();
		}
		catch (IOException e)
		{
			System.out.println("Unable to create the settings files: " + e.getMessage());
			System.exit(1);
		}

		Logger.getInstance();
		Logger.log(Level.INFO, "Starting " + AppEnvironment.getVmName() + " in " + AppEnvironment.getWorkingDirectory());

		// These steps run before an earlier core is stopped and before this one starts.
		if (new File(APPLIANCE_DIRECTORY).isDirectory())
		{
			SystemUtils.processResetFile();
			SystemUtils.processLocalConfigFile();
			SystemUtils.syncConfiguredVersion();
			SystemUtils.ensureBusyboxVersion();
		}

		// An earlier core must release the IPCPort, or creating the registry on that port fails.
		stopRunningCore();

		try
		{
			getInstance().start();
		}
		catch (Exception e)
		{
			Logger.log(Level.SEVERE, "Unable to start the director: " + e.getClass().getName() + " - " + e.getMessage(), e);
			AppEnvironment.shutdownWithError(false, e);
		}
	}

	/**
	 * On first start, writes Director.properties with the ConfigSettings defaults and
	 * RMIAccess.properties with the IPCPort and the default user locale, into the program-data folder. A later change of the
	 * IPCPort setting is copied into RMIAccess.properties.
	 */
	static void createSettingsFiles() throws IOException
	{
		// The defaults come by reflection from the public ConfigKey fields of ConfigSettings. A
		// key with a null default is left out, and an unreadable field is skipped alone.
		File settingsFile = new File(AppEnvironment.getProgramDataDirectory(), ConfigManager.getDefaultFileName());
		// An existing file is never rewritten, so defaults added later do not reach it.
		if (!settingsFile.exists())
		{
			Map<String, String> defaults = new HashMap<String, String>();
			for (Field field : ConfigSettings.class.getFields())
			{
				if (field.getType() == ConfigKey.class)
				{
					try
					{
						ConfigKey key = (ConfigKey) field.get(null);
						if (key.defaultValue != null)
						{
							defaults.put(key.name, key.defaultValue.toString());
						}
					}
					catch (IllegalAccessException e)
					{
					}
				}
			}
			ConfigManager2.createFile(settingsFile.getPath(), defaults);
		}

		// This is read after the settings file is written, so a first start uses the default
		// IPCPort.
		String ipcPort = Integer.toString(ConfigManager.getStore().getInt(ConfigSettings.ipcPort));
		File rmiFile = new File(AppEnvironment.getProgramDataDirectory(), "RMIAccess.properties");
		if (!rmiFile.exists())
		{
			Map<String, String> rmiValues = new HashMap<String, String>();
			rmiValues.put("IPCPort", ipcPort);
			// This is always the default locale, never the configured one.
			rmiValues.put("UserLocaleCode", (String) ConfigSettings.userLanguageCode.defaultValue);
			ConfigManager2.createFile(rmiFile.getPath(), rmiValues);
		}
		else if (!ipcPort.equals(RmiAccessStore.getInstance().getProperty("IPCPort")))
		{
			RmiAccessStore.getInstance().setProperty("IPCPort", ipcPort);
		}
	}

	/**
	 * A second start stops the first: a core answering on the IPCPort is asked to shut down, and
	 * its port is waited for, up to 30 seconds.
	 */
	private static void stopRunningCore()
	{
		int ipcPort = ConfigManager.getStore().getInt(ConfigSettings.ipcPort);
		try
		{
			// If this throws, for any reason, the start goes on at once without waiting.
			a.getInstance().shutdown();
			Logger.log(Level.INFO, "Asked the running director to shut down.");
		}
		catch (Throwable t)
		{
			return;
		}
		// At most 120 waits of 250 ms, which is 30 s. The loop ends as soon as the port refuses a
		// connection. An interrupted sleep only shortens one wait.
		for (int i = 0; i < 120 && isPortInUse(ipcPort); i++)
		{
			try
			{
				Thread.sleep(250);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	private static boolean isPortInUse(int port)
	{
		Socket socket = null;
		try
		{
			// An accepted connection counts as in use. Any IOException, including a refusal,
			// counts as free.
			socket = new Socket(InetAddress.getByName("127.0.0.1"), port);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
		finally
		{
			try
			{
				if (socket != null)
				{
					socket.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Binds the RMI services, loads the job store, starts the collector and the servers.
	 */
	public void start() throws Exception
	{
		// Binding comes first, so a failure here is thrown before the job store, the collector or
		// any server is started.
		startRmi();

		// These are called for their effect of creating the instances before the collector starts.
		JobManager.getInstance();
		DestinationList.getInstance();

		collectorThread = CollectorThread.getInstance();
		collectorThread.start();

		startServers();
		Logger.log(Level.INFO, "The director has started.");
	}

	/**
	 * A registry on the IPCPort of 127.0.0.1 with the config, HTTP, log and director services.
	 */
	private void startRmi() throws Exception
	{
		int ipcPort = ConfigManager.getStore().getInt(ConfigSettings.ipcPort);
		final InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// The registry's socket listens only on the loopback address, with a backlog of 50.
		registry = LocateRegistry.createRegistry(ipcPort, null, new RMIServerSocketFactory()
		{
			public ServerSocket createServerSocket(int port) throws IOException
			{
				return new ServerSocket(port, 50, loopback);
			}
		});
		// rebind replaces any binding already held under the same name.
		registry.rebind("FocusDirectorConfigService", new ConfigServiceImpl());
		registry.rebind("FocusDirectorHttpService", new HttpServiceImpl());
		registry.rebind("FocusDirectorLogService", new LogServiceImpl());
		registry.rebind("FocusDirectorService", new DirectorServiceImpl());
		Logger.log(Level.INFO, "RMI services bound on port " + ipcPort);
	}

	/**
	 * Starts each server that the settings enable.
	 */
	private synchronized void startServers()
	{
		ConfigSettings settings = ConfigManager.getStore();

		startWebServer(settings, ConfigSettings.defaultPortEnabled, ConfigSettings.defaultPort, ConfigSettings.defaultPortSSLEnabled);
		startWebServer(settings, ConfigSettings.port1Active, ConfigSettings.port1, ConfigSettings.port1SSLEnabled);
		startWebServer(settings, ConfigSettings.port2Active, ConfigSettings.port2, ConfigSettings.port2SSLEnabled);

		if (settings.getBoolean(ConfigSettings.enableLocalPort))
		{
			startServer(new RemoteQueueMonitorServer(settings.getInt(ConfigSettings.localPort),
				settings.getBoolean(ConfigSettings.enableSSLLocalPort)));
		}

		if (settings.getBoolean(ConfigSettings.lpdPortEnabled))
		{
			// The LPD server always uses port 515; no setting changes it.
			startServer(new LpdServer(LPD_PORT));
		}

		Clock.getInstance().getNotificationRegistry();

		int listeners = settings.getInt(ConfigSettings.numOfRemoteListeners);
		for (int i = 0; i < listeners; i++)
		{
			// Notification is enabled per remote listener, by its index.
			if (settings.getBoolean(ConfigSettings.enableClientNotification, i))
			{
				startNotificationConnection(i);
			}
		}

		if (settings.getBoolean(ConfigSettings.enableXMPPListener))
		{
			XmppMessageQueue.getInstance().restart();
		}

		if (settings.getBoolean(ConfigSettings.enableZeroConfPrinterBrowsing))
		{
			ZeroConfManager.startListenerInBackground();
		}
	}

	private void startWebServer(ConfigSettings settings, ConfigKey enabledKey, ConfigKey portKey, ConfigKey sslKey)
	{
		if (settings.getBoolean(enabledKey))
		{
			int port = settings.getInt(portKey);
			NettyWebServer server = new NettyWebServer(port, settings.getBoolean(sslKey), false, false);
			// Only a web server that started is registered with the Clock under its port.
			if (startServer(server))
			{
				Clock.getInstance().setTask(port, server);
			}
		}
	}

	private boolean startServer(Task server)
	{
		try
		{
			// A server that fails to start is logged and skipped, and the others still start.
			server.execute();
			servers.add(server);
			Logger.log(Level.INFO, server.getClass().getSimpleName() + " started on port " + server.getProgress());
			return true;
		}
		catch (Exception e)
		{
			Logger.log(Level.SEVERE, "Unable to start " + server.getClass().getSimpleName() + " on port " + server.getProgress()
				+ ": " + e.getClass().getName() + " - " + e.getMessage());
			return false;
		}
	}

	/**
	 * Registers with the remote listener of the given index; each notification it sends makes
	 * the collector fetch that listener's jobs.
	 */
	private void startNotificationConnection(int index)
	{
		try
		{
			// This is final so the handler below can collect from this listener.
			final RemoteListenerSettings listener = new RemoteListenerSettings();
			listener.loadSettings(index);
			NotificationConnection connection = new NotificationConnection(AppEnvironment.getSerialNumber(), listener, "*",
				listener.clientNotificationInterval, new NotificationListener()
				{
					public boolean handleMessage(String message)
					{
						// A message must start with "return_code=0", or it is rejected. One that
						// contains "num_jobs=3" starts a collect. One that contains "num_jobs=0"
						// is accepted without a collect.
						if (message == null || !message.startsWith("return_code=0"))
						{
							return false;
						}
						if (message.indexOf("num_jobs=0") < 0)
						{
							collectorThread.collect(listener);
						}
						return true;
					}
				});
			connection.startMonitor();
			notificationConnections.add(connection);
		}
		catch (Exception e)
		{
			// A failure for one listener is logged, and the other listeners are still tried.
			Logger.log(Level.WARNING, "Unable to start the notification connection for remote listener " + index + ": "
				+ e.getClass().getName() + " - " + e.getMessage());
		}
	}

	private synchronized void stopServers()
	{
		for (Task server : servers)
		{
			try
			{
				// A failure is caught per server, so the rest still stop. A web server's Clock
				// port is disabled only after its cancel returns.
				server.cancel();
				if (server instanceof NettyWebServer)
				{
					Clock.getInstance().setPortEnabled(server.getProgress(), false);
				}
			}
			catch (Exception e)
			{
				Logger.log(Level.FINE, "While stopping the server on port " + server.getProgress() + ", caught "
					+ e.getClass().getName() + " - " + e.getMessage());
			}
		}
		servers.clear();

		for (NotificationConnection connection : notificationConnections)
		{
			connection.stop();
		}
		notificationConnections.clear();

		// These are stopped whatever the settings enabled.
		XmppMessageQueue.getInstance().shutdown();
		ZeroConfManager.getInstance().shutdownListener();
	}

	/**
	 * Restarts the servers as the settings now ask.
	 */
	public void applyNonLocalSettings()
	{
		Logger.log(Level.INFO, "Applying the settings to the servers.");
		// Stopping first frees the ports for the servers started with the new settings.
		stopServers();
		startServers();
	}

	/**
	 * Takes in changed settings: the job store and the destinations, then the servers.
	 */
	public void applySettings()
	{
		// The job store and the destinations take the change before the servers restart.
		JobManager.getInstance().processConfigChange();
		DestinationList.getInstance().reload();
		applyNonLocalSettings();
	}

	/**
	 * Stops the servers, the collector and the RMI services, and ends the process.
	 */
	public void shutdown()
	{
		Logger.log(Level.INFO, "The director is shutting down.");
		stopServers();
		CollectorManager.getInstance().stop();
		if (registry != null)
		{
			try
			{
				// With force true, the registry is unexported even while calls are in progress.
				// Errors are ignored so that the process still ends.
				UnicastRemoteObject.unexportObject(registry, true);
			}
			catch (Exception e)
			{
			}
		}
		AppEnvironment.shutdown(true);
	}
}
