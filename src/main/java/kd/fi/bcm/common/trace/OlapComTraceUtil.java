/*
 * Accepts a cube command and a trace id and does nothing with them, so calls have no effect.
 */
package kd.fi.bcm.common.trace;

import kd.bos.olap.dataSources.CommandInfo;

public class OlapComTraceUtil {
    /**
     * 给cube命令打上跟踪号（脚本行号），供cube的执行日志定位到规则行。内存cube不写执行日志，这里不做标记。
     */
    public static void setTraceId(CommandInfo command, String traceId) {
    }
}
