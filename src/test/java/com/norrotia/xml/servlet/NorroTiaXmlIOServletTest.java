/*
 * Starts FrameworkServer on port 8090, then two Jetty web apps on free ports. web serves
 * src/main/webapp as it is. debugWeb serves the same app with a temporary norrotia.properties laid
 * over it that sets debug.mode=true. Tests post XML datasets to /xmlio through call, which keeps
 * the session cookie of the last answer. A login followed by calls in one test therefore shares a
 * session, while each new test instance, which JUnit creates per test method, starts without one.
 * All log4j output is collected in log so tests can search the messages exchanged with the
 * framework.
 */
package com.norrotia.xml.servlet;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrotia.fw.FrameworkServer;
import com.norrotia.session.manager.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web app as web.xml joins it, in Jetty, posting to the framework stand-in on port 8090.
 */
public class NorroTiaXmlIOServletTest {

    /**
     * Requests one output dataset, userInfo, with four text columns (type 1). After a login the
     * test expects them as session attributes.
     */
    private static final String LOGIN = "<datasets><output name=\"userInfo\"><column name=\"usrno\" type=\"1\"/>"
            + "<column name=\"hbrCd\" type=\"1\"/><column name=\"hbrNm\" type=\"1\"/><column name=\"usrGrdCd\" type=\"1\"/></output></datasets>";
    /**
     * The input rows carry job 2, 3 and 4, which the call test expects back as iudFlag I, U and D.
     * custNm holds "&" and "]]>" to check that escaping survives both hops. The column types are 1
     * text, 2 int and 4 double.
     */
    private static final String CALL = "<datasets><input name=\"ds_cust\"><column name=\"iudFlag\" type=\"1\"/>"
            + "<column name=\"custNm\" type=\"1\"/><column name=\"age\" type=\"2\"/><column name=\"rate\" type=\"4\"/>"
            + "<row job=\"2\" custNm=\"Kim &amp; Lee ]]&gt;\" age=\"30\" rate=\"1.5\"/><row job=\"3\" custNm=\"Park\"/><row job=\"4\" custNm=\"Choi\"/></input>"
            + "<output name=\"ds_cust\"/><output name=\"fixData\"><column name=\"custCnt\" type=\"2\"/><column name=\"rltCnt\" type=\"2\"/></output></datasets>";
    /**
     * custCnt=3 is sent as a query parameter and expected back in the fixData row as custCnt="3".
     */
    private static final String SERVICE = "X-UUID=a-b&application=cust&service=getCust&operation=getCustIn&scrnId=CUST01&custCnt=3";

    private static com.sun.net.httpserver.HttpServer framework;
    private static Server web;
    private static Server debugWeb;
    /**
     * The log is static and shared by all tests, so assertions use contains, because output from
     * earlier tests is still in it.
     */
    private static StringWriter log = new StringWriter();

    private String cookie = null;

    @BeforeClass
    public static void start() throws Exception {
        framework = FrameworkServer.start(8090);
        Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
        web = startWeb(Resource.newResource("src/main/webapp"));

        Path debugDir = Files.createTempDirectory("debugWeb");
        Files.createDirectories(debugDir.resolve("WEB-INF"));
        // If the file lacks the exact text "debug.mode=false", the copy stays unchanged and
        // debugWeb behaves like web.
        Files.write(debugDir.resolve("WEB-INF/norrotia.properties"), new String(Files.readAllBytes(
                Paths.get("src/main/webapp/WEB-INF/norrotia.properties")), UTF_8).replace("debug.mode=false", "debug.mode=true").getBytes(UTF_8));
        // A ResourceCollection serves the first resource that holds a path. The temporary
        // WEB-INF/norrotia.properties therefore hides the original, and every other file still
        // comes from src/main/webapp.
        debugWeb = startWeb(new ResourceCollection(Resource.newResource(debugDir.toFile()), Resource.newResource("src/main/webapp")));
    }

