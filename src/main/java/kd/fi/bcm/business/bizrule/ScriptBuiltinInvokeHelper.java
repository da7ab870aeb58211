/*
 * Implements business-rule script functions on the model's business tables and OLAP cube:
 * ownership records (read, upsert, soft delete, path products), investment info, adjustment
 * entries, report, flow and check-record statuses, property-value members, and amount moves
 * between cube cells. Almost every query starts from contextFilter, which pins model, scenario,
 * year and period to the computing context unless a dim string overrides them. query then adds one
 * equality filter per non-blank positional argument. param turns script arguments into trimmed
 * text or null, so an empty string behaves like an omitted argument.
 */
package kd.fi.bcm.business.bizrule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.msservice.param.ConvertParam;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.adjust.JLScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.Field.FieldFilterItem;
import kd.fi.bcm.computing.util.BizRuleUtil;
import kd.fi.bcm.computing.util.OlapQueryHelper;

/**
 * 业务规则内置函数的业务实现，由 ScriptBuiltin / ScriptBuiltinHelper 按方法名反射调用。
 * 数据取自当前模型、上下文情景/财年/期间下的业务表。
 */
public class ScriptBuiltinInvokeHelper {

    private static final String BIZ = "fi-bcm-business";
    private static final String OWNERSHIP = "bcm_ownership";
    /** 持股记录状态：有效 / 已删除 */
    private static final String SAVED = "A";
    private static final String DELETED = "D";
    /**
     * Column order here is also the key order of the JSON built by toJson; queryOwnership prepends
     * id.
     */
    private static final String OWN_FIELDS = "parent.number,investor.number,investee.number,shareratio";
    /**
     * Also serves as the list of reference columns: toQFilter rewrites a filter name to
     * name.number only when that form appears here.
     */
    private static final String JL_FIELDS = "id,number,entity.number,scenario.number,year.number,period.number,process.number,account.number,debit,credit,description,status";

    /**
     * 取持股比例：getOwnership([投资公司[, 被投资公司[, 合并节点[, "S@..,FY@..,P@.."]]]])，空参数不过滤
     */
    public static JSONArray getOwnership(IOutline outline, Object[] params) {
        // The fourth argument only shapes contextFilter; query stops at three names, so it is
        // never used as a record filter.
        QFilter filter = contextFilter(outline, param(params, 3)).and(new QFilter("status", "=", SAVED));
        return toOwnershipJson(queryOwnership(filter, params));
    }

    /**
     * 写持股比例：setOwnership(投资公司, 被投资公司, 持股比例[, 合并节点])，合并节点缺省为上下文组织
     */
    public static void setOwnership(IOutline outline, Object[] params) {
        String modelNum = outline.getModelNum();
        // A blank fourth argument falls back to the context organization's number.
        String parent = param(params, 3) == null ? scopeItem(outline, PresetConstant.ENTITY_DIM).p2 : param(params, 3);
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("parent", ref(entityNode(modelNum, parent, "setOwnership")));
        fields.put("investor", ref(entityNode(modelNum, param(params, 0), "setOwnership")));
        fields.put("investee", ref(entityNode(modelNum, param(params, 1), "setOwnership")));
        // params[2] is read directly, so fewer than three arguments or non-numeric text throws
        // before the lookup or insert.
        BigDecimal ratio = new BigDecimal(params[2].toString());
        // No status filter here, so a record marked deleted is found too and set back to active
        // below instead of getting a second record.
        List<DynamicObject> rows = queryOwnership(contextFilter(outline, null), new Object[]{params[0], params[1], parent});
        if (!rows.isEmpty()) {
            DynamicObject saved = BusinessDataServiceHelper.loadSingle(rows.get(0).get("id"), OWNERSHIP);
            saved.set("shareratio", ratio);
            saved.set("status", SAVED);
            return;
        }
        // Model, scenario, year and period are needed only for a new record; an existing one
        // already carries them.
        fields.put("model", ConvertParam.idNumber(MemberReader.findModelIdByNum(modelNum), modelNum));
        fields.put("scenario", ref(scopeItem(outline, PresetConstant.SCENE_DIM)));
        fields.put("year", ref(scopeItem(outline, PresetConstant.FY_DIM)));
        fields.put("period", ref(scopeItem(outline, PresetConstant.PERIOD_DIM)));
        fields.put("shareratio", ratio);
        fields.put("status", SAVED);
        DataStore.insert(OWNERSHIP, fields);
    }

