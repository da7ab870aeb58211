/*
 * Outline bound to the model named by an OLAP connection's cube. The model number is fixed at
 * creation, while the computing context, builtin and script executor start null and are set
 * afterwards, so their getters return null until then. Node lookups go to the member cache or to
 * the bcm_dimension table on every call, without caching here.
 */
package kd.fi.bcm.computing.datasource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScriptBuiltin;

/**
 * 连接所指模型的大纲；执行中的上下文、内置方法对象与脚本执行器由上下文和引擎设置
 */
public class Outline implements IOutline {

    private final String modelNum;
    private ComputingContext computingContext;
    private ScriptBuiltin builtin;
    private ScriptExecutor scriptExecutor;

    private Outline(String modelNum) {
        this.modelNum = modelNum;
    }

    public static IOutline create(OlapConnection olapConnection) {
        // The connection's cube name is used as the model number.
        return new Outline(olapConnection.getCube());
    }

    @Override
    public String getModelNum() {
        return modelNum;
    }

    @Override
    public ComputingContext getComputingContext() {
        return computingContext;
    }

    public void setComputingContext(ComputingContext computingContext) {
        this.computingContext = computingContext;
    }

    @Override
    public ScriptBuiltin getBuiltin() {
        return builtin;
    }

    public void setBuiltin(ScriptBuiltin builtin) {
        this.builtin = builtin;
    }

    @Override
    public ScriptExecutor getScriptExecutor() {
        return scriptExecutor;
    }

    public void setScriptExecutor(ScriptExecutor scriptExecutor) {
        this.scriptExecutor = scriptExecutor;
    }

    /**
     * The member of the dimension with that number, or null.
     */
    @Override
    public OutlineNode getAggNode(String dimNumber, String memberNumber) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNumber, memberNumber);
        // The cache's NotFoundTreeNode sentinel becomes null, and each hit yields a new
        // OutlineNode holding only id and number.
        return node == IDNumberTreeNode.NotFoundTreeNode ? null : new OutlineNode(node.getId(), node.getNumber());
    }

    /**
     * The extended dimension of the model with that number, or null.
     */
    @Override
    public ExtOutlineNode getExtAggNode(String number, String modelNum) {
        // The query filters on the modelNum argument, not on this outline's model.
        DynamicObject ext = QueryServiceHelper.queryOne("bcm_dimension", "id,number,isextend",
                new QFilter("model.number", "=", modelNum).and(new QFilter("number", "=", number)).toArray());
        // A dimension that exists but is not marked isextend also gives null.
        return ext == null || !ext.getBoolean("isextend") ? null : new ExtOutlineNode(ext.getLong("id"), ext.getString("number"));
    }
}
