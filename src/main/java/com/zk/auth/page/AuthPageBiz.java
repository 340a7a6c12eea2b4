/*
 * Adapts the IAuthPageBiz contract to AuthPageUtil. Each call builds a fresh AuthPageUtil and
 * passes its arguments straight through. Checked failures are wrapped in ZKBusinessException, so
 * callers only deal with one unchecked type. The injected generic biz is handed on only for pager
 * responses.
 */
package com.zk.auth.page;

import com.zk.common.auth.IAuthPageBiz;
import com.zk.common.bean.PagerBean;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.exception.ZKBusinessException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description 接入权限控制
 */
public class AuthPageBiz implements IAuthPageBiz {

	/**
	 * Injected by Spring; when the class is built outside the container this stays null and
	 * responsePagerData passes null on.
	 */
	@Autowired
	private ICommonGenericBiz commonGenericBiz;

	public AuthPageBiz() {
	}

	/**
	 * @Description 返回json数据
	 * @param request
	 * @param response
	 * @param pager
	 * @param object
	 * @param packageName
	 * @return void
	 */
	public void responsePagerData(HttpServletRequest request, HttpServletResponse response, PagerBean pager, Object object, String packageName) {
		try {
			new AuthPageUtil().responsePagerData(request, response, pager, this.commonGenericBiz, object, packageName);
		} catch (Exception e) {
			throw new ZKBusinessException(e);
		}
	}

	/**
	 * No wrapping here, so any runtime failure from the filter reaches the caller unchanged.
	 */
	public void filterXMLByShiro(Element page, String actionName) {
		new AuthPageUtil().filterXMLByShiro(page, actionName);
	}

	public String getPageXML(String xmlPath, String page, String actionName, HttpServletRequest request) {
		try {
			return new AuthPageUtil().getPageXML(xmlPath, page, actionName, request);
		} catch (Exception e) {
			throw new ZKBusinessException(e);
		}
	}

	public Map<String, String> getGridHeader(String xmlPath, String actionName, HttpServletRequest request) {
		try {
			return new AuthPageUtil().getGridHeader(xmlPath, actionName, request);
		} catch (Exception e) {
			throw new ZKBusinessException(e);
		}
	}

}
