/*
 * Assembles the JSON request for the conversion service: the constructor sets model, target
 * currency and empty fixScope and scope objects, and the add methods fill those objects per
 * dimension. Keys keep insertion order, so toString lists model, cvtCurrency, fixScope and scope
 * in that order.
 */
package kd.fi.bcm.common.msservice.param;

import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import kd.fi.bcm.common.Pair;

/**
 * 折算服务参数，toString 为JSON：
 * {"model":{"id","number"},"cvtCurrency":{"id","number"},"fixScope":{维度:{"id","number"}},"scope":{维度:[成员]}}
 */
public class ConvertParam {
    private final JSONObject json = new JSONObject(true);

    /**
     * @param first       未使用（调用方总是传null）
     * @param cvtCurrency 目标币种 id 与编码
     * @param model       模型 id 与编码
     */
    public ConvertParam(Pair<Long, String> first, Pair<Long, String> cvtCurrency, Pair<Long, String> model) {
        // model and cvtCurrency must be non-null with a non-null p1, since p1 is unboxed to long
        // for idNumber.
        json.put("model", idNumber(model.p1, model.p2));
        json.put("cvtCurrency", idNumber(cvtCurrency.p1, cvtCurrency.p2));
        json.put("fixScope", new JSONObject(true));
        json.put("scope", new JSONObject(true));
    }

    /**
     * 固定维度成员（组织、财年、期间、情景及源币种）
     */
    public void addFixScope(String dimNumber, String memberNumber, long memberId) {
        // A second call for the same dimension replaces the earlier member.
        json.getJSONObject("fixScope").put(dimNumber, idNumber(memberId, memberNumber));
    }

    public void addScope(String dimNumber, String[] memberNumbers) {
        // Arrays.asList wraps the array, so later writes to memberNumbers show in the output; e.g.
        // Account with A1 and A2 gives "Account":["A1","A2"].
        json.getJSONObject("scope").put(dimNumber, Arrays.asList(memberNumbers));
    }

    /** A reference {"id", "number"} to a member or model, as the services and the ORM rows take it. */
    public static JSONObject idNumber(long id, String number) {
        // id stays a number in the JSON, e.g. {"id":12,"number":"E1"}.
        JSONObject obj = new JSONObject(true);
        obj.put("id", id);
        obj.put("number", number);
        return obj;
    }

    @Override
    public String toString() {
        return json.toJSONString();
    }
}
