/*
 * Integration tests of the dashboard panels and charts, run through two Browsers signed in to the
 * running webapp. The BeforeClass method creates a superuser and a plain user, both with password
 * pw1. The plain user's role holds the AuthRole and AuthGroup resources and the group chart. Panel
 * trees and chart names are pulled out of the replies with regular expressions, and resource ids
 * are looked up by code. The module counter is read back decrypted from a parameter row named
 * after the plain user. Both users are shared by every test, so panels or layouts one test stores
 * are what later tests on that user see.
 */
package com.zk.auth.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zk.auth.TestApp;
import com.zk.auth.entity.AuthGroup;
import com.zk.auth.entity.AuthResource;
import com.zk.auth.entity.AuthRole;
import com.zk.auth.entity.AuthRolePermission;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.entity.AuthUserDashboard;
import com.zk.auth.init.bean.AuthDataReslover;
import com.zk.base.entity.BaseSysParam;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.EncrypAESUtil;
import com.zk.common.util.MD5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user's dashboard panels, the charts of base/baseDashboard.xml and the dashboard page.
 */
public class DashboardTest {

    private static ICommonGenericBiz biz;
    /** A superuser, and a plain user whose role holds AuthRole, AuthGroup and the group chart. */
    private static TestApp.Browser admin;
    private static TestApp.Browser plain;
    private static String plainName;

    @BeforeClass
    public static void users() throws Exception {
        TestApp.start();
        biz = ApplicationContextUtil.getBean(ICommonGenericBiz.class);
        // signIn returns its Browser, so each user is created and signed in on one line.
        admin = new TestApp.Browser().signIn(user(true), "pw1");
        plainName = user(false);
        plain = new TestApp.Browser().signIn(plainName, "pw1");
    }

    private static String user(boolean superuser) {
        // nanoTime makes each user name unique within the shared database.
        String name = "i8" + System.nanoTime();
        // The stored password is the MD5 hash of pw1, while signIn sends the plain pw1.
        AuthUser user = new AuthUser(name, MD5.entype("pw1"), name, true, superuser);
        if (!superuser) {
            AuthRole role = new AuthRole();
            role.setName(name);
            role = biz.merge(role);
            // Only the group chart is granted, so the plain user's chart lists hold groupChart and
            // never userChart.
            for (String actions : new String[] {"base:AuthRole:res", "base:AuthGroup:res", "base:dashboard:groupChart"}) {
                AuthRolePermission permission = new AuthRolePermission();
                permission.setAuthRole(role);
                permission.setActions(actions);
                biz.merge(permission);
            }
            AuthGroup group = new AuthGroup();
            group.setName(name);
            group.setAuthRoleSet(Collections.singleton(role));
            // The group is merged before the user is saved, so the user points at a stored group.
            user.setAuthGroupSet(Collections.singleton(biz.merge(group)));
        }
        biz.save(user);
        return name;
    }

    private static List<String> all(String regex, String text) {
        List<String> found = new ArrayList<String>();
        // Collects capture group 1 of every match, in order, so each regex passed in needs exactly
        // one capture group.
        for (Matcher m = Pattern.compile(regex).matcher(text); m.find();) {
            found.add(m.group(1));
        }
        return found;
    }

    /** Resource ids of a panel tree. */
    private static List<String> tree(String list) throws Exception {
        // Takes the numeric id of each tree node whose JSON starts with {"id":N,"text"; list names
        // the action method to call.
        return all("\\{\"id\":(\\d+),\"text\"", plain.get("/authUserDashboardAction!" + list + ".action?sysCode=base").body);
    }

    private static String res(String code) {
        // Ids are returned as strings so they compare directly with the ids taken from the tree
        // text.
        return String.valueOf(biz.get(AuthResource.class, "code", code).getId());
    }

    private static String counter() {
        // The counter is kept encrypted in the parameter module_menu_ plus the user name and is
        // decrypted here.
        return EncrypAESUtil.decryptToString(
            biz.get(BaseSysParam.class, "paramName", "module_menu_" + plainName).getParamValue());
    }

    @Test
    public void panelsAreChosenAndRestoredWithinTheUsersPermissions() throws Exception {
        // A new plain user has no panels selected and is offered only the resources its role
        // allows, AuthRole then AuthGroup.
        assertEquals(Collections.emptyList(), tree("getSelectedResLists"));
        assertEquals(Arrays.asList(res("AuthRole"), res("AuthGroup")), tree("getUnSelectedResLists"));
        // AuthUser is sent too, though the role does not allow it; afterwards only AuthGroup is
        // selected, so the server drops it.
        assertTrue(plain.post("/authUserDashboardAction!edit.action", "sysCode", "base", "ids",
            res("AuthGroup") + "," + res("AuthUser")).body.contains("\"ret\":\"ok\""));
        assertEquals(Collections.singletonList(res("AuthGroup")), tree("getSelectedResLists"));
        assertEquals(Collections.singletonList(res("AuthRole")), tree("getUnSelectedResLists"));

        // With moduleCount=6 the counter reads 5, 6, 6 after the three calls: it grows by one per
        // call and stops at 6.
        String[] counts = {"5", "6", "6"};
        for (String count : counts) {
            plain.get("/authChartsAction!addModule.action?moduleCount=6");
            assertEquals(count, counter());
        }
        // restoreDefault sets the counter to 4 and replaces the panels with the defaults, which
        // here are AuthUser alone.
        plain.get("/authUserDashboardAction!restoreDefault.action");
        assertEquals("4", counter());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", plainName);
        assertEquals(Collections.singletonList("AuthUser"), biz.find(
            "select d.authResource.code from AuthUserDashboard d where d.authUser.username = :name", params, 0, 10));
    }

