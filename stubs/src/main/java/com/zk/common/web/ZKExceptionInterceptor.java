/*
 * Platform stand-in: the platform's Struts exception handling, which answers a business error
 * thrown by an action with its i18n'd message in the platform's JSON result.
 */
package com.zk.common.web;

import com.zk.common.exception.ZKBusinessException;
import com.zk.common.util.PageUtil;

import com.opensymphony.xwork2.Action;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts2.ServletActionContext;
import org.codehaus.jettison.json.JSONObject;

/**
 * Catches a ZKBusinessException (also as the cause of another exception) thrown while an action
 * runs and writes {"ret": code or "400", "msg": i18n'd message}; other exceptions go on.
 */
public class ZKExceptionInterceptor extends AbstractInterceptor {

    private static final long serialVersionUID = 1L;

    private final Logger logger = Logger.getLogger(this.getClass());

    @Override
    public String intercept(ActionInvocation invocation) throws Exception {
        try {
            return invocation.invoke();
        } catch (Exception e) {
            ZKBusinessException zbe = findBusinessException(e);
            if (zbe == null) {
                throw e;
            }
            logger.info("business exception: " + zbe.getMessage());
            writeError(zbe);
            return Action.NONE;
        }
    }

    private ZKBusinessException findBusinessException(Throwable e) {
        for (Throwable t = e; t != null; t = (t.getCause() == t) ? null : t.getCause()) {
            if (t instanceof ZKBusinessException) {
                return (ZKBusinessException) t;
            }
        }
        return null;
    }

    private void writeError(ZKBusinessException zbe) throws Exception {
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        String msg = zbe.getMessage() == null ? "" : PageUtil.i18n(request, zbe.getMessage());
        JSONObject json = new JSONObject();
        json.put("ret", zbe.getCode() == null ? "400" : zbe.getCode());
        json.put("msg", msg);
        if (!response.isCommitted()) {
            response.resetBuffer();
        }
        response.setContentType("application/json;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.print(json.toString());
        out.flush();
    }
}
