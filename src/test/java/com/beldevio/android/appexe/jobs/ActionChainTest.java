package com.beldevio.android.appexe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.core.ConditionEvaluator;
import com.beldevio.android.appexe.core.PageUtils;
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
    private View root;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer("src/test/resources/definitions/actions");
        root = AppScreen.launch().getWindow().getDecorView();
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
        assertEquals("ok!", text("lblRes"));
        type("txtIn", "12");
        tap("btnCheck");
        assertEquals("else", text("lblRes"));
        type("txtIn", "abc");
        tap("btnCheck");
        assertEquals("ok!", text("lblRes"));
        // a part the page does not have: setViewData fails and the error list runs
        tap("btnErr");
        assertEquals("error", text("lblRes"));
    }

    @Test
    public void loopRunsItsActionsForEachStep() {
        tap("btnLoop");
        // i = 1..3 runs the success list three times, and the chain follows it no more
        assertEquals("xxx", text("lblLoop"));
    }

    @Test
    public void everyOperatorComparesNumbersAsNumbersAndTextAsText() {
        type("txtIn", "10");
        assertTrue(holds("E", "10.0") && holds("NE", "9") && holds("G", "9") && holds("L", "11") && holds("GE", "10") && holds("LE", "10"));
        assertFalse(holds("G", "10") || holds("L", "10") || holds("E", "9") || holds("NE", "10"));
        type("txtIn", "yes");
        assertTrue(holds("E", "true"));
        type("txtIn", "b");
        assertTrue(holds("G", "a") && holds("L", "c") && !holds("E", "B"));
        assertFalse(holds("XX", "b"));
    }

    private boolean holds(String operator, String value) {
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

    private void type(String name, String text) {
        ((MobEditText) root.findViewById(PageUtils.getViewId(name))).editText.setText(text);
        AppScreen.settle();
    }

    private void tap(String name) {
        root.findViewById(PageUtils.getViewId(name)).performClick();
        AppScreen.settle();
    }

    private String text(String name) {
        return ((MobLabelView) root.findViewById(PageUtils.getViewId(name))).textView.getText().toString();
    }
}
