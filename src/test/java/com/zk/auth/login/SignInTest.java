/*
 * Exercises sign-in and sign-out through TestApp's browser and, directly, through AuthRealm and
 * AuthSessionListener. users creates one active and one inactive account, each named "i4" plus
 * System.nanoTime with password pw1 stored through MD5.entype, and the tests sign in with these or
 * with admin. The login actions answer with the licence refusal, while the realm, auto-login
 * cookie, super-admin, fingerprint and micro-server paths are checked for which credentials pass
 * and how each refusal looks. The repeat-login tests find a browser's server session through
 * Jetty's session handler, or use proxy HttpSessions whose attribute read ends another session.
 */
package com.zk.auth.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zk.auth.TestApp;
import com.zk.auth.bean.AuthAutoLoginCookie;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.shiro.UsernamePasswordLoginTypeToken;
import com.zk.auth.web.AuthLogin2Action;
import com.zk.auth.web.AuthRealm;
import com.zk.auth.web.AuthSessionListener;
import com.zk.base.util.BaseBioVerifyUtil;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.GsonUtil;
import com.zk.common.util.MD5;
import com.zk.common.util.Redis;

import java.lang.reflect.Proxy;
import java.net.HttpCookie;
import java.net.URI;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sign-in and sign-out: licence refusals of the login actions, and behind them the sign-in ways.
 */
public class SignInTest {

    /**
     * A page that needs a signed-in user: 200 when signed in, a redirect (302, Location to
     * login.jsp) otherwise, so it serves as the sign-in probe.
     */
    private static final String LIST = "/authUserAction!getAll.action?page=1&rows=1";
    private static String active;
    private static String inactive;
    private static ICommonGenericBiz biz;

    @BeforeClass
    public static void users() throws Exception {
        TestApp.start();
        biz = ApplicationContextUtil.getBean(ICommonGenericBiz.class);
        active = user(true).getUsername();
        inactive = user(false).getUsername();
    }

    /**
     * The nanoTime suffix keeps names unique across tests and runs; the user is read back after
     * saving to get its generated id.
     */
    private static AuthUser user(boolean isActive) {
        String name = "i4" + System.nanoTime();
        biz.save(new AuthUser(name, MD5.entype("pw1"), name, isActive, false));
        return biz.get(AuthUser.class, "username", name);
    }

    /**
     * Resolves a message key to its text, so bodies are compared with what users see.
     */
    private static String msg(String key) {
        return ApplicationContextUtil.getValue(key);
    }

    private static void cookie(TestApp.Browser browser, String name, String value) throws Exception {
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setPath("/");
        cookie.setDomain("127.0.0.1");
        browser.cookies.getCookieStore().add(new URI("http://127.0.0.1:" + TestApp.start() + "/"), cookie);
    }

    /**
     * Matches "name=" in the string form of the whole store.
     */
    private static boolean hasCookie(TestApp.Browser browser, String name) {
        return browser.cookies.getCookieStore().getCookies().toString().contains(name + "=");
    }

    /** The auto-login cookie as AuthCookieUtil writes it, quoted as the server sends it. */
    private static String autoLoginCookie(String user, String loginPwd, long st) {
        // encodeStr is built from the user, the hashed password, the login type and st, so
        // changing any of them gives a different value. The JSON then has its quotes escaped and
        // the whole value is wrapped in quotes.
        AuthAutoLoginCookie bean = new AuthAutoLoginCookie();
        bean.setUserName(user);
        bean.setLoginType("NORMAL");
        bean.setSt(st);
        bean.setEncodeStr(user, loginPwd, "NORMAL", st);
        return '"' + GsonUtil.toJson(bean).replace("\"", "\\\"") + '"';
    }

    @Test
    public void loginActionsAnswerTheLicenceRefusal() throws Exception {
        // The refusal text must be there with no unresolved "${" placeholder left in the page.
        String body = new TestApp.Browser().post("/authLogin2Action!login.action", "username", "admin", "password",
            "admin").body;
        assertTrue(body, body.contains(msg("auth_login_licenseTrialOver")) && !body.contains("${"));
        // The older login action answers with the bare text fileNotExistWarning.
        assertEquals("fileNotExistWarning", new TestApp.Browser().post("/authLoginAction!login.action", "username",
            "admin", "password", "admin").body);
    }

