/*
 * Signs the plain user of AuthPermUtilTest in on this thread and checks what AuthPageUtil and
 * IAuthPageBiz let that user see: licence conditions, dictionary labels, page elements and grid
 * columns. It ends with an admin browser session that checks the dashboard menu. signOut reuses
 * AuthPermUtilTest's cleanup, so no Shiro subject or Struts context stays bound after the test.
 */
package com.zk.auth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zk.auth.TestApp;
import com.zk.auth.page.AuthPageUtil;
import com.zk.common.auth.IAuthPageBiz;
import com.zk.common.util.ApplicationContextUtil;

import java.util.Arrays;
import java.util.ArrayList;

import org.apache.shiro.util.ThreadContext;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.After;
import org.junit.Test;

/**
 * AuthPageUtil and AuthPageBiz: licence conditions, dictionary values and page XML filtered by permission.
 */
public class AuthPageUtilTest {

    @After
    public void signOut() {
        new AuthPermUtilTest().signOut();
    }

    @Test
    public void pagesShowWhatTheUserMayUse() throws Exception {
        // Called directly because the BeforeClass of the other class does not run here; each call
        // stores two new areas and a new plain user.
        AuthPermUtilTest.data();
        AuthPermUtilTest.signIn(AuthPermUtilTest.plain.getUsername(), "pw1");
        AuthPageUtil util = new AuthPageUtil();
        // Conditions naming module base hold and those naming acc fail; a "true#" prefix leaves
        // the result to the licence part, and "||" holds when either side does.
        for (String shown : new String[] {"licModule==base", "true#licModule==base", "licModule==acc||licModule==base"}) {
            assertTrue(shown, util.isShowExtension(shown));
        }
        for (String hidden : new String[] {"licModule==acc", "true#licModule==acc", "licModule==acc||1!=1"}) {
            assertFalse(hidden, util.isShowExtension(hidden));
        }
        Element dictionary = DocumentHelper.createElement("dictionary");
        dictionary.setText("i15State");
        // A known dictionary value turns into its label, and an unknown one comes back unchanged.
        assertEquals("Active", util.getDeictionaryValue(dictionary, "1"));
        assertEquals("2", util.getDeictionaryValue(dictionary, "2"));

        Element page = DocumentHelper.parseText("<page><a shiro='base:AuthUser:edit'/><b shiro='base:AuthUser:del'/>"
            + "<c isShow='licModule==acc'/><d isShow='licModule==base'/></page>").getRootElement();
        // Removes the children whose shiro permission the user lacks or whose isShow condition
        // fails; the rest keep their order.
        util.filterXMLByShiro(page, null);
        ArrayList<String> kept = new ArrayList<String>();
        for (Object e : page.elements()) {
            kept.add(((Element) e).getName());
        }
        assertEquals(Arrays.asList("a", "d"), kept);

        IAuthPageBiz pageBiz = ApplicationContextUtil.getBean(IAuthPageBiz.class);
        String xml = pageBiz.getPageXML("base/xml/AuthUser.page.xml", "", "authUserAction", null);
        assertTrue(xml.contains("base:AuthUser:edit") && !xml.contains("base:AuthUser:add"));
        // The grid header keys come in the column order of the page file.
        assertEquals(Arrays.asList("username", "name", "email", "isActive"), new ArrayList<String>(
            pageBiz.getGridHeader("base/xml/AuthUser.page.xml", "authUserAction", null).keySet()));
        // Unbinds the plain user's subject from this thread before the admin browser session.
        ThreadContext.remove();

        // the dashboard menu of a superuser: the resource of the unlicensed module api is left out
        String menu = new TestApp.Browser().signIn("admin", "admin").get("/dashboard.action").body;
        assertTrue(menu.contains("list.action?res=AuthUser") && !menu.contains("list.action?res=AuthClientDetails"));
    }
}
