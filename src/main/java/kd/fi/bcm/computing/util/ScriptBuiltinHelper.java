/*
 * Static helpers behind the rule-script built-in functions. They check argument counts and rule
 * execution types, build OLAP computing, select and save commands from ScopeInfo filters and the
 * ComputingContext's runtime scope, and run those commands on the OlapConnection they are given.
 * Many of the functions only check their arguments and then forward, by reflection through
 * InvokeUtils, to static methods of business-layer classes named as strings. The shared state read
 * throughout is the context's scope items, keyed by dimension number, where each pair holds the
 * member id in p1 and the member number in p2. The static maps and sets are filled in static
 * initialisers, and the shown code only reads them after that.
 */
package kd.fi.bcm.computing.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.BatchCommandInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.Level;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.script.ScriptObject;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.trace.OlapComTraceUtil;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.OlapMeasureHandleUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.LambdaParser;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.ScriptBuiltin;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.adjust.JLScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptCellSet;
import kd.fi.bcm.computing.member.ScriptMemberEntityNode;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ScriptBuiltinHelper {

    /**
     * Upper bound on the cell count that getCellSet accepts. The query runs first, and a larger
     * result is rejected with an exception instead of being wrapped in a ScriptCellSet.
     */
    public static final int cellSet_max_count = 100000;

    /**
     * Process members checked by copy: when the current process is in this list and the copy
     * source names an entity, that entity number must contain an underscore.
     */
    public static final List<String> SPECIAL_PROCESS = Arrays.asList("ADJ", "ARPT", "CADJ", "PRPT", "EJE", "CC", "CCADJ", "CCTotal");
    /**
     * Processes for which shareJournal replaces the target entity with its parent, when a parent
     * exists. A leaf target entity is accepted only under these processes.
     */
    public static final Set<String> PARENT_JOURNAL_BPS = Sets.newHashSet("ADJ", "CADJ", "EJE", "CCADJ");
    /**
     * 独立合并分录
     */
    public static final Set<String> MERGE_JOURNAL_BPS = Sets.newHashSet("ERAdj", "RAdj", "DADJ", "DEJE");
    /**
     * Maps the full number to the short number for exactly four dimensions: entity, year, period
     * and scenario. dealDimStr accepts either form as a key, and supplyQueryParams iterates these
     * keys to fill in dimensions the caller left out.
     */
    public static Map<String, String> NUM_SHORT_MAP = new HashMap(4);
    /**
     * Inverse of NUM_SHORT_MAP, filled from the same four enum constants. dealDimStr uses it to
     * turn a short number into the full number, so parsed maps are always keyed by full numbers.
     */
    public static Map<String, String> SHORT_NUM_MAP = new HashMap(4);
    /**
     * The six context dimensions (entity, year, period, scenario, process, currency) that clear
     * refuses inside its scope argument, because the running context already fixes them.
     */
    public static Set<String> ruleDims;

    static {
        // Both maps are filled together from the same constants, so each key of one is a value of
        // the other.
        NUM_SHORT_MAP.put(PresetConstant.ENTITY_DIM, DimTypesEnum.ENTITY.getShortNumber());
        NUM_SHORT_MAP.put(PresetConstant.FY_DIM, DimTypesEnum.YEAR.getShortNumber());
        NUM_SHORT_MAP.put(PresetConstant.PERIOD_DIM, DimTypesEnum.PERIOD.getShortNumber());
        NUM_SHORT_MAP.put(PresetConstant.SCENE_DIM, DimTypesEnum.SCENARIO.getShortNumber());

        SHORT_NUM_MAP.put(DimTypesEnum.ENTITY.getShortNumber(), PresetConstant.ENTITY_DIM);
        SHORT_NUM_MAP.put(DimTypesEnum.YEAR.getShortNumber(), PresetConstant.FY_DIM);
        SHORT_NUM_MAP.put(DimTypesEnum.PERIOD.getShortNumber(), PresetConstant.PERIOD_DIM);
        SHORT_NUM_MAP.put(DimTypesEnum.SCENARIO.getShortNumber(), PresetConstant.SCENE_DIM);

    }

    static {
        ruleDims = Sets.newHashSet(PresetConstant.ENTITY_DIM,
                PresetConstant.FY_DIM,
                PresetConstant.PERIOD_DIM,
                PresetConstant.SCENE_DIM,
                PresetConstant.PROCESS_DIM,
                PresetConstant.CURRENCY_DIM);
    }

    /**
     * Registered under ScriptBuiltin rather than this class. In the shown code it is used only by
     * shareJournal, to log per-entry failure messages without failing the call.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ScriptBuiltin.class);

    public ScriptBuiltinHelper() {
    }

    /**
     * Turns each expression into its own ComputingCommandInfo wrapped in its own Level, so the
     * batch holds one level per expression, in input order, and the levels run one after another.
     * Every command gets the scope's filter list, the given main dimension and the FMONEY measure.
     * Nothing is executed here; batchExecuteComputingCommand runs and then empties the batch.
     */
    public static void createBatchCommands(String mainDimension, ScopeInfo scopeInfo, ComputingContext computingContext, BatchCommandInfo commands, String[] expressions) {
        // Declared outside the loop but replaced on each pass, so every level gets a fresh command
        // and item.
        ComputingCommandInfo command = null;
        AbstractLambdaExpressionItem item = null;
        for (String expression : expressions) {
            command = new ComputingCommandInfo();
            // The cast requires getFilters to return a List, because setFilter takes a List.
            command.setFilter((List<DimensionFilterItem>) scopeInfo.getFilters());
            command.setMainDimName(mainDimension);
            command.setMainMeaName("FMONEY");

            item = new FelLambdaExpressionItem();
            // LambdaParser splits "left = right" into the target part and the formula. Only the
            // formula is wrapped by joinRound, so the context's rounding applies to the computed
            // value and not to the target.
            Pair<String, String> pair = LambdaParser.parseExpression(expression);
            item.setExpressLeft(pair.getLeft());
            item.setExpression(computingContext.joinRound(pair.getRight()));
            command.getExpressionItems().add(item);

            Level level = new Level();
            level.addCommand(command);
            commands.addLevel(level);
        }


    }

    /**
     * Same parsing as createBatchCommands, but every expression is added to one command that
     * shares a single filter and main dimension. The caller chooses how to run it, for example by
     * adding it to a Level or passing it to executeOlapCommand.
     */
    public static ComputingCommandInfo createCommands(String mainDimension, ScopeInfo scopeInfo, ComputingContext
            computingContext, String[] expressions) {

        ComputingCommandInfo command = new ComputingCommandInfo();
        command.setFilter((List<DimensionFilterItem>) scopeInfo.getFilters());
        command.setMainDimName(mainDimension);
        command.setMainMeaName("FMONEY");
        for (String expression : expressions) {
            AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
            Pair<String, String> pair = LambdaParser.parseExpression(expression);
            item.setExpressLeft(pair.getLeft());
            item.setExpression(computingContext.joinRound(pair.getRight()));
            command.getExpressionItems().add(item);
        }

        return command;
    }

    /**
     * 取持股比例
     */
    public static JSONArray getOwnership(IOutline outline, Object[] customParams) {
        // Allows at most four custom parameters. Unlike setOwnership there is no lower bound and
        // no execution-type check, so reading ownership works in any rule type.
        if (customParams.length > 4) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), new Object[]{"getOwnership", 4});
        }
        return (JSONArray) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "getOwnership", new Object[]{outline, customParams});
    }

    /**
     * Needs three or four parameters and runs only in INVEST_ONLY rules. Both checks happen before
     * the reflective call, so nothing reaches the business layer when either fails.
     */
    public static void setOwnership(IOutline outline, Object[] params) {

        if (params.length > 4) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), new Object[]{"setOwnership", 4});
        }
        if (params.length < 3) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), new Object[]{"setOwnership", 3});
        }

        Map<String, Object> args = outline.getBuiltin().getArgs();
        checkExecuteType(args, "setOwnership");

        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "setOwnership", new Object[]{outline, params});
    }

    /**
     * Needs one to three parameters and, like setOwnership, runs only in INVEST_ONLY rules.
     */
    public static void delOwnership(IOutline outline, Object[] params) {
        if (params.length > 3) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), new Object[]{"delOwnership", 3});
        }
        if (params.length < 1) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), new Object[]{"delOwnership", 1});
        }

        Map<String, Object> args = outline.getBuiltin().getArgs();
        checkExecuteType(args, "delOwnership");

        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "delOwnership", new Object[]{outline, params});
    }

    /**
     * Builds a new scope that holds every filter of scope, plus the page filters for dimensions
     * that the expression does not name and scope does not already filter. Example: page filters
     * on dimensions A and B, scope filters A, expression "B@x*2". A is skipped because scope has
     * it, and B is skipped because the expression contains "B@", so the result holds only scope's
     * filters. Neither input scope is changed.
     */
    public static ScopeInfo getScopeInfo(ScopeInfo scope, ScopeInfo pageIncomeScope,
                                         String expression) {
        ScopeInfo newScope = new ScopeInfo();
        newScope.getFilters().addAll(scope.getFilters());
        if (pageIncomeScope != null) {
            Collection<DimensionFilterItem> filters = pageIncomeScope.getFilters();
            for (DimensionFilterItem filterItem : filters) {
                String dimNumber = filterItem.getName();
                // The check is textual: "dim." or "dim@" anywhere in the expression counts as the
                // expression choosing its own member, and then the page value is not imposed.
                if (expression.contains(dimNumber + ".") || expression.contains(dimNumber + "@")) {
                    continue;
                }
                boolean match = scope.getFilters().stream().map(DimensionFilterItem::getName).anyMatch(name -> name.equals(dimNumber));
                if (!match) {
                    // A new item is created instead of adding filterItem itself, so later changes
                    // to newScope's filters do not alter the page scope's item objects.
                    DimensionFilterItem item = new DimensionFilterItem();
                    item.setName(dimNumber);
                    item.getValues().addAll(filterItem.getValues());
                    newScope.getFilters().add(item);
                }
            }
        }
        return newScope;
    }

    /**
     * Requires the scope to filter every dimension of the model, and throws naming the first
     * missing dimension it finds. The per-name search runs only when the filter count differs from
     * the dimension count. Example: 10 model dimensions and 9 filters makes the loop find the one
     * without a filter.
     */
    public static void checkIncludeAllDim(ScopeInfo scope, String modelNum) {
        Collection<String> dimNumbers = MemberReader.getDimensionShortNumber2NumberMap(modelNum).values();
        Collection<DimensionFilterItem> targetFilters = scope.getFilters();
        if (dimNumbers.size() != targetFilters.size()) {
            List<String> targetNames = targetFilters.stream().map(DimensionFilterItem::getName).collect(Collectors.toList());
            dimNumbers.forEach(dimNumber -> {
                if (!targetNames.contains(dimNumber)) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("维度指定不全，请设置维度“%1$s”成员值，%2$s。", "ScriptBuiltin_9", "fi-bcm-computing", new Object[0]), dimNumber, scope));
                }

            });
        }
    }

    /**
     * The runtime scope from getRuntimeScope(null) holds the dimensions the context already fixes.
     * Each filter of the user scope must name some other dimension, or the call throws with the
     * offending name. The two scopes are then combined with ScopeInfo.mergeReduce, and the result
     * must cover every model dimension, so a caller receives a scope that pins the whole cell
     * space.
     */
    public static ScopeInfo getTargetScope(ScopeInfo scopeInfo, IOutline outline) {
        ScopeInfo fixScope = outline.getComputingContext().getRuntimeScope(null);
        Collection<DimensionFilterItem> fixFilters = fixScope.getFilters();
        List<String> fixNames = fixFilters.stream().map(DimensionFilterItem::getName).collect(Collectors.toList());
        Collection<DimensionFilterItem> filters = scopeInfo.getFilters();

        filters.forEach(f -> {
            String key = f.getName();
            if (fixNames.contains(key)) {
                throw new BizRuleException(String.format(ResManager.loadKDString("FixScope已指定维度（%s），请检查scope:", "ScriptBuiltin_8", "fi-bcm-computing", new Object[0]), key) + scopeInfo);
            }
        });

        ScopeInfo targetScope = ScopeInfo.mergeReduce(scopeInfo, fixScope);
        checkIncludeAllDim(targetScope, outline.getModelNum());
        return targetScope;

    }

    /**
     * Rewrites the process filter values in place, changing EIRpt to IRpt and ERAdj to RAdj, so
     * the caller's scope itself changes. Other dimensions and other values are left as they are,
     * and a null scope does nothing.
     */
    public static void handleProcess(ScopeInfo scope) {
        if (scope != null) {
            scope.getFilters().forEach(f -> {
                if (f.getName().equals(PresetConstant.PROCESS_DIM)) {
                    f.getValues().replaceAll(e -> {
                        if ("EIRpt".equals(e)) {
                            return "IRpt";
                        } else if ("ERAdj".equals(e)) {
                            return "RAdj";
                        }
                        return e;
                    });
                }
            });
        }
    }

    /**
     * Each target filter must carry exactly one member, so zero values and several values both
     * throw. dims and dimMembers are output lists filled in step: index i of dimMembers is the
     * member of dims[i]. doSave relies on that order when it lays out the writer row. The command
     * writes only the money measure.
     */
    public static SaveCommandInfo createCommand(ScopeInfo scopeInfo, ComputingContext computingContext, Collection<DimensionFilterItem> targetFilters, List<String> dims, List<String> dimMembers) {
        // Called before handleProcess, so this check sees the process values as the caller passed
        // them.
        computingContext.checkHasModifiedGlobalScopeInfo(scopeInfo);
        // In doSave, targetFilters are this same scope's filters, so the rewritten process members
        // are the ones read below and written.
        handleProcess(scopeInfo);
        targetFilters.forEach(f -> {
            String key = f.getName();
            List<String> values = f.getValues();
            if (values.size() == 1) {
                dims.add(key);
                dimMembers.add(values.get(0));
            } else {
                throw new BizRuleException(String.format(ResManager.loadKDString("save函数指定的维度“%s”成员值不唯一，请检查维度组合定义。", "ScriptBuiltin_10", "fi-bcm-computing", new Object[0]), key) + scopeInfo);
            }
        });
        SaveCommandInfo saveCommandInfo = new SaveCommandInfo();
        saveCommandInfo.setDimensions(dims.toArray(new String[0]));
        saveCommandInfo.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        return saveCommandInfo;
    }

    /**
     * Classifies the scope filters by their value count. A filter with one value becomes a fixed
     * dimension and is dropped from the selected dimensions. A filter with several values stays
     * selected and records its allowed set in memberMap. A filter with no values adds no filter at
     * all. Example: 10 model dimensions, 9 filters with one value each and 1 with three values
     * gives one selected dimension, 9 fixed dimensions and a memberMap entry of three members.
     * Every filter with values also restricts the query.
     */
    public static ScriptCellSet getCellSet(ScopeInfo scopeInfo, boolean isSelectAll, String isAsc, IOutline outline, OlapConnection olapConnection) {
        Map<String, String> dimShort2NumMap = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
        List<String> selectDims = new ArrayList<>(dimShort2NumMap.values());
        Collection<DimensionFilterItem> targetFilters = scopeInfo.getFilters();
        List<DimensionFilterItem> fixDims = new ArrayList<>();
        HashMap<String, Set<String>> memberMap = new HashMap<>();
        SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
        for (DimensionFilterItem f : targetFilters) {
            String key = f.getName();
            List<String> values = f.getValues();
            int size = values.size();
            if (size > 1) {
                selectCommandInfo.addFilter(key, values.toArray(new String[0]));
                memberMap.put(key, new HashSet<>(values));
            } else if (size == 1) {
                fixDims.add(new DimensionFilterItem(key, values));
                selectDims.remove(key);
                selectCommandInfo.addFilter(key, values.toArray(new String[0]));
            }
        }

        // When every dimension is fixed, or the caller asks for everything, all model dimensions
        // are selected and the fixed and member information is discarded. The filters already
        // added to selectCommandInfo stay, so the rows are still restricted to the scope.
        if (selectDims.isEmpty() || isSelectAll) {
            selectDims = new ArrayList<>(MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).values());
            fixDims.clear();
            memberMap.clear();
        }

        selectCommandInfo.addDims(selectDims.toArray(new String[0]));
        selectCommandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});

        OlapCommand olapCommand = new OlapCommand(olapConnection, selectCommandInfo);

        CellSet cellSet = olapCommand.executeCellSet(StringMetadataBuilder.INSTANCE);

        // Checked after the query has run, so the data is already loaded when an oversized result
        // is rejected.
        if (cellSet.getCount() > cellSet_max_count) {
            throw new BizRuleException(String.format("getCellSet load data count must less than %d ,but count is %d", cellSet_max_count, cellSet.getCount()));
        }
        // A null order means unsorted. "ASC" and "DESC" are matched case-sensitively, and any
        // other text throws.
        if (isAsc == null) {
            return new ScriptCellSet(olapConnection, cellSet, fixDims, selectDims, memberMap, dimShort2NumMap, outline.getComputingContext());
        } else if ("ASC".equals(isAsc)) {
            return new ScriptCellSet(olapConnection, cellSet, fixDims, selectDims, memberMap, dimShort2NumMap, outline.getComputingContext(), true);
        } else if ("DESC".equals(isAsc)) {
            return new ScriptCellSet(olapConnection, cellSet, fixDims, selectDims, memberMap, dimShort2NumMap, outline.getComputingContext(), false);
        } else {
            throw new BizRuleException(String.format(ResManager.loadKDString("无效的排序参数“%s”,排序参数仅支持“ASC”或“DESC”。", "ScriptBuiltin_34", "fi-bcm-computing", new Object[0]), isAsc));
        }

    }

    /**
     * Parses "dim@member,dim@member" into a map keyed by full dimension number, holding the member
     * number paired with a placeholder id of 0. Only the four dimensions in the static maps are
     * accepted, in full or short form. Example: "X@m1,Y@m2", where X is the entity's short number,
     * stores m1 under the entity's full number. A later item for the same dimension overwrites an
     * earlier one. Null or empty input returns an empty map.
     */
    public static Map<String, Pair<String, Long>> dealDimStr(String dimStr) {
        Map<String, Pair<String, Long>> memberMap = new HashMap(4);
        if (StringUtils.isEmpty(dimStr)) {
            return memberMap;
        }
        String[] splits = dimStr.split(",");
        for (String split : splits) {
            // An item without "@" throws before any split, so an item such as "P.M_M01" is
            // rejected here.
            if (!split.contains("@")) {
                throw new BizRuleException("dimension or member missed!!!");
            }
            String[] temps = split.split("@");
            String dim = temps[0];
            // Only the text between the first and second "@" is kept as the member.
            String mem = temps[1];
            if (NUM_SHORT_MAP.containsKey(dim)) {
                memberMap.put(dim, Pair.of(mem, 0L));
            } else {
                String key = SHORT_NUM_MAP.get(dim);
                if (key == null) {
                    throw new BizRuleException("only support scenario,year,period,entity!!!");
                }
                memberMap.put(key, Pair.of(mem, 0L));
            }
        }

        return memberMap;

    }

    /**
     * Fills in each of the four NUM_SHORT_MAP dimensions that queryParams lacks, taking them from
     * the context's scope items. The pair order is swapped from (id, number) to (number, id) to
     * match dealDimStr's layout. Example: input holding only the period keeps its 0 id, while
     * entity, year and scenario are added with their real ids. args must hold the ComputingContext
     * under "ctx", and queryParams is changed in place.
     */
    public static void supplyQueryParams(Map<String, Pair<String, Long>> queryParams, Map<String, Object> args) {
        Map<String, kd.fi.bcm.common.Pair<Long, String>> scopeItems = ((ComputingContext) args.get("ctx")).getScopeItems();
        NUM_SHORT_MAP.forEach((key, value) -> {
            if (queryParams.get(key) == null) {
                queryParams.put(key, Pair.of(scopeItems.get(key).p2, scopeItems.get(key).p1));
            }
        });
    }

    public static void doSave(ScopeInfo scopeInfo, Object value, IOutline outline,
                              OlapConnection olapConnection) {
        ComputingContext computingContext = outline.getComputingContext();
        // handleMeasure prepares the raw script value and executeRound then applies the context's
        // rounding, so the stored figure is already rounded.
        value = computingContext.executeRound(OlapMeasureHandleUtil.handleMeasure(value));
        Collection<DimensionFilterItem> targetFilters = scopeInfo.getFilters();
        List<String> dims = new ArrayList<>();
        List<String> dimMembers = new ArrayList<>();
        // createCommand fills dims and dimMembers and throws unless each filter has exactly one
        // member, so every loop index below has a member.
        SaveCommandInfo saveCommandInfo = createCommand(scopeInfo, computingContext, targetFilters, dims, dimMembers);
        OlapCommand cmd = new OlapCommand(olapConnection, saveCommandInfo);
        // Tags the command with the current script line from BizRuleUtil, so the OLAP trace can be
        // matched to the rule line that saved.
        OlapComTraceUtil.setTraceId(saveCommandInfo, BizRuleUtil.getScriptLine());
        try (OlapDataWriter writer = cmd.CreateWriter()) {
            // Row layout: the measure value first, then one member per dimension in filter order,
            // matching the dimension order set on the SaveCommandInfo. Example: filters
            // [Entity=E1, Account=A1] give {value, "E1", "A1"}.
            Object[] values = new Object[targetFilters.size() + 1];
            values[0] = value;
            for (int i = 1; i < targetFilters.size() + 1; i++) {
                values[i] = dimMembers.get(i - 1);
            }
            // A single row is written and flushed. The try-with-resources closes the writer even
            // when flush throws.
            writer.setValues(values);
            writer.flush();
        }
    }

    public static void clear(ScopeInfo scope, IOutline outline) {
        //1、校验ruleDim与上下文是否重复
        String modelNum = outline.getModelNum();
        String entity = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2;
        String scenario = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2;
        String year = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2;
        String period = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2;
        String process = outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2;
        String currency = outline.getComputingContext().getScopeItems().get(PresetConstant.CURRENCY_DIM).p2;
        if (entity == null
                || year == null
                || period == null
                || scenario == null
                || currency == null
                || process == null) {
            return;
        }

        // The scope may only narrow non-context dimensions. A ruleDims name throws, and for any
        // other filter the first value must be an existing member of that dimension.
        if (scope != null) {
            scope.getFilters().iterator().forEachRemaining(e -> {
                if (ruleDims.contains(e.getName())) {
                    throw new BizRuleException(ResManager.loadKDString("scope范围与上下文冲突。", "ScriptBuiltin_14", "fi-bcm-computing", new Object[0]));
                }
                // Only the first value of each filter is looked up; -1 is the id returned when the
                // member is missing.
                Long memberId = MemberReader.findMemberByNumber(modelNum, e.getName(), e.getValues().get(0)).getId();
                if (memberId == -1) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("维度“%1$s”的成员“%2$s”不存在，请修改scope。", "ScriptBuiltin_15", "fi-bcm-computing", new Object[0]), e.getName(), e.getValues().get(0)));
                }
            });
        }
        // The cleanup runs synchronously through BatchProcessHelper.handleSync, and the reflective
        // service returns its error messages, which are collected here. Only the first message is
        // thrown; the rest are dropped.
        List<String> errors = new ArrayList<>(10);
        BatchProcessHelper.handleSync(() -> errors.addAll((Collection<? extends String>) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.olap.verify.OlapDataCleanServiceHelper",
                "cleanOlapData", new Object[]{modelNum, entity, scenario, year, period, currency, process, scope, outline.getBuiltin().getArgs().get("ruleInternal")})));
        if (!errors.isEmpty()) throw new BizRuleException(errors.get(0));


    }

    /**
     * Asks the carry service for the period before the context's year and period. The result's
     * left is the id of that period, and 0 means there is none, which throws. The right pair's
     * left is the year number. The returned "FY@<year>,P@<period>" has the same form that copy
     * accepts as its source.
     */
    public static String getLastYearEnd(IOutline outline) {
        String modelNum = outline.getModelNum();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Long sceneId = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1;
        Long yearId = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1;
        Long periodId = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
        Object[] params = {modelId, sceneId, yearId, periodId};
        Pair<Long, Pair<String, String>> res = (Pair<Long, Pair<String, String>>)
                InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.carry.CarryServiceHelper", "getCarryLast", params);
        if (res.getLeft() == 0L) {
            throw new BizRuleException(ResManager.loadKDString("所选财年期间为当前体系的第一个财年期间，请选择其他财年期间后重试。", "ScriptBuiltin_20", "fi-bcm-computing", new Object[0]));
        }
        String lastPeriodNum = MemberReader.findPeriodMemberById(modelNum, res.getLeft()).getNumber();
        return "FY@" + res.getRight().getLeft() + ",P@" + lastPeriodNum;
    }

    /**
     * Same as getLastYearEnd, but the carry service also receives the id of the given entity
     * number, so the previous period it reports belongs to that entity. A 0 id is reported as the
     * first fiscal year.
     */
    public static String getEntityLastPeriod(IOutline outline, String entity) {
        String modelNum = outline.getModelNum();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Long sceneId = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1;
        Long yearId = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1;
        Long periodId = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
        Object[] params = {modelId, sceneId, yearId, periodId, MemberReader.findEntityMemberByNum(modelNum, entity).getId()};
        Pair<Long, Pair<String, String>> res = (Pair<Long, Pair<String, String>>)
                InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.carry.CarryServiceHelper", "getNewEntityCarryLast", params);
        if (res.getLeft() == 0L) {
            throw new BizRuleException(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ScriptBuiltin_18", "fi-bcm-computing", new Object[0]));
        }
        String lastPeriodNum = MemberReader.findPeriodMemberById(modelNum, res.getLeft()).getNumber();
        return "FY@" + res.getRight().getLeft() + ",P@" + lastPeriodNum;
    }
    /**
     * Entity-free variant that passes the id of an account member instead, looked up in the
     * account dimension. The result form and the 0-id rule are as in getEntityLastPeriod.
     */
    public static String getAccountLastPeriod(IOutline outline, String account) {
        String modelNum = outline.getModelNum();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Long sceneId = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1;
        Long yearId = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1;
        Long periodId = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
        Object[] params = {modelId, sceneId, yearId, periodId, MemberReader.findMemberByNumber(modelNum,PresetConstant.ACCOUNT_DIM,account).getId()};
        Pair<Long, Pair<String, String>> res = (Pair<Long, Pair<String, String>>)
                InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.carry.CarryServiceHelper", "getAccountCarryLast", params);
        if (res.getLeft() == 0L) {
            throw new BizRuleException(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ScriptBuiltin_18", "fi-bcm-computing", new Object[0]));
        }
        String lastPeriodNum = MemberReader.findPeriodMemberById(modelNum, res.getLeft()).getNumber();
        return "FY@" + res.getRight().getLeft() + ",P@" + lastPeriodNum;
    }
    /**
     * Passes both the entity id and the account id to the carry service. The result string and the
     * 0-id rule are the same as in the other carry lookups.
     */
    public static String getSpecialLastPeriod(IOutline outline, String entity, String account) {
        String modelNum = outline.getModelNum();
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Long sceneId = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1;
        Long yearId = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1;
        Long periodId = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
        Object[] params = {modelId, sceneId, yearId, periodId, MemberReader.findEntityMemberByNum(modelNum, entity).getId(),MemberReader.findMemberByNumber(modelNum,PresetConstant.ACCOUNT_DIM,account).getId()};
        Pair<Long, Pair<String, String>> res = (Pair<Long, Pair<String, String>>)
                InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.carry.CarryServiceHelper", "getSpecialCarryLast", params);
        if (res.getLeft() == 0L) {
            throw new BizRuleException(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ScriptBuiltin_18", "fi-bcm-computing", new Object[0]));
        }
        String lastPeriodNum = MemberReader.findPeriodMemberById(modelNum, res.getLeft()).getNumber();
        return "FY@" + res.getRight().getLeft() + ",P@" + lastPeriodNum;
    }

    /**
     * Common runner for copy and batchExecuteComputingCommand. The trace span wraps both building
     * and running the command, and try-with-resources closes it when execution throws.
     */
    public static void executeOlapCommand(CommandInfo command, OlapConnection olapConnection) {
        try (TraceSpan ts = Tracer.create("olap-compute", "olap-compute")) {
            OlapCommand cmd = new OlapCommand(olapConnection, command);
            OlapComTraceUtil.setTraceId(command, BizRuleUtil.getScriptLine());
            cmd.executeNonQuery();
        }
    }

    public static void copy(Object rightExpression, ScopeInfo scope, IOutline outline, OlapConnection olapConnection) {
        // Only a String source is accepted. A null or a ScopeInfo source is reported as a missing
        // source combination, and any other type falls through to "params error".
        if (rightExpression == null || rightExpression instanceof ScopeInfo) {
            throw new BizRuleException(ResManager.loadKDString("未指定来源维度组合。", "ScriptBuiltin_23", "fi-bcm-computing", new Object[0]));
        } else if (rightExpression instanceof String) {
            // An empty source string is reported as a copy onto itself, since it overrides no
            // context member.
            if (StringUtils.isEmpty(rightExpression.toString())) {
                throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合与当前上下文维度组合重复，不可复制。", "ScriptBuiltin_21", "fi-bcm-computing", new Object[0]));
            }
            //1、校验ruleDim与上下文是否重复
            Set<String> numbers = new HashSet<>();
            // Both the full numbers and the short numbers of the six context dimensions are
            // allowed in the source. The same set later forbids those dimensions in the scope
            // argument.
            numbers.addAll(Arrays.asList(DimTypesEnum.ENTITY.getNumber(),
                    DimTypesEnum.YEAR.getNumber(),
                    DimTypesEnum.PERIOD.getNumber(),
                    DimTypesEnum.CURRENCY.getNumber(),
                    DimTypesEnum.PROCESS.getNumber(),
                    DimTypesEnum.SCENARIO.getNumber()
            ));

            numbers.addAll(Arrays.asList(
                    DimTypesEnum.ENTITY.getShortNumber(),
                    DimTypesEnum.YEAR.getShortNumber(),
                    DimTypesEnum.PERIOD.getShortNumber(),
                    DimTypesEnum.CURRENCY.getShortNumber(),
                    DimTypesEnum.PROCESS.getShortNumber(),
                    DimTypesEnum.SCENARIO.getShortNumber()));

            Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());

            String value = ((String) rightExpression).trim();
            // 源维度-成员
            Map<String, String> dimValueMap = new HashMap(16);
            // 通过逗号进行切分
            String[] splits = value.split(",");
            String sourceEntity = "";
            for (String split : splits) {
                String comma;
                // "@" wins over "." when an item contains both. An item with neither throws as a
                // missing dimension or member.
                if ((split.indexOf("@") > -1)) {
                    comma = "@";
                } else if (split.indexOf(".") > -1) {
                    comma = ".";
                } else {
                    comma = "";
                }

                if (StringUtils.isEmpty(comma))
                    throw new BizRuleException(ResManager.loadKDString("维度或成员编码为空。", "ScriptBuiltin_22", "fi-bcm-computing", new Object[0]));

                // Pattern.quote is needed because a bare "." as a regex would match every
                // character.
                String[] dimAndMem = split.split(Pattern.quote(comma));
                String dim = dimAndMem[0];
                String mem = dimAndMem[1];
                if (!numbers.contains(dim)) {
                    throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合格式不对。", "ScriptBuiltin_24", "fi-bcm-computing", new Object[0]));
                }
                if (SysDimensionEnum.Entity.getNumber().equals(dim) || SysDimensionEnum.Entity.getShortnumber().equals(dim)) {
                    sourceEntity = mem;
                }
                // Short numbers are mapped to full numbers so that the keys match the context's
                // scope items. A full number is not a key of shortNums and is kept unchanged.
                if (shortNums.get(dim) != null) {
                    dim = shortNums.get(dim);
                }
                dimValueMap.put(dim, mem);
            }

            StringBuilder sourceStr = new StringBuilder();
            StringBuilder targetStr = new StringBuilder();

            // Builds two signatures over the context's scope items: the source signature uses the
            // override from dimValueMap where one exists, and the target uses the current member.
            // Example: the context period is m2 and the source overrides only the period with m1,
            // so the signatures differ and the copy proceeds. A source that only restates current
            // members gives equal strings and throws.
            outline.getComputingContext().getScopeItems().forEach((key, val) -> {
                String sourceVal = dimValueMap.get(key) == null ? val.p2 : dimValueMap.get(key);
                sourceStr.append(key).append(sourceVal).append("|");
                targetStr.append(key).append(val.p2).append("|");

            });

            if (sourceStr.toString().equals(targetStr.toString())) {
                throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合与当前上下文维度组合重复，不可复制。", "ScriptBuiltin_21", "fi-bcm-computing", new Object[0]));
            }


            // Under a SPECIAL_PROCESS process, an explicit source entity must contain "_". Without
            // an entity in the source the check does not apply.
            if (SPECIAL_PROCESS.contains(outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2) && StringUtils.isNotEmpty(sourceEntity) && (!sourceEntity.contains("_"))) {
                throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合的组织和过程不匹配。", "ScriptBuiltin_55", "fi-bcm-computing", new Object[0]));
            }
            ComputingCommandInfo command = new ComputingCommandInfo();
            // The optional scope may only narrow non-context dimensions, checked against both name
            // forms in numbers.
            if (scope != null) {
                List<DimensionFilterItem> ctxFilters = (List<DimensionFilterItem>) scope.getFilters();
                for (DimensionFilterItem ctxFilter : ctxFilters) {
                    if (numbers.contains(ctxFilter.getName()))
                        throw new BizRuleException(ResManager.loadKDString("copy函数中的scope参数的范围不能含有上下文维度。", "ScriptBuiltin_60", "fi-bcm-computing", new Object[0]));

                }
            }
            // The runtime scope combines the user scope with the context's own filters. The entity
            // filter is removed because the entity is carried by the expression instead: the left
            // side targets the current entity.
            scope = outline.getComputingContext().getRuntimeScope(scope);
            List<DimensionFilterItem> ctxFilters = (List<DimensionFilterItem>) scope.getFilters();
            ctxFilters.removeIf(filter -> filter.getName().equals(PresetConstant.ENTITY_DIM));
            command.setFilter(ctxFilters);
            command.setMainDimName("");
            command.setMainMeaName("FMONEY");
            AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
            item.setExpressLeft("E@" + outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);
            StringBuilder right = new StringBuilder();
            // Builds v('<source>'), appending the current entity when the source does not name
            // one, so values are read from the same entity. The raw argument is used here, not the
            // trimmed copy parsed above.
            right.append("v('");
            right.append(rightExpression);
            if (StringUtils.isEmpty(sourceEntity)) {
                right.append(",E@").append(outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);
            }
            right.append("')");

            item.setExpression(right.toString());
            command.getExpressionItems().add(item);
            executeOlapCommand(command, olapConnection);
        } else {
            throw new BizRuleException("params error");

        }
    }


    /**
     * Shares journal entries from a source consolidation node to the current context entity,
     * forwarding by reflection to shareEntry with the ids of the model, source, target, scenario,
     * year, period and process. The source must be a non-leaf entity. The target id can move to
     * the parent node depending on the process set and whether the target is a leaf. Entry-level
     * errors are logged and the parsed result is still returned.
     */
    public static JSONObject shareJournal(String virEntCode, IOutline outline) {
        String modelNum = outline.getModelNum();
        long modelId = MemberReader.findModelIdByNum(modelNum);
        long tarEntityId = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1;
        String tarEntityNum = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2;
        long sceneId = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1;
        long yearId = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1;
        long periodId = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
        long processId = outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p1;
        String processNum = outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2;

        if (StringUtils.isNotEmpty(virEntCode)) {

            // Only the text after the last underscore is kept as the entity number; for example
            // "A_B_C" becomes "C".
            if (virEntCode.contains("_")) {
                virEntCode = virEntCode.substring(virEntCode.lastIndexOf("_") + 1);
            }

            IDNumberTreeNode entityMemberByNum = MemberReader.findEntityMemberByNum(modelNum, virEntCode);
            if (entityMemberByNum.getId() == -1) {
                throw new BizRuleException(ResManager.loadKDString("指定分录来源组织编码无效。", "ScriptBuiltin_27", "fi-bcm-computing", new Object[0]));
            }

            // Every exception inside this block, including the BizRuleExceptions thrown by the
            // checks, is wrapped into a new BizRuleException.
            try {
                if (entityMemberByNum.isLeaf()) {
                    throw new BizRuleException(ResManager.loadKDString("指定分录来源组织必须是合并节点。", "ScriptBuiltin_26", "fi-bcm-computing", new Object[0]));
                }
                IDNumberTreeNode targetEntityNode = MemberReader.findEntityMemberById(modelNum, tarEntityId);
                // Under the independent merge-journal processes the target must be a non-leaf node
                // and must differ from the source.
                if (MERGE_JOURNAL_BPS.contains(processNum)) {
                    if (targetEntityNode.isLeaf()) {
                        throw new BizRuleException(ResManager.loadKDString("指定分录目标组织必须是合并节点。", "ScriptBuiltin_28", "fi-bcm-computing", new Object[0]));
                    }
                    if (tarEntityNum.equals(virEntCode)) {
                        throw new BizRuleException(ResManager.loadKDString("当前组织和过程的组合不满足共享分录函数shareJournal的执行条件。", "ScriptBuiltin_33", "fi-bcm-computing", new Object[0]));
                    }

                }
                // A leaf target is allowed only under PARENT_JOURNAL_BPS and is then replaced by
                // its parent, when one exists. A non-leaf target also moves to its parent under
                // those processes, and otherwise stays.
                if (targetEntityNode.isLeaf()) {
                    if (!PARENT_JOURNAL_BPS.contains(processNum)) {
                        throw new BizRuleException(ResManager.loadKDString("当前组织和过程的组合不满足共享分录函数shareJournal的执行条件。", "ScriptBuiltin_33", "fi-bcm-computing", new Object[0]));
                    }
                    if (!IDNumberTreeNode.NotFoundTreeNode.equals(targetEntityNode.getParent())) {
                        tarEntityId = targetEntityNode.getParent().getId();
                    }
                } else {
                    if (PARENT_JOURNAL_BPS.contains(processNum) && (!IDNumberTreeNode.NotFoundTreeNode.equals(targetEntityNode.getParent()))) {
                        tarEntityId = targetEntityNode.getParent().getId();
                    }
                }

                Object[] params = {modelId, entityMemberByNum.getId(), tarEntityId, sceneId, yearId, periodId, processId};
                OperationResult operationResult = (OperationResult)
                        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.adjust.CslSchemeAdjustShareHelper", "shareEntry", params);

                // OrderedField keeps the key order of the message text in the returned JSONObject.
                JSONObject resultJson = JSONObject.parseObject(operationResult.getMessage(), Feature.OrderedField);

                // Failures of individual entries do not throw. Their messages are joined with ";"
                // and logged under the source and target numbers.
                if (!operationResult.getAllErrorInfo().isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (OperateErrorInfo errorInfo : operationResult.getAllErrorInfo()) {
                        sb.append(errorInfo.getMessage()).append(";");
                    }
                    logger.info(String.format(ResManager.loadKDString("源组织%1$s共享到目标组织%2$s失败信息：", "ScriptBuiltin_29", "fi-bcm-computing", new Object[0]), virEntCode, targetEntityNode.getNumber()) + sb);
                }
                return resultJson;

            } catch (Exception e) {
                throw new BizRuleException(e);
            }

        } else {
            throw new BizRuleException(ResManager.loadKDString("缺失分录来源组织编码。", "ScriptBuiltin_25", "fi-bcm-computing", new Object[0]));
        }
    }

    public static String getLastPeriod(IOutline outline) {
        String modelNum = outline.getModelNum();
        ComputingContext context = outline.getComputingContext();
        // The first month goes through the carry-based year end, so a year rollover follows the
        // carry settings. Other periods use PeriodUtils, whose null year means there is no earlier
        // period.
        if ("M_M01".equals(context.getRuntimePeriod())) {
            return getLastYearEnd(outline);
        }
        String[] lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, context.getRuntimeFy(), context.getRuntimePeriod(), true);
        if (lastPeriodIncludeYear[0] == null) {
            throw new BizRuleException(ResManager.loadKDString("所选财年期间为当前体系的第一个财年期间，请选择其他财年期间后重试。", "ScriptBuiltin_20", "fi-bcm-computing", new Object[0]));
        }
        return "FY@" + lastPeriodIncludeYear[0] + ",P@" + lastPeriodIncludeYear[1];
    }

    /**
     * Normalises script arguments so that element 0 is a runtime ScopeInfo. The one exception is
     * an empty array, which yields an empty result. A null argument or a scope becomes a
     * one-element array. An array is flattened one level: scopes are resolved, nested arrays and
     * collections are spread, and other items are kept. Example: ["a", ["b","c"]] becomes
     * [runtimeScope(null), "a", "b", "c"]. A scope that is not first stays where it is, after the
     * default scope inserted in front.
     */
    public static Object[] transParamsWithScope(Object params, IOutline outline) {
        if (params == null) {
            return new Object[]{outline.getComputingContext().getRuntimeScope(null)};
        } else if (params instanceof ScopeInfo) {
            return new Object[]{outline.getComputingContext().getRuntimeScope((ScopeInfo) params)};
        } else if (params.getClass().isArray()) {
            Object[] args = (Object[]) params;
            List<Object> trans = new ArrayList<>(args.length);
            for (Object o : args) {
                if (o instanceof ScopeInfo) {
                    trans.add(outline.getComputingContext().getRuntimeScope((ScopeInfo) o));
                } else if (o != null && o.getClass().isArray()) {
                    Collections.addAll(trans, (Object[]) o);
                } else if (o instanceof Collection) {
                    trans.addAll((Collection<?>) o);
                } else {
                    trans.add(o);
                }
            }
            if (!trans.isEmpty() && !(trans.get(0) instanceof ScopeInfo)) {
                trans.add(0, outline.getComputingContext().getRuntimeScope(null));
            }
            return trans.toArray();
        } else {
            return new Object[]{outline.getComputingContext().getRuntimeScope(null), params};
        }
    }

    /**
     * Runs the batch only when it has levels, then empties it so that the same BatchCommandInfo
     * can collect the next round. If execution throws, the levels are not cleared.
     */
    public static void batchExecuteComputingCommand(BatchCommandInfo batchCommands, OlapConnection olapConnection) {
        if (!batchCommands.getLevels().isEmpty()) {
            executeOlapCommand(batchCommands, olapConnection);
        }
        batchCommands.getLevels().clear();
    }

    public static JSONArray getInvestInfo(String solution, IOutline outline, String[] customParams) {
        // At most two custom parameters are accepted before forwarding with the solution and the
        // outline.
        if (customParams.length > 2) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), new Object[]{"getInvestInfo", 3});
        }
        return (JSONArray) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "getInvestInfo", new Object[]{solution, outline, customParams});
    }


    /**
     * Rejects calls on equity working-paper groups, and in rules whose executeType is EQUITY_ONLY.
     * An executeType that is missing or not the enum passes the second check.
     */
    public static void checkNormalModelMethod(IOutline outline, ExtendDimGroupType groupType, String methodName) {
        if (groupType == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(ResManager.loadKDString("该方法仅适用于非权益底稿数据模型。", "ScriptBuiltinHelper_0", "fi-bcm-computing", new Object[0]));
        }
        Object executeTypeValue = outline.getBuiltin().getArgs().get("executeType");
        if (executeTypeValue instanceof BizRuleExecuteTypeEnum) {
            BizRuleExecuteTypeEnum executeType = (BizRuleExecuteTypeEnum) executeTypeValue;
            if (executeType == BizRuleExecuteTypeEnum.EQUITY_ONLY) {
                throw new BizRuleException(String.format(ResManager.loadKDString("非权益底稿模型的%s方法不能定义在执行类型是“仅权益底稿”的业务规则中。", "ScriptBuiltinHelper_5", "fi-bcm-computing", new Object[0]), methodName));
            }
        }
    }


    /**
     * 同getOwnerShip，取合并路径上的持股，支持返回多条
     */
    public static JSONArray getOwnershipMap(IOutline outline, String parent, String startEntity, String endEntity) {
        // Runs only in INVEST_ONLY rules. All three numbers are required, and the parent must be
        // an existing non-leaf entity.
        Map<String, Object> args = outline.getBuiltin().getArgs();
        checkExecuteType(args, "getOwnershipMap");
        if (StringUtils.isEmpty(parent) || StringUtils.isEmpty(startEntity) || StringUtils.isEmpty(endEntity)) {
            throw new BizRuleException(ResManager.loadKDString("getOwnershipMap函数必须指定3个参数：合并节点编码、起点投资公司编码和终点被投资公司编码。", "ScriptBuiltinHelper_1", "fi-bcm-computing", new Object[0]));
        }
        String modelNum = outline.getModelNum();
        IDNumberTreeNode parentNode = MemberReader.findEntityMemberByNum(modelNum, parent);
        if (parentNode == IDNumberTreeNode.NotFoundTreeNode || parentNode.isLeaf()) {
            throw new BizRuleException(ResManager.loadKDString("getOwnershipMap函数指定了无效的合并节点编码。", "ScriptBuiltinHelper_2", "fi-bcm-computing", new Object[0]));
        }

        // The start company is looked up in the intercompany dimension, while the parent and end
        // company are looked up in the entity dimension.
        IDNumberTreeNode startEntityNode = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), startEntity);
        if (startEntityNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new BizRuleException(ResManager.loadKDString("getOwnershipMap函数指定了无效的起点投资公司编码。", "ScriptBuiltinHelper_3", "fi-bcm-computing", new Object[0]));
        }
        IDNumberTreeNode endEntityNode = MemberReader.findEntityMemberByNum(modelNum, endEntity);
        if (endEntityNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new BizRuleException(ResManager.loadKDString("getOwnershipMap函数指定了无效的终点被投资公司编码。", "ScriptBuiltinHelper_4", "fi-bcm-computing", new Object[0]));
        }
        // The key joins a fixed prefix, the model number and the context's scenario, year and
        // period numbers with "_". The business method receives it along with the three entity
        // numbers.
        StringJoiner key = new StringJoiner("_");
        ComputingContext computingContext = outline.getComputingContext();
        key.add("invCalcStaticWalkPaths");
        key.add(outline.getModelNum());
        key.add(computingContext.getScopeItems().get(PresetConstant.SCENE_DIM).p2);  //场景编码
        key.add(computingContext.getScopeItems().get(PresetConstant.FY_DIM).p2); // 财年成员编码
        key.add(computingContext.getScopeItems().get(PresetConstant.PERIOD_DIM).p2);  // 期间成员编码
        return (JSONArray) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "getOwnershipMap", new Object[]{outline, key.toString(), parent, startEntity, endEntity});
    }

    /**
     * 指定条件查询分录
     */
    public static ScriptObject queryJournal(IOutline outline, JLScopeInfo queryParam, Object isBatchQuery) {
        // Forwards without any argument checks; isBatchQuery is passed through as given.
        return (ScriptObject) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "queryJournal", new Object[]{outline, queryParam, isBatchQuery});
    }


    private static void checkExecuteType(Map<String, Object> args, String methodName) {
        // Compares by reference with the enum constant. A missing executeType is null and
        // therefore fails the check.
        if (args.get("executeType") != BizRuleExecuteTypeEnum.INVEST_ONLY) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.executeTypeError"), new Object[]{methodName});
        }
    }

    public static boolean isRptStatMatched(IOutline outline, Object[] customParams) {
        // Accepts two or three parameters.
        if (customParams.length > 3) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), new Object[]{"isRptStatMatched", 3});
        }
        if (customParams.length < 2) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), new Object[]{"isRptStatMatched", 2});
        }
        return (boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "isRptStatMatched", new Object[]{outline, customParams});
    }

    public static String getRptStats(IOutline outline, Object[] customParams) {
        // Accepts up to two parameters, including none.
        if (customParams.length > 2) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), new Object[]{"getRptStats", 2});
        }
        return (String) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "getRptStats", new Object[]{outline, customParams});
    }

    /**
     * For each value, finds the defined property value whose dimension id, number and property
     * number match, then asks the business layer for the members carrying it and keeps those that
     * resolve in the dimension's entity. The results are appended in the order of values, and a
     * member matching several values appears once per value. A key that is not a property of the
     * dimension throws, and so does a value with no match.
     */
    public static List<IDNumberTreeNode> getRefPropertyMembers(String modelNum, String dimNum, String key, String[] values) {
        List<IDNumberTreeNode> memNodes = new ArrayList<>(10);
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);

        Set<String> propList = DimPropList.getDimPropList(dimensionId).getPropList();
        if (!propList.contains(key)) {
            throw new BizRuleException("not exists property " + key);
        }

        String entityNumber = MemberReader.getEntityNumberByDim(modelNum, dimNum);
        for (String value : values) {
            // The node map is fetched again for every value. The scan does not stop early, so the
            // last matching node is the one kept.
            Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", modelId);
            IDNumberTreeNode exist = null;
            for (IDNumberTreeNode node : allNodeFromCache.values()) {
                if (Objects.equals(node.getDimId(), dimensionId) && node.getNumber().equals(value) && key.equals(node.getProperty("propertyid.number"))) {
                    exist = node;

                }
            }

            if (exist == null) {
                throw new BizRuleException("not exists property value " + value);
            }

            Object[] params = new Object[]{modelId, entityNumber, exist.getId(), exist.getNumber(), 10};
            Set<Long> ids = (Set<Long>) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "getPropertyMember", params);
            for (Long id : ids) {
                IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityNumber, id);
                // Ids that no longer resolve to a member are skipped instead of failing the call.
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    memNodes.add(node);
                }
            }
        }

        return memNodes;


    }

    public static Object getConFlowStatus(IOutline outline, Object[] params) {
        // Forwards without any argument checks.
        return InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "getConFlowStatus", new Object[]{outline, params});
    }

    public static Object getDelOwnership(IOutline outline, Object[] params) {
        int length = params.length;
        // Accepts one or two parameters.
        if (length > 2 || length == 0) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramSizeError"), new Object[]{"getDelOwnership"});
        }

        return InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "getDelOwnership", new Object[]{outline, params});
    }

    public static void sortXDMRows(IOutline outline, Object[] params) {
        int length = params.length;
        // Accepts one to three parameters.
        if (length > 3 || length == 0) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramSizeError"), new Object[]{"sortXDMRows"});
        }

        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "sortXDMRows", new Object[]{outline, params});
    }

    public static Object FMbrAttr(IOutline outline, Object[] params) {
        int length = params.length;
        // Needs two or three parameters, and the first must be a ScriptMember. params[1] is the
        // attribute looked up on that member.
        if (length > 3 || length < 2) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramSizeError"), new Object[]{"F_MbrAttr"});
        }

        if (!(params[0] instanceof ScriptMember)) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"), new Object[]{});
        }

        ScriptMember scriptMember = (ScriptMember) params[0];
        return scriptMember.__getUndefinedElement(params[1]);
    }

    /**
     * Arguments are a member, a relation keyword, then property/value pairs, so the count must be
     * even and at least 4. The related members are kept when every pair matches: an array value
     * matches by containment using equals, and any other value by comparing toString results.
     * Example: (m, "children", "p", 2) keeps the children whose property p prints as "2", whereas
     * an array value of [2] needs an equal object. The result is null, not an empty array, when
     * nothing matches.
     */
    public static Object FMbrList(Object[] params) {

        int length = params.length;
        if (length < 4 || length % 2 != 0) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramSizeError"), new Object[]{"F_MbrList"});
        }

        Set<String> scope = Sets.newHashSet("base", "children", "descendant", "hierarchy");
        Set<String> entityScope = Sets.newHashSet("validbase", "validchildren", "validdescendant");
        if (!(params[0] instanceof ScriptMember)) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"), new Object[]{});
        }

        // Entity members may use the valid* keywords as well as the common four. Other members may
        // use only the common four.
        if (params[0] instanceof ScriptMemberEntityNode && !entityScope.contains(params[1].toString().trim().toLowerCase()) && !scope.contains(params[1].toString().trim().toLowerCase())) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"), new Object[]{});
        }

        if ((!(params[0] instanceof ScriptMemberEntityNode)) && (!scope.contains(params[1].toString().trim().toLowerCase()))) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"), new Object[]{});
        }


        ScriptMember scriptMember = (ScriptMember) params[0];
        ScriptMember[] members = null;
        List<ScriptMember> res = new ArrayList<>(10);
        // The keyword is trimmed and lower-cased exactly as in the checks above, so " Base"
        // selects base.
        switch (params[1].toString().trim().toLowerCase()) {
            case "base":
                members = scriptMember.base();
                break;
            case "children":
                members = scriptMember.children();
                break;
            case "descendant":
                members = scriptMember.descendant();
                break;

            case "hierarchy":
                members = scriptMember.hierarchy();
                break;
            case "validbase":
                members = ((ScriptMemberEntityNode) scriptMember).validBase();
                break;
            case "validchildren":
                members = ((ScriptMemberEntityNode) scriptMember).validChildren();
                break;
            case "validdescendant":
                members = ((ScriptMemberEntityNode) scriptMember).validDescendant();
                break;
        }

        if (members != null) {
            List<Pair<String, Object>> lists = new ArrayList<>(4);
            // Pairs start at index 2. The even-count check guarantees that i + 1 is in range.
            for (int i = 2; i < params.length; i = i + 2) {
                lists.add(Pair.of(params[i].toString(), params[i + 1]));
            }
            for (ScriptMember member : members) {
                boolean flag = true;
                for (Pair<String, Object> pair : lists) {
                    Object o = member.__getUndefinedProperty(pair.getLeft());
                    // A member without the property fails that pair instead of comparing against
                    // null.
                    if (o == null) {
                        flag = false;
                        break;
                    }
                    if (pair.getRight().getClass().isArray() && !Arrays.asList((Object[]) pair.getRight()).contains(o)) {
                        flag = false;
                        break;
                    }
                    if ((!pair.getRight().getClass().isArray()) && !Objects.equals(o.toString(), pair.getRight().toString())) {
                        flag = false;
                        break;
                    }

                }

                if (flag) {
                    res.add(member);
                }
            }
        }

        return res.isEmpty() ? null : res.toArray(new ScriptMember[0]);
    }

    /**
     * Needs exactly four parameters: a full dimension number, a child number, a parent number and
     * a relation keyword. The dimension is checked against the map's values, so a short number is
     * rejected. An unknown keyword returns false instead of throwing.
     */
    public static Object FIsHierarchy(IOutline outline, Object[] params) {
        int length = params.length;
        if (length != 4) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramSizeError"), new Object[]{"F_IsHierarchy"});
        }

        String modelNum = outline.getModelNum();
        Map<String, String> numberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);

        if (!numberMap.containsValue(params[0].toString())) {
            throw new BizRuleException(ResManager.loadKDString("F_IsHierarchy函数指定了无效的维度编码。", "ScriptBuiltinHelper_6", "fi-bcm-computing", new Object[0]));
        }
        ScriptDimension dimension = ScriptDimension.create(params[0].toString(), outline.getBuiltin().getOlapConnection(), outline);
        String child = params[1].toString().trim();
        String parent = params[2].toString().trim();
        String type = params[3].toString().trim().toLowerCase();
        switch (type) {
            case "base":
                return dimension.isBase(child, parent);
            case "children":
                return dimension.isChild(child, parent);
            case "descendant":
                return dimension.isDescendant(child, parent);
            case "hierarchy":
                return dimension.isHierarchy(child, parent);
            case "validbase":
                return dimension.isValidBase(child, parent);
            case "validchildren":
                return dimension.isValidChild(child, parent);
            case "validdescendant":
                return dimension.isValidDescendant(child, parent);
            default:
                return false;
        }
    }

    /**
     * Needs exactly three parameters. The context's runtime scope may not filter the change-type
     * dimension, and it is passed on with the parameters.
     */
    public static void FTrans(IOutline outline, Object[] params) {
        int length = params.length;
        if (length != 3) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramSizeError"), new Object[]{"F_Trans"});
        }
        ScopeInfo info = outline.getComputingContext().getRuntimeScope(null);
        if (!info.getFilters().isEmpty()) {
            boolean match = info.getFilters().stream()
                    .anyMatch(e -> DimTypesEnum.CHANGETYPE.getNumber().equals(e.getName()));
            if (match) {
                throw new BizRuleException(ResManager.loadKDString("F_Trans函数不能指定变动类型维度。", "ScriptBuiltinHelper_7", "fi-bcm-computing", new Object[0]));
            }
        }
        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "FTrans", new Object[]{outline, info, params});
    }

    public static void FReclass(IOutline outline, Object[] params) {
        int length = params.length;
        // Only an even count is required, so zero parameters pass. The runtime scope is passed on
        // unchecked.
        if (length % 2 != 0) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramSizeError"), new Object[]{"F_Reclass"});
        }
        ScopeInfo info = outline.getComputingContext().getRuntimeScope(null);
        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "FReclass", new Object[]{outline, info, params});
    }

    public static Object getCheckRecordInfo(IOutline outline, Object[] params) {
        // Needs exactly one parameter.
        if (params.length != 1) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramSizeError"), new Object[]{"getCheckRecordInfo"});
        }
        return InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "getCheckRecordInfo", new Object[]{outline, params});
    }

    public static void updateCheckRecordInfo(IOutline outline, Object[] params) {
        // Needs at least one parameter; there is no upper limit.
        if (params.length == 0) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramSizeError"), new Object[]{"updateCheckRecordInfo"});
        }
        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper", "updateCheckRecordInfo", new Object[]{outline, params});
    }


}
