package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.OlapServer;
import kd.bos.orm.DataStore;
import kd.bos.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the platform's micro-service dispatch: in-process replacements of the currency
 * conversion service (ConvertService.convert) and the consolidation service
 * (CslService.cslCalculateFormBizrule), both working on the in-memory cubes. The consolidation
 * reads only the entity, scenario, year and period; its options (calcAll, check, elim,
 * recordShare) are not read.
 */
public class DispatchServiceHelper {

    /**
     * Always returns null here, even for the two services it handles, whereas the platform's
     * dispatch returns what the called service method returns. cloudId and appId are read only for
     * the error text. Any other service or method throws KDBizException here instead of being
     * dispatched.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("ConvertService".equals(serviceName) && "convert".equals(methodName)) {
            convert(JSON.parseObject((String) params[0]));
        } else if ("CslService".equals(serviceName) && "cslCalculateFormBizrule".equals(methodName)) {
            JSONObject param = JSON.parseObject((String) params[0]);
            Map<String, String> members = numbers(param.getJSONObject("dimensions"));
            JSONObject entity = param.getJSONObject("dimensions").getJSONObject("Entity");
            members.remove("Entity");
            consolidate(param.getJSONObject("model").getString("number"), entity.getLongValue("id"), entity.getString("number"), members,
                    param.getJSONObject("dimensions"));
        } else {
            throw new KDBizException(String.format("service %s.%s.%s.%s not found", cloudId, appId, serviceName, methodName));
        }
        return null;
    }

    /** Dimension number to the member number of {dim: {id, number}}. */
    private static Map<String, String> numbers(JSONObject members) {
        Map<String, String> numbers = new HashMap<>();
        members.forEach((dim, member) -> numbers.put(dim, ((JSONObject) member).getString("number")));
        return numbers;
    }

    /**
     * Converts the scope's cells of the source currency (the fixed Currency) to the target
     * currency at the end rate of the model's bcm_exchangerate row for the fixed scenario (the
     * row without scenario when bcm_ratesharescene lists it), year and period, and writes them
     * under the target currency.
     */
    private static void convert(JSONObject param) {
        Map<String, String> fixed = numbers(param.getJSONObject("fixScope"));
        JSONObject scope = param.getJSONObject("scope");
        String cube = param.getJSONObject("model").getString("number");
        long modelId = param.getJSONObject("model").getLongValue("id");
        String target = param.getJSONObject("cvtCurrency").getString("number");
        boolean shared = DataStore.rows("bcm_ratesharescene").stream().anyMatch(r -> r.getLong("model.id") == modelId
                && fixed.get("Scenario").equals(r.getString("scenario.number")));
        DynamicObject rate = null;
        for (DynamicObject row : DataStore.rows("bcm_exchangerate")) {
            if (row.getLong("model.id") == modelId
                    && (shared ? StringUtils.isEmpty(row.getString("scenario.number")) : fixed.get("Scenario").equals(row.getString("scenario.number")))
                    && fixed.get("Year").equals(row.getString("year.number")) && fixed.get("Period").equals(row.getString("period.number"))
                    && fixed.get("Currency").equals(row.getString("currency.number")) && target.equals(row.getString("tocurrency.number"))) {
                rate = row;
            }
        }
        if (rate == null) {
            throw new KDBizException(String.format("no exchange rate from %s to %s for %s", fixed.get("Currency"), target, fixed));
        }
        BigDecimal endRate = rate.getBigDecimal("endrate");
        Map<Map<String, String>, Object> converted = new LinkedHashMap<>();
        OlapServer.cells(cube).forEach((coordinates, value) -> {
            if (coordinates.entrySet().containsAll(fixed.entrySet()) && scope.entrySet().stream().allMatch(e ->
                    ((JSONArray) e.getValue()).isEmpty() || ((JSONArray) e.getValue()).contains(coordinates.get(e.getKey())))) {
                Map<String, String> to = new HashMap<>(coordinates);
                to.put("Currency", target);
                converted.put(to, OlapServer.decimal(value).multiply(endRate));
            }
        });
        converted.forEach((coordinates, value) -> OlapServer.put(cube, coordinates, value));
    }

    /**
     * Writes into the parent entity, for the given scenario, year and period, the sum of its
     * children's cells; children that are parents themselves are consolidated first. A child whose
     * bcm_mergestructinfo row for the parent, scenario, year and period has ismerge false is left out.
     */
    private static void consolidate(String cube, long entityId, String entity, Map<String, String> members, JSONObject dims) {
        Set<String> children = new HashSet<>();
        for (DynamicObject row : DataStore.rows("bcm_entitymembertree")) {
            if (row.getLong("parent.id") == entityId && DataStore.rows("bcm_mergestructinfo").stream().noneMatch(m ->
                    entity.equals(m.getString("parent.number")) && row.getString("number").equals(m.getString("entity.number"))
                    && m.getLong("scenario.id") == dims.getJSONObject("Scenario").getLongValue("id") && m.getLong("year.id") == dims.getJSONObject("Year").getLongValue("id")
                    && m.getLong("period.id") == dims.getJSONObject("Period").getLongValue("id") && !m.getBoolean("ismerge"))) {
                consolidate(cube, row.getLong("id"), row.getString("number"), members, dims);
                children.add(row.getString("number"));
            }
        }
        Map<Map<String, String>, Object> sums = new LinkedHashMap<>();
        OlapServer.cells(cube).forEach((coordinates, value) -> {
            if (children.contains(coordinates.get("Entity")) && coordinates.entrySet().containsAll(members.entrySet())) {
                Map<String, String> parent = new HashMap<>(coordinates);
                parent.put("Entity", entity);
                sums.put(parent, OlapServer.add(sums.get(parent), value));
            }
        });
        sums.forEach((coordinates, value) -> OlapServer.put(cube, coordinates, value));
    }
}
