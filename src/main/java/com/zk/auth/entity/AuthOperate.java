/*
 * Maps an operation to JPA and exposes the resources that offer it as the inverse side of the
 * resource-operation link. Changing authResourceSet on an operation writes nothing to
 * auth_resource_operate, because the link is stored only through AuthResource.authOperateSet.
 */
package com.zk.auth.entity;

import java.sql.Timestamp;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * An operation offered by resources, such as "edit" (table auth_operate). The resources that offer
 * it own the link (AuthResource.authOperateSet).
 */
@Entity
@Table(name = "auth_operate")
public class AuthOperate {

    /**
     * Assigned by the database identity column on insert, so it is null until the operation is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * code and name are plain columns, and no uniqueness is declared for them in this mapping.
     */
    @Column(name = "code")
    private String code;

    @Column(name = "name")
    private String name;

    @Column(name = "create_time")
    private Timestamp createTime;

    @Column(name = "change_time")
    private Timestamp changeTime;

    /**
     * This set is not initialized, so it is null on a new operation; on a persisted one it loads
     * lazily, and reading it then needs an open session.
     */
    @ManyToMany(mappedBy = "authOperateSet")
    private Set<AuthResource> authResourceSet;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public void setChangeTime(Timestamp changeTime) {
        this.changeTime = changeTime;
    }

    public Set<AuthResource> getAuthResourceSet() {
        return authResourceSet;
    }

    /**
     * Replaces only the in-memory set; the operation's links in auth_resource_operate do not
     * change.
     */
    public void setAuthResourceSet(Set<AuthResource> authResourceSet) {
        this.authResourceSet = authResourceSet;
    }
}