    /**
     * 删除持股比例：delOwnership(投资公司[, 被投资公司[, 合并节点]])，只作删除标记
     */
    public static void delOwnership(IOutline outline, Object[] params) {
        // Only active records are matched and marked D; records already marked deleted are not
        // touched.
        QFilter filter = contextFilter(outline, null).and(new QFilter("status", "=", SAVED));
        for (DynamicObject row : queryOwnership(filter, params)) {
            BusinessDataServiceHelper.loadSingle(row.get("id"), OWNERSHIP).set("status", DELETED);
        }
    }

    /**
     * 取已删除的持股比例：getDelOwnership(投资公司[, 被投资公司])
     */
    public static Object getDelOwnership(IOutline outline, Object[] params) {
        // Only records marked deleted are returned, so a record set active again by setOwnership
        // drops out.
        QFilter filter = contextFilter(outline, null).and(new QFilter("status", "=", DELETED));
        return toOwnershipJson(queryOwnership(filter, params));
    }

    /**
     * 合并节点下从起点投资公司到终点被投资公司的每条投资路径，持股比例为路径上各比例之积
     */
    public static JSONArray getOwnershipMap(IOutline outline, String cacheKey, String parent, String startEntity, String endEntity) {
        QFilter filter = contextFilter(outline, null).and(new QFilter("status", "=", SAVED));
        // Active records under the node, grouped by investor, form the adjacency list that walk
        // follows.
        Map<String, List<DynamicObject>> byInvestor = new HashMap<>(16);
        for (DynamicObject row : queryOwnership(filter, new Object[]{null, null, parent})) {
            byInvestor.computeIfAbsent(row.getString("investor.number"), k -> new ArrayList<>()).add(row);
        }
        JSONArray result = new JSONArray();
        List<String> path = new ArrayList<>();
        path.add(startEntity);
        // Example: A holds 0.8 of B and B holds 0.5 of C; asking from A to C yields one entry with
        // shareratio 0.40 and path "A,B,C".
        walk(byInvestor, path, BigDecimal.ONE, endEntity, result);
        return result;
    }

    private static void walk(Map<String, List<DynamicObject>> byInvestor, List<String> path, BigDecimal ratio,
                             String end, JSONArray result) {
        // path is a shared stack whose last element is the current investor; an investor with no
        // holdings yields an empty list and ends that branch.
        for (DynamicObject row : byInvestor.getOrDefault(path.get(path.size() - 1), new ArrayList<>())) {
            String investee = row.getString("investee.number");
            // Skipping investees already on the path stops cycles such as A to B to A from
            // recursing forever.
            if (path.contains(investee)) {
                continue;
            }
            // Ratios multiply along the path in BigDecimal, so 0.8 times 0.5 is exactly 0.40.
            BigDecimal next = ratio.multiply(row.getBigDecimal("shareratio"));
            path.add(investee);
            if (investee.equals(end)) {
                // The JSON starts from the last edge, so parent and investee come from it, while
                // investor and shareratio are replaced by the path start and the product.
                JSONObject json = toJson(row, OWN_FIELDS);
                json.put("investor", path.get(0));
                json.put("shareratio", next);
                json.put("path", String.join(",", path));
                result.add(json);
            } else {
                // A path is extended only through entities other than the end, so every path stops
                // at its first arrival at endEntity.
                walk(byInvestor, path, next, end, result);
            }
            // Popping restores the path before the next sibling edge is tried.
            path.remove(path.size() - 1);
        }
    }

    /**
     * 取投资方案下的投资信息：getInvestInfo(方案, [投资公司[, 被投资公司]])
     */
    public static JSONArray getInvestInfo(String solution, IOutline outline, String[] params) {
        // Positional arguments filter investor, then investee; the solution filter always applies.
        QFilter filter = contextFilter(outline, null).and(new QFilter("solution", "=", solution));
        String fields = "solution,investor.number,investee.number,shareratio,amount";
        JSONArray result = new JSONArray();
        for (DynamicObject row : query("bcm_investinfo", fields, filter, params, "investor.number", "investee.number")) {
            result.add(toJson(row, fields));
        }
        return result;
    }

