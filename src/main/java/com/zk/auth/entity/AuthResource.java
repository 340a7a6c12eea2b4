/*
 * Maps one menu resource to JPA. The resource is tied to its system through auth_system_id, to its
 * parent through parent_id, and to its operations through auth_resource_operate, and all three are
 * written from this side. The child list and AuthSystem.authResourceList only mirror the parent
 * and system links, so changes to those lists store nothing. The id-only constructor builds an
 * instance that stands for a row by its key.
 */
package com.zk.auth.entity;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A menu resource of a system (table auth_resource), arranged as a tree through parentResource,
 * with the operations it offers (auth_resource_operate; the set is never null). roleName names the
 * role granted the resource by the menu files, actionLink is its page.
 */
@Entity
@Table(name = "auth_resource")
public class AuthResource {

    /**
     * Assigned by the database identity column on insert, so it is null until the resource is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @Column(name = "code")
    private String code;

    @Column(name = "name")
    private String name;

    /**
     * This is a boxed Boolean, so a null column makes getDisabled return null, and unboxing that
     * value throws.
     */
    @Column(name = "disabled")
    private Boolean disabled;

    /**
     * This is a plain string column with no association to AuthRole, so renaming a role does not
     * change it.
     */
    @Column(name = "role_name")
    private String roleName;

    @Column(name = "action_link", length = 1000)
    private String actionLink;

    @Column(name = "create_time")
    private Timestamp createTime;

    @Column(name = "change_time")
    private Timestamp changeTime;

    /**
     * This field writes auth_system_id. Adding the resource to AuthSystem.authResourceList alone
     * stores no link.
     */
    @ManyToOne
    @JoinColumn(name = "auth_system_id")
    private AuthSystem authSystem;

    /**
     * This field writes parent_id; a null parent makes the resource a top-level entry of its
     * system.
     */
    @ManyToOne
    @JoinColumn(name = "parent_id")
    private AuthResource parentResource;

    /**
     * This is the inverse of parentResource. setChildResourceList replaces only the in-memory list
     * and never writes parent_id on the children.
     */
    @OneToMany(mappedBy = "parentResource")
    private List<AuthResource> childResourceList;

    /**
     * This side owns auth_resource_operate. Starting with an empty HashSet lets callers add
     * operations to a new resource without checking for null.
     */
    @ManyToMany
    @JoinTable(name = "auth_resource_operate", joinColumns = @JoinColumn(name = "auth_resource_id"),
            inverseJoinColumns = @JoinColumn(name = "auth_operate_id"))
    private Set<AuthOperate> authOperateSet = new HashSet<AuthOperate>();

    public AuthResource() {
    }

    /**
     * Sets only the key and leaves every other field and association at its default, so the
     * instance can stand for an existing row when only its id matters.
     */
    public AuthResource(Integer id) {
        this.id = id;
    }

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

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getActionLink() {
        return actionLink;
    }

    public void setActionLink(String actionLink) {
        this.actionLink = actionLink;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public void setChangeTime(Timestamp changeTime) {
        this.changeTime = changeTime;
    }

    public AuthSystem getAuthSystem() {
        return authSystem;
    }

    public void setAuthSystem(AuthSystem authSystem) {
        this.authSystem = authSystem;
    }

    public AuthResource getParentResource() {
        return parentResource;
    }

    public void setParentResource(AuthResource parentResource) {
        this.parentResource = parentResource;
    }

    public List<AuthResource> getChildResourceList() {
        return childResourceList;
    }

    public void setChildResourceList(List<AuthResource> childResourceList) {
        this.childResourceList = childResourceList;
    }

    public Set<AuthOperate> getAuthOperateSet() {
        return authOperateSet;
    }

    /**
     * Replaces the default set, and the resource's rows in auth_resource_operate follow the new
     * set on flush.
     */
    public void setAuthOperateSet(Set<AuthOperate> authOperateSet) {
        this.authOperateSet = authOperateSet;
    }
}
