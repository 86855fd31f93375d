/*
 * A toggle button built from a JSON description. The constructors call init, which loads base
 * properties, registers an optional placeholder binding, reads actions, images, titles and fonts
 * in applyAttributes, and then builds the state background and text from what was read. Every
 * change of checked state goes through setCheckedFromValue. It writes "1" or "0" into the page
 * context under the button's name, and when asked it runs the "on", "off" or "clicked" action
 * lists and the matching MobGadget events. Programmatic changes detach the check listener around
 * setChecked, so only the listener path can trigger actions.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.beldevio.android.appexe.UIParts.RecyclerView.CustomRecyclerview;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.PageUtils;
import app.sound.ImageLoader;
import com.beldevio.android.appexe.utils.LogUtil;

import app.state.PlaceholderResolver;
import app.state.ValueCallback;

import java.util.HashMap;

import model.ActionList;
import model.JsonObject;
import model.StringValue;
import properties.PropertyReader;

@SuppressLint("UseValueOf")
public class MobToggleButton extends ToggleButton {
	private Context context;
	/**
	 * Key for the view id, for the page data written on every state change, and for matching
	 * MobGadget overrides and events, always compared case-insensitively.
	 */
	private String name;
	private BaseProperties baseProperties;
	private UIAttributes.Font font;
	private PageContext pageContext;
	/**
	 * Compared case-insensitively with "true" or "false" when choosing the typeface; any other
	 * text matches no style branch.
	 */
	private String bold = "false";
	private String italic = "false";
	private String selectedTitle;
	private String normalTitle;
	/**
	 * Filled in applyAttributes; a null value makes setBGStateImage fall back to the toggle_on or
	 * toggle_off resource.
	 */
	private Drawable onDrawable;
	private Drawable offDrawable;
	private String fontName;

	/**
	 * Holds at most the keys "on", "off" and "clicked", as filtered by setActionProperties.
	 */
	private HashMap<String, ActionList> actions = new HashMap<String, ActionList>();

	private boolean inRowContext = false;
	/**
	 * Row payload published to the page context before actions run; row-specific action calls
	 * happen only when inRowContext is true and this is non-null.
	 */
	private JsonObject rowClickData = null;
	private PlaceholderResolver resolver;
	private int borderWidth;
	/**
	 * Grid row data from the second constructor, or null; used to resolve images and the
	 * valueField lookup.
	 */
	private JsonObject valueSource=null;

    public MobToggleButton(Context context, JsonObject js, PageContext pageContext) {
        super(context);
        init(context, js, pageContext);
    }
    public MobToggleButton(Context context, JsonObject js, PageContext pageContext,JsonObject gridData) {
        super(context);
        // Must be assigned before init, because applyAttributes reads it for image resolution and
        // valueField.
        this.valueSource=gridData;
        init(context, js, pageContext);
    }

    private void init(Context context, JsonObject js, PageContext pageContext) {
        baseProperties = new BaseProperties(pageContext);
        name = PropertyReader.getName(js);
        this.pageContext = pageContext;
        setId(PageUtils.getViewId(this.name));
        // Titles start empty so updateText's length checks still work when the JSON has no title
        // keys.
        selectedTitle = new String();
        normalTitle = new String();
        // Removes "title" before the shared property loaders below see the JSON, so only
        // normalTitle and selectedTitle supply the text.
        js.remove("title");
        this.context = context;
        MobUIProperty.loadBaseProperties(baseProperties, js, 1);
        MobUIProperty.applyViewProperties(this, js, pageContext);
        setupValueBinding(js, pageContext);
        applyAttributes(js, pageContext);

        // Must follow applyAttributes, which resolves onDrawable and offDrawable, or the default
        // toggle images would always be used.
        setBGStateImage(js);
        // Runs after applyAttributes so the titles include any MobGadget overrides and match the
        // checked state set during loading.
        updateText();

        // Set before the typeface branches below, because setTypeFace reads fontName.
        fontName = "system";

        if (js.get("normalFont") != null && ((JsonObject)js.get("normalFont")).containsKey("fontName"))
            fontName = PageUtils.getFormValue(((JsonObject)js.get("normalFont")), "fontName");
        if (js.get("normalFont") != null && ((JsonObject)js.get("normalFont")).containsKey("fontWeight"))
            bold = PageUtils.getFormValue(((JsonObject)js.get("normalFont")), "fontWeight");
        if (js.get("normalFont") != null && ((JsonObject)js.get("normalFont")).containsKey("fontStyle"))
            italic = PageUtils.getFormValue(((JsonObject)js.get("normalFont")), "fontStyle");
        // Example: fontWeight "TRUE" with fontStyle "false" selects Typeface.BOLD; a fontWeight
        // such as "700" matches no branch and leaves the typeface unchanged.
        if(bold.equalsIgnoreCase("true") && italic.equalsIgnoreCase("false"))
            setTypeFace(Typeface.BOLD);
        else if(bold.equalsIgnoreCase("false") && italic.equalsIgnoreCase("true"))
            setTypeFace(Typeface.ITALIC);
        else if(bold.equalsIgnoreCase("true") && italic.equalsIgnoreCase("true"))
            setTypeFace(Typeface.BOLD_ITALIC);
        else if(bold.equalsIgnoreCase("false") && italic.equalsIgnoreCase("false"))
            setTypeFace(Typeface.NORMAL);

        // Scaling uses the frame width and the text chosen by updateText, so it has to come after
        // both.
        if(font != null)
            PageUtils.applyScaledFont(this,font,baseProperties.getFrame().width,getText().toString());
        // Any initial values applied during loading used run=false, so no actions fire during
        // construction.
        bindCheckListener();
        setPadding(5,5,5,5);
        baseProperties.applyHiddenState(this, js);
    }

	public boolean isInRowContext() {
		return this.inRowContext;
	}

    private void setupValueBinding(JsonObject js, PageContext pageContext) {
        // "text" takes precedence over "fieldname"; with neither key present, no binding is
        // created.
        String valueExpression = js.containsKey("text") ? PageUtils.getFormValue(js, "text") : js.containsKey("fieldname") ? PageUtils.getFormValue(js, "fieldname") : null;
        if (valueExpression != null && PageUtils.containsDatePlaceholder(valueExpression)) {
            // Registers the expression under the control's name so the page context can associate
            // it with this button.
            pageContext.addVariableMapping(PageUtils.getFormValue(js, "name"), valueExpression);
            // Re-applies the bound value whenever it changes
            ValueCallback callback = new ValueCallback() {
                @Override
                public void onValue(String newValue) {
                    setCheckedFromValue(newValue, false);
                }
            };
            // Resolved values arrive through the callback with run=false, so bound updates change
            // the state and page data without running actions.
            resolver = new PlaceholderResolver(valueExpression, callback);
        }
    }

    private void updateText() {
		// The ternaries yield the title itself or an empty string, so the result equals the title
		// either way.
		setTextOn((selectedTitle.length() > 0) ? selectedTitle : "");
		setTextOff((normalTitle.length() > 0) ? normalTitle : "");
		// The visible text is set directly to the title for the current state instead of waiting
		// for the next toggle to switch it.
		setText(isChecked() ? ((selectedTitle.length() > 0) ? selectedTitle : "") : ((normalTitle.length() > 0) ? normalTitle : ""));
	}

	private void bindCheckListener() {
        setOnCheckedChangeListener(checkedListener);
	}

	/**
	 * State sources are applied in order: the "on" flag, then fieldname or value from page data,
	 * then valueField, then MobGadget overrides; each later non-empty source wins.
	 */
	private void applyAttributes(JsonObject js, PageContext pageContext) {
        if (js.containsKey("actions"))
            setActionProperties((JsonObject) js.get("actions"));
        offDrawable = ImageLoader.getInstance().resolveImage((JsonObject) js.get("normalImage"), this.valueSource);
        onDrawable = ImageLoader.getInstance().resolveImage((JsonObject) js.get("selectedImage"), this.valueSource);

		if (js.containsKey("on"))
			setCheckedFromValue(Boolean.toString(PropertyReader.isOn(js)), false);
        if (js.containsKey("fieldname") || js.containsKey("value")) {
            // Reads "fieldname" even when only "value" is present; an empty resolved value leaves
            // the state unchanged.
            String on = PageUtils.getFormValue(js, "fieldname");
            String value = PageUtils.resolveValue(pageContext.getPageData(), on, js);
            if (!value.equalsIgnoreCase(""))
                setCheckedFromValue(value, false);
        }
        // Two-step lookup: the valueField expression is first resolved against the grid row, and a
        // non-empty result replaces the expression before it is resolved again against page data.
        if (js.containsKey("valueField")) {
            String on=PageUtils.getFormValue(js,"valueField");
            if(this.valueSource!=null){
                String value = PageUtils.resolveValue(this.valueSource, on,js);
                if (!value.equalsIgnoreCase(""))
                    on=value;
            }
            String value = PageUtils.resolveValue(pageContext.getPageData(), on,js);
            if (!value.equalsIgnoreCase("")) setCheckedFromValue(value, false);
        }

		if (js.containsKey("normalFont")) {
			font = PageUtils.parseFont((JsonObject) js.get("normalFont"));
			// Gravity is derived from the fontFamily field of the parsed font.
			setGravity(PageUtils.alignmentToGravity(font.fontFamily));
		}
		if (js.containsKey("verticalAlignment"))
			setGravity(PageUtils.parseGravityFlags(PageUtils.getFormValue(js, "verticalAlignment"), font.fontFamily));
		if (js.containsKey("normalTitle"))
			normalTitle = PageUtils.getFormValue(js, "normalTitle");
		// Titles are resolved first by PlaceholderResolver substitution against the JSON, and only
		// otherwise by a date-placeholder lookup in page data.
		if(normalTitle != null && PlaceholderResolver.isSubstitutable(normalTitle))
			normalTitle = PlaceholderResolver.resolve(normalTitle,js);
		else if (normalTitle != null && PageUtils.containsDatePlaceholder(normalTitle))
			normalTitle = PageUtils.resolveValue(pageContext.getPageData(), normalTitle, null);
		if (js.containsKey("selectedTitle"))
			selectedTitle = PageUtils.getFormValue(js, "selectedTitle");
		if(selectedTitle != null && PlaceholderResolver.isSubstitutable(selectedTitle))
			selectedTitle = PlaceholderResolver.resolve(selectedTitle,js);
		else if (selectedTitle != null && PageUtils.containsDatePlaceholder(selectedTitle))
			selectedTitle = PageUtils.resolveValue(pageContext.getPageData(), selectedTitle, null);
		String undertext = PageUtils.getFormValue(js, "underline");
		if (js.containsKey("underline") && undertext.equalsIgnoreCase("true"))
			this.setPaintFlags(this.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		undertext = PageUtils.getFormValue(js, "strikeout");
		if (js.containsKey("strikeout") && undertext.equalsIgnoreCase("true"))
			this.setPaintFlags(this.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // The three MobGadget lists are read by the same index. Names may themselves be
        // placeholder expressions, resolved against page data before being compared with this
        // button's name.
        if (MobGadget.objectNames != null) {
            for (int i = 0; i < MobGadget.objectNames.size(); i++) {
                String n = MobGadget.objectNames.get(i);
                String st;
                if (PageUtils.containsDatePlaceholder(n))
                    st = PageUtils.resolveValue(pageContext.getPageData(), n, null);
                else st = n;
                if (name.equalsIgnoreCase(st)) {
                    // Only a true "on" override is applied; a false value never unchecks the
                    // button.
                    if ("on".equalsIgnoreCase(MobGadget.objectProperties.get(i)) && Boolean.parseBoolean(MobGadget.objectValues.get(i))) {
                        setCheckedFromValue("on", false);
                    }
                    if ("normalTitle".equalsIgnoreCase(MobGadget.objectProperties.get(i)))
                        normalTitle = MobGadget.objectValues.get(i);
                    if ("selectedTitle".equalsIgnoreCase(MobGadget.objectProperties.get(i)))
                        selectedTitle = MobGadget.objectValues.get(i);
                }
            }
        }
	}

	private void setActionProperties(JsonObject actionObjs) {
		// Keys other than the three recognised ones, and null lists, are ignored.
		for (String actionObjKey : actionObjs.keys()) {
			if (actionObjKey.contentEquals("on") && (ActionList) actionObjs.get(actionObjKey) != null)
				this.actions.put(actionObjKey, (ActionList) actionObjs.get(actionObjKey));
			if (actionObjKey.contentEquals("off") && (ActionList) actionObjs.get(actionObjKey) != null)
				this.actions.put(actionObjKey, (ActionList) actionObjs.get(actionObjKey));
			if (actionObjKey.contentEquals("clicked") && (ActionList) actionObjs.get(actionObjKey) != null)
				this.actions.put(actionObjKey, (ActionList) actionObjs.get(actionObjKey));
		}
	}

	/**
	 * Maps checked and unchecked enabled states to a background. Every entry requires
	 * state_enabled, so a disabled button matches no entry.
	 */
	private void setBGStateImage(JsonObject js) {
		StateListDrawable states = null;
		// With a positive borderWeight, each state becomes a layer of image plus a transparent
		// gradient carrying only the stroke, drawn on top as the border.
		if (js.containsKey("borderWeight") && PropertyReader.getInt(js, "borderWeight") > 0) {
			borderWidth = PropertyReader.getInt(js, "borderWeight");
			int borderColor = PropertyReader.getBorderColor(js, 0);
			states = new StateListDrawable();
			// The two zero colours make the fill fully transparent, so only the stroke shows. The
			// same instance is layered into both states.
			GradientDrawable normalDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0, 0 });
			normalDrawable.setCornerRadius(0f);
			normalDrawable.setStroke(borderWidth, borderColor);
			Drawable[] layeronDrawable = new Drawable[]{
					onDrawable,
					normalDrawable
			};
			// Both layered drawables are always built, but each is used only when its image is
			// non-null.
			LayerDrawable onlayerDraw = new LayerDrawable(layeronDrawable);

			Drawable[] layeroffDrawable = new Drawable[]{
					offDrawable,
					normalDrawable
			};
			LayerDrawable offlayerDraw = new LayerDrawable(layeroffDrawable);

			LayerDrawable dw;

			if(onDrawable != null){
				states.addState(new int[] {
						android.R.attr.state_enabled,
						android.R.attr.state_checked }, onlayerDraw);
			} else {
				dw = new LayerDrawable(
						new Drawable[]{context.getResources().getDrawable(R.drawable.toggle_on), normalDrawable});
				states.addState(new int[] {
						android.R.attr.state_enabled, android.R.attr.state_checked },
						dw);
			}
			if(offDrawable != null){
				states.addState(new int[] {
						android.R.attr.state_enabled,
						-android.R.attr.state_checked }, offlayerDraw);
			} else {
				dw = new LayerDrawable(
						new Drawable[]{context.getResources().getDrawable(R.drawable.toggle_off), normalDrawable});
				states.addState(new int[] {
						android.R.attr.state_enabled, -android.R.attr.state_checked },
						dw);
			}
			this.setBackgroundDrawable(states);
		} else {
			states = new StateListDrawable();
			if(onDrawable!= null){
				states.addState(new int[] {
						android.R.attr.state_enabled, android.R.attr.state_checked },
						onDrawable);
			} else {
				states.addState(new int[] {
						android.R.attr.state_enabled, android.R.attr.state_checked },
						context.getResources().getDrawable(R.drawable.toggle_on));
			}
			if(offDrawable != null){
				states.addState(new int[] {
						android.R.attr.state_enabled,-android.R.attr.state_checked }, offDrawable);
			} else {
				states.addState(new int[] {
						android.R.attr.state_enabled, -android.R.attr.state_checked },
						context.getResources().getDrawable(R.drawable.toggle_off));
			}
			this.setBackgroundDrawable(states);
		}
	}

	private void runCheckActions(boolean isChecked) {
		// Row data is published before any action runs, so row actions see the tapped row's
		// payload.
		if (isInRowContext()) {
			if (this.rowClickData != null)
				this.pageContext.setRowClickPageData(this.rowClickData);
		}
		// State actions run first, then "clicked", then gadget events. A row-context run also
		// schedules a refresh of the parent list after each action group that ran.
		if (isChecked) {
			if (this.actions != null && this.actions.containsKey("on"))
				if (isInRowContext() && this.rowClickData != null) {
					ActionMgr.getInstance().runActionsForRow(this.actions.get("on"), 2, 1);
					refreshParentList();
				} else
					ActionMgr.getInstance().runActions(this.actions.get("on"), 2);
		} else {
			if (this.actions != null && this.actions.containsKey("off"))
				if (isInRowContext() && this.rowClickData != null) {
					ActionMgr.getInstance().runActionsForRow(this.actions.get("off"), 2, 1);
					refreshParentList();
				} else
					ActionMgr.getInstance().runActions(this.actions.get("off"), 2);
		}
		if (this.actions != null && this.actions.containsKey("clicked"))
			if (isInRowContext() && this.rowClickData != null) {
				ActionMgr.getInstance().runActionsForRow(this.actions.get("clicked"), 2, 1);
				refreshParentList();
			} else
				ActionMgr.getInstance().runActions(this.actions.get("clicked"), 2);
        // Gadget events for this name run when the event matches the new state: "on" when checked,
        // "off" otherwise. A key without "$" throws, and the catch then skips the remaining keys.
        try {
            // Keys have the form "<objectName>$<event>"
            for (String key : MobGadget.gadgetEvents.keySet()) {
                String[] gadgetToggleEvent = key.split("\\$");
                if (name.equalsIgnoreCase(gadgetToggleEvent[0])) {
                    for (ActionList ac : MobGadget.gadgetEvents.get(key)) {
                        if ((isChecked && gadgetToggleEvent[1].equalsIgnoreCase("on")) || (!isChecked && gadgetToggleEvent[1].equalsIgnoreCase("off")))
                            ActionMgr.getInstance().runActions(ac, 2);
                    }
                }
            }
        } catch (Exception ignore) {

        }
    }

	// Refreshes the enclosing tile list or recycler view after a row action
	void refreshParentList() {
		// Captured so the delayed runnable can walk this view's ancestors.
		final MobToggleButton this1 = this;
		Handler handler = new Handler();
		// A Handler created without a looper posts to the current thread; the refresh runs 500 ms
		// later, after the row actions have started.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// Ancestors are found at fixed depths: four levels up for MobTileList, or
					// three up for CustomRecyclerview and four more above that for
					// MObDBRecyclerView. A shorter chain throws, and the exception is caught and
					// logged.
					if (this1.getParent().getParent().getParent().getParent() instanceof MobTileList) {
						MobTileList customListViewBase = ((MobTileList) this1
								.getParent().getParent().getParent()
								.getParent());
						customListViewBase.refreshGroups();
					} else if (this1.getParent().getParent().getParent() instanceof CustomRecyclerview) {
						CustomRecyclerview customRecyclerview = (CustomRecyclerview) this1
								.getParent().getParent().getParent();
						if (customRecyclerview.getParent().getParent().getParent().getParent() instanceof MObDBRecyclerView) {
							MObDBRecyclerView customListViewBase = (MObDBRecyclerView) customRecyclerview
									.getParent().getParent().getParent()
									.getParent();
							customListViewBase.reload();
						}
					}
				} catch (Exception ex) {
					LogUtil.debug("Toggle-selection", ex.getMessage());
				}
			}
		}, 500);
	}

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

	/**
	 * A null clickData makes later actions take the plain runActions path even while in row
	 * context.
	 */
	public void setRowContext(boolean inRowContext, JsonObject clickData) {
		this.inRowContext = inRowContext;
		this.rowClickData = new JsonObject();
		this.rowClickData = clickData;
	}

	public OnCheckedChangeListener checkedListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// isPressed separates a user tap from other state changes, so only a tap passes
			// run=true and fires actions.
			if(isChecked)
				setCheckedFromValue("on", buttonView.isPressed());
			else
				setCheckedFromValue("off", buttonView.isPressed());
		}
	};

	// Returns -1 for an unrecognised value, 1 when actions were run, -2 otherwise
	public int setCheckedFromValue(String valueAsString, boolean run) {
		boolean isChecked = false;
        String value = "";
		// Accepted values, case-insensitive: on, yes, true, 1 check; off, no, false, 0 uncheck.
		// Anything else returns -1 with no side effects.
		if (valueAsString.equalsIgnoreCase("on") || valueAsString.equalsIgnoreCase("yes")
				|| valueAsString.equalsIgnoreCase("true") || valueAsString.equalsIgnoreCase("1")) {
			if (!isChecked()) {
                // The listener is detached around setChecked because it calls back into this
                // method, which would run the same work a second time.
                setOnCheckedChangeListener(null);
				setChecked(true);
                setOnCheckedChangeListener(checkedListener);
            }
			isChecked = true;
		} else if (valueAsString.equalsIgnoreCase("off") || valueAsString.equalsIgnoreCase("no")
				|| valueAsString.equalsIgnoreCase("false") || valueAsString.equalsIgnoreCase("0")) {
			if (isChecked()) {
                setOnCheckedChangeListener(null);
                setChecked(false);
                setOnCheckedChangeListener(checkedListener);
			}
			isChecked = false;
		} else
			return -1;

		// The stored value comes from the actual view state. Example: "Yes" checks the button and
		// stores "1" under name in both the updated data and the page values.
		value = (Boolean.toString(isChecked()).equalsIgnoreCase("true")) ? "1"
				: "0";
		pageContext.putUpdatedData(name, new StringValue(value));
		PageUtils.setPageValue(pageContext, name, new StringValue(value));
		if (run)
			runCheckActions(isChecked);
		if (run)
			return 1;
		else
			return -2;
	}

	public void setTextForState(String text, boolean isSelected) {
		if (isSelected)
			setTextOn(text);
		else
			setTextOff(text);
	}
	public int setClickableState(MobToggleButton button, boolean on) {
	    // Returns -2 when the passed button is already in the requested clickable state, otherwise
	    // changes it and returns 1.
	    if((button.isClickable() && on) || (!button.isClickable() && !on))
	        return -2;
	    if((button.isClickable() && !on) || (!button.isClickable() && on))
	        button.setClickable(on);
	    return 1;
    }
	public void setFontColor(int color) {
		setTextColor(color);
	}

    public void setTypeFace(int formats) {
        // The style is passed again to setTypeface so the platform can synthesise bold or italic
        // when the chosen typeface lacks that style.
        Typeface typeface = new PageUtils().getTypeface(fontName, formats);
        super.setTypeface(typeface, formats);
        invalidate();
    }
}
