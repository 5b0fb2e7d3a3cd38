/*
 * Starts a prosody XMPP server through TestProsody, then starts the director with its XMPP
 * listener pointed at it and one printer, Lobby. An XmppClient signs in as the Lobby account and
 * queues the body of every message it receives. A pending job for Lobby is then added to the job
 * store, and the test waits up to 20 seconds for the alert. Prosody is stopped in the finally
 * block; the director is left running.
 */
package com.sollavik.focus.director;

import static org.junit.Assert.assertEquals;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.MessageHandler;
import com.sollavik.focus.common.TestProgramData;
import com.sollavik.focus.common.TestProsody;
import com.sollavik.focus.common.XmppClient;
import com.sollavik.focus.common.config.ConfigManager2;

import java.io.File;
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

    /**
     * A non-static Rule gives this test its own folder, which holds both the prosody files and the
     * director's data.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pendingJobIsAlertedToItsPrinter() throws Exception {
        TestProsody prosody = TestProsody.start(tmp.newFolder("prosody"));
        int xmppPort = prosody.port;
        try {
            startServer(xmppPort);

            final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
            // The handler runs on the XMPP client's thread, so it hands bodies to a blocking queue
            // that the test thread polls.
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
            // The job is pending and assigned to Lobby, and its data file is written before it is
            // added to the store.
            job.status = DocumentInfo.STATUS_PENDING;
            java.nio.file.Files.write(job.getDataFile().toPath(), "pending\n".getBytes("US-ASCII"));
            JobManager.getInstance().addJob(job, true, false);

            // The expected body is the printer id, a slash, "job-" and the job id. poll returns
            // null on timeout, which fails the equality.
            assertEquals("Lobby/job-901", received.poll(20, TimeUnit.SECONDS));
            lobby.disconnect();
        } finally {
            prosody.stop();
        }
    }

    private void startServer(int xmppPort) throws Exception {
        File data = tmp.newFolder("data");
        System.setProperty("vm.name", "DirectorCore");
        System.setProperty("working.directory.path", data.getPath());
        Map<String, String> settings = TestProgramData.serverSettings(data, tmp.newFolder("jobs"));
        settings.put("PollingRate", "1");
        settings.put("NumOfPrinters", "1");
        settings.put("PrinterURL0", "Lobby");
        // The test never checks printing; only the printer id Lobby matters for the alert.
        settings.put("PrinterName0", "tcp://127.0.0.1:9");
        settings.put("EnableXMPPListener", "true");
        settings.put("XMPPListenerServerName", "127.0.0.1");
        settings.put("XMPPListenerServerPort", Integer.toString(xmppPort));
        // The director signs in to prosody under this account, separate from the Lobby client
        // above.
        settings.put("XMPPAccountID", "director");
        settings.put("XMPPPassword", "pw");
        ConfigManager2.createFile(new File(data, "Director.properties").getPath(), settings);
        StartDirector.main(new String[0]);
    }
}
