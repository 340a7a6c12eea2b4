// Stands in for the platform's ApplicationDataInit (the startup runner and the application-wide company data).
package com.zk.common.init;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

import com.zk.common.bean.InitDBDataRunnable;
import com.zk.common.bean.InitRunnable;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.ClassUtil;

/**
 * Runs once when the root application context is up. On a new database - the table auth_user has
 * no row - it instantiates every InitDBDataRunnable under com.zk (no-arg constructor), and in
 * getInitOrder() order stores each entity its getInitDBData() returns through ICommonGenericBiz
 * (save, so the generated ids reach the very objects that later data refers to), one transaction per
 * runnable, so later runnables find the rows of earlier ones. Then
 * every InitRunnable, instantiated the same way, gets init().
 */
@Component
public class ApplicationDataInit implements ApplicationListener<ContextRefreshedEvent> {
    private static Logger logger = Logger.getLogger(ApplicationDataInit.class);

    /** Application attribute of the licensed company's name. */
    private static final String COMPANY_NAME = "companyName";

    /** Application attribute of the licensed company's email. */
    private static final String COMPANY_EMAIL_TOKEN = "companyEmailToken";

    private static final String NEW_DATABASE_SQL = "select count(*) from auth_user";

    private final AtomicBoolean done = new AtomicBoolean(false);

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        ApplicationContext context = event.getApplicationContext();
        if (context.getParent() != null || !done.compareAndSet(false, true)) {
            return;
        }
        TransactionTemplate transactionTemplate =
                new TransactionTemplate(context.getBean("transactionManager", PlatformTransactionManager.class));
        if (isNewDatabase(context, transactionTemplate)) {
            logger.info("new database: storing the initial data");
            initDBData(context, transactionTemplate);
        }
        for (InitRunnable runnable : this.<InitRunnable>instantiate(InitRunnable.class)) {
            logger.info("init " + runnable.getClass().getName());
            runnable.init();
        }
    }

    /**
     * Puts the licensed company's name into the application (does nothing outside a container).
     */
    public static void setCompanyNameToApplication(String companyName) {
        setApplicationAttribute(COMPANY_NAME, companyName);
    }

    /**
     * Puts the licensed company's email into the application (does nothing outside a container).
     */
    public static void setCompanyEmailTokenToApplication(String companyEmail) {
        setApplicationAttribute(COMPANY_EMAIL_TOKEN, companyEmail);
    }

    private static void setApplicationAttribute(String name, String value) {
        ServletContext application = ApplicationContextUtil.getApplication();
        if (application != null) {
            application.setAttribute(name, value);
        } else {
            logger.debug("no web env, application attribute " + name + " not set");
        }
    }

    private boolean isNewDatabase(ApplicationContext context, TransactionTemplate transactionTemplate) {
        final SessionFactory sessionFactory = context.getBean("sessionFactory", SessionFactory.class);
        Number count = transactionTemplate.execute(new TransactionCallback<Number>() {
            @Override
            public Number doInTransaction(TransactionStatus status) {
                return (Number) sessionFactory.getCurrentSession().createNativeQuery(NEW_DATABASE_SQL)
                        .uniqueResult();
            }
        });
        return count == null || count.longValue() == 0;
    }

    private void initDBData(ApplicationContext context, TransactionTemplate transactionTemplate) {
        final ICommonGenericBiz commonGenericBiz = context.getBean("commonGenericBiz", ICommonGenericBiz.class);
        List<InitDBDataRunnable> runnables = this.<InitDBDataRunnable>instantiate(InitDBDataRunnable.class);
        Collections.sort(runnables, new Comparator<InitDBDataRunnable>() {
            @Override
            public int compare(InitDBDataRunnable r1, InitDBDataRunnable r2) {
                return Integer.compare(r1.getInitOrder(), r2.getInitOrder());
            }
        });
        for (final InitDBDataRunnable runnable : runnables) {
            transactionTemplate.execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    List<?> data = runnable.getInitDBData();
                    int count = 0;
                    if (data != null) {
                        for (Object entity : data) {
                            if (entity != null) {
                                commonGenericBiz.save(entity);
                                count++;
                            }
                        }
                    }
                    logger.info(runnable.getClass().getName() + " stored " + count + " rows");
                }
            });
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private <T> List<T> instantiate(Class<T> type) {
        List<T> instances = new ArrayList<T>();
        for (Class cls : ClassUtil.getAllClassByInterface(type)) {
            try {
                instances.add((T) cls.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot instantiate " + cls.getName(), e);
            }
        }
        return instances;
    }
}