    private static Server startWeb(Resource base) throws Exception {
        // Port 0 lets the system pick a free port; call reads the chosen port back from the
        // connector.
        Server server = new Server(0);
        WebAppContext context = new WebAppContext();
        context.setBaseResource(base);
        context.setContextPath("/");
        // Parent-first loading makes classes that the test also uses, such as SessionManager, come
        // from one class loader. getInstance in the test then returns the same instance the app
        // fills.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        return server;
    }

    @AfterClass
    public static void stop() throws Exception {
        web.stop();
        debugWeb.stop();
        framework.stop(0);
    }

    private String call(Server server, String query, String body) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // The request goes out once getHeaderField or getInputStream is first called, which is
        // after the body has been written. getInputStream throws for a status of 400 or more, so
        // every assertion here relies on error answers arriving with a success status.
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/xmlio?" + query).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/xml");
        if (cookie != null) {
            con.setRequestProperty("Cookie", cookie);
        }
        con.getOutputStream().write(body.getBytes(UTF_8));
        if (con.getHeaderField("Set-Cookie") != null) {
            // Keeps only the name=value pair, such as "JSESSIONID=abc.node0", and drops attributes
            // like Path.
            cookie = con.getHeaderField("Set-Cookie").split(";")[0];
        }
        return new String(con.getInputStream().readAllBytes(), UTF_8);
    }

    private String login(Server server, String usrno) throws Exception {
        return call(server, "actionType=LOGIN&X-UUID=a-b&usrno=" + usrno, LOGIN);
    }

    @Test
    public void loginPutsTheUserInTheSessionAndSessionManager() throws Exception {
        // The hbrCd, hbrNm and usrGrdCd values are the ones the framework answers for u1001,
        // copied into the session.
        assertTrue(login(web, "u1001").contains("<message type=\"Success\" code=\"S000\">"));
        HttpSession session = SessionManager.getInstance().getSessionInfo("u1001");
        assertTrue(cookie.contains(session.getId()));
        assertEquals("0101", session.getAttribute("hbrCd"));
        assertEquals("본점", session.getAttribute("hbrNm"));
        assertEquals("A", session.getAttribute("usrGrdCd"));

        String unknown = login(web, "nobody");
        // The unknown user's E100 failure is expected both as an Error and as a Trace exception,
        // and the user is not registered as logged in.
        assertTrue(unknown.contains("<exception type=\"Error\" code=\"E100\">"));
        assertTrue(unknown.contains("<exception type=\"Trace\" code=\"E100\">"));
        assertFalse(SessionManager.getInstance().getLoggedUser("nobody"));

        // the same user in a second session; the first one's end leaves the second registered
        cookie = null;
        login(web, "u1001");
        session.invalidate();
        assertTrue(cookie.contains(SessionManager.getInstance().getSessionInfo("u1001").getId()));
    }

    @Test
    public void serviceCallSendsRowsWithIudFlagAndFillsOutputAndFixData() throws Exception {
        login(web, "u1002");
        // The call reuses the cookie from the login just before, so it runs inside that session.
        String answer = call(web, SERVICE, CALL);
        assertTrue(answer, answer.contains("<dataset name=\"ds_cust\"><row iudFlag=\"I\" custNm=\"Kim &amp; Lee ]]&gt;\" age=\"30\" rate=\"1.5\"/>"
                + "<row iudFlag=\"U\" custNm=\"Park\"/><row iudFlag=\"D\" custNm=\"Choi\"/></dataset>"));
        assertTrue(answer.contains("<dataset name=\"fixData\"><row custCnt=\"3\" rltCnt=\"3\"/></dataset>"));
        assertTrue(answer.contains("<message type=\"Success\" code=\"0\">getCust done</message>"));

        // Without a service parameter the framework answers E001, which the app is expected to
        // pass on as Error and Trace.
        String failure = call(web, "X-UUID=a-b&scrnId=CUST01", CALL);
        assertTrue(failure.contains("<exception type=\"Error\" code=\"E001\">"));
        assertTrue(failure.contains("<exception type=\"Trace\" code=\"E001\">"));
    }

    @Test
    public void callWithoutSessionIsRefused() throws Exception {
        // The new test instance has no cookie, so this call carries no session.
        assertTrue(call(web, SERVICE, CALL).contains("<exception type=\"Error\" code=\"SESSION_EXPIRED\">"));
    }

    @Test
    public void debugModeNeedsNoSessionAndLogsBothMessages() throws Exception {
        // The debug web app answers without a login, and the log holds both the request, with its
        // service element, and the framework's getCustOut answer.
        assertTrue(call(debugWeb, SERVICE, CALL).contains("<row iudFlag=\"D\" custNm=\"Choi\"/>"));
        assertTrue(log.toString().contains("<service>getCust</service>"));
        assertTrue(log.toString().contains("<getCustOut><custCnt>3</custCnt>"));
    }

    @Test
    public void uploadedFileIsStoredAndItsNameSentToTheFramework() throws Exception {
        File repository = new File("target/upload");
        repository.mkdirs();
        login(debugWeb, "u1001");
        // The type 9 column carries the file content as Base64; fileRepository, left empty, is
        // expected back as "target/upload/".
        String upload = "<datasets><input name=\"ds_file\"><column name=\"upfile\" type=\"9\"/><column name=\"fileRepository\" type=\"1\"/>"
                + "<row job=\"2\" upfile=\"" + Base64.getEncoder().encodeToString("file text".getBytes(UTF_8)) + "\"/></input>"
                + "<output name=\"ds_file\"/></datasets>";
        String answer = call(debugWeb, "X-UUID=a-b&service=saveFile&operation=saveFileIn&scrnId=FILE/01", upload);
        assertTrue(answer.contains("<row fileRepository=\"target/upload/\"/>"));

        File stored = null;
        for (File f : repository.listFiles()) {
            // Earlier runs may have left files in the folder, so the stored one is picked as the
            // file whose name appears inside <upfile> in the logged message to the framework.
            if (log.toString().contains("<upfile>" + f.getName() + "</upfile>")) {
                stored = f;
            }
        }
        // Expected name: scrnId "FILE/01" with "/" turned into "_", the user, fourteen digits (the
        // length of a year-to-second time), then more digits.
        assertTrue(stored.getName().matches("FILE_01_u1001_\\d{14}_\\d+"));
        assertEquals("file text", new String(Files.readAllBytes(stored.toPath()), UTF_8));
    }

    @Test
    public void failureInsideTheCallGivesBxme1() throws Exception {
        // The same login without X-UUID is expected to fail inside the call and be answered as
        // BXME-1.
        String answer = call(web, "actionType=LOGIN&usrno=u1001", LOGIN);
        assertTrue(answer.contains("<exception type=\"Error\" code=\"BXME-1\">"));
        assertTrue(answer.contains("<exception type=\"Trace\" code=\"BXME-1\">"));

        // HttpServer routes a request to the context with the longest matching path, so requests
        // under /framework reach this handler. It answers 500 with no body (length -1).
        framework.createContext("/framework", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        try {
            assertTrue(login(web, "u1001").contains("<exception type=\"Error\" code=\"BXME-1\">"));
        } finally {
            // Removing the context in finally sends later tests back to the echo handler at "/"
            // even if the assertion fails.
            framework.removeContext("/framework");
        }
    }

    @Test
    public void sessionCreationIsPrinted() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // The call has no login and is refused, yet it still creates a session and sets the
            // cookie.
            call(web, SERVICE, CALL);
        } finally {
            System.setOut(console);
        }
        // The split takes the id between "=" and the first ".": "JSESSIONID=abc.node0" gives
        // "abc".
        assertTrue(out.toString().contains("create sessionId : " + cookie.split("[=.]")[1]));
    }
}
