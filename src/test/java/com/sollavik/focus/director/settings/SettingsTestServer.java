package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.TestProgramData;
import com.sollavik.focus.common.config.ConfigManager2;
import com.sollavik.focus.director.StartDirector;

import java.io.File;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The real server for the settings program's tests: StartDirector in a child process on a
 * program-data folder with free ports, while this VM becomes the settings program (DirectorGUI on
 * the same folder), which finds the server through the IPCPort of RMIAccess.properties (which the
 * server writes on its first start). The server's output goes to server.log
 * in the folder.
 */
public final class SettingsTestServer
{
	private final Process process;

	private SettingsTestServer(Process process)
	{
		this.process = process;
	}

	/**
	 * Writes the server's settings (free IPC and queue-monitor ports, jobs and logs in the folder,
	 * then the given settings over them), starts the server and returns once its RMI services
	 * answer. This VM is from the start the settings program on that folder.
	 */
	public static SettingsTestServer start(File folder, Map<String, String> settings) throws Exception
	{
		// The properties are set before any settings code runs in this VM, so from the start it
		// acts as DirectorGUI on the folder.
		System.setProperty("vm.name", "DirectorGUI");
		System.setProperty("working.directory.path", folder.getPath());
		// The wait loop below polls this port, so the given settings should leave IPCPort alone.
		String ipcPort = Integer.toString(TestProgramData.freePort());
		Map<String, String> values = new HashMap<String, String>();
		values.put("IPCPort", ipcPort);
		values.put("LocalPort", Integer.toString(TestProgramData.freePort()));
		File jobs = new File(folder, "jobs");
		jobs.mkdirs();
		values.put("PrintJobDir", jobs.getPath());
		values.put("LogDirectory", folder.getPath());
		// The given settings are put last, so they override the defaults above.
		values.putAll(settings);
		ConfigManager2.createFile(new File(folder, "Director.properties").getPath(), values);

		File log = new File(folder, "server.log");
		// The child uses this VM's java and class path. Its stderr is merged into server.log so a
		// failed start can show all of its output.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Dvm.name=DirectorCore", "-Dworking.directory.path=" + folder.getPath(),
			"-cp", System.getProperty("java.class.path"), StartDirector.class.getName())
			.directory(folder).redirectErrorStream(true).redirectOutput(log).start();
		SettingsTestServer server = new SettingsTestServer(process);

		// For up to 60 s, the loop lists the registry every 200 ms until FocusDirectorService is
		// bound, and gives up early if the child has died.
		long deadline = System.currentTimeMillis() + 60000;
		waiting: while (true)
		{
			try
			{
				for (String name : Naming.list("rmi://127.0.0.1:" + ipcPort))
				{
					if (name.endsWith("/FocusDirectorService"))
					{
						break waiting;
					}
				}
			}
			catch (Exception e)
			{
				// not listening yet
			}
			if (!process.isAlive() || System.currentTimeMillis() > deadline)
			{
				// The child is stopped before throwing so it does not outlive a failed start.
				server.stop();
				throw new IllegalStateException("The server did not start:\n" + new String(Files.readAllBytes(log.toPath())));
			}
			Thread.sleep(200);
		}
		return server;
	}

	public void stop() throws Exception
	{
		// This asks for a normal end first and kills the child only if it is still running after
		// 20 s.
		process.destroy();
		if (!process.waitFor(20, TimeUnit.SECONDS))
		{
			process.destroyForcibly().waitFor();
		}
	}
}
