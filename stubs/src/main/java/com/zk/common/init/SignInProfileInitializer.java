// Stands in for the platform's start-up wiring: selects the sign-in configuration from the settings.
package com.zk.common.init;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

import com.zk.common.util.PropertiesUtil;

/**
 * Named in web.xml (contextInitializerClasses). When the setting auth.cas.enabled is true it
 * activates the Spring profile "cas", under which shiro-cas.xml replaces the form sign-in of
 * applicationContext.xml by CAS single sign-on.
 */
public class SignInProfileInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    private static Logger logger = Logger.getLogger(SignInProfileInitializer.class);

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        if ("true".equalsIgnoreCase(String.valueOf(PropertiesUtil.getValue("auth.cas.enabled")).trim())) {
            logger.info("auth.cas.enabled: CAS sign-in");
            context.getEnvironment().addActiveProfile("cas");
        }
    }
}
