/*
 * Wraps an OLAP CellSet for business-rule scripts, reading and writing the money measure of cells
 * addressed by one member per row dimension. The get, set and add calls go through getRowKeys,
 * which turns "dim@member" strings, comma-joined strings or ScriptMember objects into a key array
 * ordered like dimensions, and fills a gap from the default member. Writes check those keys
 * against the ComputingContext scope and round numbers through it. Changes stay in the CellSet
 * until save writes them through an OlapDataWriter with the fixed dimensions. Iteration, forEach
 * and toString yield ScriptCell wrappers, sorted by numeric value when isAsc is set.
 */
package kd.fi.bcm.computing.member;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.trace.OlapComTraceUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.OlapMeasureHandleUtil;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.util.BizRuleUtil;

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.WrappedException;

/**
 * 多维数据集
 */
@KSObject
public class ScriptCellSet implements ScriptObject, Iterable<ScriptCell> {
    private CellSet cellSet;
    /**
     * Dimensions held to filter values outside the row keys; save writes only the first value of
     * each as a fixed dimension.
     */
    private List<DimensionFilterItem> fixDimensions;
    /**
     * Order defines the position of each member in a row key array.
     */
    private List<String> dimensions;
    private Set<String> dimensionSet;
    private OlapConnection olapConnection;
    private String defaultMember;
    /**
     * Members loaded per dimension; a dimension with no entry is not checked by checkLoadMember.
     */
    private HashMap<String, Set<String>> memberMap;
    /**
     * Maps each dimension number, and each short name found in dimShort2NumMap, to its position in
     * dimensions.
     */
    private HashMap<String, Integer> dimensionIndexMap;
    /**
     * Short dimension name to dimension number, as read in getDimMemberSplit.
     */
    private Map<String, String> dimShort2NumMap;
    /**
     * 排序方式：null不排序，true升序，false降序
     */
    private Boolean isAsc;

    public CellSet getCellSet() {
        return cellSet;
    }

