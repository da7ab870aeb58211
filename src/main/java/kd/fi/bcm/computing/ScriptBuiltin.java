/*
 * Implements the built-in functions that business-rule scripts call, with each instance tied to
 * one OLAP connection, the script's argument map and an outline that supplies the model number,
 * computing context and script executor. The calculation functions compute, computeSerial, xSyn
 * and copy turn FEL lambda expressions into computing commands tagged with a source measure. All
 * of them except copy queue their commands as levels in one shared BatchCommandInfo between
 * beginBatch and endBatch, and that queue is also flushed once it holds 512 levels. The value
 * functions evalOld, eval, save and getCellSet build select or save commands from a scope; eval
 * and save first combine that scope with the runtime scope. The remaining functions validate their
 * arguments and delegate to helper classes, to a static script cache, or to business services
 * reached by reflection or service dispatch.
 */
package kd.fi.bcm.computing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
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
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.param.ConvertParam;
import kd.fi.bcm.common.msservice.param.MergeControlParam;
import kd.fi.bcm.common.trace.OlapComTraceUtil;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.OlapMeasureHandleUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.computing.adjust.JLScopeInfo;
import kd.fi.bcm.computing.bizabout.AboutFormulaServer;
import kd.fi.bcm.computing.bizabout.cach.ScriptCache;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.bizrule.formula.BizRuleInvFormulaHelper;
import kd.fi.bcm.computing.bizrule.formula.BizRuleTranslateFormulaHelper;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.ScriptAgg;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptCellSet;
import kd.fi.bcm.computing.member.ScriptMemberPeriodNode;
import kd.fi.bcm.computing.member.ScriptMemberYearNode;
import kd.fi.bcm.computing.model.WhenFilterItem;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.computing.util.BizRuleUtil;
import kd.fi.bcm.computing.util.EntityVersioningUtil;
import kd.fi.bcm.computing.util.OlapQueryHelper;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import kd.fi.bcm.computing.util.ScriptBuiltinHelper;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

import org.apache.commons.lang3.tuple.Pair;
import org.mozilla.javascript.NativeObject;

/**
 * 平台内置全局方法
 */
public class ScriptBuiltin {

    /**
     * Receives the debug message when evalOld cannot read a rate field, and the info message
     * listing shareJournal's per-entry errors.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ScriptBuiltin.class);

    /**
     * Resource project key passed with every ResManager.loadKDString lookup in this class, so
     * localized messages resolve against this module's resources.
     */
    private static final String FI_BCM_COMPUTING = "fi-bcm-computing";

    /**
     * Tracing and audit keys. Within this class only tracer_type_compute is read, and it serves as
     * both span name and span type in executeOlapCommand.
     */
    public static final String tracer_type = "olap";
    public static final String tracer_type_compute = "olap-compute";
    public static final String audit_name = "olap_cost";
    public static final String tracer_dbroutekey = "route";
    public static final String tracer_parameter = "parameter";
    public static final String tracer_sql = "sql";


    /**
     * Upper bound that getCellSet checks after the query has run: a result of 100,000 cells is
     * returned, while 100,001 cells throws IllegalArgumentException.
     */
    public static final int cellSet_max_count = 100_000;

    /**
     * Connection on which every select, save and computing command of this instance runs; it is
     * also handed to ScriptAgg, ScriptCellSet and ScriptDimension.
     */
    private final OlapConnection olapConnection;
    /**
     * Script argument map; this class reads the keys ruleInternal, sourceType, FLOCK, ctx and
     * ruleid from it. Several methods declare a parameter that is also named args, and that
     * parameter hides this field inside them.
     */
    private final Map<String, Object> args;
    /**
     * Supplies the model number, the computing context with its runtime scope and scope items, and
     * the script executor used by importScriptLib.
     */
    private final IOutline outline;

    /**
     * Entity, year, period and scenario: the dimensions that runConvert and runConsolidate resolve
     * to a single member id, using only the first value of the scope filter.
     */
    private static Set<String> dims = Sets.newHashSet(PresetConstant.ENTITY_DIM,
            PresetConstant.FY_DIM,
            PresetConstant.PERIOD_DIM,
            PresetConstant.SCENE_DIM);


    /**
     * Maps the same four dimensions to their short numbers. supplyQueryParams walks these keys to
     * fill in any of them that getConAttr's dimension string leaves out.
     */
    private static Map<String, String> NUM_SHORT_MAP = new HashMap<>(4);

    static {
        NUM_SHORT_MAP.put(PresetConstant.ENTITY_DIM,
                DimTypesEnum.ENTITY.getShortNumber());
        NUM_SHORT_MAP.put(PresetConstant.FY_DIM,
                DimTypesEnum.YEAR.getShortNumber());
        NUM_SHORT_MAP.put(PresetConstant.PERIOD_DIM,
                DimTypesEnum.PERIOD.getShortNumber());
        NUM_SHORT_MAP.put(PresetConstant.SCENE_DIM,
                DimTypesEnum.SCENARIO.getShortNumber());
    }

    /**
     * Static, so one cache is shared by every ScriptBuiltin instance in the JVM; setCache,
     * loadOrCache and getFromCache all go through it.
     */
    private static ScriptCache cache = new ScriptCache();

    /**
     * Levels queued by compute and sendComputingCommand while batch mode is on.
     * batchExecuteComputingCommand runs them as one command and then empties the list, so this
     * same object is reused across batches.
     */
    private final BatchCommandInfo batchCommands = new BatchCommandInfo();
    /**
     * True between beginBatch and endBatch; decides whether computing commands are queued in
     * batchCommands or executed immediately.
     */
    private boolean beginBatch = false;
    /**
     * The six dimensions taken from the rule's context; clear rejects any scope that names one of
     * them.
     */
    private static Set<String> ruleDims = Sets.newHashSet(PresetConstant.ENTITY_DIM,
            PresetConstant.FY_DIM,
            PresetConstant.PERIOD_DIM,
            PresetConstant.SCENE_DIM,
            PresetConstant.PROCESS_DIM,
            PresetConstant.CURRENCY_DIM);
    /**
     * Second watch logger, built with the extra true flag; logIgnoreVerifyCommand writes its
     * warning here.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ScriptBuiltin.class);

    /**
     * Process members for which copy requires a named source entity to be written in parent_child
     * form, that is, containing an underscore.
     */
    public static final List<String> SPECIAL_PROCESS = Arrays.asList("ADJ", "ARPT", "CADJ", "PRPT", "EJE", "CC", "CCADJ", "CCTotal");

    /**
     * Processes for which shareJournal shares to the parent of the current entity instead of the
     * entity itself. These are also the only processes allowed when the current entity is a leaf.
     */
    private static final Set<String> PARENT_JOURNAL_BPS = Sets.newHashSet("ADJ", "CADJ", "EJE", "CCADJ");

    /**
     * Processes for which shareJournal requires the current entity to be a non-leaf node and
     * different from the source entity.
     */
    private static final Set<String> MERGE_JOURNAL_BPS = Sets.newHashSet("ERAdj", "RAdj", "DADJ", "DEJE");

    /**
     * 如果变量的前面存在双引号说明是字符串处理， 则不进行替换
     */
    private static final Pattern PERIOD_REG = Pattern.compile("(?<=[',\\s])(?:P|Period)[.@](?:LastPeriod|CurrentPeriod)(?=[',\\s])");
    /**
     * Counterpart of PERIOD_REG for FY or Year, followed by @ or a dot and then LastYear or
     * CurrentYear. Both patterns need a single quote, comma or whitespace right before and right
     * after the token. So the token matches inside v('FY@CurrentYear,...'), but a token at the
     * very start or very end of the text does not.
     */
    private static final Pattern YEAR_REG = Pattern.compile("(?<=[',\\s])(?:FY|Year)[.@](?:LastYear|CurrentYear)(?=[',\\s])");


    /**
     * Only stores the three collaborators; nothing is queried until a built-in is invoked, and
     * batch mode starts off.
     */
    public ScriptBuiltin(OlapConnection olapConnection, Map<String, Object> args, IOutline outline) {
        this.olapConnection = olapConnection;
        this.args = args;
        this.outline = outline;
    }

    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    public IOutline getOutline() {
        return outline;
    }

    /**
     * Lets scripts allocate Java arrays that the addString overloads then fill by index; an
     * out-of-range index throws ArrayIndexOutOfBoundsException.
     */
    public String[] createStringArray(int size) {
        return new String[size];
    }

    public void addString(String[] array, int index, String value) {
        array[index] = value;
    }

    /**
     * Stores the dimension's number, so one array can mix plain strings, dimensions and members.
     */
    public void addString(String[] array, int index, ScriptDimension value) {
        array[index] = value.getNumber();
    }

    /**
     * Stores the member qualified by its dimension as dimension@member; for example, member A100
     * of dimension Account becomes Account@A100.
     */
    public void addString(String[] array, int index, ScriptMember value) {
        array[index] = value.getDimension().getNumber() + "@" + value.getNumber();
    }

    /**
     * Plain String.split, so the second argument is a regular expression: a separator such as a
     * dot or a pipe must be escaped, and trailing empty pieces are dropped.
     */
    public String[] split(String s, String regex) {
        return s.split(regex);
    }

    public Object[] createObjectArray(int size) {
        return new Object[size];
    }

    /**
     * Finds the scope a script passed, either directly or as the first element of an argument
     * array. Any other shape, including an array whose first element is not a ScopeInfo, yields
     * null.
     */
    public ScopeInfo getScopeInfo(Object params) {
        if (params == null) {
            return null;
        }

        if (params instanceof ScopeInfo) {
            return (ScopeInfo) params;
        }

        if (params.getClass().isArray()) {
            if (((Object[]) params).length > 0 && ((Object[]) params)[0] instanceof ScopeInfo) {
                Object[] objects = (Object[]) params;
                return (ScopeInfo) objects[0];
            }
        }

        return null;
    }

