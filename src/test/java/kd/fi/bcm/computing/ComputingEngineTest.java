/*
 * Drives business-rule scripts through RuleRunner against the demo model and checks what they
 * leave behind: the lines each rule logged, the cube cells it wrote, or the failure text returned
 * for its rule id. The store, cubes and caches are reloaded before every test. The helpers share
 * one addressing scheme. run prefixes each script with REST and fills the period into CTX. out
 * reads a rule's log by the id that ruleId finds. cell completes an address with CELL and
 * normalises the number that comes back.
 */
package kd.fi.bcm.computing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.RuleRunner;
import kd.bos.olap.OlapServer;
import kd.bos.orm.DataStore;
import kd.fi.bcm.computing.util.BizRuleUtil;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

import org.junit.Before;
import org.junit.Test;

/**
 * Rules run through the host runner on the demo model, context E1/Actual/FY2024/M_M01/IRpt/CNY.
 */
public class ComputingEngineTest {

    /**
     * The %s is the period slot; run fills it with M_M01 or with the period given as its first
     * argument.
     */
    private static final String CTX = "Entity@E1,Scenario@Actual,Year@FY2024,Period@%s,Process@IRpt,Currency@CNY";
    /**
     * Prepended as the first line of every script run through run, so rule line numbers in errors
     * and in getScriptLine are one higher than in the script text. The leading comma lets a script
     * write 'A@Revenue' + REST to form a full cell address.
     */
    private static final String REST = "var REST = ',I@ICNone,CT@EndBal,AT@EntityInput';\n";
    /**
     * Ends with a comma so callers append Entity, Account and Period, the only coordinates the
     * tests vary.
     */
    private static final String CELL = "Scenario@Actual,Year@FY2024,Process@IRpt,Currency@CNY,InternalCompany@ICNone,ChangeType@EndBal,AuditTrail@EntityInput,";

    @Before
    public void load() throws Exception {
        // Reloading before each test clears rule rows, logs, caches and any cells written earlier,
        // so ids, outputs and cell values start from the same data every time.
        RuleRunner.load(new String(Files.readAllBytes(Paths.get("stubs/demo/model.json")), StandardCharsets.UTF_8));
    }

    /** Runs the rules (name, script, ...) in period M_M01 unless the first name is a period. */
    private static Map<Long, String> run(String... namesAndScripts) {
        // A first argument starting with M_M is taken as the period, so run("M_M02", "r", script)
        // runs in M_M02 while run("r", script) runs in M_M01.
        String period = namesAndScripts[0].startsWith("M_M") ? namesAndScripts[0] : "M_M01";
        // Keeps rules in argument order, so their rows and ids are created in that order; a
        // repeated name keeps only the last script.
        Map<String, String> rules = new LinkedHashMap<>();
        // The identity comparison is true only when period was taken from the arguments, so the
        // loop then starts at 1 and skips it. The remaining arguments must come in name/script
        // pairs; an odd count fails at i + 1.
        for (int i = period == namesAndScripts[0] ? 1 : 0; i < namesAndScripts.length; i += 2) {
            rules.put(namesAndScripts[i], REST + namesAndScripts[i + 1]);
        }
        // Failures by rule id; an empty map means every rule ran without error.
        return RuleRunner.run("DEMO", String.format(CTX, period), rules);
    }

    private static void runOk(String... namesAndScripts) {
        assertEquals(Collections.emptyMap(), run(namesAndScripts));
    }

    private static long ruleId(String name) {
        // Takes the first row with that number; getAsLong throws when no rule of that name was
        // stored in this test.
        return DataStore.rows("bcm_bizruleentity").stream().filter(r -> name.equals(r.getString("number")))
                .mapToLong(r -> r.getLong("id")).findFirst().getAsLong();
    }

    private static List<String> out(String name) {
        // Logs are keyed by the rule id as text; a rule that logged nothing gives an empty list.
        // The copy lets removeIf work without touching the stored log.
        List<String> lines = new ArrayList<>(ScriptDebugLogInfoUtil.getLogInfo().getOrDefault(String.valueOf(ruleId(name)), Collections.emptyList()));
        // Cost lines appear when debug mode is on and carry timings that vary, so they are dropped
        // before comparing.
        lines.removeIf(line -> line.startsWith("cost:"));
        return lines;
    }

