/*
 * Aggregation for rule scripts. agg reads every money cell that passes the scope filters on the
 * non-aggregated dimensions, and keeps cells whose members on every aggregated dimension are
 * leaves. It adds each value to every ancestor combination on those dimensions, limited to the
 * members the scope allows. The sums are collected per cell key and saved in one call, so each
 * parent cell is written once with the total of its leaf descendants, and leaf cells are never
 * written. Dimension names may be short numbers, translated through the model's short-number map.
 */
package kd.fi.bcm.computing.datasource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.util.OlapQueryHelper;

/**
 * 汇总：范围内的末级单元格沿指定维度的成员树向上汇总，保存上级成员的单元格
 */
public class ScriptAgg {

    private final OlapConnection olapConnection;

    public ScriptAgg(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
    }

    /**
     * The outline argument is ignored; this overload only forwards the connection.
     */
    public ScriptAgg(OlapConnection olapConnection, IOutline outline) {
        this(olapConnection);
    }

    /**
     * @param scopeInfo   范围：其他维度的过滤限定参与汇总的单元格，汇总维度的过滤限定要保存的上级成员
     * @param memberNames 汇总的维度（编码或短编码）
     */
    public void agg(ScopeInfo scopeInfo, String... memberNames) {
        String modelNum = olapConnection.getCube();
        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        List<String> dims = new ArrayList<>(shortNums.values());
        // Short numbers map to full numbers; unknown names stay as given and then fail the
        // existence check below.
        List<String> aggDims = Arrays.stream(memberNames).map(d -> shortNums.getOrDefault(d, d)).collect(Collectors.toList());
        for (String aggDim : aggDims) {
            if (!dims.contains(aggDim)) {
                throw new BizRuleException(String.format(ResManager.loadKDString("agg函数指定的维度“%s”不存在。", "ScriptAgg_0", "fi-bcm-computing", new Object[0]), aggDim));
            }
        }
        Map<String, List<String>> filters = new LinkedHashMap<>();
        if (scopeInfo != null) {
            for (DimensionFilterItem f : scopeInfo.getFilters()) {
                // Filter names are normalised the same way, so a scope written with short numbers
                // matches dims.
                filters.put(shortNums.getOrDefault(f.getName(), f.getName()), f.getValues());
            }
        }
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(dims.toArray(new String[0]));
        select.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        filters.forEach((dim, values) -> {
            // Filters on aggregated dimensions stay out of the query so that all leaves are read;
            // they later limit which ancestors receive the sums. Empty filter lists add no
            // restriction.
            if (!aggDims.contains(dim) && !values.isEmpty()) {
                select.addFilter(dim, values.toArray(new String[0]));
            }
        });
        Map<List<String>, BigDecimal> parents = new LinkedHashMap<>();
        for (Map<String, Object> row : OlapQueryHelper.queryData(select, olapConnection)) {
            Object value = row.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
            List<String> members = dims.stream().map(d -> (String) row.get(d)).collect(Collectors.toList());
            List<List<String>> targets = new ArrayList<>();
            for (String aggDim : aggDims) {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, aggDim, members.get(dims.indexOf(aggDim)));
                // A cell with a non-leaf or unknown member on any aggregated dimension is skipped
                // entirely, so stored parent values are never added in again.
                if (node == IDNumberTreeNode.NotFoundTreeNode || !node.isLeaf()) {
                    targets = null;
                    break;
                }
                List<String> allowed = filters.get(aggDim);
                // The targets are the leaf and its ancestors, kept only if the scope lists them or
                // gives no list. E.g. leaf A11 under A1 under A gives [A1] with scope [A1], and
                // [A11, A1, A] with no scope.
                targets.add(ancestorsOrSelf(node).stream().filter(m -> allowed == null || allowed.isEmpty() || allowed.contains(m))
                        .collect(Collectors.toList()));
            }
            // Non-numeric or null values are skipped.
            if (targets != null && value instanceof Number) {
                addToParents(parents, members, dims, aggDims, targets, 0, new BigDecimal(value.toString()), false);
            }
        }
        OlapQueryHelper.saveData(olapConnection, dims, parents);
    }

    /**
     * Adds the value to every combination of the aggregated dimensions' targets but the leaf cell itself.
     */
    private static void addToParents(Map<List<String>, BigDecimal> parents, List<String> members, List<String> dims,
                                     List<String> aggDims, List<List<String>> targets, int index, BigDecimal value, boolean parent) {
        // Walks the aggregated dimensions in order, putting each target in place of the leaf
        // member. A combination is stored only if at least one member differs from the leaf. E.g.
        // targets [A11, A1] and [B11, B1] from leaves A11 and B11 add the value to (A1,B11),
        // (A11,B1) and (A1,B1), but not to (A11,B11).
        if (index == aggDims.size()) {
            if (parent) {
                // merge sums the values of all leaves that reach the same parent cell.
                parents.merge(members, value, BigDecimal::add);
            }
            return;
        }
        int dimIndex = dims.indexOf(aggDims.get(index));
        String leaf = members.get(dimIndex);
        for (String target : targets.get(index)) {
            // Each target gets its own copy, so sibling branches do not overwrite each other's
            // member list.
            List<String> cell = new ArrayList<>(members);
            cell.set(dimIndex, target);
            addToParents(parents, cell, dims, aggDims, targets, index + 1, value, parent || !target.equals(leaf));
        }
    }

    /**
     * The member, and the ancestors of the member and of its share nodes.
     */
    private static Set<String> ancestorsOrSelf(IDNumberTreeNode node) {
        Set<String> numbers = new LinkedHashSet<>();
        // The member's own number comes first, so the leaf stays a target when the scope allows
        // it.
        numbers.add(node.getNumber());
        // Share nodes also contribute their parent chains, so the value rolls up along each of
        // them too.
        List<IDNumberTreeNode> nodes = new ArrayList<>(node.getShareNodes());
        nodes.add(node);
        for (IDNumberTreeNode n : nodes) {
            // Climbing stops at a null parent or the NotFoundTreeNode sentinel; the set drops
            // numbers reached twice, so a common ancestor receives the value only once.
            for (IDNumberTreeNode p = n.getParent(); p != null && p != IDNumberTreeNode.NotFoundTreeNode; p = p.getParent()) {
                numbers.add(p.getNumber());
            }
        }
        return numbers;
    }
}
