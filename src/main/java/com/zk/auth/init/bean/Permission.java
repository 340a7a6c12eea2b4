package com.zk.auth.init.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A permission of a role ({@code <permission actions="..."/>} of the auth data XML, see
 * {@link AuthData}).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Permission {
    @XmlAttribute
    private String actions;

    public String getActions() {
        return actions;
    }
}