    private static BigDecimal cell(String entityAccountPeriod) {
        Object value = OlapServer.get("DEMO", CELL + entityAccountPeriod);
        // stripTrailingZeros makes 40 and 40.00 compare equal, since BigDecimal.equals also
        // compares scale; an absent cell gives null.
        return value == null ? null : new BigDecimal(value.toString()).stripTrailingZeros();
    }

    private static void assertCell(String expected, String entityAccountPeriod) {
        assertEquals(new BigDecimal(expected).stripTrailingZeros(), cell(entityAccountPeriod));
    }

    @Test
    public void dimensionObjectsReachMembersAndTrees() {
        runOk("r", "log(Entity.E1.parent + ' ' + E['!Group!E2'] + ' ' + A('Profit').children().length);\n"
                + "log(Account.Account.base().length + ' ' + A.Profit.descendant().length + ' ' + A.Profit.hierarchy().length);\n"
                + "log(P.M_M02.lastPeriod() + ' ' + P.M_M01.lastPeriod() + ' ' + FY.FY2024.lastYear() + ' ' + Entity.E3.name);");
        // Line one: E1's parent is Group, the path lookup yields E2, and Profit has 3 children.
        // Line two: Account has 5 base members, Profit has 3 descendants, and its hierarchy holds
        // 4 members. Line three: M_M01 has no last period and logs null, while FY2024's last year
        // is FY2023.
        assertEquals(Arrays.asList("Group E2 3", "5 3 4", "M_M01 null FY2023 E3"), out("r"));
    }

    @Test
    public void vReadsCellsWithDefaultsAndScopes() {
        runOk("r", "log(v('A@Revenue' + REST));\nlog(v('A@Tax' + REST, 5));\n"
                + "log(v(scope('A@Cost,I@ICNone,CT@EndBal,AT@EntityInput')));\nlog(v('A@Profit' + REST));");
        // Revenue is 1000 and Cost is 600. Tax has no value, so the default 5 is returned. Profit
        // has no stored cell and no default, so v yields null.
        assertEquals(Arrays.asList("1000", "5", "600", "null"), out("r"));
    }

    @Test
    public void computeWritesFormulaCells() {
        // Tax = (1000 - 600) * 0.1 = 40. The cell is written only for the context entity E1, so
        // E2's Tax stays empty.
        runOk("r", "compute('Account', 'Tax = (Revenue - Cost) * 0.1');");
        assertCell("40", "Entity@E1,Account@Tax,Period@M_M01");
        assertNull(cell("Entity@E2,Account@Tax,Period@M_M01"));
    }

    @Test
    public void computeSerialReplacesLastPeriod() {
        // In M_M02, LastPeriod reads Cash of M_M01 (100), giving 101. The second formula then sees
        // that result: 101 * 2 = 202. This shows the formulas run one after another.
        runOk("M_M02", "r", "computeSerial('Account', \"Cash = v('A@Cash,P@LastPeriod') + 1\", \"Revenue = Cash * 2\");");
        assertCell("101", "Entity@E1,Account@Cash,Period@M_M02");
        assertCell("202", "Entity@E1,Account@Revenue,Period@M_M02");
    }

    @Test
    public void saveWritesOneCellAndRejectsContextDimensions() {
        // The second save reads the Cash just saved in the same rule: 7 + 1 = 8.
        runOk("r", "save('A@Cash' + REST, 7);\nsave(scope('A@Tax' + REST), v('A@Cash' + REST) + 1);");
        assertCell("7", "Entity@E1,Account@Cash,Period@M_M01");
        assertCell("8", "Entity@E1,Account@Tax,Period@M_M01");
        // A save scope that names Entity, which the context already fixes, makes the rule fail;
        // only its message is checked.
        String error = run("bad", "save(scope('E@E2,A@Tax' + REST), 1);").values().iterator().next();
        assertTrue(error, error.contains("FixScope已指定维度（Entity）"));
    }

    @Test
    public void cellSetReadsIteratesAndSavesBack() {
        runOk("r", "var cs = getCellSet(scope('A@Revenue,A@Cost' + REST), false);\n"
                + "log(cs.length);\ncs.forEach(function(c, i) { log(i + ' ' + c.Account + '=' + c.value); });\n"
                + "cs.set(cs.get('A@Cost') + 1, 'A@Cost');\ncs.save();");
        // The cell set iterates in scope order with a zero-based index. set replaces Cost with 600
        // + 1, and save writes 601 back.
        assertEquals(Arrays.asList("2", "0 Revenue=1000", "1 Cost=600"), out("r"));
        assertCell("601", "Entity@E1,Account@Cost,Period@M_M01");
    }

