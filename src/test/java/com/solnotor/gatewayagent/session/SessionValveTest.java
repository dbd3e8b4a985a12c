/*
 * Checks a Tomcat valve from end to end. An embedded Tomcat hosts four contexts whose echo servlet
 * prints three request attributes, a loopback HTTP server plays the gateway, and the valve's
 * config MBean is reached through an authenticated JMX RMI proxy. The static `answer` sets what
 * the gateway replies next, and `asked` records the URI it last received. Each test sets `answer`,
 * sends requests through `send`, then checks the status, the redirect target or `asked`. Before
 * each test the settings file is rewritten and the MBean reset, so JMX changes made by one test do
 * not carry into the next.
 */
package com.solnotor.gatewayagent.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;
import java.util.Properties;
import java.util.Scanner;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.solnotor.gatewayagent.Constants;
import com.sun.net.httpserver.HttpServer;

// The valve in an embedded Tomcat 9's Host pipeline, its gateway answered from here, its MBean reached over JMX RMI
public class SessionValveTest {

    /**
     * Absolute, so the test can compare it with the path `saveToFile` returns; deleting this file
     * or replacing it with a folder drives the reset and save-failure tests.
     */
    private static final File SETTINGS = new File("target/asi-gateway-agent.xml").getAbsoluteFile();
    /**
     * Holds the single user and password that `start` writes and the JMX proxy logs in with.
     */
    private static final File JMX_USERS = new File("target/jmxremote.password");
    /**
     * Written without braces so a test can append more fields, such as `permission`; `VALID` wraps
     * it as a whole object.
     */
    private static final String SESSION = "\"status\":\"valid\",\"session\":{\"attributes\":"
        + "{\"ASIUSERID\":\"u1\",\"ASITENANTID\":\"t1\",\"ASIORGID\":\"o1\"}}";
    private static final String VALID = "{" + SESSION + "}";

    private static Tomcat tomcat;
    private static HttpServer gateway;
    private static SessionConfigMBean config;
    private static String jmxrmiUrl;
    /**
     * Volatile because the gateway handler runs on the HttpServer's thread, while tests set
     * `answer` and read `asked` on the test thread.
     */
    private static volatile String answer;
    private static volatile String asked;

