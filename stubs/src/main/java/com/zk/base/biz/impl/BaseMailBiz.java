// Stands in for the platform's base module mail service.
package com.zk.base.biz.impl;

import com.zk.base.biz.IBaseMailBiz;
import com.zk.base.dao.IBaseMailDao;
import com.zk.base.entity.BaseMail;
import com.zk.common.biz.generic.BaseBiz;
import com.zk.common.util.PropertiesUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * BaseMailBiz: stores sent mails (BaseBiz) and checks the mail settings.
 */
@Service
public class BaseMailBiz extends BaseBiz<BaseMail, IBaseMailDao> implements IBaseMailBiz {

    private static Logger logger = Logger.getLogger(BaseMailBiz.class);

    /** Settings a mail needs: SMTP host and port, account, password and sender address. */
    private static final String[] MAIL_SETTINGS = { "base.mailServerHost", "base.mailServerPort",
            "base.mailUserName", "base.mailPassword", "base.mailFromAddress" };

    /**
     * True when every setting of MAIL_SETTINGS is non-blank.
     */
    @Override
    public boolean completeMailInfo() {
        for (String key : MAIL_SETTINGS) {
            if (StringUtils.isBlank(PropertiesUtil.getValue(key))) {
                logger.info("mail setting missing: " + key);
                return false;
            }
        }
        return true;
    }
}
