package com.zk.auth.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zk.auth.TestApp;
import com.zk.auth.TestApp.Browser;
import com.zk.auth.TestApp.Response;
import com.zk.auth.biz.impl.AuthAccessTokenBiz;
import com.zk.auth.entity.AuthAccessToken;
import com.zk.common.util.ApplicationContextUtil;

import java.net.HttpCookie;
import java.sql.Timestamp;

import org.codehaus.jettison.json.JSONArray;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OAuth2 over HTTP: the client admin, the authorize and token endpoints and OAuth2Filter on /api/*.
 */
public class OAuth2Test {
    /**
     * Registered redirect URI of every client made by client(); codes come back as a redirect to
     * it, which the tests only read from the Location header.
     */
    private static final String CB = "http://127.0.0.1:9/cb";
    /**
     * Token endpoint path; the API view page must list it without the leading slash.
     */
    private static final String TOKEN = "/authAuthorizeAction!getToken.action";
    private static Browser admin;

    /**
     * Starts the app once and signs in as admin, the session the client admin calls need.
     */
    @BeforeClass
    public static void boot() throws Exception {
        TestApp.start();
        admin = new Browser().signIn("admin", "admin");
    }

    /** A client stored through the admin; secret is id + "-s"; extra fields as name, value... */
    private static String client(String... extra) throws Exception {
        // The id also prefixes the secret; extra name/value pairs are appended after the defaults,
        // so a field such as entity.grantTypes can be set.
        String id = "i10c" + System.nanoTime();
        String[] fields = {"entity.clientId", id, "entity.clientSecret", id + "-s", "entity.redirectUri", CB};
        String[] all = new String[fields.length + extra.length];
        System.arraycopy(fields, 0, all, 0, fields.length);
        System.arraycopy(extra, 0, all, fields.length, extra.length);
        // The edit action answers JSON with "ret":"ok" on success.
        assertTrue(admin.post("/authClientDetailsAction!edit.action", all).body.contains("\"ret\":\"ok\""));
        return id;
    }

    private static Response authorize(String query) throws Exception {
        return new Browser().get("/authAuthorizeAction!authorize.action?" + query);
    }

    /** The code of a successful authorization of admin for the client. */
    private static String code(String client) throws Exception {
        // Credentials ride in the query with response_type=code; success is a 302 to CB that
        // carries state=s1 and the code.
        Response r = authorize("response_type=code&redirect_uri=" + CB + "&state=s1&username=admin&password=admin"
                + "&client_id=" + client);
        assertEquals(302, r.status);
        String location = r.header("Location");
        assertTrue(location, location.startsWith(CB + "?") && location.contains("state=s1"));
        // Keeps only the hex run after code=, e.g. a Location of CB + "?code=3fa9&state=s1" yields
        // 3fa9.
        return location.replaceAll(".*code=([0-9a-f]+).*", "$1");
    }

    private static JSONObject token(String client, String... fields) throws Exception {
        // Puts client_id and client_secret (id + "-s") first, then the grant fields, and parses
        // the response body as JSON.
        String[] all = new String[fields.length + 4];
        System.arraycopy(new String[] {"client_id", client, "client_secret", client + "-s"}, 0, all, 0, 4);
        System.arraycopy(fields, 0, all, 4, fields.length);
        return new JSONObject(new Browser().post(TOKEN, all).body);
    }

    /**
     * A client saved with only id, secret and name gets default grant types, scope and redirect
     * URI. Its token view shows a 32-hex code for admin that can be exchanged using that default
     * redirect URI. Deleting without ids answers ret 400, and deleting by id removes the row.
     */
    @Test
    public void clientAdmin() throws Exception {
        String name = "i10n" + System.nanoTime();
        String id = "i10c" + System.nanoTime();
        admin.post("/authClientDetailsAction!edit.action", "entity.clientId", id, "entity.clientSecret", id + "-s",
            "entity.name", name);
        // rows=100000 loads all clients on one page, so the new one is found by its unique name.
        JSONArray rows = new JSONObject(admin.get("/authClientDetailsAction!getAll.action?page=1&rows=100000").body)
            .getJSONArray("rows");
        JSONObject row = null;
        for (int i = 0; i < rows.length(); i++) {
            if (name.equals(rows.getJSONObject(i).optString("name"))) {
                row = rows.getJSONObject(i);
            }
        }
        assertEquals("refresh_token,authorization_code,password", row.getString("grantTypes"));
        assertEquals("create read update delete", row.getString("scope"));
        assertEquals("127.0.0.1:8088", row.getString("redirectUri"));
        String rowId = row.getString("id");
        assertTrue(admin.get("/authClientDetailsAction!getById.action?id=" + rowId).body.contains("value=\"" + id + "\""));
        String view = admin.get("/authClientDetailsAction!getToken.action?id=" + rowId).body;
        assertTrue(view, view.contains(name) && view.contains("admin"));
        // (?s) lets .* span the HTML lines, and the greedy prefix picks the last 32-hex-digit
        // table cell of the page.
        String code = view.replaceAll("(?s).*<td>([0-9a-f]{32})</td>.*", "$1");
        assertTrue(token(id, "grant_type", "authorization_code", "code", code, "redirect_uri", "127.0.0.1:8088")
            .has("access_token"));
        assertTrue(admin.get("/authClientDetailsAction!viewApi.action").body.contains(TOKEN.substring(1)));
        assertTrue(admin.post("/authClientDetailsAction!delByIds.action").body.contains("\"ret\":\"400\""));
        admin.post("/authClientDetailsAction!delByIds.action", "ids", rowId);
        assertFalse(admin.get("/authClientDetailsAction!getAll.action?page=1&rows=100000").body.contains(name));
    }

