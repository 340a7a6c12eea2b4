/*
 * Platform stand-in: the platform's generic transactional service (com.zk.common.biz.generic).
 */
package com.zk.common.biz.generic;

import com.zk.common.dao.generic.IBaseDao;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service over the DAO D of the entity T; every public method, also those of subclasses, runs in
 * a transaction.
 */
@Transactional
public abstract class BaseBiz<T, D extends IBaseDao<T>> implements IBaseBiz<T> {

    @Autowired
    protected D dao;

    @Override
    public T get(Serializable id) {
        return dao.get(id);
    }

    @Override
    public T findUniqueBy(String propertyName, Object value) {
        return dao.findUniqueBy(propertyName, value);
    }

    @Override
    public T findUniqueByProperty(String propertyName, Object value) {
        return dao.findUniqueBy(propertyName, value);
    }

    @Override
    public List<T> findBy(String propertyName, Object value) {
        return dao.findBy(propertyName, value);
    }

    @Override
    public List<T> findIn(String propertyName, Object[] values) {
        return dao.findIn(propertyName, values);
    }

    @Override
    public List<T> getAll() {
        return dao.getAll();
    }

    @Override
    public List<T> getAll(String orderBy, boolean isAsc) {
        return dao.getAll(orderBy, isAsc);
    }

    @Override
    public T merge(T entity) {
        return dao.merge(entity);
    }

    @Override
    public void save(T entity) {
        dao.save(entity);
    }

    @Override
    public void deleteById(Serializable id) {
        dao.deleteById(id);
    }

    @Override
    public void deleteByIds(String[] ids) {
        for (String id : ids) {
            dao.deleteById(id.trim());
        }
    }

    @Override
    public boolean isExist(T entity) {
        return dao.isExist(entity);
    }

    @Override
    public void clear() {
        dao.clear();
    }
}
