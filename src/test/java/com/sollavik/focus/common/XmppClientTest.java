/*
 * Each test gets a fresh prosody from TestProsody in a per-test folder, while the program-data
 * settings are installed once for the class. Clients are made through login, whose handler drops
 * every received message body into the received queue, and the tests poll that queue with
 * timeouts. The queue tests first point the shared ConfigSettings store's xmpp keys at a server,
 * then drive the singleton XmppMessageQueue, and shut it down in a finally block along with the
 * listening client.
 */
package com.sollavik.focus.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XmppClient and XmppMessageQueue against a real XMPP server: a prosody of its own on 127.0.0.1,
 * started for each test with in-band registration open, so that the clients create their accounts.
 */
public class XmppClientTest {

    /**
     * Serves both as the address the clients connect to and as the domain part passed to
     * sendMessage and enqueue.
     */
    private static final String HOST = "127.0.0.1";

    /**
     * A class rule, because TestProgramData.install keeps whichever program-data folder the JVM
     * chose first.
     */
    @ClassRule
    public static TemporaryFolder programData = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestProsody prosody;
    /**
     * Fed by the handler of every client that adds a message listener; JUnit makes a new instance
     * per test, so each test starts with it empty.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    @BeforeClass
    public static void installSettings() throws Exception {
        TestProgramData.install(programData.getRoot());
    }

    @Before
    public void startProsody() throws Exception {
        prosody = TestProsody.start(tmp.newFolder("prosody"));
    }

    @After
    public void stopProsody() throws Exception {
        // prosody stays null when TestProsody.start skipped the test by an assumption or threw,
        // and @After still runs then.
        if (prosody != null) {
            prosody.stop();
        }
    }

    private XmppClient login(String account, String password, boolean canCreateAccount) throws XMPPException {
        XmppClient client = new XmppClient(HOST, prosody.port, account, password, new MessageHandler() {
            public void handleMessage(Packet message) {
                received.add(((Message) message).getBody());
            }
        });
        client.connect();
        // bob and alice get their accounts on the fresh server by logging in with true here.
        client.loginAllowingCreation(canCreateAccount);
        return client;
    }

    @Test
    public void clientsCreateAccountsSendAndReceive() throws Exception {
        XmppClient bob = login("bob", "pw", true);
        assertTrue(bob.isAuthenticated());
        // Only bob adds the listener, so only messages to bob reach received.
        bob.addMessageListener();
        XmppClient alice = login("alice", "pw", true);
        assertTrue(alice.sendMessage("bob", HOST, "hello"));
        assertEquals("hello", received.poll(10, TimeUnit.SECONDS));

        try {
            // bob's account now exists, so a wrong password with creation disallowed must end in
            // an XMPPException.
            login("bob", "wrong", false);
            fail("wrong password accepted");
        } catch (XMPPException e) {
            // expected
        }
        alice.disconnect();
        bob.disconnect();
        assertTrue(!bob.isConnected());
    }

    @Test
    public void queueDeliversTheFirstMessageOfAJidAndPacesTheNext() throws Exception {
        ConfigSettings settings = ConfigManager.getStore();
        // The queue is configured only through these store keys; it logs in as the director
        // account.
        settings.setStringValue(ConfigSettings.xmppListenerServerName, HOST);
        settings.setInt(ConfigSettings.xmppListenerServerPort, prosody.port);
        settings.setStringValue(ConfigSettings.xmppAccountID, "director");
        settings.setStringValue(ConfigSettings.xmppPassword, "pw");
        XmppClient printer = login("Lobby", "pw", true);
        printer.addMessageListener();

        XmppMessageQueue queue = XmppMessageQueue.getInstance();
        queue.enqueue("Lobby", HOST, "job1");
        queue.enqueue("Lobby", HOST, "job2");
        // job1 and job2 are queued for the same JID before the restart; the polls below expect
        // job1, then job3, then nothing, so job2 never arrives on its own.
        queue.restart();
        try {
            assertEquals("job1", received.poll(15, TimeUnit.SECONDS));
            long first = System.currentTimeMillis();
            queue.enqueue("Lobby", HOST, "job3");
            assertEquals("job3", received.poll(15, TimeUnit.SECONDS));
            // job3 must come more than 1500 ms after job1 was received, which is the pacing
            // between messages to one JID.
            assertTrue(System.currentTimeMillis() - first > 1500);
            assertNull(received.poll(1, TimeUnit.SECONDS));
        } finally {
            queue.shutdown();
            printer.disconnect();
        }
    }

    @Test
    public void queueKeepsMessagesWhileTheServerCannotBeReached() throws Exception {
        ConfigSettings settings = ConfigManager.getStore();
        settings.setStringValue(ConfigSettings.xmppListenerServerName, HOST);
        // Nothing listens on a port from freePort, so the queue's attempts fail until the port is
        // changed below.
        settings.setInt(ConfigSettings.xmppListenerServerPort, TestProgramData.freePort());
        settings.setStringValue(ConfigSettings.xmppAccountID, "director");
        settings.setStringValue(ConfigSettings.xmppPassword, "pw");
        XmppClient printer = login("Lobby", "pw", true);
        printer.addMessageListener();

        XmppMessageQueue.getInstance().restart();
        XmppMessageQueue queue = XmppMessageQueue.getInstance();
        queue.enqueue("Lobby", HOST, "job1");
        try {
            // For two seconds job1 waits in the queue while delivery cannot succeed.
            Thread.sleep(2000);
            // The queue is not restarted here, so job1 only arrives if a later attempt reads the
            // new port from the store.
            settings.setInt(ConfigSettings.xmppListenerServerPort, prosody.port);
            assertEquals("job1", received.poll(15, TimeUnit.SECONDS));
        } finally {
            queue.shutdown();
            printer.disconnect();
        }
    }
}
