/*
 * Platform stand-in: one entity of a LogDB marker (com.zk.common.aop.annotation).
 */
package com.zk.common.aop.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The entity a LogDB method changes: its class name, the fields logged, and the request
 * parameter holding the ids (comma separated).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface LogDBItem {

    String entityClass();

    String[] entityFields();

    String idsNameInReq() default "ids";
}
