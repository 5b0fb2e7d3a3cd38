package com.sollavik.focus.common.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.TestProgramData;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigManager2;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.jobs.JobIdQuery;
import com.sollavik.focus.common.user.UserList;
import com.sollavik.focus.director.settings.DirectorSettings;
import com.sollavik.focus.stubs.pts.PtsStubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The web queue monitor and the web admin console, served by a director's
 * RemoteQueueMonitorServer on 127.0.0.1 with one General Delivery file:// printer "Lobby", jobs
 * in a temporary print-job directory, the PTS stand-in for member logins and a local HTTP
 * server standing in for the upgrade site.
 */
public class RemoteQueueMonitorServerTest {

    /**
     * Shared by all tests, because installSettings installs program data into it only once.
     */
    @ClassRule
    public static TemporaryFolder programData = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Picked afresh in start() for each test.
     */
    private int port;
    private RemoteQueueMonitorServer server;
    private JobManager store;
    private File printed;
    private PtsStubServer pts;

    @BeforeClass
    public static void installSettings() throws Exception {
        TestProgramData.install(programData.getRoot());
        System.setProperty("vm.name", "DirectorCore");
        // The director's RMI access file, which DirectorSettings reads with the settings.
        ConfigManager2.createFile(new File(AppEnvironment.getProgramDataDirectory(), "RMIAccess.properties").getPath(),
                Collections.singletonMap("IPCPort", "0"));
    }

    @Before
    public void start() throws Exception {
        ConfigSettings settings = ConfigManager.getStore();
        settings.setStringValue(ConfigSettings.printJobDir, tmp.newFolder("jobs").getPath());
        settings.setBooleanValue(ConfigSettings.spoolLocally, true);
        settings.setBooleanValue(ConfigSettings.httpProxyEnabled, false);
        printed = tmp.newFolder("printed");
        settings.setInt(ConfigSettings.numOfPrinters, 1);
        settings.setStringAt(ConfigSettings.printerURL, "Lobby", 0);
        settings.setStringAt(ConfigSettings.printerName, "file://" + printed.getPath(), 0);
        settings.setStringAt(ConfigSettings.printerPrivacy, "General Delivery", 0);
        settings.setStringAt(ConfigSettings.printerFormatsSupported, "", 0);
        // One user, ann, an Administrator with password secret; the admin tests log in as her.
        UserList.saveUserList(new String[] { "ann" }, new String[] { "Administrator" }, new String[] { "secret" });
        store = PJAFileWriterLocator.getPJAFileWriter();
        store.processConfigChange();

        // The stub is started before its URLs are written, because the URLs need the port it
        // reports.
        pts = new PtsStubServer(0, Collections.singletonMap("member@example.com", "pw"));
        pts.start();
        String base = "http://127.0.0.1:" + pts.getPort() + "/";
        settings.setStringValue(ConfigSettings.imprintURL, base + "Imprint");
        settings.setStringValue(ConfigSettings.authorizeURL, base + "Author");
        settings.setStringValue(ConfigSettings.clientSWUID, "NULL");

        port = TestProgramData.freePort();
        // The second argument is passed as false; execute() starts the server, whose port is then
        // probed below.
        server = new RemoteQueueMonitorServer(port, false);
        server.execute();
        // Tries up to 100 times, 50 ms apart, or about 5 seconds. The first successful connect
        // ends the loop; if none succeeds, setup still continues and the first post fails.
        for (int i = 0; i < 100; i++) { // the listener thread binds the port
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (ConnectException e) {
                Thread.sleep(50);
            }
        }
    }

    @After
    public void stop() {
        // Both servers are stopped after every test, so the next setup can start new ones.
        server.cancel();
        pts.stop();
    }

    /** A job received for Lobby, with its data file. */
    private DocumentInfo job(int id, String ptid, String owner) throws Exception {
        DocumentInfo job = new DocumentInfo();
        job.jobId = id;
        job.sollavikID = "Lobby";
        // The PTID is what a public or mfp login types to see this job; the owner is what a member
        // login is matched against.
        job.PTID = ptid;
        job.userEmail = owner;
        job.documentName = "doc" + id;
        job.status = DocumentInfo.STATUS_RECEIVED;
        store.addJob(job, true, false);
        // Writes the job's data so that Print has something to send and the printed file can be
        // compared with it.
        try (OutputStream data = new FileOutputStream(job.getDataFile())) {
            data.write(("%!PS job " + id + "\n").getBytes("US-ASCII"));
        }
        return job;
    }

