/*
 * Rule helpers that read each rule's unique code for a model and check whether internal-company
 * members are effective in a period when the model's versioning parameter is on. The four
 * relationship checks all reduce to isValidPath. That method walks the internal-company tree
 * upward from child to parent and asks InvestServiceHelper about the matching organization at each
 * step.
 */
package kd.fi.bcm.business.bizrule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 规则业务工具：规则唯一码与往来组织版本化校验
 */
public class BizRuleUtil {

    /** 模型参数：往来组织启用版本化 */
    public static final String IC_VERSION_PARAM = "isOpenICVersion";

    /**
     * @return key:规则id value:规则唯一码（规则的uniqueid字段，未设置的规则不在其中）
     */
    public static Map<Long, Integer> getExistUniqueIdMap(Long modelId) {
        Map<Long, Integer> result = new HashMap<>(16);
        for (DynamicObject rule : QueryServiceHelper.query("bcm_bizruleentity", "id,uniqueid",
                new QFilter("model", "=", modelId).toArray())) {
            // Rules without a uniqueid are left out, so a missing key means no code, not code
            // zero.
            if (rule.get("uniqueid") != null) {
                result.put(rule.getLong("id"), rule.getInt("uniqueid"));
            }
        }
        return result;
    }

    /**
     * 模型是否启用往来组织版本化
     */
    public static boolean isOpenVersion(String modelNum, Long scenarioId, Long yearId, Long periodId) {
        return ParamSettingServiceHelper.getBoolean(MemberReader.findModelIdByNum(modelNum), IC_VERSION_PARAM);
    }

    /**
     * 内部往来单位（调用方已确认isinnerorg）在该期间是否有效；未启用往来组织版本化时均有效
     */
    public static Boolean isValidIC(String modelNum, Long scenarioId, Long yearId, Long periodId, String entityNum) {
        // Short-circuits: when versioning is off, no member lookup or effectiveness query runs.
        return !isOpenVersion(modelNum, scenarioId, yearId, periodId) || InvestServiceHelper.isEffectiveOrg(modelNum,
                MemberReader.findEntityMemberByNum(modelNum, entityNum).getId(), yearId, periodId);
    }

    /**
     * This method and the three below run the same effectiveness walk; the kind of relationship
     * each name refers to is not tested here.
     */
    public static boolean isValidBase(String modelNum, Long scenarioId, Long yearId, Long periodId, String child, String parent) {
        return isValidPath(modelNum, yearId, periodId, child, parent);
    }

    public static boolean isValidChild(String modelNum, Long scenarioId, Long yearId, Long periodId, String child, String parent) {
        return isValidPath(modelNum, yearId, periodId, child, parent);
    }

    public static boolean isValidDescendant(String modelNum, Long scenarioId, Long yearId, Long periodId, String child, String parent) {
        return isValidPath(modelNum, yearId, periodId, child, parent);
    }

    public static boolean isValidHierarchy(String modelNum, Long scenarioId, Long yearId, Long periodId, String child, String parent) {
        return isValidPath(modelNum, yearId, periodId, child, parent);
    }

    /**
     * 调用方已按成员树确认child与parent的关系：往来组织树中child沿上级到parent途经的每个成员（含两端）在该期间的组织版本中有效；
     * 无对应组织的往来成员视为有效
     */
    private static boolean isValidPath(String modelNum, Long yearId, Long periodId, String child, String parent) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, PresetConstant.INTERNALCOMPANY_DIM, child);
        // Stops at the top of the tree, where getParent yields null or the not-found node.
        for (; node != null && node != IDNumberTreeNode.NotFoundTreeNode; node = node.getParent()) {
            IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNum, node.getNumber());
            // The effectiveness check runs before the parent test, so both ends are checked; e.g.
            // for the chain C, B, P an ineffective B returns false, and a child equal to parent
            // checks just that one member.
            if (org != IDNumberTreeNode.NotFoundTreeNode && !InvestServiceHelper.isEffectiveOrg(modelNum, org.getId(), yearId, periodId)) {
                return false;
            }
            if (node.getNumber().equals(parent)) {
                return true;
            }
        }
        // Reached when the tree ends without meeting parent, so a parent that is not an ancestor
        // yields false.
        return false;
    }
}
