/*
 * Builds a dialog that lists buttons in a vertical white layout inside a scroll view, at least as
 * wide as the display. The constructor first reads the JSON configuration through readConfig, then
 * adds an optional red header button that cancels the sheet, then the option buttons, then an
 * optional black bottom button, and finally applies a background gradient chosen by the style
 * name. The app type decides how option buttons are built: type 0 pairs title strings with action
 * lists by index, and other types build each button from its own JSON object. Option buttons run
 * their actions and then close the sheet.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.microsoft.intune.mam.client.app.MAMDialog;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;

import java.util.ArrayList;

import app.sound.ImageLoader;
import model.ActionList;
import model.JsonObject;
import model.Value;
import properties.PropertyReader;

/**
 * Custom action sheet dialog with option to customize its layout.
 *
 *
 */
@SuppressWarnings("deprecation")
public class MobActionSheet extends MAMDialog{

    /**
     * Titles for app type 0; button i runs actions.get(i) when that index exists.
     */
    private ArrayList<String> otherTitles;
    private ArrayList<ActionList> actions;
    private String title;
    private String cancelTitle;
    private String style;
    private String bottomTitle;
    /**
     * Button definitions for app types other than 0, each a JSON object with its own title and
     * "clicked" actions.
     */
    private ArrayList<JsonObject> otherButtonData;
    /**
     * The next view id to hand out; the header takes 0 and each following button takes the next
     * value.
     */
    private int buttonId = 0;
    private Button bottomButton;
    /**
     * Stays true until a button is added; later layout steps check it to decide whether to switch
     * to bottom-only margins.
     */
    private boolean noButtons;
    private Button headerButton;

