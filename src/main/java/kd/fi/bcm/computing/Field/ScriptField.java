/*
 * A field node that the script engine can call like a function: calling it with exactly one
 * argument yields the ScriptFieldItem named by that argument's string form. Items are cached by
 * name, so repeated lookups of the same name return the same instance, and each item reads its
 * outline back from this field. create builds the instance through
 * AuditLogHelper.proxyWithAuditEvent, passing the constructor's argument types and values so the
 * wrapped object can be built the same way.
 */
package kd.fi.bcm.computing.Field;

import java.util.HashMap;
import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.computing.ScriptNode;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;
import kd.fi.bcm.computing.datasource.IOutline;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class ScriptField extends ScriptNode implements Callable {

    private OlapConnection olapConnection;

    private final IOutline outline;

    /**
     * Keyed by the element's toString value; it lives as long as this field and is never cleared
     * here.
     */
    private final Map<String, ScriptFieldItem> cache = new HashMap<>(16);

    public ScriptField(String field, OlapConnection olapConnection, IOutline outline) {
        super(field);
        this.olapConnection = olapConnection;
        this.outline = outline;
    }

    public static ScriptField create(String field, OlapConnection olapConnection, IOutline outline) {
        return (ScriptField) AuditLogHelper.proxyWithAuditEvent(new ScriptField(field, olapConnection, outline),
                new Class[]{String.class, OlapConnection.class, IOutline.class}, new Object[]{field, olapConnection, outline});
    }


    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    public void setOlapConnection(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
    }

    @Override
    public IOutline getOutline() {
        return this.outline;
    }

    public Map <String, ScriptFieldItem> getCache() {
        return this.cache;
    }

    public Object __getUndefinedElement(Object element) {
        if (element != null) {
            String eleStr = element.toString();
            // computeIfAbsent creates at most one item per name and hands it a reference back to
            // this field.
            return getCache().computeIfAbsent(eleStr, key -> new ScriptFieldItem(eleStr, this));
        }
        throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate", this.number, element));
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Any other argument count, or a null argument array, returns null instead of throwing.
        if (args != null && args.length == 1) {
            return __getUndefinedElement(args[0]);
        }
        return null;
    }
}
