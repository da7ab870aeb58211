/*
 * Exposes one dimension of a model to business-rule scripts, turning script property and element
 * access into ScriptMember objects and offering script-callable methods that build filter scopes,
 * look up members and properties, and test tree relationships. Resolved members are cached per
 * instance in a map keyed by the text the script used. Member lookups go through MemberReader with
 * the model number from the IOutline. Dimensions listed in the computing context's extend numbers
 * hand filter building to a ScriptMemberExtDimensionNode obtained through getScriptExtMember.
 * Relationship answers from the member tree are re-decided for the internal company dimension,
 * when isOpenVersion reports true, by BizRuleUtil static methods invoked by class name through
 * InvokeUtils.
 */
package kd.fi.bcm.computing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;
import kd.fi.bcm.computing.datasource.ExtOutlineNode;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.OutlineNode;
import kd.fi.bcm.computing.datasource.ScriptAgg;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberEntityNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.model.BcmMap;
import kd.fi.bcm.computing.util.BizRuleUtil;
import kd.fi.bcm.computing.util.ScriptBuiltinHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

/**
 * Script-facing dimension object that implements Rhino's Callable, so a script can write
 * Dim("A!B") as well as Dim.A or Dim["!A"]. Unknown names reach __getUndefinedProperty and
 * __getUndefinedElement, which resolve them against the outline and cache the result in map.
 */
@KSObject
public class ScriptDimension extends ScriptNode implements Callable {

    /**
     * Read only by agg, which builds a new ScriptAgg from whatever connection is set at call time;
     * replacing it through the setter affects later agg calls.
     */
    private OlapConnection olapConnection;

    /**
     * Source of the model number, the computing context (extend numbers and scope items) and the
     * aggregation-node lookups used throughout.
     */
    private final IOutline outline;

    /**
     * Left null by the three-argument constructor; it is tested with Boolean.TRUE.equals, so null
     * behaves like false. It only steers __getUndefinedProperty, whereas In, like and the
     * comparison methods decide extension handling from the context's extend numbers instead.
     */
    private Boolean isExtDimension;

    /**
     * Only consulted when isExtDimension is TRUE; when TRUE, a property name is read as an
     * extended data model number rather than a member name. Null behaves like false.
     */
    private Boolean isXdmFunction;

    /**
     * Both extension flags stay null here, so property access takes the ordinary dimension path.
     */
    public ScriptDimension(String number, OlapConnection olapConnection, IOutline outline) {
        super(number);
        this.olapConnection = olapConnection;
        this.outline = outline;
    }

    /**
     * 为了支持扩展维度功能提供的构造方法
     *
     * @param number               维度编码
     * @param isExtDimension       是否为扩展维度
     * @param isXdmFunction        是否为xdm写法
     */
    public ScriptDimension(String number, OlapConnection olapConnection, IOutline outline, Boolean isExtDimension,Boolean isXdmFunction) {
        super(number);
        this.olapConnection = olapConnection;
        this.outline = outline;
        this.isExtDimension = isExtDimension;
        this.isXdmFunction = isXdmFunction;
    }

    /**
     * Builds the plain instance and then wraps it in an audit proxy; the type and argument arrays
     * mirror this three-argument constructor so the proxy can be built with the same arguments.
     */
    public static ScriptDimension create(String number, OlapConnection olapConnection, IOutline outline) {
        ScriptDimension dimension = new ScriptDimension(number,olapConnection,outline);
        return (ScriptDimension) AuditLogHelper.proxyWithAuditEvent(dimension,new Class[]{String.class, OlapConnection.class, IOutline.class},new Object[]{number, olapConnection, outline});
    }

    /**
     * The primitive flags are autoboxed, and Boolean.class is listed for them so the proxy matches
     * the five-argument constructor, which takes Boolean rather than boolean.
     */
    public static ScriptDimension create(String number, OlapConnection olapConnection, IOutline outline,boolean isExtDimension,boolean isXdmFunction) {
        ScriptDimension dimension = new ScriptDimension(number,olapConnection,outline,isExtDimension,isXdmFunction);
        return (ScriptDimension) AuditLogHelper.proxyWithAuditEvent(dimension,new Class[]{String.class, OlapConnection.class, IOutline.class,Boolean.class,Boolean.class},new Object[]{number, olapConnection, outline,isExtDimension,isXdmFunction});
    }


    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    public void setOlapConnection(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
    }


