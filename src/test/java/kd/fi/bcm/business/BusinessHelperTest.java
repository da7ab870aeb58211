/*
 * Exercises the business helpers that rules call: internal-company checks, valid members,
 * consolidation attributes, carry periods, rates, clear, shared journals, ownership shares and
 * translation. Each test adds rows to the in-memory data store, runs a one-rule script on the demo
 * model, and compares the log lines or the cube. map pairs keys with values, ref builds an
 * id-and-number reference, entity adds an entity tree member under a parent, and struct adds a
 * merge-structure row.
 */
package kd.fi.bcm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.RuleRunner;
import kd.bos.olap.OlapServer;
import kd.bos.orm.DataStore;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

import org.junit.Before;
import org.junit.Test;

/**
 * Business-layer helpers reached from rules run by the host runner on the demo model.
 */
public class BusinessHelperTest {

    /**
     * Entity, year and process vary per run, while scenario, period and currency stay fixed.
     */
    private static final String CTX = "Entity@%s,Scenario@Actual,Year@%s,Period@M_M01,Process@%s,Currency@CNY";
    private static final String CELL = "Scenario@Actual,Year@FY2024,Period@M_M01,Process@IRpt,InternalCompany@ICNone,ChangeType@EndBal,AuditTrail@EntityInput,";
    /**
     * Prepended to every script, so a script can log any array of members as their numbers
     * separated by spaces.
     */
    private static final String NUMS = "function nums(a){var s=[];for(var i=0;i<a.length;i++)s.push(a[i].getNumber());return s.join(' ');}\n";