    /**
     * 按 JLScope 的字段条件查询调整分录；isBatchQuery 为 true 时查上下文情景/财年/期间下的全部组织，否则只查上下文组织
     */
    public static ScriptObject queryJournal(IOutline outline, JLScopeInfo queryParam, Object isBatchQuery) {
        QFilter filter = contextFilter(outline, null);
        // parseBoolean accepts only "true" in any letter case, so null or any other value limits
        // the query to the context organization.
        if (!Boolean.parseBoolean(String.valueOf(isBatchQuery))) {
            filter.and(new QFilter("entity.number", "=", scopeItem(outline, PresetConstant.ENTITY_DIM).p2));
        }
        if (queryParam != null) {
            // Each list holds one field's items: except items are ANDed one by one, and the rest
            // are ORed into one group that is then ANDed, e.g. account A or B, plus an exception
            // for C.
            for (List<FieldFilterItem> items : queryParam.getFilterMap().values()) {
                QFilter include = null;
                for (FieldFilterItem item : items) {
                    QFilter qf = toQFilter(item);
                    if (qf == null) {
                        continue;
                    }
                    if (item.isExcept()) {
                        filter.and(qf);
                    } else {
                        include = include == null ? qf : include.or(qf);
                    }
                }
                if (include != null) {
                    filter.and(include);
                }
            }
        }
        JournalList result = new JournalList();
        for (DynamicObject row : QueryServiceHelper.query("bcm_jlentry", JL_FIELDS, filter.toArray())) {
            result.add(toJson(row, JL_FIELDS));
        }
        return result;
    }

    /** 分录的引用字段按编码比较 */
    private static QFilter toQFilter(FieldFilterItem item) {
        FieldFilterItem copy = new FieldFilterItem();
        // e.g. "account" becomes "account.number" because that column is listed, while "debit"
        // stays as it is.
        copy.setName(Arrays.asList(JL_FIELDS.split(",")).contains(item.getName() + ".number") ? item.getName() + ".number" : item.getName());
        copy.setCondition(item.getCondition());
        copy.setValues(item.getValues());
        copy.setExcept(item.isExcept());
        // 无取值的条件（如空的 In()）不过滤，返回 null
        return copy.buildQFilter();
    }

    /**
     * 单笔调整分录查询：getJLEntry(分录编码)
     */
    public static JSONObject getJLEntry(IOutline outline, Object[] params) {
        checkSize(params.length == 1, "getJLEntry");
        // Only model and number filter here, so the entry is found whatever the context scenario,
        // year or period.
        QFilter filter = new QFilter("model.id", "=", MemberReader.findModelIdByNum(outline.getModelNum()))
                .and(new QFilter("number", "=", param(params, 0)));
        DynamicObject row = QueryServiceHelper.queryOne("bcm_jlentry", JL_FIELDS, filter.toArray());
        // A number unknown in the model returns null to the script instead of throwing.
        return row == null ? null : toJson(row, JL_FIELDS);
    }

    /** 行的字段按序转为 JSON，引用字段“x.number”以 x 为键 */
    private static JSONObject toJson(DynamicObject row, String fields) {
        JSONObject json = new JSONObject(true);
        for (String field : fields.split(",")) {
            json.put(field.replace(".number", ""), row.get(field));
        }
        return json;
    }

    /**
     * 报表状态是否为指定状态：isRptStatMatched(状态, 组织[, "S@..,FY@..,P@.."])，组织为空取上下文组织
     */
    public static boolean isRptStatMatched(IOutline outline, Object[] params) {
        // A missing report status gives null, so the match is false; params[0] is required.
        return params[0].toString().equals(rptStatus(outline, param(params, 1), param(params, 2)));
    }

    /**
     * 取报表状态：getRptStats([组织[, "S@..,FY@..,P@.."]])，无报表时为 null
     */
    public static String getRptStats(IOutline outline, Object[] params) {
        return rptStatus(outline, param(params, 0), param(params, 1));
    }

