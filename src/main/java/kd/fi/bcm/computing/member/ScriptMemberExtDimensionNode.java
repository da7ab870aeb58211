/*
 * Member of an extended dimension whose methods each build a new XDMScopeInfo holding one field
 * condition. The condition's field is the owning dimension's number, its operator is the method's
 * keyword or the given operator, and its values are the arguments. Scripts can therefore write
 * Dim.in('a','b') or Dim.like('x%') to narrow an extended-model scope.
 */
package kd.fi.bcm.computing.member;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.model.WhenFilterItem;

/**
 * 拓展维度成员：按拓展维度字段构造拓展数据模型范围
 */
public class ScriptMemberExtDimensionNode extends ScriptMember {

    public ScriptMemberExtDimensionNode(String number, ScriptDimension dimension, long id) {
        super(number, dimension, id);
    }

    public ScopeInfo in(String... memberNames) {
        // All names go into one condition, and WhenFilterItem passes a value that equals any one
        // of them.
        return condition("in", memberNames);
    }

    public ScopeInfo like(String... memberNames) {
        return condition("like", memberNames);
    }

    public XDMScopeInfo getCompareCondition(String value, String operator) {
        return condition(operator, value);
    }

    /**
     * condition: "is null" or "is not null".
     */
    public XDMScopeInfo getEmptyOrNotEmptyCondition(String condition) {
        // Passes no values, so the condition carries an empty list.
        return condition(condition);
    }

    private XDMScopeInfo condition(String condition, String... values) {
        XDMScopeInfo scope = new XDMScopeInfo();
        scope.getXdmConditions().add(new WhenFilterItem(getDimension().getNumber(), condition,
                Arrays.stream(values).collect(Collectors.toList())));
        return scope;
    }
}
