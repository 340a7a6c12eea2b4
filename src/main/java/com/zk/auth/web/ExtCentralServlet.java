/*
 * Serves /extcentral as a single JSON entry point that reads the request body as UTF-8 text,
 * parses it and routes it by its "sid" field. A sid of "login" goes straight to the login
 * resource. Any other sid must have three colon-separated parts: the second names a Spring bean
 * "<part>Resource", and the third names a public method on it that takes one JSONObject. Unless
 * that method carries the no-shiro annotation, the full sid must pass the permission check before
 * the method is invoked by reflection. Each outcome, failures included, is written back as one
 * JSON object.
 */
package com.zk.auth.web;

import com.zk.auth.aop.annotation.AuthResourceNoShiroAnnotation;
import com.zk.auth.resources.AuthLoginResource;
import com.zk.auth.util.AuthPermUtil;
import com.zk.common.util.ApplicationContextUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

/**
 * 
 * 资源统:用户认证<br>
 * 
 */
@WebServlet(name = "ExtCentralServlet", urlPatterns = "/extcentral", loadOnStartup = 1)
public class ExtCentralServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;

	private Logger logger = Logger.getLogger(ExtCentralServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// GET requests take the same path as POST, so a GET body is read and routed the same way.
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		JSONObject returnJson = null;

		String sid = null;
		// 尝试解析出JSON，失败则返回错误
		try {
			String jsonstr = readReqJson(req);
			// readReqJson returns an empty string rather than null for an empty body, so that case
			// yields code 1004 before any parsing.
			if(jsonstr == null || "".equals(jsonstr)){
				returnJson = initResponseJson(null, "1004", "Json is null");
				// 返回错误信息
				responseOutWithJson(returnJson, resp);
				return;
			}
			JSONObject json = JSONObject.fromObject(jsonstr);
			// 尝试解析出SID，失败则返回错误
			sid = json.optString("sid", null);
			if(sid == null){
				returnJson = initResponseJson(null, "1005", "Sid is null");
				// 返回错误信息
				responseOutWithJson(returnJson, resp);
				return;
			}

			ApplicationContext ac = ApplicationContextUtil.getContext();

			// 登录验证
			if("login".equals(sid)){
				AuthLoginResource resouce = ac.getBean(AuthLoginResource.class);
				returnJson = resouce.login(req, json);
				// 返回登录结果
				responseOutWithJson(returnJson, resp);
				return;
			}

			// For example, "x:user:list" gives three parts, bean "userResource" and method
			// list(JSONObject). "user:list" gives 1001, and so does "a:b:", because split drops
			// trailing empty strings.
			String[] sidarr = sid.split("\\:");
			if(sidarr.length != 3){// 无效SID
				returnJson = initResponseJson(sid, "1001", "Illegal sid");
				// 返回错误信息
				responseOutWithJson(returnJson, resp);
				return;
			}

			// 获取bean
			Object resourceBean = ac.getBean(sidarr[1] + "Resource");
			if(resourceBean == null){
				returnJson = initResponseJson(sid, "1003", "Illegal resource");
				// 返回错误信息
				responseOutWithJson(returnJson, resp);
				return;
			}

			// 查找要调用的方法
			Method method = resourceBean.getClass().getMethod(sidarr[2], JSONObject.class);

			// 校验接口
			AuthResourceNoShiroAnnotation anno = method.getAnnotation(AuthResourceNoShiroAnnotation.class);
			// The permission check receives the whole three-part sid, first part included.
			if(anno == null && !AuthPermUtil.isPermitted(sid)){
				returnJson = initResponseJson(sid, "1002", "No auth resource");
				// 返回错误信息
				responseOutWithJson(returnJson, resp);
				return;
			}

			// An exception thrown inside the target method arrives wrapped by invoke and falls to
			// the general handler as code 1000.
			returnJson = (JSONObject)method.invoke(resourceBean, json);

			// 返回调用结果
			responseOutWithJson(returnJson, resp);
			return;
		} catch (JSONException e) {// 无效JSON
			returnJson = initResponseJson(sid, "1006", "Illegal json");
			// 返回错误信息
			responseOutWithJson(returnJson, resp);
			return;
		} catch (NoSuchBeanDefinitionException e) {// 无效资源名称
			returnJson = initResponseJson(sid, "1003", "Illegal resource");
			// 返回错误信息
			responseOutWithJson(returnJson, resp);
			return;
		} catch (NoSuchMethodException e) {
			returnJson = initResponseJson(sid, "1003", "Illegal resource");
			// 返回错误信息
			responseOutWithJson(returnJson, resp);
			return;
		} catch (Exception e) {// 未知异常
			logger.error("", e);
			// This reply carries no sid, and its message is the exception's own text.
			returnJson = initResponseJson(null, "1000", e.getMessage());
			// 返回错误信息
			responseOutWithJson(returnJson, resp);
			return;

		}
	}

	/**
	 * 读取请求的JSON
	 * 
	 * @param req
	 * @return
	 * @throws Exception
	 */
	private String readReqJson(HttpServletRequest req) throws Exception{
		BufferedReader br = new BufferedReader(new InputStreamReader(req.getInputStream(), "utf-8"));
		StringBuffer sb = new StringBuffer();
		String temp;
		while ((temp = br.readLine()) != null) {
			// Lines are trimmed and joined with no separator, so a line break inside a JSON string
			// value disappears.
			sb.append(temp.trim());
		}
		return sb.toString();
	}

	/**
	 * 输出返回JSON
	 * 
	 * @param object
	 * @param resp
	 */
	private void responseOutWithJson(JSONObject object, HttpServletResponse resp) {
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("application/json;charset=utf-8");
		// An error_code of "1" marks a successful login: the returned JSESSIONID goes out as a
		// Set-Cookie header, and the code is rewritten to "0" before output.
		if("1".equals(object.getString("error_code"))){// 登陆成功
			resp.setHeader("Set-Cookie", "JSESSIONID="+object.getString("JSESSIONID"));
			object.put("error_code", "0");
			object.put("JSESSIONID", object.getString("JSESSIONID"));
		}
		PrintWriter out = null;
		try {
			out = resp.getWriter();
			out.append(object.toString());
		} catch (IOException e) {
			logger.error("", e);
		} finally {
			if (out != null) {
				// Closing the writer ends the response body after this single write.
				out.close();
			}
		}
	}

	/**
	 * 初始化返回JSON
	 * 
	 * @param sid
	 * @param errorCode
	 * @param errorMessage
	 * @return
	 */
	private JSONObject initResponseJson(String sid, String errorCode, String errorMessage){
		// Builds the sid, error_code and error_message reply used for each error path.
		JSONObject json = new JSONObject();
		json.put("sid", sid);
		json.put("error_code", errorCode);
		json.put("error_message", errorMessage);
		
		return json;
	}

}
