package kd.bos.host;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.OlapServer;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.bizabout.cach.ScriptCache;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

/**
 * Stand-in for the platform's part of running business rules: loads a data file into the ORM store and the
 * cubes, stores the rules and runs them for one context through RuleExecuteServiceHelper.
 * Usage: {@code RuleRunner <data.json> <Entity@E1,Scenario@..,Year@..,Period@..,Process@..,Currency@..> <rule.js...>}
 * The rules run with the execute type named by the system property {@code bcm.executeType} (ALL when unset).
 */
public final class RuleRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: RuleRunner <data.json> <Entity@E1,Scenario@S,Year@FY,Period@P,Process@BP,Currency@C> <rule.js...>");
            System.exit(2);
        }
        load(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        List<DynamicObject> models = DataStore.rows("bcm_model");
        if (models.size() != 1) {
            throw new IllegalArgumentException("the data file must hold exactly one bcm_model row");
        }
        String model = models.get(0).getString("number");
        Map<String, String> rules = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            Path file = Paths.get(args[i]);
            rules.put(file.getFileName().toString().replaceFirst("\\.js$", ""), new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        }
        Map<Long, String> failures = run(model, args[1], rules);
        Map<String, String> ruleNames = new HashMap<>();
        for (DynamicObject rule : DataStore.rows("bcm_bizruleentity")) {
            ruleNames.put(rule.getString("id"), rule.getString("number"));
        }
        System.out.println(failures.isEmpty() ? "All rules ran." : "Failures:");
        failures.forEach((id, message) -> System.out.println(ruleNames.get(String.valueOf(id)) + ": " + message));
        ScriptDebugLogInfoUtil.getLogInfo().forEach((id, lines) -> {
            System.out.println("Output of " + ruleNames.getOrDefault(id, id) + ":");
            lines.forEach(line -> System.out.println("  " + line));
        });
        System.out.println("Cells of " + model + ":");
        List<String> cells = new ArrayList<>();
        OlapServer.cells(model).forEach((coordinates, value) -> cells.add(
                new TreeMap<>(coordinates).toString() + " = " + (value instanceof Number
                        ? new BigDecimal(value.toString()).stripTrailingZeros().toPlainString() : value)));
        Collections.sort(cells);
        cells.forEach(cell -> System.out.println("  " + cell));
    }

    /** Clears the store, the cubes and the caches, then loads the data file (see the README for its form). */
    public static void load(String dataJson) {
        DataStore.clear();
        OlapServer.clear();
        MemberReader.clearCache();
        ScriptCache.clear();
        ThreadCache.clear();
        ScriptDebugLogInfoUtil.clear();
        JSONObject data = JSON.parseObject(dataJson);
        JSONObject rows = data.getJSONObject("rows");
        if (rows != null) {
            for (String entity : rows.keySet()) {
                for (Object row : rows.getJSONArray(entity)) {
                    DataStore.insert(entity, (JSONObject) row);
                }
            }
        }
        JSONObject cells = data.getJSONObject("cells");
        if (cells != null) {
            for (String cube : cells.keySet()) {
                JSONArray cubeCells = cells.getJSONArray(cube);
                for (Object c : cubeCells) {
                    Map<String, String> coordinates = new HashMap<>();
                    ((JSONObject) c).forEach((dim, member) -> {
                        if (!"value".equals(dim)) {
                            coordinates.put(dim, member.toString());
                        }
                    });
                    OlapServer.put(cube, coordinates, ((JSONObject) c).getBigDecimal("value"));
                }
            }
        }
    }

    /**
     * Stores each rule (name -> script) as an enabled bcm_bizruleentity row of the model and runs them all for
     * the context ("Entity@E1,Scenario@S1,...") with the execute type of {@code bcm.executeType}; returns the failures by rule id.
     */
    public static Map<Long, String> run(String model, String context, Map<String, String> rules) {
        DynamicObject modelRow = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter("number", "=", model).toArray());
        if (modelRow == null) {
            throw new IllegalArgumentException("no bcm_model row numbered " + model);
        }
        long modelId = modelRow.getLong("id");
        BizRuleExecParam param = new BizRuleExecParam(model);
        param.setExecuteType(BizRuleExecuteTypeEnum.valueOf(System.getProperty("bcm.executeType", "ALL")));
        for (String pair : context.split(",")) {
            String[] dimAndMember = pair.trim().split("@", 2);
            param.addCommonParamPair(dimAndMember[0], memberId(modelId, dimAndMember[0], dimAndMember[1]), dimAndMember[1]);
        }
        for (Map.Entry<String, String> rule : rules.entrySet()) {
            Map<String, Object> row = new HashMap<>();
            row.put("number", rule.getKey());
            row.put("model", modelRow);
            row.put("status", 1L);
            row.put("internal", (long) DataStore.rows("bcm_bizruleentity").size() + 1);
            row.put("content", rule.getValue());
            DynamicObject stored = DataStore.insert("bcm_bizruleentity", row);
            param.addBizRuleList(Pair.onePair(stored.getLong("id"), rule.getValue()));
        }
        return RuleExecuteServiceHelper.excuteScript4ReportParams(model, Collections.singletonList(param), ApplicationTypeEnum.CM, false);
    }

    /** The member's id, from the member-tree entity that the model's bcm_dimension row names. */
    private static long memberId(long modelId, String dim, String number) {
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "membermodel",
                new QFilter("model", "=", modelId).and(new QFilter("number", "=", dim)).toArray());
        if (dimension == null) {
            throw new IllegalArgumentException("no bcm_dimension row numbered " + dim);
        }
        DynamicObject member = QueryServiceHelper.queryOne(dimension.getString("membermodel"), "id",
                new QFilter("model", "=", modelId).and(new QFilter("number", "=", number)).toArray());
        if (member == null) {
            throw new IllegalArgumentException("no member " + number + " in dimension " + dim);
        }
        return member.getLong("id");
    }
}
