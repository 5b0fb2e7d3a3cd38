package com.sollavik.focus.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.config.ConfigManager2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ServiceControl run as the settings program runs it (shutdownFirst=true, upgradeFile=), against
 * a server that StartDirector.sh started from director.jar in a temporary working directory: it
 * stops the server, installs the upgrade as director.jar, keeping director.old, and starts the
 * server again from the upgrade.
 */
public class ServiceControlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** Packs the built classes as a jar, stored or compressed so that the two jars differ. */
    private static byte[] jar(File file, String options) throws Exception {
        // Runs the jar tool of the JDK running the test. With "cf" the entries are compressed,
        // with "cf0" stored, so the two jars hold the same classes but their bytes differ and the
        // assertions can tell them apart.
        Process jar = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/jar").getPath(),
            options, file.getPath(), "-C", "target/classes", ".").inheritIO().start();
        assertEquals(0, jar.waitFor());
        return read(file);
    }

    @Test
    public void stopsTheServerInstallsTheUpgradeAndStartsItAgain() throws Exception {
        File work = tmp.newFolder("work");
        // Set in this JVM too, so that ServiceControl.stopCoreProcess in the finally block works
        // on the same working directory as the server.
        System.setProperty("vm.name", "DirectorGUI");
        System.setProperty("working.directory.path", work.getPath());
        Map<String, String> settings = TestProgramData.serverSettings(work, tmp.newFolder("jobs"));
        // The test knows the server is up or down only by whether this port listens.
        int ipcPort = Integer.parseInt(settings.get("IPCPort"));
        ConfigManager2.createFile(new File(work, "Director.properties").getPath(), settings);

        // StartDirector.sh as it is, with this test's libraries where the build writes their class
        // path: the program's classes come from director.jar alone.
        File script = new File(work, "StartDirector.sh");
        Files.copy(Paths.get("StartDirector.sh"), script.toPath());
        assertTrue(script.setExecutable(true));
        assertTrue(new File(work, "target").mkdir());
        StringBuilder libraries = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Only jars are kept. The build's class folders are left out, so the server can load
            // the program's classes only from director.jar.
            if (entry.endsWith(".jar")) {
                libraries.append(File.pathSeparator).append(entry);
            }
        }
        // substring(1) drops the leading separator, so at least one jar must be on the class path.
        Files.write(Paths.get(work.getPath(), "target", "classpath.txt"), libraries.substring(1).getBytes("UTF-8"));
        byte[] first = jar(new File(work, "director.jar"), "cf");
        File upgrade = tmp.newFile("upgrade.jar");
        byte[] second = jar(upgrade, "cf0");

        Process server = new ProcessBuilder(script.getPath()).redirectErrorStream(true)
            .redirectOutput(new File(work, "first.log")).start();
        try {
            assertTrue(TestProgramData.awaitListening(ipcPort, true));

            // A JVM of its own with the same properties and class path, as the settings program
            // starts it.
            Process control = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dvm.name=DirectorGUI", "-Dworking.directory.path=" + work.getPath(),
                "-cp", System.getProperty("java.class.path"), ServiceControl.class.getName(),
                "shutdownFirst=true", "upgradeFile=" + upgrade.getPath())
                .redirectErrorStream(true).redirectOutput(new File(work, "control.log")).start();
            // Fails if the control process runs longer than 60 seconds; it must then exit with 0.
            assertTrue(control.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, control.exitValue());

            // The server process first started must end; the server listening afterwards is a new
            // process.
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
            assertArrayEquals(second, read(new File(work, "director.jar")));
            assertArrayEquals(first, read(new File(work, "director.old")));
            // The upgrade file has been moved into place, not copied.
            assertFalse(upgrade.exists());
            assertTrue(TestProgramData.awaitListening(ipcPort, true));
        } finally {
            // Both are stopped: the process started here, and the restarted server, which is not
            // its child. Then the test waits for the port to close so that no server outlives it.
            server.destroy();
            ServiceControl.stopCoreProcess();
            TestProgramData.awaitListening(ipcPort, false);
        }
    }
}
