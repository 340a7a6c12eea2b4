// Stand-in for the platform's WebServiceOpUtil, the client of the outside web service (see DESIGN.md):
// instead of a SOAP call it POSTs the command with HttpUtil to the URL of the setting webservice.url.
package com.zk.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import com.zk.common.net.http.HttpUtil;

/**
 * Sends a command to the outside web service. The command is posted as the form fields service,
 * method and params (a JSON array of the arguments); the service's reply is a JSON object.
 */
public class WebServiceOpUtil {
    private static Logger logger = Logger.getLogger(WebServiceOpUtil.class);

    /** URL of the outside web service (setting webservice.url). */
    public static final String WEBSERVICEIP = PropertiesUtil.getValue("webservice.url");

    /**
     * The service's reply to the command, or null when it answers nothing.
     */
    public static JSONObject sendCommand(String url, String service, String method, Object[] params)
            throws JSONException {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalStateException("no web service URL (setting webservice.url)");
        }
        JSONArray args = new JSONArray();
        if (params != null) {
            for (Object param : params) {
                args.put(param);
            }
        }
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("service", service);
        form.put("method", method);
        form.put("params", args.toString());
        logger.debug("web service command " + service + "." + method + " to " + url);
        String reply = HttpUtil.post(url.trim(), form);
        if (reply == null || reply.trim().isEmpty()) {
            return null;
        }
        return new JSONObject(reply);
    }
}
