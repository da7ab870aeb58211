/*
 * Exposes an entity-dimension member to the scripting engine with extra properties and methods.
 * __getUndefinedProperty reads currency, intercompany, control-organisation and scheme values from
 * the member's tree node. validBase, validChildren and validDescendant take the inherited base,
 * children and descendant lists and keep only ids returned by a reflective call to an investment
 * service for the context's scenario, year and period, caching each result under a
 * context-dependent key. parents and commonParent walk the cached member tree, and ctLog loads the
 * member's business-change rows and wraps them as CTLog script objects.
 */
package kd.fi.bcm.computing.member;

import com.alibaba.fastjson.annotation.JSONField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.json.JSONObject;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.bizabout.cach.ScriptCache;
import kd.fi.bcm.computing.datasource.IOutline;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * @desc 实体维度成员
 */
@KSObject
public class ScriptMemberEntityNode extends ScriptMember {

    /**
     * Formats change-record dates as zero-padded yyyy-MM-dd text so that ctLog(String) can compare
     * them as plain strings; one formatter is held per member instance.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public ScriptMemberEntityNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }

    /**
     * Script property names are matched case-insensitively; empty, null or unmatched names fall
     * through to the superclass lookup.
     */
    @Override
    public Object __getUndefinedProperty(String propertyName) {
        if (propertyName == null || propertyName.isEmpty()) {
            return super.__getUndefinedProperty(propertyName);
        }
        // PC is the parent node's currency, so a root member yields null rather than failing.
        if ("PC".equalsIgnoreCase(propertyName)) {
            IDNumberTreeNode parent = this.getIDNumberTreeNode().getParent();
            return parent == null ? null : parent.getCurrency();
        }
        if ("EC".equalsIgnoreCase(propertyName)) {
            return this.getIDNumberTreeNode().getCurrency();
        }
        if ("IsIC".equalsIgnoreCase(propertyName)) {
            Boolean isIC = (Boolean) this.getIDNumberTreeNode().getProperty("isinnerorg");
            // A member not flagged as an inner organisation is returned as false at once, with no
            // service call.
            if (!isIC)
                return isIC;

            // Without scope items there is no scenario, year or period to test against, so the
            // stored flag alone is the answer.
            if (getOutline().getComputingContext().getScopeItems() == null)
                return isIC;

            else {
                // Positional arguments for isValidIC: model number, then the scope-item ids (p1)
                // of scenario, year and period, then this member's number.
                Object[] params = {this.getOutline().getModelNum(),
                        getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                        getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                        getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1,
                        getNumber()};// 当前实体
                return InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil",
                        "isValidIC", params); // 获取是否实际有效的内部合作单位
            }
        }
        if ("isDependent".equalsIgnoreCase(propertyName)) {
            return this.getIDNumberTreeNode().getProperty("isindependentorg");
        }
        if ("controlOrg".equalsIgnoreCase(propertyName)) {
            // An id of 0 means no control organisation is set, and the property yields null.
            Long id = (Long) this.getIDNumberTreeNode().getProperty("ctrlorg.id");
            if (id != 0) {
                // The control organisation's node is looked up in the entity table mapped from
                // this dimension's number, and the new member keeps this member's dimension.
                IDNumberTreeNode node = getIDNumberTreeNode(this.getOutline().getModelNum(), DimEntityNumEnum.getEntieyNumByNumber(getDimension().getNumber()), id);
                return ScriptMember.create(node.getNumber(), this.getDimension(), id);
            } else {
                return null;
            }
        }
        if ("cslNum".equalsIgnoreCase(propertyName)) {
            return this.getIDNumberTreeNode().getProperty("cslscheme");
        }
        return super.__getUndefinedProperty(propertyName);
    }

    /**
     * 获取虚拟报表单位的编码
     *
     * @return 父节点编码与当前成员编码以“_”拼接，无父节点时返回null
     */
    @KSMethod
    public String getVirtualEntity() {
        // For parent number P01 and member E01 the result is "P01_E01"; a root member has no
        // parent and gives null.
        IDNumberTreeNode parent = this.getIDNumberTreeNode().getParent();
        if (parent != null) {
            return parent.getNumber() + "_" + number; // virtualEntityNumber
        }
        return null;
    }

    /**
     * @return 获取组织的优先级结构
     */
    @KSMethod
    public JSONObject evalOrgPriority(String paramStr, String entityNum) {
        IDNumberTreeNode entityNode = getIDNumberTreeNode();
        /**
         * paramStr为逗号分隔的“维度@成员”，如"S@Ind"；S、FY、P未指定时取当前上下文的成员，M指定是否取合并结构（默认true）
         * **/
        JSONObject result = new JSONObject();
        // Entries are split on commas, then on the first "@": "S@Ind,M@false" gives {S=Ind,
        // M=false}. Entries without "@" or with an empty member are dropped, and a null paramStr
        // leaves the map empty, so every value falls back to its default.
        String[] parms = paramStr == null ? new String[0] : paramStr.split(",");
        Map<String, String> parameterMap = new HashMap<>(parms.length);
        for (String param : parms) {
            String[] parametersArray = splitDimAndMemb(param);
            if (StringUtils.isNotEmpty(parametersArray[1]))
                parameterMap.put(parametersArray[0], parametersArray[1]);
        }
        // Scenario, year and period not given in paramStr come from the current computing context.
        String sceneNum = parameterMap.getOrDefault("S", getOutline().getComputingContext().getMemberNumber(PresetConstant.SCENE_DIM));
        String fyNum = parameterMap.getOrDefault("FY", getOutline().getComputingContext().getMemberNumber(PresetConstant.FY_DIM));
        String periodNum = parameterMap.getOrDefault("P", getOutline().getComputingContext().getMemberNumber(PresetConstant.PERIOD_DIM));
        boolean isMergeStruct = "true".equals(parameterMap.getOrDefault("M", "true")); //模板只能是true或false，为区分大写的"TRUE"/"FALSE"，不做equalsIgnoreCase

        // Checked after defaulting, so this throws only when neither paramStr nor the context
        // supplies a member.
        if (StringUtils.isEmpty(sceneNum) || StringUtils.isEmpty(fyNum) || StringUtils.isEmpty(periodNum)) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"), new Object[]{ResManager.loadKDString("请填写合法参数。",
                    "ScriptBuiltinInvokeHelper_30", "fi-bcm-business", new Object[0])});
        }
        // Service arguments in order: model id, scenario id, year id, period id, then this entity
        // node's id.
        Object[] params = {MemberReader.findModelIdByNum(getOutline().getModelNum()),
                MemberReader.findScenaMemberByNum(getOutline().getModelNum(), sceneNum).getId(),
                MemberReader.findFyMemberByNum(getOutline().getModelNum(), fyNum).getId(),
                MemberReader.findPeriodMemberByNum(getOutline().getModelNum(), periodNum).getId(),
                entityNode.getId()};
        // With M other than exactly "true" the no-merge query is used instead.
        Map<String, Set<Long>> effMap = (Map<String, Set<Long>>) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.invest.InvestServiceHelper",
                isMergeStruct ? "queryEffectiveOrgMapCache" : "queryEffectiveOrgMapCacheNoMerge", params); //查询出有效的组织层级结构，独立成员或合并成员(只取第一个)
        // Each key whose id set is non-empty becomes an entity member built from the first id its
        // iterator returns; an empty entityNum keeps every key, otherwise only the key equal to
        // entityNum.
        effMap.forEach((num, value) -> {
            if (!CollectionUtil.isEmpty(value)) {
                if (StringUtils.isEmpty(entityNum) || StringUtils.equals(num, entityNum)) {
                    result.put(num, ScriptMember.create(num,
                            ScriptDimension.create(DimTypesEnum.ENTITY.getNumber(), getOutline().getBuiltin().getOlapConnection(), getOutline()), value.iterator().next()));
                }
            }
        });
        return result;
    }

    /**
     * Trims, then splits at the first "@" only: "FY@A@B" gives ["FY", "A@B"]. Input with no "@"
     * gives two empty strings, which evalOrgPriority then skips.
     */
    public static String[] splitDimAndMemb(String param) {
        param = param.trim();
        int first = param.indexOf("@");
        if (first == -1) {
            return new String[]{"", ""};
        }
        String dim = param.substring(0, first);
        String member = param.substring(first + 1);
        return new String[]{dim, member};
    }

    @KSMethod
    public ScriptMember[] validBase() {
        // Results are cached by dimension number, member id and the context's scenario, year and
        // period ids. The same member in the same period is filtered only once per cache lifetime.
        return ScriptCache.getCacheOf("validBase_" + this.getDimension().getNumber() + this.getId() + contextKey(), () -> {
            // The inherited base list is narrowed by excludeNotMergeEntity, which anchors its
            // query at this member.
            ScriptMember[] allMembers = base();
            return excludeNotMergeEntity(allMembers, this.getDimension());
        });
    }

    @KSMethod
    public ScriptMember[] validChildren() {
        // The prefix keeps this cache entry apart from validBase and validDescendant for the same
        // member and context.
        return ScriptCache.getCacheOf("validChildren_" + this.getDimension().getNumber() + this.getId() + contextKey(), () -> {
            ScriptMember[] allMembers = children();
            return excludeNotMergeEntity(allMembers, this.getDimension());
        });
    }

    @KSMethod
    public ScriptMember[] validDescendant() {
        // Same caching and filtering as validBase, applied to all descendants.
        return ScriptCache.getCacheOf("validDescendant_" + this.getDimension().getNumber() + this.getId() + contextKey(), () -> {
            ScriptMember[] allMembers = descendant();
            return excludeNotMergeEntity(allMembers, this.getDimension());
        });
    }

    /** The context's scenario, year and period ids, on which the valid members depend. */
    private String contextKey() {
        // Scope items with ids 1, 2 and 3 give "_1_2_3"; a missing dimension leaves its slot
        // empty, as in "_1__3", so keys stay positionally aligned.
        Map<String, Pair<Long, String>> items = getOutline().getComputingContext().getScopeItems();
        return Stream.of(PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM)
                .map(dim -> items.get(dim) == null ? "" : String.valueOf(items.get(dim).p1)).collect(Collectors.joining("_", "_", ""));
    }

    /**
     * 排除掉不合并的组织
     *
     * @param members
     * @param dimension
     * @return
     */
    public ScriptMember[] excludeNotMergeEntity(ScriptMember[] members, ScriptDimension dimension) {
        // Null or empty input is returned unchanged, with no service call.
        if (members == null || members.length == 0) {
            return members;
        }

        long modelId = MemberReader.findModelIdByNum(dimension.getOutline().getModelNum());
        // Scenario, year and period ids are taken from getDimMemberPairOnCommParam, not from the
        // scope items used for the cache key.
        long scenarioId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.SCENE_DIM).p1;
        long yearId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.FY_DIM).p1;
        long periodId = dimension.getOutline().getComputingContext().getDimMemberPairOnCommParam(PresetConstant.PERIOD_DIM).p1;
        // The service is queried once, anchored at this member's node id, and the result is
        // applied to every candidate.
        Object[] params = {modelId, scenarioId, yearId, periodId, this.getIDNumberTreeNode().getId()};
        Map<String, Set<Long>> mergeMap = (Map<String, Set<Long>>) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.invest.InvestServiceHelper",
                "queryEffectiveOrgMapCache", params);
        // The union of all id sets forms the allowed set; null sets are skipped, and an empty
        // union makes the result empty.
        Set<Long> effectOrgIds = new HashSet<>(16);
        for (Set<Long> longs : mergeMap.values()) {
            if (longs != null) {
                effectOrgIds.addAll(longs);
            }
        }
        if (effectOrgIds.isEmpty()) {
            return new ScriptMember[0];
        }
        List<ScriptMember> memberList = new ArrayList<>(10);
        // Input order is kept; members whose ids are not in the allowed set are dropped.
        for (ScriptMember member : members) {
            if (effectOrgIds.contains(member.getId())) {
                memberList.add(member);
            }
        }
        return memberList.isEmpty() ? new ScriptMember[0] : memberList.toArray(new ScriptMember[0]);
    }

    /**
     * 返回组织的所有父节点
     *
     * @解释 包含共享节点的父节点
     */
    @KSMethod
    public ScriptMember[] parents() {
        // Passing null applies no consolidation-scheme filter, so every tree node of the member is
        // used.
        return parents(null);
    }

    @KSMethod
    public ScriptMember[] parents(String cslscheme) {

        IOutline outline = this.getOutline();
        String modelNum = outline.getModelNum();
        // The array has one parent per tree node that has one (the root gives an empty array). A
        // member that has share nodes therefore yields several entries, one for each place it appears.
        List<IDNumberTreeNode> allNodes = getAllNodes(this.getDimension().getNumber(), modelNum, this.getNumber(), cslscheme);
        // Root nodes have no parent and are filtered out before members are built.
        return allNodes.stream().map(IDNumberTreeNode::getParent).filter(parent -> parent != null)
                .map(parent -> ScriptMember.create(parent.getNumber(), this.getDimension(), parent.getId())).toArray(ScriptMember[]::new);
    }

    /**
     * 其他组织在当前组织的共同祖先
     */
    @KSMethod
    public ScriptMember commonParent(String memNum) {
        // An unknown number yields null; otherwise the other member is resolved under this
        // member's cslscheme property.
        IDNumberTreeNode otherNode = MemberReader.findEntityMemberByNum(getOutline().getModelNum(), memNum);
        if (otherNode != IDNumberTreeNode.NotFoundTreeNode) {
            ScriptMember otherMember = getDimension()
                    .member(memNum, (String) getIDNumberTreeNode().getProperty("cslscheme"));
            return commonParent(otherMember);
        }
        return null;
    }

    @KSMethod
    public ScriptMember commonParent(ScriptMember scriptMember) {
        // Both long numbers are split on "!" and their shared leading segments are counted:
        // "A!B!C" and "A!B!D" give index 1, hence "A!B". If one member is an ancestor of the
        // other, as with "A!B" and "A!B!C", the ancestor itself is returned.
        String otherLongNum = MemberReader.findEntityMemberById(this.getOutline().getModelNum(), scriptMember.getId()).getLongNumber();
        String thisLongNum = MemberReader.findEntityMemberById(this.getOutline().getModelNum(), this.getId()).getLongNumber();
        // A long number with no "!" makes the method return null before any comparison.
        if (!otherLongNum.contains("!") || !thisLongNum.contains("!"))
            return null;
        String[] otherSplits = otherLongNum.split("!");
        String[] thisSplits = thisLongNum.split("!");
        int end = Math.min(thisSplits.length, otherSplits.length);
        int i = 0;
        int index = -1;
        while (i < end) {
            if (otherSplits[i].equals(thisSplits[i])) {
                index++;
            } else {
                break;
            }
            i++;
        }
        StringJoiner sj = new StringJoiner("!");
        for (i = 0; i <= index; i++) {
            sj.add(otherSplits[i]);
        }
        // The joined prefix is looked up in this member's dimension; if no node has that long
        // number, the result is null.
        IDNumberTreeNode node = MemberReader.findMemberByLongNumber(this.getOutline().getModelNum(),
                this.getDimension().getNumber(), sj.toString());
        if (node == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        } else {
            return ScriptMember.create(node.getNumber(), this.getDimension(), node.getId());
        }
    }

    /**
     * @解释 返回当前组织的业务变更记录
     */
    @KSMethod
    public CTLog[] ctLog() {
        long id = this.getId();
        // Returns every change record, with no date filter.
        List<CTLog> ctLogs = getCtLogs(id);
        return ctLogs.toArray(new CTLog[0]);
    }

    private List<CTLog> getCtLogs(long id) {
        // Loads the member's record by id and turns each row of its bizchangerds collection into a
        // CTLog; a missing effective or expiry date becomes an empty string.
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(id, "bcm_entitymembertree");
        DynamicObjectCollection changes = entity.getDynamicObjectCollection("bizchangerds");
        List<CTLog> ctLogs = new ArrayList<>();
        for (Object change : changes) {
            DynamicObject dy = (DynamicObject) change;
            String changeType = dy.getString("changetype");
            String startDate = dy.getDate("bizeffdate") == null ? "" : dateFormat.format(dy.getDate("bizeffdate"));
            String endDate = dy.getDate("bizexpdate") == null ? "" : dateFormat.format(dy.getDate("bizexpdate"));
            ctLogs.add(new CTLog(changeType, startDate, endDate));
        }
        return ctLogs;
    }

    @KSMethod
    public CTLog[] ctLog(String validDate) {
        try {
            // Strict parsing rejects strings that are not in yyyy-MM-dd form or are not real
            // calendar dates, reporting a BizRuleException.
            DateUtils.parseDateStrictly(validDate, new String[]{"yyyy-MM-dd"});
        } catch (ParseException e) {
            throw new BizRuleException(ResManager.loadKDString("获取组织成员的业务变更记录的函数ctLog参数无效，须传入格式为“2023-06-30”的日期字符串。", "ScriptMemberEntityNode_1", "fi-bcm-computing", new Object[0]));
        }
        // Plain string comparison is valid here because both sides are zero-padded yyyy-MM-dd;
        // records with an empty start date compare as earlier, so they are kept.
        List<CTLog> ctLogs = getCtLogs(getId());
        // 排除起始日期晚于指定日期的记录
        ctLogs.removeIf(ctLog -> ctLog.StartDate.compareTo(validDate) > 0);
        return ctLogs.toArray(new CTLog[0]);
    }

    private static boolean isValidateMember(String parentNum, ScriptDimension dimension, String currMembParent) {
        // True when currMembParent equals parentNum, or when dimension.isDescendant accepts the
        // pair in the order given.
        return currMembParent.equals(parentNum) || dimension.isDescendant(currMembParent, parentNum);
    }

    private List<IDNumberTreeNode> getAllNodes(String dimensionNumber, String modelNum, String entityMember, String cslscheme) {
        // Maps the dimension number to its member entity table, which keys both node caches below.
        String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);
        long modelId = MemberReader.findModelIdByNum(modelNum);
        // A given scheme number must exist in bcm_cslscheme for this model's Entity dimension;
        // otherwise a NullPointerException with a readable message is thrown.
        if (StringUtils.isNotEmpty(cslscheme)) {
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.and("dimension", "=", MemberReader.getDimensionIdByNum(modelId, "Entity"));
            qf.add("number", "=", cslscheme);
            DynamicObject cslschemeDyo = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
            if (cslschemeDyo == null) {
                throw new NullPointerException(
                        ResManager.loadKDString("parents方法指定的组织视图编码不存在。", "ScriptMemberEntityNode_0", "fi-bcm-computing", new Object[0]));
            }
        }
        // Both caches are keyed first by entity table and model, then by dimension number; one
        // holds share nodes per member number, the other the main node.
        Map<String, List<IDNumberTreeNode>> number2ShareNode = MemberReader.getAllNodeByNumber2ShareNodeFromCache(entityNumber, modelNum).get(dimensionNumber);
        Map<String, IDNumberTreeNode> number2Node = MemberReader.getAllNodeByNumberFromCache(entityNumber, modelNum).get(dimensionNumber);

        // 指定的组织编码的所有股权组织树节点
        List<IDNumberTreeNode> allNodes = new ArrayList<>();
        // Share nodes come first and the main node last, so parents() lists share-node parents
        // before the main parent.
        if (number2ShareNode.containsKey(entityMember)) {
            allNodes.addAll(number2ShareNode.get(entityMember));
        }
        if (number2Node.containsKey(entityMember)) {
            allNodes.add(number2Node.get(entityMember));
        }
        if (StringUtils.isNotEmpty(cslscheme)) {
            // With a scheme given, only nodes whose cslscheme.number equals it are kept; otherwise
            // every node is returned.
            return allNodes.stream().filter(node -> cslscheme.equals(node.getProperty("cslscheme.number"))).collect(Collectors.toList());
        } else {
            return allNodes;
        }
    }

    /**
     * One business-change record, readable from scripts by property or element access and
     * printable as JSON.
     */
    @KSObject
    static class CTLog implements ScriptObject {
        /**
         * 变更类型
         */
        private String CTCode;
        /**
         * 起始日期
         */
        private String StartDate;
        /**
         * 结束日期
         */
        private String EndDate;

        /**
         * Dates arrive already formatted as yyyy-MM-dd or as empty strings.
         */
        public CTLog(String CTCode, String startDate, String endDate) {
            this.CTCode = CTCode;
            this.StartDate = startDate;
            this.EndDate = endDate;
        }

        /**
         * Fixed JSON names keep the capitalised keys that scripts use as property names.
         */
        @JSONField(name = "CTCode")
        public String getCTCode() {
            return CTCode;
        }

        @JSONField(name = "StartDate")
        public String getStartDate() {
            return StartDate;
        }

        @JSONField(name = "EndDate")
        public String getEndDate() {
            return EndDate;
        }

        @Override
        @KSMethod
        public Object __getUndefinedProperty(String propertyName) {
            // Names are matched case-insensitively, so startdate and StartDate read the same
            // field.
            if ("CTCode".equalsIgnoreCase(propertyName))
                return CTCode;
            if ("StartDate".equalsIgnoreCase(propertyName))
                return StartDate;
            if ("EndDate".equalsIgnoreCase(propertyName))
                return EndDate;
            return ScriptObject.super.__getUndefinedProperty(propertyName);
        }

        @KSMethod
        public Object __getUndefinedElement(Object element) {
            // Element access such as log["EndDate"] goes through the property lookup by the
            // element's string form.
            return __getUndefinedProperty(element.toString());
        }

        @Override
        @KSMethod
        public String toString() {
            // Serialises through the annotated getters, so the text carries the CTCode, StartDate
            // and EndDate keys.
            return JSONObject.toJSONString(this);
        }
    }

}
