/*
 * Binds one role element: id, name, remark and the build-in flag come from attributes, and each
 * nested permission element adds a Permission to the list.
 */
package com.zk.auth.init.bean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A role ({@code <role>} element of the auth data XML, see {@link AuthData}).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Role {
    @XmlAttribute
    private Integer id;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String remark;

    /**
     * Primitive, so an absent buildIn attribute means false.
     */
    @XmlAttribute
    private boolean buildIn;

    /**
     * Initialised empty, so a role with no permission elements yields an empty list.
     */
    @XmlElement(name = "permission")
    private List<Permission> permissions = new ArrayList<Permission>();

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public boolean isBuildIn() {
        return buildIn;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
