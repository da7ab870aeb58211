/*
 * Collects rule output in one process-wide map keyed by rule id, with each list in arrival order.
 * log and debug store the same way. Adding, reading and clearing are synchronized on the class,
 * and getLogInfo hands back copied lists, so callers can iterate while rules keep writing.
 */
package kd.fi.bcm.computing.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * 规则的调试与日志输出，按规则id分组保存
 */
public class ScriptDebugLogInfoUtil {

    /**
     * Shared by every thread and rule, and grows until clear is called.
     */
    private static final Map<String, List<String>> LOG_INFO = new LinkedHashMap<>();

    public static void log(String ruleId, Object message) {
        add(ruleId, message);
    }

    public static void debug(String ruleId, Object message) {
        add(ruleId, message);
    }

    private static synchronized void add(String ruleId, Object message) {
        LOG_INFO.computeIfAbsent(ruleId, k -> new ArrayList<>()).add(format(message));
    }

    /**
     * Script values print as the script prints them (3, not 3.0); arrays print their elements.
     */
    private static String format(Object message) {
        if (message instanceof Scriptable || message instanceof Double) {
            // Context.toString prints a script number 3.0 as 3, and prints script objects as the
            // script would.
            return Context.toString(message);
        } else if (message instanceof BigDecimal) {
            return ((BigDecimal) message).toPlainString();
        } else if (message instanceof Object[]) {
            // deepToString also expands nested arrays.
            return Arrays.deepToString((Object[]) message);
        }
        return String.valueOf(message);
    }

    /**
     * Rule id -> lines, in the order written. A copy.
     */
    public static synchronized Map<String, List<String>> getLogInfo() {
        Map<String, List<String>> copy = new LinkedHashMap<>();
        LOG_INFO.forEach((k, v) -> copy.put(k, new ArrayList<>(v)));
        return copy;
    }

    public static synchronized void clear() {
        LOG_INFO.clear();
    }
}
