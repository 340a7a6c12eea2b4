/*
 * Maps one OAuth2 client registration to a JPA entity. Callers read the stored id, secret, grant
 * types, scope and redirect uri through plain getters, and the class runs no checks of its own on
 * any of them.
 */
package com.zk.auth.entity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An OAuth2 client (table auth_client_details): its id and secret, the grant types it may use
 * (comma separated), its scope and its redirect uri.
 */
@Entity
@Table(name = "auth_client_details")
public class AuthClientDetails {

    /**
     * Assigned by the database identity column on insert and null before that, which is separate
     * from the string clientId that callers use to look a client up.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @Column(name = "client_id")
    private String clientId;

    /**
     * The secret is returned exactly as stored; any comparison with a secret presented by a client
     * takes place outside this class.
     */
    @Column(name = "client_secret")
    private String clientSecret;

    @Column(name = "name")
    private String name;

    /**
     * Kept as one comma-separated string and never split here, so a caller that tests for a single
     * grant type has to parse the list itself.
     */
    @Column(name = "grant_types")
    private String grantTypes;

    @Column(name = "scope")
    private String scope;

    /**
     * Declared with length 1000 so that redirect uris longer than the provider's default string
     * length of 255 fit in the column.
     */
    @Column(name = "redirect_uri", length = 1000)
    private String redirectUri;

    @Column(name = "create_time")
    private Timestamp createTime;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGrantTypes() {
        return grantTypes;
    }

    public void setGrantTypes(String grantTypes) {
        this.grantTypes = grantTypes;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }
}
