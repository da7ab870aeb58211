/*
 * Holds the state of one business-rule run: the context members by dimension, the external
 * parameters, the model's verify switch and its rounding places. create builds the context and
 * registers it with the Outline; rule code then asks it for the runtime scope, the period and
 * year, rounding, and checks. Members and parameters are copied, and the switch and the rounding
 * are read once at construction, so later changes do not reach a running context.
 */
package kd.fi.bcm.computing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;

/**
 * 规则执行上下文：上下文维度成员、运行范围（FixScope）、精度与校验
 */
public class ComputingContext {

    /**
     * Model parameter that lets rules write outside the context members.
     */
    public static final String IGNORE_VERIFY_PARAM = "isIgnoreBizRuleVerify";

    private final IOutline outline;
    /**
     * Dimension number to (member id, member number), kept in the order the caller's params
     * supplied them.
     */
    private final Map<String, Pair<Long, String>> scopeItems;
    /**
     * Dimension number to member numbers; each replaces the context member of the same dimension
     * in getRuntimeScope.
     */
    private final Map<String, String[]> externalParams;
    private final boolean ignoreVerify;
    /**
     * Decimal places from bcm_model.roundnumber, null when not set.
     */
    private final Integer roundNumber;

    private ComputingContext(IOutline outline, BizRuleExecParam.BizRuleExecCommonParam commonParam) {
        this.outline = outline;
        // Copying into a LinkedHashMap keeps the order and stops later changes to the caller's
        // maps from showing here.
        this.scopeItems = new LinkedHashMap<>(commonParam.getParams());
        this.externalParams = new LinkedHashMap<>(commonParam.getExternalCommParams());
        long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        this.ignoreVerify = ParamSettingServiceHelper.getBoolean(modelId, IGNORE_VERIFY_PARAM);
        // Reads the single model row by id; roundnumber text such as "2" becomes 2.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id,roundnumber", new QFilter("id", "=", modelId).toArray());
        Object round = model.get("roundnumber");
        this.roundNumber = round == null ? null : Integer.valueOf(round.toString());
    }

    /**
     * Creates the context of a rule run and makes it the outline's current context.
     */
    public static ComputingContext create(OlapConnection olapConnection, IOutline outline, BizRuleExecParam.BizRuleExecCommonParam commonParam) {
        // The outline must be an Outline instance, or the cast that follows throws
        // ClassCastException.
        ComputingContext context = new ComputingContext(outline, commonParam);
        ((Outline) outline).setComputingContext(context);
        return context;
    }

    /**
     * 上下文维度成员：维度编码 -> (成员id, 成员编码)
     */
    public Map<String, Pair<Long, String>> getScopeItems() {
        // Returns the live map, so a caller's changes alter the later checks and scopes.
        return scopeItems;
    }

    public Pair<Long, String> getDimMemberPairOnCommParam(String dimNumber) {
        return scopeItems.get(dimNumber);
    }

    /** The context's member number of the dimension; null when the context leaves the dimension out. */
    public String getMemberNumber(String dimNumber) {
        Pair<Long, String> pair = scopeItems.get(dimNumber);
        return pair == null ? null : pair.p2;
    }

    /**
     * 模型的拓展维度编码
     */
    public Set<String> getExtendNumbers() {
        // Queries the model's dimensions on every call, without caching, and keeps those flagged
        // isextend.
        return QueryServiceHelper.query("bcm_dimension", "number,isextend",
                new QFilter("model.id", "=", MemberReader.findModelIdByNum(outline.getModelNum())).toArray())
                .stream().filter(d -> d.getBoolean("isextend")).map(d -> d.getString("number")).collect(Collectors.toSet());
    }

    public IOutline getOutline() {
        return outline;
    }

    public boolean isIgnoreVerify() {
        return ignoreVerify;
    }

    /**
     * Numbers are rounded half up to the model's decimal places; other values, and all values of a model without
     * rounding, pass unchanged.
     */
    public Object executeRound(Object value) {
        if (roundNumber == null || !(value instanceof Number)) {
            return value;
        }
        // Working from the number's text makes 1.005 with two places become 1.01; the double
        // itself lies just below 1.005 and would give 1.00.
        return new BigDecimal(value.toString()).setScale(roundNumber, RoundingMode.HALF_UP);
    }

