/*
 * Platform stand-in: the platform's page service, implemented by the auth module
 * (com.zk.common.auth).
 */
package com.zk.common.auth;

import com.zk.common.bean.PagerBean;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

/**
 * Grid data and page files filtered by the permissions of the signed-in user (see PageUtil).
 */
public interface IAuthPageBiz {

    /** Writes one page of the entities like object as JSON {"total":n,"rows":[...]}. */
    void responsePagerData(HttpServletRequest request, HttpServletResponse response, PagerBean pager, Object object,
            String packageName);

    /** Removes the elements of page the user may not see. */
    void filterXMLByShiro(Element page, String actionName);

    /** The page file at xmlPath (or its element with id page), filtered and translated, as XML text. */
    String getPageXML(String xmlPath, String page, String actionName, HttpServletRequest request);

    /** Grid column field to translated header of the page file at xmlPath. */
    Map<String, String> getGridHeader(String xmlPath, String actionName, HttpServletRequest request);
}
