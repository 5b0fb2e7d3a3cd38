package com.sollavik.focus.common;

import com.sollavik.focus.common.config.ConfigManager;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives the tests of one JVM a program-data folder holding a settings file, as an installed
 * program has; ConfigManager reads it once and keeps it for the whole JVM.
 */
public final class TestProgramData {

    private TestProgramData() {
    }

    /**
     * Uses the given folder unless an earlier test already chose the program-data folder, and
     * writes a settings file there if there is none.
     */
    public static synchronized void install(File folder) throws Exception {
        // ConfigManager keeps the folder for the whole JVM, so only the first test's folder
        // counts.
        if (System.getProperty("working.directory.path") == null) {
            System.setProperty("working.directory.path", folder.getPath());
        }
        File settings = new File(AppEnvironment.getProgramDataDirectory(), ConfigManager.getDefaultFileName());
        if (!settings.exists()) {
            settings.getParentFile().mkdirs();
            new ConfigManager.ConfigUpdater(settings).update(Collections.singletonMap("ServerName", "Test"));
            File backup = new File(settings.getName() + ".bak");
            // Waits up to 100 × 100 ms = 10 seconds while the file holds 8 bytes or fewer, or
            // while the backup file exists.
            for (int i = 0; i < 100 && (settings.length() <= 8 || backup.exists()); i++) {
                Thread.sleep(100);
            }
        }
    }

    /** A port on 127.0.0.1 that nothing listens on now. */
    public static int freePort() throws Exception {
        // Port 0 lets the system choose. The socket is closed on return, so another process could
        // take the port before the caller binds it.
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    public static boolean listens(int port) {
        // The connect succeeds only if something listens; any failure counts as not listening.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Waits up to 30 seconds for the port to listen, or to stop listening; tells whether it did. */
    public static boolean awaitListening(int port, boolean listening) throws InterruptedException {
        // 300 × 100 ms = 30 seconds. The check after the loop gives the result even when time ran
        // out.
        for (int i = 0; i < 300 && listens(port) != listening; i++) {
            Thread.sleep(100);
        }
        return listens(port) == listening;
    }

    /**
     * The settings a server under test starts from: a free IPCPort, no queue-monitor port, and its
     * jobs and logs in the given folders. The caller adds its own and writes Director.properties.
     */
    public static Map<String, String> serverSettings(File data, File jobs) throws Exception {
        Map<String, String> settings = new HashMap<String, String>();
        // A new free port each call, so servers started by different tests do not collide.
        settings.put("IPCPort", Integer.toString(freePort()));
        settings.put("EnableLocalPort", "false");
        settings.put("PrintJobDir", jobs.getPath());
        settings.put("LogDirectory", data.getPath());
        return settings;
    }
}
