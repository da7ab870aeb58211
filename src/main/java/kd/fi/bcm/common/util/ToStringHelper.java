/*
 * Renders objects for logs, using reflection for application classes and plain toString for the
 * rest.
 */
package kd.fi.bcm.common.util;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ToStringHelper {
    /**
     * 反射输出对象的字段；JDK 自带类型及其子类（如 Map、String）的字段不可反射访问，直接用其 toString
     */
    public static String reflectionToString(Object object) {
        // A null class loader marks a class from the bootstrap loader; maps and collections from
        // any loader also use their own toString.
        if (object == null || object.getClass().getClassLoader() == null || object instanceof Map
                || object instanceof Collection) {
            return String.valueOf(object);
        }
        return ReflectionToStringBuilder.toString(object, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