    private static String rptStatus(IOutline outline, String entity, String dimStr) {
        QFilter filter = contextFilter(outline, dimStr).and(entityFilter(outline, entity));
        DynamicObject row = QueryServiceHelper.queryOne("bcm_reportstatus", "status", filter.toArray());
        return row == null ? null : row.getString("status");
    }

    /**
     * 取合并流程状态：getConFlowStatus(流程节点[, 组织])，无记录时为 null
     */
    public static Object getConFlowStatus(IOutline outline, Object[] params) {
        // One or two arguments only; a blank second argument falls back to the context
        // organization.
        checkSize(params.length == 1 || params.length == 2, "getConFlowStatus");
        QFilter filter = contextFilter(outline, null).and(entityFilter(outline, param(params, 1)))
                .and(new QFilter("flow", "=", param(params, 0)));
        DynamicObject row = QueryServiceHelper.queryOne("bcm_conflowstatus", "status", filter.toArray());
        return row == null ? null : row.getString("status");
    }

    /**
     * 取上下文组织的校验记录：getCheckRecordInfo(校验编码)，无记录时为 null
     */
    public static Object getCheckRecordInfo(IOutline outline, Object[] params) {
        DynamicObject row = queryCheckRecord(outline, param(params, 0));
        return row == null ? null : toJson(row, "number,status,diff,explain");
    }

