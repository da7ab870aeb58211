/*
 * Runs the business-rule functions for ownership, journals, report and flow statuses, invest info,
 * check records and amount transfers as JavaScript rules against a model reloaded from JSON before
 * each test. run goes through RuleRunner.run with one entity in the context. runAs builds the
 * execution parameter by hand so that an execution type can be set, and the ownership functions
 * need "invest only". Both return either the first failure message or the rule's log lines joined
 * by '|', so each test compares one string. Rules write into DataStore and OlapServer, and the
 * assertions read those stores back.
 */
package kd.fi.bcm.business.bizrule;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.RuleRunner;
import kd.bos.olap.OlapServer;
import kd.bos.orm.DataStore;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

/**
 * 业务函数经宿主运行，数据为演示模型的 bcm_ownership（Group 下 E1→E2 0.8、E2→E3 0.6、E1→E3 0.1，已删 E3→E1）、
 * bcm_investinfo、bcm_jlentry（JL001 E1 Cash 借10、JL002 E1 Revenue 贷20、JL003 E2 Cash 借5）、报表/流程/校验状态
 */
public class ScriptBuiltinInvokeHelperTest {

    /**
     * Every dimension except Entity; callers put "Entity@X," in front so every run shares one
     * year, period, scenario, process and currency.
     */
    private static final String CONTEXT = "Scenario@Actual,Year@FY2024,Period@M_M01,Process@IRpt,Currency@CNY";

    @Before
    public void load() throws Exception {
        // Reloading before each test restores rows an earlier test changed, such as ownership
        // ratios, journal descriptions or cube cells.
        RuleRunner.load(new String(Files.readAllBytes(Paths.get("stubs/demo/model.json")), UTF_8));
    }

    private static String run(String entity, String script) {
        Map<Long, String> failures = RuleRunner.run("DEMO", "Entity@" + entity + "," + CONTEXT, Collections.singletonMap("biz2", script));
        // The log is read only when no rule failed; otherwise only the first failure's message is
        // returned.
        return failures.isEmpty() ? output() : failures.values().iterator().next();
    }

    private static String runInvest(String script) {
        return runAs(BizRuleExecuteTypeEnum.INVEST_ONLY, script);
    }

    /** 指定执行类型的规则（组织 Group），参数如 RuleRunner.run 所建 */
    public static String runAs(BizRuleExecuteTypeEnum type, String script) {
        // The model number here must match the one used for member lookups below, or the ids would
        // come from another model.
        BizRuleExecParam param = new BizRuleExecParam("DEMO");
        param.setExecuteType(type);
        // Each "Dim@Member" pair is split on '@' and resolved to an id, e.g. "Year@FY2024" adds
        // dimension Year, the id of FY2024 and the number FY2024.
        for (String pair : ("Entity@Group," + CONTEXT).split(",")) {
            String[] dm = pair.split("@");
            param.addCommonParamPair(dm[0], MemberReader.findMemberByNumber("DEMO", dm[0], dm[1]).getId(), dm[1]);
        }
        Map<String, Object> rule = new HashMap<>();
        rule.put("number", "inv");
        rule.put("model", 1L);
        rule.put("status", 1L);
        rule.put("content", script);
        // The script is stored as a bcm_bizruleentity row so it gets a real id, and that id is
        // paired with the script in the parameter.
        param.addBizRuleList(Pair.onePair(DataStore.insert("bcm_bizruleentity", rule).getLong("id"), script));
        // Failures come back keyed by rule id, the same shape that RuleRunner.run returns, so both
        // helpers end the same way.
        Map<Long, String> failures = RuleExecuteServiceHelper.excuteScript4ReportParams("DEMO", Collections.singletonList(param), ApplicationTypeEnum.CM, false);
        return failures.isEmpty() ? output() : failures.values().iterator().next();
    }

