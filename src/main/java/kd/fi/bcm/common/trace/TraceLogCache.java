package kd.fi.bcm.common.trace;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程内的跟踪日志信息（如当前规则id）
 */
public class TraceLogCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }

    public static void remove(String key) {
        CACHE.get().remove(key);
    }
}
