/*
 * Converts numbers and numeric text to Long; for example, 1.9 gives 1 and " 42 " gives 42.
 */
package kd.fi.bcm.common.util;

public class LongUtil {
    /**
     * 数字或数字文本转为Long，null或空文本为null
     */
    public static Long toLong(Object value) {
        if (value == null) return null;
        if (value instanceof Number) return ((Number) value).longValue();
        String s = value.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }
}
