/*
 * Unchecked error for rule execution; it takes a message, wraps a cause under the cause's own
 * message, or formats its message from an error code.
 */
package kd.fi.bcm.common.exception;

import kd.fi.bcm.common.FiBcmErrorCode;

/**
 * 业务规则执行错误
 */
public class BizRuleException extends RuntimeException {
    public BizRuleException(String message) {
        super(message);
    }

    public BizRuleException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public BizRuleException(FiBcmErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(args));
    }
}
