/*
 * CRUD controller for OAuth client registrations, built on CrudAction with biz as the client
 * store. edit fills defaults for missing fields before the inherited save. getToken prepares the
 * "token" view with the client, the current user and that user's authorization code for the
 * client. delByIds deletes a comma-separated list of ids.
 */
package com.zk.auth.web;

import com.zk.auth.aop.annotation.AuthLicenseFilterResourceAnnotation;
import com.zk.auth.biz.IAuthClientDetailsBiz;
import com.zk.auth.biz.IAuthOauthCodeBiz;
import com.zk.auth.entity.AuthClientDetails;
import com.zk.auth.entity.AuthOauthCode;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.util.AuthPermUtil;
import com.zk.common.aop.annotation.LogRequest;
import com.zk.common.web.CrudAction;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller
@Scope("prototype")
@AuthLicenseFilterResourceAnnotation("api")
public class AuthClientDetailsAction extends CrudAction<AuthClientDetails, IAuthClientDetailsBiz> {

    @Autowired
    private IAuthOauthCodeBiz authOauthCodeBiz;

    @Override
    @LogRequest(requestParams = "entity.name")
    public String edit() {
        // The default grant types are joined by commas: refresh token, authorization code and
        // password, in Oltu's string forms.
        if (entity.getGrantTypes() == null) {
            entity.setGrantTypes(GrantType.REFRESH_TOKEN.toString() + "," + GrantType.AUTHORIZATION_CODE + "," + GrantType.PASSWORD);
        }
        if (entity.getCreateTime() == null) {
            entity.setCreateTime(new Timestamp(new Date().getTime()));
        }
        if (entity.getScope() == null) {
            entity.setScope("create read update delete");
        }
        // A missing name becomes the current time in milliseconds, as text.
        if (entity.getName() == null) {
            entity.setName(String.valueOf(new Date().getTime()));
        }
        if (entity.getRedirectUri() == null){
            entity.setRedirectUri("127.0.0.1:8088");
        }
        return super.edit();
    }

    public String getToken() throws OAuthSystemException {
        AuthClientDetails client = biz.get(id);
        request.setAttribute("client", client);
        AuthUser user = AuthPermUtil.getCurrentUser();
        request.setAttribute("user", user);
        // client and user are dereferenced directly, and so is the returned code object, so none
        // of them may be null here.
        AuthOauthCode authCode = authOauthCodeBiz.retrieveAuthCode(client.getClientId(), user.getUsername());
        request.setAttribute("clientCode", authCode.getCode());
        return "token";
    }

    @Override
    public String getById() {
        // Without an id the empty edit page is shown, as for creating a new client.
        if (id == null) return "editPage";
        else return super.getById();
    }

    public void delByIds() throws Exception {
        String idstr = request.getParameter("ids");
        // A missing ids parameter answers with result "400" and deletes nothing. Given "a,b", ids
        // a and b are deleted and "ok" is returned.
        if (idstr == null) {
            retStr = "400";
            writerRetResult(retStr, msgStr);
            return;
        }
        String[] ids = idstr.split(",");
        biz.deleteByIds(ids);
        retStr = "ok";
        writerRetResult(retStr, msgStr);
    }

    public String viewApi() {
        return "apiIndex";
    }
}
