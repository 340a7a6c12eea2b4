/*
 * Handles create, update, delete, lookup, name-uniqueness and listing requests for AuthResource
 * records on top of CrudAction, passing the work to IAuthResourceBiz. edit attaches the selected
 * operates, given as a comma-separated id list. getById turns a resource's operates back into
 * comma-joined name and id strings for the edit page. getAllJsonData lists the resources of one
 * system as JSON. Most failures are rethrown as ZKBusinessException with code "400";
 * getAllJsonData instead logs them and writes "false".
 */
package com.zk.auth.web;

import com.zk.auth.biz.IAuthResourceBiz;
import com.zk.auth.entity.AuthOperate;
import com.zk.auth.entity.AuthResource;
import com.zk.common.exception.ZKBusinessException;
import com.zk.common.web.CrudAction;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * The Class AuthResourceAction.
 * 
 */
@Controller
@Scope("prototype")
public class AuthResourceAction extends CrudAction<AuthResource, IAuthResourceBiz> {

	/** The auth resource. */
	private AuthResource authResource = new AuthResource();

	/**
	 * 添加/更新编辑.
	 *
	 * @return the string
	 */
	@Override
	public String edit() {
		try{
			String operateIds = request.getParameter("operateIds");
			// A missing operateIds parameter throws here. For example, "3,-1,5" yields three
			// AuthOperate objects with ids 3, none and 5. The value -1 is the id of the all-choice
			// root node that AuthOperateAction.getTreeJson emits, so that entry carries no id.
			String[] operaArray = operateIds.split(",");
			Set<AuthOperate> operaSet = new HashSet<AuthOperate>();
			AuthOperate authOperate = null;
			for (String operaId : operaArray) {
				authOperate = new AuthOperate();
				if (!operaId.equals("-1"))
					authOperate.setId(Integer.parseInt(operaId));
				operaSet.add(authOperate);
			}
			this.authResource.setAuthOperateSet(operaSet);
			long currTime = System.currentTimeMillis();
			// A non-null id means an update, so only changeTime is stamped; otherwise only
			// createTime is stamped.
			if (this.authResource.getId() != null) {
				this.authResource.setChangeTime(new Timestamp(currTime));
			} else {
				this.authResource.setCreateTime(new Timestamp(currTime));
			}
			this.biz.merge(authResource);
			retStr = "ok";
		}catch(Exception e){
			throw new ZKBusinessException("400", e);
		}
		writerRetResult(retStr,msgStr);
		return null;
	}

	/**
	 * 根据ID删除资源.
	 *
	 * @return the string
	 */
	public String delById() {
		try{
			JSONObject jsonObject=new JSONObject();
			int id=Integer.parseInt(request.getParameter("id"));
			jsonObject.put("id", id);
			biz.deleteById(id);
			retStr = "ok";
		}catch(Exception e){
			throw new ZKBusinessException("400", e);
		}
		writerRetResult(retStr,msgStr);
		return null;
	}

	/**
	 * 删除多个资源.
	 *
	 * @return the string
	 */
	public String delByIds() {
		try {
			// Ids are passed to deleteByIds as strings; for example, "4,9" gives ["4","9"].
			String[] ids = request.getParameter("ids").split(",");
			List<String> list = new ArrayList<String>();
			for (String id : ids) {
				list.add(id);
			}
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("ids", list.toString());
			this.biz.deleteByIds(ids);
			retStr = "ok";
		} catch (Exception e) {
			throw new ZKBusinessException("400", e);
		}
		writerRetResult(retStr,msgStr);
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zk.common.web.CrudAction#getById()
	 */
	@Override
	public String getById() {
		try{
			String resourceId = request.getParameter("id");
			AuthResource tempAuthResource = this.biz.get(Integer.parseInt(resourceId));
			String operates = "";
			String operateIds = "";
			Set<AuthOperate> authOperateSet = tempAuthResource.getAuthOperateSet();
			for (AuthOperate authOperate : authOperateSet) {
				operates += authOperate.getName() + ",";
				operateIds += authOperate.getId() + ",";
			}
			// Strips the trailing comma from both strings. For example, operates A (id 2) and B
			// (id 7) give "A,B" and "2,7"; an empty set leaves both strings empty.
			if (operates.length() > 1) {
				operates = operates.substring(0, operates.length() - 1);
				operateIds = operateIds.substring(0, operateIds.length() - 1);
			}
			request.setAttribute("operates", operates);
			request.setAttribute("operateIds", operateIds);
			request.setAttribute("tempAuthResource", tempAuthResource);
		}catch(Exception e){
			throw new ZKBusinessException("400", e);
		}
		request.setAttribute("editPage", true);
		return "editPage";
	}

	

	/**
	 * Checks if is exist.
	 *
	 * @return the string
	 */
	public String isExist() {
		try{
			// When a name parameter is present, the lookup runs only if the bound resource's name
			// differs from it, ignoring case. So keeping the current name while editing skips the
			// check, and isExist keeps its prior value. A null bound name throws and becomes a
			// "400" error.
			if (request.getParameter("name") != null) {
				if (!authResource.getName().toLowerCase().equals(request.getParameter("name").toLowerCase())) {
					// The value is stored negated, so true is written when biz reports no existing
					// match.
					isExist = !biz.isExist(authResource);
				}
			} else {
				isExist = !biz.isExist(authResource);
			}
		}catch(Exception e){
			throw new ZKBusinessException("400", e);
		}
		writerRetResult(isExist);
		return null;
	}

	/**
	 * Gets the all json data.
	 *
	 * @return the all json data
	 */
	public String getAllJsonData() {
		try {
			Integer systemId = Integer.parseInt(request.getParameter("systemId"));
			// Filters by the nested property path authSystem.id; a missing or non-numeric systemId
			// goes to the catch block below.
			List<?> resourceList =  biz.findBy("authSystem.id", systemId);
			response.setCharacterEncoding("UTF-8");
			JSONArray jsonArray = new JSONArray();
			for (Object resource : resourceList) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", ((AuthResource) resource).getId());
				jsonObject.put("name", ((AuthResource) resource).getName());
				jsonObject.put("code", ((AuthResource) resource).getCode());
				jsonArray.put(jsonObject);
			}
			printWriter(jsonArray);
		} catch (Exception e) {
			// Unlike the other actions, errors here are logged and answered with the text "false"
			// rather than rethrown.
			logger.error("", e);
			printWriter("false");
		}
		return null;
	}

	/**
	 * Gets the auth resource.
	 *
	 * @return the auth resource
	 */
	public AuthResource getAuthResource() {
		return authResource;
	}

	/**
	 * Sets the auth resource.
	 *
	 * @param authResource the new auth resource
	 */
	public void setAuthResource(AuthResource authResource) {
		this.authResource = authResource;
	}

	
}
