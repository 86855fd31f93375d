/*
 * Renders one label from a JSON property object as a LinearLayout holding a single TextView. The
 * constructor copies the JSON into fields, applies per-name overrides from the shared MobGadget
 * lists, and then builds the formatters, background, typeface, padding and optional link behaviour
 * from those fields. The main path is applyValue. Text goes through placeholder resolution, number
 * or date formatting and a fixed chain of @@ functions, then translation. It is then shown and
 * written back into the page data under the label's name. New values arrive through a
 * PlaceholderResolver callback, through the BaseProperties value listener, or through appendText,
 * and all three end in applyValue.
 */
package com.beldevio.android.appexe.UIParts;

import com.google.common.collect.ListMultimap;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import properties.PropertyReader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.microsoft.intune.mam.client.widget.MAMTextView;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import app.state.PlaceholderResolver;
import app.state.ValueCallback;
import app.sound.ImageLoader;
import pages.ScreenAdapter;

import format.DateFormatter;
import format.NumberFormatter;


import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class used to display label type of UI component in AppExe mobile app
 */
public class MobLabelView extends LinearLayout {
    public int status = 0;
    private BaseProperties baseProperties;

    public TextView textView;
    private String name;
    private PageContext page;
    private String displayFormat;
    private String dateFormat;
    /**
     * Holds the sentinel "FormatNotSet" until the JSON or a MobGadget override supplies a value,
     * and is passed as-is to the NumberFormatter.
     */
    private String numberFormat = "FormatNotSet";
    /**
     * Only "LinkLabel", compared case-insensitively, changes behaviour: it keeps multi-line text
     * and enables the link click handling. Any other value gives a plain single-line label.
     */
    private String viewType = "Label";
    // opens the link in a browser and runs the actions registered for this label
    View.OnClickListener linkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!link.startsWith("http://") && !link.startsWith("https://")) {
                link = "http://" + link;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            AppExeMain.getInstance().startActivity(intent);
            // Event keys have the form name$suffix. Only the part before the first '$' is compared
            // with this label's name, ignoring case, so "lblHelp$tap" matches a label named
            // "LBLHELP". Every ActionList stored under a matching key is run with argument 2,
            // after the browser intent has been started.
            ListMultimap<String, ActionList> actions = MobGadget.gadgetEvents;
            if (actions != null) {
                for (String key : actions.keySet()) {
                    String[] keyParts = key.split("\\$");
                    if (name.equalsIgnoreCase(keyParts[0])) {
                        for (ActionList action : MobGadget.gadgetEvents.get(key)) {
                            ActionMgr.getInstance().runActions(action, 2);
                        }
                    }
                }
            }
        }
    };
    /**
     * Filled only when textShadow is enabled, so it stays null for labels without a shadow.
     */
    DisplayMetrics displayMetrics;
    /**
     * Stays null unless the label's text contains substitutable or date placeholders, because
     * initVariable creates it only in that case.
     */
    private PlaceholderResolver variable;
    private String numberDataType = "FormatNotSet";
    private String numDisplayFormat = "FormatNotSet";
    private String dateStyle = "FormatNotSet";
    /**
     * When non-null, it makes initDateFormatter build a "custom" formatter instead of one from
     * dateStyle. It is also the pattern that applyValue passes to convert.
     */
    private String customDateFormat = null;
    private String dateDataType;
    private float rotation;
    /**
     * Only the sign matters: a value of zero or below makes updateBackground treat the border as
     * invisible and skip the stroke layers.
     */
    private double borderAlpha;
    private int borderWidth;
    private int borderColor;
    /**
     * Read from the alpha entry of the backgroundColor JSON and kept apart from backgroundColor,
     * which comes from PropertyReader.
     */
    private int backgroundAlpha;
    private int backgroundColor;
    private NumberFormatter numberFormatter;
    private DateFormatter dateFormatter;
    private UIAttributes.Font font;
    private String textAlignment;
    public String elementId;
    private JsonObject properties;
    public Context context;
    private String link = "";
    /**
     * These two hold the strings "true" or "false". The constructor combines them into one
     * Typeface style, comparing without regard to case.
     */
    private String fontWeight = "false";
    private String fontStyle = "false";
    private String fontName;
    /**
     * When true, the placeholder callback applies a value even while page data transfer is
     * enabled. The callback resets the flag after that one use.
     */
    public boolean editing = false;
    /**
     * Kept unscaled. updateBackground scales it by the page frame height each time it rebuilds the
     * drawable.
     */
    private int cornerRadius = 0;
    // when false, clicks on the label are consumed by an empty listener
    private boolean interactive = false;

    /**
     * This constructor used to create a new MobLabelView based on json object based on Context
     *
     * @param context context value for MobLabelView
     * @param js properties of the label
     * @param p page containing the label
     * @param interactive whether clicks may pass through the label
     */

    public MobLabelView(Context context, JsonObject js, PageContext p, boolean interactive) {
        super(context);
        this.interactive = interactive;
        properties = js;
        page = p;
        // Stores the context that the superclass received, which is the constructor argument, for
        // callers that read the public field.
        this.context = getContext();
        baseProperties = new BaseProperties(p);
        MobUIProperty.loadBaseProperties(baseProperties, js, 1);
        name = PropertyReader.getName(js);
        elementId = name;
        // The view id comes from the label name, so two labels with the same name get the same id.
        setId(PageUtils.getViewId(name));
        // A non-blank displayFormat is what allows the number and date formatters, and the format
        // fields in setProperties, to be set at all. Without it the label shows text unformatted.
        if (js.containsKey("displayFormat")) {
            displayFormat = js.get("displayFormat").toString();

        }

        if (js.containsKey("viewType")) {
            viewType = PageUtils.getFormValue(js, "viewType");
        }
        // Read whether or not the key exists. A null result sends applyValue down its general
        // branch. "custom" and any other value select the date-pattern branches.
        dateFormat = PageUtils.getFormValue(js, "dateFormat");

        // viewType must already be set here, because initTextView checks it for LinkLabel.
        initTextView(p);
        initVariable(js, p);

        // setProperties fills the colour, border, font and format fields. The formatter set-up and
        // updateBackground calls below read those fields, so they must come after it.
        setProperties(js);

        initNumberFormatter();
        initDateFormatter();
        updateBackground();
        // fontName must be set before any setTypeFace call, because the typeface lookup uses it.
        // It defaults to "system" when the font object has no fontName.
        fontName = "system";
        if (((JsonObject) js.get("font")).containsKey("fontWeight")) {
            fontWeight = PageUtils.getFormValue((JsonObject) js.get("font"), "fontWeight");
        }
        if (((JsonObject) js.get("font")).containsKey("fontStyle")) {
            fontStyle = PageUtils.getFormValue((JsonObject) js.get("font"), "fontStyle");
        }
        if (((JsonObject) js.get("font")).containsKey("fontName")) {
            fontName = PageUtils.getFormValue((JsonObject) js.get("font"), "fontName");
        }
        // Maps the two flags to a style. For example, weight "true" with style "false" gives BOLD,
        // and both "true" give BOLD_ITALIC. Any value other than true or false matches no branch
        // and leaves the default typeface.
        if (fontWeight.equalsIgnoreCase("true") && fontStyle.equalsIgnoreCase("false")) {
            setTypeFace(Typeface.BOLD);
        } else if (fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("true")) {
            setTypeFace(Typeface.ITALIC);
        } else if (fontWeight.equalsIgnoreCase("true") && fontStyle.equalsIgnoreCase("true")) {
            setTypeFace(Typeface.BOLD_ITALIC);
        } else if (fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("false")) {
            setTypeFace(Typeface.NORMAL);
        }
        // Runs after the typeface is set, so the scaled font measurement in applyTextLayout sees
        // the final style.
        applyTextLayout();
        registerValueListener();
        addView(textView);
        // While page data transfer is enabled, the initial text is not applied here. The value is
        // left to the listeners registered above.
        if (!PageNavigator.dataTransferEnabled) {
            applyInitialText(js, p);
        }
        baseProperties.applyHiddenState(this, js);
        setpadding(js);
        // Scrolling movement is attached only when the TextView already reports more than one line
        // at this point.
        if (textView.getLineCount() > 1)
            textView.setMovementMethod(new ScrollingMovementMethod());
        if (viewType.equalsIgnoreCase("LinkLabel")) {
            this.setFocusable(true);
            this.setClickable(true);
            textView.setClickable(true);
            textView.setFocusable(true);
            if (js.containsKey("link")) {
                link = PageUtils.getFormValue(js, "link");
            }
            // Placeholders in the link are resolved against the label's own JSON. Otherwise, a
            // date placeholder is resolved from the page data. The resolved link is fixed at
            // construction time.
            if (link != null && PlaceholderResolver.isSubstitutable(link)) {
                link = PlaceholderResolver.resolve(link, js);
            } else if (link != null && PageUtils.containsDatePlaceholder(link)) {
                link = PageUtils.resolveValue(p.getPageData(), link, null);
            }
            // function for link Launch
            textView.setOnClickListener(linkClickListener);
        }
        String underline = PageUtils.getFormValue(js, "underline");
        if (js.containsKey("underline") && underline.equalsIgnoreCase("true")) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        String strikeout = PageUtils.getFormValue(js, "strikeout");
        if (js.containsKey("strikeout") && strikeout.equalsIgnoreCase("true")) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // The frame rotation from setProperties is passed to View.setRotation, which takes degrees
        // and turns the whole container.
        this.setRotation(rotation);
   try {
    if (js.containsKey("textShadow") && PageUtils.getFormValue(js, "textShadow").equalsIgnoreCase("true")) {
            // The shadow scales with screen density: y = densityDpi / 160. For example, 480 dpi
            // gives y = 3, so both offsets are 9 and the blur radius is 12. The colour is
            // font.fontStyle, which holds a colour value (black in the default font). Any failure
            // is logged and leaves the label without a shadow.
            displayMetrics = AppExeMain.getInstance().getResources().getDisplayMetrics();
            float y = (float) displayMetrics.densityDpi / ((float) 160);
            float density = y * 3.0f;
            float radius = 4.0f * y;
            textView.setShadowLayer(radius, density, density, font.fontStyle);
        }
   }
   catch(Exception e){
       LogUtil.logException(e);

   }
    }

    private void initTextView(PageContext p) {
        // Both the container and the TextView fill their parent, so the label's size comes from
        // the layout parameters its parent later assigns.
        setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setFocusable(false);
        setClickable(false);
        // Attaching a listener makes a View clickable again, so a non-interactive label consumes
        // taps with this empty handler. Taps then do not reach views behind it. An interactive
        // label stays non-clickable, so taps pass through.
        if(!interactive){
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        // The TextView is built with AppMgr's context rather than this view's context.
        textView = new MAMTextView(AppMgr.getInstance().getContext());
        textView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setClickable(false);
        textView.setFocusable(false);
        textView.setEnabled(true);
        // A transparent background lets the container's drawable from updateBackground, including
        // its border and corners, show through the text area.
        textView.setBackgroundColor(Color.TRANSPARENT);
        if (viewType.equalsIgnoreCase("LinkLabel")) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void initVariable(JsonObject js, PageContext p) {
        String text = PageUtils.getFormValue(js, "text");
        // Only text with date or substitutable placeholders is bound. The page records a mapping
        // from the label name to the raw template, and the resolver calls back with each new
        // value.
        if (text != null && (PageUtils.containsDatePlaceholder(text) || PlaceholderResolver.isSubstitutable(text))) {
            p.addVariableMapping(name, text);
            ValueCallback receiver =
                    new ValueCallback() {
                        @Override
                        public void onValue(String value) {
                            // Null values are ignored. Other values are shown only when data
                            // transfer is disabled, or when editing was set for a single pass.
                            if (value == null) return;
                            if (!PageNavigator.dataTransferEnabled || editing) {
                                applyValue(value, page);
                                baseProperties.setLabel(value);
                                editing = false;
                            }
                        }
                    };
            variable = new PlaceholderResolver(text, receiver);
        }
    }


    private void updateBackground() {

        Drawable gradientDrawable = null;
        // The corner radius is scaled by the page frame. A radius of zero or below gives a square
        // flat colour in the no-border case.
        float hRadius = ScreenAdapter.getInstance().scaleHeightByFrame(cornerRadius, page.getFrame());
        // A border counts as invisible when either its width or its alpha is zero or below. The
        // label then gets either a rounded single-colour gradient or a plain background colour,
        // which returns immediately without the ImageLoader call.
        if (borderWidth <= 0 || borderAlpha <= 0) {
            if (backgroundAlpha > 0 && borderWidth == 0) {
                if (hRadius > 0) {
                    int[] background_colors = {backgroundColor, backgroundColor, backgroundColor};
                    GradientDrawable rectangle =
                            new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, background_colors);
                    gradientDrawable = rectangle;
                    rectangle.setCornerRadius(hRadius);
                } else {
                    setBackgroundColor(backgroundColor);
                    return;
                }
            } else
                if (hRadius > 0) {
                    int[] background_colors = {backgroundColor, backgroundColor, backgroundColor};

                    GradientDrawable rectangle =
                            new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, background_colors);
                    gradientDrawable = rectangle;
                    rectangle.setCornerRadius(hRadius);
                } else {
                    setBackgroundColor(backgroundColor);
                    return;
                }

        } else {
            // With a visible border, three layers are stacked. The bottom is a rounded shape
            // stroked in borderColor. The middle is the background, inset by borderWidth on every
            // side. The top is transparent. For example, borderWidth 2 leaves a 2-pixel stroke
            // visible around the fill.
            int[] background_colors = {backgroundColor, backgroundColor, backgroundColor};

            GradientDrawable bgShape =
                    new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, background_colors);
            GradientDrawable shape = new GradientDrawable();
            int[] border_colors = {Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT};
            GradientDrawable bdShape =
                    new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, border_colors);

            bgShape.setCornerRadius(hRadius);
            shape.setCornerRadius(hRadius);
            shape.setSize(borderWidth, borderWidth);
            shape.setStroke(borderWidth, borderColor);
            Drawable[] layers = new Drawable[3];
            layers[0] = shape;

            InsetDrawable inset =
                    new InsetDrawable(bgShape, borderWidth, borderWidth, borderWidth, borderWidth);

            layers[1] = inset;
            layers[2] = bdShape;
            // Container padding equal to the border width keeps the TextView inside the stroke.
            // This padding is set only on this branch.
            setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            gradientDrawable = layerDrawable;
        }
        // Every drawable built here, rounded or layered, is applied through
        // ImageLoader.showOnUiThread with this view.
        ImageLoader.showOnUiThread(this, gradientDrawable);
    }

    private void initDateFormatter() {
        // A formatter exists only with a non-blank displayFormat. It is "custom" when
        // customDateFormat was set and otherwise built from dateStyle. When it is null, applyValue
        // skips the date-formatting branches that test for it.
        if (displayFormat != null && !displayFormat.trim().equalsIgnoreCase("")) {
            if (customDateFormat != null) {
                dateFormatter =
                        new DateFormatter(customDateFormat, "custom");
            } else {
                dateFormatter =
                        new DateFormatter(dateStyle, "date");
            }
        }
    }

    // apply font,color, alignment etc to textview//
    private void applyTextLayout() {
        if (!viewType.equalsIgnoreCase("LinkLabel")) {
            // Non-link labels are forced onto one line. LinkLabel text may wrap, which the
            // constructor's line-count check relies on for scrolling.
            textView.setSingleLine(true);
        }
        // The font size is scaled to the label frame height, using the text currently in the
        // TextView.
        PageUtils.applyScaledFont(this, font, baseProperties.getFrame().height,
                textView.getText().toString());
        // textAlignment is applied only when it is set and MobGadget.objectNames exists.
        // applyGravity then replaces this gravity with the verticalAlignment flags, because
        // setGravity does not merge.
        if (MobGadget.objectNames != null && textAlignment != null) {
            if (textAlignment.equalsIgnoreCase("RIGHT")) {
                textView.setGravity(Gravity.RIGHT);
            } else if (textAlignment.equalsIgnoreCase("LEFT")) {
                textView.setGravity(Gravity.LEFT);
            } else if (textAlignment.equalsIgnoreCase("CENTER") || textAlignment.equalsIgnoreCase("middle")) {
                textView.setGravity(Gravity.CENTER);
            } else if (textAlignment.equalsIgnoreCase("BOTTOM")) {
                textView.setGravity(Gravity.BOTTOM );
            }
        }
        applyGravity();
    }

    private void initNumberFormatter() {
        if (displayFormat != null && !displayFormat.trim().equalsIgnoreCase("")) {
            // Built only with a non-blank displayFormat. Each of its three inputs is still
            // "FormatNotSet" unless the JSON or a MobGadget override replaced it.
            numberFormatter =
                    new NumberFormatter(
                            numberFormat, numberDataType, numDisplayFormat);
        }
    }

    private void applyGravity() {
        // font.lineSpacing holds gravity flags parsed from verticalAlignment, with Gravity.LEFT as
        // the default, not a spacing amount.
        textView.setGravity(font.lineSpacing);
    }

    private void applyInitialText(JsonObject js, PageContext p) {
        String initText = PropertyReader.getText(js);
        // Both null and empty text are skipped, so the TextView stays empty and page data is not
        // written at construction.
        if (initText != null) {
            if (initText.length() > 0) {
                applyValue(initText, p);
            }
        }
    }

    // register value listener
    private void registerValueListener() {
        baseProperties.setValueListener(
                new BaseProperties.mainValueListener() {
                    @Override
                    public int resolve(PageContext page, Object value) {
                        // Returns -1 when the value is null or is not a String (the cast failure
                        // is caught), or when placeholder resolution yields null. Otherwise it
                        // returns 1, whatever applyValue reports.
                        if (value == null) {
                            return -1;
                        }
                        String strVal = null;
                        try {
                            strVal = (String) value;
                        }
                        catch (Exception e) {
                            return -1;
                        }
                        // Placeholders are resolved against the label's own JSON before display.
                        if (PlaceholderResolver.isSubstitutable(strVal)) {
                            strVal = PlaceholderResolver.resolve(strVal, properties);
                        }
                        if (strVal == null) {
                            return -1;
                        }
                        // Text containing "JSON" is cut down to the part between the first '{' and
                        // the next '}', which is then wrapped in braces again. For example,
                        // "JSON{a:1}x" becomes "{a:1}".
                        if (strVal.contains("JSON")) {
                            strVal = strVal.split("\\{")[1];
                            strVal = strVal.split("\\}")[0];
                            strVal = "{" + strVal + "}";
                            applyValue(strVal, page);
                        }
                        applyValue(strVal, page);
                        return 1;
                    }
                });
    }

    private void setProperties(JsonObject js) {
        if (js.containsKey("backgroundColor")) {
            // The alpha is read directly from the nested backgroundColor object as a NumberValue.
            // updateBackground later checks it for being above zero.
            backgroundAlpha =
                    ((NumberValue) ((JsonObject) js.get("backgroundColor")).get("alpha")).intValue();
            backgroundColor = PropertyReader.getBackgroundColor(js,0);
        }
        if (js.containsKey("font")) {
            // Vertical alignment becomes gravity flags, computed with font.fontFamily as the
            // second argument. When verticalAlignment is absent, they default to Gravity.LEFT.
            font = PageUtils.parseFont((JsonObject) js.get("font"));
            font.lineSpacing =
                    js.containsKey("verticalAlignment")
                            ? PageUtils.parseGravityFlags(PageUtils.getFormValue(js, "verticalAlignment"), font.fontFamily)
                            : Gravity.LEFT;
        } else {
            // Default font when the JSON has none: size 12, black stored in fontStyle as a colour,
            // and left gravity.
            font = new UIAttributes.Font();
            font.fontName = "normal";
            font.fontSize = (float) 12;
            font.fontFamily = "center";
            font.lineSpacing = Gravity.LEFT;
            font.fontStyle = Color.BLACK;

        }

        if (js.containsKey("borderWeight")) {
            borderWidth = PropertyReader.getInt(js, "borderWeight");
        }
        if (js.containsKey("borderColor")) {
            // Border alpha is read as a double from the nested borderColor object. The colour
            // itself comes from PropertyReader.
            borderAlpha =
                    PropertyReader.readDouble(((JsonObject) js.get("borderColor")), "alpha");
          borderColor =
                  PropertyReader.getBorderColor(js, 0);
        }
        if (js.containsKey("cornerRadius")) {
            cornerRadius = PropertyReader.getInt(js, "cornerRadius");
        }
        JsonObject jsfont = null;
        if (js.containsKey("font")) {
            jsfont = (JsonObject) js.get("font");
        }

        if (jsfont != null && jsfont.containsKey("textAlignment")) {
            textAlignment = PageUtils.getFormValue(jsfont, "textAlignment");
        }
        // The number and date format fields are read from the JSON only when displayFormat is
        // non-blank. The MobGadget overrides below apply whether or not it is.
        if (displayFormat != null && !displayFormat.trim().equalsIgnoreCase("")) {
            if (js.containsKey("numberFormat")) {
                numberFormat = PropertyReader.readNumberFormat(js);
            }

            if (js.containsKey("numberDataType")) {
                numberDataType = PropertyReader.readNumberDataType(js);
            }

            if (js.containsKey("numDisplayFormat")) {
                numDisplayFormat = PropertyReader.readNumDisplayFormat(js);
            }

            if (js.containsKey("dateFormat")) {
                dateStyle = PropertyReader.readDateFormat(js);
            }
            // A custom pattern is taken only when the dateFormat field is non-null and dateStyle
            // holds a real value rather than the "FormatNotSet" sentinel.
            if (js.containsKey("customDateFormat") && dateFormat != null) {
                if (dateStyle.equalsIgnoreCase("formatnotset")) {
                } else {
                    customDateFormat = PropertyReader.readCustomDateFormat(js);
                    dateDataType = PageUtils.getFormValue(js, "dateDataType");
                }
            }
        }
        // objectNames, objectProperties and objectValues are parallel lists read at the same
        // index. Names may contain date placeholders, which are resolved from the page data first.
        // A later entry for the same property wins. For example, "lbl1", "numberFormat", "#,##0"
        // at one index replaces this label's numberFormat when it is named lbl1.
        if (MobGadget.objectNames != null) {
            for (int i = 0; i < MobGadget.objectNames.size(); i++) {
                String s = MobGadget.objectNames.get(i);
                if (PageUtils.containsDatePlaceholder(s)) {
                    s = PageUtils.resolveValue(page.getPageData(), s, null);
                }
                if (name.equalsIgnoreCase(s)) {
                    if ("numberFormat".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                        numberFormat = MobGadget.objectValues.get(i);
                    }
                    if ("numberDataType".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                        numberDataType = MobGadget.objectValues.get(i);
                    }
                    if ("numDisplayFormat".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                        numDisplayFormat = MobGadget.objectValues.get(i);
                    }
                    if ("dateFormat".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                        dateStyle = MobGadget.objectValues.get(i);
                    }
                    if ("customDateFormat".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                        customDateFormat = MobGadget.objectValues.get(i);
                    }
                    // Both verticalAlignment and font.textAlignment overrides go into
                    // textAlignment, which applyTextLayout reads. They do not change
                    // font.lineSpacing.
                    if ("verticalAlignment".equalsIgnoreCase(MobGadget.objectProperties.get(i)) ||
                            "font.textAlignment".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                        textAlignment = MobGadget.objectValues.get(i);
                    }
                }
            }
        }
        if (js.containsKey("frame")) {
            JsonObject jsframe = ((JsonObject) js.get("frame"));
            if (jsframe.containsKey("rotation")) {
                // The rotation is read from frame.rotation as a double and narrowed to float. The
                // constructor applies it later with setRotation.
                rotation = (float) ((NumberValue) jsframe.get("rotation")).doubleValue();
            }
        }
    }

    // Append text property or data value to current label
    public int appendText(String added, PageContext p) {
        // Appends to the text currently on screen and runs the result through the whole applyValue
        // pipeline. Placeholders or @@ functions in the added part are therefore evaluated, for
        // example "Total: " plus "5" gives "Total: 5". The method returns 1 whatever applyValue
        // reports.
        String txt = textView.getText().toString();
        if (txt == null) return -1;
        txt = txt.concat(added);
        applyValue(txt, p);
        return 1;
    }

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    public String getName() {
        return name;
    }


    public PlaceholderResolver getVariable() {
        return variable;
    }

    public int setBackgroundColorValue(int color) {
        // Replaces any rounded or bordered drawable with a flat colour. The stored colour is
        // reused the next time updateBackground or setBorderColor runs.
        backgroundColor = color;
        setBackgroundColor(backgroundColor);
        return 1;
    }

    // Set border color property value
    public int setBorderColor(int color) {
        // Rebuilds a square three-layer drawable. Unlike updateBackground, the border colour here
        // is the gradient fill of the bottom shape, and the background inset by borderWidth
        // uncovers it at the edges. For example, width 3 shows a 3-pixel band. Container padding
        // is not changed.
        borderColor = color;
        int[] background_colors = {backgroundColor, backgroundColor};

        GradientDrawable bgShape =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, background_colors);

        int[] border_colors = {borderColor, borderColor};
        GradientDrawable shape =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, border_colors);
        int[] transparent_colors = {Color.TRANSPARENT, Color.TRANSPARENT};
        GradientDrawable bdShape =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, transparent_colors);

        bgShape.setCornerRadius(0);
        shape.setCornerRadius(0);
        shape.setSize(borderWidth, borderWidth);
        Drawable[] layers = new Drawable[3];
        layers[0] = shape;

        InsetDrawable inset =
                new InsetDrawable(bgShape, borderWidth, borderWidth, borderWidth, borderWidth);

        layers[1] = inset;
        layers[2] = bdShape;
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        ImageLoader.showOnUiThread(this, layerDrawable);
        return 1;
    }

    // Do the rotate functionality on canvas
    @Override
    protected void onDraw(Canvas canvas) {
        // The canvas is rotated around the pivot from BaseProperties before anything is drawn.
        // This is separate from the View rotation that the constructor sets.
        canvas.rotate(
                baseProperties.getRotateSettings().angle,
                baseProperties.getRotateSettings().pivotX,
                baseProperties.getRotateSettings().pivotY);
        super.onDraw(canvas);
    }

    // Updating the current text view with other variables and formatter
    public int applyValue(String labelTxt, PageContext p) {
        // Despite its name, formatedDate holds any formatted result, numeric or date. When it is
        // non-null at the end, it replaces labelTxt for display unless the two are equal.
        String formatedDate = null;
        int res = 1;
        // The method returns -1 unless execution reaches the strikeout step below, where res is
        // copied into result. res itself drops to -1 whenever one of the later steps throws.
        int result = -1;
        // e.g 7.9E31 replace with 79000..
        try {
            // Scientific notation is expanded only when the text contains both "." and "E". For
            // example, "7.9E3" becomes "7900", while "1E5" is left as is. Text that is not a valid
            // number is only logged.
            if (labelTxt.contains(".")) {
                if (labelTxt.contains("E")) {
                    BigDecimal originalDecimal = new BigDecimal(labelTxt);
                    labelTxt = originalDecimal.toPlainString();
                }
            }
        } catch (Exception e) {
            LogUtil.debug("Label Exception", e.getMessage());
        }
        PageUtils pageUtils = new PageUtils();
        try {
            if (labelTxt != null) {
                // Date placeholders are resolved early, except in @@REGEXP_LIKE text. Bracketed
                // content containing a comma is left unresolved when the environment name contains
                // one of three fixed fragments. That rule repeats in every later resolution pass.
                if (PageUtils.containsDatePlaceholder(labelTxt) && !labelTxt.contains("@@REGEXP_LIKE")) {
                    if (labelTxt.contains("[") && labelTxt.contains("]")) {
                        String substringBetweenBracketsAndComma = labelTxt.substring(labelTxt.indexOf("[") + 1, labelTxt.indexOf("]"));
                        if (substringBetweenBracketsAndComma.contains(",") && (AppMgr.getInstance().getEnvironmentName().toLowerCase().contains("birla") || AppMgr.getInstance().getEnvironmentName().toLowerCase().contains("samp") || AppMgr.getInstance().getEnvironmentName().toLowerCase().contains("prepro"))) {
                        } else
                            labelTxt = PageUtils.resolveValue(p.getPageData(), labelTxt, null);
                    } else
                        labelTxt = PageUtils.resolveValue(
                                p.getPageData(), labelTxt, null);
                }
            }
            // A null dateFormat selects the general branch. Here, substitutable placeholders are
            // resolved against the label JSON first, and date placeholders are handled only when
            // no substitutable placeholder is present.
            if (dateFormat == null) {
                if (labelTxt != null && PlaceholderResolver.isSubstitutable(
                        labelTxt)) {
                    labelTxt =  PlaceholderResolver.resolve(labelTxt, properties);
                } else if ((labelTxt != null) && PageUtils.containsDatePlaceholder(labelTxt)) {
                    try {
                        if(!labelTxt.contains("@@REGEXP_LIKE")) {
                            if (labelTxt.contains("[") && labelTxt.contains("]")) {
                                String substringBetweenBracketsAndComma = labelTxt.substring(labelTxt.indexOf("[") + 1, labelTxt.indexOf("]"));
                                if (substringBetweenBracketsAndComma.contains(",") && (AppMgr.getInstance().getEnvironmentName().toLowerCase().contains("birla") || AppMgr.getInstance().getEnvironmentName().toLowerCase().contains("samp") || AppMgr.getInstance().getEnvironmentName().toLowerCase().contains("prepro"))) {
                                } else
                                    labelTxt = PageUtils.resolveValue(p.getPageData(), labelTxt, null);
                            } else
                                labelTxt = PageUtils.resolveValue(
                                        p.getPageData(), labelTxt, null);
                        }
                    } catch (Exception e) {
                    }
                }
                // The stored label is updated before formatting, so BaseProperties holds the
                // resolved but unformatted text if formatting fails.
                baseProperties.setLabel(labelTxt);
                // An enabled number formatter takes priority over date handling for non-empty
                // text. A result of "FormatError" stops the method at once with -1, leaving the
                // display and page data unchanged.
                if (numberFormatter != null && numberFormatter.isEnabled() && !labelTxt.equalsIgnoreCase("")) {
                    try {
                        formatedDate = numberFormatter.format(labelTxt);
                        if (formatedDate.equalsIgnoreCase("FormatError")) {
                            return -1;
                        }
                    } catch (Exception e) {
                        LogUtil.logException(e);
                        res =
                                -1;
                    }
                } else if (labelTxt.contains("-") || labelTxt.contains("/") || labelTxt.contains(":") || labelTxt.contains("__NOW__")) {
                    // For __NOW__ with an enabled formatter, a dateFormat from the label JSON that
                    // contains '-' or '/' is used directly with SimpleDateFormat. Upper-case Y and
                    // D are lowered first, so "DD-MM-YYYY" becomes "dd-MM-yyyy" and MM stays as
                    // month. In every case __NOW__ is replaced inline and formatedDate is cleared,
                    // so labelTxt is what gets displayed.
                    if (this.dateFormatter != null && this.dateFormatter.isEnabled() && labelTxt.contains("__NOW__")) {
                        if (properties.containsKey("dateFormat")) {
                            String dateFormat = PageUtils.getFormValue(properties, "dateFormat");
                            if (dateFormat!=null && (dateFormat.contains("-") || dateFormat.contains("/"))) {
                                String dd = "";
                                if (dateFormat.contains("Y") || dateFormat.contains("D")) {
                                    dd = dateFormat.replace("Y", "y").replace("D", "d");
                                } else {
                                    dd = dateFormat;
                                }
                                formatedDate = new SimpleDateFormat(dd, AppMgr.getInstance().getLocale()).format(new Date());
                            } else {
                                formatedDate = dateFormatter.format(DateFormatter.now());
                            }
                        } else {
                            formatedDate = dateFormatter.format(DateFormatter.now());
                        }
                        labelTxt = labelTxt.replace("__NOW__", formatedDate);
                        formatedDate = null;
                    } else if (dateFormatter != null && !dateFormatter.isEnabled() && labelTxt.contains("__NOW__") && !labelTxt.contains("@@")) {
                        labelTxt = labelTxt.replace("__NOW__", DateFormatter.now());
                    } else if (this.dateFormatter != null && this.dateFormatter.isEnabled() && !labelTxt.contains("__NOW__") && !labelTxt.contains("@@")) {
                        // Plain date-like text without __NOW__ or @@ is converted with the custom
                        // pattern and the dateDataType.
                        formatedDate = dateFormatter.convert(labelTxt, this.customDateFormat, dateDataType);
                        if (labelTxt.contentEquals("DATEFORMATERROR")) {
                            res = -1;
                        }
                    } else {
                        formatedDate = null;
                    }
                }
            } else if (dateFormat.equalsIgnoreCase("custom")) {
                // In "custom" mode, only text that is exactly "__NOW__" is formatted with the
                // formatter's own pattern. Other text first has @@PREV_DATE and @@NEXT_DATE
                // evaluated, and is converted only if it then looks like a date.
                if (labelTxt.equalsIgnoreCase("__NOW__")) {
                    formatedDate =
                            dateFormatter.formatter.format(new Date());

                } else {
                    res = -1;
                    try {
                        if (labelTxt.contains("@@PREV_DATE")) {
                            labelTxt = pageUtils.getPreviousDay(labelTxt);
                        }
                        res = 1;
                    } catch (Exception e3) {
                    }
                    try {
                        if (labelTxt.contains("@@NEXT_DATE")) {
                            labelTxt = pageUtils.getNextDay(labelTxt);
                        }
                    } catch (Exception e3) {
                        res = -1;
                    }
                    if (labelTxt.contains("-") || labelTxt.contains("/") || labelTxt.contains(":")) {
                        if (PlaceholderResolver.isSubstitutable(labelTxt)) {
                            labelTxt = PlaceholderResolver.resolve(labelTxt, null);
                        }
                        if (labelTxt != null && PageUtils.containsDatePlaceholder(labelTxt)) {
                            labelTxt = PageUtils.resolveValue(p.getPageData(), labelTxt, null);
                        }
                        formatedDate = dateFormatter.convert(labelTxt, customDateFormat, dateDataType);
                    } else if (labelTxt.contains("__NOW__")) {
                        labelTxt = labelTxt.replace("__NOW__", DateFormatter.now());
                    }
                }
            } else {
                // Any other dateFormat value is itself the target pattern for convert. A failure
                // leaves formatedDate null, so the resolved text is shown unformatted.
                try {
                    if (PlaceholderResolver.isSubstitutable(labelTxt)) {
                        labelTxt = PlaceholderResolver.resolve(labelTxt, null);
                    }
                    if (labelTxt != null && PageUtils.containsDatePlaceholder(labelTxt)) {
                        labelTxt =
                                PageUtils.resolveValue(
                                        p.getPageData(), labelTxt, null);
                    }
                    formatedDate = dateFormatter.convert(
                            labelTxt, dateFormat, dateDataType);
                } catch (Exception e) {
                    formatedDate = null;
                }
            }
        } catch (Exception e) {
            // Any exception in the formatting stage leads here. Formatting is dropped, and only
            // placeholder resolution is attempted before the function chain continues.
            formatedDate =
                    null;
            if (labelTxt != null && PlaceholderResolver.isSubstitutable(
                    labelTxt)) {
                labelTxt =
                        PlaceholderResolver.resolve(labelTxt, properties);
            } else if (labelTxt != null && PageUtils.containsDatePlaceholder(labelTxt) && !labelTxt.contains("@@REGEXP_LIKE")) {
                try {
                    if (labelTxt.contains("[") && labelTxt.contains("]")) {
                        String substringBetweenBracketsAndComma = labelTxt.substring(labelTxt.indexOf("[") + 1, labelTxt.indexOf("]"));
                        if (substringBetweenBracketsAndComma.contains(",") && (AppMgr.getInstance().getEnvironmentName().toLowerCase().contains("birla") || AppMgr.getInstance().getEnvironmentName().toLowerCase().contains("samp") || AppMgr.getInstance().getEnvironmentName().toLowerCase().contains("prepro"))) {
                        } else
                            labelTxt = PageUtils.resolveValue(
                                    p.getPageData(),
                                    labelTxt,
                                    null);
                    } else
                        labelTxt = PageUtils.resolveValue(
                                p.getPageData(),
                                labelTxt,
                                null);
                } catch (Exception e1) {
                }
            }
            baseProperties.setLabel(labelTxt);
        }
        try {
            // Trimming happens only when the label JSON has trim set to "true", and before the @@
            // functions run.
            if (properties.containsKey("trim") && PageUtils.getFormValue(properties, "trim").equalsIgnoreCase("true")) {
                labelTxt = labelTxt.trim();
            }
        } catch (Exception e) {
            res = -1;
        }

        try {
            if (properties.containsKey("autocapitalizationType")) {
                // The autocapitalizationType value is passed to PageUtils.setCurrentPage before
                // the text is resolved for this view class. Failures are ignored.
                PageUtils.setCurrentPage(PageUtils.getFormValue(properties, "autocapitalizationType"));
                labelTxt = PageUtils.resolveTextForView(MobLabelView.class, labelTxt, p);
            }

        } catch (Exception e) {
        }
        try {
            // From here, the @@ functions run in a fixed order, each on the output of the previous
            // one. A step that throws sets res to -1 and keeps the text as it was before that
            // step. Reordering these blocks changes results for nested expressions.
            if (labelTxt.contains("@@REGEXP_LIKE")) {
                labelTxt = "" + pageUtils.regexLike(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }

        try {
            if (labelTxt.contains("@@LOWER")) {
                labelTxt = pageUtils.lowerCase(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }
        try {
            if (labelTxt.contains("@@UPPER")) {
                // @@UPPER is handled by getParamValue, as it stands.
                labelTxt = pageUtils.getParamValue(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }
        try {
            if (labelTxt.contains("@@STRINGLENGTH")) {
                labelTxt = pageUtils.evalLength(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }
        try {
            if (labelTxt.contains("@@CHARINDEX")) {
                labelTxt = pageUtils.charIndex(labelTxt) + "";
            }
        } catch (Exception e) {
            res = -1;
        }

        try {
            if (labelTxt.contains("@@CHR")) {
                labelTxt = pageUtils.chr(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }
        try {
            if (labelTxt.contains("@@ASCII")) {
                labelTxt = pageUtils.charCode(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }

        try {
            if (labelTxt.contains("@@REPLACE")) {
                labelTxt = pageUtils.evalReplace(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }

        try {
            if (labelTxt.contains("@@SUBSTR")) {
                labelTxt = pageUtils.evalSubstring(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }
        try {
            if (labelTxt.contains("@@RPAD")) {
                labelTxt = pageUtils.pad(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }
        try {
            if (labelTxt.contains("@@CONCAT")) {
                labelTxt = pageUtils.unwrapConcat(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }
        try {
            // The date-part tokens are recognised in both upper and lower case, and any of them
            // sends the whole text through formatTemplate.
            if (labelTxt.contains("@@YEAR") || labelTxt.contains("@@year") || labelTxt.contains("@@MONTH") || labelTxt.contains("@@month")
                    || labelTxt.contains("@@DAY") || labelTxt.contains("@@day") || labelTxt.contains("@@HOUR") || labelTxt.contains("@@hour")
                    || labelTxt.contains("@@MINUTE") || labelTxt.contains("@@minute") || labelTxt.contains("@@SECOND") || labelTxt.contains("@@second")) {
                labelTxt = pageUtils.formatTemplate(labelTxt).toString();
            }
        } catch (Exception e) {
            res = -1;
        }
        try {
            if (labelTxt.contains("@@PREV_DATE")) {
                labelTxt = pageUtils.getPreviousDay(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }
        try {
            if (labelTxt.contains("@@NEXT_DATE")) {
                labelTxt = pageUtils.getNextDay(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }


        try {
            if (labelTxt.contains("@@DATEDIFF")) {
                labelTxt = pageUtils.dateDiff(labelTxt, p.getPageData()) + "";
            }
        } catch (Exception e) {
            res = -1;
        }

        try {
            if (labelTxt.contains("@@WEEK")) {
                labelTxt = pageUtils.weekOfDate(labelTxt) + "";
            }
        } catch (Exception e) {
            res = -1;
        }

        try {
            if (labelTxt.contains("@@DOW")) {
                labelTxt = pageUtils.getDayOfWeekIndex(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }
        try {
            if (labelTxt.contains("@@WOM")) {
                labelTxt = pageUtils.getWeekOfYear(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }
        try {
            if (labelTxt.contains("@@DOM")) {
                labelTxt = pageUtils.getDayOfWeekName(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }

        try {
            if (labelTxt.contains("@@MOD")) {
                labelTxt = pageUtils.mod(labelTxt);
            }
        } catch (Exception e) {
            res = -1;

        }
        try {
            if (labelTxt.contains("@@FLOOR")) {
                labelTxt = pageUtils.floor(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }
        try {
            if (labelTxt.contains("@@ENDOFMONTH")) {
                labelTxt = pageUtils.endOfMonth(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }
        try {
            if (labelTxt.contains("@@DATEADD")) {
                labelTxt = pageUtils.dateAdd(labelTxt);
            }
        } catch (Exception e) {
            res = -1;
        }
        try {
            String underline = PageUtils.getFormValue(properties, "underline");
            // Underline and strikethrough flags are ORed in again on every update, so repeating
            // them is harmless.
            if (properties.containsKey("underline") && underline.equalsIgnoreCase("true")) {
                textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        } catch (Exception e) {
            res = -1;
        }
        try {
            String strikeout = PageUtils.getFormValue(properties, "strikeout");
            if (properties.containsKey("strikeout") && strikeout.equalsIgnoreCase("true")) {
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            // result takes res only after the strikeout step succeeds. An exception in that step
            // leaves the return value at -1.
            result = res;
        } catch (Exception e) {
        }
        // A final placeholder pass catches placeholders that the @@ functions produced.
        if (PlaceholderResolver.isSubstitutable(labelTxt)) {
            labelTxt = PlaceholderResolver.resolve(labelTxt, properties);
        }


        // A final date-placeholder pass uses resolveFormula with the label JSON, under the same
        // bracket-and-comma rule as above. Failures leave the text unchanged.
        if (PageUtils.containsDatePlaceholder(labelTxt)) {
            try {
                if (labelTxt.contains("[") && labelTxt.contains("]")) {
                    String substringBetweenBracketsAndComma = labelTxt.substring(labelTxt.indexOf("[") + 1, labelTxt.indexOf("]"));
                    if (substringBetweenBracketsAndComma.contains(",") && (AppMgr.getInstance().getEnvironmentName().toLowerCase().contains("birla") || AppMgr.getInstance().getEnvironmentName().toLowerCase().contains("samp") || AppMgr.getInstance().getEnvironmentName().toLowerCase().contains("prepro"))) {
                    } else
                        labelTxt = PageUtils.resolveFormula(p.getPageData(), labelTxt, properties, false);
                } else
                    labelTxt = PageUtils.resolveFormula(p.getPageData(), labelTxt, properties, false);
            } catch (Exception e) {
            }
        }
        // The formatted value is displayed only when it differs from labelTxt. Otherwise labelTxt
        // is displayed. Either way, the text is translated first and stored as the BaseProperties
        // label.
        if (formatedDate != null) {
            if (formatedDate.equals(labelTxt)) {
                labelTxt = AppMgr.getInstance().translate(labelTxt);
                textView.setText(labelTxt);
                baseProperties.setLabel(labelTxt);
                // A label named kbd_timer sets AppExeMain.minDelay from seconds to milliseconds,
                // so "1.5" gives 1500. A label named kbd_default sets AppExeMain.counter from an
                // integer. Parse failures only print a stack trace.
                if (name.equalsIgnoreCase("kbd_timer") && !labelTxt.equalsIgnoreCase("")) {
                    try {
                        int labels = (int) (Float.parseFloat(labelTxt) * 1000);
                        AppExeMain.getInstance().minDelay = labels;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (name.equalsIgnoreCase("kbd_default") && !labelTxt.equalsIgnoreCase("")) {
                    try {
                        int labels = Integer.parseInt(labelTxt);
                        AppExeMain.getInstance().counter = labels;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            } else {
                labelTxt = AppMgr.getInstance().translate(formatedDate);
                textView.setText(labelTxt);
                baseProperties.setLabel(labelTxt);
                if (name.equalsIgnoreCase("kbd_timer") && !labelTxt.equalsIgnoreCase("")) {
                    try {
                        int labels = (int) (Float.parseFloat(labelTxt) * 1000);
                        AppExeMain.getInstance().minDelay = labels;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (name.equalsIgnoreCase("kbd_default") && !labelTxt.equalsIgnoreCase("")) {
                    try {
                        int labels = Integer.parseInt(labelTxt);
                        AppExeMain.getInstance().counter = labels;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        } else {
            labelTxt = AppMgr.getInstance().translate(labelTxt);
            // Text still holding substitutable placeholders is not put on screen, so the previous
            // text stays visible. It is still stored in BaseProperties and in the page data below.
            if (!PlaceholderResolver.isSubstitutable(labelTxt)) {
                textView.setText(labelTxt);
            }
            baseProperties.setLabel(labelTxt);
            if (name.equalsIgnoreCase("kbd_timer") && !labelTxt.equalsIgnoreCase("")) {
                try {
                    int labels = (int) (Float.parseFloat(labelTxt) * 1000);
                    AppExeMain.getInstance().minDelay = labels;
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            if (name.equalsIgnoreCase("kbd_default") && !labelTxt.equalsIgnoreCase("")) {
                try {
                    int labels = Integer.parseInt(labelTxt);
                    AppExeMain.getInstance().counter = labels;
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        try {
            // The final text is written under the label name into the page's updated data, its
            // page data and its system database entry. When p is null, the current page from
            // PageUtils is used instead. Any failure here is ignored.
            if (p != null) {
                if (properties.get("text") != null && PlaceholderResolver.isSubstitutable(properties.get("text").toString())) {
                    p.putUpdatedData(name, new StringValue(labelTxt));
                    p.putPageData(name, new StringValue(labelTxt));
                    p.addSystemDatabaseEntry(name, new StringValue(labelTxt));
                } else {
                    p.putUpdatedData(name, new StringValue(labelTxt));
                    p.putPageData(name, new StringValue(labelTxt));
                    p.addSystemDatabaseEntry(name, new StringValue(labelTxt));
                }
            } else {
                if (PlaceholderResolver.isSubstitutable(properties.get("text").toString())) {
                    PageUtils.getCurrentPage().putUpdatedData(name, new StringValue(labelTxt));
                    PageUtils.getCurrentPage().putPageData(name, new StringValue(labelTxt));
                    PageUtils.getCurrentPage().addSystemDatabaseEntry(name, new StringValue(labelTxt));
                } else {
                    PageUtils.getCurrentPage().putUpdatedData(name, new StringValue(labelTxt));
                    PageUtils.getCurrentPage().putPageData(name, new StringValue(labelTxt));
                    PageUtils.getCurrentPage().addSystemDatabaseEntry(name, new StringValue(labelTxt));
                }

            }
        } catch (Exception e) {
        }
        return result;
    }

    // Set the border width of the label
    public void setBorderWidth(int v) {
        borderWidth = v;
        // Rebuilds the whole background with the current colours and radius, and also resets the
        // container padding when the border becomes visible.
        updateBackground();
    }

    // Set the font size of the label
    public void setFontSize(float size) {
        // TextView.setTextSize interprets the value as scaled pixels. It overrides the size chosen
        // by applyScaledFont.
        textView.setTextSize(size);
    }

    // Set how the label text is truncated
    public void setEllipsize(TextUtils.TruncateAt at) {
        textView.setEllipsize(at);
    }


    // Set the font color to the label font
    public void setFontColor(int color) {
        textView.setTextColor(color);
    }

    // Set the type of the text like bold, italic
    public void setTypeFace(int v) {
        PageUtils pageUtils = new PageUtils();
        // The typeface is looked up by the current fontName, and the style is also passed to
        // setTypeface so it can be synthesised when the font has no such variant.
        Typeface t = pageUtils.getTypeface(fontName, v);
        textView.setTypeface(t, v);
        textView.invalidate();
    }

    /**
     * Sets the padding for the text view based on the specified properties.
     *
     * @param js JsonObject containing the padding properties.
     */
    public void setpadding(JsonObject js) {
        if (js.containsKey("padding")) {
            JsonObject jsfont = (JsonObject) js.get("padding");

            // Each side is read as a string from the padding object. MobGadget entries such as
            // "padding.top" for this label's name replace them before parsing.
            String paddingright = PageUtils.getFormValue(jsfont, "right");
            String paddingleft = PageUtils.getFormValue(jsfont, "left");
            String paddingtop = PageUtils.getFormValue(jsfont, "top");
            String paddingbottom = PageUtils.getFormValue(jsfont, "bottom");
            int width = ScreenAdapter.getInstance().getScreenWidth();
            int height = ScreenAdapter.getInstance().getScreenHeight();

            if (MobGadget.objectNames != null) {
                for (int i = 0; i < MobGadget.objectNames.size(); i++) {
                    String s = MobGadget.objectNames.get(i);
                    if (PageUtils.containsDatePlaceholder(s)) {
                        s = PageUtils.resolveValue(page.getPageData(), s, null);
                    }
                    if (name.equalsIgnoreCase(s)) {
                        if ("padding.top".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                            paddingtop = MobGadget.objectValues.get(i);
                        }
                        if ("padding.left".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                            paddingleft = MobGadget.objectValues.get(i);
                        }
                        if ("padding.right".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                            paddingright = MobGadget.objectValues.get(i);
                        }
                        if ("padding.bottom".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                            paddingbottom = MobGadget.objectValues.get(i);
                        }
                    }
                }
            }

            int top = 0, bottom = 0, left = 0, right = 0;
            // Padding scales with screen size: ×3 at 1000×1700 or more, ×2 at 600×1000 or more,
            // otherwise ×1. For example, left "4" on a 1080×1920 screen gives 12 pixels. A
            // non-numeric value throws NumberFormatException to the caller, which includes the
            // constructor.
            if (width >= 1000 && height >= 1700) {
                right = Integer.parseInt(paddingright) * 3;
                left = Integer.parseInt(paddingleft) * 3;
                top = Integer.parseInt(paddingtop) * 3;
                bottom = Integer.parseInt(paddingbottom) * 3;
            } else if (width >= 600 && height >= 1000) {
                right = Integer.parseInt(paddingright) * 2;
                left = Integer.parseInt(paddingleft) * 2;
                top = Integer.parseInt(paddingtop) * 2;
                bottom = Integer.parseInt(paddingbottom) * 2;
            } else {
                right = Integer.parseInt(paddingright);
                left = Integer.parseInt(paddingleft);
                top = Integer.parseInt(paddingtop);
                bottom = Integer.parseInt(paddingbottom);
            }


            // The padding goes on the TextView, separate from the container padding that
            // updateBackground sets for a visible border.
            textView.setPadding(left, top, right, bottom);

        }
    }
}
