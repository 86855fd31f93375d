/*
 * Shows an on/off switch as an ImageButton that swaps between two drawables and mirrors its state
 * into the page data. Construction loads the drawables, takes an initial state from the text
 * binding, the attributes and MobGadget overrides, then calls applyState once without actions.
 * Each later change, from a click or setValueFromString, goes through setState to applyState.
 * applyState redraws the switch, refreshes the on/off action lists from MobGadget.gadgetEvents,
 * stores "1" or "0" under the switch name and, when asked, calls fireActions.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import properties.PropertyReader;
import app.sound.ImageLoader;
import app.state.PlaceholderResolver;
import app.state.ValueCallback;

public class MobSwitchView extends ImageButton {
    private String name;
    /**
     * Lists from the ValueChanged, on and off attributes; applyState may replace onAction and
     * offAction with MobGadget event lists.
     */
    private ActionList valueChangedAction = null;
    private ActionList onAction = null;
    private ActionList offAction = null;
    private boolean actionsBound = false;
    /**
     * After construction, only applyState changes this.
     */
    private boolean switchOn;
    private String label;
    private BaseProperties baseProperties;
    private int borderWeight;
    private Drawable onDrawable;
    private Drawable offDrawable;
    /**
     * Read from frame.rotation in applyProperties and applied once in the constructor; 0 when
     * absent.
     */
    private float rotation;
    /**
     * Kept because applyState reads borderWeight and the border colour on every change.
     */
    private JsonObject attributes;

    private PageContext page;
    private PlaceholderResolver textBinding;

    public MobSwitchView(Context context, JsonObject attributes, PageContext page) {
        super(context);
        baseProperties = new BaseProperties(page);
        this.attributes = attributes;
        this.name = PageUtils.getFormValue(attributes, "name");
        this.page = page;

        switchOn = false;
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        MobUIProperty.loadBaseProperties(baseProperties, attributes, 1);
        MobUIProperty.applyViewProperties(this, attributes, page);

        onDrawable = getResources().getDrawable(R.drawable.on_44);

        offDrawable = getResources().getDrawable(R.drawable.off_44);

        // bindTextField and applyProperties may set the state, so the drawables are loaded
        // above.
        bindTextField(attributes, page);
        applyProperties(attributes, page);

        this.setRotation(rotation);

        // A click flips the state and runs actions.
        OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (switchOn) {
                    setState(false, true);
                } else {
                    setState(true, true);
                }
            }
        };
        this.setOnClickListener(clickListener);
        // Applies whatever state the steps above chose, without actions, so the image and page
        // value are set even when no source gave a state.
        applyState(switchOn, false);

        baseProperties.applyHiddenState(this, attributes);
    }

    private int applyState(boolean on, boolean performActions) {
        // With a positive borderWeight, each state's image gets a transparent rectangle stroked in
        // the border colour on top. Both layer drawables share that stroke drawable and are
        // rebuilt on every call.
        if (attributes.containsKey("borderWeight") && PropertyReader.getInt(attributes, "borderWeight") > 0) {
            borderWeight = PropertyReader.getInt(attributes, "borderWeight");
            int color = PropertyReader.getBorderColor(attributes, Color.TRANSPARENT);
            final GradientDrawable p = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.TRANSPARENT, Color.TRANSPARENT});
            p.setCornerRadius(0.0f);
            p.setStroke(borderWeight, color);
            final Drawable[] xlayers = new Drawable[2];
            xlayers[0] = offDrawable;
            xlayers[1] = p;
            final LayerDrawable xrlayer = new LayerDrawable(xlayers);

            final Drawable[] ylayers = new Drawable[2];
            ylayers[0] = onDrawable;
            ylayers[1] = p;
            final LayerDrawable yrlayer = new LayerDrawable(ylayers);

            if (on) {
                if (on) {
                    switchOn = true;
                    baseProperties.setLabel("true");

                    ImageLoader.showOnUiThread(this,yrlayer);
                }

            } else {
                baseProperties.setLabel("false");
                ImageLoader.showOnUiThread(this,xrlayer);
                this.switchOn = false;
            }
        } else {
            if (on) {
                if (on) {
                    switchOn = true;
                    baseProperties.setLabel("true");
                    ImageLoader.showOnUiThread(this,onDrawable);
                }
            } else {
                baseProperties.setLabel("false");
                ImageLoader.showOnUiThread(this,offDrawable);
                switchOn = false;
            }
        }

        String strOn;
        // The page value is "1" for on and "0" for off.
        if (Boolean.toString(switchOn).equalsIgnoreCase("true")) {
            strOn = "1";
        } else {
            strOn = "0";
        }

        // Keys have the form "<name>$<event>"
        if (MobGadget.gadgetEvents != null) {
            // For a key whose name part matches this switch, the event part "on" or "off" picks
            // which list to replace; when a key holds several lists, the last one wins.
            for (String key : MobGadget.gadgetEvents.keySet()) {
                actionsBound = true;
                String[] tempArray = key.split("\\$");
                if (name.equalsIgnoreCase(tempArray[0])) {
                    for (ActionList actionList : MobGadget.gadgetEvents.get(key)) {
                        if (tempArray[1].equalsIgnoreCase("on")) {
                            onAction = actionList;
                        } else if (tempArray[1].equalsIgnoreCase("off")) {
                            offAction = actionList;
                        }
                    }
                }
            }
        }
        // The same string goes both to the page's updated data and to its page value.
        page.putUpdatedData(name, new StringValue(strOn));

        PageUtils.setPageValue(page, name, new StringValue(strOn));

        // Returns 1 after actions, or -2 when actions were not requested.
        if (performActions) {
            return fireActions();
        } else {
            return -2;
        }
    }

    /**
     * Runs onAction or offAction according to the state just set, then valueChangedAction; a null
     * list is skipped. Always returns 1.
     */
    private int fireActions() {
        if (this.switchOn) {
            if (this.onAction != null) {
                ActionMgr.getInstance().runActions(onAction, 2);
            }
        } else {
            if (this.offAction != null) {
                ActionMgr.getInstance().runActions(offAction, 2);
            }
        }

        if (this.valueChangedAction != null) {
            ActionMgr.getInstance().runActions(valueChangedAction, 2);
        }
        return 1;
    }

    /**
     * The binding source is the text attribute, or fieldname when text is missing; with neither,
     * nothing is bound. Only a source that PageUtils.containsDatePlaceholder accepts gets a name
     * mapping on the page and a PlaceholderResolver, whose resolved values set the state without
     * actions.
     */
    private void bindTextField(JsonObject switchViewOptions, PageContext pageLayout) {
        String material_color_switch;

        if (!switchViewOptions.containsKey("text")) {
            if (switchViewOptions.containsKey("fieldname")) {
                material_color_switch = PageUtils.getFormValue(switchViewOptions,
                        "fieldname");
            } else {
                material_color_switch = null;
            }
        } else {
            material_color_switch = PageUtils.getFormValue(switchViewOptions,
                    "text");
        }

        if (material_color_switch == null)
            return;
        if (PageUtils.containsDatePlaceholder(material_color_switch)) {
            pageLayout.addVariableMapping(PageUtils.getFormValue(switchViewOptions, "name"),
                    material_color_switch);
            ValueCallback callback = new ValueCallback() {
                @Override
                public void onValue(String data) {
                    setValueFromString(data, false);
                }

            };
            this.textBinding = new PlaceholderResolver(material_color_switch, callback);
        }
    }

    /**
     * Each later source overrides the one before: the on attribute, then the resolved fieldname
     * value, then the resolved valueField value, then MobGadget entries. Empty resolved values are
     * skipped, and none of these steps run actions.
     */
    private void applyProperties(JsonObject formOptions, PageContext page) {
        valueChangedAction = PropertyReader.getActionList(formOptions, "ValueChanged");
        onAction = PropertyReader.getActionList(formOptions, "on");
        offAction = PropertyReader.getActionList(formOptions, "off");

        if (formOptions.containsKey("on")) {
            // The PropertyReader.isOn result becomes "true" or "false" for setValueFromString.
            this.setValueFromString(Boolean.toString(PropertyReader.isOn(formOptions)), false);
        }
        if (formOptions.containsKey("fieldname")) {
            String fieldName = PageUtils.getFormValue(formOptions, "fieldname");
            String val = PageUtils.resolveValue(page.getPageData(), fieldName, formOptions);
            if (!val.equalsIgnoreCase("")) {
                this.setValueFromString(val, false);
            }
        }

        if (formOptions.containsKey("valueField")) {
            String fieldName = PageUtils.getFormValue(formOptions, "valueField");
            String val = PageUtils.resolveValue(page.getPageData(), fieldName, formOptions);
            if (!val.equalsIgnoreCase("")) {
                this.setValueFromString(val, false);
            }
        }

        if (MobGadget.objectNames != null) {
            for (int i = 0; i < MobGadget.objectNames.size(); i++) {
                String val = MobGadget.objectNames.get(i);
                if (PageUtils.containsDatePlaceholder(val)) {
                    val = PageUtils.resolveValue(this.page.getPageData(), val, null);
                }
                if (this.name.equalsIgnoreCase(val)) {
                    // A MobGadget "on" entry can only switch the state on; a false value leaves
                    // the state as it was.
                    if ("on".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                        boolean bool = Boolean.parseBoolean(MobGadget.objectValues.get(i));
                        if (bool) {
                            this.setValueFromString("on", false);
                        }
                    }
                }
            }
        }
        if (formOptions.containsKey("frame")) {
            JsonObject frameData = (JsonObject) formOptions.get("frame");
            if (frameData.containsKey("rotation")) {
                rotation = (float) ((NumberValue) frameData
                        .get("rotation")).doubleValue();
            }
        }
    }

    /**
     * Matching ignores case: on, yes, true and 1 switch on; off, no, false and 0 switch off, and
     * the result of setState is returned. Any other string, such as "2", leaves the state
     * unchanged and returns -1.
     */
    public int setValueFromString(String val, boolean performActions) {
        if (val.equalsIgnoreCase("on") ||
                val.equalsIgnoreCase("yes") ||
                val.equalsIgnoreCase("true") || val.equalsIgnoreCase("1")) {
            return this.setState(true, performActions);
        } else if (val.equalsIgnoreCase("off") ||
                val.equalsIgnoreCase("no") ||
                val.equalsIgnoreCase("false") || val.equalsIgnoreCase("0")) {
            return this.setState(false, performActions);
        }
        return -1;
    }

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    public String getName() {
        return name;
    }

    public boolean getSwitchState() {
        return switchOn;
    }

    /**
     * Returns what applyState returns: 1 when actions ran, -2 when they were not requested.
     */
    public int setState(boolean value, boolean performActions) {
        return applyState(value, performActions);
    }

}
