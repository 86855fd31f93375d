/*
 * Runs two navigation actions described by a JSON task: opening another page with an optional
 * transition, and switching the selected tab of the root tab host. The task given to the
 * constructor is read by both transitionTo and switchTab, which return 1 when the move happens and
 * -1 when it is refused or fails. transitionTo picks the target file description, refuses the
 * current page, the parent page or a "filenotexist" target, records whether data carries over,
 * then hands the page to PageNavigator. switchTab finds the tab index, makes sure its page exists,
 * selects it and then runs handleResetEvent to replay the cached actions of the page now shown.
 */
package com.beldevio.android.appexe.Actions;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TabHost;

import com.beldevio.android.appexe.UIParts.MobPageScrollView;
import com.beldevio.android.appexe.core.EntryCache;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.pages.PageFileResolver;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.ViewTransitions;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;

public class TransitionAction {
    /**
     * Task dictionary held for the life of the action; every key read below ("file", "transition",
     * "tab", "resetEvent" and so on) comes from it.
     */
    private JsonObject fileDict;
    /**
     * Page ID passed to showPageWithTransition; transitionTo sets it from "viewPage" or falls back
     * to the current page's ID.
     */
    private String viewPageId;
    /**
     * Only assigned when the task has a "transition" key, so it stays null otherwise and
     * transitionTo then takes the automatic path; as a field it also keeps a value set by an
     * earlier call on the same instance.
     */
    private String transitionName;

    // To transition to specific pages or tab
    public TransitionAction(JsonObject task) {
        fileDict = task;
    }

