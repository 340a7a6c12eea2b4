package com.zk.auth.entity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An OAuth2 access token issued to a client for a user (table auth_access_token). authenticationId
 * is the key of client, user and scope (OAuth2Util.generate). A token is a bearer token valid for
 * tokenExpiredSeconds seconds (12 hours unless stored otherwise) from createTime.
 */
@Entity
@Table(name = "auth_access_token")
public class AuthAccessToken {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @Column(name = "token_id")
    private String tokenId;

    @Column(name = "refresh_token")
    private String refreshToken;

    @Column(name = "client_id")
    private String clientId;

    @Column(name = "authentication_id")
    private String authenticationId;

    @Column(name = "username")
    private String username;

    @Column(name = "token_type")
    private String tokenType = "Bearer";

    @Column(name = "token_expired_seconds")
    private Integer tokenExpiredSeconds = 12 * 60 * 60;

    @Column(name = "create_time")
    private Timestamp createTime;

    /**
     * True when the token's lifetime (createTime plus tokenExpiredSeconds) has passed; a token with
     * no create time counts as expired.
     */
    public boolean tokenExpired() {
        if (createTime == null || tokenExpiredSeconds == null) {
            return true;
        }
        return createTime.getTime() + tokenExpiredSeconds * 1000L < System.currentTimeMillis();
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setAuthenticationId(String authenticationId) {
        this.authenticationId = authenticationId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public Integer getTokenExpiredSeconds() {
        return tokenExpiredSeconds;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }
}
