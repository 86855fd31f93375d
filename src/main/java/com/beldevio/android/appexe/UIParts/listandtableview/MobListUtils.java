/*
 * Turns JSON view definitions and data records into Android views for list and table rows, and
 * fills row layouts with record values. createViewFromItem builds one control from a definition
 * and swaps the control's string tag for a ListItemData that records the bound field name and
 * type. addListItems later reads that tag back, binds each control to one record, and places it in
 * a RelativeLayout at its frame position. Image controls take one of several load paths: bundled
 * bitmaps, Glide loads, a server image URL with an optional token, or a background thread with a
 * private file cache. Those paths share the static mainDrawable, imageName and mainHandler fields.
 * readCursorRecord converts a database cursor row into a record typed by the page definition, and
 * the remaining helpers build simple rows, labels and separators.
 */
package com.beldevio.android.appexe.UIParts.listandtableview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.microsoft.intune.mam.client.widget.MAMTextView;
import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobComboBox;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobEditableComboBox;
import com.beldevio.android.appexe.UIParts.MobImageButton;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobProgressBar;
import com.beldevio.android.appexe.UIParts.MobRadioButton;
import com.beldevio.android.appexe.UIParts.MobRadioButtonGroup;
import com.beldevio.android.appexe.UIParts.MobSeekBar;
import com.beldevio.android.appexe.UIParts.MobSegment;
import com.beldevio.android.appexe.UIParts.MobSwitchView;
import com.beldevio.android.appexe.UIParts.MobTabs;
import com.beldevio.android.appexe.UIParts.MobToggleButton;
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.ResourceCache;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.bumptech.glide.Glide;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.TokenFetcher;

import app.sound.ImageLoader;
import app.state.PlaceholderResolver;
import handlers.ValueChangeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.bumptech.glide.request.RequestOptions;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;

/**
 * All members are static, and the image fields below are shared by every call, including the
 * background loader thread started from addListItems.
 */
public class MobListUtils {
    /**
     * Holds the drawable most recently produced by the bundle branch or the loader thread; each
     * path writes it and reads it back straight away to show or hide the image.
     */
    static Drawable mainDrawable;
    /**
     * Image name resolved for an image view that has no ListItemData tag; the asset fallback in
     * addListItems reads it after the remote or URL branch has run.
     */
    static String imageName;
    /**
     * Replaced by a new Handler on the calling thread for each image view handled; the loader
     * thread and the bundle branch post View.GONE through it.
     */
    static Handler mainHandler;
    public static String currentImageName;

