/*
 * Maps a role to JPA together with the groups that grant it and its permission rows. Whenever a
 * role is loaded, its permissions are read by a separate select. Persisting, merging or removing a
 * role carries the same operation to each permission in the list. Each permission's own authRole
 * field is what writes auth_role_id.
 */
package com.zk.auth.entity;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A role: a named list of permissions (table auth_role). The role-group link (auth_group_role) is
 * written from this side and from AuthGroup.authRoleSet: both sides own the same join table.
 * Permissions are stored and removed with the role and loaded with it, since the realms read them
 * from the signed-in user's roles.
 */
@Entity
@Table(name = "auth_role")
public class AuthRole {

    /**
     * Assigned by the database identity column on insert, so it is null until the role is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @Column(name = "name")
    private String name;

    @Column(name = "remark")
    private String remark;

    /**
     * This is a boxed Boolean, so a null column makes getIsBuildIn return null rather than false.
     */
    @Column(name = "is_build_in")
    private Boolean isBuildIn;

    @Column(name = "create_time")
    private Timestamp createTime;

    @Column(name = "change_time")
    private Timestamp changeTime;

    /**
     * The join columns are the mirror image of those on AuthGroup.authRoleSet. With no fetch type
     * given, this set loads lazily on first access and needs an open session at that point.
     */
    @ManyToMany
    @JoinTable(name = "auth_group_role", joinColumns = @JoinColumn(name = "auth_role_id"),
            inverseJoinColumns = @JoinColumn(name = "auth_group_id"))
    private Set<AuthGroup> authGroupSet;

    /**
     * mappedBy means auth_role_id comes from each AuthRolePermission.authRole. A permission added
     * to this list also needs setAuthRole, or the cascade saves it with no role.
     */
    @OneToMany(mappedBy = "authRole", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private List<AuthRolePermission> authRolePermissionList;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Boolean getIsBuildIn() {
        return isBuildIn;
    }

    public void setIsBuildIn(Boolean isBuildIn) {
        this.isBuildIn = isBuildIn;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public void setChangeTime(Timestamp changeTime) {
        this.changeTime = changeTime;
    }

    public Set<AuthGroup> getAuthGroupSet() {
        return authGroupSet;
    }

    public void setAuthGroupSet(Set<AuthGroup> authGroupSet) {
        this.authGroupSet = authGroupSet;
    }

    public List<AuthRolePermission> getAuthRolePermissionList() {
        return authRolePermissionList;
    }

    /**
     * Cascade ALL saves the entries of the new list. With no orphanRemoval, permissions that drop
     * out of the list are not deleted by this mapping.
     */
    public void setAuthRolePermissionList(List<AuthRolePermission> authRolePermissionList) {
        this.authRolePermissionList = authRolePermissionList;
    }
}
