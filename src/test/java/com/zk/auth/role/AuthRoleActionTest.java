/*
 * Checks the role administration of AuthRoleAction over HTTP as admin: creating and editing roles
 * with assigned permissions, deleting, the edit and assignment pages, name and remark checks, the
 * permission tree, the cached external permission tree, and the role and system lists. Permissions
 * are picked by the ids of tree nodes from getTreeLists for the base system. node() finds a
 * resource by its id suffix, and ops() finds operations by the underscore in their ids. The stored
 * result is read back as the sorted set of action strings of a role, and every role name is made
 * unique with System.nanoTime.
 */
package com.zk.auth.role;

import static org.junit.Assert.*;

import com.zk.auth.TestApp;
import com.zk.auth.biz.impl.AuthRolePermissionBiz;
import com.zk.auth.entity.AuthResource;
import com.zk.auth.entity.AuthRole;
import com.zk.auth.entity.AuthRolePermission;
import com.zk.auth.entity.AuthSystem;
import com.zk.auth.innerinvoke.bean.AuthRoleBean;
import com.zk.auth.innerinvoke.impl.AuthRoleInnerInvoke;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.Redis;

import java.lang.reflect.Field;
import java.util.*;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.Advised;

/** The role jobs of AuthRoleAction over HTTP, signed in as admin. */
public class AuthRoleActionTest {
    /**
     * Admin session shared by all tests; every post goes through it.
     */
    private static TestApp.Browser b;
    private static ICommonGenericBiz db;
    /**
     * Database id of the AuthSystem with code base; trees are always requested for this system.
     */
    private static int baseId;

    @BeforeClass
    public static void signIn() throws Exception {
        TestApp.start();
        b = new TestApp.Browser().signIn("admin", "admin");
        db = ApplicationContextUtil.getBean(ICommonGenericBiz.class);
        baseId = db.get(AuthSystem.class, "code", "base").getId();
    }

    private static String post(String path, String... fields) throws Exception {
        return b.post("/authRoleAction!" + path + ".action", fields).body;
    }

    /** Creates a role (as the edit form does) with the given assignId; returns it. */
    private static AuthRole role(String name, String assignId) throws Exception {
        // An empty outPermissionIds means no external permissions; isBuildIn is posted as false.
        post("edit", "authRole.name", name, "authRole.remark", name, "authRole.isBuildIn", "false",
            "assignId", assignId, "outPermissionIds", "");
        return db.get(AuthRole.class, "name", name);
    }

    private static JSONObject tree(Object roleId) throws Exception {
        // roleId is sent as text; tests pass "" when they only need node ids.
        return new JSONObject(post("getTreeLists", "roleId", String.valueOf(roleId), "systemId", "" + baseId));
    }

