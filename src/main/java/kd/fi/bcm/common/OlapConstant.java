/*
 * Builds connection details for a cube: a serial string made from the cube name and nesting flag,
 * and a ConnectMsg loaded from the model whose number equals the cube name.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OlapConstant {
    public static String getConnectSerial(String cube, boolean isNestedOpenClose) {
        // For example, cube "M1" with nesting true gives "cube=M1;nested=true".
        return "cube=" + cube + ";nested=" + isNestedOpenClose;
    }

    /**
     * 连接信息取自模型的 olapuser、olappassword 字段
     */
    public static ConnectMsg getConnectMsg(String cube) {
        // Loads the model from cache by its number, so the cube name passed in must be the model
        // number.
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id,olapuser,olappassword",
                new QFilter("number", "=", cube).toArray());
        return new ConnectMsg(model.getString("olapuser"), model.getString("olappassword"));
    }
}
