/*
 * Platform stand-in: the platform's generic DAO contract (com.zk.common.dao.generic).
 */
package com.zk.common.dao.generic;

import java.io.Serializable;
import java.util.List;

/**
 * Generic Hibernate access to the entities of type T. Property names may be paths such as
 * "authSystem.id"; a null value matches a null column.
 */
public interface IBaseDao<T> {

    /** The entity with this id (a String is converted to the id type), or null. */
    T get(Serializable id);

    /** The one entity whose property equals value, or null. */
    T findUniqueBy(String propertyName, Object value);

    /** The one entity whose properties equal the values, pairwise, or null. */
    T findUniqueByProperties(String[] propertyNames, Object[] values);

    List<T> findBy(String propertyName, Object value);

    /** The entities whose property is one of values. */
    List<T> findIn(String propertyName, Object[] values);

    List<T> getAll();

    /** All entities ordered by the property orderBy. */
    List<T> getAll(String orderBy, boolean isAsc);

    /** Runs an HQL query. */
    List<?> find(String hql);

    /** Runs an HQL query that selects entities of type T. */
    List<T> findEntity(String hql);

    /** Runs a native SQL query; values (may be null) bind its "?" parameters in order. */
    List<?> findBySQL(String sql, Object[] values);

    /** Runs an HQL update or delete, returning the number of rows changed. */
    int excuteHql(String hql);

    /**
     * Whether another row (id differing from entity's id) has all the non-null simple values of
     * entity; false when entity has none besides its id.
     */
    boolean isExist(T entity);

    T merge(T entity);

    /** Stores a new entity, or the changes of one with an id. */
    void save(T entity);

    void delete(T entity);

    /** Deletes the entity with this id (a String is converted to the id type), if there is one. */
    void deleteById(Serializable id);

    void flush();

    void clear();

    /** Inserts all the new entities of the list, then flushes. */
    void addBatchTransaction(List<T> entities);
}
