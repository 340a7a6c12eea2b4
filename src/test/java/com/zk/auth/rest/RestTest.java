/*
 * Tests the REST services under /rs, the token check in front of them and the /extcentral gateway
 * by sending JSON to a running TestApp. Before the app starts, boot opens a JDK HttpServer on an
 * ephemeral port at /ws. That server records each URL-decoded request body in sent and replies
 * {"ret":"ok"}, and the webservice.url property points at it, so the app's outbound calls can be
 * observed. Requests authenticate with a login token in the query or in a header, with the esb
 * user name and password in the query, or with a signed-in session.
 */
package com.zk.auth.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zk.auth.TestApp;
import com.zk.auth.TestApp.Browser;
import com.zk.auth.entity.AuthGroup;
import com.zk.auth.entity.AuthRole;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.util.AuthUserUtil;
import com.zk.auth.web.AuthWebSecurityFilter;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.PropertiesUtil;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The REST services under /rs, their token filter and the /extcentral gateway, over HTTP.
 */
public class RestTest {
    private static final String LOGOUT = "/rs/auth/logout";
    /**
     * Query credentials that the filter accepts without a token.
     */
    private static final String ESB = "?username=esb&password=esb";
    private static final String ADMIN = "{\"username\":\"admin\",\"password\":\"admin\"}";
    /** Commands the client web service stand-in received. */
    private static final List<String> sent = new CopyOnWriteArrayList<String>();
    /**
     * Stopped near the end of defaultLoginUsersAndGroupUpdate so that the next group update fails.
     */
    private static HttpServer webService;

