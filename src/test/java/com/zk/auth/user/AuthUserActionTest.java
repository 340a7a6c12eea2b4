/*
 * Drives the user screens through the HTTP requests of TestApp.Browser sessions and checks the
 * stored AuthUser rows directly through the Spring beans. boot starts the application once and
 * signs in admin, and every test shares that session. Each test uses the helpers add and user to
 * create a user by form post and read it back. Every name starts with the prefix P, so rows left
 * by earlier runs in the same store do not collide with this run's. Tests that set a system
 * property clear it in a finally block, since the property is process-wide.
 */
package com.zk.auth.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zk.auth.TestApp;
import com.zk.auth.biz.IAuthUserBiz;
import com.zk.auth.entity.AuthGroup;
import com.zk.auth.entity.AuthUser;
import com.zk.base.util.BaseBioVerifyUtil;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.MD5;

import java.util.Arrays;
import java.util.Collections;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Users (authUserAction), the list mechanism every resource shares, and a group role's permissions. */
public class AuthUserActionTest {

    /**
     * Prefix unique to this run: a nanoTime of 123456789012 gives 123456789012 % 100000000 =
     * 56789012, so P is "us56789012_".
     */
    private static final String P = "us" + System.nanoTime() % 100000000 + "_";

    private static TestApp.Browser admin;

    /** Id of the group whose role holds base:AuthUser:res (authData-base.xml). */
    private static String umg;

    @BeforeClass
    public static void boot() throws Exception {
        TestApp.start();
        // One admin session is kept for the whole class, so every test relies on boot having run
        // first.
        admin = new TestApp.Browser().signIn("admin", "admin");
        // The group is found by its remark, and umg holds that row's id as text for the groupIds
        // form field.
        umg = "" + ApplicationContextUtil.getBean(ICommonGenericBiz.class)
            .get(AuthGroup.class, "remark", "userManagerGroup").getId();
    }

    /** As admin, opens the add page, then saves a new user (password pw1); returns its answer. */
    static String add(TestApp.Browser admin, String name, String groupIds, String... more) throws Exception {
        // Opens the add page before posting, as a browser does before saving.
        admin.get("/authUserAction!getById.action");
        String[] form = {"authUser.username", name, "authUser.loginPwd", "pw1", "authUser.isActive", "true",
            "authUser.isBuildIn", "false", "groupIds", groupIds, "deptIds", "", "areaIds", ""};
        // Appends the extra name/value pairs after the fourteen base entries; with more =
        // {"authUser.isSuperuser", "true"} the array has sixteen entries and the pair sits at
        // indexes 14 and 15.
        String[] all = Arrays.copyOf(form, form.length + more.length);
        System.arraycopy(more, 0, all, form.length, more.length);
        return admin.post("/authUserAction!edit.action", all).body;
    }

    static AuthUser user(String name) {
        // Looks up the user by name ignoring case; the tests expect null when no such user exists.
        return ApplicationContextUtil.getBean(IAuthUserBiz.class).getNoCaseSensitive(name);
    }

    @Test
    public void listPageAndGridDataHideBuiltInRows() throws Exception {
        add(admin, P + "a", "");
        // This row is stored directly through the generic service with the built-in flag set, so
        // no form check stands between it and the grid.
        AuthUser builtIn = new AuthUser(P + "b", "x", null, true, false);
        builtIn.setIsBuildIn(true);
        ApplicationContextUtil.getBean(ICommonGenericBiz.class).merge(builtIn);
        String page = admin.get("/list.action?res=AuthUser").body;
        assertTrue(page, page.contains("data-field=\"username\">User name</th>") && page.contains("base:AuthUser:del"));
        String rows = admin.get("/authUserAction!getAll.action?rows=1000").body;
        // The grid data holds the user added by form and leaves the built-in row out.
        assertTrue(rows.contains("\"username\":\"" + P + "a\"") && !rows.contains(P + "b"));
        JSONObject first = new JSONObject(admin.get("/authUserAction!getAll.action?page=1&rows=1").body);
        // With rows=1 the page carries one row while total still counts every matching row.
        assertTrue(first.getLong("total") >= 2 && first.getJSONArray("rows").length() == 1);
    }