    @Override
    public IOutline getOutline() {
        return outline;
    }

    /**
     * Returns the live cache, not a copy, so entries added by a caller are seen by later property
     * and element lookups.
     */
    public Map<String, ScriptMember> getMap() {
        return map;
    }

    /**
     * Keys are the exact script text (element string or property name), plus the dimension's own
     * number for the extension member built by getScriptExtMember; values are never removed during
     * the object's life.
     */
    private final Map<String, ScriptMember> map = new HashMap<>();


    /**
     * Resolution order is cache, then long-number lookup when the text holds a '!', then the
     * property rules. Example for dimension "Entity": "!A!B" becomes long number "Entity!A!B",
     * while "X!A" is looked up unchanged; text without '!' falls to __getUndefinedProperty.
     */
    public Object __getUndefinedElement(Object element) {
        if (element != null) {
            String eleStr = element.toString();
            ScriptMember member = map.get(eleStr);
            if (member == null) {
                int firstExclamationMark = eleStr.indexOf('!');
                if (firstExclamationMark >=0){
                    String longNumber;
                    if (firstExclamationMark == 0){
                        longNumber = number+eleStr;
                    }else{
                        longNumber = eleStr;
                    }
                    String modelNum = outline.getModelNum();
                    IDNumberTreeNode node = MemberReader.findMemberByLongNumber(modelNum,number,longNumber);
                    // The not-found case is a shared sentinel node compared by identity, not null,
                    // so it is turned into a script error naming the dimension and long number.
                    if(node == IDNumberTreeNode.NotFoundTreeNode){
                        throw new ScriptAnalyzeException(String.format(ResManager.loadKDString("维度%1$s中找不到成员: %2$s，请确认该维度成员是否存在。", "ScriptDimension_0", "fi-bcm-computing", new Object[0]), number, longNumber));
                    }
                    member = ScriptMember.create(node.getNumber(),this,node.getId());
                    // Cached under the original text, so "!A" and "Entity!A" end up as two
                    // separate entries even when they reach the same member.
                    map.put(eleStr, member);
                    return member;
                }
                return __getUndefinedProperty(eleStr);
            } else {
                return member;
            }
        }
        // Only a null element reaches this point; every non-null element either returns or throws
        // further up.
        throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate", number,element));
    }