    /**
     * Normalizes script arguments into an array whose first element is the runtime scope, so that
     * callers can read the scope at index 0 and the rest as plain values.
     */
    public Object[] transParamsWithScope(Object params) {
        if (params == null) {
            // No arguments: the result holds only the runtime scope derived from an empty local
            // scope.
            return new Object[]{outline.getComputingContext().getRuntimeScope(null)};
        }

        if (params instanceof ScopeInfo) {
            // A lone ScopeInfo is merged into the runtime scope through getRuntimeScope rather
            // than passed on as it is.
            return new Object[]{outline.getComputingContext().getRuntimeScope(((ScopeInfo) params))};
        }

        // Arrays are flattened one level: nested arrays and collections are spread in place, and
        // every ScopeInfo is turned into a runtime scope. Example: ["a", [1, 2]] becomes ["a", 1,
        // 2] and then gains the default runtime scope at index 0.
        if (params.getClass().isArray()) {
            Object[] args = (Object[]) params;
            List<Object> trans = new ArrayList<>(args.length);
            for (Object o : args) {
                if (o instanceof ScopeInfo) {
                    trans.add(outline.getComputingContext().getRuntimeScope(((ScopeInfo) o)));
                } else if (o != null && o.getClass().isArray()) {
                    Collections.addAll(trans, (Object[]) o);
                } else if (o instanceof Collection) {
                    trans.addAll((Collection<?>) o);
                } else {
                    trans.add(o);
                }
            }
            // A default runtime scope is prepended only when the first element is not already a
            // scope. An empty input array stays empty and gets no scope at all.
            if (!trans.isEmpty() && !(trans.get(0) instanceof ScopeInfo)) {
                trans.add(0, outline.getComputingContext().getRuntimeScope(null));
            }
            return trans.toArray();
        }
        // Any single non-array value ends up second, after the default runtime scope.
        return new Object[]{outline.getComputingContext().getRuntimeScope(null), params};
    }

    /**
     * Runs each FEL expression as its own computing command in its own Level, in the order given,
     * whereas compute puts all expressions into one command. The X1 source type is not used here;
     * only xSyn sets it.
     */
    @KSMethod
    public void computeSerial(String engineType, String mainDimension, ScopeInfo scopeInfo, String... expressions) {
        sendComputingCommand(engineType, mainDimension, scopeInfo, expressions, false);
    }

    /**
     * Shared by computeSerial and xSyn. It checks the scope against the context, rewrites process
     * members and virtual period and year members, and builds one command per expression tagged
     * with a source measure. It then either queues the levels in the open batch or executes them
     * right away.
     */
    private void sendComputingCommand(String engineType, String mainDimension, ScopeInfo scopeInfo, String[] expressions, boolean isXSyn) {
        // A null expression array fails here, before any context check or command construction.
        Objects.requireNonNull(expressions);

        if (StringUtils.isEmpty(engineType)) {
            engineType = "fel";
        }

        ComputingContext computingContext = outline.getComputingContext();

        // Both context checks run before anything is built or queued, so a rejected call leaves
        // the open batch unchanged.
        computingContext.checkHasModifiedGlobalScopeInfo(scopeInfo);

        computingContext.verifyCanExecuteRule();

        // Outside a batch, a fresh BatchCommandInfo collects this call's levels and is executed at
        // the end. Inside a batch, the shared batchCommands grows instead.
        BatchCommandInfo commands = beginBatch ? batchCommands : new BatchCommandInfo();

        // Rewrites the scope's Process filter in place, so the caller's ScopeInfo also sees EIRpt
        // as IRpt and ERAdj as RAdj afterwards.
        handleProcess(scopeInfo);

        // Resolves tokens such as P@LastPeriod before parsing, so LambdaParser receives concrete
        // member numbers in their place.
        expressions = replaceVirtualMem(expressions);

        ComputingCommandInfo command = null;
        AbstractLambdaExpressionItem item = null;
        for (String expression : expressions) {
            command = new ComputingCommandInfo();
            // Each command gets the same filter collection object from the scope; the cast
            // requires getFilters to return a List.
            command.setFilter((List<DimensionFilterItem>) scopeInfo.getFilters());
            command.setMainDimName(mainDimension);
            command.setMainMeaName("FMONEY");
            item = new FelLambdaExpressionItem();
            // LambdaParser yields the assignment target as the left part and the formula as the
            // right part; only the formula is passed through joinRound.
            Pair<String, String> pair = LambdaParser.parseExpression(expression);
            item.setExpressLeft(pair.getLeft());
            item.setExpression(computingContext.joinRound(pair.getRight()));
            command.getExpressionItems().add(item);
            // xSyn forces the X1 source type. Otherwise the source type is ruleInternal when it is
            // an Integer, and null in every other case.
            if (isXSyn) {
                OlapCommandUtil.addSourceMeasure(outline.getModelNum(), command, OlapSourceEnum.X1.getType());
            } else {
                OlapCommandUtil.addSourceMeasure(outline.getModelNum(), command,
                        args.get("ruleInternal") instanceof Integer ? (Integer) args.get("ruleInternal") : null);
            }
            Level level = new Level();
            level.addCommand(command);
            commands.addLevel(level);
        }


        // Non-batch calls execute immediately; in batch mode the levels wait in batchCommands.
        if (!beginBatch) {
            executeOlapCommand(commands);
        }

        // Acts only in batch mode, where it flushes the queue once the queue reaches 512 levels.
        submitOlapCommand();

        // Writes the scope and expressions to the log only when the context reports that
        // verification was skipped.
        logIgnoreVerifyCommand(computingContext, scopeInfo, expressions);
    }

    /**
     * Builds a single computing command that holds every expression. Unlike sendComputingCommand,
     * it does not resolve virtual period or year members.
     */
    @KSMethod
    public void compute(String engineType, String mainDimension, ScopeInfo scopeInfo, String... expressions) {
        if (StringUtils.isEmpty(engineType)) {
            engineType = "fel";
        }

        ComputingContext computingContext = outline.getComputingContext();

        computingContext.checkHasModifiedGlobalScopeInfo(scopeInfo);

        computingContext.verifyCanExecuteRule();

        ComputingCommandInfo command = new ComputingCommandInfo();

        handleProcess(scopeInfo);

        command.setFilter((List<DimensionFilterItem>) scopeInfo.getFilters());
        command.setMainDimName(mainDimension);
        // A non-null FLOCK argument switches the main measure from FMONEY to FLOCK; the argument's
        // value itself is not inspected.
        if (args.get("FLOCK") != null) {
            command.setMainMeaName("FLOCK");
        } else {
            command.setMainMeaName("FMONEY");
        }
        // Source type precedence: ruleInternal when present, and it must then be an Integer or the
        // cast throws ClassCastException; else sourceType if it is an Integer; else null. Example:
        // no ruleInternal and sourceType 3 give 3; neither key gives null.
        Integer type = args.get("ruleInternal") == null
                ? (args.get("sourceType") instanceof Integer ? (Integer) args.get("sourceType") : null)
                : (Integer) args.get("ruleInternal");

        OlapCommandUtil.addSourceMeasure(outline.getModelNum(), command, type);

        // Each expression becomes one lambda item of the same command; the left part is its target
        // and the right part is its formula wrapped by joinRound.
        for (String expression : expressions) {
            AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
            Pair<String, String> pair = LambdaParser.parseExpression(expression);
            item.setExpressLeft(pair.getLeft());
            item.setExpression(computingContext.joinRound(pair.getRight()));
            command.getExpressionItems().add(item);
        }

        // In batch mode the command is queued as its own Level; otherwise it runs at once, outside
        // any BatchCommandInfo.
        if (beginBatch) {
            Level level = new Level();
            level.addCommand(command);
            batchCommands.addLevel(level);
        } else {
            executeOlapCommand(command);
        }

        submitOlapCommand();

        logIgnoreVerifyCommand(computingContext, scopeInfo, expressions);
    }

    /**
     * Runs a command that returns no result set inside a compute trace span. Try-with-resources
     * closes the span even when execution throws, and the trace id carries the script line
     * currently executing.
     */
    public void executeOlapCommand(CommandInfo command) {

        try (TraceSpan ts = Tracer.create(tracer_type_compute, tracer_type_compute)) {
            OlapCommand cmd = new OlapCommand(olapConnection, command);
            OlapComTraceUtil.setTraceId(command, BizRuleUtil.getScriptLine());
            cmd.executeNonQuery();
        }
    }

    /**
     * Leaves a trace whenever a rule runs with verification ignored; the scope is printed after
     * handleProcess has rewritten it.
     */
    private void logIgnoreVerifyCommand(ComputingContext computingContext, ScopeInfo scopeInfo, String... expressions) {
        if (computingContext.isIgnoreVerify()) {
            log.warn("ignore biz rule verify warn;runScope-->" + scopeInfo.toString() + ";runExprs-->" + Arrays.toString(expressions));
        }
    }

    /**
     * Flush threshold for batch mode: with 511 queued levels nothing happens. The call that brings
     * the count to 512 executes the whole queue and clears it, and batch mode stays on.
     */
    private void submitOlapCommand() {
        if (beginBatch && batchCommands.getLevels().size() >= 512) {
            batchExecuteComputingCommand();
        }
    }

