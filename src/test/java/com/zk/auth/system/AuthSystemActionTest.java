/*
 * Exercises the admin HTTP actions for systems, resources and operations, signed in once as admin,
 * and checks each answer against the stored rows. Small helpers create a row through its "edit"
 * action and read it back by code, so later calls can use its id. Codes and names get a nanoTime
 * suffix so rows from earlier runs never clash with new ones. The browser session and the generic
 * data access are static and shared by every test, so tests must not depend on each other's rows.
 */
package com.zk.auth.system;

import static org.junit.Assert.*;

import com.zk.auth.TestApp;
import com.zk.auth.biz.IAuthOperateBiz;
import com.zk.auth.entity.AuthOperate;
import com.zk.auth.entity.AuthResource;
import com.zk.auth.entity.AuthSystem;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.util.ApplicationContextUtil;

import java.util.Collections;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The admin actions of systems, resources and operations over HTTP, signed in as admin. */
public class AuthSystemActionTest {
    /**
     * One browser session, signed in as admin in signIn, is reused by every test so each request
     * carries the same login.
     */
    private static TestApp.Browser b;
    private static ICommonGenericBiz db;

    @BeforeClass
    public static void signIn() throws Exception {
        // The application is started first, so the browser has a server to sign in to and the bean
        // lookup below has a context.
        TestApp.start();
        b = new TestApp.Browser().signIn("admin", "admin");
        db = ApplicationContextUtil.getBean(ICommonGenericBiz.class);
    }

    /**
     * Builds the action URL from its parts, for example ("System", "edit") posts to
     * /authSystemAction!edit.action; fields are alternating parameter names and values, and only
     * the response body is returned.
     */
    private static String post(String action, String method, String... fields) throws Exception {
        return b.post("/auth" + action + "Action!" + method + ".action", fields).body;
    }

    /**
     * Appends the current nanoTime to the prefix, for example "s" gives "s81234567890", so each
     * call yields a fresh code.
     */
    private static String code(String prefix) {
        return prefix + System.nanoTime();
    }

    private static AuthSystem system(String code, String name) throws Exception {
        // The answer must contain "ok" before the row is reloaded by its unique code, which gives
        // the caller the generated id.
        assertTrue(post("System", "edit", "authSystem.code", code, "authSystem.name", name).contains("\"ok\""));
        return db.get(AuthSystem.class, "code", code);
    }

    private static AuthResource resource(String code, String name, AuthSystem sys, String operateIds) throws Exception {
        // Sending no resource id creates a new resource; operateIds is a comma-separated id list
        // such as "1" or "3,4", and the answer is not checked here.
        post("Resource", "edit", "authResource.code", code, "authResource.name", name, "authResource.disabled", "false",
            "authResource.authSystem.id", "" + sys.getId(), "operateIds", operateIds);
        return db.get(AuthResource.class, "code", code);
    }

    private static AuthOperate operate(String code) throws Exception {
        // The operate's name is set equal to its code, so later asserts can find it by either.
        post("Operate", "edit", "authOperate.code", code, "authOperate.name", code);
        return db.get(AuthOperate.class, "code", code);
    }

    /** Whether the row of entity with that id has its create time and (changed) its change time. */
    private static boolean times(String entity, int id, boolean changed) {
        // The count is 1 only when the row exists, has a create time, and its change time matches
        // the flag; the tests expect no change time right after creation and one after a second
        // edit; the entity name is concatenated into the query while the id is bound as a
        // parameter.
        return db.count("select count(e) from " + entity + " e where e.id = :id and e.createTime is not null and e.changeTime is "
            + (changed ? "not null" : "null"), Collections.<String, Object>singletonMap("id", id)) == 1;
    }

    private static String msg(String answer) throws Exception {
        // Failure answers are JSON objects whose "msg" field carries the text shown to the user.
        return new JSONObject(answer).getString("msg");
    }

