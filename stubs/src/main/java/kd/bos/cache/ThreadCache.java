package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Stand-in for the platform's per-thread cache: a map per thread. */
public class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return CACHE.get().get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) {
        Map<Object, Object> map = CACHE.get();
        if (!map.containsKey(key)) {
            map.put(key, loader.get());
        }
        return (T) map.get(key);
    }

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }

    public static boolean exists(String key) {
        return CACHE.get().containsKey(key);
    }

    public static void remove(Object key) {
        CACHE.get().remove(key);
    }

    /** Empties this thread's cache (the host runner does this when it loads new data). */
    public static void clear() {
        CACHE.get().clear();
    }
}
