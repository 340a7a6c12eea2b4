package com.zk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zk.auth.biz.IAuthUserBiz;
import com.zk.auth.init.bean.XmlDataParser;
import com.zk.common.util.ApplicationContextUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the module's own layer that the jobs rest on: the case-insensitive user lookup and the
 * load of conf/authData-*.xml.
 */
public class BuildLayerTest {

    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
    }

    @Test
    public void userLookupIgnoresCaseAndKeepsQuotesInTheName() {
        IAuthUserBiz userBiz = ApplicationContextUtil.getBean(IAuthUserBiz.class);
        assertEquals(Integer.valueOf(1), userBiz.getNoCaseSensitive("ADMIN").getId());
        assertNull(userBiz.getNoCaseSensitive("x' or '1'='1"));
    }

    @Test
    public void aDuplicateGroupOrRoleStopsTheLoad() {
        XmlDataParser parser = new XmlDataParser();
        parser.initXmlData();
        try {
            // the same files again: every group and role id and name is now a duplicate
            parser.initXmlData();
            fail("duplicates were loaded");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("duplicate group id or name"));
        }
    }
}
