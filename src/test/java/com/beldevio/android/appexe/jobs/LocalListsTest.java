/*
 * Tests launch the app on a definition whose list, chart, combo box, tile list and table parts
 * read a local table, then check what each part shows and what its tap or selection action writes
 * to a label. Before each test a server is started from the definition folder and the activity is
 * launched. The decor view is kept as root, so the tests and helpers search the whole window.
 * After each test the server is stopped. The helpers text and findSpinner search a view tree depth
 * first, and tap sends a down and an up touch and then lets the app settle before the test reads a
 * label.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.texts;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldevio.android.appexe.UIParts.ListFactory.GroupedListView;
import com.beldevio.android.appexe.UIParts.MobChartView;
import com.beldevio.android.appexe.UIParts.MobComboBox;
import com.beldevio.android.appexe.UIParts.MobTileList;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 13, local records shown: the list parts read the definition's own table "fruits" (cherry 7, apple 3, banana 5). */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition("src/test/resources/definitions/localdb/lists")
public class LocalListsTest {
    /**
     * Started in start and stopped in stopServer, so each test gets its own server.
     */
    private CommServer server;
    /**
     * The window's decor view; every findViewById here searches the whole screen from it.
     */
    private View root;

    @Before
    public void start() throws Exception {
        // The server is started before the activity is launched, from the same definition folder
        // the runner annotation names.
        server = AppScreen.startServer("src/test/resources/definitions/localdb/lists");
        AppExeMain activity = AppScreen.launch();
        root = activity.getWindow().getDecorView();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void dbTableViewListShowsSortedRowsAndARowTapRunsItsAction() {
        // Id 255 is a literal part id; on the first page it finds the recycler list, while after
        // btnTable the same id finds a GroupedListView.
        MObDBRecyclerView list = root.findViewById(255);
        assertEquals(3, list.recyclerView.getAdapter().getItemCount());
        // Table rows cherry, apple, banana come out ordered by name as apple, banana, cherry, so
        // child 0 is apple and child 2 is cherry.
        assertEquals("apple", text(list.recyclerView.getChildAt(0)));
        assertEquals("cherry", text(list.recyclerView.getChildAt(2)));
        // Child 1 is banana, which is the value the row's action writes to lblPicked.
        tap(list.recyclerView.getChildAt(1));
        assertEquals("banana", label("lblPicked"));
    }

    @Test
    public void chartComboAndTilesReadTheTable() throws Exception {
        // The chart part is a ViewGroup whose first child is the WebView that draws the graph.
        WebView web = (WebView) ((ViewGroup) root.findViewById(PageUtils.getViewId("chartQty"))).getChildAt(0);
        assertEquals("file:///android_asset/pigraph.html", shadowOf(web).getLastLoadedUrl());
        // Opening the asset shows the loaded page is packaged, and its first byte is '<' as
        // markup.
        try (InputStream page = root.getContext().getAssets().open("pigraph.html")) {
            assertEquals('<', page.read());
        }
        // The chart hands its data to the page through the JavaScript interface registered under
        // "Android"; entry 0 is cherry with 7.
        MobChartView.JavaScriptInterface chart = (MobChartView.JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
        assertEquals(3, chart.getLength());
        assertEquals("cherry", chart.getNames(0));
        assertEquals(7, chart.getValues(0));
        assertEquals("Stock", chart.getChartTitle());

        MobComboBox combo = root.findViewById(PageUtils.getViewId("cmbFruit"));
        Spinner spinner = findSpinner(combo);
        assertEquals(3, spinner.getAdapter().getCount());
        spinner.setSelection(1);
        // The label is read only after settle, so the selection's action has had its turn to run.
        AppScreen.settle();
        assertEquals("combo banana", label("lblPicked"));

        MobTileList tiles = root.findViewById(PageUtils.getViewId("tilFruits"));
        // The tile list's first child holds the tiles; index 2 is the cherry tile.
        View tile = ((ViewGroup) tiles.getChildAt(0)).getChildAt(2);
        View button = tile.findViewById(PageUtils.getViewId("btnTile"));
        assertEquals("cherry", ((TextView) button).getText().toString());
        button.performClick();
        AppScreen.settle();
        // The tile's action writes cherry's quantity, 7.
        assertEquals("tile 7", label("lblPicked"));
    }

    @Test
    public void dbTableViewShowsTheFirstRecordAndARowTapRunsItsAction() {
        root.findViewById(PageUtils.getViewId("btnTable")).performClick();
        AppScreen.settle();
        // The same id 255 now resolves to the table view shown after btnTable.
        GroupedListView table = root.findViewById(255);
        // The first child's first child holds the record's cells: cell 0 is the name and cell 1 is
        // the quantity, apple and 3 for the first record.
        ViewGroup rows = (ViewGroup) ((ViewGroup) table.getChildAt(0)).getChildAt(0);
        assertEquals("apple", text(rows.getChildAt(0)));
        assertEquals("3", text(rows.getChildAt(1)));
        tap(rows.getChildAt(0));
        assertEquals("row 3", label("lblRow"));
    }

    @Test
    public void dbTableViewInPlainStyleShowsItsTitleAboveTheRecord() {
        AppScreen.tap("btnStock");
        // In plain style the texts are the title "Stock list" followed by the record's cells,
        // cherry and 7.
        assertEquals(Arrays.asList("Stock list", "cherry", "7"), texts(root.findViewById(255)));
    }

    @Test
    public void tableViewSectionWithoutTitleOrFooterShowsNoneOfThePreviousSections() {
        AppScreen.tap("btnStock");
        // The part with id 31 shows a titled section (plum, peach, footer), then fig from a
        // section without a title or footer, and no earlier title or footer is repeated for it.
        assertEquals(Arrays.asList("Stone fruit", "plum", "peach", "Stone fruit end", "fig"), texts(root.findViewById(31)));
    }

    @Test
    public void aTileProgressBarShowsItsRowsQuantityAsPercent() {
        MobTileList tiles = root.findViewById(PageUtils.getViewId("tilFruits"));
        View tile = ((ViewGroup) tiles.getChildAt(0)).getChildAt(2);
        // The bar sits inside the prgTile part; for the cherry tile its progress is the row's
        // quantity, 7.
        ProgressBar bar = tile.findViewById(PageUtils.getViewId("prgTile")).findViewById(R.id.progressBar);
        assertEquals(7, bar.getProgress());
    }

    @Test
    public void accordionTitlesWithoutATextColourAreBlack() {
        // The header of the accFruits accordion, whose definition gives no text colour.
        TextView title = root.findViewById(PageUtils.getViewId("accFruits")).findViewById(R.id.lblListHeader);
        assertEquals(Color.BLACK, title.getCurrentTextColor());
        // the DBTableViewList accordion, which shares the list id 255 with lstFruits
        ViewGroup parts = (ViewGroup) root.findViewById(255).getParent();
        MObDBRecyclerView groups = (MObDBRecyclerView) parts.getChildAt(parts.getChildCount() - 1);
        assertEquals(Color.BLACK, ((TextView) groups.findViewById(R.id.lblListHeader)).getCurrentTextColor());
    }

    /** The text of the first shown TextView under a row. */
    private static String text(View view) {
        // Hidden TextViews are skipped because of isShown; null comes back when no shown TextView
        // is found anywhere under the view.
        if (view instanceof TextView && view.isShown()) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = text(((ViewGroup) view).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first Spinner inside the combo part; null if there is none.
     */
    private static Spinner findSpinner(View view) {
        if (view instanceof Spinner) return (Spinner) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner s = findSpinner(((ViewGroup) view).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    /** A finger's tap on a row: down and up, then the tap is confirmed after the double-tap wait. */
    private static void tap(View row) {
        // Both events share downTime t; the up event is stamped 50 ms later, at point (5, 5)
        // inside the row.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Settle lets the delayed tap confirmation run before the caller reads a label.
        AppScreen.settle();
    }
}
