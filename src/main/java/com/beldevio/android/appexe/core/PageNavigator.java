/*
 * Builds app pages from JSON definitions and drives navigation between them on one Activity by
 * calling setContentView. History is a chain of PageNode objects running from rootNode to
 * currentNode, and pageViews maps each page filename to its built view. In tab mode "TopPage" maps
 * to the TabHost, and tabStacks holds one Stack of pages per tab. showPage is the entry point.
 * Type 0 builds the tab host from a tab list. Other types go through openPage, which links a node,
 * then loadPageDefinition, then buildPage. The pop, goBack and selectTab methods walk the chain
 * backwards, detach nodes and show the page they land on. Page actions are cached per page name in
 * EntryCache while a page is built and run when it is shown. reset(Context) supplies the context
 * and the tab stacks, so it has to run before any page or tab is built.
 */
package com.beldevio.android.appexe.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.Actions.ContDBAction;
import com.beldevio.android.appexe.UIParts.ListFactory.DBListView;
import com.beldevio.android.appexe.UIParts.ListFactory.GroupedListView;
import com.beldevio.android.appexe.UIParts.ListFactory.ListSectionView;
import com.beldevio.android.appexe.UIParts.ListFactory.MobRemoteDBTableViewV2;
import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.MobPageOverlay;
import com.beldevio.android.appexe.UIParts.MobPageScrollView;
import com.beldevio.android.appexe.UIParts.MobRadioButton;
import com.beldevio.android.appexe.UIParts.MobScrollView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MobRecycleView;
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.UIParts.listandtableview.ListAndTableView;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.pages.NavBarView;
import com.beldevio.android.appexe.core.pages.PageFileResolver;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.pages.PageNode;
import com.beldevio.android.appexe.core.pages.SplitPageLayout;
import com.beldevio.android.appexe.core.pages.ToolBarLayout;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.ViewTransitions;

import app.sound.ImageLoader;
import app.sound.SoundManager;
import pages.ScreenAdapter;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import properties.PropertyReader;

import model.ActionList;
import model.JsonObject;
import model.JsonParser;
import model.NumberValue;
import model.StringValue;
import model.Value;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

/**
 * Deprecation warnings are suppressed because the class uses TabHost, AsyncTask, the no-argument
 * Handler constructor and Resources.getDrawable(int).
 */
@SuppressWarnings("deprecation")
public final class PageNavigator {

    /**
     * An eager singleton, since the constructor is private. All navigation state lives on this one
     * instance, so every caller shares the same history.
     */
    private static final PageNavigator instance = new PageNavigator();
    public static ArrayList<String> pageNames = new ArrayList<String>();
    /**
     * tabLabels and tabIcons are parallel lists with one entry per tab added by addTabSpec. The
     * "More" tab content removes the first four entries from both lists.
     */
    private ArrayList<String> tabLabels;
    private ArrayList<Drawable> tabIcons;
    /**
     * Maps a page name to whether that page takes over the previous page's data when it is built
     * or reopened. It is set through setShouldTransferData.
     */
    private HashMap<String, Boolean> transferFlags;
    /**
     * Filenames of the tab root pages. goBack uses it to tell a tab root, which is shown through
     * "TopPage", from a page pushed on top of a tab.
     */
    private ArrayList<String> pageNameList;
    /**
     * Maps a filename to the view currently built for it. "TopPage" maps to the TabHost and "more"
     * maps to the More list. A page missing from this map is rebuilt from its definition the next
     * time it is opened.
     */
    private HashMap<String, ViewGroup> pageViews = new HashMap<>();
    /**
     * loadPageView fills this map only on the first load of each filename. onTabChanged uses it to
     * tell whether a tab's page has been built yet.
     */
    private HashMap<String, ViewGroup> pageViewsByName = new HashMap<>();
    public String lastPageName;
    private Context context;
    /**
     * currentNode is the top of the history chain and rootNode is its first node. pendingNode
     * holds the target of the last popToPage call.
     */
    private PageNode currentNode, previousNode, rootNode, pendingNode;
    private JsonObject pageParams;
    /**
     * Set by showPageWithTransition and cleared only by reset. While it is true, openPage shows
     * each page itself, and showPage type 0 navigates inside the current tab instead of building a
     * new tab host.
     */
    private boolean renderOnShow = false;
    /**
     * Mirrors the TabBarHidden setting of the last page built, and changes only when that key is
     * present.
     */
    private boolean tabBarVisible;
    private TabHost tabHost;
    public ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();
    public static ListMultimap<String, MobRadioButton> radioButtonCache = ArrayListMultimap.create();
    /**
     * One stack per tab, in the same order as the TabHost tabs. Element 0 is the tab's root page,
     * and pages opened inside the tab are pushed above it.
     */
    public ArrayList<Stack> tabStacks;
    /**
     * Maps a tab index to the node that was current when that tab was left, so selectTab can
     * restore the chain for the tab.
     */
    public HashMap<Integer, PageNode> savedNodes = new HashMap<>();
    /**
     * The last pageType passed to showPage. showPageWithTransition reuses it, and goBack treats 0
     * as tab mode.
     */
    private int pageMode;
    public int pageWidthDp;
    public int pageHeightDp;
    /**
     * When this equals "transitView", new pages are placed into the split layout instead of
     * replacing the whole content view.
     */
    private String transitionType;
    /**
     * splitViewPage is the last SplitView page built. splitViewKey is the pageViews key of the
     * split pane that a transit build replaces.
     */
    private PageContext splitViewPage;
    private String splitViewKey;

    /**
     * Both maps are keyed by tab page filename. They record whether the page-switched and
     * after-view actions have already run, so each runs once per tab page.
     */
    private HashMap<String, Boolean> beforeViewShown = new HashMap<>();
    private HashMap<String, Boolean> afterViewShown = new HashMap<>();
    /**
     * Pages cached through cachePageForTransfer. buildPage uses and removes the entry for a name
     * when data is transferred to a page with that name.
     */
    private HashMap<String, PageContext> pendingPages = new HashMap<>();
    /**
     * Maps a page name to a height. goBack uses it to resize a tab page before showing it again.
     */
    public HashMap<String, Integer> scrollPositions = new HashMap<>();
    public HashMap<String, Integer> scrollOffsets = new HashMap<>();
    /**
     * The page of the most recently selected tab. Its videos are paused when the selected tab
     * changes.
     */
    public PageContext currentTabPage = null;

    /**
     * A working stack, replaced for each tab while the tabs are being created.
     */
    private Stack currentStack;
    /**
     * The tab definitions from the last createTabHost call. createTabPages and onTabChanged index
     * into this array by tab position.
     */
    public static Value[] tabDefs;
    public static boolean dataTransferEnabled = false;
    /**
     * Set true at the start of each page load and set false when the load finishes normally.
     */
    private boolean busy;
    /**
     * Set after the first tab host is created. onTabChanged then indexes tabDefs directly by the
     * current tab.
     */
    public static boolean tabsReady = false;
    PageContext visiblePage = null;

    /**
     * A linear scan that returns the first key whose page equals value, or null when there is
     * none. The map order decides the result if several keys hold the same page.
     */
    private Object findKeyByPage(HashMap<String, PageContext> splitPages, Object value) {
        for (Object key : splitPages.keySet()) {
            if (splitPages.get(key).equals(value)) {
                return key;
            }
        }
        return null;
    }

    public static PageNavigator getInstance() {
        return instance;
    }

    /**
     * Only some collections are created here. The context, tabStacks and tabIcons come from reset
     * and createTabHost.
     */
    private PageNavigator() {
        this.transferFlags = new HashMap<String, Boolean>();
        this.pageNameList = new ArrayList<String>();
        this.tabLabels = new ArrayList<String>();
    }

    /**
     * Opens the named file from the app's private file storage and decodes it as a drawable. A
     * null or empty name returns null at once. In this class the only call passes null, so the
     * "More" tab gets no icon.
     */
    private Drawable loadDrawableFromFile(String filename) {
        FileInputStream fis = null;
        if ((filename == null) || (filename.length() <= 0)) {
            return null;
        }

        try {
            // A missing file is ignored, and fis stays null.
            fis = this.context.openFileInput(filename);
        } catch (FileNotFoundException e) {
        }

        return Drawable.createFromStream(fis, "src");
    }

    /**
     * Both factories build a ToolBarLayout on the app context. The bottom bar receives its own
     * definition, while the top bar is built from the page alone. The title argument is not used
     * by either.
     */
    private RelativeLayout createBottomToolBar(String title, JsonObject def, PageContext parentPage) {
        return new ToolBarLayout(AppMgr.getInstance().getContext(), def, parentPage);
    }

    private RelativeLayout createTopToolBar(String title, PageContext parentPage) {
        return new ToolBarLayout(AppMgr.getInstance().getContext(), parentPage);
    }