    public List<DimensionFilterItem> getFixDimensions() {
        return fixDimensions;
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    public String getDefaultMember() {
        return defaultMember;
    }

    public HashMap<String, Set<String>> getMemberMap() {
        return memberMap;
    }

    public HashMap<String, Integer> getDimensionIndexMap() {
        return dimensionIndexMap;
    }

    /**
     * 置Null配置
     */
    private boolean zeroToNull = true;
    /**
     * 计算执行上下文
     */
    private ComputingContext computingContext;

    /**
     * dimensions and dimShort2NumMap must be assigned before initDimensionIndexMap runs, because
     * it reads both.
     */
    public ScriptCellSet(OlapConnection olapConnection, CellSet cellSet, List<DimensionFilterItem> fixDimensions, List<String> dimensions,
                         HashMap<String, Set<String>> memberMap, Map<String, String> dimShort2NumMap, ComputingContext computingContext) {
        this.olapConnection = olapConnection;
        this.cellSet = cellSet;
        this.fixDimensions = fixDimensions;
        this.dimensions = dimensions;
        this.dimensionSet = new HashSet<>(dimensions);
        this.dimShort2NumMap = dimShort2NumMap;
        this.dimensionIndexMap = initDimensionIndexMap();
        this.memberMap = memberMap;
        this.computingContext = computingContext;
    }

    public ScriptCellSet(OlapConnection olapConnection, CellSet cellSet, List<DimensionFilterItem> fixDimensions, List<String> dimensions,
                         HashMap<String, Set<String>> memberMap, Map<String, String> dimShort2NumMap, ComputingContext computingContext, Boolean isAsc) {
        this(olapConnection,cellSet,fixDimensions,dimensions,memberMap,dimShort2NumMap,computingContext);
        this.isAsc = isAsc;
    }

    /**
     * Only the "length" property is answered, with the cell count; any other undefined property
     * raises a WrappedException.
     */
    @Override
    public Object __getUndefinedProperty(String propertyName) {

        if (propertyName != null && !propertyName.isEmpty() && propertyName.equals("length")) {
            return this.cellSet.getCount();
        } else {
            throw new WrappedException(new UnsupportedOperationException(String.format("%s not supported property [%s] operate", "CellSet", propertyName)));
        }

    }

    /**
     * 初始化维度名称Map
     */
    public final HashMap<String, Integer> initDimensionIndexMap() {
        // Inverts dimShort2NumMap to number-to-short, so both names map to one index. Example:
        // dimensions [Entity, Account] and {E -> Entity} give {Entity: 0, Account: 1, E: 0}.
        HashMap<String, Integer> map = new HashMap<>(16);
        String[] dims = this.dimensions.toArray(new String[0]);
        Map<String, String> shortDimMap = new HashMap<>(16);
        if (this.dimShort2NumMap != null) {
            this.dimShort2NumMap.forEach((key, val) -> {
                shortDimMap.put(val, key);
            });
        }
        for (int i = 0; i < dims.length; i++) {
            map.put(dims[i], i);
            if (shortDimMap.containsKey(dims[i])) {
                map.put(shortDimMap.get(dims[i]), i);
            }
        }
        return map;
    }

    /**
     * 初始化维度缩写名称Map
     */
    private Map<String, String> initDimensionNumMap() {
        return new HashMap<String, String>();
    }

    /**
     * 数据集函数：取单元格
     */
    public Object get(Object... objects) {
        //参数校验并补全维度成员
        String[] rowKeys = this.getRowKeys(objects, 0);
        // Start index 0 marks a read, so getRowKeys also checks that every member was loaded.
        return this.cellSet.get(rowKeys, FacTabFieldDefEnum.FIELD_MONEY.getField());
    }

    /**
     * 数据集指定单元格set重载
     */
    public void set(Object value, ScriptCell scriptCell) {
        // Copies the cell's members by position, so the ScriptCell key must follow the same
        // dimension order as this set.
        int count = scriptCell.getMembersKey().getCount();
        String[] rowKeys = new String[count];
        for (int i = 0; i < count; i++) {
            rowKeys[i] = (String) scriptCell.getMembersKey().get(i);
        }
        this.setOlapMeasure(rowKeys, value);

    }

    /**
     * 数据集函数：赋值
     */
    public void set(Object... objects) {
        //参数校验并补全维度成员
        String[] rowKeys = this.getRowKeys(objects, 1);
        // The first argument is the value, and the members start at index 1.
        this.setOlapMeasure(rowKeys, objects[0]);

    }

    private void setOlapMeasure(String[] rowKeys, Object value) {
        validDimMemberWithCtx(rowKeys);
        // When zeroToNull is on, a zero value clears the cell to null instead of storing 0.
        if (this.zeroToNull && this.isZero(value)) {
            this.cellSet.set(rowKeys, FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
            return;
        }
        if (value instanceof Number) {
            // Numbers go through handleMeasure and then the context's rounding before they are
            // stored.
            value = this.computingContext.executeRound(OlapMeasureHandleUtil.handleMeasure(value));
        }
        this.cellSet.set(rowKeys, FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
    }

    /**
     * 数据集函数：add重载
     */
    public void add(Object... objects) {
        //参数校验并补全维度成员
        String[] rowKeys = this.getRowKeys(objects, 1);
        // Zero (with zeroToNull on) and null both leave the cell unchanged.
        Object value = objects[0];
        validDimMemberWithCtx(rowKeys);
        if (this.zeroToNull && isZero(value)) {
            return;
        }
        if (value == null) {
            return;
        }
        Object oldValue = this.cellSet.get(rowKeys, FacTabFieldDefEnum.FIELD_MONEY.getField());
        if (oldValue == null) {
            //增加计算引擎处理
            if (value instanceof Number) {
                // An empty cell takes the rounded value directly.
                value = this.computingContext.executeRound(value);
            }
            this.cellSet.set(rowKeys, FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
        } else if ((oldValue instanceof Number) && (value instanceof Number)) {
            // Both sides are converted to BigDecimal through toString and then rounded. Example:
            // 1.5 plus 2 stores 3.5 after rounding.
            BigDecimal left = new BigDecimal(oldValue.toString());
            BigDecimal right = new BigDecimal(value.toString());
            this.cellSet.set(rowKeys, FacTabFieldDefEnum.FIELD_MONEY.getField(), this.computingContext.executeRound(left.add(right)));
        } else if ((oldValue instanceof String) || (value instanceof String)) {
            // If either side is text, the two are concatenated; old "a" plus 3 stores "a3". Other
            // type mixes leave the cell unchanged.
            this.cellSet.set(rowKeys, FacTabFieldDefEnum.FIELD_MONEY.getField(), oldValue.toString() + value.toString());
        }
    }

    /**
     * 当忽略维度校验标识为false时,校验当前数据集合上下文中的维度是否一致
     * @param rowKeys 行
     */
    private void validDimMemberWithCtx(String[] rowKeys) {
        //当忽略维度校验标识为true时,不进行校验
        if (this.computingContext.isIgnoreVerify()) {
            return;
        }
        // Each dimension that also appears in the context scope must use the scope's member (p2)
        // in the row key; otherwise a KDBizException names the member.
        for (Map.Entry<String, Integer> entrySet : this.dimensionIndexMap.entrySet()) {
            if (this.computingContext.getScopeItems().containsKey(entrySet.getKey())
                    && !rowKeys[entrySet.getValue()].equals(this.computingContext.getScopeItems().get(entrySet.getKey()).p2)) {
                throw new KDBizException(String.format(ResManager.loadKDString("指定的维度成员“%s”与当前上下文中的维度成员不一致，请修改。", "ScriptCellSet_0", "fi-bcm-computing", new Object[0]), rowKeys[entrySet.getValue()]));
            }
        }
    }

    /**
     * 判断数值是否为0
     */
    private boolean isZero(Object value) {
        // Only the listed numeric wrapper types can count as zero; a String "0" or any other type
        // returns false.
        if (value instanceof Integer) {
            return (Integer) value == 0;
        } else if (value instanceof Double) {
            return Double.valueOf(0).compareTo((Double) value) == 0;
        } else if (value instanceof Long) {
            return (Long) value == 0L;
        } else if (value instanceof Float) {
            return Float.valueOf(0).compareTo((Float) value) == 0;
        } else if (value instanceof Short) {
            return ((Short) value).compareTo((short) 0) == 0;
        } else if (value instanceof BigInteger) {
            return ((BigInteger) value).compareTo(BigInteger.ZERO) == 0;
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0;
        }
        return false;
    }

    /**
     * 设置赋值默认维度成员
     */
    public void setDefaultMember(Object defaultMember) {
        // A String is stored as given and must later parse as "dim@member" or "dim.member". A
        // ScriptMember is stored as dimensionNumber@memberNumber.
        if (defaultMember instanceof String) {
            this.defaultMember = defaultMember.toString();
        } else if (defaultMember instanceof ScriptMember) {
            ScriptMember scriptMember = (ScriptMember) defaultMember;
            String dimNumber = scriptMember.getDimension().getNumber();
            String memberNumber = scriptMember.getNumber();
            this.defaultMember = dimNumber + "@" + memberNumber;
        } else {
            throw new IllegalArgumentException(String.format("cellSet setDefaultMember method param [%s] class type must be String or ScriptMember", defaultMember));
        }
    }

    /**
     * 设置0值是否置为null
     */
    @KSMethod
    public void setZeroToNull(boolean value) {
        this.zeroToNull = value;
    }

    /**
     * 多维数据集保存数据
     */
    public void save() {
        // Rows are saved for all row dimensions with the money measure only.
        SaveCommandInfo saveCommandInfo = new SaveCommandInfo();
        saveCommandInfo.setDimensions(this.dimensions.toArray(new String[0]));
        saveCommandInfo.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        Object ruleInternal = this.computingContext.getOutline().getBuiltin().getArgs().get("ruleInternal");
        // The ruleInternal argument is passed only when it is an Integer; otherwise null is
        // passed.
        OlapCommandUtil.addSourceMeasure(this.computingContext.getOutline().getModelNum(), saveCommandInfo, ruleInternal instanceof Integer ? (Integer) ruleInternal : null);
        this.fixDimensions.forEach(f -> {
            checkFixDimMember(f);
            String member;
            if (f.getName().equals(PresetConstant.PROCESS_DIM)) {
                // Process members are saved after handleProcess maps them, for example EIRpt to
                // IRpt.
                member = this.handleProcess(f.getValues().get(0));
            } else {
                member = f.getValues().get(0);
            }
            saveCommandInfo.addfixedDimension(new String[]{f.getName(), member});
        });
        OlapCommand olapCommand = new OlapCommand(this.olapConnection, saveCommandInfo);
        OlapComTraceUtil.setTraceId(saveCommandInfo, BizRuleUtil.getScriptLine());
        // Try-with-resources closes the writer even if Save throws.
        try (OlapDataWriter writer = olapCommand.CreateWriter()) {
            this.cellSet.Save(writer);
        }
    }

    /**
     * Returns without checking when verification is ignored or when the scope has no item for this
     * dimension.
     */
    private void checkFixDimMember(DimensionFilterItem f) {
        if (this.computingContext.isIgnoreVerify()) {
            return;
        }
        if (!this.computingContext.getScopeItems().containsKey(f.getName())) {
            return;
        }
        List<String> values = f.getValues();
        for (String value : values) {
            if (f.getName().equals(PresetConstant.PROCESS_DIM)) {
                // Both sides are mapped first, so a fixed EIRpt matches a scope value of IRpt.
                if (!handleProcess(value).equals(handleProcess(this.computingContext.getScopeItems().get(f.getName()).p2))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("指定的维度成员“%s”与当前上下文中的维度成员不一致，请修改。", "ScriptCellSet_0", "fi-bcm-computing", new Object[0]), value));
                }
            } else {
                if (!value.equals(this.computingContext.getScopeItems().get(f.getName()).p2)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("指定的维度成员“%s”与当前上下文中的维度成员不一致，请修改。", "ScriptCellSet_0", "fi-bcm-computing", new Object[0]), value));
                }
            }
        }
    }

