/*
 * Model context handed to script helpers: the model number, the current computing context, builtin
 * and executor, and lookups of member and extended-dimension nodes by number.
 */
package kd.fi.bcm.computing.datasource;

import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScriptBuiltin;

/**
 * 模型大纲：模型编码、当前执行上下文、内置方法对象与成员节点
 */
public interface IOutline {
    String getModelNum();

    ComputingContext getComputingContext();

    ScriptBuiltin getBuiltin();

    OutlineNode getAggNode(String dimNumber, String memberNumber);

    ExtOutlineNode getExtAggNode(String number, String modelNum);

    ScriptExecutor getScriptExecutor();
}
