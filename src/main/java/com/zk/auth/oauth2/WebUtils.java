package com.zk.auth.oauth2;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.oltu.oauth2.common.OAuth;
import org.apache.oltu.oauth2.common.message.OAuthResponse;

/**
 * Writes OAuth responses to the servlet response.
 */
public final class WebUtils {

    private WebUtils() {
    }

    /**
     * Writes the JSON body of the OAuth response with its status and content type application/json.
     */
    public static void writeOAuthJsonResponse(HttpServletResponse response, OAuthResponse oAuthResponse) {
        response.setStatus(oAuthResponse.getResponseStatus());
        response.setCharacterEncoding("UTF-8");
        response.setContentType(OAuth.ContentType.JSON);
        try {
            PrintWriter out = response.getWriter();
            if (oAuthResponse.getBody() != null) {
                out.write(oAuthResponse.getBody());
            }
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
