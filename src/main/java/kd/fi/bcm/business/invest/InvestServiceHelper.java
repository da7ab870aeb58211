/*
 * Builds the set of organizations below an entity node that are active in a given period and,
 * optionally, take part in consolidation. queryMergeStructInfoSetting loads the merge structure
 * settings into a table keyed by parent number and child number. queryEffectiveOrgMap walks the
 * entity tree recursively from the given node, checking that table and isEffectiveOrg for each
 * child. The two public map methods differ only in whether the table is passed, so the NoMerge
 * variant judges each organization by validity alone.
 */
package kd.fi.bcm.business.invest;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.entity.EntityChangeRecord;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.computing.util.EntityVersioningUtil;

/**
 * 合并结构与有效组织查询
 */
public class InvestServiceHelper {

    /** 合并结构设置：model, scenario, year, period, parent{number}, entity{number}（父节点下的组织）,
     * mergemethod{number}, ismerge, userdefined1..3, datasource */
    public static final String MERGE_STRUCT = "bcm_mergestructinfo";

    /**
     * 节点下在该期间有效且参与合并的组织（参与合并取合并结构设置的ismerge，无设置视为参与）
     * @return key:组织编码 value:组织节点id
     */
    public static Map<String, Set<Long>> queryEffectiveOrgMapCache(Long modelId, Long scenarioId, Long yearId, Long periodId, Long entityId) {
        // The scenario is used only to select the merge structure settings; the tree walk itself
        // depends on the year and period.
        return queryEffectiveOrgMap(modelId, yearId, periodId, entityId,
                queryMergeStructInfoSetting(modelId, scenarioId, yearId, periodId, null));
    }

    /**
     * 节点下在该期间有效的组织，不看合并结构设置
     */
    public static Map<String, Set<Long>> queryEffectiveOrgMapCacheNoMerge(Long modelId, Long scenarioId, Long yearId, Long periodId, Long entityId) {
        return queryEffectiveOrgMap(modelId, yearId, periodId, entityId, null);
    }

    /**
     * @return 行:父节点编码 列:组织编码 值:合并结构设置
     */
    public static Table<String, String, DynamicObject> queryMergeStructInfoSetting(Long modelId, Long scenarioId, Long yearId, Long periodId, Object entityIds) {
        Table<String, String, DynamicObject> table = HashBasedTable.create();
        for (DynamicObject row : QueryServiceHelper.query(MERGE_STRUCT,
                "id,parent.number,entity.number,mergemethod.number,ismerge,userdefined1,userdefined2,userdefined3,datasource",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
                        new QFilter("year", "=", yearId), new QFilter("period", "=", periodId)})) {
            // If a parent and child pair appears twice, the last row read is kept, because
            // Table.put replaces the existing value.
            table.put(row.getString("parent.number"), row.getString("entity.number"), row);
        }
        return table;
    }

    /**
     * 组织在该财年期间的组织版本中是否有效：无业务变更记录，或覆盖该期间的记录不是处置、注销
     */
    public static boolean isEffectiveOrg(String modelNum, long orgId, Long yearId, Long periodId) {
        // Reads the change record for this organization only. A missing record or an empty change
        // list means the organization never changed, so it is always effective.
        EntityChangeRecord record = MemberReader.getEntChangeRecs(modelNum, Collections.singleton(orgId)).get(orgId);
        if (record == null || record.getBizChangeRecordList().isEmpty()) {
            return true;
        }
        // Gets the change type that applies to this organization in the given year and period. A
        // null type counts as not effective, and so do dispose and cancel.
        String changeType = EntityVersioningUtil.getOrgBizInfo(orgId, MemberReader.findModelIdByNum(modelNum), yearId, periodId);
        return changeType != null && !OrgBizChangeTypeEnum.DISPOSE.getValue().equals(changeType)
                && !OrgBizChangeTypeEnum.CANCEL.getValue().equals(changeType);
    }

    private static Map<String, Set<Long>> queryEffectiveOrgMap(Long modelId, Long yearId, Long periodId, Long entityId,
                                                              Table<String, String, DynamicObject> struct) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // LinkedHashMap keeps the order in which the depth-first walk finds organization numbers.
        Map<String, Set<Long>> result = new LinkedHashMap<>(16);
        // The start node itself is never added; only its descendants are.
        addEffectiveChildren(modelNum, MemberReader.findEntityMemberById(modelNum, entityId), yearId, periodId, struct, result);
        return result;
    }

    /** 无效或不参与合并的组织连同其下级一并排除 */
    private static void addEffectiveChildren(String modelNum, IDNumberTreeNode node, Long yearId, Long periodId,
                                             Table<String, String, DynamicObject> struct, Map<String, Set<Long>> result) {
        for (IDNumberTreeNode child : node.getChildren()) {
            // Settings are looked up by the current parent's number and the child's number, so the
            // same organization under different parents can have different ismerge values.
            DynamicObject setting = struct == null ? null : struct.get(node.getNumber(), child.getNumber());
            // Skipping with continue also skips the recursive call, so an excluded organization
            // removes its whole subtree, even children that would be effective on their own.
            if ((setting != null && !setting.getBoolean("ismerge")) || !isEffectiveOrg(modelNum, child.getId(), yearId, periodId)) {
                continue;
            }
            // One organization number can appear under several parents as separate tree nodes, so
            // the value collects every node id. For example, number "A" under two parents yields
            // {"A": [id1, id2]}.
            result.computeIfAbsent(child.getNumber(), k -> new LinkedHashSet<>()).add(child.getId());
            addEffectiveChildren(modelNum, child, yearId, periodId, struct, result);
        }
    }
}
