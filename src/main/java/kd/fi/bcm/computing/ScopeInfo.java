/*
 * Keeps a list of dimension filters, normally one per dimension, built from 'D@M' text, filter
 * items, other scopes, or nested arrays and collections. merge keeps one entry per dimension by
 * copying new items and appending missing members to existing ones. The optional model number lets
 * parsing and setModelNum translate short dimension numbers, and lets except expand an unfiltered
 * dimension. Static helpers return new scopes; except and setModelNum change this one.
 */
package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.script.annotations.KSMethod;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;

/**
 * 维度过滤范围：每个维度一个过滤项（维度编码与成员编码列表）
 */
public class ScopeInfo {

    /**
     * Holds dimensions in order of first appearance; because getFilters exposes this list, items
     * added through it skip merge.
     */
    private final List<DimensionFilterItem> filters = new ArrayList<>();

    /**
     * Null unless set by setModelNum, parsing or mergeScope.
     */
    private String modelNum;

    public ScopeInfo() {
    }

    public ScopeInfo(List<DimensionFilterItem> filters) {
        // Each item is copied through merge, so items sharing a dimension become one entry.
        filters.forEach(this::merge);
    }

    /**
     * The live, mutable list of filter items.
     */
    public Collection<DimensionFilterItem> getFilters() {
        return filters;
    }

