/*
 * Runs the dimension-member script API as rules against the model with one extra parent and share
 * node: tree relations, lookups by number and long number, parents, period-dependent validity, org
 * priority, property search, entity properties, change logs and the last period. The setup adds P2
 * (currency USD) under the root and a share copy of E1 in view CS02, so E1 has two parents. run
 * clears the debug log, runs one script and returns its lines joined by '|' without the trailing
 * cost entry, or "FAIL " plus the first failure. map and insert build nested maps, where
 * references are maps such as {id: 1L}.
 */
package kd.fi.bcm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.host.RuleRunner;
import kd.bos.orm.DataStore;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;
import org.junit.Before;
import org.junit.Test;

/** Member trees, tree relations, parents, change log and last period, run as rules. */
public class MemberTreeRuleTest {
    /**
     * Period M_M05 matters for the validity checks and for getLastPeriod.
     */
    private static final String CTX = "Entity@E1,Scenario@Actual,Year@FY2024,Period@M_M05,Process@IRpt,Currency@CNY";

    @Before
    public void load() throws Exception {
        RuleRunner.load(new String(Files.readAllBytes(Paths.get("stubs/demo/model.json")), StandardCharsets.UTF_8));
        // P2 (USD) under the root holds a share node of E1 in view CS02
        insert("bcm_entitymembertree", "id", 1101L, "number", "P2", "parent", map("id", 1001L), "dseq", 9, "currency", map("id", 7003L, "number", "USD"));
        // The share storage type and view CS02 make node 1102 a second placement of E1, the one
        // Entity.member('E1','CS02') returns.
        insert("bcm_entitymembertree", "id", 1102L, "number", "E1", "parent", map("id", 1101L), "dseq", 10,
                "storagetype", "share", "cslscheme", map("id", 92L, "number", "CS02"));
        // Registers view CS02 for model 1 and the Entity dimension, so view lookups resolve it.
        DataStore.insert("bcm_cslscheme", map("id", 92L, "number", "CS02", "model", map("id", 1L), "dimension", map("id", 101L)));
    }

    /**
     * Takes alternating keys and values. An odd count throws on the missing last value, and a key
     * that isn't a String throws ClassCastException.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void insert(String entity, Object... kv) {
        Map<String, Object> row = map(kv);
        // model and dimension are put after the caller's pairs, so they override any keys of the
        // same name.
        row.put("model", map("id", 1L));
        row.put("dimension", map("id", 101L, "number", "Entity"));
        DataStore.insert(entity, row);
    }

    /** Runs the script; returns its log lines joined by '|', or the failure message. */
    private static String run(String script) {
        return run(CTX, script);
    }

    private static String run(String ctx, String script) {
        // Clearing first makes sure the first log entry read below belongs to this run.
        ScriptDebugLogInfoUtil.clear();
        Map<Long, String> failures = RuleRunner.run("DEMO", ctx, Collections.singletonMap("t", script));
        if (!failures.isEmpty()) return "FAIL " + failures.values().iterator().next();
        // The regex removes only a final "|cost:<n>ms", e.g. "E1|E2|cost:12ms" becomes "E1|E2".
        return String.join("|", ScriptDebugLogInfoUtil.getLogInfo().values().iterator().next()).replaceAll("\\|cost:\\d+ms$", "");
    }

    @Test
    public void treeRelationsFollowParentsAndShareNodes() {
        // Trace: E1 is a child of Group and of P2 through the share node, but not of the root
        // Entity, which is only an ancestor. Group is not a base member. A member counts as its
        // own hierarchy, as isHierarchy('Group','Group') shows.
        assertEquals("true,false,true,true,false,false,true,true,true,false",
                run("log([Entity.isChild('E1','Group'), Entity.isChild('E1','Entity'), Entity.isChild('E1','P2'),"
                        + " Entity.isDescendant('E1','Entity'), Entity.isDescendant('Group','E1'),"
                        + " Entity.isBase('Group','Entity'), Entity.isBase('E1','P2'), Entity.isHierarchy('Group','Group'),"
                        + " Entity.hasMember('E2'), Entity.hasMember('ZZ')].join(','))"));
    }

    @Test
    public void membersByNumberAndLongNumber() {
        // ms.length + 1 logs 7, and the six names show that members lists E1 once, although it has
        // two nodes.
        assertEquals("E1|E2|E1|1102|7|Entity,Group,E1,E2,E3,P2",
                run("log(Entity.E1.number); log(E['!Group!E2'].number); log(Entity['Entity!P2!E1'].number);"
                        + " log(Entity['!P2!E1'].getId()); var n = []; var ms = Entity.members;"
                        + " for (var i = 0; i < ms.length; i++) n.push(ms[i].number); log(ms.length + 1); log(n.join(','))"));
        // In view CS01 the same number resolves to E1's main node 1003.
        assertEquals("1102,1003", run("log(Entity.member('E1','CS02').getId() + ',' + Entity.member('E1','CS01').getId())"));
        assertTrue(run("log(E['!P2!ZZ'].number)").contains("维度Entity中找不到成员: Entity!P2!ZZ"));
        assertTrue(run("log(Entity.isChild('E1','NOPE'))").contains("在Entity维度中未找到编码为NOPE的成员"));
    }

    @Test
    public void parentsListShareParentsFirstAndFilterByView() {
        // Trace: parents lists P2 from the share node before Group. E1 and E2 share Group, while
        // E3 and P2 meet only at the root. An unknown member in commonParent gives null instead of
        // an error, and the root has no parents.
        assertEquals("P2,Group|P2|Group|Entity|null|0",
                run("var p = Entity.E1.parents(); log(p[0].number + ',' + p[1].number); log(Entity.E1.parents('CS02')[0].number);"
                        + " log(Entity.E1.commonParent('E2').number); log(Entity.E3.commonParent(Entity.P2).number);"
                        + " log(Entity.Group.commonParent('NOPE')); log(Entity.Entity.parents().length)"));
        assertTrue(run("Entity.E1.parents('CS09')").contains("parents方法指定的组织视图编码不存在"));
    }

