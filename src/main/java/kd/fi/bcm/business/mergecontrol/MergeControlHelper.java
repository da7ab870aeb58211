/*
 * Collects the merge data source set in the merge structure settings for each organization node of
 * a period. Each parent and child setting is resolved to the entity member whose number is
 * "parent_child".
 */
package kd.fi.bcm.business.mergecontrol;

import com.google.common.collect.Table;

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
        for (Table.Cell<String, String, DynamicObject> cell
                : InvestServiceHelper.queryMergeStructInfoSetting(modelId, scenarioId, yearId, periodId, null).cellSet()) {
            // A setting with parent "P" and child "C" is looked up as member "P_C", so the setting
            // applies to that particular node.
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNum, cell.getRowKey() + "_" + cell.getColumnKey());
            // Settings with an empty datasource, or with no member under the joined number, are
            // dropped. The member check compares by identity against the NotFoundTreeNode marker.
            if (StringUtils.isNotEmpty(cell.getValue().getString("datasource")) && orgNode != IDNumberTreeNode.NotFoundTreeNode) {
                result.put(orgNode.getId(), cell.getValue().getString("datasource"));
            }
        }
        return result;
    }
}
