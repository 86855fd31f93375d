/*
 * Builds a progress bar view for a page from a JSON attribute object and keeps its value in the
 * page's data under the component's name. The constructor loads base properties, then
 * applyAttributes picks a linear or circular layout and its drawables and applies any starting
 * value. It then publishes the bar's progress to the page. bindText and bindMainValue register
 * callbacks that push later values into the bar. setProgressValue is the shared entry point: it
 * parses a fraction into a percent, checks its range, records it, and animates from the last value
 * held in currentProgress.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;

import app.state.PlaceholderResolver;
import app.state.ValueCallback;

import pages.ScreenAdapter;
import properties.PropertyReader;

import model.JsonObject;
import model.NumberValue;
import model.StringValue;

public class MobProgressBar extends MAMRelativeLayout
{
    private ProgressBar progressBar;
    private TextView progressText;
    private int backgroundAlpha;
    private int backgroundColor;
    private int fillAlpha;
    private int fillColor;
    /**
     * Percent from the "progress" attribute or a MobGadget override (0.3 becomes 30), exposed
     * through getSetProgress.
     */
    private int setProgress;
    private PlaceholderResolver variable;
    /**
     * Where the next animation starts; it begins at 0 and is updated after each accepted value.
     */
    private float currentProgress;

    private Context context;
    private JsonObject attributes;
    private BaseProperties baseProperties;
    private PageContext pageContext;
    private String componentId;

    public MobProgressBar(Context context, JsonObject attributes, PageContext pageContext)
    {
        // The horizontal progress bar style attribute is passed as the default style for this
        // container.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        this.context = context;
        this.attributes = attributes;
        this.pageContext = pageContext;
        this.baseProperties = new BaseProperties(pageContext);
        componentId = PropertyReader.getName(attributes);
        // The view id comes from the component's name, so the same name always maps to the same
        // id.
        int id = PageUtils.getViewId(componentId);
        this.setId(id);
        setProgress = 0;
        MobUIProperty.loadBaseProperties(baseProperties, attributes, 1);
        applyAttributes(attributes, pageContext);
        // A circle's width is its diameter: an arcRadius of 40 gives 80 before screen scaling.
        if (attributes.containsKey("style") && ((StringValue) attributes.get("style")).toString().equalsIgnoreCase("Circle")) {
            // Increase width when the style is set to circle
            String arcRadius = PageUtils.getFormValue(attributes, "arcRadius");
            baseProperties.getFrame().width = ScreenAdapter.getInstance().scaleHeight(Integer.parseInt(arcRadius) * 2, pageContext.getFrame().height, pageContext.navBarVisibility, pageContext.tabBarVisibility);

        }
        // Width is kept at least 8 whatever the attributes or scaling produce.
        if (baseProperties.getFrame().width < 8) {
            baseProperties.getFrame().width = 8;
        }
        // Runs after the width adjustments above so the final frame is the one applied.
        MobUIProperty.applyViewProperties(this, attributes, pageContext);
        // Needs progressBar, which applyAttributes assigns; the page sees the bar's starting
        // progress under componentId.
        PageUtils.setPageValue(pageContext, componentId, new NumberValue(progressBar.getProgress()));

        baseProperties.applyHiddenState(this, attributes);
        bindText(attributes, pageContext);
        bindMainValue();
    }

    /**
     * Only text holding a placeholder is bound; plain text leaves variable null.
     */
    private void bindText(JsonObject attributes, PageContext pageContext) {
        String text = PageUtils.getFormValue(attributes, "text");
        if(null != text && PageUtils.containsDatePlaceholder(text)) {
            pageContext.addVariableMapping(PageUtils.getFormValue(attributes, "name"), text);
            // Here the resolved value is read as a whole percent ("42" gives 42), not as a
            // fraction, and a value that is not an integer is silently ignored.
            ValueCallback textListener =  new ValueCallback() {
                @Override
                public void onValue(String value) {
                    try {
                        int progress = Integer.parseInt(value);
                        if(progressText != null) {
                            // progressText is set only by the circle layout, so linear bars show
                            // no percent label.
                            progressText.setText(progress + "%");
                        }
                        progressBar.setProgress(progress);
                    }
                    catch (Exception e) {

                    }
                }
            };
            variable = new PlaceholderResolver(text, textListener);
        }
    }

    /*
     * This Function is used to read the attributes for Progress Bar UI Component
     */
    private void applyAttributes(JsonObject attributes, PageContext pageContext) {
        // Border and corner defaults of 0 mean a bar with no border or radius attributes gets no
        // stroke and square corners.
        int borderColor = 0;
        NumberValue borderWeight = new NumberValue(0);
        NumberValue cornerRadius = new NumberValue(0);

        JsonObject jsn = null;
        if(attributes.containsKey("progress")) {
            // The attribute is a fraction; 0.3 becomes 30.
            setProgress = (int)(((NumberValue)attributes.get("progress")).doubleValue() * 100);
        }
        if (attributes.containsKey("backgroundColor"))
        {
            jsn = (JsonObject)attributes.get("backgroundColor");
            backgroundAlpha = ((NumberValue) jsn.get("alpha")).intValue();
            backgroundColor = PropertyReader.getBackgroundColor(attributes, 0);
        }
        if (attributes.containsKey("fillColor"))
        {
            jsn = (JsonObject)attributes.get("fillColor");
            fillAlpha = ((NumberValue) jsn.get("alpha")).intValue();
            fillColor = PropertyReader.readFillColor(attributes, 0);
        }

        if (attributes.containsKey("borderColor"))
        {
            jsn = (JsonObject)attributes.get("borderColor");
            ((NumberValue) jsn.get("alpha")).intValue();
            borderColor = PropertyReader.getBorderColor(attributes, 0);
        }
        if (attributes.containsKey("borderWeight")) {
            borderWeight = (NumberValue) attributes.get("borderWeight");
            if(borderWeight != null) {

                // Dirty layouts scale against the page frame; otherwise scaling uses the frame
                // height together with nav and tab bar visibility.
                if(pageContext.getDirtyLayout()) {
                    borderWeight = new NumberValue(ScreenAdapter.getInstance().scaleHeightByFrame(borderWeight.intValue(), pageContext.getFrame()));
                } else {
                    borderWeight = new NumberValue(ScreenAdapter.getInstance().scaleHeight(borderWeight.intValue(), pageContext.getFrame().height, pageContext.navBarVisibility, pageContext.tabBarVisibility));
                }
            }
        }

        if (attributes.containsKey("cornerRadius")) {
            cornerRadius = (NumberValue) attributes.get("cornerRadius");
            if(cornerRadius != null) {

                if(pageContext.getDirtyLayout()) {
                    cornerRadius = new NumberValue(ScreenAdapter.getInstance().scaleHeightByFrame(cornerRadius.intValue(), pageContext.getFrame()));
                } else {
                    cornerRadius = new NumberValue(ScreenAdapter.getInstance().scaleHeight(cornerRadius.intValue(), pageContext.getFrame().height, pageContext.navBarVisibility, pageContext.tabBarVisibility));
                }
            }
        }
        if (attributes.containsKey("style"))
        {
            // Any style falls back to the default drawable when no fillColor is given, so a "bar"
            // or "Circle" style without fillColor still gets a linear default bar.
            if (((StringValue) attributes.get("style")).toString().equalsIgnoreCase("default")|| !attributes.containsKey("fillColor"))
            {
                inflateLinearBar();
                Drawable drawable = getContext().getResources().getDrawable(R.drawable.default_progress);
                progressBar.setProgressDrawable(drawable);
            }

            else if (((StringValue) attributes.get("style")).toString().equalsIgnoreCase("bar"))
            {
                inflateLinearBar();

                // Passing the same color twice makes the gradient a solid fill.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {backgroundColor, backgroundColor});
                gradientDrawable.setStroke(borderWeight.intValue(), borderColor);
                gradientDrawable.setCornerRadius(cornerRadius.intValue());

                GradientDrawable progressDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {fillColor, fillColor});
                progressDrawable.setStroke(borderWeight.intValue(), borderColor);
                progressDrawable.setCornerRadius(cornerRadius.intValue());

                // The inflated linear layout's drawable must be a layer list with background and
                // progress layers for this cast and the layer swaps to work.
                LayerDrawable layerDrawable = (LayerDrawable) progressBar.getProgressDrawable();
                layerDrawable.findDrawableByLayerId(android.R.id.progress);
                // Wrapping the fill in a ClipDrawable with orientation 1 (ClipDrawable.HORIZONTAL)
                // shows only the share of it that matches the bar's current level.
                layerDrawable.setDrawableByLayerId(android.R.id.progress, new ClipDrawable(progressDrawable, 2, 1));

                layerDrawable.findDrawableByLayerId(android.R.id.background);
                layerDrawable.setDrawableByLayerId(android.R.id.background, gradientDrawable);
                progressBar.setProgressDrawable(layerDrawable);
            }
            else if (((StringValue) attributes.get("style")).toString().equalsIgnoreCase("Circle"))
            {
                // The circle layout supplies both the bar and a percent label, both colored with
                // fillColor.
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View newLayout = mInflater.inflate(R.layout.custom_progressbar, null);
                progressText = (TextView) newLayout.findViewById(R.id.txtProgress);
                progressBar = newLayout.findViewById(R.id.progressBar);
                addView(newLayout);
                progressText.setTextColor(fillColor);

                progressBar.setProgressTintList(ColorStateList.valueOf(fillColor));
            }
        }
        else
        {
            // With no style attribute the bar uses the linear layout's own drawable.
            inflateLinearBar();
        }
        if(setProgress > 0) {
            // The percent is turned back into a fraction so setProgressValue can parse it: 30
            // becomes "0.3".
            setProgressValue(String.valueOf(setProgress / 100.0), pageContext);
        }

        if(attributes.containsKey("DefaultValue")) {
            // Runs after the "progress" attribute, so a DefaultValue wins when both are present.
            setProgressValue(PageUtils.getFormValue(attributes, "DefaultValue"), pageContext);
        }

        // objectNames, objectProperties and objectValues are read as parallel lists indexed by i;
        // an entry applies when its name, after any placeholder is resolved against page data,
        // matches componentId ignoring case.
        if(MobGadget.objectNames != null)
        {
            for (int i = 0; i < MobGadget.objectNames.size(); i++)
            {

                String formName = MobGadget.objectNames.get(i);
                if(PageUtils.containsDatePlaceholder(formName))
                    formName = PageUtils.resolveValue(pageContext.getPageData(), formName, null);

                if (componentId.equalsIgnoreCase(formName))
                {
                    if ("progress".equalsIgnoreCase(MobGadget.objectProperties.get(i)))
                    {
                        // Set after the starting value was applied above, so this override only
                        // changes what getSetProgress returns.
                        setProgress = (int)(Double.parseDouble(MobGadget.objectValues.get(i)) * 100);
                    }

                    if ("style".equalsIgnoreCase(MobGadget.objectProperties.get(i)))
                    {

                        // Any value other than "default" selects the bar drawable.
                        Drawable d = MobGadget.objectValues.get(i).equalsIgnoreCase("default") ? getContext().getResources().getDrawable(R.drawable.default_progress) : getContext().getResources().getDrawable(R.drawable.bar_progress);
                        progressBar.setProgressDrawable(d);
                    }
                }
            }
        }
    }


    /**
     * Each call adds another child view; every branch that uses it calls it once.
     */
    private void inflateLinearBar() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View newLayout = mInflater.inflate(R.layout.progress_bar_linear, null);
        progressBar = newLayout.findViewById(R.id.progressBar);
        addView(newLayout);
    }

    private void bindMainValue() {
        baseProperties.setValueListener(new BaseProperties.mainValueListener() {
            @Override
            public int resolve(PageContext pageLayout, Object value) {
                // Returning -1 marks a null or non-String value as not handled; a failed cast is
                // caught rather than thrown.
                if (value == null)
                    return -1;
                String text;
                try {
                    text = (String) value;
                } catch (Exception exp) {
                    return -1;
                }

                // The label is stored first; when setProgressValue then accepts the value, its
                // NumberValue replaces the StringValue that updateValue wrote under componentId.
                updateValue(text, pageLayout);
                setProgressValue(text, pageLayout);

                return 1;
            }
        });
    }


    /**
     * This Function is used to set value to Progress Bar UI component
     */
    public int setProgressValue(String value, PageContext pageLayout) {
        // The value is first read as a fraction, "0.42" giving 42, and only if that parse fails is
        // it read as a whole integer.
        int p = 0;
        if (value == null) {
            return -1;
        }

        try {
            //try numeric
            p = (int)(Double.parseDouble(value) * 100);

        } catch (Exception e) {
            try {
                p = Integer.parseInt(value);
            } catch (Exception ex) {
                return -1;
            }
        }

        if (p < 0) {
            return -1;
        }

        // Values above the bar's max are refused; with a max of 100, "1.5" gives 150 and returns
        // -1.
        if (p > progressBar.getMax()) {
            return -1;
        }

        PageUtils.setPageValue(pageLayout, componentId, new NumberValue(p));
        // The end point keeps the unrounded value, so "0.425" animates toward 42.5 while p and the
        // label use 42.
        ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, currentProgress, Float.parseFloat(value) * 100);
        // The animation moves from the previous value to the new one over one second.
        anim.setDuration(1000);

        progressBar.startAnimation(anim);

        // The final progress is set at once; the running animation then drives the bar from the
        // old value up to it.
        progressBar.setProgress((int)(Float.parseFloat(value) * 100));
        // Remembered so the next change animates from here.
        currentProgress = Float.parseFloat(value) * 100;

        if(progressText != null) {
            progressText.setText(p + "%");
        }

        return 1;
    }

    // Resolves a dynamic value and stores it as the label and page data
    public void updateValue(String value, PageContext pageContext) {
        String txt = null;
        // Resolution order: substitutable placeholders against this component's attributes, then
        // date placeholders against page data, otherwise the value as given.
        if(value != null && PlaceholderResolver.isSubstitutable(value)) {
            txt = PlaceholderResolver.resolve(value, attributes);
        }
        else if(value != null && PageUtils.containsDatePlaceholder(value)) {
            txt = PageUtils.resolveValue(pageContext.getPageData(), value, null);
        } else {
            txt = value;

        }
        // The resolved text is translated before it becomes both the label and the page value.
        String l = AppMgr.getInstance().translate(txt);

        baseProperties.setLabel(l);
        pageContext.putPageData(componentId, new StringValue(l));


    }

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }
    /**
     * Moves the bar in a straight line from startValue to endValue as the animation advances.
     */
    class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float startValue;
        private float endValue;

        public ProgressBarAnimation(ProgressBar progressBar, float startValue, float endValue) {
            this.progressBar = progressBar;
            this.startValue = startValue;
            this.endValue = endValue;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            super.applyTransformation(interpolatedTime, transformation);
            // At half time, going from 20 to 60 gives 20 + 40 × 0.5 = 40.
            float animatedProgress = startValue + (endValue - startValue) * interpolatedTime;
            progressBar.setProgress((int) animatedProgress);
        }
    }

    public int getSetProgress() {
        return setProgress;
    }

    /**
     * Null unless bindText found a placeholder in the text attribute.
     */
    public PlaceholderResolver getVariable() {
        return variable;
    }
}
