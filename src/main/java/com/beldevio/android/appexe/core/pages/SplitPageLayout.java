/*
 * Builds a page made of several child pages, each placed in its own scroll view at a frame
 * position inside a shared base layout. The constructor reads the "pages" list and loads each
 * child through PageNavigator. It records each child in the static maps under its "id" and runs
 * its queued actions, then shows every child with showSplitPage. The maps and base layout are
 * static, so each new instance clears and refills what every other user of this class sees.
 */
package com.beldevio.android.appexe.core.pages;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.core.EntryCache;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.HashMap;

import model.ActionList;
import model.JsonObject;
import model.Value;
import pages.ScreenAdapter;

public class SplitPageLayout {
    /**
     * Child page views keyed by split id, cleared and refilled on each constructor call.
     */
    public static HashMap<String, PageContext> splitPages = new HashMap<String, PageContext>();
    public static HashMap<String, JsonObject> splitDefs = new HashMap<String, JsonObject>();
    public static String lastPageId = null;
    public static String lastPageFile = null;
    public static RelativeLayout basePageLayout;
    PageContext currentSplitPage;

    public SplitPageLayout(JsonObject splitPageDef1,
                           RelativeLayout basePageLayout1,
                           PageContext pageContext) {

        basePageLayout = basePageLayout1;

        try {
            // Clearing first means only the latest split page's children stay registered;
            // showSplitPage relies on both maps holding the same keys.
            splitPages.clear();
            splitDefs.clear();
            ActionList pages = (ActionList) splitPageDef1.get("pages");
            Value[] arr = pages.toArray();
            for (int i = 0, len = arr.length; i < len; i++) {
                JsonObject page = (JsonObject) arr[i];
                splitDefs.put(PageUtils.getFormValue(page, "id"), page);
                PageContext splitpage = new PageContext(basePageLayout.getContext());
                splitpage.setSplitPageChild(true);
                // The child is loaded from its "pagedef" with the parent page's name, then
                // registered in the navigator's page views under the pagedef's "filename".
                PageNavigator.getInstance().reloadPageDefinition((JsonObject) page.get("pagedef"), splitpage, pageContext.getPageName());
                JsonObject ref = (JsonObject) page.get("pagedef");
                splitPages.put(PageUtils.getFormValue(page, "id"), splitpage);
                PageNavigator.getInstance().getPageViews().put(PageUtils.getFormValue(ref, "filename"), splitpage);
                // Each iteration overwrites the parent's page data, so after the loop it holds the
                // data of the last child in the list.
                pageContext.setPageData(splitpage.getPageData());
                // Actions queued for the child's page name are taken from EntryCache and run
                // skipping conditions. A failure there is ignored so that the remaining children
                // still load.
                ActionList queued = EntryCache.getInstance().takeQueued(splitpage.getPageName());
                if (queued != null && queued.size() > 0) {
                    try {
                        ActionExecutor exec = new ActionExecutor(queued);
                        exec.executeSkippingConditions();
                    } catch (Exception ee) {
                    }
                }

            }
            // HashMap order, not the order in "pages", decides the order children are added to the
            // base layout; currentSplitPage ends as whichever child came last.
            for (String key : splitDefs.keySet()) {
                currentSplitPage = splitPages.get(key);
                showSplitPage(key, pageContext);

            }
        } catch (Exception e) {
            LogUtil.logException(e);
            // On any failure the remaining children are skipped and the base layout turns white.
            // The maps are still handed to pageContext below, possibly only partly filled.
            basePageLayout.setBackgroundColor(Color.WHITE);
        }

        pageContext.setSplitDef(splitDefs);
        pageContext.setSplitBasePageLayout(basePageLayout);
        pageContext.setSplitpages(splitPages);

    }

    /**
     * Requires that the constructor has already filled splitPages, splitDefs and basePageLayout
     * for this key. The child's "frame" is scaled relative to the parent page frame and gives the
     * scroll view's size and left and top margins.
     */
    public static void showSplitPage(String key, PageContext pageContext) {

        PageContext splitPage = splitPages.get(key);
        JsonObject frameDef = (JsonObject) splitDefs.get(key).get("frame");
        UIAttributes.Frame frameobject = new UIAttributes.Frame();

        frameobject.readFrom(frameDef);

        // The frame takes its auto flags from the parent's nav-bar and tab-bar visibility and its
        // name from the parent frame before scaling.
        frameobject.autoWidth = pageContext.navBarVisibility;
        frameobject.autoHeight = pageContext.tabBarVisibility;
        frameobject.name = pageContext.getFrame().name;

        UIAttributes.Frame One = ScreenAdapter.getInstance().scaleFrameRelative(frameobject, pageContext.getFrame());
        ScrollView sv = new ScrollView(AppExeMain.getInstance());
        sv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(One.width, One.height);
        params.leftMargin = PageUtils.floatToInt(One.posX);
        params.topMargin = PageUtils.floatToInt(One.posY);

        sv.addView(splitPage);

        basePageLayout.addView(sv, params);

    }

    public RelativeLayout getBasePageLayout() {
        return basePageLayout;
    }
}