    /**
     * Sets the model and renames filters named by a short dimension number (E, A, ...) to the full number,
     * merging filters that then share a dimension.
     */
    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        // Renames the old items in place and merges them into the cleared list: with E mapped to
        // Entity, E@[A] and Entity@[B] become Entity@[A,B] at E's position.
        List<DimensionFilterItem> old = new ArrayList<>(filters);
        filters.clear();
        for (DimensionFilterItem f : old) {
            f.setName(shortNums.getOrDefault(f.getName(), f.getName()));
            merge(f);
        }
    }

    /**
     * 从当前范围中排除指定成员。A dimension this scope does not filter yet stands for all its members.
     */
    @KSMethod
    public ScopeInfo except(Object... scopeInfos) {
        // create parses text without a model, so short numbers in the arguments are translated by
        // the setModelNum that follows.
        ScopeInfo exceptScope = create(scopeInfos);
        if (modelNum != null) {
            exceptScope.setModelNum(modelNum);
        }
        for (DimensionFilterItem e : exceptScope.filters) {
            DimensionFilterItem f = find(e.getName());
            if (f == null && modelNum != null) {
                // Takes every node of the dimension, not only leaves, with duplicates removed;
                // without a model, a dimension this scope lacks is skipped.
                List<String> all = MemberReader.getAllNodeByDimNum(e.getName(), modelNum).stream()
                        .map(IDNumberTreeNode::getNumber).distinct().collect(Collectors.toList());
                f = new DimensionFilterItem(e.getName(), all);
                filters.add(f);
            }
            if (f != null) {
                // Example: Entity@[E1,E2] except Entity@E2 leaves Entity@[E1]; a dimension left
                // with no members keeps an empty list.
                f.getValues().removeAll(e.getValues());
            }
        }
        return this;
    }

    /**
     * Items may be 'D@M,D@M' strings, DimensionFilterItems, ScopeInfos, or arrays and collections of them. Items
     * naming the same dimension are merged into one filter; every filter is a copy.
     */
    public static ScopeInfo create(Object... scopeInfo) {
        // The new scope has no model, so strings are parsed without short-number translation.
        ScopeInfo info = new ScopeInfo();
        info.addAll(scopeInfo);
        return info;
    }

    protected void addAll(Object[] items) {
        if (items == null) {
            return;
        }
        for (Object o : items) {
            add(o);
        }
    }

    protected void add(Object o) {
        if (o instanceof String) {
            parserScopeExpr((String) o, modelNum).filters.forEach(this::merge);
        } else if (o instanceof DimensionFilterItem) {
            merge((DimensionFilterItem) o);
        } else if (o instanceof ScopeInfo) {
            ((ScopeInfo) o).getFilters().forEach(this::merge);
        } else if (o instanceof Object[]) {
            addAll((Object[]) o);
        } else if (o instanceof Collection) {
            addAll(((Collection<?>) o).toArray());
        } else if (o != null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("无效的范围参数“%s”。", "ScopeInfo_0", "fi-bcm-computing", new Object[0]), o));
        }
    }

    private DimensionFilterItem find(String name) {
        for (DimensionFilterItem f : filters) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Adds a copy of the item, or its members missing from the filter already held for that dimension.
     */
    private void merge(DimensionFilterItem item) {
        DimensionFilterItem f = find(item.getName());
        if (f == null) {
            filters.add(new DimensionFilterItem(item.getName(), new ArrayList<>(item.getValues())));
        } else {
            // Appends only absent members, in their order, so [A,B] merged with [B,C] gives
            // [A,B,C].
            item.getValues().stream().filter(v -> !f.getValues().contains(v)).forEach(f.getValues()::add);
        }
    }

    private ScopeInfo copy() {
        // The constructor copies every item with its own list, so changing the copy leaves this
        // scope alone.
        ScopeInfo scope = new ScopeInfo(filters);
        scope.modelNum = modelNum;
        return scope;
    }

    /**
     * The scope with the filters of the expression 'D@M,D@M' put in place of its filters on the same dimensions.
     */
    public static ScopeInfo mergeScope(String expression, ScopeInfo scope, String modelNum) {
        ScopeInfo result = scope == null ? new ScopeInfo() : scope.copy();
        for (DimensionFilterItem f : parserScopeExpr(expression, modelNum).filters) {
            // Replaces rather than unites: Entity@[E1,E2] with expression Entity@E3 gives
            // Entity@[E3]; dimensions new to the scope go to the end.
            result.filters.removeIf(r -> r.getName().equals(f.getName()));
            result.filters.add(f);
        }
        result.modelNum = modelNum;
        return result;
    }

    /**
     * The fixed scope narrowed by the scope: a dimension in both keeps the members common to both, a dimension
     * only in the scope is added.
     */
    public static ScopeInfo mergeReduce(ScopeInfo scope, ScopeInfo fixScope) {
        // The second argument must not be null; it is copied, so neither argument changes.
        ScopeInfo result = fixScope.copy();
        for (DimensionFilterItem f : scope.getFilters()) {
            DimensionFilterItem fix = result.find(f.getName());
            if (fix == null) {
                result.merge(f);
            } else {
                // Keeps the common members: Entity@[E1,E2] and Entity@[E2,E3] give [E2], and no
                // common member leaves an empty list.
                fix.getValues().retainAll(f.getValues());
            }
        }
        return result;
    }

    /**
     * Parses 'D@M,D@M' (or D.M); short dimension numbers become full numbers when the model is given.
     */
    public static ScopeInfo parserScopeExpr(String crossExpress, String modelNum) {
        ScopeInfo scope = new ScopeInfo();
        Map<String, String> shortNums = modelNum == null ? null : MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        // Empty parts are skipped, so a blank expression gives an empty scope; each part adds one
        // member, and "Entity@E1,Entity@E2" gives Entity@[E1,E2].
        for (String part : crossExpress.split(",")) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            int at = part.indexOf('@') >= 0 ? part.indexOf('@') : part.indexOf('.');
            // Rejects a part with no separator, with nothing before it, or with nothing after it.
            if (at <= 0 || at == part.length() - 1) {
                throw new BizRuleException(String.format(ResManager.loadKDString("维度组合“%s”格式不对，须为“维度@成员”。", "ScopeInfo_1", "fi-bcm-computing", new Object[0]), part));
            }
            String dim = part.substring(0, at).trim();
            List<String> member = new ArrayList<>();
            member.add(part.substring(at + 1).trim());
            scope.merge(new DimensionFilterItem(shortNums == null ? dim : shortNums.getOrDefault(dim, dim), member));
        }
        scope.modelNum = modelNum;
        return scope;
    }

    @Override
    public String toString() {
        // Member lists print with brackets, as in Entity@[E1, E2],Account@[A1].
        return filters.stream().map(f -> f.getName() + "@" + f.getValues()).collect(Collectors.joining(","));
    }
}