    /**
     * Two authorizations give different codes. Each malformed request then maps to its own error
     * and, where checked, status 400.
     */
    @Test
    public void authorizeIssuesCodeOrRefuses() throws Exception {
        String client = client();
        String first = code(client);
        assertNotEquals(first, code(client));
        // only the newest code of a client and user is good
        assertEquals("invalid_grant", token(client, "grant_type", "authorization_code", "code", first,
            "redirect_uri", CB).getString("error"));
        String q = "redirect_uri=" + CB + "&username=admin&password=admin&client_id=";
        Response bad = authorize("response_type=code&username=admin&password=wrong&client_id=" + client);
        assertEquals(400, bad.status);
        assertTrue(bad.body.contains("\"error\":\"invalid_grant\""));
        Response token = authorize("response_type=token&" + q + client);
        assertEquals(400, token.status);
        assertTrue(token.body.contains("unsupported_response_type"));
        assertTrue(authorize("response_type=zz&" + q + client).body.contains("\"error\":\"invalid_request\""));
        assertTrue(authorize("response_type=code&" + q + "nobody").body.contains("\"error\":\"invalid_client\""));
        // This client is registered with only the password grant, so it may not ask for a code.
        assertTrue(authorize("response_type=code&" + q + client("entity.grantTypes", "password")).body
            .contains("unauthorized_client"));
        // A redirect_uri other than the registered CB is refused rather than redirected to.
        assertTrue(authorize("response_type=code&username=admin&password=admin&redirect_uri=http://evil/&client_id="
            + client).body.contains("invalid_request"));
        // authorizeCode returns a page whose form targets the authorize action.
        assertTrue(new Browser().get("/authAuthorizeAction!authorizeCode.action?client_id=" + client).body
            .contains("authAuthorizeAction!authorize.action"));
    }

    /**
     * The code grant gives a Bearer token lasting 43200 s, which is 12 hours, together with a
     * refresh token. Repeated password grants return the same access token until it has aged. A
     * refresh token works once.
     */
    @Test
    public void tokenGrants() throws Exception {
        String client = client();
        JSONObject fromCode = token(client, "grant_type", "authorization_code", "code", code(client), "redirect_uri", CB);
        assertEquals("Bearer", fromCode.getString("token_type"));
        assertEquals(43200, fromCode.getInt("expires_in"));
        assertTrue(fromCode.has("refresh_token"));

        String[] password = {"grant_type", "password", "username", "admin", "password", "admin", "scope", "read"};
        String live = token(client, password).getString("access_token");
        // A second password grant while the token is fresh returns the same token.
        assertEquals(live, token(client, password).getString("access_token"));
        AuthAccessTokenBiz tokens = ApplicationContextUtil.getBean(AuthAccessTokenBiz.class);
        AuthAccessToken row = tokens.loadAccessTokenByTokenId(live);
        // With createTime at the epoch the stored token counts as expired, so the next password
        // grant must issue a new one.
        row.setCreateTime(new Timestamp(0));
        tokens.merge(row);
        JSONObject renewed = token(client, password);
        assertNotEquals(live, renewed.getString("access_token"));

        String refresh = renewed.getString("refresh_token");
        JSONObject refreshed = token(client, "grant_type", "refresh_token", "refresh_token", refresh);
        assertNotEquals(renewed.getString("access_token"), refreshed.getString("access_token"));
        // A refresh token that has already been exchanged gives invalid_grant.
        assertEquals("invalid_grant",
            token(client, "grant_type", "refresh_token", "refresh_token", refresh).getString("error"));
    }

