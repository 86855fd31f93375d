/*
 * Reads property dictionaries from a control's JSON definition and applies them to the app's
 * custom Android controls. UIProperty turns each JSON key into a constant, and every method below
 * switches on that constant. getViewProperties fetches a control's own BaseProperties.
 * loadBaseProperties copies name, title, frame, label and display order into those properties.
 * applyViewProperties applies every key of an object to a view, while applyFirstProperty applies
 * only the first key and returns a status code. Every member is static and no state is shared
 * between calls, so they can be called in any order.
 */
package com.beldevio.android.appexe.UIParts;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MobRecycleView;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.sound.ImageLoader;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import properties.PropertyReader;

/**
 * Holds only static helpers and the nested key enum, with no fields of its own.
 */
public class MobUIProperty {

    /**
     * Lists the property keys a control definition may carry, each bound to its JSON key string.
     * Lookups go through fromKey, which never returns null: keys that are not listed map to
     * _notsupported, so callers can switch on the result directly.
     */
    public enum UIProperty{
        ACTIONDEFS("actionDefs"),
        ACTIONS("actions"),
        ACCESSORY("accessory"),
        ACCESSORYVIEW("accessoryView"),
        ACCESSORYTYPE("accessoryType"),
        ADDRESS("address"),
        ATTACHMENTDATA("attachmentData"),
        ATTACHMENTFILE("attachmentFile"),
        ATTACHMENTMIMETYPE("attachmentMimeType"),
        BACKGROUNDCOLOR("backgroundColor"),
        BARSTYLE("barStyle"),
        BCCRECIPIENTS("bccRecipients"),
        BORDERWIDTH("borderWidth"),
        BUTTONTYPE("buttonType"),
        CANCELTITLE("cancelTitle"),
        CCRECIPIENTS("ccRecipients"),
        /**
         * The key strings mix capitalisation, for example "CellStyle" beside "cellType". fromKey
         * ignores case, so "cellstyle" and "CELLSTYLE" both resolve to this constant.
         */
        CELLSTYLE("CellStyle"),
        CELLTYPE("cellType"),
        CHILDREN("Children"),
        CONTINUEAFTERDONE("continueAfterDone"),
        CURRENTPOSITION("currentPosition"),
        CURRENTVALUE("currentValue"),
        DEFAULTVALUE("DefaultValue"),
        DESTRUCTIVEBTNTITLE("destructiveButtonTitle"),
        DETAILTEXT("detailText"),
        EDITABLE("editable"),
        EDITINGACCESSORYTYPE("editingAccessoryType"),
        EDITINGACCESSORYVIEW("editingAccessoryView"),
        EDITINGSTYLE("editingStyle"),
        EMAIL("email"),
        EXTERNALEVENT("externalEvent"),
        FIELDS("Fields"),
        FILENAME("filename"),
        FIRSTNAME("firstName"),
        FIRSTNAMEPHONETIC("firstNamePhonetic"),
        FONT("font"),
        FRAME("frame"),
        GPS("GPS"),
        GROUP("Group"),
        HEIGHT("height"),
        HIDESWHENSTOPPED("hideWhenStopped"),
        HIDDEN("hidden"),
        HIGHLIGHTEDIMAGE("highlightedImage"),
        HTMLBODY("htmlBody"),
        IMAGE("image"),
        IMAGEDIC("ImageDic"),
        INITIALPOSITION("initialPosition"),
        INSTANTMESSAGE("instantMessage"),
        LASTNAME("lastName"),
        LASTNAMEPHONETIC("lastNamePhonetic"),
        LIBRARY("library"),
        LONGPRESSEVENT("longPressEvent"),
        MESSAGE("message"),
        MAINIMAGE("mainImage"),
        MAINPARTNAME("mainPartName"),
        MAINTEXT("mainText"),
        MARKERDEFS("MarkerDefs"),
        MAXIMUMVALUE("maximumValue"),
        MEDIA("media"),
        MESSAGEBODY("messageBody"),
        MIDDLENAME("middleName"),
        MIDDLENAMEPHONETIC("middleNamePhonetic"),
        MINIMUMVALUE("minimumValue"),
        NAME("name"),
        NICKNAME("nickName"),
        NORMALBACKGROUNDIMAGE("normalBackgroundImage"),
        NORMALFONT("normalFont"),
        NUMERIC("numeric"),
        NORMALIMAGE("normalImage"),
        NORMALTITLE("normalTitle"),
        ON("on"),
        ONTEXT("ontext"),
        OFFTEXT("offtext"),
        OTHERBTNTITLES("otherBtnTitles"),
        PANEVENT("panEvent"),
        PHONE("phone"),
        PINCHEVENT("pinchEvent"),
        /**
         * "placeHolder" here and "placeholder" on the next line are equal when case is ignored.
         * fromKey scans in declaration order, so it returns PLACEHOLDER for either spelling.
         * applyFirstProperty handles both constants in one case.
         */
        PLACEHOLDER("placeHolder"),
        PLACEHOLDERSMALL("placeholder"),
        PREFIX("prefix"),
        PROGRESS("progress"),
        ROTATEEVENT("rotateEvent"),
        ROWHEIGHT("rowHeight"),
        SCALE("Scale"),
        SCALESPAGETOFIT("scalesPageToFit"),
        SECURE("secure"),
        SECTIONFOOTERHEIGHT("sectionFooterHeight"),
        SECTIONHEADERHEIGHT("sectionHeaderHeight"),
        SEGMENTITEMS("segmentItems"),
        SEGMENTEDCONTROLSTYLE("segmentedControlStyle"),
        SELECTED("selected"),
        SELECTEDBACKGROUNDIMAGE("selectedBackgroundImage"),
        SELECTEDIMAGE("selectedImage"),
        SELECTEDSEGMENTINDEX("selectedSegmentIndex"),
        SELECTEDTITLE("selectedTitle"),
        STARTINDICATOR("StartIndicator"),
        STOPINDICATOR("StopIndicator"),
        SERVICENAME("ServiceName"),
        STATE("State"),
        STYLE("Style"),
        SUBJECT("subject"),
        SUFFIX("suffix"),
        SYSTEMITEM("systemItem"),
        TABLEFOOTERVIEW("tableFooterView"),
        TABLEHEADERVIEW("tableHeaderView"),
        TABLENAME("tablename"),
        TABLESTYLE("TableStyle"),
        TAPEVENT("tapEvent"),
        TEXT("text"),
        TINTCOLOR("tintColor"),
        TITLE("title"),
        TOOLBARITEMS("toolBarItems"),
        TORECIPIENTS("toRecipients"),
        TRANSLUCENT("translucent"),
        TYPE("type"),
        URL("url"),
        USERINTERACTIONENABLED("userInteractionEnabled"),
        VALUE("value"),
        VIEWTYPE("viewType"),
        VISIBILITY("visibility"),
        WEB("web"),
        WHERE("where"),
        ZOOM("zoom"),
        ENABLE("enable"),
        LOADCHART("loadchart"),
        KEYBOARDTYPE("keyboardType"),
        MINRANGE("minRange"),
        MAXRANGE("maxRange"),
        JPYEARS("jpYears"),
        /**
         * Returned for null keys and for keys that match no other constant. A JSON key spelled
         * "not supported" also resolves here, with the same effect as an unknown key.
         */
        _notsupported("not supported");

