/*
 * Runs rule scripts through the host runner on the demo model, then reads the cube directly to
 * check what the rules wrote. Each test reloads the model JSON, adds any extra cells, runs a
 * one-rule script in a context of entity, scenario, year, period, process and currency, and
 * asserts cell values or error text. A run returns failure text keyed by rule id, so an empty map
 * means success.
 */
package kd.bos.olap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.host.RuleRunner;
import kd.bos.orm.DataStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The cube stand-in and the service dispatch, reached from rules run by the host runner on the demo model.
 */
public class OlapServerTest {

    /**
     * The entity is filled in per run; the other context members stay fixed.
     */
    private static final String CTX = "Entity@%s,Scenario@Actual,Year@FY2024,Period@M_M01,Process@IRpt,Currency@CNY";
    /**
     * Shared coordinates of the cells under test; the trailing comma lets callers append the
     * remaining pairs.
     */
    private static final String CELL = "Scenario@Actual,Year@FY2024,Period@M_M01,Process@IRpt,InternalCompany@ICNone,ChangeType@EndBal,AuditTrail@EntityInput,";

    @Before
    public void load() throws Exception {
        RuleRunner.load(new String(Files.readAllBytes(Paths.get("stubs/demo/model.json")), StandardCharsets.UTF_8));
    }

    private static Map<Long, String> run(String entity, String script) {
        return RuleRunner.run("DEMO", String.format(CTX, entity), Collections.singletonMap("r", script));
    }

    private static void runOk(String entity, String script) {
        assertEquals(Collections.emptyMap(), run(entity, script));
    }

    private static String error(String script) {
        // Takes the first failure; on a run that succeeded this throws NoSuchElementException.
        return run("E1", script).values().iterator().next();
    }

    private static BigDecimal cell(String coordinates) {
        Object value = OlapServer.get("DEMO", CELL + coordinates);
        // Stripping zeros lets a stored 105.00 equal the expected 105.
        return value == null ? null : new BigDecimal(value.toString()).stripTrailingZeros();
    }

    private static void assertCell(String expected, String coordinates) {
        assertEquals(new BigDecimal(expected).stripTrailingZeros(), cell(coordinates));
    }

    private static void put(String entity, String account, String auditTrail, Object value) {
        Map<String, String> c = new HashMap<>();
        for (String pair : (CELL + "Currency@CNY,Entity@" + entity + ",Account@" + account + ",AuditTrail@" + auditTrail).split(",")) {
            // Later pairs overwrite earlier ones in the map, so the AuditTrail given here replaces
            // EntityInput from CELL.
            c.put(pair.split("@")[0], pair.split("@")[1]);
        }
        OlapServer.put("DEMO", c, value);
    }

    @Test
    public void vSumsOverDimensionsNotNamedAndRejectsSeveralRows() {
        put("E1", "Cash", "ManualAdj", 5);
        // v('A@Cash') leaves AuditTrail open, so it sums EntityInput with the ManualAdj 5 put
        // above, and the test expects 105.
        runOk("E1", "save('A@Tax,I@ICNone,CT@EndBal,AT@EntityInput', v('A@Cash'));");
        assertCell("105", "Currency@CNY,Entity@E1,Account@Tax");
        // Naming two accounts makes the read cover several cells, which fails with the not-unique
        // message.
        assertTrue(error("v('A@Cash,A@Cost');").contains("的取数结果不唯一"));
    }

