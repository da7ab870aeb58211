/*
 * Collects FieldFilterItems into an include list and an except list, then groups both by field
 * name for later query building. The constructor and except accept single items or other
 * JLScopeInfo instances, whose include lists are copied in; any other argument raises
 * IllegalArgumentException. except sets the flag on the items themselves, so an item shared with
 * another scope is changed there too. getFilterMap builds a new map on every call, with each
 * name's include items first and its except items after them.
 */
package kd.fi.bcm.computing.adjust;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.script.annotations.KSMethod;
import kd.fi.bcm.computing.Field.FieldFilterItem;
import kd.fi.bcm.computing.ScopeInfo;

public class JLScopeInfo extends ScopeInfo {
    /**
     * 函数的使用范围过滤条件
     */
    private final List<FieldFilterItem> filterList = new ArrayList<>(16);
    /**
     * 过滤范围
     */
    private final List<FieldFilterItem> exceptFilterList = new ArrayList<>(16);


    /**
     * A null array gives an empty scope; from a nested JLScopeInfo only its include list is
     * copied, not its except list.
     */
    public JLScopeInfo(Object... scopeInfos) {
        if (scopeInfos != null) {
            for (Object scopeInfo : scopeInfos) {
                if (scopeInfo instanceof FieldFilterItem) {
                    this.filterList.add((FieldFilterItem) scopeInfo);
                } else if (scopeInfo instanceof JLScopeInfo) {
                    this.filterList.addAll(((JLScopeInfo) scopeInfo).getFilterList());
                } else {
                    throw new IllegalArgumentException("Invalid scope info: " + scopeInfo);
                }
            }
        }
    }

    /**
     * 黑名单设置
     *
     * @param scopeInfos 参数
     */
    @Override
    @KSMethod
    public JLScopeInfo except(Object... scopeInfos) {
        if (scopeInfos != null) {
            for (Object scopeInfo : scopeInfos) {
                if (scopeInfo instanceof FieldFilterItem) {
                    FieldFilterItem item = (FieldFilterItem) scopeInfo;
                    item.setExcept(true);
                    getExceptFilterList().add(item);
                } else if (scopeInfo instanceof JLScopeInfo) {
                    ((JLScopeInfo) scopeInfo).getFilterList().forEach(item -> item.setExcept(true));
                    getExceptFilterList().addAll(((JLScopeInfo) scopeInfo).getFilterList());
                } else {
                    throw new IllegalArgumentException("Invalid scope info: " + scopeInfo);
                }
            }
        }
        return this;
    }

    /**
     * Wraps the single argument in an array and defers to the varargs form.
     */
    @KSMethod
    public JLScopeInfo except(Object scopeInfo) {
        return except(new Object[]{scopeInfo});
    }


    public Map<String, List<FieldFilterItem>> getFilterMap() {
        Map<String, List<FieldFilterItem>> filterMap = new HashMap<>(16);
        getFilterList().forEach(filter -> filterMap.computeIfAbsent(filter.getName(), key -> Lists.newArrayList()).add(filter));
        // Example: an include item and an except item both named "a" give {"a": [include,
        // except]}; setExcept returns the item, so it can be added directly.
        getExceptFilterList().forEach(filter -> filterMap.computeIfAbsent(filter.getName(), key -> Lists.newArrayList()).add(filter.setExcept(true)));
        return filterMap;
    }

    public List<FieldFilterItem> getExceptFilterList() {
        return exceptFilterList;
    }

    public List<FieldFilterItem> getFilterList() {
        return this.filterList;
    }
}
