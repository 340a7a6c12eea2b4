// Stands in for the platform's language helper of the base module (language of the session or of the install).
package com.zk.base.i18n;

import com.zk.common.util.EnvironmentUtil;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.ShiroException;
import org.apache.shiro.session.Session;

/**
 * The language in use: the session's language (session attribute "currentLanguage") when the
 * current subject has a session holding one, else the install language.
 */
public class BaseLanguageUtil {

    private static Logger logger = Logger.getLogger(BaseLanguageUtil.class);

    /** Session attribute holding the session's language, e.g. "en" or "zh_CN". */
    public static final String SESSION_LANGUAGE = "currentLanguage";

    public static String getCurrentLanguage() {
        try {
            Session session = SecurityUtils.getSubject().getSession(false);
            if (session != null) {
                Object language = session.getAttribute(SESSION_LANGUAGE);
                if (language != null) {
                    return language.toString();
                }
            }
        } catch (ShiroException e) {
            logger.debug("no subject session, using the install language");
        }
        return EnvironmentUtil.getInstallLanguage();
    }
}
