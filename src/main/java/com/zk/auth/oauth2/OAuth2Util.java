package com.zk.auth.oauth2;

import com.zk.common.util.MD5;

/**
 * OAuth2 helpers.
 */
public final class OAuth2Util {

    private static final String SEPARATOR = "|";

    private OAuth2Util() {
    }

    /**
     * Authentication id of an access token: MD5 of client id, username and scope (an absent scope counts
     * as empty), so the same values always give the same id.
     */
    public static String generate(String clientId, String username, String scope) {
        return MD5.entype(clientId + SEPARATOR + username + SEPARATOR + (scope == null ? "" : scope));
    }
}
