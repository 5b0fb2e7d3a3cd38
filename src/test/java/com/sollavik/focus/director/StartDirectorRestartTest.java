package com.sollavik.focus.director;

import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.config.ConfigManager2;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A second start stops the first: a director core runs in a child process, and StartDirector
 * started in this VM on the same program-data folder shuts it down and takes over its IPCPort.
 */
public class StartDirectorRestartTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static boolean listens(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void secondStartStopsTheFirst() throws Exception {
        File data = tmp.newFolder("data");
        System.setProperty("vm.name", "DirectorCore");
        System.setProperty("working.directory.path", data.getPath());
        int ipcPort;
        try (ServerSocket probe = new ServerSocket(0)) {
            ipcPort = probe.getLocalPort();
        }
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("IPCPort", Integer.toString(ipcPort));
        settings.put("EnableLocalPort", "false");
        settings.put("PrintJobDir", tmp.newFolder("jobs").getPath());
        settings.put("LogDirectory", data.getPath());
        ConfigManager2.createFile(new File(data, "Director.properties").getPath(), settings);

        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dvm.name=DirectorCore", "-Dworking.directory.path=" + data.getPath(),
            "-cp", System.getProperty("java.class.path"), StartDirector.class.getName()).inheritIO().start();
        try {
            for (int i = 0; i < 200 && !listens(ipcPort); i++) {
                Thread.sleep(100);
            }
            assertTrue(listens(ipcPort));

            StartDirector.main(new String[0]);

            assertTrue(first.waitFor(30, TimeUnit.SECONDS));
            assertTrue(listens(ipcPort));
        } finally {
            first.destroy();
        }
    }
}
