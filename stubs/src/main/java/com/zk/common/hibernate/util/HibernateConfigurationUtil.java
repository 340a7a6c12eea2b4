/*
 * Platform stand-in: the platform's Hibernate mapping helper (com.zk.common.hibernate.util).
 */
package com.zk.common.hibernate.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.EmbeddedId;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.hibernate.Hibernate;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * Reads JPA mapping facts from entity classes: the id property and the simple (column) values of
 * an entity. Simple values are those of persistent fields (not static, not transient, not
 * {@code @Transient}) of a non-primitive String, Number, Boolean, Character, Date or enum type.
 */
@Component
public class HibernateConfigurationUtil {

    /**
     * The name of the {@code @Id} (or {@code @EmbeddedId}) property of cls or its superclasses,
     * found on a field or on a getter; null when there is none.
     */
    public static String getIdName(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Id.class) || field.isAnnotationPresent(EmbeddedId.class)) {
                    return field.getName();
                }
            }
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Id.class) || method.isAnnotationPresent(EmbeddedId.class)) {
                    PropertyDescriptor pd = BeanUtils.findPropertyForMethod(method);
                    if (pd != null) {
                        return pd.getName();
                    }
                }
            }
        }
        return null;
    }

    /**
     * The non-null simple values of entity by property name, in field order (superclass fields
     * last). Values are read through the getter when there is one, so Hibernate proxies work.
     */
    public static Map<String, Object> getSimpleValues(Object entity) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        if (entity == null) {
            return values;
        }
        Class<?> cls = Hibernate.getClass(entity);
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!isSimpleField(field) || values.containsKey(field.getName())) {
                    continue;
                }
                Object value = readValue(entity, cls, field);
                if (value != null) {
                    values.put(field.getName(), value);
                }
            }
        }
        return values;
    }

    private static boolean isSimpleField(Field field) {
        int mod = field.getModifiers();
        if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isAnnotationPresent(Transient.class)) {
            return false;
        }
        Class<?> type = field.getType();
        return String.class == type || Number.class.isAssignableFrom(type) || Boolean.class == type
                || Character.class == type || Date.class.isAssignableFrom(type) || type.isEnum();
    }

    private static Object readValue(Object entity, Class<?> cls, Field field) {
        PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(cls, field.getName());
        if (pd != null && pd.getReadMethod() != null) {
            return ReflectionUtils.invokeMethod(pd.getReadMethod(), entity);
        }
        ReflectionUtils.makeAccessible(field);
        return ReflectionUtils.getField(field, entity);
    }
}
