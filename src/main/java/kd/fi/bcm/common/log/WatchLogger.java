/*
 * Logging calls at four levels; BcmLogFactory returns an implementation that writes to standard
 * error.
 */
package kd.fi.bcm.common.log;

/**
 * 带开关的日志：打开时写到标准错误输出
 */
public interface WatchLogger {
    void debug(String message);
    void info(String message);
    void warn(String message);
    void error(String message, Throwable t);
}
