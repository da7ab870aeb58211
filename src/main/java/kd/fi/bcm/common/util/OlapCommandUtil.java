/*
 * The only method takes a model, a command and a source type and does nothing with them.
 */
package kd.fi.bcm.common.util;

import kd.bos.olap.dataSources.CommandInfo;

public class OlapCommandUtil {
    /**
     * 给写入cube的命令标记数据来源（规则内码或来源类型）。内存cube不按来源分度量存数，这里不做标记。
     */
    public static void addSourceMeasure(String modelNum, CommandInfo command, Integer sourceType) {
    }
}
