/*
 * Runs one rule script in a fresh Rhino scope. It binds a new ScriptBuiltin, the run arguments,
 * one object per model dimension and the field object F, and registers the builtin and a library
 * runner on the Outline. It then evaluates the cached biz_rule.js, followed by the rule script.
 * Each execute call rebuilds the scope, so only the library text outlives a run.
 */
package kd.fi.bcm.computing;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptWrapFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.computing.Field.ScriptField;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.debug.LineDebugger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;

/**
 * 业务规则脚本执行引擎：解释执行规则脚本，作用域中有内置方法对象、执行参数、维度对象、字段对象与 biz_rule.js
 */
public class ComputingEngine {

    /**
     * Global name of the ScriptBuiltin of the run, used by biz_rule.js.
     */
    private static final String BUILTIN = "_builtin";

    /**
     * Global name of the ScriptField.
     */
    private static final String FIELD = "F";

    private static final String BIZ_RULE_JS = "biz_rule.js";

    /**
     * Loaded on first use by getBizRuleJs and kept for the life of the class.
     */
    private static String bizRuleJs;

    private final OlapConnection olapConnection;

    private final IOutline outline;

    public ComputingEngine(OlapConnection olapConnection, IOutline outline) {
        this.olapConnection = olapConnection;
        this.outline = outline;
    }

    /**
     * Runs the script under the source name of the rule id (args ruleid), so that errors read at &lt;ruleid&gt;:&lt;line&gt;.
     * Library scripts of importScriptLib run in the same scope.
     */
    public void execute(String script, Map<String, Object> args) {
        // If the thread already has a context, enterContext returns it and this run shares its
        // settings; the exit in finally undoes only this entry.
        Context cx = ContextFactory.getGlobal().enterContext();
        try {
            // Rhino reports frames to a debugger such as LineDebugger only in interpreted mode
            // (-1).
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            if (!(cx.getDebugger() instanceof LineDebugger)) {
                // a rule run in-line by runRule keeps the debugger, so its frames put the caller's line back
                cx.setDebugger(new LineDebugger(), null);
            }
            cx.setWrapFactory(new ScriptWrapFactory());
            ScriptableObject scope = cx.initStandardObjects();
            ScriptBuiltin builtin = new ScriptBuiltin(olapConnection, args, outline);
            ((Outline) outline).setBuiltin(builtin);
            ((Outline) outline).setScriptExecutor(scripts -> {
                for (String lib : scripts) {
                    Context.getCurrentContext().evaluateString(scope, lib, "scriptLib", 1, null);
                }
            });
            // Later bindings replace earlier ones of the same name: an argument can hide _builtin,
            // a dimension number can hide an argument, and F always ends up as the field object.
            put(scope, BUILTIN, builtin);
            args.forEach((key, value) -> put(scope, key, value));
            putDimensions(scope);
            put(scope, FIELD, ScriptField.create(FIELD, olapConnection, outline));
            // biz_rule.js runs first, so its definitions are visible to the rule script.
            cx.evaluateString(scope, getBizRuleJs(), BIZ_RULE_JS, 1, null);
            cx.evaluateString(scope, script, (String) args.get("ruleid"), 1, null);
        } finally {
            Context.exit();
        }
    }

    private static void put(ScriptableObject scope, String name, Object value) {
        ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
    }

    /**
     * One dimension object per model dimension, under its number and its short number.
     */
    private void putDimensions(ScriptableObject scope) {
        // Queries the model's dimensions on every run; extended dimensions go through the
        // five-argument create.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,shortnumber,isextend",
                new QFilter("model.id", "=", MemberReader.findModelIdByNum(outline.getModelNum())).toArray())) {
            String number = dim.getString("number");
            ScriptDimension dimension = dim.getBoolean("isextend")
                    ? ScriptDimension.create(number, olapConnection, outline, true, true)
                    : ScriptDimension.create(number, olapConnection, outline);
            put(scope, number, dimension);
            String shortNumber = dim.getString("shortnumber");
            // A dimension with a short number is reachable under both names, bound to the same
            // object.
            if (shortNumber != null && !shortNumber.isEmpty()) {
                put(scope, shortNumber, dimension);
            }
        }
    }

    /**
     * The script library from the classpath.
     */
    private static synchronized String getBizRuleJs() {
        // synchronized stops concurrent first calls from reading the resource twice; the text is
        // decoded as UTF-8.
        if (bizRuleJs == null) {
            try (InputStream in = ComputingEngine.class.getClassLoader().getResourceAsStream(BIZ_RULE_JS)) {
                bizRuleJs = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return bizRuleJs;
    }
}
