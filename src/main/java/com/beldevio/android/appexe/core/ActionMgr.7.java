package com.beldevio.android.appexe.core;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import androidx.recyclerview.widget.RecyclerView;
import cache.CacheEntry;
import com.beldevio.android.appexe.Actions.TransitionAction;
import com.beldevio.android.appexe.Actions.ViewActionRunner;
import com.beldevio.android.appexe.UIParts.ListFactory.DBListView;
import com.beldevio.android.appexe.UIParts.MobGadget;
import com.beldevio.android.appexe.UIParts.MobPageOverlay;
import com.beldevio.android.appexe.UIParts.MobPageScrollView;
import com.beldevio.android.appexe.UIParts.MobTileList;
import com.beldevio.android.appexe.UIParts.RecyclerView.MobRecycleView;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.core.pages.SplitPageLayout;
import com.beldevio.android.appexe.utils.AnimationSettings;
import com.beldevio.android.appexe.utils.LogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import json.ActionList;
import json.JsonObject;
import json.StringValue;
import scanner.QrScanner;
import app.sound.SoundManager;
import app.sync.DatabaseSynchronizer;

public final class ActionMgr {
  public static ActionList backAction;
  public static ActionList dataList;
  public static QrScanner currentSession;
  public static String currentPageKey;
  public static View currentPageView;
  public static View currentContentView;
  public static String cameraSide;
  public static JsonObject lastActionData;
  public static JsonObject previousActionData;
  public static DatabaseSynchronizer currentEvaluator = null;
  public static boolean selectTabActive = false;
  public static PageLayout activePage = null;
  public ActionList currentActions;
  public ActionList queuedActions;
  public ArrayList<View> selectedMediaViews;
  public JsonObject extraData;
  private ActionHost actionHost;
  private HashMap<String, RemoteActionsCallback> remoteCallbacks;
  private HashMap<String, JsonObject> actionDataMap;
  private AnimationDrawable animation;
  private Dialog activeDialog;
  private String lastResponse;
  private String pageKeyPath;
  /**
   * The no-argument Handler binds to the Looper of the thread that constructs this object, so that
   * thread needs a Looper.
   */
  final   Handler mainHandler = new Handler();
  public boolean busy = false;
  public String mediaType = "image";
  public String fileType = "";
  Runnable pendingRunnable = null;
  PageLayout currentPage = null;
  private HashMap<String, CacheEntry> resultCache = new HashMap<>();
  private boolean loading = false;

