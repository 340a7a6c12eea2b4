/*
 * Outside-integration stand-in: the "authUserTransit" bean through which AuthUserAction hands a
 * password change on to the integrated (eco or third) system. No outside system runs here.
 */
package com.zk.common.integrate;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Answers updatePwd in the outside system's form {"error_code":..}: "0" (accepted) when a user name
 * and a non-blank new password (pwdInfo.new_pwd) were sent, "1" otherwise.
 */
@Component("authUserTransit")
public class AuthUserTransit {

    public JSONObject updatePwd(JSONObject json) throws JSONException {
        JSONObject pwdInfo = new JSONObject(json.optString("pwdInfo", "{}"));
        boolean accepted = json.optString("username").length() > 0 && pwdInfo.optString("new_pwd").trim().length() > 0;
        JSONObject answer = new JSONObject();
        answer.put("error_code", accepted ? "0" : "1");
        return answer;
    }
}
