// Stands in for the platform's language action of the base module (sets the language of a session).
package com.zk.base.i18n;

import com.zk.common.util.EnvironmentUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Sets the language of the request's session. Built around the request by the login.
 */
public class BaseLanguageAction {

    private static Logger logger = Logger.getLogger(BaseLanguageAction.class);

    private final HttpServletRequest request;

    public BaseLanguageAction(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Puts the install language into the session attribute "currentLanguage".
     */
    public void initLoadLanguage() {
        String language = EnvironmentUtil.getInstallLanguage();
        request.getSession().setAttribute(BaseLanguageUtil.SESSION_LANGUAGE, language);
        logger.debug("session language set to " + language);
    }
}
