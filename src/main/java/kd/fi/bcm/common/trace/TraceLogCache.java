/*
 * Both put and remove have empty bodies, so nothing is stored or cleared.
 */
package kd.fi.bcm.common.trace;

/**
 * 线程内的跟踪日志信息（如当前规则id），供平台的调用链日志读取。本模块中没有读取方，这里不保存。
 */
public class TraceLogCache {
    public static void put(String key, Object value) {
    }

    public static void remove(String key) {
    }
}
