/*
 * Platform stand-in: the platform's business exception (com.zk.common.exception).
 */
package com.zk.common.exception;

/**
 * A business error. The message may hold ${key} i18n placeholders; the code, when given, is a
 * result code such as "400".
 */
public class ZKBusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String code;

    public ZKBusinessException(String msg) {
        super(msg);
    }

    public ZKBusinessException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ZKBusinessException(Throwable cause) {
        super(cause);
    }

    public ZKBusinessException(String code, String msg) {
        super(msg);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
