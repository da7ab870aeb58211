package kd.epm.epbs.business.paramsetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the model parameter service: reads a bcm_modelparam row (model, key, value) from the store. */
public class ParamSettingServiceHelper {
    public static boolean getBoolean(long modelId, String paramKey) {
        DynamicObject param = QueryServiceHelper.queryOne("bcm_modelparam", "value",
                new QFilter("model", "=", modelId).and(new QFilter("key", "=", paramKey)).toArray());
        return param != null && param.getBoolean("value");
    }
}