    /**
     * A code issued to another client, or a made-up code, is invalid_grant. An unknown client or a
     * wrong secret is invalid_client, and a wrong user password is invalid_grant.
     * client_credentials is unsupported_grant_type, and a GET without client fields is
     * invalid_request.
     */
    @Test
    public void tokenRefusals() throws Exception {
        String client = client();
        String other = client();
        String[] byCode = {"grant_type", "authorization_code", "redirect_uri", CB, "code", code(other)};
        assertEquals("invalid_grant", token(client, byCode).getString("error"));
        // Index 5 holds the code value; a made-up code fails the same way.
        byCode[5] = "0123";
        assertEquals("invalid_grant", token(client, byCode).getString("error"));
        String[] pwd = {"grant_type", "password", "username", "admin", "password", "admin"};
        assertEquals("invalid_client", token("nobody", pwd).getString("error"));
        assertEquals("invalid_client", new JSONObject(new Browser().post(TOKEN, "client_id", client,
            "client_secret", "wrong", "grant_type", "password", "username", "admin", "password", "admin").body)
            .getString("error"));
        // Index 5 of pwd is the user password; the array is reused, so it is set back to "admin"
        // further down.
        pwd[5] = "wrong";
        assertEquals("invalid_grant", token(client, pwd).getString("error"));
        assertEquals("unsupported_grant_type", token(client, "grant_type", "client_credentials").getString("error"));
        assertTrue(new Browser().get(TOKEN + "?grant_type=password").body.contains("invalid_request"));
        // a client without refresh_token gets no refresh token and may not refresh
        String noRefresh = client("entity.grantTypes", "password");
        pwd[5] = "admin";
        assertFalse(token(noRefresh, pwd).has("refresh_token"));
        assertEquals("unauthorized_client",
            token(noRefresh, "grant_type", "refresh_token", "refresh_token", "x").getString("error"));
    }

    /**
     * /api/none has no handler, so 404 means the filter let the request through and 401 means it
     * stopped it. The client secret given as access_token passes, as does the admin session. A
     * wrong token, or none, is refused.
     */
    @Test
    public void apiFilter() throws Exception {
        // a client without a secret must not break the lookup of the others
        admin.post("/authClientDetailsAction!edit.action", "entity.clientId", "i10nosecret" + System.nanoTime());
        String client = client();
        assertEquals(404, new Browser().get("/api/none?access_token=" + client + "-s").status);
        assertEquals(404, admin.get("/api/none").status);
        Response refused = new Browser().get("/api/none?access_token=wrong");
        assertEquals(401, refused.status);
        assertTrue(refused.body.contains("Please add the client!"));
        assertEquals(401, new Browser().get("/api/none").status);
    }

    /**
     * A Referer and user agent alone do not let a signed-out request through. The CORS header * is
     * sent when the Referer is the local api page, but not when the Referer only names that host
     * in its query. A signed-in session holding an access_token attribute passes.
     */
    @Test
    public void apiFilterTrustsTheSessionNotTheReferer() throws Exception {
        Browser page = new Browser().signIn("admin", "admin");
        page.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64)";
        page.headers.put("Referer", "http://localhost:9000/api/index.html");
        assertEquals(404, page.get("/api/none").status);
        Browser unsigned = new Browser();
        unsigned.headers.putAll(page.headers);
        assertEquals(401, unsigned.get("/api/none").status);
        assertEquals("*", unsigned.get("/login.jsp").header("Access-Control-Allow-Origin"));
        // a page elsewhere whose address only names the micro server
        unsigned.headers.put("Referer", "http://127.0.0.1:9/help?server=localhost:9000");
        assertNull(unsigned.get("/login.jsp").header("Access-Control-Allow-Origin"));

        // a signed-in user whose session holds an access token
        Browser windows = new Browser().signIn("admin", "admin");
        windows.userAgent = page.userAgent;
        String id = null;
        // Takes the JSESSIONID cookie value; the loop keeps the last one found, or null if there
        // is none.
        for (HttpCookie cookie : windows.cookies.getCookieStore().getCookies()) {
            id = cookie.getName().equals("JSESSIONID") ? cookie.getValue() : id;
        }
        // Reaches Jetty's session handler through the servlet context, maps the cookie value to
        // the session id and sets the attribute on that live session.
        SessionHandler sessions = ((ServletContextHandler) ((ContextHandler.Context) ApplicationContextUtil
            .getApplication()).getContextHandler()).getSessionHandler();
        sessions.getSession(sessions.getSessionIdManager().getId(id)).setAttribute("access_token", "t1");
        assertEquals(404, windows.get("/api/none").status);
    }
}
