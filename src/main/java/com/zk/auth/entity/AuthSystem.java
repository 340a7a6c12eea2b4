/*
 * Maps a menu system to JPA with the resources that belong to it. The resource list is the inverse
 * side of AuthResource.authSystem, so a resource joins a system only when its own authSystem field
 * is set.
 */
package com.zk.auth.entity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A system (module) of the menu, such as "base" (table auth_system). authResourceList holds every
 * resource of the system; it is never null, as the resolver adds to it while building systems.
 */
@Entity
@Table(name = "auth_system")
public class AuthSystem {

    /**
     * Assigned by the database identity column on insert, so it is null until the system is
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
     * Adding a resource here writes no auth_system_id. There is no setter, so this class only
     * changes the list in place and never replaces it.
     */
    @OneToMany(mappedBy = "authSystem")
    private List<AuthResource> authResourceList = new ArrayList<AuthResource>();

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

    public List<AuthResource> getAuthResourceList() {
        return authResourceList;
    }
}
