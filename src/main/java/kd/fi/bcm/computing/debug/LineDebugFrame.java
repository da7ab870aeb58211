package kd.fi.bcm.computing.debug;

import kd.bos.cache.ThreadCache;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;

/**
 * 行调试帧：把脚本当前执行的行号放入线程缓存 bcmDebugLineNumber
 */
public class LineDebugFrame implements DebugFrame {

    public static final String LINE_NUMBER_KEY = "bcmDebugLineNumber";

    @Override
    public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {
    }

    @Override
    public void onLineChange(Context cx, int lineNumber) {
        ThreadCache.put(LINE_NUMBER_KEY, (long) lineNumber);
    }

    @Override
    public void onExceptionThrown(Context cx, Throwable ex) {
    }

    @Override
    public void onExit(Context cx, boolean byThrow, Object resultOrException) {
    }

    @Override
    public void onDebuggerStatement(Context cx) {
    }
}
