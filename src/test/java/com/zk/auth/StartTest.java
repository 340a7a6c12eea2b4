/*
 * Integration tests against the webapp that TestApp starts. They query the first-start data with
 * HQL through the generic business bean. They rerun the platform's start runner and compare row
 * counts to show nothing is stored twice, build menu resources from a temporary XML file, and
 * drive a Browser through the sign-in redirect. The static biz field is set once in the
 * BeforeClass method and shared by every test and helper.
 */
package com.zk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zk.auth.entity.AuthUser;
import com.zk.auth.init.AuthLicenseFilterModuleInit;
import com.zk.auth.init.bean.AuthDataReslover;
import com.zk.auth.init.bean.Resource;
import com.zk.auth.init.bean.Sys;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.init.ApplicationDataInit;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.ClassUtil;
import com.zk.common.util.MD5;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * The started webapp: the data of the first start, the sign-in redirect and the micro-server sign-in.
 */
public class StartTest {

    private static ICommonGenericBiz biz;

    @BeforeClass
    public static void start() throws Exception {
        // TestApp.start returns at once when the server already runs, so this class shares the
        // JVM's single webapp and in-memory database with the other test classes.
        TestApp.start();
        biz = ApplicationContextUtil.getBean(ICommonGenericBiz.class);
    }

    /**
     * Turns a query result into a set, so containment checks ignore row order and duplicate rows.
     */
    private static Set<Object> set(String hql) {
        return new HashSet<Object>(biz.find(hql));
    }

    @Test
    public void startStoresTheInitialDataOnce() {
        // Grouping by code with having count > 1 lists every operate code stored more than once;
        // an empty result means each code is unique.
        assertTrue(biz.find("select code from AuthOperate group by code having count(*) > 1").isEmpty());
        assertTrue(set("select code from AuthOperate").containsAll(Arrays.asList("browse", "add", "edit", "del",
            "getToken", "viewApi", "userChart", "groupChart")));
        // This HQL tail is shared by the next two queries, which read the system code and the
        // parent resource code of the AuthUser resource.
        String res = " from AuthResource r where r.code = 'AuthUser'";
        assertEquals(Arrays.asList("base"), biz.find("select r.authSystem.code" + res));
        assertEquals(Arrays.asList("AuthManage"), biz.find("select r.parentResource.code" + res));
        assertTrue(set("select o.code from AuthResource r join r.authOperateSet o where r.code = 'AuthUser'")
            .containsAll(Arrays.asList("browse", "add", "edit", "del")));
        AuthUser admin = biz.get(AuthUser.class, 1);
        assertEquals("admin", admin.getUsername());
        assertEquals(MD5.entype("admin"), admin.getLoginPwd());
        assertTrue(admin.getIsSuperuser());
        assertTrue(set("select d.authResource.code from AuthUserDashboard d where d.authUser.id = 1").contains("AuthUser"));

        // Builds the permission strings the superuser role must hold: "base:sys" plus three
        // strings per resource and operate pair. For the row (AuthUser, edit) it adds
        // base:AuthUser, base:AuthUser:res and base:AuthUser:edit.
        Set<Object> expected = new HashSet<Object>(Arrays.asList("base:sys"));
        for (Object[] row : (List<Object[]>) biz.find("select r.code, o.code from AuthResource r join r.authOperateSet o"
            + " where r.authSystem.code = 'base' and r.code in ('AuthManage', 'AuthUser', 'AuthRole', 'AuthGroup',"
            + " 'AuthClientDetails', 'AuthSystem', 'AuthResource', 'AuthOperate', 'dashboard')")) {
            expected.addAll(Arrays.asList("base:" + row[0], "base:" + row[0] + ":res", "base:" + row[0] + ":" + row[1]));
        }
        // Checks the expected set itself, so the containsAll below cannot pass merely because the
        // query returned nothing.
        assertTrue(expected.contains("base:AuthUser:edit") && expected.contains("base:dashboard:groupChart"));
        assertTrue(set("select p.actions from AuthRolePermission p where p.authRole.id = 1").containsAll(expected));
        // The userManager role must hold exactly these five strings: equality on sets rejects any
        // extra permission as well as a missing one.
        assertEquals(new HashSet<Object>(Arrays.asList("base:sys", "base:AuthManage:res", "base:AuthUser:res",
            "base:AuthUser:browse", "base:AuthUser:edit")),
            set("select p.actions from AuthRolePermission p where p.authRole.remark = 'userManager'"));
        assertEquals(Arrays.asList(1), biz.find("select r.id from AuthGroup g join g.authRoleSet r"
            + " where g.remark = 'administratorGroup'"));
        assertEquals(Arrays.asList("userManager"), biz.find("select r.remark from AuthGroup g join g.authRoleSet r"
            + " where g.remark = 'userManagerGroup'"));
        assertEquals(2L, biz.count("select count(*) from AuthRole where remark in ('superAdministrator', 'userManager')",
            null));
        assertEquals("api", AuthLicenseFilterModuleInit.filterResourceMap.get("AuthClientDetails"));

        // the platform's start runner once more on this database: it stores nothing
        List<Object> counts = counts();
        // Firing a ContextRefreshedEvent by hand reruns the start initialisation against the
        // database that is already filled.
        new ApplicationDataInit().onApplicationEvent(new ContextRefreshedEvent(ApplicationContextUtil.getContext()));
        // Equal per-entity counts before and after show that the rerun added no rows.
        assertEquals(counts, counts());
    }

