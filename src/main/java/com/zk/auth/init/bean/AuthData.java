package com.zk.auth.init.bean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of the auth data XML: read by XmlDataParser from {@code conf/authData-*.xml} (groups and
 * roles) and written by AuthDataReslover to {@code authDataTemp.xml} (systems and operations).
 * <p>
 * Format: root element {@code authData}; scalars are attributes, repeated children are direct child
 * elements without wrappers, in this order: {@code system*}, {@code operation*}, {@code group*},
 * {@code role*}. Every list may be absent (it is then empty, never null).
 * <ul>
 * <li>{@code system}: id (int), code, name, path; children {@code resource*}</li>
 * <li>{@code resource}: id (int), code, name, path, disabled (boolean, default false), role,
 * defDashboard (boolean, default false); children {@code operation*} (often only the id,
 * which refers to a top-level operation), then nested {@code resource*}</li>
 * <li>{@code operation}: id (int), code, name, role</li>
 * <li>{@code group}: id (int, required, unique over all files), name (required, unique), remark,
 * buildIn (boolean, default false); children {@code role*} carrying only the id of a
 * top-level role</li>
 * <li>{@code role}: id (int, required, unique; id 1 is the super administrator and gets every
 * permission), name (required, unique), remark, buildIn (boolean, default false); children
 * {@code permission*}</li>
 * <li>{@code permission}: actions (a Shiro permission string, for example
 * {@code base:baseUser:edit})</li>
 * </ul>
 * {@code ${key}} placeholders anywhere in the file are replaced by their i18n message before
 * parsing. A {@code conf/authData-*.xml} file normally holds only groups and roles:
 *
 * <pre>{@code
 * <?xml version="1.0" encoding="UTF-8"?>
 * <authData>
 *     <group id="1" name="${auth_group_administrator}" remark="administratorGroup" buildIn="true">
 *         <role id="1"/>
 *     </group>
 *     <role id="1" name="${auth_role_superAdmin}" remark="superAdministrator" buildIn="true"/>
 *     <role id="2" name="${auth_role_userManager}" remark="userManager" buildIn="false">
 *         <permission actions="base:sys"/>
 *         <permission actions="base:baseUser:res"/>
 *         <permission actions="base:baseUser:browse"/>
 *     </role>
 * </authData>
 * }</pre>
 *
 * The written {@code authDataTemp.xml} looks like:
 *
 * <pre>{@code
 * <authData>
 *     <system id="1" code="base" name="System" path="base">
 *         <resource id="1" code="baseUser" name="User" path="authUserAction.action"
 *                   disabled="false" defDashboard="false">
 *             <operation id="1" code="browse" name="Browse"/>
 *             <operation id="2" code="edit" name="Edit"/>
 *         </resource>
 *     </system>
 *     <operation id="1" code="browse" name="Browse"/>
 *     <operation id="2" code="edit" name="Edit"/>
 * </authData>
 * }</pre>
 */
@XmlRootElement(name = "authData")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"systems", "operations", "groups", "roles"})
public class AuthData {
    @XmlElement(name = "system")
    private List<Sys> systems = new ArrayList<Sys>();

    @XmlElement(name = "operation")
    private List<Operation> operations = new ArrayList<Operation>();

    @XmlElement(name = "group")
    private List<Group> groups = new ArrayList<Group>();

    @XmlElement(name = "role")
    private List<Role> roles = new ArrayList<Role>();

    public List<Sys> getSystems() {
        return systems;
    }

    public void setSystems(List<Sys> systems) {
        this.systems = systems;
    }

    public List<Operation> getOperations() {
        return operations;
    }

    public void setOperations(List<Operation> operations) {
        this.operations = operations;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public List<Role> getRoles() {
        return roles;
    }
}
