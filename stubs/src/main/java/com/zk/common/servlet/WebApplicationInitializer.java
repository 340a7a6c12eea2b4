/*
 * Platform stand-in: the platform's module web initializer contract (com.zk.common.servlet),
 * called by ZKServletContainerInitializer at container start.
 */
package com.zk.common.servlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Registers a module's filters, servlets and listeners on the servlet context.
 */
public interface WebApplicationInitializer {

    void load(ServletContext servletContext) throws ServletException;
}
