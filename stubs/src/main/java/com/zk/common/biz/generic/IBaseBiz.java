/*
 * Platform stand-in: the platform's generic service contract (com.zk.common.biz.generic).
 */
package com.zk.common.biz.generic;

import java.io.Serializable;
import java.util.List;

/**
 * Transactional access to the entities of type T (see IBaseDao for the query rules).
 */
public interface IBaseBiz<T> {

    T get(Serializable id);

    T findUniqueBy(String propertyName, Object value);

    T findUniqueByProperty(String propertyName, Object value);

    List<T> findBy(String propertyName, Object value);

    List<T> findIn(String propertyName, Object[] values);

    List<T> getAll();

    List<T> getAll(String orderBy, boolean isAsc);

    T merge(T entity);

    void save(T entity);

    void deleteById(Serializable id);

    /** Deletes the entities with these ids (converted to the id type). */
    void deleteByIds(String[] ids);

    /**
     * Whether another row (id differing from entity's id) has all the non-null simple values of
     * entity; false when entity has none besides its id.
     */
    boolean isExist(T entity);

    /** Detaches every entity of the current session. */
    void clear();
}