    /**
     * Wraps an expression as round(expr, n) for a model with rounding.
     */
    public String joinRound(String expression) {
        // With 2 places, a+b becomes round(a+b, 2).
        return roundNumber == null ? expression : "round(" + expression + ", " + roundNumber + ")";
    }

    /**
     * 范围不能改动上下文（FixScope）已指定的维度成员，忽略校验时除外
     */
    public void checkHasModifiedGlobalScopeInfo(ScopeInfo scopeInfo) {
        if (ignoreVerify || scopeInfo == null) {
            return;
        }
        // The global scope is the context members with the external parameters applied, and no
        // rule scope.
        ScopeInfo global = getRuntimeScope(null);
        for (DimensionFilterItem f : scopeInfo.getFilters()) {
            for (DimensionFilterItem g : global.getFilters()) {
                // Only dimensions present in both are compared: context Entity@[E1] with scope
                // Entity@[E1,E2] throws because of E2, while a dimension absent from the context
                // passes.
                if (g.getName().equals(f.getName()) && !g.getValues().containsAll(f.getValues())) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("范围不能修改上下文维度“%1$s”的成员%2$s，上下文为%3$s。", "ComputingContext_0", "fi-bcm-computing", new Object[0]),
                            f.getName(), f.getValues(), g.getValues()));
                }
            }
        }
    }

    /**
     * 上下文维度成员须存在于模型中
     */
    public void verifyCanExecuteRule() {
        if (ignoreVerify) {
            return;
        }
        // A null pair, or a member number that MemberReader cannot find in that dimension, stops
        // the run; a null pair is reported with a null member.
        scopeItems.forEach((dim, pair) -> {
            if (pair == null || MemberReader.findMemberByNumber(outline.getModelNum(), dim, pair.p2) == IDNumberTreeNode.NotFoundTreeNode) {
                throw new BizRuleException(String.format(ResManager.loadKDString("上下文维度“%1$s”的成员%2$s不存在，不能执行规则。", "ComputingContext_1", "fi-bcm-computing", new Object[0]),
                        dim, pair == null ? null : pair.p2));
            }
        });
    }

    /**
     * The context members, then the external params, then the given scope's filters, each replacing the filter
     * of the same dimension before it. The result is a new scope with its own lists.
     */
    public ScopeInfo getRuntimeScope(ScopeInfo scopeInfo) {
        // A LinkedHashMap keeps each dimension at the position where it first appeared when a
        // later source replaces its list.
        Map<String, List<String>> filters = new LinkedHashMap<>();
        scopeItems.forEach((dim, pair) -> {
            List<String> values = new ArrayList<>();
            values.add(pair.p2);
            filters.put(dim, values);
        });
        // Example: context Period@P3 with external Period [P1,P2] gives [P1,P2], and a given scope
        // Period@[P5] then gives [P5].
        externalParams.forEach((dim, members) -> filters.put(dim, new ArrayList<>(Arrays.asList(members))));
        if (scopeInfo != null) {
            scopeInfo.getFilters().forEach(f -> filters.put(f.getName(), new ArrayList<>(f.getValues())));
        }
        ScopeInfo runtime = new ScopeInfo();
        // Items go straight into the live list, bypassing merge, which is safe because the map
        // already holds one entry per dimension.
        filters.forEach((dim, values) -> runtime.getFilters().add(new DimensionFilterItem(dim, values)));
        return runtime;
    }

    public String getRuntimePeriod() {
        return firstRuntimeMember(PresetConstant.PERIOD_DIM);
    }

    public String getRuntimeFy() {
        return firstRuntimeMember(PresetConstant.FY_DIM);
    }

    /**
     * Rebuilds the whole runtime scope on each call and takes the dimension's first member, so an
     * external list [P1,P2] yields P1; returns null when the dimension is absent or its list is
     * empty.
     */
    private String firstRuntimeMember(String dim) {
        for (DimensionFilterItem f : getRuntimeScope(null).getFilters()) {
            if (f.getName().equals(dim) && !f.getValues().isEmpty()) {
                return f.getValues().get(0);
            }
        }
        return null;
    }
}
