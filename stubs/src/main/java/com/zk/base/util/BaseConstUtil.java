// Stands in for the platform's constants of the base module.
package com.zk.base.util;

/**
 * Constants of the base module: the result of a sent mail (BaseMail.ret).
 */
public class BaseConstUtil {

    /** The mail was sent. */
    public static final short SEND_SUCCESS = 1;

    /** Sending the mail failed. */
    public static final short SEND_FAILED = 0;
}
