/*
 * Handles the web requests for managing systems: saving, deleting and looking them up, checking
 * whether a name is taken, and writing a JSON tree and two-column combo lists of systems,
 * resources and operations. Most handlers write their result straight to the response and return
 * null; getById instead sets request attributes and returns a view name. Saving and name checks
 * read the bound authSystem field, while the delete and lookup handlers read ids from request
 * parameters.
 */
package com.zk.auth.web;

import com.zk.auth.biz.IAuthResourceBiz;
import com.zk.auth.biz.IAuthSystemBiz;
import com.zk.auth.biz.impl.AuthOperateBiz;
import com.zk.auth.entity.AuthOperate;
import com.zk.auth.entity.AuthResource;
import com.zk.auth.entity.AuthSystem;
import com.zk.common.exception.ZKBusinessException;
import com.zk.common.util.PageUtil;
import com.zk.common.web.CrudAction;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * 系统Action控制器
 * 
 */
@Controller
@Scope("prototype")
public class AuthSystemAction extends CrudAction<AuthSystem, IAuthSystemBiz> {
		
	/**
	 * Holds the system that edit saves and isExist checks; it starts non-null, and prototype scope
	 * gives each instance its own copy.
	 */
	private AuthSystem authSystem = new AuthSystem();

	@Autowired
	private IAuthResourceBiz authResourceBiz;
	
	@Override
	public String edit() {
		try {
			// One clock reading stamps either the change time of an existing system (id set) or
			// the create time of a new one, not both.
			long currTime = System.currentTimeMillis();
			if (authSystem.getId() != null) authSystem.setChangeTime(new Timestamp(currTime));
			else authSystem.setCreateTime(new Timestamp(currTime));
			// Merge failures are reported as code 400 rather than thrown; null is returned because
			// the result is already written to the response.
			biz.merge(authSystem);
			retStr = "ok";
		} catch (Exception e) {
			retStr = "400";
		}
		writerRetResult(retStr, msgStr);
		return null;
	}

	/**************************************************************************
	 * 删除系统（系统下存在菜单时不能删除）
	 * @see com.zk.auth.biz.IAuthSystemBiz#deleteById(int)
	 *************************************************************************/
	public String delById() {
		try {
			int id = Integer.parseInt(request.getParameter("id"));
			AuthSystem authSys = biz.get(id);
			// A system with any resource attached gets code 500 with a message placeholder and is
			// not deleted.
			if (authSys.getAuthResourceList().size() > 0) {// 如果当前系统记录中有菜单信息时
				retStr = "500";
				msgStr = "${auth_sys_containMenuPrompt}";// 系统下有菜单，不能删除
			} else {
				biz.deleteById(id);// 如果当前系统记录中无菜单信息，可直接删除
				retStr = "ok";// 返回成功标志
			}
		} catch (Exception e) {
			// A missing or non-numeric id, or any lookup failure, ends up here as code 400.
			retStr = "400";
		}
		writerRetResult(retStr, msgStr);
		return null;
	}
	
	/**************************************************************************
	 * 批量删除系统（任一系统下存在菜单时都不删除）
	 * @see com.zk.auth.biz.IAuthSystemBiz#deleteByIds(String[])
	 *************************************************************************/
	@SuppressWarnings("unchecked")
	public String delByIds() {
		try {
			String[] ids = request.getParameter("ids").split(",");
			// Every id is checked before deleteByIds runs, so for ids "3,7" where system 7 has
			// resources, the handler returns 500 and this call deletes neither system.
			for (String id : ids) {
				AuthSystem authSys = biz.get(Integer.parseInt(id));
				if (authSys.getAuthResourceList().size() > 0) {// 如果当前系统记录中有菜单信息时
					retStr = "500";
					msgStr = "${auth_sys_containMenuPrompt}";
					writerRetResult(retStr, msgStr);
					return null;
				}
			}
			biz.deleteByIds(ids);// 如果当前系统记录中无菜单信息，可直接删除
			retStr = "ok";// 返回成功标志
		} catch (Exception e) {
			retStr = "400";
		}
		writerRetResult(retStr, msgStr);
		return null;
	}
	
	@Override
	public String getById() {
		// Unlike the delete handlers, this one does not catch a missing or bad id, so the
		// exception propagates to the caller.
		AuthSystem tempAuthSystem = biz.get(Integer.parseInt(request
				.getParameter("id")));
		request.setAttribute("tempAuthSystem", tempAuthSystem);
		request.setAttribute("editPage", true);
		return "editPage";
	}

	public String isExist() {
		// If a name parameter is sent and equals the bound name ignoring case, the lookup is
		// skipped and isExist keeps its current value; otherwise isExist becomes true only when
		// biz.isExist finds no match.
		if(request.getParameter("name") != null){
			if(!authSystem.getName().toLowerCase().equals(request.getParameter(
				"name").toLowerCase())) this.isExist = !biz.isExist(authSystem);
		} else this.isExist = !biz.isExist(authSystem); 
		writerRetResult(isExist);
		return null;
	}

