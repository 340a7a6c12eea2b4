// Stands in for the platform's HttpUtil (HTTP client calls); hands on to Apache httpclient 4.5.
package com.zk.common.net.http;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Form posts (UTF-8) to other servers. A failed connection throws UncheckedIOException.
 */
public class HttpUtil {
    private static Logger logger = Logger.getLogger(HttpUtil.class);

    private static final int CONNECT_TIMEOUT_MILLIS = 10000;

    private static final int READ_TIMEOUT_MILLIS = 60000;

    /**
     * Posts the form fields and returns the reply body, whatever the status.
     */
    public static String post(String url, Map<String, String> params) {
        Response response = postAsResponse(url, params);
        if (response.getStatusLine().getStatusCode() != 200) {
            logger.warn("POST " + url + " answered " + response.getStatusLine());
        }
        return response.getStringContent();
    }

    /**
     * Posts the form fields and returns status and body of the reply.
     */
    public static Response postAsResponse(String url, Map<String, String> params) {
        HttpPost post = new HttpPost(url);
        post.setConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT_MILLIS)
                .setSocketTimeout(READ_TIMEOUT_MILLIS).build());
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                fields.add(new BasicNameValuePair(param.getKey(), param.getValue()));
            }
        }
        post.setEntity(new UrlEncodedFormEntity(fields, StandardCharsets.UTF_8));
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse reply = client.execute(post)) {
            HttpEntity entity = reply.getEntity();
            String content = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            return new Response(reply.getStatusLine(), content);
        } catch (IOException e) {
            throw new UncheckedIOException("POST " + url + " failed", e);
        }
    }

    /**
     * Status and body of a reply.
     */
    public static class Response {
        private final StatusLine statusLine;

        private final String stringContent;

        Response(StatusLine statusLine, String stringContent) {
            this.statusLine = statusLine;
            this.stringContent = stringContent;
        }

        public StatusLine getStatusLine() {
            return statusLine;
        }

        /**
         * The body as UTF-8 text ("" when there is none).
         */
        public String getStringContent() {
            return stringContent;
        }
    }
}
