/*
 * Shows a short popup message next to a view on the current page that is found by its configured
 * name. The constructor finds that anchor and reads its frame through frameOf, then
 * buildCoordinates tags the frame with the toolbar's position or "Page". That tag picks the layout
 * in pickLayout and the placement in showPopup. applyAttributes runs between inflating and showing
 * because it changes bottomOffset, autoHide and autoHideDelay, which showPopup reads. If the name,
 * anchor or frame is missing, the constructor logs and returns with popupWindow still null, so
 * nothing is shown.
 */
package com.beldevio.android.appexe.UIParts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.microsoft.intune.mam.client.widget.MAMPopupWindow;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.pages.ToolBarLayout;
import com.beldevio.android.appexe.utils.LogUtil;

import app.state.PlaceholderResolver;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;

public class MobNudge {
    private PageContext page;
    PopupWindow popupWindow;
    View anchorView;
    int popupLayoutId;

    private TextView messageView;
    private RelativeLayout containerView;
    private Button closeButton;

    private ActionList nudgeArray = null;
    private ActionList nudgeFallback = null;

    /**
     * Used only for the "bottom" position, where the popup is lifted by this plus the anchor
     * height. It grows by 20 when the close button is shown.
     */
    int bottomOffset = 180;
    int horizontalOffset = 30;
    int verticalOffset = 0;
    /**
     * Delay in milliseconds for the auto-dismiss timer. A numeric "autoHideDuration" in the config
     * replaces it.
     */
    int autoHideDelay = 5000;
    boolean autoHide = true;


    public MobNudge(Activity activity, JsonObject nudgeData, PageContext currentPage) {
        this.page = currentPage;
        // Without a "name" key anchorView stays null, and the check below ends construction.
        if (nudgeData.containsKey("name")) {
            String viewName = nudgeData.get("name").toString();
            anchorView = PageUtils.findViewOnPage(viewName, page);
        }
        if (anchorView == null) {
            LogUtil.debug("NUDGE-FAIL", "viewUIHover not found");
            return;
        }
        LinearLayout layout = activity.findViewById(R.id.popup);
        // The position has to be known before inflating, because it decides which layout resource
        // is used.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The position has to be known before inflating, because it decides which layout resource
        // is used. buildCoordinates reads the frame's fields, so an anchor that frameOf does not
        // map to properties ends the constructor early.
        UIAttributes.Frame anchorFrame = frameOf(anchorView);
        if (anchorFrame == null) {
            LogUtil.debug("NUDGE-FAIL", "anchor frame not available");
            return;
        }
        Coordinates coords = buildCoordinates(anchorFrame);
        popupLayoutId = pickLayout(coords);

        // With a non-null root, inflate attaches the new views to that root and returns the root,
        // so the lookups below search the whole popup container.
        View popupView = inflater.inflate(popupLayoutId, layout);

        messageView = popupView.findViewById(R.id.popup_text);
        containerView = popupView.findViewById(R.id.container);
        closeButton = popupView.findViewById(R.id.close);

        popupWindow = new MAMPopupWindow(activity);
        popupWindow.setContentView(popupView);
        // Focusable lets the popup take key and touch input. A background drawable is set so the
        // window has one.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());


        // Must run before showPopup: it can turn off auto-hide, change the delay and enlarge
        // bottomOffset.
        applyAttributes(nudgeData);
        showPopup(anchorView, horizontalOffset, verticalOffset, coords);
    }


