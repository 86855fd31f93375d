/*
 * Turns an array of control descriptions into Android views for a page. The two create methods are
 * thin wrappers over buildViews, which walks the array in order. For each entry it writes the
 * page's nav and tab flags into the dictionary, looks up the control type from its viewType text,
 * and builds the matching component with the shared context and page layout. Some cases also clear
 * the static PageNavigator.dataTransferEnabled flag, attach click listeners or load data right
 * away. The result is a list of the built views in input order. Types without a case and maps that
 * fail to build are left out.
 */
package com.beldevio.android.appexe.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;
import com.beldevio.android.appexe.UIParts.ListFactory.GroupedListView;
import com.beldevio.android.appexe.UIParts.ListFactory.ListSectionView;
import com.beldevio.android.appexe.UIParts.ListFactory.MobRemoteDBTableViewV2;
import com.beldevio.android.appexe.UIParts.MobAudioBox;
import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobCalendarPicker;
import com.beldevio.android.appexe.UIParts.MobCamera;
import com.beldevio.android.appexe.UIParts.MobChartView;
import com.beldevio.android.appexe.UIParts.MobCheckboxButton;
import com.beldevio.android.appexe.UIParts.MobComboBox;
import com.beldevio.android.appexe.UIParts.MobDateTimePicker;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobEditableComboBox;
import com.beldevio.android.appexe.UIParts.MobGadget;
import com.beldevio.android.appexe.UIParts.MobImageButton;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobIndicator;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobMap2;
import com.beldevio.android.appexe.UIParts.MobPicker;
import com.beldevio.android.appexe.UIParts.MobProgressBar;
import com.beldevio.android.appexe.UIParts.MobRadioButton;
import com.beldevio.android.appexe.UIParts.MobRadioButtonGroup;
import com.beldevio.android.appexe.UIParts.MobSearchBar;
import com.beldevio.android.appexe.UIParts.MobSeekBar;
import com.beldevio.android.appexe.UIParts.MobSegment;
import com.beldevio.android.appexe.UIParts.MobSwitchView;
import com.beldevio.android.appexe.UIParts.MobSystemButton;
import com.beldevio.android.appexe.UIParts.MobTabs;
import com.beldevio.android.appexe.UIParts.MobTileList;
import com.beldevio.android.appexe.UIParts.MobTimePicker;
import com.beldevio.android.appexe.UIParts.MobToggleButton;
import com.beldevio.android.appexe.UIParts.MobVideoView;
import com.beldevio.android.appexe.UIParts.MobWebView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MobRecycleView;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.pages.ToolBarLayout;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.ArrayList;

import app.sound.SoundManager;

/**
 * The ViewFactory singleton assists in creating all the rendered elements for AppExe.
 */
public final class ViewFactory {

    /**
     * Created as soon as the class loads. buildViews and its wrappers are static and never use
     * this instance.
     */
    private static final ViewFactory instance = new ViewFactory();

    private ViewFactory() {
    }

    public static ViewFactory getInstance() {
        return instance;
    }

    /**
     * Does nothing with the context. View construction takes its context on each call instead.
     */
    public void init(Context context) {

    }


    /**
     * Passes addPhotoOptions through and always builds labels with initLaterFlag false.
     */
    public static ArrayList<Object> createViews(Context context,
                                                Value[] objectsData,
                                                boolean pageNav,
                                                boolean pageTab,
                                                PageContext pageLayout,
                                                boolean addPhotoOptions) {
        return buildViews(context, objectsData, pageNav, pageTab, pageLayout, addPhotoOptions, false);
    }

    /**
     * Same as createViews with addPhotoOptions false, so combo boxes get no photo options.
     */
    public static ArrayList<Object> createViewsSimple(Context context,
                                                      Value[] objectsData,
                                                      boolean pageNav,
                                                      boolean pageTab,
                                                      PageContext pageLayout) {
        return buildViews(context, objectsData, pageNav, pageTab, pageLayout, false, false);
    }

