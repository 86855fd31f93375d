/*
 * Holds one nested test class per app definition, and Enclosed runs them together. Each class
 * points AppDefinitionRunner at its folder and returns the same path from definition() for the
 * shared Screen base. Screen starts the server and launches the app before each test, and settles
 * pending work before it stops the server. It also offers the part, tap and page helpers. The
 * tests tap named parts, then check the current page name from PageUtils, the panes in
 * SplitPageLayout.splitPages, and the labels written by page actions.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;

import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.listandtableview.ListAndTableView;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.SplitPageLayout;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import com.sun.net.httpserver.HttpServer;

import commserver.CommServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;

/** Jobs 3-5: app shells, navigation and page lifecycle, each on its own app definition. */
@RunWith(Enclosed.class)
public class NavigationTest {

    /** Starts the server and the app on a definition; parts are found by name on the screen. */
    public abstract static class Screen {
        /**
         * Package-private, so the nested classes' tests use the server and activity directly.
         */
        CommServer server;
        AppExeMain activity;

        /**
         * Must name the same folder as the subclass's Definition annotation: startServer reads
         * this value while the runner reads the annotation.
         */
        abstract String definition();

        @Before
        public void start() throws Exception {
            server = AppScreen.startServer(definition());
            activity = AppScreen.launch();
        }

        @After
        public void stopServer() {
            // replies still on their way reach this test's activity, not the next test's
            AppScreen.settle();
            server.stop();
        }

        View part(String name) {
            // Searched from the decor view, so parts of any page currently attached are found; a
            // missing name gives null and tap then throws.
            return activity.getWindow().getDecorView().findViewById(PageUtils.getViewId(name));
        }

        void tap(String name) {
            // Every tap settles, so its actions and any page change finish before the next check.
            part(name).performClick();
            AppScreen.settle();
        }

        String page() {
            // Reads the page the app holds as current, not a view found on screen.
            return PageUtils.getCurrentPage().getPageName();
        }

    }

    /** Job 3: a tab shell of six tabs, each tab with its own stack, "More" past five. */
    @RunWith(AppDefinitionRunner.class)
    @AppDefinitionRunner.Definition("src/test/resources/definitions/pages/tabs")
    public static class Tabs extends Screen {
        String definition() {
            return "src/test/resources/definitions/pages/tabs";
        }

        @Test
        public void tabBaseKeepsAStackPerTabAndMovesExtraTabsToMore() {
            TabHost host = PageNavigator.getInstance().getTabHostView();
            // Seven widgets for the tabs plus More. The sixth widget, index 5, is GONE because
            // tabs past five go into More, whose list is counted at the end.
            assertEquals(7, host.getTabWidget().getChildCount());
            assertEquals(View.GONE, host.getTabWidget().getChildAt(5).getVisibility());
            assertEquals("page_t1", page());
            tap("btnPush");
            // The switch to another tab and back below returns to page_t7, not page_t1, so the
            // first tab kept its pushed page on its own stack.
            assertEquals("page_t7", page());
            tap("btnTab7");
            assertEquals("page_t3", page());
            tap("btnBack3");
            assertEquals("page_t7", page());
            host.setCurrentTabByTag("more");
            // Switching by tag needs a settle before the More list is built and counted.
            AppScreen.settle();
            assertEquals(2, ((ListAndTableView) host.getCurrentView()).list.getCount());
        }
    }

    /** Job 5 on a one-tab app: before/after actions on show, becameAwake on resume, actions held for a page until it opens. */
    @RunWith(AppDefinitionRunner.class)
    @AppDefinitionRunner.Definition("src/test/resources/definitions/pages/life")
    public static class Lifecycle extends Screen {
        String definition() {
            return "src/test/resources/definitions/pages/life";
        }

        @Test
        public void pageActionsRunOnShowResumeAndOpen() {
            assertEquals("before", label("lblBefore"));
            assertEquals("after", label("lblAfter"));
            assertEquals("-", label("lblAwake"));
            // Pause then resume imitates the app leaving and coming back, which runs becameAwake
            // and turns lblAwake from "-" to "awake".
            activity.onMAMPause();
            activity.onMAMResume();
            AppScreen.settle();
            assertEquals("awake", label("lblAwake"));
            // btnHold queues actions for a page that is not open yet; they run, writing held, only
            // once btnOpen opens it.
            tap("btnHold");
            tap("btnOpen");
            assertEquals("held", label("lblHeld"));
            // Looked up inside page_l1 by findPageView rather than on screen, so this reads that
            // page's lblBefore whichever page is current.
            assertEquals("before l2", ((MobLabelView) PageUtils.findPageView("page_l1").findViewById(PageUtils.getViewId("lblBefore"))).textView.getText().toString());
        }
    }

    /** Job 3: a SplitViewBase app opens its first page, a split page, with both panes. */
    @RunWith(AppDefinitionRunner.class)
    @AppDefinitionRunner.Definition("src/test/resources/definitions/pages/split")
    public static class Split extends Screen {
        String definition() {
            return "src/test/resources/definitions/pages/split";
        }