    @Test
    public void cellSetAddsFillsDefaultMemberKeepsZeroWhenAskedAndRefusesXdmScope() {
        // The scope holds two AuditTrail members. setDefaultMember supplies EntityInput to adds
        // that name none, while the second add names ManualAdj itself.
        runOk("r", "var cs = getCellSet(scope('A@Revenue,A@Cost,I@ICNone,CT@EndBal,AT@EntityInput,AT@ManualAdj'), false);\n"
                + "cs.setDefaultMember('AT@EntityInput');\ncs.add(5, 'A@Cost');\ncs.add(7, 'A@Revenue', 'AT@ManualAdj');\n"
                + "cs.setZeroToNull(false);\ncs.set(0, Account.Revenue);\ncs.save();");
        // add accumulates onto the existing value: 600 + 5 = 605.
        assertCell("605", "Entity@E1,Account@Cost,Period@M_M01");
        // With setZeroToNull(false), the 0 set on Revenue is kept as a stored 0 rather than an
        // empty cell.
        assertCell("0", "Entity@E1,Account@Revenue,Period@M_M01");
        assertEquals(7, ((Number) OlapServer.get("DEMO", "Entity@E1,Account@Revenue,AuditTrail@ManualAdj")).doubleValue(), 0);
        // A scope built only from an extended-data-model condition is refused by getCellSet.
        String error = run("bad", "getCellSet(XDMScope(Amount.greaterThan('1')), false);").values().iterator().next();
        assertTrue(error, error.contains("getCellSet函数不能只用拓展数据模型的范围"));
    }

    @Test
    public void aggRollsLeavesUpToParents() {
        // Entity leaves roll up into Group, and Profit's children into Profit. E1's Profit becomes
        // 1000 + 600 = 1600, the Revenue and Cost read elsewhere. Account.agg with an explicit E2
        // scope aggregates E2's Profit to 700. Asset lies outside Profit, so E1's Asset is left
        // empty.
        runOk("r", "agg(Entity.In('Group'), 'E');\nagg(Account.In('Profit'), 'Account');\nAccount.agg(scope('E@E2,A@Profit'), 'A');");
        assertCell("150", "Entity@Group,Account@Cash,Period@M_M01");
        assertCell("1400", "Entity@Group,Account@Revenue,Period@M_M01");
        assertCell("1600", "Entity@E1,Account@Profit,Period@M_M01");
        assertCell("700", "Entity@E2,Account@Profit,Period@M_M01");
        assertNull(cell("Entity@E1,Account@Asset,Period@M_M01"));
    }

    @Test
    public void aggWritesOnlyParentsInsideTheScopeMergedWithTheContext() {
        // The first agg covers both whole dimensions, but merged with the context entity E1 it
        // writes only E1 parents, such as Asset 300; E2 stays empty. The second agg writes Group's
        // Asset (430) but not Group's Cash, because Cash is not among the scoped accounts.
        runOk("r", "agg(Entity, Account);\nagg(scope(Entity.In('Group'), Account.In('Asset','Account')), Entity, Account);");
        assertCell("300", "Entity@E1,Account@Asset,Period@M_M01");
        assertNull(cell("Entity@E2,Account@Asset,Period@M_M01"));
        assertCell("430", "Entity@Group,Account@Asset,Period@M_M01");
        assertNull(cell("Entity@Group,Account@Cash,Period@M_M01"));
    }

    @Test
    public void copyTakesAnotherContextInBothForms() {
        // Copies every E1 cell of M_M01 into M_M02; E2 is outside the context and gets nothing.
        runOk("M_M02", "r", "copy('P.M_M01');");
        assertCell("1000", "Entity@E1,Account@Revenue,Period@M_M02");
        assertNull(cell("Entity@E2,Account@Revenue,Period@M_M02"));
        // No reload happens between runs, so this M_M03 rule copies the M_M02 cells that the
        // previous run wrote, here in the P@ form.
        runOk("M_M03", "r", "copy('P@M_M02');");
        assertCell("100", "Entity@E1,Account@Cash,Period@M_M03");
        // The default period is M_M01, so copying from Period@M_M01 names the current context
        // itself and is refused.
        String error = run("same", "copy('Period@M_M01');").values().iterator().next();
        assertTrue(error, error.contains("copy函数的来源上下文维度组合与当前上下文维度组合重复"));
    }

