/*
 * Renders an exception's printed stack trace, including its causes, as text through a
 * StringWriter.
 */
package kd.fi.bcm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {
    /**
     * 异常的完整堆栈文本
     */
    public static String toString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
