/*
 * Binds one system element: id, code, name and path come from attributes, and its resource
 * children become Resource objects, each of which may carry further resources. Every field has a
 * setter, so code can change a system after it has been read.
 */
package com.zk.auth.init.bean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A system ({@code <system>} element of the auth data XML, see {@link AuthData}).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Sys {
    @XmlAttribute
    private Integer id;

    @XmlAttribute
    private String code;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String path;

    /**
     * Holds only the direct resource children; deeper ones hang off each Resource's own list, so a
     * walk over every resource of a system has to recurse.
     */
    @XmlElement(name = "resource")
    private List<Resource> resources = new ArrayList<Resource>();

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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public void setResources(List<Resource> resources) {
        this.resources = resources;
    }
}
