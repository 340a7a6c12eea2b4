/*
 * Handles create, update, delete and lookup requests for AuthOperate records on top of CrudAction,
 * passing persistence to the injected IAuthOperateBiz. Each write action stamps timestamps or
 * parses ids from request parameters, calls the biz layer, then reports "ok" through
 * writerRetResult. Any failure is rethrown as a ZKBusinessException with code "400", so the
 * success write is skipped. getTreeJson builds a two-level JSON tree of all operates, and getById
 * puts one record in the request for the edit page.
 */
package com.zk.auth.web;

import com.zk.auth.biz.IAuthOperateBiz;
import com.zk.auth.entity.AuthOperate;
import com.zk.common.exception.ZKBusinessException;
import com.zk.common.web.CrudAction;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * The Class AuthOperateAction.
 * 
 */
@Controller
@Scope("prototype")
public class AuthOperateAction extends CrudAction<AuthOperate, IAuthOperateBiz> {

	/** The auth operate. */
	private AuthOperate authOperate = new AuthOperate();

	/**
	 * Edits the auth operate.
	 *
	 * @return the string
	 */
	@Override
	public String edit() {
		try{
			long currTime = System.currentTimeMillis();
			// A non-null id marks an existing record, so only changeTime is set; a record without
			// an id gets only createTime.
			if (this.authOperate.getId() != null) {
				this.authOperate.setChangeTime(new Timestamp(currTime));
			} else {
				this.authOperate.setCreateTime(new Timestamp(currTime));
			}
			this.biz.merge(authOperate);
			retStr = "ok";
		}catch(Exception e)	{
			// Because the exception is rethrown here, writerRetResult below runs only when merge
			// succeeded.
			throw new ZKBusinessException("400", e);
		}
		writerRetResult(retStr,msgStr);
		return null;
	}

	/**
	 * Del by id.
	 *
	 * @return the string
	 */
	public String delById() {
		try{
			JSONObject jsonObject=new JSONObject();
			// A missing or non-numeric id throws here and is reported as a "400" business
			// exception.
			int id=Integer.parseInt(request.getParameter("id"));
			jsonObject.put("id", id);
			this.biz.deleteById(id);
			retStr = "ok";
		}catch(Exception e){
			throw new ZKBusinessException("400", e);
		}
		writerRetResult(retStr,msgStr);
		return null;
	}
	
	/**
	 * Gets the operate tree.
	 *
	 * @return the operate tree
	 * @throws Exception the exception
	 */
	public String getTreeJson() throws Exception {
        List<AuthOperate> operateList= biz.getAll();
		response.setCharacterEncoding("UTF-8");
		JSONArray jsonArray=new JSONArray();
		JSONObject mainJsonObject=new JSONObject();
		JSONObject styleJsonObject=new JSONObject();
		JSONArray styleJsonArray=new JSONArray();
		for(AuthOperate operate : operateList){
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("id", operate.getId());
			jsonObject.put("text", operate.getName());
			jsonArray.put(jsonObject);
		}
		// The output has the shape {id:0, item:[{id:-1, text, open:1, item:[{id, text} for each
		// operate]}]}. The -1 node is an all-choice root that wraps every operate, and its text is
		// sent as this literal placeholder string.
		styleJsonObject.put("id", -1);
		styleJsonObject.put("text", "${common_tree_allChoice}");
		styleJsonObject.put("open", 1);
		styleJsonObject.put("item", jsonArray);
		styleJsonArray.put(styleJsonObject);
		mainJsonObject.put("id", 0);
		mainJsonObject.put("item", styleJsonArray);
		printWriter(mainJsonObject);
		return null;
	}

	/**
	 * Del by ids.
	 *
	 * @return the string
	 */
	public String delByIds() {
		try {
			// Ids stay strings: "1,2,3" becomes ["1","2","3"] and is handed to deleteByIds
			// unchanged.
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
			AuthOperate tempAuthAction = biz.get(Integer.parseInt(request.getParameter("id")));
			request.setAttribute("tempAuthAction", tempAuthAction);
		}catch(Exception e){
			throw new ZKBusinessException("400", e);
		}
		// Set outside the try, so it is reached only when the lookup did not throw.
		request.setAttribute("editPage", true);
		return "editPage";
	}

	/**
	 * Gets the auth operate.
	 *
	 * @return the auth operate
	 */
	public AuthOperate getAuthOperate() {
		return authOperate;
	}

	/**
	 * Sets the auth operate.
	 *
	 * @param authOperate the new auth operate
	 */
	public void setAuthOperate(AuthOperate authOperate) {
		this.authOperate = authOperate;
	}
}
