/*
 * Finds the source period that balances are carried forward from for a target fiscal year. The
 * four public entry points differ only in which entity and account ids they pass on, with 0
 * meaning not specified, and all of them end in getCarry. getCarry scores the carry settings
 * stored for the model, scenario and year, and returns the most specific match. When no setting
 * matches, it falls back to the period before the first period of the target year, which it looks
 * up through PeriodUtils and MemberReader.
 */
package kd.fi.bcm.business.carry;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 结转来源期间：先取结转设置，没有设置时取上一财年的最后一期
 */
public class CarryServiceHelper {

    /** 结转设置：model, scenario, year（结转到的财年）, entity?, account?, srcyear{id,number}, srcperiod{id,number} */
    public static final String CARRY_SETTING = "bcm_carrysetting";

    /**
     * @return left:来源期间id（0表示没有来源期间） right:来源财年编码与来源期间编码
     */
    public static Pair<Long, Pair<String, String>> getCarryLast(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // Entity and account are passed as 0, so only settings that leave both fields blank can
        // match.
        return getCarry(modelId, scenarioId, yearId, 0L, 0L);
    }

    public static Pair<Long, Pair<String, String>> getNewEntityCarryLast(Long modelId, Long scenarioId, Long yearId, Long periodId, Long entityId) {
        return getCarry(modelId, scenarioId, yearId, entityId, 0L);
    }

    public static Pair<Long, Pair<String, String>> getAccountCarryLast(Long modelId, Long scenarioId, Long yearId, Long periodId, Long accountId) {
        return getCarry(modelId, scenarioId, yearId, 0L, accountId);
    }

    public static Pair<Long, Pair<String, String>> getSpecialCarryLast(Long modelId, Long scenarioId, Long yearId, Long periodId, Long entityId, Long accountId) {
        return getCarry(modelId, scenarioId, yearId, entityId, accountId);
    }

    /**
     * 取与组织、科目都匹配的结转设置（设置中未填组织或科目即不限）；组织、科目指定得越具体越优先
     */
    private static Pair<Long, Pair<String, String>> getCarry(Long modelId, Long scenarioId, Long yearId, long entityId, long accountId) {
        DynamicObject best = null;
        int bestScore = -1;
        // The query returns every setting for the model, scenario and year. Entity and account are
        // filtered in the loop because a blank field in a setting acts as a wildcard.
        for (DynamicObject row : QueryServiceHelper.query(CARRY_SETTING, "id,entity.id,account.id,srcyear.number,srcperiod.id,srcperiod.number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", yearId)})) {
            long rowEntity = row.getLong("entity.id");
            long rowAccount = row.getLong("account.id");
            // A row that names a different entity or account from the requested one is skipped. A
            // row holding 0 in a field accepts any value there, including 0.
            if ((rowEntity != 0 && rowEntity != entityId) || (rowAccount != 0 && rowAccount != accountId)) {
                continue;
            }
            // Entity outweighs account: entity only scores 2, account only 1, both 3 and neither
            // 0. Only a strictly higher score replaces the current best, so among rows with equal
            // scores the first one returned wins.
            int score = (rowEntity != 0 ? 2 : 0) + (rowAccount != 0 ? 1 : 0);
            if (score > bestScore) {
                best = row;
                bestScore = score;
            }
        }
        if (best != null) {
            return Pair.of(best.getLong("srcperiod.id"), Pair.of(best.getString("srcyear.number"), best.getString("srcperiod.number")));
        }
        // 没有设置时取上一财年的最后一期：本财年第一期的上一期间
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Asks for the period before "M_M01" of the target year, crossing the year boundary, which
        // yields the previous year's last period. last[0] is the year number and last[1] the
        // period number.
        String[] last = PeriodUtils.getLastPeriodIncludeYear(modelNum, MemberReader.findFyMemberById(modelId, yearId).getNumber(), "M_M01", true);
        // A null year number means there is no earlier period, which gives the id 0 described in
        // getCarryLast's return value.
        return Pair.of(last[0] == null ? 0L : MemberReader.findPeriodMemberByNum(modelNum, last[1]).getId(), Pair.of(last[0], last[1]));
    }
}