    @Test
    public void systemEditViewIsExistAndTree() throws Exception {
        // The name "S " plus nanoTime has a space and lower/upper case letters, which the isExist
        // checks below rely on.
        String code = code("s"), name = code("S ");
        AuthSystem sys = system(code, name);
        assertTrue(times("AuthSystem", sys.getId(), false));
        // Posting again with the id edits the same row, which gives it a change time, so the check
        // that follows must fail.
        post("System", "edit", "authSystem.id", "" + sys.getId(), "authSystem.code", code, "authSystem.name", name);
        assertFalse(times("AuthSystem", sys.getId(), false));
        assertTrue(b.get("/authSystemAction!getById.action?id=" + sys.getId()).body.contains("value=\"" + code + "\""));
        // As asserted, isExist answers "true" when the name matches the given old name ignoring
        // case (here upper-cased), "false" when another name is given and the name is taken, and
        // "true" for an unused name with no old name.
        assertEquals("true", post("System", "isExist", "authSystem.name", name, "name", name.toUpperCase()));
        assertEquals("false", post("System", "isExist", "authSystem.name", name, "name", "before"));
        assertEquals("true", post("System", "isExist", "authSystem.name", name + "x"));
        assertTrue(post("System", "getSystemTreeJson").contains("{\"id\":" + sys.getId() + ",\"text\":\"" + name + "\"}"));
    }

    @Test
    public void systemDeleteIsRefusedWhileAnyHasResources() throws Exception {
        // Two systems are made but only "full" gets a resource, so the refusal must come from the
        // resource.
        AuthSystem full = system(code("s"), "full"), empty = system(code("s"), "empty");
        AuthResource res = resource(code("r"), "r", full, "1");
        // The expected refusal text is read from the configured messages by key rather than
        // hard-coded.
        String refused = ApplicationContextUtil.getValue("auth_sys_containMenuPrompt");
        assertEquals(refused, msg(post("System", "delById", "id", "" + full.getId())));
        // Deleting both ids at once is refused as a whole, so the empty system also survives, as
        // the next lines check.
        assertEquals(refused, msg(post("System", "delByIds", "ids", empty.getId() + "," + full.getId())));
        assertNotNull(db.get(AuthSystem.class, empty.getId()));
        assertNotNull(db.get(AuthSystem.class, full.getId()));
        // Once the resource is gone, neither system holds resources and both deletes go through.
        post("Resource", "delById", "id", "" + res.getId());
        post("System", "delById", "id", "" + empty.getId());
        assertNull(db.get(AuthSystem.class, empty.getId()));
        post("System", "delByIds", "ids", "" + full.getId());
        assertNull(db.get(AuthSystem.class, full.getId()));
    }

    @Test
    public void comboArrays() throws Exception {
        // The name embeds a ${...} key; the combo array pairs the raw name with the name where
        // that key is replaced by its configured text.
        String name = "${auth_menu_role}" + System.nanoTime();
        AuthSystem sys = system(code("s"), name);
        assertTrue(post("System", "getSysComboArray").contains("[\"" + name + "\",\"" + name.replace("${auth_menu_role}",
            ApplicationContextUtil.getValue("auth_menu_role")) + "\"]"));
        // Two resources share one name under the same system, and the resource combo array is
        // expected to list that name only once.
        resource(code("r"), "${auth_menu_user}", sys, "1");
        resource(code("r"), "${auth_menu_user}", sys, "2");
        assertEquals("[[\"${auth_menu_user}\",\"" + ApplicationContextUtil.getValue("auth_menu_user") + "\"]]",
            post("System", "getResComboArray", "sysName", name));
        // Relies on the stored AuthUser resource; its operate combo must list the login and logout
        // keys and the "edit" operate, but not the "browse" operate.
        AuthResource user = db.get(AuthResource.class, "code", "AuthUser");
        String ops = post("System", "getOpComboArray", "sysName", user.getAuthSystem().getName(), "resName", user.getName());
        for (String key : new String[] {"base_login_entity", "common_head_logout"}) {
            assertTrue(ops.contains("[\"${" + key + "}\",\"" + ApplicationContextUtil.getValue(key) + "\"]"));
        }
        assertTrue(ops.contains("[\"" + db.get(AuthOperate.class, "code", "edit").getName() + "\""));
        assertFalse(ops.contains("\"" + db.get(AuthOperate.class, "code", "browse").getName() + "\""));
    }

