/*
 * Builds a WatchLogger that writes level, class simple name and message as one line to standard
 * error. Debug lines are written only while DebugServiceHelper reports debug mode, checked on
 * every call, so switching the system property takes effect at once. error appends the throwable's
 * text from ThrowableHelper on a new line.
 */
package kd.fi.bcm.common.log;

import kd.fi.bcm.common.util.ThrowableHelper;

public class BcmLogFactory {
    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return getWatchLogInstance(true, clazz);
    }

    /**
     * @param watch 调用方总是传true
     */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        // The simple name has no package, e.g. "[MemberReader]"; an anonymous class gives an empty
        // name.
        String name = clazz.getSimpleName();
        return new WatchLogger() {
            public void debug(String message) {
                if (DebugServiceHelper.isDebugModel()) write("DEBUG", message);
            }

            public void info(String message) {
                write("INFO", message);
            }

            public void warn(String message) {
                write("WARN", message);
            }

            public void error(String message, Throwable t) {
                write("ERROR", message + System.lineSeparator() + ThrowableHelper.toString(t));
            }

            private void write(String level, String message) {
                System.err.println(level + " [" + name + "] " + message);
            }
        };
    }
}
