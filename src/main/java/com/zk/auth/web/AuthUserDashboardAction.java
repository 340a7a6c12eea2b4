/*
 * Lets the logged-in user choose, per system code, which resources appear as dashboard shortcuts,
 * restore the defaults, and fetch the selected and unselected resources as tree JSON. Both list
 * handlers go through resourceToTreeJSON, which keeps only resources the user holds a res
 * permission for and renames two known entries when a further permission is held.
 */
package com.zk.auth.web;

import com.zk.auth.biz.IAuthUserDashboardBiz;
import com.zk.auth.entity.AuthResource;
import com.zk.auth.entity.AuthUserDashboard;
import com.zk.auth.util.AuthPermUtil;
import com.zk.common.web.CrudAction;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * 自定义桌面Action
 */
@SuppressWarnings({ "unused", "rawtypes" })
@Scope("prototype")
@Controller
public class AuthUserDashboardAction extends CrudAction<AuthUserDashboard, IAuthUserDashboardBiz> {

	// Bound from the request for edit; the list handlers read the sysCode request parameter
	// instead.
	private String sysCode;

	// An ids value of "1,2,3" becomes [1,2,3] and an empty string an empty array, which save
	// receives as the whole new selection for sysCode and the current user. A null ids or a
	// non-numeric part throws out of the method, since nothing here catches it.
	@Override
	public String edit() {
		// 表单提交过来字符串格式为：1,2,3,4,5,6
		// 转换字符串类型为integer数组
		String[] idParts = "".equals(ids) ? new String[0] : ids.split(",");
		Integer[] resourceIds = new Integer[idParts.length];
		for (int i = 0; i < idParts.length; i++) {
			resourceIds[i] = Integer.parseInt(idParts[i]);
		}
		// 常用模块设置
		biz.save(sysCode, resourceIds, AuthPermUtil.getCurrentUser().getId());
		// 返回成功操作信息
		writerRetResult(retStr, msgStr);
		return null;
	}

	/**
	 * description: 恢复默认设置
	 */
	public String restoreDefault() {
		// Only the current user's id is passed, no sysCode.
		biz.saveRestoreDefault(AuthPermUtil.getCurrentUser().getId());
		writerRetResult(retStr, msgStr);
		return null;
	}

	/**
	 * Description: 获取未选中的资源节点
	 */
	public String getUnSelectedResLists() {
		// On any error the reply body is the text "false" instead of JSON, so callers must handle
		// both forms.
		try {
			List<AuthResource> resourceList = biz.getUnSelectedResList(request.getParameter("sysCode"), AuthPermUtil.getCurrentUser().getId());
			printWriter(resourceToTreeJSON(resourceList));
		} catch (Exception e) {
			logger.error("", e);
			printWriter("false");
		}
		return null;
	}

	/**
	 * Description: 获取已选中的资源节点
	 */
	public String getSelectedResLists() {
		try {
			List<AuthResource> resourceList = biz.getSelectedResList(request.getParameter("sysCode"), AuthPermUtil.getCurrentUser().getId());
			printWriter(resourceToTreeJSON(resourceList));
		} catch (Exception e) {
			logger.error("", e);
			printWriter("false");
		}
		return null;
	}

	/**
	 * Description: 将有权限的资源节点信息转换成JSON格式
	 */
	private JSONObject resourceToTreeJSON(List<AuthResource> resourceList) throws JSONException {
		JSONObject mainJson = new JSONObject();// 将封装所有模块的信息放入mainJson
		JSONArray resArray = new JSONArray(); // 第一层级是模块数据集合
		// Permission strings take the form systemCode:resourceCode plus a suffix, e.g.
		// S:PersPerson:add where S is the system's code. PersPerson and AccDevice get a new name
		// and createWindow link only when add or searchDev is permitted, which changes the passed
		// resource objects themselves. Each resource is then kept only if its ":res" permission
		// holds, so a renamed entry can still be dropped.
		for (AuthResource resource : resourceList) {
			String permStr = resource.getAuthSystem().getCode() + ":" + resource.getCode();
			if (resource.getCode().equals("PersPerson")) {
				if (AuthPermUtil.isPermitted(permStr + ":add")) {
					resource.setName("${base_dashboard_addPerson}");
					resource.setActionLink("javascript:createWindow('persPersonAction!getById.action^0^0^880^620^${base_dashboard_addPerson}')");
				}
			}
			if (resource.getCode().equals("AccDevice")) {
				if (AuthPermUtil.isPermitted(permStr + ":searchDev")) {
					resource.setName("${common_dev_searchDev}");
					resource.setActionLink("javascript:createWindow('accDeviceAction!getById.action?id=0&amp;type=searchDev^0^0^1000^580^${common_dev_searchDev}')");
				}
			}
			if (AuthPermUtil.isPermitted(permStr + ":res")) {
				JSONObject resJson = new JSONObject();
				resJson.put("id", resource.getId());
				resJson.put("text", resource.getName());// 显示名
				resJson.put("actionLink", resource.getActionLink());
				resArray.put(resJson);
			}

		}
		// Produces {"id":0,"item":[{id,text,actionLink},...]}, a root node with id 0 wrapping the
		// kept resources in list order.
		mainJson.put("id", 0);
		mainJson.put("item", resArray);
		return mainJson;
	}

	public String getSysCode() {
		return this.sysCode;
	}

	public void setSysCode(String sysCode) {
		this.sysCode = sysCode;
	}

}