    /** One "new" change record of the entity, valid from eff to exp (null: open). */
    private static void valid(String number, String eff, String exp) {
        Object records = DataStore.insert("bcm_x", map("c", List.of(map("changetype", "new", "bizeffdate", eff, "bizexpdate", exp)))).get("c");
        DataStore.rows("bcm_entitymembertree").stream().filter(r -> number.equals(r.get("number"))).forEach(r -> r.set("bizchangerds", records));
    }

    @Test
    public void versionedChecksFollowThePeriodOfTheDimStrAndOfEachContext() {
        valid("E2", "2024-01-01", "2024-05-31");
        valid("E3", "2024-06-01", null);
        // The versioned results below are asserted with model parameter row 96 set to true.
        DataStore.rows("bcm_modelparam").stream().filter(r -> r.getLong("id") == 96).forEach(r -> r.set("value", true));
        // E2's validity ends before June and E3's begins in June, so with P@M_M06 in the dimension
        // string E3 counts as base and in the hierarchy, and E2 does not.
        assertEquals("true,true,false", run("var I = InternalCompany; log([I.isBase('E3','ICEntity','P@M_M06'),"
                + " I.isHierarchy('E3','ICEntity','P@M_M06'), I.isBase('E2','ICEntity','P@M_M06')].join())"));
        String valid = "function n(a){var s=[];for(var i=0;i<a.length;i++)s.push(a[i].number);return s.join(' ');}"
                + " var g = Entity.Group; log([n(g.validChildren()), n(g.validBase()), n(g.validDescendant())].join())";
        // E1 has no change records and is valid in both periods, while E2 and E3 swap places
        // between M_M05 and M_M06.
        assertEquals("E1 E2,E1 E2,E1 E2", run(valid));
        assertEquals("E1 E3,E1 E3,E1 E3", run(CTX.replace("M_M05", "M_M06"), valid));
    }

    @Test
    public void contextWithoutScenarioOrCurrency() {
        // The context has no Scenario or Currency, so the scenario is passed to evalOrgPriority
        // directly; with both arguments empty the call is refused.
        String ctx = "Entity@E1,Year@FY2024,Period@M_M05,Process@IRpt";
        assertEquals("E1 E2 E3", run(ctx, "clear(); var k = Entity.Group.evalOrgPriority('S@Actual', '').keySet().toArray();"
                + " log(k.map(String).sort().join(' '))"));
        assertTrue(run(ctx, "Entity.Group.evalOrgPriority('', '')").contains("请填写合法参数"));
        assertEquals("true", run(ctx, "log(InternalCompany.isHierarchy('E2','ICEntity'))"));
    }

    @Test
    public void withinFindsMembersByDefinedPropertyValue() {
        // Adds "North" as value 9901 of property region, and E2's region points to a row with that
        // id.
        DataStore.insert("bcm_definedpropertyvalue", map("id", 9901L, "number", "North", "model", map("id", 1L),
                "dimension", map("id", 101L), "propertyid", map("number", "region")));
        DataStore.rows("bcm_entitymembertree").stream().filter(r -> "E2".equals(r.get("number")))
                .forEach(r -> r.set("region", DataStore.insert("bcm_x", map("id", 9901L))));
        assertEquals("E2", run("var m = Entity.within('region', 'North'); log(m.length == 1 ? m[0].number : m.length)"));
        // An unknown property and an unknown value are reported with different messages.
        assertTrue(run("Entity.within('nope', 'North')").contains("not exists property nope"));
        assertTrue(run("Entity.within('region', 'South')").contains("not exists property value South"));
    }

    @Test
    public void entityPropertiesFollowTheNodeOrItsMainMember() {
        // Trace: the share node takes PC USD from P2 and ec CNY from E1, is dependent, and has
        // cslNum CS02 and virtual entity P2_E1. join prints an empty field for Group's controlOrg
        // and for the root's values. properties()[4] is "currency:currency", and
        // Account.properties() logs null.
        assertEquals("USD,CNY,true,E2,,CS02,P2_E1,,|currency:currency null",
                run("var e = Entity['!P2!E1']; log([e.PC, e.ec, e.isDependent, Entity.E2.controlOrg.number, Entity.Group.controlOrg,"
                        + " e.cslNum, e.getVirtualEntity(), Entity.Entity.getVirtualEntity(), Entity.Entity.PC].join()); log(Entity.properties()[4] + ' ' + Account.properties())"));
    }

    @Test
    public void ctLogReadsChangeRecordsUpToADate() {
        // E1 has one "new" record with an open end, and none starts on or before the earlier date
        // passed.
        assertEquals("1|new,2023-01-01,|0",
                run("var c = Entity.E1.ctLog(); log(c.length); log(c[0].CTCode + ',' + c[0].StartDate + ',' + c[0].EndDate);"
                        + " log(Entity.E1.ctLog('2022-12-31').length)"));
        // A date written with slashes is rejected instead of parsed.
        assertTrue(run("Entity.E1.ctLog('2023/01/01')").contains("ctLog参数无效"));
    }

    @Test
    public void lastPeriodStepsBackWithinTheYear() {
        // Steps from M_M05 back to M_M04 and keeps the year.
        assertEquals("FY@FY2024,P@M_M04", run("log(getLastPeriod())"));
    }
}
