/*
 * Runs AuthPermUtil, IAuthInfo and AuthUserUtil on the test thread as if inside a request. signIn
 * binds a Shiro security manager built on AuthRealm and an empty Struts ActionContext, then logs
 * in; after each test, signOut unbinds both. data prepares two areas and a plain user in the user
 * manager group who reaches only the first area, and AuthPageUtilTest calls it too. The checks
 * cover permission strings with language and licence conditions, the HQL and id filters that limit
 * rows to a user's areas, and the helpers for the signed-in user.
 */
package com.zk.auth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.opensymphony.xwork2.ActionContext;
import com.zk.auth.TestApp;
import com.zk.auth.bean.AuthSingleTableFilterSupport.AuthSingleTable;
import com.zk.auth.bean.AuthSingleTableFilterSupport.FilterTypeEnum;
import com.zk.auth.entity.AuthGroup;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.shiro.UsernamePasswordLoginTypeToken;
import com.zk.auth.web.AuthRealm;
import com.zk.base.entity.BaseArea;
import com.zk.common.auth.IAuthInfo;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.EnvironmentUtil;
import com.zk.common.util.MD5;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.util.ThreadContext;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AuthPermUtil, AuthInfo and AuthUserUtil called in a Struts request of a user signed in through Shiro.
 */
public class AuthPermUtilTest {

    /**
     * Generic service kept for the whole class; data sets it.
     */
    static ICommonGenericBiz biz;
    /** A plain user of the group of role userManager, reaching area a1 only. */
    static AuthUser plain;
    /**
     * Both areas are saved with no name or parent, and only a1 is linked to plain.
     */
    static BaseArea a1;
    static BaseArea a2;

    @BeforeClass
    public static void data() throws Exception {
        TestApp.start();
        biz = ApplicationContextUtil.getBean(ICommonGenericBiz.class);
        a1 = new BaseArea();
        a2 = new BaseArea();
        biz.save(a1);
        biz.save(a2);
        // The nanoTime suffix keeps the name unique across calls and runs; the password is stored
        // hashed, the way the user action stores it.
        plain = new AuthUser("i15" + System.nanoTime(), MD5.entype("pw1"), "plain", true, false);
        plain.setAuthGroupSet(Collections.singleton(biz.get(AuthGroup.class, "remark", "userManagerGroup")));
        plain.setAreaSet(Collections.singleton(a1));
        biz.save(plain);
    }

    /** Binds a Shiro subject and a Struts context to this thread; signs in when a name is given. */
    static void signIn(String username, String password) {
        // Builds a new security manager on each call, so signing in again replaces this thread's
        // previous subject.
        ThreadContext.bind(new DefaultSecurityManager(ApplicationContextUtil.getBean(AuthRealm.class)));
        // Each call starts from an empty context map.
        ActionContext.setContext(new ActionContext(new HashMap<String, Object>()));
        // With a null name the thread keeps a subject that is not signed in, which is used to
        // check what nobody signed in may do.
        if (username != null) {
            SecurityUtils.getSubject().login(new UsernamePasswordLoginTypeToken(username, password, false, "NORMAL"));
        }
    }

    @After
    public void signOut() {
        // Both must be cleared, or the next test on this thread would start signed in.
        ThreadContext.remove();
        ActionContext.setContext(null);
    }

    @Test
    public void isPermittedChecksUserModeLanguageAndLicence() {
        signIn(null, null);
        // Without a signed-in user, even "*" is denied.
        assertFalse(AuthPermUtil.isPermitted("*"));
        signIn("admin", "admin");
        String lang = "#installLang==" + EnvironmentUtil.getInstallLanguage();
        // "@" is granted only in dev mode, even to admin.
        assertEquals(EnvironmentUtil.isDevMode(), AuthPermUtil.isPermitted("@"));
        assertTrue(AuthPermUtil.isPermitted("*") && AuthPermUtil.isPermitted("#") && AuthPermUtil.isPermitted("base:sys"));
        // A "#installLang==" suffix holds only for the installed language; with another language
        // the permission is denied to admin as well.
        assertTrue(AuthPermUtil.isPermitted("base:AuthUser:del" + lang));
        assertFalse(AuthPermUtil.isPermitted("base:AuthUser:del#installLang==xx"));
        // a sold module, and a resource mapped to one (AuthClientDetails: api), stay closed to a superuser
        assertFalse(AuthPermUtil.isPermitted("acc:sys"));
        assertFalse(AuthPermUtil.isPermitted("base:AuthClientDetails:browse"));
        signIn(plain.getUsername(), "pw1");
        // plain holds its role's edit permission but not delete.
        assertTrue(AuthPermUtil.isPermitted("base:AuthUser:edit" + lang));
        assertFalse(AuthPermUtil.isPermitted("base:AuthUser:del"));
    }

