/*
 * Maps a sign-in user to JPA along with group membership, department and area visibility,
 * fingerprint templates and dashboard entries. Whenever a user is loaded, its groups, departments
 * and areas are each read by a separate select. Templates and dashboard entries are linked to the
 * user through their own authUser fields. Removing a user removes both kinds, while persisting or
 * merging a user cascades only to its dashboard entries.
 */
package com.zk.auth.entity;

import java.sql.Timestamp;
import java.util.HashSet;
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

import com.zk.base.entity.BaseArea;
import com.zk.pers.entity.PersDepartmentBase;

/**
 * A user who signs in (table auth_user). loginPwd holds the MD5 hex of the password.
 * The signed-in user is kept in the HTTP session and read in later requests (AuthPermUtil,
 * AuthCasRealm), so its groups (with their roles), departments and areas are loaded with it.
 */
@Entity
@Table(name = "auth_user")
public class AuthUser {

    /**
     * Assigned by the database identity column on insert, so it is null until the user is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @Column(name = "username")
    private String username;

    /**
     * The value is stored and returned exactly as set, with no hashing in this class, so callers
     * pass the already hashed form.
     */
    @Column(name = "login_pwd")
    private String loginPwd;

    @Column(name = "name")
    private String name;

    @Column(name = "email")
    private String email;

    /**
     * isActive, isSuperuser and isBuildIn are boxed Booleans that may be null, and unboxing a null
     * one throws NullPointerException.
     */
    @Column(name = "is_active")
    private Boolean isActive;

    @Column(name = "is_superuser")
    private Boolean isSuperuser;

    @Column(name = "is_build_in")
    private Boolean isBuildIn;

    @Column(name = "create_time")
    private Timestamp createTime;

    @Column(name = "change_time")
    private Timestamp changeTime;

    /** The user's groups; this side owns auth_user_group. */
    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "auth_user_group", joinColumns = @JoinColumn(name = "auth_user_id"),
            inverseJoinColumns = @JoinColumn(name = "auth_group_id"))
    private Set<AuthGroup> authGroupSet;

    /** Departments whose data the user may see (auth_user_dept). */
    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "auth_user_dept", joinColumns = @JoinColumn(name = "auth_user_id"),
            inverseJoinColumns = @JoinColumn(name = "dept_id"))
    private Set<PersDepartmentBase> deptSet;

    /** Areas whose data the user may see (auth_user_area). */
    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "auth_user_area", joinColumns = @JoinColumn(name = "auth_user_id"),
            inverseJoinColumns = @JoinColumn(name = "area_id"))
    private Set<BaseArea> areaSet;

    /** Fingerprint templates; a new user starts with none (AuthBioTemplateBiz reads the set). */
    @OneToMany(mappedBy = "authUser", cascade = CascadeType.REMOVE)
    private Set<AuthBioTemplate> authBioTemplateSet = new HashSet<AuthBioTemplate>();

    /** Dashboard entries, stored and removed with the user. */
    @OneToMany(mappedBy = "authUser", cascade = CascadeType.ALL)
    private List<AuthUserDashboard> authUserDashboardList;

    /**
     * JPA needs this no-argument constructor to build loaded rows. It leaves every association
     * null except the template set, which starts empty.
     */
    public AuthUser() {
    }

    /**
     * Holds only the key, so the instance can stand for an existing user row when nothing but its
     * id is needed.
     */
    public AuthUser(Integer id) {
        this.id = id;
    }

    /**
     * Fills only the sign-in fields. id, email, isBuildIn, the timestamps and every association
     * except the template set stay null, and loginPwd is taken as given.
     */
    public AuthUser(String username, String loginPwd, String name, Boolean isActive, Boolean isSuperuser) {
        this.username = username;
        this.loginPwd = loginPwd;
        this.name = name;
        this.isActive = isActive;
        this.isSuperuser = isSuperuser;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    public void setLoginPwd(String loginPwd) {
        this.loginPwd = loginPwd;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public Boolean getIsSuperuser() {
        return isSuperuser;
    }

    public void setIsSuperuser(Boolean isSuperuser) {
        this.isSuperuser = isSuperuser;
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

    /**
     * This side owns auth_user_group, so replacing the set changes the user's memberships on
     * flush. AuthGroup.authUserSet is not updated in memory.
     */
    public void setAuthGroupSet(Set<AuthGroup> authGroupSet) {
        this.authGroupSet = authGroupSet;
    }

    public Set<PersDepartmentBase> getDeptSet() {
        return deptSet;
    }

    /**
     * The user's rows in auth_user_dept follow this set. Nothing cascades to the department
     * entities themselves.
     */
    public void setDeptSet(Set<PersDepartmentBase> deptSet) {
        this.deptSet = deptSet;
    }

    public Set<BaseArea> getAreaSet() {
        return areaSet;
    }

    public void setAreaSet(Set<BaseArea> areaSet) {
        this.areaSet = areaSet;
    }

    /**
     * There is no setter, so templates are added to or removed from the initialized set. Doing so
     * writes nothing, because each template's authUser field stores the link.
     */
    public Set<AuthBioTemplate> getAuthBioTemplateSet() {
        return authBioTemplateSet;
    }

    public List<AuthUserDashboard> getAuthUserDashboardList() {
        return authUserDashboardList;
    }

    /**
     * Cascade ALL saves new entries with the user, but each entry also needs its authUser set,
     * since that field writes auth_user_id. Entries dropped from the list are not deleted by this
     * mapping.
     */
    public void setAuthUserDashboardList(List<AuthUserDashboard> authUserDashboardList) {
        this.authUserDashboardList = authUserDashboardList;
    }
}
