// Stands in for the platform's ApplicationContextUtil (Spring context holder and i18n lookup).
package com.zk.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.text.MessageFormat;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

/**
 * Holds the Spring application context for code that is not a bean. The servlet context is the
 * one of the web application context, so it is null outside a servlet container. Messages come
 * from the classpath bundle i18n/messages (UTF-8) in the install language.
 */
@Component
public class ApplicationContextUtil implements ApplicationContextAware {
    private static Logger logger = Logger.getLogger(ApplicationContextUtil.class);

    private static volatile ApplicationContext context;

    private static volatile ResourceBundle messages;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        setContext(applicationContext);
    }

    private static void setContext(ApplicationContext applicationContext) {
        // A child context (e.g. a servlet's) does not replace the root one.
        if (context == null || applicationContext.getParent() == null) {
            context = applicationContext;
        }
    }

    public static ApplicationContext getContext() {
        if (context == null) {
            throw new IllegalStateException("Spring application context is not started");
        }
        return context;
    }

    public static <T> T getBean(Class<T> cls) {
        return getContext().getBean(cls);
    }

    public static Object getBean(String name) {
        return getContext().getBean(name);
    }

    /**
     * The servlet context of the web application context, or null outside a container.
     */
    public static ServletContext getApplication() {
        ApplicationContext ctx = context;
        if (ctx instanceof WebApplicationContext) {
            return ((WebApplicationContext) ctx).getServletContext();
        }
        return null;
    }

    public static boolean isWebEnv() {
        return getApplication() != null;
    }

    /**
     * The message of key (written with or without "${}"), formatted with args when given; the key
     * itself when the bundle does not know it.
     */
    public static String getValue(String key, Object... args) {
        if (key == null) {
            return null;
        }
        String plainKey = key.trim();
        if (plainKey.startsWith("${") && plainKey.endsWith("}")) {
            plainKey = plainKey.substring(2, plainKey.length() - 1);
        }
        ResourceBundle bundle = getMessages();
        if (bundle == null || !bundle.containsKey(plainKey)) {
            return plainKey;
        }
        String value = bundle.getString(plainKey);
        if (args != null && args.length > 0) {
            value = MessageFormat.format(value, args);
        }
        return value;
    }

    private static ResourceBundle getMessages() {
        if (messages == null) {
            try {
                Locale locale = Locale.forLanguageTag(EnvironmentUtil.getInstallLanguage().replace('_', '-'));
                messages = ResourceBundle.getBundle("i18n/messages", locale,
                        ApplicationContextUtil.class.getClassLoader(), new Utf8Control());
            } catch (MissingResourceException e) {
                logger.error("i18n/messages bundle not found", e);
            }
        }
        return messages;
    }

    /**
     * Reads .properties bundles as UTF-8 and never falls back to the JVM's default locale.
     */
    private static class Utf8Control extends ResourceBundle.Control {
        @Override
        public java.util.List<String> getFormats(String baseName) {
            return ResourceBundle.Control.FORMAT_PROPERTIES;
        }

        @Override
        public Locale getFallbackLocale(String baseName, Locale locale) {
            return null;
        }

        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader,
                boolean reload) throws java.io.IOException {
            String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
            java.io.InputStream in = loader.getResourceAsStream(resourceName);
            if (in == null) {
                return null;
            }
            try (java.io.Reader reader = new java.io.InputStreamReader(in, StandardCharsets.UTF_8)) {
                return new java.util.PropertyResourceBundle(reader);
            }
        }
    }
}
