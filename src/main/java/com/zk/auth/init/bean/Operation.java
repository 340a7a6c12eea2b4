package com.zk.auth.init.bean;

import com.zk.auth.entity.AuthOperate;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * An operation ({@code <operation>} element of the auth data XML, see {@link AuthData}).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Operation {
    @XmlAttribute
    private Integer id;

    @XmlAttribute
    private String code;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String role;

    /**
     * A new AuthOperate with this operation's id, code and name, created now. The id is kept so
     * that the operations of resources refer to the stored rows (AuthDataReslover numbers
     * operations 1..n and getOperations hands them over in id order).
     */
    public AuthOperate toAuthOperate() {
        AuthOperate authOperate = new AuthOperate();
        authOperate.setId(id);
        authOperate.setCode(code);
        authOperate.setName(name);
        authOperate.setCreateTime(new Timestamp(System.currentTimeMillis()));
        return authOperate;
    }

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

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
