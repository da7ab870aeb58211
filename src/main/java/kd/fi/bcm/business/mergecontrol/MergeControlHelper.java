package kd.fi.bcm.business.mergecontrol;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import org.apache.commons.lang3.StringUtils;

/**
 * 合并控制
 */
public class MergeControlHelper {

    /**
     * @return key:组织节点id value:合并数据源（合并结构设置的datasource，未设置的组织不在其中）
     */
    public static Map<Long, String> geAllMergeDs(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        Map<Long, String> result = new HashMap<>(16);
        for (DynamicObject row : InvestServiceHelper.queryMergeStruct(modelId, scenarioId, yearId, periodId)) {
            if (StringUtils.isNotEmpty(row.getString("datasource"))) {
                result.put(row.getLong("entity.id"), row.getString("datasource"));
            }
        }
        return result;
    }
}