    /**
     * 对过程维度成员进行处理
     */
    private String handleProcess(String memberNum) {
        // EIRpt becomes IRpt and ERAdj becomes RAdj; any other member, or null, is returned
        // unchanged.
        if ("EIRpt".equals(memberNum)) {
            return "IRpt";
        }
        if ("ERAdj".equals(memberNum)) {
            return "RAdj";
        }
        return memberNum;
    }

    /**
     * 获取行键
     *
     * @param startIndex objects参数开始下标
     * @param objects    get方法或赋值方法参数对象数组
     * @return String[]
     */
    private String[] getRowKeys(Object[] objects, int startIndex) {
        int rowKeyLength = this.dimensions.size();
        int realLength = objects.length - startIndex;
        Object firstParam = objects[startIndex];
        // A single comma-joined string is expanded first. Example: set(100, "Entity@E1,
        // Account@A1") becomes [100, "Entity@E1", "Account@A1"].
        if ((realLength == 1) && (firstParam instanceof String) && firstParam.toString().contains(",")) {
            objects = getRealObjects(objects, startIndex);
            realLength = objects.length - startIndex;
        }
        // More member arguments than row dimensions is an error. Fewer are allowed, and the
        // default member may supply the missing one.
        if (realLength > rowKeyLength) {
            throw new IllegalArgumentException(String.format("cellSet get or set method params length is too long : %s", Arrays.toString(objects)));
        }
        String[] rowKeys = new String[rowKeyLength];
        for (int i = startIndex; i < objects.length; i++) {
            Object object = objects[i];
            if (object instanceof String) {
                String[] dimMemberSplit = this.getDimMemberSplit(object.toString(), startIndex == 0);
                String dimNumber = dimMemberSplit[0];
                String memberNumber = dimMemberSplit[1];
                Integer dimIndex = this.dimensionIndexMap.get(dimNumber);
                // A later argument for the same dimension overwrites an earlier one.
                rowKeys[dimIndex] = memberNumber;
            } else if (object instanceof ScriptMember) {
                ScriptMember scriptMember = (ScriptMember) object;
                String dimNumber = scriptMember.getDimension().getNumber();
                String memberNumber = scriptMember.getNumber();
                if (startIndex == 0) {
                    checkLoadMember(dimNumber, memberNumber);
                }
                // A ScriptMember of a dimension outside the row dimensions, such as a fixed one,
                // is rejected.
                if (!this.dimensionSet.contains(dimNumber)) {
                    throw new IllegalArgumentException(String.format("cellSet param error,Dimension[%s] is fixDimension.", dimNumber));
                }
                int dimIndex = this.dimensionIndexMap.get(dimNumber);
                rowKeys[dimIndex] = memberNumber;
            } else {
                throw new IllegalArgumentException(String.format("cellSet get or set method param [%s] class type must be String or ScriptMember", object));
            }
        }
        // The default member fills its dimension only when no argument set it.
        if (this.defaultMember != null) {
            String[] dimMemberSplit = this.getDimMemberSplit(this.defaultMember, startIndex == 0);
            int dimIndex = this.dimensionIndexMap.get(dimMemberSplit[0]);
            if (rowKeys[dimIndex] == null) {
                rowKeys[dimIndex] = dimMemberSplit[1];
            }
        }
        // Every row dimension must end up with a member, or the error names the first one still
        // missing.
        for (int i = 0; i < rowKeys.length; i++) {
            String rowKey = rowKeys[i];
            if (rowKey == null) {
                throw new IllegalArgumentException(String.format("cellSet get or set method param Dimension[%s] must be set member.", this.dimensions.get(i)));
            }
        }
        return rowKeys;
    }

