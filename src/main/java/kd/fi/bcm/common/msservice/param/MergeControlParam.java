/*
 * Assembles the JSON request for the merge service: the model, one member per dimension under
 * dimensions, and four flags. Only dimensions exists from the start; model and the flags appear
 * after setModel and setBooleanValue, and keys follow call order.
 */
package kd.fi.bcm.common.msservice.param;

import com.alibaba.fastjson.JSONObject;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 合并服务参数，toString 为JSON：
 * {"model":{"id","number"},"dimensions":{维度编码:{"id","number"}},"calcAll","check","elim","recordShare"}
 */
public class MergeControlParam {
    private final JSONObject json = new JSONObject(true);

    public MergeControlParam() {
        json.put("dimensions", new JSONObject(true));
    }

    public void setModel(long modelId, String modelNumber) {
        json.put("model", ConvertParam.idNumber(modelId, modelNumber));
    }

    public void addDimension(DimTypesEnum dimType, long memberId, String memberNumber) {
        // Keyed by the dimension number, not the short number, so ENTITY gives "Entity"; a
        // repeated type replaces the earlier member.
        json.getJSONObject("dimensions").put(dimType.getNumber(), ConvertParam.idNumber(memberId, memberNumber));
    }

    /**
     * @param calcAll     全部重算
     * @param check       合并前检查
     * @param elim        抵销
     * @param recordShare 记录共享
     */
    public void setBooleanValue(Boolean calcAll, Boolean check, Boolean elim, Boolean recordShare) {
        // A null flag is stored as null, and fastjson's default toJSONString leaves null values
        // out of the text.
        json.put("calcAll", calcAll);
        json.put("check", check);
        json.put("elim", elim);
        json.put("recordShare", recordShare);
    }

    @Override
    public String toString() {
        return json.toJSONString();
    }
}