        /**
         * The JSON key string for the constant, set once by the constructor and only compared
         * afterwards.
         */
        private String key;

        UIProperty(String key){
            this.key=key;
        }

        /**
         * Scans values() in declaration order, trimming the input and comparing without regard to
         * case, so the first equal key wins. For example " Title " trims to "Title" and matches
         * TITLE. A null key skips the loop entirely.
         */
        public static UIProperty fromKey(String key){
            if(null!=key){
                for(UIProperty b:values()){
                    if(key.trim().equalsIgnoreCase(b.key))
                        return b;
                }
            }
            // Both a null key and an unmatched key reach this line.
            return _notsupported;

        }


    }

    /**
     * Gets All Properties Of View.
     */
    public static BaseProperties getViewProperties(Object control){
        BaseProperties baseProperties = null;
        // The control kind is looked up from the runtime class's simple name, so the package is
        // ignored and only that exact class name matters.
        PageUtils.ControlType controlType = PageUtils.ControlType.fromLabel(control.getClass().getSimpleName());

        // Each case casts the control to the class of its kind and asks that class for its own
        // BaseProperties. Kinds without a case leave the result null.
        switch (controlType){

            case MOBSEGMENT:baseProperties = ((MobSegment)control).getBaseProperties();break;
            case MOBMAPVIEW:baseProperties = ((MobMap2)control).getBaseProperties();break;
            case MOBPICKER:baseProperties = ((MobPicker)control).getBaseProperties();break;
            case MOBCOMBOBOX:baseProperties = ((MobComboBox)control).getBaseProperties();break;
            case MOBEDITABLECOMBOBOX:baseProperties = ((MobEditableComboBox)control).getBaseProperties();break;
            case MOBAUDIOBOX:baseProperties = ((MobAudioBox)control).getBaseProperties();break;
            case MOBBUTTON:baseProperties = ((MobButton)control).getBaseProperties();break;
            case MOBCAMERA:baseProperties = ((MobCamera)control).getBaseProperties();break;
            case MOBCHECKBOXBUTTON:
                baseProperties = ((MobCheckboxButton)control).getBaseProperties();break;
            case MOBDATETIMEPICKER:baseProperties = ((MobDateTimePicker)control).getBaseProperties();break;
            case MOBTIMEPICKER:baseProperties = ((MobTimePicker)control).getBaseProperties();break;
            // Edit-text and text-view kinds share the cast to MobEditText, so a control reported
            // as MOBTEXTVIEW must be a MobEditText or the cast throws ClassCastException.
            case MOBEDITTEXT:
            case MOBTEXTVIEW:
                baseProperties = ((MobEditText)control).getBaseProperties();
                break;
            case MOBIMAGEBUTTON:baseProperties = ((MobImageButton)control).getBaseProperties();break;
            case MOBIMAGEVIEW:baseProperties = ((MobImageView)control).getBaseProperties();break;
            case MOBLABELVIEW:baseProperties = ((MobLabelView)control).getBaseProperties();break;
            case MOBPROGRESSBAR:baseProperties = ((MobProgressBar)control).getBaseProperties();break;
            case MOBSEEKBAR:baseProperties = ((MobSeekBar)control).getBaseProperties();break;
            case MOBSWITCHVIEW:baseProperties = ((MobSwitchView)control).getBaseProperties();break;
            case MOBSYSTEMBUTTON:baseProperties = ((MobSystemButton)control).getBaseProperties();break;
            case MOBTOGGLEBUTTON:baseProperties = ((MobToggleButton)control).getBaseProperties();break;
            case MOBVIDEOBOX:baseProperties = ((MobVideoBox)control).getBaseProperties();break;
            case MOBWEBVIEW:baseProperties = ((MobWebView)control).getBaseProperties();break;
            case MOBINDICATOR:baseProperties = ((MobIndicator)control).getBaseProperties();break;
            case MOBTITLELIST:baseProperties = ((MobTileList)control).getBaseProperties();break;
            case MOBSEARCHBAR:baseProperties = ((MobSearchBar)control).getBaseProperties();break;
            case MOBRADIOBUTTON:baseProperties = ((MobRadioButton)control).getBaseProperties();break;
            case MOBTABS:baseProperties = ((MobTabs)control).getBaseProperties();break;
            case MOBCALENDARPICKER:baseProperties = ((MobCalendarPicker)control).getBaseProperties();break;

        }
        // Null when no case matched the control's kind, so callers have to handle a missing
        // result.
        return baseProperties;
    }


