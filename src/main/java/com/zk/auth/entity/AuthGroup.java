/*
 * Maps a user group to JPA and links it up to a parent group, down to its child groups, to the
 * roles it grants and to its member users. The roles are read by a separate select whenever a
 * group is loaded. Children and users are loaded lazily, and each is written only from its owning
 * side: parentGroup on the child group, and AuthUser.authGroupSet on the user.
 */
package com.zk.auth.entity;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A group of users holding roles (table auth_group), arranged as a tree through parentGroup.
 * The group-role link (auth_group_role) is written from this side and from AuthRole.authGroupSet:
 * both sides own the same join table. The roles are loaded with the group, as the session user's
 * groups are walked in later requests.
 */
@Entity
@Table(name = "auth_group")
public class AuthGroup {

    /**
     * Assigned by the database identity column on insert, so it is null until the group is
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
     * This is a boxed Boolean, so a row with a null column makes getIsBuildIn return null rather
     * than false.
     */
    @Column(name = "is_build_in")
    private Boolean isBuildIn;

    @Column(name = "create_time")
    private Timestamp createTime;

    @Column(name = "change_time")
    private Timestamp changeTime;

    /**
     * This field writes parent_id; a null parent makes the group a root of the tree.
     */
    @ManyToOne
    @JoinColumn(name = "parent_id")
    private AuthGroup parentGroup;

    /**
     * This is the inverse of parentGroup: adding a group to this list writes nothing, and a child
     * moves only when its parentGroup is set. The list is not initialized, so it is null on a new
     * group.
     */
    @OneToMany(mappedBy = "parentGroup")
    private List<AuthGroup> childGroupList;

    /**
     * FetchMode.SELECT reads the roles with their own select after the group row, rather than with
     * a join in the same query.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "auth_group_role", joinColumns = @JoinColumn(name = "auth_group_id"),
            inverseJoinColumns = @JoinColumn(name = "auth_role_id"))
    private Set<AuthRole> authRoleSet;

    /** Users of the group; AuthUser.authGroupSet owns auth_user_group. */
    @ManyToMany(mappedBy = "authGroupSet")
    private Set<AuthUser> authUserSet;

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

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public void setChangeTime(Timestamp changeTime) {
        this.changeTime = changeTime;
    }

    public AuthGroup getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(AuthGroup parentGroup) {
        this.parentGroup = parentGroup;
    }

    public List<AuthGroup> getChildGroupList() {
        return childGroupList;
    }

    public Set<AuthRole> getAuthRoleSet() {
        return authRoleSet;
    }

    /**
     * The group's rows in auth_group_role are written from this set on flush, and the in-memory
     * AuthRole.authGroupSet is not updated to match.
     */
    public void setAuthRoleSet(Set<AuthRole> authRoleSet) {
        this.authRoleSet = authRoleSet;
    }

    public Set<AuthUser> getAuthUserSet() {
        return authUserSet;
    }

    /**
     * This side is mapped by AuthUser.authGroupSet, so setting this set alone changes no rows in
     * auth_user_group; membership is stored through the user's set.
     */
    public void setAuthUserSet(Set<AuthUser> authUserSet) {
        this.authUserSet = authUserSet;
    }
}
