/*
 * Builds the top navigation bar of a page from the page's nav-bar JSON: a background chosen by
 * barStyle, an optional left and right button, and a centred title with an optional prompt line
 * above it. The two-argument constructor drives everything: it fixes the bar height and stores it
 * in pageContext.reserved, applies the style, and builds each side button through buildNavItem and
 * buildButton. It then sizes each button with sizeButton, using the ratios buildButton stored on
 * the NavBarButton, and adds the title layout last. Button taps run the definition's "clicked"
 * actions through BaseViewListener, and the one-argument constructor instead makes a plain bar
 * labelled "More".
 */
package com.beldevio.android.appexe.core.pages;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.microsoft.intune.mam.client.widget.MAMTextView;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.BaseViewListener;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.Scanner;

import model.ActionList;
import model.JsonObject;
import app.sound.ImageLoader;
import pages.ScreenAdapter;
import properties.PropertyReader;

public class NavBarView extends MAMRelativeLayout {

    public NavBarView(Context context) {
        super(context);
        // Height is 40 passed through PageUtils.floatToInt, multiplied by the app-wide scale
        // factor and truncated to int; width fills the parent.
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (PageUtils.floatToInt(40.0F) * AppMgr.getInstance().getScaleFactor())));
        setBackgroundResource(R.drawable.navbar_default);
        // The label is created from the AppMgr context rather than the constructor's context, and
        // it fills the whole bar so that Gravity.CENTER centres the text both ways.
        TextView moreLabel = new MAMTextView(AppMgr.getInstance().getContext());
        moreLabel.setText("More");
        moreLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        moreLabel.setTextColor(Color.WHITE);
        moreLabel.setTextSize(16.0F);
        moreLabel.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        moreLabel.setGravity(Gravity.CENTER);
        addView(moreLabel, params);
    }

    public NavBarView(Context context, PageContext pageContext) {
        super(context);
        JsonObject navBarInfo = pageContext.getNavBarInfo();
        // Without a nav-bar definition the view stays empty, with no id, layout params or
        // background set.
        if (navBarInfo == null)
            return;

        setId(1);
        String prompt = PageUtils.getFormValue(navBarInfo, "prompt");
        // A non-empty prompt needs room for an extra line, so the bar gets 74 units instead of 44,
        // scaled against the page frame. The result is written to pageContext.reserved, which the
        // button sizing below reads.
        if (prompt != null && prompt.length() > 0) {
            pageContext.reserved = ScreenAdapter.getInstance().scaleHeightByFrame(74,pageContext.getFrame());
        } else {
            pageContext.reserved = ScreenAdapter.getInstance().scaleHeightByFrame(44,pageContext.getFrame());
            LogUtil.info("rowan", "navigation bar height from" + "page " + pageContext.getPageName() + " : " + pageContext.reserved);
        }
        // buildTitleLayout replaces these params again when there is no prompt.
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                pageContext.reserved));

        String barStyle = PageUtils.getFormValue(navBarInfo, "barStyle");

        // barStyle must be non-null from here on, because applyBarStyle and, for text buttons,
        // getTextBackground call equalsIgnoreCase on it directly. tintColor is only consulted for
        // the "Custom" style.
        applyBarStyle(barStyle,
                navBarInfo.containsKey("tintColor") ? (JsonObject) navBarInfo.get("tintColor") : null);

        JsonObject leftDef = navBarInfo.containsKey("leftBarButton") ?
                (JsonObject) navBarInfo.get("leftBarButton") : null;
        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These starting sizes, 20% of the display width and 80% of the bar height, are replaced
        // by sizeButton once a button exists.
        leftParams.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.2);
        leftParams.height = (int) (pageContext.reserved * 0.8);
        NavBarButton leftButton = buildNavItem(leftDef, leftParams, context, barStyle, pageContext);
        if (leftButton != null) {
            leftButton.setPadding(5, 2, 5, 2);
            leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
            leftParams.leftMargin = 5;
            leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // sizeButton overwrites width and height from the button's ratios. The centring rule,
            // margin and alignment set above are kept because the same params object is returned.
            leftParams = sizeButton(leftParams, pageContext.reserved, leftButton);
            addView(leftButton, leftParams);
        }
        JsonObject rightDef = navBarInfo.containsKey("rightBarButton") ?
                (JsonObject) navBarInfo.get("rightBarButton") : null;
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // set new width
        rightParams.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.2);
        rightParams.height = (int) (pageContext.reserved * 0.8);
        NavBarButton rightButton =
                buildNavItem(rightDef, rightParams, context, barStyle, pageContext);

        if (rightButton != null) {
            rightButton.setPadding(5, 2, 5, 2);
            rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
            rightParams.rightMargin = 5;
            rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // reserved height
            rightParams = sizeButton(rightParams, pageContext.reserved, rightButton);
            addView(rightButton, rightParams);
        }

        // The title layout is added last and fills the whole bar, so it comes after both buttons
        // in drawing order.
        buildTitleLayout(navBarInfo, context, pageContext);
    }

    /**
     * Turns one bar-button definition into a NavBarButton by its "type": "TextItem" gives a text
     * button and "systemItem" gives an icon button, while any other or missing type gives null. A
     * null title falls back to PropertyReader.getTitle of the definition. The width and height
     * ratios are stored on the button for sizeButton.
     */
    private NavBarButton buildButton(Context context,
                                     JsonObject parent,
                                     String barStyle,
                                     String title,
                                     PageContext pageContext) {
        if (title == null)
            title = PropertyReader.getTitle(parent);
        String type = PageUtils.getFormValue(parent, "type");
        if (type == null)
            return null;
        if (type.equalsIgnoreCase("TextItem")) {
            String text = PropertyReader.getText(parent);

            // With a date placeholder in the text, the value is looked up in page data under the
            // title with its square brackets stripped, so a title "[payDate]" reads key "payDate".
            // If nothing is found, the text is left unchanged.
            if (PageUtils.containsDatePlaceholder(text)) {
                String dateVal = PageUtils.getFormValue(pageContext.getPageData(),
                        title.replace("[", "").replace("]", ""));
                if (dateVal != null)
                    text = dateVal;
            }

            // A text item whose text is missing or equals the "invalid_itemType" marker is not
            // shown.
            if (text == null || text.equalsIgnoreCase("invalid_itemType"))
                return null;
            NavBarButton button = createTextButton(parent, text, context);
            button.widthRatio = 0.2f;
            button.heightRatio = 0.6f;
            // The background follows barStyle via getTextBackground and is applied through
            // ImageLoader.showOnUiThread.
            ImageLoader.showOnUiThread(button, getTextBackground(barStyle, context));
            return button;
        }
        if (type.equalsIgnoreCase("systemItem")) {
            NavBarButton button = createSystemButton(parent, barStyle, context);
            if (button == null)
                return null;
            String systemName = PageUtils.getFormValue(parent, "systemItem");
            // systemName cannot be null here, because createSystemButton already returned null for
            // a missing systemItem. The names in this list match case-sensitively and get 20% of
            // the screen width; "Back" below ignores case.
            if ("Save".equals(systemName) || "Undo".equals(systemName) ||
                    "Done".equals(systemName) || "Redo".equals(systemName)
                    ||
                    "Cancel".equals(systemName) ||
                    "Add".equals(systemName) || "Edit".equals(systemName)
                    ||
                    "Item".equals(systemName)) {
                button.widthRatio = 0.2f;
                button.heightRatio = 0.6f;
            } else if (systemName.equalsIgnoreCase("Back")) {
                button.widthRatio = 0.15f;
                button.heightRatio = 0.6f;
            } else {
                // Every other system item, such as "Search" or "Play", gets 0.7, which sizeButton
                // turns into a square of 70% of the bar height.
                button.widthRatio = 0.7f;
                button.heightRatio = 0.7f;
            }
            return button;
        }
        return null;
    }

    /**
     * Builds a left or right button and decides which title buildButton receives. Only a
     * "chosenOption" of "Default" or "Normal", in any case, yields a button. Any other value gives
     * null, and so does a missing option even when "type" is set.
     */
    private NavBarButton buildNavItem(JsonObject item,
                                      RelativeLayout.LayoutParams params,
                                      Context context,
                                      String barStyle,
                                      PageContext pageContext) {
        // Items that have neither a type nor a chosen option are not shown
        String textVal = PageUtils.getFormValue(item, "chosenOption");
        String type = PageUtils.getFormValue(item, "type");
        if (type != null || textVal != null) {
            if (textVal != null && (textVal.equalsIgnoreCase("Default") || textVal.equalsIgnoreCase("Normal"))) {
                String title = PageUtils.getFormValue(item, "title");
                boolean isTopPage = false;
                // On the root page no title is passed, so buildButton falls back to the
                // definition's own title. On other pages the title comes from the page the user
                // came from.
                if (PageNavigator.getInstance().getCurrentNode().getName().equalsIgnoreCase(PageNavigator.getInstance().getRootNode().getName())) {
                    return buildButton(context, item, barStyle, null, pageContext);
                } else if (PageNavigator.getInstance().getCurrentNode().getPrevious().getName()
                        .equalsIgnoreCase("TopPage"))
                    isTopPage = true;

                // The title is the previous page's nav-bar title, or else the page title of the
                // tab host's current view. When the previous page is "TopPage", the nav-bar info
                // is also read from the tab host's current view. Any exception here, such as a
                // failed cast or a missing page, is swallowed and leaves the item's own "title"
                // value in place.
                try {
                    if (isTopPage) {
                        JsonObject navBarInfo =
                                ((PageContext) PageNavigator.getInstance().getTabHostView().getCurrentView()).getNavBarInfo();
                        if (navBarInfo != null)
                            title = PageUtils.getFormValue(navBarInfo, "title");
                        else
                            title =
                                ((PageContext) PageNavigator.getInstance().getTabHostView().getCurrentView()).getPageTitle();
                    } else {
                        JsonObject navBarInfo =
                                ((PageContext) PageNavigator.getInstance().getPageViews().get(PageNavigator.getInstance().getCurrentNode().getPrevious().getName())).getNavBarInfo();
                        if (navBarInfo != null)
                            title = PageUtils.getFormValue(navBarInfo, "title");
                        else
                            title =
                                ((PageContext) PageNavigator.getInstance().getTabHostView().getCurrentView()).getPageTitle();
                    }
                } catch (Exception e) {
                }
                return buildButton(context, item, barStyle, title, pageContext);
            }
        }
        return null;
    }

    /**
     * Creates an icon button for the item's "systemItem" name, with the drawable chosen by
     * getSystemIconRes from that name and the bar style. It returns null only when the name is
     * missing.
     */
    private NavBarButton createSystemButton(JsonObject item, String navBarStyle, Context context) {
        NavBarButton button = new NavBarButton(context);

        String itemType = PageUtils.getFormValue(item, "systemItem");

        if (itemType == null)
            return null;

        try {
            // If the lookup throws, the button is labelled with the "invalid_itemType" marker text
            // instead of an icon.
            if (getSystemIconRes(itemType, navBarStyle) != -1) {
                button.setBackgroundResource(getSystemIconRes(itemType, navBarStyle));
            } else {
                button.setText("invalid_itemType");
            }
        } catch (Exception e) {
            button.setText("invalid_itemType");
        }
        // The item must carry an "actions" object. Its "clicked" list, when present, is bound to
        // the button so that a tap runs those actions.
        ActionList al = ((ActionList) ((JsonObject) item.get("actions")).get("clicked"));
        if (al != null)
            new BaseViewListener(context, button).bindActions(al);

        return button;
    }

    /**
     * Helper method to create text button
     */
    private NavBarButton createTextButton(JsonObject item, String text, Context context) {
        NavBarButton button = new NavBarButton(context);
        // Text size depends on the label length
        button.setText(text);
        // A CJK label longer than three characters, for example four characters, gets size 11.
        // Shorter CJK labels and all non-CJK labels get 16.
        button.setTextSize((PageUtils.containsCjk(text)) ? ((text.length() > 3) ? 11 : 16) : 16);
        button.setSingleLine();
        button.setTypeface(android.graphics.Typeface.SANS_SERIF, Typeface.BOLD);
        button.setTextColor(Color.WHITE);
        button.setLayoutParams(
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        ActionList al = (ActionList) ((JsonObject) item.get("actions")).get("clicked");
        if (al != null)
            new BaseViewListener(context, button).bindActions(al);

        return button;
    }

    /**
     * Helper method that returns the icon that matches the systemItem. The style is derived from the style
     * parameter and can be any of the following 0: plain 1: black 2: custom
     * 0 is returned if no resource is found for the corresponding input
     */
    private static int getSystemIconRes(String itemType, String style) {
        // s picks the drawable variant. "BlackOpaque" or "BlackTrans" give 1, the "11" drawables,
        // and "Custom" gives 2, the unsuffixed drawables. Anything else, including null, "Default"
        // and "BlackTranslucent", stays 0, the "00" drawables.
        int s = 0;
        if (style != null) {
            if (style.equalsIgnoreCase("BlackOpaque") || style.equalsIgnoreCase("BlackTrans"))
                s = 1;
            if (style.equalsIgnoreCase("Custom"))
                s = 2;
        }
        // Example: itemType "done" with style "BlackTrans" gives s = 1 and so
        // R.drawable.btn_done11, since names are compared ignoring case.
        if (itemType.equalsIgnoreCase("Done")) {
            return (s == 0) ? R.drawable.btn_done00 : (s == 1) ? R.drawable.btn_done11 :
                    R.drawable.btn_done;
        } else if (itemType.equalsIgnoreCase("Cancel")) {
            return (s == 0) ? R.drawable.btn_cancel00 : (s == 1) ? R.drawable.btn_cancel11 :
                    R.drawable.btn_cancel;
        } else if (itemType.equalsIgnoreCase("Edit")) {
            return (s == 0) ? R.drawable.btn_edit00 : (s == 1) ? R.drawable.btn_edit11 : R.drawable.btn_edit;
        } else if (itemType.equalsIgnoreCase("Save")) {
            return (s == 0) ? R.drawable.btn_save00 : (s == 1) ? R.drawable.btn_save11 : R.drawable.btn_save;
        } else if (itemType.equalsIgnoreCase("Add")) {
            return (s == 0) ? R.drawable.btn_add00 : (s == 1) ? R.drawable.btn_add11 : R.drawable.btn_add;
        } else if (itemType.equalsIgnoreCase("Compose")) {
            return (s == 0) ? R.drawable.btn_compose00 : (s == 1) ? R.drawable.btn_compose11 :
                    R.drawable.btn_compose;
        } else if (itemType.equalsIgnoreCase("Reply")) {
            return (s == 0) ? R.drawable.btn_reply00 : (s == 1) ? R.drawable.btn_reply11 :
                    R.drawable.btn_reply;
        } else if (itemType.equalsIgnoreCase("Action")) {
            return (s == 0) ? R.drawable.btn_action00 : (s == 1) ? R.drawable.btn_action11 :
                    R.drawable.btn_action;
        } else if (itemType.equalsIgnoreCase("Organize")) {
            return (s == 0) ? R.drawable.btn_organize00 : (s == 1) ? R.drawable.btn_organize11 :
                    R.drawable.btn_organize;
        } else if (itemType.equalsIgnoreCase("Bookmarks") ||
                itemType.equalsIgnoreCase("Bookmark")) {
            return (s == 0) ? R.drawable.btn_bookmarks00 : (s == 1) ? R.drawable.btn_bookmarks11 :
                    R.drawable.btn_bookmarks;
        } else if (itemType.equalsIgnoreCase("Search")) {
            return (s == 0) ? R.drawable.btn_search00 : (s == 1) ? R.drawable.btn_search11 :
                    R.drawable.btn_search;
        } else if (itemType.equalsIgnoreCase("Refresh")) {
            return (s == 0) ? R.drawable.btn_refresh00 : (s == 1) ? R.drawable.btn_refresh11 :
                    R.drawable.btn_refresh;
        } else if (itemType.equalsIgnoreCase("Stop")) {
            // Stop has no unsuffixed drawable, so the "Custom" style returns 0 here.
            return (s == 0) ? R.drawable.btn_stop00 : (s == 1) ? R.drawable.btn_stop11 : 0;
        } else if (itemType.equalsIgnoreCase("camera")) {
            return (s == 0) ? R.drawable.btn_camera00 : (s == 1) ? R.drawable.btn_camera11 :
                    R.drawable.btn_camera;
        } else if (itemType.equalsIgnoreCase("Play")) {
            return (s == 0) ? R.drawable.btn_play00 : (s == 1) ? R.drawable.btn_play11 : R.drawable.btn_play;
        } else if (itemType.equalsIgnoreCase("Pause")) {
            return (s == 0) ? R.drawable.btn_pause00 : (s == 1) ? R.drawable.btn_pause11 :
                    R.drawable.btn_pause;
        } else if (itemType.equalsIgnoreCase("Rewind")) {
            return (s == 0) ? R.drawable.btn_rewind00 : (s == 1) ? R.drawable.btn_rewind11 :
                    R.drawable.btn_rewind;
        } else if (itemType.equalsIgnoreCase("FastForward") ||
                itemType.equalsIgnoreCase("fast-forward")) {
            return (s == 0) ? R.drawable.btn_fastforward00 : (s == 1) ? R.drawable.btn_fastforward11 :
                    R.drawable.btn_fastforward;
        } else if (itemType.equalsIgnoreCase("Undo")) {
            return (s == 0) ? R.drawable.btn_undo00 : (s == 1) ? R.drawable.btn_undo11 : R.drawable.btn_undo;
        } else if (itemType.equalsIgnoreCase("Redo")) {
            return (s == 0) ? R.drawable.btn_redo00 : (s == 1) ? R.drawable.btn_redo11 : R.drawable.btn_redo;
        } else if (itemType.equalsIgnoreCase("PageCurl") || itemType.contains("page-curl")) {
            // Unlike the other names, "page-curl" is matched as a case-sensitive substring, so any
            // name containing it resolves here.
            return (s == 0) ? R.drawable.btn_pagecurl00 : (s == 1) ? R.drawable.btn_pagecurl11 :
                    R.drawable.btn_pagecurl;
        } else if (itemType.equalsIgnoreCase("Setting") || itemType.equalsIgnoreCase("Settings")) {
            return (s == 0) ? R.drawable.btn_setting00 : (s == 1) ? R.drawable.btn_setting11 :
                    R.drawable.btn_setting;
        } else if (itemType.equalsIgnoreCase("Trash")) {
            return (s == 0) ? R.drawable.btn_trash00 : (s == 1) ? R.drawable.btn_trash11 :
                    R.drawable.btn_trash;
        } else if (itemType.equalsIgnoreCase("back")) {
            return (s == 0) ? R.drawable.btn_back00 : (s == 1) ? R.drawable.btn_back11 :
                    R.drawable.btn_back;
        } else {
            return 0;
        }
    }

    /**
     * Picks the background for text buttons from the bar style. BlackOpaque, BlackTrans and
     * BlackTranslucent share one drawable, and "Default" or any unknown style gets btn_text_bg. A
     * null style throws NullPointerException.
     */
    private Drawable getTextBackground(String style, Context context) {
        if (style.equalsIgnoreCase("Default")) {
            return context.getResources().getDrawable(R.drawable.btn_text_bg);
        } else if (style.equalsIgnoreCase("Custom")) {
            return context.getResources().getDrawable(R.drawable.custom_img);
        } else if (style.equalsIgnoreCase("BlackOpaque")) {
            return context.getResources().getDrawable(R.drawable.btn_text_black_trans);
        } else if (style.equalsIgnoreCase("BlackTrans")) {
            return context.getResources().getDrawable(R.drawable.btn_text_black_trans);
        } else if (style.equalsIgnoreCase("BlackTranslucent")) {
            return context.getResources().getDrawable(R.drawable.btn_text_black_trans);
        } else {
            return context.getResources().getDrawable(R.drawable.btn_text_bg);
        }
    }

    /**
     * Sets the bar background to a top-to-bottom gradient that depends on the style. An
     * unrecognised style returns early and keeps whatever background the view already has.
     */
    private void applyBarStyle(String style, JsonObject tintColor) {
        GradientDrawable gradient;
        if (style.equalsIgnoreCase("Default")) {
            gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    Color.parseColor("#ff8f9bc4"), Color.parseColor("#ff5566a1")});
        } else if (style.equalsIgnoreCase("BlackOpaque")) {
            gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor("#696969"), Color.parseColor("#000000")});
        } else if (style.equalsIgnoreCase("BlackTranslucent")) {
            gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor("#696969"), Color.parseColor("#000000")});
            // Alpha 240 of 255 makes the translucent variants slightly see-through, with the same
            // colours as BlackOpaque.
            gradient.setAlpha(240);
        } else if (style.equalsIgnoreCase("BlackTrans")) {
            gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor("#696969"), Color.parseColor("#000000")});
            gradient.setAlpha(240);
        } else if (style.equalsIgnoreCase("Custom")) {
            // For "Custom", a non-zero tint parsed from tintColor, defaulting to 0, becomes a flat
            // fill with the same colour at both gradient stops. A missing or zero tint gives a
            // gradient of two zero colours, which is fully transparent.
            int col = (tintColor != null) ? PageUtils.parseColor(tintColor, 0) : 0;
            if (col != 0) {
                setBackgroundColor(col);
                setBGImage(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                        col,
                        col}));
                return;
            } else
                gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                        0,
                        0});
        } else
            return;
        setBGImage(gradient);
    }

    /**
     * Builds a vertical LinearLayout that holds an optional small prompt line above the bold
     * title, centred over the whole bar. Prompt and title get the same treatment: a date
     * placeholder is replaced from page data. Text that starts with a number and also parses whole
     * as one is rewritten as a truncated integer.
     */
    private void buildTitleLayout(JsonObject navBar, Context context, PageContext pageContext) {
        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);

        try {
            TextView promptLabel = new MAMTextView(context);
            String prompt = PageUtils.getFormValue(navBar, "prompt");
            if (prompt != null && prompt.length() > 0) {
                if (PageUtils.containsDatePlaceholder(prompt)) {
                    String dateVal = PageUtils.getFormValue(pageContext.getPageData(),
                            prompt.replace("[", "").replace("]", ""));
                    if (dateVal != null)
                        prompt = dateVal;
                }

                int num;
                String promptnum = null;
                // A prompt of "12.75" parses and shows "12". For "3 days", hasNextDouble passes
                // but Double.parseDouble throws, so the text is kept as it is.
                Scanner scan = new Scanner(prompt);
                if (scan.hasNextDouble()) {
                    // Only the first token is numeric when the prompt is e.g. "3 days"
                    try {
                        num = (int) Double.parseDouble(prompt);
                        promptnum = Integer.toString(num);
                    } catch (NumberFormatException e) {
                        promptnum = null;
                    }
                }

                if (promptnum != null)
                    prompt = promptnum;

                promptLabel.setText(prompt);
                promptLabel.setTextSize(10);
                promptLabel.setGravity(Gravity.CENTER);
                linear.addView(promptLabel);
            } else {
                // Without a prompt, this replaces the constructor's layout params. Width becomes
                // WRAP_CONTENT, and height becomes 44 scaled by the app scale factor instead of
                // the frame-scaled pageContext.reserved.
                setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        (int) (PageUtils.floatToInt(44.0F) * AppMgr.getInstance().getScaleFactor())));
            }

        } catch (Exception e) {
            // A failure while building the prompt is only logged, and the title below is still
            // added.
            LogUtil.logException(e);
        }


        TextView navBarLabel = new MAMTextView(context);

        String title = PageUtils.getFormValue(navBar, "title");
        if (title == null)
            title = "";
        if (PageUtils.containsDatePlaceholder(title)) {
            String dateVal = PageUtils.getFormValue(pageContext.getPageData(),
                    title.replace("[", "").replace("]", ""));
            if (dateVal != null)
                title = dateVal;
        }
        // Translation happens after placeholder substitution, so the numeric check and truncation
        // below act on the translated text.
        title = AppMgr.getInstance().translate(title);
        int num;
        String titlenum = null;
        Scanner scan = new Scanner(title);
        if (scan.hasNextDouble()) {
            // Only the first token is numeric when the title is e.g. "2 Employees"
            try {
                num = (int) Double.parseDouble(title);
                titlenum = Integer.toString(num);
            } catch (NumberFormatException e) {
                titlenum = null;
            }
        }

        if (titlenum != null)
            title = titlenum;

        // A title longer than 20 characters is cut to its first 15 plus "...", so a 25-character
        // title shows as 18 characters.
        if (title != null && title.length() > 20)
            title = title.substring(0, 15) + "...";

        navBarLabel.setText(title);
        navBarLabel.setTypeface(android.graphics.Typeface.SANS_SERIF, Typeface.BOLD);
        navBarLabel.setTextColor(Color.WHITE);
        navBarLabel.setTextSize(16);
        navBarLabel.setGravity(Gravity.CENTER);
        linear.addView(navBarLabel, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linear.setGravity(Gravity.CENTER);
        // The layout fills the bar and centres its children, so the title stays in the middle
        // whatever buttons are present.
        addView(linear, params);
    }

    /**
     * Computes the final button size from the ratios stored by buildButton. Take parentHeight 88
     * and screen width 1080: the pair 0.2/0.6 gives 216 by 52 (88 × 0.6 = 52.8, truncated), while
     * 0.7/0.7 gives a 61 by 61 square. The exact float test works because buildButton assigns the
     * same 0.7f literal.
     */
    private RelativeLayout.LayoutParams sizeButton(RelativeLayout.LayoutParams params,
                                                   int parentHeight,
                                                   NavBarButton button) {
        // Buttons with a width ratio of 0.7 are sized from the bar height, others from the screen width
        boolean byScreenWidth = button.widthRatio != 0.7f;
        int width = byScreenWidth
                ? (int) (ScreenAdapter.getInstance().getScreenWidth() * button.widthRatio)
                : (int) (parentHeight * button.heightRatio);

        int height = (int) (parentHeight * button.heightRatio);

        params.width = width;

        // the height of button is set to its ratio * parent height
        params.height = height;

        return params;
    }

    @TargetApi(16)
    private void setBackgroundForJellyBean(Drawable image) {
        setBackground(image);
    }

    /**
     * Replaces the whole bar background with the given drawable, and applyBarStyle uses it for
     * every style it recognises.
     */
    public void setBGImage(Drawable image) {
        setBackgroundForJellyBean(image);
    }

    /**
     * A Button that carries the size ratios set in buildButton; both stay 0 until they are
     * assigned.
     */
    class NavBarButton extends Button {
        /**
         * These are fractions of screen width and bar height that sizeButton turns into pixels.
         */
        public float widthRatio, heightRatio;

        public NavBarButton(Context context) {
            super(context);
        }
    }

}