    /**
     * Copies selected keys into the properties: viewType becomes the name, DefaultValue the title,
     * and value the label when it is plain text. A frame key makes the properties load their
     * frame. Keys are visited in the order keys() returns them.
     */
    public static void loadBaseProperties(BaseProperties baseProperties, JsonObject jsonObject, int formId){
        String[] keySet = jsonObject.keys();
        for (String key : keySet) {
            // Unknown keys map to _notsupported, which has no case here, so they are skipped
            // without error.
            UIProperty property = UIProperty.fromKey(key);

            switch(property){
                case VIEWTYPE:
                    // Expects a StringValue; any other value type makes the cast throw
                    // ClassCastException. The same applies to DefaultValue below.
                    baseProperties.setName( ((StringValue) jsonObject.get(key)).toString());
                    break;
                case FRAME:
                    // loadFrame receives the whole JSON object, not just the value stored under
                    // the frame key.
                    baseProperties.loadFrame( jsonObject);
                   break;
                case DEFAULTVALUE:
                    baseProperties.setTitle( ((StringValue)jsonObject.get(key)).toString());
                    break;
                case VALUE:
                    // Only plain field names (letters, digits and spaces) are used as labels
                    String fieldName =jsonObject.get(key).toString();
                    // Example: "Order Total 2" has only letters, digits and spaces, so find()
                    // fails and it becomes the label. "total_amount" or "{price}" contain a
                    // character outside the class, so find() succeeds and the label is left
                    // unchanged. CASE_INSENSITIVE lets a-z cover upper-case letters too.
                    Pattern p = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(fieldName);
                    if(!m.find()) {
                            baseProperties.setLabel(fieldName);
                    }
                    break;

            }

        }
        // Runs once after the loop, whether or not any recognised key was present in the object.
        baseProperties.loadDisplayOrder(jsonObject);
    }