    @BeforeAll
    static void start() throws Exception {
        // Makes the RMI stubs name localhost, so the JMX client connects over loopback.
        System.setProperty("java.rmi.server.hostname", "localhost");
        writeSettings();
        try (OutputStream out = new FileOutputStream(JMX_USERS)) { out.write("tester secret\n".getBytes("UTF-8")); }
        gateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        gateway.createContext("/", exchange -> {
            // Keeps the raw URI with its query, so tests can check how the valve encodes the
            // session id and the return path.
            asked = exchange.getRequestURI().toString();
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gateway.start();
        // The URL must name a port before the valve opens the registry, so a currently free one is
        // picked here.
        jmxrmiUrl = "service:jmx:rmi:///jndi/rmi://localhost:" + freePort() + "/jmxrmi";
        SessionValve valve = new SessionValve();
        valve.setGatewayUrl("http://localhost:" + gateway.getAddress().getPort());
        valve.setJmxrmiUrl(jmxrmiUrl);
        tomcat = new Tomcat();
        tomcat.setBaseDir("target/tomcat");
        tomcat.setPort(0);
        // Placed on the Host, so the valve sees requests for every context, including root and
        // `/shopping`; this lets tests check that it guards only the listed apps.
        tomcat.getHost().getPipeline().addValve(valve);
        // Root, `/shop` and the nested `/shop/eu` are set up, plus `/shopping`, which shares the
        // `shop` prefix but is not listed and passes through.
        for (String path: new String[] {"", "/shop", "/shop/eu", "/shopping"}) {
            Context context = tomcat.addContext(path, null);
            Tomcat.addServlet(context, "echo", new HttpServlet() {
                @Override
                protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                    // Prints `null,null,null` when the valve set no attributes.
                    resp.getWriter().print(req.getAttribute(Constants.ASIUSERID) + ","
                        + req.getAttribute(Constants.ASITENANTID) + "," + req.getAttribute(Constants.ASIORGID));
                }
            });
            context.addServletMappingDecoded("/*", "echo");
        }
        // Tomcat 9's embedded server creates its HTTP connector only when this is called before
        // start.
        tomcat.getConnector();
        tomcat.start();
        ObjectName name = new ObjectName("ASI:name=SessionConfig");
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(name));
        // The MBean is not registered until a request passes through the valve, so one request is
        // sent before the proxy connects.
        assertEquals("200 null,null,null", send("GET", "/", null));
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(name));
        // The proxy is shared by all tests for the whole run.
        config = JMX.newMBeanProxy(JMXConnectorFactory.connect(new JMXServiceURL(jmxrmiUrl), Collections.singletonMap(
            JMXConnector.CREDENTIALS, new String[] {"tester", "secret"})).getMBeanServerConnection(), name, SessionConfigMBean.class);
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        gateway.stop(0);
        SETTINGS.delete();
        JMX_USERS.delete();
    }

    @BeforeEach
    void resetSettings() throws Exception {
        writeSettings();
        // Reloads the settings from the file just rewritten, dropping any JMX changes and any file
        // deleted by the previous test.
        config.reset();
        answer = VALID;
        asked = null;
    }

    private static void writeSettings() throws IOException {
        Properties settings = new Properties();
        // Written with slashes and a space; `showAllowedContexts` reports them as `shop,other`.
        settings.setProperty("apps", "/shop/, other");
        settings.setProperty("loginRedirectURL", "/login");
        settings.setProperty("accessDeniedURL", "/denied");
        settings.setProperty("errorRedirectURL", "/error");
        // Strict is off by default; only the tests that need strict mode turn it on, and the reset
        // puts it back.
        settings.setProperty("strict", "false");
        try (OutputStream out = new FileOutputStream(SETTINGS)) { settings.storeToXML(out, null); }
    }

    private static int freePort() throws IOException {
        // Returns a port that nothing is listening on right now; one test uses it to stand in for
        // a gateway that does not answer.
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }

    private static String send(String method, String path, String ssid) throws IOException {
        URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 302 and its Location can be checked.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(method);
        if (ssid != null) { conn.setRequestProperty("Cookie", Constants.ASISESSIONID + "=" + ssid); }
        if (conn.getResponseCode() == 302) { return "302 " + conn.getHeaderField("Location"); }
        try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
            // The `\A` delimiter makes the Scanner return the whole body as one token.
            return conn.getResponseCode() + " " + in.useDelimiter("\\A").next();
        }
    }

    @Test
    void guardRedirectsToLoginWithoutCookie() throws Exception {
        assertEquals("302 /login", send("GET", "/shop/page", null));
        assertEquals("302 /login", send("GET", "/shop/eu/page", null));
        // No cookie means the valve redirects without calling the gateway.
        assertNull(asked);
    }

    @Test
    void validSessionGoesOnWithItsAttributes() throws Exception {
        assertEquals("200 u1,t1,o1", send("GET", "/shop/eu/page", "s1"));
        // Example: path `/shop/eu/page` becomes `r=%2Fshop%2Feu%2Fpage`; below, id `s/1` becomes
        // `s%2F1` and `&` becomes `%26`.
        assertEquals("/session/get/s1?r=%2Fshop%2Feu%2Fpage", asked);
        assertEquals("200 u1,t1,o1", send("GET", "/shop/fish&chips", "s/1"));
        assertEquals("/session/get/s%2F1?r=%2Fshop%2Ffish%26chips", asked);
    }

    @Test
    void invalidSessionOrSilentGatewayRedirectsToLogin() throws Exception {
        // An identity-not-found status, a missing status and a missing session each lead to login.
        for (String invalid: new String[] {"{\"status\":\"" + Constants.IDENTITY_NOT_FOUND + "\",\"session\":{}}",
                                           "{\"session\":{}}", "{\"status\":\"valid\"}"}) {
            answer = invalid;
            assertEquals("302 /login", send("GET", "/shop/page", "s1"), invalid);
        }
        String gatewayUrl = config.showGatewayURL();
        // An unreachable gateway also leads to login; the `finally` block restores the working URL
        // whether or not the assertion passes.
        config.updateGatewayURL("http://localhost:" + freePort() + "/");
        try {
            assertEquals("302 /login", send("GET", "/shop/page", "s1"));
        } finally {
            config.updateGatewayURL(gatewayUrl);
        }
    }

    @Test
    void methodNeedsItsPrivilege() throws Exception {
        // With r true GET passes, with c false POST is denied, with d true DELETE passes, and with
        // x false OPTIONS is denied; PUT passes only while strict is off.
        answer = "{" + SESSION + ",\"permission\":{\"r\":true,\"c\":false,\"d\":true,\"x\":false}}";
        assertEquals("200 u1,t1,o1", send("GET", "/shop/page", "s1"));
        assertEquals("302 /denied", send("POST", "/shop/page", "s1"));
        assertEquals("200 u1,t1,o1", send("DELETE", "/shop/page", "s1"));
        assertEquals("302 /denied", send("OPTIONS", "/shop/page", "s1"));
        assertEquals("200 u1,t1,o1", send("PUT", "/shop/page", "s1"));
        config.updateStrict(true);
        assertEquals("302 /denied", send("PUT", "/shop/page", "s1"));
    }

    @Test
    void noResourceMatchedGoesOnUnlessStrict() throws Exception {
        // No-resource-matched lets the request go on with no attributes set; in strict mode it
        // redirects to the error URL instead.
        answer = "{\"status\":\"" + Constants.NO_RESOURCE_MATCHED + "\"}";
        assertEquals("200 null,null,null", send("GET", "/shop/page", "s1"));
        config.updateStrict(true);
        assertTrue(config.showStrict());
        assertEquals("302 /error", send("GET", "/shop/page", "s1"));
    }

    @Test
    void permissionErrorAndBadAnswerRedirectToError() throws Exception {
        answer = "{\"status\":\"" + Constants.PERMISSION_ERROR + "\"}";
        assertEquals("302 /error", send("GET", "/shop/page", "s1"));
        // A body that is not JSON is also sent to the error URL.
        answer = "not json";
        assertEquals("302 /error", send("GET", "/shop/page", "s1"));
    }

    @Test
    void rootAndUnlistedContextsPassThrough() throws Exception {
        assertEquals("200 null,null,null", send("GET", "/", null));
        // `/shopping` is not guarded even though it starts with the listed `shop`.
        assertEquals("200 null,null,null", send("GET", "/shopping/page", null));
        assertNull(asked);
    }

    @Test
    void settingsComeFromTheFileBesideTheClasses() throws Exception {
        assertEquals("shop,other", config.showAllowedContexts());
        assertEquals("/denied", config.showAccessDeniedURL());
        // With the file gone, reset leaves no contexts, so `/shop` is no longer guarded.
        SETTINGS.delete();
        config.reset();
        assertEquals("", config.showAllowedContexts());
        assertEquals("200 null,null,null", send("GET", "/shop/page", null));
    }

    @Test
    void jmxChangesTheLiveSettings() throws Exception {
        // A connection without credentials is refused.
        assertThrows(SecurityException.class, () -> JMXConnectorFactory.connect(new JMXServiceURL(jmxrmiUrl)));
        // Slashes are stripped, so `/shopping/` is stored as `shopping`.
        config.addContext("/shopping/");
        config.removeContext("shop");
        config.updateLoginURL("/signin");
        config.updateErrorURL("/oops");
        // The URL is set without its trailing slash; the check below shows the slash restored.
        config.updateGatewayURL(config.showGatewayURL().replaceAll("/$", ""));
        assertEquals("other,shopping", config.showAllowedContexts());
        assertEquals("302 /signin", send("GET", "/shopping/page", null));
        // `/shop/eu` is unguarded once `shop` is removed.
        assertEquals("200 null,null,null", send("GET", "/shop/eu/page", null));
        assertEquals("/oops", config.showErrorURL());
        assertTrue(config.showGatewayURL().endsWith("/"));
    }

    @Test
    void saveToFileKeepsChangesThatResetDrops() throws Exception {
        config.updateLoginURL("/saved");
        // On success, the method returns the settings file's path.
        assertEquals(SETTINGS.getPath(), config.saveToFile());
        config.updateLoginURL("/unsaved");
        config.addContext("shopping");
        // Reset reloads the saved file, keeping `/saved` and dropping `/unsaved` and `shopping`.
        config.reset();
        assertEquals("/saved", config.showLoginURL());
        assertEquals("200 null,null,null", send("GET", "/shopping/page", null));
        SETTINGS.delete();
        // A folder in the file's place makes the save fail with a `failed - ` message.
        assertTrue(SETTINGS.mkdir());
        try {
            assertTrue(config.saveToFile().startsWith("failed - "));
        } finally {
            // Removes the folder, because the next `writeSettings` cannot open a folder as a file.
            SETTINGS.delete();
        }
    }
}