    @Test
    public void addEditAndEditPage() throws Exception {
        String name = P + "e";
        assertTrue(add(admin, name, umg).contains("\"ret\":\"ok\""));
        AuthUser u = user(name);
        // The stored password is the MD5.entype hash of the posted plain text.
        assertEquals(MD5.entype("pw1"), u.getLoginPwd());
        // Saving a user must also have created at least one dashboard row for it.
        assertTrue(ApplicationContextUtil.getBean(ICommonGenericBiz.class).count(
            "select count(d) from AuthUserDashboard d where d.authUser.id = :id",
            Collections.<String, Object>singletonMap("id", u.getId())) > 0);
        String page = admin.get("/authUserAction!getById.action?id=" + u.getId()).body;
        // The edit page is titled for editing and lists the user's group among the selected ones.
        assertTrue(page, page.contains("Edit user") && page.contains("(" + umg + "^User managers^-999)"));
        // form[5] is the loginPwd value; it starts as the stored hash.
        String[] form = {"authUser.id", "" + u.getId(), "authUser.username", name, "authUser.loginPwd", u.getLoginPwd(),
            "authUser.name", "Eve", "authUser.isBuildIn", "false", "groupIds", umg, "deptIds", "", "areaIds", ""};
        // another user opened in a second tab before this one is saved
        admin.get("/authUserAction!getById.action?id=1");
        // The save still goes to the user named by authUser.id, not to the user opened last.
        admin.post("/authUserAction!edit.action", form);
        // Posting back the stored hash leaves the password as it was rather than hashing it again.
        assertEquals(MD5.entype("pw1"), user(name).getLoginPwd());
        assertEquals("Eve", user(name).getName());
        // A plain value in the password field replaces the password and is stored hashed.
        form[5] = "pw2";
        admin.post("/authUserAction!edit.action", form);
        assertEquals(MD5.entype("pw2"), user(name).getLoginPwd());
        // Opening the page without an id shows the add form after the earlier edits.
        assertTrue(admin.get("/authUserAction!getById.action").body.contains("Add user"));
    }

    @Test
    public void onlySuperusersTouchSuperusersAndNobodyDeletesSelfOrAdmin() throws Exception {
        // n is an ordinary member of the user manager group; s is a superuser created by admin.
        add(admin, P + "n", umg);
        add(admin, P + "s", "", "authUser.isSuperuser", "true");
        String s = "" + user(P + "s").getId();
        TestApp.Browser n = new TestApp.Browser().signIn(P + "n", "pw1");
        // A non-superuser may neither edit a superuser nor create one, and the refused add stores
        // nothing.
        assertTrue(n.post("/authUserAction!edit.action", "authUser.id", s, "authUser.isSuperuser", "true").body
            .contains("You may not edit a super user"));
        assertTrue(add(n, P + "x", "", "authUser.isSuperuser", "true").contains("You may not edit a super user"));
        assertNull(user(P + "x"));
        // Even after opening the superuser's page, the full edit with a new password is refused,
        // and the check below confirms that the flag and the password stayed unchanged.
        n.get("/authUserAction!getById.action?id=" + s);
        assertTrue(n.post("/authUserAction!edit.action", "authUser.id", s, "authUser.username", P + "s",
            "authUser.loginPwd", "pw9", "groupIds", "", "deptIds", "", "areaIds", "").body.contains("You may not edit"));
        assertTrue(user(P + "s").getIsSuperuser() && user(P + "s").getLoginPwd().equals(MD5.entype("pw1")));
        // Each deletion is refused with its own message: another superuser, the signed-in user
        // itself and the row with id 1. Only admin's deletion of the superuser succeeds.
        assertTrue(n.post("/authUserAction!del.action", "ids", s).body.contains("You may not delete a super user"));
        assertTrue(n.post("/authUserAction!del.action", "ids", "" + user(P + "n").getId()).body.contains("yourself"));
        assertTrue(n.post("/authUserAction!del.action", "ids", "1").body.contains("Initial data cannot be deleted"));
        assertTrue(admin.post("/authUserAction!del.action", "ids", s).body.contains("\"ret\":\"ok\""));
        assertNull(user(P + "s"));
    }

