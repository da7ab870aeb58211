package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.OlapServer;
import kd.bos.orm.DataStore;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the platform's micro-service dispatch: in-process replacements of the currency
 * conversion service (ConvertService.convert) and the consolidation service
 * (CslService.cslCalculateFormBizrule), both working on the in-memory cubes.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("ConvertService".equals(serviceName) && "convert".equals(methodName)) {
            convert(JSON.parseObject((String) params[0]));
        } else if ("CslService".equals(serviceName) && "cslCalculateFormBizrule".equals(methodName)) {
            consolidate(JSON.parseObject((String) params[0]));
        } else {
            throw new KDBizException(String.format("service %s.%s.%s.%s not found", cloudId, appId, serviceName, methodName));
        }
        return null;
    }

    /**
     * Converts the scope's cells of the source currency (the fixed Currency) to the target
     * currency at the end rate of the model's bcm_exchangerate row for the fixed scenario, year
     * and period, and writes them under the target currency.
     */
    private static void convert(JSONObject param) {
        Map<String, String> fixed = new HashMap<>();
        param.getJSONObject("fixScope").forEach((dim, member) -> fixed.put(dim, ((JSONObject) member).getString("number")));
        Map<String, List<String>> scope = new HashMap<>();
        param.getJSONObject("scope").forEach((dim, members) -> scope.put(dim, ((JSONArray) members).toJavaList(String.class)));
        JSONObject model = param.getJSONObject("model");
        convert(model.getString("number"), model.getLongValue("id"), fixed, scope, param.getJSONObject("cvtCurrency").getString("number"));
    }

    /**
     * Writes into the parent entity, for the given scenario, year and period, the sum of its
     * children's cells; children that are parents themselves are consolidated first.
     */
    private static void consolidate(JSONObject param) {
        Map<String, String> members = new HashMap<>();
        JSONObject dimensions = param.getJSONObject("dimensions");
        dimensions.forEach((dim, member) -> members.put(dim, ((JSONObject) member).getString("number")));
        JSONObject entity = dimensions.getJSONObject("Entity");
        members.remove("Entity");
        consolidate(param.getJSONObject("model").getString("number"), entity.getLongValue("id"), entity.getString("number"), members);
    }

    private static void convert(String cube, long modelId, Map<String, String> fixed, Map<String, List<String>> scope, String target) {
        DynamicObject rate = null;
        for (DynamicObject row : DataStore.rows("bcm_exchangerate")) {
            if (row.getLong("model.id") == modelId && fixed.get("Scenario").equals(row.getString("scenario.number"))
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
            if (coordinates.entrySet().containsAll(fixed.entrySet()) && scope.entrySet().stream()
                    .allMatch(e -> e.getValue().isEmpty() || e.getValue().contains(coordinates.get(e.getKey())))) {
                Map<String, String> to = new HashMap<>(coordinates);
                to.put("Currency", target);
                converted.put(to, OlapServer.decimal(value).multiply(endRate));
            }
        });
        converted.forEach((coordinates, value) -> OlapServer.put(cube, coordinates, value));
    }

    private static void consolidate(String cube, long entityId, String entity, Map<String, String> members) {
        Set<String> children = new HashSet<>();
        for (DynamicObject row : DataStore.rows("bcm_entitymembertree")) {
            if (row.get("parent") != null && row.getLong("parent.id") == entityId) {
                consolidate(cube, row.getLong("id"), row.getString("number"), members);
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
