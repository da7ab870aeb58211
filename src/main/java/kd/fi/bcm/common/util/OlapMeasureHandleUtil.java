/*
 * Brings numeric measure values to BigDecimal before cube writes and leaves other values as they
 * are.
 */
package kd.fi.bcm.common.util;

import java.math.BigDecimal;

public class OlapMeasureHandleUtil {
    /**
     * 写入cube前规整度量值：数字统一为BigDecimal，其他值原样返回
     */
    public static Object handleMeasure(Object value) {
        if (value instanceof BigDecimal || !(value instanceof Number)) return value;
        // valueOf goes through the double's shortest decimal text, so 0.1 stays 0.1 rather than
        // its binary expansion.
        if (value instanceof Double || value instanceof Float) return BigDecimal.valueOf(((Number) value).doubleValue());
        return new BigDecimal(value.toString());
    }
}
