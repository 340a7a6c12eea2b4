/*
 * Platform stand-in: the platform's FreeMarker set-up for Struts views (templates from the webapp
 * root, the shiro tags and the @ZKUIDirective classes as shared variables).
 */
package com.zk.common.web;

import com.zk.common.aop.annotation.ZKUIDirective;

import com.jagregory.shiro.freemarker.ShiroTags;

import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.cache.WebappTemplateLoader;
import freemarker.template.TemplateException;

import java.lang.reflect.Modifier;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.apache.struts2.views.freemarker.FreemarkerManager;
import org.reflections.Reflections;

/**
 * Struts FreemarkerManager (struts.freemarker.manager.classname) that loads templates from the
 * webapp root first and registers the shared variable "shiro" (ShiroTags) and one shared variable
 * per class under com.zk annotated with ZKUIDirective, named by the annotation's value.
 */
public class ZKFreemarkerManager extends FreemarkerManager {

    private final Logger logger = Logger.getLogger(this.getClass());

    @Override
    public void init(ServletContext servletContext) throws TemplateException {
        super.init(servletContext);
        config.setSharedVariable("shiro", new ShiroTags());
        registerDirectives();
    }

    @Override
    protected TemplateLoader createTemplateLoader(ServletContext servletContext, String templatePath) {
        return new MultiTemplateLoader(new TemplateLoader[] {new WebappTemplateLoader(servletContext, "/"),
                super.createTemplateLoader(servletContext, templatePath)});
    }

    private void registerDirectives() throws TemplateException {
        Set<Class<?>> classes = new Reflections("com.zk").getTypesAnnotatedWith(ZKUIDirective.class);
        for (Class<?> cls : classes) {
            ZKUIDirective directive = cls.getAnnotation(ZKUIDirective.class);
            if (directive == null || cls.isInterface() || Modifier.isAbstract(cls.getModifiers())) {
                continue;
            }
            try {
                config.setSharedVariable(directive.value(), cls.newInstance());
                logger.info("FreeMarker shared variable " + directive.value() + ": " + cls.getName());
            } catch (InstantiationException | IllegalAccessException e) {
                logger.error("cannot register FreeMarker directive " + cls.getName(), e);
            }
        }
    }
}