    @Test
    public void aUserWithoutPanelsIsNotOfferedTheDashboardItself() throws Exception {
        List<String> offered = all("\\{\"id\":(\\d+),\"text\"",
            admin.get("/authUserDashboardAction!getUnSelectedResLists.action?sysCode=base").body);
        // The superuser, with no panels of its own, is offered AuthUser but not the dashboard
        // resource itself.
        assertTrue(offered.toString(), offered.contains(res("AuthUser")) && !offered.contains(res("dashboard")));
    }

    @Test
    public void defaultPanelsStayWithTheUserTheyWereMadeFor() throws Exception {
        AuthDataReslover reslover = new AuthDataReslover();
        String name = "i24" + System.nanoTime();
        AuthUser first = new AuthUser(name, MD5.entype("pw1"), name, true, false);
        // The panels are made for a user that is not saved yet; the second call below must not
        // move them to the other user.
        List<AuthUserDashboard> panels = reslover.getDefDashboardList(first);
        // a second new user asks for the default panels before the first is saved
        reslover.getDefDashboardList(new AuthUser(name + "b", MD5.entype("pw1"), name, true, false));
        first.setAuthUserDashboardList(panels);
        biz.save(first);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        assertEquals(Collections.singletonList("AuthUser"), biz.find(
            "select d.authResource.code from AuthUserDashboard d where d.authUser.username = :name", params, 0, 10));
    }

    @Test
    public void chartsArePermissionsFilteredAndSorted() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        // The pattern matches every chart permission of system base; the superuser role with id 1
        // holds exactly two.
        params.put("actions", "base:dashboard:%Chart");
        assertEquals(2, biz.count("select count(p) from AuthRolePermission p where p.authRole.id = 1 and p.actions like :actions",
            params));
        // Each case pairs a filter with the chart names expected in order. An empty filter gives
        // both charts, userChart first; a word or a JSON object with a name narrows the list to
        // one chart.
        String[][] cases = {{"", "userChart,groupChart"}, {"module", "userChart"}, {"isFix", "groupChart"},
            {"base", "userChart"}, {"{\"name\":\"group\"}", "groupChart"}};
        for (String[] c : cases) {
            String json = admin.post("/authChartsAction!getDashboardCharts.action", "filter", c[0]).body;
            // c[0] is the assertion message, so a failing case names its filter.
            assertEquals(c[0], c[1], String.join(",", all("\"name\":\"(\\w+)\"", json)));
        }
        assertEquals(Collections.singletonList("groupChart"),
            all("\"name\":\"(\\w+)\"", plain.get("/authChartsAction!getDashboardCharts.action").body));
    }

    @Test
    public void chartLayoutIsKeptPerUser() throws Exception {
        // Before any save, the layout reply is the empty JSON object.
        assertEquals("{}", plain.get("/authChartsAction!getUserCharts.action").body);
        // Saving true and then false shows that each save replaces the earlier layout.
        for (String modules : new String[] {"{\"groupChart\":true}", "{\"groupChart\":false}"}) {
            plain.post("/authChartsAction!save.action", "modules", modules);
            assertEquals(modules, plain.get("/authChartsAction!getUserCharts.action").body);
        }
        // The superuser's layout stays empty, so layouts are kept per user.
        assertEquals("{}", admin.get("/authChartsAction!getUserCharts.action").body);
    }

    @Test
    public void dashboardPageListsThePermittedCharts() throws Exception {
        TestApp.Response page = admin.get("/dashboard.action");
        assertEquals(200, page.status);
        // The link text of the user chart is its message text, followed by the name of the base
        // system in brackets.
        assertTrue(page.body, page.body.contains(ApplicationContextUtil.getValue("auth_dashboard_userChart") + "</a> ("
            + ApplicationContextUtil.getValue("base_system") + ")"));
        // Both of the superuser's charts are listed in order.
        assertEquals(Arrays.asList("userChart", "groupChart"), all("data-name=\"(\\w+)\"", page.body));
        String plainPage = plain.get("/dashboard.action").body;
        assertEquals(Collections.singletonList("groupChart"), all("data-name=\"(\\w+)\"", plainPage));
        // After the charts block no "${" remains, so no placeholder was left unfilled on the plain
        // user's page.
        assertFalse(plainPage.substring(plainPage.indexOf("id=\"charts\"")).contains("${"));
    }
}