    private static String output() {
        List<String> lines = new ArrayList<>();
        // Lines of all rules are joined in the log map's iteration order.
        ScriptDebugLogInfoUtil.getLogInfo().values().forEach(lines::addAll);
        // "cost:" lines carry run times that vary between runs, so they are dropped to keep the
        // expected strings fixed.
        lines.removeIf(line -> line.startsWith("cost:"));
        return String.join("|", lines);
    }

    @Test
    public void ownershipWrittenDeletedAndWalked() {
        // Trace: after E1→E2 becomes 0.7, the map from E1 to E3 lists the indirect path 0.7 × 0.6
        // = 0.42 and the direct 0.1. Once E1→E3 is deleted, only the indirect path is left. The
        // FY2023 query logs [] because all links are in FY2024.
        String out = runInvest("setOwnership('E1', 'E2', 0.7); setOwnership('E2', 'E1', 0.2, 'Group');\n"
                + "log(getOwnershipMap('Group', 'E1', 'E3'));\n"
                + "delOwnership('E1', 'E3');\n"
                + "log(getOwnership('E1')); log(getOwnership('', 'E1', 'Group')); log(getOwnership('E1', '', '', 'FY@FY2023'));\n"
                + "log(getDelOwnership('E1')); log(getOwnershipMap('Group', 'E1', 'E3'));");
        assertEquals("[{\"parent\":\"Group\",\"investor\":\"E1\",\"investee\":\"E3\",\"shareratio\":0.42,\"path\":\"E1,E2,E3\"},"
                + "{\"parent\":\"Group\",\"investor\":\"E1\",\"investee\":\"E3\",\"shareratio\":0.1,\"path\":\"E1,E3\"}]"
                + "|[{\"parent\":\"Group\",\"investor\":\"E1\",\"investee\":\"E2\",\"shareratio\":0.7}]"
                + "|[{\"parent\":\"Group\",\"investor\":\"E2\",\"investee\":\"E1\",\"shareratio\":0.2}]|[]"
                + "|[{\"parent\":\"Group\",\"investor\":\"E1\",\"investee\":\"E3\",\"shareratio\":0.1}]"
                + "|[{\"parent\":\"Group\",\"investor\":\"E1\",\"investee\":\"E3\",\"shareratio\":0.42,\"path\":\"E1,E2,E3\"}]", out);
        // Five rows are the four loaded ones (the deleted E3→E1 included) plus the new E2→E1. So
        // updating E1→E2 reused its row and deleting E1→E3 kept it, which is why getDelOwnership
        // can still return it.
        assertEquals(5, DataStore.rows("bcm_ownership").size());
    }

    @Test
    public void ownershipRefusedOutsideInvestRulesAndOnBadArguments() {
        assertTrue(run("Group", "setOwnership('E1', 'E2', 0.5)").contains("函数setOwnership只能在执行类型为“仅投资”的业务规则中使用"));
        assertTrue(runInvest("setOwnership('E1', 'E2')").contains("函数setOwnership的参数个数不能少于3个"));
        assertTrue(runInvest("setOwnership('E1', 'E9', 0.5)").contains("setOwnership函数指定的成员E9不存在"));
        // The first row's ratio is still 0.8 after all three refusals, so no refused call wrote
        // anything before it failed.
        assertEquals(new BigDecimal("0.8"), DataStore.rows("bcm_ownership").get(0).getBigDecimal("shareratio"));
    }

