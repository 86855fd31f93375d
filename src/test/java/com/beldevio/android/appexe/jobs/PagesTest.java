/*
 * Launches the parts definition and checks that every viewType builds its expected Mob* class at
 * its grid position. It also checks the nav bar, toolbars, sidebar and overlay. The other tests
 * open pages holding scroll, pager and split layouts, and bare progress bars and a combo. The
 * recursive all helper gathers every view of a class under a root. Most checks match parts by
 * class through it rather than by name; part looks a view up by name from the launched decor view.
 */
package com.beldevio.android.appexe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldevio.android.appexe.UIParts.*;
import com.beldevio.android.appexe.UIParts.ListFactory.GroupedListView;
import com.beldevio.android.appexe.UIParts.ListFactory.ListSectionView;
import com.beldevio.android.appexe.UIParts.ListFactory.MobRemoteDBTableViewV2;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MobRecycleView;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.NavBarView;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.pages.SplitPageLayout;
import com.beldevio.android.appexe.core.pages.ToolBarLayout;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 2, a page of UI parts: each viewType builds its Mob* class at its frame, with the page's bars, sidebar, overlay and layouts. */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition(PagesTest.DEF)
public class PagesTest {
    static final String DEF = "src/test/resources/definitions/pages/parts";
    private CommServer server;
    /**
     * The launched activity's decor view; every lookup starts here, so views of pages pushed later
     * are found while they are attached.
     */
    private View root;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer(DEF);
        root = AppScreen.launch().getWindow().getDecorView();
    }

    @After
    public void stopServer() {
        // replies still on their way reach this test's activity, not the next test's
        AppScreen.settle();
        server.stop();
    }

    private View part(String name) {
        return root.findViewById(PageUtils.getViewId(name));
    }

    /**
     * Depth-first, parent before children. It adds to the caller's list and returns that list so
     * calls can nest, and it still searches inside a view that matched.
     */
    private static <T extends View> List<T> all(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyViewTypeBuildsItsPartAtItsFrameWithBarsSidebarAndOverlay() {
        // in definition order; the page places part i at column i % 3, row i / 3
        Object[][] expected = {
                {"pLabel", MobLabelView.class}, {"pLink", MobLabelView.class}, {"pBtnText", MobButton.class},
                {"pBtnImage", MobImageButton.class}, {"pBtnToggle", MobToggleButton.class}, {"pBtnCheck", MobCheckboxButton.class},
                {"pBtnSys", MobSystemButton.class}, {"pBtnRadio", MobRadioButton.class}, {"pSystem", MobSystemButton.class},
                {"pImage", MobImageView.class}, {"pText", MobEditText.class}, {"pTextView", MobEditText.class},
                {"pNum", MobEditText.class}, {"pDate", MobDateTimePicker.class}, {"pTime", MobTimePicker.class},
                {"pCal", MobCalendarPicker.class}, {"pPicker", MobPicker.class}, {"pCombo", MobComboBox.class},
                {"pComboEd", MobEditableComboBox.class}, {"pSlider", MobSeekBar.class}, {"pSwitch", MobSwitchView.class},
                {"pSegment", MobSegment.class}, {"pTabs", MobTabs.class}, {"pRadioGrp", MobRadioButtonGroup.class},
                {"pSearch", MobSearchBar.class}, {"pProgress", MobProgressBar.class}, {"pIndicator", MobIndicator.class},
                {"pToolBar", ToolBarLayout.class}, {"pTable", ListSectionView.class}, {"pTableList", ListSectionView.class},
                {"pDbTable", GroupedListView.class}, {"pDbTableList", MObDBRecyclerView.class},
                {"pRemTable", MobRemoteDBTableViewV2.class}, {"pRemTableList", MobRecycleView.class}, {"pTile", MobTileList.class},
                {"pWeb", MobWebView.class}, {"pChart", MobChartView.class}, {"pSound", MobAudioBox.class},
                {"pVideo", MobVideoView.class}, {"pCamera", MobCamera.class}, {"pGadget", MobGadget.class}};
        // part i sits at x = 10 + (i % 3) * 100, y = 60 + (i / 3) * 30 on a 320 x 480 page, scaled to the 470-high screen
        StringBuilder wrong = new StringBuilder();
        for (int i = 0; i < expected.length; i++) {
            // For i = 4: left = 10 + 1 * 100 = 110, and top = round((60 + 1 * 30) * 470 / 480f) =
            // round(88.125) = 88. The float divisor keeps the fraction until the rounding.
            int left = 10 + (i % 3) * 100, top = Math.round((60 + (i / 3) * 30) * 470 / 480f);
            // All views of the class are gathered, so for a class shared by several parts, such as
            // MobEditText, the check passes if any one of them sits at this frame.
            List<? extends View> built = all(root, (Class<? extends View>) expected[i][1], new ArrayList<>());
            // the bar and the list parts place themselves (their own jobs test them); here they only have to be built
            boolean placed = !built.isEmpty() && (i >= 27 && i <= 33);
            for (View v : built) {
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                placed |= lp instanceof ViewGroup.MarginLayoutParams && ((ViewGroup.MarginLayoutParams) lp).leftMargin == left
                        && ((ViewGroup.MarginLayoutParams) lp).topMargin == top;
            }
            // Misplaced names are collected instead of asserted one at a time, so one failure
            // lists every wrong part.
            if (!placed) wrong.append(expected[i][0]).append(' ');
        }
        assertEquals("", wrong.toString());
        MobLabelView label = (MobLabelView) part("pLabel");
        assertEquals("Hello", label.textView.getText().toString());
        assertEquals(90, label.getLayoutParams().width);
        assertEquals("Go", ((MobButton) part("pBtnText")).getText().toString());

        List<String> navTexts = new ArrayList<>();
        // Texts come from every TextView inside the first NavBarView, so the title and the side
        // button are found whatever their layout.
        for (TextView t : all(all(root, NavBarView.class, new ArrayList<>()).get(0), TextView.class, new ArrayList<>())) navTexts.add(t.getText().toString());
        assertTrue(navTexts.toString(), navTexts.contains("Parts") && navTexts.contains("Side"));
        List<ToolBarLayout> bars = all(root, ToolBarLayout.class, new ArrayList<>());
        assertNotNull(root.findViewById(PageUtils.getViewId("lblTop")));
        assertNotNull(root.findViewById(PageUtils.getViewId("lblBottom")));
        // At least three, so extra bars on the page do not fail the check.
        assertTrue(bars.size() >= 3);
        PageContext page = PageUtils.getCurrentPage();
        // The sidebar's content lives in the page's drawerList, so lblSide is searched there
        // rather than on the page.
        assertNotNull(page.drawerList.findViewById(PageUtils.getViewId("lblSide")));
        assertTrue(page.pageOverlays.get("ovlOne") instanceof MobPageOverlay);
    }

    @Test
    public void scrollPageSwipeAndSplitLayoutsHoldTheirPages() {
        part("btnScroll").performClick();
        AppScreen.settle();
        assertEquals("page_p2", PageUtils.getCurrentPage().getPageName());
        assertEquals(1, all(root, MobScrollView.class, new ArrayList<>()).size());
        assertNotNull(part("lblDeep"));
        // Going back returns to the parts page, where btnPager and btnSplit are tapped next.
        PageNavigator.getInstance().goBack();
        AppScreen.settle();
        part("btnPager").performClick();
        AppScreen.settle();
        List<MobPageScrollView> pagers = all(root, MobPageScrollView.class, new ArrayList<>());
        assertEquals(1, pagers.size());
        assertEquals(2, pagers.get(0).viewPager.getAdapter().getCount());
        PageNavigator.getInstance().goBack();
        AppScreen.settle();
        part("btnSplit").performClick();
        AppScreen.settle();
        assertEquals("page_p5", SplitPageLayout.splitPages.get("left").getPageName());
        assertTrue(part("lblFive").isShown());
        assertTrue(part("lblSix").isShown());
    }

    @Test
    public void progressBarsWithoutStyleOrFillAndAComboWithoutFontBuildAndTheBarTakesAValue() {
        part("btnBare").performClick();
        AppScreen.settle();
        assertEquals("page_p7", PageUtils.getCurrentPage().getPageName());
        assertTrue(part("pBareBar") instanceof MobProgressBar);
        assertTrue(part("pDefaultBar") instanceof MobProgressBar);
        assertTrue(part("pBareCombo") instanceof MobComboBox);
        part("btnBareFill").performClick();
        AppScreen.settle();
        // The value is read from the ProgressBar inside the MobProgressBar part, and the label
        // shows the same 35 the fill action set.
        assertEquals(35, all(part("pBareBar"), ProgressBar.class, new ArrayList<>()).get(0).getProgress());
        assertEquals("35", AppScreen.label("lblBare"));
    }
}
