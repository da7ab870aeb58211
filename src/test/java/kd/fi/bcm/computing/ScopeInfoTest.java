/*
 * Checks how ScopeInfo reads scope expressions into dimension filters and how scopes combine. It
 * covers creation from mixed arguments, mergeScope and mergeReduce, and how except removes members
 * or negates field conditions. Parsing and merging are called directly. The script-side behaviour
 * is read from the first log line of a rule run through RuleRunner on the demo model.
 */
package kd.fi.bcm.computing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.RuleRunner;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.orm.DataStore;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.Field.FieldFilterItem;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

import org.junit.Before;
import org.junit.Test;

/**
 * Scope parsing and merging, and the negation of except conditions.
 */
public class ScopeInfoTest {

    @Before
    public void load() throws Exception {
        RuleRunner.load(new String(Files.readAllBytes(Paths.get("stubs/demo/model.json")), StandardCharsets.UTF_8));
    }

    @Test
    public void parsesShortNumbersBothSeparatorsAndRejectsBrokenParts() {
        // Spaces are trimmed, E expands to Entity, the dot works like @, the trailing comma is
        // ignored, and the two Entity parts merge into one filter.
        ScopeInfo scope = ScopeInfo.parserScopeExpr(" E@E1, A.Cash ,E@E2,", "DEMO");
        assertEquals("Entity@[E1, E2],Account@[Cash]", scope.toString());
        // Broken parts: a dimension with no member, a part with no separator, and a member with no
        // dimension. Each message must quote the part itself.
        for (String broken : Arrays.asList("E@", "Cash", "@E1")) {
            try {
                ScopeInfo.parserScopeExpr(broken, "DEMO");
                fail(broken);
            } catch (BizRuleException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(broken));
            }
        }
    }

    @Test
    public void createCopiesItemsAndMergesDimensionsNamedTwice() {
        DimensionFilterItem item = new DimensionFilterItem("E", new ArrayList<>(Collections.singletonList("E1")));
        // E1 arrives both from the item and from the nested scope but is listed once. Account
        // comes first because the expression argument does.
        ScopeInfo scope = ScopeInfo.create("A@Cash", item, new Object[]{ScopeInfo.create("Entity@E2,E@E1")});
        scope.setModelNum("DEMO");
        assertEquals("Account@[Cash],Entity@[E1, E2]", scope.toString());
        // Clearing the scope's value lists leaves the item's own list intact, so create copied the
        // values.
        scope.getFilters().forEach(f -> f.getValues().clear());
        assertEquals(Collections.singletonList("E1"), item.getValues());
    }

    @Test
    public void mergeScopeReplacesDimensionsOfTheExpressionOnly() {
        ScopeInfo runtime = ScopeInfo.parserScopeExpr("Entity@E1,Account@Cash,Account@Tax", "DEMO");
        // Account from the expression replaces the runtime's Cash and Tax, InternalCompany is
        // added, and Entity is kept.
        ScopeInfo merged = ScopeInfo.mergeScope("A@Revenue,I@ICNone", runtime, "DEMO");
        assertEquals("Entity@[E1],Account@[Revenue],InternalCompany@[ICNone]", merged.toString());
        // mergeScope leaves the runtime scope unchanged.
        assertEquals("Entity@[E1],Account@[Cash, Tax]", runtime.toString());
    }

    @Test
    public void mergeReduceKeepsCommonMembersAndAddsOtherDimensions() {
        ScopeInfo fix = ScopeInfo.parserScopeExpr("Entity@E1,Account@Tax,Account@Revenue", "DEMO");
        // Account is reduced to the common member: {Cash, Tax} ∩ {Tax, Revenue} = {Tax}. Period is
        // added, and Entity is kept from fix.
        ScopeInfo merged = ScopeInfo.mergeReduce(ScopeInfo.parserScopeExpr("A@Cash,A@Tax,P@M_M01", "DEMO"), fix);
        assertEquals("Entity@[E1],Account@[Tax],Period@[M_M01]", merged.toString());
        assertEquals("Entity@[E1],Account@[Tax, Revenue]", fix.toString());
    }

    /** The first log line of the script run as a rule. */
    private static String log(String script) {
        // Each call runs a rule named r in the fixed M_M01 context; the load before the test
        // clears any earlier log.
        RuleRunner.run("DEMO", "Entity@E1,Scenario@Actual,Year@FY2024,Period@M_M01,Process@IRpt,Currency@CNY",
                Collections.singletonMap("r", script));
        return ScriptDebugLogInfoUtil.getLogInfo().values().iterator().next().get(0);
    }

    @Test
    public void exceptRemovesMembersOrTakesTheRestOfTheDimension() {
        // in trims ' Cash' and drops the empty string. except A@Tax removes Tax. except E@E1 names
        // a dimension absent from the scope, so it adds the rest of Entity without E1.
        assertEquals("Account@[Cash],Entity@[Entity, Group, E2, E3]", log("log(Account.in(' Cash', '', 'Tax').except('A@Tax', 'E@E1'));"));
    }

    @Test
    public void inTakesAScriptArrayWithNumbersAsMemberCodes() {
        // Script numbers become member codes through their number text: 1.50 gives 1.5 and 100
        // gives 100.
        assertEquals("Entity@[1.5, 100, E1]", log("log(Entity.in([1.50, 100, 'E1']));"));
    }

    @Test
    public void mergeScopeAddsPageDimensionsTheScopeAndExpressionLeaveOpen() {
        // Account comes from the first scope. Entity is left out because the expression names it.
        // Currency USD is added from the page scope, and except then drops Tax.
        assertEquals("Account@[Cash],Currency@[USD]", log("log(mergeScope(scope('A@Cash,A@Tax'), scope('E@E2,C@USD,A@Tax'), \"v('Entity@E1')\").except('A@Tax'));"));
    }

    @Test
    public void exceptNegatesComparisonsAtTheBoundary() {
        DynamicObject row = DataStore.insert("t_amount", Collections.singletonMap("amount", new BigDecimal("100")));
        // With the row's amount equal to the filter value 100, each case's expected result under
        // except is the opposite of the plain comparison: 100 > 100 is false, so except > is true.
        String[][] cases = {{">", "true"}, {">=", "false"}, {"<", "true"}, {"<=", "false"}, {"=", "false"}, {"!=", "true"}};
        for (String[] c : cases) {
            FieldFilterItem item = new FieldFilterItem();
            item.setName("amount");
            item.setCondition(c[0]);
            item.getValues().add(new BigDecimal("100"));
            assertEquals("except " + c[0], Boolean.parseBoolean(c[1]), item.setExcept(true).buildQFilter().test(row));
            // The plain filter must always give the opposite result at the boundary. setExcept
            // returns the item, so the chain builds from the updated flag.
            assertFalse("plain " + c[0], Boolean.parseBoolean(c[1]) == item.setExcept(false).buildQFilter().test(row));
        }
    }
}
