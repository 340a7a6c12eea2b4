// Stands in for the platform's base module mail service.
package com.zk.base.biz;

import com.zk.base.entity.BaseMail;
import com.zk.common.biz.generic.IBaseBiz;

/**
 * Sent mails (save) and the check of the mail settings.
 */
public interface IBaseMailBiz extends IBaseBiz<BaseMail> {

    /**
     * Whether every mail setting needed to send is present.
     */
    boolean completeMailInfo();
}
