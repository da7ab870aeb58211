/*
 * Runs single-rule scripts on the demo model in M_M01 with a chosen Process member. It checks the
 * values F_ functions return, the member properties they read, and the messages of refused calls.
 * Results are read from the debug log of the one stored rule, or from the failure text.
 */
package kd.fi.bcm.computing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.host.RuleRunner;
import kd.bos.orm.DataStore;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

import org.junit.Before;
import org.junit.Test;

/**
 * F_ functions and copy's argument checks, through the host runner on the demo model.
 */
public class FormulaFunctionTest {

    /**
     * The %s is the Process member; the Process slot is the only part of the context that varies.
     */
    private static final String CTX = "Entity@E1,Scenario@Actual,Year@FY2024,Period@M_M01,Process@%s,Currency@CNY";

    @Before
    public void load() throws Exception {
        RuleRunner.load(new String(Files.readAllBytes(Paths.get("stubs/demo/model.json")), StandardCharsets.UTF_8));
    }

    private static Map<Long, String> run(String process, String script) {
        // The script runs as is, without a REST prefix, so any cell address in it must be
        // complete.
        return RuleRunner.run("DEMO", String.format(CTX, process), Collections.singletonMap("r", script));
    }

    private static void assertFails(String process, String script, String message) {
        // Takes the first failure. If the rule succeeded, next() throws and the test fails.
        String error = run(process, script).values().iterator().next();
        assertTrue(error, error.contains(message));
    }

    @Test
    public void memberFunctions() {
        assertEquals(Collections.emptyMap(), run("IRpt", "debug(F_MbrAttr(Entity.E1, 'isinnerorg'));"
                + "debug(F_MbrList(Entity.Group, 'children', 'currency', 'USD')[0].number);"
                + "debug(F_IsHierarchy('Entity', 'E1', 'Group', 'children'));"
                + "debug(F_IsHierarchy('Entity', 'E1', 'Entity', 'children'));"
                + "debug(F_IsHierarchy('Entity', 'E1', 'Group', 'validchildren'));"));
        // The load before the test leaves this rule as the only bizrule row, so get(0) is its id.
        long id = DataStore.rows("bcm_bizruleentity").get(0).getLong("id");
        List<String> out = ScriptDebugLogInfoUtil.getLogInfo().get(String.valueOf(id));
        // E1 is an inner organisation. E3 is the first child of Group whose currency is USD. E1 is
        // a child of Group, but not of the root Entity. E1 is also among Group's valid children.
        assertEquals("[true, E3, true, false, true]", out.subList(0, 5).toString());
    }

    @Test
    public void memberPropertiesReadTheKeyedValueAndTheComputedLongNumber() {
        // Property values 9901 and 9902 both carry the value Y, for the properties listed and
        // audited.
        DataStore.insert("bcm_definedpropertyvalue", Map.of("id", 9901L, "number", "Y", "model", Map.of("id", 1L),
                "dimension", Map.of("id", 101L), "propertyid", Map.of("number", "listed")));
        DataStore.insert("bcm_definedpropertyvalue", Map.of("id", 9902L, "number", "Y", "model", Map.of("id", 1L),
                "dimension", Map.of("id", 101L), "propertyid", Map.of("number", "audited")));
        // insert returns the stored row, and that row becomes the reference. E1's listed points to
        // 9901; every other entity's audited points to 9902.
        DataStore.rows("bcm_entitymembertree").forEach(r -> r.set("E1".equals(r.get("number")) ? "listed" : "audited",
                DataStore.insert("bcm_x", Map.of("id", "E1".equals(r.get("number")) ? 9901L : 9902L))));
        // Only E1 has listed = Y, so within returns one member and logs "1E1".
        assertEquals(Collections.emptyMap(), run("IRpt", "var m = Entity.within('listed', 'Y'); debug(m.length + m[0].number);"
                + "debug(Entity.E1.longnumber + ' ' + F_MbrAttr(Entity.E1, 'longnumber'));"));
        long id = DataStore.rows("bcm_bizruleentity").get(0).getLong("id");
        // longnumber reads the same path, Entity!Group!E1, through the member object and through
        // F_MbrAttr.
        assertEquals("[1E1, Entity!Group!E1 Entity!Group!E1]", ScriptDebugLogInfoUtil.getLogInfo().get(String.valueOf(id)).subList(0, 2).toString());
    }

    @Test
    public void tooFewArgumentsAreRefusedWithTheirMessage() {
        assertFails("IRpt", "F_MbrAttr(Entity.E1);", "函数F_MbrAttr的参数个数不正确");
        // F_IsHierarchy needs the relation argument as well; three arguments are refused.
        assertFails("IRpt", "F_IsHierarchy('Entity', 'E1', 'Group');", "函数F_IsHierarchy的参数个数不正确");
    }

    @Test
    public void copyTellsWhyItRefuses() {
        // A copy scope may not name Entity, which the context fixes.
        assertFails("IRpt", "copy('P@M_M02', Entity.In('E2'));", "copy函数中的scope参数的范围不能含有上下文维度");
        // Under Process ADJ, a source context with another entity does not match and is refused.
        assertFails("ADJ", "copy('E@E2,P@M_M02');", "copy函数的来源上下文维度组合的组织和过程不匹配");
    }
}