    @Override
    public Object __getUndefinedProperty(String propertyName) {
        if (propertyName != null && !propertyName.trim().isEmpty()) {
            OutlineNode memberNode;
            if ("number".equals(propertyName)) {
                return number;
            }
            if ("members".equals(propertyName)) {
                String modelNum = outline.getModelNum();
                // Builds a fresh ScriptMember for every node of the dimension on each access;
                // these are not cached, and the script receives an Object array.
                Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(number, modelNum);
                ArrayList<ScriptMember> members = new ArrayList<>();
                for(IDNumberTreeNode node : nodes){
                    members.add(ScriptMember.create(node.getNumber(),this,node.getId()));
                }
                return members.toArray();
            }
            ScriptMember member = map.get(propertyName);
            if (member != null)
                return member;
            memberNode = null;
            if (Boolean.TRUE.equals(isExtDimension)) {
                // xdm写法按拓展数据模型编码取出拓展维度的所有成员
                if (Boolean.TRUE.equals(isXdmFunction)) {
                    ArrayList<ScriptMember> members = new ArrayList<>(10);
                    // Looks up the extended data model by the outline's model id and the property
                    // name as its number; a miss is reported as an invalid extended model number.
                    QFilter qf = new QFilter("model.id", "=",
                            MemberReader.findModelIdByNum(outline.getModelNum()));
                    qf.and(new QFilter("number", "=", propertyName));
                    DynamicObject extmodel = BusinessDataServiceHelper.loadSingleFromCache("bcm_extendsmodel",
                            "id,number,extendsgroup.number,extendsgroup.id,extendsgroup.grouptype", qf.toArray());
                    if (null == extmodel) {
                        throw new WrappedException(new ScriptAnalyzeException(
                                String.format(
                                        ResManager.loadKDString("%s不是有效的拓展数据模型编码。",
                                                "ExtendDimisionUtil_0", "fi-bcm-computing", new Object[0]),
                                        propertyName)));
                    }
                    // The extension node list is produced by a helper invoked by class name; each
                    // row's extfield number and id become one member tagged with the extended
                    // model number.
                    List<DynamicObject> extObjectList = (List<DynamicObject>) InvokeUtils.invokeStaticMethod(
                            "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper","getExtNodeListById",
                            new Object[]{extmodel});
                    for (DynamicObject dyo : extObjectList) {
                        members.add(ScriptMember.extCreate(dyo.getString("extfield.number"), this,
                                dyo.getLong("extfield.id"),extmodel.getString("number")));
                    }
                    // The aggregate node carries the extended model id and its group id and group
                    // type; it is not stored in map, so each access repeats the lookup.
                    return new ScriptAllMemberExtDimensionNode(members,propertyName,extmodel.getLong("id"),outline,extmodel.getLong("extendsgroup.id"),extmodel.getString("extendsgroup.grouptype"));
                }
                else {
                    // The outline lookup is memoised in the thread cache under a key joining the
                    // property name and model number, e.g. "getExtAggNodeF1M" for property "F1" in
                    // model "M".
                    Pair<Long, String> extAggPair = (Pair<Long, String>) ThreadCache.get("getExtAggNode" + propertyName + outline.getModelNum(),
                        () -> {
                            ExtOutlineNode extOutlineNode = outline.getExtAggNode(propertyName, outline.getModelNum());
                            if (extOutlineNode != null)
                                return new Pair<>(extOutlineNode.getId(), extOutlineNode.getNumber());
                            return null;
                        });
                    // When no extension node is found, control falls through with memberNode still
                    // null and ends in the UnsupportedOperationException.
                    if (extAggPair != null) {
                        member =  ScriptMember.extCreate(extAggPair.p2, this, extAggPair.p1);
                        map.put(propertyName, member);
                        return member;
                    }
                }
            }
            else {
                // Ordinary dimensions resolve the name as an aggregation node of this dimension; a
                // null result leads to the exception below.
                memberNode = outline.getAggNode(number, propertyName);
            }
            if (memberNode != null) {
                member = ScriptMember.create(memberNode.getNumber(), this, memberNode.getId());
                map.put(propertyName, member);
                return member;
            }
        }
        throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate", number, propertyName));
    }


    /**
     * 按成员编码构造当前维度的过滤范围
     */
    @KSMethod
    public ScopeInfo In(String... memberNames) {
        if (outline.getComputingContext().getExtendNumbers().contains(number)) {
                ScriptMember scriptMember = getScriptExtMember();
                if (scriptMember != null)
                    return ((ScriptMemberExtDimensionNode)scriptMember).in(memberNames);
                else
                    throw new WrappedException(new ScriptAnalyzeException(
                        ResManager.loadKDString("当前拓展维度字段为空，请检查。","ScriptDimension_7", "fi-bcm-computing", new Object[0])));
        } else {
            DimensionFilterItem filterItem = new DimensionFilterItem();
            filterItem.setName(this.number);
            // A null array is rejected, while an empty array yields a filter item with no values.
            // Values are added exactly as given; trimming happens only in the lowercase in
            // overload.
            if (memberNames != null)
                filterItem.getValues().addAll(Arrays.asList(memberNames));
            else
                throw new WrappedException(new ScriptAnalyzeException(
                    String.format(ResManager.loadKDString("当前维度字段%s为空，请检查。", "ScriptDimension_9", "fi-bcm-computing", new Object[0]),this.number)));
            List<DimensionFilterItem> list = new ArrayList<>();
            list.add(filterItem);
            ScopeInfo scope = new ScopeInfo(list);
            // The scope records the model number so later consumers know which model the dimension
            // filter belongs to.
            scope.setModelNum(outline.getModelNum());
            return scope;
        }
    }

    /**
     * Lazily finds the extension aggregation node whose name is this dimension's number and caches
     * it under that number. Returns null when the outline has none, which every caller turns into
     * an error.
     */
    private ScriptMember getScriptExtMember() {
        ScriptMember member = map.get(this.number);
        if (member == null) {
            ExtOutlineNode extOutlineNode = outline.getExtAggNode(this.number, outline.getModelNum());
            if (extOutlineNode != null) {
                member = ScriptMember.extCreate(extOutlineNode.getNumber(), this, extOutlineNode.getId());
                map.put(this.number, member);
                return member;
            }
        }
        return member;
    }

