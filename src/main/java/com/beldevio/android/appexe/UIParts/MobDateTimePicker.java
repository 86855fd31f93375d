/*
 * Builds a centered view that holds one date, time or date-and-time picker, chosen by the "mode"
 * form value, which defaults to Date and can be replaced by a matching MobGadget entry. The
 * constructor reads the properties, resolves the initial "currentDate" against page data, records
 * the valueChanged actions, creates the inner picker, and then binds the title and value
 * listeners. When a bound title fires or a value is pushed through BaseProperties, the text is
 * resolved, translated and stored in page data under the component name. The inner picker is then
 * removed and rebuilt with that text, reusing the shared PickerSettings and change listener.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import app.datetimepicker.ActionListener;
import app.datetimepicker.DatePicker;
import app.datetimepicker.DateTimePickerView;
import app.datetimepicker.PickerSettings;
import app.datetimepicker.TimePicker2;
import app.state.PlaceholderResolver;
import app.state.ValueCallback;

import model.ActionList;
import model.JsonObject;
import model.StringValue;
import properties.PropertyReader;

import java.util.HashMap;

public class MobDateTimePicker extends LinearLayout {

    private BaseProperties baseProperties;

    /**
     * Keyed by event name. Only "valueChanged" is ever put here, by setActionProperties, and
     * onValueChanged reads it.
     */
    private HashMap<String, ActionList> actions = new HashMap<>();
    private View pickerView = null;
    private JsonObject properties = null;
    private PlaceholderResolver variable;
    /**
     * The same settings object is handed to every inner picker, including each one rebuilt by the
     * title and value callbacks.
     */
    public PickerSettings pickerModel;
    private ActionListener changeListener;
    private PageContext page;
    private String mode;
    private String timeFormat;
    private String componentName;

    public MobDateTimePicker(Context context, JsonObject properties, PageContext page) {
        super(context);

        String currentDateVal;

        this.baseProperties = new BaseProperties(page);
        this.properties = properties;
        this.page = page;
        componentName = PropertyReader.getName(properties);
        this.setId(PageUtils.getViewId(componentName));
        MobUIProperty.loadBaseProperties(baseProperties, properties, 1);
        MobUIProperty.applyViewProperties(this, properties, this.page);

        mode = PageUtils.getFormValue(properties, "mode");
        timeFormat = PageUtils.getFormValue(properties, "timeFormat");
        currentDateVal = PageUtils.getFormValue(properties, "currentDate");
        // Only a non-empty value that contains a date placeholder is resolved against page data.
        // Null, empty and plain values reach the picker unchanged.
        if (currentDateVal != null && !currentDateVal.equalsIgnoreCase("") && PageUtils.containsDatePlaceholder(currentDateVal)) {
            currentDateVal = PageUtils.resolveValue(page.getPageData(), currentDateVal, null);
        }

        // The default is set before setProperties runs, so a MobGadget "mode" entry for this
        // component still replaces it.
        if (mode == null) {
            mode = "Date";
        }
        setProperties(properties);

        // bindTitle runs before pickerModel and changeListener are assigned. Its callback reads
        // these fields only when it fires, not when it is created.
        bindTitle(properties, this.page);

        pickerModel = new PickerSettings(baseProperties);

        changeListener = new ActionListener() {
            @Override
            public void onValueChanged() {
                if (actions != null && actions.containsKey("valueChanged")) {
                    // The valueChanged list runs with argument 2 on every change reported by the
                    // inner picker. Nothing runs if no such action was configured.
                    ActionMgr.getInstance().runActions(actions.get("valueChanged"), 2);
                }
            }
        };

        // Mode matching ignores case. A value other than Date, Time or DateAndTime leaves
        // pickerView null, so no child is added.
        if (mode.equalsIgnoreCase("Date")) {
            pickerView = new DatePicker(context, pickerModel, changeListener, page, properties, currentDateVal);

        } else if (mode.equalsIgnoreCase("Time")) {
            pickerView = new TimePicker2(context, pickerModel, changeListener, timeFormat, page, properties, currentDateVal);

        } else if (mode.equalsIgnoreCase("DateAndTime")) {
            pickerView = new DateTimePickerView(context, pickerModel, changeListener, timeFormat, page, properties, currentDateVal);
        }

        this.setGravity(Gravity.CENTER);
        this.setBackgroundResource(R.drawable.navbar_black_opaque);

        if (pickerView != null) {
            addView(pickerView);
        }

        baseProperties.applyHiddenState(this, properties);
        // Registers the listener that rebuilds the picker when a new value is pushed through
        // baseProperties.
        bindValue();
    }

    /**
     * Binds the title only when it contains a date placeholder or substitutable text: the
     * component name is mapped to the raw title, and a PlaceholderResolver with a rebuild callback
     * is kept in variable. A plain or missing title leaves variable null.
     */
    private void bindTitle(JsonObject properties, final PageContext page) {

        String tText = PageUtils.getFormValue(properties, "title");
        ValueCallback callback;

        if (tText != null) {
            if (PageUtils.containsDatePlaceholder(tText) || PlaceholderResolver.isSubstitutable(tText)) {
                this.page.addVariableMapping(PageUtils.getFormValue(properties, "name"), tText);
                callback = new ValueCallback() {
                    @Override
                    public void onValue(String value) {
                        // Substitution runs before the date formula step, so the formula sees text
                        // whose variables are already filled in.
                        if (PlaceholderResolver.isSubstitutable(value)) {
                            value = PlaceholderResolver.resolve(value, page.getPageData());
                        }
                        if (PageUtils.containsDatePlaceholder(value)) {
                            value = PageUtils.resolveFormula(page.getPageData(), value, null, false);
                        }

                        value = AppMgr.getInstance().translate(value);
                        page.putUpdatedData(componentName, new StringValue(value));

                        try {
                            // The old child is removed before a new one is built. If mode matches
                            // none of the three branches, the previous view is added back
                            // unchanged. Any failure is logged and not rethrown.
                            removeView(pickerView);
                            if (mode.equalsIgnoreCase("Date")) {
                                pickerView = new DatePicker(AppExeMain.getInstance(), pickerModel, changeListener, page, properties, value);

                            } else if (mode.equalsIgnoreCase("Time")) {
                                pickerView = new TimePicker2(AppExeMain.getInstance(), pickerModel, changeListener, timeFormat, page, properties, value);

                            } else if (mode.equalsIgnoreCase("DateAndTime")) {
                                pickerView = new DateTimePickerView(AppExeMain.getInstance(), pickerModel, changeListener, timeFormat, page, properties, value);
                            }

                            addView(pickerView);
                        } catch (Exception ex) {
                            LogUtil.logException(ex);
                        }
                    }
                };
                this.variable = new PlaceholderResolver(tText, callback);
            }

        }
    }

    /**
     * The listener returns -1 when the value is null, is not a String (an Integer such as 5 fails
     * the cast), or translates to null. It returns 1 once the value is stored and the picker
     * rebuilt.
     */
    private void bindValue() {

        this.baseProperties.setValueListener(new BaseProperties.mainValueListener() {
            @Override
            public int resolve(PageContext page, Object value) {
                if (value == null)
                    return -1;

                String val = null;
                try {
                    val = (String) value;
                } catch (Exception e) {
                    return -1;
                }
                if (PlaceholderResolver.isSubstitutable(val)) {
                    val = PlaceholderResolver.resolve(val, page.getPageData());
                }
                if (PageUtils.containsDatePlaceholder(val)) {
                    val = PageUtils.resolveFormula(page.getPageData(), val, null, false);
                }

                val = AppMgr.getInstance().translate(val);
                if (val == null)
                    return -1;
                // The resolved text is saved in page data before the rebuild, so the stored value
                // is updated even if the rebuild throws.
                page.putUpdatedData(componentName, new StringValue(val));
                try {
                    removeView(pickerView);
                    if (mode.equalsIgnoreCase("Date")) {
                        pickerView = new DatePicker(AppExeMain.getInstance(), pickerModel, changeListener, page, properties, val);

                    } else if (mode.equalsIgnoreCase("Time")) {
                        pickerView = new TimePicker2(AppExeMain.getInstance(), pickerModel, changeListener, timeFormat, page, properties, val);

                    } else if (mode.equalsIgnoreCase("DateAndTime")) {
                        pickerView = new DateTimePickerView(AppExeMain.getInstance(), pickerModel, changeListener, timeFormat, page, properties, val);
                    }

                    addView(pickerView);
                } catch (Exception ex) {
                    LogUtil.logException(ex);
                }
                return 1;
            }
        });
    }

    /**
     * Only the "valueChanged" entry is kept, cast directly to ActionList. Other action names in
     * the object are ignored.
     */
    private void setActionProperties(JsonObject otherProperties) {
        if (otherProperties.containsKey("valueChanged")) {
            ActionList valueChangedAction = (ActionList) otherProperties.get("valueChanged");
            actions.put("valueChanged", valueChangedAction);
        }
    }

    // Reads the actions and any mode override registered in MobGadget for this component
    private void setProperties(JsonObject properties) {

        for (String name : properties.keys()) {
            MobUIProperty.UIProperty property = MobUIProperty.UIProperty.fromKey(name);

            // Of all the property keys, only the ACTIONS group is acted on here.
            switch (property) {
                case ACTIONS:
                    setActionProperties((JsonObject) properties.get(name));
                    break;
                default:
                    break;
            }
        }
        // objectNames, objectProperties and objectValues are parallel lists read at the same
        // index. An entry whose name matches this component (ignoring case) and whose property is
        // "mode" sets mode, and a later match overrides an earlier one.
        if (MobGadget.objectNames != null) {
            for (int i = 0; i < MobGadget.objectNames.size(); i++) {
                String pageObjectName = MobGadget.objectNames.get(i);
                // Gadget object names that contain a date placeholder are resolved first, so they
                // are compared in their resolved form.
                if (PageUtils.containsDatePlaceholder(pageObjectName)) {
                    pageObjectName = PageUtils.resolveValue(page.getPageData(), pageObjectName, null);
                }
                if (((StringValue) properties.get("name")).toString().equalsIgnoreCase(pageObjectName) &&
                        "mode".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                    mode = MobGadget.objectValues.get(i);
                }
            }
        }
    }

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    public PlaceholderResolver getVariable() {
        return variable;
    }
}