    @Test
    public void batchRunsLevelsInOrderAtEnd() {
        // Inside the batch, computes are deferred, so Tax still reads null before endBatch. At
        // endBatch they run in order: Tax = 1000 * 0.1 = 100, then Cost = 100 + 1 = 101.
        runOk("r", "beginBatch();\ncompute('Account', 'Tax = Revenue * 0.1');\ncompute('Account', 'Cost = Tax + 1');\n"
                + "log(v('A@Tax' + REST));\nendBatch();\nlog(v('A@Cost' + REST));");
        assertEquals(Arrays.asList("null", "101"), out("r"));
        // endBatch without a preceding beginBatch fails with this message.
        String error = run("bad", "endBatch();").values().iterator().next();
        assertTrue(error, error.contains("not set beginBatch command"));
    }

    @Test
    public void cachesKeepValuesAcrossRules() {
        // Set from Java on the same thread, so the script's removeThreadCache can be checked by
        // exists afterwards.
        ThreadCache.put("engineTestThread", 1);
        runOk("a", "removeThreadCache(['engineTestThread']);\nsetCache('engineTestKey', 5);\nvar n = 0;\nloadOrCache('engineTestLoad', function() { n++; return 3; });\n"
                + "log(n + ' ' + loadOrCache('engineTestLoad', function() { n++; return 4; }));",
                "b", "log(getFromCache('engineTestKey'));");
        // The loader ran once (n = 1), and the second loadOrCache returned the cached 3 instead of
        // calling its loader for 4.
        assertEquals(Collections.singletonList("1 3"), out("a"));
        // Rule b reads the value that rule a cached, so cached values outlive a single rule within
        // one run.
        assertEquals(Collections.singletonList("5"), out("b"));
        assertFalse(ThreadCache.exists("engineTestThread"));
    }

    @Test
    public void factorListAndFormatStringShowObjects() {
        runOk("r", "var f = createScriptFactorList();\nf.add(Entity.E1.ctLog()[0]);\nlog(formatString(f));\nlog(formatString(f.get(0)));");
        // formatString renders a factor list as a JSON array of the entries, and a single entry in
        // its toString form.
        assertEquals(Arrays.asList("[{\"CTCode\":\"new\",\"EndDate\":\"\",\"StartDate\":\"2023-01-01\"}]",
                "ScriptMemberEntityNode.CTLog[CTCode=new,EndDate=,StartDate=2023-01-01]"), out("r"));
    }

    @Test
    public void lineDebuggerKeepsTheRuleLineNotTheLibraryLine() {
        runOk("r", "log(1);\n\nlog(2);");
        assertEquals("0004", BizRuleUtil.getScriptLine());
    }

    @Test
    public void lineGoesBackToTheCallerWhenAFunctionLibraryOrRuleReturns() {
        Map<String, Object> lib = new HashMap<>();
        lib.put("number", "lib");
        lib.put("model", 1L);
        lib.put("status", 1);
        lib.put("content", "var k = 1;\nfunction one() {\n  return 1;\n}");
        DataStore.insert("bcm_bizruleentity", lib);
        // Rule lines after REST: U on 2, g on 3 to 5, then the calls on 6 to 9.
        runOk("r", "var U = Packages.kd.fi.bcm.computing.util.BizRuleUtil;\nfunction g() {\n  return 0;\n}\n"
                + "importScriptLib('lib'); log(g() + U.getScriptLine());\nlog(one() + U.getScriptLine());\nimportScriptLib('lib'); log(U.getScriptLine());"
                + "\nrunRule('lib'); log(U.getScriptLine());");
        // Each entry is a return value concatenated with a line. g() 0 plus "0006" gives "00006",
        // and one() 1 plus "0007" gives "10007". After the second import and after runRule, the
        // line is the caller's own (8 and 9), not a line inside lib.
        assertEquals(Arrays.asList("00006", "10007", "0008", "0009"), out("r"));
    }

    @Test
    public void debugAndLogLinesKeepOrderAndScriptText() {
        runOk("r", "log(1);\ndebug('d ' + 2);\nlog(2.5);\nlog([1, 'x']);");
        // debug and log lines share one list in call order. A JS array logs as its comma-joined
        // text.
        assertEquals(Arrays.asList("1", "d 2", "2.5", "1,x"), out("r"));
    }