    @KSMethod
    public ScopeInfo in(String... memberNames) {
        // Entries rejected by StringUtils.isNotEmpty are dropped and the rest trimmed before
        // delegating, e.g. {"A ", "B"} becomes {"A", "B"}.
        List<String> list = Arrays.stream(memberNames).filter(StringUtils::isNotEmpty).map(String::trim).collect(Collectors.toList());
        return In(list.toArray(new String[0]));
    }

    /**
     * 为xdm写法增加大于方法
     */
    @KSMethod
    public XDMScopeInfo greaterThan(String number) {
        if (outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = getScriptExtMember();
            if (scriptMember != null)
                return ((ScriptMemberExtDimensionNode)scriptMember).getCompareCondition(number, ">");
            else
                throw new WrappedException(new ScriptAnalyzeException(
                    ResManager.loadKDString("当前拓展维度字段为空，请检查。","ScriptDimension_7", "fi-bcm-computing", new Object[0])));
        } else {
            throw new WrappedException(new ScriptAnalyzeException(
                ResManager.loadKDString("非拓展维度不存在greaterThan方法。","ScriptDimension_4", "fi-bcm-computing", new Object[0])));
        }
    }
    /**
     * 为xdm写法增加小于方法
     */
    @KSMethod
    public XDMScopeInfo lessThan(String number) {
        if (outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = getScriptExtMember();
            if (scriptMember != null)
                return ((ScriptMemberExtDimensionNode)scriptMember).getCompareCondition(number, "<");
            else
                throw new WrappedException(new ScriptAnalyzeException(
                    ResManager.loadKDString("当前拓展维度字段为空，请检查。","ScriptDimension_7", "fi-bcm-computing", new Object[0])));
        } else {
            throw new WrappedException(new ScriptAnalyzeException(
                ResManager.loadKDString("非拓展维度不存在lessThan方法。","ScriptDimension_5", "fi-bcm-computing", new Object[0])));
        }
    }

    /**
     * 为xdm写法增加判空方法
     */
    @KSMethod
    public XDMScopeInfo isEmpty() {
        if (outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = getScriptExtMember();
            if (scriptMember != null)
                return ((ScriptMemberExtDimensionNode)scriptMember).getEmptyOrNotEmptyCondition("is null");
            else
                throw new BizRuleException(
                    ResManager.loadKDString("当前拓展维度字段为空，请检查。","ScriptDimension_7", "fi-bcm-computing", new Object[0]));
        } else {
            throw new BizRuleException(
                ResManager.loadKDString("非拓展维度不存在isEmpty方法。","ScriptDimension_10", "fi-bcm-computing", new Object[0]));
        }
    }

    /**
     * 为xdm写法增加isNotEmpty方法
     */
    @KSMethod
    public XDMScopeInfo isNotEmpty() {
        if (outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = getScriptExtMember();
            if (scriptMember != null)
                return ((ScriptMemberExtDimensionNode)scriptMember).getEmptyOrNotEmptyCondition("is not null");
            else
                throw new BizRuleException(
                    ResManager.loadKDString("当前拓展维度字段为空，请检查。","ScriptDimension_7", "fi-bcm-computing", new Object[0]));
        } else {
            throw new BizRuleException(
                ResManager.loadKDString("非拓展维度不存在isNotEmpty方法。","ScriptDimension_11", "fi-bcm-computing", new Object[0]));
        }
    }

    @KSMethod
    public ScopeInfo in(Object[] memberNames) {
        String[] strs = new String[memberNames.length];
        int count = 0;
        for (Object obj : memberNames) {
            if (obj instanceof BigDecimal) {
                strs[count] = ((BigDecimal) obj).stripTrailingZeros().toPlainString();
            } else {
                strs[count] = obj.toString();
            }
            count++;
        }
        return In(strs);
    }


    @KSMethod
    public ScopeInfo like(String... memberName) {
        if (outline.getComputingContext().getExtendNumbers().contains(this.number)) {
            ScriptMember scriptMember = getScriptExtMember();
            if (scriptMember != null)
                return ((ScriptMemberExtDimensionNode)scriptMember).like(memberName);
            else
                throw new WrappedException(new ScriptAnalyzeException(
                    ResManager.loadKDString("当前拓展维度字段为空，请检查。","ScriptDimension_7", "fi-bcm-computing", new Object[0])));
        } else {
            throw new WrappedException(new ScriptAnalyzeException(String.format("Cannot find function like in object %s.", this.number)));
        }
    }

