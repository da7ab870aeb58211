/*
 * Two caches for rule scripts. One is a static map shared by all instances, filled once per key
 * through getCacheOf and emptied by clear; the other is a per-instance map used by setCache,
 * getCache and getFromCache. Both check and store under a lock but run the loader outside it, so
 * concurrent misses on one key may each load, and the last store is kept.
 */
package kd.fi.bcm.computing.bizabout.cach;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.script.ScriptFunction;

/**
 * 脚本缓存：规则中的 setCache/loadOrCache/getFromCache，以及按键缓存的计算结果
 */
public class ScriptCache {

    private static final Map<String, Object> SHARED = new HashMap<>();

    private final Map<String, Object> cache = new HashMap<>();

    /**
     * The value cached under the key, loaded once by the loader (a null result is cached too).
     */
    public static <T> T getCacheOf(String key, Supplier<T> loader) {
        synchronized (SHARED) {
            if (SHARED.containsKey(key)) {
                return (T) SHARED.get(key);
            }
        }
        // The loader runs without the lock, so a slow load does not block lookups of other keys.
        T value = loader.get();
        synchronized (SHARED) {
            SHARED.put(key, value);
        }
        return value;
    }

    /**
     * Drops the values cached by getCacheOf (after the data they were computed from is reloaded).
     */
    public static void clear() {
        synchronized (SHARED) {
            SHARED.clear();
        }
    }

    public synchronized void setCache(String key, Object value) {
        cache.put(key, value);
    }

    /**
     * The cached value, or the loader's result, which is cached.
     */
    public Object getCache(String key, ScriptFunction loader) {
        synchronized (this) {
            if (cache.containsKey(key)) {
                return cache.get(key);
            }
        }
        // The loader is a script function called with no arguments; its result, null included, is
        // stored under the key.
        Object value = loader.call(new Object[0]);
        setCache(key, value);
        return value;
    }

    public synchronized Object getFromCache(String key) {
        // Returns null both for a missing key and for a cached null.
        return cache.get(key);
    }
}