    /**
     * 取组合后的参数数组
     */
    private Object[] getRealObjects(Object[] objects, int startIndex) {
        // All spaces are removed before splitting, and the leading value arguments are kept at
        // their positions.
        String param = objects[startIndex].toString().replaceAll(" ", "");
        String[] dimInfo = param.split(",");
        Object[] result = new Object[dimInfo.length + startIndex];
        System.arraycopy(objects, 0, result, 0, startIndex);
        System.arraycopy(dimInfo, 0, result, startIndex, dimInfo.length);
        return result;
    }

    /**
     * 维度成员字符分段
     */
    private String[] getDimMemberSplit(String dimMember, boolean isGet) {
        String[] dimMemberSplit = new String[2];
        int ind = dimMember.indexOf('@');
        if (ind == -1) {
            ind = dimMember.indexOf('.');
        }
        if (ind == -1) {
            throw new IllegalArgumentException(String.format("cellSet get or set method param [%s] error,format: dimName@member .", dimMember));
        }
        dimMemberSplit[0] = dimMember.substring(0, ind);
        dimMemberSplit[1] = dimMember.substring(ind + 1);
        // A short dimension name is replaced by its number before the dimension check.
        dimMemberSplit[0] = dimShort2NumMap.containsKey(dimMemberSplit[0]) ? dimShort2NumMap.get(dimMemberSplit[0]) : dimMemberSplit[0];
        String dimName = dimMemberSplit[0];
        if (dimName != null && !this.dimensionSet.contains(dimName)) {
            throw new IllegalArgumentException(String.format("cellSet param error,Dimension[%s] is fixDimension.", dimName));
        }
        if (isGet) {
            checkLoadMember(dimName, dimMemberSplit[1]);
        }
        return dimMemberSplit;
    }

