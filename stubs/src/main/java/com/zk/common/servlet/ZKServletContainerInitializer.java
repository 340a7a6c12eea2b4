/*
 * Platform stand-in: the platform's ServletContainerInitializer, which calls every
 * WebApplicationInitializer of the modules at container start.
 */
package com.zk.common.servlet;

import java.lang.reflect.Modifier;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.HandlesTypes;

/**
 * Calls load(ServletContext) of each WebApplicationInitializer implementation.
 */
@HandlesTypes(WebApplicationInitializer.class)
public class ZKServletContainerInitializer implements ServletContainerInitializer {

    @Override
    public void onStartup(Set<Class<?>> classes, ServletContext servletContext) throws ServletException {
        if (classes == null) {
            return;
        }
        for (Class<?> clazz : classes) {
            if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
                continue;
            }
            try {
                ((WebApplicationInitializer) clazz.newInstance()).load(servletContext);
            } catch (InstantiationException | IllegalAccessException e) {
                throw new ServletException(e);
            }
        }
    }
}
