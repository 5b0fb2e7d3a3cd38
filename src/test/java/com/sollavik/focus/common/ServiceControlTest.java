package com.sollavik.focus.common;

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
 * a server that StartDirector.sh started in a temporary working directory: it stops the server,
 * installs the upgrade as director.jar, keeping director.old, and starts the server again.
 */
public class ServiceControlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "US-ASCII");
    }

    @Test
    public void stopsTheServerInstallsTheUpgradeAndStartsItAgain() throws Exception {
        File work = tmp.newFolder("work");
        System.setProperty("vm.name", "DirectorGUI");
        System.setProperty("working.directory.path", work.getPath());
        Map<String, String> settings = TestProgramData.serverSettings(work, tmp.newFolder("jobs"));
        int ipcPort = Integer.parseInt(settings.get("IPCPort"));
        ConfigManager2.createFile(new File(work, "Director.properties").getPath(), settings);

        // StartDirector.sh as it is, with this test's class path where the build writes its own.
        File script = new File(work, "StartDirector.sh");
        Files.copy(Paths.get("StartDirector.sh"), script.toPath());
        assertTrue(script.setExecutable(true));
        assertTrue(new File(work, "target").mkdir());
        Files.write(Paths.get(work.getPath(), "target", "classpath.txt"), System.getProperty("java.class.path").getBytes("UTF-8"));
        Files.write(new File(work, "director.jar").toPath(), "old".getBytes("US-ASCII"));
        File upgrade = tmp.newFile("upgrade.jar");
        Files.write(upgrade.toPath(), "new".getBytes("US-ASCII"));

        Process first = new ProcessBuilder(script.getPath()).redirectErrorStream(true)
            .redirectOutput(new File(work, "first.log")).start();
        try {
            assertTrue(TestProgramData.awaitListening(ipcPort, true));

            Process control = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dvm.name=DirectorGUI", "-Dworking.directory.path=" + work.getPath(),
                "-cp", System.getProperty("java.class.path"), ServiceControl.class.getName(),
                "shutdownFirst=true", "upgradeFile=" + upgrade.getPath())
                .redirectErrorStream(true).redirectOutput(new File(work, "control.log")).start();
            assertTrue(control.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, control.exitValue());

            assertTrue(first.waitFor(30, TimeUnit.SECONDS));
            assertEquals("new", read(new File(work, "director.jar")));
            assertEquals("old", read(new File(work, "director.old")));
            assertFalse(upgrade.exists());
            assertTrue(TestProgramData.awaitListening(ipcPort, true));
        } finally {
            first.destroy();
            ServiceControl.stopCoreProcess();
            TestProgramData.awaitListening(ipcPort, false);
        }
    }
}
