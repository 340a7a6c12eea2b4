/*
 * Maps one dashboard entry to JPA as a link row between a user and a resource. The user side has a
 * setter but no getter.
 */
package com.zk.auth.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A resource a user placed on the dashboard (table auth_user_dashboard).
 */
@Entity
@Table(name = "auth_user_dashboard")
public class AuthUserDashboard {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * This field writes auth_user_id, and AuthUser.authUserDashboardList only mirrors it.
     */
    @ManyToOne
    @JoinColumn(name = "auth_user_id")
    private AuthUser authUser;

    /**
     * With no cascade, the referenced resource has to be persisted already; an AuthResource built
     * with only its id can serve as that reference.
     */
    @ManyToOne
    @JoinColumn(name = "auth_resource_id")
    private AuthResource authResource;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setAuthUser(AuthUser authUser) {
        this.authUser = authUser;
    }

    public AuthResource getAuthResource() {
        return authResource;
    }

    public void setAuthResource(AuthResource authResource) {
        this.authResource = authResource;
    }
}
