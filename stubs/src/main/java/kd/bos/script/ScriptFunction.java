package kd.bos.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/** Stand-in for the platform's script function: a script function that Java can call. */
public interface ScriptFunction {
    Object call(Object[] args);

    /**
     * Wraps a Rhino function; a call runs it in the current context (entered if none) with the arguments
     * wrapped for the script, and returns its result as a Java value (undefined as null).
     */
    static ScriptFunction of(Function function, Scriptable scope) {
        return args -> {
            Context cx = Context.enter();
            try {
                Object[] jsArgs = new Object[args == null ? 0 : args.length];
                for (int i = 0; i < jsArgs.length; i++) {
                    jsArgs[i] = cx.getWrapFactory().wrap(cx, scope, args[i], null);
                }
                Object result = function.call(cx, scope, scope, jsArgs);
                return result instanceof Undefined ? null : Context.jsToJava(result, Object.class);
            } finally {
                Context.exit();
            }
        };
    }
}
