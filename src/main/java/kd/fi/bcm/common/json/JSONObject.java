/*
 * fastjson JSONObject whose no-argument constructor keeps keys in insertion order.
 */
package kd.fi.bcm.common.json;

/**
 * 产品内的JSON对象：有序的键值表，toString/toJSONString 输出JSON文本
 */
public class JSONObject extends com.alibaba.fastjson.JSONObject {
    public JSONObject() {
        super(true);
    }
}
