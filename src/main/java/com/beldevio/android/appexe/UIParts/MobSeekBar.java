/*
 * Builds a horizontal slider from a component's JSON attributes and keeps a page value in step
 * with it. The constructor reads colours, range and actions through applyAttributes, draws the
 * track and a round thumb, then stores the starting value on the page. The SeekBar itself runs
 * from 0 to maximumValue - minimumValue. Its change listener adds minimumValue back, labels the
 * value, saves it through saveValue and runs the valueChanged actions. bindText lets a placeholder
 * text drive the progress later through setProgress.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import properties.PropertyReader;
import app.state.PlaceholderResolver;
import app.state.ValueCallback;

public class MobSeekBar extends MAMRelativeLayout {
    /**
     * Upper and lower ends of the reported range; both stay 0 unless the attributes or matching
     * MobGadget entries set them.
     */
    private int maximumValue;
    private int minimumValue;
    /**
     * Actions from the valueChanged attribute, run on each progress change; null when none are
     * given.
     */
    private ActionList actions;
    private BaseProperties baseProperties;
    private int backgroundColor;
    /**
     * Track and thumb colours stay 0, which is Color.TRANSPARENT, when their attribute is absent,
     * because applyAttributes assigns them only if the key exists.
     */
    private int trackColor1;
    private int trackColor2;
    private int thumbColor;
    /**
     * Its progress is an offset above minimumValue, not the reported value.
     */
    public SeekBar seekBar;
    private PageContext page;
    /**
     * Value attribute as read by applyAttributes, returned by getSetProgress.
     */
    private int startProgress;
    /**
     * Set by bindText only when the text holds a placeholder, otherwise null.
     */
    private PlaceholderResolver variable;
    /**
     * Page key the value is stored under, taken from the name attribute.
     */
    private String variableName;

    public MobSeekBar(Context context, JsonObject attributes, PageContext page) {
        super(context);
        this.baseProperties = new BaseProperties(page);
        this.page = page;
        MobUIProperty.loadBaseProperties(baseProperties, attributes, 1);

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View myView = inflater.inflate(R.layout.seekbar, null);
        seekBar = myView.findViewById(R.id.seekBar1);
        MobUIProperty.applyViewProperties(seekBar, attributes, page);

        // Must run before the drawables below, which read the colours it fills in, and before the
        // range is applied to the bar further down.
        applyAttributes(attributes, seekBar);
        // The inner bar gets a fixed id, so the id derived from the component name belongs to this
        // wrapper layout and not to the bar.
        seekBar.setId(0xffff);
        String sBarName = PageUtils.getFormValue(attributes, "name");
        int idSeekBar = PageUtils.getViewId(sBarName);
        setId(idSeekBar);

        // Background layer: one flat colour with square corners.
        final GradientDrawable x = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{backgroundColor, backgroundColor, backgroundColor});
        x.setCornerRadius(0.0f);

        final GradientDrawable p = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{trackColor1, trackColor1, trackColor1});

        final GradientDrawable q = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{trackColor2, trackColor2, trackColor2});

        p.setCornerRadius(0.0f);
        p.setBounds(5, 5, 5, 5);
        q.setCornerRadius(0.0f);
        q.setBounds(5, 5, 5, 5);

        // Transparent base under trackColor1 in the clipped layer, so the filled part shows only
        // that colour.
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(Color.TRANSPARENT);
        circle.setAlpha(255);

        final Drawable[] layers2 = new Drawable[3];

        final Drawable[] layers3 = new Drawable[2];
        layers3[0] = circle;
        layers3[1] = p;
        final LayerDrawable thumb = new LayerDrawable(layers3);

        // Layer order is background, full-width trackColor2 track, then the trackColor1 layer that
        // ClipDrawable cuts to the progress, so trackColor1 covers the part left of the thumb and
        // trackColor2 the rest.
        layers2[0] = x;
        layers2[1] = q;
        // The third layer is clipped to show the progress from left to right
        layers2[2] = new ClipDrawable(thumb, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        LayerDrawable rlayer = new LayerDrawable(layers2);

        seekBar.setProgressDrawable(rlayer);

        ShapeDrawable sd = new ShapeDrawable(new OvalShape());
        // Thumb size is the frame height minus 30 percent and 5 pixels; a height of 100 gives 100
        // - 30 - 5 = 65 for both sides.
        int hig = baseProperties.getFrame().height - (int) (baseProperties.getFrame().height * .30) - 5;
        int wid = baseProperties.getFrame().height - (int) (baseProperties.getFrame().height * .30) - 5;
        sd.setIntrinsicHeight(hig);
        sd.setIntrinsicWidth(wid);

        // Both gradient stops use thumbColor, so the thumb paints as one solid colour.
        RadialGradient rg = new RadialGradient(37.5f, 12.5f, 50, thumbColor, thumbColor, Shader.TileMode.CLAMP);
        sd.getPaint().setShader(rg);

        variableName = PageUtils.getFormValue(attributes, "name");
        // Seeds the page value before any user change, using the same offset as the listener.
        PageUtils.setPageValue(page, variableName,
                new NumberValue(seekBar.getProgress() + minimumValue));

        UIAttributes.Frame frameFontButton = baseProperties.getFrame();
        LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                frameFontButton.height - (int) (frameFontButton.height * .31));

        this.setGravity(Gravity.CENTER);
        this.setBackgroundColor(backgroundColor);
        seekBar.setThumb(sd);
        seekBar.setThumbOffset(0);
        // Replaces the setMax(maximumValue) done in applyAttributes; with minimum 10 and maximum
        // 50 the bar runs from 0 to 40.
        seekBar.setMax(maximumValue - minimumValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Turns the bar offset back into the reported value: progress 15 with minimum 10
                // gives 25, and anything at or above maximumValue is held at maximumValue.
                progress += minimumValue;
                if (progress >= maximumValue) {
                    progress = maximumValue;
                }
                baseProperties.setLabel("" + progress);

                // The value is saved and labelled even when the check below stops the actions.
                saveValue(progress);
                int fgd = AppMgr.getInstance().getAppType();
                // App type 0 checks the page name list, other types the page view list; while the
                // chosen list is empty no actions run.
                if (fgd == 0 ? PageNavigator.getInstance().getPageNameList().isEmpty()
                        : PageNavigator.getInstance().getPageViews().isEmpty()) {
                    return;

                }
                if (actions != null) {
                    ActionMgr.getInstance().runAction(actions, 2);
                }
            }
        });
        addView(myView);
        baseProperties.applyHiddenState(this, attributes);

        bindText(attributes, page);
    }

    /**
     * Does nothing when the text attribute is missing. When PageUtils.containsDatePlaceholder
     * accepts the text, it is mapped to this component's name on the page, and a
     * PlaceholderResolver is created whose callback feeds resolved values to setProgress.
     */
    private void bindText(final JsonObject componentData, PageContext pageLayout) {
        String component_data = PageUtils.getFormValue(componentData, "text");
        if (component_data == null) {
            return;
        }

        if (PageUtils.containsDatePlaceholder(component_data)) {
            pageLayout.addVariableMapping(PageUtils.getFormValue(componentData, "name"),
                    component_data);
            ValueCallback callback = new ValueCallback() {

                @Override
                public void onValue(String data) {
                    try {
                        // Resolved data that is not an integer is ignored and the bar stays
                        // unchanged; an integer goes straight to the bar, so 5 with minimumValue
                        // 10 reports 15.
                        int progress = Integer.parseInt(data);
                        setProgress(progress);
                    } catch (Exception e) {
                    }
                }

            };

            variable = new PlaceholderResolver(component_data, callback);

        }
    }

    /**
     * Fills the fields from the attributes first, then lets matching MobGadget entries override
     * the range, so the override wins.
     */
    private void applyAttributes(JsonObject attributes, SeekBar currentSbar) {
        actions = PropertyReader.getActionList(attributes, "valueChanged");
        backgroundColor = PropertyReader.getBackgroundColor(attributes, Color.GRAY);
        startProgress = PropertyReader.getInt(attributes, "value");
        if (attributes.containsKey("trackGradientColor1")) {
            // The colour object passes through an ActionList and is read back as element 0 before
            // PageUtils.parseColor converts it, with Color.BLACK as the default argument; the two
            // track colours below follow the same steps.
            JsonObject colorObject = (JsonObject) attributes.get("trackGradientColor1");
            ActionList actList = new ActionList();
            actList.add(colorObject);
            colorObject = (JsonObject) actList.toArray()[0];
            trackColor1 = PageUtils.parseColor(colorObject, Color.BLACK);
        }

        if (attributes.containsKey("trackGradientColor2")) {
            JsonObject colorObject = (JsonObject) attributes.get("trackGradientColor2");
            ActionList actList = new ActionList();
            actList.add(colorObject);
            colorObject = (JsonObject) actList.toArray()[0];
            trackColor2 = PageUtils.parseColor(colorObject, Color.BLACK);
        }

        if (attributes.containsKey("thumbGradientColor1")) {
            JsonObject colorObject = (JsonObject) attributes.get("thumbGradientColor1");
            ActionList actList = new ActionList();
            actList.add(colorObject);
            colorObject = (JsonObject) actList.toArray()[0];
            thumbColor = PageUtils.parseColor(colorObject, Color.BLACK);
        }

        // maximumValue of slider
        if (attributes.containsKey("maximumValue")) {
            // NumberValue type 0 is read as an int. Type 1 is a double multiplied by 100 and
            // truncated, so 0.5 becomes 50. Any other type leaves the field unchanged.
            if (((NumberValue) attributes.get("maximumValue")).type() == 0) {
                maximumValue = ((NumberValue) attributes.get("maximumValue")).intValue();
            } else if (((NumberValue) attributes.get("maximumValue")).type() == 1) {
                maximumValue = (int) (((NumberValue) attributes.get("maximumValue")).doubleValue() * 100);
            }
        }

        // minimumValue of slider
        if (attributes.containsKey("minimumValue")) {
            // Same two number types as for maximumValue.
            if (((NumberValue) attributes.get("minimumValue")).type() == 0) {
                minimumValue = ((NumberValue) attributes.get("minimumValue")).intValue();
            } else if (((NumberValue) attributes.get("minimumValue")).type() == 1) {
                minimumValue = (int) (((NumberValue) attributes.get("minimumValue")).doubleValue() * 100);
            }
        }
        // MobGadget keeps three parallel lists with the same index: object names, property names
        // and values. A name with a placeholder is resolved against the page data before it is
        // compared, ignoring case, with this component's name.
        if (MobGadget.objectNames != null) {
            for (int i = 0; i < MobGadget.objectNames.size(); i++) {
                String val = MobGadget.objectNames.get(i);
                if (PageUtils.containsDatePlaceholder(val)) {
                    val = PageUtils.resolveValue(page.getPageData(), val, null);
                }
                if (PageUtils.getFormValue(attributes, "name").equalsIgnoreCase(val)) {
                    if ("maximumValue".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                        // Override values must parse as integers; otherwise Integer.parseInt
                        // throws out of the constructor.
                        maximumValue = Integer.parseInt(MobGadget.objectValues.get(i));
                    }
                    if ("minimumValue".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                        minimumValue = Integer.parseInt(MobGadget.objectValues.get(i));
                    }
                }
            }
        }
        // Temporary maximum; the constructor later replaces it with the span maximumValue -
        // minimumValue.
        currentSbar.setMax(maximumValue);
    }

    /**
     * Writes to PageUtils.getCurrentPage() rather than to the page given at construction, and
     * skips the write when there is no current page.
     */
    private void saveValue(int value) {
        if (PageUtils.getCurrentPage() != null)
            PageUtils.setPageValue(PageUtils.getCurrentPage(), variableName, new NumberValue(value));
    }

    public ActionList getActions() {
        return actions;
    }

    public BaseProperties getBaseProperties() {
        return this.baseProperties;
    }

    public int getSetProgress() {
        return startProgress;
    }

    public PlaceholderResolver getVariable() {
        return variable;
    }

    /**
     * Updates the stored colour and this layout's background only; the progress drawable's
     * background layer keeps the colour it was built with. Always returns 1.
     */
    public int setTrackBackground(int color) {
        backgroundColor = color;
        MobSeekBar.this.setBackgroundColor(color);
        return 1;
    }
    /**
     * Sets the raw bar progress, an offset above minimumValue; when the value changes, the
     * listener labels it, saves it and may run actions.
     */
    public void setProgress(int value){
        seekBar.setProgress(value);

    }
}
