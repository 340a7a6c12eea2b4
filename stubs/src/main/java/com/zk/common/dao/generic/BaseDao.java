/*
 * Platform stand-in: the platform's generic Hibernate DAO (com.zk.common.dao.generic).
 */
package com.zk.common.dao.generic;

import com.zk.common.hibernate.util.HibernateConfigurationUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.util.ClassUtils;

/**
 * Hibernate 5 DAO of the entity class given as type argument by the subclass, working on the
 * current session of the Spring-managed SessionFactory. Queries built here take their values as
 * parameters.
 */
public abstract class BaseDao<T> implements IBaseDao<T> {

    private static final Pattern PROPERTY = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

    @Autowired
    protected SessionFactory sessionFactory;

    protected Class<T> entityClass;

    @SuppressWarnings("unchecked")
    protected BaseDao() {
        entityClass = (Class<T>) GenericTypeResolver.resolveTypeArgument(ClassUtils.getUserClass(getClass()),
                BaseDao.class);
    }

    protected Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    public T get(Serializable id) {
        if (id == null) {
            return null;
        }
        return getSession().get(entityClass, convertId(id));
    }

    @Override
    public T findUniqueBy(String propertyName, Object value) {
        return findUniqueByProperties(new String[] { propertyName }, new Object[] { value });
    }

    @Override
    public T findUniqueByProperties(String[] propertyNames, Object[] values) {
        return createQuery(propertyNames, values, null).uniqueResult();
    }

    @Override
    public List<T> findBy(String propertyName, Object value) {
        return createQuery(new String[] { propertyName }, new Object[] { value }, null).list();
    }

    @Override
    public List<T> findIn(String propertyName, Object[] values) {
        if (values == null || values.length == 0) {
            return new ArrayList<T>();
        }
        Query<T> query = getSession().createQuery(
                "from " + entityClass.getName() + " e where e." + checkProperty(propertyName) + " in (:values)",
                entityClass);
        query.setParameterList("values", Arrays.asList(values));
        return query.list();
    }

    @Override
    public List<T> getAll() {
        return createQuery(new String[0], new Object[0], null).list();
    }

    @Override
    public List<T> getAll(String orderBy, boolean isAsc) {
        return createQuery(new String[0], new Object[0], "e." + checkProperty(orderBy) + (isAsc ? " asc" : " desc"))
                .list();
    }

    @Override
    public List<?> find(String hql) {
        return getSession().createQuery(hql).list();
    }

    @Override
    public List<T> findEntity(String hql) {
        return getSession().createQuery(hql, entityClass).list();
    }

    @Override
    public List<?> findBySQL(String sql, Object[] values) {
        NativeQuery<?> query = getSession().createNativeQuery(sql);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                query.setParameter(i + 1, values[i]);
            }
        }
        return query.list();
    }

    @Override
    public int excuteHql(String hql) {
        return getSession().createQuery(hql).executeUpdate();
    }

    @Override
    public boolean isExist(T entity) {
        Map<String, Object> values = HibernateConfigurationUtil.getSimpleValues(entity);
        String idName = HibernateConfigurationUtil.getIdName(entityClass);
        Object id = idName == null ? null : values.remove(idName);
        if (values.isEmpty()) {
            return false;
        }
        StringBuilder hql = new StringBuilder("select count(e) from ").append(entityClass.getName()).append(" e where 1=1");
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String param = "p" + params.size();
            hql.append(" and e.").append(entry.getKey()).append(" = :").append(param);
            params.put(param, entry.getValue());
        }
        if (id != null) {
            hql.append(" and e.").append(idName).append(" <> :id");
            params.put("id", id);
        }
        Query<Long> query = getSession().createQuery(hql.toString(), Long.class);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            query.setParameter(entry.getKey(), entry.getValue());
        }
        return query.uniqueResult() > 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T merge(T entity) {
        return (T) getSession().merge(entity);
    }

    @Override
    public void save(T entity) {
        getSession().saveOrUpdate(entity);
    }

    @Override
    public void delete(T entity) {
        getSession().delete(entity);
    }

    @Override
    public void deleteById(Serializable id) {
        T entity = get(id);
        if (entity != null) {
            getSession().delete(entity);
        }
    }

    @Override
    public void flush() {
        getSession().flush();
    }

    @Override
    public void clear() {
        getSession().clear();
    }

    @Override
    public void addBatchTransaction(List<T> entities) {
        if (entities == null) {
            return;
        }
        Session session = getSession();
        for (T entity : entities) {
            session.save(entity);
        }
        session.flush();
    }

    /**
     * A query over T with "property = value" (or "is null") conditions and an optional order.
     */
    private Query<T> createQuery(String[] propertyNames, Object[] values, String orderBy) {
        StringBuilder hql = new StringBuilder("from ").append(entityClass.getName()).append(" e where 1=1");
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        for (int i = 0; i < propertyNames.length; i++) {
            String property = checkProperty(propertyNames[i]);
            if (values[i] == null) {
                hql.append(" and e.").append(property).append(" is null");
            } else {
                hql.append(" and e.").append(property).append(" = :p").append(i);
                params.put("p" + i, values[i]);
            }
        }
        if (orderBy != null) {
            hql.append(" order by ").append(orderBy);
        }
        Query<T> query = getSession().createQuery(hql.toString(), entityClass);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            query.setParameter(entry.getKey(), entry.getValue());
        }
        return query;
    }

    private static String checkProperty(String property) {
        if (property == null || !PROPERTY.matcher(property).matches()) {
            throw new IllegalArgumentException("bad property name: " + property);
        }
        return property;
    }

    /** The id converted to the mapped id type of T (for example "5" to Integer 5). */
    private Serializable convertId(Serializable id) {
        Class<?> idType = sessionFactory.getMetamodel().entity(entityClass).getIdType().getJavaType();
        return (Serializable) new SimpleTypeConverter().convertIfNecessary(id, idType);
    }
}