    private short status(int id) {
        return store.getJob(new JobIdQuery(id)).status;
    }

    /** POSTs the form fields (name, value, name, value ...) and returns the page. */
    private String post(String path, String... fields) throws Exception {
        // Joins name=value pairs with '&', URL-encoding each value but not the name. For example,
        // "action","Print","jobID","201" gives action=Print&jobID=201. No fields give an empty
        // body, and fields must come in pairs.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // setDoOutput makes the connection send the body as a POST, and reads wait up to 20
        // seconds.
        conn.setDoOutput(true);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // Every page, refused logins included, must come back with status 200.
        assertEquals(200, conn.getResponseCode());
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Copies until read signals end of stream; the buffer is never empty, so a count of 0
            // does not occur.
            for (int n; (n = in.read(buffer)) > 0;) {
                page.write(buffer, 0, n);
            }
        }
        return page.toString("UTF-8");
    }

    private static String session(String page) {
        // Pulls the session id from the page's hidden field; a page without one fails the test,
        // with the page text as the message.
        Matcher m = Pattern.compile("name=\"sessionid\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    private String adminLogin(String user, String password) throws Exception {
        // Admin login takes two posts. The Admin choice on FocusLogin gives a page with a session
        // id, and the AdminLogin post carries that id with the credentials.
        String login = post("/FocusLogin.class", "action", "Admin");
        return post("/AdminLogin.class", "sessionid", session(login), "action", "adminLogin.xsl", "username", user, "password", password);
    }

    private String admin(String session, String type, String... fields) throws Exception {
        // Puts sessionid and type in front of the caller's pairs. For example, admin(s, "log.xsl",
        // "loglevel", "FINE") posts sessionid=s&type=log.xsl&loglevel=FINE to AdminPage.class.
        String[] all = new String[fields.length + 4];
        all[0] = "sessionid";
        all[1] = session;
        all[2] = "type";
        all[3] = type;
        System.arraycopy(fields, 0, all, 4, fields.length);
        return post("/AdminPage.class", all);
    }

    @Test
    public void publicLoginListsTheJobOfItsPtidAndPrintSendsItToThePrinter() throws Exception {
        job(201, "4711", "alice@example.com");
        job(202, "4712", "bob@example.com");
        // A public login by PTID 4711 lists only job 201, not bob's job 202, which has another
        // PTID.
        String login = post("/FocusLogin.class", "action", "Public");
        String list = post("/UserLogin.class", "sessionid", session(login), "action", "publicLogin.xsl", "ptid", "4711");
        assertTrue(list, list.contains("doc201"));
        assertFalse(list, list.contains("doc202"));

        post("/PrintJobList.class", "sessionid", session(list), "type", "userJobList.xsl", "action", "Print", "jobID", "201");
        File out = new File(printed, "0000000201.prn");
        for (int i = 0; i < 100 && !out.exists(); i++) {
            Thread.sleep(100);
        }
        // The printed file must hold the job's data unchanged.
        assertEquals("%!PS job 201\n", new String(Files.readAllBytes(out.toPath()), "US-ASCII"));
    }

    @Test
    public void memberJobListPausesAndDeletesAndBadLoginsSeeNoJobs() throws Exception {
        job(301, "5001", "member@example.com");
        job(302, "5002", "member@example.com");
        job(303, "5003", "other@example.com");
        String login = post("/FocusLogin.class", "action", "Members");
        // A wrong PTS password yields a page without jobs rather than an error status.
        String refused = post("/UserLogin.class", "sessionid", session(login), "action", "memberLogin.xsl",
                "username", "member@example.com", "password", "wrong");
        assertTrue(refused, refused.contains("No print jobs were found."));

        // A new FocusLogin session is taken for the second attempt.
        login = post("/FocusLogin.class", "action", "Members");
        String list = post("/UserLogin.class", "sessionid", session(login), "action", "memberLogin.xsl",
                "username", "member@example.com", "password", "pw");
        assertTrue(list, list.contains("doc301") && list.contains("doc302"));
        assertFalse(list, list.contains("doc303"));

        String sessionId = session(list);
        // Pause moves job 301 to HELD; Delete removes job 302 from the store and from the returned
        // list.
        post("/PrintJobList.class", "sessionid", sessionId, "type", "userJobList.xsl", "action", "Pause", "jobID", "301");
        assertEquals(DocumentInfo.STATUS_HELD.shortValue(), status(301));
        String after = post("/PrintJobList.class", "sessionid", sessionId, "type", "userJobList.xsl", "action", "Delete", "jobID", "302");
        assertNull(store.getJob(new JobIdQuery(302)));
        assertFalse(after, after.contains("doc302"));

        // Another member's job and a stale session change nothing.
        post("/PrintJobList.class", "sessionid", sessionId, "type", "userJobList.xsl", "action", "Delete", "jobID", "303");
        // An unknown session id must not act, so job 301 stays HELD.
        post("/PrintJobList.class", "sessionid", "no-such-session", "type", "userJobList.xsl", "action", "Delete", "jobID", "301");
        assertEquals(DocumentInfo.STATUS_RECEIVED.shortValue(), status(303));
        assertEquals(DocumentInfo.STATUS_HELD.shortValue(), status(301));
    }

    @Test
    public void mfpLoginShowsTheMfpJobList() throws Exception {
        job(401, "6001", "carol@example.com");
        // A bare POST with no fields returns the mfp login form, which posts back to
        // MfpLogin.class.
        String login = post("/mfp/MfpLogin.class");
        assertTrue(login, login.contains("/mfp/MfpLogin.class"));
        // Logging in there by PTID leads to a page that points at MfpJobList.class and lists job
        // 401.
        String list = post("/mfp/MfpLogin.class", "sessionid", session(login), "action", "mfpLogin.xsl", "ptid", "6001");
        assertTrue(list, list.contains("/mfp/MfpJobList.class") && list.contains("doc401"));

        // Pause from the mfp list holds the job, and the returned list still shows it.
        String after = post("/mfp/MfpJobList.class", "sessionid", session(list), "type", "mfpJobList.xsl", "action", "Pause", "jobID", "401");
        assertEquals(DocumentInfo.STATUS_HELD.shortValue(), status(401));
        assertTrue(after, after.contains("doc401"));
    }

    @Test
    public void adminLoginEditsTheUserListAndTheSuperAdminPassword() throws Exception {
        // A wrong password gives Login failed. The right one gives a session whose user list
        // editor shows ann.
        String refused = adminLogin("ann", "wrong");
        assertTrue(refused, refused.contains("Login failed"));
        String page = adminLogin("ann", "secret");
        String sessionId = session(page);
        String users = admin(sessionId, "userListEditor.xsl");
        assertTrue(users, users.contains("value=\"ann\""));

        // Longer than 8 characters, so SystemUtils.setOsPassword leaves the OS password alone.
        admin(sessionId, "userListEditor.xsl", "action", "saveuserlist", "superadminpassword", "super-secret-1",
                "userid", "ann", "userclass", "Administrator", "userpassword", "secret",
                "userid", "otto", "userclass", "Operator", "userpassword", "op");
        // The saved list gives otto the Operator role. The superadmin password set in the same
        // post then logs in as admin and reaches the page with the licence-test action.
        assertEquals("Operator", new UserList().getUser("otto").role);
        assertTrue(adminLogin("admin", "super-secret-1").contains("name=\"action\" value=\"testpdslicense\""));
    }

    @Test
    public void adminLoginWithoutASessionShowsTheLoginPageForAnAdminPageAction() throws Exception {
        // Without a session id, asking AdminLogin for adminPage.xsl must not reach the admin page,
        // which is recognised by its testpdslicense action.
        String page = post("/AdminLogin.class", "action", "adminPage.xsl");
        assertFalse(page, page.contains("name=\"action\" value=\"testpdslicense\""));
    }

    @Test
    public void adminLoginMovesToANewSessionAndLeavesTheOldIdEmpty() throws Exception {
        String login = session(post("/FocusLogin.class", "action", "Admin"));
        String page = post("/AdminLogin.class", "sessionid", login, "action", "adminLogin.xsl", "username", "ann", "password", "secret");
        // After login the page carries a different session id. The pre-login id then no longer
        // opens admin pages, so the user list is not shown through it.
        assertFalse(login.equals(session(page)));
        String users = admin(login, "userListEditor.xsl");
        assertFalse(users, users.contains("value=\"ann\""));
    }

    @Test
    public void adminSavesProxyPrintValetsAndLogLevelAndTheLicenceTestIsRefused() throws Exception {
        String sessionId = session(adminLogin("ann", "secret"));
        // A closed port, so the proxy test that follows the save is refused on 127.0.0.1.
        int proxyPort = TestProgramData.freePort();
        // Save and Test stores the proxy switch, host and port, then tests the proxy. The host
        // check reports OK, while the HTTP test fails because nothing listens on that port.
        String proxy = admin(sessionId, "proxyConfig.xsl", "action", "Save and Test", "enableproxy", "1", "autodiscovery", "manual",
                "proxyaddress", "127.0.0.1", "proxyport", Integer.toString(proxyPort), "proxyuser", "p", "proxypassword1", "q");
        ConfigSettings settings = ConfigManager.getStore();
        assertTrue(settings.getBoolean(ConfigSettings.httpProxyEnabled));
        assertEquals("127.0.0.1", settings.getString(ConfigSettings.httpProxyURL));
        assertEquals(proxyPort, settings.getInt(ConfigSettings.httpProxyPort));
        assertTrue(proxy, proxy.contains("Proxy host: OK") && proxy.contains("HTTP test: PROXY_TEST_FAILURE"));
        // Turns the proxy off again, so the rest of the test is not sent through the closed port.
        settings.setBooleanValue(ConfigSettings.httpProxyEnabled, false);

        // Saves one print valet on port 9101 for Lobby with language french. A reloaded
        // DirectorSettings holds exactly that one valet, its language stored as fr, and the
        // returned page lists the port.
        String valets = admin(sessionId, "adminPage.xsl", "action", "SavePrintValetList",
                "item", "", "enabled", "on", "portname", "9101", "defaultLang", "french", "printerassociation", "Lobby");
        DirectorSettings director = new DirectorSettings();
        director.load();
        assertEquals(1, director.printValetList.size());
        assertEquals("fr", director.printValetList.get(0).defaultLanguage);
        assertTrue(valets, valets.contains("value=\"9101\""));

        // Save Log Level writes FINE to the settings. The licence test that follows reports not
        // licensed.
        admin(sessionId, "log.xsl", "action", "Save Log Level", "loglevel", "FINE");
        assertEquals("FINE", settings.getString(ConfigSettings.logLevel));
        String log = admin(sessionId, "log.xsl", "action", "testpdslicense");
        assertTrue(log, log.contains("License test: not licensed"));
    }

    @Test
    public void upgradeCheckReadsTheUpgradeSite() throws Exception {
        // A JDK HttpServer bound to port 0 gets a free port and stands in for the upgrade site,
        // serving an info file that names version 99.0.0.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/PDSManualUpgradeInfo.xml", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] info = ("<PDSInfo><UpgradeInfo><Version>99.0.0</Version><FileName>director.jar</FileName>"
                        + "</UpgradeInfo></PDSInfo>").getBytes("UTF-8");
                // The exact body length is sent in the headers before the body is written.
                exchange.sendResponseHeaders(200, info.length);
                exchange.getResponseBody().write(info);
                exchange.close();
            }
        });
        site.start();
        try {
            String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
            ConfigManager.getStore().setStringValue(ConfigSettings.automaticUpgradeURL, url);
            String sessionId = session(adminLogin("ann", "secret"));
            // Check Now finds 99.0.0 and reports an upgrade, and the site test reports the site as
            // reached.
            String upgrade = admin(sessionId, "upgrade.xsl", "action", "Check Now");
            assertTrue(upgrade, upgrade.contains("99.0.0") && upgrade.contains("Software upgrade available!"));
            assertTrue(admin(sessionId, "adminPage.xsl", "action", "testserversite").contains("reached successfully"));

            ConfigManager.getStore().setStringValue(ConfigSettings.automaticUpgradeURL, url + "missing/");
            upgrade = admin(sessionId, "upgrade.xsl", "action", "Check Now");
            assertTrue(upgrade, upgrade.contains("Upgrade check encountered unexpected error."));
            assertTrue(admin(sessionId, "adminPage.xsl", "action", "testserversite").contains("Unable to reach the upgrade site."));
        } finally {
            // Stopped with no delay in finally, so the port is freed even when an assertion fails.
            site.stop(0);
        }
    }
}
