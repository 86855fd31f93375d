package com.beldevio.android.appexe.core;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;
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
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.core.pages.ToolBarLayout;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import textutils.StringUtils;
import values.DataContext;
import values.StringValue;

public class PageUtils {

    /**
     * Returns the text after the last dot. The result is empty when there is no dot, when the only
     * dot is the first character as in ".config", or when the name ends in a dot. A dot in a
     * directory part also counts, so "a.b/c" gives "b/c".
     */
    public static String lastDotSuffix(String path) {
        int dotPos = path.lastIndexOf('.');
        String suffix = "";
        if (dotPos > 0) {
            suffix = path.substring(dotPos + 1);
        }

        return suffix;
    }

    /**
     * Scales a BitmapDrawable to exactly size by size2 pixels, width then height, without keeping
     * the aspect ratio. Returns null whenever the scaled copy cannot be made.
     */
    public static Drawable scaleDrawable(Drawable drawable, int size, int size2) {
        Bitmap bitmapOrg1;
        try {
            // A drawable that is not a BitmapDrawable fails the cast, and a null drawable fails on
            // getBitmap; both end as null.
            bitmapOrg1 = ((BitmapDrawable) drawable).getBitmap();
        } catch (Exception e) {
            return null;
        }
        //
        // now lets scale the bitmap according to our need
        //
        int width = bitmapOrg1.getWidth();
        int height = bitmapOrg1.getHeight();

        int newWidth = size;
        int newHeight = size2;

        // calculate the scale - in case we need to do a new
        // bitmap
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bitmap
        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        if (width == 0 || height == 0) {
            return null;
        }
        try {
            // The final true turns on filtering for smoother scaling. Any exception from building
            // the scaled copy ends as null instead of propagating.
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg1, 0, 0,
                    width, height, matrix, true);
            // make a Drawable from Bitmap to allow to set the Bitmap
            // to the ImageView, ImageButton or what ever
            return new BitmapDrawable(resizedBitmap);
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Adds each control to the layout in list order, so where frames overlap, later controls are
     * drawn above earlier ones. Returns false if any list, table or video control was added, and
     * true otherwise, including for an empty list.
     */
    public static boolean addViewsToLayout(ArrayList<Object> arrObjects,
                                           RelativeLayout relativeLayout) {
        /** adding controls to layout **/
        boolean enableScroll = true;
        RelativeLayout.LayoutParams rlParams;
        // add views to layout
        for (int i = 0; i < arrObjects.size(); i++) {
            // The label is the runtime simple class name, so a subclass is looked up by its own
            // name and not its parent's. Each case's cast must match the class that its label
            // stands for, or a ClassCastException stops the loop partway through.
            String controlName = arrObjects.get(i).getClass().getSimpleName();
            UIAttributes.Frame frame;
            switch (ControlType.fromLabel(controlName)) {
                case MOBBUTTON:
                    MobButton mobButton = (MobButton) arrObjects.get(i);
                    frame = mobButton.getBaseProperties().getFrame();
                    relativeLayout.addView(mobButton, createLayoutParams(frame));
                    break;
                case MOBSYSTEMBUTTON:
                    MobSystemButton mobSystemButton = (MobSystemButton) arrObjects
                            .get(i);
                    frame = mobSystemButton.getBaseProperties().getFrame();
                    // posX and posY become left and top margins measured from the layout's
                    // top-left corner. This holds because no positioning rule is added to these
                    // params.
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobSystemButton, rlParams);
                    break;
                case MOBEDITTEXT:
                    MobEditText mobEditText = (MobEditText) arrObjects.get(i);
                    frame = mobEditText.getBaseProperties().getFrame();
                    relativeLayout.addView(mobEditText, createLayoutParams(frame));
                    break;
                case MOBPROGRESSBAR:
                    MobProgressBar mobProgressBar = (MobProgressBar) arrObjects
                            .get(i);
                    frame = mobProgressBar.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobProgressBar, rlParams);

                    break;
                case MOBLABELVIEW:
                    MobLabelView mobLabelView = (MobLabelView) arrObjects.get(i);
                    frame = mobLabelView.getBaseProperties().getFrame();
                    relativeLayout.addView(mobLabelView, createLayoutParams(frame));
                    break;
                case MOBCOMBOBOX:
                    MobComboBox mobComboBox = (MobComboBox) arrObjects.get(i);
                    frame = mobComboBox.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobComboBox, rlParams);
                    break;
                case MOBEDITABLECOMBOBOX:
                    MobEditableComboBox mobEditableComboBox = (MobEditableComboBox) arrObjects
                            .get(i);
                    frame = mobEditableComboBox.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobEditableComboBox, rlParams);
                    break;
                case MOBPICKER:
                    MobPicker mobPicker = (MobPicker) arrObjects.get(i);
                    frame = mobPicker.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobPicker, rlParams);

                    break;
                case MOBSEARCHBAR:
                    MobSearchBar mobSearchBar = (MobSearchBar) arrObjects.get(i);
                    frame = mobSearchBar.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobSearchBar, rlParams);
                    break;
                case MOBSEGMENT:
                    MobSegment mobSegment = (MobSegment) arrObjects.get(i);
                    frame = mobSegment.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobSegment, rlParams);
                    break;
                case MOBRADIOGROUP:
                    MobRadioButtonGroup mobRadioButtonGroup = (MobRadioButtonGroup) arrObjects
                            .get(i);
                    frame = mobRadioButtonGroup.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobRadioButtonGroup, rlParams);
                    break;
                case MOBSWITCHVIEW:
                    MobSwitchView mobSwitchView = (MobSwitchView) arrObjects
                            .get(i);
                    frame = mobSwitchView.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobSwitchView, rlParams);
                    break;
                case MOBTOGGLEBUTTON:
                    MobToggleButton mobToggleButton = (MobToggleButton) arrObjects.get(i);
                    frame = mobToggleButton.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobToggleButton, rlParams);
                    break;
                case MOBWEBVIEW:
                    MobWebView mobWebView = (MobWebView) arrObjects.get(i);
                    frame = mobWebView.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobWebView, rlParams);
                    break;
                case MOBLISTVIEWV2:
                case MOBTABLEVIEWV2:
                    ListSectionView lv = (ListSectionView) arrObjects.get(i);
                    // -1 is MATCH_PARENT, so the list fills the layout. The BELOW rule places it
                    // under the sibling whose id is 1 and has no effect if no sibling has that id.
                    RelativeLayout.LayoutParams lparamsv = new RelativeLayout.LayoutParams(-1, -1);
                    lparamsv.addRule(RelativeLayout.BELOW, 1);
                    relativeLayout.addView(lv, lparamsv);
                    // Once any such control has been added the result stays false; no later
                    // control sets it back to true.
                    enableScroll = false;
                    break;
                case MOBDBTABLEVIEWV2:
                    GroupedListView accordian = (GroupedListView) arrObjects.get(i);
                    // The raw values are -2 (WRAP_CONTENT) for width and -1 (MATCH_PARENT) for
                    // height, with zero margins.
                    RelativeLayout.LayoutParams locparamsv = new RelativeLayout.LayoutParams(floatToInt(-2), floatToInt(-1));
                    locparamsv.leftMargin = floatToInt(0);
                    locparamsv.topMargin = floatToInt(0);
                    relativeLayout.addView(accordian, locparamsv);
                    enableScroll = false;
                    break;
                case MOBREMOTEDBTABLEVIEWLISTV2:
                    MobRecycleView rv = (MobRecycleView) arrObjects.get(i);
                    RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(-1, -1);
                    lparams.leftMargin = floatToInt(0);
                    lparams.topMargin = floatToInt(0);
                    relativeLayout.addView(rv, lparams);
                    enableScroll = false;
                    break;
                case MOBDBLISTVIEWV2:
                    MObDBRecyclerView objView = (MObDBRecyclerView) arrObjects.get(i);
                    RelativeLayout.LayoutParams listLayOutPramss = new RelativeLayout.LayoutParams(floatToInt(-1), floatToInt(-1));
                    relativeLayout.addView(objView, listLayOutPramss);
                    enableScroll = false;
                    break;

                case MOBREMOTEDBTABLEVIEWV2:
                    MobRemoteDBTableViewV2 objRDView = (MobRemoteDBTableViewV2) arrObjects.get(i);
                    RelativeLayout.LayoutParams listLayPram = new RelativeLayout.LayoutParams(-1, -1);
                    relativeLayout.addView(objRDView, listLayPram);
                    enableScroll = false;
                    break;
                case MOBDATETIMEPICKER:
                    MobDateTimePicker mobDateTimePicker = (MobDateTimePicker) arrObjects.get(i);
                    frame = mobDateTimePicker.getBaseProperties().getFrame();
                    relativeLayout.addView(mobDateTimePicker, createLayoutParams(frame));
                    break;
                case MOBTIMEPICKER:
                    MobTimePicker mobTimePicker = (MobTimePicker) arrObjects.get(i);
                    frame = mobTimePicker.getBaseProperties().getFrame();
                    relativeLayout.addView(mobTimePicker, createLayoutParams(frame));
                    break;
                case MOBRADIOBUTTON:
                    MobRadioButton mobRadioButton = (MobRadioButton) arrObjects
                            .get(i);
                    frame = mobRadioButton.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobRadioButton, rlParams);
                    break;
                case MOBTITLELIST:
                    MobTileList mobTileList = (MobTileList) arrObjects.get(i);
                    frame = mobTileList.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobTileList, rlParams);
                    break;
                case MOBCHART:
                    MobChartView mobChartView = (MobChartView) arrObjects.get(i);
                    frame = mobChartView.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobChartView, rlParams);
                    break;
                case MOBIMAGEBUTTON:
                    MobImageButton mobImageButton = (MobImageButton) arrObjects
                            .get(i);
                    frame = mobImageButton.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobImageButton, rlParams);
                    break;
                case MOBSEEKBAR:
                    MobSeekBar mobSeekBar = (MobSeekBar) arrObjects.get(i);
                    frame = mobSeekBar.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobSeekBar, rlParams);
                    // Progress is applied after the view is added. A stored value of zero or
                    // below, such as -5, becomes 0.
                    if (mobSeekBar.getSetProgress() > 0) {
                        mobSeekBar.setProgress(mobSeekBar.getSetProgress());
                    } else {
                        mobSeekBar.setProgress(0);
                    }
                    break;
                case MOBIMAGEVIEW:
                    MobImageView moImageView = (MobImageView) arrObjects.get(i);
                    frame = moImageView.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(moImageView, rlParams);
                    break;
                case MOBCHECKBOXBUTTON:
                    MobCheckboxButton mobCheckboxButton = (MobCheckboxButton) arrObjects
                            .get(i);
                    frame = mobCheckboxButton.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobCheckboxButton, rlParams);
                    break;
                case MOBVIDEOVIEW:
                    MobVideoView moVideoView = (MobVideoView) arrObjects.get(i);
                    frame = moVideoView.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(moVideoView, rlParams);
                    // The video view keeps its frame size but still makes the method return false,
                    // as the list controls do.
                    enableScroll = false;
                    break;
                case MOBCALENDARPICKER:
                    MobCalendarPicker mobCalendarPicker = (MobCalendarPicker) arrObjects
                            .get(i);
                    frame = mobCalendarPicker.getBaseProperties().getFrame();
                    relativeLayout.addView(mobCalendarPicker, createLayoutParams(frame));
                    break;
                case GADGET:
                    MobGadget gadget = (MobGadget) arrObjects.get(i);
                    frame = gadget.getBaseProperties().getFrame();
                    RelativeLayout.LayoutParams lparamsGV = new RelativeLayout.LayoutParams(
                            floatToInt(frame.width), floatToInt(frame.height));
                    lparamsGV.leftMargin = floatToInt(frame.posX);
                    lparamsGV.topMargin = floatToInt(frame.posY);
                    // With BELOW set, topMargin is measured from the bottom of the sibling with id
                    // 1 rather than from the top of the layout. Without such a sibling it falls
                    // back to the layout's top edge.
                    lparamsGV.addRule(RelativeLayout.BELOW, 1);
                    relativeLayout.addView(gadget, lparamsGV);
                    break;

                case MOBMAPVIEW:
                    MobMap2 mobMapView = (MobMap2) arrObjects.get(i);
                    frame = mobMapView.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobMapView, rlParams);
                    break;

                case MOBTABS:
                    MobTabs mobTabs = (MobTabs) arrObjects.get(i);
                    frame = mobTabs.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobTabs, rlParams);
                    break;

                case MOBINDICATOR:
                    MobIndicator mobIndicator = (MobIndicator) arrObjects.get(i);
                    frame = mobIndicator.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobIndicator, rlParams);
                    break;
                case MOBCAMERA:
                    MobCamera mobCamera = (MobCamera) arrObjects.get(i);
                    frame = mobCamera.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobCamera, rlParams);
                    break;
                case MOBAUDIOBOX:
                    MobAudioBox mobAudioBox = (MobAudioBox) arrObjects.get(i);
                    frame = mobAudioBox.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobAudioBox, rlParams);
                    break;
                case MOBTOOLBAR:
                    ToolBarLayout mobToolBar = (ToolBarLayout) arrObjects.get(i);
                    frame = mobToolBar.getBaseProperties().getFrame();
                    rlParams = new RelativeLayout.LayoutParams(floatToInt(frame.width), floatToInt(frame.height));
                    rlParams.leftMargin = floatToInt(frame.posX);
                    rlParams.topMargin = floatToInt(frame.posY);
                    relativeLayout.addView(mobToolBar, rlParams);
                    break;
            }
        }

        return enableScroll;
    }

    /**
     * Opens a file from the app's private files directory, trying candidate names in a fixed order
     * and returning the first that opens. Every failure is caught, so the caller gets null rather
     * than a FileNotFoundException and must check for null and close the stream it receives.
     */
    public static FileInputStream openCachedFile(Context context, DataContext dataContext, boolean isBackup, String fileName) throws FileNotFoundException {
        if (fileName == null)
            fileName = "";

        FileInputStream fos;
        StringValue sFileName = new StringValue(fileName);
        // In backup mode the raw name is never tried; only the resolved local name and then the
        // name derived from the page URL are.
        if (isBackup) {
            try {
                FileNameResolver fnResolver = FileNameResolver.getInstance();
                /** check for local file **/
                String sFileName1 = fnResolver.resolveLocalFileName(sFileName, isBackup).toString();
                // Context.openFileInput throws for a name containing a path separator as well as
                // for a missing file; both land in the catch and move on to the next candidate.
                fos = context.openFileInput(sFileName1);

                return fos;
            } catch (Exception e1) {
                try {
                    // The "url" entry must hold a StringValue; an entry of another type fails this
                    // cast, and the method ends with null.
                    StringValue urlVal = (StringValue) dataContext.getValue("url");

                    /** local file is not available, lets try to file from dir structure from url **/
                    FileNameResolver fnResolver = FileNameResolver.getInstance();
                    fos = context.openFileInput(fnResolver.resolveFileNameFromUrl(sFileName, urlVal, isBackup).toString());

                    return fos;
                } catch (Exception e2) {
                    return null;
                }
            }
        } else {
            // Non-backup order is raw name, then resolved local name, then URL-derived name, so a
            // file existing under the raw name shadows the resolved ones.
            try {
                fos = context.openFileInput(sFileName.toString());
                return fos;
            } catch (Exception e2) {
                try {
                    FileNameResolver fnResolver1 = FileNameResolver.getInstance();
                    /** check for local file **/
                    String sFileName1 = fnResolver1.resolveLocalFileName(sFileName, isBackup).toString();
                    fos = context.openFileInput(sFileName1);
                    return fos;
                } catch (Exception e1) {
                    try {
                        StringValue urlVal = (StringValue) dataContext.getValue("url");
                        FileNameResolver fnResolver = FileNameResolver.getInstance();
                        /** local file is not available, lets try to file from dir structure from url **/
                        fos = context.openFileInput(fnResolver.resolveFileNameFromUrl(sFileName, urlVal, isBackup).toString());
                        return fos;
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Reached only when all three non-backup candidates have failed.
        return null;
    }

    /**
     * Returns the form values of the bracketed tokens in left-to-right order, joined with no
     * separator.
     */
    public static String expandBracketTokens(String expression) {

        /** find occurance of tokens embraced by square brackets **/
        int iSquareBracketCount = StringUtils.countOccurrences(expression, "[");
        String sExpandedValue = "";
        // Expansion runs only when the count of "[" is above one, so an expression holding a
        // single bracketed token, such as "[name]", returns an empty result rather than that
        // field's value.
        if (iSquareBracketCount > 1) {
            // Each pass cuts out the span from the first "[" to the first "]" and appends the
            // value looked up for it. Text outside brackets is dropped: "x[a]y[b]" takes two
            // passes and gives the value of a followed by the value of b, with "x" and "y"
            // discarded.
            while ((iSquareBracketCount-- > 0)) {
                // A pass that finds no "[" or no "]" does nothing but still uses up one of the
                // counted passes, so the loop never runs more times than there were "["
                // characters.
                if (expression.contains("[") && expression.contains("]")) {
                    StringBuilder sb = new StringBuilder(expression);
                    int startIndex = expression.indexOf("[");
                    int endIndex = expression.indexOf("]") + 1;
                    char[] eachExpressionCharArray = new char[endIndex
                            - startIndex];
                    expression.getChars(startIndex, endIndex,
                            eachExpressionCharArray, 0);
                    sb = sb.delete(startIndex, endIndex);
                    expression = sb.toString();
                    // Every bracket inside the cut span is stripped, so the field name is the
                    // span's text with all "[" and "]" removed.
                    String sFormFieldName = new String(eachExpressionCharArray)
                            .replace("[", "");
                    sFormFieldName = sFormFieldName.replace("]", "");
                    String sFormValue = getFormValue(getCurrentPage().getPageData(),
                            sFormFieldName);
                    sExpandedValue += sFormValue;
                }
            }
        }

        return sExpandedValue;
    }


}
