/*
 * Scope that, besides what ScopeInfo keeps, collects WhenFilterItem conditions of its own. create
 * passes each argument through add, which routes conditions to this class's list and everything
 * else to the base class.
 */
package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.computing.model.WhenFilterItem;

/**
 * 拓展数据模型范围：维度过滤之外另带拓展维度字段的条件
 */
public class XDMScopeInfo extends ScopeInfo {

    private final List<WhenFilterItem> xdmConditions = new ArrayList<>();

    public List<WhenFilterItem> getXdmConditions() {
        return xdmConditions;
    }

    public static XDMScopeInfo create(Object... scopeInfo) {
        XDMScopeInfo info = new XDMScopeInfo();
        info.addAll(scopeInfo);
        return info;
    }

    @Override
    protected void add(Object o) {
        // A condition goes only into xdmConditions and is never passed to the base add.
        if (o instanceof WhenFilterItem) {
            xdmConditions.add((WhenFilterItem) o);
            return;
        }
        // Merging another XDMScopeInfo copies its conditions here, then still hands it to the base
        // add for the rest.
        if (o instanceof XDMScopeInfo) {
            xdmConditions.addAll(((XDMScopeInfo) o).xdmConditions);
        }
        super.add(o);
    }
}
