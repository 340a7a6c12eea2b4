// Stands in for the platform's ClassUtil (application paths and class scanning).
package com.zk.common.util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

/**
 * Paths of the application (webapp directory, classes root) and class scanning with reflections
 * over the application's packages.
 */
public class ClassUtil {
    private static Logger logger = Logger.getLogger(ClassUtil.class);

    /** Package scanned for implementations. */
    private static final String BASE_PACKAGE = "com.zk";

    /** Webapp directory outside a servlet container, relative to the working directory. */
    private static final String SOURCE_WEBAPP_DIR = "src/main/webapp";

    private static final Map<String, Reflections> SCANNERS = new ConcurrentHashMap<String, Reflections>();

    /**
     * The webapp directory without a trailing separator: the servlet context's real path in a
     * container, else the absolute path of src/main/webapp.
     */
    public static String getRootPath() {
        String path = null;
        ServletContext servletContext = ApplicationContextUtil.getApplication();
        if (servletContext != null) {
            path = servletContext.getRealPath("/");
        }
        if (path == null) {
            path = new File(SOURCE_WEBAPP_DIR).getAbsolutePath();
        }
        while (path.length() > 1 && (path.endsWith("/") || path.endsWith(File.separator))) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * The root the application's classes are loaded from (WEB-INF/classes, target/classes), with a
     * trailing separator. For classes in a jar it is the jar's directory.
     */
    public static String getClassPath() {
        CodeSource source = ClassUtil.class.getProtectionDomain().getCodeSource();
        File root;
        try {
            root = new File(source.getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException("bad class location " + source.getLocation(), e);
        }
        if (root.isFile()) {
            root = root.getParentFile();
        }
        return root.getAbsolutePath() + File.separator;
    }

    /**
     * Whether the class of that name can be loaded.
     */
    public static boolean isExistClass(String className) {
        try {
            Class.forName(className, false, ClassUtil.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * All subtypes of cls (abstract ones too) under the package.
     */
    public static <T> Set<Class<? extends T>> getSubTypesOfClass(Class<T> cls, String packageName) {
        return getScanner(packageName).getSubTypesOf(cls);
    }

    /**
     * The concrete classes under com.zk implementing the interface, ordered by name.
     */
    @SuppressWarnings("rawtypes")
    public static List<Class> getAllClassByInterface(Class<?> interfaceClass) {
        List<Class> classes = new ArrayList<Class>();
        for (Class<?> cls : getScanner(BASE_PACKAGE).getSubTypesOf(interfaceClass)) {
            if (!cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())) {
                classes.add(cls);
            }
        }
        Collections.sort(classes, new Comparator<Class>() {
            @Override
            public int compare(Class c1, Class c2) {
                return c1.getName().compareTo(c2.getName());
            }
        });
        return classes;
    }

    /**
     * The fields declared by cls and by its superclasses (below Object).
     */
    public static Field[] getDeclaredFields(Class<?> cls) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            fields.addAll(Arrays.asList(c.getDeclaredFields()));
        }
        return fields.toArray(new Field[fields.size()]);
    }

    private static Reflections getScanner(String packageName) {
        Reflections reflections = SCANNERS.get(packageName);
        if (reflections == null) {
            ClassLoader loader = ClassUtil.class.getClassLoader();
            reflections = new Reflections(new ConfigurationBuilder()
                    .forPackage(packageName, loader)
                    .filterInputsBy(new FilterBuilder().includePackage(packageName))
                    .addClassLoaders(loader)
                    .setScanners(Scanners.SubTypes));
            logger.debug("scanned package " + packageName);
            SCANNERS.put(packageName, reflections);
        }
        return reflections;
    }
}
