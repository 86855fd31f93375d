/*
 * Launches the dialogs definition, taps buttons by their page names and inspects the dialog or
 * popup each action shows, then checks lblOut. tap clicks a named view, settles the app and
 * returns the latest dialog. button searches a dialog's view tree for a Button by its text, and
 * the test clicks it. The comm server starts before each test and stops after it.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Job 11, dialogs: AlertAction Alert, ActionSheet, wait indicator, page overlays and Nudge, each from a button's action. */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition("src/test/resources/definitions/forms/dialogs")
public class DialogsTest {
    private CommServer server;
    private View root;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer("src/test/resources/definitions/forms/dialogs");
        root = AppScreen.launch().getWindow().getDecorView();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns whatever dialog was shown last, which may be an earlier one when the tapped action
     * shows none. Callers ignore the result in that case, as with btnStop and btnHideNone.
     */
    private Dialog tap(String name) {
        root.findViewById(PageUtils.getViewId(name)).performClick();
        AppScreen.settle();
        return ShadowDialog.getLatestDialog();
    }

    private String out() {
        return label("lblOut");
    }

    /**
     * Depth-first in child order: it returns the first Button, subclasses included, whose text
     * equals the given text exactly, or null when none matches.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void alertRunsTheOkOrTheCancelList() {
        Dialog alert = tap("btnAlert");
        assertEquals("Save the form", ((TextView) alert.findViewById(R.id.txt_msg)).getText().toString());
        // The yes button runs the OK action list, which writes "ok"; the no button runs the cancel
        // list.
        alert.findViewById(R.id.btn_yes).performClick();
        AppScreen.settle();
        assertFalse(alert.isShowing());
        assertEquals("ok", out());
        alert = tap("btnAlert");
        assertEquals("No", ((TextView) alert.findViewById(R.id.btn_no)).getText().toString());
        alert.findViewById(R.id.btn_no).performClick();
        AppScreen.settle();
        assertEquals("cancel", out());
    }

    @Test
    public void actionSheetButtonRunsItsActionsAndCloses() {
        Dialog sheet = tap("btnSheet");
        button(sheet.getWindow().getDecorView(), "Copy").performClick();
        AppScreen.settle();
        assertFalse(sheet.isShowing());
        assertEquals("copied", out());
    }

    @Test
    public void aTabBasedAppsActionSheetButtonRunsItsActionsAndCloses() throws Exception {
        // A tab-based app (template type 0) gives the sheet's buttons as plain titles.
        java.lang.reflect.Field appType = AppMgr.class.getDeclaredField("appType");
        // The private appType field of the AppMgr singleton is set to 0 only while the tap builds
        // the sheet. The old value is restored right after, before the sheet is used.
        appType.setAccessible(true);
        int type = appType.getInt(AppMgr.getInstance());
        appType.setInt(AppMgr.getInstance(), 0);
        Dialog sheet = tap("btnTabSheet");
        appType.setInt(AppMgr.getInstance(), type);
        button(sheet.getWindow().getDecorView(), "Share").performClick();
        AppScreen.settle();
        assertFalse(sheet.isShowing());
        assertEquals("shared", out());
    }

    @Test
    public void actionSheetHeaderButtonClosesTheSheet() {
        Dialog sheet = tap("btnHeadSheet");
        assertTrue(sheet.isShowing());
        button(sheet.getWindow().getDecorView(), "Dismiss").performClick();
        AppScreen.settle();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void waitIndicatorShowsUntilStopped() {
        Dialog wait = tap("btnWait");
        assertTrue(wait.isShowing());
        // The wait indicator's message view; btnStop's action then hides this same dialog.
        assertEquals("Loading", ((TextView) wait.findViewById(R.id.textView111)).getText().toString());
        tap("btnStop");
        assertFalse(wait.isShowing());
    }

    @Test
    public void pageOverlayShowsAndHidesAndAnUnknownOneTakesTheErrorBranch() {
        Dialog overlay = tap("btnShowDlg");
        assertTrue(overlay.isShowing());
        tap("btnHideDlg");
        assertFalse(overlay.isShowing());
        // This hide names an overlay that is not on the page, so its action takes the error branch
        // that writes "no dialog".
        tap("btnHideNone");
        assertEquals("no dialog", out());
    }

    @Test
    public void nudgeShowsItsMessage() {
        tap("btnNudge");
        // A nudge is a PopupWindow rather than a Dialog, so it is read from the application
        // shadow's latest popup window.
        PopupWindow nudge = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(nudge.isShowing());
        assertEquals("Saved", ((TextView) nudge.getContentView().findViewById(R.id.popup_text)).getText().toString());
    }
}
