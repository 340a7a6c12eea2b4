package com.zk.auth.cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zk.auth.TestApp;
import com.zk.auth.entity.AuthGroup;
import com.zk.auth.entity.AuthRole;
import com.zk.auth.entity.AuthRolePermission;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.web.AuthCasRealm;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.cas.CasServer;
import com.zk.common.util.ApplicationContextUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.cas.CasToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * CAS sign-in through the CAS stand-in with AuthCasRealm as shiro-cas.xml declares it (the
 * profile "cas" loaded beside the running app, whose realm stays the form sign-in's), in a Shiro
 * security manager of the test.
 */
public class AuthCasRealmTest {
    private static CasServer cas;
    private static GenericXmlApplicationContext config;
    private static AuthCasRealm realm;
    private static DefaultSecurityManager securityManager;
    private static ICommonGenericBiz biz;

    @BeforeClass
    public static void start() throws Exception {
        int port = TestApp.start();
        cas = new CasServer(0);
        System.setProperty("auth.cas.serverUrlPrefix", "http://127.0.0.1:" + cas.getPort() + "/cas");
        System.setProperty("auth.cas.service", "http://127.0.0.1:" + port + "/shiro-cas");
        config = new GenericXmlApplicationContext();
        // With the running app's context as parent, beans that shiro-cas.xml refers to but does
        // not define are taken from the webapp.
        config.setParent(ApplicationContextUtil.getContext());
        config.getEnvironment().setActiveProfiles("cas");
        // Adds the annotation processors, such as the one for @Autowired, which a plain
        // GenericXmlApplicationContext does not register by itself.
        AnnotationConfigUtils.registerAnnotationConfigProcessors(config);
        config.load("classpath:shiro-cas.xml");
        // The placeholder configurer resolves ${...} in the loaded bean definitions from the
        // environment, which includes the system properties set above. It is registered before
        // refresh, so it runs as a post-processor.
        config.registerBean(PropertySourcesPlaceholderConfigurer.class);
        config.refresh();
        realm = config.getBean(AuthCasRealm.class);
        // A security manager of its own keeps these subjects apart from the webapp's Shiro setup.
        securityManager = new DefaultSecurityManager(realm);
        biz = ApplicationContextUtil.getBean(ICommonGenericBiz.class);
    }

    @AfterClass
    public static void stop() {
        // Tests leave a subject bound to the thread; unbinding it keeps it from reaching later
        // test classes on the same thread.
        ThreadContext.unbindSubject();
        config.close();
        cas.stop();
        System.clearProperty("auth.cas.serverUrlPrefix");
        System.clearProperty("auth.cas.service");
    }

    @Test
    public void roundTripSignsInWithTheRolePermissions() throws Exception {
        AuthUser user = userWithRole("base:AuthUser:res");
        Subject subject = signIn(ticketFor(user.getUsername()));
        // The principal is the plain user name, not the user entity.
        assertEquals(user.getUsername(), subject.getPrincipal());
        assertTrue(subject.isPermitted("base:AuthUser:res"));
        assertFalse(subject.isPermitted("base:AuthRole:res"));
        // Besides the principal, the realm stores the user entity in the session under "user".
        assertEquals(user.getId(), ((AuthUser) subject.getSession().getAttribute("user")).getId());
        assertEquals("logout", realm.logout());
        // realm.logout above ended the authentication of the subject bound to the thread.
        assertFalse(subject.isAuthenticated());
    }

    @Test
    public void ticketsHoldOnceAndRoleChangesNeedACacheClear() throws Exception {
        // Both an unknown ticket and a null ticket must fail with an AuthenticationException.
        for (String ticket : new String[] { "ST-unknown", null }) {
            try {
                signIn(ticket);
                fail("signed in with " + ticket);
            } catch (AuthenticationException expected) {
                // refused
            }
        }
        AuthUser user = userWithRole("base:AuthUser:res");
        String ticket = ticketFor(user.getUsername());
        Subject subject = signIn(ticket);
        try {
            signIn(ticket);
            fail("a ticket signed in twice");
        } catch (AuthenticationException expected) {
            // The failed signIn bound a fresh subject to the thread; rebinding the signed-in one
            // makes later calls that rely on the thread's subject see it again.
            ThreadContext.bind(subject);
        }
        assertFalse(subject.isPermitted("base:AuthRole:res"));
        // userWithRole names the role after the user, so the role is found by name.
        AuthRolePermission added = permission(biz.get(AuthRole.class, "name", user.getUsername()), "base:AuthRole:res");
        // Authorization info is cached, so the new permission row has no effect yet.
        assertFalse(subject.isPermitted("base:AuthRole:res"));
        // Clearing the cache for this one user name makes the next check read the permissions
        // afresh.
        realm.clearCachedAuthorizationInfo(user.getUsername());
        assertTrue(subject.isPermitted("base:AuthRole:res"));
        // The stored row is changed to another action, yet the cached answer stays true until all
        // cached authorization is cleared.
        added.setActions("base:AuthGroup:res");
        biz.merge(added);
        assertTrue(subject.isPermitted("base:AuthRole:res"));
        realm.clearAllCachedAuthorizationInfo();
        assertFalse(subject.isPermitted("base:AuthRole:res"));
    }

    @Test
    public void twoUsersAuthorizedTogetherKeepTheirOwnPermissions() throws Exception {
        AuthUser first = userWithRole("base:AuthUser:res");
        Subject second = authorized(userWithRole("base:AuthRole:res").getUsername(), new SimpleSession());
        // the second user's authorization runs while the first one's is under way, as on two threads
        Subject subject = authorized(first.getUsername(), new SimpleSession() {
            @Override
            public void setAttribute(Object key, Object value) {
                if ("user".equals(key)) {
                    second.execute(() -> second.isPermitted("base:AuthRole:res"));
                }
                super.setAttribute(key, value);
            }
        });
        // execute binds this subject to the thread during the check, which triggers its
        // authorization and so the session hook above.
        assertTrue(subject.execute(() -> subject.isPermitted("base:AuthUser:res")));
        assertFalse(subject.isPermitted("base:AuthRole:res"));
        assertTrue(second.isPermitted("base:AuthRole:res"));
    }

    /**
     * Builds a subject already marked as authenticated, with no CAS ticket, so only authorization
     * runs when its permissions are checked.
     */
    private static Subject authorized(String name, SimpleSession session) {
        return new Subject.Builder(securityManager).principals(new SimplePrincipalCollection(name, realm.getName()))
            .authenticated(true).session(session).buildSubject();
    }

    /** Signs in at the CAS stand-in as the browser would and returns the ticket of the redirect. */
    private static String ticketFor(String name) throws Exception {
        String service = System.getProperty("auth.cas.service");
        HttpURLConnection login = (HttpURLConnection) new URL(System.getProperty("auth.cas.serverUrlPrefix")
            + "/login?username=" + URLEncoder.encode(name, "UTF-8") + "&service=" + URLEncoder.encode(service, "UTF-8"))
            .openConnection();
        login.setInstanceFollowRedirects(false);
        assertEquals(302, login.getResponseCode());
        String location = login.getHeaderField("Location");
        assertTrue(location, location.startsWith(service + "?ticket="));
        return URLDecoder.decode(location.substring(service.length() + 8), "UTF-8");
    }

    /** What CasFilter does with the ticket of the callback. */
    private static Subject signIn(String ticket) {
        // Each sign-in uses a fresh subject and binds it to the thread before login, as the web
        // filter would.
        Subject subject = new Subject.Builder(securityManager).buildSubject();
        ThreadContext.bind(subject);
        subject.login(new CasToken(ticket));
        return subject;
    }

    private static AuthUser userWithRole(String actions) {
        // nanoTime gives each call a distinct name, so users, roles and groups from repeated calls
        // do not collide.
        String name = "cas" + System.nanoTime();
        AuthRole role = new AuthRole();
        role.setName(name);
        role = biz.merge(role);
        permission(role, actions);
        AuthGroup group = new AuthGroup();
        group.setName(name);
        group.setAuthRoleSet(Collections.singleton(role));
        // The password "x" is never checked, since CAS signs the user in by ticket.
        AuthUser user = new AuthUser(name, "x", name, true, false);
        // The group is merged first and its stored copy linked, so the user is saved with a
        // persisted group.
        user.setAuthGroupSet(Collections.singleton(biz.merge(group)));
        return biz.merge(user);
    }

    private static AuthRolePermission permission(AuthRole role, String actions) {
        AuthRolePermission permission = new AuthRolePermission();
        permission.setAuthRole(role);
        permission.setActions(actions);
        // merge returns the stored copy, which a caller can change and merge again.
        return biz.merge(permission);
    }
}