    /**
     * Replays cached actions only when "resetEvent" reads "true" in any letter case: the done
     * actions for the current page always, and the active actions as well unless isResetEvent is
     * true; switchTab passes true for a page it has just loaded, so that page runs only its done
     * actions.
     */
    private void handleResetEvent(boolean isResetEvent) {
        String resetEventExists = "";
        try {
            // Any exception while reading the key leaves the empty string, which skips the reset
            // entirely.
            resetEventExists = fileDict.get("resetEvent").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (resetEventExists != null && resetEventExists.equalsIgnoreCase("true")) {

            PageContext curpage= PageUtils.getCurrentPage();
            // Cached actions are keyed by the current page's name, so they must have been stored
            // under that same name.
            ActionList actions = EntryCache.getInstance().getDone(curpage.getPageName());
            if(actions!=null && actions.size()>0)
            {
                ActionExecutor ae = new ActionExecutor(actions);
                ae.execute();
            }

            if (!isResetEvent) {
                actions = EntryCache.getInstance().getActive(curpage
                        .getPageName());
                if (actions != null && actions.size() > 0) {

                    ActionExecutor ae = new ActionExecutor(actions);
                    ae.execute();
                }
            }
        }
    }

    /**
     * The fileName argument is only compared with "View", which turns on the check that refuses a
     * move back to the parent page.
     */
    public int transitionTo(String fileName) {

        if (fileDict.containsKey("transition")) {
            transitionName = PageUtils.getFormValue(fileDict, "transition");
        }

        if (fileDict.containsKey("viewPage")) {
            viewPageId = PageUtils.getFormValue(fileDict, "viewPage");
        } else {
            viewPageId = PageUtils.getCurrentPage().getPageID();
        }

        JsonObject dicObject = null;
        // With "pageName" present, the target name ("targetPage", or pageName itself) is written
        // into the task's own "file" object; for example pageName "Home" with no targetPage sets
        // filename to "Home".
        if (fileDict.containsKey("pageName")) {
            String pgName = PageUtils.getFormValue(fileDict, "pageName");
            String tgPgName = null;
            if (fileDict.containsKey("targetPage")) {
                tgPgName = PageUtils.getFormValue(fileDict, "targetPage");
            } else {
                tgPgName = pgName;
            }
            dicObject = (JsonObject) fileDict.get("file");
            dicObject.put("filename", new StringValue(tgPgName));
        } else {
            dicObject = (JsonObject) fileDict.get("file");
        }
        if (dicObject == null) {
            LogUtil.debug("view", "Error : fileDictionary is null ");
            return -1;
        }
        // In builder mode 1 the file description is swapped for the one PageFileResolver returns,
        // so the checks below run on the resolved object.
        if(AppMgr.getInstance().getBuilderMode() == 1)
            dicObject = PageFileResolver.getInstance().resolveFile(dicObject);
        LogUtil.verbose("alden",
                "pageTransition to : " + PageUtils.getFormValue(dicObject, "filename"));
        // A null resolved object, or one without "filename", ends here with -1.
        if (dicObject != null && dicObject.containsKey("filename")) {
            // Names are compared ignoring case against the navigator's current node; a match means
            // the target is already shown and returns -1 below.
            if (!PageUtils.getFormValue(dicObject, "filename").equalsIgnoreCase(
                    PageNavigator.getInstance().getCurrentNode().getName())) {
                if (fileName.equalsIgnoreCase("View")) {
                    // Going to the previous node's page is refused only for "View" callers, so
                    // other callers may still reach the parent page through this method.
                    if ((PageNavigator.getInstance().getCurrentNode().getPrevious() != null)
                            && (PageUtils.getFormValue(dicObject, "filename")
                            .equalsIgnoreCase(PageNavigator.getInstance()
                                    .getCurrentNode().getPrevious().getName()))) {
                        LogUtil.verbose("view",
                                "Error : pagetransition GTC for Parent Page");
                        return -1;
                    }
                }
                // The "filenotexist" filename marks a target that cannot be opened, so the move is
                // refused with -1.
                if (PageUtils.getFormValue(dicObject, "filename").equalsIgnoreCase(
                        "filenotexist")) {
                    LogUtil.debug("alden", "(MobUtils.getString(fileDict, "
                            + PageUtils.getFormValue(dicObject, "filename")
                            + ").equalsIgnoreCase(filenotexist)");
                    return -1;
                }

                // "transferData" is tried as a NumberValue first; if that cast or call throws, the
                // catch reads it as a StringValue and accepts "true" in any case.
                try {
                    NumberValue transferDataBln = (NumberValue) fileDict
                            .get("transferData");
                    if (transferDataBln.boolValue()) {
                        PageNavigator.getInstance().setShouldTransferData(
                                PageUtils.getFormValue(dicObject, "filename"), true);
                    } else {
                        PageNavigator.getInstance().setShouldTransferData(
                                PageUtils.getFormValue(dicObject, "filename"), false);
                        LogUtil.verbose("alden",
                                "pageTransition to without transfer data ");
                    }
                } catch (Exception e) {
                    // Unlike the numeric branch, a value that is not "true" here does not call
                    // setShouldTransferData, so any earlier setting for this page stays as it was.
                    StringValue transferDataStr = (StringValue) fileDict
                            .get("transferData");
                    if (transferDataStr != null && transferDataStr.toString().equalsIgnoreCase("true")) {
                        PageNavigator.getInstance().setShouldTransferData(
                                PageUtils.getFormValue(dicObject, "filename"), true);
                    } else {
                        LogUtil.verbose("alden",
                                "pageTransition to without transfer data ");
                    }
                }
                // Without a named transition the path depends on whether the target page is
                // already among the navigator's page views.
                if (transitionName == null) {
                    //Applying transitions automatically
                    if (!PageNavigator.getInstance().getPageViews()
                            .containsKey(dicObject.get("filename").toString())) {
                        // Target not built yet: when the current page is a PageScrollView, the
                        // layout on its visible pager item is cached for transfer under the target
                        // filename before the new page is shown.
                        PageContext currentPage = (PageContext) PageNavigator.getInstance()
                                .getPageViews()
                                .get(PageUtils.getCurrentPage().getPageName());
                        if (currentPage.getPageType().equalsIgnoreCase("PageScrollView")) {

                            MobPageScrollView scrollViewPage = (MobPageScrollView) currentPage
                                    .getPageView().getChildAt(0);
                            int currentScrollView = scrollViewPage.viewPager.getCurrentItem();
                            PageContext currentlayout = MobPageScrollView.pageMap.get(scrollViewPage.getPageName(currentScrollView));
                            if (currentlayout != null) {
                                PageNavigator.getInstance().cachePageForTransfer(
                                        PageUtils.getFormValue(dicObject, "filename"),
                                        currentlayout);

                            }
                        }

                        // This branch passes the current page's name, not viewPageId, as the page
                        // argument to showPageWithTransition.
                        PageNavigator.getInstance().showPageWithTransition(dicObject,
                                transitionName, PageUtils.getCurrentPage()
                                        .getPageName());
                    } else {
                        // When pages are used as TransitionPages in any App
                        // Need to refresh
                        boolean currentPageMPS = ((PageContext) PageNavigator
                                .getInstance()
                                .getPageViews().get(
                                        dicObject.get("filename").toString())).getPageScrollView();
                        if (currentPageMPS) {
                            // The page is taken to sit three parents below its MobPageScrollView;
                            // data is handed straight to that scroll view and no transition is
                            // shown.
                            MobPageScrollView scrollViewPage = ((MobPageScrollView) ((PageContext) PageNavigator
                                    .getInstance()
                                    .getPageViews()
                                    .get(dicObject.get("filename").toString()))
                                    .getParent().getParent().getParent());
                            scrollViewPage.transferPageData(dicObject);
                            return 1;
                        } else {
                            PageNavigator.getInstance().showPageWithTransition(dicObject,
                                    transitionName, viewPageId);
                        }
                    }

                } else {
                    // A named transition always goes through the navigator with viewPageId,
                    // whether or not the target already exists.
                    PageNavigator.getInstance().showPageWithTransition(dicObject,
                            transitionName, viewPageId);
                }
                return 1;
            } else {
                LogUtil.verbose("view", "Error : pagetransition on same page ");
                return -1;
            }
        } else {
            LogUtil.debug("view", "Error : filename is empty "
                    + PageUtils.getFormValue(dicObject, "filename"));
            return -1;
        }
    }

    /**
     * Returns -1 unless the root page view is a TabHost and the task has a "tab" key; the index
     * comes from a "tabPageid" match when one is found, otherwise from "tab".
     */
    public int switchTab() {
        TabHost th;
        int index = 0;
        // Set when the tab was found through "tabPageid"; then "tab" does not override the index
        boolean refreshSibling = false;
        try {
            // equals on the class, not instanceof, so a subclass of TabHost at the root also ends
            // with -1.
            if (!(PageNavigator.getInstance().getPageViews().get(PageNavigator.getInstance().getRootNode().getName()).getClass()
                    .equals(TabHost.class))) {
                return -1;
            }
            // The tab host itself is fetched under the fixed key "TopPage" rather than the root
            // node's name.
            th = (TabHost) PageNavigator.getInstance().getPageViews().get("TopPage");
            if (fileDict.containsKey("tabPageid")) {

                // "tabPageid" may be numeric or a numeric string; a string that does not parse
                // throws to the outer catch and the method returns -1.
                int nTabPageId = -1;
                try {
                    nTabPageId = ((NumberValue) fileDict.get("tabPageid")).intValue();
                } catch (Exception e) {
                    nTabPageId = Integer.parseInt(fileDict.get("tabPageid").toString());
                }
                try {
                    ActionList arrtabs = AppMgr.getInstance().getPreActions();
                    // Matches each pre-action's deffile filename against "page_" plus the ID, e.g.
                    // ID 7 matches "page_7"; index becomes that list position, and when several
                    // match the last one wins.
                    for (int a = 0; a < arrtabs.size(); a++) {
                        if (((JsonObject) ((JsonObject) arrtabs.get(a))
                                .get("deffile")).get("filename").toString().equalsIgnoreCase("page_" + nTabPageId)) {
                            index = a;
                            refreshSibling = true;
                            LogUtil.debug("tabPageid-value", index + " :: " + ((JsonObject) ((JsonObject) arrtabs.get(a))
                                    .get("deffile")).get("filename").toString());
                        }
                    }
                } catch (Exception ex) {
                    // A failure during the scan is only logged; index then keeps whatever it held,
                    // 0 if nothing matched.
                    LogUtil.debug("tabPageid-value-exception", ex.getMessage());
                }
            }
            if (fileDict.containsKey("tab")) {
                Animation tabanimation = null;
                // An animation is loaded only when "animationType" is present and not blank.
                if ((fileDict.get("animationType") != null)
                        && !fileDict.get("animationType").toString().trim()
                        .equalsIgnoreCase("")) {
                    tabanimation = ViewTransitions.loadAnimation(fileDict
                            .get("animationType").toString());
                }

                // A numeric "tab" takes this branch; any other value type goes to the string
                // branch further down.
                if (fileDict.get("tab").getClass().equals(NumberValue.class)) {
                    if (!refreshSibling) {
                        index = ((NumberValue) fileDict.get("tab")).intValue();
                    }
                    // Before the tabs are ready, each tab page is built lazily the first time its
                    // index is chosen, and selectedViewIds records which indexes already exist.
                    if (!PageNavigator.tabsReady) {
                        boolean selectedView = AppExeMain.getInstance().selectedViewIds.contains(index);
                        if (!selectedView) {
                            PageNavigator.getInstance().createTabPages(index);
                            AppExeMain.getInstance().selectedViewIds.add(index);
                        }
                    }

                    // tabDefs is indexed directly, so an index outside its range throws and the
                    // outer catch returns -1.
                    JsonObject tabitem = (JsonObject) ((JsonObject) PageNavigator.tabDefs[index]).get("deffile");
                    StringValue filename = (StringValue) tabitem.get("filename");
                    boolean isNewPage = false;

                    // With a saved scroll position for a page already loaded, the matching child
                    // of the tab content is resized to that saved height; a page with no loaded
                    // view is built fresh below and counted as new.
                    if (PageNavigator.getInstance().scrollPositions != null && PageNavigator.getInstance().scrollPositions.containsKey(filename.toString().trim())) {
                        if (PageNavigator.getInstance().getPageViewsByName().containsKey(filename.toString().trim())) {
                            if (PageNavigator.getInstance().getPageViews().containsKey(filename.toString().trim())) {
                                for (int i = 0; i < th.getTabContentView().getChildCount(); i++)
                                {
                                    if (((PageContext) th.getTabContentView().getChildAt(i)).getPageName().equalsIgnoreCase(filename.toString())) {

                                        PageContext pageLayout = ((PageContext) th.getTabContentView().getChildAt(i));
                                        String pageName = pageLayout.getPageName();
                                        if (PageNavigator.getInstance().scrollPositions != null && PageNavigator.getInstance().scrollPositions.containsKey(pageName)) {
                                            int newheight = PageNavigator.getInstance().scrollPositions.get(pageName);
                                            LogUtil.debug("NEWHEIGNT-DISPLAYED", pageName + " :: " + newheight);
                                            pageLayout.resizeToHeight(newheight);
                                        }

                                        break;
                                    }
                                }
                            }
                        }
                    } else if (!PageNavigator.getInstance().getPageViewsByName().containsKey(filename.toString().trim())) {
                        PageContext pageLayout = new PageContext(AppExeMain.getInstance());
                        PageNavigator.getInstance().loadPageView(tabitem, pageLayout);
                        isNewPage = true;
                    }

                    // The tab selected before the switch, handed to selectTab afterwards.
                    int currentTab = th.getCurrentTab();

                    View theView;
                    // Once tabs are ready the index is the tab position itself.
                    if (PageNavigator.tabsReady) {
                        th.setCurrentTab(index);
                        if (th.getCurrentView() != null && tabanimation != null) {
                            theView = th.getCurrentView();
                            ViewTransitions.playAnimation(theView, tabanimation);
                        }
                    } else {
                        // Before that, the position is the order in which the index was added to
                        // selectedViewIds; e.g. if tabs 3 and then 1 were built, index 1 sits at
                        // position 1.
                        int nPos = AppExeMain.getInstance().selectedViewIds.indexOf(index);
                        th.setCurrentTab(nPos);

                        if (th.getCurrentView() != null && tabanimation != null) {
                            // This branch animates the tab indicator view from getCurrentTabView,
                            // not the content view.
                            theView = th.getCurrentTabView();
                            ViewTransitions.playAnimation(theView, tabanimation);
                        }
                    }

                    // For certain app or project names the navigation stack is popped to the root
                    // instead of calling selectTab with the previous tab.
                    if((AppMgr.getInstance().getAppName().toLowerCase().contains("acmeorchard") || AppMgr.getInstance().getAppName().toLowerCase().contains("acmepower")) || AppMgr.getInstance().getProjectName().toLowerCase().contains("acmeorchard")) {
                        PageNavigator.getInstance().popToRootIfDifferent(false);
                    }
                    else
                        PageNavigator.getInstance().selectTab(currentTab);
                    // RESET THE DIALOG ELEMENTS on Switch TAB
                    try {
                        // Dialog combos on the page now shown are reset; a failure is logged and
                        // does not stop the switch.
                        PageUtils.resetDialogCombos(PageUtils.getCurrentPage());
                    } catch (Exception e) {
                        LogUtil.debug("Dialog reset", e.getMessage());
                    }
                    //*** Library Reset Event Handler
                    handleResetEvent(isNewPage);
                    // handleResetEvent has just run with isNewPage, so a freshly built tab page
                    // replays its done actions but not its active ones.
                    return 1;
                } else {

                    // A string tab may hold date placeholders, resolved against the current page's
                    // data before being parsed; a value that is not an integer throws and ends
                    // with -1.
                    String tabName = PageUtils.getFormValue(fileDict, "tab");
                    if (PageUtils.containsDatePlaceholder(tabName) && PageUtils.getCurrentPage() != null) {
                        tabName = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), tabName, null);
                    }
                    if (!refreshSibling) {
                        index = Integer.parseInt(tabName);
                    }
                    // The index is checked against the tab widget's child count before the tab is
                    // selected.
                    if (index <= th.getTabWidget().getChildCount()) {
                        th.getCurrentTab();
                        th.setCurrentTab(index);
                        if (th.getCurrentView() != null && tabanimation != null) {
                            ViewTransitions.playAnimation(th.getCurrentTabView(), tabanimation);
                        }
                        PageNavigator.getInstance().popToRootIfDifferent(false);
                        handleResetEvent(false);
                        return 1;
                    }
                    return -1;
                }
            } else {
                // Without a "tab" key nothing is switched, even when "tabPageid" found a match.
                return -1;
            }
        } catch (Exception e) {
            // Any exception in the switch, such as a failed cast or parse, is logged and reported
            // as -1.
            LogUtil.logException(e);
            return -1;
        }

    }
}