        @Test
        public void splitViewBaseShowsItsFirstPage() {
            // The master pane holds page_s2, and both panes' labels must be shown, not only built.
            assertEquals("page_s2", SplitPageLayout.splitPages.get("master").getPageName());
            assertTrue(part("lblMaster").isShown());
            assertTrue(part("lblDetail").isShown());
        }
    }

    /** Job 4 (and job 5's resume actions) on a NavigationBase app. */
    @RunWith(AppDefinitionRunner.class)
    @AppDefinitionRunner.Definition("src/test/resources/definitions/pages/nav")
    public static class Navigation extends Screen {
        String definition() {
            return "src/test/resources/definitions/pages/nav";
        }

        @Test
        public void viewPushesWithDataAndPopsReturnToTheRightPage() {
            tap("btnView");
            assertEquals("page_n2", page());
            // Ann is the data sent with the View, shown on the pushed page.
            assertEquals("Ann", label("lblGot"));
            tap("btnNext");
            assertEquals("page_n3", page());
            tap("btnParent");
            assertEquals("page_n2", page());
            tap("btnNext");
            // From page_n3, both a modal close and a parent return land on page_n2. btnRoot below
            // unwinds two pushes to page_n1, and btnPop undoes one.
            tap("btnModal");
            assertEquals("page_n2", page());
            tap("btnNext");
            tap("btnRoot");
            assertEquals("page_n1", page());
            tap("btnView");
            tap("btnPop");
            assertEquals("page_n1", page());
            // a page that is not in the history: the walk back stops at the first page
            tap("btnView");
            tap("btnNext");
            tap("btnAway");
            assertEquals("page_n1", page());
            assertEquals("first before", label("lblFirst"));
        }

        @Test
        public void beforeViewPageSetsItsOwnLabelOnTheRootAndOnAPushedPage() {
            assertEquals("first before", label("lblFirst"));
            tap("btnView");
            tap("btnNext");
            assertEquals("three before", label("lblThree"));
        }

        @Test
        public void backKeyRunsTheSystemBackButtonAndSidebarOpens() {
            tap("btnView");
            // The back key goes to the activity directly, as the system would deliver it, and
            // takes the app from page_n2 back to page_n1.
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            AppScreen.settle();
            assertEquals("page_n1", page());
            tap("btnSide");
            View decor = activity.getWindow().getDecorView();
            // The decor is drawn into a bitmap before and after settling, so the drawer goes
            // through layout and opening before its visibility is checked.
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            AppScreen.settle();
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            assertTrue(PageUtils.getCurrentPage().drawerLayout.isDrawerVisible(PageUtils.getCurrentPage().drawerList));
            assertTrue(part("lblSide").isShown());
        }

        @Test
        public void becameAwakeRunsOnResumeWithoutTabs() {
            activity.onMAMPause();
            activity.onMAMResume();
            AppScreen.settle();
            assertEquals("awake", label("lblName"));
        }

        @Test
        public void aViewActionWithoutItsFileTakesTheErrorBranch() {
            // btnBad targets a page with no file in the definition; the app stays on page_n1 and
            // the error branch writes no page.
            tap("btnBad");
            assertEquals("page_n1", page());
            assertEquals("no page", label("lblName"));
        }

        @Test
        public void transitToSiblingViewReplacesOnePaneOfTheSplitView() {
            // btnSplit opens a split page. btnSibling then replaces only the left pane with
            // page_n7, while the right pane stays page_n6.
            tap("btnSplit");
            assertTrue(part("lblFive").isShown());
            tap("btnSibling");
            assertTrue(part("lblSeven").isShown());
            assertEquals("page_n7", SplitPageLayout.splitPages.get("left").getPageName());
            assertEquals("page_n6", SplitPageLayout.splitPages.get("right").getPageName());
            // a plain View after it ends the pane transition: the next page is a page of its own again
            tap("btnHome");
            assertEquals("page_n1", page());
        }
    }

    /** Job 4 in builder mode (projectbuilder + availableScreens): pages not in the bundle come from the remote page source. */
    @RunWith(AppDefinitionRunner.class)
    @AppDefinitionRunner.Definition("src/test/resources/definitions/pages/remote")
    public static class RemoteSource extends Screen {
        String definition() {
            return "src/test/resources/definitions/pages/remote";
        }

        /** A View to a page whose spec has a url opens the page that url serves. */
        @Test
        public void viewOpensThePageDownloadedFromItsUrl() throws Exception {
            // A second local server on port 8092 serves the remote pages. It is stopped in finally
            // so the port is free again even when an assert fails.
            HttpServer pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8092), 0);
            pages.createContext("/", ex -> {
                // The request path is joined to the definition folder, so a page spec's url path
                // must name a file under that folder.
                byte[] page = Files.readAllBytes(new File(definition(), ex.getRequestURI().getPath()).toPath());
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
                ex.close();
            });
            pages.start();
            try {
                tap("btnRemote");
                assertEquals("page_r2", page());
                assertEquals("from the server", label("lblRemote"));
            } finally {
                pages.stop(0);
            }
        }
    }
}
