/*
 * Builds one app page as a full-screen Android view and keeps the data that fills its controls.
 * The constructor inflates a drawer layout and prepares top, middle, content and bottom sections.
 * addTopView, addMiddleView, addContentView and addBottomView then place those sections in the
 * content frame, each taking its height from the content area. pageData is one JsonObject that
 * nests DB, updated and transferred data under reserved keys. refreshTransferredData moves those
 * nested objects along, and refreshPageData with bindPageData writes the resolved values into
 * controls through variableMappings. A page with layout type 4 combines its data from the child
 * pages in splitPages.
 */
package com.beldevio.android.appexe.core.pages;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobCheckboxButton;
import com.beldevio.android.appexe.UIParts.MobComboBox;
import com.beldevio.android.appexe.UIParts.MobDateTimePicker;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobEditableComboBox;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobPageOverlay;
import com.beldevio.android.appexe.UIParts.MobPageScrollView;
import com.beldevio.android.appexe.UIParts.MobRadioButton;
import com.beldevio.android.appexe.UIParts.MobTabs;
import com.beldevio.android.appexe.UIParts.MobTimePicker;
import com.beldevio.android.appexe.UIParts.MobWebView;
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import app.sound.SoundManager;
import app.state.PlaceholderResolver;
import pages.ScreenAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * The ViewConstructor lint check is suppressed because the class has only a Context constructor
 * and no (Context, AttributeSet) one. Pages are therefore built in code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class PageContext extends LinearLayout {
    // fixed view ids of the page's layout sections
    public static final int MAIN_LAYOUT_ID = 703710;
    /**
     * addContentView, addMiddleView and resizeToHeight look these ids up in contentFrame with
     * findViewById. That tells them which sections are already present and which one a BELOW rule
     * should anchor to.
     */
    private static final int TOP_LAYOUT_ID = 2748;
    private static final int MIDDLE_LAYOUT_ID = 43981;
    private static final int BOTTOM_LAYOUT_ID = 4095;

    private String iconTitle;
    private String parentPageName;
    private String pageID;
    public String pageType;

    private String pageName;
    private String pageTitle;
    public ArrayList<Object> pageItems;
    public HashMap<String, MobPageOverlay> pageOverlays;
    private JsonObject navBarInfo;
    private JsonObject toolBarTopInfo;
    private JsonObject toolBarBottomInfo;
    private JsonObject toolBarLeftInfo;
    private JsonObject iconImgDict;
    private ActionList pageChildrenInfo;
    private UIAttributes.Frame frame;
    private RelativeLayout pageContainer;
    /**
     * The page's root data object. resetPageData puts dbPageData, updatedPageData,
     * transferredDbData and transferredPageData inside it under reserved keys, so each field and
     * its key start out as the same object. Later methods that put a new object under a key break
     * that link for the matching field.
     */
    private JsonObject pageData;
    private JsonObject transferredPageData;
    private JsonObject dbPageData;
    /**
     * Assigned only in resetPageData. moveSystemDbToTransferred and applyTransferredDbData put new
     * objects under the transferred DB key without updating this public field.
     */
    public JsonObject transferredDbData;
    /**
     * Starts empty in the constructor. setRowClickPageData adds or overwrites any keys,
     * updateRowClickData overwrites only keys already present, and clearRowClickData swaps in a
     * new empty object.
     */
    private JsonObject rowClickPageData;
    private JsonObject updatedPageData;
    public RelativeLayout footerLayout;
    public RelativeLayout scrollLayout;
    /**
     * Maps a control id to a variable name with square brackets already removed by
     * addVariableMapping. bindPageData walks these entries to find and fill each control.
     */
    private HashMap<String, String> variableMappings = new HashMap<>();
    /**
     * Maps a media id to a type string. getAudioPlayers and getVideoPlayers filter it for "audio"
     * and "video" ignoring case, and getMediaCount returns its size.
     */
    private HashMap<String, String> mediaTypes = new HashMap<>();
    private String pageOrientation;
    public int backgroundColor;
    /**
     * A list multimap, so several title rows can share one rowId; each key keeps its rows in
     * insertion order.
     */
    private ListMultimap<String, JsonObject> titleList = ArrayListMultimap.create();
    private boolean pageScrollView = false;
    private boolean splitPageChild = false;
    private HashMap<String, MobComboBox> pageDialogCombo = new HashMap<>();
    private int numRec = 0;
    public long lastSyncTime = 0;
    /**
     * Set to true only by addSystemDatabaseEntry and back to false only by clearDataChanged.
     */
    private boolean dataChanged = false;
    private boolean hasTitleData = false;
    protected DatabaseProperty databaseProperty;
    private boolean dataBasePage;
    /**
     * Value 4 marks a page built from split pages. refreshPageData, getPageData,
     * getUpdatedPageData and unregisterSplitPages then work through splitPages, so setSplitpages
     * must run before any of them on such a page.
     */
    private int pageLayoutType;
    private boolean dirtyLayout;
    private ActionList pageActions;
    private RelativeLayout topLayout;
    private RelativeLayout.LayoutParams topLayoutParams;
    private RelativeLayout middleLayout;
    private RelativeLayout.LayoutParams middleLayoutParams;
    private RelativeLayout bottomLayout;
    private RelativeLayout.LayoutParams bottomLayoutParams;
    private RelativeLayout contentFrame;
    /**
     * Starts at the full screen height. addTopView, addMiddleView and addBottomView each subtract
     * their section's height, so the content section gets what is left.
     */
    private RelativeLayout.LayoutParams mainLayoutParams;
    private View drawerView;
    public DrawerLayout drawerLayout;
    public ScrollView drawerList;
    public boolean navBarVisibility;
    private boolean customToolBarHeight = false;
    public boolean statusBarVisibility;
    public int statusBarHeight;
    public boolean tabBarVisibility;
    public int tabBarColor;
    public int reserved;
    private int newToolbarTopHeight = 0;
    /**
     * Null until setSplitpages is called. Every path that reads it first checks for layout type 4,
     * except refreshSplitPages, which is itself reached only through that check.
     */
    private HashMap<String, PageContext> splitPages;
    private HashMap<String, JsonObject> splitDef;
    private RelativeLayout splitBasePageLayout;

    public PageContext(Context context) {
        super(context);
        // Sizes the page to the full screen reported by ScreenAdapter, not to its parent.
        setLayoutParams(new LayoutParams(ScreenAdapter.getInstance().getScreenWidth(), ScreenAdapter.getInstance().getScreenHeight()));
        this.setBackgroundColor(Color.WHITE);
        LayoutInflater lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the drawer layout as a child and returns this
        // page. That is why drawerView.findViewById searches the inflated tree, and why
        // getDrawerView can return it.
        drawerView = lInflater.inflate(R.layout.drawer, this);
        contentFrame = drawerView.findViewById(R.id.content_frame);
        drawerLayout = drawerView.findViewById(R.id.drawer_layout);
        LayoutParams layoutParams = new LayoutParams(ScreenAdapter.getInstance().getScreenWidth(), ScreenAdapter.getInstance().getScreenHeight());
        drawerLayout.setLayoutParams(layoutParams);
        drawerList = drawerView.findViewById(R.id.drawer_list);
        frame = new UIAttributes.Frame();
        pageContainer = new MAMRelativeLayout(context);
        // Giving the content container MAIN_LAYOUT_ID lets the bottom section anchor below it, and
        // lets resizeToHeight and applyBackgroundColor find it again.
        pageContainer.setId(MAIN_LAYOUT_ID);
        mainLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The MATCH_PARENT height is replaced by the screen height in pixels so that the add*View
        // methods have a concrete number to subtract from.
        mainLayoutParams.height = ScreenAdapter.getInstance().getScreenHeight();
        topLayout = new MAMRelativeLayout(context);
        topLayout.setId(TOP_LAYOUT_ID);
        topLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        middleLayout = new MAMRelativeLayout(context);
        middleLayout.setId(MIDDLE_LAYOUT_ID);
        middleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomLayout = new MAMRelativeLayout(context);
        bottomLayout.setId(BOTTOM_LAYOUT_ID);
        bottomLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The bottom section is anchored below the content container, and bottom gravity keeps its
        // child against the lower edge.
        bottomLayoutParams.addRule(RelativeLayout.BELOW, MAIN_LAYOUT_ID);
        bottomLayout.setGravity(Gravity.BOTTOM);
        databaseProperty = new DatabaseProperty();
        // Every page starts as a database page until setDataBasePage changes the flag.
        dataBasePage = true;
        rowClickPageData = new JsonObject();
        // Builds pageData with its nested objects and then an empty action list. Both must exist
        // before any data or actions are added to the page.
        resetPageData();
        initPageActions();
    }

    /**
     * Refreshes each child of a split page. Children whose page type contains "Table"
     * (case-sensitive) are reloaded through PageNavigator. The others are bound by calling
     * bindPageData on this page, so this page's variableMappings are looked up inside the child's
     * view, which is found by its name.
     */
    private void refreshSplitPages() {
        for (String name : splitPages.keySet()) {
            PageContext splitPage = splitPages.get(name);
            if (splitPage.getPageType().contains("Table")) {
                PageNavigator.getInstance().refreshTableData(splitPage);
                continue;
            }
            bindPageData(name, false);
        }
    }

    /**
     * Fills each mapped control in the page named pageName. For every mapping it finds the
     * control's view, then resolves a value by trying the current page's DB data, updated data and
     * page data in turn. For scroll-view pages it also tries the visible sub page. The value goes
     * to setViewValue. When no view is found, the value is instead used to set radio buttons from
     * PageNavigator.radioButtonCache. Values always come from PageUtils.getCurrentPage(), not from
     * this object's fields.
     */
    private void bindPageData(String pageName, boolean editing) {
        // Loops over a copied array of keys, so changes to variableMappings while views are being
        // set cannot disturb the iteration.
        for (String control : variableMappings.keySet().toArray(new String[variableMappings.size()])) {
            String value;
            String groupName = "";
            ArrayList<MobRadioButton> controlList = null;
            View cachedView = null;
            // Looks in the navigator's cached view for this page name first, then asks
            // PageUtils.findPageView. Any exception from either lookup is swallowed, leaving
            // cachedView null, and the control goes to the radio-button branch.
            try {
                if (PageNavigator.getInstance().getPageViewsByName().containsKey(pageName)) {
                    ViewGroup parent;
                    parent = PageNavigator.getInstance().getPageViewsByName().get(pageName);
                    cachedView = parent.findViewById(PageUtils.getViewId(control));
                } else {
                    cachedView = PageUtils.findPageView(pageName).findViewById(PageUtils.getViewId(control));
                }
            } catch (Exception ignored) {
            }
            if (cachedView != null) {
                // A substitutable mapping is resolved by PlaceholderResolver first. Only when that
                // returns null do the data objects get searched, keyed by the control id rather
                // than by the mapped name.
                if (PlaceholderResolver.isSubstitutable(variableMappings.get(control))) {
                    value = PlaceholderResolver.resolve(variableMappings.get(control), null);
                    if (value == null) {
                        value = PageUtils.getFormValue(PageUtils.getCurrentPage().getDBPageData(), control);
                    }
                    if (value == null) {
                        value = PageUtils.getFormValue(PageUtils.getCurrentPage().getUpdatedPageData(), control);
                    }
                    if (value == null) {
                        value = PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), control);
                    }
                    // An empty string found so far is not accepted as is. It is looked up again in
                    // DB data under the mapped name, which may itself return null.
                    if (value != null && value.equalsIgnoreCase("")) {
                        value = PageUtils.getFormValue(PageUtils.getCurrentPage().getDBPageData(), variableMappings.get(control));
                    }
                    // For a page of type PageScrollView, the first child of the current page view
                    // is taken as the pager. The sub page shown at the pager's current position,
                    // found in MobPageScrollView.pageMap, is searched next.
                    if ((value == null)
                            && PageUtils.getCurrentPage().getPageType().equalsIgnoreCase("PageScrollView")) {

                        MobPageScrollView scrollView = (MobPageScrollView) PageUtils.getCurrentPage()
                                .getPageView().getChildAt(0);
                        if (scrollView != null) {
                            int position = scrollView.viewPager.getCurrentItem();
                            PageContext subPage = MobPageScrollView.pageMap.get(scrollView.getPageName(position));
                            if (subPage != null) {
                                // Inside the sub page the search order depends on the mapping.
                                // Non-substitutable mappings try DB, updated and page data by
                                // mapped name, then page data by control id. Substitutable ones
                                // try the same three by control id, with the empty-string retry
                                // against DB data.
                                if (!PlaceholderResolver.isSubstitutable(variableMappings.get(control))) {
                                    value = PageUtils.getFormValue(subPage.getDBPageData(), variableMappings.get(control));
                                    if (value == null) {
                                        value = PageUtils.getFormValue(subPage.getUpdatedPageData(), variableMappings.get(control));
                                    }
                                    if (value == null) {
                                        value = PageUtils.getFormValue(subPage.getPageData(), variableMappings.get(control));
                                    }
                                    if (value == null) {
                                        value = PageUtils.getFormValue(subPage.getPageData(), control);
                                    }
                                    if (value == null) {
                                        // Skips this control entirely, so its view keeps whatever
                                        // it showed before.
                                        continue;
                                    }
                                } else {
                                    value = PageUtils.getFormValue(subPage.getDBPageData(), control);
                                    if (value == null) {
                                        value = PageUtils.getFormValue(subPage.getUpdatedPageData(),control);
                                    }
                                    if (value == null) {
                                        value = PageUtils.getFormValue(subPage.getPageData(), control);
                                    }
                                    if (value != null && value.equalsIgnoreCase("")) {
                                        value = PageUtils.getFormValue(subPage.getDBPageData(), variableMappings.get(control));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Non-substitutable mappings search by mapped name first. For example, with
                    // control "qtyField" mapped to "Qty", no Qty in DB data and Qty="3" in updated
                    // data, the value becomes "3" and page data is never read.
                    value = PageUtils.getFormValue(PageUtils.getCurrentPage().getDBPageData(), variableMappings.get(control));
                    if (value == null) {
                        value = PageUtils.getFormValue(PageUtils.getCurrentPage().getUpdatedPageData(), variableMappings.get(control));
                    }
                    if (value == null) {
                        value = PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), variableMappings.get(control));
                    }
                    if (value == null) {
                        value = PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), control);
                    }
                    // Only for an app whose name contains the given string: an empty value is
                    // replaced by the page-data value under the mapped name.
                    if (value != null && AppMgr.getInstance().getAppName().toLowerCase().contains("spolice") && value.equalsIgnoreCase("")) {
                        value = PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), variableMappings.get(control));
                    }
                    if ((value == null)
                            && PageUtils.getCurrentPage().getPageType().equalsIgnoreCase("PageScrollView")) {

                        MobPageScrollView scrollView = (MobPageScrollView) PageUtils.getCurrentPage()
                                .getPageView().getChildAt(0);
                        if (scrollView != null) {
                            int position = scrollView.viewPager.getCurrentItem();
                            PageContext subPage = MobPageScrollView.pageMap.get(scrollView.getPageName(position));
                            if (subPage != null) {
                                if (!PlaceholderResolver.isSubstitutable(variableMappings.get(control))) {
                                    value = PageUtils.getFormValue(subPage.getDBPageData(), variableMappings.get(control));
                                    if (value == null) {
                                        value = PageUtils.getFormValue(subPage.getUpdatedPageData(),variableMappings.get(control));
                                    }
                                    if (value == null) {
                                        value = PageUtils.getFormValue(subPage.getPageData(), variableMappings.get(control));
                                    }
                                    if (value == null) {
                                        value = PageUtils.getFormValue(subPage.getPageData(), control);
                                    }
                                    if (value == null) {
                                        continue;
                                    }
                                } else {
                                    value = PageUtils.getFormValue(subPage.getDBPageData(), control);
                                    if (value == null) {
                                        value = PageUtils.getFormValue(subPage.getUpdatedPageData(), control);
                                    }
                                    if (value == null) {
                                        value = PageUtils.getFormValue(subPage.getPageData(), control);
                                    }
                                    if (value != null && value.equalsIgnoreCase("")) {
                                        value = PageUtils.getFormValue(subPage.getDBPageData(), variableMappings.get(control));
                                    }
                                }
                            }
                        }
                    } else {
                        // On pages that are not scroll views, a control with no value anywhere is
                        // skipped and its view left unchanged.
                        if (value == null) {
                            continue;
                        }
                    }
                }
                // In the substitutable branch the value can still be null here when nothing
                // matched on a non-scroll page. setViewValue then receives null, which
                // MobImageView ignores and the other types pass on to setValue.
                setViewValue(cachedView, value, editing);
            } else {
                // No view exists for this control, but a value is still resolved with the same
                // order as above. It is then compared against radio button field names.
                if (PlaceholderResolver.isSubstitutable(variableMappings.get(control)))
                    value = PlaceholderResolver.resolve(variableMappings.get(control), null);
                else {
                    value = PageUtils.getFormValue(PageUtils.getCurrentPage().getDBPageData(), variableMappings.get(control));
                    if (value == null) {
                        value = PageUtils.getFormValue(PageUtils.getCurrentPage().getUpdatedPageData(),variableMappings.get(control));
                    }
                    if (value == null) {
                        value = PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), variableMappings.get(control));
                    }
                    if (value == null) {
                        value = PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), control);
                    }
                    if ((value == null)
                            && PageUtils.getCurrentPage().getPageType().equalsIgnoreCase("PageScrollView")) {

                        MobPageScrollView scrollView = (MobPageScrollView) PageUtils.getCurrentPage().getPageView().getChildAt(0);
                        if (scrollView != null) {
                            int position = scrollView.viewPager.getCurrentItem();
                            PageContext subPage = MobPageScrollView.pageMap.get(scrollView.getPageName(position));
                            if (subPage != null) {
                                if (PlaceholderResolver.isSubstitutable(variableMappings.get(control))) {
                                    value = PageUtils.getFormValue(subPage.getDBPageData(), control);
                                    if (value == null) {
                                        value = PageUtils.getFormValue(subPage.getUpdatedPageData(), control);
                                    }
                                    if (value == null) {
                                        value = PageUtils.getFormValue(subPage.getPageData(), control);
                                    }
                                    if (value != null && value.equalsIgnoreCase("")) {
                                        value = PageUtils.getFormValue(subPage.getDBPageData(), variableMappings.get(control));
                                    }
                                } else {
                                    value = PageUtils.getFormValue(subPage.getDBPageData(), variableMappings.get(control));
                                    if (value == null) {
                                        value = PageUtils.getFormValue(subPage.getUpdatedPageData(),variableMappings.get(control));
                                    }
                                    if (value == null) {
                                        value = PageUtils.getFormValue(subPage.getPageData(), variableMappings.get(control));
                                    }
                                    if (value == null) {
                                        value = PageUtils.getFormValue(subPage.getPageData(), control);
                                    }
                                    if (value == null) {
                                        continue;
                                    }
                                }
                            }
                        }
                    } else {
                        if (value == null)
                            continue;
                    }
                }
                // Picks the cached radio buttons whose key equals the current page's name,
                // ignoring case.
                if (PageNavigator.radioButtonCache != null) {
                    for (final String mapKey : PageNavigator.radioButtonCache.keySet()) {
                        // A new list is made on every pass and the loop stops at the first match.
                        // If no key matches, the list left from the last pass is empty and nothing
                        // changes. If the cache has no keys, controlList stays null and the catch
                        // below swallows the resulting exception.
                        controlList = new ArrayList<>();
                        if (mapKey.equalsIgnoreCase(PageUtils.getCurrentPage().getPageName())) {
                            controlList.addAll(PageNavigator.radioButtonCache.get(mapKey));
                            break;
                        }
                    }
                }

                // The first loop finds the group of the button whose fieldName equals the value.
                // The second turns that button on and every other button in the same group off,
                // passing false as the second argument. If no fieldName matches, groupName stays
                // "" and every button with an empty group name is turned off.
                try {
                    for (int index = 0; index < controlList.size(); index++) {
                        if ((controlList.get(index)).fieldName.equals(value)) {
                            groupName = controlList.get(index).getGroupName();
                            break;
                        }
                    }

                    for (int index = 0; index < controlList.size(); index++) {
                        if ((controlList.get(index)).getGroupName().equalsIgnoreCase(groupName)) {
                            if (!(controlList.get(index)).fieldName.equals(value)) {
                                controlList.get(index).setCheckValue("off", false);
                            } else {
                                controlList.get(index).setCheckValue("on", false);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Chooses the control type by comparing the view's simple class name, ignoring case. A
     * subclass with a different simple name matches no branch. Only the branches that call
     * getVariable().setValue change the control; any other view is left as it was.
     */
    private void setViewValue(View cachedView, String value, boolean editing) {
        // Labels get editing set to true before the value is set. Any exception from the label's
        // variable is ignored.
        if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobLabelView")) {
            try {
                ((MobLabelView) cachedView).editing = true;
                ((MobLabelView) cachedView).getVariable().setValue(value);
            } catch (Exception ignored) {
            }
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobButton")) {
            ((MobButton) cachedView).getVariable().setValue(value);
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobCheckboxButton")) {
            ((MobCheckboxButton) cachedView).getVariable().setValue(value);
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobEditText")) {
            // While editing, an edit text whose input is empty is left untouched instead of being
            // filled from data.
            if (editing && ((MobEditText) cachedView).isInputEmpty()) {
                return;
            }
            ((MobEditText) cachedView).getVariable().setValue(value);
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobImageButton")) {
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobImageView")) {
            // An image view keeps its current image when no value was found.
            if (value == null) {
                return;
            }
            ((MobImageView) cachedView).getVariable().setValue(value);
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobMapView")) {
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobProgressBar")) {
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobSearchBar")) {
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobSeekBar")) {
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobSwitchView")) {
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobToggleView")) {
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobVideoBox")) {
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobAudioBox")) {
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobWebView")) {
            ((MobWebView) cachedView).getVariable().setValue(value);
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobComboBox")) {
            ((MobComboBox) cachedView).getVariable().setValue(value);
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobEditableComboBox")) {
            ((MobEditableComboBox) cachedView).getVariable().setValue(value);
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobDateTimePicker")) {
            ((MobDateTimePicker) cachedView).getVariable().setValue(value);
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobTimePicker")) {
            ((MobTimePicker) cachedView).getVariable().setValue(value);
        } else if (cachedView.getClass().getSimpleName().equalsIgnoreCase("MobTabs")) {
            ((MobTabs) cachedView).getVariable().setValue(value);
        }
    }

    /**
     * Copies every entry of the current system DB object into a new object and stores it under the
     * transferred DB key. The DB key then gets a fresh empty object. The dbPageData field is not
     * reassigned here, so it keeps pointing at the old object until addSystemDatabaseEntry reads
     * the key again.
     */
    private void moveSystemDbToTransferred() {
        JsonObject dbData = (JsonObject) pageData.get("__System__Database__");
        JsonObject transferredData = new JsonObject();
        for (String key : dbData.keys()) {
            transferredData.put(key, dbData.get(key));
        }
        // Removing before putting replaces the nested object rather than changing it, so anything
        // holding the old object still sees the old entries.
        pageData.remove("__System__Database__");
        pageData.put("__System__Database__", new JsonObject());
        pageData.put("__Transferred__DBData__", transferredData);
    }

    /**
     * Applies only keys whose current page data value is not a nested JsonObject and that have a
     * view in this page. A key missing from pageData counts as not nested.
     */
    private void applyUpdatedData(JsonObject updatedData) {
        // Copies entries from the given object's updated-data section into pageData. Unlike
        // applyUpdatedDataAndReset, it keeps only keys that have a view in this page, and it does
        // not clear any updated data.
        JsonObject userDefinedData = (JsonObject) updatedData.get("__Updated__Data__");
        String[] tmp = userDefinedData.keys();
        try {
            for (String s : tmp) {
                // A key whose current pageData value is a nested JsonObject, such as a reserved
                // section, is never overwritten by a plain value.
                if (pageData.get(s) == null || !(pageData.get(s).getClass().equals(JsonObject.class))) {
                    int viewId = PageUtils.getViewId(s);
                    // If no content view has been added yet, getPageView returns null. The
                    // exception that follows ends the loop, and later keys are not applied.
                    View v = getPageView().findViewById(viewId);
                    if (v != null)
                        pageData.put(s, userDefinedData.get(s));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies plain values from the transferred DB section into pageData. Nested objects are
     * skipped, and existing keys are overwritten only when noDbData is true. For example, if
     * pageData has "name" and the transferred data has "name" and "age", noDbData false copies
     * only "age", while true copies both.
     */
    private void applyTransferredDbData(boolean noDbData) {
        JsonObject transferredData = (JsonObject) pageData.get("__Transferred__DBData__");
        String[] tmp = transferredData.keys();
        for (String key : tmp) {
            if (!(transferredData.get(key).getClass().equals(JsonObject.class))) {
                if (!pageData.containsKey(key) || noDbData) {
                    pageData.put(key, transferredData.get(key));
                }
            }
        }
        // Replacing the section with an empty object means the same transferred values are not
        // applied again on the next refresh.
        pageData.remove("__Transferred__DBData__");
        pageData.put("__Transferred__DBData__", new JsonObject());
    }

    /**
     * Copies this page's own updated-data entries over plain or missing pageData keys, then
     * empties the section. There is no view check here, unlike applyUpdatedData.
     */
    private void applyUpdatedDataAndReset() {
        JsonObject userDefinedData = (JsonObject) pageData.get("__Updated__Data__");
        String[] tmp = userDefinedData.keys();
        try {
            for (String s : tmp) {
                if (pageData.get(s) == null || !(pageData.get(s).getClass().equals(JsonObject.class))) {
                    pageData.put(s, userDefinedData.get(s));
                }
            }
        } catch (Exception ignored) {
        }
        //reset
        pageData.remove("__Updated__Data__");
        // The fresh empty object under the key is not stored in updatedPageData, so the field
        // still refers to the old section.
        pageData.put("__Updated__Data__", new JsonObject());
    }

    /**
     * Works only once updatedPageData is non-null, which is always true after construction. It
     * re-reads the object under the reserved key so that the removal hits the current section, not
     * an older one held by the field. A null key is only logged before the removal is tried. Any
     * failure is ignored.
     */
    public void removeUpdatedData(String key) {
        if (key == null) {
            LogUtil.verbose("rowan", "key is null");
        }
        try {
            if (updatedPageData != null) {
                updatedPageData = (JsonObject) pageData.get("__Updated__Data__");
                updatedPageData.remove(key);
                pageData.put("__Updated__Data__", updatedPageData);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Earlier callers of getRowClickPageData keep the old object; later additions go to the new
     * one.
     */
    public void clearRowClickData() {
        rowClickPageData = new JsonObject();
    }

    /**
     * Brings the page's controls up to date. Split children are refreshed first on layout type 4.
     * Then text placeholders for the record count are filled, the app-specific intent handling
     * runs for one app name, bindPageData fills mapped controls, and audio boxes are paused. It
     * always returns 1; exceptions in the record-count step are logged and the rest still runs.
     */
    public int refreshPageData(String pageName, boolean editing) {
        if (pageLayoutType == 4)
            refreshSplitPages();
        try {
            // pageData wins over dbPageData. The DB data is checked for the record count only when
            // pageData has no "__NUMREC__" key.
            if (pageData.containsKey("__NUMREC__")) {
                String numericData = PageUtils.getFormValue(pageData, "__NUMREC__");
                for (String k : pageData.keys()) {
                    if (pageData.get(k) != null) {
                        // Finds every key whose value, as a string, equals the marker
                        // "__NUMREC__". Each matching control shows the record count taken from
                        // the "__NUMREC__" entry itself. For example,
                        // {"__NUMREC__":"12","countLbl":"__NUMREC__"} makes countLbl's text "12".
                        if (pageData.get(k).toString().equalsIgnoreCase("__NUMREC__")) {
                            // If a matched key has no view in this page, v is null. The exception
                            // is logged and the remaining keys are skipped.
                            View v = findViewById(PageUtils.getViewId(k));
                            if (v.getClass().getSimpleName().equalsIgnoreCase("MobEditText")) {
                                ((MobEditText) v).editText.setText(numericData);
                            }
                            if (v.getClass().getSimpleName().equalsIgnoreCase("MobLabelView")) {
                                ((MobLabelView) v).textView.setText(numericData);
                            }
                        }
                    }
                }
            } else if (dbPageData.containsKey("__NUMREC__")) {
                String numericData = PageUtils.getFormValue(dbPageData, "__NUMREC__");
                for (String k : dbPageData.keys()) {
                    if (dbPageData.get(k) != null) {
                        if (dbPageData.get(k).toString().equalsIgnoreCase("__NUMREC__")) {
                            View v = findViewById(PageUtils.getViewId(k));
                            if (v.getClass().getSimpleName().equalsIgnoreCase("MobEditText")) {
                                ((MobEditText) v).editText.setText(numericData);
                            }
                            if (v.getClass().getSimpleName().equalsIgnoreCase("MobLabelView")) {
                                ((MobLabelView) v).textView.setText(numericData);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }

        if (AppMgr.getInstance().getAppName().toLowerCase().contains("spolice")) {
            AppExeMain.getInstance().handleViewIntent();
        }

        // Binding runs after the record-count text is set, so a mapped value for the same control
        // replaces it.
        bindPageData(pageName, editing);
        SoundManager.getInstance().pauseAudioBoxes();
        return 1;
    }

    public void clearDataChanged() {
        dataChanged = false;
    }

    /**
     * Records that the page has title rows; the flag stays true from then on.
     */
    public void addTitleData(JsonObject data, String rowId) {
        hasTitleData = true;
        titleList.put(rowId, data);
    }

    /**
     * Updates only keys that row-click data already holds, so unknown keys in data are dropped.
     * setRowClickPageData is the one that adds new keys.
     */
    public void updateRowClickData(JsonObject data) {
        if (data != null && data.size() > 0) {
            for (String k : data.keys()) {
                if (rowClickPageData.containsKey(k)) {
                    rowClickPageData.put(k, data.get(k));
                }
            }
        }
    }

    /**
     * Sets the middle toolbar section to a new height and shrinks the content container to match.
     * It needs toolBarTopInfo to be set, and needs the content and middle sections already added
     * by addContentView and addMiddleView, since it reads their layout params.
     */
    public void resizeToHeight(int height) {
        int n = height;
        JsonObject frameData = (JsonObject) toolBarTopInfo.get("frame");
        UIAttributes.Frame newFrame = new UIAttributes.Frame();
        newFrame.readFrom(frameData);
        LogUtil.debug("NEWHEIGNT-DISPLAYED", pageName + " :: " + height);
        setCustomToolBarHeight(true);
        // The toolbar height and the content height are both scaled by ScreenAdapter against this
        // page's frame before they are used as pixels.
        int toolBarHeight = ScreenAdapter.getInstance().scaleHeightByFrame(height, frame);
        RelativeLayout pageLayout = ((RelativeLayout) findViewById(MAIN_LAYOUT_ID));
        RelativeLayout.LayoutParams pageLayoutParams = (RelativeLayout.LayoutParams) pageLayout.getLayoutParams();
        RelativeLayout toolBarLayout = ((RelativeLayout) findViewById(MIDDLE_LAYOUT_ID));
        RelativeLayout.LayoutParams toolBarLayoutParams = (RelativeLayout.LayoutParams) toolBarLayout.getLayoutParams();
        // The content height starts as the frame height minus the new toolbar height, before
        // scaling. For example, a frame height of 568 and a height of 64 give 504.
        int deltaHeight = (frame.asFrame().height - n);
        int h = ScreenAdapter.getInstance().scaleHeightByFrame(deltaHeight, frame);


        // This first assignment is replaced below, after the bar heights have been subtracted.
        pageLayoutParams.height = h;
        RelativeLayout bottomView = ((RelativeLayout) findViewById(BOTTOM_LAYOUT_ID));
        // The bottom toolbar's frame height, scaled the same way, is taken off only when the
        // bottom section exists and the bottom toolbar info has a frame.
        if (bottomView != null && getToolBarBottomInfo() != null && getToolBarBottomInfo().containsKey("frame")) {
            JsonObject frameJson = (JsonObject) getToolBarBottomInfo().get("frame");
            int bottomNavHeight = ((NumberValue) frameJson.get("height")).intValue();
            bottomNavHeight = ScreenAdapter.getInstance().scaleHeightByFrame(bottomNavHeight, frame);
            h -= bottomNavHeight;
        }
        // The tab bar and the nav bar each take off a fixed height, 49 and 44 before scaling, when
        // shown.
        if (tabBarVisibility) {
            h -= ScreenAdapter.getInstance().scaleHeightByFrame(49, frame);
        }
        if (navBarVisibility) {
            h = h - ScreenAdapter.getInstance().scaleHeightByFrame(44, frame);
        }
        pageLayoutParams.height = h;
        pageLayout.setLayoutParams(pageLayoutParams);
        // The toolbar section and its first child both get the new height, so the child fills the
        // resized section.
        toolBarLayout.getLayoutParams().height = toolBarHeight;
        if (toolBarLayout.getChildCount() > 0) {
            View topView = toolBarLayout.getChildAt(0);
            topView.getLayoutParams().height = toolBarHeight;
        }
        // The toolbar goes below the top section when there is one; otherwise it gets an ALIGN_TOP
        // rule.
        if (contentFrame.findViewById(TOP_LAYOUT_ID) != null) {
            toolBarLayoutParams.addRule(RelativeLayout.BELOW, TOP_LAYOUT_ID);
        } else {
            toolBarLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
        }
        middleLayout.setLayoutParams(toolBarLayoutParams);
    }

    /**
     * The page data the constructor starts with: the four nested objects, fresh, and the two
     * error keys.
     */
    public void resetPageData() {
        //reset
        pageData = new JsonObject();
        dbPageData = new JsonObject();
        updatedPageData = new JsonObject();
        transferredPageData = new JsonObject();
        transferredDbData = new JsonObject();
        // Storing these same objects both in the fields and under the keys means writes through a
        // field show up in pageData until a method puts a new object under the key.
        pageData.put("__System__Database__", dbPageData);
        pageData.put("__Updated__Data__", updatedPageData);
        pageData.put("__Transferred__DBData__", transferredDbData);
        pageData.put("__Transferred__PageData__", transferredPageData);
        pageData.put("__ERR_CODE__", new StringValue("none"));
        pageData.put("__ERR_MSG__", new StringValue("none"));
    }

    public void addMediaType(String key, String type) {
        mediaTypes.put(key, type);
    }

    public boolean getDirtyLayout() {
        return dirtyLayout;
    }

    public void setFrame(UIAttributes.Frame f) {
        frame = f;
    }

    public void setDirtyLayout(boolean dirtyLayout) {
        this.dirtyLayout = dirtyLayout;
    }

    /**
     * Null keys and null values are ignored without logging, so nothing is marked changed for
     * them.
     */
    public void addSystemDatabaseEntry(String key, Value data) {
        if (key == null) {
            return;
        }
        if (data == null) {
            return;
        }
        //put in dbPageData as well as in __System__Database__ key
        dbPageData = (JsonObject) pageData.get("__System__Database__");
        dbPageData.put(key, data);
        pageData.put("__System__Database__", dbPageData);
        dataChanged = true;
    }

    /**
     * Takes 44 density-independent pixels from the content height for the nav bar. For example, a
     * density of 2.0 removes 88 pixels. It must run before addMiddleView and addContentView, which
     * check for TOP_LAYOUT_ID to decide where they go.
     */
    public void addTopView(NavBarView navBarView) {
        mainLayoutParams.height -= (int) (AppMgr.getInstance().getDensity() * 44.0F);
        topLayout.addView(navBarView);
        topLayout.setLayoutParams(topLayoutParams);
        pageContainer.setLayoutParams(mainLayoutParams);
        contentFrame.addView(topLayout);
    }

    /**
     * Null keys and values are only logged; the put still runs, so what happens then depends on
     * JsonObject.
     */
    public void putPageData(String key, Value value) {
        if (key == null) {
            LogUtil.verbose("rowan", "key is null");
        }
        if (value == null) {
            LogUtil.verbose("rowan", "data is null");
        }
        pageData.put(key, value);
    }

    /**
     * Builds a new map holding only the ids whose media type is "audio", ignoring case, each
     * mapped to "audio". With no media registered it returns an empty map.
     */
    public HashMap<String, String> getAudioPlayers() {
        Set<String> keys = mediaTypes.keySet();
        HashMap<String, String> audioPlayerMap = new HashMap<>();
        if (mediaTypes.size() <= 0)
            return audioPlayerMap;
        for (String id : keys) {
            String mediaType = mediaTypes.get(id);
            if (mediaType.equalsIgnoreCase("audio")) {
                audioPlayerMap.put(id, "audio");
            }
        }
        return audioPlayerMap;
    }

    /**
     * Returns the field, which after moveSystemDbToTransferred can differ from the object under
     * the system DB key until addSystemDatabaseEntry re-reads it.
     */
    public JsonObject getDBPageData() {
        return dbPageData;
    }

    public DatabaseProperty getDatabaseProperty() {
        return databaseProperty;
    }

    public int getDatabaseType() {
        return databaseProperty.getDatabaseType();
    }

    /**
     * Returns DatabaseProperty.tableName, the value set by setFields. That is separate from the
     * table name that getTablename returns.
     */
    public String getFields() {
        return databaseProperty.tableName;
    }

    public UIAttributes.Frame getFrame() {
        return frame;
    }

    public JsonObject getIconImgDict() {
        return iconImgDict;
    }

    public String getIconTitle() {
        return iconTitle;
    }

    public int getMediaCount() {
        return mediaTypes.size();
    }

    public JsonObject getNavBarInfo() {
        return navBarInfo;
    }

    public boolean getNavBarVisibility() {
        return navBarVisibility;
    }

    public int getNewToolbarTopHeight() {
        return newToolbarTopHeight;
    }

    public int getNumRec() {
        return numRec;
    }

    public String getOrder() {
        return databaseProperty.getOrder();
    }

    public ActionList getPageActions() {
        return pageActions;
    }

    public ActionList getPageChildrenInfo() {
        return pageChildrenInfo;
    }

    /**
     * On layout type 4, each call throws away this page's own pageData. It rebuilds the field from
     * every split page's data, and a key found in several children keeps the value from the child
     * visited last in HashMap order. Exceptions are ignored, leaving a partly filled object.
     */
    public JsonObject getPageData() {
        if (pageLayoutType == 4) {
            pageData = new JsonObject();
            try {
                for (String complementaryPage : splitPages.keySet()) {
                    PageContext mixedPage = splitPages.get(complementaryPage);
                    JsonObject complementaryPageData = mixedPage.getPageData();
                    if (complementaryPageData != null && complementaryPageData.size() > 0) {
                        for (String k : complementaryPageData.keys()) {
                            pageData.put(k, complementaryPageData.get(k));
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return pageData;
    }

    public HashMap<String, MobComboBox> getPageDialogCombo() {
        return pageDialogCombo;
    }

    public String getPageID() {
        return pageID;
    }

    public int getPageLayoutType() {
        return pageLayoutType;
    }

    public String getPageName() {
        return pageName;
    }

    public String getPageOrientation() {
        return pageOrientation;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public String getPageType() {
        return pageType;
    }

    /**
     * Returns the view passed to addContentView, or null before that has happened.
     */
    public RelativeLayout getPageView() {
        if (pageContainer.getChildCount() > 0) {
            return (RelativeLayout) pageContainer.getChildAt(0);
        } else {
            return null;
        }
    }

    public String getParentPageName() {
        return parentPageName;
    }

    public JsonObject getRowClickPageData() {
        return rowClickPageData;
    }

    public boolean getSatusBarVisibility() {
        return statusBarVisibility;
    }

    public String getServiceName() {
        return databaseProperty.getServiceName();
    }

    public RelativeLayout getSplitBasePageLayout() {
        return splitBasePageLayout;
    }

    public HashMap<String, JsonObject> getSplitDef() {
        return splitDef;
    }

    public HashMap<String, PageContext> getSplitpages() {
        return splitPages;
    }

    public int getTabBarColor() {
        return tabBarColor;
    }

    public boolean getTabBarVisibility() {
        return tabBarVisibility;
    }

    public String getTablename() {
        return databaseProperty.getTablename();
    }

    public ListMultimap<String, JsonObject> getTitleList() {
        return titleList;
    }

    public JsonObject getToolBarBottomInfo() {
        return toolBarBottomInfo;
    }

    public JsonObject getToolBarLeftInfo() {
        return toolBarLeftInfo;
    }

    public JsonObject getToolBarTopInfo() {
        return toolBarTopInfo;
    }

    /**
     * On layout type 4, it rebuilds updatedPageData from every split page's updated data and
     * replaces the field. Later children overwrite earlier ones on the same key. Unlike
     * getPageData, exceptions here are not caught.
     */
    public JsonObject getUpdatedPageData() {
        if (pageLayoutType == 4) {
            updatedPageData = new JsonObject();
            for (String i : splitPages.keySet()) {
                PageContext tempPage = splitPages.get(i);
                JsonObject tempPageUpdatedData = tempPage.getUpdatedPageData();
                if (tempPageUpdatedData != null && tempPageUpdatedData.size() > 0) {
                    for (String j : tempPageUpdatedData.keys()) {
                        updatedPageData.put(j, tempPageUpdatedData.get(j));
                    }
                }
            }
        }
        return updatedPageData;
    }

    public HashMap<String, String> getVideoPlayers() {
        Set<String> keys = mediaTypes.keySet();
        HashMap<String, String> videoPlayerMap = new HashMap<>();
        if (mediaTypes.size() <= 0)
            return videoPlayerMap;
        for (String id : keys) {
            String mediaType = mediaTypes.get(id);
            if (mediaType.equalsIgnoreCase("video")) {
                videoPlayerMap.put(id, "video");
            }
        }
        return videoPlayerMap;
    }

    public String getWhere() {
        return databaseProperty.getWhere();
    }

    /**
     * Places the content container under the lowest section already present: the middle section if
     * there is one, else the top section, else an ALIGN_TOP rule. Top and middle sections
     * therefore have to be added before this call for the stacking to work.
     */
    public void addContentView(RelativeLayout pageView) {
        if (contentFrame.findViewById(TOP_LAYOUT_ID) != null) {
            if (contentFrame.findViewById(MIDDLE_LAYOUT_ID) == null) {
                mainLayoutParams.addRule(RelativeLayout.BELOW, TOP_LAYOUT_ID);
            } else {
                mainLayoutParams.addRule(RelativeLayout.BELOW, MIDDLE_LAYOUT_ID);
            }
        } else {
            if (contentFrame.findViewById(MIDDLE_LAYOUT_ID) == null) {
                mainLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
            } else {
                mainLayoutParams.addRule(RelativeLayout.BELOW, MIDDLE_LAYOUT_ID);
            }
        }
        pageContainer.addView(pageView);
        pageContainer.setLayoutParams(mainLayoutParams);
        contentFrame.addView(pageContainer);
    }

    /**
     * Adds the bottom toolbar section and takes its height out of the content container. The
     * height comes from the bottom toolbar frame, scaled against this page's frame.
     * toolBarBottomInfo must be set, and addContentView must have given the container its id so
     * the BELOW rule set in the constructor can anchor.
     */
    public void addBottomView(RelativeLayout _bottomView) {
        JsonObject frameData = (JsonObject) toolBarBottomInfo.get("frame");
        UIAttributes.Frame newFrame = new UIAttributes.Frame();
        newFrame.readFrom(frameData);
        int h = newFrame.height;
        h = ScreenAdapter.getInstance().scaleHeightByFrame(h, frame);

        int bottomViewHeightAdjustment = h;
        // An entry in the navigator's scrollOffsets for this page name replaces the frame height.
        // It is scaled the same way.
        if (PageNavigator.getInstance().scrollOffsets != null) {
            if (PageNavigator.getInstance().scrollOffsets.containsKey(pageName)) {
                int offset = PageNavigator.getInstance().scrollOffsets.get(pageName);
                LogUtil.debug("NEWHEIGNT-DISPLAYED", pageName + " :: " + offset);
                bottomViewHeightAdjustment = offset;
                bottomViewHeightAdjustment = ScreenAdapter.getInstance().scaleHeightByFrame(bottomViewHeightAdjustment, frame);
            }

        }
        // For example, a screen height of 1920 and a bottom section of 120 leave 1800. A visible
        // tab bar then takes another 49 density-independent pixels.
        mainLayoutParams.height -= bottomViewHeightAdjustment;
        if (tabBarVisibility) {
            mainLayoutParams.height = mainLayoutParams.height - (int) (AppMgr.getInstance().getDensity() * 49.0F);
        }
        pageContainer.setLayoutParams(mainLayoutParams);

        ScreenAdapter.getInstance().getScreenWidth();
        bottomLayoutParams.height = bottomViewHeightAdjustment;

        if (_bottomView.getLayoutParams() != null) {
            _bottomView.getLayoutParams().height = bottomViewHeightAdjustment;
        }
        bottomLayout.setLayoutParams(bottomLayoutParams);
        bottomLayout.addView(_bottomView);
        contentFrame.addView(bottomLayout);
    }


    /**
     * Adds the middle toolbar section and takes its height out of the content container. The
     * height comes from the top toolbar frame, scaled against this page's frame. The section sits
     * below the top section when one exists.
     */
    public void addMiddleView(RelativeLayout _middleView) {
        JsonObject frameData = (JsonObject) toolBarTopInfo.get("frame");
        UIAttributes.Frame newFrame = new UIAttributes.Frame();
        newFrame.readFrom(frameData);
        int headerHeight = newFrame.height;
        headerHeight = ScreenAdapter.getInstance().scaleHeightByFrame(headerHeight, frame);

        int newHeight = headerHeight;

        // An entry in the navigator's scrollPositions for this page name replaces the frame height
        // and marks the toolbar height as custom.
        if (PageNavigator.getInstance().scrollPositions != null) {
            if (PageNavigator.getInstance().scrollPositions.containsKey(pageName)) {
                int offset = PageNavigator.getInstance().scrollPositions.get(pageName);
                LogUtil.debug("NEWHEIGNT-DISPLAYED", pageName + " :: " + offset);
                setCustomToolBarHeight(true);
                newHeight = offset;
                newHeight = ScreenAdapter.getInstance().scaleHeightByFrame(newHeight, frame);
            }
        }
        mainLayoutParams.height -= newHeight;
        pageContainer.setLayoutParams(mainLayoutParams);

        middleLayoutParams.height = newHeight;

        if (_middleView.getLayoutParams() != null) {
            _middleView.getLayoutParams().height = newHeight;
        }

        if (contentFrame.findViewById(TOP_LAYOUT_ID) != null) {
            middleLayoutParams.addRule(RelativeLayout.BELOW, TOP_LAYOUT_ID);
        } else {
            middleLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
        }
        middleLayout.setLayoutParams(middleLayoutParams);
        middleLayout.addView(_middleView);
        contentFrame.addView(middleLayout);
    }

    /**
     * Same pattern as removeUpdatedData: the current section under the reserved key is re-read,
     * the value is stored in it, and the section is written back. Null arguments are only logged,
     * and failures are ignored.
     */
    public void putUpdatedData(String key, Value value) {
        if (key == null) {
            LogUtil.verbose("rowan", "key is null");
        }
        if (value == null) {
            LogUtil.verbose("rowan", "data is null");
        }
        try {
            if (updatedPageData != null) {
                updatedPageData = (JsonObject) pageData.get("__Updated__Data__");
                updatedPageData.put(key, value);
                pageData.put("__Updated__Data__", updatedPageData);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes every '[' and ']' before storing. For example, "[Emp.Name]" becomes "Emp.Name" and
     * "a[1]" becomes "a1". A second mapping for the same key replaces the first.
     */
    public void addVariableMapping(String key, String value) {
        value = value.replace("[", "");
        value = value.replace("]", "");
        variableMappings.put(key, value);
    }

    /**
     * Returns the inflated drawer only after content has been added to the page container, and
     * null before that.
     */
    public View getDrawerView() {
        if (pageContainer.getChildCount() > 0) {
            return drawerView;
        } else {
            return null;
        }
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public boolean getPageScrollView() {
        return pageScrollView;
    }

    public boolean getSplitPageChild() {
        return splitPageChild;
    }

    public boolean getHasTitleData() {
        return hasTitleData;
    }

    /**
     * The order matters. Updated data is applied first, then transferred DB values fill gaps (or
     * overwrite them when noDbData is true). Last, the current system DB section is moved to the
     * transferred key, where the next call will apply it. Passing updatedData takes the
     * view-checked path and leaves this page's own updated section as it is.
     */
    public void refreshTransferredData(boolean noDbData, JsonObject updatedData) {
        if (updatedData != null) {
            applyUpdatedData(updatedData);
        } else {
            applyUpdatedDataAndReset();
        }
        applyTransferredDbData(noDbData);
        moveSystemDbToTransferred();
    }

    public void setCustomToolBarHeight(boolean flag) {
        customToolBarHeight = flag;
    }

    public void setDataBasePage(boolean _dataBasePage) {
        dataBasePage = _dataBasePage;
    }

    public void setDatabaseType(int type) {
        databaseProperty.setDatabaseType(type);
    }

    public void setFields(String list) {
        databaseProperty.tableName = list;
    }

    public void setIconImgDict(JsonObject data) {
        iconImgDict = data;
    }

    public void setIconTitle(String text) {
        iconTitle = text;
    }

    public void setNavBarInfo(JsonObject data) {
        navBarInfo = data;
    }

    /**
     * A page marked as a page scroll view always gets false, so setPageScrollView must be called
     * before this setter for the override to apply. The status bar and tab bar setters follow the
     * same rule.
     */
    public void setNavBarVisibility(boolean visibility) {
        if (getPageScrollView()) {
            this.navBarVisibility = false;
        } else
            this.navBarVisibility = visibility;
    }

    public void setNewToolbarTopHeight(int height) {
        newToolbarTopHeight = height;
    }

    public void setNumRec(int _numRec) {
        numRec = _numRec;
    }

    public void setOrder(String order) {
        databaseProperty.setOrder(order);
    }

    /**
     * Adds to the actions already present rather than replacing them. The null check recreates the
     * list only if it was never initialised.
     */
    public void setPageActions(ActionList data) {
        if (pageActions == null) {
            initPageActions();
        }
        pageActions.addAll(data);
    }

    public void setPageChidrenInfo(ActionList data) {
        pageChildrenInfo = data;
    }

    /**
     * Merges data into pageData, overwriting keys that already exist. A reserved key in data, such
     * as the system DB key, replaces the nested object without updating the matching field.
     */
    public void setPageData(JsonObject data) {
        if (data != null && data.size() > 0) {
            for (String k : data.keys()) {
                pageData.put(k, data.get(k));
            }
        }
    }

    /**
     * Merges everything except the updated-data section, so this page keeps its own edits rather
     * than the previous page's.
     */
    public void setPageDataFromPreviousPage(JsonObject data) {
        if (data != null && data.size() > 0) {
            for (String k : data.keys()) {
                if (!k.equalsIgnoreCase("__Updated__Data__")) {
                    pageData.put(k, data.get(k));
                }
            }
        }
    }

    public void setPageID(String id) {
        pageID = id;
    }

    public void setPageLayoutType(int i) {
        this.pageLayoutType = i;
    }

    public void setPageName(String name) {
        pageName = name;
    }

    public void setPageOrientation(String value) {
        pageOrientation = value;
    }

    public void setPageScrollView(boolean pageScrollView) {
        this.pageScrollView = pageScrollView;
    }

    public void setPageTitle(String title) {
        pageTitle = title;
    }

    public void setPageType(String type) {
        pageType = type;
    }

    public void setParentPageName(String value) {
        parentPageName = value;
    }

    public void setRowClickPageData(JsonObject data) {
        if (data != null && data.size() > 0) {
            for (String k : data.keys()) {
                rowClickPageData.put(k, data.get(k));
            }
        }
    }

    public void setServiceName(String name) {
        databaseProperty.setServiceName(name);
    }

    public void setSplitBasePageLayout(RelativeLayout layout) {
        splitBasePageLayout = layout;
    }

    public void setSplitDef(HashMap<String, JsonObject> mixedPages) {
        splitDef = mixedPages;
    }

    public void setSplitPageChild(boolean splitPageChild) {
        this.splitPageChild = splitPageChild;
    }

    /**
     * Each split page is also put into the navigator's page views under its name, which is how
     * bindPageData can find its view. unregisterSplitPages removes those entries.
     */
    public void setSplitpages(HashMap<String, PageContext> mixedPages) {
        splitPages = mixedPages;
        for (String name : mixedPages.keySet()) {
            PageNavigator.getInstance().getPageViews().put(name, mixedPages.get(name));
        }
    }

    public void setStatusBarVisibility(boolean visibility) {
        if (getPageScrollView()) {
            this.statusBarVisibility = false;
        } else
            this.statusBarVisibility = visibility;
    }

    public void setTabBarColor(int color) {
        this.tabBarColor = color;
    }

    public void setTabBarVisibility(boolean visibility) {
        if (getPageScrollView()) {
            this.tabBarVisibility = false;
        } else
            this.tabBarVisibility = visibility;
    }

    public void setTablename(String name) {
        databaseProperty.setTablename(name);
    }

    public void setToolBarBottomInfo(JsonObject data) {
        toolBarBottomInfo = data;
    }

    public void setToolBarLeftInfo(JsonObject data) {
        toolBarLeftInfo = data;
    }

    public void setToolBarTopInfo(JsonObject data) {
        toolBarTopInfo = data;
    }

    public void setWhere(String where) {
        databaseProperty.setWhere(where);
    }

    /**
     * Removes only names still present in splitPages, and does nothing unless the layout type is
     * 4.
     */
    public void unregisterSplitPages() {
        if (pageLayoutType == 4) {
            for (String j : splitPages.keySet()) {
                PageNavigator.getInstance().getPageViews().remove(j);
            }
        }
    }

    public void initPageActions() {
        pageActions = new ActionList();
    }

    /**
     * Colours the content container, when it exists, and the page itself with backgroundColor,
     * then asks for a redraw.
     */
    public void applyBackgroundColor() {
        RelativeLayout pageView = findViewById(MAIN_LAYOUT_ID);
        if (pageView != null) {
            pageView.setBackgroundColor(backgroundColor);
        }
        this.setBackgroundColor(backgroundColor);
        this.invalidate();
    }

    /**
     * A null key is only logged before remove is called. The field matching a reserved key is not
     * cleared.
     */
    public void removePageData(String key) {
        if (key == null) {
            LogUtil.verbose("rowan", "key is null");
        }
        pageData.remove(key);
    }


    /**
     * Query settings for the page's data source, held by each PageContext and reached through its
     * getters and setters. As an inner class, each instance is tied to the page that created it.
     */
    public class DatabaseProperty {
        /**
         * Read and written only through getFields and setFields. It starts null, while the string
         * fields below start empty.
         */
        private String tableName;
        private String tableNameText = new String();
        private String whereClause = new String();
        private String orderClause = new String();
        private String serviceName = new String();
        /**
         * Starts at 0 until setDatabaseType is called; nothing here checks the range.
         */
        private int databaseType = 0;

        protected int getDatabaseType() {
            return databaseType;
        }

        protected String getOrder() {
            return orderClause;
        }

        protected String getServiceName() {
            return serviceName;
        }

        protected String getTablename() {
            return tableNameText;
        }

        protected String getWhere() {
            return whereClause;
        }

        protected void setDatabaseType(int databaseType) {
            this.databaseType = databaseType;
        }

        protected void setOrder(String orderClause) {
            this.orderClause = orderClause;
        }

        protected void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }

        protected void setTablename(String tableNameText) {
            this.tableNameText = tableNameText;
        }

        protected void setWhere(String whereClause) {
            this.whereClause = whereClause;
        }
    }
}