    /**
     * Maps the Process values EIRpt to IRpt and ERAdj to RAdj; other values and other dimensions
     * are untouched. replaceAll edits the filter's own list, so that list must be modifiable, and
     * a null scope is ignored.
     */
    private void handleProcess(ScopeInfo scope) {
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

    private String handleProcess(String expression) {
        expression = expression.replaceAll("@EIRpt", "@IRpt");
        expression = expression.replaceAll("@ERAdj", "@RAdj");
        return expression;
    }

    /**
     * Aggregation is handled entirely by a new ScriptAgg built on this instance's connection and
     * outline.
     */
    @KSMethod
    public void agg(ScopeInfo scopeInfo, String... memberNames) {
        ScriptAgg scriptAgg = new ScriptAgg(olapConnection, outline);
        scriptAgg.agg(scopeInfo, memberNames);
    }

    /**
     * Builds a scope from the script arguments and stamps it with the current model number.
     */
    @KSMethod
    public ScopeInfo create(Object... scopeInfo) {
        ScopeInfo info = ScopeInfo.create(scopeInfo);
        info.setModelNum(outline.getModelNum());
        return info;
    }

    /**
     * Same as create but for XDMScopeInfo, which getCellSet refuses as its range.
     */
    @KSMethod
    public XDMScopeInfo XDMScope(Object[] scopeInfo) {
        XDMScopeInfo info = XDMScopeInfo.create(scopeInfo);
        info.setModelNum(outline.getModelNum());
        return info;
    }

    /**
     * Builds a JLScopeInfo from any number of scope arguments and stamps it with the model number;
     * queryJournal takes a scope of this type.
     */
    @KSMethod
    public JLScopeInfo JLScope(Object... scopeInfos) {
        JLScopeInfo info = new JLScopeInfo(scopeInfos);
        info.setModelNum(outline.getModelNum());
        return info;
    }

    /**
     * Single-argument form; wraps the argument in an array and delegates to the varargs overload.
     */
    @KSMethod
    public JLScopeInfo JLScope(Object scopeInfo) {
        return JLScope(new Object[]{scopeInfo});
    }

    /**
     * 合并复合数据集返回的pagescope和公式中的scope, 使调用scope中的pagescope与公式中的的scope中的同名的维度不同时存在
     */
    @KSMethod
    public ScopeInfo mergeScope(ScopeInfo scope, ScopeInfo pageIncomeScope, String expression) {
        // Starts from all of scope's filters, then adds the page-scope dimensions that neither the
        // formula nor scope already names. Example: scope {Account}, page scope {Entity, Account,
        // Period}, expression containing Entity@E1. Entity is dropped because the formula names
        // it, Account because scope already has it, and only a copy of Period is added.
        ScopeInfo newScope = new ScopeInfo();
        newScope.setModelNum(outline.getModelNum());
        // The result shares scope's DimensionFilterItem objects, while page-scope items are copied
        // into new ones.
        newScope.getFilters().addAll(scope.getFilters());
        if (pageIncomeScope != null) {
            Collection<DimensionFilterItem> filters = pageIncomeScope.getFilters();
            for (DimensionFilterItem filterItem : filters) {
                String dimNumber = filterItem.getName();
                // The formula counts as naming a dimension when it contains the dimension number
                // directly followed by a dot or @; the empty branch is that exclusion.
                if (expression.contains(dimNumber + ".") || expression.contains(dimNumber + "@")) {
                    //公式中使用了某个维度，需要排除复合数据集返回的pagescope的这个维度传入
                } else {
                    boolean match = scope.getFilters().stream().map(DimensionFilterItem::getName).anyMatch(name -> name.equals(dimNumber));
                    if (!match) {
                        DimensionFilterItem item = new DimensionFilterItem();
                        item.setName(dimNumber);
                        item.getValues().addAll(filterItem.getValues());
                        newScope.getFilters().add(item);
                    }
                }
            }
        }

        return newScope;
    }

    @KSMethod
    public Object evalOld(ScopeInfo scopeInfo, String expression, Object defValue) {
        // Merges the dimensions parsed from the expression into the scope, then keys the filters
        // by dimension name; Collectors.toMap throws IllegalStateException if two filters share a
        // name.
        scopeInfo = ScopeInfo.mergeScope(expression, scopeInfo, outline.getModelNum());
        Map<String, List<String>> map = scopeInfo.getFilters().stream()
                .collect(Collectors.toMap(DimensionFilterItem::getName, DimensionFilterItem::getValues));
        List<String> orgList = map.get("Entity");
        boolean isQueryRate = false;
        // A rate lookup is considered only when the model parameter isQueryRateFromOlap is off and
        // exactly one Entity is given; otherwise the value comes from the cube.
        boolean isQueryRateFromOlap = ParamSettingServiceHelper.getBoolean(MemberReader.findModelIdByNum(outline.getModelNum()), "isQueryRateFromOlap");
        // 汇率组织下的成员从汇率资料取数
        if (!isQueryRateFromOlap && orgList.size() == 1) {
            // Members whose direct parent is RateEntity are read from the exchange rate data
            // rather than from the cube.
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), orgList.get(0));
            if (orgNode.getParent() != null && "RateEntity".equals(orgNode.getParent().getNumber())) {
                isQueryRate = true;
            }
        }
        if (isQueryRate) {
            Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
            String rateOrgNumber = orgList.get(0);
            List<String> sceneList = map.get("Scenario");
            // An empty scenario list gives an empty scenario number, which skips the lookup and
            // returns zero.
            String sceneNumber = sceneList.size() > 0 ? sceneList.get(0) : "";
            if (StringUtils.isNotEmpty(rateOrgNumber) && StringUtils.isNotEmpty(sceneNumber)) {
                // The rate services are called reflectively by class and method name;
                // isInRateShare decides which query is used.
                Boolean isInRateShare = (Boolean) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper",
                        "isInRateShare", new Object[]{modelId, rateOrgNumber, sceneNumber});
                Map<String, DynamicObject> exchangeRateData;
                if (isInRateShare) {
                    // The shared-scene query takes no scenario set, unlike batchQueryExchangeRate
                    // below; every other set comes from the merged scope.
                    exchangeRateData = (Map<String, DynamicObject>) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper",
                            "batchQueryExchangeRateForShareScene",
                            new Object[]{modelId, Sets.newHashSet(map.get("Entity")), Sets.newHashSet(map.get("Year")),
                                    Sets.newHashSet(map.get("Period")), Sets.newHashSet(map.get("Process")),
                                    Sets.newHashSet(map.get("Currency"))});
                } else {
                    exchangeRateData = (Map<String, DynamicObject>) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper",
                            "batchQueryExchangeRate",
                            new Object[]{modelId, Sets.newHashSet(map.get("Entity")),
                                    Sets.newHashSet(map.get("Scenario")), Sets.newHashSet(map.get("Year")),
                                    Sets.newHashSet(map.get("Period")), Sets.newHashSet(map.get("Process")),
                                    Sets.newHashSet(map.get("Currency"))});
                }
                // Exactly one non-null rate record must match; zero records or several records
                // return the default value instead.
                if (exchangeRateData.size() == 1 && exchangeRateData.values().toArray()[0] != null) {
                    DynamicObject rateDy = (DynamicObject) exchangeRateData.values().toArray()[0];
                    List<String> accountNumberList = map.get("Account");
                    String rateAccountNumber = "";
                    // The rate field comes from the Account member when there is exactly one. With
                    // none or several, an empty account number is passed to getRateAccountField.
                    if (accountNumberList != null && accountNumberList.size() == 1) {
                        rateAccountNumber = accountNumberList.get(0);
                    }
                    String rateAccountField = (String) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper",
                            "getRateAccountField", new Object[]{rateAccountNumber});
                    // Trailing zeros are stripped, so a stored 6.500000 returns 6.5. Any failure,
                    // such as a missing field, is logged at debug level and yields zero.
                    try {
                        return new BigDecimal(rateDy.getBigDecimal(rateAccountField).stripTrailingZeros().toPlainString());
                    } catch (Exception e) {
                        logger.debug(String.format(ResManager.loadKDString("规则获取汇率科目%1$s不存在对应的属性%2$s, 请检查基础资料%3$s。", "ScriptBuiltin_61", FI_BCM_COMPUTING, new Object[0]),
                                rateAccountNumber, rateAccountField, "bcm_exchagerate"));
                        return BigDecimal.ZERO;
                    }
                }
                return defValue;
            }
            return BigDecimal.ZERO;
        }
        // Cube path: every dimension is both selected and filtered, the measure is the money
        // field, and a top limit of 2 is enough to tell a unique hit from several.
        SelectCommandInfo commandInfo = new SelectCommandInfo();
        map.forEach((k, v) -> {
            commandInfo.addDims(new String[]{k});
            commandInfo.addFilter(k, v.toArray(new String[0]));
        });
        commandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        commandInfo.setTop(2);
        List<Map<String, Object>> resultList = OlapQueryHelper.queryData(commandInfo, olapConnection);
        if (resultList.size() == 1 && resultList.get(0) != null) {
            Map<String, Object> result = resultList.get(0);
            Object o = result.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
            // Numbers come back as BigDecimal built from their string form, null becomes the
            // default value, and any other object is returned unchanged.
            return o instanceof Number ? new BigDecimal(o.toString()) : o == null ? defValue : o;
        } else if (resultList.size() > 1) {
            // Two rows mean the scope does not pin down a single cell, which is reported as an
            // error rather than resolved by picking one row.
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("v函数“%1$s”的取数结果不唯一，请检查维度组合定义“%2$s”。", "ScriptBuiltin_5", FI_BCM_COMPUTING, new Object[0]),
                    expression, scopeInfo
            ));
        }
        return defValue;
    }

    /**
     * Reads one money cell for a scope that complements the runtime scope; the combined scope must
     * fix every model dimension to exactly one member.
     */
    public Object eval(ScopeInfo scopeInfo, Object defaultValue) {
        ScopeInfo targetScope = getTargetScope(scopeInfo);
        Collection<DimensionFilterItem> targetFilters = targetScope.getFilters();
        SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
        targetFilters.forEach(f -> {
            String key = f.getName();
            List<String> values = f.getValues();
            // A dimension with several members or with none is rejected with the same message,
            // before any query runs.
            if (values.size() > 1) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("v函数中维度[%1$s]%2$s", "ScriptBuiltin_6", FI_BCM_COMPUTING, FI_BCM_COMPUTING), key, targetScope));
            }
            if (values.isEmpty()) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("v函数中维度[%1$s]%2$s", "ScriptBuiltin_6", FI_BCM_COMPUTING, FI_BCM_COMPUTING), key, targetScope));
            }
            selectCommandInfo.addFilter(key, values.toArray(new String[0]));
        });
        selectCommandInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        List<Map<String, Object>> resultList = OlapQueryHelper.queryData(selectCommandInfo, olapConnection);
        if (resultList.size() == 1 && resultList.get(0) != null) {
            Map<String, Object> result = resultList.get(0);
            Object measure = result.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
            if (measure == null) {
                // A row whose measure is null returns the default, with a numeric default
                // converted to BigDecimal; for example, Integer 0 becomes BigDecimal 0.
                return defaultValue instanceof Number ? new BigDecimal(defaultValue.toString()) : defaultValue;
            }
            if (measure instanceof BigDecimal) {
                return measure;
            }
            return measure instanceof Number ? new BigDecimal(measure.toString()) : measure;
        } else if (resultList.size() > 1) {
            // Several rows are reported with the caller's original scope, not the merged one.
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("v函数取数结果不唯一，请检查scope:%s。", "ScriptBuiltin_7", FI_BCM_COMPUTING), scopeInfo));
        }
        // No row: a null default stays null, and a numeric default becomes BigDecimal.
        if (defaultValue == null) {
            return null;
        }
        return defaultValue instanceof Number ? new BigDecimal(defaultValue.toString()) : defaultValue;
    }

    /**
     * Dispatches by argument shape. More than two arguments are trimmed and joined by commas into
     * one expression, skipping nulls, and evaluated with no default. One or two arguments go to
     * evalOld when the first is a string, or to eval when it is a ScopeInfo, with the second
     * argument as the default.
     */
    @KSMethod
    public Object evalNew(Object[] args) {
        if (args.length > 2) {
            // Example: (" Entity@E1", "Account@A1", "P@M_M01") becomes
            // "Entity@E1,Account@A1,P@M_M01".
            StringJoiner joiner = new StringJoiner(",");
            for (Object arg : args) {
                if (arg != null) {
                    joiner.add(arg.toString().trim());
                }
            }
            return evalOld(outline.getComputingContext().getRuntimeScope(null), joiner.toString(), null);
        } else if (args.length > 0) {
            if (args[0] instanceof String) {
                return evalOld(outline.getComputingContext().getRuntimeScope(null), args[0].toString(),
                        args.length == 2 ? args[1] : null);
            } else if (args[0] instanceof ScopeInfo) {
                return eval((ScopeInfo) args[0], args.length == 2 ? args[1] : null);
            } else {
                throw new BizRuleException("params error");
            }
        } else {
            throw new BizRuleException("params missing");
        }
    }

    /**
     * BizRuleInvFormulaHelper validates the parameters, fills in defaults to build a dimension
     * map, and then computes the value from that map.
     */
    @KSMethod
    public Object inv(String dimStr, String typeStr) {
        Map<String, String> scope = BizRuleInvFormulaHelper.checkParamAndSetDefault(outline, dimStr, typeStr);
        return BizRuleInvFormulaHelper.getInvValue(outline, scope, typeStr);
    }

    /**
     * The caller's scope may only add dimensions that the runtime scope leaves open; naming any
     * fixed dimension throws. The two scopes are then merged by ScopeInfo.mergeReduce, and the
     * result must cover every model dimension.
     */
    private ScopeInfo getTargetScope(ScopeInfo scopeInfo) {
        ScopeInfo fixScope = outline.getComputingContext().getRuntimeScope(null);
        Collection<DimensionFilterItem> fixFilters = fixScope.getFilters();
        List<String> fixNames = fixFilters.stream().map(DimensionFilterItem::getName).collect(Collectors.toList());
        Collection<DimensionFilterItem> filters = scopeInfo.getFilters();
        filters.forEach(f -> {
            String key = f.getName();
            if (fixNames.contains(key)) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("FixScope已指定维度（%s），请检查scope:", "ScriptBuiltin_8", FI_BCM_COMPUTING), key) + scopeInfo);
            }
        });
        ScopeInfo targetScope = ScopeInfo.mergeReduce(scopeInfo, fixScope);
        checkIncludeAllDim(targetScope);
        return targetScope;
    }

    /**
     * Compares counts first: when the scope has as many filters as the model has dimensions, no
     * names are checked. Otherwise the first model dimension missing from the scope is reported;
     * for example, a model with ten dimensions and a scope of nine names the missing one.
     */
    private void checkIncludeAllDim(ScopeInfo scope) {
        Collection<String> dimNumbers = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).values();
        Collection<DimensionFilterItem> targetFilters = scope.getFilters();
        if (dimNumbers.size() != targetFilters.size()) {
            List<String> targetNames = targetFilters.stream().map(DimensionFilterItem::getName).collect(Collectors.toList());
            dimNumbers.forEach(dimNumber -> {
                if (!targetNames.contains(dimNumber)) {
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("维度指定不全，请设置维度“%1$s”成员值，%2$s。", "ScriptBuiltin_9", FI_BCM_COMPUTING, new Object[0]), dimNumber, scope));
                }
            });
        }
    }

    /**
     * Writes one value to the cell that the scope and the runtime scope pin down together; the
     * scope may not repeat a runtime-scope dimension.
     */
    public void save(ScopeInfo scopeInfo, Object value) {
        ScopeInfo targetScope = getTargetScope(scopeInfo);
        doSave(targetScope, value);
    }

    /**
     * Rounds the value, rewrites process members, requires one member per dimension, and writes a
     * single row through an OlapDataWriter tagged with the ruleInternal source measure.
     */
    private void doSave(ScopeInfo scopeInfo, Object value) {
        ComputingContext computingContext = outline.getComputingContext();
        // handleMeasure runs before executeRound, so rounding applies to the already converted
        // value.
        value = computingContext.executeRound(OlapMeasureHandleUtil.handleMeasure(value));
        computingContext.checkHasModifiedGlobalScopeInfo(scopeInfo);
        handleProcess(scopeInfo);
        Collection<DimensionFilterItem> targetFilters = scopeInfo.getFilters();
        List<String> dims = new ArrayList<>();
        List<String> dimMembers = new ArrayList<>();
        targetFilters.forEach(f -> {
            String key = f.getName();
            List<String> values = f.getValues();
            // Any dimension with zero or several members throws before the save command is built.
            if (values.size() == 1) {
                dims.add(key);
                dimMembers.add(values.get(0));
            } else {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("save函数指定的维度“%s”成员值不唯一，请检查维度组合定义。", "ScriptBuiltin_10", FI_BCM_COMPUTING, new Object[0]), key) + scopeInfo);
            }
        });
        SaveCommandInfo saveCommandInfo = new SaveCommandInfo();
        // The row layout follows the dimension order: the value first, then the members in filter
        // order. Example: filters Entity=E1 and Account=A1 give dimensions [Entity, Account] and
        // row [value, E1, A1].
        saveCommandInfo.setDimensions(dims.toArray(new String[0]));
        saveCommandInfo.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        OlapCommand cmd = new OlapCommand(olapConnection, saveCommandInfo);
        OlapComTraceUtil.setTraceId(saveCommandInfo, BizRuleUtil.getScriptLine());
        OlapCommandUtil.addSourceMeasure(computingContext.getOutline().getModelNum(), saveCommandInfo,
                args.get("ruleInternal") instanceof Integer ? (Integer) args.get("ruleInternal") : null);
        // Try-with-resources closes the writer after flush, even if setValues or flush throws.
        try (OlapDataWriter writer = cmd.CreateWriter()) {
            Object[] values = new Object[targetFilters.size() + 1];
            values[0] = value;
            for (int i = 1; i < targetFilters.size() + 1; i++) {
                values[i] = dimMembers.get(i - 1);
            }
            writer.setValues(values);
            writer.flush();
        }
    }

    /**
     * String form: the expression is parsed into a scope, passed through getRuntimeScope, checked
     * for full coverage and then saved. Unlike save(ScopeInfo), it does not reject dimensions that
     * the runtime scope also fixes.
     */
    public void save(String crossExpress, Object value) {
        ScopeInfo filterScope = ScopeInfo.parserScopeExpr(crossExpress, outline.getModelNum());
        filterScope = outline.getComputingContext().getRuntimeScope(filterScope);
        checkIncludeAllDim(filterScope);
        doSave(filterScope, value);
    }

    /**
     * Keeps the cells in the order in which they are loaded; see the three-argument form.
     */
    public ScriptCellSet getCellSet(ScopeInfo scopeInfo, boolean isSelectAll) {
        return getCellSet(scopeInfo, isSelectAll, null);
    }

    /**
     * Loads cube cells for the scope into a ScriptCellSet. Dimensions with one member become fixed
     * and leave the select list; dimensions with several members are selected and recorded in
     * memberMap; dimensions with no members are selected without a filter. Example: model
     * dimensions Entity, Account and Period with scope Entity=E1, Account=A1,A2 select Account and
     * Period, with Entity fixed.
     */
    public ScriptCellSet getCellSet(ScopeInfo scopeInfo, boolean isSelectAll, String isAsc) {
        if (scopeInfo instanceof XDMScopeInfo) {
            throw new BizRuleException(ResManager.loadKDString("getCellSet函数不能只用拓展数据模型的范围作为获取多维数据集的范围参数。", "ScriptBuiltin_59", FI_BCM_COMPUTING, new Object[0]));
        }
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
        // When every dimension is fixed, or the caller asks for all, every dimension is selected,
        // and the fixed list and member map are discarded while the filters stay.
        if (selectDims.isEmpty() || isSelectAll) {
            selectDims = new ArrayList<>(MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).values());
            fixDims.clear();
            memberMap.clear();
        }
        selectCommandInfo.addDims(selectDims.toArray(new String[0]));
        selectCommandInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        OlapCommand olapCommand = new OlapCommand(olapConnection, selectCommandInfo);
        CellSet cellSet = olapCommand.executeCellSet(StringMetadataBuilder.INSTANCE);
        // The count check runs after the cells are loaded, so an oversized scope still costs the
        // full query before it fails.
        if (cellSet.getCount() > cellSet_max_count) {
            throw new IllegalArgumentException(String.format("getCellSet load data count must less than %d ,but count is %d", cellSet_max_count, cellSet.getCount()));
        }
        // null keeps the loaded order; ASC and DESC pass true or false to ScriptCellSet; any other
        // text, including lowercase asc, throws.
        if (isAsc == null) {
            return new ScriptCellSet(olapConnection, cellSet, fixDims, selectDims, memberMap, dimShort2NumMap, outline.getComputingContext());
        } else if ("ASC".equals(isAsc)) {
            return new ScriptCellSet(olapConnection, cellSet, fixDims, selectDims, memberMap, dimShort2NumMap, outline.getComputingContext(), true);
        } else if ("DESC".equals(isAsc)) {
            return new ScriptCellSet(olapConnection, cellSet, fixDims, selectDims, memberMap, dimShort2NumMap, outline.getComputingContext(), false);
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("无效的排序参数“%s”,排序参数仅支持“ASC”或“DESC”。", "ScriptBuiltin_34", FI_BCM_COMPUTING, new Object[0]), isAsc));
        }
    }

    /**
     * Returns a new, empty ScriptFactorList on each call.
     */
    public ScriptFactorList createScriptFactorList() {
        return new ScriptFactorList();
    }

    /**
     * 执行逻辑规则
     *
     * @param scopeInfo  执行规则的scope范围
     * @param ruleNumber 需要执行的逻辑规则编码
     */

    public void runRule(ScopeInfo scopeInfo, String ruleNumber) {
        // Loads the model and the rule by number from cache, and returns silently when either is
        // missing or the rule's status is not 1. Each scope filter becomes an external parameter
        // keyed by its dimension type number, and the context scope items are copied into the
        // common parameters. The rule content then runs through RuleExecuteServiceHelper for the
        // CM application type.
        String modelNum = outline.getModelNum();
        DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id", new QFilter("number", "=", modelNum).toArray());
        if (doj == null) {
            return;
        }
        long modelId = doj.getLong("id");
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter numberFilter = new QFilter("number", "=", ruleNumber);
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache("bcm_bizruleentity", "id,status,content", new QFilter[]{filter, numberFilter});
        if (rule == null || rule.getInt("status") != 1) {
            return;
        }
        String script = rule.getString("content");
        BizRuleExecParam param = new BizRuleExecParam(modelNum);
        scopeInfo.getFilters().forEach(e -> {
            DimTypesEnum typesEnum = DimTypesEnum.getDimTypesEnumByNumber(e.getName());
            param.addExternalCommParams(typesEnum.getNumber(), e.getValues().toArray(new String[0]));
        });
        param.addBizRuleList(kd.fi.bcm.common.Pair.onePair(rule.getLong("id"), script));
        param.getCommonParam().addAllCommonParamPair(outline.getComputingContext().getScopeItems());
        List<BizRuleExecParam> params = new ArrayList<>();
        params.add(param);
        RuleExecuteServiceHelper.excuteScript4ReportParams(modelNum, params, ApplicationTypeEnum.CM, true);
    }

    /**
     * @param srcCurrency    币种源币
     * @param targetCurrency 目标币种
     */

    public void runConvert(ScopeInfo scopeInfo, String srcCurrency, String targetCurrency) {
        // Identical source and target currencies return at once, without calling the service.
        if (srcCurrency.equals(targetCurrency)) {
            return;
        }
        String modelNum = outline.getModelNum();
        DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id", new QFilter("number", "=", modelNum).toArray());
        if (doj == null) {
            return;
        }
        // Currency members are resolved by number within this model; the target id goes into the
        // convert parameter, and the source id becomes a fixed Currency scope below.
        kd.fi.bcm.common.Pair<Long, String> model = kd.fi.bcm.common.Pair.onePair(doj.getLong("id"), modelNum);

        QFilter filter = new QFilter("model", "=", doj.getLong("id"));
        QFilter targetFilter = new QFilter("number", "=", targetCurrency);
        DynamicObject targetCurrencyObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id", new QFilter[]{filter, targetFilter});

        QFilter srcFilter = new QFilter("number", "=", srcCurrency);
        DynamicObject srcCurrencyObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id", new QFilter[]{filter, srcFilter});
        kd.fi.bcm.common.Pair<Long, String> cvtCurrency = kd.fi.bcm.common.Pair.onePair(targetCurrencyObj.getLong("id"), targetCurrency);
        ConvertParam param = new ConvertParam(null, cvtCurrency, model);
        // Entity, year, period and scenario filters are resolved to their first member's id as
        // fixed scopes; every other dimension is passed as a scope with all its members.
        for (DimensionFilterItem item : scopeInfo.getFilters()) {
            String dimNumber = item.getName();
            if (dims.contains(dimNumber)) {
                QFilter numberFilter = new QFilter("number", "=", item.getValues().get(0));
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.getEnumByNumber(dimNumber).getMemberTreemodel(), "id", new QFilter[]{filter, numberFilter});
                param.addFixScope(dimNumber, item.getValues().get(0), obj.getLong("id"));
            } else {
                param.addScope(item.getName(), item.getValues().toArray(new String[0]));
            }
        }
        param.addFixScope(PresetConstant.CURRENCY_DIM, srcCurrency, srcCurrencyObj.getLong("id"));
        // The convert service receives the parameter serialized with toString; any exception is
        // wrapped in RuntimeException.
        try {
            DispatchServiceHelper.invokeBizService("fi", "bcm", "ConvertService", "convert", new Object[]{param.toString()});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Builds a merge control parameter from the model, the first member of each scope dimension
     * among entity, year, period and scenario, and four flags read from the script object. It then
     * calls CslService through the dispatch helper. Other scope dimensions are ignored, and a
     * missing model returns silently.
     */
    public void runConsolidate(ScopeInfo scopeInfo, NativeObject condition) {
        String modelNum = outline.getModelNum();
        DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id", new QFilter("number", "=", modelNum).toArray());
        if (doj == null) {
            return;
        }
        MergeControlParam param = new MergeControlParam();
        param.setModel(doj.getLong("id"), modelNum);
        QFilter filter = new QFilter("model", "=", doj.getLong("id"));
        for (DimensionFilterItem item : scopeInfo.getFilters()) {
            DimTypesEnum typesEnum = DimTypesEnum.getDimTypesEnumByNumber(item.getName());
            if (dims.contains(typesEnum.getNumber())) {
                QFilter numberFilter = new QFilter("number", "=", item.getValues().get(0));
                param.addDimension(typesEnum, BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.getEnumByNumber(typesEnum.getNumber()).getMemberTreemodel(), "id", new QFilter[]{filter, numberFilter}).getLong("id"), item.getValues().get(0));
            }
        }

        // calcAll, check, elim and recordShare are cast from the script object's properties to
        // Boolean, in that order.
        param.setBooleanValue((Boolean) condition.get("calcAll"), (Boolean) condition.get("check"), (Boolean) condition.get("elim"), (Boolean) condition.get("recordShare"));

        DispatchServiceHelper.invokeBizService("fi", "bcm_calcnode", "CslService", "cslCalculateFormBizrule", new Object[]{param.toString()});
    }

    /**
     * js内置方法 打印日志 调试使用
     */
    public void debug(Object arg) {
        // Skipped whenever the thread cache holds the all_in_one_thread key; otherwise the message
        // is logged under the current ruleid.
        if (!ThreadCache.exists("all_in_one_thread")) {
            ScriptDebugLogInfoUtil.debug((String) args.get("ruleid"), arg);
        }
    }

    /**
     * js内置方法 打印日志 免控制输出
     */
    public void log(Object arg) {
        // Unlike debug, ignores the thread cache key and always passes the message on with the
        // ruleid.
        ScriptDebugLogInfoUtil.log((String) args.get("ruleid"), arg);
    }

    /**
     * esp, getRate and setRate each build a new AboutFormulaServer on this outline and pass the
     * script's argument array through unchanged.
     */
    public BigDecimal esp(Object[] args) {
        AboutFormulaServer server = new AboutFormulaServer(getOutline());
        return server.esp(args);
    }

    public BigDecimal getRate(Object[] args) {
        AboutFormulaServer server = new AboutFormulaServer(getOutline());
        return server.getRate(args);
    }

    public void setRate(Object[] args) {
        AboutFormulaServer server = new AboutFormulaServer(getOutline());
        server.setRate(args);
    }

    /**
     * Each argument's toString is used as a library rule number, and the combined script from
     * BizRuleServiceHelper is executed through the outline's script executor. No arguments, or no
     * script found, throws RuntimeException.
     */
    public void importScriptLib(Object[] args) {
        if (args == null || args.length == 0) {
            throw new RuntimeException(ResManager.loadKDString("脚本库参数导入错误。", "ScriptBuiltin_11", FI_BCM_COMPUTING, new Object[0]));
        }
        String[] rules = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            rules[i] = args[i].toString();
        }
        String importScript = BizRuleServiceHelper.getImportScript(outline.getModelNum(), rules);
        if (StringUtils.isEmpty(importScript)) {
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到要公共库规则“%s”的内容。", "ScriptBuiltin_12", FI_BCM_COMPUTING, new Object[0]), Arrays.toString(args)));
        }
        outline.getScriptExecutor().exec(new String[]{importScript});
    }

    /**
     * 获取合并结构属性
     */
    public String getConAttr(Object[] args) {
        // Returns a consolidation structure attribute for an entity relation. It accepts one to
        // three arguments: an attribute code matched case-insensitively, an optional dimension
        // string, and an optional flag that selects the new change-type code. The lookup map is
        // cached in ThreadCache under a key built from the dimension pairs, so repeated calls in
        // one thread reuse it.
        String result = "";
        DynamicObject structInfo = null;

        if (args == null || args.length == 0 || args.length > 3)
            throw new RuntimeException(ResManager.loadKDString("参数传入有误", "ScriptBuiltin_13", FI_BCM_COMPUTING, new Object[0]));

        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = args[i].toString();
        }

        // Lower-cased with Locale.ENGLISH, so AS, As and as are the same code whatever the server
        // locale.
        String attrCode = params[0].toLowerCase(Locale.ENGLISH);

        String dimStr = "";
        boolean isNewCT = false;
        if (params.length >= 2) {
            dimStr = params[1];
        }
        if (params.length == 3) {
            isNewCT = Boolean.parseBoolean(params[2]);
        }


        // Parses the dimension string into number-and-id pairs keyed by dimension;
        // supplyQueryParams then fills the gaps from the context.
        Map<String, Pair<String, Long>> queryParams = BizRuleUtil.parseDimStr(outline.getModelNum(), dimStr);

        supplyQueryParams(queryParams);


        // The cache key concatenates each map key with its number and id; for example, key Entity
        // with E1_E2 and id 0 contributes EntityE1_E20.
        StringBuilder key = new StringBuilder();
        for (Map.Entry<String, Pair<String, Long>> stringPairEntry : queryParams.entrySet()) {
            key.append(stringPairEntry.getKey());
            Pair<String, Long> value = stringPairEntry.getValue();
            if (value != null)
                key.append(value.getLeft()).append(value.getRight());
        }

        Map<String, Object> structInfoMap = (Map<String, Object>) ThreadCache.get("getMergeStructInfo" + key, () -> getMergeStructInfo(queryParams));

        // ds and ct are answered before the parent check. For a pair that fails that check, the
        // map holds neither key, so both return null.
        if ("ds".equals(attrCode)) {
            return (String) structInfoMap.get("ds");
        } else if ("ct".equals(attrCode)) {
            // The flag selects the raw change type; otherwise the old code is returned, which
            // falls back to the raw value when the enum has no old code.
            if (isNewCT) {
                return (String) structInfoMap.get("ct");
            } else {
                return (String) structInfoMap.get("ctOldCode");
            }

        }
        // Any other code on a failed parent check returns the text null, not a null reference.
        if (!((boolean) structInfoMap.get("isParent"))) {
            return "null";
        }
        // No structure record: as reports Y, and every other code reports an empty string.
        if (structInfoMap.get("info") == null) {
            return "as".equals(attrCode) ? "Y" : result;
        }
        structInfo = (DynamicObject) structInfoMap.get("info");
        switch (attrCode) {
            // cm gives the merge method number or None; as gives Y or N from ismerge; ud1 to ud3
            // give the user-defined value or an empty string; unknown codes give an empty string.
            case "cm":
                if (structInfo.getString("mergemethod.number") != null)
                    result = structInfo.getString("mergemethod.number");
                else
                    result = "None";
                break;
            case "as":
                if (structInfo.getBoolean("ismerge"))
                    result = "Y";
                else
                    result = "N";
                break;
            case "ud1":
                String userdefined1 = structInfo.getString("userdefined1");
                if (StringUtils.isNotEmpty(userdefined1)) {
                    result = userdefined1;
                }
                break;
            case "ud2":
                String userdefined2 = structInfo.getString("userdefined2");
                if (StringUtils.isNotEmpty(userdefined2)) {
                    result = userdefined2;
                }
                break;
            case "ud3":
                String userdefined3 = structInfo.getString("userdefined3");
                if (StringUtils.isNotEmpty(userdefined3)) {
                    result = userdefined3;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Resolves the parent and child entity numbers, then gathers the structure record, change type
     * and data source into a map that getConAttr reads by key.
     */
    private Map<String, Object> getMergeStructInfo(Map<String, Pair<String, Long>> queryParams) {
        Map<String, Object> map = new HashMap<>(2);

        String parentNum = "";
        String currentNum = "";

        // Id 0 is the marker that supplyQueryParams sets for an Entity given in the arguments,
        // which must be written parent_child. Example: E100_E101 gives parent E100 and child E101,
        // while A_B_C throws.
        if (queryParams.get(PresetConstant.ENTITY_DIM).getRight() == 0) {
            // 参数中指定的组织需为“父_子”形式
            String entity = queryParams.get(PresetConstant.ENTITY_DIM).getLeft();
            if (!entity.contains("_")) {
                throw new RuntimeException("need appoint a parent entity!!!");
            }
            String[] splits = entity.split("_");
            if (splits.length > 2) {
                throw new RuntimeException("entity only support parent_child!!!");
            }
            String parent = splits[0];
            currentNum = splits[1];

            IDNumberTreeNode parentNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), parent);
            IDNumberTreeNode childNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), currentNum);
            // If either member is unknown, or the child is not under the parent, the map holds
            // only isParent=false.
            if (parentNode == IDNumberTreeNode.NotFoundTreeNode || childNode == IDNumberTreeNode.NotFoundTreeNode) {
                map.put("isParent", false);
                return map;
            }
            boolean isChild = MemberReader.isChild(childNode, parentNode);
            if (!isChild) {
                map.put("isParent", false);
                return map;
            }
            parentNum = parentNode.getNumber();
        } else {
            // Context entity: looked up by id, with its own parent as the parent; a member without
            // a parent leaves the parent number empty.
            IDNumberTreeNode node = MemberReader.findMemberById(outline.getModelNum(), "bcm_entitymembertree", queryParams.get(PresetConstant.ENTITY_DIM).getRight());
            if (node.getParent() != null) {
                parentNum = node.getParent().getNumber();
            }
            currentNum = node.getNumber();
        }


        map.put("isParent", true);

        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        String scenario = queryParams.get(PresetConstant.SCENE_DIM).getLeft();
        String year = queryParams.get(PresetConstant.FY_DIM).getLeft();
        String period = queryParams.get(PresetConstant.PERIOD_DIM).getLeft();

        // The structure member itself is numbered parent_child, for example E100_E101.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(
                outline.getModelNum(), parentNum + "_" + currentNum);

        // Structure settings are cached in ScriptCache per model, scenario, year and period
        // number; on a miss, the query runs with the ids of those members.
        Table<String, String, DynamicObject> res = ScriptCache.getCacheOf("getMergeStructInfo_queryMergeStructInfoSetting_" + outline.getModelNum() + "|" + scenario
                        + "|" + year + "|" + period
                , () -> {
                    Object[] params = new Object[]{
                            modelId,
                            queryParams.get(PresetConstant.SCENE_DIM).getRight(),
                            queryParams.get(PresetConstant.FY_DIM).getRight(),
                            queryParams.get(PresetConstant.PERIOD_DIM).getRight(),
                            null
                    };
                    return (Table<String, String, DynamicObject>) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.invest.InvestServiceHelper", "queryMergeStructInfoSetting", params);
                });
        // The table is keyed by parent number, then child number; a missing pair gives null info.
        DynamicObject info = res.get(parentNum, currentNum);

        map.put("info", info);

        Long yearId = queryParams.get(PresetConstant.FY_DIM).getRight();
        Long periodId = queryParams.get(PresetConstant.PERIOD_DIM).getRight();
        // ct and ctOldCode are put into the map only when a change type exists for the member in
        // this year and period.
        String changetype = EntityVersioningUtil.getOrgBizInfo(orgNode.getId(), modelId, yearId, periodId);
        if (changetype != null) {
            OrgBizChangeTypeEnum orgBizChangeTypeEnum = OrgBizChangeTypeEnum.getEnumByValue4Rule(changetype);
            if (orgBizChangeTypeEnum != null
                    && StringUtils.isNotEmpty(orgBizChangeTypeEnum.getOldCode())) {
                map.put("ctOldCode", orgBizChangeTypeEnum.getOldCode());
            } else {
                map.put("ctOldCode", changetype);
            }
            map.put("ct", changetype);
        }

        // 根据组织情况计算数据源
        if (orgNode.isLeaf()) {
            // Leaf members get data source -1; other members take their entry in the merge data
            // source map, defaulting to the SIRpt index.
            map.put("ds", "-1");
        } else {
            Long sceneId = queryParams.get(PresetConstant.SCENE_DIM).getRight();
            Object[] params = new Object[]{modelId, sceneId, yearId, periodId};
            Map<Long, String> allMergeDs = (Map<Long, String>) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.mergecontrol.MergeControlHelper", "geAllMergeDs", params);
            map.put("ds", allMergeDs.getOrDefault(orgNode.getId(), MergeDataSourceEnum.SIRpt.getIndex()));
        }
        return map;
    }

    /**
     * 补前台scope维度 也代表有些维度是计算入口上下文指定的
     */
    private void supplyQueryParams(Map<String, Pair<String, Long>> queryParams) {
        // Fills entity, year, period and scenario from the ctx argument's scope items when the
        // arguments omit them, converting the context's (id, number) pair to the (number, id)
        // order used here. An Entity given in the arguments keeps its number but gets id 0, which
        // marks the parent_child form. Example: a missing Year with context pair (7, FY1) becomes
        // (FY1, 7).
        Map<String, kd.fi.bcm.common.Pair<Long, String>> scopeItems = ((ComputingContext) args.get("ctx")).getScopeItems();
        NUM_SHORT_MAP.forEach((key, value) -> {
            Pair<String, Long> pair = queryParams.get(key);
            if (pair == null) {
                queryParams.put(key, Pair.of(scopeItems.get(key).p2, scopeItems.get(key).p1));
            } else {    // 参数中指定的组织按“父_子”形式处理
                if (PresetConstant.ENTITY_DIM.equals(key)) {
                    queryParams.put(key, Pair.of(pair.getLeft(), 0L));
                }
            }
        });
    }

    /**
     * Stores a value in the static cache shared by all instances.
     */
    public void setCache(String cacheKey, Object v) {
        cache.setCache(cacheKey, v);
    }

    /**
     * Hands the key and the script function to ScriptCache.getCache and returns whatever it gives
     * back.
     */
    public Object loadOrCache(String cacheKey, ScriptFunction f) {
        return cache.getCache(cacheKey, f);
    }

    /**
     * Reads the shared cache without passing any function.
     */
    public Object getFromCache(String cacheKey) {
        return cache.getFromCache(cacheKey);
    }

    /**
     * Batching cannot nest: a second beginBatch before endBatch throws.
     */
    public void beginBatch() {
        if (beginBatch) {
            throw new KDBizException("repead set beginBatch command");
        }
        beginBatch = true;
    }

    /**
     * Executes everything still queued and only then turns batch mode off. If execution throws,
     * the flag stays on and the queue is not cleared.
     */
    public void endBatch() {
        if (!beginBatch) {
            throw new KDBizException("not set beginBatch command");
        }
        batchExecuteComputingCommand();
        beginBatch = false;
    }

    /**
     * An empty queue skips execution; the queue is cleared only after a run that does not throw.
     */
    private void batchExecuteComputingCommand() {
        if (!batchCommands.getLevels().isEmpty()) {
            executeOlapCommand(batchCommands);
        }
        batchCommands.getLevels().clear();
    }

    /**
     * Reflection-based string form of any object, for script output.
     */
    public String formatString(Object args) {
        return ToStringHelper.reflectionToString(args);
    }

    /**
     * 多币种数据转换
     *
     * @param entCode     组织编码
     * @param tarCurrency 目标币种
     */
    @KSMethod
    public void translate(String entCode, String tarCurrency) {
        // Validates the parameters and fills in defaults to build a dimension-to-member map, which
        // the translation then uses together with the entity and target currency.
        Map<String, IDNumberTreeNode> dimAndMemMap = BizRuleTranslateFormulaHelper.checkParamAndSetDefault(outline, entCode, tarCurrency);
        BizRuleTranslateFormulaHelper.translate(outline, dimAndMemMap, entCode, tarCurrency);
    }

    @KSMethod
    public void clear(ScopeInfo scope) {
        // Clears cube data for the current context, and returns silently when any of the six
        // context members is missing.
        String modelNum = outline.getModelNum();
        String entity = outline.getComputingContext().getMemberNumber(PresetConstant.ENTITY_DIM);
        String scenario = outline.getComputingContext().getMemberNumber(PresetConstant.SCENE_DIM);
        String year = outline.getComputingContext().getMemberNumber(PresetConstant.FY_DIM);
        String period = outline.getComputingContext().getMemberNumber(PresetConstant.PERIOD_DIM);
        String process = outline.getComputingContext().getMemberNumber(PresetConstant.PROCESS_DIM);
        String currency = outline.getComputingContext().getMemberNumber(PresetConstant.CURRENCY_DIM);
        if (entity == null || year == null || period == null || scenario == null || currency == null || process == null) {
            return;
        }
        // A scope may only add dimensions outside the context dimensions, and each filter's first
        // member must exist in the model, where id -1 means not found; later members are not
        // checked.
        if (scope != null) {
            scope.getFilters().iterator().forEachRemaining(e -> {
                if (ruleDims.contains(e.getName())) {
                    throw new IllegalArgumentException(ResManager.loadKDString("scope范围与上下文冲突。", "ScriptBuiltin_14", FI_BCM_COMPUTING, new Object[0]));
                }
                //校验成员是否存在
                Long memberId = MemberReader.findMemberByNumber(modelNum, e.getName(), e.getValues().get(0)).getId();
                if (memberId == -1L) {
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("维度“%1$s”的成员“%2$s”不存在，请修改scope。", "ScriptBuiltin_15", FI_BCM_COMPUTING, new Object[0]), e.getName(), e.getValues().get(0)));
                }
            });
        }
        List<String> errors = new ArrayList<>(10);
        // The clean service is called reflectively with the context members, the scope and
        // ruleInternal. An exception inside the callback is collected, and only its message is
        // rethrown as KDBizException after the call.
        BatchProcessHelper.handleSync(() -> {
            try {
                Object[] params = new Object[]{modelNum, entity, scenario, year, period, currency, process, scope, args.get("ruleInternal")};
                InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.olap.verify.OlapDataCleanServiceHelper", "cleanOlapData", params);
            } catch (Exception e) {
                errors.add(e.getMessage());
            }
        });
        if (!errors.isEmpty()) {
            throw new KDBizException(errors.get(0));
        }
    }

    @KSMethod
    public String getLastYearEnd() {
        // This method and the three period helpers after it delegate to ScriptBuiltinHelper with
        // this outline.
        return ScriptBuiltinHelper.getLastYearEnd(outline);
    }

    @KSMethod
    public String getEntityLastPeriod(String entity) {
        return ScriptBuiltinHelper.getEntityLastPeriod(outline, entity);
    }

    @KSMethod
    public String getAccountLastPeriod(String account) {
        return ScriptBuiltinHelper.getAccountLastPeriod(outline, account);
    }

    @KSMethod
    public String getSpecialLastPeriod(String entity, String account) {
        return ScriptBuiltinHelper.getSpecialLastPeriod(outline, entity, account);
    }

    @KSMethod
    public String getLastPeriod() {
        // Period M_M01 falls back to getLastYearEnd. Any other period asks PeriodUtils for the
        // previous year and period and returns them as FY@year,P@period, while a null year is
        // rejected with BizRuleException. Example: with previous period M_M02 of year FY1, the
        // result is FY@FY1,P@M_M02.
        String modelNum = outline.getModelNum();
        ComputingContext context = outline.getComputingContext();
        String periodNum = context.getScopeItems().get(PresetConstant.PERIOD_DIM).p2;
        if ("M_M01".equals(periodNum)) {
            return getLastYearEnd();
        }
        String[] lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, context.getScopeItems().get(PresetConstant.FY_DIM).p2, periodNum, true);
        if (lastPeriodIncludeYear[0] == null) {
            throw new BizRuleException(ResManager.loadKDString("所选财年期间为当前体系的第一个财年期间，请选择其他财年期间后重试。", "ScriptBuiltin_20", FI_BCM_COMPUTING, new Object[0]));
        }
        return "FY@" + lastPeriodIncludeYear[0] + ",P@" + lastPeriodIncludeYear[1];
    }

    @KSMethod
    public void copy(Object rightExpression, ScopeInfo scope) {
        if (rightExpression != null && !(rightExpression instanceof ScopeInfo)) {
            if (rightExpression instanceof String) {
                if (StringUtils.isEmpty(rightExpression.toString()))
                    throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合与当前上下文维度组合重复，不可复制。", "ScriptBuiltin_21", FI_BCM_COMPUTING, new Object[0]));
                Set<String> numbers = new HashSet<>();
                numbers.addAll(Arrays.asList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.SCENARIO.getNumber()));
                numbers.addAll(Arrays.asList(DimTypesEnum.ENTITY.getShortNumber(), DimTypesEnum.YEAR.getShortNumber(), DimTypesEnum.PERIOD.getShortNumber(), DimTypesEnum.CURRENCY.getShortNumber(), DimTypesEnum.PROCESS.getShortNumber(), DimTypesEnum.SCENARIO.getShortNumber()));
                Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());

                String value = ((String) rightExpression).trim();

                Map<String, String> dimValueMap = new HashMap<>(16);

                // Each pair uses @ when present, otherwise a dot; a pair with neither, or a
                // dimension outside the allowed set, throws. Short dimension numbers are
                // translated to full ones before being stored.
                String[] splits = value.split(",");
                String sourceEntity = "";
                for (String split : splits) {
                    String comma;
                    if (split.indexOf("@") > -1)
                        comma = "@";
                    else if (split.indexOf(".") > -1)
                        comma = ".";
                    else
                        comma = "";
                    if (StringUtils.isEmpty(comma))
                        throw new BizRuleException(ResManager.loadKDString("维度或成员编码为空。", "ScriptBuiltin_22", FI_BCM_COMPUTING, new Object[0]));

                    String[] dimAndMem = split.split(Pattern.quote(comma));
                    String dim = dimAndMem[0];
                    String mem = dimAndMem[1];

                    if (!numbers.contains(dim))
                        throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合格式不对。", "ScriptBuiltin_24", FI_BCM_COMPUTING, new Object[0]));

                    if (SysDimensionEnum.Entity.getNumber().equals(dim) || SysDimensionEnum.Entity.getShortnumber().equals(dim)) {
                        sourceEntity = mem;
                    }

                    if (shortNums.get(dim) != null) {
                        dim = shortNums.get(dim);
                    }
                    dimValueMap.put(dim, mem);
                }
                // The source and target signatures list every context dimension with its member,
                // with the source taking overrides from the expression. Example: context period
                // M_M03 and expression P@M_M03 give equal signatures, which throws.
                StringBuilder sourceStr = new StringBuilder();
                StringBuilder targetStr = new StringBuilder();
                outline.getComputingContext().getScopeItems().forEach((key, val) -> {
                    String sourceVal = dimValueMap.get(key) == null ? outline.getComputingContext()
                            .getScopeItems().get(key).p2 : dimValueMap.get(key);
                    sourceStr.append(key).append(sourceVal).append("|");
                    targetStr.append(key).append(outline.getComputingContext()
                            .getScopeItems().get(key).p2).append("|");
                });
                if (sourceStr.toString().equals(targetStr.toString())) {
                    throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合与当前上下文维度组合重复，不可复制。", "ScriptBuiltin_21", FI_BCM_COMPUTING, new Object[0]));
                }
                // For processes in SPECIAL_PROCESS, a named source entity must be written with an
                // underscore.
                if (SPECIAL_PROCESS.contains(outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2) && StringUtils.isNotEmpty(sourceEntity) && !sourceEntity.contains("_"))
                    throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合的组织和过程不匹配。", "ScriptBuiltin_55", FI_BCM_COMPUTING, new Object[0]));
                ComputingCommandInfo command = new ComputingCommandInfo();
                // The extra scope may only narrow non-context dimensions. It is then merged into
                // the runtime scope and its Entity filter removed; the entity is instead given by
                // the lambda's left side.
                if (scope != null) {
                    List<DimensionFilterItem> ctxFilters = (List<DimensionFilterItem>) scope.getFilters();
                    for (DimensionFilterItem ctxFilter : ctxFilters) {
                        if (numbers.contains(ctxFilter.getName())) {
                            throw new BizRuleException(ResManager.loadKDString("copy函数中的scope参数的范围不能含有上下文维度。", "ScriptBuiltin_60", FI_BCM_COMPUTING, new Object[0]));
                        }
                    }
                }
                scope = outline.getComputingContext().getRuntimeScope(scope);
                List<DimensionFilterItem> ctxFilters = (List<DimensionFilterItem>) scope.getFilters();
                ctxFilters.removeIf(filter -> filter.getName().equals(PresetConstant.ENTITY_DIM));
                command.setFilter(ctxFilters);
                command.setMainDimName("");
                command.setMainMeaName("FMONEY");

                OlapCommandUtil.addSourceMeasure(outline.getModelNum(), command,
                        args.get("ruleInternal") instanceof Integer ? (Integer) args.get("ruleInternal") : null);

                // The target is E@ plus the current entity. The formula is v('expression'), with
                // ,E@ plus the current entity appended when no source entity is named. Example:
                // P@M_M01 in entity E1 gives left E@E1 and right v('P@M_M01,E@E1'). The command
                // runs at once, even while a batch is open.
                AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
                item.setExpressLeft("E@" + outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);
                //参数：拼接上原始组织、公式、之前的上下文维度组合
                StringBuilder right = new StringBuilder();
                right.append("v('");
                right.append(rightExpression);
                if (StringUtils.isEmpty(sourceEntity)) {
                    right.append(",E@");
                    right.append(outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);
                }
                right.append("')");
                item.setExpression(right.toString());
                command.getExpressionItems().add(item);
                executeOlapCommand(command);
            } else {
                throw new BizRuleException("params error");
            }
        } else {
            throw new BizRuleException(ResManager.loadKDString("未指定来源维度组合。", "ScriptBuiltin_23", FI_BCM_COMPUTING, new Object[0]));
        }
    }

    @KSMethod
    public JSONObject shareJournal(String virEntCode) {
        // Shares journal entries from a source consolidation entity to the current entity or its
        // parent, for the context scenario, year, period and process, and returns the service
        // message parsed as JSON.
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
            // Only the part after the last underscore is used, so E100_E101 becomes E101.
            if (virEntCode.contains("_")) {
                virEntCode = virEntCode.substring(virEntCode.lastIndexOf("_") + 1);
            }
            IDNumberTreeNode entityMemberByNum = MemberReader.findEntityMemberByNum(modelNum, virEntCode);
            if (entityMemberByNum.getId() == -1L)
                throw new RuntimeException(ResManager.loadKDString("指定分录来源组织编码无效。", "ScriptBuiltin_27", FI_BCM_COMPUTING, new Object[0]));
            // Validation exceptions thrown in this block are also caught below and rethrown
            // wrapped in another RuntimeException.
            try {
                if (entityMemberByNum.isLeaf()) {
                    throw new RuntimeException(ResManager.loadKDString("指定分录来源组织必须是合并节点。", "ScriptBuiltin_26", FI_BCM_COMPUTING, new Object[0]));
                }
                IDNumberTreeNode targetEntityNode = MemberReader.findEntityMemberById(modelNum, tarEntityId);
                // Processes in MERGE_JOURNAL_BPS need a non-leaf target that differs from the
                // source.
                if (MERGE_JOURNAL_BPS.contains(processNum)) {
                    if (targetEntityNode.isLeaf())
                        throw new RuntimeException(ResManager.loadKDString("指定分录目标组织必须是合并节点。", "ScriptBuiltin_28", FI_BCM_COMPUTING, new Object[0]));
                    if (tarEntityNum.equals(virEntCode))
                        throw new RuntimeException(ResManager.loadKDString("当前组织和过程的组合不满足共享分录函数shareJournal的执行条件。", "ScriptBuiltin_33", FI_BCM_COMPUTING, new Object[0]));
                }
                // A leaf target is allowed only for PARENT_JOURNAL_BPS processes. For those
                // processes the target moves to the entity's parent when it has one, whether the
                // entity is a leaf or not.
                if (targetEntityNode.isLeaf()) {
                    if (!PARENT_JOURNAL_BPS.contains(processNum))
                        throw new RuntimeException(ResManager.loadKDString("当前组织和过程的组合不满足共享分录函数shareJournal的执行条件。", "ScriptBuiltin_33", FI_BCM_COMPUTING, new Object[0]));
                    if (!IDNumberTreeNode.NotFoundTreeNode.equals(targetEntityNode.getParent()))
                        tarEntityId = targetEntityNode.getParent().getId();
                } else if (PARENT_JOURNAL_BPS.contains(processNum) && !IDNumberTreeNode.NotFoundTreeNode.equals(targetEntityNode.getParent())) {
                    tarEntityId = targetEntityNode.getParent().getId();
                }
                Object[] params = new Object[]{modelId, entityMemberByNum.getId(), tarEntityId, sceneId, yearId, periodId, processId};
                OperationResult operationResult = (OperationResult) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.adjust.CslSchemeAdjustShareHelper", "shareEntry", params);
                // OrderedField keeps the JSON keys in message order. Entry errors are only logged
                // at info level, and the parsed result is still returned.
                JSONObject resultJson = JSONObject.parseObject(operationResult.getMessage(), new Feature[]{Feature.OrderedField});
                if (!operationResult.getAllErrorInfo().isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (OperateErrorInfo errorInfo : operationResult.getAllErrorInfo()) {
                        sb.append(errorInfo.getMessage()).append(";");
                    }
                    logger.info(String.format(ResManager.loadKDString("源组织%1$s共享到目标组织%2$s失败信息：", "ScriptBuiltin_29", FI_BCM_COMPUTING, new Object[0]), virEntCode, targetEntityNode.getNumber()) + sb);
                }
                return resultJson;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new RuntimeException(ResManager.loadKDString("缺失分录来源组织编码。", "ScriptBuiltin_25", FI_BCM_COMPUTING, new Object[0]));
        }

    }

    @KSMethod
    public JSONArray getOwnership(Object[] params) {
        // The ownership and journal query functions below pass the outline and their arguments
        // straight to ScriptBuiltinHelper.
        return ScriptBuiltinHelper.getOwnership(outline, params);
    }

    @KSMethod
    public JSONArray getOwnershipMap(String parent, String startEntity, String endEntity) {
        return ScriptBuiltinHelper.getOwnershipMap(outline, parent, startEntity, endEntity);
    }

    @KSMethod
    public ScriptObject queryJournal(JLScopeInfo queryParam, Object isBatchQuery) {
        return ScriptBuiltinHelper.queryJournal(outline, queryParam, isBatchQuery);
    }

    @KSMethod
    public void setOwnership(Object... params) {
        ScriptBuiltinHelper.setOwnership(outline, params);
    }

    @KSMethod
    public void delOwnership(Object... params) {
        ScriptBuiltinHelper.delOwnership(outline, params);
    }

    @KSMethod
    public ScriptObject getXDMSet(Object[] args) {
        // At least one argument is required; the array, its length and the outline go to the
        // extension helper by reflection.
        int argsNum = args.length;
        if (argsNum == 0) {
            throw new BizRuleException(ResManager.loadKDString("getXDMSet函数必需指定拓展数据模型编码或拓展数据模型字段范围参数。", "ScriptBuiltin_45", FI_BCM_COMPUTING, new Object[0]));
        }
        return (ScriptObject) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "getXDMSet", new Object[]{args, argsNum, outline});
    }

    @KSMethod
    public Boolean checkXdmScope(Object[] args) {
        // Checks xRuns arguments: there must be at least two, and the first must be a
        // ScriptAllMemberExtDimensionNode. With exactly two, an XDMScopeInfo second argument means
        // no expression was given and throws; otherwise the result is false. With three or more,
        // returns whether the second argument is an XDMScopeInfo. Example: (node, scope, expr)
        // gives true; (node, expr) gives false.
        if (args.length < 2) {
            throw new BizRuleException(ResManager.loadKDString("xRuns函数中必须指定拓展数据模型和计算表达式。", "ScriptBuiltin_52", FI_BCM_COMPUTING, new Object[0]));
        }
        if (!(args[0] instanceof ScriptAllMemberExtDimensionNode)) {
            throw new BizRuleException(ResManager.loadKDString("xRuns函数中必须指定拓展数据模型。", "ScriptBuiltin_46", FI_BCM_COMPUTING, new Object[0]));
        }
        if (args.length == 2) {
            if (args[1] instanceof XDMScopeInfo) {
                throw new BizRuleException(ResManager.loadKDString("xRuns函数中必须指定计算表达式。", "ScriptBuiltin_47", FI_BCM_COMPUTING, new Object[0]));
            } else {
                return false;
            }
        } else {
            if (args[1] instanceof XDMScopeInfo) {
                return true;
            } else {
                return false;
            }

        }
    }

    @KSMethod
    public ScopeInfo creatNewXdmScope() {
        // Unlike XDMScope, the new scope gets no model number.
        return new XDMScopeInfo();
    }

    @KSMethod
    public void xRuns(ScriptAllMemberExtDimensionNode node, XDMScopeInfo xdmScopeInfo, String... expressions) {
        // The node's group type must allow xRuns before the extension helper runs the expressions.
        ScriptBuiltinHelper.checkNormalModelMethod(outline, node.getGroupType(), "xRuns");
        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "xRuns", new Object[]{outline, node, xdmScopeInfo, expressions});
    }

    @KSMethod
    public void xSyn(Object[] params) {
        // The extension helper turns the script arguments into expressions; if there are none,
        // nothing runs. Otherwise they go through sendComputingCommand with the runtime scope, no
        // main dimension and the X1 source type, honoring an open batch.
        String[] expressions = (String[]) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "xSyn", new Object[]{outline, args, params});
        if (expressions.length == 0) {
            return;
        }
        sendComputingCommand("fel", "", outline.getComputingContext().getRuntimeScope(null), expressions, true);
    }

    /**
     * 支持公式中获取当前期间当前年，上期期间上期年的虚拟成员
     */
    private String[] replaceVirtualMem(String[] expressions) {
        // Replaces period tokens LastPeriod and CurrentPeriod and year tokens LastYear and
        // CurrentYear with member numbers from the context. Example: with context period M_M03,
        // previous period M_M02 and year FY1, v('P@LastPeriod,FY@CurrentYear') becomes
        // v('P@M_M02,FY@FY1').
        String[] newExpressions = new String[expressions.length];
        ScriptDimension periodDim = ScriptDimension.create(DimTypesEnum.PERIOD.getNumber(), olapConnection, outline);
        ScriptDimension yearDim = ScriptDimension.create(DimTypesEnum.YEAR.getNumber(), olapConnection, outline);
        // Without scope items, the input array itself is returned; the two dimensions above are
        // created before this check regardless.
        if (outline.getComputingContext().getScopeItems() == null) {
            return expressions;
        }
        // A missing context member, or a missing previous member, is written as the text null.
        String periodNum = "null", lastPeriod = "null";
        if (outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber()) != null) {
            Long periodId = outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber()).p1;
            periodNum = outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber()).p2;
            ScriptMember lastPeriodMem = new ScriptMemberPeriodNode(periodNum, periodDim, periodId).lastPeriod();
            lastPeriod = lastPeriodMem == null ? "null" : lastPeriodMem.getNumber();
        }
        String yearNum = "null", lastYear = "null";
        if (outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber()) != null) {
            Long yearId = outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber()).p1;
            yearNum = outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber()).p2;
            ScriptMember lastYearMem = new ScriptMemberYearNode(yearNum, yearDim, yearId).lastYear();
            lastYear = lastYearMem == null ? "null" : lastYearMem.getNumber();
        }

        for (int i = 0; i < expressions.length; i++) {
            String temp = expressions[i];
            Matcher periodMatch = PERIOD_REG.matcher(temp);
            Matcher yearMatch = YEAR_REG.matcher(temp);
            String group;
            String newGroup;
            while (periodMatch.find()) {
                group = periodMatch.group();
                if (group.contains("LastPeriod"))
                    newGroup = group.replace("LastPeriod", lastPeriod);
                else
                    newGroup = group.replace("CurrentPeriod", periodNum);
                // String.replace swaps every literal occurrence of the match, so the matcher is
                // rebuilt on the new text; the loop ends once no token is left.
                temp = temp.replace(group, newGroup);
                periodMatch = PERIOD_REG.matcher(temp);
            }
            while (yearMatch.find()) {
                group = yearMatch.group();
                if (group.contains("LastYear"))
                    newGroup = group.replace("LastYear", lastYear);
                else
                    newGroup = group.replace("CurrentYear", yearNum);
                temp = temp.replace(group, newGroup);
                yearMatch = YEAR_REG.matcher(temp);
            }
            newExpressions[i] = temp;
        }

        return newExpressions;
    }

    /**
     * 获取投资相关信息
     */
    @KSMethod
    public JSONArray getInvestInfo(String solution, String... customParams) {
        // The investment info and report status functions delegate to ScriptBuiltinHelper.
        return ScriptBuiltinHelper.getInvestInfo(solution, outline, customParams);
    }

    @KSMethod
    public boolean isRptStatMatched(Object[] params) {
        return ScriptBuiltinHelper.isRptStatMatched(outline, params);
    }

    @KSMethod
    public String getRptStats(Object[] params) {
        return ScriptBuiltinHelper.getRptStats(outline, params);
    }

    @KSMethod
    public void xCopy(Object[] params) {
        // The extension helper's own exception arrives two causes deep. A BizRuleException there
        // that mentions insertRow is rethrown with insertRow renamed to xCopy; other
        // BizRuleExceptions rethrow the caught exception; anything else becomes a generic Internal
        // Error.
        try {
            InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "xCopy", new Object[]{outline, params});
        } catch (Exception e) {
            if (e.getCause().getCause() instanceof BizRuleException) {
                if (e.getCause().getCause().getMessage().contains("insertRow"))
                    throw new BizRuleException(e.getCause().getCause().getMessage().replace("insertRow", "xCopy"));
                else
                    throw e;
            } else {
                throw new BizRuleException("Internal Error");
            }
        }
    }

    @KSMethod
    public WhenFilterItem when(Object[] params) {
        // Built by the extension helper through reflection; the result is cast to WhenFilterItem.
        return (WhenFilterItem) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "when", new Object[]{outline, params});
    }

    @KSMethod
    public Object getConFlowStatus(Object[] params) {
        return ScriptBuiltinHelper.getConFlowStatus(outline, params);
    }

    @KSMethod
    public Object getDelOwnership(Object[] params) {
        return ScriptBuiltinHelper.getDelOwnership(outline, params);
    }

    @KSMethod
    public void sortXDMRows(Object[] params) {
        ScriptBuiltinHelper.sortXDMRows(outline, params);
    }

    @KSMethod
    public void removeThreadCache(Object[] params) {
        // Each argument is removed from the thread cache as a key, such as a getMergeStructInfo
        // key stored by getConAttr.
        for (Object param : params) {
            ThreadCache.remove(param);
        }
    }

    @KSMethod
    public Object F_MbrAttr(Object[] params) {
        // The F_ functions delegate to ScriptBuiltinHelper; F_MbrList is the only one that does
        // not receive the outline.
        return ScriptBuiltinHelper.FMbrAttr(outline, params);
    }

    @KSMethod
    public Object F_MbrList(Object[] params) {
        return ScriptBuiltinHelper.FMbrList(params);
    }

    @KSMethod
    public Object F_IsHierarchy(Object[] params) {
        return ScriptBuiltinHelper.FIsHierarchy(outline, params);
    }

    @KSMethod
    public void F_Trans(Object[] params) {
        ScriptBuiltinHelper.FTrans(outline, params);
    }

    @KSMethod
    public void F_Reclass(Object[] params) {
        ScriptBuiltinHelper.FReclass(outline, params);
    }

    /**
     * 单笔调整分录查询
     */
    @KSMethod
    public JSONObject getJLEntry(Object[] params) {
        // Looked up reflectively in the business-side invoke helper, and the result is cast to
        // JSONObject.
        return (JSONObject) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper",
                "getJLEntry", new Object[]{outline, params});
    }

    /**
     * 获取校验记录信息
     */
    @KSMethod
    public Object getCheckRecordInfo(Object[] params) {
        // Reading and updating check records both delegate to ScriptBuiltinHelper with this
        // outline.
        return ScriptBuiltinHelper.getCheckRecordInfo(outline, params);
    }

    /**
     * 更新校验记录信息
     */
    @KSMethod
    public void updateCheckRecordInfo(Object[] params) {
        ScriptBuiltinHelper.updateCheckRecordInfo(outline, params);
    }

}
