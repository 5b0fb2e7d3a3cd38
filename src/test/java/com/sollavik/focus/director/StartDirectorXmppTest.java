package com.sollavik.focus.director;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.MessageHandler;
import com.sollavik.focus.common.XmppClient;
import com.sollavik.focus.common.config.ConfigManager2;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XMPP alerts: the server as StartDirector starts it, with EnableXMPPListener on, tells a
 * printer's XMPP account through prosody of a job pending for it.
 */
public class StartDirectorXmppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    @Test
    public void pendingJobIsAlertedToItsPrinter() throws Exception {
        assumeTrue("prosody is not installed", new File("/usr/bin/prosody").canExecute());
        int xmppPort = freePort();
        File dir = tmp.newFolder("prosody");
        File config = new File(dir, "prosody.cfg.lua");
        try (Writer out = new FileWriter(config)) {
            out.write("run_as_root = true\ndata_path = \"" + dir + "\"\npidfile = \"" + dir + "/prosody.pid\"\n"
                + "log = { info = \"" + dir + "/prosody.log\" }\ninterfaces = { \"127.0.0.1\" }\n"
                + "c2s_ports = { " + xmppPort + " }\ns2s_ports = { }\nc2s_require_encryption = false\n"
                + "allow_unencrypted_plain_auth = true\nallow_registration = true\nauthentication = \"internal_plain\"\n"
                + "modules_enabled = { \"roster\", \"saslauth\", \"disco\", \"register\" }\n"
                + "modules_disabled = { \"s2s\", \"tls\", \"offline\" }\nVirtualHost \"127.0.0.1\"\n");
        }
        Process prosody = new ProcessBuilder("/usr/bin/prosody", "-F", "--config", config.getPath())
            .redirectErrorStream(true).redirectOutput(new File(dir, "prosody.out")).start();
        try {
            for (int i = 0; i < 100 && !listens(xmppPort); i++) {
                Thread.sleep(100);
            }
            startServer(xmppPort);

            final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
            XmppClient lobby = new XmppClient("127.0.0.1", xmppPort, "Lobby", "pw", new MessageHandler() {
                public void handleMessage(Packet message) {
                    received.add(((Message) message).getBody());
                }
            });
            lobby.connect();
            lobby.loginAllowingCreation(true);
            lobby.addMessageListener();

            DocumentInfo job = new DocumentInfo();
            job.jobId = 901;
            job.sollavikID = "Lobby";
            job.userEmail = "alice";
            job.documentName = "pending memo";
            job.status = DocumentInfo.STATUS_PENDING;
            java.nio.file.Files.write(job.getDataFile().toPath(), "pending\n".getBytes("US-ASCII"));
            JobManager.getInstance().addJob(job, true, false);

            assertEquals("Lobby/job-901", received.poll(20, TimeUnit.SECONDS));
            lobby.disconnect();
        } finally {
            prosody.destroy();
            prosody.waitFor();
        }
    }

    private static boolean listens(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void startServer(int xmppPort) throws Exception {
        File data = tmp.newFolder("data");
        System.setProperty("vm.name", "DirectorCore");
        System.setProperty("working.directory.path", data.getPath());
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("IPCPort", Integer.toString(freePort()));
        settings.put("EnableLocalPort", "false");
        settings.put("PrintJobDir", tmp.newFolder("jobs").getPath());
        settings.put("LogDirectory", data.getPath());
        settings.put("PollingRate", "1");
        settings.put("NumOfPrinters", "1");
        settings.put("PrinterURL0", "Lobby");
        settings.put("PrinterName0", "tcp://127.0.0.1:9");
        settings.put("EnableXMPPListener", "true");
        settings.put("XMPPListenerServerName", "127.0.0.1");
        settings.put("XMPPListenerServerPort", Integer.toString(xmppPort));
        settings.put("XMPPAccountID", "director");
        settings.put("XMPPPassword", "pw");
        ConfigManager2.createFile(new File(data, "Director.properties").getPath(), settings);
        StartDirector.main(new String[0]);
    }
}
