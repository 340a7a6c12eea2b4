package com.zk.auth.init.bean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A group ({@code <group>} element of the auth data XML, see {@link AuthData}); its roles carry
 * only the id of a top-level role.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Group {
    @XmlAttribute
    private Integer id;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String remark;

    @XmlAttribute
    private boolean buildIn;

    @XmlElement(name = "role")
    private List<Role> roles = new ArrayList<Role>();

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

    public List<Role> getRoles() {
        return roles;
    }
}
