/*
 * Exports the auth data to initAuthDataTemp.xml in the class path, adds an empty second system to
 * the file, then reads the file back with getAuthList and sorts the entries by type. Checks that
 * both systems come back and that the AuthClientDetails resource keeps its system, its parent
 * resource and its operations. The finally block deletes the file whether the checks pass or fail.
 */
package com.zk.auth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zk.auth.TestApp;
import com.zk.auth.entity.AuthOperate;
import com.zk.auth.entity.AuthResource;
import com.zk.auth.entity.AuthSystem;
import com.zk.common.util.ClassUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The auth data export: initAuthDataTemp.xml written from the webapp's menus and page files, and read back.
 */
public class AuthCreateAuthDataUtilTest {

    @Test
    public void exportWritesWhatGetAuthListReadsBack() throws Exception {
        TestApp.start();
        File file = new File(ClassUtil.getClassPath() + "initAuthDataTemp.xml");
        try {
            new AuthCreateAuthDataUtil().createAuthXMLFile();
            assertTrue(file.isFile());
            // a second system whose menu file was missing: it has no resources
            String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            // Inserts the empty system after each closing system tag and rewrites the file in
            // UTF-8 before it is read back.
            Files.write(file.toPath(), xml.replace("</system>", "</system><system id=\"2\" code=\"other\" name=\"other\"/>")
                .getBytes("UTF-8"));
            Map<Integer, String> operates = new HashMap<Integer, String>();
            Map<String, AuthResource> resources = new HashMap<String, AuthResource>();
            Set<String> systems = new HashSet<String>();
            List<Object> authList = new AuthCreateAuthDataUtil().getAuthList();
            // No entry of the list may be null, even for the system that has no resources.
            assertFalse(authList.contains(null));
            // Entries other than operations and systems are taken to be resources and keyed by
            // code.
            for (Object o : authList) {
                if (o instanceof AuthOperate) {
                    operates.put(((AuthOperate) o).getId(), ((AuthOperate) o).getCode());
                } else if (o instanceof AuthSystem) {
                    systems.add(((AuthSystem) o).getCode());
                } else {
                    resources.put(((AuthResource) o).getCode(), (AuthResource) o);
                }
            }
            assertEquals(new HashSet<String>(Arrays.asList("base", "other")), systems);
            AuthResource client = resources.get("AuthClientDetails");
            assertEquals("base", client.getAuthSystem().getCode());
            assertEquals("AuthManage", client.getParentResource().getCode());
            Set<String> codes = new HashSet<String>();
            // The resource's operations are turned into codes by id, through the operations read
            // from the same list.
            for (AuthOperate operate : client.getAuthOperateSet()) {
                codes.add(operates.get(operate.getId()));
            }
            assertTrue(codes.containsAll(Arrays.asList("browse", "add", "edit", "del", "getToken", "viewApi")));
        } finally {
            file.delete();
        }
    }
}