    /**
     * 判断该取数据维度成员是否已加载
     */
    private void checkLoadMember(String dimName, String memberName) {
        Set<String> members = this.memberMap.get(dimName);
        //如果某个维度没有加载任何一个成员，则不判断该维度成员是否已加载
        if ((members != null) && !members.contains(memberName)) {
            throw new IllegalArgumentException(String.format("cellSet getCellSet method not load Dimension[%s] Member[%s] data.", dimName, memberName));
        }
    }

    /**
     * Collects every cell first and then calls func(cell, index) in iteration order. A callback
     * returning Boolean true stops the loop early.
     */
    @KSMethod
    public void forEach(ScriptFunction func) {
        Iterator<ScriptCell> iterator = this.iterator();
        ArrayList<ScriptCell> cells = new ArrayList<>(10);
        while (iterator.hasNext()) {
            cells.add(iterator.next());
        }
        int i = 0;
        Object returnV = null;
        for (ScriptCell cell : cells) {
            returnV = func.call(new Object[]{cell, i++});
            if (returnV instanceof Boolean && (boolean) returnV) {
                break;
            }
        }
    }

    @Override
    public String toString() {
        // Without a sort order it uses the CellSet's own text. Otherwise each cell's formatOutput
        // goes on its own line in sorted order.
        if (this.isAsc == null) {
            return cellSet.toString();
        }
        StringJoiner sj = new StringJoiner(System.lineSeparator());
        for (ScriptCell next : this) {
            sj.add(next.formatOutput());
        }
        return sj.toString();
    }

