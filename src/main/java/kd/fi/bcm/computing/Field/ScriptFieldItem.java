/*
 * A named field as seen from script, offering KSMethod-annotated builders that each return a new
 * FieldFilterItem whose name is this item's number. The comparison builders store one value with a
 * fixed operator. isNull and isNotNull store no value. In chooses "=" or "in" from the number of
 * arguments, and in cleans its strings before delegating to In. The outline is taken from the
 * owning ScriptField, so an item depends on the field that created it.
 */
package kd.fi.bcm.computing.Field;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.annotations.KSMethod;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.computing.ScriptNode;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.fel.common.StringUtils;

import org.mozilla.javascript.WrappedException;

public class ScriptFieldItem extends ScriptNode {

    private final ScriptField scriptField;

    /**
     * Protected, so items are normally obtained through ScriptField, which caches one per name.
     */
    protected ScriptFieldItem(String number, ScriptField scriptField) {
        super(number);
        this.scriptField = scriptField;
    }

    @KSMethod
    public FieldFilterItem In(Object... memberNames) {
        FieldFilterItem filterItem = new FieldFilterItem();
        filterItem.setName(getNumber());

        // A null argument array is reported as a ScriptAnalyzeException wrapped in a Rhino
        // WrappedException, with a localized message that names this field.
        if (memberNames == null) {
            throw new WrappedException(new ScriptAnalyzeException(
                    String.format(ResManager.loadKDString("当前维度字段%s为空，请检查。", "ScriptDimension_9", "fi-bcm-computing"), this.number)));
        } else {
            // Example: In("A") gives "=" with [A], and In("A", "B") gives "in" with [A, B]; an
            // empty array gives "=" with no values, for which buildQFilter returns null.
            filterItem.setCondition(memberNames.length > 1 ? "in" : "=");
            filterItem.getValues().addAll(Arrays.asList(memberNames));
        }
        return filterItem;
    }

    @KSMethod
    public FieldFilterItem in(String... memberNames) {
        // Empty strings are dropped and the rest are trimmed before delegating, for example in(" A
        // ", "") becomes In("A") and so an "=" filter.
        return this.In(Arrays.stream(memberNames).filter(StringUtils::isNotEmpty).map(String::trim)
                .collect(Collectors.toList()).toArray(new String[]{}));
    }

    /**
     * like过滤,
     */
    @KSMethod
    public FieldFilterItem like(Object memberName) {
        FieldFilterItem filterItem = new FieldFilterItem();
        filterItem.setName(getNumber());
        filterItem.setCondition("like");
        filterItem.getValues().add(memberName);
        return filterItem;
    }

    /**
     * 大于过滤,
     */
    @KSMethod
    public FieldFilterItem greaterThan(Object memberName) {
        FieldFilterItem filterItem = new FieldFilterItem();
        filterItem.setName(getNumber());
        filterItem.setCondition(">");
        filterItem.getValues().add(memberName);
        return filterItem;
    }

    /**
     * 小于过滤,
     */
    @KSMethod
    public FieldFilterItem lessThan(Object memberName) {
        FieldFilterItem filterItem = new FieldFilterItem();
        filterItem.setName(getNumber());
        filterItem.setCondition("<");
        filterItem.getValues().add(memberName);
        return filterItem;
    }

    /**
     * 大于等于过滤,
     */
    @KSMethod
    public FieldFilterItem greaterEquals(Object memberName) {
        FieldFilterItem filterItem = new FieldFilterItem();
        filterItem.setName(getNumber());
        filterItem.setCondition(">=");
        filterItem.getValues().add(memberName);
        return filterItem;
    }

    /**
     * 小于等于过滤.
     */
    @KSMethod
    public FieldFilterItem lessEquals(Object memberName) {
        FieldFilterItem filterItem = new FieldFilterItem();
        filterItem.setName(getNumber());
        filterItem.setCondition("<=");
        filterItem.getValues().add(memberName);
        return filterItem;
    }

    /**
     * 为空过滤.
     */
    @KSMethod
    public FieldFilterItem isNull() {
        // Leaves the value list empty; buildQFilter handles "is null" before its empty-values
        // check, so this still yields a filter.
        FieldFilterItem filterItem = new FieldFilterItem();
        filterItem.setName(getNumber());
        filterItem.setCondition("is null");
        return filterItem;
    }

    /**
     * 不为空过滤.
     */
    @KSMethod
    public FieldFilterItem isNotNull() {
        FieldFilterItem filterItem = new FieldFilterItem();
        filterItem.setName(getNumber());
        filterItem.setCondition("is not null");
        return filterItem;
    }


    @Override
    protected IOutline getOutline() {
        return getScriptField().getOutline();
    }

    public ScriptField getScriptField() {
        return scriptField;
    }
}
