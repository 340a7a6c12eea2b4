/*
 * Drives the group action over HTTP as admin: it creates a parent and a child group with a user in
 * the child, then checks the edit page, name checks, trees and the parent-loop check. It renames
 * the child with "integate.enabled" set and confirms the user sees the new name. The delete rules
 * are then checked in turn: a group with sub-groups, one with users, and an administrator group
 * are each refused, after which child then parent delete cleanly. Names share a per-run prefix,
 * and the role id is read once in boot.
 */
package com.zk.auth.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zk.auth.TestApp;
import com.zk.auth.entity.AuthGroup;
import com.zk.auth.entity.AuthRole;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.util.ApplicationContextUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/** Groups (authGroupAction): edit, trees, checks and delete. */
public class AuthGroupActionTest {

    /**
     * Prefix from nanoTime mod 100000000, for example "gr12345678_", keeps names unique per run
     * and short.
     */
    private static final String P = "gr" + System.nanoTime() % 100000000 + "_";

    private static TestApp.Browser admin;

    /**
     * Id of the role whose remark is "userManager", kept as text to pass as roleIds.
     */
    private static String role;

    @BeforeClass
    public static void boot() throws Exception {
        TestApp.start();
        admin = new TestApp.Browser().signIn("admin", "admin");
        role = "" + ApplicationContextUtil.getBean(ICommonGenericBiz.class)
            .get(AuthRole.class, "remark", "userManager").getId();
    }

    private static String edit(String... fields) throws Exception {
        return admin.post("/authGroupAction!edit.action", fields).body;
    }

    private static int id(String name) {
        return ApplicationContextUtil.getBean(ICommonGenericBiz.class).get(AuthGroup.class, "name", name).getId();
    }

    private static String get(String path) throws Exception {
        return admin.get("/authGroupAction!" + path).body;
    }

    @Test
    public void editTreesChecksAndDelete() throws Exception {
        assertTrue(admin.get("/authGroupAction.action").body.contains("Add group"));
        edit("authGroup.name", P + "p", "authGroup.isBuildIn", "false", "roleIds", role);
        int p = id(P + "p");
        edit("authGroup.name", P + "c", "authGroup.isBuildIn", "false", "authGroup.parentGroup.id", "" + p, "roleIds", role);
        int c = id(P + "c");
        // Adding a user to the child makes the later delete of the child fail until the user is
        // removed.
        AuthUserActionTest.add(admin, P + "u", "" + c);
        String page = get("getById.action?id=" + c);
        // The child's edit page must show its role id and its parent's id.
        assertTrue(page, page.contains("name=\"roleIds\" value=\"" + role + "\"") && page.contains("value=\"" + p + "\""));
        assertEquals("false", get("isExist.action?authGroup.name=" + P + "p"));
        assertEquals("true", get("isExist.action?authGroup.name=" + P + "x"));
        assertTrue(get("getAllJsonData.action").contains("{\"id\":" + c + ",\"name\":\"" + P + "c\""));
        String parents = get("getParentGroupTreeJson.action?filterId=" + p);
        // Filtered by p, the parent tree holds the -1 root and the child but not p itself.
        assertTrue(parents, parents.contains("{\"id\":-1,") && parents.contains(P + "c") && !parents.contains(P + "p"));
        assertTrue(get("getGroupTreeJson.action").contains(
            "{\"id\":" + p + ",\"text\":\"" + P + "p\",\"item\":[{\"id\":" + c + ",\"text\":\"" + P + "c\"}]}"));
        // Making p a child of its own child c is answered "false", while c under p is answered
        // "true".
        assertEquals("false", get("isItself.action?id=" + p + "&authGroup.parentGroup.id=" + c));
        assertEquals("true", get("isItself.action?id=" + c + "&authGroup.parentGroup.id=" + p));

        // The property is set only around this edit and cleared in finally so other tests run
        // without it.
        System.setProperty("integate.enabled", "true");
        try {
            assertTrue(edit("authGroup.id", "" + c, "authGroup.name", P + "c2", "authGroup.isBuildIn", "false",
                "authGroup.parentGroup.id", "" + p, "roleIds", role).contains("\"ret\":\"ok\""));
        } finally {
            System.clearProperty("integate.enabled");
        }
        assertEquals(P + "c2", AuthUserActionTest.user(P + "u").getAuthGroupSet().iterator().next().getName());

        // Each refusal names its reason: p has sub-groups, c has users, and a group with remark
        // "administratorGroup" is an administrator group.
        assertTrue(admin.post("/authGroupAction!del.action", "id", "" + p).body.contains("sub-groups"));
        assertTrue(admin.post("/authGroupAction!del.action", "id", "" + c).body.contains("has users"));
        edit("authGroup.name", P + "a", "authGroup.remark", "administratorGroup", "roleIds", role);
        assertTrue(admin.post("/authGroupAction!del.action", "id", "" + id(P + "a")).body.contains("administrator group"));
        // The user is removed first, and the child goes before the parent, so both deletes answer
        // ok.
        admin.post("/authUserAction!del.action", "ids", "" + AuthUserActionTest.user(P + "u").getId());
        assertTrue(admin.post("/authGroupAction!del.action", "id", "" + c).body.contains("\"ret\":\"ok\""));
        assertTrue(admin.post("/authGroupAction!del.action", "id", "" + p).body.contains("\"ret\":\"ok\""));
        assertNull(ApplicationContextUtil.getBean(ICommonGenericBiz.class).get(AuthGroup.class, c));
        // a group with no role
        assertTrue(edit("authGroup.name", P + "n", "authGroup.isBuildIn", "false", "roleIds", "").contains("\"ret\":\"ok\""));
        assertTrue(admin.post("/authGroupAction!del.action", "id", "" + id(P + "n")).body.contains("\"ret\":\"ok\""));
    }
}