    @Test
    public void dataFiltersKeepTheRowsInTheUsersReach() throws Exception {
        // The id list names a2 first.
        String ids = a2.getId() + "," + a1.getId();
        signIn("admin", "admin");
        // admin gets no extra HQL condition and both rows, returned as a1 then a2 although the
        // list names a2 first.
        assertEquals("", AuthPermUtil.getFilterHqlByUser(BaseArea.class, "e"));
        List<?> all = AuthPermUtil.findAllByUser(BaseArea.class, ids);
        assertEquals(Arrays.asList(a1.getId(), a2.getId()), Arrays.asList(((BaseArea) all.get(0)).getId(),
            ((BaseArea) all.get(1)).getId()));
        signIn(plain.getUsername(), "pw1");
        // For plain, the condition limits e.id to the areas linked to the user, with plain's id
        // written into the query.
        assertEquals(" and e.id in (select a.id from AuthUser u join u.areaSet a where u.id = " + plain.getId() + ")",
            AuthPermUtil.getFilterHqlByUser(BaseArea.class, "e"));
        // Of the two ids only a1's is kept, and findAllByUser returns that one row.
        assertEquals(String.valueOf(a1.getId()), AuthPermUtil.filterIdByUser(BaseArea.class, ids));
        assertEquals(1, AuthPermUtil.findAllByUser(BaseArea.class, ids).size());
        // Each malformed id list must be rejected with an IllegalArgumentException whose message
        // starts with "Invalid id".
        for (String bad : new String[] {"1) or (1=1", "1,", "'a''"}) {
            try {
                AuthPermUtil.filterIdByUser(BaseArea.class, bad);
                fail(bad);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage().startsWith("Invalid id"));
            }
        }
        // an entity filtered by its own table: each condition whose user holds the kind of data
        Map<Class, List<AuthSingleTable>> saved = AuthOperateUtil.getSingleTableFilterMap();
        Map<Class, List<AuthSingleTable>> map = new HashMap<Class, List<AuthSingleTable>>();
        map.put(AuthGroup.class, Arrays.asList(new AuthSingleTable("ownerArea", "auth.permUtil.getFilterIdByArea",
            FilterTypeEnum.AREA), new AuthSingleTable("ownerDept", "auth.permUtil.getFilterIdByDept", FilterTypeEnum.DEPT),
            new AuthSingleTable("owner", "auth.permUtil.getFilterIdByDept", FilterTypeEnum.OTHER)));
        AuthOperateUtil.setSingleTableFilterMap(map);
        try {
            // The AREA entry yields the area subquery, and the DEPT entry is left out because
            // plain has no departments set. The OTHER entry is added with its department subquery.
            // Each piece begins with two spaces.
            assertEquals("  and ownerArea in (select a.id from AuthUser u join u.areaSet a where u.id = " + plain.getId()
                + ")  and owner in (select d.id from AuthUser u join u.deptSet d where u.id = " + plain.getId() + ")",
                AuthPermUtil.getFilterHqlByUser(AuthGroup.class, null));
        } finally {
            AuthOperateUtil.setSingleTableFilterMap(saved);
        }
    }

    @Test
    public void signedInUserHelpers() throws Exception {
        signIn(plain.getUsername(), "pw1");
        IAuthInfo info = ApplicationContextUtil.getBean(IAuthInfo.class);
        assertEquals(plain.getUsername(), info.getUsername());
        assertEquals(plain.getId(), info.getUserId());
        assertTrue(AuthPermUtil.verifyLoginPwd("pw1"));
        // A wrong or a null password gives false.
        assertFalse(AuthPermUtil.verifyLoginPwd("pw2") || AuthPermUtil.verifyLoginPwd(null));
        AuthUserUtil util = new AuthUserUtil();
        // For plain, filterDataByUser answers false for 1 and true for "2", taking either an int
        // or a string, and filterDataByInit answers the same way for "1" and 2. For admin, 1 also
        // gives true.
        assertFalse(util.filterDataByUser(1, null));
        assertTrue(util.filterDataByUser("2", null));
        assertFalse(util.filterDataByInit("1", null));
        assertTrue(util.filterDataByInit(2, null));
        signIn("admin", "admin");
        assertTrue(util.filterDataByUser(1, null));
    }
}
