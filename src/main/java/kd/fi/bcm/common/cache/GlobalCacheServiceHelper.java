/*
 * Process-wide key-to-value cache filled lazily from a supplier and emptied only through the
 * package-private clear, which MemberReader.clearCache calls.
 */
package kd.fi.bcm.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * 进程内的公共缓存，随 MemberReader.clearCache 清空
 */
public class GlobalCacheServiceHelper {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getOrLoadFromCommonCache(String key, Supplier<T> loader) {
        Object value = CACHE.get(key);
        if (value == null) {
            value = loader.get();
            // Null results are not stored, so the loader runs again on every call until it returns
            // a value.
            if (value != null) CACHE.put(key, value);
        }
        return (T) value;
    }

    static void clear() {
        CACHE.clear();
    }
}
