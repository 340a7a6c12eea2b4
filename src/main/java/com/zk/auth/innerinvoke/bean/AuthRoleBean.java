package com.zk.auth.innerinvoke.bean;

import com.zk.auth.entity.AuthRole;

/**
 * A role change handed to the AuthRoleInnerInvoke extensions and to authRoleTransit: the role,
 * the kind of change ("add"/"edit"), the ids of deleted roles and the outside permission ids.
 */
public class AuthRoleBean {
    private AuthRole authRole;
    private String operation;
    private String[] ids;
    private String[] permissionIds;

    public AuthRoleBean() {
    }

    public AuthRoleBean(AuthRole authRole) {
        this.authRole = authRole;
    }

    public AuthRole getAuthRole() {
        return authRole;
    }

    public void setAuthRole(AuthRole authRole) {
        this.authRole = authRole;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String[] getIds() {
        return ids;
    }

    public void setIds(String[] ids) {
        this.ids = ids;
    }

    public String[] getPermissionIds() {
        return permissionIds;
    }

    public void setPermissionIds(String[] permissionIds) {
        this.permissionIds = permissionIds;
    }
}
