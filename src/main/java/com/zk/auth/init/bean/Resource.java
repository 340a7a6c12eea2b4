/*
 * Holds one resource bound by JAXB from the auth data XML through its fields: each attribute fills
 * a scalar field, and child operation and resource elements fill two lists, so nested resource
 * elements become a tree of Resource objects built from this one class. The getters and setters
 * are for other code and are not used by the binding.
 */
package com.zk.auth.init.bean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A resource ({@code <resource>} element of the auth data XML, see {@link AuthData}); resources
 * nest.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"operations", "resources"})
public class Resource {
    @XmlAttribute
    private Integer id;

    @XmlAttribute
    private String code;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String path;

    // A primitive boolean, so a missing disabled attribute reads as false.
    @XmlAttribute
    private boolean disabled;

    @XmlAttribute
    private String role;

    // Also primitive: without the attribute a resource is not the default dashboard.
    @XmlAttribute
    private boolean defDashboard;

    // Starts empty, so a resource with no operation elements gives an empty list, not null.
    @XmlElement(name = "operation")
    private List<Operation> operations = new ArrayList<Operation>();

    // Child resources of the same type; the propOrder above writes all operation elements before
    // these when marshalled.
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

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isDefDashboard() {
        return defDashboard;
    }

    public void setDefDashboard(boolean defDashboard) {
        this.defDashboard = defDashboard;
    }

    public List<Operation> getOperations() {
        return operations;
    }

    public void setOperations(List<Operation> operations) {
        this.operations = operations;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public void setResources(List<Resource> resources) {
        this.resources = resources;
    }
}