    @Before
    public void load() throws Exception {
        RuleRunner.load(new String(Files.readAllBytes(Paths.get("stubs/demo/model.json")), StandardCharsets.UTF_8));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Reads the arguments in key-value pairs, and an odd count ends with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> ref(long id, String number) {
        return map("id", id, "number", number);
    }

    private static DynamicObject row(String entity, Object... kv) {
        return DataStore.insert(entity, map(kv));
    }

    private static DynamicObject find(String entity, long id) {
        // get throws when no row has the id, which fails the test during setup.
        return DataStore.rows(entity).stream().filter(r -> r.getLong("id") == id).findFirst().get();
    }

    private static void entity(long id, String number, long parent, Object... kv) {
        // Every entity goes to model DEMO and dimension Entity, and extra fields are appended
        // after these defaults.
        List<Object> fields = new ArrayList<>(List.of("id", id, "number", number, "model", ref(1, "DEMO"),
                "dimension", ref(101, "Entity"), "parent", map("id", parent), "dseq", (int) id));
        fields.addAll(List.of(kv));
        row("bcm_entitymembertree", fields.toArray());
    }

    private static Map<Long, String> run(String entity, String year, String process, String script) {
        return RuleRunner.run("DEMO", String.format(CTX, entity, year, process), Collections.singletonMap("r", NUMS + script));
    }

    /** Runs the rule in FY2024 under IRpt and returns its log lines. */
    private static List<String> logs(String entity, String script) {
        // A failing rule makes this assertion print its message, since the map holds it.
        assertEquals(Collections.emptyMap(), run(entity, "FY2024", "IRpt", script));
        return lines();
    }

    /** The log lines so far, without the cost line of a run slower than a second. */
    private static List<String> lines() {
        List<String> lines = new ArrayList<>();
        // Lines are not cleared between runs, so a second run's lines follow the first's.
        ScriptDebugLogInfoUtil.getLogInfo().values().forEach(lines::addAll);
        lines.removeIf(line -> line.startsWith("cost:"));
        return lines;
    }

    private static String error(String entity, String year, String script) {
        // Assumes the run failed and returns the first message.
        return run(entity, year, "IRpt", script).values().iterator().next();
    }

    private static BigDecimal cell(String coordinates) {
        Object value = OlapServer.get("DEMO", CELL + coordinates);
        return value == null ? null : new BigDecimal(value.toString()).stripTrailingZeros();
    }

    private static void assertCell(String expected, String coordinates) {
        // A null expectation checks that the cell is absent; other values compare numerically with
        // zeros stripped.
        assertEquals(expected == null ? null : new BigDecimal(expected).stripTrailingZeros(), cell(coordinates));
    }

    /** E2 is disposed from 2024-01-01, E1 entered in 2023; versioning of internal companies is on. */
    private static void disposeE2() {
        find("bcm_modelparam", 96).set("value", true);
        // Member 1004 is removed and added again so that E2 carries the version records below.
        DataStore.rows("bcm_entitymembertree").removeIf(r -> r.getLong("id") == 1004);
        entity(1004, "E2", 1002, "isinnerorg", true, "currency", ref(7002, "CNY"), "bizchangerds", List.of(
                map("changetype", "new", "bizeffdate", "2020-01-01", "bizexpdate", "2023-12-31"),
                map("changetype", "dispose", "bizeffdate", "2024-01-01")));
    }

    private static void struct(String parent, String child, Object... kv) {
        // Rows sit at Actual, FY2024 and M_M01, with parent and child given by number and id 0.
        List<Object> fields = new ArrayList<>(List.of("model", ref(1, "DEMO"), "scenario", ref(3002, "Actual"),
                "year", ref(4003, "FY2024"), "period", ref(5002, "M_M01"), "parent", ref(0, parent), "entity", ref(0, child)));
        fields.addAll(List.of(kv));
        row("bcm_mergestructinfo", fields.toArray());
    }

    @Test
    public void internalCompanyChecksFollowTheOrganisationVersion() {
        disposeE2();
        // The first string comes from the joined array of eight checks, the second from the IsIC
        // line.
        assertEquals(List.of("true,false,false,true,false,false,true,true", "true,false"), logs("E1",
                "var I = InternalCompany;\n"
                + "log([I.isChild('E1','ICEntity'), I.isChild('E2','ICEntity'), I.isDescendant('E2','InternalCompany'),"
                + " I.isBase('E1','InternalCompany'), I.isBase('E2','ICEntity'), I.isHierarchy('E2','E2'), I.isHierarchy('E1','ICEntity'),"
                + " I.isChild('E2','ICEntity','FY@FY2023')].join());\n"
                + "log(Entity.E1.IsIC + ',' + Entity.E2.IsIC);"));
        // The earlier run's two lines are still logged, so the new line is at index 2.
        find("bcm_modelparam", 96).set("value", false);
        assertEquals("true,true", logs("E1", "log(InternalCompany.isHierarchy('E2','ICEntity') + ',' + Entity.E2.IsIC);").get(2));
    }

    @Test
    public void validMembersAndPriorityDropDisposedAndNotMergedOrgs() {
        disposeE2();
        // Together with E2's disposal, this leaves only E1 and E3 in the results.
        find("bcm_mergestructinfo", 14021).set("ismerge", false);
        assertEquals(List.of("E1", "E1", "E1", "E1", "E1 E3", "E3"), logs("E1",
                "var g = Entity.Group;\n"
                + "log(nums(g.validChildren())); log(nums(g.validBase())); log(nums(Entity.Entity.validDescendant()).replace('Group ', ''));\n"
                + "function keys(o){var a=o.keySet().toArray();var s=[];for(var i=0;i<a.length;i++)s.push(String(a[i]));return s.sort().join(' ');}\n"
                + "log(keys(g.evalOrgPriority('', ''))); log(keys(g.evalOrgPriority('M@false', '')));"
                + "log(keys(g.evalOrgPriority('S@Actual,M@false', 'E3')));"));
    }

    @Test
    public void conAttrReadsStructureChangeTypeAndDataSource() {
        // Group_E3 gets a "new" record effective from 2024.
        entity(1101, "Group_E3", 1001, "bizchangerds", List.of(map("changetype", "new", "bizeffdate", "2024-01-01")));
        entity(1102, "Entity_Group", 1001);
        entity(1103, "VE1", 1102);
        struct("Entity", "Group", "mergemethod", ref(0, "FULL"), "ismerge", true, "datasource", "2");
        // The first line joins cm, as, ud1, ud2 and ds with |, so ud2 is empty and ds is -1,
        // followed by ct with and without its extra arguments.
        assertEquals(List.of("EQ|Y|u1||-1|new|N", "FULL|Y|2", "Y"), logs("E3",
                "log(['cm','as','ud1','ud2','ds'].map(function(c){return getConAttr(c);}).join('|') + '|' + getConAttr('ct','','true') + '|' + getConAttr('ct'));\n"
                + "log(getConAttr('CM','E@Entity_Group') + '|' + getConAttr('as','E@Entity_Group') + '|' + getConAttr('ds','E@Entity_Group'));\n"
                + "log(getConAttr('as','E@Group_E3,FY@FY2023'));"));
    }

    @Test
    public void carryPeriodsComeFromSettingsElsePreviousYearEnd() {
        // A carry setting only for E3 with Cash, taking FY2023 M_M03 as its source.
        row("bcm_carrysetting", "model", ref(1, "DEMO"), "scenario", ref(3002, "Actual"), "year", ref(4003, "FY2024"),
                "entity", ref(1005, "E3"), "account", ref(2003, "Cash"), "srcyear", ref(4002, "FY2023"), "srcperiod", ref(5004, "M_M03"));
        // Without a matching setting the previous year end M_M12 is used. E3 alone gives M_M06, E3
        // with Cash takes M_M03 from the setting, and E3 with Revenue falls back to M_M06.
        assertEquals(List.of("FY@FY2023,P@M_M12 FY@FY2023,P@M_M12 FY@FY2023,P@M_M06 FY@FY2023,P@M_M12 FY@FY2023,P@M_M03 FY@FY2023,P@M_M06"),
                logs("E1", "log([getLastYearEnd(), getLastPeriod(), getEntityLastPeriod('E3'), getAccountLastPeriod('Cash'),"
                        + " getSpecialLastPeriod('E3','Cash'), getSpecialLastPeriod('E3','Revenue')].join(' '));"));
        // In FY2023 the call fails with the first-fiscal-year-period message.
        assertTrue(error("E1", "FY2023", "getLastPeriod();").contains("第一个财年期间"));
    }

    @Test
    public void vOnRateEntityReadsExchangeRates() {
        find("bcm_modelparam", 95).set("value", false);
        entity(1201, "RateEntity", 1001);
        entity(1202, "RE1", 1201, "currency", ref(7002, "CNY"));
        // Adds EndRate and AvgRate accounts under member 2001 so that v can address them.
        for (String account : new String[]{"EndRate", "AvgRate"}) {
            row("bcm_accountmembertree", "number", account, "model", ref(1, "DEMO"), "dimension", ref(102, "Account"),
                    "parent", map("id", 2001L), "dseq", 9);
        }
        row("bcm_exchangerate", "model", ref(1, "DEMO"), "scenario", ref(3002, "Actual"), "year", ref(4003, "FY2024"),
                "period", ref(5002, "M_M01"), "currency", ref(7003, "USD"), "tocurrency", ref(7002, "CNY"), "avgrate", 7.1, "endrate", 7.20);
        // This row has no scenario, and the Budget read below expects its 7.3 while Actual reads
        // 7.2.
        row("bcm_exchangerate", "model", ref(1, "DEMO"), "year", ref(4003, "FY2024"),
                "period", ref(5002, "M_M01"), "currency", ref(7003, "USD"), "tocurrency", ref(7002, "CNY"), "endrate", 7.3);
        String rest = ",I@ICNone,CT@EndBal,AT@EntityInput";
        // Cash on the rate entity gives 0, and the CNY EndRate read gives back the 5 passed as its
        // second argument.
        assertEquals(List.of("7.2 7.1 0 5 7.3"), logs("E1", "log([v('E@RE1,C@USD,A@EndRate" + rest + "'), v('E@RE1,C@USD,A@AvgRate" + rest
                + "'), v('E@RE1,C@USD,A@Cash" + rest + "'), v('E@RE1,C@CNY,A@EndRate" + rest + "', 5),"
                + " v('E@RE1,S@Budget,C@USD,A@EndRate" + rest + "')].join(' '));"));
    }

    @Test
    public void clearRemovesOnlyTheContextCellsInScope() {
        // Only E1's Cash in the context is cleared; Receivable, E2 and FY2023 keep their values.
        logs("E1", "clear(scope('A@Cash'));");
        assertCell(null, "Currency@CNY,Entity@E1,Account@Cash");
        assertCell("200", "Currency@CNY,Entity@E1,Account@Receivable");
        assertCell("50", "Currency@CNY,Entity@E2,Account@Cash");
        assertEquals(new BigDecimal(90), OlapServer.get("DEMO", "Entity@E1,Account@Cash,Year@FY2023"));
        // Without a scope the whole context is cleared.
        logs("E1", "clear();");
        assertCell(null, "Currency@CNY,Entity@E1,Account@Receivable");
    }

    @Test
    public void shareJournalCopiesSourceEntriesToTheParentOnce() {
        entity(1301, "G2", 1001);
        // E4 sits under the new parent G2.
        entity(1302, "E4", 1301);
        for (String number : new String[]{"JG1", "JG2"}) {
            // Two ADJ journals on Group, each with a debit of 1 on Cash.
            row("bcm_jlentry", "number", number, "model", ref(1, "DEMO"), "scenario", ref(3002, "Actual"), "year", ref(4003, "FY2024"),
                    "period", ref(5002, "M_M01"), "entity", ref(1002, "Group"), "process", ref(6004, "ADJ"),
                    "account", ref(2003, "Cash"), "debit", 1, "credit", 0, "status", "A");
        }
        String script = "log(shareJournal('Entity_Group'));";
        assertEquals(Collections.emptyMap(), run("E4", "FY2024", "ADJ", script));
        // The second run deletes the two copies from the first and shares again, so G2 still ends
        // with exactly two.
        assertEquals(Collections.emptyMap(), run("E4", "FY2024", "ADJ", script));
        assertEquals(List.of("{\"source\":\"Group\",\"target\":\"G2\",\"deleted\":0,\"shared\":2}",
                "{\"source\":\"Group\",\"target\":\"G2\",\"deleted\":2,\"shared\":2}"), lines());
        // Copies are named after the source journal number with _G2 appended.
        assertEquals(List.of("JG1_G2", "JG2_G2"), DataStore.rows("bcm_jlentry").stream().filter(r -> r.getLong("entity.id") == 1301)
                .map(r -> r.getString("number")).sorted().collect(java.util.stream.Collectors.toList()));
        // Run for E1 under IRpt, the call fails with a message naming shareJournal.
        assertTrue(run("E1", "FY2024", "IRpt", script).values().iterator().next().contains("shareJournal"));
    }

    @Test
    public void rateFunctionsReadAndWriteModelRates() {
        row("bcm_exchangerate", "model", ref(1, "DEMO"), "year", ref(4003, "FY2024"),
                "period", ref(5002, "M_M01"), "currency", ref(7003, "USD"), "tocurrency", ref(7002, "CNY"), "endrate", 7.3);
        // A later end rate replaces an earlier one, even one given as END, so esp reads 7.2.
        // FY2023 has no rate and logs empty text, CNY to CNY gives 1, M_M02 gives 6.9, and Budget
        // reads 7.3 from the row without a scenario.
        assertEquals(List.of("7.1 7.2 0.15  1 6.9 7.3"), logs("E1",
                "setRate('USD','CNY','avg',7.1); setRate('USD','CNY','end',7.0); setRate('USD','CNY','END',7.2);"
                + " setRate('USD','CNY','end',6.9,'P@M_M02');\n"
                + "log([getRate('USD','CNY','avg'), esp('USD','CNY'), getRate('CNY','USD','avg'),"
                + " getRate('USD','CNY','end','FY@FY2023'), getRate('CNY','CNY','avg'),"
                + " getRate('USD','CNY','end','P@M_M02'), esp('USD','CNY','S@Budget')].join(' '));"));
        // Even after this failing call the table holds four rate rows.
        assertTrue(error("E1", "FY2024", "setRate('XYZ','CNY','end',1.5);").contains("setRate函数的币种XYZ不存在"));
        assertEquals(4, DataStore.rows("bcm_exchangerate").size());
        // An unknown rate type fails with a message naming it.
        assertTrue(error("E1", "FY2024", "getRate('USD','CNY','spot');").contains("spot"));
    }

    @Test
    public void invSumsDirectAndIndirectShares() {
        entity(1101, "Group_E3", 1001);
        // Expected direct and total shares, in the order of the five calls.
        assertEquals(List.of("0.1 0.58 0.8 0 0.6"), logs("E2", "log([inv('E@E3,I@E1','DSHARE'), inv('E@E3,I@E1','tshare'),"
                + " inv('I@E1','DSHARE'), inv('E@E1,I@E3','TSHARE'), inv('E@Group_E3,I@E2','DSHARE')].join(' '));"));
        // Leaving out the I@ part fails with a message mentioning I@.
        assertTrue(error("E2", "FY2024", "inv('E@E3','DSHARE');").contains("I@"));
        assertTrue(error("E2", "FY2024", "inv('E@E3,I@E1','X');").contains("X"));
    }

    @Test
    public void translateWritesEntityCellsInTargetCurrency() {
        // Run from E2, this writes E1's cells in USD and leaves E2 with none.
        logs("E2", "translate('E1', 'USD');");
        assertCell("14", "Currency@USD,Entity@E1,Account@Cash");
        assertCell("84", "Currency@USD,Entity@E1,Account@Cost");
        assertCell(null, "Currency@USD,Entity@E2,Account@Cash");
        // A currency with no rate path fails with a message naming EUR.
        assertTrue(error("E1", "FY2024", "translate('E1', 'EUR');").contains("EUR"));
    }
}
