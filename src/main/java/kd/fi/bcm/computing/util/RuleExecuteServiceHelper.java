/*
 * Runs business rule scripts against a cube's OLAP data and collects the failures.
 * excuteScript4ReportParams opens one connection and builds an outline and computing engine on it.
 * It then runs each rule script of each execution parameter with an argument map, and maps each
 * failing rule id to a message built by getErrMsg. Start and end times go into the thread cache
 * and a trace id is set around each run. The connection is closed in a finally block whether
 * scripts succeed or throw. getOlapConnection builds a connection from the cube's connect serial
 * and decrypted credentials but does not open it.
 */
package kd.fi.bcm.computing.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.EncryptUtils;
import kd.fi.bcm.common.OlapConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.trace.TraceLogCache;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ComputingEngine;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.bizrule.log.AuditLogHelper;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptStackElement;

/**
 * 执行运行服务
 */
public class RuleExecuteServiceHelper {

    /**
     * Receives the error log entry for every failed script execution.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, RuleExecuteServiceHelper.class);

    /**
     * 按参数执行业务规则脚本
     *
     * @param cube     模型编码
     * @param paramList 规则执行参数列表
     * @param app      应用类型枚举
     * @param isDebug  查看debug方式执行脚本
     * @return 执行失败的规则id与错误信息
     */
    public static Map<Long, String> excuteScript4ReportParams(final String cube, List<BizRuleExecParam> paramList,
                                                              ApplicationTypeEnum app, boolean isDebug) {
        // Keyed by rule id. Only failing rules land here, so a failed rule that appears again
        // under a later parameter is skipped, while a successful rule runs again.
        Map<Long, String> result = new HashMap<>(16);
        OlapConnection olapConnection = getOlapConnection(cube);
        // The connection must be open before Outline.create and the engine use it; the outer
        // finally closes it.
        olapConnection.Open();
        try {
            IOutline outline = Outline.create(olapConnection);
            ComputingEngine computingEngine = new ComputingEngine(olapConnection, outline);
            // 超过Integer最大值的内码记为0
            Map<Long, Integer> idNumMap = (Map<Long, Integer>) GlobalCacheServiceHelper
                    .getOrLoadFromCommonCache("getAllBizRule_" + cube, () -> QueryServiceHelper
                            .query("bcm_bizruleentity", "id,internal",
                                    new QFBuilder("model", "=", MemberReader.findModelIdByNum(cube)).toArray())
                            .stream().collect(Collectors.toMap(k -> k.getLong("id"), k -> {
                                // The OlapSourceEnum.R1 type text is concatenated with the
                                // internal code and parsed as a number. A result above 2147483647
                                // maps to 0 instead of overflowing the int. The whole map is
                                // cached under a per-cube key, so the query runs only when that
                                // cache entry is missing.
                                String id = OlapSourceEnum.R1.getType() + "" + k.getLong("internal");
                                return Long.parseLong(id) > Integer.MAX_VALUE ? 0 : Integer.parseInt(id);
                            })));
            // The map is loaded reflectively by the model id of the first parameter, so paramList
            // must be non-empty or get(0) throws.
            Map<Long, Integer> uniqueIdMap = (Map<Long, Integer>) InvokeUtils
                    .invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "getExistUniqueIdMap",
                            new Object[] { paramList.get(0).getModelId() });
            // Shared across the loop and reset just before each script, so each spendTime covers
            // one rule.
            long starttime = 0;
            for (BizRuleExecParam execParam : paramList) {
                List<Pair<Long, String>> bizRuleList = execParam.getBizRuleList();
                Map<String, Object> _properties = execParam.getProperties();
                for (Pair<Long, String> bizRule : bizRuleList) {
                    if (result.containsKey(bizRule.p1)) {
                        continue;
                    }
                    // A rule with an empty script is skipped silently and never appears in the
                    // result.
                    if (StringUtils.isNotEmpty(bizRule.p2)) {
                        // Each rule gets a fresh context, but all rules share the same connection
                        // and outline.
                        ComputingContext ctx = ComputingContext.create(olapConnection, outline, execParam.getCommonParam());

                        Map<String, Object> args = new HashMap<>(4);
                        // Properties are copied first, so the fixed keys below override any
                        // property with the same name.
                        if (_properties != null) {
                            args.putAll(_properties);
                        }
                        args.put("ctx", ctx);
                        args.put("outline", outline);
                        args.put("ruleid", bizRule.p1.toString());
                        // This is null when the rule id is not in the cached map.
                        args.put("ruleInternal", idNumMap.get(bizRule.p1));
                        args.put("executeType", execParam.getExecuteType());
                        args.put("paperTemplateNumber", execParam.getPaperTemplateNumber());
                        args.put("paperTemplateId", execParam.getPaperTemplateId());
                        args.put("calcTypeWay", execParam.getCalcTypeWay());
                        starttime = System.currentTimeMillis();
                        String script = bizRule.p2;
                        // Stored under "<ruleId>startTime" and paired with the "<ruleId>endTime"
                        // entry written in finally.
                        ThreadCache.put(bizRule.p1 + "startTime", starttime);
                        try {
                            TraceLogCache.put("ruleid", uniqueIdMap.get(bizRule.p1));
                            computingEngine.execute(script, args);
                        } catch (Exception e) {
                            log.error("olap operator: excute script(" + script + "), result: failure, spendtime ", e);
                            // The message combines the rule's number from getBizNumber with the
                            // detail from the three-argument getErrMsg.
                            result.put(bizRule.p1, String.format(ResManager.loadKDString("业务规则编码[%1$s],%2$s",
                                    "RuleExecuteServiceHelper_0", "fi-bcm-computing", new Object[0]),
                                    getBizNumber(bizRule.p1), getErrMsg(e, execParam, isDebug)));
                            // When the "all_in_one_thread" flag is present, the shorter
                            // deepest-cause message is also written to the script debug log.
                            if (ThreadCache.exists("all_in_one_thread")) {
                                ScriptDebugLogInfoUtil.log(bizRule.p1 + "", RuleExecuteServiceHelper.getErrMsg(e));
                            }
                        } finally {
                            TraceLogCache.remove("ruleid");
                            long endTime = System.currentTimeMillis();
                            long spendTime = endTime - starttime;
                            ThreadCache.put(bizRule.p1 + "endTime", endTime);
                            // Cost is logged for runs of 1000 ms or more, or for every run in
                            // debug model. Audit statistics are added only in debug model, and the
                            // audit state is cleared after every rule either way.
                            if (spendTime >= 1000 || DebugServiceHelper.isDebugModel()) {
                                ScriptDebugLogInfoUtil.log(bizRule.p1 + "", "cost:" + spendTime + "ms");
                                if (DebugServiceHelper.isDebugModel()) {
                                    ScriptDebugLogInfoUtil.log(bizRule.p1 + "", AuditLogHelper.outputAuditStatistics());
                                }
                            }
                            AuditLogHelper.clearCurrent();
                        }
                    }
                }
            }
        } finally {
            olapConnection.Close();
        }
        return result;
    }

    /**
     * Uses the message of the deepest cause, or that cause's toString when the message is empty.
     */
    private static String getErrMsg(Throwable e) {
        Throwable bottomEx = getBottomEx(e);
        return StringUtils.isEmpty(bottomEx.getMessage()) ? Objects.toString(bottomEx) : bottomEx.getMessage();
    }

    /**
     * 错误message返回格式
     * 执行参数
     * 失败函数名及Rhino异常在脚本堆栈中末尾的文件和行号
     * 最底层异常的Message，非debug方式时再附上完整堆栈
     *
     * @param e 执行异常
     */
    private static String getErrMsg(Throwable e, BizRuleExecParam execParam, boolean isDebug) {
        // The message always starts with the common parameter text and a line break. The first
        // RhinoException found walking the cause chain from e itself decides the rest of the
        // format.
        Throwable ex = e;
        StringBuilder sb = new StringBuilder();

        String param = execParam.getCommonParam().toString();
        sb.append(param).append(System.lineSeparator());
        if (null == ex)
            return sb.toString();
        Throwable bottomEx = getBottomEx(e);

        while (ex != null) {
            if (ex instanceof RhinoException) {
                RhinoException exception = (RhinoException) ex;
                ScriptStackElement scriptStackElement = null;
                // 最底层异常的Message
                String bottomMessage = getBottomMessage(bottomEx);
                // Appends a hint about writing member numbers that contain operators when the
                // deepest message carries this marker.
                if (StringUtils.isNotEmpty(bottomMessage) && bottomMessage.contains("#DragonEngineException1000")) {
                    bottomMessage = bottomMessage + ResManager.loadKDString("成员编码中存在运算符号的，请使用带v函数的写法。", "ScriptBuiltin_42", "fi-bcm-computing", new Object[0]);
                }
                // With a script stack, the function name comes from the first frame and the file
                // and line come from the last frame.
                if (exception.getScriptStack() != null && exception.getScriptStack().length > 0) {
                    if (StringUtils.isNotEmpty(exception.getScriptStack()[0].functionName)) {
                        sb.append(String.format(ResManager.loadKDString("%s函数执行失败。",
                                "RuleExecuteServiceHelper_1", "fi-bcm-computing", new Object[0]), exception.getScriptStack()[0].functionName)).append(",");
                    }
                    scriptStackElement = exception.getScriptStack()[exception.getScriptStack().length - 1];
                    sb.append(String.format("at %s:%s", scriptStackElement.fileName,
                            scriptStackElement.lineNumber)).append(System.lineSeparator())
                            .append(bottomMessage);
                } else {
                    // Without a script stack, the exception's own source name and line number are
                    // used.
                    sb.append(String.format("at %s:%s", exception.sourceName(),
                            exception.lineNumber())).append(System.lineSeparator())
                            .append(bottomMessage);
                }
                // The full stack trace of e is appended only outside debug mode.
                if (!isDebug) {
                    sb.append(System.lineSeparator()).append(ThrowableHelper.toString(e));
                }
                return sb.toString();
            }
            ex = ex.getCause();
        }
        // No RhinoException in the chain: debug mode gives the deepest message, otherwise e's
        // message plus the full trace.
        if (isDebug) {
            return sb.append(getBottomMessage(bottomEx)).toString();
        } else {
            return sb.append(e.getMessage())
                    .append(System.lineSeparator())
                    .append(ThrowableHelper.toString(e)).toString();
        }
    }

    private static String getBottomMessage(Throwable bottomEx) {
        return StringUtils.isEmpty(bottomEx.getMessage()) ? ThrowableHelper.toString(bottomEx) : bottomEx.getMessage();
    }

    /**
     * Returns the deepest cause: A caused by B caused by C yields C. Without any cause, e itself
     * is returned.
     */
    private static Throwable getBottomEx(Throwable e) {
        Throwable bottomEx = e.getCause();
        while (bottomEx != null) {
            if (bottomEx.getCause() == null) {
                return bottomEx;
            }
            bottomEx = bottomEx.getCause();
        }
        return e;
    }

    /**
     * The number is loaded once per thread per rule id and then served from ThreadCache.
     */
    private static String getBizNumber(long bizRuleId) {
        return (String) ThreadCache.get("getBizNumber:" + bizRuleId, () -> BusinessDataServiceHelper
                .loadSingleFromCache(Long.valueOf(bizRuleId), "bcm_bizruleentity", "number").getString("number"));
    }

    public static OlapConnection getOlapConnection(String cube) {
        return getOlapConnection(cube, false);
    }

    /**
     * isNestedOpenClose only feeds the connect serial; the one-argument overload passes false. A
     * username of "admin" is used as stored while any other username is decrypted. The caller must
     * call Open and Close.
     */
    public static OlapConnection getOlapConnection(String cube, final boolean isNestedOpenClose) {
        OlapConnection conn = new OlapConnection(OlapConstant.getConnectSerial(cube, isNestedOpenClose));
        String password = OlapConstant.getConnectMsg(cube).getPassword();
        password = EncryptUtils.aesDecrypt(password);
        String username = OlapConstant.getConnectMsg(cube).getUsername();
        conn.setUserName("admin".equals(username) ? username : EncryptUtils.aesDecrypt(username));
        conn.setPassword(password);
        return conn;
    }

}