	/**************************************************************************
	 * 返回系统信息和树形结构JSON字符串 return {"id":0,"item":[{"id":-1,
	 * "text":"${common_tree_allChoice}","open":1,"item":[{"id":系统id,
	 * "text":系统名称},...]}]}
	 *************************************************************************/
	@SuppressWarnings("unchecked")
	public String getSystemTreeJson() {
		JSONObject mainJsonObject = new JSONObject();
		try {
			// 从数据库中查找所有的系统信息
			List<AuthSystem> systemList = biz.getAll();
			JSONArray jsonArray = new JSONArray();
			JSONObject styleJsonObject = new JSONObject();
			JSONArray styleJsonArray = new JSONArray();
			// 将所有的系统信息解析成JSON格式
			for (Object system : systemList) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", ((AuthSystem) system).getId());
				jsonObject.put("text", ((AuthSystem) system).getName());
				jsonArray.put(jsonObject);
			}
			// 将组合成功后的JSON格式添加一个所有系统图标
			styleJsonObject.put("id", -1);
			styleJsonObject.put("text", "${common_tree_allChoice}");
			styleJsonObject.put("open", 1);
			styleJsonObject.put("item", jsonArray);
			styleJsonArray.put(styleJsonObject);
			// 将所有系统顶级信息解析成JSON格式
			mainJsonObject.put("id", 0);
			mainJsonObject.put("item", styleJsonArray);
		} catch (Exception e) {
			// JSON build errors are rethrown as a business exception with code 400, so nothing is
			// printed.
			throw new ZKBusinessException("400", e);
		}
		printWriter(mainJsonObject);// 将JSON格式写入前台，供js使用
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public String getSysComboArray() {
		JSONArray dataArray = new JSONArray();
		try {
			List<AuthSystem> authSystemList = biz.getAll();
			JSONArray rowArray = null;
			// Each row pairs the raw name with its translation, so a system named N yields [N,
			// i18n(N)].
			for(AuthSystem system : authSystemList){
				rowArray = new JSONArray();
				rowArray.put(system.getName());
				rowArray.put(PageUtil.i18n(system.getName()));
				dataArray.put(rowArray);
			}
		} catch (Exception e) {
			throw new ZKBusinessException("400", e);
		}
		this.getPrintWriter().write(dataArray.toString());
		return null;
	}

	/**
	 * 获取资源的combox列表
	 */
	@SuppressWarnings("unchecked")
	public String getResComboArray() {
		JSONArray dataArray = new JSONArray();
		try {
			String sysName = request.getParameter("sysName");
			// The text is turned back into ISO-8859-1 bytes and re-read as UTF-8, which recovers
			// UTF-8 input that had been decoded as ISO-8859-1; a missing parameter stays null.
			sysName = (sysName != null ? new String(sysName.getBytes("iso-8859-1"), "utf-8") : sysName);
			List<AuthResource> authResourceList = authResourceBiz.getResources(sysName, (String)null);
			JSONArray rowArray = null;
			Map<String,JSONArray> rowArrayMap = new HashMap<String,JSONArray>();
			for(AuthResource resource : authResourceList){
				String name = resource.getName();
				// The map's keys dedupe by name, so resources sharing a name give one row, in
				// first-seen order.
				if(!rowArrayMap.containsKey(name)){
					rowArray = new JSONArray();
					rowArray.put(name);
					rowArray.put(PageUtil.i18n(name));
					dataArray.put(rowArray);
					rowArrayMap.put(name, rowArray);
				}
			}
		} catch (Exception e) {
			throw new ZKBusinessException("400", e);
		}
		this.getPrintWriter().write(dataArray.toString());
		return null;
	}
	
	/**
	 * 获取操作的combox列表
	 */
	@SuppressWarnings("unchecked")
	public String getOpComboArray() {
		JSONArray dataArray = new JSONArray();
		try {
			String sysName = request.getParameter("sysName");
			sysName = (sysName != null ? new String(sysName.getBytes("iso-8859-1"), "utf-8") : sysName);
			String resName = request.getParameter("resName");
			resName = (resName != null ? new String(resName.getBytes("iso-8859-1"), "utf-8") : resName);
			List<AuthResource> authResourceList = authResourceBiz.getResources(sysName, resName);
			JSONArray rowArray = null;
			List<String> opList = new ArrayList<String>();
			for(AuthResource resource : authResourceList){
				// Each operation in the other-operation map whose resource set holds a resource
				// with this resource's code is added to this resource's own operate set, unless
				// its translated name is already listed.
				Map<String,AuthOperate> otherOpMap = AuthOperateBiz.getOtherOperate();
				Iterator<Entry<String,AuthOperate>> it = otherOpMap.entrySet().iterator();
				while(it.hasNext()){
					Entry<String,AuthOperate> entry = it.next();
					AuthOperate operate = entry.getValue();
					Iterator<AuthResource> tempit = operate.getAuthResourceSet().iterator();
					while(tempit.hasNext()){
						AuthResource tempResource = tempit.next();
						if(tempResource.getCode().equals(resource.getCode()) && !opList.contains(PageUtil.i18n(operate.getName()))){
							resource.getAuthOperateSet().add(operate);
						}
					}
				}
				for(AuthOperate operate : resource.getAuthOperateSet()){
					// Rows are deduplicated by translated name across all resources, and the
					// browse operation is never listed; if two resources offer operations with the
					// same label, only the first gives a row.
					if(!opList.contains(PageUtil.i18n(operate.getName())) && !operate.getCode().equals("browse")){
						rowArray = new JSONArray();
						rowArray.put(operate.getName());
						rowArray.put(PageUtil.i18n(operate.getName()));
						dataArray.put(rowArray);
						opList.add(PageUtil.i18n(operate.getName()));
					}
				}
			}
		} catch (Exception e) {
			throw new ZKBusinessException("400", e);
		}
		this.getPrintWriter().write(dataArray.toString());
		return null;
	}

	public AuthSystem getAuthSystem() {
		return authSystem;
	}

	public void setAuthSystem(AuthSystem authSystem) {
		this.authSystem = authSystem;
	}

}
