package com.sollavik.focus.director;

import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.TestProgramData;
import com.sollavik.focus.common.config.ConfigManager2;

import java.io.File;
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

    @Test
    public void secondStartStopsTheFirst() throws Exception {
        File data = tmp.newFolder("data");
        // The properties are set before StartDirector.main below, so this VM runs as a director
        // core on the same folder as the child.
        System.setProperty("vm.name", "DirectorCore");
        System.setProperty("working.directory.path", data.getPath());
        Map<String, String> settings = TestProgramData.serverSettings(data, tmp.newFolder("jobs"));
        int ipcPort = Integer.parseInt(settings.get("IPCPort"));
        ConfigManager2.createFile(new File(data, "Director.properties").getPath(), settings);

        // The child gets the same vm.name and folder as -D options and this VM's classpath, so
        // both cores read the one Director.properties.
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dvm.name=DirectorCore", "-Dworking.directory.path=" + data.getPath(),
            "-cp", System.getProperty("java.class.path"), StartDirector.class.getName()).inheritIO().start();
        try {
            // The second start must wait until the first listens on IPCPort; before that there is
            // nothing for it to stop.
            assertTrue(TestProgramData.awaitListening(ipcPort, true));

            StartDirector.main(new String[0]);

            // The child has to exit by itself within 30 s; the finally block destroys it whatever
            // the outcome.
            assertTrue(first.waitFor(30, TimeUnit.SECONDS));
            assertTrue(TestProgramData.listens(ipcPort));
        } finally {
            first.destroy();
        }
    }
}