    @Test
    public void computeReadsEveryKindOfTerm() {
        // A round number of 2 on the model is why Tax is expected as -166.67.
        DataStore.rows("bcm_model").get(0).set("roundnumber", 2);
        put("E2", "Tax", "ManualAdj", 9);
        runOk("E1", "compute('Account', 'Tax = Revenue / 3 + Account.Cash - A@Cost', "
                + "\"Asset = round(v('A@Cost,E@E2') * 1.005, 1)\", 'A@Profit,AT@ManualAdj = -(A@Cost,AT@EntityInput - 100) / 10', "
                + "'Receivable = Cost / (Cash - 100)', 'Cash = A@Tax,AT@ManualAdj,E@E2');");
        assertCell("-166.67", "Currency@CNY,Entity@E1,Account@Tax");
        assertCell("301.5", "Currency@CNY,Entity@E1,Account@Asset");
        assertCell("-50", "Currency@CNY,Entity@E1,Account@Profit,AuditTrail@ManualAdj");
        // x / 0 writes nothing, and a term naming an empty cell counts as 0
        assertCell("200", "Currency@CNY,Entity@E1,Account@Receivable");
        assertCell("9", "Currency@CNY,Entity@E1,Account@Cash");
        // Only the context entity E1 receives results, though the Asset formula reads E2.
        assertNull(cell("Currency@CNY,Entity@E2,Account@Asset"));
    }

    @Test
    public void computeWritesConstantsButNothingFromEmptyTermsAndReportsBadFormulas() {
        runOk("E1", "compute('Account', 'Tax = Profit * 2 + 1', 'Cost = 7');");
        // Profit holds nothing here, so no Tax is written even though the formula adds 1.
        assertNull(cell("Currency@CNY,Entity@E1,Account@Tax"));
        assertCell("7", "Currency@CNY,Entity@E1,Account@Cost");
        // a constant reaches the one cell that the left side and the context name, though the context holds no data
        runOk("E1", "clear(); compute(scope('A@Cash,I@ICNone,CT@EndBal,AT@EntityInput'), 'Account', 'Cash = 3');");
        assertCell("3", "Currency@CNY,Entity@E1,Account@Cash");
        // An unbalanced parenthesis gives the message asking for the v form.
        assertTrue(error("compute('Account', 'Tax = (Cost * 2');").contains("成员编码中存在运算符号的，请使用带v函数的写法"));
    }

    @Test
    public void cellSetSaveClearsCellsSetToZero() {
        runOk("E1", "var cs = getCellSet(scope('A@Revenue,A@Cost,I@ICNone,CT@EndBal,AT@EntityInput'), false);\n"
                + "cs.set(0, 'A@Cost');\ncs.save();");
        // Setting a cell to 0 and saving removes it instead of storing zero.
        assertNull(cell("Currency@CNY,Entity@E1,Account@Cost"));
    }

    @Test
    public void runConvertWritesTargetCurrencyAtEndRate() {
        runOk("E1", "runConvert(scope('A@Cash,A@Revenue'), 'CNY', 'USD');");
        // Cash and Revenue get USD values; Cost has no source data and E2 is outside the context,
        // so both stay empty.
        assertCell("14", "Currency@USD,Entity@E1,Account@Cash");
        assertCell("140", "Currency@USD,Entity@E1,Account@Revenue");
        assertNull(cell("Currency@USD,Entity@E1,Account@Cost"));
        assertNull(cell("Currency@USD,Entity@E2,Account@Cash"));
        // With no USD to CNY rate the run fails with this text.
        assertTrue(error("runConvert('USD', 'CNY');").contains("no exchange rate from USD to CNY"));
    }

    @Test
    public void runConsolidateAddsChildrenIntoParent() {
        put("Group", "Cost", "EntityInput", 1);
        // The options go in as a script object.
        runOk("Group", "runConsolidate({calcAll: true, check: false, elim: false, recordShare: false});");
        assertCell("150", "Currency@CNY,Entity@Group,Account@Cash");
        assertCell("30", "Currency@USD,Entity@Group,Account@Cash");
        assertCell("900", "Currency@CNY,Entity@Group,Account@Cost");
        assertCell("100", "Currency@CNY,Entity@E1,Account@Cash");
        // Only the context period M_M01 is consolidated, so M_M12 stays empty.
        assertNull(cell("Currency@CNY,Entity@Group,Account@Cash,Period@M_M12"));
    }
}
