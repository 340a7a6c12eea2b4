/*
 * Marker annotation with no members, retained at runtime so code can detect it by reflection on
 * classes or methods.
 */
package com.zk.auth.aop.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthResourceNoShiroAnnotation {

}
