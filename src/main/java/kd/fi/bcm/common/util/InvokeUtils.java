package kd.fi.bcm.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import org.apache.commons.lang3.ClassUtils;

/**
 * 按类名反射调用业务层的公共静态方法
 */
public class InvokeUtils {
    /**
     * 按方法名与参数个数（有重载时再按参数类型）找到公共静态方法并调用。
     * 方法自身抛出的异常包两层抛出：RuntimeException(InvocationTargetException(异常))，消息同原异常。
     */
    public static Object invokeStaticMethod(String className, String methodName, Object[] args) {
        Object[] params = args == null ? new Object[0] : args;
        try {
            Method method = findMethod(Class.forName(className), methodName, params);
            return method.invoke(null, params);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause().getMessage(), e);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.toString(), e);
        }
    }

    private static Method findMethod(Class<?> clazz, String methodName, Object[] params) throws NoSuchMethodException {
        Method candidate = null;
        for (Method m : clazz.getMethods()) {
            if (!m.getName().equals(methodName) || !Modifier.isStatic(m.getModifiers())
                    || m.getParameterCount() != params.length) {
                continue;
            }
            if (candidate == null) candidate = m;
            if (accepts(m.getParameterTypes(), params)) return m;
        }
        if (candidate == null) throw new NoSuchMethodException(clazz.getName() + "." + methodName + "/" + params.length);
        return candidate;
    }

    private static boolean accepts(Class<?>[] types, Object[] params) {
        for (int i = 0; i < types.length; i++) {
            if (params[i] == null ? types[i].isPrimitive() : !ClassUtils.isAssignable(params[i].getClass(), types[i], true)) {
                return false;
            }
        }
        return true;
    }
}
