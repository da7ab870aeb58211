package kd.bos.script;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaMethod;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.Wrapper;

/**
 * Stand-in for the platform's script bridge: how Java objects look to scripts. Java strings, booleans and
 * numbers reach scripts as script values. On a wrapped object, a property that is not a Java member goes to
 * the object's {@code __getUndefinedElement(Object)} when it has one, else to
 * {@code __getUndefinedProperty(String)}; an index goes to {@code __getUndefinedElement}. An object that
 * implements Rhino's {@link Callable} can be called ({@code Entity("E1")}). A script function passed to a Java
 * method arrives as a {@link ScriptFunction}; a script array passed where the method takes an array arrives as an
 * Object[] whose numbers are BigDecimal. A list that is no {@link ScriptObject} stays Rhino's list
 * ({@code list[0]}, {@code list.length}).
 */
public class ScriptWrapFactory extends WrapFactory {

    public ScriptWrapFactory() {
        setJavaPrimitiveWrap(false);
    }

    @Override
    public Object wrap(Context cx, Scriptable scope, Object obj, Class<?> staticType) {
        if (obj instanceof Number) {
            return obj;
        }
        return super.wrap(cx, scope, obj, staticType);
    }

    @Override
    public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
        if (javaObject instanceof List && !(javaObject instanceof ScriptObject)) {
            return super.wrapAsJavaObject(cx, scope, javaObject, staticType);
        }
        return javaObject instanceof Callable ? new CallableJavaObject(scope, javaObject, staticType)
                : new ScriptJavaObject(scope, javaObject, staticType);
    }

    static class ScriptJavaObject extends NativeJavaObject {
        ScriptJavaObject(Scriptable scope, Object javaObject, Class<?> staticType) {
            super(scope, javaObject, staticType);
        }

        @Override
        public Object get(String name, Scriptable start) {
            if (super.has(name, start)) {
                Object member = super.get(name, start);
                return member instanceof NativeJavaMethod ? new FunctionArgs(this, (Function) member, javaObject.getClass(), name) : member;
            }
            Method hook = hook("__getUndefinedElement", Object.class);
            if (hook == null) {
                hook = hook("__getUndefinedProperty", String.class);
            }
            return hook == null ? super.get(name, start) : invoke(hook, name);
        }

        @Override
        public Object get(int index, Scriptable start) {
            Method hook = hook("__getUndefinedElement", Object.class);
            return hook == null ? super.get(index, start) : invoke(hook, index);
        }

        private Method hook(String name, Class<?> paramType) {
            try {
                Method m = javaObject.getClass().getMethod(name, paramType);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                return null;
            }
        }

        private Object invoke(Method hook, Object arg) {
            Context cx = Context.getCurrentContext();
            try {
                return cx.getWrapFactory().wrap(cx, getParentScope(), hook.invoke(javaObject, arg), null);
            } catch (Exception e) {
                throw Context.throwAsScriptRuntimeEx(e);
            }
        }
    }

    static class CallableJavaObject extends ScriptJavaObject implements Callable {
        CallableJavaObject(Scriptable scope, Object javaObject, Class<?> staticType) {
            super(scope, javaObject, staticType);
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            try {
                return cx.getWrapFactory().wrap(cx, scope, ((Callable) javaObject).call(cx, scope, thisObj, args), null);
            } catch (RuntimeException e) {
                throw Context.throwAsScriptRuntimeEx(e);
            }
        }
    }

    /** A Java method whose script-function arguments are handed over as ScriptFunctions. */
    static class FunctionArgs extends BaseFunction {
        private final Function method;
        private final List<Method> overloads = new ArrayList<>();

        FunctionArgs(Scriptable scope, Function method, Class<?> type, String name) {
            super(ScriptableObject.getTopLevelScope(scope), ScriptableObject.getFunctionPrototype(scope));
            this.method = method;
            for (Method m : type.getMethods()) {
                if (m.getName().equals(name)) {
                    overloads.add(m);
                }
            }
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Object[] javaArgs = args.clone();
            for (int i = 0; i < javaArgs.length; i++) {
                if (javaArgs[i] instanceof Function && !(javaArgs[i] instanceof Wrapper)) {
                    javaArgs[i] = new NativeJavaObject(scope, ScriptFunction.of((Function) javaArgs[i], scope), ScriptFunction.class);
                } else if (javaArgs[i] instanceof NativeArray && takesArray(i)) {
                    javaArgs[i] = toJavaArray((NativeArray) javaArgs[i]);
                }
            }
            return method.call(cx, scope, thisObj, javaArgs);
        }

        private boolean takesArray(int index) {
            return overloads.stream().anyMatch(m -> m.getParameterCount() > index && m.getParameterTypes()[index].isArray());
        }

        /** A script array as a Java Object[]; its numbers arrive as BigDecimal. */
        private static Object[] toJavaArray(NativeArray array) {
            Object[] values = array.toArray();
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof Number) {
                    values[i] = new BigDecimal(Context.toString(values[i]));
                }
            }
            return values;
        }
    }
}
