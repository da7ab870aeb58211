/*
 * Copies adjustment entries from a source organization to a target one within one model, scenario,
 * year, period and process. shareEntry first removes the target's rows shared earlier from that
 * source, then copies each source row in that context to the target. inContext decides context
 * membership for both steps, so the delete and the copy always agree on what one context is.
 */
package kd.fi.bcm.business.adjust;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 调整分录共享。分录表bcm_jlentry：id, number, model, entity, scenario, year, period, process, account, debit, credit,
 * description, status, sharesrc（共享来源组织id，共享出的分录才有）
 */
public class CslSchemeAdjustShareHelper {

    public static final String JL_ENTRY = "bcm_jlentry";

    /**
     * 把来源组织在该情景、财年、期间、过程下的分录复制到目标组织；先删除目标组织以前从该来源共享的分录
     * @return message为汇总JSON：{"source":来源组织,"target":目标组织,"deleted":删除数,"shared":共享数}
     */
    public static OperationResult shareEntry(Long modelId, Long srcEntityId, Long tarEntityId, Long scenarioId, Long yearId,
            Long periodId, Long processId) {
        DynamicObject src = BusinessDataServiceHelper.loadSingle(srcEntityId, "bcm_entitymembertree");
        DynamicObject tar = BusinessDataServiceHelper.loadSingle(tarEntityId, "bcm_entitymembertree");
        List<DynamicObject> rows = DataStore.rows(JL_ENTRY);
        int before = rows.size();
        // Only the target's earlier shares from this same source are removed, so sharing again
        // replaces the old copies instead of duplicating them, and entries shared from other
        // sources stay.
        rows.removeIf(r -> inContext(r, modelId, tarEntityId, scenarioId, yearId, periodId, processId)
                && r.getLong("sharesrc.id") == srcEntityId);
        int deleted = before - rows.size();
        int shared = 0;
        // Iterates over a snapshot, so entries inserted by this loop are never visited even if
        // they join the list.
        for (DynamicObject row : rows.toArray(new DynamicObject[0])) {
            if (!inContext(row, modelId, srcEntityId, scenarioId, yearId, periodId, processId)) {
                continue;
            }
            Map<String, Object> copy = new HashMap<>(16);
            for (String field : row.getPropertyNames()) {
                copy.put(field, row.get(field));
            }
            // Dropping id keeps the source row's key out of the insert.
            copy.remove("id");
            // The target number is appended to keep copies distinct, e.g. JL001 shared to E02
            // becomes JL001_E02.
            copy.put("number", row.getString("number") + "_" + tar.getString("number"));
            copy.put("entity", tar);
            copy.put("sharesrc", src);
            DataStore.insert(JL_ENTRY, copy);
            shared++;
        }
        // true keeps insertion order, so the keys always appear as source, target, deleted,
        // shared.
        JSONObject summary = new JSONObject(true);
        summary.put("source", src.getString("number"));
        summary.put("target", tar.getString("number"));
        summary.put("deleted", deleted);
        summary.put("shared", shared);
        OperationResult result = new OperationResult();
        result.setMessage(summary.toJSONString());
        return result;
    }

    /**
     * Every id argument must be non-null, since each comparison unboxes it.
     */
    private static boolean inContext(DynamicObject row, Long modelId, Long entityId, Long scenarioId, Long yearId,
            Long periodId, Long processId) {
        return row.getLong("model.id") == modelId && row.getLong("entity.id") == entityId
                && row.getLong("scenario.id") == scenarioId && row.getLong("year.id") == yearId
                && row.getLong("period.id") == periodId && row.getLong("process.id") == processId;
    }
}
