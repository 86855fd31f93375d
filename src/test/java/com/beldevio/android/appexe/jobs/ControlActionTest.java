/*
 * Drives one definition page through its control actions by tapping buttons in a fixed order and
 * checking the view state each tap leaves behind. Most steps act on the lblBox label, which is
 * moved, rotated, filled, resized, recoloured, repositioned and finally hidden. The expectations
 * therefore depend on the earlier taps having run. The number and date format actions, the image
 * action and the scroll action are checked on their own buttons, in the page data or in
 * PageNavigator. A comm server started from the same definition folder runs for each test and is
 * stopped afterwards.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.tap;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 8, ControlAction: each method changes the named part's place, turn, value, colour, visibility or format. */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition("src/test/resources/definitions/actions")
public class ControlActionTest {
    private CommServer server;
    private View root;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer("src/test/resources/definitions/actions");
        // root is the launched activity's decor view; every lookup below searches from it by the
        // id that PageUtils.getViewId gives for a part name.
        root = AppScreen.launch().getWindow().getDecorView();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void controlActionsChangeThePart() {
        View box = root.findViewById(PageUtils.getViewId("lblBox"));
        RelativeLayout.LayoutParams before = (RelativeLayout.LayoutParams) box.getLayoutParams();
        // Only the starting margins are read, so the move check holds wherever the definition
        // places the box: a leftMargin of 20 must become 30 after btnMove.
        int x = before.leftMargin, y = before.topMargin;
        tap("btnMove");
        assertEquals(x + 10, ((RelativeLayout.LayoutParams) box.getLayoutParams()).leftMargin);
        tap("btnRotate");
        // The rotation is a float, so it is compared with a 0.01 tolerance.
        assertEquals(45f, box.getRotation(), 0.01f);
        type("txtIn", "V");
        tap("btnSetValue");
        // The text typed into txtIn is what btnSetValue puts on lblBox.
        assertEquals("V", label("lblBox"));
        tap("btnFrame");
        assertEquals(100, box.getLayoutParams().width);
        tap("btnColor");
        // The colour is read from the MobLabelView's inner textView, so lblBox must be a
        // MobLabelView or this cast fails.
        assertEquals(Color.RED, ((MobLabelView) box).textView.getCurrentTextColor());
        tap("btnPos");
        // btnPos sets absolute margins of 30 and 40; these replace the margin reached by the
        // earlier btnMove.
        assertEquals(30, ((RelativeLayout.LayoutParams) box.getLayoutParams()).leftMargin);
        assertEquals(40, ((RelativeLayout.LayoutParams) box.getLayoutParams()).topMargin);
        tap("btnNum");
        // The number format writes its result into the tapped button's own text, and the date
        // format below does the same.
        assertEquals("1234.50", ((TextView) root.findViewById(PageUtils.getViewId("btnNum"))).getText().toString());
        tap("btnDate");
        assertEquals("05 Mar 2024", ((TextView) root.findViewById(PageUtils.getViewId("btnDate"))).getText().toString());
        tap("btnFocus");
        assertFalse(((MobEditText) root.findViewById(PageUtils.getViewId("txtFocus"))).editText.hasFocus());
        tap("btnImg");
        assertTrue(root.findViewById(PageUtils.getViewId("btnImg")).getBackground() instanceof BitmapDrawable);
        // Besides the BitmapDrawable background, the image name is recorded as btnImg's value in
        // the current page's form data.
        assertEquals("dot.png", PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), "btnImg"));
        tap("btnBar");
        // The scroll position is kept per page key in PageNavigator's scrollPositions map, boxed
        // as an Integer, so 300 must be stored under page_1.
        assertEquals(Integer.valueOf(300), PageNavigator.getInstance().scrollPositions.get("page_1"));
        // setTableCellFrame only serves remote list pages: on this page it fails and the error list runs
        tap("btnCell");
        assertEquals("no table", label("lblRes"));
        tap("btnVisible");
        // One tap of btnVisible hides two parts, both lblBox and lblLoop.
        assertEquals(View.INVISIBLE, box.getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(PageUtils.getViewId("lblLoop")).getVisibility());
    }
}