    /**
     * Turns one parsed page definition into basePage and returns that same object. First it caches
     * the page's action lists, then it applies visibility flags, the frame and transferred data.
     * After that it adds the bars, sidebar and overlays, and finally builds the content chosen by
     * pageType. pageNode is the page spec carrying "filename", and contentDef is the parsed
     * definition.
     */
    private PageContext buildPage(JsonObject pageNode, JsonObject contentDef, int pageType, PageContext basePage,
            String parentPage) {
        // beforeViewPage actions are stored in EntryCache's done list for this filename only when
        // nothing is stored yet, so rebuilding a page does not add them twice. A definition
        // without "actions" throws here, and the catch skips the step.
        try {
            ActionList gg = (ActionList) ((JsonObject) contentDef.get("actions")).get("beforeViewPage");
            ActionList actionDone = EntryCache.getInstance().getDone("" + (StringValue) pageNode.get("filename"));
            if (actionDone == null || actionDone.size() <= 0) {
                if (gg != null)
                    for (int j = 0; j < gg.size(); j++) {
                        EntryCache.getInstance().addDone("" + (StringValue) pageNode.get("filename"), (JsonObject) gg.get(j));
                    }
            }
        } catch (Exception e) {}

        // afterViewPage actions go to the active list in the same way. runAfterViewActions and
        // openPage read that list later.
        try {
            ActionList actionActive = (ActionList) ((JsonObject) contentDef.get("actions")).get("afterViewPage");
            ActionList actionactive = EntryCache.getInstance().getActive("" + (StringValue) pageNode.get("filename"));
            if (actionactive == null || actionactive.size() <= 0) {
                if (actionActive != null)
                    for (int j = 0; j < actionActive.size(); j++) {
                        EntryCache.getInstance().addActive("" + (StringValue) pageNode.get("filename"), (JsonObject) actionActive.get(j));
                    }
            }
        } catch (Exception e) {}

        // becameAwake actions go to the pending list, again only when no entry exists for this
        // filename.
        try {
            ActionList actionbarawake = (ActionList) ((JsonObject) contentDef.get("actions")).get("becameAwake");
            ActionList actionCached = EntryCache.getInstance().getPending("" + (StringValue) pageNode.get("filename"));
            if (actionCached == null || actionCached.size() <= 0) {
                if (actionbarawake != null)
                    for (int j = 0; j < actionbarawake.size(); j++) {
                        EntryCache.getInstance().addPending("" + (StringValue) pageNode.get("filename"), (JsonObject) actionbarawake.get(j));
                    }
            }
        } catch (Exception e) {}

        PageContext page = basePage;

        // beforeViewPage runs right away unless a tab host exists and selectTabActive is set. In
        // that case the done list cached above runs later from runOnPageSwitched when the tab page
        // is shown.
        try {
            if (contentDef.containsKey("actions")) {
                JsonObject actionsDef = (JsonObject) contentDef.get("actions");
                if ((tabHost == null || !ActionMgr.selectTabActive) && actionsDef.containsKey("beforeViewPage")) {
                    ActionList actionList = (ActionList) actionsDef.get("beforeViewPage");
                    ActionExecutor executor = new ActionExecutor(actionList);
                    executor.execute();
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        // The page name must be set before the transfer lookup below. Radio buttons cached under
        // this filename are dropped, so the rebuilt page starts with fresh groups.
        page.setPageName(((StringValue) pageNode.get("filename")).toString());
        radioButtonCache.removeAll(((StringValue) pageNode.get("filename")).toString());
        // Data moves only when the flag for this page and the flag for currentNode are both true.
        // openPage has already made currentNode this page's node before it loads the page.
        boolean transferPage = this.transferFlags.containsKey(page.getPageName()) ? transferFlags.get(page.getPageName()) : false;
        if (!transferPage || !shouldTransferData(currentNode.getName())) {
            LogUtil.verbose("pagedata", "transfer page false : " + currentNode.getName());
        } else {
            // The previous page's page data is applied and refreshed, and the dirty flag is
            // cleared. The previous page's row-click data is then set without a further refresh.
            page.setPageData(PageUtils.findPageView(currentNode.getPrevious().getName()).getPageData());
            page.refreshTransferredData(false, null);
            page.clearDataChanged();

            page.setPageData(PageUtils.findPageView(currentNode.getPrevious().getName()).getRowClickPageData());
            LogUtil.verbose("pagedata", "transfer page true : " + currentNode.getName());

            // A page cached for transfer under this name wins over the previous page's data. Its
            // entry is removed after use, so it applies once.
            if (pendingPages.containsKey(page.getPageName())) {
                page.setPageData(pendingPages.get(page.getPageName()).getPageData());
                page.refreshTransferredData(false, null);
                page.clearDataChanged();
                pendingPages.remove(page.getPageName());
            }
        }
        // PageOrientation defaults to "Portrait" when the definition does not give it.
        page.setPageOrientation(
                contentDef.containsKey("PageOrientation")
                        ? PageUtils.getFormValue(contentDef, "PageOrientation") : "Portrait");
        // Each *Hidden flag is inverted into a visibility, and a missing key means visible.
        if (contentDef.containsKey("NavigationBarHidden")) {
            page.setNavBarVisibility(!((NumberValue) contentDef.get("NavigationBarHidden")).boolValue());
        } else {
            page.setNavBarVisibility(true);
        }
        if (contentDef.containsKey("TabBarHidden")) {
            page.setTabBarVisibility(!((NumberValue) contentDef.get("TabBarHidden")).boolValue());
            this.tabBarVisible = !((NumberValue) contentDef.get("TabBarHidden")).boolValue();
        } else {
            page.setTabBarVisibility(true);
        }
        if (contentDef.containsKey("StatusBarHidden")) {
            page.setStatusBarVisibility(!((NumberValue) contentDef.get("StatusBarHidden")).boolValue());
        } else {
            page.setStatusBarVisibility(true);
        }
        try {
            // A fresh viewPositions collects the views created during this build. It is stored under
            // the page id at the end of buildPage.
            AppExeMain.getInstance().viewPositions = new HashMap<>();
        } catch (Exception e) {
        }
        // The design frame is replaced by the real screen size for the matching orientation. For
        // example, a design of 320x480 is portrait, so with a 360x640 portrait screen the sizes
        // differ and the layout is marked dirty. The frame then becomes 360x620, because 20 is
        // subtracted for a visible status bar.
        if (contentDef.containsKey("frame")) {
            UIAttributes.Frame frame = new UIAttributes.Frame();
            JsonObject frameDef = (JsonObject) contentDef.get("frame");
            // For a ScrollView page with children, the first child's frame is used instead of the
            // page frame, unless the app name matches either of two excluded names.
            if (pageType == 1 && contentDef.containsKey("Children")
                    && contentDef.get("Children") != null
                    && !(AppMgr.getInstance().getAppName().toLowerCase().contains("examplecorp"))
                    && !(AppMgr.getInstance().getAppName().contains("samplecorp"))) {
                JsonObject childJsn = (JsonObject) ((ActionList) contentDef.get("Children")).toArray()[0];
                if (childJsn.containsKey("frame") && childJsn.get("frame") != null) {
                    frameDef = (JsonObject) childJsn.get("frame");
                }
            }

            frame.readFrom(frameDef);
            frame.autoWidth = page.navBarVisibility;
            frame.autoHeight = page.tabBarVisibility;
            frame.name = ScreenAdapter.getInstance().getOrientationName();
            // A missing or zero width or height falls back to 320 or 480, which only decides
            // orientation, because the size is overwritten from the screen below.
            if (frame.width == 0) {
                frame.width = 320;
            }
            if (frame.height == 0) {
                frame.height = 480;
            }
            boolean portrait = frame.height > frame.width;
            UIAttributes.Frame screenFrame = new UIAttributes.Frame();
            if (portrait) {
                screenFrame.width = ScreenAdapter.getInstance().getPortraitSize().width;
                screenFrame.height = ScreenAdapter.getInstance().getPortraitSize().height;
                frame.name = "Portrait";
            } else {
                screenFrame.width = ScreenAdapter.getInstance().getLandscapeSize().width;
                screenFrame.height = ScreenAdapter.getInstance().getLandscapeSize().height;
                frame.name = "Landscape";
            }
            // When the design size already equals the screen size, the dirty flag is cleared
            // except for split-page children, which keep their earlier value.
            if (frame.width == screenFrame.width && frame.height == screenFrame.height) {
                if (!page.getSplitPageChild())
                    page.setDirtyLayout(false);
            } else
                page.setDirtyLayout(true);

            frame.width = screenFrame.width;
            frame.height = screenFrame.height;
            if (page.statusBarVisibility)
                frame.height -= 20;
            page.setFrame(frame);
        }
        page.setOrientation(LinearLayout.VERTICAL);
        if (parentPage != null) {
            page.setParentPageName(parentPage);
        }
        // Without viewType the local name stays "BaseView", but the page's type is set only when
        // the key exists.
        String pageTypeName = "BaseView";
        if (contentDef.containsKey("viewType")) {
            pageTypeName = ((StringValue) contentDef.get("viewType")).toString();
            page.setPageType(pageTypeName);
        }
        StringValue filename = (StringValue) pageNode.get("filename");
        page.setIconTitle(PageUtils.getFormValue(contentDef, "IconTitle"));
        page.setIconImgDict((JsonObject) contentDef.get("Icon"));
        page.setNavBarInfo((JsonObject) contentDef.get("navigationBar"));
        page.setToolBarTopInfo((JsonObject) contentDef.get("toolBarTop"));
        page.setToolBarBottomInfo((JsonObject) contentDef.get("toolBarBottom"));
        page.setToolBarLeftInfo((JsonObject) contentDef.get("toolBarLeft"));
        page.setPageTitle(PageUtils.getFormValue(contentDef, "Title"));
        page.setPageID(filename.toString());
        Value[] viewDefs = null;
        if (contentDef.containsKey("Children")) {
            viewDefs = ((ActionList) contentDef.get("Children")).toArray();
        }
        // The logical view holds all of the page content. Its background starts white for
        // filenames containing "page_" and transparent otherwise, and is set again below from
        // backgroundColor.
        RelativeLayout pageLogicalView = new MAMRelativeLayout(this.context);
        pageLogicalView.setId(3111);
        if (contentDef.containsKey("Children")) {
            page.setPageChidrenInfo((ActionList) contentDef.get("Children"));
        }
        pageLogicalView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        pageLogicalView.setBackgroundColor(filename.toString().contains("page_") ?
                Color.WHITE : Color.TRANSPARENT);
        // The navigation bar goes in the top area only when the bar is visible.
        if (page.navBarVisibility) {
            NavBarView navBar = new NavBarView(AppMgr.getInstance().getContext(), page);
            page.addTopView(navBar);
        }
        // A toolbar is added when its definition exists and its "hidden" flag is false. The top
        // bar goes in the middle area with id 1 and the bottom bar in the bottom area with id 2.
        if (contentDef.containsKey("toolBarTop")) {
            JsonObject toolBarDef = (JsonObject) contentDef.get("toolBarTop");
            if (toolBarDef != null && !((NumberValue) toolBarDef.get("hidden")).boolValue()) {
                RelativeLayout toolbar = createTopToolBar(filename.toString(), page);
                toolbar.setId(1);
                page.addMiddleView(toolbar);
            }
        }
        if (contentDef.containsKey("toolBarBottom")) {
            JsonObject toolBarDefBottom = (JsonObject) contentDef.get("toolBarBottom");
            if (toolBarDefBottom != null && !((NumberValue) toolBarDefBottom.get("hidden")).boolValue()) {
                RelativeLayout toolbar = createBottomToolBar(filename.toString(), toolBarDefBottom, page);
                toolbar.setId(2);
                page.addBottomView(toolbar);
            }
        }

        // Left sidebar: the drawer stays locked closed unless a visible sidebar with content is defined.
        try {
            // The sidebar width comes from the frame width scaled to the page frame. The height
            // adds 200 before scaling. The raw "hidden" value is stored in page data as
            // transitSidebarHide.
            if (contentDef.containsKey("toolBarLeft")) {
                JsonObject barLeftJson = (JsonObject) contentDef.get("toolBarLeft");
                JsonObject barLeftJsonFrame = (JsonObject) barLeftJson.get("frame");
                String widthLeft = PageUtils.getFormValue(barLeftJsonFrame, "width");
                String heightLeft = PageUtils.getFormValue(barLeftJsonFrame, "height");
                String retractableLeft = PageUtils.getFormValue(barLeftJson, "hidden");
                page.putPageData("transitSidebarHide", new StringValue(retractableLeft));
                int w1 = ScreenAdapter.getInstance().scaleWidthToFrame(Integer.parseInt(widthLeft), page.getFrame());
                int h2 = ScreenAdapter.getInstance().scaleWidthToFrame(Integer.parseInt(heightLeft) + 200, page.getFrame());

                int bgColor = PageUtils.parseColor((JsonObject) barLeftJson.get("backgroundColor"), -1);
                page.drawerList.setBackgroundColor(bgColor);
                page.drawerList.getLayoutParams().width = w1;

                // A "hidden" value of "true" locks the drawer closed. Otherwise the content is
                // built by view type, with the scroll layout nested inside the footer layout
                // inside the drawer.
                if (!retractableLeft.equalsIgnoreCase("true")) {

                    page.footerLayout = new MAMRelativeLayout(this.context);
                    page.scrollLayout = new MAMRelativeLayout(this.context);
                    String viewTypeLeftPart = barLeftJson.get("view").toString();
                    page.scrollLayout.setLayoutParams(new RelativeLayout.LayoutParams(page.drawerList.getLayoutParams().width, RelativeLayout.LayoutParams.MATCH_PARENT));
                    // TableView uses only the first section of tableData, drawn with the sidebar's
                    // background colour.
                    if (viewTypeLeftPart.equalsIgnoreCase("TableView")) {
                        ActionList tableData = (ActionList) barLeftJson.get("tableData");
                        ListSectionView list = new ListSectionView(context, (JsonObject) tableData.get(0), page, bgColor);
                        ArrayList<Object> pageItems = new ArrayList<Object>();
                        pageItems.add(list);
                        page.pageItems = pageItems;
                        PageUtils.addViewsToLayout(pageItems, page.scrollLayout);
                        page.footerLayout.addView(page.scrollLayout);
                        page.drawerList.addView(page.footerLayout);

                    } else if (viewTypeLeftPart.equalsIgnoreCase("FreeScroll")) {
                        Value[] leftDefs = barLeftJson.containsKey("Children") ? ((ActionList) barLeftJson.get("Children")).toArray()
                                : null;
                        ArrayList<Object> viewParts = ViewFactory.createViewsSimple(this.context, leftDefs, false, false, page);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h2);
                        page.scrollLayout.setLayoutParams(params);
                        if (viewParts.size() > 0) {
                            page.pageItems = viewParts;
                            PageUtils.addViewsToLayout(viewParts, page.scrollLayout);
                        } else
                            page.drawerLayout.setDrawerLockMode(1, page.drawerList);

                        page.footerLayout.addView(page.scrollLayout);
                        page.drawerList.addView(page.footerLayout);

                    } else if (viewTypeLeftPart.equalsIgnoreCase("FreeLayout")) {
                        Value[] leftDefs = barLeftJson.containsKey("Children") ? ((ActionList) barLeftJson.get("Children")).toArray()
                                : null;
                        ArrayList<Object> viewParts = ViewFactory.createViewsSimple(this.context, leftDefs, false, false, page);
                        if (viewParts.size() > 0) {
                            page.pageItems = viewParts;
                            PageUtils.addViewsToLayout(viewParts, page.scrollLayout);
                            page.footerLayout.addView(page.scrollLayout);
                            page.drawerList.addView(page.footerLayout);
                        } else {
                            page.drawerLayout.setDrawerLockMode(1, page.drawerList);
                        }
                    }

                } else {
                    page.drawerLayout.setDrawerLockMode(1, page.drawerList);
                }
            } else {
                page.drawerLayout.setDrawerLockMode(1, page.drawerList);
            }
        } catch (Exception e) {
        }

        // Only the first pageOverlay child is considered, and only when its viewType is "Dialog".
        // Each uiParts entry becomes a MobPageOverlay keyed by its name, so a repeated name keeps
        // the last one. Without uiParts, the child itself becomes the single overlay.
        // getActivePopup looks through these overlays.
        try {
            if (contentDef.containsKey("pageOverlay")) {
                JsonObject pageoverlayData = (JsonObject) contentDef.get("pageOverlay");
                ActionList pageOverLayList = (ActionList) pageoverlayData.get("Children");
                if (pageOverLayList != null && pageOverLayList.size() > 0) {
                    JsonObject pageoverlay = (JsonObject) pageOverLayList.get(0);
                    if (pageoverlay.containsKey("viewType") && pageoverlay.get("viewType").toString().equalsIgnoreCase("Dialog")) {
                        if (pageoverlay.containsKey("uiParts")) {
                            ActionList pageOverLay = (ActionList) pageoverlay.get("uiParts");
                            page.pageOverlays = new HashMap<String, MobPageOverlay>();
                            for (int k = 0; k < pageOverLay.size(); k++) {
                                JsonObject pageoverlayjson = (JsonObject) pageOverLay.get(k);
                                String pageoverlay_name = PropertyReader.getName(pageoverlayjson);
                                Context cxt = AppMgr.getInstance().getContext();
                                MobPageOverlay pageOverlayDialog = new MobPageOverlay(cxt, R.style.OverLayDialogStyle, pageoverlayjson, page);
                                page.pageOverlays.put(pageoverlay_name, pageOverlayDialog);
                            }
                        } else {
                            page.pageOverlays = new HashMap<String, MobPageOverlay>();
                            String pageoverlay_name = PropertyReader.getName(pageoverlay);
                            Context cxt = AppMgr.getInstance().getContext();
                            MobPageOverlay pageOverlayDialog = new MobPageOverlay(cxt, R.style.OverLayDialogStyle, pageoverlay, page);
                            page.pageOverlays.put(pageoverlay_name, pageOverlayDialog);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Pages whose filename contains "page_" take backgroundColor, defaulting to white, and
        // record it on the page. All other pages get a transparent background.
        if (filename.toString().contains("page_")) {
            if (contentDef.containsKey("backgroundColor")) {
                pageLogicalView.setBackgroundColor(PropertyReader.getBackgroundColor(contentDef, Color.WHITE));
                page.backgroundColor = PropertyReader.getBackgroundColor(contentDef, Color.WHITE);
            } else {
                page.backgroundColor = Color.WHITE;
                pageLogicalView.setBackgroundColor(Color.WHITE);
            }
        } else {
            pageLogicalView.setBackgroundColor(Color.TRANSPARENT);
        }
        RelativeLayout relativeLayout;

        // Only types 0, 1, 2 and 4 add a content view here. Type 0 is a plain page, 1 a scroll
        // view, 2 a page scroll view and 4 a split view.
        switch (pageType) {
            // Child views are created from the Children definitions into the logical view, which
            // is then wrapped in one more relative layout.
            case 0: {
                relativeLayout = new MAMRelativeLayout(this.context);
                if ((viewDefs != null) && (viewDefs.length > 0)) {
                    ArrayList<Object> viewParts = ViewFactory.createViewsSimple(this.context, viewDefs, page.navBarVisibility, page.tabBarVisibility, basePage);
                    PageUtils.addViewsToLayout(viewParts, pageLogicalView);
                }
                relativeLayout.addView(pageLogicalView);
                page.addContentView(relativeLayout);

                // A transit build turns this page into a split pane, chosen by
                // SplitPageLayout.lastPageFile. "TransitToSiblingView" stores the page under
                // lastPageId and shows only that pane. "View" replaces the pane now holding the
                // page at splitViewKey. Any other value replaces that pane, clears the base layout
                // and shows every split definition again.
                if ((transitionType != null) && (transitionType.equalsIgnoreCase("transitView"))) {
                    page.setPageType("SplitView");
                    page.setIconImgDict((JsonObject) contentDef.get("Icon"));
                    page.setNavBarInfo((JsonObject) contentDef.get("navigationBar"));
                    page.setPageTitle(PageUtils.getFormValue(contentDef, "Title"));
                    page.setPageID(filename.toString());
                    page.setPageLayoutType(4);

                    if ((SplitPageLayout.lastPageFile != null) && (SplitPageLayout.lastPageFile.equalsIgnoreCase("TransitToSiblingView"))) {
                        SplitPageLayout.splitPages.put(SplitPageLayout.lastPageId, page);
                        SplitPageLayout.showSplitPage(SplitPageLayout.lastPageId, splitViewPage);
                    } else if ((SplitPageLayout.lastPageFile != null) && (SplitPageLayout.lastPageFile.equalsIgnoreCase("View"))) {
                        PageContext splitPage = (PageContext) pageViews.get(splitViewKey);
                        String key = findKeyByPage(SplitPageLayout.splitPages, splitPage).toString();
                        SplitPageLayout.splitPages.put(key, page);
                        SplitPageLayout.showSplitPage(key, splitViewPage);
                    } else {
                        PageContext splitPage = (PageContext) pageViews.get(splitViewKey);
                        String key = findKeyByPage(SplitPageLayout.splitPages, splitPage).toString();
                        SplitPageLayout.splitPages.put(key, page);

                        SplitPageLayout.basePageLayout.removeAllViews();

                        for (String k : SplitPageLayout.splitDefs.keySet()) {
                            SplitPageLayout.showSplitPage(k, splitViewPage);
                        }
                    }
                }
                break;
            }
            // MobScrollView builds the content itself from the whole definition. The page gets
            // layout type 1 and the scroll view a fixed id.
            case 1: {
                page.setPageType(pageTypeName);
                page.setIconImgDict((JsonObject) contentDef.get("Icon"));
                page.setNavBarInfo((JsonObject) contentDef.get("navigationBar"));
                page.setPageTitle(PageUtils.getFormValue(contentDef, "Title"));
                page.setPageID(filename.toString());
                page.setPageLayoutType(1);
                MobScrollView scrollView = new MobScrollView(this.context, contentDef, page);
                scrollView.setId(241);
                pageLogicalView.addView(scrollView);
                page.addContentView(pageLogicalView);
                break;
            }
            // The same as case 1, but with a MobPageScrollView and layout type 2.
            case 2: {
                page.setPageType(pageTypeName);
                page.setIconImgDict((JsonObject) contentDef.get("Icon"));
                page.setNavBarInfo((JsonObject) contentDef.get("navigationBar"));
                page.setPageTitle(PageUtils.getFormValue(contentDef, "Title"));
                page.setPageID(filename.toString());
                page.setPageLayoutType(2);
                MobPageScrollView scrollView = new MobPageScrollView(this.context, contentDef, page);
                scrollView.setId(242);
                pageLogicalView.addView(scrollView);
                page.addContentView(pageLogicalView);
                break;
            }
            // The children are built into the logical view, which SplitPageLayout then wraps. The
            // page is remembered as splitViewPage so that later transit builds can place panes
            // into it.
            case 4: {
                if ((viewDefs != null) && (viewDefs.length > 0)) {
                    ArrayList<Object> viewParts = ViewFactory.createViewsSimple(context, viewDefs, page.navBarVisibility, page.tabBarVisibility, basePage);
                    PageUtils.addViewsToLayout(viewParts, pageLogicalView);
                }

                page.setPageType("SplitView");
                page.setIconImgDict((JsonObject) contentDef.get("Icon"));
                page.setNavBarInfo((JsonObject) contentDef.get("navigationBar"));
                page.setPageTitle(PageUtils.getFormValue(contentDef, "Title"));
                page.setPageID(filename.toString());
                SplitPageLayout sp = new SplitPageLayout(contentDef, pageLogicalView, page);
                page.setPageLayoutType(4);
                page.addContentView(sp.getBasePageLayout());
                splitViewPage = page;
                break;
            }

        }

        // The views collected since viewPositions was reset are stored under this page's id.
        try {
            if (AppExeMain.getInstance().viewPositions != null) {
                AppExeMain
                        .getInstance()
                        .viewsByName
                        .put(page.getPageID(),
                                AppExeMain.getInstance().viewPositions);
            }
        } catch (Exception ex) {
        }

        return page;
    }

    /**
     * Builds a TabHost in code: a relative layout with the TabWidget pinned to the bottom and the
     * content frame above it. Every tab gets a stack holding an empty PageContext, registered
     * under its filename. Only tab 0 is built now, and the other tabs are built the first time
     * they are shown.
     */
    private TabHost createTabHost(ActionList tabList) {
        // Setting this makes buildPage defer beforeViewPage actions while tab pages are being
        // built.
        ActionMgr.selectTabActive = true;
        TabHost host = new TabHost(this.context, null);

        RelativeLayout relLayout = new MAMRelativeLayout(this.context);

        host.addView(relLayout);

        TabWidget tabWidget = new TabWidget(this.context);
        tabWidget.setId(android.R.id.tabs);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relLayout.addView(tabWidget, params);

        FrameLayout frameLayout = new FrameLayout(this.context);
        frameLayout.setId(android.R.id.tabcontent);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ABOVE, tabWidget.getId());
        relLayout.addView(frameLayout, params);
        // setup() looks up the widget and frame by the android.R.id.tabs and
        // android.R.id.tabcontent ids, so it must run after both views are added.
        host.setup();
        tabDefs = tabList.toArray();
        this.tabIcons = new ArrayList<Drawable>();
        for (int i = 0; i < tabDefs.length; i++) {
            currentStack = new Stack<PageContext>();

            JsonObject tabDefinedFile = (JsonObject) ((JsonObject) tabDefs[i]).get("deffile");
            // In builder mode 1, each tab's definition is resolved through PageFileResolver before
            // use.
            if (AppMgr.getInstance().getBuilderMode() == 1)
                tabDefinedFile = PageFileResolver.getInstance().resolveFile(tabDefinedFile);
            StringValue filename = (StringValue) tabDefinedFile.get("filename");
            // Both flags start false, so the actions of each tab page run once, on its first show.
            this.afterViewShown.put(filename.toString(), false);
            this.beforeViewShown.put(filename.toString(), false);
            if (!this.pageNameList.contains(filename.toString())) {
                this.pageNameList.add(filename.toString());
            }

            PageContext tabPage = new PageContext(this.context);
            if (i == 0)
                loadPageView(tabDefinedFile, tabPage);
            // The page is pushed and registered in pageViews before addTabSpec, because the tab's
            // content factory looks the page up by filename.
            currentStack.push(tabPage);
            this.tabStacks.add(currentStack);
            this.pageViews.put(filename.toString(), tabPage);
            addTabSpec(tabPage, i, tabDefinedFile, host);
        }
        // Index 0 is recorded as the selected view before tabsReady is set.
        AppExeMain.getInstance().selectedViewIds.add(0);
        if (!tabsReady)
            tabsReady = true;
        int count = host.getTabWidget().getChildCount();
        // More than five tabs: keep the first four and move the rest into a "More" list.
        if (count > 5) {
            // Widget children 4 and up are hidden. With 7 tabs, children 4, 5 and 6 are hidden and
            // "More" is added as the eighth tab.
            for (int i = 4; i < count; i++) {
                host.getTabWidget().getChildAt(i).setVisibility(View.GONE);
            }
            TabHost.TabSpec moretab = host.newTabSpec("more");
            moretab.setIndicator("More", loadDrawableFromFile(null));
            // When More is shown, the first four labels and icons are removed, so the list shows
            // the remaining tabs. With 7 tabs, 3 entries remain, for tabs 5 to 7. The list is also
            // registered as "more" for onTabChanged.
            moretab.setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {
                    for (int i = 0; i < 4; i++) {
                        tabLabels.remove(0);
                        tabIcons.remove(0);
                    }
                    ListAndTableView moreList = new ListAndTableView(context, tabLabels, tabIcons);
                    pageViews.put("more", moreList);
                    return moreList;
                }
            });
            host.addTab(moretab);
        }
        return host;
    }

    /**
     * Adds one tab whose tag is the page filename. The content factory returns pageViews.get(tag),
     * so the page must already be in pageViews. For tab 0 only, it runs the page-switched actions
     * and schedules the after-view actions, each guarded by its flag.
     */
    private void addTabSpec(final PageContext tabPage, int tabId, JsonObject tabDefinedFile, TabHost tabHost2) {
        try {
            // The flag is looked up by page ID. A lookup that fails, such as for a page not built
            // yet, throws, and the catch skips the step.
            if ((tabId == 0) && (!this.beforeViewShown.get(tabPage.getPageID()))) {
                runOnPageSwitched(tabPage);
                this.beforeViewShown.put(tabPage.getPageID(), true);
            }
        } catch (Exception e) {}

        TabHost.TabSpec spec = tabHost2.newTabSpec(((StringValue) tabDefinedFile.get("filename")).toString());
        // Every tab gets an empty label and the ic_tab icon in the shared lists, while the
        // indicator itself is blank with no icon.
        this.tabLabels.add("");
        this.tabIcons.add(this.context.getResources().getDrawable(R.drawable.ic_tab));
        spec.setIndicator("", null);
        try {
            if ((tabId == 0) && (!this.afterViewShown.get(tabPage.getPageID()))) {
                runAfterViewActions(tabPage);
                this.afterViewShown.put(tabPage.getPageID(), true);
            }
        } catch (Exception e) {}
        spec.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return (View) pageViews.get(tag);
            }
        });
        tabHost2.addTab(spec);
    }

    /**
     * Waits 500 ms on a Handler bound to the calling thread's looper. It then looks up the page's
     * active action list at that moment and runs it if the list is not empty.
     */
    private void runAfterViewActions(final PageContext tabPage) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActionList actionList = EntryCache.getInstance().getActive(tabPage.getPageName());
                if (actionList != null && actionList.size() > 0) {
                    ActionExecutor executor = new ActionExecutor(actionList);
                    executor.execute();
                }
            }
        }, 500L);
    }

    /**
     * The tab host's current page, when there is one, replaces the argument. Any page actions are
     * passed to AppMgr as pending and then re-initialised on the page.
     */
    private void runOnPageSwitched(PageContext tabPage) {
        PageContext selectedPage = (PageContext) tabHost.getCurrentView();
        if (selectedPage != null)
            tabPage = selectedPage;
        ActionList actions = tabPage.getPageActions();
        if (actions.size() > 0) {
            AppMgr.getInstance().setPendingActions(actions);
            tabPage.initPageActions();
        }

        // The deferred beforeViewPage list runs only while the current node's view is the TabHost,
        // that is at the tab root.
        if (pageViews.get(this.currentNode.getName()).getClass().equals(TabHost.class)) {
            ActionList activeList = EntryCache.getInstance().getDone(tabPage.getPageName());
            if (activeList != null && activeList.size() > 0) {
                ActionExecutor executor = new ActionExecutor(activeList);
                executor.execute();
            }
        }
    }

    /**
     * Walks the pre-action page list and parses each definition. It returns the filename of the
     * first page whose Title equals "sessionexpire", ignoring case, or null if none matches.
     */
    public String findSessionExpiredPage() {
        ActionList pages = AppMgr.getInstance().getPreActions();
        for (int i = 0; i < pages.size(); i++) {
            JsonObject pageInfo = (JsonObject) pages.get(i);
            JsonObject deffile = (JsonObject) pageInfo.get("deffile");
            StringValue filename = (StringValue) deffile.get("filename");
            String src = PageUtils.getFormValue(deffile, "srcLocation");

            // Non-bundle pages are read through getPageFile and bundle pages through
            // resolveFilePath.
            try {
                JsonObject pageDef = (JsonObject) JsonParser.parse(!src.equalsIgnoreCase("bundle")
                        ? PageUtils.getPageFile(context, deffile, false)
                        : PageUtils.resolveFilePath(context, deffile, false));
                String Pagetitle = PageUtils.getFormValue(pageDef, "Title");
                LogUtil.debug("Pagetitle", Pagetitle);
                if (Pagetitle != null && Pagetitle.equalsIgnoreCase("sessionexpire")) {
                    return filename.toString();
                }
            } catch (Exception e) {
                // If that read fails, the page is read once more through resolveFilePath. A second
                // failure is ignored and the scan moves on to the next page.
                try {
                    JsonObject pageDef = (JsonObject) JsonParser.parse(PageUtils.resolveFilePath(context, deffile, false));
                    String Pagetitle = PageUtils.getFormValue(pageDef, "Title");
                    LogUtil.debug("Pagetitle", Pagetitle);
                    if (Pagetitle != null && Pagetitle.equalsIgnoreCase("sessionexpire")) {
                        return filename.toString();
                    }
                    LogUtil.logException(e);
                } catch (Exception ex) {}
            }
        }
        return null;
    }

    public PageNode getCurrentNode() {
        return this.currentNode;
    }

    /**
     * These getters return the live fields, so changes made by callers change navigation state
     * directly.
     */
    public HashMap<String, ViewGroup> getPageViews() {
        return this.pageViews;
    }

    public HashMap<String, ViewGroup> getPageViewsByName() {
        return this.pageViewsByName;
    }

    public PageNode getRootNode() {
        return this.rootNode;
    }

    public TabHost getTabHostView() {
        return this.tabHost;
    }

    public ArrayList<String> getPageNameList() {
        return pageNameList;
    }

    /**
     * Clears the history and the page registries and binds the new context. tabHost,
     * pageViewsByName, pendingPages, tabIcons and the shown-flag maps are left as they are.
     */
    public void reset(Context context) {
        this.rootNode = null;
        this.previousNode = null;
        this.pendingNode = null;
        this.context = context;
        this.pageParams = new JsonObject();
        this.renderOnShow = false;
        this.pageViews = new HashMap<String, ViewGroup>();
        this.savedNodes = new HashMap<Integer, PageNode>();
        this.transferFlags = new HashMap<String, Boolean>();
        this.pageNameList = new ArrayList<String>();
        this.tabLabels = new ArrayList<String>();
        this.tabStacks = new ArrayList<Stack>();
    }

    /**
     * The first showing overlay of the current page, or null when none is showing.
     */
    public MobPageOverlay getActivePopup() {
        PageContext page = PageUtils.getCurrentPage();
        if (page == null || page.pageOverlays == null) {
            return null;
        }
        // The overlays are kept in a HashMap, so when several are showing, which one counts as
        // first depends on the map's order.
        for (MobPageOverlay overlay : page.pageOverlays.values()) {
            if (overlay.isShowing()) {
                return overlay;
            }
        }
        return null;
    }

    public boolean isBusy() {
        return this.busy;
    }

    /**
     * An unset page, or an empty flag map, reads as false.
     */
    public boolean shouldTransferData(String pageName) {
        if (transferFlags.isEmpty()) {
            return false;
        } else {
            if (this.transferFlags.containsKey(pageName)) {
                return this.transferFlags.get(pageName);
            }
        }
        return false;
    }

    /**
     * This walks back from the current node to the node named like the root, detaching each one
     * and unregistering its split pages. Every page on that path must be a PageContext. Without a
     * tab host, the tab-stack step throws, and the catch shows the root view directly. The method
     * returns 1 when a view was shown and -1 when the current tab's stack is empty.
     */
    public int popToRootPage(boolean removeFromMemory) {

        // The walk stops at the first node whose name matches the root's name. For the chain
        // TopPage→A→B it detaches B and then A. Each of those pages unregisters its split panes,
        // and is removed from pageViews when removeFromMemory is set.
        if ((currentNode != null) && (currentNode.getPrevious() != null)) {
            PageNode node = currentNode;
            while (true) {
                if (node.getName().contentEquals(rootNode.getName()))
                    break;
                PageNode next = node.getPrevious();
                node.detachNext();
                PageContext view = (PageContext) pageViews.get(node.getName());
                view.unregisterSplitPages();
                if (removeFromMemory)
                    pageViews.remove(node.getName());
                node = next;
            }

            try {
                // Without a tab host this line throws, and the catch below shows the root view
                // with the same media handling.
                Stack selectedstack = tabStacks.get(tabHost.getCurrentTab());

                currentNode = rootNode;
                ViewGroup currentView = getPageViews().get(currentNode.getName());
                // When the root is a TabHost, the page used is the tab's current page.
                visiblePage = (PageContext) (currentView.getClass().equals(TabHost.class) ? ((TabHost) currentView).getCurrentView() : currentView);
                visiblePage.applyBackgroundColor();
                // Non-table pages with media reload their video players, if they have any, and
                // hide the playback buttons.
                if (!visiblePage.getPageType().contains("Table") && visiblePage.getMediaCount() > 0) {
                    if (visiblePage.getVideoPlayers().size() > 0) {
                        SoundManager.getInstance().reloadVideos(visiblePage);
                    }
                    SoundManager.getInstance().hidePlayBackButtons();
                }

                // Trimming the current tab's stack down to its root page makes the root view the
                // one shown.
                if (removeFromMemory) {
                    while (selectedstack.size() > 1) {
                        selectedstack.pop();
                    }
                }
                // A single-entry stack shows the root's view. A taller stack shows its top page,
                // except that while ActionMgr is busy the tab's current page is shown instead.
                if (selectedstack.size() == 1) {
                    currentView = pageViews.get(currentNode.getName());
                    Animation animation = ViewTransitions.loadAnimation(null);
                    if (animation != null) {
                        ViewTransitions.playAnimation(currentView, animation);
                    }
                    ((Activity) this.context).setContentView(currentView);
                } else if (selectedstack.size() > 1) {
                    if (ActionMgr.getInstance().busy) {
                        Animation animation = ViewTransitions.loadAnimation(null);
                        if (animation != null) {
                            ViewTransitions.playAnimation(visiblePage, animation);
                        }
                        ((Activity) this.context).setContentView(visiblePage);
                        return 1;
                    }
                    currentView = (PageContext) selectedstack.peek();
                    Animation animation = ViewTransitions.loadAnimation(null);
                    if (animation != null) {
                        ViewTransitions.playAnimation(currentView, animation);
                    }
                    ((Activity) this.context).setContentView(currentView);
                } else
                    return 1;

            } catch (Exception e) {
                currentNode = rootNode;
                ViewGroup currentView = getPageViews().get(currentNode.getName());
                visiblePage = (PageContext) (currentView.getClass().equals(TabHost.class) ? ((TabHost) currentView).getCurrentView() : currentView);
                visiblePage.applyBackgroundColor();
                if (!visiblePage.getPageType().contains("Table") && visiblePage.getMediaCount() > 0) {
                    if (visiblePage.getVideoPlayers().size() > 0) {
                        SoundManager.getInstance().reloadVideos(visiblePage);
                    }
                    SoundManager.getInstance().hidePlayBackButtons();
                }

                currentView = pageViews.get(currentNode.getName());
                Animation animation = ViewTransitions.loadAnimation(null);
                if (animation != null) {
                    ViewTransitions.playAnimation(currentView, animation);
                }
                ((Activity) this.context).setContentView(currentView);
            }

            return 1;
        }

        // With no history behind the current node, a tab whose stack holds pages above its root
        // gets a new node for the top page. That page is then shown, which brings the chain back
        // in line with the stack.
        Stack selectedstack = tabStacks.get(tabHost.getCurrentTab());
        if (selectedstack.size() > 1) {
            PageContext currentView = (PageContext) selectedstack.peek();
            PageNode node = new PageNode(currentView.getPageName());
            currentNode.linkNext(node);
            currentNode = node;
            ViewGroup viewGroup = pageViews.get(node.getName());

            if (viewGroup == null)
                viewGroup = pageViews.get("TopPage");

            Animation animation = ViewTransitions.loadAnimation(null);
            if (animation != null) {
                ViewTransitions.playAnimation(currentView, animation);
            }
            ((Activity) this.context).setContentView(currentView);
            return 1;

        } else if (selectedstack.size() == 1) {
            currentNode = rootNode;
            ViewGroup currentView = getPageViews().get(currentNode.getName());
            visiblePage = (PageContext) (currentView.getClass().equals(TabHost.class) ? ((TabHost) currentView).getCurrentView() : currentView);
            visiblePage.applyBackgroundColor();
            // The flag is true for pages that are not tables. A page type that cannot be read
            // counts as not a table.
            boolean isTable;
            try {
                isTable = !visiblePage.getPageType().contains("Table");
            } catch (Exception e) {
                LogUtil.debug("MSPOPView Control ", e.getMessage());
                isTable = true;
            }
            if (isTable && visiblePage.getMediaCount() > 0) {
                if (visiblePage.getVideoPlayers().size() > 0) {
                    SoundManager.getInstance().reloadVideos(visiblePage);
                }
                SoundManager.getInstance().hidePlayBackButtons();
            }

            if (selectedstack.size() == 1) {
                currentView = pageViews.get(currentNode.getName());
            } else if (selectedstack.size() > 1) {
                currentView = (PageContext) selectedstack.peek();
            } else
                return 1;
            Animation animation = ViewTransitions.loadAnimation(null);
            if (animation != null) {
                ViewTransitions.playAnimation(currentView, animation);
            }
            ((Activity) this.context).setContentView(currentView);
            return 1;
        }

        // -1 means the current tab's stack is empty.
        return -1;
    }

    /**
     * Returns the PageContext for the spec's filename. It reuses an already built view or builds a
     * new one, and it returns null when the filename is missing or the build fails. The first page
     * opened becomes the root of the history. Pages opened as a scroll-view child get no node of
     * their own.
     */
    public PageContext openPage(Value paramsDef, boolean scrollView, String parentPageName) {
        PageNode node = null;
        PageContext page = new PageContext(this.context);
        page.setPageScrollView(scrollView);
        String filename;
        JsonObject contentDef = (JsonObject) paramsDef;
        filename = PageUtils.getFormValue(contentDef, "filename");

        if (filename == null) {
            return null;
        }
        if (this.rootNode == null) {
            this.rootNode = new PageNode(filename);
            this.currentNode = this.rootNode;
        }
        // For an already built page, a page other than the root gets a new node unless it is a
        // scroll-view child. The root cuts the chain back to itself. The view is then taken by
        // currentNode's name, so a scroll-view child returns the view of the current node.
        if (this.pageViews.containsKey(filename)) {
            if (!filename.equalsIgnoreCase(this.rootNode.getName())) {
                if (!page.getPageScrollView()) {
                    node = new PageNode(filename);
                    this.currentNode.linkNext(node);
                    this.currentNode = node;
                }
            } else {
                node = this.currentNode = this.rootNode;
                this.currentNode.detachNext();
            }
            page = (PageContext) this.pageViews.get(this.currentNode.getName());
            // A reopened page takes the previous page's data again when its transfer flag is set.
            if (shouldTransferData(this.currentNode.getName())) {
                page.setPageData(PageUtils.findPageView(currentNode.getPrevious().getName()).getPageData());
                page.refreshTransferredData(false, null);
                page.clearDataChanged();
            }

        } else {
            // A new page gets a node unless the current node already has that name. The node must
            // be linked before loading, because buildPage reads currentNode when it decides on
            // data transfer.
            if ((!this.currentNode.getName().equalsIgnoreCase(filename) && (!page.getPageScrollView()))) {
                node = new PageNode(filename);
                this.currentNode.linkNext(node);
                this.currentNode = node;
            }
            // A failed load steps back to the previous node and detaches the node just added, so
            // the history is as it was before.
            if (!loadPageDefinition(contentDef, page, parentPageName)) {
                if (node != null) {
                    node = this.currentNode.getPrevious();
                    this.currentNode = node;
                    this.currentNode.detachNext();
                }
                return null;
            }
            this.pageViews.put(filename, page);
        }
        // In render-on-show mode the page is shown here with the current animation type, except
        // for transit builds, which were already placed into a split pane.
        if (this.renderOnShow) {
            if ((transitionType == null) || (!transitionType.equalsIgnoreCase("transitView"))) {
                ViewGroup currentView = pageViews.get(this.currentNode.getName());
                Animation animation = ViewTransitions.loadAnimation(ViewTransitions.animationType);
                if (animation != null) {
                    ViewTransitions.playAnimation(currentView, animation);
                }
                ((Activity) this.context).setContentView(currentView);
            }
        }

        LogUtil.verbose("pagetrace", "page " + page.getPageName() + " : " + page.getPageTitle());

        // For a plain PageContext, any queued actions run first. Active actions then run unless
        // tab mode is active. loadPageDefinition clears selectTabActive, so a freshly loaded page
        // does run them.
        try {
            if (pageViews.get(this.currentNode.getName()).getClass().equals(PageContext.class)) {
                ActionList actionList1 = EntryCache.getInstance().takeQueued(((PageContext) pageViews.get(this.currentNode.getName())).getPageName());
                if (actionList1 != null && actionList1.size() > 0) {
                    ActionExecutor executor = new ActionExecutor(actionList1);
                    executor.execute();
                }
                if (tabHost == null || !ActionMgr.selectTabActive) {
                    final ActionList actionList = EntryCache.getInstance().getActive(((PageContext) pageViews.get(this.currentNode.getName())).getPageName());
                    if (actionList != null && actionList.size() > 0) {
                        ActionExecutor executor = new ActionExecutor(actionList);
                        executor.execute();
                    }
                }
            }
        } catch (Exception e) {
        }

        return page;
    }

    /**
     * Refreshes the list inside a table page. The list is found by the fixed id 255 and the call
     * depends on the page type. It returns true only when the page type is none of the six table
     * types, so "BaseView" gives true and "TableView" gives false with no refresh. A null page
     * gives false.
     */
    public boolean refreshTableData(PageContext tableView) {
        boolean nonTableView = false;

        if (tableView != null) {
            if (tableView.getPageType().equalsIgnoreCase("DbTableViewList")) {
                RelativeLayout parentView = tableView.getPageView();
                if (parentView != null) {
                    MObDBRecyclerView mObDBRecyclerView = (MObDBRecyclerView) parentView.findViewById(255);
                    if (mObDBRecyclerView != null) mObDBRecyclerView.refreshData(tableView);
                }
            } else if (tableView.getPageType().equalsIgnoreCase("DbTableView")) {
                RelativeLayout parentView = tableView.getPageView();
                if (parentView == null)
                    return nonTableView;
                // For DbTableView the view found is cast to GroupedListView and reset through
                // DBListView.
                DBListView dbListView = (GroupedListView) parentView.findViewById(255);
                if (dbListView == null)
                    return nonTableView;

                dbListView.reset();
            } else if ((tableView.getPageType().equalsIgnoreCase("RemoteTableView"))) {
                RelativeLayout parentView = tableView.getPageView();
                if (parentView == null)
                    return nonTableView;

                DBListView dbListView = (MobRemoteDBTableViewV2) parentView.findViewById(255);
                if (dbListView == null)
                    return nonTableView;

                dbListView.reset();
            } else if ((tableView.getPageType().equalsIgnoreCase("RemoteTableViewList"))) {
                RelativeLayout parentView = tableView.getPageView();
                if (parentView != null) {
                    MobRecycleView mObRemoteTableView = (MobRecycleView) parentView.findViewById(255);
                    if (mObRemoteTableView != null) mObRemoteTableView.reloadRecords(tableView);
                }
            } else if (!(tableView.getPageType().equalsIgnoreCase("TableViewList"))
                    && !(tableView.getPageType().equalsIgnoreCase("TableView"))) {
                nonTableView = true;
            }
        }
        return nonTableView;
    }

    /**
     * This walks back until a node named pageName is found, stopping at "TopPage" or the root if
     * it never appears. Every node dismissed on the way is removed from pageViews. It returns -1 when
     * pageName is missing or there is no history.
     */
    public int popToPage(JsonObject paramsDef) {

        String filename = PageUtils.getFormValue(paramsDef, "pageName");
        if (filename == null) {
            return -1;
        }
        // The target node is only a holder for the name that the walk compares against.
        this.pendingNode = null;
        this.pendingNode = new PageNode(filename);

        if ((this.currentNode != null) && (this.currentNode.getPrevious() != null)) {

            PageNode nodeToDismiss = currentNode;

            // The walk stops at an exact name match, at "TopPage" ignoring case, or at the first
            // node. For TopPage→A→B→C, popping to A removes C and B. Popping to an unknown name
            // unwinds all the way to TopPage.
            while (true) {
                if (nodeToDismiss.getName().contentEquals(this.pendingNode.getName()))
                    break;

                if (nodeToDismiss.getName().equalsIgnoreCase("TopPage") || nodeToDismiss.getPrevious() == null)
                    break;

                PageNode nextToDismiss = nodeToDismiss.getPrevious();
                nodeToDismiss.detachNext();
                // For a TabHost entry, the page unregistered is the tab's current page.
                View view = pageViews.get(nodeToDismiss.getName()).getClass().equals(TabHost.class) ? ((TabHost) getPageViews().get(nodeToDismiss.getName())).getCurrentView() : getPageViews().get(nodeToDismiss.getName());
                ((PageContext) view).unregisterSplitPages();
                this.pageViews.remove(nodeToDismiss.getName());
                currentNode = nextToDismiss;
                nodeToDismiss = nextToDismiss;
            }
            // Pops pages off the current tab's stack until the top page's ID equals the target
            // name, ignoring case. Any error here, such as having no tab host, is ignored.
            try {
                ArrayList<Stack> tabsStacks = tabStacks;
                if (tabsStacks != null) {
                    int pos = tabHost.getCurrentTab();
                    Stack stack = tabsStacks.get(pos);

                    if (!stack.isEmpty()) {
                        for (Iterator itr = stack.iterator(); itr.hasNext(); ) {
                            PageContext tobeDeletedView = (PageContext) stack.peek();
                            if (tobeDeletedView.getPageID().equalsIgnoreCase(filename)) {
                                break;
                            } else {
                                stack.pop();
                            }
                        }
                    }
                }

            } catch (Exception e) {

            }

            // The page landed on gets its background applied again, and a non-table page with
            // media reloads videos and hides the playback buttons.
            PageContext pageViewToBeDismissed = (PageContext) (pageViews.get(currentNode.getName()).getClass().equals(TabHost.class) ? ((TabHost) getPageViews().get(currentNode.getName())).getCurrentView() : getPageViews().get(currentNode.getName()));
            pageViewToBeDismissed.applyBackgroundColor();
            if (!pageViewToBeDismissed.getPageType().contains("Table")) {
                if (pageViewToBeDismissed.getMediaCount() > 0) {

                    if (pageViewToBeDismissed.getVideoPlayers().size() > 0)
                        SoundManager.getInstance().reloadVideos(pageViewToBeDismissed);

                    SoundManager.getInstance().hidePlayBackButtons();
                }
            }
            // The view shown is the node's own entry, which is the TabHost when the walk reached
            // "TopPage".
            ViewGroup selectedView = pageViews.get(currentNode.getName());

            Animation animation = ViewTransitions.loadAnimation(null);
            if (animation != null) {
                ViewTransitions.playAnimation(selectedView, animation);
            }

            ((Activity) this.context).setContentView(selectedView);

            return 1;
        }
        // -1 means there was no history to pop.
        return -1;
    }

    /**
     * This behaves like popToRootPage, but it skips setContentView when the target page has the
     * same title as PageUtils.getCurrentPage(). It still returns 1 in that case.
     */
    public int popToRootIfDifferent(boolean removeFromMemory) {

        if ((currentNode != null) && (currentNode.getPrevious() != null)) {
            PageNode node = currentNode;
            while (true) {
                if (node.getName().contentEquals(rootNode.getName()))
                    break;
                PageNode next = node.getPrevious();
                node.detachNext();
                PageContext view = (PageContext) pageViews.get(node.getName());
                view.unregisterSplitPages();
                if (removeFromMemory)
                    pageViews.remove(node.getName());
                node = next;
            }

            try {
                Stack selectedstack = tabStacks.get(tabHost.getCurrentTab());

                currentNode = rootNode;
                ViewGroup currentView = getPageViews().get(currentNode.getName());
                visiblePage = (PageContext) (currentView.getClass().equals(TabHost.class) ? ((TabHost) currentView).getCurrentView() : currentView);
                visiblePage.applyBackgroundColor();
                if (!visiblePage.getPageType().contains("Table")) {
                    if (visiblePage.getMediaCount() > 0) {

                        if (visiblePage.getVideoPlayers().size() > 0) {
                            SoundManager.getInstance().reloadVideos(visiblePage);
                        }
                        SoundManager.getInstance().hidePlayBackButtons();
                    }
                }

                if (removeFromMemory) {
                    while (selectedstack.size() > 1) {
                        selectedstack.pop();
                    }
                }
                if (selectedstack.size() == 1) {

                    if ((pageViews.get(currentNode.getName()) instanceof PageContext)) {
                        PageContext visibleView = (PageContext) pageViews.get(currentNode.getName());
                        // Pages are compared by title and not by identity, so two different pages
                        // with equal titles count as the same, and nothing is shown.
                        if (!visibleView.getPageTitle().equals(PageUtils.getCurrentPage().getPageTitle())) {
                            Animation animation = ViewTransitions.loadAnimation(null);
                            if (animation != null) {
                                ViewTransitions.playAnimation(visibleView, animation);
                            }
                            ((Activity) this.context).setContentView(visibleView);
                        }
                        return 1;
                    } else {
                        TabHost visibleview = (TabHost) pageViews.get(currentNode.getName());
                        Animation animation = ViewTransitions.loadAnimation(null);
                        if (animation != null) {
                            ViewTransitions.playAnimation(visibleview, animation);
                        }
                        ((Activity) this.context).setContentView(visibleview);
                        return 1;
                    }

                } else if (selectedstack.size() > 1) {
                    if (ActionMgr.getInstance().busy) {
                        if (!visiblePage.getPageTitle().equals(PageUtils.getCurrentPage().getPageTitle())) {
                            Animation animation = ViewTransitions.loadAnimation(null);
                            if (animation != null) {
                                ViewTransitions.playAnimation(visiblePage, animation);
                            }
                            ((Activity) this.context).setContentView(visiblePage);
                        }
                        return 1;
                    }
                    PageContext currentViewPage = (PageContext) selectedstack.peek();
                    if (!currentViewPage.getPageTitle().equals(PageUtils.getCurrentPage().getPageTitle())) {
                        Animation animation = ViewTransitions.loadAnimation(null);
                        if (animation != null) {
                            ViewTransitions.playAnimation(currentViewPage, animation);
                        }
                        ((Activity) this.context).setContentView(currentViewPage);
                    }
                } else
                    return 1;

            } catch (Exception e) {
                currentNode = rootNode;
                ViewGroup currentView = getPageViews().get(currentNode.getName());
                visiblePage = (PageContext) (currentView.getClass().equals(TabHost.class) ? ((TabHost) currentView).getCurrentView() : currentView);
                visiblePage.applyBackgroundColor();
                if (!visiblePage.getPageType().contains("Table")) {
                    if (visiblePage.getMediaCount() > 0) {

                        if (visiblePage.getVideoPlayers().size() > 0) {
                            SoundManager.getInstance().reloadVideos(visiblePage);
                        }
                        SoundManager.getInstance().hidePlayBackButtons();
                    }
                }
                if ((pageViews.get(currentNode.getName()) instanceof PageContext)) {
                    PageContext visibLevew = (PageContext) pageViews.get(currentNode.getName());
                    if (!visibLevew.getPageTitle().equals(PageUtils.getCurrentPage().getPageTitle())) {
                        Animation animation = ViewTransitions.loadAnimation(null);
                        if (animation != null) {
                            ViewTransitions.playAnimation(visibLevew, animation);
                        }
                        ((Activity) this.context).setContentView(visibLevew);
                    }
                } else {
                    TabHost visibleview = (TabHost) pageViews.get(currentNode.getName());
                    if (!((PageContext) visibleview.getCurrentView()).getPageTitle().equals(PageUtils.getCurrentPage().getPageTitle())) {
                        Animation animation = ViewTransitions.loadAnimation(null);
                        if (animation != null) {
                            ViewTransitions.playAnimation(visibleview, animation);
                        }
                        ((Activity) this.context).setContentView(visibleview);
                    }
                }
            }
            return 1;
        }

        // With no history, this path shows the stack's top page without an animation, unlike
        // popToRootPage.
        Stack selectedstack = tabStacks.get(tabHost.getCurrentTab());
        if (selectedstack.size() > 1) {
            PageContext currentView = (PageContext) selectedstack.peek();
            PageNode node = new PageNode(currentView.getPageName());
            currentNode.linkNext(node);
            currentNode = node;
            ViewGroup viewGroup = pageViews.get(node.getName());

            if (viewGroup == null)
                viewGroup = pageViews.get("TopPage");

            ((Activity) this.context).setContentView(currentView);
            return 1;

        } else if (selectedstack.size() == 1) {
            currentNode = rootNode;
            ViewGroup currentView = getPageViews().get(currentNode.getName());
            visiblePage = (PageContext) (currentView.getClass().equals(TabHost.class) ? ((TabHost) currentView).getCurrentView() : currentView);
            visiblePage.applyBackgroundColor();
            boolean isTable;
            try {
                isTable = !visiblePage.getPageType().contains("Table");
            } catch (Exception e) {
                LogUtil.debug("MSPOPView Control ", e.getMessage());
                isTable = true;
            }
            if (isTable && visiblePage.getMediaCount() > 0) {
                if (visiblePage.getVideoPlayers().size() > 0) {
                    SoundManager.getInstance().reloadVideos(visiblePage);
                }
                SoundManager.getInstance().hidePlayBackButtons();
            }

            // At the root, a title equal to the current page's title returns 1 without showing
            // anything. Otherwise the root's view, or the tab's top page, is shown with the
            // animation.
            if (selectedstack.size() == 1) {
                if ((pageViews.get(currentNode.getName()) instanceof PageContext)) {
                    PageContext visibleView = (PageContext) pageViews.get(currentNode.getName());
                    if (visibleView.getPageTitle().equals(PageUtils.getCurrentPage().getPageTitle())) {
                        return 1;
                    }
                    Animation animation = ViewTransitions.loadAnimation(null);
                    if (animation != null) {
                        ViewTransitions.playAnimation(visibleView, animation);
                    }
                    currentView = visibleView;
                } else {
                    TabHost visibleview = (TabHost) pageViews.get(currentNode.getName());
                    if (((PageContext) visibleview.getCurrentView()).getPageTitle().equals(PageUtils.getCurrentPage().getPageTitle())) {
                        return 1;
                    }
                    Animation animation = ViewTransitions.loadAnimation(null);
                    if (animation != null) {
                        ViewTransitions.playAnimation(visibleview, animation);
                    }
                    currentView = visibleview;
                }
            } else if (selectedstack.size() > 1) {
                PageContext currentViewPage = (PageContext) selectedstack.peek();
                if (currentViewPage.getPageTitle().equals(PageUtils.getCurrentPage().getPageTitle())) {
                    return 1;
                }
                Animation animation = ViewTransitions.loadAnimation(null);
                if (animation != null) {
                    ViewTransitions.playAnimation(currentViewPage, animation);
                }
                currentView = currentViewPage;
            } else
                return 1;
            ((Activity) this.context).setContentView(currentView);
            return 1;
        }

        return -1;
    }

    /**
     * Steps back one page and returns 1, or returns -1 at the first node. The current page, unless
     * it is the root, is popped from its tab stack, cleared and removed from pageViews, so
     * reopening it rebuilds it from its definition. The page reached is then shown by mode, either
     * as a tab root, as a page inside a tab, or as a plain page.
     */
    public int goBack() {
        if (this.currentNode.getPrevious() == null) {
            return -1;
        }
        if ((currentNode != null) && (currentNode.getPrevious() != null)) {
            JsonObject bundle = new JsonObject();
            if (!this.currentNode.getName().contentEquals(this.rootNode.getName())) {
                ViewGroup pageGroup = getPageViews().get(currentNode.getName());
                PageContext currentView;
                try {
                    if (pageGroup.getClass().equals(TabHost.class))
                        currentView = (PageContext) ((TabHost) pageGroup).getCurrentView();
                    else
                        currentView = (PageContext) pageGroup;
                } catch (Exception e) {
                    currentView = (PageContext) pageGroup;
                }
                JsonObject jsonObject = currentView.getPageData();
                for (String key : jsonObject.keys()) {
                    bundle.put(key, jsonObject.get(key));
                }
                try {
                    // The tab stack is popped only above its root page. Without a tab host the
                    // error is ignored.
                    Stack selectedstack = tabStacks.get(tabHost.getCurrentTab());
                    if (selectedstack.size() > 1)
                        selectedstack.pop();
                } catch (Exception e) {
                }
                // Clearing the data and child views and dropping the map entry come before the
                // node step, because the page is still found through currentNode's name.
                currentView.resetPageData();
                currentView.removeAllViews();
                this.pageViews.remove(this.currentNode.getName());
                PageNode node = this.currentNode.getPrevious();
                node.detachNext();
                this.currentNode = node;
            }

            ViewGroup viewGroup;
            // Tab mode, where pageMode is 0. A page that is not a tab root is shown as itself, and
            // a tab root is shown through the "TopPage" host.
            if (pageMode == 0) {
                ViewGroup pageGroup = getPageViews().get(currentNode.getName());
                PageContext currentView;
                try {
                    if (pageGroup.getClass().equals(TabHost.class))
                        currentView = (PageContext) ((TabHost) pageGroup).getCurrentView();
                    else
                        currentView = (PageContext) pageGroup;
                } catch (Exception e) {
                    currentView = (PageContext) pageGroup;
                }
                boolean isTable = !currentView.getPageType().contains("Table");
                if (!pageNameList.contains(currentNode.getName())) {
                    if (isTable && currentView.getMediaCount() > 0) {
                        if (currentView.getVideoPlayers().size() > 0) {
                            SoundManager.getInstance().reloadVideos(currentView);
                        }
                        SoundManager.getInstance().hidePlayBackButtons();
                    }
                    ViewGroup tabGroup = getPageViews().get(currentNode.getName());
                    PageContext visibleView;
                    try {
                        if (tabGroup.getClass().equals(TabHost.class)) {
                            visibleView = (PageContext) ((TabHost) tabGroup).getCurrentView();
                            String key = visibleView.getPageName();
                            // When a TabHost page has a stored height in scrollPositions and is
                            // registered in both maps, it is resized to that height before it is
                            // shown.
                            if ((getInstance().scrollPositions != null) && (getInstance().scrollPositions.containsKey(key))
                                    && (getInstance().getPageViewsByName().containsKey(key))
                                    && (getInstance().getPageViews().containsKey(key))) {
                                visibleView.resizeToHeight(getInstance().scrollPositions.get(key));
                            }
                        } else {
                            visibleView = (PageContext) tabGroup;
                        }
                    } catch (Exception e) {
                        visibleView = (PageContext) pageGroup;
                    }
                    visibleView.applyBackgroundColor();
                    try {
                        ViewGroup shownView = pageViews.get(currentNode.getName());
                        Animation animation = ViewTransitions.loadAnimation(null);
                        if (animation != null) {
                            ViewTransitions.playAnimation(shownView, animation);
                        }
                        ((Activity) this.context).setContentView(shownView);
                        return 1;
                    } catch (IllegalStateException ex) {
                        if (pageViews.get(currentNode.getName()).getParent() != null)
                            ((ViewGroup) pageViews.get(currentNode.getName()).getParent()).removeView(pageViews.get(currentNode.getName()));
                        ((Activity) this.context).setContentView(pageViews.get(currentNode.getName()));
                        return 1;
                    }
                }
                if (isTable && currentView.getMediaCount() > 0) {
                    if (currentView.getVideoPlayers().size() > 0) {
                        SoundManager.getInstance().reloadVideos(currentView);
                    }
                    SoundManager.getInstance().hidePlayBackButtons();
                }
                // For a tab root the whole tab host is shown.
                viewGroup = pageViews.get("TopPage");
                Animation animation = ViewTransitions.loadAnimation(null);
                if (animation != null) {
                    ViewTransitions.playAnimation(viewGroup, animation);
                }
            } else {
                ViewGroup pageGroup = getPageViews().get(currentNode.getName());
                PageContext currentView;
                try {
                    if (pageGroup.getClass().equals(TabHost.class)) {
                        currentView = (PageContext) ((TabHost) pageGroup).getCurrentView();
                    } else {
                        currentView = (PageContext) pageGroup;
                        // A page inside a page scroll view is shown through its pager's current item.
                        if (currentView.getPageScrollView()) {
                            currentView = (PageContext) ((MobPageScrollView.MyPagerAdapter) ((ViewPager) currentView.getParent())
                                    .getAdapter()).getPrimaryItem().getView();
                        }
                    }
                } catch (Exception e) {
                    currentView = (PageContext) pageGroup;
                }
                // The page shown again has its dirty flag cleared, so changes made before leaving
                // it are not reported again.
                currentView.clearDataChanged();
                if (!currentView.getPageType().contains("Table") && currentView.getMediaCount() > 0) {
                    if (currentView.getVideoPlayers().size() > 0) {
                        SoundManager.getInstance().reloadVideos(currentView);
                    }
                    SoundManager.getInstance().hidePlayBackButtons();
                }
                viewGroup = pageViews.get(currentNode.getName());
                Animation animation = ViewTransitions.loadAnimation(null);
                if (animation != null) {
                    ViewTransitions.playAnimation(viewGroup, animation);
                }
            }
            ((Activity) this.context).setContentView(viewGroup);
            return 1;
        }
        return -1;
    }

    /**
     * Switches the history to the tab now selected. The node of the tab being left is saved under
     * currentSelectedTab. A tab with pages above its root restores its saved node, or links a new
     * node for the stack top. A root-only tab resets to rootNode. The stack top, or the root view,
     * is always what gets shown.
     */
    public int selectTab(int currentSelectedTab) {

        savedNodes.put(currentSelectedTab, currentNode);

        int pos = tabHost.getCurrentTab();
        Stack stack = tabStacks.get(pos);
        if (stack.size() > 1) {
            if ((savedNodes.containsKey(pos)) && (savedNodes.get(pos) != null)) {
                PageContext currentView = (PageContext) stack.peek();
                PageNode nodeToSwitch = savedNodes.get(pos);
                currentNode = nodeToSwitch;

                // The saved node becomes current. When it is not the last node of its chain it is
                // appended to the end. Otherwise the chain's last node becomes current.
                if (nodeToSwitch.getLast().getName() != nodeToSwitch.getName()) {
                    currentNode.appendToEnd(nodeToSwitch);
                } else {
                    nodeToSwitch = currentNode.getLast();
                }
                currentNode = nodeToSwitch;
                ViewGroup viewGroup = pageViews.get(currentNode.getName());
                if (viewGroup == null) viewGroup = pageViews.get("TopPage");

                Animation animation = ViewTransitions.loadAnimation(null);
                ViewTransitions.playAnimation(currentView, animation);

                ((Activity) this.context).setContentView(currentView);
                return 1;
            } else {
                PageContext currentView = (PageContext) stack.peek();
                PageNode node = new PageNode(currentView.getPageName());
                currentNode.linkNext(node);
                currentNode = node;
                ViewGroup viewGroup = pageViews.get(node.getName());

                if (viewGroup == null) viewGroup = pageViews.get("TopPage");

                Animation animation = ViewTransitions.loadAnimation(null);
                ViewTransitions.playAnimation(currentView, animation);

                ((Activity) this.context).setContentView(currentView);
                return 1;
            }

        } else if (stack.size() == 1) {
            currentNode = rootNode;
            ViewGroup currentView = getPageViews().get(currentNode.getName());
            visiblePage = (PageContext) (currentView.getClass().equals(TabHost.class) ? ((TabHost) currentView).getCurrentView() : currentView);
            visiblePage.applyBackgroundColor();
            boolean isTable;
            try {
                isTable = !visiblePage.getPageType().contains("Table");
            } catch (Exception e) {
                LogUtil.debug("MSSelectTabView Control ", e.getMessage());
                isTable = true;
            }
            if (isTable && visiblePage.getMediaCount() > 0) {
                if (visiblePage.getVideoPlayers().size() > 0) {
                    SoundManager.getInstance().reloadVideos(visiblePage);
                }
                SoundManager.getInstance().hidePlayBackButtons();
            }

            ViewGroup currentView1;
            if (stack.size() == 1) {
                if (!(pageViews.get(currentNode.getName()) instanceof PageContext)) {
                    currentView1 = (TabHost) pageViews.get(currentNode.getName());
                } else {
                    currentView1 = (PageContext) pageViews.get(currentNode.getName());
                }
            } else if (stack.size() > 1) {
                currentView1 = (PageContext) stack.peek();
            } else
                return 1;
            Animation animation = ViewTransitions.loadAnimation(null);
            ViewTransitions.playAnimation(currentView1, animation);

            ((Activity) this.context).setContentView(currentView1);
            return 1;
        }
        // -1 means the selected tab's stack is empty.
        return -1;
    }

    public void setShouldTransferData(String pageName, boolean value) {
        this.transferFlags.put(pageName, value);
    }

    /**
     * buildPage uses and removes this entry the next time a page with this name receives
     * transferred data.
     */
    public void cachePageForTransfer(String pageName, PageContext pageLayout) {
        this.pendingPages.put(pageName, pageLayout);
    }

    /**
     * pageType is kept in pageMode for goBack and showPageWithTransition. -99 skips the type
     * check. 0 builds the tab host the first time and navigates inside the current tab afterwards.
     * 1 to 3 open a page. Any other type returns null.
     */
    public ViewGroup showPage(Value paramsDef, int pageType, boolean resolveDef, boolean hasScrollView, String parentPageName) {
        // The type is kept before any checks, so goBack and later transitions follow it even when
        // this call returns null.
        pageMode = pageType;
        if (pageType != -99) {
            if (pageType == 0) {
                // In render-on-show mode inside tabs, every path returns null. A tab root filename
                // shows "TopPage", unless this is a transit build. Any other page is opened,
                // pushed onto the current tab's stack and given the back action as pending, except
                // in overlay-tapped mode. A missing page shows a "Page not found" alert.
                if (renderOnShow) {
                    String filename = ((StringValue) ((JsonObject) paramsDef).get("filename")).toString();
                    AlertDialog alert;
                    if (pageNameList.contains(filename)) {
                        ViewGroup currentView = pageViews.get("TopPage");
                        if (currentView != null) {
                            if ((transitionType != null) && (transitionType.equalsIgnoreCase("transitView"))) {
                                return null;
                            }
                            ((Activity) this.context).setContentView(currentView);
                            return null;
                        }
                        alert = new MobAlertDialog(AppMgr.getInstance().getContext(), "System Error", "Page not found");
                    } else {
                        PageContext assignedPageView = openPage(paramsDef, hasScrollView, parentPageName);
                        if (assignedPageView != null) {
                            if (tabStacks.size() >= 1) {
                                Stack stack = tabStacks.get(tabHost.getCurrentTab());
                                stack.push(assignedPageView);
                            }
                            assignedPageView.clearDataChanged();
                            if (!renderOnShow) {
                                if ((transitionType == null) || (!transitionType.equalsIgnoreCase("transitView")))
                                    ((Activity) this.context).setContentView(assignedPageView);
                            }
                            if (!AppMgr.getInstance().overlayTappedMode) {
                                AppMgr.getInstance().setPendingActions(ActionMgr.getInstance().getBackAction());
                                assignedPageView.initPageActions();
                            }
                            return null;
                        }
                        alert = new MobAlertDialog(AppMgr.getInstance().getContext(), "System Error", "Page not found");
                    }
                    alert.show();
                    return null;
                }

                // The first tab-mode call builds the tabs. A placeholder TabHost is put under
                // "TopPage" and in tabHost while createTabHost runs. runOnPageSwitched, called for
                // the first tab during creation, therefore finds a TabHost for the current node.
                // The built host then replaces the placeholder.
                ActionMgr.selectTabActive = true;
                this.rootNode = new PageNode("TopPage");
                this.currentNode = this.rootNode;
                this.tabHost = new TabHost(this.context);
                pageViews.put("TopPage", this.tabHost);
                this.tabHost = createTabHost((ActionList) paramsDef);

                pageViews.put("TopPage", this.tabHost);

                int count = this.tabHost.getTabWidget().getChildCount();
                // A host with no tab widgets returns null, and the placeholder stays registered.
                if (count <= 0) {
                    return null;
                }
                // Tab height is 56 dp turned into pixels, for example 112 px at density 2.0.
                int a = (int) (AppMgr.getInstance().getDensity() * 56.0F);
                for (int i = 0; i < count; i++) {
                    tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = a;
                    // Each tab's background layers a two-colour gradient under a copy inset by 2
                    // px, which ends in the current page's tab bar colour. The selected tab then
                    // gets a three-colour gradient of its own.
                    int tabbarcolor = ((PageContext) this.tabHost.getCurrentView()).getTabBarColor();
                    GradientDrawable bgGradName = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{Color.parseColor("#EBE7E6"), (tabbarcolor)});
                    Drawable[] d1 = {new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{Color.parseColor("#EBE7E6"), Color.BLACK}),
                            new InsetDrawable(bgGradName, 2, 2, 2, 2)};

                    LayerDrawable ld1 = new LayerDrawable(d1);
                    ImageLoader.showOnUiThread(tabHost.getTabWidget().getChildAt(i), ld1);
                    ((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextColor(Color.WHITE);
                }
                GradientDrawable bgGrad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{Color.parseColor("#EBE7E6"), Color.parseColor("#ff8f9bc4"), Color.parseColor("#ff5566a1")});

                ImageLoader.showOnUiThread(tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()), bgGrad);

                // On each tab change: pause the videos of the tab being left, build the new tab's
                // page if needed, and run its page-switched actions once. Then run its queued
                // actions, redraw the tab backgrounds, schedule its after-view actions once, and
                // show or hide the widget as the page asks.
                this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId) {
                        try {
                            if (currentTabPage != null)
                                SoundManager.getInstance().pauseVideos(currentTabPage);
                        } catch (Exception e) {}
                        PageContext tabPage;
                        if (tabId.equalsIgnoreCase("more")) {
                            tabPage = (PageContext) pageViews.get("more");
                        } else {

                            // Once tabsReady is set, the definition index is the current tab
                            // itself. Before that, the index is mapped through selectedViewIds.
                            JsonObject contentDef = (JsonObject) ((JsonObject) (tabsReady ? (tabDefs[tabHost.getCurrentTab()]) : tabDefs[AppExeMain.getInstance().selectedViewIds.get(tabHost.getCurrentTab()).intValue()])).get("deffile");

                            // Tab pages other than the first are built the first time they are shown.
                            if (!getInstance().getPageViewsByName().containsKey(tabId.trim())) {
                                PageContext viewLayout = (PageContext) getInstance().getPageViews().get(tabId.trim());
                                getInstance().loadPageView(contentDef, viewLayout);
                            }

                            tabPage = (PageContext) tabHost.getCurrentView();
                            currentTabPage = (PageContext) tabHost.getCurrentView();

                            try {
                                if (!beforeViewShown.get(tabPage.getPageID())) {
                                    runOnPageSwitched(tabPage);
                                    beforeViewShown.put(tabPage.getPageID(), true);
                                }
                            } catch (Exception e) {
                            }
                            // Queued actions for the tab page run on every switch to it, and
                            // errors are ignored.
                            ActionList actionCached = EntryCache.getInstance().takeQueued(tabPage.getPageName());
                            if (actionCached != null && actionCached.size() > 0) {
                                try {
                                    new ActionExecutor(actionCached).execute();
                                } catch (Exception e) {
                                }
                            }

                            int count = tabHost.getTabWidget().getChildCount();

                            for (int i = 0; i < count; i++) {
                                int tabbarcolor = ((PageContext) tabHost.getCurrentView()).getTabBarColor();

                                GradientDrawable bgGradName = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                        new int[]{Color.parseColor("#EBE7E6"), (tabbarcolor)});
                                Drawable[] d1 = {new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                        new int[]{Color.parseColor("#EBE7E6"), Color.BLACK}),
                                        new InsetDrawable(bgGradName, 2, 2, 2, 2)};

                                LayerDrawable ld1 = new LayerDrawable(d1);
                                ImageLoader.showOnUiThread(tabHost.getTabWidget().getChildAt(i), ld1);
                            }
                            GradientDrawable bgGrad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                    new int[]{Color.parseColor("#EBE7E6"), Color.parseColor("#ff8f9bc4"), Color.parseColor("#ff5566a1")});

                            ImageLoader.showOnUiThread(tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()), bgGrad);

                            try {
                                if (!afterViewShown.get(tabPage.getPageID())) {
                                    runAfterViewActions(tabPage);
                                    afterViewShown.put(tabPage.getPageID(), true);
                                }
                            } catch (Exception e) {
                            }
                        }

                        if (tabPage.getTabBarVisibility())
                            tabHost.getTabWidget().setVisibility(View.VISIBLE);
                        else
                            tabHost.getTabWidget().setVisibility(View.GONE);
                    }
                });

                // Sets the widget's initial visibility from the first tab's page.
                if (((PageContext) this.tabHost.getCurrentView()).getTabBarVisibility())
                    tabHost.getTabWidget().setVisibility(View.VISIBLE);
                else
                    tabHost.getTabWidget().setVisibility(View.GONE);

                return this.tabHost;
            }
            // Any type other than -99 and 0 to 3 returns null without opening a page.
            if (pageType != 1 && pageType != 2 && pageType != 3) {
                return null;
            }
        }
        // With resolveDef, the spec is first resolved through PageFileResolver.
        if (resolveDef) {
            return openPage(PageFileResolver.getInstance().resolveFile((JsonObject) paramsDef), hasScrollView, parentPageName);
        }
        return openPage(paramsDef, hasScrollView, parentPageName);
    }

    /**
     * Switches on render-on-show mode, which stays on until reset. It stores the transition type
     * and split key, clears ContDBAction.lastRequest, and shows the page with the current
     * pageMode, so inside tabs the page is pushed onto the current tab.
     */
    public void showPageWithTransition(Value paramsDef, String transType, String key) {
        this.renderOnShow = true;
        this.transitionType = transType;
        this.splitViewKey = key;
        ContDBAction.lastRequest = null;
        showPage(paramsDef, this.pageMode, false, false, null);
    }

    public boolean loadPageDefinition(JsonObject paramsDef, PageContext targetPage, String parentPageName) {
        // Clearing the flag lets buildPage run beforeViewPage actions at once, and lets openPage
        // run the active actions afterwards.
        ActionMgr.selectTabActive = false;
        boolean bundleSrc = false;
        this.busy = true;
        ActionMgr.getInstance().resetBackAction();
        String filename = PageUtils.getFormValue(paramsDef, "filename");
        if (filename == null) {
            return false;
        }
        if (paramsDef.containsKey("srcLocation")) {
            bundleSrc = PageUtils.getFormValue(paramsDef, "srcLocation").equalsIgnoreCase("bundle");
        }
        // Bundled or local definitions are read directly; remote ones are fetched in the background.
        boolean readLocal = !bundleSrc && !AppMgr.getInstance().isRemoteSource() ? true : bundleSrc;
        JsonObject pageDef;
        if (readLocal) {
            try {
                pageDef = (JsonObject) JsonParser.parse(PageUtils.resolveFilePath(this.context, paramsDef, true));
            } catch (Exception e) {
                return false;
            }
        } else if (AppMgr.getInstance().isRemoteSource()) {
            // Polls every 500 ms on the calling thread, at most 10 times, and cancels the task
            // after about 5 seconds. For example, if the definition arrives after 1.2 s, the loop
            // ends on the third check, at 1.5 s.
            PageLoadTask pageLoadTask = new PageLoadTask();
            pageLoadTask.setPageDef(paramsDef);
            pageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            int i = 0;
            do {
                if (i >= 10) {
                    pageLoadTask.cancel(true);
                    break;
                }
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
                i++;
            } while (pageLoadTask.loadedDef == null);
            pageDef = pageLoadTask.loadedDef;
        } else {
            pageDef = null;
        }
        if (pageDef != null) {
            String pageTypeName = null;
            if (pageDef.containsKey("viewType")) {
                pageTypeName = ((StringValue) pageDef.get("viewType")).toString();
            }
            // Maps viewType to a layout type: "ScrollView" is 1, "PageScrollView" 2,
            // "DbPageScrollView" 3 and "SplitView" 4. Anything else, including a missing viewType
            // or "RemoteTableView", is 0.
            int pageType = pageTypeName == null || !pageTypeName.contentEquals("ScrollView") ? (pageTypeName == null || !pageTypeName.contentEquals("PageScrollView") ? (pageTypeName == null || !pageTypeName.contentEquals("DbPageScrollView") ? ((pageTypeName != null && pageTypeName.contentEquals("RemoteTableView")) || pageTypeName == null || !pageTypeName.contentEquals("SplitView") ? 0 : 4) : 3) : 2) : 1;

            targetPage.setPageLayoutType(pageType);
            buildPage(paramsDef, pageDef, pageType, targetPage, parentPageName);
            // The tab bar colour comes from TabTintColor and falls back to light gray.
            int a = PageUtils.parseColor((JsonObject) pageDef.get("TabTintColor"), Color.LTGRAY);
            targetPage.setTabBarColor(a);

            LogUtil.debug("pagetrace", "page : getPageTitle " + targetPage.getPageTitle() + " is created");
            LogUtil.debug("pagetrace", "page : filename " + PageUtils.getFormValue(paramsDef, "filename") + " is created");
        }
        this.busy = false;
        return true;
    }

    /**
     * Follows the same steps as loadPageDefinition: read the definition locally or by background
     * download, map viewType to a layout type, and build into targetPage.
     */
    public boolean reloadPageDefinition(JsonObject paramsDef, PageContext targetPage, String parentPageName) {
        ActionMgr.selectTabActive = false;
        boolean bundleSrc = false;
        this.busy = true;
        ActionMgr.getInstance().resetBackAction();
        String filename = PageUtils.getFormValue(paramsDef, "filename");
        if (filename == null) {
            return false;
        }
        if (paramsDef.containsKey("srcLocation")) {
            bundleSrc = PageUtils.getFormValue(paramsDef, "srcLocation").equalsIgnoreCase("bundle");
        }
        boolean readLocal = !bundleSrc && !AppMgr.getInstance().isRemoteSource() ? true : bundleSrc;
        JsonObject pageDef;
        if (readLocal) {
            try {
                pageDef = (JsonObject) JsonParser.parse(PageUtils.resolveFilePath(this.context, paramsDef, true));
            } catch (Exception e) {
                return false;
            }
        } else if (AppMgr.getInstance().isRemoteSource()) {
            PageLoadTask pageLoadTask = new PageLoadTask();
            pageLoadTask.setPageDef(paramsDef);
            pageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            int i = 0;
            do {
                if (i >= 10) {
                    pageLoadTask.cancel(true);
                    break;
                }
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
                i++;
            } while (pageLoadTask.loadedDef == null);
            pageDef = pageLoadTask.loadedDef;
        } else {
            pageDef = null;
        }
        if (pageDef != null) {
            String pageTypeName = null;
            if (pageDef.containsKey("viewType")) {
                pageTypeName = ((StringValue) pageDef.get("viewType")).toString();
            }
            int pageType = pageTypeName == null || !pageTypeName.contentEquals("ScrollView") ? (pageTypeName == null || !pageTypeName.contentEquals("PageScrollView") ? (pageTypeName == null || !pageTypeName.contentEquals("DbPageScrollView") ? ((pageTypeName != null && pageTypeName.contentEquals("RemoteTableView")) || pageTypeName == null || !pageTypeName.contentEquals("SplitView") ? 0 : 4) : 3) : 2) : 1;

            targetPage.setPageLayoutType(pageType);
            buildPage(paramsDef, pageDef, pageType, targetPage, parentPageName);
            int a = PageUtils.parseColor((JsonObject) pageDef.get("TabTintColor"), Color.LTGRAY);
            targetPage.setTabBarColor(a);

            LogUtil.debug("pagetrace", "page : getPageTitle " + targetPage.getPageTitle() + " is created");
            LogUtil.debug("pagetrace", "page : filename " + PageUtils.getFormValue(paramsDef, "filename") + " is created");
        }
        this.busy = false;
        return true;
    }

    /**
     * This builds a page into an existing PageContext without touching the navigation history. The
     * tab code uses it for tab pages. It does not clear ActionMgr.selectTabActive.
     */
    public boolean loadPageView(JsonObject paramsDef, PageContext targetPage) {
        this.busy = true;
        ActionMgr.getInstance().resetBackAction();
        String filename = PageUtils.getFormValue(paramsDef, "filename");
        String src = PageUtils.getFormValue(paramsDef, "srcLocation");

        if (filename == null) {
            return false;
        }
        // The first PageContext registered for a filename stays in this map, and later loads do
        // not replace it.
        if (!this.pageViewsByName.containsKey(filename)) {
            this.pageViewsByName.put(filename, targetPage);
        }
        JsonObject pageDef;
        try {
            File pageFile;
            // Non-bundle pages are read through getPageFile and bundle pages through
            // resolveFilePath. A missing srcLocation makes the comparison throw, and that also
            // leads to the fallback read below.
            if (!src.equalsIgnoreCase("bundle"))
                pageFile = PageUtils.getPageFile(this.context, paramsDef, false);
            else
                pageFile = PageUtils.resolveFilePath(this.context, paramsDef, false);
            if (pageFile == null) {
                return false;
            }
            pageDef = (JsonObject) JsonParser.parse(pageFile);

        } catch (Exception e) {
            LogUtil.logException(e);
            // The fallback resolves the path with true. A missing file is logged as a file error,
            // and any failure here returns false.
            try {
                pageDef = (JsonObject) JsonParser.parse(PageUtils.resolveFilePath(this.context, paramsDef, true));
            } catch (FileNotFoundException e7) {
                LogUtil.logFileError(e7);
                return false;
            } catch (Exception ex) {
                LogUtil.logException(ex);
                return false;
            }
        }
        String message;
        if (pageDef != null) {
            String pageTypeName = "BaseView";
            if (pageDef.containsKey("viewType")) {
                pageTypeName = ((StringValue) pageDef.get("viewType")).toString();
            }
            int pageType = 0;
            // A missing viewType is read as "BaseView", which maps to 0 as in
            // loadPageDefinition.
            if (pageTypeName.contentEquals("ScrollView")) {
                pageType = 1;
            } else if ((pageTypeName.contentEquals("PageScrollView"))) {
                pageType = 2;
            } else if ((pageTypeName.contentEquals("DbPageScrollView"))) {
                pageType = 3;
            } else if ((pageTypeName.contentEquals("SplitView"))) {
                pageType = 4;
            } else {
                pageType = 0;
            }
            buildPage(paramsDef, pageDef, pageType, targetPage, null);
            int a = PageUtils.parseColor((JsonObject) pageDef.get("TabTintColor"), Color.LTGRAY);
            targetPage.setTabBarColor(a);

            // The page's entry in pageViews is replaced with the newly built page.
            if (this.pageViews.containsKey(filename)) {
                this.pageViews.remove(filename);
            }
            pageViews.put(filename, targetPage);
            LogUtil.debug("pagetrace", "page : " + targetPage.getPageTitle() + " is created");
            message = "page : " + PageUtils.getFormValue(paramsDef, "filename") + " is created";
        } else {
            message = "page is not created";
        }
        LogUtil.debug("pagetrace", message);
        this.busy = false;
        return true;
    }

    /**
     * pageSpec is the page spec handed to the download; loadedDef is the result that the loader
     * thread polls. It stays null until doInBackground parses a definition.
     */
    public class PageLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written by the background thread and read by the polling loop in the load methods.
         */
        public JsonObject loadedDef;
        private JsonObject pageSpec;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A parse or download failure is swallowed, so loadedDef stays null and the poller
                // times out.
                JsonObject tmpPageDef = (JsonObject) JsonParser.parse(PageUtils.getDownloadFile(AppMgr.getInstance().getContext(), this.pageSpec));
                // A null parse result leaves loadedDef null, just as a failure does.
                if (tmpPageDef != null) this.loadedDef = tmpPageDef;
            } catch (Exception e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        public void setPageDef(JsonObject pageDef) {
            this.pageSpec = pageDef;
        }
    }

    /**
     * Adds a stack, an empty page and the registry entries for each tab from startIndex to the end
     * of tabDefs. Only the tab at startIndex gets a tab spec, added to the current tabHost.
     */
    public void createTabPages(int startIndex) {

        for (int i = startIndex; i < tabDefs.length; i++) {
            currentStack = new Stack<PageContext>();

            JsonObject tabDefinedFile = (JsonObject) ((JsonObject) tabDefs[i]).get("deffile");
            if (AppMgr.getInstance().getBuilderMode() == 1)
                tabDefinedFile = PageFileResolver.getInstance().resolveFile(tabDefinedFile);
            StringValue filename = (StringValue) tabDefinedFile.get("filename");
            this.afterViewShown.put(filename.toString(), false);
            this.beforeViewShown.put(filename.toString(), false);
            if (!this.pageNameList.contains(filename.toString())) {
                this.pageNameList.add(filename.toString());
            }

            PageContext tabPage = new PageContext(this.context);

            currentStack.push(tabPage);
            this.tabStacks.add(currentStack);
            this.pageViews.put(filename.toString(), tabPage);
            if (i == startIndex)
                addTabSpec(tabPage, i, tabDefinedFile, tabHost);
        }
    }

}
