/*
 * Platform stand-in: the platform's Struts 2 base action (com.zk.common.web).
 */
package com.zk.common.web;

import com.zk.common.exception.ZKBusinessException;
import com.zk.common.util.PageUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import com.opensymphony.xwork2.ActionSupport;

/**
 * Base of the module's actions: the servlet request and response (set by Struts), and the JSON
 * answers. writerRetResult(ret, msg) writes {"ret":ret,"msg":i18n of msg,"data":retJson}, where
 * retStr starts as "ok", msgStr as "${common_op_succeed}" and retJson as {};
 * writerRetResult(boolean) writes the bare JSON literal true or false.
 */
public class BaseAction extends ActionSupport implements ServletRequestAware, ServletResponseAware {

    private static final long serialVersionUID = 1L;

    protected Logger logger = Logger.getLogger(getClass());

    protected HttpServletRequest request;

    protected HttpServletResponse response;

    /** Result code written by writerRetResult: "ok" unless the action sets another. */
    protected String retStr = "ok";

    /** Message written by writerRetResult, may hold ${key} placeholders. */
    protected String msgStr = "${common_op_succeed}";

    /** Data written under "data" by writerRetResult. */
    protected JSONObject retJson = new JSONObject();

    @Override
    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public void setServletResponse(HttpServletResponse response) {
        this.response = response;
    }

    /**
     * Writes {"ret":ret,"msg":msg with ${key} translated,"data":retJson}.
     */
    protected void writerRetResult(String ret, String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("ret", ret);
            json.put("msg", PageUtil.i18n(request, msg));
            json.put("data", retJson);
            printWriter(json);
        } catch (JSONException e) {
            throw new ZKBusinessException(e);
        }
    }

    /**
     * Writes the JSON literal true or false (the answer remote form validation expects).
     */
    protected void writerRetResult(boolean ret) {
        printWriter(ret);
    }

    /**
     * Writes String.valueOf(object) with every ${key} translated as the JSON answer; returns null,
     * the action result that renders no view.
     */
    protected String printWriter(Object object) {
        getPrintWriter().write(PageUtil.i18n(request, String.valueOf(object)));
        return null;
    }

    /**
     * The response writer, with JSON content type in UTF-8.
     */
    protected PrintWriter getPrintWriter() {
        response.setContentType("application/json;charset=UTF-8");
        try {
            return response.getWriter();
        } catch (IOException e) {
            throw new ZKBusinessException(e);
        }
    }
}
