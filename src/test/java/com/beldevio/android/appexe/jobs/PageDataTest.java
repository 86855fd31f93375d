package com.beldevio.android.appexe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 7, page data: setViewData and its kin, placeholders, app variables and formulas, resetViewData, setParentData. */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition("src/test/resources/definitions/actions")
public class PageDataTest {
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
    public void setViewDataResolvesPlaceholdersAndAppVariables() {
        // __OS__, then __PROJECTID__, __APPVER__ and __DID__ from prefs CommSettings, and the config's appVariables entry greeting = hi
        tap("btnPh");
        assertEquals("ANDROID-1-1.0-5a1e7c0de1d2e3f4-hi", text("lblOut"));
        type("txtIn", "bye");
        tap("btnVar");
        assertEquals("bye", text("lblOut"));
        tap("btnNow");
        assertTrue(text("lblOut").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void stringActionsAndFormulasChangeTheParts() {
        type("txtIn", "12");
        tap("btnClear");
        assertEquals("", text("lblOut"));
        tap("btnAppend");
        tap("btnAppend");
        assertEquals("1212", text("lblOut"));
        tap("btnDel");
        assertEquals("121", text("lblOut"));
        tap("btnCalc");
        assertEquals("25", text("lblOut"));
        type("txtIn", "Hi");
        tap("btnHex");
        assertEquals("4869", text("lblOut"));
        assertEquals("Hi", text("lblRes"));
        type("txtIn", "a,b");
        tap("btnCsv");
        assertEquals("a", text("p-0"));
        assertEquals("b", text("p-1"));
        assertEquals("\"a\",\"b\"", text("lblRes"));
    }

    @Test
    public void resetViewDataRebindsPartsAndSetParentDataWritesTheParentPage() {
        type("txtIn", "xyz");
        tap("btnReset");
        assertEquals("xyz", text("lblBound"));
        tap("btnNext");
        tap("btnParent");
        assertEquals("fromChild", text("lblOut"));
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