    /**
     * Builds one view per described control, in array order, using the same context and page
     * layout for all of them. A button entry may add zero or more views. An entry whose type has
     * no case, or whose map fails, adds nothing. So the result need not line up index for index
     * with objectsData. initLaterFlag reaches only labels and link labels, and addPhotoOptions
     * reaches only non-editable combo boxes.
     */
    public static ArrayList<Object> buildViews(Context context,
                                               Value[] objectsData,
                                               boolean pageNav,
                                               boolean pageTab,
                                               PageContext pageLayout,
                                               boolean addPhotoOptions,
                                               boolean initLaterFlag) {

        // This variable is shared across loop passes. Each case that uses it assigns it before
        // adding, so a view from an earlier pass is not added again.
        View view = null;
        ArrayList<Object> viewsArr = new ArrayList<Object>();
        // An empty array yields an empty list.
        for (int i = 0; i < objectsData.length; i++) {
            // Every entry must be an JsonObject, or the cast throws. An entry wrapping a
            // "uiParts" array is replaced by that array's first element; if unwrapping fails, the
            // outer dictionary is kept.
            JsonObject jsonObjectsControl = (JsonObject) objectsData[i];
            try{
                if (jsonObjectsControl.containsKey("uiParts"))
                    jsonObjectsControl = (JsonObject) ((ActionList)jsonObjectsControl.get("uiParts")).get(0);
            } catch (Exception ee){}

            // The flags are written into the dictionary itself, so the caller's data, or the
            // unwrapped uiParts element, keeps them after this call.
            jsonObjectsControl.put("pageTab", new NumberValue(pageTab));
            jsonObjectsControl.put("pageNav", new NumberValue(pageNav));
            // The viewType text decides the component. PageUtils.ControlType.fromLabel maps it to
            // the enum value switched on below.
            String ctrlType = jsonObjectsControl.get("viewType").toString();
            PageUtils.ControlType controlType = PageUtils.ControlType.fromLabel(ctrlType);

            switch (controlType) {
                case PICKER:
                    view = new MobPicker(context, jsonObjectsControl, pageLayout);
                    // Picker, gadget and chart entries are built straight from the dictionary and
                    // page layout, with no extra setup.
                    viewsArr.add(view);
                    break;
                case MOBGADGET:
                    view = new MobGadget(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                    break;
                case CHART:
                    view = new MobChartView(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                    break;
                case RADIOGROUP: {
                    view = new MobRadioButtonGroup(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;
                case BUTTON: {
                    // Every key is scanned, and only a StringValue under a key named type, in any
                    // case, builds a button. An unrecognised type value skips that key, so such an
                    // entry adds no view. For example, type image adds one MobImageButton.
                    for (String key : jsonObjectsControl.keys()) {
                        if (jsonObjectsControl.get(key).getClass().equals(StringValue.class) && key.equalsIgnoreCase("type")) {
                            if (jsonObjectsControl.get(key).toString().equalsIgnoreCase("text")) {
                                // Text buttons get null as the last argument, and no click
                                // listener is attached here.
                                view = new MobButton(context, jsonObjectsControl, pageLayout, null);
                            } else if (jsonObjectsControl.get(key).toString().equalsIgnoreCase("image")) {
                                MobImageButton imageBtn = new MobImageButton(context,
                                        jsonObjectsControl,
                                        pageLayout,
                                        null);
                                // The image button's own clickListener is attached here, after
                                // construction.
                                imageBtn.setOnClickListener(imageBtn.clickListener);
                                view = imageBtn;
                            } else if (jsonObjectsControl.get(key).toString().equalsIgnoreCase("toggle")) {
                                view = new MobToggleButton(context, jsonObjectsControl, pageLayout);
                            } else if (jsonObjectsControl.get(key).toString().equalsIgnoreCase("checkbox")) {
                                MobCheckboxButton placeHolder = new MobCheckboxButton(context, jsonObjectsControl, pageLayout);
                                view = placeHolder;
                            } else if (jsonObjectsControl.get(key).toString().equalsIgnoreCase("system")) {
                                view = new MobSystemButton(context, jsonObjectsControl, pageLayout);
                            } else if (jsonObjectsControl.get(key).toString().equalsIgnoreCase("Radio")) {
                                view = new MobRadioButton(context, jsonObjectsControl, pageLayout);
                            } else {
                                // Skipping here keeps whatever view an earlier key or entry left
                                // in the variable from being added.
                                continue;
                            }
                            viewsArr.add(view);
                        }
                    }
                }
                break;
                case LABEL: {
                    // Labels, link labels, images, text fields and text views clear this static
                    // navigator flag. Nothing here sets it back to true.
                    PageNavigator.dataTransferEnabled = false;
                    MobLabelView labelView = new MobLabelView(context,
                            jsonObjectsControl,
                            pageLayout,
                            initLaterFlag);
                    viewsArr.add(labelView);
                    // Only a label named header, compared without case, is logged. getName must
                    // not return null.
                    if (labelView.getName().equalsIgnoreCase("header"))
                        LogUtil.debug("labelview",
                                "objectmgr : label : " + labelView.getName());
                }
                break;
                case LINKLABEL: {
                    PageNavigator.dataTransferEnabled = false;
                    // Link labels are built exactly like plain labels, with the same
                    // initLaterFlag.
                    MobLabelView labelView = new MobLabelView(context,
                            jsonObjectsControl,
                            pageLayout,
                            initLaterFlag);
                    viewsArr.add(labelView);
                    if (labelView.getName().equalsIgnoreCase("header"))
                        LogUtil.debug("labelview",
                                "objectmgr : label : " + labelView.getName());

                }
                break;
                case IMAGE: {
                    PageNavigator.dataTransferEnabled = false;
                    view = new MobImageView(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;
                case DATEPICKER: {
                    // A mode of Time, in any case, gives a time-only picker. A missing or
                    // different mode gives the date-time picker.
                    if (jsonObjectsControl.containsKey("mode") && jsonObjectsControl.get("mode").toString().equalsIgnoreCase("Time"))
                        view = new MobTimePicker(context, jsonObjectsControl, pageLayout);
                    else
                        view = new MobDateTimePicker(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;
                case TABLEVIEW: {
                    // Table views and table view lists both become a ListSectionView with the same
                    // arguments.
                    view = new ListSectionView(context, jsonObjectsControl, pageLayout, 0);
                    viewsArr.add(view);
                }
                break;
                case TABLEVIEWLIST: {
                    view = new ListSectionView(context, jsonObjectsControl, pageLayout, 0);
                    viewsArr.add(view);
                }
                break;
                case INDICATOR: {
                    view = new MobIndicator(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;
                case REMOTELISTVIEW: {
                    MobRecycleView viewPlaceHolder = new MobRecycleView(context, jsonObjectsControl, pageLayout);
                    view = viewPlaceHolder;
                    // This takes the page's background colour, so pageLayout must not be null for
                    // this type.
                    view.setBackgroundColor(pageLayout.backgroundColor);
                    viewsArr.add(view);
                }
                break;

                case REMOTETABLEVIEW: {
                    MobRemoteDBTableViewV2 viewPlaceHolder = new MobRemoteDBTableViewV2(context, jsonObjectsControl, pageLayout);
                    view = viewPlaceHolder;
                    // The remote table loads its rows as soon as it is built, before it is added
                    // to the list.
                    viewPlaceHolder.reloadList();
                    viewsArr.add(view);
                }
                break;
                case DBTABLEVIEW: {
                    view = new GroupedListView(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;
                case DBTABLEVIEWLIST: {
                    view = new MObDBRecyclerView(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;
                case WEBVIEW: {
                    view = new MobWebView(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;
                case SYSTEM: {
                    MobSystemButton sysBtn = new MobSystemButton(context, jsonObjectsControl, pageLayout);
                    // In this case the system button's clickListener is attached after
                    // construction. A button entry whose type is system does not get this step.
                    sysBtn.setOnClickListener(sysBtn.clickListener);
                    view = sysBtn;
                    viewsArr.add(view);
                }
                break;
                case SLIDER: {
                    view = new MobSeekBar(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;
                case SWITCH: {
                    view = new MobSwitchView(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;
                case SOUNDBOX: {
                    view = new MobAudioBox(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;
                case VIDEOBOX: {
                    view = new MobVideoView(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;
                case TABS: {
                    view = new MobTabs(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;
                case SEGMENT: {
                    view = new MobSegment(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;
                case COMBOBOX: {
                    // When present, "editable" must be an NumberValue, or the cast throws.
                    // addPhotoOptions reaches only the non-editable combo box.
                    if(jsonObjectsControl.containsKey("editable") && ((NumberValue)jsonObjectsControl.get("editable")).boolValue()) {
                        view = new MobEditableComboBox(context, jsonObjectsControl, pageLayout);
                    } else {
                        view = new MobComboBox(context, jsonObjectsControl, pageLayout, addPhotoOptions);
                    }
                    viewsArr.add(view);
                }
                break;
                case SEARCHBAR: {
                    view = new MobSearchBar(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;
                case PROGRESSBAR: {
                    view = new MobProgressBar(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;
                case TOOLBAR: {
                    view = new ToolBarLayout(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;
                case TEXTFIELD: {
                    PageNavigator.dataTransferEnabled = false;
                    // Text fields, numeric fields and text views build the same MobEditText with
                    // the same arguments. Only the flag clearing before the build differs.
                    view = new MobEditText(context,
                            jsonObjectsControl,
                            pageLayout,
                            1,
                            0);
                    viewsArr.add(view);

                }
                break;
                case NUMERICFIELD: {
                    view = new MobEditText(context,
                            jsonObjectsControl,
                            pageLayout,
                            1,
                            0);
                    viewsArr.add(view);

                }
                break;
                case TEXTVIEW: {
                    PageNavigator.dataTransferEnabled = false;
                    view = new MobEditText(context,
                            jsonObjectsControl,
                            pageLayout,
                            1,
                            0);
                    viewsArr.add(view);
                }
                break;
                case TITLELIST: {
                    view = new MobTileList(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;
                case CALENDAR: {
                    view = new MobCalendarPicker(context, jsonObjectsControl, pageLayout);
                    viewsArr.add(view);
                }
                break;

                case GOOGLEMAP:
                    try {
                        // A map that throws while being built is logged and left out, and the
                        // remaining controls are still built.
                        view = new MobMap2(context, jsonObjectsControl, pageLayout);
                        viewsArr.add(view);
                    } catch (Exception e) {
                        LogUtil.logException(e);
                        LogUtil.debug("devtag", "error happened map not added... ");
                    }
                    break;
                case CAMERA: {
                    // Calls ActionMgr's waitUntilReady(1) before choosing what to show.
                    ActionMgr.getInstance().waitUntilReady(1);
                    // When SoundManager.isMuted() is false, a camera view is tried. Otherwise a
                    // bold red label with a warning text is shown in its place.
                    if (!SoundManager.isMuted()) {
                        try {
                            view = new MobCamera(context, jsonObjectsControl, pageLayout);
                        } catch (RuntimeException e) {
                            MobLabelView labelView = new MobLabelView(context, jsonObjectsControl, pageLayout, false);
                            view = labelView;
                            // The substitute label reuses the camera button background and shows
                            // bold, red, centred text over several lines.
                            labelView.textView.setBackgroundResource(R.drawable.btn_camera00);
                            labelView.textView.setSingleLine(false);
                            labelView.textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
                            labelView.textView.setTextColor(Color.RED);
                            labelView.textView.setText("Device Camera is not compatible with AppExe Runtime Camera module");
                            labelView.textView.setGravity(Gravity.CENTER);
                        }
                    } else {
                        MobLabelView labelView = new MobLabelView(context, jsonObjectsControl, pageLayout, false);
                        view = labelView;
                        labelView.textView.setBackgroundResource(R.drawable.btn_camera00);
                        labelView.textView.setSingleLine(false);
                        labelView.textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
                        labelView.textView.setTextColor(Color.RED);
                        labelView.textView.setText("Warning: You can only use ONE Camera UI per application");
                        labelView.textView.setGravity(Gravity.CENTER);

                        // Only the muted branch also logs the warning.
                        LogUtil.verbose("devtag", "Warning: You can only use ONE Camera UI per application");
                    }

                    // Adds one view: the camera or a substitute label.
                    viewsArr.add(view);
                }
                break;
                // Types with no case here add no view.
                default:
                    break;

            }
        }

        // Returns the collected views in the order they were built.
        return viewsArr;
    }
}
