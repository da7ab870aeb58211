/*
 * Checks the argument conversions biz_rule.js makes when rules run through the host: v with one
 * string, separate pieces, a default value or member objects, scope passed first or left out,
 * dimension objects in place of numbers, member objects given to translate and runConvert, and
 * errors that name the function and the rule line. run puts a "var R = ..." line in front of every
 * script, which shifts the script's line numbers by one. cell reads one full cube cell and
 * normalizes the number for comparison.
 */
package kd.fi.bcm.computing;

import kd.bos.host.RuleRunner;
import kd.bos.olap.OlapServer;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;
import org.junit.Before;
import org.junit.Test;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * biz_rule.js 的参数转换经宿主运行：v 的片段、默认值与成员对象，范围在前与维度对象，出错时的函数名与规则行
 */
public class BizRuleJsTest {

    /**
     * Starts with a comma, so 'A@Tax' + R makes one complete member string.
     */
    private static final String REST = "',I@ICNone,CT@EndBal,AT@EntityInput'";

    private static final String CELL = "Scenario@Actual,Year@FY2024,Period@M_M01,Process@IRpt,Currency@CNY,"
            + "InternalCompany@ICNone,ChangeType@EndBal,AuditTrail@EntityInput,";

    @Before
    public void load() throws Exception {
        RuleRunner.load(new String(Files.readAllBytes(Paths.get("stubs/demo/model.json")), UTF_8));
    }

    private static Map<Long, String> run(String script) {
        return RuleRunner.run("DEMO", "Entity@E1,Scenario@Actual,Year@FY2024,Period@M_M01,Process@IRpt,Currency@CNY",
                Collections.singletonMap("r", "var R = " + REST + ";\n" + script));
    }

    private static String cell(String entity, String account) {
        Object value = OlapServer.get("DEMO", CELL + "Entity@" + entity + ",Account@" + account);
        // stripTrailingZeros and toPlainString turn e.g. "400.00" into "400" and keep "1E+2" from
        // appearing.
        return value == null ? null : new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
    }

    @Test
    public void vTakesPiecesStringDefaultAndMembers() {
        // Trace: the Tax cell is empty, so the first call logs its default, the string "A@Cost".
        // Cost holds 600, and Cash, given as member objects, holds 100.
        Map<Long, String> failures = run("log(v('A@Tax' + R, 'A@Cost'));\n"
                + "log(v('A@Cost', 'I@ICNone', 'CT@EndBal', 'AT@EntityInput'));\n"
                + "log(v(Account.Cash, InternalCompany.ICNone, ChangeType.EndBal, AuditTrail.EntityInput));\n"
                + "log(v(A.Tax, 'none'));");
        assertEquals(Collections.emptyMap(), failures);
        // 两个参数时第二个是默认值，即使是字符串；成员对象转成“维度@成员”
        assertEquals(Arrays.asList("A@Cost", "600", "100", "none"),
                ScriptDebugLogInfoUtil.getLogInfo().values().iterator().next().subList(0, 4));
    }

    @Test
    public void scopeFirstOrLeftOutAndDimensionObjectsStandForNumbers() {
        // Trace: Tax = Revenue 1000 − Cost 600 = 400 for E1 only, then Profit = 400 × 2 = 800. The
        // cell set has 6 cells, and Revenue comes first in DESC order.
        Map<Long, String> failures = run("compute(Account.In('Revenue', 'Cost', 'Tax'), Account, ['Tax = Revenue - Cost']);\n"
                + "computeSerial(A, 'Profit = Tax * 2');\n"
                + "var cs = getCellSet(false, 'DESC');\nlog(cs.length);\ncs.forEach(function (c) { log(c.A); return true; });");
        assertEquals(Collections.emptyMap(), failures);
        assertEquals("400", cell("E1", "Tax"));
        assertEquals("800", cell("E1", "Profit"));
        assertNull(cell("E2", "Tax"));
        assertEquals(Arrays.asList("6", "Revenue"), ScriptDebugLogInfoUtil.getLogInfo().values().iterator().next().subList(0, 2));
    }

    @Test
    public void translateAndRunConvertTakeMemberObjects() {
        assertEquals(Collections.emptyMap(), run("translate(Entity.E1, Currency.USD);\nrunConvert(scope('A@Cash'), C.CNY, C.USD);"));
    }

    @Test
    public void errorsNameTheFunctionAndTheRuleLine() {
        Map.Entry<Long, String> failure = run("var a = 1;\n\nv();").entrySet().iterator().next();
        assertTrue(failure.getValue(), failure.getValue().contains("v函数执行失败。,at " + failure.getKey() + ":4"));
    }
}
