/*
 * Maps one row of auth_bio_template to a JPA entity that holds a template's text, its number,
 * version and kind, who created it and when, and the user it belongs to. The class has no logic
 * beyond its accessors. The user link is stored from this side.
 */
package com.zk.auth.entity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A biometric (fingerprint) template of a user (table auth_bio_template): templateNo is the finger
 * number, version the algorithm version ("10"), bioType the kind of template.
 */
@Entity
@Table(name = "auth_bio_template")
public class AuthBioTemplate {

    /**
     * Filled in by the database identity column on insert, so it stays null on a new template
     * until the entity is persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * The template text is mapped as a character large object, so it is not held to the default
     * string column length; the provider chooses the column type.
     */
    @Lob
    @Column(name = "template")
    private String template;

    @Column(name = "template_no")
    private Short templateNo;

    @Column(name = "version")
    private String version;

    @Column(name = "bio_type")
    private Short bioType;

    @Column(name = "create_operator")
    private String createOperator;

    @Column(name = "create_time")
    private Timestamp createTime;

    /**
     * This field writes auth_user_id, while AuthUser.authBioTemplateSet only mirrors it. A
     * template is therefore attached to a user by calling setAuthUser; adding it to the user's set
     * alone stores nothing.
     */
    @ManyToOne
    @JoinColumn(name = "auth_user_id")
    private AuthUser authUser;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public Short getTemplateNo() {
        return templateNo;
    }

    public void setTemplateNo(Short templateNo) {
        this.templateNo = templateNo;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setBioType(Short bioType) {
        this.bioType = bioType;
    }

    public void setCreateOperator(String createOperator) {
        this.createOperator = createOperator;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public void setAuthUser(AuthUser authUser) {
        this.authUser = authUser;
    }
}