  /**
   * Dispatches one action by name and returns its result code. Most names are matched ignoring
   * case, but resetViewData, popViewController, popToRootViewController and finishModalWindow must
   * match case exactly. Unknown names return -1.
   */
  public int handleAction(String actionName, JsonObject header, JsonObject restParams) {
    PageLayout view1;
    String targetPage;
    JsonObject actionData = header;
    // The target page is resolved first from the by-name map and then by findPageView. Pages from
    // MobGadget are used only when both give null and the name contains "gadget". Without a
    // targetPage entry, targetPage is "" and view1 is null.
    if (header.has("targetPage")) {
      targetPage = PageUtils.getFormValue(header, "targetPage");
      try {
        if (PageNavigator.getInstance().getPageViewsByName().containsKey(targetPage)) {
          view1 = (PageLayout) PageNavigator.getInstance().getPageViewsByName().get(targetPage);
        } else {
          view1 = PageUtils.findPageView(targetPage);
        }
      } catch (Exception e) {
        view1 = PageUtils.findPageView(targetPage);
      }
      if (view1 == null && targetPage.contains("gadget")) {
        view1 = (PageLayout) MobGadget.getPages().get(targetPage);
      }
    } else {
      targetPage = "";
      view1 = null;
    }
    if (actionName.equalsIgnoreCase("View") || actionName.equalsIgnoreCase("TransitToSiblingView")) {
      selectTabActive = false;
      AppMgr.getInstance().reset();

      // Close the sidebar before transitioning to a new view.
      try {
        if (PageUtils.getCurrentPage().drawerLayout.isDrawerOpen(PageUtils.getCurrentPage().drawerList)) {
          PageUtils.getCurrentPage().drawerLayout.closeDrawer(PageUtils.getCurrentPage().drawerList);
        }
      } catch (Exception ignored) {}

      // view1 may be null here, and the resulting exception is caught so that the transition still
      // proceeds.
      try {
        SplitPageLayout.lastPageFile = actionName;
        if (actionName.equalsIgnoreCase("TransitToSiblingView")) {
          String siblingKey = PageUtils.getFormValue(header, "pageName");
          PageLayout p = (PageLayout) PageNavigator.getInstance().getPageViews().get(siblingKey);
          for (String key : SplitPageLayout.splitPages.keySet()) {
            if (SplitPageLayout.splitPages.containsValue(p)) {
              SplitPageLayout.lastPageId = key;
            }
          }
        }
        // Close the sidebars of the current and the target page.
        PageUtils.getCurrentPage().drawerLayout.closeDrawers();
        view1.drawerLayout.closeDrawers();
      } catch (Exception ex) {/**/}

      // If reading animationType fails for any reason, the transition runs with "none".
      try {
        AnimationSettings.animationType = header.get("animationType").toString();
      } catch (Exception e) {
        AnimationSettings.animationType = "none";
        LogUtil.logException(e);
      }
      saveLastActionData(header);
      return new TransitionAction(header).transitionTo(actionName);
    } else if (actionName.equalsIgnoreCase("SelectTab")) {
      selectTabActive = true;
      busy = false;
      AppMgr.getInstance().reset();
      // Close the sidebar before transitioning to a new view.
      try {
        if (PageUtils.getCurrentPage().drawerLayout.isDrawerOpen(PageUtils.getCurrentPage().drawerList)) {
          PageUtils.getCurrentPage().drawerLayout.closeDrawer(PageUtils.getCurrentPage().drawerList);
        }
      } catch (Exception e) {
      }

      // Close the sidebars of the current and the target page.
      try {
        PageUtils.getCurrentPage().drawerLayout.closeDrawers();
        view1.drawerLayout.closeDrawers();
      } catch (Exception ex) {
      }
      // Dismiss any overlay still showing on the current page.
      try {
        if (PageUtils.getCurrentPage().pageOverlays != null) {
          for (Map.Entry<String, MobPageOverlay> pageOverlay : PageUtils.getCurrentPage().pageOverlays.entrySet()) {
            if (pageOverlay.getValue().isShowing())
              pageOverlay.getValue().dismiss();
          }
        }
      } catch (Exception e) {
        LogUtil.logException(e);
      }
      saveLastActionData(header);
      return new TransitionAction(header).switchTab();
    } else if (actionName.equalsIgnoreCase("setParentData")) {

      if (PageUtils.getCurrentPage() != null) {
        return new ViewActionRunner(header, PageUtils.getCurrentPage()).setParentData();
      } else
        return -1;

    } else if (actionName.equalsIgnoreCase("setViewData")) {
      // Check to see if passed SendTo Page name is an arithmetic evaluation
      if (header.has("targetPage") && targetPage.contains("[") && targetPage.contains("]")) {
        JsonObject pageMapData = PageUtils.getCurrentPage().getPageData();
        String tokens[] = targetPage.split("\\[");
        targetPage = "";
        for (int i = 0; i < tokens.length; i++) {
          if (tokens[i].indexOf("]") > -1) {
            String fieldName = tokens[i].substring(0, tokens[i].indexOf("]"));
            if (pageMapData.has(fieldName)) {
              targetPage += pageMapData.get(fieldName).toString() + tokens[i].substring(tokens[i].indexOf("]") + 1);
            }
          } else {
            targetPage += tokens[i];
          }
        }
        // Resolve a page title to its page id.
        HashMap<String, ViewGroup> map = PageNavigator.getInstance().getPageViews();
        int count = map.size();
        Iterator<Map.Entry<String, ViewGroup>> iter = map.entrySet().iterator();
        while (iter.hasNext() && count > 0) {
          Map.Entry<String, ViewGroup> entry = iter.next();
          Class<? extends ViewGroup> c = entry.getValue().getClass();
          if (c.equals(PageLayout.class)) {
            PageLayout p = (PageLayout) entry.getValue();
            if (p != null && p.getPageTitle() != null) {
              if (p.getPageTitle().equalsIgnoreCase(targetPage)) {
                LogUtil.debug("SetVIEWData", p.getPageID());
                targetPage = p.getPageID();
                break;
              }
            }
          }
          count--;
        }
        // The page is resolved again with the substituted name, using the same order as at the top
        // of the method.
        try {
          if (PageNavigator.getInstance().getPageViewsByName().containsKey(targetPage)) {
            view1 = (PageLayout) PageNavigator.getInstance().getPageViewsByName().get(targetPage);
          } else {
            view1 = PageUtils.findPageView(targetPage);
          }
        } catch (Exception e) {
          view1 = PageUtils.findPageView(targetPage);
        }
        if (view1 == null && targetPage.contains("gadget")) {
          view1 = (PageLayout) MobGadget.getPages().get(targetPage);
        }
      }
      if (view1 != null && view1.getPageID() != null) {
        JsonObject data = actionData.copy();
        if (PageUtils.getCurrentPage() != null) {
          // When the target is another page and not a gadget, the value is resolved against the
          // current page, or against its row-click data when a value is given and row-click data
          // exists, not against the target page.
          if (!view1.getPageID().equalsIgnoreCase(PageUtils.getCurrentPage().getPageID()) && !targetPage.contains("gadget")) {
            JsonObject currentdata = PageUtils.getCurrentPage().getPageData();
            String value = PageUtils.getFormValue(data, "value");
            String targetView = PageUtils.getFormValue(data, "name");
            String returnData;
            if (value != null && hasRowClickData() && PageUtils.getCurrentPage().getRowClickPageData() != null) {
              returnData = PageUtils.resolveValue(PageUtils.getCurrentPage().getRowClickPageData(), value, null);
            } else {
              returnData = PageUtils.resolveFormula(currentdata, value, new JsonObject(), false);
            }
            String saveToFields = targetView;
            // A target field name containing brackets is resolved against the current page's data,
            // and the resolved name is written back into the action data.
            if (saveToFields.contains("[") && saveToFields.contains("]")) {
              saveToFields = PageUtils.resolveFormula(currentdata, saveToFields, new JsonObject(), false);
              data.put("name", new StringValue(saveToFields));
            }
            // An empty value is taken from the page shown in the scroll view.
            PageLayout pagelayout=(PageLayout) PageNavigator.getInstance().getPageViews().get(PageUtils.getCurrentPage().getPageName());
            if(returnData.equalsIgnoreCase("") && pagelayout.getPageType().equalsIgnoreCase("PageScrollView")){
              MobPageScrollView pageSV=(MobPageScrollView) pagelayout.getPageView().getChildAt(0);
              int position=pageSV.viewPager.getCurrentItem();
              String viewPagerPageName=pageSV.getPageName(position);
              PageLayout pageLayout=MobPageScrollView.pageMap.get(viewPagerPageName);
              if(pageLayout!=null){
                returnData = PageUtils.resolveFormula(pageLayout.getPageData(), value, new JsonObject(), false);
              }
            }
            JsonObject reST = restParams.copy();
            JsonObject qdt = (JsonObject) reST.get("params");
            // The unresolved value is copied into the request parameters only when it is not
            // blank, so a blank value leaves the original params value in place.
            if (value != null && !value.trim().equalsIgnoreCase("")) {
              qdt.put("value", new StringValue(value));
            }
            reST.put("params", qdt);
            // The resolved value replaces "value" only when it differs from the raw text. When
            // they match, the data is passed through unchanged.
            if (returnData != null && !returnData.equalsIgnoreCase(value)) {
              data.set(new StringValue(returnData), "value");
              int result = new ViewActionRunner(data, view1).setMainValue();
              // A result of 444 parks the request with ActionQueue.addWaiting under the key page
              // id + "-" + field name, for example "page3-txtName". Any other result is returned
              // as it is.
              if (result == 444) {
                String name = PageUtils.getFormValue(data, "name");
                ActionQueue.getInstance().addWaiting(view1.getPageID() + "-" + name, reST);
              }
              return result;
            } else {
              int result = new ViewActionRunner(data, view1).setMainValue();
              if (result == 444) {
                String name = PageUtils.getFormValue(data, "name");
                ActionQueue.getInstance().addWaiting(view1.getPageID() + "-" + name, reST);
              }
              return result;
            }
          } else {
            int result = new ViewActionRunner(data, view1).setMainValue();
            if (result == 444) {
              String name = PageUtils.getFormValue(data, "name");
              LogUtil.debug("ACTION_COMBO", name);
              JsonObject sentData = restParams.copy();
              sentData.put("params", (JsonObject) sentData.get("params"));
              ActionQueue.getInstance().addWaiting(view1.getPageID() + "-" + name, sentData);
            }
            return result;
          }
        } else {
          return new ViewActionRunner(data, view1).setMainValue();
        }
      } else {
        // If no target view is found, the value is resolved now against the current page and the
        // request is queued by target page name, to be applied later by ActionQueue.
        JsonObject restData = restParams.copy();
        JsonObject params = (JsonObject) restData.get("params");
        String v = new ViewActionRunner(header, PageUtils.getCurrentPage()).resolveValue(hasRowClickData());
        PageLayout pagelayout=(PageLayout) PageNavigator.getInstance().getPageViews().get(PageUtils.getCurrentPage().getPageName());
        if(v.equalsIgnoreCase("") && pagelayout.getPageType().equalsIgnoreCase("PageScrollView")){
          MobPageScrollView pageSV=(MobPageScrollView) pagelayout.getPageView().getChildAt(0);
          int position=pageSV.viewPager.getCurrentItem();
          String viewPagerPageName=pageSV.getPageName(position);
          PageLayout pageLayout=MobPageScrollView.pageMap.get(viewPagerPageName);
          if(pageLayout!=null){
            v = new ViewActionRunner(header, pageLayout).resolveValue(loading);
          }
        }
        if (v != null && !v.trim().equalsIgnoreCase("")) {
          params.put("value", new StringValue(v));
        }
        restData.put("params", params);
        ActionQueue.getInstance().addQueued(targetPage, restData);
      }
    } else if (actionName.equalsIgnoreCase("appendString")) {
      // appendString returns 1 when the request is queued because the target page is not found.
      if (view1 != null && view1.getPageID() != null) {
        JsonObject data = header.copy();
        return new ViewActionRunner(data, view1).appendString();
      } else {
        JsonObject restData = restParams.copy();
        JsonObject params = (JsonObject) restData.get("params");
        String v = new ViewActionRunner(header, PageUtils.getCurrentPage()).resolveValue(false);
        if (v != null) {
          params.put("value", new StringValue(v));
        }
        restData.put("params", params);
        ActionQueue.getInstance().addQueued(targetPage, restParams);
      }
      return 1;
    } else if (actionName.equalsIgnoreCase("deleteLastOneCharacter")) {
      // Returns 2 when the target page is not found and the request has been queued.
      if (view1 != null && view1.getPageID() != null) {
        return new ViewActionRunner(header, view1).removeCharacter();
      } else {
        ActionQueue.getInstance().addQueued(targetPage, restParams);
        return 2;
      }
    } else if (actionName.equalsIgnoreCase("clearString")) {
      // Returns 2 when the target page is not found and the request has been queued.
      if (view1 != null && view1.getPageID() != null) {
        return new ViewActionRunner(header, view1).clearString();
      } else {
        ActionQueue.getInstance().addQueued(targetPage, restParams);
        return 2;
      }
    } else if (actionName.equalsIgnoreCase("calculate")) {
      // calculate resolves its value against the current page only when the target is a different
      // page that is not a gadget.
      if (view1 != null && view1.getPageID() != null) {
        if (PageUtils.getCurrentPage() != null) {
          if (!view1.getPageID().equalsIgnoreCase(PageUtils.getCurrentPage().getPageID()) && !targetPage.contains("gadget")) {
            String value = PageUtils.getFormValue(actionData, "value");
            String returnData;
            JsonObject currentdata;
            if (targetPage.equalsIgnoreCase(view1.getPageID()) && AppMgr.getInstance().getAppName().toLowerCase().contains("sampleapp"))
              currentdata = view1.getPageData();
            else
              currentdata = PageUtils.getCurrentPage().getPageData();
            returnData = PageUtils.resolveFormula(currentdata, value, new JsonObject(), false);
            if (returnData != null && !returnData.equalsIgnoreCase(value)) {
              actionData.set(new StringValue(returnData), "value");
              int result = new ViewActionRunner(actionData, view1).calculate();
              return result;
            } else {
              return new ViewActionRunner(actionData, view1).calculate();
            }
          } else {
            return new ViewActionRunner(actionData, view1).calculate();
          }
        } else {
          return new ViewActionRunner(actionData, view1).calculate();
        }
      } else {
        // With no target view, the request is queued and the method falls through to return 1.
        JsonObject restData = restParams.copy();
        JsonObject params = (JsonObject) restData.get("params");
        String v = new ViewActionRunner(header, PageUtils.getCurrentPage()).getValue();
        if (v != null) {
          params.put("value", new StringValue(v));
        }
        restParams.put("params", params);
        ActionQueue.getInstance().addQueued(targetPage, restParams);
      }
    } else if (actionName.equalsIgnoreCase("TransitSidebar")) {
      try {
        String hideSidebarOnTransition = PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), "transitSidebarHide");
        // When transitSidebarHide is "true", a SplitView page toggles its drawer, while other
        // layouts can only close it. Without that flag, the sidebar is rebuilt before each
        // opening.
        if (hideSidebarOnTransition != null && hideSidebarOnTransition.equalsIgnoreCase("true")) {
          if (PageUtils.getCurrentPage().layoutType.equalsIgnoreCase("SplitView")) {
            if (!PageUtils.getCurrentPage().drawerLayout.isDrawerOpen(PageUtils.getCurrentPage().drawerList)) {
              PageUtils.getCurrentPage().drawerLayout.openDrawer(PageUtils.getCurrentPage().drawerList);
            } else {
              // Close the target page's sidebar.
              PageUtils.getCurrentPage().drawerLayout.closeDrawer((ScrollView) view1.drawerList);
            }
          } else {
            if (PageUtils.getCurrentPage().drawerLayout.isDrawerOpen(PageUtils.getCurrentPage().drawerList)) {
              PageUtils.getCurrentPage().drawerLayout.closeDrawer((ScrollView) view1.drawerList);
            }
          }
        } else {
          if (!PageUtils.getCurrentPage().drawerLayout.isDrawerOpen(PageUtils.getCurrentPage().drawerList)) {
            // Rebuild the sidebar content before opening the drawer.
            if (PageUtils.getCurrentPage().scrollLayout.getParent() != null) {
              ((RelativeLayout) PageUtils.getCurrentPage().scrollLayout.getParent())
                      .removeView(PageUtils.getCurrentPage().scrollLayout);
            }
            PageUtils.getCurrentPage().scrollLayout.removeAllViews();
            if (PageUtils.getCurrentPage().pageItems != null) {
              PageUtils.addViewsToLayout(PageUtils.getCurrentPage().pageItems,
                      PageUtils.getCurrentPage().scrollLayout);
            }
            PageUtils.getCurrentPage().footerLayout.addView(PageUtils.getCurrentPage().scrollLayout);
            // The keyboard is hidden so that it does not cover the sidebar as it opens.
            hideKeyboard(AppMgr.getInstance().getContext(), AppExeMain.getInstance().getCurrentFocus());
            // Open the drawer shortly after the layout has been rebuilt.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                PageUtils.getCurrentPage().drawerLayout.openDrawer(PageUtils.getCurrentPage().drawerList);
              }
            }, 20);
          } else {
            PageUtils.getCurrentPage().drawerLayout.closeDrawer(PageUtils.getCurrentPage().drawerList); // Close the drawer
          }
        }
      } catch (Exception e) {
        LogUtil.logException(e);
      }
      // TransitSidebar returns 1 even when an exception was caught and logged.
      return 1;
    } else if (actionName.equalsIgnoreCase("StrToHex")) {
      if (PageUtils.getCurrentPage() != null) {
        return new ViewActionRunner(header, view1).setEncodedText();
      } else
        return -1;
    } else if (actionName.equalsIgnoreCase("HexToStr")) {
      if (PageUtils.getCurrentPage() != null) {
        return new ViewActionRunner(header, view1).setDecodedText();
      } else
        return -1;
    } else if (actionName.compareTo("resetViewData") == 0) {
      try {
        lastResponse = null;
        if (actionData.has("targetPage")) {
          lastResponse = PageUtils.getFormValue(actionData, "targetPage");
        }
        try {
          if (PageNavigator.getInstance().getPageViewsByName().containsKey(targetPage)) {
            currentPage = (PageLayout) PageNavigator.getInstance().getPageViewsByName().get(targetPage);
          } else {
            currentPage = PageUtils.findPageView(targetPage);
          }
        } catch (Exception e) {
        }
        if (currentPage != null && currentPage.getPageID() != null) {
          // A saved scroll height for this page, stored by page name, is reapplied before the
          // refresh.
          if (PageNavigator.getInstance().scrollPositions != null) {
            if (PageNavigator.getInstance().scrollPositions.containsKey(currentPage.getPageName())) {
              int newHeight = PageNavigator.getInstance().scrollPositions.get(currentPage.getPageName());
              LogUtil.debug("NEWHEIGNT-DISPLAYED", currentPage.getPageName() + " :: " + newHeight);
              currentPage.resizeToHeight(newHeight);
            }
          }
          // Table pages other than DB and remote lists are refreshed in a posted runnable, so the
          // refresh runs after this call returns. The runnable reads the currentPage field when it
          // runs, not when it is posted.
          if (currentPage.getPageType() != null
                  && currentPage.getPageType().contains("Table"))
          {
            if (!currentPage.getPageType().equalsIgnoreCase("DbTableViewList")
                    && !currentPage.getPageType().equalsIgnoreCase("RemoteTableViewList")) {
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (currentPage != null) {
                    PageNavigator.getInstance().refreshTableData(currentPage);
                    ActionMgr mgr = ActionMgr.this;
                    mgr.currentPage.refreshPageData(getCurrentPageKey(mgr), true);
                  }
                }
              }, 0);
            } else {
              // For a remote list, the request's "actions" are added to the pending list of the
              // recycler view with id 255. That view must exist and be a MobRecycleView, or the
              // cast throws and the outer catch returns 1.
              if (currentPage.getPageType().equalsIgnoreCase("RemoteTableViewList")) {
                MobRecycleView recyclebview = (MobRecycleView) currentPage.findViewById(255);
                recyclebview.pendingActions.add((JsonObject) restParams.get("actions"));
              }
              currentPage.refreshPageData(lastResponse, true);
              PageNavigator.getInstance().refreshTableData(currentPage);
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  PageLayout page = currentPage;
                }
              }, 0);
            }
            // A remote table answers through a service call, so -2 is returned for it.
            if (currentPage.getPageType().equalsIgnoreCase("RemoteTableViewList")) {
              return -2;
            } else {
              return 1;
            }
          } else if (currentPage.getHasTitleData()) {
            PageNavigator.dataTransferEnabled = true;
            currentPage.refreshPageData(lastResponse, false);
            for (JsonObject d : currentPage.getTitleList().get(currentPage.getPageName())) {
              String titleName = PageUtils.getFormValue(d, "name");
              MobTileList ttl = (MobTileList) currentPage.findViewById(PageUtils.getViewId(titleName));
              RecyclerView titleListRecyclerView;
              if (ttl.getDirection().equalsIgnoreCase("Vertical")) {
                ttl.canLoadMore = true;
                ttl.items.clear();
                titleListRecyclerView = ttl.getRecyclerView();
                ttl.bindRecyclerView(titleListRecyclerView, d, currentPage, AppExeMain.getInstance());
              } else {
                titleListRecyclerView = ttl.getRecyclerView();
                ttl.bindRecyclerView(titleListRecyclerView, d, currentPage, AppExeMain.getInstance());
              }
            }
          }
          // Table pages return earlier, so sounds are released only on this path.
          SoundManager.getInstance().releaseAll();
          return currentPage.refreshPageData(lastResponse, false);
        } else {
          restParams.put("params", (JsonObject) restParams.get("params"));
          ActionQueue.getInstance().addQueued(targetPage, restParams);
          return 1;
        }
      } catch (Exception e) {
        LogUtil.debug("Error in catch block", e.getMessage());
      }
      return 1;
    } else if (actionName.equalsIgnoreCase("ReturnToParentView")) {
      DBListView.isLoading = false;
      AppMgr.getInstance().reset();

      // Close the sidebar before transitioning to a new view.
      if (PageUtils.getCurrentPage().drawerLayout.isDrawerOpen(PageUtils.getCurrentPage().drawerList)) {
        PageUtils.getCurrentPage().drawerLayout.closeDrawer(PageUtils.getCurrentPage().drawerList);
      }

      // Close the sidebars of the current and the target page.
      try {
        PageUtils.getCurrentPage().drawerLayout.closeDrawers();
        view1.drawerLayout.closeDrawers();
      } catch (Exception ex) {
      }
      try {
        AnimationSettings.animationType = header.get("animationType").toString();
      } catch (Exception e) {
        AnimationSettings.animationType = "none";
        LogUtil.logException(e);
      }
      return PageNavigator.getInstance().popToPage(actionData);
    } else if (actionName.compareTo("popViewController") == 0) {
      DBListView.isLoading = false;
      AppMgr.getInstance().reset();

      // Close the sidebar before transitioning to a new view.
      if (PageUtils.getCurrentPage().drawerLayout.isDrawerOpen(PageUtils.getCurrentPage().drawerList)) {
        PageUtils.getCurrentPage().drawerLayout.closeDrawer(PageUtils.getCurrentPage().drawerList);
      }

      // Close the sidebars of the current and the target page.
      try {
        PageUtils.getCurrentPage().drawerLayout.closeDrawers();
        view1.drawerLayout.closeDrawers();
      } catch (Exception ex) {
      }
      try {
        AnimationSettings.animationType = header.get("animationType").toString();
      } catch (Exception e) {
        AnimationSettings.animationType = "none";
        LogUtil.logException(e);
      }
      // The last action data is saved after goBack, whatever result goBack returns.
      int result = PageNavigator.getInstance().goBack();
      saveLastActionData(header);
      return result;

      // go to root view
    } else if (actionName.compareTo("popToRootViewController") == 0) {
      // popToRootViewController sets busy, while View leaves it unchanged and SelectTab clears it.
      busy = true;
      AppMgr.getInstance().reset();

      // Close the sidebar before transitioning to a new view.
      if (PageUtils.getCurrentPage().drawerLayout.isDrawerOpen(PageUtils.getCurrentPage().drawerList)) {
        PageUtils.getCurrentPage().drawerLayout.closeDrawer(PageUtils.getCurrentPage().drawerList);
      }

      // Close the sidebars of the current and the target page.
      try {
        PageUtils.getCurrentPage().drawerLayout.closeDrawers();
        view1.drawerLayout.closeDrawers();
      } catch (Exception ex) {
      }
      try {
        AnimationSettings.animationType = header.get("animationType").toString();
      } catch (Exception e) {
        AnimationSettings.animationType = "none";
        LogUtil.logException(e);
      }
      int result = PageNavigator.getInstance().popToRootPage(true);
      saveLastActionData(header);
      return result;

      // go to previous page (modal window)
    } else if (actionName.compareTo("finishModalWindow") == 0) {
      try {
        AnimationSettings.animationType = header.get("animationType").toString();
      } catch (Exception e) {
        AnimationSettings.animationType = "none";
        LogUtil.logException(e);
      }
      return PageNavigator.getInstance().goBack();
    } else if (actionName.equalsIgnoreCase("setCurrentData")) {
      // setCurrentData does nothing and always reports 1.
      return 1;
    } else if (actionName.equalsIgnoreCase("combineToCsv")) {
      // combineToCsv returns the result of PageUtils.collectPrefixedFields unchanged.
      return PageUtils.collectPrefixedFields(actionData);
    } else if (actionName.equalsIgnoreCase("splitCsv")) {
      // splitCsv returns the result of PageUtils.splitCsvIntoFields unchanged.
      return PageUtils.splitCsvIntoFields(actionData);
    } else {
      return -1;
    }
    // Only the queued branches of setViewData and calculate reach this line.
    return 1;
  }
}
