/*
 * Tests the upgrade actions against a local UpgradeServer that serves packages from a temporary
 * "packs" folder. setUp builds a fake install tree holding one library jar, points the
 * "system.upgradeURL" and "regkey.file" properties at the server and a temporary key file, and
 * records the install path, while tearDown stops the server and clears both properties. Each test
 * first calls describe to rewrite upgrade.properties and remove any package file, then checks the
 * version comparison, the online upgrade page with partial downloads, a paused and resumed
 * WebSocket download, or the super-admin check. The WebSocket test collects every message in a
 * queue that next reads with a timeout.
 */
package com.zk.auth.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zk.auth.TestApp;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.web.AuthUpgradeAction;
import com.zk.common.upgrade.UpgradeServer;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.RegKeyManagerUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.opensymphony.xwork2.ActionContext;

public class UpgradeTest {
    /**
     * Temporary root that holds both the package folder served by the upgrade server and the fake
     * install tree.
     */
    private static File dir;
    private static File packs;
    /**
     * Folder under the install path where downloads land, as ".tmp" parts while incomplete and as
     * upgrade.war when finished.
     */
    private static File updatePack;
    private static UpgradeServer server;
    private static TestApp.Browser admin;

    @BeforeClass
    public static void setUp() throws Exception {
        TestApp.start();
        dir = Files.createTempDirectory("upgrade").toFile();
        packs = new File(dir, "packs");
        // The fake install tree's library folder holds one empty a.jar, which the version check
        // reports as "libjars".
        File lib = new File(dir, "install/MainResource/tomcat/webapps/ROOT/WEB-INF/lib");
        lib.mkdirs();
        new File(lib, "a.jar").createNewFile();
        updatePack = new File(dir, "install/updatepack");
        // Port 0 lets the server pick a free port, read back with getPort when building the URL.
        server = new UpgradeServer(0, packs);
        // The app asks this address for package details; checkVersionUpdate points it at an unused
        // port to force an error.
        System.setProperty("system.upgradeURL", "http://127.0.0.1:" + server.getPort());
        System.setProperty("regkey.file", new File(dir, "regkey.properties").getPath());
        // Records the install path under Security_installpath, so the app finds the lib folder and
        // updatepack beneath it.
        new RegKeyManagerUtil().add("", "Security_installpath", "REG_SZ", new File(dir, "install").getPath());
        admin = new TestApp.Browser().signIn("admin", "admin");
    }

    @AfterClass
    public static void tearDown() {
        // The properties are cleared so later tests in the same JVM do not reach a stopped server
        // or this temporary key file.
        server.stop();
        System.clearProperty("system.upgradeURL");
        System.clearProperty("regkey.file");
    }

