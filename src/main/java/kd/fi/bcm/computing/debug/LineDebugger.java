package kd.fi.bcm.computing.debug;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

/**
 * 行调试器，业务规则脚本(biz_rule.js)之外的脚本返回行调试帧
 */
public class LineDebugger implements Debugger {
    private boolean ruleStarted;

    @Override
    public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source) { }
    @Override
    public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript) {
        // Names compare case-insensitively; every script except biz_rule.js gets a new line frame,
        // and biz_rule.js gets null, so no frame. The first script is the rule; its functions and the
        // libraries it imports later put the rule's line back when they return.
        if (!fnOrScript.getSourceName().equalsIgnoreCase("biz_rule.js")) {
            boolean restore = fnOrScript.isFunction() || ruleStarted;
            ruleStarted = true;
            return new LineDebugFrame(restore);
        }
        return null;
    }
}
