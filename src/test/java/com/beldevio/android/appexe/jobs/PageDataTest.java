/*
 * Tests type into txtIn, tap buttons on the action definition's page and read labels to check what
 * the set-data, string, formula, reset and parent-data actions wrote. Before each test a server is
 * started from the definition folder and the app is launched; after each test the server is
 * stopped.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.tap;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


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
    public void setViewDataResolvesPlaceholdersAndAppVariables() {
        // __OS__, then __PROJECTID__, __APPVER__ and __DID__ from prefs CommSettings, and the config's appVariables entry greeting = hi
        tap("btnPh");
        // The placeholder values are joined by hyphens in the order the comment above names them.
        assertEquals("ANDROID-1-1.0-5a1e7c0de1d2e3f4-hi", label("lblOut"));
        type("txtIn", "bye");
        tap("btnVar");
        assertEquals("bye", label("lblOut"));
        tap("btnNow");
        // Only the shape yyyy-MM-dd HH:mm:ss is checked, because the value is the current time.
        assertTrue(label("lblOut").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void stringActionsAndFormulasChangeTheParts() {
        type("txtIn", "12");
        tap("btnClear");
        assertEquals("", label("lblOut"));
        tap("btnAppend");
        tap("btnAppend");
        // Each append adds txtIn's "12": "" becomes "12", then "1212"; btnDel then drops the last
        // character, giving "121".
        assertEquals("1212", label("lblOut"));
        tap("btnDel");
        assertEquals("121", label("lblOut"));
        tap("btnCalc");
        assertEquals("25", label("lblOut"));
        type("txtIn", "-7");
        tap("btnMod");
        assertEquals("2", label("lblOut"));
        type("txtIn", "Hi");
        tap("btnHex");
        // Hex of "Hi" is 48 for 'H' and 69 for 'i' in ASCII.
        assertEquals("4869", label("lblOut"));
        assertEquals("Hi", label("lblRes"));
        type("txtIn", "a,b");
        tap("btnCsv");
        // The CSV "a,b" is split across the parts p-0 and p-1, and lblRes gets the quoted form.
        assertEquals("a", label("p-0"));
        assertEquals("b", label("p-1"));
        assertEquals("\"a\",\"b\"", label("lblRes"));
    }

    @Test
    public void resetViewDataRebindsPartsAndSetParentDataWritesTheParentPage() {
        type("txtIn", "xyz");
        tap("btnReset");
        // After the reset, lblBound shows the value typed into txtIn.
        assertEquals("xyz", label("lblBound"));
        // btnNext is tapped before each parent-writing button, and lblOut is then read as that
        // button's action set it.
        tap("btnNext");
        tap("btnParent");
        assertEquals("fromChild", label("lblOut"));
        tap("btnNext");
        tap("btnParentRef");
        assertEquals("fromRef", label("lblOut"));
    }
}