    @BeforeClass
    public static void boot() throws Exception {
        webService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The \A delimiter makes the whole body one token; sent is a CopyOnWriteArrayList because
        // the server thread adds to it while the test thread reads it.
        webService.createContext("/ws", exchange -> {
            sent.add(URLDecoder.decode(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next(),
                "UTF-8"));
            byte[] ok = "{\"ret\":\"ok\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        webService.start();
        // Set before TestApp.start, so the property is present from the app's first use.
        System.setProperty("webservice.url", "http://127.0.0.1:" + webService.getAddress().getPort() + "/ws");
        TestApp.start();
    }

    private static JSONObject post(String path, String json) throws Exception {
        return new JSONObject(new Browser().postJson(path, json).body);
    }

    /**
     * Calls autoAddDefaultUser as esb with password pw. true adds the user to the default login
     * group, and false deletes the user only if they are a member of that group. The boolean ret
     * is returned.
     */
    private static boolean addDefault(String user, boolean isDefaultLogin) throws Exception {
        return post("/rs/auth_group/autoAddDefaultUser" + ESB, "{\"userName\":\"" + user
            + "\",\"loginPwd\":\"pw\",\"isDefaultLogin\":" + isDefaultLogin + "}").getBoolean("ret");
    }

    @Test
    public void loginAndLogout() throws Exception {
        // Login returns the token in ret and a superuser flag, which is 1 for admin.
        JSONObject admin = post("/rs/auth/login", ADMIN);
        String token = admin.getString("ret");
        assertEquals(1, admin.getInt("superuser"));
        // The token is a Redis key holding the user name with a TTL of at most 900 s; the lower
        // bound of 890 allows for the seconds between login and check.
        try (Jedis jedis = new Jedis("127.0.0.1", Integer.parseInt(PropertiesUtil.getValue("redis.port")))) {
            assertEquals("admin", jedis.get(token));
            assertTrue(jedis.ttl(token) > 890 && jedis.ttl(token) <= 900);
        }
        assertEquals("false", post("/rs/auth/login", "{\"username\":\"admin\",\"password\":\"x\"}").getString("ret"));
        String body = "{\"token\":\"" + token + "\"}";
        assertTrue(post(LOGOUT + "?token=" + token, body).getBoolean("ret"));
        // The token is gone after logout, so logging it out again as esb gives ret false.
        assertFalse(post(LOGOUT + ESB, body).getBoolean("ret"));
    }

    /**
     * {"ret":false} from logout means the filter passed and the service found no token "none". The
     * plain text "authentication failed" means the filter stopped the request.
     */
    @Test
    public void securityFilter() throws Exception {
        String token = post("/rs/auth/login", ADMIN).getString("ret");
        String none = "{\"token\":\"none\"}";
        Browser byHeader = new Browser();
        byHeader.headers.put("token", token);
        Browser[] passing = {byHeader, new Browser().signIn("admin", "admin")};
        for (Browser browser : passing) {
            assertEquals("{\"ret\":false}", browser.postJson(LOGOUT, none).body);
        }
        for (String query : new String[] {"?token=" + token, ESB}) {
            assertEquals("{\"ret\":false}", new Browser().postJson(LOGOUT + query, none).body);
        }
        byHeader.headers.put("token", "none");
        assertEquals("authentication failed", byHeader.postJson(LOGOUT, none).body);
        // A bad token, a wrong esb password, a wrong esb user and no credentials at all are
        // refused, as is a path that only has the login path appended after logout.
        for (String query : new String[] {"?token=none", "?username=esb&password=bad", "?username=x&password=esb", "",
            "/rs/auth/login"}) {
            assertEquals(query, "authentication failed", new Browser().postJson(LOGOUT + query, none).body);
        }
        // the user of the token the filter let through on this thread
        AuthWebSecurityFilter.threadLocalToken.set(token);
        assertEquals("admin", AuthUserUtil.getAuthUser().getUsername());
        // Removing the value keeps the token off this thread for whatever runs next on it.
        AuthWebSecurityFilter.threadLocalToken.remove();
    }

    /**
     * Two users go into the default login group, which exists once with one role of three
     * permissions. A login shows which permissions reach a member. Removal with false deletes only
     * members of that group. A group update pushes a SetUser command to the web service and fails
     * once the service is down.
     */
    @Test
    public void defaultLoginUsersAndGroupUpdate() throws Exception {
        String kept = "i10a" + System.nanoTime();
        String dropped = "i10b" + System.nanoTime();
        assertTrue(addDefault(kept, true));
        assertTrue(addDefault(dropped, true));
        ICommonGenericBiz biz = ApplicationContextUtil.getBean(ICommonGenericBiz.class);
        List<AuthGroup> groups = biz.findBy(AuthGroup.class, "remark", "defaultLogin");
        assertEquals(1, groups.size());
        List<AuthRole> roles = biz.findBy(AuthRole.class, "remark", "defaultLogin");
        assertEquals(1, roles.size());
        // These three permission rows show up in resStr below as the vis: actions, and no browse
        // action appears.
        assertEquals(3, roles.get(0).getAuthRolePermissionList().size());
        // the user is in the group, whose role grants the permissions with one ':'
        JSONObject login = post("/rs/auth/login", "{\"username\":\"" + kept + "\",\"password\":\"pw\"}");
        assertEquals(0, login.getInt("superuser"));
        String resStr = login.getString("resStr");
        assertTrue(resStr, resStr.contains("vis:sys&&") && resStr.contains("vis:VisRegistration&&"));
        assertFalse(resStr, resStr.contains("browse"));
        // isDefaultLogin false on a group member deletes the user.
        assertTrue(addDefault(dropped, false));
        assertNull(biz.get(AuthUser.class, "username", dropped));
        // a user outside the default login group stays
        String other = "i10o" + System.nanoTime();
        biz.merge(new AuthUser(other, "pw", other, true, false));
        assertTrue(addDefault(other, false));
        assertEquals(other, biz.get(AuthUser.class, "username", other).getUsername());

        String group = "{\"authGroupId\":\"" + groups.get(0).getId() + "\"}";
        assertTrue(post("/rs/auth_group/updateAuthGroup" + ESB, group).getBoolean("ret"));
        // The user JSON travels escaped inside the form value, hence the backslash-quoted
        // username.
        assertTrue(sent.toString(), sent.toString().contains("method=SetUser")
            && sent.toString().contains("\\\"username\\\":\\\"" + kept + "\\\""));
        webService.stop(0);
        // With the web service stopped, the same update reports false.
        assertFalse(post("/rs/auth_group/updateAuthGroup" + ESB, group).getBoolean("ret"));
    }

    @Test
    public void extCentralGateway() throws Exception {
        // Each row is a request body and its expected error_code: an empty body, non-JSON, a login
        // sid, a two-part sid, and two three-part sids that both give 1003.
        String[][] cases = {{"", "1004"}, {"not json", "1006"},
            {"{\"sid\":\"login\",\"usr\":\"admin\",\"pwd\":\"admin\"}", "1007"}, {"{\"sid\":\"a:b\"}", "1001"},
            {"{\"sid\":\"a:nothing:b\"}", "1003"}, {"{\"sid\":\"a:authPerm:logout\"}", "1003"}};
        for (String[] c : cases) {
            // The body is the assertion message, so a failing row names itself.
            assertEquals(c[0], c[1], post("/extcentral", c[0]).getString("error_code"));
        }
    }
}