    /**
     * Reads the optional config keys onto the inflated views and the offset and timer fields. The
     * message goes through two passes: the generic placeholder resolver first, then date
     * placeholders filled from the page data. Text colour is always set, black by default. The
     * container background changes only when "bgColor" is present.
     */
    private void applyAttributes(JsonObject config) {
        JsonObject pageData = null;
        if (page != null) pageData = page.getPageData();
        if (config.containsKey("message")) {
            String msg = config.get("message").toString();
            if (PlaceholderResolver.isSubstitutable(msg)) msg = PlaceholderResolver.resolve(msg, null);
            if (msg != null && PageUtils.containsDatePlaceholder(msg))
                msg = PageUtils.resolveValue(page.getPageData(), msg, null);

            messageView.setText(msg);
        }
        int textColor = Color.BLACK;
        int bgColor = Color.BLUE;

        if (config.containsKey("textColor")) {
            textColor = PageUtils.parseColor((JsonObject) config.get("textColor"), Color.BLACK);
        }
        messageView.setTextColor(textColor);
        if (config.containsKey("bgColor")) {
            bgColor = PageUtils.parseColor((JsonObject) config.get("bgColor"), Color.BLUE);
            containerView.setBackgroundColor(bgColor);
        }


        // Showing the close button adds 20 to bottomOffset, so a bottom popup sits 20 pixels
        // higher to make room for it.
        if (config.containsKey("showClose") && ((NumberValue) config.get("showClose")).boolValue()) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            });
            bottomOffset = bottomOffset + 20;
        } else {
            closeButton.setVisibility(View.GONE);
        }

        // Auto-hide can only be turned off here. A missing key or a true value keeps the default.
        if (config.containsKey("autoHide")) {
            if (!((NumberValue) config.get("autoHide")).boolValue())
                autoHide = false;
        }

        if (config.containsKey("autoHideDuration")) {
            // parseInt on the value's text form, so a value like "3000" works, while a non-integer
            // such as "3.5" throws NumberFormatException.
            autoHideDelay = Integer.parseInt(config.get("autoHideDuration").toString());
        }


    }

    /**
     * Requires anchorView to have a parent. A parent whose toString contains "MobToolBar" is cast
     * to ToolBarLayout, and its position string becomes the tag. Any other parent gets the tag
     * "Page". The frame values are copied unchanged.
     */
    Coordinates buildCoordinates(UIAttributes.Frame frame) {

        Coordinates coord = null;
        LogUtil.debug("Parent", anchorView.getParent().toString());

        if (anchorView.getParent().toString().contains("MobToolBar")) {
            ToolBarLayout toolBarLayout = (ToolBarLayout) anchorView.getParent();
            String icon_position = toolBarLayout.getmPosition();
            LogUtil.debug("INSIDE", "MobToolBar " + icon_position);

            LogUtil.debug("x", frame.posX + "");
            LogUtil.debug("y", frame.posY + "");
            LogUtil.debug("width", frame.width + "");
            LogUtil.debug("height", frame.height + "");

            coord = new Coordinates(frame.posX, frame.posY, frame.width, frame.height, icon_position);
        } else {
            LogUtil.debug("INSIDE", "page");
            LogUtil.debug("x", frame.posX + "");
            LogUtil.debug("y", frame.posY + "");
            LogUtil.debug("width", frame.width + "");
            LogUtil.debug("height", frame.height + "");
            coord = new Coordinates(frame.posX, frame.posY, frame.width, frame.height, "Page");
        }
        return coord;
    }


    /**
     * Maps the position tag to a layout: "Page" and "top" give popup_one, and "bottom" gives
     * popup_three. Any other tag, such as a toolbar position of "left", keeps the popup_one
     * default. The match ignores case.
     */
    int pickLayout(Coordinates c) {
        int layoutRes = R.layout.popup_one;

        String layout = c.position;
        if (layout.equalsIgnoreCase("Page")) {
            layoutRes = R.layout.popup_one;
        } else if (layout.equalsIgnoreCase("top")) {
            layoutRes = R.layout.popup_one;
        } else if (layout.equalsIgnoreCase("bottom")) {
            layoutRes = R.layout.popup_three;
        }
        return layoutRes;
    }


    /**
     * Matches on the exact runtime class, so a subclass of a listed widget falls to the final else
     * and returns null, like MobEmailView does explicitly. A null result makes the constructor
     * stop.
     */
    public UIAttributes.Frame frameOf(View v) {
        BaseProperties props;
        if (v.getClass().equals(MobEditText.class)) {
            props = ((MobEditText) v).getBaseProperties();
        } else if (v.getClass().equals(MobLabelView.class)) {
            props = ((MobLabelView) v).getBaseProperties();
        } else if (v.getClass().equals(MobButton.class)) {
            props = ((MobButton) v).getBaseProperties();
        } else if (v.getClass().equals(MobSearchBar.class)) {
            props = ((MobSearchBar) v).getBaseProperties();
        } else if (v.getClass().equals(MobComboBox.class)) {
            props = ((MobComboBox) v).getBaseProperties();
        } else if (v.getClass().equals(MobEditableComboBox.class)) {
            props = ((MobEditableComboBox) v).getBaseProperties();
        } else if (v.getClass().equals(MobProgressBar.class)) {
            props = ((MobProgressBar) v).getBaseProperties();
        } else if (v.getClass().equals(MobSeekBar.class)) {
            props = ((MobSeekBar) v).getBaseProperties();
        } else if (v.getClass().equals(MobSegment.class)) {
            props = ((MobSegment) v).getBaseProperties();
        } else if (v.getClass().equals(MobIndicator.class)) {
            props = ((MobIndicator) v).getBaseProperties();
        } else if (v.getClass().equals(MobToggleButton.class)) {
            props = ((MobToggleButton) v).getBaseProperties();
        } else if (v.getClass().equals(MobCheckboxButton.class)) {
            props = ((MobCheckboxButton) v).getBaseProperties();
        } else if (v.getClass().equals(MobSwitchView.class)) {
            props = ((MobSwitchView) v).getBaseProperties();
        } else if (v.getClass().equals(MobImageView.class)) {
            props = ((MobImageView) v).getBaseProperties();
        } else if (v.getClass().equals(MobImageButton.class)) {
            props = ((MobImageButton) v).getBaseProperties();
        } else if (v.getClass().equals(MobRadioButton.class)) {
            props = ((MobRadioButton) v).getBaseProperties();
        } else if (v.getClass().equals(MobAudioBox.class)) {
            props = ((MobAudioBox) v).getBaseProperties();
        } else if (v.getClass().equals(MobCamera.class)) {
            props = ((MobCamera) v).getBaseProperties();
        } else if (v.getClass().equals(MobVideoBox.class)) {
            props = ((MobVideoBox) v).getBaseProperties();
        } else if (v.getClass().equals(MobVideoView.class)) {
            props = ((MobVideoView) v).getBaseProperties();
        } else if (v.getClass().equals(MobDateTimePicker.class)) {
            props = ((MobDateTimePicker) v).getBaseProperties();
        } else if (v.getClass().equals(MobTimePicker.class)) {
            props = ((MobTimePicker) v).getBaseProperties();
        } else if (v.getClass().equals(MobEmailView.class)) {
            return null;
        } else if (v.getClass().equals(MobMap2.class)) {
            props = ((MobMap2) v).getBaseProperties();
        } else if (v.getClass().equals(MobPicker.class)) {
            props = ((MobPicker) v).getBaseProperties();
        } else if (v.getClass().equals(MobSystemButton.class)) {
            props = ((MobSystemButton) v).getBaseProperties();
        } else if (v.getClass().equals(MobWebView.class)) {
            props = ((MobWebView) v).getBaseProperties();
        } else if (v.getClass().equals(MobCalendarPicker.class)) {
            props = ((MobCalendarPicker) v).getBaseProperties();
        } else {
            return null;
        }
        return props.getFrame();
    }


    /**
     * The anchor frame as floats, plus the position tag that pickLayout and showPopup both branch
     * on.
     */
    public class Coordinates {
        float x, y, width, height;
        String position;

        /**
         * The int arguments are stored widened to float.
         */
        Coordinates(int x, int y, int w, int h, String position) {
            this.x = x;
            this.y = y;
            this.width = w;
            this.height = h;
            this.position = position;
        }
    }

    /**
     * "Page" drops the popup below the anchor at the given offsets, and "top" does the same with
     * Gravity.BOTTOM. "bottom" moves it up instead: with height 50 and no close button, y is -(180
     * + 50) = -230. With the close button it is -250. Any other tag shows nothing, but the timer
     * below is still posted.
     */
    void showPopup(View anchor, int offsetX, int offsetY, Coordinates c) {
        String layout = c.position;
        if (layout.equalsIgnoreCase("Page")) {
            popupWindow.showAsDropDown(anchor, offsetX, offsetY);
        } else if (layout.equalsIgnoreCase("top")) {
            popupWindow.showAsDropDown(anchor, offsetX, offsetY, Gravity.BOTTOM);
        } else if (layout.equalsIgnoreCase("bottom")) {
            popupWindow.showAsDropDown(anchor, offsetX, -(bottomOffset + (int) c.height));
        }

        if (autoHide) {
            // new Handler() binds to the calling thread's looper, so this must run on a looper
            // thread such as the UI thread. The isShowing check skips a popup already closed by
            // the close button.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            }, autoHideDelay);
        }
    }


}
