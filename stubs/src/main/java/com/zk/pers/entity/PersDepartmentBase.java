// Stands in for the platform's pers module department entity (PersDepartmentBase).
package com.zk.pers.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A department (table pers_department): its name, the id of its parent department (null for a top
 * department) and whether it is shown (a department not marked hidden is shown).
 */
@Entity
@Table(name = "pers_department")
public class PersDepartmentBase {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @Column(name = "name")
    private String name;

    @Column(name = "parent_id")
    private Integer parentId;

    @Column(name = "visible")
    private Boolean visible;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Integer getParentId() {
        return parentId;
    }

    /**
     * Whether the department is shown; only a department stored as not visible is hidden.
     */
    public boolean visible() {
        return !Boolean.FALSE.equals(visible);
    }
}