    @Test
    public void fingerprintsSavedPushedAndRemoved() throws Exception {
        // Turns the fingerprint service on for this test only; the finally block clears it so
        // later tests see the default.
        System.setProperty("system.useFingerService", "true");
        try {
            // fingerId and fingerTemplate are JSON arrays paired by position: finger 1 with
            // template t1, and finger 3 with template t3.
            add(admin, P + "f", "", "fingerId", "[\"1\",\"3\"]", "fingerTemplate", "[\"" + P + "t1\",\"" + P + "t3\"]");
            String id = "" + user(P + "f").getId();
            assertTrue(admin.get("/authUserAction!getById.action?id=" + id).body.contains("(2 fingerprints)"));
            // Matching a stored template returns its owner's id as text; once the user is deleted,
            // the same template matches nobody.
            assertEquals(id, BaseBioVerifyUtil.comparison(P + "t3"));
            admin.post("/authUserAction!del.action", "ids", id);
            assertNull(BaseBioVerifyUtil.comparison(P + "t3"));
        } finally {
            System.clearProperty("system.useFingerService");
        }
    }

    @Test
    public void checksAndPasswordChange() throws Exception {
        add(admin, P + "p", "");
        TestApp.Browser p = new TestApp.Browser().signIn(P + "p", "pw1");
        String id = "" + user(P + "p").getId();
        // isExist answers "false" when the name is taken, and the upper-cased name still matches,
        // so the check ignores case; "true" means the name is free.
        assertEquals("false", p.get("/authUserAction!isExist.action?authUser.username=" + P.toUpperCase() + "P").body);
        assertEquals("true", p.get("/authUserAction!isExist.action?authUser.username=" + P + "none").body);
        // isExistPassword and verifyLoginPwd compare against the signed-in user's password.
        assertEquals("true", p.get("/authUserAction!isExistPassword.action?oldPassword=pw1").body);
        assertEquals("false", p.get("/authUserAction!isExistPassword.action?oldPassword=x").body);
        // For a user saved without an email address, isSetMail returns the user's id as ret and
        // "false" as msg.
        assertTrue(p.get("/authUserAction!isSetMail.action").body.startsWith("{\"ret\":\"" + id + "\",\"msg\":\"false\""));
        assertTrue(p.get("/authUserAction!getById.action?editType=self&id=" + id).body.contains("id=\"noEmail\""));
        // A wrong old password is answered with ret 400 and changes nothing; the correct one in
        // the next post changes the password to pw2.
        assertTrue(p.post("/authUserAction!updatePassword.action", "oldPassword", "pw0", "newPassword", "pw2").body
            .contains("\"ret\":\"400\""));
        assertEquals("true", p.get("/authUserAction!verifyLoginPwd.action?loginPwd=pw1").body);
        p.post("/authUserAction!updatePassword.action", "oldPassword", "pw1", "newPassword", "pw2");
        assertEquals("true", p.get("/authUserAction!verifyLoginPwd.action?loginPwd=pw2").body);
        // With this property set, a valid change answers ok, and a blank new password is refused
        // with msg "1" while the stored hash stays that of pw3.
        System.setProperty("eco.integate.enabled", "true");
        try {
            String ok = p.post("/authUserAction!updatePassword.action", "oldPassword", "pw2", "newPassword", "pw3").body;
            assertTrue(ok.contains("\"ret\":\"ok\"") && user(P + "p").getLoginPwd().equals(MD5.entype("pw3")));
            String refused = p.post("/authUserAction!updatePassword.action", "oldPassword", "pw3", "newPassword", " ").body;
            assertTrue(refused.contains("\"ret\":\"400\",\"msg\":\"1\"") && user(P + "p").getLoginPwd().equals(MD5.entype("pw3")));
        } finally {
            System.clearProperty("eco.integate.enabled");
        }
    }

    @Test
    public void groupMemberHasExactlyItsRolesPermissions() throws Exception {
        // A member of umg sees the user list in the menu but no role resource, may edit users but
        // not add or delete them, and finds itself in the grid.
        add(admin, P + "r", umg);
        TestApp.Browser r = new TestApp.Browser().signIn(P + "r", "pw1");
        String menu = r.get("/dashboard.action").body;
        assertTrue(menu.contains("list.action?res=AuthUser") && !menu.contains("base:AuthRole:res"));
        String list = r.get("/list.action?res=AuthUser").body;
        assertTrue(list.contains("base:AuthUser:edit") && !list.contains("base:AuthUser:add")
            && !list.contains("base:AuthUser:del"));
        assertTrue(r.get("/authUserAction!getAll.action?rows=1000").body.contains("\"username\":\"" + P + "r\""));
    }
}
