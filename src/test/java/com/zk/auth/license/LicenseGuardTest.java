/*
 * Checks the licence guard on an install without a licence, in three parts. A VisDoorAction bean
 * created through the context's bean factory runs only while the vis system is absent from
 * SystemXMLInit's list. The AuthClientDetails resource maps to the api module and is missing from
 * the role tree the signed-in superuser gets. AuthOperateUtil answers its module, licence, trial
 * and single-table-filter queries with unlicensed values. DoorFilter and NoFilter feed the
 * single-table filter map, one with an area filter and one with none.
 */
package com.zk.auth.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zk.auth.TestApp;
import com.zk.auth.bean.AuthSingleTableFilterSupport;
import com.zk.auth.entity.AuthResource;
import com.zk.auth.entity.AuthSystem;
import com.zk.auth.init.AuthLicenseFilterModuleInit;
import com.zk.auth.util.AuthOperateUtil;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.init.SystemXMLInit;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.vis.web.VisDoorAction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AuthUrlCheckInterceptor around a business module's action, the licence filter maps and
 * AuthOperateUtil, on an install without licence.
 */
public class LicenseGuardTest {

    /** A business bean with a single-table filter (AuthOperateUtil maps it at class load). */
    public static class DoorFilter implements AuthSingleTableFilterSupport {
        /**
         * One AREA filter on field areaId against id; the last test reads back its field as
         * "areaId".
         */
        public List<AuthSingleTable> getSingeleTableFilter() {
            return Collections.singletonList(new AuthSingleTable("areaId", "id", FilterTypeEnum.AREA));
        }
    }

    /** One without filter, which the map leaves out. */
    public static class NoFilter implements AuthSingleTableFilterSupport {
        public List<AuthSingleTable> getSingeleTableFilter() {
            return Collections.emptyList();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
    }

    @Test
    public void actionOfUnlicensedBusinessSystemIsNotRun() throws Exception {
        // createBean applies the context's autowiring and bean post-processors, so calls to list
        // pass through whatever wraps the action in the application.
        VisDoorAction action = ApplicationContextUtil.getContext().getAutowireCapableBeanFactory()
            .createBean(VisDoorAction.class);
        // Counter snapshot: the first call must run the action exactly once and return "list".
        int runs = VisDoorAction.runs;
        assertEquals("list", action.list());
        assertEquals(runs + 1, VisDoorAction.runs);
        // The private static systemList field is replaced outright, so the installed list itself
        // is never changed.
        Field systems = SystemXMLInit.class.getDeclaredField("systemList");
        systems.setAccessible(true);
        List<SystemXMLInit.SystemBean> installed = SystemXMLInit.getSystemList();
        List<SystemXMLInit.SystemBean> withVis = new ArrayList<SystemXMLInit.SystemBean>(installed);
        // With vis listed as installed but unlicensed, list returns null and the counter stays
        // unchanged, so the action body never ran.
        withVis.add(new SystemXMLInit.SystemBean("vis", "${vis_system}"));
        systems.set(null, withVis);
        try {
            assertNull(action.list());
            assertEquals(runs + 1, VisDoorAction.runs);
        } finally {
            // Restored in finally, wrapped unmodifiable, so a failed assertion cannot leave vis
            // installed for other tests.
            systems.set(null, Collections.unmodifiableList(installed));
        }
    }

    @Test
    public void unlicensedModuleIsHiddenFromTheSuperuser() throws Exception {
        // The licence filter map ties AuthClientDetails to the api module.
        assertEquals("api", AuthLicenseFilterModuleInit.filterResourceMap.get("AuthClientDetails"));
        ICommonGenericBiz generic = ApplicationContextUtil.getBean(ICommonGenericBiz.class);
        AuthSystem base = generic.get(AuthSystem.class, "code", "base");
        // Signs in as admin and fetches the role tree for the base system with an empty role id.
        String tree = new TestApp.Browser().signIn("admin", "admin")
            .get("/authRoleAction!getTreeLists.action?roleId=&systemId=" + base.getId()).body;
        // Tree nodes carry resource ids as "-<id>\"", so AuthUser's id must appear and
        // AuthClientDetails's must not.
        assertTrue(tree, tree.contains("-" + generic.get(AuthResource.class, "code", "AuthUser").getId() + "\""));
        assertFalse(tree, tree.contains("-" + generic.get(AuthResource.class, "code", "AuthClientDetails").getId() + "\""));
    }

    @Test
    public void operateUtilOnAnInstallWithoutLicence() throws Exception {
        // Only base counts as an installed module.
        assertEquals(Arrays.asList("base"), AuthOperateUtil.getSystemModule());
        assertTrue(AuthOperateUtil.isExistInSystemModule("base"));
        assertFalse(AuthOperateUtil.isExistInSystemModule("acc"));
        // pers counts as non-operational and passes checkModuleLicense without a licence, while
        // acc is refused. An action name such as "pers_person.action" with the second argument 1
        // also passes.
        assertTrue(AuthOperateUtil.isInNonOperationalModule("pers"));
        assertFalse(AuthOperateUtil.isInNonOperationalModule("acc"));
        assertFalse(AuthOperateUtil.isLicensed());
        assertTrue(AuthOperateUtil.checkModuleLicense("pers", 0, 0, null, null));
        assertFalse(AuthOperateUtil.checkModuleLicense("acc", 0, 0, null, null));
        assertTrue(AuthOperateUtil.checkModuleLicense("pers_person.action", 1, 0, null, null));
        // A base URL comes back unchanged, but once system.module lists acc an acc URL is turned
        // into "".
        assertEquals("/app/base_user.action?x=1", AuthOperateUtil.changeBackUrl("/app/base_user.action?x=1"));
        System.setProperty("system.module", "base,acc");
        try {
            assertEquals("", AuthOperateUtil.changeBackUrl("/app/acc_door.action"));
        } finally {
            // Cleared in finally so the module list does not leak to other tests.
            System.clearProperty("system.module");
        }
        // With no licence, the acc licence code is an empty string, ACC has no code, there is no
        // trial, and getTrialDate reports -2 with an empty day list.
        assertEquals(Collections.singletonMap("acc_license", ""), AuthOperateUtil.getModuleLicCode());
        assertFalse(AuthOperateUtil.isExistLicCode("ACC"));
        assertFalse(AuthOperateUtil.isInTrialDate());
        assertFalse(AuthOperateUtil.accModuleLicensed());
        assertEquals("{\"trialDate\":-2,\"trialDayList\":[]}", AuthOperateUtil.getTrialDate(null).toString());
        // DoorFilter is keyed by its class with its one filter; NoFilter, with an empty list, has
        // no key.
        assertEquals("areaId", AuthOperateUtil.getSingleTableFilterMap().get(DoorFilter.class).get(0).getField());
        assertFalse(AuthOperateUtil.getSingleTableFilterMap().containsKey(NoFilter.class));
    }
}
