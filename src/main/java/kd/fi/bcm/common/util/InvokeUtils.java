/*
 * Finds a public static method by class name, method name and argument count, and calls it with
 * the given arguments.
 */
package kd.fi.bcm.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * 按类名反射调用业务层的公共静态方法
 */
public class InvokeUtils {
    /**
     * 按方法名与参数个数找到公共静态方法并调用（业务层被调用的方法没有同名同参数个数的重载）。
     * 方法自身抛出的异常包两层抛出：RuntimeException(InvocationTargetException(异常))，消息同原异常。
     */
    public static Object invokeStaticMethod(String className, String methodName, Object[] args) {
        try {
            // getMethods lists public methods, inherited ones included, in no fixed order; the
            // first static one with a matching name and count is called.
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == args.length) {
                    return method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(className + "." + methodName + "/" + args.length);
        } catch (InvocationTargetException e) {
            // The target method's own exception supplies the outer message; a missing class or
            // method, or an access failure, uses that exception's toString instead.
            throw new RuntimeException(e.getCause().getMessage(), e);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.toString(), e);
        }
    }
}
