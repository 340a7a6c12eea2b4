/*
 * Platform stand-in: the platform's request logging marker (com.zk.common.aop.annotation).
 */
package com.zk.common.aop.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an action method whose call is logged with the named request parameters.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LogRequest {

    /** Request parameter names (for example "authUser.username") logged with the call. */
    String[] requestParams();
}