    /**
     * Applies each key of the object to an already created view, acting only on name,
     * initialPosition, Scale and StartIndicator. All other keys pass through the switch untouched.
     * Unlike applyFirstProperty, it reports no status.
     */
    @Deprecated
    public static void applyViewProperties(View view, JsonObject jsonObject, PageContext objPageLayout){
        final String[] keySet = jsonObject.keys();
        for (String key : keySet) {

            UIProperty property = UIProperty.fromKey(key);

            switch(property){
                case NAME:

                    // Converts the name value into an integer id with PageUtils and assigns it,
                    // replacing any id the view already had.
                    int id=PageUtils.getViewId( PageUtils.getFormValue(jsonObject, key));
                    view.setId(id);
                    break;
                case INITIALPOSITION:
                    // getClass().equals is an exact match, so only a view whose class is MobMap2
                    // itself qualifies, not a subclass. The same kind of check is used for the
                    // other controls below.
                    if(view.getClass().equals(MobMap2.class)){
                        String initialPosition = PageUtils.getFormValue(jsonObject, key);
                        // A value containing a date placeholder is first resolved against the
                        // page's data. The resolved text is then passed to refreshLocation; other
                        // values are passed on unchanged.
                        boolean isDatePlace_Holder = PageUtils.containsDatePlaceholder(initialPosition);

                            if(isDatePlace_Holder){
                            initialPosition = PageUtils.resolveValue(objPageLayout.getPageData(), initialPosition, null);
                            }
                        ((MobMap2)view).refreshLocation(initialPosition);
                    }

                    break;
                case SCALE:
                    if(view.getClass().equals(MobMap2.class)){
                        String scale = PageUtils.getFormValue(jsonObject, key);
                        // A missing value skips the key, leaving the map's scale as it was.
                        if(scale==null){
                            break;
                        }
                        // A non-integer scale such as "12.5" or "far" makes parseInt throw
                        // NumberFormatException. The exception is caught and ignored, so the scale
                        // stays as it was.
                        try{
                            int zoom = Integer.parseInt(scale);
                            ((MobMap2)view).setScale(zoom);
                        }catch(NumberFormatException e){

                        }
                    }
                    break;
                case STARTINDICATOR:
                    if(view.getClass().equals(MobIndicator.class)){
                        // Accepts two value types. A NumberValue is read through boolValue. A
                        // StringValue starts the indicator only when it equals "true" ignoring
                        // case, and stops it for any other text. Values of any other type do
                        // nothing.
                        if(jsonObject.get(key).getClass().equals(NumberValue.class)){
                            if(((NumberValue)jsonObject.get(key)).boolValue()){
                                ((MobIndicator)view).start();
                            }else{
                                ((MobIndicator)view).stop();
                            }
                        }else if(jsonObject.get(key).getClass().equals(StringValue.class)){
                            if(PageUtils.getFormValue(jsonObject, key).equalsIgnoreCase("true"))
                                ((MobIndicator)view).start();
                            else
                                ((MobIndicator)view).stop();
                        }
                    }
                    break;


            }

        }
    }

