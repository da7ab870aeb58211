package kd.fi.bcm.common.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class BcmLogFactory {
    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return getWatchLogInstance(true, clazz);
    }

    /**
     * @param watch false 时只输出 warn/error
     */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        String name = clazz.getSimpleName();
        return new WatchLogger() {
            public void debug(String message) {
                if (watch && DebugServiceHelper.isDebugModel()) write("DEBUG", message);
            }

            public void info(String message) {
                if (watch) write("INFO", message);
            }

            public void warn(String message) {
                write("WARN", message);
            }

            public void error(String message, Throwable t) {
                StringWriter sw = new StringWriter();
                if (t != null) t.printStackTrace(new PrintWriter(sw));
                write("ERROR", message + (t == null ? "" : System.lineSeparator() + sw));
            }

            private void write(String level, String message) {
                System.err.println(level + " [" + name + "] " + message);
            }
        };
    }
}
