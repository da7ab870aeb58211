/*
 * Tracks, in the per-thread cache, the line of script being run, so other code can read the
 * current line during a run. onEnter remembers whatever line the caller was on. Every line change
 * overwrites the cached value. On exit, a frame built with restore puts the caller's line back, so
 * the cache points at the call site again once a function or imported library returns.
 */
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

    /** 函数或导入的脚本库：返回时恢复调用处的行号 */
    private final boolean restore;
    /**
     * Value of the key at entry; it is null when no line had been cached before this frame.
     */
    private Object callerLine;

    public LineDebugFrame(boolean restore) {
        this.restore = restore;
    }

    @Override
    public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {
        callerLine = ThreadCache.get(LINE_NUMBER_KEY);
    }

    @Override
    public void onLineChange(Context cx, int lineNumber) {
        // Stored as a long, so readers of the key get a Long, not an Integer.
        ThreadCache.put(LINE_NUMBER_KEY, (long) lineNumber);
    }

    @Override
    public void onExceptionThrown(Context cx, Throwable ex) {
    }

    @Override
    public void onExit(Context cx, boolean byThrow, Object resultOrException) {
        // Without restore, the cache keeps the last line reached inside this frame.
        if (restore) {
            ThreadCache.put(LINE_NUMBER_KEY, callerLine);
        }
    }

    @Override
    public void onDebuggerStatement(Context cx) {
    }
}