    @Test
    public void journalsQueriedByFieldConditions() {
        // With JL003's description cleared, isNull and isNotNull pick different journals.
        DataStore.rows("bcm_jlentry").get(2).set("description", null);
        // With false only E1's journals come back (JL003 belongs to E2). The second scope matches
        // JL001 by debit 10 > 5 and JL002 by a debit below 1, so conditions inside one JLScope
        // widen the set, and except then removes rows. In the fifth query, for example, debit <= 5
        // drops JL002 and JL003 and leaves JL001.
        String out = run("E1", "function nos(r) { var s = []; for (var i = 0; i < r.length; i++) s.push(r.get(i).getString('number')); return s.join(','); }\n"
                + "log(nos(queryJournal(JLScope(F.account.In('Cash', 'Revenue')).except(F.description.like('收入%')), true)));\n"
                + "log(nos(queryJournal(JLScope(F.debit.greaterThan(5), F.debit.lessThan(1)), false)));\n"
                + "log(nos(queryJournal(JLScope().except(F.account.In()), false)));\n"
                + "log(nos(queryJournal(JLScope(F.status.In('A')).except(F.description.isNull()), true)));\n"
                + "log(nos(queryJournal(JLScope(F.debit.greaterEquals(5), F.description.isNotNull(), F('number').in('JL001', 'JL003')).except(F.debit.lessEquals(5)), true)));\n"
                + "log(getJLEntry('JL002').getString('account') + getJLEntry('JL002').getBigDecimal('credit'));");
        assertEquals("JL001,JL003|JL001,JL002|JL001,JL002|JL001|JL001|Revenue20", out);
        assertTrue(run("E1", "getJLEntry()").contains("函数getJLEntry的参数个数不正确"));
    }

    @Test
    public void statusesInvestInfoAndCheckRecords() {
        // Running as E1: status B matches E1 but not E2, E2's status is A, and FY2023 has no
        // status, which logs null.
        String out = run("E1", "log(isRptStatMatched('B', '') + ',' + isRptStatMatched('B', 'E2') + ',' + getRptStats() + ',' + getRptStats('E2') + ',' + getRptStats('E1', 'FY@FY2023'));\n"
                + "log(getConFlowStatus('Convert') + ',' + getConFlowStatus('Convert', 'E2'));\n"
                + "log(getInvestInfo('INV01')); log(getInvestInfo('INV01', 'E2'));\n"
                + "updateCheckRecordInfo('CK01', '汇率差异'); log(getCheckRecordInfo('CK01')); log(getCheckRecordInfo('CK02'));");
        assertEquals("true,false,B,A,null|done,null"
                + "|[{\"solution\":\"INV01\",\"investor\":\"E1\",\"investee\":\"E2\",\"shareratio\":0.8,\"amount\":800}]|[]"
                + "|{\"number\":\"CK01\",\"status\":\"fail\",\"diff\":5,\"explain\":\"汇率差异\"}|null", out);
        // CK01 was found and updated under E1, but under E2 it is reported missing, so the
        // check-record lookup follows the running entity.
        assertTrue(run("E2", "updateCheckRecordInfo('CK01')").contains("校验记录CK01不存在"));
    }

    @Test
    public void transAndReclassMoveAmountsInRuntimeScope() {
        // An empty result means the rule neither failed nor logged anything.
        assertEquals("", run("E1", "F_Trans('A@Cash', 'EndBal', 'OpenBal'); F_Reclass('A@Revenue', 'A@Cost');"));
        // F_Trans moved E1's Cash from EndBal to OpenBal, leaving 100 there and nothing in EndBal.
        assertNull(OlapServer.get("DEMO", "Entity@E1,Account@Cash,Year@FY2024,ChangeType@EndBal"));
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(OlapServer.get("DEMO", "Entity@E1,Account@Cash,ChangeType@OpenBal").toString())));
        assertNull(OlapServer.get("DEMO", "Entity@E1,Account@Revenue,Year@FY2024"));
        // F_Reclass moved E1's Revenue into Cost (1600 after the move) and left E2's Revenue of
        // 400 alone.
        assertEquals(0, new BigDecimal("1600").compareTo(new BigDecimal(OlapServer.get("DEMO", "Entity@E1,Account@Cost").toString())));
        assertEquals(0, new BigDecimal("400").compareTo(new BigDecimal(OlapServer.get("DEMO", "Entity@E2,Account@Revenue").toString())));
        assertTrue(run("E1", "F_Trans('A@Cash', 'EndBal', 'Nope')").contains("F_Trans函数指定的成员Nope不存在"));
    }
}
