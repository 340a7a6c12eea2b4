// Stands in for the platform's base module entity BaseSysParam (system parameters).
package com.zk.base.entity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A named system parameter (table base_sys_param): its value, a description and whether it is shown
 * in the parameter pages.
 */
@Entity
@Table(name = "base_sys_param")
public class BaseSysParam {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @Column(name = "param_name")
    private String paramName;

    @Column(name = "param_value", length = 4000)
    private String paramValue;

    @Column(name = "description")
    private String description;

    @Column(name = "visible")
    private Boolean visible;

    @Column(name = "create_time")
    private Timestamp createTime;

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }
}
