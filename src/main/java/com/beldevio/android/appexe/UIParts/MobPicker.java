/*
 * Builds a multi-wheel picker from "dataarray", with one wheel per entry and one row per item in
 * that entry's "itemarray". It keeps the page-data field named by the picker's field name in step
 * with the wheels. The constructor reads the config, builds the wheels, restores each wheel's
 * position and then stores the selection. The selection is written as the chosen rows' "fieldname"
 * values joined with ", ", both at start-up and whenever a wheel stops scrolling, and the
 * didSelectRow action then runs. A value listener lets the page move the picker by row label, and
 * items and fieldNames hold all wheels' rows in order, so one flat index spans the wheels.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;
import properties.PropertyReader;
import app.datetimepicker.PickerSettings;
import app.datetimepicker.WheelPickerFactory;
import app.state.PlaceholderResolver;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class MobPicker extends LinearLayout {

    private PickerSettings sizer;
    private Context context;
    private LinearLayout wheelContainer;

    private JsonObject pickerData;
    private PageContext page;
    private String fieldName;
    private Value[] dataArray;
    private int itemWidth;


    private BaseProperties properties;
    private WheelPickerFactory pickerView;
    /**
     * Indexed by wheel position. Each wheel's id is set to that same position, so
     * wheelAdapters.get(wheel.getId()) returns the wheel's own adapter.
     */
    private ArrayList<WheelPickerFactory.LabelAdapter> wheelAdapters = new ArrayList<>();
    private HashMap<String, ActionList> actionMap = new HashMap<>();

    /**
     * Row labels of every wheel, in wheel order. A missing label is stored as the text "null".
     */
    public ArrayList<String> items = new ArrayList<String>();
    public ArrayList<String> currentItems;
    /**
     * Row field names of every wheel, in wheel order and in step with items.
     */
    public ArrayList<String> fieldNames = new ArrayList<String>();
    private WheelView currentWheel;

    public MobPicker(Context context, JsonObject pickerData, PageContext page) {
        super(context);


        this.properties = new BaseProperties(page);
        this.context = context;
        this.page = page;
        this.pickerData = pickerData;
        this.fieldName = PropertyReader.readFieldName(pickerData);
        this.setId(PageUtils.getViewId(fieldName));
        MobUIProperty.loadBaseProperties(properties, pickerData,
                1);
        // Must run before createPicker, which reads dataArray and needs it to build any wheels.
        setProperties(pickerData);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.GRAY);
        // Must exist before createPicker, which divides its width among the wheels.
        sizer = new PickerSettings(properties);
        sizer.setMode(4);
        addView(createPicker(pickerData));


        // Runs after the wheels exist because it reads each wheel's current row. This puts the
        // restored selection into page data before any scroll.
        saveSelection(pickerData, page);
        registerValueListener();
        this.setBackgroundResource(R.drawable.navbar_black_opaque);
        this.properties.applyHiddenState(this, pickerData);

    }


    /**
     * With no dataArray, the field is stored as an empty string. A wheel whose adapter has no
     * field names adds nothing to the selection.
     */
    private void saveSelection(JsonObject pickerData, PageContext page) {
        String selectionNames = "";
        if (dataArray != null) {
            ArrayList<String> selectedNames = new ArrayList<>();
            for (int i = 0; i < dataArray.length; i++) {
                WheelView currentWheel = (WheelView) wheelContainer.getChildAt(i);
                if (i < dataArray.length && wheelAdapters.get(currentWheel.getId()).fieldNames.size() > 0) {
                    selectedNames.add(wheelAdapters.get(currentWheel.getId()).fieldNames.get(currentWheel.getCurrentItem()));
                }
            }
            selectionNames = selectedNames.toString();
            if (selectedNames.size() > 0) {
                // strip the list's surrounding brackets
                StringBuilder builder = new StringBuilder(selectedNames.toString());
                // Example: the selected names Mon and AM turn "[Mon, AM]" into "Mon, AM", which
                // uses the same ", " separator that createPicker splits on when restoring.
                builder.deleteCharAt(0).deleteCharAt(builder.length() - 1);
                selectionNames = builder.toString();
            }
        }

        if (PageUtils.containsDatePlaceholder(selectionNames)) {
            selectionNames = PageUtils.resolveValue(page.getPageData(), selectionNames, null);
        }
        page.putPageData(this.fieldName, new StringValue(selectionNames));


    }

    private void registerValueListener() {
        properties.setValueListener(new BaseProperties.mainValueListener() {

            @Override
            public int resolve(PageContext page, Object value) {

                // Returns -1 when the value is null, is not a String or resolves to null, and 1
                // otherwise.
                if (value == null) {
                    return -1;
                }

                String resolvedValue;
                try {
                    resolvedValue = (String) value;
                } catch (Exception e) {
                    return -1;
                }

                // Page-data placeholders are substituted first, then date formulas are evaluated
                // on the result.
                if (PlaceholderResolver.isSubstitutable(resolvedValue)) {
                    resolvedValue = PlaceholderResolver.resolve(resolvedValue, page.getPageData());
                }
                if (PageUtils.containsDatePlaceholder(resolvedValue)) {
                    resolvedValue = PageUtils.resolveFormula(page.getPageData(), resolvedValue, null, false);
                }
                if (resolvedValue == null) {
                    return -1;
                }
                // Stored as updated data even when no row matches. Only a match moves a wheel.
                page.putUpdatedData(fieldName, new StringValue(resolvedValue));

                // The case-insensitive loop only runs when an exact match already exists in items.
                // It moves the wheel that holds the first matching label.
                if (items.contains(resolvedValue)) {
                    for (int i = 0; i < items.size(); i++) {
                        if (resolvedValue.equalsIgnoreCase(items.get(i))) {

                            selectItem(i);
                            break;
                        }
                    }
                }
                return 1;
            }
        });
    }

    /**
     * Maps a flat index over all wheels to one wheel's row by subtracting each wheel's row count
     * in turn. With counts 3 and 4, index 5 becomes row 2 of wheel 1. An index past the last wheel
     * changes nothing.
     */
    private void selectItem(int index) {
        for (int w = 0; w < dataArray.length; w++) {
            int count = ((ActionList) ((JsonObject) dataArray[w]).get("itemarray")).toArray().length;
            if (index < count) {
                ((WheelView) wheelContainer.getChildAt(w)).setCurrentItem(index);
                return;
            }
            index -= count;
        }
    }

    private void setActionProperties(JsonObject actionsData) {
        for (String key : actionsData.keys()) {
            // Only "didSelectRow" is kept, and other action keys are ignored.
            if (key.contentEquals("didSelectRow")) {
                actionMap.put(key, (ActionList) actionsData.get(key));
            }
        }
    }

    private void setProperties(JsonObject pickerData) {

        // Without "dataarray" the picker has no wheels, and its field is stored as "".
        this.dataArray = (pickerData.containsKey("dataarray")) ? ((ActionList) pickerData.get("dataarray")).toArray() : null;
        if (pickerData.containsKey("actions")) {
            setActionProperties((JsonObject) pickerData.get("actions"));
        }

    }

    public BaseProperties getBaseProperties() {
        return properties;
    }

    public LinearLayout createPicker(JsonObject pickerData) {
        wheelContainer = new LinearLayout(context);
        this.pickerData = pickerData;

        if (dataArray != null && dataArray.length > 0) {
            // Example: a width of 320 over 3 wheels gives 106 per wheel and text size 14. Over 2
            // wheels, 160 gives 13, and over 8 wheels, 40 gives 8.
            itemWidth = (sizer.getWidth() / dataArray.length);
        }
        int textSize = (itemWidth <= 40) ? 8 : ((itemWidth <= 110) ? 14 : 13);
        pickerView = new WheelPickerFactory(context, textSize);

        if (dataArray != null) {
            for (int i = 0; i < dataArray.length; i++) {
                Value item = dataArray[i];
                // Rebuilt for each wheel, so after the loop it holds only the last wheel's labels.
                // Here it bounds the restore search to this wheel's rows.
                this.currentItems = new ArrayList<>();
                JsonObject currentItem = ((JsonObject) item);
                Value[] dataValues = ((ActionList) currentItem.get("itemarray")).toArray();
                for (int j = 0; j < dataValues.length; j++) {
                    JsonObject wheelItemData = (JsonObject) dataValues[j];
                    String lblText = PageUtils.getFormValue(wheelItemData, "text");
                    // Scoped to this row, so the fieldName used below for page data is the
                    // picker's own field.
                    String fieldName = PageUtils.getFormValue(wheelItemData, "fieldname");
                    lblText = (lblText == null) ? "null" : lblText;
                    items.add((lblText));
                    this.currentItems.add((lblText));
                    fieldNames.add(fieldName);

                }
                currentWheel = pickerView.createLabelWheel("label",
                        itemWidth, dataValues);
                WheelPickerFactory.LabelAdapter viewAdapter = (WheelPickerFactory.LabelAdapter) currentWheel.getViewAdapter();
                wheelAdapters.add(viewAdapter);
                // a value already stored for the field wins over the configured index
                // (it holds the chosen field names of all wheels joined with ", "; wheel i takes part i)
                if (PageUtils.getFormValue(page.getPageData(), fieldName) != null &&
                        !PageUtils.getFormValue(page.getPageData(), fieldName).equalsIgnoreCase("")) {
                    String[] savedNames = PageUtils.getFormValue(page.getPageData(), fieldName).split(", ");
                    // The saved part is used only if it exactly equals one of this wheel's field
                    // names. The row is then picked by a case-insensitive match.
                    if (i < savedNames.length && viewAdapter.fieldNames.contains(savedNames[i])) {
                        for (int k = 0; k < currentItems.size(); k++) {
                            if (savedNames[i].equalsIgnoreCase(viewAdapter.fieldNames.get(k))) {

                                currentWheel.setCurrentItem(k);
                                break;
                            }

                        }
                    }
                } else if (currentItem.containsKey("currentIndex")) {
                    // currentIndex is 1-based: 3 selects row 2, and any negative value selects row
                    // 0.
                    int index = ((NumberValue) currentItem.get("currentIndex")).intValue();
                    if (index < 0) {
                        currentWheel.setCurrentItem(0);
                    } else {
                        currentWheel.setCurrentItem(index - 1);
                    }
                }
                // Runs after the restore above, so a "fieldValue" that matches one of this wheel's
                // rows overrides both the saved value and currentIndex.
                fieldValueSelection:
                if (currentItem.containsKey("fieldValue")) {
                    String value;
                    try {
                        value = ((JsonObject) item).get("fieldValue").toString();
                        if (PageUtils.containsDatePlaceholder(value)) {
                            value = PageUtils.resolveValue(page.getPageData(), value, null);
                        }
                    } catch (Exception e) {
                        LogUtil.logException(e);
                        // If the value cannot be read or resolved, the labeled block is left and
                        // the wheel keeps its position.
                        break fieldValueSelection;
                    }
                    try {
                        // fieldNames already ends with this wheel's rows. After a 3-row wheel and
                        // a 4-row wheel the size is 7, so start is 3 and entry k maps to wheel row
                        // k - 3.
                        int start = fieldNames.size() - dataValues.length;
                        if (fieldNames.subList(start, fieldNames.size()).contains(value)) {
                            for (int k = start; k < fieldNames.size(); k++) {
                                if (value.equalsIgnoreCase(fieldNames.get(k))) {
                                    currentWheel.setCurrentItem(k - start);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // an unmatched value leaves the selection unchanged
                    }
                }
                // wheelListener is set by a field initializer, which runs before the constructor
                // body calls createPicker.
                currentWheel.addScrollingListener(wheelListener);
                currentWheel.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, sizer.getHeight()));
                // The id is the wheel's position, which matches its index in wheelAdapters.
                currentWheel.setId(i);
                wheelContainer.addView(currentWheel);
            }
            return wheelContainer;
        }
        return wheelContainer;
    }

    private OnWheelScrollListener wheelListener = new OnWheelScrollListener() {

        @Override
        public void onScrollingStarted(WheelView wheel) {

        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Rebuilds the joined selection the same way saveSelection does.
            String selectionNames = "";
            if (dataArray != null) {
                ArrayList<String> selectedNames = new ArrayList<>();
                for (int i = 0; i < dataArray.length; i++) {
                    WheelView currentWheel = (WheelView) wheelContainer.getChildAt(i);
                    if (i < dataArray.length && wheelAdapters.get(currentWheel.getId()).fieldNames.size() > 0) {
                        selectedNames.add(wheelAdapters.get(currentWheel.getId()).fieldNames.get(currentWheel.getCurrentItem()));
                    }
                    // Called once per wheel with the bracketed list so far, so the last call
                    // carries the full list, e.g. "[Mon, AM]".
                    properties.setLabel(selectedNames.toString());
                }
                if (selectedNames.size() > 0) {
                    StringBuilder builder = new StringBuilder(selectedNames.toString());
                    builder.deleteCharAt(0).deleteCharAt(builder.length() - 1);
                    selectionNames = builder.toString();

                }
            }
            if (PageUtils.containsDatePlaceholder(selectionNames)) {
                selectionNames = PageUtils.resolveValue(page.getPageData(), selectionNames, null);
            }
            // Written both as page data and as updated data, and the didSelectRow action runs only
            // after both writes.
            page.putPageData(fieldName, new StringValue(selectionNames));
            page.putUpdatedData(fieldName, new StringValue(selectionNames));

            if (actionMap != null) {
                if (actionMap.containsKey("didSelectRow")) {
                    ActionMgr.getInstance().runAction(actionMap.get("didSelectRow"), 2);
                }
            }
        }
    };


}