    /**
     * Binds every prepared control in subviews to the values of one record and adds it to vg at
     * its frame's x and y as left and top margins. Tags must hold the ListItemData that
     * createViewFromItem stored, and a control is matched only by its exact class, so a subclass
     * of a listed type is skipped and never added. When objectWithValues is null, no control is
     * bound or added. fromxml only decides whether buttons receive the record as their tile
     * record.
     */
    public static void addListItems(RelativeLayout vg, ArrayList<Object> subviews, JsonObject objectWithValues, JsonObject pageDef, PageContext activePage, boolean fromxml) {
        int numSubviews = subviews.size();
        // Reads the server release version saved under "CommSettings"; when it is missing the
        // empty string goes into the comparison.
        String driverReleaseVersion = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("releaseversion", "");
        CommMgr.getInstance();
        // A positive result means the stored version is above 3.1.0; only the remote image path
        // for image views without item data uses it, to decide whether to switch to https.
        int compareResult = CommMgr.compareVersions(driverReleaseVersion, "3.1.0");
        for(int i = 0; i <= numSubviews - 1; i++) {
            // Checked inside the loop, so a null record leaves vg unchanged without throwing.
            if(objectWithValues != null) {
                String resolvedText;
                // getClass().equals is an exact-type test, so the order of these branches does not
                // matter, and only one branch can match each control.
                if(subviews.get(i).getClass().equals(MobButton.class)) {
                    ListItemData buttonData;
                    MobButton currentButton = (MobButton)subviews.get(i);
                    // The tag set by createViewFromItem carries the bound field; it is put back
                    // unchanged at the end of the branch.
                    buttonData = (ListItemData)currentButton.getTag();
                    String label = currentButton.getText().toString();
                    // A button with a placeholder variable takes its label from the record;
                    // otherwise its own text is kept and only passed through the view text
                    // resolver.
                    PlaceholderResolver pn = currentButton.getVariable();
                    if(pn != null) {
                        label = resolveValue(pageDef, objectWithValues, pn.getName(), buttonData);
                    }
                    // resolveTextForView runs on both the record value and the literal label, so
                    // literal labels are still processed for this page.
                    currentButton.setText(PageUtils.resolveTextForView(MobButton.class, label, activePage));
                    // Only rows built from XML keep the whole record on the button for later use.
                    if(fromxml) {
                        currentButton.setTileRecord(objectWithValues);
                    }
                    currentButton.setTag(buttonData);
                    // Only the two file names tested here swap the background; any other
                    // imagebutton value leaves the button's background as it is.
                    if(pageDef.containsKey("imagebutton")) {
                        if(PageUtils.getFormValue(pageDef, "imagebutton").equalsIgnoreCase("redbutton.png")) {
                            BitmapDrawable red = new BitmapDrawable(AppExeMain.getInstance().getResources(), PageUtils.loadBitmap("redbutton.png"));
                            currentButton.setBackground(red);
                        } else if(PageUtils.getFormValue(pageDef, "imagebutton").equalsIgnoreCase("greenbutton.png")) {
                            BitmapDrawable green = new BitmapDrawable(AppExeMain.getInstance().getResources(), PageUtils.loadBitmap("greenbutton.png"));
                            currentButton.setBackground(green);
                        }
                    }
                    // The frame's width and height become the layout size, and its posX and posY
                    // become margins, so RelativeLayout places children at absolute positions
                    // inside the row.
                    UIAttributes.Frame blFrame = currentButton.getBaseProperties().getFrame();
                    RelativeLayout.LayoutParams blParams = new RelativeLayout.LayoutParams(blFrame.width, blFrame.height);
                    blParams.leftMargin = blFrame.posX;
                    blParams.topMargin = blFrame.posY;
                    // Only a positive rotation is applied; zero or negative values leave the
                    // button upright.
                    if(currentButton.rotation > 0.0F) {
                        AnimationSet as = new AnimationSet(true);
                        as.setInterpolator(new DecelerateInterpolator());
                        as.setFillAfter(true);
                        as.setFillEnabled(true);
                        // A zero-duration RotateAnimation with fill-after holds the button turned
                        // by rotation degrees. The pivot is at 40 percent of its own width and
                        // height, since the 1 is Animation.RELATIVE_TO_SELF.
                        RotateAnimation ranim = new RotateAnimation(0.0F, currentButton.rotation, 1, 0.4F, 1, 0.4F);
                        ranim.setDuration(0);
                        ranim.setFillAfter(true);
                        as.addAnimation(ranim);
                        currentButton.startAnimation(as);
                    }
                    // The button is added only after its text, tag and background are set, so the
                    // first layout pass already sees the bound label.
                    vg.addView(currentButton, blParams);
                } else if(subviews.get(i).getClass().equals(MobEditText.class)) {
                    ListItemData tn;
                    MobEditText currentField = (MobEditText)subviews.get(i);
                    tn = (ListItemData)currentField.getTag();
                    // Passes the item's autoCapitalization value to PageUtils.setCurrentPage
                    // before the text is resolved.
                    if(tn != null) {
                        PageUtils.setCurrentPage(tn.autoCapitalization);
                    }
                    String text = currentField.getText();
                    PlaceholderResolver pv = currentField.getVariable();
                    // An edit field with no text of its own falls back to the bound field name,
                    // which resolveValue then looks up in the record.
                    if(text == null || text.equalsIgnoreCase("")) {
                        if(tn != null) {
                            text = tn.fieldName;
                        }
                    }
                    // Both paths resolve, run resolveTextForView, then substitute any remaining
                    // placeholders with PlaceholderResolver; they differ only in whether the key
                    // comes from the variable or from the text.
                    if(pv != null) {
                        resolvedText = resolveValue(pageDef, objectWithValues, pv.getName(), tn);
                        resolvedText = PageUtils.resolveTextForView(MobEditText.class, resolvedText, activePage);
                        if(PlaceholderResolver.isSubstitutable(resolvedText)) {
                            resolvedText = PlaceholderResolver.resolve(resolvedText, null);
                        }
                    } else {
                        resolvedText = resolveValue(pageDef, objectWithValues, text, tn);
                        resolvedText = PageUtils.resolveTextForView(MobEditText.class, resolvedText, activePage);
                        if(PlaceholderResolver.isSubstitutable(resolvedText)) {
                            resolvedText = PlaceholderResolver.resolve(resolvedText, null);
                        }
                    }
                    // setTextFromData receives the fully resolved value, so the field shows record
                    // data and not the placeholder.
                    currentField.setTextFromData(resolvedText, activePage);
                    currentField.setTag(tn);
                    UIAttributes.Frame txbFrame = currentField.getBaseProperties().getFrame();
                    RelativeLayout.LayoutParams txParams;
                    // flexibleHeight equal to "true", case-insensitively, makes the height
                    // WRAP_CONTENT so long text can grow the row; any other value, or null, uses
                    // the fixed frame height.
                    if(tn != null && tn.flexibleHeight != null && tn.flexibleHeight.equalsIgnoreCase("true")) {
                        txParams = new RelativeLayout.LayoutParams(txbFrame.width, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    } else {
                        txParams = new RelativeLayout.LayoutParams(txbFrame.width, txbFrame.height);
                    }
                    txParams.leftMargin = txbFrame.posX;
                    txParams.topMargin = txbFrame.posY;
                    // The field is added before requestLayout and the refresh calls, so those work
                    // on a view that is already attached to the row.
                    vg.addView(currentField, txParams);
                    vg.requestLayout();
                    currentField.refreshAppearance();
                    currentField.refreshDrawableState();
                    // The flexible case sets the text width explicitly after attachment, because
                    // the wrapped height depends on the width the text lays out in.
                    if(tn != null && tn.flexibleHeight != null && tn.flexibleHeight.equalsIgnoreCase("true")) {
                        currentField.setTextViewWidth(txbFrame.width);
                    }
                } else if(subviews.get(i).getClass().equals(MobLabelView.class)) {
                    MobLabelView currentLabel;
                    UIAttributes.Frame labelFrame;
                    RelativeLayout.LayoutParams lblParams;
                    ListItemData labelData;
                    currentLabel = (MobLabelView)subviews.get(i);
                    labelData = (ListItemData)currentLabel.getTag();
                    if(labelData != null) {
                        PageUtils.setCurrentPage(labelData.autoCapitalization);
                    }
                    // The label's current text is the key to resolve; when it is empty the bound
                    // field name is used instead.
                    String labelText = currentLabel.textView.getText().toString();
                    if(labelText == null || labelText.equalsIgnoreCase("")) {
                        if(labelData != null) {
                            labelText = labelData.fieldName;
                        }
                    }
                    PlaceholderResolver labelPn = currentLabel.getVariable();
                    // With a variable, the resolved value goes through applyValue; without one,
                    // the text is translated and set directly on the inner TextView.
                    if(labelPn != null) {
                        resolvedText = resolveValue(pageDef, objectWithValues, labelPn.getName(), labelData);
                        resolvedText = PageUtils.resolveTextForView(MobLabelView.class, resolvedText, activePage);
                        if(PlaceholderResolver.isSubstitutable(resolvedText)) {
                            resolvedText = PlaceholderResolver.resolve(resolvedText, null);
                        }
                        currentLabel.applyValue(resolvedText, activePage);
                        // Writes the resolved value into page data under the label's name, so page
                        // logic can read what this row shows.
                        activePage.putPageData(currentLabel.getName(), new StringValue(resolvedText));
                    } else {
                        resolvedText = PageUtils.resolveTextForView(MobLabelView.class, labelText, activePage);
                        if(PlaceholderResolver.isSubstitutable(resolvedText)) {
                            resolvedText = PlaceholderResolver.resolve(resolvedText, null);
                        }
                        activePage.putPageData(currentLabel.getName(), new StringValue(resolvedText));
                        // Translation runs after the page data is stored, so page data keeps the
                        // untranslated value while the screen shows the translated one.
                        String translatedText = AppMgr.getInstance().translate(resolvedText);
                        currentLabel.textView.setText(translatedText);
                    }
                    currentLabel.setTag(labelData);
                    labelFrame = currentLabel.getBaseProperties().getFrame();
                    lblParams = new RelativeLayout.LayoutParams(labelFrame.width, labelFrame.height);
                    lblParams.leftMargin = labelFrame.posX;
                    lblParams.topMargin = labelFrame.posY;
                    vg.addView(currentLabel, lblParams);
                } else if(subviews.get(i).getClass().equals(MobSeekBar.class)) {
                    MobSeekBar currentSlider;
                    UIAttributes.Frame sliderFrame;
                    RelativeLayout.LayoutParams sliderParams;
                    ListItemData listItemData;
                    currentSlider = (MobSeekBar)subviews.get(i);
                    listItemData = (ListItemData)currentSlider.getTag();
                    // A slider whose field is "not_used" keeps its current progress. The tag is
                    // read without a null check, so slider tags must always be set.
                    if(listItemData.fieldName.equalsIgnoreCase("not_used")) {
                    } else if(listItemData.fieldType.equalsIgnoreCase("REAL")) {
                        // A REAL value is scaled to a percentage and truncated: 0.425 becomes 42.5
                        // and then progress 42. The record must hold a NumberValue under the field
                        // name, or the cast fails.
                        int progressVal = Double.valueOf(Double.valueOf(((NumberValue)objectWithValues.get(listItemData.fieldName)).doubleValue()) * 100.0).intValue();
                        currentSlider.setProgress(progressVal);
                    } else if(listItemData.fieldType.equalsIgnoreCase("INT")) {
                        // An INT value is taken as the progress as it is, so 42 gives progress 42.
                        int progressVal = ((NumberValue)objectWithValues.get(listItemData.fieldName)).intValue();
                        currentSlider.setProgress(progressVal);
                    }
                    currentSlider.setTag(listItemData);
                    sliderFrame = currentSlider.getBaseProperties().getFrame();
                    sliderParams = new RelativeLayout.LayoutParams(sliderFrame.width, sliderFrame.height);
                    sliderParams.leftMargin = sliderFrame.posX;
                    sliderParams.topMargin = sliderFrame.posY;
                    vg.addView(currentSlider, sliderParams);
                } else if(subviews.get(i).getClass().equals(MobSwitchView.class)) {
                    MobSwitchView currentSwitch;
                    UIAttributes.Frame switchFrame;
                    RelativeLayout.LayoutParams switchParams;
                    ListItemData listItemData;
                    currentSwitch = (MobSwitchView)subviews.get(i);
                    listItemData = (ListItemData)currentSwitch.getTag();
                    // Only a BOOLEAN-typed, bound switch is updated; a null tag or another type
                    // leaves the switch state as created.
                    if(listItemData != null && !listItemData.fieldName.equalsIgnoreCase("not_used") && listItemData.fieldType.equalsIgnoreCase("BOOLEAN")) {
                        // The switch is on only when the stored number equals 1, so 0, 2 or -1 all
                        // give off. The false argument is passed on to setState.
                        boolean enabled = ((NumberValue)objectWithValues.get(listItemData.fieldName)).intValue() == 1;
                        currentSwitch.setState(enabled, false);
                    }
                    currentSwitch.setTag(listItemData);
                    switchFrame = currentSwitch.getBaseProperties().getFrame();
                    switchParams = new RelativeLayout.LayoutParams(switchFrame.width, switchFrame.height);
                    switchParams.leftMargin = switchFrame.posX;
                    switchParams.topMargin = switchFrame.posY;
                    vg.addView(currentSwitch, switchParams);
                } else if(subviews.get(i).getClass().equals(MobToggleButton.class)) {
                    MobToggleButton currentToggle = (MobToggleButton)subviews.get(i);
                    // The toggle receives the whole row record, so its own logic can read values
                    // when it is used.
                    currentToggle.setRowContext(true, objectWithValues);
                    ListItemData tt = (ListItemData)currentToggle.getTag();
                    if(tt != null && !tt.fieldName.equalsIgnoreCase("not_used")) {
                        if(tt.fieldType.equalsIgnoreCase("BOOLEAN")) {
                            ((NumberValue)objectWithValues.get(tt.fieldName)).intValue();
                        }
                    }
                    currentToggle.setTag(tt);
                    UIAttributes.Frame tbFrame = currentToggle.getBaseProperties().getFrame();
                    RelativeLayout.LayoutParams tbParams = new RelativeLayout.LayoutParams(tbFrame.width, tbFrame.height);
                    tbParams.leftMargin = tbFrame.posX;
                    tbParams.topMargin = tbFrame.posY;
                    vg.addView(currentToggle, tbParams);
                } else if(subviews.get(i).getClass().equals(MobProgressBar.class)) {
                    MobProgressBar progressBar;
                    UIAttributes.Frame progsFrame;
                    RelativeLayout.LayoutParams progParams;
                    ListItemData listItemData;
                    progressBar = (MobProgressBar)subviews.get(i);
                    listItemData = (ListItemData)progressBar.getTag();
                    if(listItemData != null && !listItemData.fieldName.equalsIgnoreCase("not_used")) {
                        // A REAL is the filled fraction, as 0.42; an INT is a whole percent, as 42.
                        if(listItemData.fieldType.equalsIgnoreCase("REAL")) {
                            progressBar.setProgressValue(String.valueOf(((NumberValue)objectWithValues.get(listItemData.fieldName)).doubleValue()), activePage);
                        } else if(listItemData.fieldType.equalsIgnoreCase("INT")) {
                            progressBar.setProgressValue(String.valueOf(((NumberValue)objectWithValues.get(listItemData.fieldName)).intValue() / 100.0), activePage);
                        }
                    }
                    progressBar.setTag(listItemData);
                    progsFrame = progressBar.getBaseProperties().getFrame();
                    progParams = new RelativeLayout.LayoutParams(progsFrame.width, progsFrame.height);
                    progParams.leftMargin = progsFrame.posX;
                    progParams.topMargin = progsFrame.posY;
                    vg.addView(progressBar, progParams);
                } else if(subviews.get(i).getClass().equals(MobImageView.class)) {
                    // Any exception in the image branch is printed and the loop moves on to the
                    // next control.
                    try {
                        final MobImageView mobImageView = (MobImageView)subviews.get(i);
                        final ListItemData tn = (ListItemData)mobImageView.getTag();
                        String imgname = null;
                        // The "hidden" property is kept here; the asset fallback further down
                        // skips adding its extra ImageView when this value is "true".
                        if(mobImageView.elementProperties.containsKey("hidden")) {
                            imgname = PageUtils.getFormValue(mobImageView.elementProperties, "hidden");
                        }
                        // A new Handler on the current thread is stored in the shared field; posts
                        // made through it run on this thread's looper.
                        mainHandler = new Handler();
                        if(tn != null) {
                            mobImageView.setTag(tn);
                        }
                        UIAttributes.Frame imbFrame = mobImageView.getBaseProperties().getFrame();
                        RelativeLayout.LayoutParams imParams = new RelativeLayout.LayoutParams(imbFrame.width, imbFrame.height);
                        imParams.leftMargin = imbFrame.posX;
                        imParams.topMargin = imbFrame.posY;
                        // The view is added before any image is loaded, so the row lays out at
                        // frame size while the image arrives from any of the load paths.
                        vg.addView(mobImageView, imParams);
                        if(tn != null) {
                            // The bound field's type selects where the image comes from: "bundle"
                            // loads a bundled bitmap here, "local" and "url" load through
                            // Glide, "remoteFile" builds a server image URL, and any other
                            // type goes to a background thread.
                            if(tn.fieldType.equalsIgnoreCase("bundle")) {
                                // The image name starts as the bound field name. The "name"
                                // property, when it holds a placeholder, replaces it, and the
                                // record value is then used when the name is a record key.
                                imgname = tn.fieldName;
                                Bitmap bitmap;
                                if(mobImageView.elementProperties.containsKey("name")) {
                                    String valueofobj = PageUtils.getFormValue(mobImageView.elementProperties, "name");
                                    if(PageUtils.containsDatePlaceholder(valueofobj)) {
                                        imgname = PageUtils.resolveValue(objectWithValues, valueofobj, null);
                                    }
                                }
                                // A placeholder name is resolved against the record; otherwise a
                                // name that is a record key is replaced by that key's value, and
                                // any other name is used as a file name directly.
                                if(PageUtils.containsDatePlaceholder(imgname)) {
                                    imgname = PageUtils.resolveValue(objectWithValues, imgname, null);
                                } else if(objectWithValues.containsKey(imgname)) {
                                    imgname = PageUtils.getFormValue(objectWithValues, imgname);
                                }
                                // An empty name loads nothing and leads to the view being hidden
                                // further down.
                                if(!imgname.equalsIgnoreCase("")) {
                                    bitmap = PageUtils.loadBitmap(imgname);
                                } else {
                                    bitmap = null;
                                }
                                if(bitmap != null) {
                                    // With AspectFit, a bitmap wider than the frame is scaled to
                                    // the full frame; one that is only too tall keeps its width
                                    // and takes the frame height. For a 100x80 frame: 200x50 gives
                                    // 100x80, 90x120 gives 90x80, and 60x40 is kept as it is.
                                    if(mobImageView.getScaleMode().equalsIgnoreCase("AspectFit")) {
                                        if(bitmap.getWidth() > mobImageView.getBaseProperties().getFrame().width) {
                                            Bitmap resized = Bitmap.createScaledBitmap(bitmap, mobImageView.getBaseProperties().getFrame().width, mobImageView.getBaseProperties().getFrame().height, false);
                                            mainDrawable = new BitmapDrawable(AppExeMain.getInstance().getResources(), resized);
                                        } else if(bitmap.getHeight() > mobImageView.getBaseProperties().getFrame().height) {
                                            Bitmap resized = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), mobImageView.getBaseProperties().getFrame().height, false);
                                            mainDrawable = new BitmapDrawable(AppExeMain.getInstance().getResources(), resized);
                                        } else {
                                            mainDrawable = new BitmapDrawable(AppExeMain.getInstance().getResources(), bitmap);
                                        }
                                    } else {
                                        // Any scale mode other than AspectFit stretches the bitmap
                                        // to exactly the frame size.
                                        Bitmap resizedImage = Bitmap.createScaledBitmap(bitmap, mobImageView.getBaseProperties().getFrame().width, mobImageView.getBaseProperties().getFrame().height, false);
                                        mainDrawable = new BitmapDrawable(AppExeMain.getInstance().getResources(), resizedImage);
                                    }
                                } else {
                                    mainDrawable = null;
                                }
                                // A missing bitmap hides the view by a post to mainHandler, not
                                // directly.
                                if(mainDrawable == null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            mobImageView.setVisibility(View.GONE);
                                        }
                                    });
                                } else if(mobImageView.borderAlpha > 0.0 && mobImageView.borderWeight > 0) {
                                    // A border draws onto a new bitmap larger by borderWeight on
                                    // each side, filled with borderColor, with the image placed at
                                    // (borderWeight, borderWeight). With a 100x80 image and weight
                                    // 3 the result is 106x86. Both borderAlpha and borderWeight
                                    // must be positive.
                                    Bitmap bmFinal = Bitmap.createBitmap(((BitmapDrawable)mainDrawable).getBitmap().getWidth() + mobImageView.borderWeight * 2, ((BitmapDrawable)mainDrawable).getBitmap().getHeight() + mobImageView.borderWeight * 2, ((BitmapDrawable)mainDrawable).getBitmap().getConfig());
                                    Canvas canvas = new Canvas(bmFinal);
                                    canvas.drawColor(mobImageView.borderColor);
                                    canvas.drawBitmap(((BitmapDrawable)mainDrawable).getBitmap(), mobImageView.borderWeight, mobImageView.borderWeight, null);
                                    Drawable backdrop = new BitmapDrawable(AppExeMain.getInstance().getResources(), bmFinal);

                                    ImageLoader.showOnUiThread(mobImageView.imageView, backdrop);
                                } else {
                                    // The old drawable is cleared before the new one is shown
                                    // through ImageLoader on the UI thread.
                                    mobImageView.imageView.setImageDrawable(null);
                                    ImageLoader.showOnUiThread(mobImageView.imageView, mainDrawable);
                                }
                            } else if(tn.fieldType.equalsIgnoreCase("local")) {
                                imgname = tn.fieldName;
                                if(mobImageView.elementProperties.containsKey("name")) {
                                    String valueofobj = PageUtils.getFormValue(mobImageView.elementProperties, "name");
                                    if(PageUtils.containsDatePlaceholder(valueofobj)) {
                                        imgname = PageUtils.resolveValue(objectWithValues, valueofobj, null);
                                    }
                                }
                                if(PageUtils.containsDatePlaceholder(imgname)) {
                                    imgname = PageUtils.resolveValue(objectWithValues, imgname, null);
                                } else if(objectWithValues.containsKey(imgname)) {
                                    imgname = PageUtils.getFormValue(objectWithValues, imgname);
                                }

                                // Glide loads the resolved name as given, with all disk caching
                                // enabled.
                                Glide.with(AppExeMain.getInstance())
                                        .load(imgname)
                                        .apply(new RequestOptions())
                                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                        .into(mobImageView.imageView);
                            } else if(tn.fieldType.equalsIgnoreCase("remoteFile")) {
                                String filename;
                                filename = tn.fieldName;
                                if(PageUtils.containsDatePlaceholder(filename)) {
                                    filename = PageUtils.resolveValue(objectWithValues, filename, null);
                                } else if(objectWithValues.containsKey(filename)) {
                                    filename = PageUtils.getFormValue(objectWithValues, filename);
                                }

                                // The final copy lets the posted Runnable use the resolved file
                                // name.
                                final String finalFilename = filename;
                                try {
                                    // The zero-delay post runs the URL build and the Glide call
                                    // later, on the looper of the thread that called addListItems.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            SharedPreferences prefs = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
                                            // The URL is BaseURL, then "/" and the configured
                                            // apiURL only when hasExternalStorage is set, then
                                            // "/images/" and the file name.
                                            String getURL = prefs.getString("BaseURL", "") + (AppExeMain.hasExternalStorage ? "/" + ConfigUtils.getValue("MobServer", "apiURL") : "") + "/images/" + finalFilename;
                                            // Only a leading "http:" is switched to "https:"; the
                                            // replace call would also change any later "http:" in
                                            // the string.
                                            if(getURL.startsWith("http:")) {
                                                getURL = getURL.replace("http:", "https:");
                                            }
                                            // A token is fetched only when hasExternalStorage is
                                            // set, and a non-null token is added as the jwt-token
                                            // query parameter.
                                            String token = AppExeMain.hasExternalStorage ? TokenFetcher.getToken() : null;
                                            String url = getURL + (token != null ? "?jwt-token=" + token : "");
                                            Glide.with(AppExeMain.getInstance())
                                                    .load(url)
                                                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                                    .into(mobImageView.imageView);
                                        }
                                    }, 0);
                                } catch (Exception e) {
                                    // failures while scheduling the load are ignored
                                }
                            } else if(tn.fieldType.equalsIgnoreCase("url")) {
                                String mobListName = tn.fieldName;
                                if(PageUtils.containsDatePlaceholder(mobListName)) {
                                    mobListName = PageUtils.resolveValue(objectWithValues, mobListName, null);
                                } else if(objectWithValues.containsKey(mobListName)) {
                                    mobListName = PageUtils.getFormValue(objectWithValues, mobListName);
                                }
                                // A resolved value with no "http" in it is not loaded and the view
                                // is hidden instead.
                                if(mobListName.contains("http")) {
                                    String authToken = null;
                                    // The token is added only when the URL's host matches a stored
                                    // base host, so images from other hosts are requested without
                                    // it. A failed token fetch is printed and the image loads
                                    // without a token.
                                    if(isServerUrl(mobListName)) {
                                        try {
                                            authToken = TokenFetcher.getToken();
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The token is added as "?jwt-token=", which assumes the URL
                                    // has no query string yet.
                                    String url = mobListName + (authToken != null ? "?jwt-token=" + authToken : "");
                                    Glide.with(AppExeMain.getInstance())
                                            .load(url)
                                            .apply(new RequestOptions())
                                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                            .into(mobImageView.imageView);
                                } else {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            mobImageView.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            } else {
                                // Runs on a new thread, so resolving the name, reading files and
                                // downloading stay off the caller's thread; showing and hiding go
                                // through ImageLoader or mainHandler.
                                Runnable imageLoadTask = new Runnable() {
                                    public void run() {
                                        if(!tn.fieldName.equalsIgnoreCase("not_used")) {
                                            String listImageName = tn.fieldName;
                                            if(PageUtils.containsDatePlaceholder(listImageName)) {
                                                listImageName = PageUtils.resolveValue(objectWithValues, listImageName, null);
                                            } else if(objectWithValues.containsKey(listImageName)) {
                                                listImageName = PageUtils.getFormValue(objectWithValues, listImageName);
                                            }
                                            LogUtil.debug("Image Name Of list", listImageName);
                                            if(listImageName != null) {
                                                if(tn.fieldType.equalsIgnoreCase("url") && listImageName.contains("http")) {
                                                    boolean isUrl = false;
                                                    // Only names containing .png, .jpg or .jpeg are
                                                    // treated as image URLs; anything else leaves
                                                    // mainDrawable as it was.
                                                    if(listImageName.contains(".png") || listImageName.contains(".jpg") || listImageName.contains(".jpeg")) {
                                                        isUrl = true;
                                                    }
                                                    if(isUrl) {
                                                        JsonObject addObject = new JsonObject();
                                                        addObject.put("filename", new StringValue(listImageName));
                                                        try {
                                                            // The cache lives in the app's private "imageDir"
                                                            // directory, named after the text after the last
                                                            // "/". saveBitmapToCache writes files under the same
                                                            // rule, so a downloaded image is read from disk next
                                                            // time.
                                                            ContextWrapper cw = new ContextWrapper(AppExeMain.getInstance());
                                                            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                                                            String fileName = listImageName.substring(listImageName.lastIndexOf("/") + 1, listImageName.length());
                                                            File file = new File(directory, fileName);
                                                            FileInputStream fin = new FileInputStream(file);
                                                            Bitmap bmp = BitmapFactory.decodeStream(fin);
                                                            if(bmp != null) {
                                                                mainDrawable = new BitmapDrawable(AppExeMain.getInstance().getResources(), bmp);
                                                            } else {
                                                                // A file that exists but does not decode is
                                                                // downloaded again, which also rewrites the cache
                                                                // file.
                                                                mainDrawable = downloadImage(listImageName, mobImageView);
                                                            }
                                                        } catch (Exception e) {
                                                            // A missing cache file throws FileNotFoundException
                                                            // and lands here; a failed download then sets
                                                            // mainDrawable to null so the view is hidden.
                                                            try {
                                                                mainDrawable = downloadImage(listImageName, mobImageView);
                                                            } catch (Exception e2) {
                                                                mainDrawable = null;
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                String imageList = tn.fieldName;
                                            }
                                        }
                                        // The drawable is shown only for types other than
                                        // remoteFile and url; otherwise, or when mainDrawable is
                                        // null, the view is hidden.
                                        if(mainDrawable != null && !tn.fieldType.equalsIgnoreCase("remoteFile") && !tn.fieldType.equalsIgnoreCase("url")) {
                                            if(mobImageView.borderAlpha > 0.0 && mobImageView.borderWeight > 0) {
                                                Bitmap bmFinal = Bitmap.createBitmap(((BitmapDrawable)mainDrawable).getBitmap().getWidth() + mobImageView.borderWeight * 2, ((BitmapDrawable)mainDrawable).getBitmap().getHeight() + mobImageView.borderWeight * 2, ((BitmapDrawable)mainDrawable).getBitmap().getConfig());
                                                Canvas canvas = new Canvas(bmFinal);
                                                canvas.drawColor(mobImageView.borderColor);
                                                canvas.drawBitmap(((BitmapDrawable)mainDrawable).getBitmap(), mobImageView.borderWeight, mobImageView.borderWeight, null);
                                                Drawable backdrop = new BitmapDrawable(AppExeMain.getInstance().getResources(), bmFinal);

                                                ImageLoader.showOnUiThread(mobImageView.imageView, backdrop);
                                            } else {
                                                mobImageView.imageView.setImageDrawable(null);
                                                ImageLoader.showOnUiThread(mobImageView.imageView, mainDrawable);
                                            }
                                        } else {
                                            mainHandler.post(new Runnable() {
                                                public void run() {
                                                    mobImageView.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    }
                                };
                                // The thread is started and not joined, so addListItems returns
                                // before the image appears.
                                new Thread(imageLoadTask).start();
                            }
                        } else {
                            try {
                                String getURL;
                                // Without item data, an image view whose variable holds no
                                // placeholder is skipped: continue moves on to the next control
                                // with the view already added and no image set.
                                if(!PageUtils.containsDatePlaceholder(mobImageView.getVariable().getName())) {
                                    continue;
                                }
                                // The resolved name goes into the shared imageName field, which
                                // the asset fallback below reads.
                                imageName = PageUtils.resolveValue(objectWithValues, mobImageView.getVariable().getName(), null);
                                if(mobImageView.elementProperties.containsKey("image")) {
                                    JsonObject imageDict = (JsonObject)mobImageView.elementProperties.get("image");
                                    String imageLocation = imageDict.get("srcLocation").toString();
                                    String token;
                                    // A srcLocation containing "remote" builds a server image URL
                                    // from AppMgr's base URL, with the apiURL segment when
                                    // hasExternalStorage is set.
                                    if(imageLocation.contains("remote")) {
                                        getURL = AppMgr.getInstance().getBaseUrl() + (AppExeMain.hasExternalStorage ? "/" + ConfigUtils.getValue("MobServer", "apiURL") : "") + "/images/" + imageName;
                                        // The scheme is upgraded only when the stored release
                                        // version is above 3.1.0; replace("http", "https") changes
                                        // every "http" in the string.
                                        if(getURL.startsWith("http:") && compareResult > 0) {
                                            getURL = getURL.replace("http", "https");
                                        }
                                        token = TokenFetcher.getToken();
                                        getURL += (token != null ? "?jwt-token=" + token : "");
                                        Glide.with(AppExeMain.getInstance())
                                                .load(getURL)
                                                .dontAnimate()
                                                .centerCrop()
                                                .into(mobImageView.imageView);
                                    }
                                    // A srcLocation containing "url" loads imageName directly with
                                    // Glide, centre-cropped and without a fade.
                                    if(imageLocation.contains("url")) {
                                        Glide.with(AppExeMain.getInstance())
                                                .load(imageName)
                                                .dontAnimate()
                                                .centerCrop()
                                                .into(mobImageView.imageView);
                                    }
                                }
                                // A name containing "http" stops here, so the asset fallback is
                                // only for plain names.
                                if(imageName.contains("http")) {
                                    continue;
                                }
                            } catch (Exception e4) {
                                continue;
                            }
                            InputStream is = null;
                            try {
                                try {
                                    is = AppExeMain.getInstance().getAssets().open(imageName + ".png");
                                    // The asset named imageName plus ".png" is decoded, so "star"
                                    // opens "star.png"; a null drawable still adds the ImageView
                                    // with no background.
                                    Drawable d = Drawable.createFromStream(is, null);
                                    ImageView imgView = new ImageView(AppExeMain.getInstance());
                                    imgView.setLayoutParams(imParams);
                                    // A "hidden" property equal to "true" skips adding the extra
                                    // ImageView; any other value, or no property, adds it over the
                                    // same frame.
                                    if(imgname != null) {
                                        if(!imgname.equalsIgnoreCase("true")) {
                                            if(d != null) {
                                                imgView.setBackground(d);
                                            } else {
                                                imgView.setBackground(null);
                                            }
                                            vg.addView(imgView, imParams);
                                        }
                                    } else {
                                        if(d != null) {
                                            imgView.setBackground(d);
                                        } else {
                                            imgView.setBackground(null);
                                        }
                                        vg.addView(imgView, imParams);
                                    }
                                    // The stream is closed on success and also in the IOException
                                    // handler; other exceptions fall to the empty outer handler.
                                    is.close();
                                } catch (IOException ioe) {
                                    if(is != null) {
                                        is.close();
                                    }
                                }
                            } catch (Exception e5) {
                            }
                        }
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                } else if(subviews.get(i).getClass().equals(MobImageButton.class)) {
                    MobImageButton currentButton;
                    ListItemData imageButtonData;
                    currentButton = (MobImageButton)subviews.get(i);
                    imageButtonData = (ListItemData)currentButton.getTag();
                    try {
                        if(imageButtonData != null) {
                            Drawable d;
                            String fieldname = imageButtonData.fieldName;
                            String imgname;
                            // The image name comes from the record, by placeholder resolution or a
                            // direct field lookup.
                            if(PageUtils.containsDatePlaceholder(fieldname)) {
                                imgname = PageUtils.resolveValue(objectWithValues, fieldname, null);
                            } else {
                                imgname = PageUtils.getFormValue(objectWithValues, fieldname);
                            }
                            // A null or empty name leaves the button's image as created and the
                            // button stays visible.
                            if(imgname != null && !imgname.equalsIgnoreCase("")) {
                                d = null;
                                try {
                                    StringValue stringValue = new StringValue(imgname);
                                    // copyAsset gives the name of the file to open with
                                    // openFileInput; a missing file leaves d null, which hides the
                                    // button.
                                    FileInputStream ins = AppMgr.getInstance().getContext().openFileInput(ResourceCache.getInstance().copyAsset(stringValue, true).toString());
                                    d = Drawable.createFromStream(ins, "src");
                                } catch (FileNotFoundException fileNotFoundException) {
                                }
                                if(d != null) {
                                    currentButton.setBackgroundResource(0);
                                    currentButton.setBackground(null);
                                    Bitmap bmp = ((BitmapDrawable)d).getBitmap();
                                    // The bitmap is scaled to PageUtils.pendingCount by
                                    // PageUtils.bufferOffset, not to the button's frame, and
                                    // FIT_XY then stretches it to the button bounds.
                                    Bitmap resizedbitmap = Bitmap.createScaledBitmap(bmp, PageUtils.pendingCount, PageUtils.bufferOffset, false);
                                    currentButton.setImageDrawable(new BitmapDrawable(AppExeMain.getInstance().getResources(), resizedbitmap));
                                    currentButton.setScaleType(ImageView.ScaleType.FIT_XY);
                                } else {
                                    // A name that cannot be loaded hides the button with GONE, so
                                    // it takes no space in the row.
                                    currentButton.setVisibility(View.GONE);
                                }
                            }
                            currentButton.setTag(imageButtonData);
                        }
                        // An exception anywhere above skips the addView as well, so a failed image
                        // button is left out of the row without any log.
                        UIAttributes.Frame imbFrame = currentButton.getBaseProperties().getFrame();
                        RelativeLayout.LayoutParams imParams = new RelativeLayout.LayoutParams(imbFrame.width, imbFrame.height);
                        imParams.leftMargin = imbFrame.posX;
                        imParams.topMargin = imbFrame.posY;
                        vg.addView(currentButton, imParams);
                    } catch (Exception imageException) {
                    }
                } else if(subviews.get(i).getClass().equals(MobSegment.class)) {
                    MobSegment segmentFeild = (MobSegment)subviews.get(i);
                    ListItemData itemData = (ListItemData)segmentFeild.getTag();
                    segmentFeild.setTag(itemData); //to reset the segment tags
                    UIAttributes.Frame blFrame = segmentFeild.getBaseProperties().getFrame();
                    RelativeLayout.LayoutParams blParams = new RelativeLayout.LayoutParams(blFrame.width, blFrame.height);
                    blParams.leftMargin = blFrame.posX;
                    blParams.topMargin = blFrame.posY;
                    vg.addView(segmentFeild, blParams);
                } else if(subviews.get(i).getClass().equals(MobRadioButtonGroup.class)) {
                    MobRadioButtonGroup radiobutFeild = (MobRadioButtonGroup)subviews.get(i);
                    ListItemData itemData = (ListItemData)radiobutFeild.getTag();
                    // Radio groups, radio buttons and both combo box types take no record value
                    // here; they are only re-tagged and placed at their frame positions.
                    radiobutFeild.setTag(itemData);
                    UIAttributes.Frame blFrame = radiobutFeild.getBaseProperties().getFrame();
                    RelativeLayout.LayoutParams blParams = new RelativeLayout.LayoutParams(blFrame.width, blFrame.height);
                    blParams.leftMargin = blFrame.posX;
                    blParams.topMargin = blFrame.posY;
                    vg.addView(radiobutFeild, blParams);
                } else if(subviews.get(i).getClass().equals(MobRadioButton.class)) {
                    MobRadioButton radiobutFeild = (MobRadioButton)subviews.get(i);
                    ListItemData itemData = (ListItemData)radiobutFeild.getTag();
                    radiobutFeild.setTag(itemData);
                    UIAttributes.Frame blFrame = radiobutFeild.getBaseProperties().getFrame();
                    RelativeLayout.LayoutParams blParams = new RelativeLayout.LayoutParams(blFrame.width, blFrame.height);
                    blParams.leftMargin = blFrame.posX;
                    blParams.topMargin = blFrame.posY;
                    vg.addView(radiobutFeild, blParams);
                } else if(subviews.get(i).getClass().equals(MobComboBox.class)) {
                    MobComboBox comboBoxFeild = (MobComboBox)subviews.get(i);
                    ListItemData itemData = (ListItemData)comboBoxFeild.getTag();
                    comboBoxFeild.setTag(itemData);
                    UIAttributes.Frame blFrame = comboBoxFeild.getBaseProperties().getFrame();
                    RelativeLayout.LayoutParams blParams = new RelativeLayout.LayoutParams(blFrame.width, blFrame.height);
                    blParams.leftMargin = blFrame.posX;
                    blParams.topMargin = blFrame.posY;
                    vg.addView(comboBoxFeild, blParams);
                } else if(subviews.get(i).getClass().equals(MobEditableComboBox.class)) {
                    MobEditableComboBox editablecomboBoxFeild = (MobEditableComboBox)subviews.get(i);
                    ListItemData itemData = (ListItemData)editablecomboBoxFeild.getTag();
                    editablecomboBoxFeild.setTag(itemData);
                    UIAttributes.Frame blFrame = editablecomboBoxFeild.getBaseProperties().getFrame();
                    RelativeLayout.LayoutParams blParams = new RelativeLayout.LayoutParams(blFrame.width, blFrame.height);
                    blParams.leftMargin = blFrame.posX;
                    blParams.topMargin = blFrame.posY;
                    vg.addView(editablecomboBoxFeild, blParams);
                }
            }
        }
    }

    /**
     * Returns the index of the first direct child whose tag equals theChildTag, or -1 when none
     * matches. Every non-null tag must be an Integer, or the cast throws ClassCastException.
     */
    public static int findChildIndexByTag(int theChildTag, LinearLayout rowsLayout) {
        int idxToReturn = -1;
        int numChildren = rowsLayout.getChildCount();
        for(int i = 0; i < numChildren; i++) {
            if(rowsLayout.getChildAt(i).getTag() != null) {
                // Null-tagged children, such as separators, are passed over and never match.
                int childTag = ((Integer)rowsLayout.getChildAt(i).getTag()).intValue();
                if(childTag == theChildTag) {
                    idxToReturn = i;
                    return i;
                }
            }
        }
        return idxToReturn;
    }

    /**
     * Searches one row, the child of rowsLayout at rowIdx, for the first child whose RowTag.rowId
     * equals theChildTag, and returns its index or -1. A missing row also gives -1.
     */
    public static int findChildIndexInRow(int theChildTag, int rowIdx, LinearLayout rowsLayout) {
        int idxToReturn = -1;
        int numChildren = 0;
        // The child at rowIdx must be a LinearLayout; getChildAt returns null for an index out of
        // range, which the check below handles.
        LinearLayout rowView = (LinearLayout)rowsLayout.getChildAt(rowIdx);
        if(rowView != null) {
            numChildren = rowView.getChildCount();
            for(int i = 0; i < numChildren; i++) {
                if(rowView.getChildAt(i).getTag() != null) {
                    // Every non-null tag in the row must be a RowTag, or the cast throws.
                    int childTag = ((RowTag)rowView.getChildAt(i).getTag()).rowId;
                    if(childTag == theChildTag) {
                        idxToReturn = i;
                        return i;
                    }
                }
            }
        }
        return idxToReturn;
    }

    /**
     * Builds a vertical LinearLayout of a fixed ten rows, each followed by a one-pixel separator,
     * so rows sit at even indexes 0 to 18 and separators at odd ones. layoutResourceId must
     * inflate a view that contains a RelativeLayout with id row_id.
     */
    public static LinearLayout createRowsLayout(int layoutResourceId) {
        LayoutInflater inflater;
        int LISTSIZE;
        LinearLayout rowsLayout = new LinearLayout(AppMgr.getInstance().getContext());
        rowsLayout.setOrientation(LinearLayout.VERTICAL);
        inflater = (LayoutInflater)AppMgr.getInstance().getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        LISTSIZE = 10;
        for(int i = 0; i < LISTSIZE; i++) {
            ImageView separatorView;
            // Inflating with a null parent ignores the layout's root params, so the params set
            // below decide the row size.
            View rowView = inflater.inflate(layoutResourceId, null);
            RelativeLayout rl;
            rl = (RelativeLayout)rowView.findViewById(R.id.row_id);
            // The row's RelativeLayout is emptied so addListItems can later fill it with controls.
            rl.removeAllViews();
            rowView.setBackgroundColor(Color.WHITE);
            // Each row is full width and 40 pixels tall; the params are AbsListView ones even
            // though the parent is a LinearLayout.
            AbsListView.LayoutParams rowViewLayoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT, 40);
            rowView.setLayoutParams(rowViewLayoutParams);
            rowView.setClickable(true);
            rowView.setFocusable(true);
            rowsLayout.addView(rowView);
            // The separator follows the row, so the last child of rowsLayout is always a
            // separator.
            separatorView = createSeparatorView();
            rowsLayout.addView(separatorView);
        }
        return rowsLayout;
    }

    /**
     * Creates an Intune-managed TextView with 16sp black text, 20 pixels of left padding and
     * vertical centring.
     */
    public static TextView createTextView(String p_text) {
        TextView rtv = new MAMTextView(AppMgr.getInstance().getContext());
        rtv.setText(p_text);
        rtv.setTextSize(16);
        rtv.setTextColor(Color.BLACK);
        rtv.setPadding(20, 0, 0, 0);
        rtv.setGravity(Gravity.CENTER_VERTICAL);
        return rtv;
    }

    /**
     * Same as createTextView, with a bold default typeface added.
     */
    public static TextView createBoldTextView(String p_text) {
        TextView rtv = new MAMTextView(AppMgr.getInstance().getContext());
        rtv.setText(p_text);
        rtv.setTextSize(16);
        rtv.setTextColor(Color.BLACK);
        rtv.setPadding(20, 0, 0, 0);
        rtv.setGravity(Gravity.CENTER_VERTICAL);
        rtv.setTypeface(Typeface.DEFAULT_BOLD);
        return rtv;
    }

    /**
     * Builds one control from viewDef, picked by its "viewType", and fills E with the bound field.
     * The control's own string tag is copied into E.viewTag and replaced by E, which addListItems
     * later reads back. Returns null when viewDef has no viewType or its type has no case below.
     * The edit control also receives the row record, the page data list and the row index.
     */
    public static Object createViewFromItem(JsonObject viewDef, ListItemData E, final JsonObject p_pageDef, ValueChangeHandler valueChangeHandler, final PageContext p_page, final JsonObject p_vkRec, final List<JsonObject> p_pageData, int indexInData, int indexInFields) {
        // Writes pageTab and pageNav as false into the caller's definition before any control
        // reads it; this changes viewDef itself.
        viewDef.put("pageTab", new NumberValue(false));
        viewDef.put("pageNav", new NumberValue(false));
        // Keys are scanned until "viewType" is found, and every built control returns at once, so
        // only the first matching key counts.
        for(String key : viewDef.keySet()) {
            if(key.equalsIgnoreCase("viewType")) {
                // The label text chooses the control type; LABEL, LINKLABEL and button types not
                // handled below break out of the switch and build a label instead.
                PageUtils.ControlType eCtrlType = PageUtils.ControlType.fromLabel(viewDef.get(key).toString());
                switch(eCtrlType) {
                    case BUTTON:
                        // The "type" entry must be a StringValue, or the cast throws before any
                        // button is built.
                        String buttonType = ((StringValue)viewDef.get("type")).toString();
                        // Text and round buttons get a click handler and return here; other types
                        // are tested below.
                        if(buttonType.equalsIgnoreCase("text") || buttonType.equalsIgnoreCase("round")) {
                            final MobButton button = new MobButton(AppMgr.getInstance().getContext(), viewDef, p_page, p_vkRec);
                            // Explicit fieldname and fieldtype entries win; otherwise the field
                            // comes from the button's name or from a bracketed title.
                            if(viewDef.containsKey("fieldname") && viewDef.containsKey("fieldtype")) {
                                E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                                E.fieldType = ((StringValue)viewDef.get("fieldtype")).toString();
                                E.viewName = (String)button.getTag();
                            } else {
                                try {
                                    // A name that is a page-definition key binds directly, with
                                    // the page definition's value as the type.
                                    String buttonName = PageUtils.getFormValue(viewDef, "name");
                                    if(buttonName.equalsIgnoreCase("")) {
                                        E.viewName = "";
                                    } else {
                                        E.viewName = buttonName;
                                    }
                                    if(!p_pageDef.containsKey(buttonName)) {
                                        // With no matching name, a title placeholder such as
                                        // "[amount]" is stripped to "amount" and bound only if the
                                        // page definition has that key; anything else marks the
                                        // button "not_used".
                                        String tempFieldName = new String(viewDef.containsKey("title") ? PageUtils.getFormValue(viewDef, "title") : "");
                                        if(PageUtils.containsDatePlaceholder(tempFieldName)) {
                                            tempFieldName = PageUtils.getFormValue(viewDef, "title");
                                            tempFieldName = tempFieldName.replace("[", "").replace("]", "");
                                            if(p_pageDef.containsKey(tempFieldName)) {
                                                E.fieldName = tempFieldName;
                                                E.fieldType = PageUtils.getFormValue(p_pageDef, tempFieldName);
                                            } else {
                                                E.fieldName = "not_used";
                                            }
                                        } else {
                                            E.fieldName = "not_used";
                                        }
                                    } else {
                                        E.fieldName = buttonName;
                                        E.fieldType = PageUtils.getFormValue(p_pageDef, buttonName);
                                    }

                                } catch (Exception e) {
                                    LogUtil.logException(e);
                                }
                            }
                            // The string tag is saved into E before the tag is replaced, so the
                            // control's original tag can still be read.
                            E.viewTag = (String)button.getTag();
                            button.setTag(E);
                            button.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Before the actions run, each key of the row record is copied
                                    // into page data and into the system database entries, so
                                    // actions can see the tapped row's values.
                                    if(p_vkRec != null) {
                                        Iterator<String> iterator = p_vkRec.keySet().iterator();
                                        while(iterator.hasNext()) {
                                            String key = iterator.next();
                                            p_page.putPageData(key, p_vkRec.get(key));
                                            p_page.addSystemDatabaseEntry(key, p_vkRec.get(key));
                                        }
                                    }
                                    ActionList actionArray = ((MobButton)v).getActions();
                                    if(actionArray != null) {
                                        // The button's action list runs through ActionMgr with 2
                                        // as the second argument; a button with no actions does
                                        // nothing on tap.
                                        ActionMgr.getInstance().runActions(actionArray, 2);
                                    }
                                }
                            });
                            return button;
                        }
                        // Toggle buttons bind only through explicit fieldname and fieldtype
                        // entries; otherwise they are "not_used".
                        if(buttonType.equalsIgnoreCase("toggle")) {
                            final MobToggleButton toggle = new MobToggleButton(AppMgr.getInstance().getContext(), viewDef, p_page, p_vkRec);
                            E.viewName = (String)toggle.getTag();
                            if(viewDef.containsKey("fieldname") && viewDef.containsKey("fieldtype")) {
                                E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                                E.fieldType = ((StringValue)viewDef.get("fieldtype")).toString();
                            } else {
                                E.fieldName = "not_used";
                            }
                            E.viewTag = (String)toggle.getTag();
                            toggle.setTag(E);
                            return toggle;
                        } else if(buttonType.equalsIgnoreCase("image")) {
                            final MobImageButton button = new MobImageButton(AppMgr.getInstance().getContext(), viewDef, p_page, p_vkRec);
                            E.viewName = (String)button.getTag();
                            // Image buttons read the field type from "type", not "fieldtype"; a
                            // bracketed field name is stripped only when the page definition has
                            // the bare key.
                            if(viewDef.containsKey("fieldname") && viewDef.containsKey("type")) {
                                E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                                E.fieldType = ((StringValue)viewDef.get("type")).toString();
                                if(PageUtils.containsDatePlaceholder(E.fieldName)) {
                                    String fieldKey = E.fieldName.replace("[", "").replace("]", "");
                                    if(p_pageDef.containsKey(fieldKey)) {
                                        E.fieldName = fieldKey;
                                    }
                                }
                            } else {
                                // Without explicit entries, the button's image name binds when it
                                // is a page-definition key, directly or once its brackets are
                                // stripped; otherwise it is "not_used". A null image name leaves
                                // the field unset.
                                String imgobjectName = button.getimagename();
                                if(imgobjectName != null) {
                                    E.viewName = imgobjectName;
                                    if(p_pageDef.containsKey(imgobjectName)) {
                                        E.fieldName = imgobjectName;
                                        E.fieldType = PageUtils.getFormValue(p_pageDef, imgobjectName);
                                    } else if(PageUtils.containsDatePlaceholder(imgobjectName)) {
                                        imgobjectName = imgobjectName.replace("[", "").replace("]", "");
                                        if(p_pageDef.containsKey(imgobjectName)) {
                                            E.fieldName = imgobjectName;
                                            E.fieldType = PageUtils.getFormValue(p_pageDef, imgobjectName);
                                        } else {
                                            E.fieldName = "not_used";
                                        }
                                    } else {
                                        E.fieldName = "not_used";
                                    }
                                }
                            }
                            E.viewTag = (String)button.getTag();
                            button.setTag(E);
                            button.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    if(p_vkRec != null) {
                                        Iterator<String> iterator = p_vkRec.keySet().iterator();
                                        while(iterator.hasNext()) {
                                            String key = iterator.next();
                                            p_page.putPageData(key, p_vkRec.get(key));
                                            p_page.addSystemDatabaseEntry(key, p_vkRec.get(key));
                                        }
                                    }
                                    ActionList actionArray = ((MobImageButton)v).getActions();
                                    if(actionArray != null) {
                                        ActionMgr.getInstance().runActions(actionArray, 2);
                                    }
                                }
                            });
                            return button;
                        } else if(buttonType.equalsIgnoreCase("Radio")) {
                            MobRadioButton rRadio = new MobRadioButton(AppMgr.getInstance().getContext(), viewDef, p_page);
                            E.viewName = (String)rRadio.getTag();
                            if(viewDef.containsKey("fieldname") && viewDef.containsKey("fieldtype")) {
                                E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                                E.fieldType = ((StringValue)viewDef.get("fieldtype")).toString();
                            } else {
                                // A fieldname that is not a StringValue makes the cast throw, and
                                // the NumberValue cast is tried instead, so numeric field names
                                // are allowed here.
                                if(viewDef.containsKey("fieldname")) {
                                    try {
                                        E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                                    } catch(Exception e) {
                                        E.fieldName = ((NumberValue)viewDef.get("fieldname")).toString();
                                    }
                                } else {
                                    E.fieldName = "not_used";
                                }
                            }
                            E.viewTag = (String)rRadio.getTag();
                            rRadio.setTag(E);
                            return rRadio;
                        }
                        // other button types are shown as a label
                        break;
                    case LABEL:
                    case LINKLABEL:
                        // Labels fall out of the switch to the shared label construction after it.
                        break;
                    case TEXTVIEW:
                    case NUMERICFIELD:
                    case TEXTFIELD:
                        // The static dataTransferEnabled flag is set for text fields, images and
                        // labels before the control is built.
                        PageNavigator.dataTransferEnabled = true;
                        MobEditText geEditText;
                        geEditText = new MobEditText(AppMgr.getInstance().getContext(), viewDef, p_page, 0, indexInFields);
                        if(viewDef.containsKey("autocapitalizationType")) {
                            E.autoCapitalization = PageUtils.getFormValue(viewDef, "autocapitalizationType");
                        }
                        if(viewDef.containsKey("flexibleHeight")) {
                            // Kept as text; addListItems compares this string with "true" to
                            // choose a wrapping height.
                            E.flexibleHeight = ((NumberValue)viewDef.get("flexibleHeight")).toString();
                        }
                        if(viewDef.containsKey("fieldname") && viewDef.containsKey("fieldtype")) {
                            E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                            E.fieldType = ((StringValue)viewDef.get("fieldtype")).toString();
                        } else {
                            if(viewDef.containsKey("fieldname")) {
                                E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                            } else {
                                // Without a fieldname, the field's "text" is used as the key, and
                                // a field with neither gets the empty string.
                                if(viewDef.containsKey("text")) {
                                    E.fieldName = ((StringValue)viewDef.get("text")).toString();
                                } else {
                                    E.fieldName = "";
                                }
                            }
                        }
                        // The edit control is told it is in a list and receives the row record,
                        // the page data list and the row index, so edits can reach the right
                        // record.
                        E.viewTag = (String)geEditText.getTag();
                        geEditText.setTag(E);
                        geEditText.setIsPartOfList(true);
                        geEditText.setRecordsIfPartOfList(p_vkRec);
                        geEditText.setDataIfPartOfList(p_pageData);
                        geEditText.setPositionInList(indexInData);
                        return geEditText;
                    case SLIDER:
                        final MobSeekBar slider = new MobSeekBar(AppMgr.getInstance().getContext(), viewDef, p_page);
                        E.viewName = (String)slider.getTag();
                        if(viewDef.containsKey("fieldname") && viewDef.containsKey("fieldtype")) {
                            E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                            E.fieldType = ((StringValue)viewDef.get("fieldtype")).toString();
                        } else {
                            E.fieldName = "not_used";
                        }
                        E.viewTag = (String)slider.getTag();
                        slider.setTag(E);
                        return slider;
                    case SWITCH:
                        final MobSwitchView switchv = new MobSwitchView(AppMgr.getInstance().getContext(), viewDef, p_page);
                        E.viewName = (String)switchv.getTag();
                        if(viewDef.containsKey("fieldname") && viewDef.containsKey("fieldtype")) {
                            E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                            E.fieldType = ((StringValue)viewDef.get("fieldtype")).toString();
                        } else {
                            E.fieldName = "not_used";
                        }
                        E.viewTag = (String)switchv.getTag();
                        switchv.setTag(E);
                        return switchv;
                    // An image takes its name from its tag, or from "name" when the tag is null,
                    // before the field binding below may replace it.
                    case IMAGE:
                        PageNavigator.dataTransferEnabled = true;
                        MobImageView imageV = new MobImageView(AppMgr.getInstance().getContext(), viewDef, p_page);
                        E.viewName = (String)imageV.getTag();
                        if(E.viewName == null && viewDef.containsKey("name")) {
                            E.viewName = PageUtils.getFormValue(viewDef, "name");
                        }
                        JsonObject imageObj = (JsonObject)viewDef.get("image");
                        // Explicit fieldname and fieldtype entries bind directly; otherwise the
                        // image name is matched against page-definition keys, with and without
                        // brackets, or marked "not_used".
                        if(viewDef.containsKey("fieldname") && viewDef.containsKey("fieldtype")) {
                            E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                            E.fieldType = ((StringValue)viewDef.get("fieldtype")).toString();
                        } else {
                            String imgobjectName = imageV.getimagename();
                            if(imgobjectName == null) {
                                if(viewDef.containsKey("fieldname")) {
                                    E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                                }
                            } else {
                                E.viewName = imgobjectName;
                                if(p_pageDef.containsKey(imgobjectName)) {
                                    E.fieldName = imgobjectName;
                                    E.fieldType = PageUtils.getFormValue(p_pageDef, imgobjectName);
                                } else if(PageUtils.containsDatePlaceholder(imgobjectName)) {
                                    imgobjectName = imgobjectName.replace("[", "").replace("]", "");
                                    if(p_pageDef.containsKey(imgobjectName)) {
                                        E.fieldName = imgobjectName;
                                        E.fieldType = PageUtils.getFormValue(p_pageDef, imgobjectName);
                                    } else {
                                        E.fieldName = "not_used";
                                    }
                                } else if(p_pageDef.containsKey(imgobjectName)) {
                                    E.fieldName = imgobjectName;
                                    E.fieldType = PageUtils.getFormValue(p_pageDef, imgobjectName);
                                } else {
                                    E.fieldName = "not_used";
                                }
                            }
                        }
                        // The "image" object then overrides the binding: srcLocation becomes the
                        // field type that addListItems dispatches on.
                        if(imageObj != null) {
                            boolean nameUrlSet = false;
                            if(imageObj.containsKey("srcLocation")) {
                                E.fieldType = PageUtils.getFormValue(imageObj, "srcLocation");
                            }
                            // For a "url" source, imageName becomes the field name; the filename
                            // rule below then does not apply.
                            if(E.fieldType != null && E.fieldType.equalsIgnoreCase("url")) {
                                if(imageObj.containsKey("imageName")) {
                                    E.fieldName = PageUtils.getFormValue(imageObj, "imageName");
                                    nameUrlSet = true;
                                }
                            }
                            // Otherwise the file name joins filename and fileext with a dot when
                            // fileext is non-null, so "logo" and "png" give "logo.png".
                            if(!nameUrlSet && imageObj.containsKey("filename")) {
                                String imageFileName = "";
                                String fileExt = PageUtils.getFormValue(imageObj, "fileext");
                                if(fileExt != null) {
                                    imageFileName = PageUtils.getFormValue(imageObj, "filename") + "." + PageUtils.getFormValue(imageObj, "fileext");
                                } else {
                                    imageFileName = PageUtils.getFormValue(imageObj, "filename");
                                }
                                E.fieldName = imageFileName;
                            }
                        }
                        E.viewTag = (String)imageV.getTag();
                        imageV.setTag(E);
                        return imageV;
                    case COMBOBOX:
                        Object comboBox = null;
                        // An "editable" flag that is true builds the editable combo box, a
                        // RelativeLayout; otherwise a MobComboBox, a LinearLayout, is built, and
                        // the casts follow that choice.
                        if(viewDef.containsKey("editable") && ((NumberValue)viewDef.get("editable")).boolValue()) {
                            comboBox = new MobEditableComboBox(AppMgr.getInstance().getContext(), viewDef, p_page);
                            E.viewName = (String)((RelativeLayout)comboBox).getTag();
                            if(viewDef.containsKey("fieldname") && viewDef.containsKey("fieldtype")) {
                                E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                                E.fieldType = ((StringValue)viewDef.get("fieldtype")).toString();
                            } else {
                                E.fieldName = "not_used";
                            }
                            E.viewTag = (String)((RelativeLayout)comboBox).getTag();
                            ((RelativeLayout)comboBox).setTag(E);
                        } else {
                            comboBox = new MobComboBox(AppMgr.getInstance().getContext(), viewDef, p_page, false);
                            E.viewName = (String)((LinearLayout)comboBox).getTag();
                            if(viewDef.containsKey("fieldname") && viewDef.containsKey("fieldtype")) {
                                E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                                E.fieldType = ((StringValue)viewDef.get("fieldtype")).toString();
                            } else {
                                E.fieldName = "not_used";
                            }
                            E.viewTag = (String)((LinearLayout)comboBox).getTag();
                            ((LinearLayout)comboBox).setTag(E);
                        }
                        return comboBox;
                    case SEGMENT:
                        final LinearLayout buttonSegment = new MobSegment(AppMgr.getInstance().getContext(), viewDef, p_page);
                        E.viewName = (String)buttonSegment.getTag();
                        if(viewDef.containsKey("fieldname") && viewDef.containsKey("fieldtype")) {
                            E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                            E.fieldType = ((StringValue)viewDef.get("fieldtype")).toString();
                        } else {
                            E.fieldName = "not_used";
                        }
                        E.viewTag = (String)buttonSegment.getTag();
                        buttonSegment.setTag(E);
                        return buttonSegment;
                    case RADIOGROUP:
                        final LinearLayout rRadioGrp = new MobRadioButtonGroup(AppMgr.getInstance().getContext(), viewDef, p_page);
                        E.viewName = (String)rRadioGrp.getTag();
                        if(viewDef.containsKey("fieldname")) {
                            E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                            // A radio group resolves a placeholder field name against the current
                            // page data once, when the control is created, not per record.
                            if(PageUtils.containsDatePlaceholder(E.fieldName)) {
                                E.fieldName = PageUtils.resolveValue(p_page.getPageData(), E.fieldName, null);
                            }
                        } else {
                            E.fieldName = "not_used";
                        }
                        E.viewTag = (String)rRadioGrp.getTag();
                        rRadioGrp.setTag(E);
                        return rRadioGrp;
                    case PROGRESSBAR:
                        final MobProgressBar progBar = new MobProgressBar(AppMgr.getInstance().getContext(), viewDef, p_page);
                        E.viewName = (String)progBar.getTag();
                        if(viewDef.containsKey("fieldname") && viewDef.containsKey("fieldtype")) {
                            E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                            E.fieldType = ((StringValue)viewDef.get("fieldtype")).toString();
                        } else {
                            E.fieldName = "not_used";
                        }
                        E.viewTag = (String)progBar.getTag();
                        progBar.setTag(E);
                        return progBar;
                    case TABS:
                        final LinearLayout tabs = new MobTabs(AppMgr.getInstance().getContext(), viewDef, p_page);
                        E.viewName = (String)tabs.getTag();
                        if(viewDef.containsKey("fieldname") && viewDef.containsKey("fieldtype")) {
                            E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                            E.fieldType = ((StringValue)viewDef.get("fieldtype")).toString();
                        } else {
                            E.fieldName = "not_used";
                        }
                        E.viewTag = (String)tabs.getTag();
                        tabs.setTag(E);
                        return tabs;
                    // Unknown view types continue the key scan; since only one key is "viewType",
                    // the method then returns null.
                    default:
                        continue;
                }
                PageNavigator.dataTransferEnabled = true;
                MobLabelView labelV = new MobLabelView(AppMgr.getInstance().getContext(), viewDef, p_page, true);
                E.viewName = (String)labelV.getTag();
                if(viewDef.containsKey("autocapitalizationType")) {
                    E.autoCapitalization = PageUtils.getFormValue(viewDef, "autocapitalizationType");
                }
                // A fieldname binds as TEXT after substitution through PlaceholderResolver or,
                // failing that, placeholder resolution against the page data.
                if(viewDef.containsKey("fieldname")) {
                    E.fieldName = ((StringValue)viewDef.get("fieldname")).toString();
                    E.fieldType = "TEXT";
                    if(E.fieldName != null && PlaceholderResolver.isSubstitutable(E.fieldName)) {
                        E.fieldName = PlaceholderResolver.resolve(E.fieldName, viewDef);
                    } else if(E.fieldName != null && PageUtils.containsDatePlaceholder(E.fieldName)) {
                        E.fieldName = PageUtils.resolveValue(p_page.getPageData(), E.fieldName, null);
                    }
                } else {
                    // Without a fieldname, the key starts as the label's shown text, with the
                    // definition's "text" as the alternative. It then goes through substitution
                    // and, when bracketed, a page-definition lookup of the bare key.
                    String key1 = labelV.textView.getText() + "";
                    String key2 = PageUtils.getFormValue(viewDef, "text");
                    if(key1 == "" && key2 != null) {
                        key1 = key2;
                    }
                    E.viewName = key1;
                    if(PlaceholderResolver.isSubstitutable(key1)) {
                        key1 = PlaceholderResolver.resolve(key1, null);
                    }
                    if(PageUtils.containsDatePlaceholder(key1)) {
                        String tempFieldName = key1.replace("[", "").replace("]", "");
                        if(p_pageDef.containsKey(tempFieldName)) {
                            E.fieldName = tempFieldName;
                            E.fieldType = PageUtils.getFormValue(p_pageDef, tempFieldName);
                        } else {
                            E.fieldName = "";
                        }
                    } else if(key1 != null && !PageUtils.containsDatePlaceholder(key1)) {
                        E.fieldName = key1;
                    } else {
                        E.fieldName = "";
                    }
                }
                // A field name that is empty after the first pass is derived again from the label
                // text by the same rules; E.fieldName must be non-null here.
                if(E.fieldName.equalsIgnoreCase("")) {
                    String key1 = labelV.textView.getText() + "";
                    String key2 = PageUtils.getFormValue(viewDef, "text");
                    if(key1 == "" && key2 != null) {
                        key1 = key2;
                    }
                    E.viewName = key1;
                    if(PlaceholderResolver.isSubstitutable(key1)) {
                        key1 = PlaceholderResolver.resolve(key1, null);
                    }
                    if(PageUtils.containsDatePlaceholder(key1)) {
                        String tempFieldName = key1.replace("[", "").replace("]", "");
                        if(p_pageDef.containsKey(tempFieldName)) {
                            E.fieldName = tempFieldName;
                            E.fieldType = PageUtils.getFormValue(p_pageDef, tempFieldName);
                        } else {
                            E.fieldName = "";
                        }
                    } else if(key1 != null && !PageUtils.containsDatePlaceholder(key1)) {
                        E.fieldName = key1;
                    } else {
                        E.fieldName = "";
                    }
                }
                // As for the other controls, the label's string tag moves into E.viewTag before E
                // becomes the tag.
                E.viewTag = (String)labelV.getTag();
                labelV.setTag(E);
                return labelV;
            }
        }
        return null;
    }

    /**
     * Builds a full-width, one-pixel-tall black ImageView used between rows.
     */
    public static ImageView createSeparatorView() {
        ImageView separatorView = new ImageView(AppMgr.getInstance().getContext());
        separatorView.setBackgroundColor(Color.BLACK);
        LinearLayout.LayoutParams separatorViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, 1);
        separatorView.setLayoutParams(separatorViewLayoutParams);
        return separatorView;
    }

    /**
     * Reads a cursor row in single-record mode, so tableRowIdColumn can supply the rowid.
     */
    public static JsonObject readCursorRow(Cursor cursor, JsonObject pageDef, String tableRowIdColumn) {
        return readCursorRecord(cursor, pageDef, tableRowIdColumn, false);
    }

    /**
     * Converts the cursor's current row into a record keyed by column name. The page definition
     * gives each column's type, and columns it lacks are treated as TEXT. A column whose value
     * does not suit its type keeps the empty string set first. In list mode, untyped numeric text
     * is normalised and tableRowIdColumn is not used.
     */
    @SuppressLint("Range")
    public static JsonObject readCursorRecord(Cursor c, JsonObject pageDef, String tableRowIdColumn, boolean isListMode) {
        JsonObject pageData = new JsonObject();
        int nCols = c.getColumnCount();
        String colName;
        for(int i = 0; i < nCols; i++) {
            colName = c.getColumnName(i);
            // Every column first gets an empty string, so REAL, BOOLEAN and date columns that are
            // null keep "" in place of a missing key.
            pageData.put(colName, new StringValue(""));
            String dataType =null;
             if(!pageDef.containsKey(colName)){
                 dataType = "TEXT";
             }
            else{
                 dataType = PageUtils.getFormValue(pageDef, colName);

            }

            if(dataType != null) {
                if(dataType.equalsIgnoreCase("TEXT")) {
                    // Only in list mode, and only for columns absent from the page definition, is
                    // the text tested for being numeric; a null string makes parseDouble throw and
                    // counts as not numeric.
                    if(isListMode && !pageDef.containsKey(colName)) {
                        boolean isNumeric = false;
                        try {
                            Double num = Double.parseDouble(c.getString(i));
                            isNumeric = true;
                        } catch(Exception e) {
                            LogUtil.debug("datatype exception", e.getMessage());
                        }
                        // For project names containing the tested text, numeric values keep only
                        // their whole part: "12.7" is read as 12.7 and stored as "12".
                        if(AppMgr.getInstance().getProjectName().toLowerCase().contains("acmeclient")) {
                            if(isNumeric) {
                                Double dVal = c.getDouble(i);
                                pageData.put(c.getColumnName(i), new StringValue(String.valueOf(dVal.longValue())));
                            } else {
                                String s = c.getString(i);
                                if(s == null) {
                                    s = "";
                                }
                                pageData.put(c.getColumnName(i), new StringValue(s));
                            }
                        } else {
                            if(isNumeric) {
                                // Other projects store the double's string form, so "5" becomes
                                // "5.0" and "12.7" stays "12.7".
                                pageData.put(c.getColumnName(i), new StringValue(String.valueOf(c.getDouble(i))));
                            } else {
                                String s = c.getString(i);
                                if(s == null) {
                                    s = "";
                                }
                                pageData.put(c.getColumnName(i), new StringValue(s));
                            }
                        }
                    } else {
                        // Columns defined as TEXT, and all TEXT columns outside list mode, keep
                        // the raw string, with null as "".
                        pageData.put(c.getColumnName(i), new StringValue((c.getString(i) != null) ? c.getString(i) : ""));
                    }
                } else if(dataType.equalsIgnoreCase("INTEGER")) {
                    // INTEGER columns store "" for null, the number 0 for an empty string, and
                    // otherwise a NumberValue parsed from the string.
                    if(c.isNull(i)) {
                        pageData.put(c.getColumnName(i), new StringValue(""));
                    } else if(c.getString(i).equalsIgnoreCase("")) {
                        pageData.put(c.getColumnName(i), new NumberValue("0"));
                    } else {
                        pageData.put(c.getColumnName(i), new NumberValue(c.getString(i)));
                    }
                } else if(dataType.equalsIgnoreCase("REAL") && !c.isNull(i)) {
                    if(c.getString(i) != null && !c.getString(i).trim().equalsIgnoreCase("")) {
                        pageData.put(c.getColumnName(i), new NumberValue(c.getDouble(i)));
                    }
                } else if(dataType.equalsIgnoreCase("BOOLEAN") && !c.isNull(i)) {
                    // BOOLEAN values are kept as numbers built from their string, so "1" and "0"
                    // stay numeric for switches and toggles.
                    pageData.put(c.getColumnName(i), new NumberValue(c.getString(i)));
                } else if((dataType.equalsIgnoreCase("DATE") || dataType.equalsIgnoreCase("TIMESTAMP") || dataType.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE") || dataType.equalsIgnoreCase("TIME")) && !c.isNull(i)) {
                    pageData.put(c.getColumnName(i), new StringValue((c.getString(i) != null) ? c.getString(i) : ""));
                } else {
                    // Only reached for types defined in the page definition, so the StringValue
                    // cast reads the type that was not recognised.
                    LogUtil.verbose("tracer", "not recognize map type: " + ((StringValue)pageDef.get(colName)).toString());
                    LogUtil.verbose("tracer", "not recognize sys colnamee : " + colName);
                }
            }
        }
        // A "rowid" column always supplies the record's rowid; the named row-id column is used
        // only outside list mode, when no rowid column exists and the name is not blank.
        if(c.getColumnIndex("rowid") >= 0) {
            pageData.put("rowid", new NumberValue(c.getString(c.getColumnIndex("rowid"))));
        } else if(!isListMode && !tableRowIdColumn.trim().equalsIgnoreCase("") && c.getColumnIndex(tableRowIdColumn) != -1) {
            pageData.put("rowid", new NumberValue(c.getString(c.getColumnIndex(tableRowIdColumn))));
        }
        return pageData;
    }

    /**
     * Downloads an image over HTTP, decodes it subsampled, scales it to the view's frame, caches
     * the scaled bitmap, and returns it as a drawable. Returns null when the stream does not
     * decode, and throws IOException when the connection or stream fails.
     */
    public static Drawable downloadImage(String mainURL, MobImageView imgView) throws IOException {
        URL url = new URL(mainURL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.connect();
        InputStream is = connection.getInputStream();
        Bitmap imgbmp = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize above 1 makes BitmapFactory decode a smaller bitmap, which keeps memory low
        // before the scale to frame size.
        options.inSampleSize = 6;
        options.inJustDecodeBounds = false;
        imgbmp = BitmapFactory.decodeStream(is, null, options);
        if(imgbmp != null) {
            // The cached bitmap is the frame-sized one, so later reads from the cache need no
            // further scaling.
            Bitmap resized = Bitmap.createScaledBitmap(imgbmp, imgView.getBaseProperties().getFrame().width, imgView.getBaseProperties().getFrame().height, false);
            saveBitmapToCache(resized, mainURL);
            return new BitmapDrawable(AppExeMain.getInstance().getResources(), resized);
        }
        return null;
    }

    /**
     * Reports whether the URL's host matches, ignoring case, the host of either the stored BaseURL
     * preference or AppMgr's base URL. Unparseable URLs, empty hosts and missing bases all give
     * false, and only that decides whether a token is attached.
     */
    private static boolean isServerUrl(String target) {
        String targetHost;
        try {
            targetHost = new URL(target).getHost();
        } catch (Exception e) {
            return false;
        }
        if(targetHost == null || targetHost.isEmpty()) {
            return false;
        }
        // Each base source is read in its own try block, so one failing lookup still leaves the
        // other to compare.
        String[] bases = new String[2];
        try {
            bases[0] = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "");
        } catch (Exception e) {
            bases[0] = null;
        }
        try {
            bases[1] = AppMgr.getInstance().getBaseUrl();
        } catch (Exception e) {
            bases[1] = null;
        }
        for(String base : bases) {
            if(base == null || base.isEmpty()) {
                continue;
            }
            try {
                // Only hosts are compared; scheme, port and path are ignored, so http and https
                // addresses on the same host both match.
                if(targetHost.equalsIgnoreCase(new URL(base).getHost())) {
                    return true;
                }
            } catch (Exception e) {
                // not a usable base address
            }
        }
        return false;
    }

    /**
     * Resolves key k against the row record: a placeholder is resolved and a plain key is looked
     * up. When that gives null, a placeholder is resolved against the page definition and a plain
     * key is returned as it is, so literal text that is not a field name shows unchanged.
     */
    private static String resolveValue(JsonObject p_pageDef, JsonObject objectWithValues, String k, ListItemData itemData) {
        String retValue = null;
        String str = null;
        if(PageUtils.containsDatePlaceholder(k)) {
            retValue = PageUtils.resolveValue(objectWithValues, k, null);
        } else {
            retValue = PageUtils.getFormValue(objectWithValues, k);
        }
        if(retValue != null) {
            str = retValue;
        } else {
            if(PageUtils.containsDatePlaceholder(k)) {
                str = PageUtils.resolveValue(p_pageDef, k, null);
            } else {
                // Returning the key itself is how labels with fixed text keep their text when
                // bound to a record.
                str = k;
            }
        }
        return str;
    }

    /**
     * Returns the typed display value of field p_fName when the page definition declares it and
     * getFieldValueByType gives a non-null result; otherwise returns the field name itself.
     */
    public static String resolveReference(JsonObject p_pageDef, JsonObject p_dataForField, String p_fName) {
        String fValue = null;
        String retStr = p_fName;
        if(p_pageDef.containsKey(p_fName)) {
            fValue = PageUtils.getFormValue(p_dataForField, p_fName);
            String temp = PageUtils.getFieldValueByType(p_pageDef, p_fName, fValue);
            if(temp != null) {
                retStr = temp;
            }
        }
        return retStr;
    }

    /**
     * Replaces each bracketed field name in src with its value from pageData, left to right:
     * "Total [amt] due" with amt "5" gives "Total 5 due". Each "[" needs a "]" after it, or the
     * negative array size throws.
     */
    public static String replaceBracketPlaceholders(String src, JsonObject pageData) {
        StringBuilder builder = new StringBuilder(src);
        // Each pass works on the first "[" and the first "]" and rebuilds src from the builder, so
        // the loop ends only when no "[" is left, and a value that contains "[" is processed
        // again.
        while(src.contains("[")) {
            int s = src.indexOf("[");
            int e = src.indexOf("]");
            char[] dest = new char[e - s + 1];
            src.getChars(s, e + 1, dest, 0);
            builder.delete(s, e + 1);
            String fieldName = new String(dest);
            fieldName = fieldName.replace("[", "");
            fieldName = fieldName.replace("]", "");
            // A null value is inserted as the text "null", since StringBuilder.insert writes null
            // strings that way.
            String strInBuilder = PageUtils.getFormValue(pageData, fieldName);
            builder.insert(s, strInBuilder);
            src = builder.toString();
        }
        return src;
    }

    /**
     * Writes the bitmap as a full-quality PNG into the app's private "imageDir", named after the
     * text after the last "/" of the URL. URLs ending in the same name share one file, and a write
     * failure is only logged.
     */
    static void saveBitmapToCache(Bitmap bitmap, String url) {
        ContextWrapper cw = new ContextWrapper(AppExeMain.getInstance());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
        File file = new File(directory, fileName);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            // Writing the bitmap to the output stream
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            fos.close();
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    public static void loadImageIntoView(ImageView imgView, String fileURL, int imgViewHeight, RelativeLayout.LayoutParams imParams) {
    // The icon is sized as a square of imgViewHeight on both sides, through PageUtils.floatToInt,
    // and pinned to the parent's left edge.
    RelativeLayout.LayoutParams imParamsnew = new RelativeLayout.LayoutParams(PageUtils.floatToInt(imgViewHeight),
                PageUtils.floatToInt(imgViewHeight));
    imParamsnew.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imgView.setLayoutParams(imParamsnew);
        Drawable d = null;
        FileInputStream ins;
        try {
            StringValue stringValue = new StringValue(fileURL);
            // The local copy named by ResourceCache.copyAsset is tried first; a decoded drawable
            // is shown, and a file that will not decode hides the view.
            ins = AppMgr.getInstance().getContext().openFileInput(ResourceCache.getInstance().copyAsset(stringValue, true).toString());
            d = Drawable.createFromStream(ins, "src");

            if(d != null) {
                imgView.setImageDrawable(d);
            } else {
                imgView.setVisibility(View.GONE);
            }
        } catch (final FileNotFoundException fe) {
            try {
                if(fileURL.equalsIgnoreCase("empty") || fileURL.equalsIgnoreCase("")) {
                    ;
                }
                // A missing local file falls back to a server download: BaseURL, then the apiURL
                // segment when hasExternalStorage is set, then "/images/" and the file name.
                StringBuilder getURL = new StringBuilder();
                getURL.append(AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", ""));
                if(AppExeMain.hasExternalStorage) {
                    getURL.append("/" + ConfigUtils.getValue("MobServer", "apiURL"));
                }
                getURL.append("/images/");
                getURL.append(fileURL);
                try {
                    // A leading "http:" is switched to "https:"; the token, fetched only with
                    // hasExternalStorage set, goes in the jwt-token query parameter.
                    final String httpsUrl = getURL.toString().startsWith("http:") ? getURL.toString().replace("http:", "https:") : getURL.toString();

                    final String token = AppExeMain.hasExternalStorage ? TokenFetcher.getToken() : null;
                    String url = httpsUrl + (token != null ? "?jwt-token=" + token : "");
                    Glide.with(AppExeMain.getInstance())
                            .load(url)
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                            .into(imgView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Sets the left and right labels of a contact-form row from the density-scaled font size. At
     * 320 dpi a font size of 40 gives the left label 40 x 0.3 / 2 = 6sp, at 160 dpi 12sp, and at
     * 120 dpi 16sp. Null or empty text leaves a label unchanged.
     */
    public static void setContactFormLabels(RelativeLayout itemView, String labelLeftText, String labelRightText, int labelFontSize) {
        TextView txtView = null;
        LinearLayout linearLayout = (LinearLayout)itemView.findViewById(R.id.linearContent);
        if(labelLeftText != null && labelLeftText.length() > 0) {
            txtView = (TextView)linearLayout.findViewById(R.id.row_contactform_LeftLabel);
            if(txtView != null) {
                // 160 dpi is Android's baseline density; denser screens halve the factor, and
                // lower ones use a larger factor.
                if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi > 160) {
                    txtView.setTextSize(labelFontSize * 0.3f / 2);
                } else if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi == 160) {
                    txtView.setTextSize(labelFontSize * 0.3f);
                } else if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi < 160) {
                    txtView.setTextSize(labelFontSize * 0.4f);
                }
                txtView.setText(labelLeftText);
            }
        }
        // txtView now points at the right label whether or not right text is given, so the padding
        // rule below always applies to the right label.
        txtView = (TextView)linearLayout.findViewById(R.id.row_contactform_RightLabel);
        if(labelRightText != null && labelRightText.length() > 0) {
            if(txtView != null) {
                if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi > 160) {
                    txtView.setTextSize(labelFontSize * 0.25f / 2);
                } else if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi == 160) {
                    txtView.setTextSize(labelFontSize * 0.25f);
                } else if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi < 160) {
                    txtView.setTextSize(labelFontSize * 0.3f);
                }
                txtView.setText(labelRightText);
            }
        }
        // A null left text, not an empty one, gives the right label wider left padding.
        if(txtView != null && labelLeftText == null) {
            txtView.setPadding(55, 20, 20, 20);
        }
    }

    /**
     * Fills a default row: the icon loads through loadImageIntoView at labelFontSize pixels square
     * or is removed, and the label is sized by density, kept to one line, black, and placed right
     * of the icon. The row must contain a rowIcon view, because it is used without a null check.
     */
    public static void setDefaultRowLabels(RelativeLayout itemView, String labelText, String iconName, int labelFontSize) {
        TextView txtView = null;
        ImageView imageViewIcon = (ImageView)itemView.findViewById(R.id.rowIcon);
        // GONE removes the icon from the layout, so the label positioned right of it moves to the
        // left.
        if(iconName != null && iconName.length() > 0) {
            loadImageIntoView(imageViewIcon, iconName, labelFontSize, null);
        } else {
            imageViewIcon.setVisibility(View.GONE);
        }
        txtView = (TextView)itemView.findViewById(R.id.row_default_label);
        if(labelText != null && labelText.length() > 0) {
            if(txtView != null) {
                txtView.setTextSize(0.3f * labelFontSize);
                if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi > 160) {
                    txtView.setTextSize(0.3f * labelFontSize / 2);
                } else if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi == 160) {
                    txtView.setTextSize(0.3f * labelFontSize);
                } else if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi < 160) {
                    txtView.setTextSize(0.4f * labelFontSize);
                }
                txtView.setEllipsize(TextUtils.TruncateAt.END);
                txtView.setSingleLine();
                txtView.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams llpTxtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                llpTxtParams.leftMargin = PageUtils.floatToInt(5);
                llpTxtParams.addRule(RelativeLayout.CENTER_VERTICAL);
                llpTxtParams.addRule(RelativeLayout.RIGHT_OF, R.id.rowIcon);
                txtView.setLayoutParams(llpTxtParams);
                txtView.setText(labelText);
            }
        }
    }

    /**
     * Fills a row with a left label, aligned to the parent's left and translated through AppMgr,
     * and a right label in the "right" container, which is not translated. Sizes follow the same
     * density factors as the contact-form labels; null or empty text leaves a label unchanged.
     */
    public static void setRightAlignedRowLabels(RelativeLayout itemView, String labelLeftText, String labelRightText, int labelFontSize) {
        RelativeLayout.LayoutParams llpContentParams;
        TextView ltxtView;
        TextView rtxtView = null;
        LinearLayout rightContainer = null;
        llpContentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout rl = (RelativeLayout)itemView.findViewById(R.id.rowContents);
        ltxtView = (TextView)rl.findViewById(R.id.row_rightaligned_LeftLabel);
        if(labelLeftText != null && labelLeftText.length() > 0) {
            if(ltxtView != null) {
                if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi > 160) {
                    ltxtView.setTextSize(labelFontSize * 0.3f / 2);
                } else if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi == 160) {
                    ltxtView.setTextSize(labelFontSize * 0.3f);
                } else if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi < 160) {
                    ltxtView.setTextSize(labelFontSize * 0.4f);
                }
                ltxtView.setEllipsize(TextUtils.TruncateAt.END);
                ltxtView.setSingleLine();
                ltxtView.setGravity(Gravity.LEFT);
                llpContentParams.leftMargin = PageUtils.floatToInt(5);
                llpContentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                llpContentParams.addRule(RelativeLayout.CENTER_VERTICAL);
                ltxtView.setLayoutParams(llpContentParams);
                // Only the left label is translated; the right label shows its text as passed in.
                ltxtView.setText(
                        AppMgr.getInstance().translate(labelLeftText)
                );
            }
        }
        // The right container is optional; without it the right label is skipped.
        rightContainer = (LinearLayout)itemView.findViewById(R.id.right);
        if(rightContainer != null) {
            rtxtView = (TextView)rightContainer.findViewById(R.id.row_rightaligned_RightLabel);
        }
        if(labelRightText != null && labelRightText.length() > 0) {
            if(rtxtView != null) {
                if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi > 160) {
                    rtxtView.setTextSize(labelFontSize * 0.25f / 2);
                } else if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi == 160) {
                    rtxtView.setTextSize(labelFontSize * 0.25f);
                } else if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi < 160) {
                    rtxtView.setTextSize(labelFontSize * 0.3f);
                }
                rtxtView.setPadding(5, 5, 20, 5);
                rtxtView.setEllipsize(TextUtils.TruncateAt.END);
                rtxtView.setSingleLine();
                rtxtView.setGravity(Gravity.CENTER_VERTICAL);
                rtxtView.setText(labelRightText);
            }
        }
    }

    /**
     * Fills a subtitle row: an icon, a main label to the right of it, and a smaller sub label
     * right of the icon and below the main label, aligned right. Null or empty texts leave their
     * labels unchanged.
     */
    public static void setSubtitleRowLabels(RelativeLayout itemView, String labelMainText, String labelSubText, String iconName, int labelFontSize) {
        TextView txtView = null;
        ImageView imageViewIcon = (ImageView)itemView.findViewById(R.id.rowIcon);
        if(iconName != null && iconName.length() > 0) {
            loadImageIntoView(imageViewIcon, iconName, labelFontSize, null);
        } else {
            // INVISIBLE keeps the icon's space, so both labels stay at the same indent whether or
            // not the row has an icon.
            imageViewIcon.setVisibility(View.INVISIBLE);
        }
        txtView = (TextView)itemView.findViewById(R.id.row_subtitle_MainLabel);
        if(labelMainText != null && labelMainText.length() > 0) {
            if(txtView != null) {
                if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi > 160) {
                    txtView.setTextSize(labelFontSize * 0.3f / 2);
                } else if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi == 160) {
                    txtView.setTextSize(labelFontSize * 0.3f);
                } else if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi < 160) {
                    txtView.setTextSize(labelFontSize * 0.4f);
                }
                txtView.setEllipsize(TextUtils.TruncateAt.END);
                txtView.setSingleLine();
                txtView.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams llpTxtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                llpTxtParams.leftMargin = PageUtils.floatToInt(5);
                llpTxtParams.topMargin = PageUtils.floatToInt(5);
                llpTxtParams.addRule(RelativeLayout.RIGHT_OF, R.id.rowIcon);
                txtView.setLayoutParams(llpTxtParams);
                txtView.setText(labelMainText);
            }
        }
        txtView = (TextView)itemView.findViewById(R.id.row_subtitle_SubLabel);
        // The sub label uses smaller factors than the main label; at 160 dpi a font size of 40
        // gives 8sp, against 12sp for the main label.
        if(labelSubText != null && labelSubText.length() > 0) {
            if(txtView != null) {
                if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi > 160) {
                    txtView.setTextSize(labelFontSize * 0.2f / 2);
                } else if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi == 160) {
                    txtView.setTextSize(labelFontSize * 0.2f);
                } else if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi < 160) {
                    txtView.setTextSize(labelFontSize * 0.3f);
                }
                txtView.setEllipsize(TextUtils.TruncateAt.END);
                txtView.setSingleLine();
                txtView.setGravity(Gravity.RIGHT);
                txtView.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams llpTxtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                llpTxtParams.leftMargin = PageUtils.floatToInt(5);
                llpTxtParams.topMargin = PageUtils.floatToInt(5);
                llpTxtParams.addRule(RelativeLayout.RIGHT_OF, R.id.rowIcon);
                // BELOW the main label stacks the sub label, and RIGHT_OF the icon keeps it in
                // line with the main label's left edge.
                llpTxtParams.addRule(RelativeLayout.BELOW, R.id.row_subtitle_MainLabel);
                txtView.setLayoutParams(llpTxtParams);
                txtView.setText(labelSubText);
            }
        }
    }
}
