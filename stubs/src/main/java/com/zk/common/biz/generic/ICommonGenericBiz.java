/*
 * Platform stand-in: the platform's service over any entity class (com.zk.common.biz.generic).
 */
package com.zk.common.biz.generic;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Transactional access to entities of any mapped class. Property names may be paths such as
 * "authRole.id".
 */
public interface ICommonGenericBiz {

    /** The entity of cls with this id (a String is converted to the id type), or null. */
    <T> T get(Class<T> cls, Serializable id);

    /** The one entity of cls whose property equals value, or null. */
    <T> T get(Class<T> cls, String propertyName, Object value);

    /** Runs an HQL query. */
    List<?> find(String hql);

    /** One page of an HQL query with named parameters (maxResults below 1: all rows). */
    List<?> find(String hql, Map<String, Object> params, int firstResult, int maxResults);

    /** The number of rows an HQL count query with named parameters gives. */
    long count(String hql, Map<String, Object> params);

    <T> List<T> findBy(Class<T> cls, String propertyName, Object value);

    <T> T merge(T entity);

    /** Inserts a new entity. */
    void save(Object entity);

    /** Deletes the entity of cls with this id, if there is one. */
    void deleteById(Class<?> cls, Serializable id);
}
