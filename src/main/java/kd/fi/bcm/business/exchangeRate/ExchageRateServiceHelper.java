/*
 * Loads exchange rate rows for batches of rate entities, keyed so callers can look up a rate by
 * entity, scenario, year, period and source currency. Both public batch methods delegate to query.
 * For each entity, query reads that entity's currency as the target currency and fetches the
 * matching rows. The scenario set decides whether rows for the listed scenarios are kept, or only
 * rows without a scenario. getRateAccountField maps a rate account number to the column that holds
 * that rate.
 */
package kd.fi.bcm.business.exchangeRate;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

import org.apache.commons.lang3.StringUtils;

/**
 * 汇率资料查询。汇率表bcm_exchangerate：model, scenario, year, period, currency（原币）, tocurrency（目标币）,
 * avgrate, endrate；共享汇率行不填scenario。汇率组织的目标币是该组织的本位币。
 */
public class ExchageRateServiceHelper {

    public static final String EXCHANGE_RATE = "bcm_exchangerate";

    /**
     * @return key:汇率组织|情景|财年|期间|原币 value:汇率行
     */
    public static Map<String, DynamicObject> batchQueryExchangeRate(Long modelId, Set<String> entities, Set<String> scenarios,
            Set<String> years, Set<String> periods, Set<String> processes, Set<String> currencies) {
        return query(modelId, entities, scenarios, years, periods, currencies);
    }

    /**
     * 共享汇率：只取不分情景的汇率行
     */
    public static Map<String, DynamicObject> batchQueryExchangeRateForShareScene(Long modelId, Set<String> entities,
            Set<String> years, Set<String> periods, Set<String> processes, Set<String> currencies) {
        return query(modelId, entities, null, years, periods, currencies);
    }

    /**
     * 汇率科目对应的汇率字段：科目编码小写，如EndRate取endrate、AvgRate取avgrate
     */
    public static String getRateAccountField(String rateAccountNumber) {
        return rateAccountNumber.toLowerCase(Locale.ENGLISH);
    }

    private static Map<String, DynamicObject> query(Long modelId, Set<String> entities, Set<String> scenarios,
            Set<String> years, Set<String> periods, Set<String> currencies) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String, DynamicObject> result = new HashMap<>(4);
        for (String entity : entities) {
            // The target currency is the entity's own currency, so one database query runs per
            // entity and the year, period and currency filters are repeated for each one.
            Object toCurrency = MemberReader.findEntityMemberByNum(modelNum, entity).getProperty("currency.number");
            for (DynamicObject row : QueryServiceHelper.query(EXCHANGE_RATE,
                    "id,scenario.number,year.number,period.number,currency.number,tocurrency.number,avgrate,endrate",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("year.number", "in", years),
                            new QFilter("period.number", "in", periods), new QFilter("currency.number", "in", currencies),
                            new QFilter("tocurrency.number", "=", toCurrency)})) {
                String scenario = row.getString("scenario.number");
                // With a null scenario set, only rows whose scenario is empty are kept; otherwise
                // the row's scenario must be in the set. Scenario filtering happens in memory, not
                // in the QFilter array.
                if (scenarios == null ? StringUtils.isEmpty(scenario) : scenarios.contains(scenario)) {
                    // The key joins entity, scenario, year, period and source currency with "|",
                    // for example "E1|S1|Y1|P1|USD". Rows that produce the same key overwrite each
                    // other, so the last one read wins.
                    result.put(String.join("|", entity, scenario, row.getString("year.number"),
                            row.getString("period.number"), row.getString("currency.number")), row);
                }
            }
        }
        return result;
    }
}
