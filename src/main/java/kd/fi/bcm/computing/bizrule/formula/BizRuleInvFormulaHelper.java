/*
 * Investment-share formula. checkParamAndSetDefault validates the type and builds a map from
 * dimension to member number, taken from the dimension string and then from the computing context.
 * It also splits out or derives the consolidation parent and requires an investor. getInvValue
 * then loads the saved ownership rows under that parent and period once, and sums the investor's
 * share of the investee through the recursive share, either directly or through chains of
 * intermediate holdings.
 */
package kd.fi.bcm.computing.bizrule.formula;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.util.BizRuleUtil;

/**
 * 投资公式inv：按股权关系bcm_ownership（model, scenario, year, period, parent合并节点, investor投资方,
 * investee被投资方, shareratio持股比例, status）中已保存（status为A）的行取持股比例。
 * dimStr为“维度@成员”串：E被投资方（可写作“合并节点_被投资方”，默认上下文组织），I投资方（必填），S、FY、P默认取上下文；
 * 合并节点默认取被投资方的上级。typeStr：DSHARE直接持股比例，TSHARE含间接持股的综合持股比例。
 */
public class BizRuleInvFormulaHelper {

    /**
     * Key for the consolidation parent in the scope map, stored alongside the dimension numbers.
     */
    private static final String PARENT = "Parent";

    private static final Set<String> TYPES = new HashSet<>(Arrays.asList("DSHARE", "TSHARE"));

    public static Map<String, String> checkParamAndSetDefault(IOutline outline, String dimStr, String typeStr) {
        String modelNum = outline.getModelNum();
        // The type is checked case-insensitively under English rules; a null type fails the same
        // way.
        if (typeStr == null || !TYPES.contains(typeStr.toUpperCase(Locale.ENGLISH))) {
            throw new BizRuleException(String.format(ResManager.loadKDString("inv函数取数类型%s无效，只支持DSHARE或TSHARE。",
                    "BizRuleInvFormulaHelper_0", "fi-bcm-computing", new Object[0]), typeStr));
        }
        Map<String, String> scope = new HashMap<>(8);
        // Only member numbers, the pair's left side, are kept.
        BizRuleUtil.parseDimStr(modelNum, dimStr).forEach((dim, member) -> scope.put(dim, member.getLeft()));
        for (String dim : new String[]{PresetConstant.ENTITY_DIM, PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM}) {
            // Entity, scenario, year and period are filled from the context numbers (p2) only
            // where the string did not give them; the investor gets no default.
            scope.computeIfAbsent(dim, k -> outline.getComputingContext().getScopeItems().get(k).p2);
        }
        String investee = scope.get(PresetConstant.ENTITY_DIM);
        // The split is at the last underscore: "P1_E2" gives parent P1 and investee E2, and
        // "A_B_C" gives parent A_B and investee C.
        if (investee.contains("_")) {
            scope.put(PARENT, investee.substring(0, investee.lastIndexOf('_')));
            scope.put(PresetConstant.ENTITY_DIM, investee.substring(investee.lastIndexOf('_') + 1));
        } else {
            IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNum, investee);
            // Without an underscore the parent is the investee's parent in the entity tree; a root
            // member has none and is rejected.
            if (node.getParent() == null) {
                throw new BizRuleException(String.format(ResManager.loadKDString("inv函数未找到组织%s的合并节点。",
                        "BizRuleInvFormulaHelper_2", "fi-bcm-computing", new Object[0]), investee));
            }
            scope.put(PARENT, node.getParent().getNumber());
        }
        if (!scope.containsKey(PresetConstant.INTERNALCOMPANY_DIM)) {
            throw new BizRuleException(ResManager.loadKDString("inv函数需指定投资方I@成员。",
                    "BizRuleInvFormulaHelper_3", "fi-bcm-computing", new Object[0]));
        }
        return scope;
    }

    /**
     * @return 持股比例，没有股权关系时为0
     */
    public static Object getInvValue(IOutline outline, Map<String, String> scope, String typeStr) {
        // All status-A rows under the parent for the scenario, year and period are loaded once,
        // and the recursion walks this in-memory list without further queries.
        List<DynamicObject> rows = QueryServiceHelper.query("bcm_ownership", "investor.number,investee.number,shareratio",
                new QFilter[]{new QFilter("model", "=", MemberReader.findModelIdByNum(outline.getModelNum())),
                        new QFilter("scenario.number", "=", scope.get(PresetConstant.SCENE_DIM)),
                        new QFilter("year.number", "=", scope.get(PresetConstant.FY_DIM)),
                        new QFilter("period.number", "=", scope.get(PresetConstant.PERIOD_DIM)),
                        new QFilter("parent.number", "=", scope.get(PARENT)), new QFilter("status", "=", "A")});
        String investor = scope.get(PresetConstant.INTERNALCOMPANY_DIM);
        // The investor is put into visited first, so a chain that loops back to it is not
        // followed.
        return share(rows, investor, scope.get(PresetConstant.ENTITY_DIM), "DSHARE".equalsIgnoreCase(typeStr),
                new HashSet<>(Collections.singleton(investor)));
    }

    /** 直接持股，非direct时加上经由各被投资方的间接持股；visited防止环形持股重复计算 */
    private static BigDecimal share(List<DynamicObject> rows, String investor, String investee, boolean direct, Set<String> visited) {
        // Example with TSHARE and rows A→B 0.6, B→C 0.5, A→C 0.1: share(A, C) adds 0.1 directly
        // and 0.6 × share(B, C) = 0.3 through B, giving 0.4. DSHARE returns only 0.1, and with no
        // matching rows the sum stays 0.
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            String middle = row.getString("investee.number");
            if (!investor.equals(row.getString("investor.number"))) {
                continue;
            }
            if (investee.equals(middle)) {
                sum = sum.add(row.getBigDecimal("shareratio"));
            } else if (!direct && visited.add(middle)) {
                sum = sum.add(row.getBigDecimal("shareratio").multiply(share(rows, middle, investee, false, visited)));
                visited.remove(middle);
            }
        }
        return sum;
    }
}