    @Test
    public void realmChecksPasswordsAndFillsTheSession() {
        // A security manager holding only AuthRealm is bound to this thread, so
        // SecurityUtils.getSubject uses it; ThreadContext.remove in finally unbinds it again.
        ThreadContext.bind(new DefaultSecurityManager(ApplicationContextUtil.getBean(AuthRealm.class)));
        try {
            Subject subject = SecurityUtils.getSubject();
            subject.login(new UsernamePasswordLoginTypeToken(active, "pw1", false, "NORMAL"));
            // A successful login stores user and realUser with the same id, and personInfoLink
            // pointing at that user's page.
            AuthUser user = (AuthUser) subject.getSession().getAttribute("user");
            assertEquals(active, user.getUsername());
            assertEquals(user.getId(), ((AuthUser) subject.getSession().getAttribute("realUser")).getId());
            assertTrue(String.valueOf(subject.getSession().getAttribute("personInfoLink")).startsWith(
                "authUserAction!getById.action?id=" + user.getId() + "&"));
            subject.logout();
            // The MD5 of pw1 with setHashed(true) also authenticates, so the realm accepts an
            // already hashed password.
            UsernamePasswordLoginTypeToken hashed = new UsernamePasswordLoginTypeToken(active, MD5.entype("pw1"), false,
                "NORMAL");
            hashed.setHashed(true);
            subject.login(hashed);
            assertTrue(subject.isAuthenticated());
            subject.logout();
            // Refusals are matched by index: wrong password gives IncorrectCredentialsException,
            // unknown user UnknownAccountException, inactive user LockedAccountException.
            String[][] refused = {{active, "pw2"}, {"nobody" + System.nanoTime(), "pw1"}, {inactive, "pw1"}};
            Class<?>[] errors = {IncorrectCredentialsException.class, UnknownAccountException.class,
                LockedAccountException.class};
            for (int i = 0; i < refused.length; i++) {
                try {
                    subject.login(new UsernamePasswordLoginTypeToken(refused[i][0], refused[i][1], false, "NORMAL"));
                    // fail throws an AssertionError, which catch (Exception) does not catch, so a
                    // login that passes fails the test.
                    fail(refused[i][0]);
                } catch (Exception e) {
                    assertEquals(errors[i], e.getClass());
                }
            }
        } finally {
            ThreadContext.remove();
        }
        // A request whose every method returns null, so no parameter is present; getLoginType then
        // falls back to NORMAL.
        ServletRequest noParams = (ServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ServletRequest.class}, (proxy, method, args) -> null);
        assertEquals("NORMAL", AuthLogin2Action.getLoginType(noParams));
    }

    @Test
    public void autoLoginSignsInWithAValidCookie() throws Exception {
        TestApp.Browser browser = new TestApp.Browser();
        // A cookie with the right password hash and the current time signs in: the reply's msg is
        // dashboard.action and the list page then answers 200.
        cookie(browser, "AUTO_LOGIN_KEY", autoLoginCookie(active, MD5.entype("pw1"), System.currentTimeMillis()));
        assertEquals("dashboard.action", GsonUtil.fromJson(browser.get("/authLogin2Action!autoLogin.action").body,
            java.util.Map.class).get("msg"));
        assertEquals(200, browser.get(LIST).status);
        TestApp.Browser customer = new TestApp.Browser();
        cookie(customer, "AUTO_LOGIN_KEY", autoLoginCookie(active, MD5.entype("pw1"), System.currentTimeMillis()));
        // The URL-encoded customerBackUrl, list.action%3Fres%3DAuthUser, shows up decoded in the
        // reply as list.action?res=AuthUser.
        cookie(customer, "customerBackUrl", "list.action%3Fres%3DAuthUser");
        assertTrue(customer.get("/authLogin2Action!autoLogin.action").body.contains("list.action?res=AuthUser"));
    }

    @Test
    public void autoLoginRefusesForgedExpiredAndUnknownCookies() throws Exception {
        long now = System.currentTimeMillis();
        // Three bad cookies: a pw2 hash, a timestamp 15 days old (15 × 24 × 3600 × 1000 =
        // 1,296,000,000 ms), and a user that does not exist.
        String[] cookies = {autoLoginCookie(active, MD5.entype("pw2"), now),
            autoLoginCookie(active, MD5.entype("pw1"), now - 15L * 24 * 3600 * 1000),
            autoLoginCookie("nobody" + now, MD5.entype("pw1"), now)};
        for (String value : cookies) {
            TestApp.Browser browser = new TestApp.Browser();
            cookie(browser, "AUTO_LOGIN_KEY", value);
            TestApp.Response response = browser.get("/authLogin2Action!autoLogin.action");
            // Each gets ret 400, the cookie is dropped from the browser, and the list page still
            // redirects.
            assertTrue(value + response.body, response.body.contains("\"ret\":\"400\""));
            assertFalse(value, hasCookie(browser, "AUTO_LOGIN_KEY"));
            assertEquals(302, browser.get(LIST).status);
        }
    }

    @Test
    public void superAdminLoginOnlyForTheSuperuser() throws Exception {
        TestApp.Browser browser = new TestApp.Browser();
        String path = "/authLogin2Action!superAdminLogin.action";
        // One browser is reused: admin succeeds, then an ordinary user with the right password is
        // told only admin may sign in, and admin with a wrong password gets the user-or-password
        // error.
        assertTrue(browser.post(path, "username", "admin", "password", "admin").body.contains("\"ret\":\"ok\""));
        assertTrue(browser.post(path, "username", active, "password", "pw1").body.contains(
            msg("auth_login_onlyAdminLogn")));
        assertTrue(browser.post(path, "username", "admin", "password", "x").body.contains(
            msg("auth_login_userOrPwdError")));
    }

    @Test
    public void logoutSignsOutAndClearsTheAutoLoginCookie() throws Exception {
        // Both logout actions redirect to login.jsp and leave the list page redirecting; the
        // auto-login cookie survives only with authLoginAction.
        for (String action : new String[] {"authLogin2Action", "authLoginAction"}) {
            TestApp.Browser browser = new TestApp.Browser().signIn("admin", "admin");
            cookie(browser, "AUTO_LOGIN_KEY", "x");
            assertEquals(200, browser.get(LIST).status);
            assertTrue(browser.get("/" + action + "!logout.action").header("Location").endsWith("/login.jsp"));
            assertTrue(browser.get(LIST).header("Location").endsWith("/login.jsp"));
            // The action name is the assertion message, so a failure shows which logout
            // misbehaved.
            assertEquals(action, action.equals("authLoginAction"), hasCookie(browser, "AUTO_LOGIN_KEY"));
        }
    }

    @Test
    public void fingerprintLoginMatchesStoredTemplates() throws Exception {
        for (String name : new String[] {active, inactive}) {
            // Stores, for each user, a template of type 2 under "<userId>_0" holding the user
            // name's bytes; verifyTemplate later sends the name. No template is stored for "none".
            BaseBioVerifyUtil.save(2, biz.get(AuthUser.class, "username", name).getId() + "_0", name.getBytes(), 0, 0);
        }
        // Expected answers: "none" gives notExist, the inactive user disabled, and the active user
        // gets through to the licence refusal.
        String[][] answers = {{"none", "\"notExist\""}, {inactive, "\"disabled\""},
            {active, msg("auth_login_licenseTrialOver")}};
        for (String[] answer : answers) {
            String body = new TestApp.Browser().post("/authLogin2Action!login.action", "fpLogin", "fpLogin",
                "verifyTemplate", answer[0]).body;
            assertTrue(body, body.contains(answer[1]));
        }
    }

    @Test
    public void microServerLoginAndCrossOriginHeader() throws Exception {
        TestApp.Browser browser = new TestApp.Browser();
        // A Referer from another origin. The micrologin key is deleted first, so login.jsp starts
        // without the Access-Control-Allow-Origin header.
        browser.headers.put("Referer", "http://localhost:9000/api/index.html");
        Redis.getInstance().del("micrologin");
        assertNull(browser.get("/login.jsp").header("Access-Control-Allow-Origin"));
        String path = "/authMicroServerLogin!login.action";
        for (String[] refused : new String[][] {{"nobody", "pw1"}, {inactive, "pw1"}, {active, "pw2"}}) {
            assertEquals("{\"success\":false}", browser.post(path, "username", refused[0], "password", refused[1]).body);
        }
        // Only the active user with pw1 succeeds; afterwards micrologin holds "true" and login.jsp
        // answers with origin "*".
        assertEquals("{\"success\":true}", browser.post(path, "username", active, "password", "pw1").body);
        assertEquals("true", Redis.getInstance().get("micrologin"));
        // another browser's request without a password does not reuse the one before
        assertEquals("{\"success\":false}", new TestApp.Browser().post(path, "username", active).body);
        assertEquals("*", browser.get("/login.jsp").header("Access-Control-Allow-Origin"));
    }

    @Test
    public void repeatedSignInSignsOutTheOtherBrowser() throws Exception {
        // A fresh user so no other test's sessions count as earlier sign-ins.
        String name = user(true).getUsername();
        TestApp.Browser first = new TestApp.Browser().signIn(name, "pw1");
        TestApp.Browser second = new TestApp.Browser().signIn(name, "pw1");
        // The first session entering is not a repeat. When the second enters it is, and the first
        // session id lands in the repeat map.
        HttpSession firstSession = enter(first, name);
        assertFalse(AuthSessionListener.isAlreadyEnter(firstSession, name));
        assertTrue(AuthSessionListener.isAlreadyEnter(enter(second, name), name));
        assertTrue(AuthSessionListener.getRepeatSession().containsKey(firstSession.getId()));
        // The first browser is now turned away with 202 and a page that alerts and sends it to
        // /login.jsp, while the second keeps 200.
        TestApp.Response kicked = first.get(LIST);
        assertEquals(202, kicked.status);
        assertTrue(kicked.body, kicked.body.contains("alert(") && kicked.body.contains("'/login.jsp'"));
        assertEquals(200, second.get(LIST).status);
        assertTrue(new TestApp.Browser().get(LIST).header("Location").contains("/login.jsp"));
    }

    /** What AuthLoginAction does on a sign-in: a cookie named after the session id; the session. */
    private static HttpSession enter(TestApp.Browser browser, String name) throws Exception {
        // Takes the JSESSIONID value from the store (the last one wins if several) and looks it up
        // in the webapp's Jetty session handler.
        String id = null;
        for (HttpCookie cookie : browser.cookies.getCookieStore().getCookies()) {
            id = cookie.getName().equals("JSESSIONID") ? cookie.getValue() : id;
        }
        SessionHandler sessions = ((ServletContextHandler) ((ContextHandler.Context) ApplicationContextUtil
            .getApplication()).getContextHandler()).getSessionHandler();
        // The session id manager first converts the cookie value into the id the handler stores
        // sessions under.
        HttpSession session = sessions.getSession(sessions.getSessionIdManager().getId(id));
        // Adds the cookie AuthLoginAction would set: named after the session id, with the user
        // name as value.
        cookie(browser, session.getId(), name);
        return session;
    }

    @Test
    public void failedSignInLeavesNoUserInTheSession() throws Exception {
        TestApp.Browser browser = new TestApp.Browser();
        // A wrong password from the micro-server login gets false.
        assertEquals("{\"success\":false}", browser.post("/authMicroServerLogin!login.action", "username", active,
            "password", "pw2").body);
        // The REST logout with an unknown token is refused, and the list page still redirects, so
        // no user was left in the session.
        assertEquals("authentication failed", browser.postJson("/rs/auth/logout", "{\"token\":\"none\"}").body);
        assertEquals(302, browser.get(LIST).status);
    }

    @Test
    public void signInWhileAnotherSessionEnds() throws Exception {
        String name = user(true).getUsername();
        // The latch counts down once the other session has been destroyed on a separate thread.
        java.util.concurrent.CountDownLatch ended = new java.util.concurrent.CountDownLatch(1);
        HttpSession other = fakeSession(null);
        // while a sign-in reads the user's earlier session, another session ends on a container thread
        HttpSession first = fakeSession(() -> {
            new Thread(() -> {
                new AuthSessionListener().sessionDestroyed(new javax.servlet.http.HttpSessionEvent(other));
                ended.countDown();
            }).start();
            // Waits at most 300 ms so the read goes on whether or not the destroy has finished.
            return ended.await(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        });
        // other is registered under a different name and first under this one; the third session
        // then finds the name already entered, which reads first's repeat message.
        AuthSessionListener.isAlreadyEnter(other, name + "x");
        AuthSessionListener.isAlreadyEnter(first, name);
        assertTrue(AuthSessionListener.isAlreadyEnter(fakeSession(null), name));
        // The 5-second wait confirms the destroy on the other thread did finish.
        assertTrue(ended.await(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    /** A session of its own; reading its repeat-login message first calls onRead. */
    private static HttpSession fakeSession(java.util.concurrent.Callable<?> onRead) {
        // hashCode and equals follow identity so each proxy works as its own map key, and getId is
        // "fake" plus the identity hash. getAttribute returns null, but for "repeatLoginI18n" it
        // first runs onRead when one is given. Every other method returns null.
        return (HttpSession) Proxy.newProxyInstance(SignInTest.class.getClassLoader(),
            new Class<?>[] {HttpSession.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    case "getId": return "fake" + System.identityHashCode(proxy);
                    case "getAttribute":
                        if (onRead != null && "repeatLoginI18n".equals(args[0])) {
                            onRead.call();
                        }
                        return null;
                    default: return null;
                }
            });
    }
}
