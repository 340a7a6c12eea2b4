/*
 * Maps one issued OAuth2 authorization code to JPA, tying the code to the client id and username
 * it was issued for, along with its creation time. It holds data only.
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
 * An OAuth2 authorization code issued to a client for a user (table auth_oauth_code).
 */
@Entity
@Table(name = "auth_oauth_code")
public class AuthOauthCode {

    /**
     * Assigned by the database identity column on insert, so it is null until the code is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @Column(name = "code")
    private String code;

    @Column(name = "client_id")
    private String clientId;

    @Column(name = "username")
    private String username;

    /**
     * createTime has a setter but no getter, so it is written through this class but not read back
     * through it.
     */
    @Column(name = "create_time")
    private Timestamp createTime;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }
}
