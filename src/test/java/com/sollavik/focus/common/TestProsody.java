package com.sollavik.focus.common;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;

/**
 * Debian's prosody, started for a test on 127.0.0.1 at a free port with in-band registration and
 * plain logins; the test is skipped where prosody is not installed.
 */
public final class TestProsody {

    public final int port;
    private final Process process;

    private TestProsody(int port, Process process) {
        this.port = port;
        this.process = process;
    }

    /** Starts prosody with its configuration and data in the given folder, and waits for its port. */
    public static TestProsody start(File dir) throws Exception {
        // Skips the test, not fails it, where prosody is missing.
        assumeTrue("prosody is not installed", new File("/usr/bin/prosody").canExecute());
        int port = TestProgramData.freePort();
        File config = new File(dir, "prosody.cfg.lua");
        Files.write(config.toPath(), ("run_as_root = true\ndata_path = \"" + dir + "\"\ncertificates = \"" + dir + "\"\n"
            + "pidfile = \"" + dir + "/prosody.pid\"\nlog = { info = \"" + dir + "/prosody.log\" }\n"
            + "interfaces = { \"127.0.0.1\" }\nc2s_ports = { " + port + " }\ns2s_ports = { }\n"
            + "c2s_require_encryption = false\nallow_unencrypted_plain_auth = true\nallow_registration = true\n"
            + "authentication = \"internal_plain\"\nmodules_enabled = { \"roster\", \"saslauth\", \"disco\", \"register\" }\n"
            + "modules_disabled = { \"s2s\", \"tls\", \"offline\" }\nVirtualHost \"127.0.0.1\"\n").getBytes("UTF-8"));
        // -F keeps prosody in the foreground, so this process is prosody itself and destroy stops
        // it.
        Process process = new ProcessBuilder("/usr/bin/prosody", "-F", "--config", config.getPath())
            .redirectErrorStream(true).redirectOutput(new File(dir, "prosody.out")).start();
        TestProsody prosody = new TestProsody(port, process);
        // Stopped before failing, so that a prosody that never listened is not left running.
        if (!TestProgramData.awaitListening(port, true)) {
            prosody.stop();
            assertTrue("prosody did not start", false);
        }
        return prosody;
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // Waits for the process to end, so the next test's prosody does not meet this one.
        process.waitFor();
    }
}
