/*
 * Runs the extended-data-model rule functions (getXDMSet, sortXDMRows, when, XDMScope, xRuns,
 * xSyn, xCopy) through RuleRunner under entity E1. It checks results in the debug log, in the
 * bcm_extendsdata rows and in OlapServer cells. The model is reloaded before each test, and some
 * tests insert another extended model, with its fields, so a second target or an equity model
 * exists. Errors are checked by a substring of the first failure message. The equity-only case
 * borrows ScriptBuiltinInvokeHelperTest.runAs because that helper sets the execution type
 * explicitly.
 */
package kd.fi.bcm.business.bizrule.extendscript.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.RuleRunner;
import kd.bos.olap.OlapServer;
import kd.bos.orm.DataStore;
import kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelperTest;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;
import org.junit.Before;
import org.junit.Test;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * 拓展数据模型函数经宿主运行：演示模型的 Contracts（E1 下 C001 100/0.1、C002 250/0.2、C003 50/空，E2 下 C004 70/0.1）
 */
public class ScriptBuiltinExtHelperTest {

    /**
     * Entity@E1 is the running entity, so unscoped queries see only C001 to C003 and C004 under E2
     * stays out.
     */
    private static final String CONTEXT = "Entity@E1,Scenario@Actual,Year@FY2024,Period@M_M01,Process@IRpt,Currency@CNY";

    @Before
    public void load() throws Exception {
        RuleRunner.load(new String(Files.readAllBytes(Paths.get("stubs/demo/model.json")), UTF_8));
    }

    /**
     * Returns only the failures; tests read the log or the data stores themselves afterwards.
     */
    private static Map<Long, String> run(String script) {
        return RuleRunner.run("DEMO", CONTEXT, Collections.singletonMap("xdm", script));
    }

    /**
     * Lines of all rules are returned in one list, without the "cost:" timing lines, whose values
     * vary.
     */
    private static List<String> output() {
        List<String> lines = new ArrayList<>();
        ScriptDebugLogInfoUtil.getLogInfo().values().forEach(lines::addAll);
        lines.removeIf(line -> line.startsWith("cost:"));
        return lines;
    }

    /**
     * Scans the rows of every extended model and returns the named field of the first row with the
     * contract number, or null when none has it.
     */
    private static Object field(String contract, String field) {
        return DataStore.rows("bcm_extendsdata").stream().filter(r -> contract.equals(r.get("ContractNo")))
                .map(r -> r.get(field)).findFirst().orElse(null);
    }

    @Test
    public void getXDMSetWithConditionsAndSort() {
        // Trace: sorting by Amount descending gives C002 250, C001 100, C003 50. Amount > 60 keeps
        // C001 and C002, because C004 is E2's. In('C001','C004') keeps only C001 for the same
        // reason. XDMScope keeps C001 alone, since C002 fails Rate < 0.15, so its conditions must
        // all hold. 'I@E3' picks C002, whose internal company is E3.
        Map<Long, String> failures = run("function nos(s) { var r = []; for (var i = 0; i < s.length; i++) r.push(s[i].ContractNo); return r.join(' '); }\n"
                + "var all = getXDMSet('Contracts');\n"
                + "sortXDMRows(all, 'Amount', 'desc');\n"
                + "debug(nos(all));\n"
                + "debug(nos(getXDMSet(Amount.Contracts, Amount.greaterThan('60'))));\n"
                + "debug(nos(getXDMSet('Contracts', Amount.lessThan('60'))));\n"
                + "debug(nos(getXDMSet('Contracts', Rate.isEmpty())) + '|' + nos(getXDMSet('Contracts', Rate.isNotEmpty())));\n"
                + "debug(nos(getXDMSet('Contracts', ContractNo.like('%3'))) + '|' + nos(getXDMSet('Contracts', ContractNo.In('C001', 'C004'))));\n"
                + "debug(nos(getXDMSet('Contracts', XDMScope(when('Amount', '>=', 100), Rate.lessThan('0.15')))));\n"
                + "debug(nos(getXDMSet('Contracts', 'I@E3')));");
        assertTrue(failures.toString(), failures.isEmpty());
        assertEquals(List.of("C002 C001 C003", "C001 C002", "C003", "C003|C001 C002", "C003|C001", "C001", "C002"), output());
    }

    @Test
    public void getXDMSetAndWhenErrors() {
        // Each call fails on its own; the message of the first failure carries the function name
        // and the offending argument.
        assertTrue(run("getXDMSet('Nope');").values().iterator().next().contains("getXDMSet函数中Nope不是有效的拓展数据模型编码"));
        assertTrue(run("getXDMSet('Contracts', when('Amount', '~', 1));").values().iterator().next().contains("when函数须为"));
        assertTrue(run("when();").values().iterator().next().contains("when函数须为"));
        assertTrue(run("sortXDMRows('Contracts');").values().iterator().next().contains("sortXDMRows函数的第一个参数"));
    }