    @KSMethod
    public ScriptMember member(String memberName,String cslNum) {
        if (DimEntityNumEnum.ENTITY.getNumber().equals(number)) {
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), memberName);
            if(entityNode != IDNumberTreeNode.NotFoundTreeNode){
                if(entityNode.getProperty("cslscheme").equals(cslNum) || entityNode.getShareNodes().isEmpty()){
                    return ScriptMember.create(memberName, this, entityNode.getId());
                }else{
                    List<IDNumberTreeNode> shareNodes = entityNode.getShareNodes();
                    List<IDNumberTreeNode> nodes = new ArrayList<>(10);
                    for(IDNumberTreeNode shareNode : shareNodes){
                        if(shareNode.getProperty("cslscheme").equals(cslNum)){
                            nodes.add(shareNode);
                        }
                    }
                    if(nodes.isEmpty()){
                        return ScriptMember.create(memberName, this, entityNode.getId());
                    }else if(nodes.size() == 1){
                        return ScriptMember.create(memberName, this, nodes.get(0).getId());
                    }else{
                        // 按级次升序排序后取第一个
                        nodes.sort(Comparator.comparingInt(IDNumberTreeNode::getLevel));
                        return ScriptMember.create(memberName, this, nodes.get(0).getId());
                    }
                }
            }
        }
        return null;
    }


    @KSMethod
    public void agg(ScopeInfo scopeInfo, String... memberNames) {
        ScriptAgg scriptAgg = new ScriptAgg(olapConnection);
        scriptAgg.agg(scopeInfo, memberNames);
    }


    @KSMethod
    public boolean hasMember(String number) {
        return MemberReader.isExistMember(outline.getModelNum(), this.getNumber(), number);
    }


    /**
     * 判断member是不是base member
     */
    @KSMethod
    public boolean isBase(String child, String parent) {
        boolean isBase = false;
        IDNumberTreeNode childNode = findMemberByNumber(child);
        if (childNode.isLeaf())
            isBase = isDescendant(child, parent);
        if (isBase && isOpenVersion()) {
            Object[] params = new Object[] {getOutline().getModelNum(),
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1, child,
                parent};
            isBase = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidBase", params);
        }
        return isBase;
    }

    /**
     * Both child and parent are looked up, so either being unknown raises the not-found script
     * error before any version logic runs.
     */
    @KSMethod
    public boolean isBase(String child, String parent, String dimStr) {
        // The plain tree test first, then isValidBase with the scope taken from dimStr.
        boolean isBase = findMemberByNumber(child).isLeaf() && findMemberByNumber(parent).getAllChildren(4).stream()
            .anyMatch(c -> c.getNumber().equals(child));
        if (isBase && isOpenVersion()) {
            // Each of scenario, year and period comes from the parsed dimStr when present,
            // otherwise from the context scope's p2 number. Example: a dimStr naming only the year
            // keeps scenario and period from the context. The chosen numbers are then resolved to
            // ids for isValidBase.
            Map<String, String> map = BizRuleUtil.parseICDimStr(getOutline().getModelNum(), dimStr);
            String scenarioNum = map.getOrDefault(PresetConstant.SCENE_DIM,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2);
            String yearNum = map.getOrDefault(PresetConstant.FY_DIM,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2);
            String periodNum = map.getOrDefault(PresetConstant.PERIOD_DIM,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2);
            long scenario = MemberReader.findScenaMemberByNum(getOutline().getModelNum(), scenarioNum).getId();
            long year = MemberReader.findFyMemberByNum(getOutline().getModelNum(), yearNum).getId();
            long period = MemberReader.findPeriodMemberByNum(getOutline().getModelNum(), periodNum).getId();
            Object[] params = new Object[] {getOutline().getModelNum(), scenario, year, period, child, parent};
            isBase = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidBase", params);
        }
        return isBase;
    }

    /**
     * 判断child是否是parent的直属下级
     */
    @KSMethod
    public boolean isChild(String child, String parent) {
        IDNumberTreeNode node = findMemberByNumber(parent);
        boolean isChild = node.getChildren().stream().anyMatch(c -> c.getNumber().equals(child));
        // The getScopeItems().get(...).p1 reads cannot meet a missing entry here, because
        // isOpenVersion returns true only after checking all three entries are present.
        if (isChild && isOpenVersion()) {
            Object[] params = new Object[] {getOutline().getModelNum(),
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1, child,
                parent};
            isChild = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidChild", params);
        }
        return isChild;
    }

    /**
     * Same direct-child test as the two-argument form, with the version recheck scoped by dimStr
     * and context fallbacks and asking isValidChild.
     */
    @KSMethod
    public boolean isChild(String child, String parent, String dimStr) {
        IDNumberTreeNode node = findMemberByNumber(parent);
        boolean isChild = node.getChildren().stream().anyMatch(c -> c.getNumber().equals(child));
        if (isChild && isOpenVersion()) {
            Map<String, String> map = BizRuleUtil.parseICDimStr(getOutline().getModelNum(), dimStr);
            String scenarioNum = map.getOrDefault(PresetConstant.SCENE_DIM,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2);
            String yearNum = map.getOrDefault(PresetConstant.FY_DIM,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2);
            String periodNum = map.getOrDefault(PresetConstant.PERIOD_DIM,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2);
            long scenario = MemberReader.findScenaMemberByNum(getOutline().getModelNum(), scenarioNum).getId();
            long year = MemberReader.findFyMemberByNum(getOutline().getModelNum(), yearNum).getId();
            long period = MemberReader.findPeriodMemberByNum(getOutline().getModelNum(), periodNum).getId();
            Object[] params = new Object[] {getOutline().getModelNum(), scenario, year, period, child, parent};
            isChild = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidChild", params);
        }
        return isChild;
    }

    /**
     * 判断child是否parent的子孙成员
     */
    @KSMethod
    public boolean isDescendant(String child, String parent) {
        // Searches getAllChildren(4) of the parent for an exact number match; only a positive tree
        // result can be re-decided by isValidDescendant.
        IDNumberTreeNode node = findMemberByNumber(parent);
        boolean isDescendant = node.getAllChildren(4).stream()
            .anyMatch(c -> c.getNumber().equals(child));
        if (isDescendant && isOpenVersion()) {
            Object[] params = new Object[] {getOutline().getModelNum(),
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1, child,
                parent};
            isDescendant = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidDescendant", params);
        }
        return isDescendant;
    }

    @KSMethod
    public boolean isDescendant(String child, String parent, String dimStr) {
        IDNumberTreeNode node = findMemberByNumber(parent);
        boolean isDescendant = node.getAllChildren(4).stream()
            .anyMatch(c -> c.getNumber().equals(child));
        if (isDescendant && isOpenVersion()) {
            Map<String, String> map = BizRuleUtil.parseICDimStr(getOutline().getModelNum(), dimStr);
            String scenarioNum = map.getOrDefault(PresetConstant.SCENE_DIM,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2);
            String yearNum = map.getOrDefault(PresetConstant.FY_DIM,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2);
            String periodNum = map.getOrDefault(PresetConstant.PERIOD_DIM,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2);
            long scenario = MemberReader.findScenaMemberByNum(getOutline().getModelNum(), scenarioNum).getId();
            long year = MemberReader.findFyMemberByNum(getOutline().getModelNum(), yearNum).getId();
            long period = MemberReader.findPeriodMemberByNum(getOutline().getModelNum(), periodNum).getId();
            Object[] params = new Object[] {getOutline().getModelNum(), scenario, year, period, child, parent};
            isDescendant = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidDescendant", params);
        }
        return isDescendant;
    }

    /**
     * 通过属性过滤筛选成员
     *
     * @param key    属性编码
     * @param values 属性值列表
     * @return 成员列表
     */
    @KSMethod
    public ScriptMember[] within(String key, String... values) {
        List<IDNumberTreeNode> numbers = ScriptBuiltinHelper.getRefPropertyMembers(outline.getModelNum(),
            number, key, values);
        ScriptMember[] scriptMembers = new ScriptMember[numbers.size()];
        IntStream.range(0, numbers.size()).forEach(index -> {
            IDNumberTreeNode node = numbers.get(index);
            scriptMembers[index] = ScriptMember.create(node.getNumber(), this, node.getId());
        });
        return scriptMembers;
    }

    /**
     * 获取属性
     */
    @KSMethod
    public String[] properties() {
        Long dimensionId = MemberReader.getDimensionIdByNum(MemberReader.findModelIdByNum(getOutline().getModelNum()),
            number);
        DimPropList dimPropList = DimPropList.getDimPropList(dimensionId);
        Map<String, String> fieldNameMap = dimPropList.getFieldNameMap();
        if (fieldNameMap.size() == 0) return null;
        String[] res = new String[fieldNameMap.size()];
        int index = 0 ;
        for(Map.Entry<String, String> entry : fieldNameMap.entrySet()){
            res[index] = entry.getKey()+":"+entry.getValue();
            index++;
        }
        return res;
    }

    /**
     * 获取指定成员的指定属性
     *
     * @param prop 属性
     * @param mems 成员
     * @return bcmMap
     */
    @KSMethod
    public BcmMap<String, Object> getMemsProp(String prop, String... mems) {
        // The property name is checked against the dimension entity's metadata before it is joined
        // into the selected field list, and more than 100000 requested numbers are refused before
        // querying.
        String entityNum = MemberReader.getEntityNumberByDim(outline.getModelNum(), getNumber());
        Set<String> props = EntityMetadataCache.getDataEntityType(entityNum).getProperties().stream()
            .map(IMetadata::getName).collect(Collectors.toSet());
        if (!props.contains(prop))
            throw new BizRuleException(
                String.format(ResManager.loadKDString("该维度成员中不存在属性%s”。",
                    "ScriptDimension_12", "fi-bcm-computing", new Object[0]), prop));
        if (mems.length > 100000)
            throw new BizRuleException(
                String.format(ResManager.loadKDString("一次查询成员数量不能大于100000。",
                    "ScriptDimension_13", "fi-bcm-computing", new Object[0])));
        QFBuilder qfBuilder = new QFBuilder("model", "=",
            MemberReader.findModelIdByNum(outline.getModelNum()));
        qfBuilder.add("number", "in", mems);
        // Only members of this model whose number is in the list are queried; numbers with no row
        // are absent from the result, and duplicate numbers collapse into one key.
        DynamicObjectCollection query = QueryServiceHelper.query(entityNum, "number," + prop,
            qfBuilder.toArray());
        BcmMap<String, Object> map = new BcmMap<>();
        for (DynamicObject dynamicObject: query) {
            map.put(dynamicObject.getString("number"), dynamicObject.get(prop));
        }
        return map;
    }

    /**
     * When child equals parent no member lookup happens, so the answer is true even for a number
     * absent from the dimension unless the version recheck applies.
     */
    @KSMethod
    public boolean isHierarchy(String child, String parent) {
        // A member counts as within its own hierarchy. The version recheck runs, as in isBase,
        // only when isOpenVersion holds. isDescendant may already have applied isValidDescendant
        // before this.
        boolean isHierarchy = child.equals(parent) || isDescendant(child, parent);
        if (isHierarchy && isOpenVersion()) {
            Object[] params = new Object[] {getOutline().getModelNum(),
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1, child,
                parent};
            isHierarchy = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidHierarchy", params);
        }
        return isHierarchy;
    }

    @KSMethod
    public boolean isHierarchy(String child, String parent, String dimStr) {
        // Same rules as the two-argument form from the plain tree test, with scope overridden from dimStr as in isBase.
        boolean isHierarchy = child.equals(parent) || findMemberByNumber(parent).getAllChildren(4).stream()
            .anyMatch(c -> c.getNumber().equals(child));
        // Scope overrides come from dimStr with the context p2 numbers as fallback, resolved to
        // ids before asking isValidHierarchy.
        if (isHierarchy && isOpenVersion()) {
            Map<String, String> map = BizRuleUtil.parseICDimStr(getOutline().getModelNum(), dimStr);
            String scenarioNum = map.getOrDefault(PresetConstant.SCENE_DIM,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2);
            String yearNum = map.getOrDefault(PresetConstant.FY_DIM,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2);
            String periodNum = map.getOrDefault(PresetConstant.PERIOD_DIM,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2);
            long scenario = MemberReader.findScenaMemberByNum(getOutline().getModelNum(), scenarioNum).getId();
            long year = MemberReader.findFyMemberByNum(getOutline().getModelNum(), yearNum).getId();
            long period = MemberReader.findPeriodMemberByNum(getOutline().getModelNum(), periodNum).getId();
            Object[] params = new Object[] {getOutline().getModelNum(), scenario, year, period, child, parent};
            isHierarchy = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isValidHierarchy", params);
        }
        return isHierarchy;
    }

    /**
     * 判断member是可用的basemember
     */
    public boolean isValidBase(String child, String parent) {
        return checkValid("base", child, parent);
    }

    /**
     * 可用的直接父子成员
     */
    public boolean isValidChild(String child, String parent) {
        return checkValid("child", child, parent);
    }

    /**
     * 判断是可用的子孙成员
     */
    public boolean isValidDescendant(String child, String parent) {
        return checkValid("descent", child, parent);
    }

    /**
     * Linear scan with exact, case-sensitive number equality; an empty array gives false.
     */
    private boolean checkNumberInMembers(String child, ScriptMember[] scriptMembers) {
        for (ScriptMember scriptMember : scriptMembers) {
            if (child.equals(scriptMember.getNumber()))
                return true;
        }
        return false;
    }

    /**
     * The dimension check runs before the parent lookup, so a call on a wrong dimension fails with
     * that message even when the parent is unknown. An unrecognised method key returns false.
     */
    private boolean checkValid(String method, String child, String parent) {
        checkSupportDim();
        IDNumberTreeNode node = findMemberByNumber(parent);
        ScriptMemberEntityNode scriptMemberEntityNode = new ScriptMemberEntityNode(node.getNumber(), this, node.getId());
        switch (method) {
            case "child":
                return checkNumberInMembers(child, scriptMemberEntityNode.validChildren());
            case "base":
                return checkNumberInMembers(child, scriptMemberEntityNode.validBase());
            case "descent":
                return checkNumberInMembers(child, scriptMemberEntityNode.validDescendant());
        }
        return false;
    }

    /**
     * Compares against PresetConstant.ENTITY_DIM and throws a plain RuntimeException, not a
     * wrapped script exception.
     */
    private void checkSupportDim() {
        if (!getNumber().equals(PresetConstant.ENTITY_DIM))
            throw new RuntimeException(
                String.format(ResManager.loadKDString("此函数不支持“%s维度”，只支持“组织维度”。",
                    "ScriptDimension_8", "fi-bcm-computing", new Object[0]), getNumber()));
    }

    /**
     * The parameter shadows the field: the member number is the argument, the dimension is
     * this.getNumber(). The not-found sentinel becomes a wrapped ScriptAnalyzeException naming
     * both.
     */
    private IDNumberTreeNode findMemberByNumber(String number) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(outline.getModelNum(), this.getNumber(), number);
        if(IDNumberTreeNode.NotFoundTreeNode == node) {
            throw new WrappedException(new ScriptAnalyzeException(
                String.format(ResManager.loadKDString("在%1$s维度中未找到编码为%2$s的成员。","ScriptDimension_6", "fi-bcm-computing", new Object[0]),
                    getNumber(),number)));

        }
        return node;
    }

    /**
     * Returns true or throws; it never returns false.
     */
    private Boolean checkMemberInDimension(String number){
        IDNumberTreeNode node = MemberReader.findMemberByNumber(outline.getModelNum(), this.getNumber(), number);
        if(IDNumberTreeNode.NotFoundTreeNode == node){
            throw new WrappedException(new ScriptAnalyzeException(
                String.format(ResManager.loadKDString("在%1$s维度中未找到编码为%2$s的成员。","ScriptDimension_6", "fi-bcm-computing", new Object[0]),
                    getNumber(),number)));
        }
        return true;
    }

    /**
     * Returns false without any remote call unless this is the internal company dimension and
     * scope items hold scenario, year and period entries; those checks let callers read the p1
     * values afterwards without null tests.
     */
    private boolean isOpenVersion() {
        boolean isOpenVersion = false;
        if (getNumber().equals(PresetConstant.INTERNALCOMPANY_DIM)
            && getOutline().getComputingContext().getScopeItems() != null
            && getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM) != null
            && getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM) != null
            && getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM) != null) {
            Object[] params = new Object[] {getOutline().getModelNum(),
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1,
                getOutline().getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1};
            isOpenVersion = (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "isOpenVersion", params);
        }
        return isOpenVersion;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        if (args == null || args.length != 1)
            return null;
        return __getUndefinedElement(args[0]);
    }
}