    /** Describes the package (its file not there yet). */
    private static void describe(String baseVersion) throws Exception {
        packs.mkdirs();
        // The package file is deleted so each test starts without it and writes it only when
        // needed.
        new File(packs, "auth-9.war").delete();
        Files.write(new File(packs, "upgrade.properties").toPath(),
            ("war=auth-9.war\ndetail=Fixes\nversion.base=" + baseVersion + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String warpath() {
        return new File(packs, "auth-9.war").getAbsolutePath();
    }

    private static String reg(String name) throws Exception {
        RegKeyManagerUtil reg = new RegKeyManagerUtil();
        // query loads the value into the util, which getValue then returns.
        reg.query("", name);
        return reg.getValue();
    }

    @Test
    public void checkVersionUpdate() throws Exception {
        describe("9.0");
        JSONObject answer = new JSONObject(admin.post("/authUpgradeAction!checkVersionUpdate.action").body);
        assertEquals("true", answer.get("ret"));
        JSONObject data = answer.getJSONObject("data").getJSONObject("data");
        assertEquals("9.0", data.getJSONObject("remoteVer").get("base"));
        JSONObject local = data.getJSONObject("localVer");
        assertEquals("1.0.0", local.get("base"));
        assertEquals("a.jar", local.get("libjars"));
        assertEquals("en", local.get("installLanguage"));
        // The package file is absent, so warsize is 0 and the joined fields read
        // "<warpath>/Fixes/0".
        assertEquals(warpath() + "/Fixes/0", data.get("warpath") + "/" + data.get("detail") + "/" + data.get("warsize"));
        // TestApp.start() is called again for its return value, used here as the app's port.
        assertTrue(data.getString("wspath").endsWith(":" + TestApp.start() + "/downfile"));

        // With the remote base equal to the local 1.0.0, the check answers "false".
        describe("1.0.0");
        answer = new JSONObject(admin.post("/authUpgradeAction!checkVersionUpdate.action").body);
        assertEquals("false", answer.get("ret"));
        // freePort gives a port nothing listens on, so the body is "error"; the finally block
        // restores the real server address for the other tests.
        System.setProperty("system.upgradeURL", "http://127.0.0.1:" + TestApp.freePort());
        try {
            assertEquals("error", admin.post("/authUpgradeAction!checkVersionUpdate.action").body);
        } finally {
            System.setProperty("system.upgradeURL", "http://127.0.0.1:" + server.getPort());
        }
    }

    @Test
    public void onlineUpgradeKeepsOrDropsPartialDownload() throws Exception {
        describe("9.0");
        // A full package of 400 bytes and a 100-byte part give the 25.0% the page must show (100 /
        // 400).
        Files.write(new File(packs, "auth-9.war").toPath(), new byte[400]);
        updatePack.mkdirs();
        File tmp = new File(updatePack, "auth-9.war.tmp");
        Files.write(tmp.toPath(), new byte[100]);
        String page = admin.get("/authUpgradeAction!onlineUpgrade.action").body;
        assertTrue(page, page.contains("true (100 bytes, 25.0% %)") && page.contains(">400<")
            && page.contains(">Fixes<") && page.contains(">" + warpath() + "<") && page.contains("/downfile'"));
        tmp.delete();

        // A part whose name does not match the package is not resumed: the page shows "false (0
        // bytes" and the file is deleted.
        File gone = new File(updatePack, "old.war.tmp");
        Files.write(gone.toPath(), new byte[100]);
        page = admin.get("/authUpgradeAction!onlineUpgrade.action").body;
        assertTrue(page, page.contains("false (0 bytes"));
        assertFalse(gone.exists());
    }

    @Test
    public void downloadPausesResumesAndUpgrades() throws Exception {
        describe("9.0");
        updatePack.mkdirs();
        // 200000 bytes from a fixed seed give the same package on every run.
        byte[] pack = new byte[200000];
        new Random(1).nextBytes(pack);
        BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        Session socket = connect(got);
        socket.getBasicRemote().sendText("hello");
        // The server echoes "hello", which shows the socket works before the download starts.
        assertEquals("hello", next(got, ""));
        socket.getBasicRemote().sendText("upgradewar#" + warpath() + "#" + pack.length);
        // The package file is still missing, so the server answers with the preparing message.
        next(got, "Preparing the package...");
        admin.get("/authUpgradeAction!doPause.action");
        // Pausing before the file appears lets only part of it arrive; an "info;" message and the
        // close follow, leaving a partial .tmp file.
        Files.write(new File(packs, "auth-9.war").toPath(), pack);
        next(got, "info;");
        next(got, "closed");
        long part = new File(updatePack, "auth-9.war.tmp").length();
        assertTrue(part > 0 && part < pack.length);

        socket = connect(got);
        // A new socket resumes from the partial file, and closeAndUpgrade is sent at once without
        // waiting for the end.
        socket.getBasicRemote().sendText("upgradewar#" + warpath() + "#" + pack.length);
        socket.getBasicRemote().sendText("closeAndUpgrade#" + warpath());
        assertEquals("downfinish#" + pack.length, next(got, "downfinish"));
        assertEquals("close", next(got, "close"));
        File war = new File(updatePack, "upgrade.war");
        // The finished file must equal the package, and the key file must hold its path with
        // execupgrade set to "true".
        assertArrayEquals(pack, Files.readAllBytes(war.toPath()));
        assertEquals(war.getPath(), reg("upgradewarpath"));
        assertEquals("true", reg("execupgrade"));
        // The server logs the path of each package it serves.
        assertTrue(new String(Files.readAllBytes(new File(packs, "downloads.log").toPath())).contains(warpath()));
        socket.close();
    }

    private static Session connect(final BlockingQueue<String> got) throws Exception {
        // Each text message is queued, and a "closed" marker is queued on close; both sockets use
        // the same queue.
        return ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                session.addMessageHandler(new MessageHandler.Whole<String>() {
                    @Override
                    public void onMessage(String text) {
                        got.add(text);
                    }
                });
            }

            @Override
            public void onClose(Session session, CloseReason reason) {
                got.add("closed");
            }
        }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:" + TestApp.start() + "/downfile"));
    }

    /** The next message starting with prefix, skipping others. */
    private static String next(BlockingQueue<String> got, String prefix) throws Exception {
        // Waits up to 20 seconds for each message and drops those that do not start with the
        // prefix; an empty prefix accepts the first message.
        for (String text; (text = got.poll(20, TimeUnit.SECONDS)) != null;) {
            if (text.startsWith(prefix)) {
                return text;
            }
        }
        throw new AssertionError("no message " + prefix);
    }

    @Test
    public void isSuperAdminUser() throws Exception {
        // Over HTTP the signed-in admin is accepted with ret "ok".
        assertTrue(admin.get("/authUpgradeAction!isSuperAdminUser.action").body.startsWith("{\"ret\":\"ok\""));
        // Binds a subject with no user and an empty action context so the action can be called
        // directly outside a request; the finally block unbinds both.
        ThreadContext.bind(new Subject.Builder(new DefaultSecurityManager()).buildSubject());
        ActionContext.setContext(new ActionContext(new HashMap<String, Object>()));
        try {
            assertEquals("Wrong user name or password", superAdminAnswer());
            // A user placed in the session under "user" passes the sign-in check but is refused as
            // not the super administrator.
            SecurityUtils.getSubject().getSession().setAttribute("user",
                new AuthUser("u", "p", "u", true, false));
            assertEquals("Only the super administrator may sign in here", superAdminAnswer());
        } finally {
            ActionContext.setContext(null);
            ThreadContext.remove();
        }
    }

    private static String superAdminAnswer() throws Exception {
        AuthUpgradeAction action = ApplicationContextUtil.getBean(AuthUpgradeAction.class);
        StringWriter out = new StringWriter();
        final PrintWriter writer = new PrintWriter(out);
        // The proxy response returns the writer for getWriter and null for every other method,
        // which captures what the action writes.
        action.setServletResponse((HttpServletResponse) Proxy.newProxyInstance(UpgradeTest.class.getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) ->
                "getWriter".equals(method.getName()) ? writer : null));
        action.isSuperAdminUser();
        // Flushing pushes the buffered text into the StringWriter before it is parsed.
        writer.flush();
        JSONObject answer = new JSONObject(out.toString());
        assertEquals("msg", answer.get("ret"));
        return answer.getString("msg");
    }
}