    /**
     * Load constructor configuring the layout
     * @param context Dialog context
     * @param data General configuration for the menu
     * @param page Container page
     */
    public MobActionSheet(Context context, JsonObject data, PageContext page) {
        super(context);
        this.otherTitles = new ArrayList<>();
        this.actions = new ArrayList<>();
        noButtons = true;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setMinimumWidth(display.getWidth());
        layout.setBackgroundColor(Color.WHITE);
        layout.setGravity(Gravity.CENTER);
        // Buttons are 50 pixels narrower than the screen, with top and bottom margins of 10
        // converted by PageUtils.floatToInt; these first params go to the header button.
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(context.getResources().getDisplayMetrics().widthPixels - 50, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.setMargins(0, PageUtils.floatToInt(10), 0, PageUtils.floatToInt(10));
        scrollView.addView(layout);
        // The configuration must be read before any button is built, since the titles, style and
        // button lists below come from it.
        readConfig(data);



        // cancelTitle holds the value of PropertyReader.getHeaderTitle, and the header button is
        // added only when that value is non-empty.
        if(cancelTitle != null && cancelTitle.length() > 0){
            // It is built as a MobButton from the whole configuration, but its id, text and colors
            // are then set here.
            headerButton = new MobButton(context,data, page, null);
            headerButton.setId(buttonId);
            headerButton.setText(cancelTitle);
            headerButton.setBackgroundColor(Color.RED);
            headerButton.setTextColor(Color.WHITE);
            layout.addView(headerButton, buttonLayoutParams);
            // If the button is clickable, tapping it cancels the sheet.
            if(headerButton.isClickable()){
                headerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel();
                    }
                });
            }
            buttonId++;
            noButtons = false;
        }

        // Once a button is on the layout, the following buttons get new params with only a bottom
        // margin, while the header keeps its own params with both margins.
        if(!noButtons){
            buttonLayoutParams = new LinearLayout.LayoutParams(context.getResources().getDisplayMetrics().widthPixels - 50, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.setMargins(0, 0, 0, PageUtils.floatToInt(10));
        }
        // With template type 0, plain buttons are built from title strings, and button i runs the
        // i-th list under "actions" and closes the sheet, as a createButton button does.
        // Other templates build buttons from JSON objects through createButton, which wires up
        // their actions.
        if (AppMgr.getInstance().getAppType() == 0) {
            for (int i = 0; i < otherTitles.size(); i++) {
                noButtons = false;
                Button btn = new Button(context);
                btn.setId(buttonId);
                btn.setText(otherTitles.get(i));
                if (i < actions.size() && actions.get(i) != null) {
                    runOnClick(btn, actions.get(i));
                }
                layout.addView(btn, buttonLayoutParams);
                buttonId++;
            }
        }else {
            // createButton also sets each button's id from its title and the current buttonId.
            for(int i=0;i<otherButtonData.size();i++){
                layout.addView(createButton(otherButtonData.get(i),page), buttonLayoutParams);
                buttonId++;
            }
            otherButtonData = new ArrayList<>();
            if(data.containsKey("otherBtnTitles")){
                ActionList otherButtons = (ActionList) data.get("otherBtnTitles");
                for(Value btn : otherButtons.toArray()){
                    otherButtonData.add((JsonObject)btn);
                }
            }
        }

        // Checked again because the option buttons may have cleared noButtons; the bottom button
        // then gets fresh params with only a bottom margin.
        if(!noButtons){
            buttonLayoutParams = new LinearLayout.LayoutParams(context.getResources().getDisplayMetrics().widthPixels - 50, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.setMargins(0, 0, 0, PageUtils.floatToInt(10));
        }

        // bottomTitle holds the value of PropertyReader.getCancelTitle; placeholders in it are
        // filled from the page's data before it is shown.
        if(bottomTitle != null && bottomTitle.length() > 0){
            if(PageUtils.containsDatePlaceholder(bottomTitle)){
                bottomTitle  =  PageUtils.replacePlaceholders(page.getPageData(), bottomTitle);
            }
            bottomButton = new Button(context);
            bottomButton.setId(10);
            bottomButton.setText(bottomTitle);
            bottomButton.setBackgroundColor(Color.BLACK);
            bottomButton.setTextColor(Color.WHITE);
            layout.addView(bottomButton,buttonLayoutParams);
        }

        GradientDrawable backgroundDrawable = null;
        // Style names are compared case-insensitively. Default and Automatic share a partly
        // transparent white-to-gray gradient, BlackOpaque sets no alpha, and BlackTranslucent is
        // mostly transparent. Any other value, or a null style, leaves the layout's white
        // background.
        if(style != null){
            if(style.equalsIgnoreCase("Default") || style.equalsIgnoreCase("Automatic")){
                backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#FFFFFF"), Color.parseColor("#606060")});
                backgroundDrawable.setAlpha(180);
            }else if(style.equalsIgnoreCase("BlackOpaque")){
                backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#696969"), Color.parseColor("#000000"), Color.parseColor("#000000")});
            }else if(style.equalsIgnoreCase("BlackTranslucent")){
                backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#696969"), Color.parseColor("#000000")});
                backgroundDrawable.setAlpha(60);
            }
        }

        if(backgroundDrawable != null){
            ImageLoader.showOnUiThread(layout, backgroundDrawable);
        }

        // The scroll view, which holds the layout, becomes the dialog's content so that long
        // button lists can scroll.
        setContentView(scrollView);

    }

    /**
     * Builds one option button from a JSON definition and marks the sheet as having buttons. The
     * id comes from the raw title joined with buttonId before placeholders are filled; for
     * example, a title "Save" with buttonId 1 gives PageUtils.getViewId("Save1"). A null
     * replacement value keeps the raw title.
     */
    private Button createButton(JsonObject jsonObject, PageContext page){
        noButtons = false;
        // Uses the app context from AppMgr rather than the dialog's context.
        Button btn = new Button(AppMgr.getInstance().getContext());
        ActionList btnActions = PropertyReader.getActionList(jsonObject, "clicked");
        String title = PageUtils.getFormValue(jsonObject, "title");
        btn.setId(PageUtils.getViewId(title+buttonId));
        if(PageUtils.containsDatePlaceholder(title)){
            String value = PageUtils.replacePlaceholders(page.getPageData(), title);
            if(value != null){
                title = value;
            }
        }
        btn.setText(title);
        if(btnActions != null) {
            runOnClick(btn, btnActions);
        }
        return btn;
    }

    /**
     * A tap on btn runs clicked, when it holds actions, and closes the sheet.
     */
    private void runOnClick(Button btn, final ActionList clicked) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clicked.size() > 0) {
                    ActionMgr.getInstance().runActions(clicked, 1);
                }
                cancel();
            }
        });
    }

    /**
     * Fills the fields from data. With app type 0, the otherBtnTitles entries are read as strings;
     * otherwise they are read as JSON objects, and an entry of the wrong kind fails the cast.
     */
    private void readConfig(JsonObject data) {
        if (data.containsKey("actions")) {
            JsonObject btns = (JsonObject) data.get("actions");

            // Action lists are appended in the order btns.keys() yields them, and that order
            // decides which title each list pairs with.
            for (String key : btns.keys()) {
                this.actions.add((ActionList) btns.get(key));
            }

        }

        title = PropertyReader.getTitle(data);
        if(title != null){
            // Placeholders are filled from the current page's data only when a current page
            // exists; a null result leaves the dialog title unset.
            if(PageUtils.containsDatePlaceholder(title) && PageUtils.getCurrentPage() != null){
                title = PageUtils.replacePlaceholders(PageUtils.getCurrentPage().getPageData(), title);
            }
            if(title != null) {

                setTitle(title);
            }
        }

        // The bottom button reads getCancelTitle and the header button reads getHeaderTitle.
        bottomTitle = PropertyReader.getCancelTitle(data);
        cancelTitle = PropertyReader.getHeaderTitle(data);
        if (AppMgr.getInstance().getAppType() == 0) {
            if (data.containsKey("otherBtnTitles")) {
                ActionList buttonTitles = (ActionList) data.get("otherBtnTitles");
                for (Value title : buttonTitles.toArray()) {
                    String btnTitle = title.toString();
                    this.otherTitles.add(btnTitle);
                }
            }
        }else {
            otherButtonData = new ArrayList<>();
            if(data.containsKey("otherBtnTitles")){
                ActionList otherButtons = (ActionList) data.get("otherBtnTitles");
                for(Value btn : otherButtons.toArray()){
                    otherButtonData.add((JsonObject)btn);
                }
            }
        }
        style = PropertyReader.getStyle(data);
    }

    /**
     * Null when no header title was configured.
     */
    public Button getHeaderButton(){
        return headerButton;
    }

}