    /**
     * Counts the rows of each entity written at start, in a fixed order, so two lists can be
     * compared element by element.
     */
    private static List<Object> counts() {
        List<Object> counts = new ArrayList<Object>();
        for (String entity : new String[] {"AuthOperate", "AuthSystem", "AuthResource", "AuthUser", "AuthUserDashboard",
            "AuthRole", "AuthRolePermission", "AuthGroup"}) {
            counts.add(biz.count("select count(*) from " + entity, null));
        }
        return counts;
    }

    @Test
    public void menuResourcesShowOnlyWhenTheirConditionHolds() throws Exception {
        // The i21 folder is made under the class-path root to hold i21Menu.xml for createResource;
        // the finally block deletes it again even when an assertion fails.
        File dir = new File(ClassUtil.getRootPath(), "i21");
        try {
            dir.mkdirs();
            // Two menu items, one with isShow true and one with false; the only expected code,
            // Shown, is the middle part of the shown item's shiro string.
            Files.write(new File(dir, "i21Menu.xml").toPath(), ("<menu><item shiro='i21:Shown:res' isShow='true'/>"
                + "<item shiro='i21:Hidden:res' isShow='false'/></menu>").getBytes("UTF-8"));
            Sys sys = new Sys();
            sys.setCode("i21");
            new AuthDataReslover().createResource(sys);
            List<String> codes = new ArrayList<String>();
            for (Resource resource : sys.getResources()) {
                codes.add(resource.getCode());
            }
            assertEquals(Arrays.asList("Shown"), codes);
        } finally {
            FileUtils.deleteDirectory(dir);
        }
    }

    @Test
    public void actionsNeedSignInAndMicroServerSignInGivesTheAdminSession() throws Exception {
        TestApp.Browser browser = new TestApp.Browser();
        // Without a session the action answers with a 302 to the login page instead of data. The
        // Browser does not follow redirects, so the status stays visible.
        TestApp.Response refused = browser.get("/authUserAction!getAll.action");
        assertEquals(302, refused.status);
        assertTrue(refused.header("Location").contains("/login.jsp"));
        assertTrue(browser.get("/login.jsp").body.contains("action=\"/authLogin2Action!login.action\""));
        // signIn posts to the micro-server login and throws unless the reply reports success. The
        // session cookie it sets is then sent with the requests below.
        browser.signIn("admin", "admin");
        assertTrue(browser.get("/dashboard.action").body.contains("Signed in as admin."));
        // With that session cookie, the same action that redirected before now answers 200.
        assertEquals(200, browser.get("/authUserAction!getAll.action?page=1&rows=1").status);
    }
}
