/*
 * Builds runtime subclasses of script objects with ByteBuddy, whose public methods report into a
 * per-thread table of call counts and elapsed nanoseconds. proxyWithAuditEvent caches one
 * generated class per target class and instantiates it with the given constructor, and Interceptor
 * times each call. outputAuditStatistics formats the current thread's table and clearCurrent
 * discards it; without clearCurrent, a reused thread keeps adding to its earlier counts.
 */
package kd.fi.bcm.computing.bizrule.log;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;

import static net.bytebuddy.matcher.ElementMatchers.isDeclaredBy;
import static net.bytebuddy.matcher.ElementMatchers.isFinal;
import static net.bytebuddy.matcher.ElementMatchers.isPublic;
import static net.bytebuddy.matcher.ElementMatchers.not;

/**
 * 脚本对象的审计代理：统计当前线程中每个方法的调用次数与耗时
 */
public class AuditLogHelper {

    /**
     * One generated class per original class; computeIfAbsent on the concurrent map keeps
     * concurrent callers from generating two.
     */
    private static final Map<Class<?>, Class<?>> PROXY_CLASSES = new ConcurrentHashMap<>();

    /**
     * Class.method -> {calls, nanoseconds}
     */
    private static final ThreadLocal<Map<String, long[]>> STATISTICS = ThreadLocal.withInitial(LinkedHashMap::new);

    /**
     * A new instance of a subclass of the target's class, built with the constructor of the given types, whose
     * public methods are counted. The target only names the class.
     */
    public static Object proxyWithAuditEvent(Object target, Class<?>[] constructorArgTypes, Object[] constructorArgs) {
        // The target's own state is ignored and a fresh object is built instead, so
        // constructorArgTypes must exactly match a public constructor of the target class.
        Class<?> proxyClass = PROXY_CLASSES.computeIfAbsent(target.getClass(), AuditLogHelper::makeProxyClass);
        try {
            return proxyClass.getConstructor(constructorArgTypes).newInstance(constructorArgs);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("audit proxy of " + target.getClass().getName() + " cannot be built", e);
        }
    }

    private static Class<?> makeProxyClass(Class<?> type) {
        try {
            // Public, non-final methods not declared by Object are overridden; final and
            // non-public methods run without being counted.
            return new ByteBuddy().subclass(type)
                    .method(isPublic().and(not(isFinal())).and(not(isDeclaredBy(Object.class))))
                    .intercept(MethodDelegation.to(Interceptor.class))
                    .make()
                    .load(type.getClassLoader(), ClassLoadingStrategy.UsingLookup.of(MethodHandles.privateLookupIn(type, MethodHandles.lookup())))
                    .getLoaded();
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static class Interceptor {
        @RuntimeType
        public static Object intercept(@Origin Method method, @SuperCall Callable<?> superCall) throws Exception {
            // Recording in finally also counts calls that throw. An outer call's time includes any
            // intercepted calls it makes.
            long start = System.nanoTime();
            try {
                return superCall.call();
            } finally {
                // The key uses the declaring class's simple name, so same-named classes from
                // different packages share one row.
                long[] stat = STATISTICS.get().computeIfAbsent(method.getDeclaringClass().getSimpleName() + "." + method.getName(), k -> new long[2]);
                stat[0]++;
                stat[1] += System.nanoTime() - start;
            }
        }
    }

    /**
     * One line per method: Class.method calls=n cost=ms.
     */
    public static String outputAuditStatistics() {
        StringBuilder sb = new StringBuilder("audit statistics:");
        STATISTICS.get().forEach((name, stat) -> sb.append(System.lineSeparator()).append(name)
                .append(" calls=").append(stat[0]).append(" cost=").append(stat[1] / 1_000_000).append("ms"));
        return sb.toString();
    }

    public static void clearCurrent() {
        STATISTICS.remove();
    }
}
