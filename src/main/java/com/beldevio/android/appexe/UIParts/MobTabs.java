/*
 * Builds a row of tabs from a JSON property object: one Material tab per entry in "tabItems", each
 * with a custom title view, plus colors, fonts, widths and an optional preselected title. The
 * component's page-data entry is kept equal to the selected tab's title. The constructor must read
 * properties (setProperties) before building tabs (setupTabs, which uses createTab and
 * createTabListener), and build tabs before setupBackground, which may paint tabLayout. A
 * selection can come from a user tap, from a value pushed through BaseProperties' value listener,
 * or from the placeholder resolver's callback. The last two find the index in tabTitles and select
 * the tab while tapEnabled is false, so the listener skips the tab's "clicked" actions. tabTitles
 * and tabViews are parallel lists indexed like the tabs.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import app.state.PlaceholderResolver;
import app.state.ValueCallback;

import pages.ScreenAdapter;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;
import properties.PropertyReader;

import java.util.ArrayList;

public class MobTabs extends LinearLayout {

    /**
     * Tabs in creation order; index i matches tabTitles index i and the id given to the tab in
     * createTab.
     */
    private ArrayList<TabLayout.Tab> tabViews;
    /**
     * Resolved, translated title per item, or null for items without "text".
     */
    private ArrayList<String> tabTitles;
    /**
     * setupTabs reads this without a null check, so setProperties must have found "tabItems"
     * first.
     */
    private ActionList tabItems;
    private BaseProperties baseProperties;
    private String propertyName;
    /**
     * Title color of tabs that are not selected, taken from the first item's font only.
     */
    private int textColor;
    /**
     * Fill of tabs that are not selected; stays 0 when "tintColor" is absent.
     */
    private int tintColor;
    private int borderColor;
    /**
     * "true" means bold; each item's font may overwrite it, and onTabUnselected uses whatever
     * value the last item left.
     */
    private String fontWeight;
    private int itemWidth;
    private int tabWidth;
    /**
     * Once true, onTabReselected returns at once; it is set after every selection and is only
     * cleared in the constructor.
     */
    private boolean ignoreTap;
    /**
     * False while code selects a tab, so the selection listener skips the "clicked" actions.
     */
    private boolean tapEnabled;
    TabLayout tabLayout;
    private PageContext page;
    private Context context;
    private float rotation;
    TabLayout.OnTabSelectedListener tabListener;
    /**
     * 0 picks insetSmall for the tab border insets in buildLayerDrawable; any other value picks
     * insetLarge.
     */
    private int edgeMode;
    private int insetSmall;
    private int insetLarge;
    JsonObject properties;
    /**
     * Created only when the initial value contains a date placeholder.
     */
    private PlaceholderResolver variable;
    /**
     * Title to preselect, compared case-insensitively; the empty string means no preselection.
     */
    private String initialValue;
    private GradientDrawable tintDrawable;
    private GradientDrawable borderDrawable;
    private GradientDrawable indicatorDrawable;
    /**
     * Chooses whether the background goes on this layout or on tabLayout; the tab mode is
     * scrollable either way.
     */
    private boolean scrollable;
    /**
     * Stays -1 unless createTab finds a title equal to initialValue.
     */
    private int selectedIndex;
    private String fontStyle;
    private int fontSize;
    /**
     * Maps a tab index as a string, e.g. "2", to that item's "type".
     */
    private JsonObject pageValues;

    /**
     * The call order below matters: each step reads fields set by the steps before it.
     */
    public MobTabs(Context context, JsonObject properties, PageContext page) {
        super(context);
        edgeMode = 0;
        initialValue = "";
        itemWidth = 0;
        tabWidth = 0;
        selectedIndex = -1;
        ignoreTap = false;
        tapEnabled = true;
        scrollable = false;
        fontWeight = "false";
        fontStyle = "false";
        fontSize = 18;
        insetLarge = 4;
        insetSmall = 1;
        this.page = page;

        baseProperties = new BaseProperties(page);
        propertyName = PropertyReader.getName(properties);
        this.properties = properties;
        setId(PageUtils.getViewId(propertyName));
        tabTitles = new ArrayList<String>();
        tabViews = new ArrayList<TabLayout.Tab>();
        this.context = context;

        pageValues = new JsonObject();
        // Fills tabItems, colors, tabWidth, initialValue and rotation, all of which setupTabs and
        // setupBackground read.
        setProperties(properties);
        MobUIProperty.loadBaseProperties(baseProperties, properties, 1);
        setupTabs();
        // Must follow setupTabs, because without "scrollable" the background is set on tabLayout.
        setupBackground();
        registerMainValueListener();
        // rotation comes from "frame.rotation" and stays 0 when that key is missing.
        setRotation(rotation);
        baseProperties.applyHiddenState(this, properties);
    }

    /**
     * Puts a solid color layer under the given drawable, inset on left, top and bottom but not on
     * the right. So the color shows as a border on three sides. With edgeMode 0 and insetSmall 1,
     * the insets are (1, 1, 0, 1): a 1-pixel border at left, top and bottom.
     */
    private LayerDrawable buildLayerDrawable(GradientDrawable gradientdrawable, int color) {
        GradientDrawable gradientdrawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                color, color
        });
        InsetDrawable InsetDrawable = new InsetDrawable(gradientdrawable, edgeMode == 0 ? insetSmall : insetLarge, edgeMode == 0 ? insetSmall : insetLarge, 0, edgeMode == 0 ? insetSmall : insetLarge);

        Drawable layerDrawable[] = {gradientdrawable1, InsetDrawable};

        return new LayerDrawable(layerDrawable);
    }

    /**
     * Inflates the custom tab view and fills in its title, background and selected state from one
     * item map. It also appends to tabTitles and tabViews, so calls must run in index order. Any
     * exception is logged and the rest of the tab's setup is skipped, but the tab is still
     * recorded.
     */
    private TabLayout.Tab createTab(TabLayout tabLayout, int index, JsonObject map) {
        TabLayout.Tab mtab = null;
        try {
            tabItems.size();
            mtab = tabLayout.newTab();
            mtab.setCustomView(R.layout.custom_tab_view);
            TextView tabTextTitle = (TextView) mtab.getCustomView().findViewById(R.id.tabTextTitle);
            // tabWidth is only set when "itemWidth" is positive; otherwise the view keeps its
            // layout width.
            if (tabWidth > 0) {
                tabTextTitle.setWidth(tabWidth);
            }
            RelativeLayout tabTextTitleContainer = (RelativeLayout) mtab.getCustomView().findViewById(R.id.container);

            // The fill uses tintColor, and buildLayerDrawable adds borderColor around it.
            GradientDrawable gradientdrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    tintColor, tintColor
            });
            gradientdrawable.setCornerRadius(0f);

            tabTextTitleContainer.setBackgroundDrawable(buildLayerDrawable(gradientdrawable, borderColor));
            // The tab id equals its position, which is the same index used in pageValues and the
            // lists.
            mtab.setId(index);

            // Only "TextItem" tabs get their text set below; other types keep the layout's title
            // text.
            String type = "TextItem";
            if (map.containsKey("type")) {
                type = PageUtils.getFormValue((map), "type");
                pageValues.put(new String(Integer.toString(index)), new StringValue(type));
            }

            String textName = null;
            if (map.containsKey("text")) {
                textName = PageUtils.getFormValue((map), "text");

                // Substitution against the item map takes priority; only otherwise are date
                // placeholders resolved against the page data.
                if (textName != null && PlaceholderResolver.isSubstitutable(textName)) {
                    textName = PlaceholderResolver.resolve(textName, map);
                } else if (textName != null && PageUtils.containsDatePlaceholder(textName)) {
                    textName = PageUtils.resolveValue(page.getPageData(), textName, null);
                }

                textName = AppMgr.getInstance().translate(textName);

                // Items without text get a null title so this list stays indexed like the tabs.
                // Title lookups compare against this list case-insensitively.
                tabTitles.add(textName);
            } else {
                // Keeps tabTitles aligned with tab positions even when an item has no title.
                tabTitles.add(null);
            }

            if (map.containsKey("font")) {
                // Font size is scaled to this component's frame height.
                PageUtils.applyScaledFont(tabTextTitle, PageUtils.parseFont(((JsonObject) map.get("font"))), baseProperties.getFrame().height, textName);

                if (((JsonObject) map.get("font")).containsKey("fontName")) {
                    PageUtils.getFormValue(((JsonObject) map.get("font")), "fontName");
                }

                if (((JsonObject) map.get("font")).containsKey("fontWeight")) {
                    // Writes the shared field, so a later item without fontWeight inherits this
                    // value.
                    fontWeight = PageUtils.getFormValue(((JsonObject) map.get("font")), "fontWeight");
                }

                if (((JsonObject) map.get("font")).containsKey("fontStyle")) {
                    fontStyle = PageUtils.getFormValue(((JsonObject) map.get("font")), "fontStyle");
                }
                if (((JsonObject) map.get("font")).containsKey("fontSize")) {
                    // A non-numeric fontSize throws here; the catch below skips the rest of this
                    // tab's setup.
                    fontSize = Integer.parseInt(PageUtils.getFormValue(((JsonObject) map.get("font")), "fontSize"));
                }
            }
            if (type.equalsIgnoreCase("TextItem")) {
                if (textName != null) {
                    tabTextTitle.setText(textName);
                    tabTextTitle.setTextSize(fontSize);
                }
            }

            if (map.containsKey("actions")) {
                // Only tabs with "actions" get a tag, and the listener recolors and runs actions
                // only for tagged tabs.
                mtab.setTag(map);
            }

            // An initialValue of "home" matches the title "Home", so that index becomes
            // selectedIndex.
            if (!initialValue.equalsIgnoreCase("") && initialValue.equalsIgnoreCase(textName)) {
                selectedIndex = index;
                // Without "onTapTextColor" the color is 0, which is fully transparent.
                int color = map.containsKey("onTapTextColor") ? PageUtils.parseColor((JsonObject) map.get("onTapTextColor"), 0) : 0;
                tabTextTitle.setTextColor(color);
                // The preselected title goes into page data at build time, before any listener
                // exists.
                setPageValue(textName);
            } else {
                tabTextTitle.setTextColor(textColor);
            }

            // Uses the fontWeight value as it stands after this item's font was read.
            if (fontWeight.equalsIgnoreCase("true")) {
                tabTextTitle.setTypeface(null, Typeface.BOLD);
            } else {
                tabTextTitle.setTypeface(null, Typeface.NORMAL);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        tabViews.add(mtab);
        return mtab;
    }

    /**
     * Runs only for placeholder initial values. It re-reads "initialValue", falling back to
     * "fieldname", and maps the component name to the raw placeholder in the page. It then creates
     * a resolver whose callback selects the tab with the matching title.
     */
    private void bindInitialValue(JsonObject properties, PageContext page) {
        String initialValue = null;
        if (properties.containsKey("initialValue")) {
            initialValue = PageUtils.getFormValue(properties, "initialValue");
        } else if (properties.containsKey("fieldname")) {
            initialValue = PageUtils.getFormValue(properties, "fieldname");
        }
        if (initialValue != null && PageUtils.containsDatePlaceholder(initialValue)) {
            page.addVariableMapping(PageUtils.getFormValue(properties, "name"), initialValue);

            ValueCallback resolveCallback = new ValueCallback() {
                @Override
                public void onValue(String newValue) {
                    try {
                        // Linear search; the first title that matches case-insensitively wins.
                        for (int i = 0; i < tabTitles.size(); i++) {
                            if (tabTitles.get(i) != null && tabTitles.get(i).equalsIgnoreCase(newValue)) {
                                // Cleared before select() so the selection listener, which checks
                                // this flag, does not run the tab's actions.
                                tapEnabled = false;
                                (tabViews.get(i)).select();
                                // Re-enable tap actions once the programmatic selection is done
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Restored 10 ms later on the Handler's thread, after the
                                        // selection callbacks have run.
                                        tapEnabled = true;
                                    }
                                }, 10);
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }

                    // The page value is written even when no title matched.
                    setPageValue(newValue);
                }
            };
            variable = new PlaceholderResolver(initialValue, resolveCallback);
        }
    }

    /**
     * Rebuilds both parallel lists from the item list and adds a fresh TabLayout to this layout.
     * It also applies any preselection found while building.
     */
    private void setupTabs() {
        tabTitles.clear();
        // The local array hides the field of the same name for the rest of this method.
        Value[] tabItems = this.tabItems.toArray();

        tabViews.clear();

        // Wraps the context in an AppCompat theme, so the TabLayout gets a theme it can style
        // itself from whatever the host uses.
        tabLayout = new TabLayout(
                new ContextThemeWrapper(context, androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar));
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The same counter is passed to createTab and addTab, keeping tab positions, ids and list
        // indices equal.
        int i = 0;
        for (Value iObj : tabItems) {
            TabLayout.Tab mtab = createTab(tabLayout, i, (JsonObject) iObj);
            tabLayout.addTab(mtab, i);
            i++;
        }

        // The selection indicator is hidden; the selected state is shown only by recoloring the
        // tab.
        tabLayout.setSelectedTabIndicatorHeight(0);
        // The listener is attached after all tabs are added, so TabLayout's automatic selection of
        // the first added tab fires no callbacks.
        createTabListener();
        tabLayout.addOnTabSelectedListener(tabListener);
        // Remove the padding around each custom tab view
        for (int i1 = 0;
             i1 < tabLayout.getTabCount();
             i1++) {
            tabLayout.getTabAt(i1).view.setPadding(0, 0, 0, 0);
        }

        // The flag is toggled around select(), so the listener restyles the tab and writes the
        // page value but runs no actions. ignoreTap then blocks reselection handling.
        if (selectedIndex > -1) {
            tapEnabled = false;
            (tabViews.get(selectedIndex)).select();
            tapEnabled = true;
            ignoreTap = true;
        }
        this.addView(tabLayout);
    }

    /**
     * Paints a 3x3 border shape under the tint, with special colors when the tint is black. The
     * result goes on this layout when scrollable, otherwise on tabLayout.
     */
    private void setupBackground() {
        // A black tint gets a white border with rounded corners instead of using borderColor.
        if (tintColor == Color.BLACK) {
            tintDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    Color.BLACK, Color.BLACK
            });
            borderDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    Color.WHITE, Color.WHITE
            });
            indicatorDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{
                    Color.parseColor("#FF5797c7"), Color.parseColor("#FF5797c7")
            });

            tintDrawable.setCornerRadius(2.0F);
            borderDrawable.setCornerRadius(5F);
            indicatorDrawable.setCornerRadius(2.0F);
            borderDrawable.setSize(3, 3);

            // The tint sits 1 pixel inside the border on every side, so the border shows as a
            // 1-pixel frame.
            Drawable layerDrawable[] = {borderDrawable, new InsetDrawable(tintDrawable, 1, 1, 1, 1)};
            if (scrollable) {
                LayerDrawable ld = new LayerDrawable(layerDrawable);
                setBackgroundDrawable(ld);
            } else {
                tabLayout.setBackgroundDrawable(new LayerDrawable(layerDrawable));
            }

        } else {
            tintDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    tintColor, tintColor
            });
            borderDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    borderColor, borderColor
            });
            indicatorDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{
                    Color.parseColor("#FF5797c7"), Color.parseColor("#FF5797c7")
            });

            tintDrawable.setCornerRadius(0.0F);
            borderDrawable.setCornerRadius(5F);
            indicatorDrawable.setCornerRadius(0.0F);
            borderDrawable.setSize(3, 3);
            // With other tints the frame is 1 pixel at left and right and 2 pixels at top and
            // bottom.
            Drawable layerDrawable[] = {borderDrawable, new InsetDrawable(tintDrawable, 1, 2, 1, 2)};
            if (scrollable) {
                LayerDrawable ld = new LayerDrawable(layerDrawable);
                setBackgroundDrawable(ld);
            } else {
                tabLayout.setBackgroundDrawable(new LayerDrawable(layerDrawable));
            }
        }
    }

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    /**
     * Returns the page-data value stored under the component name as text, or "" when there is
     * none.
     */
    String getValue() {
        if (page.getPageData().containsKey(propertyName)) {
            return page.getPageData().get(propertyName).toString();
        }

        return "";
    }

    public PlaceholderResolver getVariable() {
        return variable;
    }

    /**
     * Lets BaseProperties push a value into this component. It returns -1 for a null or non-String
     * value, and 1 otherwise, even when no title matches.
     */
    private void registerMainValueListener() {
        baseProperties.setValueListener(new BaseProperties.mainValueListener() {
            @Override
            public int resolve(PageContext page, Object newValue) {
                int result = -1;
                String newStr = null;
                if (newValue == null) {
                    return -1;
                }

                try {
                    // A non-String value makes the cast throw, which is turned into the -1 result.
                    newStr = (String) newValue;
                } catch (Exception e) {
                    return result;
                }
                try {
                    for (int i = 0; i < tabTitles.size(); i++) {
                        if (tabTitles.get(i) != null && tabTitles.get(i).equalsIgnoreCase(newStr)) {
                            tapEnabled = false;
                            (tabViews.get(i)).select();
                            // Re-enable tap actions once the programmatic selection is done
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tapEnabled = true;
                                }
                            }, 10);
                            break;
                        }
                    }
                } catch (Exception e) {
                }

                // Page data takes the given string as it is, not the tab's displayed casing.
                setPageValue(newStr);

                return 1;
            }

        });
    }

    /**
     * Reads every configurable value from the property map; keys that are absent leave the
     * defaults set in the constructor.
     */
    private void setProperties(JsonObject properties) {
        if (properties.containsKey("tabItems")) {
            tabItems = (ActionList) properties.get("tabItems");
        }
        if (properties.containsKey("tintColor")) {
            tintColor = PageUtils.parseColor((JsonObject) properties.get("tintColor"), 0);
        }

        if (properties.containsKey("scrollable")) {
            scrollable = ((NumberValue) properties.get("scrollable")).boolValue();
        }

        // Only the first item's font sets textColor; black is the fallback in every missing case.
        if (tabItems != null && tabItems.size() > 0) {
            if (((JsonObject) tabItems.get(0)).containsKey("font")) {
                JsonObject fontObj = (JsonObject) ((JsonObject) tabItems.get(0)).get("font");

                if (fontObj != null && fontObj.containsKey("textColor")) {
                    textColor = PageUtils.parseColor((JsonObject) fontObj.get("textColor"), Color.BLACK);
                } else {
                    textColor = Color.BLACK;
                }
            } else {
                textColor = Color.BLACK;
            }
        } else {
            textColor = Color.BLACK;
        }

        if (properties.containsKey("borderColor")) {
            // Without "borderColor" the border stays 0, i.e. transparent.
            borderColor = PageUtils.parseColor((JsonObject) properties.get("borderColor"), Color.BLACK);
        }

        if (properties.containsKey("itemWidth")) {
            itemWidth = ((NumberValue) properties.get("itemWidth")).intValue();
        }

        if (itemWidth > 0) {
            // The design width is scaled to the page frame, e.g. itemWidth 100 becomes whatever
            // ScreenAdapter gives for this frame.
            tabWidth = ScreenAdapter.getInstance().scaleWidthToFrame(itemWidth, page.getFrame());
        }

        if (properties.containsKey("initialValue")) {
            initialValue = PageUtils.getFormValue(properties, "initialValue");
        }

        // A placeholder value is resolved against current page data for the preselection, and then
        // bound so later changes select the matching tab.
        if (initialValue != null && PageUtils.containsDatePlaceholder(initialValue)) {
            this.initialValue = PageUtils.resolveValue(page.getPageData(), initialValue, null);
            bindInitialValue(properties, page);
        }

        if (properties.containsKey("frame")) {
            JsonObject frameObj = (JsonObject) properties.get("frame");
            if (frameObj.containsKey("rotation")) {
                rotation = (float) ((NumberValue) frameObj.get("rotation")).doubleValue();
            }
        }
    }

    /**
     * Builds the single listener shared by all tabs. Selecting restyles the tab with its onTap*
     * values, writes its title to page data and may run its "clicked" actions. Unselecting
     * restores the default colors and weight.
     */
    void createTabListener() {
        tabListener = new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // ignoreTap is set at the end of every selection, so a reselect only acts before
                // any tab has been selected.
                if (ignoreTap)
                    return;

                TextView tabTitle = ((TextView) tab.getCustomView().findViewById(R.id.tabTextTitle));
                RelativeLayout tabTitleeContainer = ((RelativeLayout) tab.getCustomView().findViewById(R.id.container));
                // The page value comes from the displayed text, not from tabTitles, so it is the
                // translated and resolved title.
                String val = tabTitle.getText().toString();
                setPageValue(val);

                if (tab.getTag() != null) {
                    JsonObject actionObj = (JsonObject) tab.getTag();
                    // A missing onTap color falls back to 0, which is fully transparent.
                    int color = actionObj.containsKey("onTapTintColor") ? PageUtils.parseColor((JsonObject) actionObj.get("onTapTintColor"), 0) : 0;
                    int textColor = actionObj.containsKey("onTapTextColor") ? PageUtils.parseColor((JsonObject) actionObj.get("onTapTextColor"), 0) : 0;
                    String strFontWeight = "false";
                    if(actionObj.containsKey("onTapFontWeight")){
                        // The raw value's text is compared with "true", so both a string and any
                        // value printing as "true" make it bold.
                        strFontWeight = actionObj.get("onTapFontWeight").toString();
                    }
                    GradientDrawable gradientdrawable1;
                    gradientdrawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                            color, color
                    });
                    gradientdrawable1.setCornerRadius(0f);
                    tabTitleeContainer.setBackgroundDrawable(buildLayerDrawable(gradientdrawable1, borderColor));
                    tabTitle.setTextColor(textColor);
                    if (strFontWeight.equalsIgnoreCase("true")) {
                        tabTitle.setTypeface(null, Typeface.BOLD);
                    } else {
                        tabTitle.setTypeface(null, Typeface.NORMAL);
                    }
                    if (tapEnabled) {
                        // A tagged tab must hold an "actions" object; a missing "clicked" list
                        // just skips running actions.
                        ActionList actions = (ActionList) ((JsonObject) actionObj.get("actions")).get("clicked");
                        if (actions != null) {
                            ActionMgr.getInstance().runAction(actions, 2);
                        }
                    }
                }
                ignoreTap = true;
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView tabTitle = ((TextView) tab.getCustomView().findViewById(R.id.tabTextTitle));
                RelativeLayout tabTitleeContainer = ((RelativeLayout) tab.getCustomView().findViewById(R.id.container));
                String val = tabTitle.getText().toString();
                // Every selection, including ones made by code, writes the title to page data
                // before any actions run.
                setPageValue(val);
                if (tab.getTag() != null) {
                    JsonObject actionObj = (JsonObject) tab.getTag();
                    int color = actionObj.containsKey("onTapTintColor") ? PageUtils.parseColor((JsonObject) actionObj.get("onTapTintColor"), 0) : 0;
                    int textColor = actionObj.containsKey("onTapTextColor") ? PageUtils.parseColor((JsonObject) actionObj.get("onTapTextColor"), 0) : 0;
                    String strFontWeight = "false";
                    if(actionObj.containsKey("onTapFontWeight")){
                        strFontWeight = actionObj.get("onTapFontWeight").toString();
                    }
                    GradientDrawable gradientdrawable1;
                    gradientdrawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                            color, color
                    });
                    gradientdrawable1.setCornerRadius(0f);
                    tabTitleeContainer.setBackgroundDrawable(buildLayerDrawable(gradientdrawable1, borderColor));
                    tabTitle.setTextColor(textColor);
                    if (strFontWeight.equalsIgnoreCase("true")) {
                        tabTitle.setTypeface(null, Typeface.BOLD);
                    } else {
                        tabTitle.setTypeface(null, Typeface.NORMAL);
                    }
                    // False only during selections made by code, so only user taps run the
                    // actions.
                    if (tapEnabled) {
                        ActionList actions = (ActionList) ((JsonObject) actionObj.get("actions")).get("clicked");
                        if (actions != null) {
                            ActionMgr.getInstance().runAction(actions, 2);
                        }
                    }
                }
                // Marks that a selection happened, so later reselects of any tab are ignored.
                ignoreTap = true;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView tabTitle = ((TextView) tab.getCustomView().findViewById(R.id.tabTextTitle));
                RelativeLayout tabTitleeContainer = ((RelativeLayout) tab.getCustomView().findViewById(R.id.container));
                tabTitle.setTextColor(textColor);
                if (fontWeight.equalsIgnoreCase("true")) {
                    tabTitle.setTypeface(null, Typeface.BOLD);
                } else {
                    tabTitle.setTypeface(null, Typeface.NORMAL);
                }
                if (tab.getTag() != null) {
                    JsonObject actionObj = (JsonObject) tab.getTag();
                    GradientDrawable gradientdrawable1;
                    gradientdrawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                            tintColor, tintColor
                    });
                    gradientdrawable1.setCornerRadius(0f);
                    tabTitleeContainer.setBackgroundDrawable(buildLayerDrawable(gradientdrawable1, borderColor));
                }
            }

        };
    }

    /**
     * Writes the value to both page data and the updated-data set under the component name, so
     * reads and change tracking stay in step.
     */
    void setPageValue(String val) {
        page.putPageData(propertyName, new StringValue(val));
        page.putUpdatedData(propertyName, new StringValue(val));
    }


}