    @Test
    public void debugModeLogsCostAndAuditStatistics() {
        // Cleared in finally so debug mode cannot leak into later tests if the run fails.
        System.setProperty("bcm.debug", "true");
        try {
            runOk("r", "Account.In('Cash');");
        } finally {
            System.clearProperty("bcm.debug");
        }
        // Read directly rather than through out, which would drop the cost line being checked.
        List<String> out = ScriptDebugLogInfoUtil.getLogInfo().get(String.valueOf(ruleId("r")));
        // The first line is the cost line. The second holds call counts, here one call to
        // ScriptDimension.In.
        assertTrue(out.toString(), out.get(0).startsWith("cost:") && out.get(1).contains("ScriptDimension.In calls=1"));
    }

    @Test
    public void importScriptLibRunsLibraryInRuleScope() {
        Map<String, Object> lib = new HashMap<>();
        lib.put("number", "lib");
        lib.put("model", 1L);
        lib.put("status", 1);
        lib.put("content", "function twice(x) { return x * 2; }");
        // Stored without REST, so the library needs no full cell address.
        DataStore.insert("bcm_bizruleentity", lib);
        runOk("r", "importScriptLib('lib');\nlog(twice(21));");
        assertEquals(Collections.singletonList("42"), out("r"));
        // Naming a library that has no rule row makes the importing rule fail.
        String error = run("bad", "importScriptLib('none');").values().iterator().next();
        assertTrue(error, error.contains("未找到要公共库规则"));
    }

    @Test
    public void runRuleRunsAnotherRuleInScope() {
        Map<String, Object> sub = new HashMap<>();
        sub.put("number", "sub");
        sub.put("model", 1L);
        sub.put("status", 1);
        // Written with full addresses because REST is prepended only to rules passed through run,
        // not to rows inserted here.
        sub.put("content", "save('A@Tax,I@ICNone,CT@EndBal,AT@EntityInput', v('A@Revenue,I@ICNone,CT@EndBal,AT@EntityInput') / 10);");
        DataStore.insert("bcm_bizruleentity", sub);
        runOk("r", "runRule(Entity.In('E2'), 'sub');");
        // runRule narrows the sub rule to E2: 400 / 10 = 40 means E2's Revenue is 400. E1, the
        // context entity, is not touched.
        assertCell("40", "Entity@E2,Account@Tax,Period@M_M01");
        assertNull(cell("Entity@E1,Account@Tax,Period@M_M01"));
    }

    @Test
    public void errorsNameRuleAndLine() {
        // Both rules run and both failures come back in one map, keyed by each rule's id.
        Map<Long, String> failures = run("bad", "var a = 1;\nsave('A@Cash', 1);", "bad2", "log(1);\n\nnull.x;");
        String save = failures.get(ruleId("bad"));
        assertTrue(save, save.contains("at " + ruleId("bad") + ":3") && save.contains("维度指定不全"));
        String js = failures.get(ruleId("bad2"));
        assertTrue(js, js.contains("at " + ruleId("bad2") + ":4") && js.contains("Cannot read property \"x\" from null"));
    }
    @Test
    public void contextMembersStayUnlessVerifyIsIgnored() {
        // A compute scope that names Entity conflicts with the context entity and is refused.
        String error = run("r", "compute(Entity.In('E2'), 'Account', 'Tax = Revenue * 0.1');").values().iterator().next();
        assertTrue(error, error.contains("范围不能修改上下文维度“Entity”"));
        Map<String, Object> param = new HashMap<>();
        param.put("model", 1L);
        param.put("key", ComputingContext.IGNORE_VERIFY_PARAM);
        param.put("value", true);
        // Setting the ignore-verify model parameter lets the same scope replace the context
        // entity.
        DataStore.insert("bcm_modelparam", param);
        runOk("r2", "compute(Entity.In('E2'), 'Account', 'Tax = Revenue * 0.1');");
        // E2's Tax = 400 * 0.1 = 40.
        assertCell("40", "Entity@E2,Account@Tax,Period@M_M01");
    }

    @Test
    public void modelRoundingAppliesToSaveAndCompute() {
        // Changes the loaded model row in place; the reload before the next test restores it.
        DataStore.rows("bcm_model").get(0).set("roundnumber", 1);
        runOk("r", "save('A@Cash' + REST, 1.26);\ncompute('Account', 'Tax = Revenue / 3');");
        // One decimal place: 1.26 becomes 1.3.
        assertEquals(new BigDecimal("1.3"), cell("Entity@E1,Account@Cash,Period@M_M01"));
        // 1000 / 3 = 333.33..., stored as 333.3, so compute rounds its results too.
        assertEquals(new BigDecimal("333.3"), cell("Entity@E1,Account@Tax,Period@M_M01"));
    }
}