    /** The tree node of the resource with that code (null when left out), found by id suffix. */
    private static JSONObject node(JSONObject parent, String code) throws Exception {
        // Node ids end in -<resource id>; the search is depth-first and returns the first match,
        // or null.
        String suffix = "-" + db.get(AuthResource.class, "code", code).getId();
        JSONArray items = parent.getJSONArray("item");
        for (int i = 0; i < items.length(); i++) {
            JSONObject n = items.getJSONObject(i);
            // A node whose id does not match is searched into when it has children.
            JSONObject found = n.getString("id").endsWith(suffix) ? n : n.has("item") ? node(n, code) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Ids of the operations of a node. */
    private static List<String> ops(JSONObject node) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < node.getJSONArray("item").length(); i++) {
            String id = node.getJSONArray("item").getJSONObject(i).getString("id");
            // Operation ids contain an underscore and child resource ids do not, which the
            // AuthManage check below also relies on.
            if (id.contains("_")) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static Set<String> actions(int roleId) {
        // TreeSet collapses duplicate action strings and sorts them, so two sets compare by
        // content.
        Set<String> set = new TreeSet<String>();
        for (AuthRolePermission p : db.findBy(AuthRolePermission.class, "authRole.id", roleId)) {
            set.add(p.getActions());
        }
        return set;
    }

    private static long count(String hql, int roleId) {
        // Binds the role id to :id for a count query.
        return db.count(hql, Collections.<String, Object>singletonMap("id", roleId));
    }

    /**
     * Creates a role from the AuthUser operations, the first AuthRole operation and two external
     * ids, with a recording AuthRoleInnerInvoke swapped in. It then edits the role down to one
     * operation and checks that the old permissions are replaced while the group link stays.
     */
    @Test
    public void editStoresActionsReplacesOldOnesKeepsGroupsAndCallsInnerInvoke() throws Exception {
        String name = "role" + System.nanoTime();
        List<String> user = ops(node(tree(""), "AuthUser")), roleOps = ops(node(tree(""), "AuthRole"));
        assertTrue(node(tree(""), "AuthUser").toString().contains("\"text\":\"Edit\""));
        // The bean is a Spring proxy, so the target object is fetched to change its private field
        // by reflection.
        Object biz = ((Advised) ApplicationContextUtil.getBean(AuthRolePermissionBiz.class)).getTargetSource().getTarget();
        Field field = AuthRolePermissionBiz.class.getDeclaredField("authRoleInnerInvoke");
        field.setAccessible(true);
        Object invoke = field.get(biz);
        final List<AuthRoleBean> seen = new ArrayList<AuthRoleBean>();
        // Records each bean instead of doing the real inner call; the finally block puts the
        // original back.
        field.set(biz, new AuthRoleInnerInvoke() {
            @Override
            public void edit(AuthRoleBean bean) {
                seen.add(bean);
            }
        });
        try {
            // Strips brackets and spaces from the list's toString, e.g. [1_2, 1_3] becomes
            // 1_2,1_3, then appends one AuthRole operation.
            String assign = user.toString().replaceAll("[\\[\\] ]", "") + "," + roleOps.get(0);
            post("edit", "authRole.name", name, "authRole.remark", "r", "authRole.isBuildIn", "false", "assignId", assign,
                "outPermissionIds", "171-AuthGroup,172-AuthGroup");
            AuthRole role = db.get(AuthRole.class, "name", name);
            assertEquals(1, count("select count(r) from AuthRole r where r.id = :id and r.createTime is not null",
                role.getId()));
            Set<String> first = actions(role.getId());
            // The set holds six more actions than there are AuthUser operations; the check below
            // names system, resource and external entries among them.
            assertEquals(user.size() + 6, first.size());
            assertTrue(first.containsAll(Arrays.asList("base:sys", "base:AuthUser:res", "base:AuthUser",
                "base:AuthUser:browse", "base:AuthRole:res", "base:AuthRole:browse", "AuthGroup:sys")));
            b.post("/authGroupAction!edit.action", "authGroup.name", name, "authGroup.remark", name, "roleIds",
                "" + role.getId());
            // An edit by id returns ok and replaces the permission set with the actions of the
            // single AuthRole operation.
            assertTrue(post("edit", "authRole.id", "" + role.getId(), "authRole.name", name, "authRole.remark", "r",
                "assignId", roleOps.get(0), "outPermissionIds", "").contains("\"ok\""));
            assertEquals(new TreeSet<String>(Arrays.asList("base:sys", "base:AuthRole:res", "base:AuthRole:browse")),
                actions(role.getId()));
            assertEquals(1, count("select count(r) from AuthRole r where r.id = :id and r.changeTime is not null",
                role.getId()));
            // The group linked before the edit still holds the role.
            assertEquals(1, count("select count(g) from AuthGroup g join g.authRoleSet r where r.id = :id", role.getId()));
            assertEquals("add", seen.get(0).getOperation());
            assertEquals("edit", seen.get(1).getOperation());
            // The first call, the add, carried the external permission ids exactly as posted.
            assertArrayEquals(new String[] {"171-AuthGroup", "172-AuthGroup"}, seen.get(0).getPermissionIds());
        } finally {
            field.set(biz, invoke);
        }
    }

    /**
     * A batch delete is refused as a whole when any role in it belongs to a group, so free
     * survives; a batch of two unlinked roles is deleted.
     */
    @Test
    public void delIsRefusedWhileAnyRoleHasAGroup() throws Exception {
        AuthRole linked = role("linked" + System.nanoTime(), ""), free = role("free" + System.nanoTime(), "");
        b.post("/authGroupAction!edit.action", "authGroup.name", linked.getName(), "authGroup.remark", "x", "roleIds",
            "" + linked.getId());
        String ids = free.getId() + "," + linked.getId();
        assertEquals(ApplicationContextUtil.getValue("auth_role_containUserPrompt"),
            new JSONObject(post("del", "ids", ids)).getString("msg"));
        assertNotNull(db.get(AuthRole.class, free.getId()));
        AuthRole other = role("other" + System.nanoTime(), "");
        assertTrue(post("del", "ids", free.getId() + "," + other.getId()).contains("\"ok\""));
        assertNull(db.get(AuthRole.class, free.getId()));
        assertNull(db.get(AuthRole.class, other.getId()));
    }

    @Test
    public void editAndAssignViews() throws Exception {
        AuthRole role = role("view" + System.nanoTime(), "");
        // getById fills the edit form with the role's name.
        assertTrue(b.get("/authRoleAction!getById.action?id=" + role.getId()).body.contains("value=\"" + role.getName()));
        String own = b.get("/authRoleAction!getByIdForAuthRold.action?id=" + role.getId()).body;
        assertTrue(own.contains("value=\"" + role.getName()) && own.contains("assignRoleId = '" + role.getId()));
        String assign = b.get("/authRoleAction!getAuthRoleAssign.action?roleId=" + role.getId()).body;
        assertTrue(assign.contains("Role permissions") && assign.contains("assignRoleId = '" + role.getId()));
        assertTrue(b.get("/authRoleAction.action").body.contains("Add role"));
    }

    @Test
    public void isExistLetsTheRecordsOwnValuePass() throws Exception {
        String name = "exist" + System.nanoTime();
        role(name, "");
        assertEquals("true", post("isExist", "authRole.name", name, "rolename", name.toUpperCase()));
        assertEquals("false", post("isExist", "authRole.name", name, "rolename", "before"));
        assertEquals("true", post("isExist", "authRole.name", name + "x", "rolename", "before"));
        assertEquals("true", post("isExist", "authRole.remark", name, "remark", name));
        assertEquals("false", post("isExist", "authRole.remark", name, "remark", "before"));
    }

    /**
     * Builds a role from the first and third AuthUser operations and adds a disabled resource,
     * then reads the role's tree. The disabled resource and AuthClientDetails are absent, and only
     * positions 0 and 2 under AuthUser are checked. Under AuthManage, operations come first in
     * ascending operation id, followed by at least one child resource.
     */
    @Test
    public void treeChecksTheRolesActionsAndLeavesOutDisabledAndUnpermittedResources() throws Exception {
        List<String> user = ops(node(tree(""), "AuthUser"));
        AuthRole role = role("tree" + System.nanoTime(), user.get(0) + "," + user.get(2));
        String code = "off" + System.nanoTime();
        b.post("/authResourceAction!edit.action", "authResource.code", code, "authResource.name", code,
            "authResource.authSystem.id", "" + baseId, "authResource.disabled", "true", "operateIds", "1");
        JSONObject tree = tree(role.getId());
        assertNull(node(tree, code));
        assertNull(node(tree, "AuthClientDetails"));
        JSONArray items = node(tree, "AuthUser").getJSONArray("item");
        for (int i = 0; i < items.length(); i++) {
            assertEquals(i == 0 || i == 2, items.getJSONObject(i).has("checked"));
        }
        JSONArray manage = node(tree, "AuthManage").getJSONArray("item");
        int lastOp = 0;
        boolean child = false;
        for (int i = 0; i < manage.length(); i++) {
            // An id with an underscore splits into two parts and is an operation; a single part
            // means a child resource.
            String[] id = manage.getJSONObject(i).getString("id").split("_");
            assertFalse(child && id.length == 2);
            child = id.length == 1;
            if (!child) {
                assertTrue(Integer.parseInt(id[1]) > lastOp);
                lastOp = Integer.parseInt(id[1]);
            }
        }
        assertTrue(child);
        // Deletes the disabled resource again, so it does not stay in later trees.
        b.post("/authResourceAction!delById.action", "id", "" + db.get(AuthResource.class, "code", code).getId());
    }

    /**
     * Without a roleId, getOutPermission serves OUTMENU from Redis when it is present and
     * otherwise builds the tree and stores it. With a roleId it builds the tree for that role,
     * which here has no items.
     */
    @Test
    public void outPermissionTreeIsCachedWithoutRoleAndBuiltForARole() throws Exception {
        Redis redis = Redis.getInstance();
        // A planted value proves the cache is read rather than rebuilt.
        redis.setJson("OUTMENU", new JSONObject("{\"id\":0,\"item\":[{\"id\":\"cached\"}]}"));
        assertTrue(new JSONObject(post("getOutPermission")).getString("msg").contains("cached"));
        redis.del("OUTMENU");
        String empty = "{\"id\":0,\"item\":[]}";
        assertEquals(empty, new JSONObject(post("getOutPermission")).getString("msg"));
        assertEquals(empty, redis.getJson("OUTMENU").toString());
        JSONObject forRole = new JSONObject(post("getOutPermission", "roleId", "1"));
        assertEquals("ok", forRole.getString("ret"));
        assertEquals(empty, forRole.getString("msg"));
    }

    /**
     * getRoleTreeJson lists the new role but not id 1. getAuthSystemList echoes the roleId and
     * lists base but not a newly added system.
     */
    @Test
    public void roleTreeAndSystemList() throws Exception {
        AuthRole role = role("sys" + System.nanoTime(), "");
        String roles = post("getRoleTreeJson");
        assertTrue(roles.contains("\"id\":" + role.getId() + ",") && !roles.contains("\"id\":1,"));
        String code = "zz" + System.nanoTime();
        b.post("/authSystemAction!edit.action", "authSystem.code", code, "authSystem.name", code);
        JSONObject data = new JSONObject(post("getAuthSystemList", "roleId", "7")).getJSONObject("data");
        assertEquals("7", data.getString("roleId"));
        String systems = data.getJSONArray("sysArr").toString();
        assertTrue(systems.contains("\"id\":" + baseId + ",") && !systems.contains(code));
    }

    @Test
    public void getAllListsTheRolesThatAreNotBuiltIn() throws Exception {
        AuthRole role = role("list" + System.nanoTime(), "");
        // The rows contain the new role but not id 1.
        JSONObject page = new JSONObject(b.get("/authRoleAction!getAll.action?rows=1000").body);
        String rows = page.getJSONArray("rows").toString();
        assertTrue(rows.contains(role.getName()) && !rows.contains("\"id\":1,"));
    }
}
