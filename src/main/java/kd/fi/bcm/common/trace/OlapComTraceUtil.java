package kd.fi.bcm.common.trace;

import kd.bos.olap.dataSources.CommandInfo;

public class OlapComTraceUtil {
    /**
     * 给cube命令打上跟踪号（脚本行号），执行日志据此定位到规则行
     */
    public static void setTraceId(CommandInfo command, String traceId) {
        TraceLogCache.put("olapTraceId", traceId);
    }
}
