/*
 * Platform stand-in: the platform's service over any entity class (com.zk.common.biz.generic).
 */
package com.zk.common.biz.generic;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Bean "commonGenericBiz": transactional Hibernate access to entities of any mapped class, on the
 * current session. Queries built here take their values as parameters.
 */
@Service("commonGenericBiz")
@Transactional
public class CommonGenericBiz implements ICommonGenericBiz {

    private static final Pattern PROPERTY = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

    @Autowired
    private SessionFactory sessionFactory;

    private Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    public <T> T get(Class<T> cls, Serializable id) {
        if (id == null) {
            return null;
        }
        return getSession().get(cls, convertId(cls, id));
    }

    @Override
    public <T> T get(Class<T> cls, String propertyName, Object value) {
        return createQuery(cls, propertyName, value).uniqueResult();
    }

    @Override
    public List<?> find(String hql) {
        return getSession().createQuery(hql).list();
    }

    @Override
    public List<?> find(String hql, Map<String, Object> params, int firstResult, int maxResults) {
        Query<?> query = getSession().createQuery(hql);
        setParameters(query, params);
        if (maxResults > 0) {
            query.setFirstResult(firstResult);
            query.setMaxResults(maxResults);
        }
        return query.list();
    }

    @Override
    public long count(String hql, Map<String, Object> params) {
        Query<Long> query = getSession().createQuery(hql, Long.class);
        setParameters(query, params);
        return query.uniqueResult();
    }

    @Override
    public <T> List<T> findBy(Class<T> cls, String propertyName, Object value) {
        return createQuery(cls, propertyName, value).list();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T merge(T entity) {
        return (T) getSession().merge(entity);
    }

    @Override
    public void save(Object entity) {
        getSession().save(entity);
    }

    @Override
    public void deleteById(Class<?> cls, Serializable id) {
        Object entity = get(cls, id);
        if (entity != null) {
            getSession().delete(entity);
        }
    }

    private <T> Query<T> createQuery(Class<T> cls, String propertyName, Object value) {
        if (propertyName == null || !PROPERTY.matcher(propertyName).matches()) {
            throw new IllegalArgumentException("bad property name: " + propertyName);
        }
        String hql = "from " + cls.getName() + " e where e." + propertyName + (value == null ? " is null" : " = :value");
        Query<T> query = getSession().createQuery(hql, cls);
        if (value != null) {
            query.setParameter("value", value);
        }
        return query;
    }

    private static void setParameters(Query<?> query, Map<String, Object> params) {
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                query.setParameter(entry.getKey(), entry.getValue());
            }
        }
    }

    private Serializable convertId(Class<?> cls, Serializable id) {
        Class<?> idType = sessionFactory.getMetamodel().entity(cls).getIdType().getJavaType();
        return (Serializable) new SimpleTypeConverter().convertIfNecessary(id, idType);
    }
}