    /**
     * 填写上下文组织校验记录的差异说明：updateCheckRecordInfo(校验编码[, 说明])，缺省说明为清空
     */
    public static void updateCheckRecordInfo(IOutline outline, Object[] params) {
        // A third argument is rejected, not ignored.
        checkSize(params.length <= 2, "updateCheckRecordInfo");
        DynamicObject row = queryCheckRecord(outline, param(params, 0));
        if (row == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("校验记录%s不存在。", "ScriptBuiltinInvokeHelper_2", BIZ, new Object[0]), params[0]));
        }
        // Only explain is set on the loaded record; no other field is touched.
        BusinessDataServiceHelper.loadSingle(row.get("id"), "bcm_checkrecord").set("explain", param(params, 1));
    }

    private static DynamicObject queryCheckRecord(IOutline outline, String number) {
        // A null entity makes entityFilter use the context organization.
        QFilter filter = contextFilter(outline, null).and(entityFilter(outline, null)).and(new QFilter("number", "=", number));
        return QueryServiceHelper.queryOne("bcm_checkrecord", "id,number,status,diff,explain", filter.toArray());
    }

    /**
     * 属性值为 propValueId 的成员 id：成员表中以属性编码为字段、引用该属性值的成员
     */
    public static Set<Long> getPropertyMember(Long modelId, String entityNumber, Long propValueId, String propValueNumber, Integer size) {
        DynamicObject value = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "propertyid.number",
                new QFilter("id", "=", propValueId).toArray());
        // size is only the initial capacity; an unknown value id returns the empty set.
        Set<Long> ids = new LinkedHashSet<>(size);
        if (value == null) {
            return ids;
        }
        // The property definition's number is used as a column of the entityNumber table, matching
        // members whose column holds propValueId.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter(value.getString("propertyid.number"), "=", propValueId));
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * F_Trans(维度组合, 来源变动类型, 目标变动类型)：运行范围内把来源变动类型的金额转到目标变动类型
     */
    public static void FTrans(IOutline outline, ScopeInfo runtimeScope, Object[] params) {
        String modelNum = outline.getModelNum();
        // The first argument fixes the source cells, and its change type is then set to the second
        // argument.
        Map<String, String> source = crossMembers(modelNum, param(params, 0));
        String changeType = DimTypesEnum.CHANGETYPE.getNumber();
        source.put(changeType, checkMember(modelNum, changeType, param(params, 1), "F_Trans"));
        Map<String, String> target = new HashMap<>(4);
        // Only the change type differs in the target, so every other member of a source cell is
        // kept; e.g. for member m with change types X to Y, each amount of m under X moves to the
        // same cell under Y.
        target.put(changeType, checkMember(modelNum, changeType, param(params, 2), "F_Trans"));
        move(outline, runtimeScope, source, target);
    }

    /**
     * F_Reclass("D@来源", "D@目标", ...)：运行范围内逐对把来源成员的金额重分类到目标成员
     */
    public static void FReclass(IOutline outline, ScopeInfo runtimeScope, Object[] params) {
        String modelNum = outline.getModelNum();
        // Arguments are taken in pairs, and each pair is a separate move in argument order.
        for (int i = 0; i < params.length; i += 2) {
            move(outline, runtimeScope, crossMembers(modelNum, param(params, i)), crossMembers(modelNum, param(params, i + 1)));
        }
    }

    /** 来源单元格（运行范围 + source）的金额加到 target 替换后的单元格，来源清空 */
    private static void move(IOutline outline, ScopeInfo runtimeScope, Map<String, String> source, Map<String, String> target) {
        String modelNum = outline.getModelNum();
        OlapConnection conn = outline.getBuiltin().getOlapConnection();
        List<String> dims = new ArrayList<>(MemberReader.getDimensionShortNumber2NumberMap(modelNum).values());
        // Cell keys are member lists in dims order, which lets source and target keys be compared
        // and rebuilt by index.
        Map<List<String>, BigDecimal> sourceCells = select(conn, dims, runtimeScope, source);
        if (sourceCells.isEmpty()) {
            return;
        }
        // Target cells are read with the source members overridden by target, which gives the
        // existing balances to add to.
        Map<String, String> targetFix = new HashMap<>(source);
        targetFix.putAll(target);
        Map<List<String>, BigDecimal> targetCells = select(conn, dims, runtimeScope, targetFix);
        Map<List<String>, BigDecimal> changes = new LinkedHashMap<>();
        sourceCells.forEach((members, value) -> {
            List<String> to = new ArrayList<>(members);
            // Only the target dimensions' positions change in a copy of the source key.
            target.forEach((dim, member) -> to.set(dims.indexOf(dim), member));
            // A pair whose target equals its source leaves that cell untouched.
            if (!to.equals(members)) {
                changes.put(members, null);
                // Several source cells can map to one target, so a balance already built up in
                // changes takes precedence over the cube value; e.g. sources 100 and 20 onto a
                // target holding 30 give 150, and both sources get null.
                BigDecimal old = changes.containsKey(to) ? changes.get(to) : targetCells.get(to);
                changes.put(to, old == null ? value : old.add(value));
            }
        });
        OlapQueryHelper.saveData(conn, dims, changes);
    }

    private static Map<List<String>, BigDecimal> select(OlapConnection conn, List<String> dims, ScopeInfo scope, Map<String, String> fix) {
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(dims.toArray(new String[0]));
        for (DimensionFilterItem item : scope.getFilters()) {
            // Scope filters are dropped for dimensions the fix map pins, and filters with empty
            // value lists are not sent at all.
            if (!fix.containsKey(item.getName()) && !item.getValues().isEmpty()) {
                select.addFilter(item.getName(), item.getValues().toArray(new String[0]));
            }
        }
        // Each pinned member becomes a filter with one value.
        fix.forEach(select::addFilter);
        select.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        Map<List<String>, BigDecimal> cells = new LinkedHashMap<>();
        for (Map<String, Object> row : OlapQueryHelper.queryData(select, conn)) {
            // The money measure is read through toString, so any numeric type in the row converts
            // to BigDecimal.
            cells.put(dims.stream().map(d -> (String) row.get(d)).collect(Collectors.toList()),
                    new BigDecimal(row.get(FacTabFieldDefEnum.FIELD_MONEY.getField()).toString()));
        }
        return cells;
    }

    /** "D@m,D@m" 转为 维度编码 -> 成员编码 */
    private static Map<String, String> crossMembers(String modelNum, String cross) {
        Map<String, String> members = new HashMap<>(4);
        // Only the left value of each parsed pair is kept.
        BizRuleUtil.parseDimStr(modelNum, cross).forEach((dim, member) -> members.put(dim, member.getLeft()));
        return members;
    }

    private static String checkMember(String modelNum, String dim, String number, String method) {
        // A null number fails here, so a missing argument reports the function name and null
        // rather than failing later.
        if (number == null || MemberReader.findMemberByNumber(modelNum, dim, number) == IDNumberTreeNode.NotFoundTreeNode) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%1$s函数指定的成员%2$s不存在。", "ScriptBuiltinInvokeHelper_1", BIZ, new Object[0]), method, number));
        }
        return number;
    }

    private static IDNumberTreeNode entityNode(String modelNum, String number, String method) {
        checkMember(modelNum, PresetConstant.ENTITY_DIM, number, method);
        return MemberReader.findEntityMemberByNum(modelNum, number);
    }

    private static List<DynamicObject> queryOwnership(QFilter filter, Object[] params) {
        return query(OWNERSHIP, "id," + OWN_FIELDS, filter, params, "investor.number", "investee.number", "parent.number");
    }

    /** 第 i 个参数非空时按 names[i] 过滤 */
    private static List<DynamicObject> query(String entity, String fields, QFilter filter, Object[] params, String... names) {
        // Position i pairs params[i] with names[i]; extra arguments beyond names are ignored and
        // blank ones add no filter, e.g. ownership with {null, "B"} filters only investee.number =
        // B.
        for (int i = 0; i < Math.min(params.length, names.length); i++) {
            if (param(params, i) != null) {
                filter.and(new QFilter(names[i], "=", param(params, i)));
            }
        }
        return QueryServiceHelper.query(entity, fields, filter.toArray());
    }

    private static JSONArray toOwnershipJson(Collection<DynamicObject> rows) {
        JSONArray result = new JSONArray();
        rows.forEach(row -> result.add(toJson(row, OWN_FIELDS)));
        return result;
    }

    /** 模型 + 情景/财年/期间：取上下文成员，dimStr 可改指定 */
    private static QFilter contextFilter(IOutline outline, String dimStr) {
        // A dim string that names only the scenario changes just the scenario filter, while year
        // and period still come from the context; a null dimStr uses the context for all three.
        Map<String, String> dims = BizRuleUtil.parseICDimStr(outline.getModelNum(), dimStr);
        QFilter filter = new QFilter("model.id", "=", MemberReader.findModelIdByNum(outline.getModelNum()));
        for (String[] dim : new String[][]{{PresetConstant.SCENE_DIM, "scenario"}, {PresetConstant.FY_DIM, "year"}, {PresetConstant.PERIOD_DIM, "period"}}) {
            filter.and(new QFilter(dim[1] + ".number", "=", dims.getOrDefault(dim[0], scopeItem(outline, dim[0]).p2)));
        }
        return filter;
    }

    private static QFilter entityFilter(IOutline outline, String entity) {
        return new QFilter("entity.number", "=", entity == null ? scopeItem(outline, PresetConstant.ENTITY_DIM).p2 : entity);
    }

    private static Pair<Long, String> scopeItem(IOutline outline, String dim) {
        // Throughout this class p1 is used as the member id and p2 as its number.
        return outline.getComputingContext().getScopeItems().get(dim);
    }

    private static Map<String, Object> ref(Pair<Long, String> member) {
        return ConvertParam.idNumber(member.p1, member.p2);
    }

    private static Map<String, Object> ref(IDNumberTreeNode node) {
        return ConvertParam.idNumber(node.getId(), node.getNumber());
    }

    /** 第 i 个参数的文本，缺省或空串为 null */
    private static String param(Object[] params, int i) {
        // Whitespace-only text also counts as absent, and returned text is trimmed.
        if (params == null || i >= params.length || params[i] == null || params[i].toString().trim().isEmpty()) {
            return null;
        }
        return params[i].toString().trim();
    }

    private static void checkSize(boolean valid, String method) {
        if (!valid) {
            // The error carries the function name as its argument.
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramSizeError"), new Object[]{method});
        }
    }

    /**
     * 拓展数据模型行排序：sortXDMRows(数据集[, 字段[, "asc"|"desc"]])
     */
    public static void sortXDMRows(IOutline outline, Object[] params) {
        ScriptBuiltinExtHelper.sortXDMRows(params);
    }

    /** queryJournal 的结果：分录 JSON 列表，脚本中可用 length / size() / get(i) */
    public static class JournalList extends JSONArray implements ScriptObject {
        @Override
        public Object __getUndefinedProperty(String propertyName) {
            // Only length is added; every other name uses the ScriptObject default.
            if ("length".equals(propertyName)) {
                return size();
            }
            return ScriptObject.super.__getUndefinedProperty(propertyName);
        }
    }
}