    @Test
    public void resourceJobs() throws Exception {
        AuthSystem sys = system(code("s"), "res");
        AuthOperate op1 = operate(code("o")), op2 = operate(code("o"));
        String code = code("r");
        AuthResource res = resource(code, code, sys, op1.getId() + "," + op2.getId());
        assertTrue(times("AuthResource", res.getId(), false));
        String view = b.get("/authResourceAction!getById.action?id=" + res.getId()).body;
        assertTrue(view.contains(op1.getName()) && view.contains(op2.getName()) && view.contains("value=\"" + code + "\""));
        // The order of ids in the operateIds field is not fixed, so the regex accepts either
        // order; (?s) lets .* span the page's line breaks.
        assertTrue(view.matches("(?s).*name=\"operateIds\" value=\"(" + op1.getId() + "," + op2.getId() + "|"
            + op2.getId() + "," + op1.getId() + ")\".*"));
        // The second edit keeps only op1, which also sets the change time checked next.
        post("Resource", "edit", "authResource.id", "" + res.getId(), "authResource.code", code, "authResource.name", code,
            "authResource.authSystem.id", "" + sys.getId(), "operateIds", "" + op1.getId());
        assertFalse(times("AuthResource", res.getId(), false));
        assertEquals("true", post("Resource", "isExist", "authResource.name", code, "name", code));
        assertEquals("false", post("Resource", "isExist", "authResource.name", code));
        // The system is new, so its resource list must be exactly this one entry with id, name and
        // code.
        assertEquals("[{\"id\":" + res.getId() + ",\"name\":\"" + code + "\",\"code\":\"" + code + "\"}]",
            post("Resource", "getAllJsonData", "systemId", "" + sys.getId()));
        AuthResource other = resource(code("r"), "x", sys, "1");
        // Deleting both ids together must leave the system with an empty list.
        post("Resource", "delByIds", "ids", res.getId() + "," + other.getId());
        assertEquals("[]", post("Resource", "getAllJsonData", "systemId", "" + sys.getId()));
    }

    @Test
    public void operateJobsAndOperateByCode() throws Exception {
        String code = code("o");
        AuthOperate op = operate(code);
        assertTrue(times("AuthOperate", op.getId(), false));
        assertTrue(b.get("/authOperateAction!getById.action?id=" + op.getId()).body.contains("value=\"" + code + "\""));
        IAuthOperateBiz biz = ApplicationContextUtil.getBean(IAuthOperateBiz.class);
        // Fetched before the rename, so the asserts below can show what getOperateByCode hands
        // back afterwards.
        AuthOperate cached = biz.getOperateByCode(code);
        post("Operate", "edit", "authOperate.id", "" + op.getId(), "authOperate.code", code, "authOperate.name", "renamed");
        assertFalse(times("AuthOperate", op.getId(), false));
        // As asserted, the same object comes back after the HTTP rename and still carries the old
        // name, so a rename does not reach what getOperateByCode returns.
        assertSame(cached, biz.getOperateByCode(code));
        assertEquals(code, cached.getName());
        assertTrue(post("Operate", "getTreeJson").contains("{\"id\":" + op.getId() + ",\"text\":\"renamed\"}"));
        // "login" yields an operate with a ${...} key as name and no id, and an unknown code
        // yields null.
        assertEquals("${base_login_entity}", biz.getOperateByCode("login").getName());
        assertNull(biz.getOperateByCode("login").getId());
        assertNull(biz.getOperateByCode(code("none")));
        AuthOperate other = operate(code("o"));
        post("Operate", "delById", "id", "" + op.getId());
        assertNull(db.get(AuthOperate.class, op.getId()));
        post("Operate", "delByIds", "ids", "" + other.getId());
        assertNull(db.get(AuthOperate.class, other.getId()));
    }

    @Test
    public void getAllOfEachThroughTheListMechanismAndTheAddViews() throws Exception {
        AuthSystem sys = system(code("s"), "list");
        String[] codes = {sys.getCode(), resource(code("r"), "list", sys, "1").getCode(), operate(code("o")).getCode()};
        String[] names = {"System", "Resource", "Operate"};
        for (int i = 0; i < names.length; i++) {
            // rows=1000 requests a page large enough to hold the new row among existing ones; the
            // bare action URL must show an "Add " heading.
            assertTrue(b.get("/auth" + names[i] + "Action!getAll.action?rows=1000").body.contains(codes[i]));
            assertTrue(b.get("/auth" + names[i] + "Action.action").body.contains("<h1>Add "));
        }
    }
}