    @Test
    public void xRunsComputesRowsInScope() {
        // Trace: formulas run in order on rows with a Rate. C001 becomes 100 × 1.1 = 110 and C002
        // becomes 250 × 1.2 = 300 before their Rate is halved and negated. The second call sets
        // Rate = Amount − 40 on every E1 row: C001 gets 70 and C003 gets 10. C004 under E2 keeps
        // 0.1.
        Map<Long, String> failures = run("xRuns(Amount.Contracts, Rate.isNotEmpty(), 'Amount = Amount * (1 + Rate)', 'Rate = -Rate / 2');\n"
                + "xRuns(ContractNo.Contracts, 'Rate = Amount - 40');");
        assertTrue(failures.toString(), failures.isEmpty());
        assertEquals(0, new BigDecimal("110").compareTo((BigDecimal) field("C001", "Amount")));
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) field("C002", "Amount")));
        assertEquals(0, new BigDecimal("70").compareTo((BigDecimal) field("C001", "Rate")));
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) field("C003", "Rate")));
        // C004's Rate is compared through its string form, because only the rows xRuns wrote are
        // cast to BigDecimal.
        assertEquals(0, new BigDecimal("0.1").compareTo(new BigDecimal(field("C004", "Rate").toString())));
        assertTrue(run("xRuns(Amount.Contracts, 'Entity = 1');").values().iterator().next().contains("须为“Contracts的字段 = 计算式”"));
        assertTrue(run("xRuns(Amount.Contracts, 'Rate = Amount *');").values().iterator().next().contains("无法解析"));
    }

    @Test
    public void xRunsRefusedOnEquityModelAndEquityOnlyRule() {
        // The group row with grouptype "2" is linked to the new EquityWP model and goes with the
        // refusal asserted below.
        Map<String, Object> group = new HashMap<>(Map.of("id", 12042L, "number", "XG2", "grouptype", "2"));
        DataStore.insert("bcm_extendsmodel", new HashMap<>(Map.of("number", "EquityWP", "model", new HashMap<>(Map.of("id", 1L, "number", "DEMO")), "extendsgroup", group)));
        assertTrue(run("xRuns(Amount.EquityWP, 'Amount = 1');").values().iterator().next().contains("该方法仅适用于非权益底稿数据模型"));
        String failure = ScriptBuiltinInvokeHelperTest.runAs(BizRuleExecuteTypeEnum.EQUITY_ONLY, "xRuns(Amount.Contracts, 'Amount = 1');");
        assertTrue(failure, failure.contains("xRuns方法不能定义在执行类型是“仅权益底稿”的业务规则中"));
    }

    @Test
    public void xSynWritesSumsIntoCube() {
        // Trace: the first call sums Amount per internal company into Tax, so E2 gets C001 100 +
        // C003 50 = 150 and E3 gets C002's 250. The second call, with no account given, puts
        // C002's Rate 0.2 into Receivable under E3, and no Receivable cell is written for E2.
        Map<Long, String> failures = run("xSyn('Contracts', 'Amount', 'A@Tax');\nxSyn(Amount.Contracts, 'Rate', Rate.greaterThan('0.15'));");
        assertTrue(failures.toString(), failures.isEmpty());
        // Ends in a comma so the account and internal company can be appended to make a full cell
        // key.
        String cell = "Entity@E1,Scenario@Actual,Year@FY2024,Period@M_M01,Process@IRpt,Currency@CNY,ChangeType@EndBal,AuditTrail@EntityInput,";
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) OlapServer.get("DEMO", cell + "Account@Tax,InternalCompany@E2")));
        assertEquals(0, new BigDecimal("250").compareTo((BigDecimal) OlapServer.get("DEMO", cell + "Account@Tax,InternalCompany@E3")));
        assertEquals(0, new BigDecimal("0.2").compareTo((BigDecimal) OlapServer.get("DEMO", cell + "Account@Receivable,InternalCompany@E3")));
        assertEquals(null, OlapServer.get("DEMO", cell + "Account@Receivable,InternalCompany@E2"));
        assertTrue(run("xSyn('Contracts', 'Entity');").values().iterator().next().contains("xSyn函数中Entity不是拓展数据模型Contracts的字段"));
    }

    @Test
    public void xCopyInsertsRowsAndNamesItselfInErrors() {
        // Bak has only ContractNo and Amount fields, so a row with a Rate value cannot be copied
        // into it.
        DataStore.insert("bcm_extendsmodel", new HashMap<>(Map.of("id", 12012L, "number", "Bak", "model", new HashMap<>(Map.of("id", 1L, "number", "DEMO")))));
        for (String f : List.of("ContractNo", "Amount")) {
            DataStore.insert("bcm_extendsfield", new HashMap<>(Map.of("extmodel", new HashMap<>(Map.of("id", 12012L)), "extfield", new HashMap<>(Map.of("number", f)))));
        }
        // Only C003 has no Rate. Its copy takes the overrides P@M_M02 and Amount@0 and keeps its
        // internal company E2.
        Map<Long, String> failures = run("xCopy('Contracts', 'Bak', 'P@M_M02,Amount@0', Rate.isEmpty());");
        assertTrue(failures.toString(), failures.isEmpty());
        List<DynamicObject> copies = new ArrayList<>();
        DataStore.rows("bcm_extendsdata").stream().filter(r -> r.getLong("extmodel.id") == 12012L).forEach(copies::add);
        assertEquals(1, copies.size());
        assertEquals(List.of("C003", "M_M02", "E2", "0"), List.of(copies.get(0).get("ContractNo"), copies.get(0).get("Period"),
                copies.get(0).get("InternalCompany"), copies.get(0).get("Amount")));
        DataStore.rows("bcm_extendsdata").add(0, DataStore.rows("bcm_extendsdata").remove(2));
        // Without a condition every E1 row is copied, including rows with a Rate. The message must
        // name xCopy and Rate and must not name the internal insertRow call.
        String error = run("xCopy('Contracts', 'Bak');").values().iterator().next();
        assertTrue(error, error.contains("xCopy函数中Rate不是拓展数据模型Bak的字段") && !error.contains("insertRow"));
        // C003 (no Rate) comes first, yet nothing is copied when a later row is refused
        assertEquals(1, DataStore.rows("bcm_extendsdata").stream().filter(r -> r.getLong("extmodel.id") == 12012L).count());
    }
}
