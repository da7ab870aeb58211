/*
 * Wraps an error code string and turns it into a localized message, filling placeholders from the
 * arguments passed to getMessage. Instances come only from create, because the constructor is
 * private.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * 错误码，getMessage 按参数给出可读的提示
 */
public class FiBcmErrorCode {
    private final String code;

    private FiBcmErrorCode(String code) {
        this.code = code;
    }

    public static FiBcmErrorCode create(String code) {
        return new FiBcmErrorCode(code);
    }

    public String getMessage(Object... args) {
        switch (code) {
            case "fi.bcm.paramOverLimit":
                // %1$s takes the first argument and %2$s the second. For example, args ("F", 3)
                // fill in F as the function and 3 as the limit.
                return String.format(ResManager.loadKDString("函数%1$s的参数个数不能超过%2$s个。", "FiBcmErrorCode_0", "fi-bcm-common", new Object[0]), args);
            case "fi.bcm.paramLessLimit":
                return String.format(ResManager.loadKDString("函数%1$s的参数个数不能少于%2$s个。", "FiBcmErrorCode_1", "fi-bcm-common", new Object[0]), args);
            case "fi.bcm.paramSizeError":
                return String.format(ResManager.loadKDString("函数%s的参数个数不正确。", "FiBcmErrorCode_2", "fi-bcm-common", new Object[0]), args);
            case "fi.bcm.scriptParamError":
                // This case does no formatting: the first argument, if any, is appended after the
                // text, and any further arguments are ignored.
                return ResManager.loadKDString("脚本参数错误。", "FiBcmErrorCode_3", "fi-bcm-common", new Object[0])
                        + (args.length > 0 ? args[0] : "");
            case "fi.bcm.executeTypeError":
                return String.format(ResManager.loadKDString("函数%s只能在执行类型为“仅投资”的业务规则中使用。", "FiBcmErrorCode_4", "fi-bcm-common", new Object[0]), args);
            default:
                // An unknown code returns the code itself, so a non-null code always gives a
                // non-null string.
                return code;
        }
    }
}
