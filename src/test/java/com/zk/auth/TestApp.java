/*
 * Boots the real webapp in an embedded Jetty once per JVM and gives tests a small HTTP client for
 * it. start sets the database URL and self URL system properties and picks a free loopback port.
 * It keeps server and port in static fields, so later calls reuse the running instance. Browser
 * keeps its own CookieManager, builds the Cookie header by hand for each request, stores the
 * reply's cookies afterwards, and never follows redirects. send calls start itself, so a Browser
 * works even before an explicit start.
 */
package com.zk.auth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Boots the real webapp once per JVM in an embedded Jetty on a free loopback port (in-memory
 * database, the Redis of the test command) and talks HTTP to it like a browser.
 */
public final class TestApp {

    /**
     * Non-null once start has run; this null check is what makes repeated start calls return the
     * running instance.
     */
    private static Server server;
    private static int port;

    private TestApp() {
    }

    /** A free loopback port. */
    public static int freePort() throws Exception {
        // Binding port 0 lets the operating system choose an unused port; try-with-resources
        // closes the socket on return, so the port is free for Jetty to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the webapp unless it runs already; returns its port. */
    public static synchronized int start() throws Exception {
        // Together with synchronized, this check means concurrent callers start the server only
        // once and all get the same port.
        if (server != null) {
            return port;
        }
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while no connection is open, so
        // rows stored by one test class are seen by later ones in the same JVM.
        System.setProperty("jdbc.url", "jdbc:h2:mem:auth;DB_CLOSE_DELAY=-1");
        port = freePort();
        // The self URL points at the chosen loopback port, so it can only be set after freePort.
        System.setProperty("system.selfUrl", "http://127.0.0.1:" + port);
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        // cookie values in quotes with escapes (the JSON auto-login cookie), as src/main/jetty/jetty.xml
        connector.getConnectionFactory(org.eclipse.jetty.server.HttpConnectionFactory.class).getHttpConfiguration()
            .setRequestCookieCompliance(org.eclipse.jetty.http.CookieCompliance.RFC2965);
        server.addConnector(connector);
        // Puts annotation scanning before JettyWebXmlConfiguration in the server's configuration
        // list, so annotated web components are found during webapp start.
        Configuration.ClassList.setServerDefault(server).addBefore(
            "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", AnnotationConfiguration.class.getName());
        WebAppContext webApp = new WebAppContext();
        webApp.setContextPath("/");
        // JSPs and static files are served straight from the source tree, resolved against the
        // working directory, so tests must run from the module folder.
        webApp.setResourceBase(new File("src/main/webapp").getAbsolutePath());
        // Parent-first class loading makes the webapp use the test JVM's classes. That is what
        // lets tests read the webapp's Spring beans through ApplicationContextUtil.
        webApp.setParentLoaderPriority(true);
        // WEB-INF/classes is pointed at the build's main classes folder, since the source webapp
        // folder holds no compiled classes.
        webApp.getMetaData().setWebInfClassesDirs(
            Collections.singletonList(Resource.newResource(classesDir())));
        // A failure during webapp start makes server.start throw, instead of leaving a server that
        // answers every request with an error.
        webApp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webApp);
        server.start();
        return port;
    }

    /** The main classes folder of this build (beside test-classes). */
    private static File classesDir() throws Exception {
        // The code source of this class is the test-classes folder; its sibling folder "classes"
        // holds the main classes.
        File testClasses = new File(TestApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return new File(testClasses.getParentFile(), "classes");
    }

    /** An HTTP answer. */
    public static final class Response {
        public final int status;
        public final String body;
        public final Map<String, List<String>> headers;

        Response(int status, String body, Map<String, List<String>> headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            // Only the first value of a header is returned, or null when the header is absent.
            return values == null ? null : values.get(0);
        }
    }

    /** A browser with its own cookies. */
    public static final class Browser {
        public final CookieManager cookies = new CookieManager();
        /**
         * User-Agent sent with every request; a test can replace it before sending.
         */
        public String userAgent = "Mozilla/5.0 (X11; Linux x86_64)";
        /** Extra request headers sent with every request. */
        public final Map<String, String> headers = new java.util.HashMap<String, String>();

        public Response get(String path) throws Exception {
            return send("GET", path, null, null);
        }

        /** POST of form fields given as name, value, name, value... */
        public Response post(String path, String... fields) throws Exception {
            StringBuilder form = new StringBuilder();
            // Fields are read in pairs, and i + 1 < length drops a trailing name that has no
            // value: ("a", "1", "b") gives "a=1".
            for (int i = 0; i + 1 < fields.length; i += 2) {
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            return send("POST", path, form.toString(), "application/x-www-form-urlencoded");
        }

        public Response postJson(String path, String json) throws Exception {
            return send("POST", path, json, "application/json");
        }

        public Response send(String method, String path, String body, String contentType) throws Exception {
            // Calling start here starts the webapp on first use and supplies its port.
            URI uri = new URI("http://127.0.0.1:" + start() + path);
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // Redirects are not followed, so tests see the 302 and its Location header themselves.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", userAgent);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            StringBuilder cookieHeader = new StringBuilder();
            // Cookies stored for this URI are joined into one header as name=value pairs separated
            // by "; ", for example "A=1; B=2".
            for (HttpCookie cookie : cookies.getCookieStore().get(uri)) {
                cookieHeader.append(cookieHeader.length() == 0 ? "" : "; ").append(cookie.getName()).append('=')
                    .append(cookie.getValue());
            }
            if (cookieHeader.length() > 0) {
                connection.setRequestProperty("Cookie", cookieHeader.toString());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Set-Cookie headers of the reply are stored after each request, so the next request
            // from this Browser sends them back.
            cookies.put(uri, connection.getHeaderFields());
            // For statuses 400 and above getInputStream throws, so the error stream is read
            // instead; it can be null when the reply has no body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0;) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            return new Response(status, new String(bytes.toByteArray(), StandardCharsets.UTF_8),
                connection.getHeaderFields());
        }

        /** Signs in behind the licence check, through AuthMicroServerLogin. */
        public Browser signIn(String username, String password) throws Exception {
            // Success is judged by the text "success":true in the JSON body; any other reply
            // throws with its status and body.
            Response response = post("/authMicroServerLogin!login.action", "username", username, "password", password);
            if (!response.body.contains("\"success\":true")) {
                throw new IllegalStateException("sign-in failed: " + response.status + " " + response.body);
            }
            return this;
        }
    }
}
