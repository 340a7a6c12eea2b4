/*
 * Maps one permission row to JPA with its role link, an optional resource link and its actions
 * string.
 */
package com.zk.auth.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One permission string of a role (table auth_role_permission), such as "base:AuthUser:edit";
 * the resource is set only for permissions of outside systems.
 */
@Entity
@Table(name = "auth_role_permission")
public class AuthRolePermission {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * This field writes auth_role_id, and AuthRole.authRolePermissionList only mirrors it.
     */
    @ManyToOne
    @JoinColumn(name = "auth_role_id")
    private AuthRole authRole;

    /**
     * This field may stay null. It has a setter but no getter in this class.
     */
    @ManyToOne
    @JoinColumn(name = "auth_resource_id")
    private AuthResource authResource;

    /**
     * The actions string is stored exactly as given; this class runs no format check on it.
     */
    @Column(name = "actions")
    private String actions;

    public AuthRole getAuthRole() {
        return authRole;
    }

    public void setAuthRole(AuthRole authRole) {
        this.authRole = authRole;
    }

    public void setAuthResource(AuthResource authResource) {
        this.authResource = authResource;
    }

    public String getActions() {
        return actions;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }
}
