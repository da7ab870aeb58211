/*
 * Checks through small one-rule scripts how Java objects returned to scripts behave: maps read by
 * key, lists indexed like arrays, settings taken from system properties, and undefined properties
 * failing with the script line. On success run returns the rule's first log line, otherwise "FAIL
 * " and the failure, so each assertion compares one string.
 */
package kd.bos.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import kd.bos.host.RuleRunner;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

import org.junit.Before;
import org.junit.Test;

/** Script bridge and ORM filters as rules reach them: member properties, lists, undefined properties. */
public class ScriptBridgeRuleTest {
    private static final String CTX = "Entity@E1,Scenario@Actual,Year@FY2024,Period@M_M01,Process@IRpt,Currency@CNY";

    @Before
    public void load() throws Exception {
        RuleRunner.load(new String(Files.readAllBytes(Paths.get("stubs/demo/model.json")), StandardCharsets.UTF_8));
    }

    /** The first log line, or "FAIL " and the failure. */
    private static String run(String script) {
        Map<Long, String> failures = RuleRunner.run("DEMO", CTX, Collections.singletonMap("t", script));
        if (!failures.isEmpty()) return "FAIL " + failures.values().iterator().next();
        // Log lines stay in a static map, so this reads the first entry of the first rule's list.
        return ScriptDebugLogInfoUtil.getLogInfo().values().iterator().next().get(0);
    }

    @Test
    public void memberPropertiesFilterByNumberList() {
        // NoSuch matches no member, so the map holds only E1 and E3 and size() gives 2.
        assertEquals("2 7002 7003", run("var m = Entity.getMemsProp('currency', 'E1', 'E3', 'NoSuch');"
                + " log(m.size() + ' ' + m.E1 + ' ' + m['E3']);"));
        assertTrue(run("Entity.getMemsProp('nosuch', 'E1')").contains("不存在属性nosuch"));
    }

    @Test
    public void listResultsIndexLikeArrays() {
        assertEquals("2 E2", run("var o = getOwnership('E1'); log(o.length + ' ' + o[0].getString('investee'));"));
    }

    @Test
    public void executeTypeComesFromTheSetting() {
        // Set before the run and cleared in finally, so later tests see the default.
        System.setProperty("bcm.executeType", "INVEST_ONLY");
        try {
            assertEquals("0.36", run("setOwnership('E1', 'E2', 0.6, 'Group');"
                    + " log(getOwnershipMap('Group', 'E1', 'E3').get(0).get('shareratio'));"));
        } finally {
            System.clearProperty("bcm.executeType");
        }
    }

    @Test
    public void undefinedPropertyFailsWithLine() {
        String failure = run("var c = Entity.E1.ctLog();\nc[0].NoSuch;");
        assertTrue(failure, failure.contains("not supported property: NoSuch") && failure.contains(":2"));
    }
}
