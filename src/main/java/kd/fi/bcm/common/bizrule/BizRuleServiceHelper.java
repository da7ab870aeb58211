/*
 * Builds one script from rules stored per model in bcm_bizruleentity: resolves the model id once,
 * then fetches each rule's content by number.
 */
package kd.fi.bcm.common.bizrule;

import java.util.StringJoiner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

public class BizRuleServiceHelper {
    /**
     * 按编码取公共库规则（bcm_bizruleentity）的脚本，按给出的顺序以换行连接；有规则找不到时返回null
     */
    public static String getImportScript(String modelNum, String[] ruleNumbers) {
        StringJoiner script = new StringJoiner("\n");
        // An unknown model number yields id 0, so every query then finds nothing and the method
        // returns null at the first rule.
        long modelId = MemberReader.findModelIdByNum(modelNum);
        for (String ruleNumber : ruleNumbers) {
            DynamicObject rule = QueryServiceHelper.queryOne("bcm_bizruleentity", "content",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", ruleNumber)});
            // One missing rule discards all content gathered so far; an empty ruleNumbers array
            // gives an empty string, not null.
            if (rule == null) {
                return null;
            }
            script.add(rule.getString("content"));
        }
        return script.toString();
    }
}