    @NotNull
    @Override
    public Iterator<ScriptCell> iterator() {
        // Each call builds a fresh iterator that reads the CellSet's current money entries.
        return new ScriptCellIterator();
    }

    /**
     * 多维数据集可迭代器
     */
    private class ScriptCellIterator implements Iterator<ScriptCell> {

        private Iterator<kotlin.Pair<MembersKey, Object>> iter;
        public ScriptCellIterator() {
            this.iter = sort();
        }
        @Override
        public boolean hasNext() {
            return iter.hasNext();
        }

        @Override
        public ScriptCell next() {
            kotlin.Pair<MembersKey, Object> item = iter.next();
            return new ScriptCell(dimensionIndexMap, item.component1(), item.component2());
        }

        public final Iterator<kotlin.Pair<MembersKey, Object>> sort() {
            // Reads the money-measure entries afresh and returns them unsorted when isAsc is null.
            this.iter = cellSet.getMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField());
            if (isAsc == null) {
                return this.iter;
            }
            List<kotlin.Pair<MembersKey, Object>> pairs = new ArrayList<>();
            while (this.iter.hasNext()) {
                kotlin.Pair<MembersKey, Object> pair = this.iter.next();
                pairs.add(pair);
            }
            // Values that do not parse as BigDecimal, including null, compare as null. Nulls come
            // last in ascending order and also last in descending order, because nullsFirst is
            // reversed. Example: 3, "x", 1 sorts ascending to 1, 3, x and descending to 3, 1, x.
            Comparator<kotlin.Pair<MembersKey, Object>> comparatorAsc = Comparator.comparing(s -> {
                try {
                    return new BigDecimal(String.valueOf(s.component2()));
                } catch (Exception e) {
                    return null;
                }
            }, Comparator.nullsLast(BigDecimal::compareTo));
            Comparator<kotlin.Pair<MembersKey, Object>> comparatorDesc = Comparator.comparing(s -> {
                try {
                    return new BigDecimal(String.valueOf(s.component2()));
                } catch (Exception e) {
                    return null;
                }
            }, Comparator.nullsFirst(BigDecimal::compareTo).reversed());
            if (isAsc) {
                pairs.sort(comparatorAsc);
            } else {
                pairs.sort(comparatorDesc);
            }
            return pairs.iterator();
        }
    }
}
