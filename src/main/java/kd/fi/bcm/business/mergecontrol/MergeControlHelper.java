package kd.fi.bcm.business.mergecontrol;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import org.apache.commons.lang3.StringUtils;

/**
 * 合并控制
 */
public class MergeControlHelper {

    /**
     * @return key:组织节点（编码为“父_子”的成员）id value:合并数据源（合并结构设置的datasource，未设置的组织不在其中）
     */
    public static Map<Long, String> geAllMergeDs(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<Long, String> result = new HashMap<>(16);
        for (DynamicObject row : InvestServiceHelper.queryMergeStruct(modelId, scenarioId, yearId, periodId)) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNum,
                    row.getString("parent.number") + "_" + row.getString("entity.number"));
            if (StringUtils.isNotEmpty(row.getString("datasource")) && orgNode != IDNumberTreeNode.NotFoundTreeNode) {
                result.put(orgNode.getId(), row.getString("datasource"));
            }
        }
        return result;
    }
}
