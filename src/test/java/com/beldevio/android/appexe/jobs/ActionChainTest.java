/*
 * Drives a definition through its screen by typing into fields, tapping buttons and reading
 * labels, checking which branch of an action chain runs and how the loop action repeats. A
 * CommServer is started from the same definition folder before each launch and stopped after each
 * test. The operator test builds a single condition by hand and passes it straight to
 * ConditionEvaluator, so each check depends on the value typed into txtIn just before it.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.tap;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.beldevio.android.appexe.core.ConditionEvaluator;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import model.ActionList;
import model.JsonObject;
import model.StringValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 6, action chains: success / error / onElse, conditions (groups OR, cases AND) and the loop action. */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition("src/test/resources/definitions/actions")
public class ActionChainTest {
    private CommServer server;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer("src/test/resources/definitions/actions");
        AppScreen.launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void chainFollowsTheBranchOfItsConditionAndResult() {
        // (txtIn >= 5 AND txtIn < 10) OR txtIn == "abc": true runs the action and then its success list
        type("txtIn", "7");
        tap("btnCheck");
        assertEquals("ok!", label("lblRes"));
        type("txtIn", "12");
        tap("btnCheck");
        // 12 fails txtIn < 10 in the AND group and is not "abc", so neither group holds and the
        // onElse list runs.
        assertEquals("else", label("lblRes"));
        type("txtIn", "abc");
        tap("btnCheck");
        assertEquals("ok!", label("lblRes"));
        // a part the page does not have: setViewData fails and the error list runs
        tap("btnErr");
        assertEquals("error", label("lblRes"));
    }

    @Test
    public void loopRunsItsActionsForEachStep() {
        tap("btnLoop");
        // i = 1..3 runs the success list three times, and the chain follows it no more
        assertEquals("xxx", label("lblLoop"));
    }

    @Test
    public void everyOperatorComparesNumbersAsNumbersAndTextAsText() {
        type("txtIn", "10");
        // Numbers compare numerically: "10" equals "10.0", and 10 lies between 9 and 11.
        assertTrue(holds("E", "10.0") && holds("NE", "9") && holds("G", "9") && holds("L", "11") && holds("GE", "10") && holds("LE", "10"));
        // The strict operators fail at equality, since 10 is neither greater nor less than 10.
        assertFalse(holds("G", "10") || holds("L", "10") || holds("E", "9") || holds("NE", "10"));
        type("txtIn", "yes");
        assertTrue(holds("E", "true"));
        type("txtIn", "b");
        // Text compares by order, "a" < "b" < "c", and case counts, so "b" does not equal "B".
        assertTrue(holds("G", "a") && holds("L", "c") && !holds("E", "B"));
        // An operator the evaluator does not know makes the condition false.
        assertFalse(holds("XX", "b"));
    }

    private boolean holds(String operator, String value) {
        // Nests the condition as params.condition.groupcases[0].cases[0]: one group holding one
        // case whose target is the txtIn field, with an empty ORGroupCase list set alongside.
        JsonObject c = new JsonObject();
        c.put("target", new StringValue("txtIn"));
        c.put("operator", new StringValue(operator));
        c.put("value", new StringValue(value));
        c.put("ORGroupCase", new ActionList());
        ActionList cases = new ActionList();
        cases.add(c);
        JsonObject group = new JsonObject();
        group.put("cases", cases);
        ActionList groups = new ActionList();
        groups.add(group);
        JsonObject condition = new JsonObject();
        condition.put("groupcases", groups);
        JsonObject params = new JsonObject();
        params.put("condition", condition);
        return new ConditionEvaluator().checkCondition(params);
    }
}
