/*
 * Outside-integration stand-in: the "authRoleTransit" bean through which AuthRoleAction asks the
 * outside (eco) applications for their permission tree. No outside application runs here.
 */
package com.zk.common.integrate;

import com.zk.auth.innerinvoke.bean.AuthRoleBean;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Answers getPerm in the outside applications' form {"ret":"0","data":{app:{...}}}. As no outside
 * application is installed, data holds no application, whatever role the bean names.
 */
@Component("authRoleTransit")
public class AuthRoleTransit {

    public JSONObject getPerm(AuthRoleBean bean) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("ret", "0");
        answer.put("data", new JSONObject());
        return answer;
    }
}