    /**
     * Applies the first property of the given dictionary to the view.
     * Returns 1 on success, -2 when nothing had to change and -1 otherwise.
     */
    public static int applyFirstProperty(View view, JsonObject jsonObject, PageContext objPageLayout,String propertyName,String classType){
        // Starts at -1, so every path that neither succeeds nor gets a status from a control
        // returns -1. Branches overwrite it with 1, with -2, or with whatever the control's own
        // setter returns.
        int toastMessage=-1;
        String[] keySet = jsonObject.keys();
        int len = keySet.length;

        // An empty object skips the switch entirely and returns -1.
        if (len > 0) {
            // Only keySet[0] is applied and any further keys are ignored, so callers send one
            // property per call. Which key counts as first depends on the order keys() returns.
            String key = keySet[0];

            UIProperty property = UIProperty.fromKey(key);
            // Most cases compare the exact runtime class, so subclasses of the named controls fall
            // through with -1. Only the recycler-view and edit-text checks under visibility use
            // instanceof, which also accepts subclasses.
            switch (property){

                // For a progress bar, DefaultValue, value and progress all go through
                // setProgressValue, and its return value becomes the status.
                case DEFAULTVALUE:
                    if(view.getClass().equals(MobProgressBar.class)){
                        String progress_value=PageUtils.getFormValue(jsonObject, key);
                        toastMessage = ((MobProgressBar) view).setProgressValue(progress_value,objPageLayout);
                    }
                   break;
                // Dispatches on the control class. For example, a MobMap2 given "12.5,45.25"
                // passes the string to refreshLocation and returns its status. A MobPicker is
                // answered with -1 explicitly.
                case VALUE:
                        if(view.getClass().equals(MobProgressBar.class)){
                            String progress_value=PageUtils.getFormValue(jsonObject, key);
                            toastMessage = ((MobProgressBar) view).setProgressValue(progress_value,objPageLayout);
                        }
                else if(view.getClass().equals(MobIndicator.class)){
                        boolean stateRunning = PropertyReader.getBoolean(jsonObject, key);
                        toastMessage = ((MobIndicator)view).setRunning(stateRunning);
                    }
                else if(view.getClass().equals(MobMap2.class)){
                        String latlong = PageUtils.getFormValue(jsonObject, key);
                        toastMessage = ((MobMap2)view).refreshLocation(latlong);
                    }
                else if(view.getClass().equals(MobPicker.class)){
                        toastMessage=-1;
                    }
                else if(view.getClass().equals(MobAudioBox.class)){
                        String audioFile = PageUtils.getFormValue(jsonObject, key);
                        // This break leaves the whole switch, not just the if, so a missing audio
                        // or video file returns -1 without calling the control.
                        if(audioFile==null){
                            break;
                        }
                        toastMessage = ((MobAudioBox)view).startPlayback(audioFile);
                    }else if(view.getClass().equals(MobVideoBox.class)){
                        String videoFile = PageUtils.getFormValue(jsonObject, key);
                        if(videoFile==null){
                            break;
                        }
                        toastMessage = ((MobVideoBox)view).play(videoFile);
                    }
                    break;
                case TEXT:
                case TITLE:
                    // text and title share one value, which is read before the class check and so
                    // is fetched even for controls that do not use it.
                    String text = PageUtils.getFormValue(jsonObject, key);
                    if(view.getClass().equals(MobEditText.class)){
                        // The property name "clearStringV1", in any case, selects
                        // resetTextFromData instead of setTextFromData. A null property name takes
                        // the setTextFromData path.
                        if(propertyName!=null&&propertyName.equalsIgnoreCase("clearStringV1")){
                            ((MobEditText)view).resetTextFromData(text, objPageLayout);
                        }
                        else{
                            ((MobEditText)view).setTextFromData(text, objPageLayout);
                        }
                        // This branch and the four other text branches report 1 regardless of what
                        // the control did with the text.
                        toastMessage=1;
                    }else if(view.getClass().equals(MobLabelView.class)){
                        ((MobLabelView) view).applyValue(text, objPageLayout);
                        toastMessage=1;
                    }else if(view.getClass().equals(MobSearchBar.class)){
                        ((MobSearchBar) view).applyText(text, objPageLayout);
                        toastMessage=1;
                    }
                    else if(view.getClass().equals(MobButton.class)){
                        ((MobButton)view).setFormattedText(text,objPageLayout);
                        toastMessage=1;
                    }
                    else if(view.getClass().equals(MobCalendarPicker.class)){
                        ((MobCalendarPicker)view).applyValue(text,objPageLayout);
                        toastMessage=1;
                    }
                    break;
                case IMAGE:
                    String imageName = PageUtils.getFormValue(jsonObject, key);

                    // Loads the drawable by name through the ImageLoader singleton before any
                    // class check. If no drawable comes back, the switch exits with -1 and the
                    // view is untouched.
                    Drawable image = ImageLoader.getInstance().loadBundleDrawable(imageName);
                    if(image==null){
                        break;
                    }
                    if(view.getClass().equals(MobImageView.class)){
                        ((MobImageView)view).updateImage(imageName, image, objPageLayout);
                        toastMessage=1;
                    }
                    else if(view.getClass().equals(MobImageButton.class)){
                        ((MobImageButton) view).setImage(imageName,image, objPageLayout);
                        toastMessage=1;
                    }
                    break;
                case VISIBILITY:
                case HIDDEN:
                    // Both keys read one boolean. In the generic branch below, true ends with
                    // View.INVISIBLE and false ends with View.VISIBLE.
                    boolean visibility = PropertyReader.getBoolean(jsonObject, key);
                    // Recycler views handle this per field and receive classType as it was given.
                    // MObDBRecyclerView is tested first, so a view matching both types takes that
                    // branch.
                    if(view instanceof MObDBRecyclerView){
                        ((MObDBRecyclerView)view).setFieldVisibility(visibility,classType);
                        toastMessage=1;
                    }
                    else if(view instanceof MobRecycleView){
                        ((MobRecycleView)view).setVisibilityOfField(visibility,classType);
                        toastMessage=1;
                    }
                    else{
                    // Trace of the three branches. INVISIBLE with true is already hidden and only
                    // reports 1. VISIBLE with false sets VISIBLE again and reports 1. Every other
                    // combination, including a GONE view, reaches the last branch, which sets
                    // INVISIBLE for true and VISIBLE for false.
                    if(view.getVisibility()==View.INVISIBLE&&visibility){
                        // already hidden
                        toastMessage=1;
                    }else if((view.getVisibility()==View.VISIBLE&&!visibility) ){
                        if(view instanceof MobEditText){
                            // MobEditText is cast to ViewGroup here, so it must extend one.
                            // FOCUS_BLOCK_DESCENDANTS stops its children from taking focus while
                            // the visibility changes. Afterwards focusability is set to
                            // FOCUS_AFTER_DESCENDANTS, whatever it was before.
                            ViewGroup vg = (ViewGroup) view;
                            vg.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                            view.setVisibility(View.VISIBLE);
                            vg.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                            toastMessage=1;
                        }else{
                            view.setVisibility(View.VISIBLE);
                            toastMessage=1;
                        }
                    }else {
                        if(visibility){
                            view.setVisibility(View.INVISIBLE);
                            toastMessage=1;
                        }
                        else{
                            if(view instanceof MobEditText){
                                ViewGroup vg = (ViewGroup) view;
                                vg.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                                view.setVisibility(View.VISIBLE);
                                vg.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                                toastMessage=1;
                            }else{
                                view.setVisibility(View.VISIBLE);
                                toastMessage=1;
                            }
                        }
                    }
                    }
                    break;
                case BORDERWIDTH:
                    // A new drawable replaces the whole background, so any earlier background
                    // colour or image on the view is dropped.
                    GradientDrawable gdDefault = new GradientDrawable();

                    String border = PageUtils.getFormValue(jsonObject, key);
                    try{
                        // Example: "3" gives a 3-pixel black stroke. "2.5" or a null value makes
                        // parseInt throw NumberFormatException, and the break then leaves the
                        // background unchanged and returns -1.
                        gdDefault.setStroke(Integer.parseInt(border), Color.BLACK);
                    }catch(NumberFormatException e){
                        break;
                    }
                    view.setBackgroundDrawable(gdDefault);
                    toastMessage=1;
                    break;
                case SECURE:
                    if(view.getClass().equals(MobEditText.class)){
                        boolean secure = PropertyReader.getBoolean(jsonObject, key);
                        ((MobEditText)view).setSecureKey(secure);
                        toastMessage=1;
                    }

                    break;
                case EDITABLE:
                    if(view.getClass().equals(MobEditText.class)){
                        boolean editable = PropertyReader.getBoolean(jsonObject, key);
                        // Applies only to the exact MobEditText class; the edit text's own setter
                        // decides the status.
                        toastMessage=((MobEditText)view).setEnabledFor((MobEditText)view, editable);

                    }
                    break;
                case PLACEHOLDER:
                case PLACEHOLDERSMALL:
                    String placeHolderText=PageUtils.getFormValue(jsonObject, key);
                    // Four controls accept a placeholder. Only the edit text returns its own
                    // status; the search bar and both combo boxes report 1 without checking.
                    if(view.getClass().equals(MobEditText.class)){
                        toastMessage = ((MobEditText) view).setPlaceholder(placeHolderText);
                    }
                    else if(view.getClass().equals(MobSearchBar.class)){
                        ((MobSearchBar) view).setPlaceHolderText(placeHolderText);
                        toastMessage=1;
                    }
                    else if(view.getClass().equals(MobEditableComboBox.class)){
                        ((MobEditableComboBox) view).setPlaceHolderText(placeHolderText);
                        toastMessage=1;
                    }
                    else if(view.getClass().equals(MobComboBox.class)){
                        ((MobComboBox)view).setPlaceholderText(placeHolderText);
                        toastMessage=1;
                    }
                    break;
                case SELECTED:
                case ON:
                    // selected and on share one string value. Each of the three controls parses
                    // that string itself and returns the status.
                    String selectedValue = PageUtils.getFormValue(jsonObject, key);
                    if(view.getClass().equals(MobSwitchView.class)){
                        toastMessage = ((MobSwitchView) view).setValueFromString(selectedValue, true);
                    }
                    else if(view.getClass().equals(MobToggleButton.class)){
                        toastMessage = ((MobToggleButton) view).setCheckedFromValue(selectedValue, true);
                    }
                    else if(view.getClass().equals(MobCheckboxButton.class)){
                        toastMessage = ((MobCheckboxButton) view).setCheckedState(selectedValue, true);
                    }
                    break;
                case HIDESWHENSTOPPED:
                    // Any control other than MobIndicator is answered with -1.
                    if(view.getClass().equals(MobIndicator.class)){
                        boolean hidden = PropertyReader.getBoolean(jsonObject, key);
                        ((MobIndicator)view).hideWhenIdle(hidden);
                        toastMessage=1;
                    }else{
                        toastMessage=-1;
                    }
                    break;
                case STATE:
                    if(view.getClass().equals(MobIndicator.class)){
                       // Boolean.parseBoolean is true only for "true" in any case. Values such as
                       // "1", "yes" or null give false, which is passed as not running.
                       boolean progress = Boolean.parseBoolean(PageUtils.getFormValue(jsonObject, key));
                        toastMessage = ((MobIndicator)view).setRunning(progress);
                    }else if(view.getClass().equals(MobSegment.class)){
                        // For a segment, the status becomes 1 only when applyStateProperty returns
                        // true; otherwise it stays -1.
                        boolean state =((MobSegment)view).applyStateProperty(jsonObject,key);
                        if (state)
                            toastMessage=1;
                    }
                    break;
                case SCALE:
                    if(view.getClass().equals(MobMap2.class)){
                        String scale = PageUtils.getFormValue(jsonObject, key);
                        if(scale==null){
                            break;
                        }
                        try{
                            // Same parsing as in applyViewProperties, but reported here. A
                            // whole-number scale sets the zoom and reports 1. Anything else
                            // throws, is caught, and leaves -1.
                            int zoom = Integer.parseInt(scale);
                            ((MobMap2)view).setScale(zoom);
                            toastMessage=1;
                        }catch(Exception e){
                            // invalid scale, reported as unsupported
                        }
                    }
                    break;
                case PROGRESS:
                    if(view.getClass().equals(MobProgressBar.class)){
                        String progress_value=PageUtils.getFormValue(jsonObject, key);
                        toastMessage = ((MobProgressBar) view).setProgressValue(progress_value,objPageLayout);
                    }
                    break;
                case STARTINDICATOR:
                    if(view.getClass().equals(MobIndicator.class)){
                        boolean stateRunning = PropertyReader.getBoolean(jsonObject, key);
                        toastMessage = ((MobIndicator)view).setRunning(stateRunning);
                    }
                    break;
                case STOPINDICATOR:
                    if(view.getClass().equals(MobIndicator.class)){
                        boolean stateRunning = PropertyReader.getBoolean(jsonObject, key);
                        // The value is inverted: stopIndicator true calls setRunning(false), and
                        // false calls setRunning(true).
                        toastMessage = ((MobIndicator)view).setRunning(!stateRunning);
                    }
                    break;
                case ENABLE:
                    // Read once for all controls. The checkbox, toggle, segment and radio button
                    // each decide their own status.
                    boolean enableButton = PropertyReader.getBoolean(jsonObject, key);
                    if(view.getClass().equals(MobCheckboxButton.class)){
                        MobCheckboxButton checkboxButton = (MobCheckboxButton) view;
                        toastMessage = checkboxButton.setClickableState(checkboxButton, enableButton);
                    }
                    else if(view.getClass().equals(MobToggleButton.class)){
                        MobToggleButton toggleButton = (MobToggleButton) view;
                        toastMessage = toggleButton.setClickableState(toggleButton, enableButton);
                    }
                    else if(view.getClass().equals(MobSegment.class)){
                        MobSegment segment = (MobSegment) view;
                        toastMessage = segment.setAllClickable(segment, enableButton);
                    }
                    else if(view.getClass().equals(MobRadioButton.class)){
                        MobRadioButton radioButton = (MobRadioButton) view;
                        toastMessage = radioButton.setGroupClickable(radioButton, enableButton);
                    }
                    else{
                        // Generic views compare the current clickable state with the request. If
                        // they are equal there is nothing to do and the status is -2. If they
                        // differ, setClickable is applied and the status is 1; for example, a
                        // clickable view given enable false becomes non-clickable and reports 1.
                        // The two conditions are exact complements, so one of them always holds.
                        if (view.isClickable() && (enableButton) || (!view.isClickable() && !(enableButton))) {
                            toastMessage = -2;
                        } else if (view.isClickable() && !(enableButton) || (!view.isClickable() && enableButton)) {
                            view.setClickable(enableButton);
                            toastMessage = 1;
                        }
                    }
                    break;
                case LOADCHART:
                    if(view.getClass().equals(MobWebView.class)){
                        String htmlBody = PageUtils.getFormValue(jsonObject, key);
                        MobWebView browser = (MobWebView)view;
                        // Overview mode with a wide viewport makes the web view lay the page out
                        // at its own width and zoom out to fit the screen. The HTML string is then
                        // loaded directly as text/html in UTF-8.
                        browser.getSettings().setLoadWithOverviewMode(true);
                        browser.getSettings().setUseWideViewPort(true);
                        browser.loadDataWithBaseURL("", htmlBody, "text/html", "UTF-8", null);
                        toastMessage=1;
                    }else{
                        toastMessage=-1;
                    }

                    break;
                case ONTEXT:
                    if(view.getClass().equals(MobToggleButton.class)){
                        String onText = PageUtils.getFormValue(jsonObject, key);
                        ((MobToggleButton) view).setTextForState(onText, true);
                        toastMessage = 1;
                    }else{
                        toastMessage=-1;
                    }
                    break;
                case OFFTEXT:
                    if(view.getClass().equals(MobToggleButton.class)){
                        String offText = PageUtils.getFormValue(jsonObject, key);
                        ((MobToggleButton) view).setTextForState(offText, false);
                        toastMessage = 1;
                    }else{
                        toastMessage=-1;
                    }
                    break;
                case WEB:
                    if(view.getClass().equals(MobWebView.class)){
                        MobWebView browser = (MobWebView)view;
                        // Hands the value and page context to loadContent, and that call's result
                        // becomes the status.
                        toastMessage = browser.loadContent(PageUtils.getFormValue(jsonObject, key), objPageLayout,true);
                    }else{
                        toastMessage=-1;
                    }
                    break;
                case STYLE:
                    if(view.getClass().equals(MobSystemButton.class)){
                        // Reads the style with PropertyReader.getStyle on the whole object rather
                        // than by key. A null style leaves the button unchanged.
                        String systemItemString = PropertyReader.getStyle(jsonObject);
                        if(systemItemString!=null){
                            MobSystemButton sysButton=(MobSystemButton)view;
                            sysButton.setButtonStyle(systemItemString);
                        }
                    }
                    break;
                case CURRENTPOSITION:
                    if(view.getClass().equals(MobMap2.class)){
                        String location = PageUtils.getFormValue(jsonObject, key);
                        if(location==null){
                            break;
                        }
                        // Example: "12.5,45.25" splits into two tokens, which are parsed as
                        // doubles and sent to moveToCoordinates. "12.5,abc" fails to parse, and
                        // "12.5," yields only one token so nextToken throws. Both exceptions are
                        // logged and leave -1. A value without a comma goes to refreshLocation
                        // instead.
                        if(location.contains(",")) {
                            try {
                                StringTokenizer stringTokenizer = new StringTokenizer(location, ",");
                                String latitude=stringTokenizer.nextToken();
                                String longitude=stringTokenizer.nextToken();
                                double lat = Double.parseDouble(latitude);
                                double lon =  Double.parseDouble(longitude);
                                toastMessage =((MobMap2)view).moveToCoordinates(lat,lon);
                            } catch (Exception e) {
                                LogUtil.logException(e);
                            }
                        }
                        else {
                            toastMessage = ((MobMap2) view).refreshLocation(location);
                        }
                    }
                    break;
                case KEYBOARDTYPE:
                    // Read before the class check. Only MobEditText applies the keyboard type, and
                    // it reports 1.
                    String keyboardStyle = PageUtils.getFormValue(jsonObject,key);
                    if(view.getClass().equals(MobEditText.class)){
                        ((MobEditText)view).setKeyBoardType(keyboardStyle);
                        toastMessage = 1;
                    }
                    break;
                case JPYEARS:
                    if(view.getClass().equals(MobCalendarPicker.class)){
                        // The calendar picker's updaters receive the whole object and the key and
                        // read the value themselves. A true result maps to 1 and false to -1. Any
                        // other control gets -1.
                        boolean updatemytype =((MobCalendarPicker)view).updateJpYears(jsonObject,key);
                        if (updatemytype) toastMessage = 1; else toastMessage = -1;
                    }else toastMessage = -1;
                    break;
                case TYPE:
                    if(view.getClass().equals(MobCalendarPicker.class)){
                        boolean typeUpdated =((MobCalendarPicker)view).updateType(jsonObject,key);
                        if (typeUpdated) toastMessage = 1; else toastMessage = -1;
                    }else toastMessage = -1;
                    break;
                case MINRANGE:
                    {
                        if(view.getClass().equals(MobCalendarPicker.class)){
                            // minRange and maxRange both call updateRangeProperty; only the key
                            // passed to it differs.
                            boolean minRange =((MobCalendarPicker)view).updateRangeProperty(jsonObject,key);
                            if (minRange) toastMessage = 1; else toastMessage = -1;
                        }else toastMessage = -1;
                    }
                    break;
                case MAXRANGE:
                    {
                        if(view.getClass().equals(MobCalendarPicker.class)){
                            boolean maxRange =((MobCalendarPicker)view).updateRangeProperty(jsonObject,key);
                            if (maxRange) toastMessage = 1; else toastMessage = -1;
                        }else toastMessage = -1;
                    }
                // Keys with no case, including _notsupported, arrive here and return the initial
                // -1.
                default:
                    break;


            }

        }
        // Returns the status from the single applied key. Values returned by control setters pass
        // through unchanged.
        return toastMessage;
    }

}
