/*
 * Checks that SharedPrefs.putValue stores strings and booleans under their own type, stores a long
 * as a float, and refuses any other type without writing, using Robolectric's application context.
 */
package com.beldevio.android.appexe.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SharedPrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void putValueWritesByTypeAndLongsAsFloats() {
        assertTrue(SharedPrefs.putValue(context, "prefs", "name", "Ann"));
        assertTrue(SharedPrefs.putValue(context, "prefs", "on", Boolean.TRUE));
        assertTrue(SharedPrefs.putValue(context, "prefs", "big", 5L));
        assertEquals("Ann", SharedPrefs.getString(context, "prefs", "name", null));
        assertTrue(SharedPrefs.getBoolean(context, "prefs", "on", false));
        // Read with getFloat on the raw preferences because the long was stored as a float: 5L
        // comes back as 5f.
        assertEquals(5f, context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getFloat("big", 0f), 0f);
    }

    @Test
    public void putValueRefusesOtherTypes() {
        assertFalse(SharedPrefs.putValue(context, "prefs", "when", new java.util.Date()));
        // Refusal must also leave no key behind, not just return false.
        assertFalse(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).contains("when"));
    }
}
