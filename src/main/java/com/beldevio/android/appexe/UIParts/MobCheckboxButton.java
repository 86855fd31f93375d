/*
 * Builds a labelled on/off control from a JSON form: an inflated layout holding a ToggleButton and
 * a TextView label inside a container. The constructor sizes the toggle from the page frame and
 * binds an optional placeholder variable. It then reads actions, images, font, border, title and
 * initial state in applyProperties, and builds the state drawable, label text, typeface and
 * rotation. Every state change, whether from a tap, the bound variable or the form, goes through
 * setCheckedState. That method sets the toggle without re-entering the listener, writes 1 or 0
 * under the view name into the page data and, when asked as it is for taps, runs the on, off and
 * clicked action lists.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.state.PlaceholderResolver;
import app.state.ValueCallback;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import app.sound.ImageLoader;
import com.beldevio.android.appexe.core.pages.PageContext;
import pages.ScreenAdapter;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import properties.PropertyReader;

import java.util.HashMap;
import java.util.Set;

public class MobCheckboxButton extends LinearLayout {
	public LinearLayout container;
	public TextView label;
	private ToggleButton checkBox;
	private String title;
	private String name;
	/**
	 * Action lists from the form's actions object, keyed by on, off, clicked or onValueChanged.
	 * fireCheckActions reads the on, off and clicked entries.
	 */
	private HashMap<String, ActionList> actions = new HashMap<String, ActionList>();
	private BaseProperties properties;
	private PlaceholderResolver variable;
	private PageContext page;

	private UIAttributes.Font font;
	/**
	 * Base value scaled by the page frame to get the gap that sizes the toggle and its left
	 * margin.
	 */
	private int baseSize = 10;

	private float rotation;
	private String fontName;

	/**
	 * Kept as the strings true or false, read from normalFont. Any other value leaves the typeface
	 * unset.
	 */
	private String fontWeight = "false";
	private String fontStyle = "false";
	/**
	 * Set from borderWeight and reused by setBorder as padding on every side, so the content sits
	 * inside the stroke.
	 */
	private int borderWidth;
	/**
	 * Images for the unchecked and checked states, from normalImage and selectedImage. A null
	 * image falls back to the bundled checkbox drawables.
	 */
	private Drawable onDrawable;
	private Drawable offDrawable;

	/**
	 * Runs on user taps. setCheckedState publishes the new state and fires this view's own
	 * actions. Then every gadget event list whose key matches this name is run if its suffix is on
	 * and the box is checked, or off and it is unchecked.
	 */
	public CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked)
				setCheckedState("on", true);
			else
				setCheckedState("off", true);
			if (MobGadget.gadgetEvents != null) {

				Set<String> keys = MobGadget.gadgetEvents.keySet();

				for (String key : keys) {

					// Gadget event keys have the form "name$event". Lists under the "on" suffix run
					// when checked, and lists under the "off" suffix run when unchecked.
					String[] keysplits = key.split("\\$");
					if (name.equalsIgnoreCase(keysplits[0])) {

						for (ActionList alist : MobGadget.gadgetEvents.get(key)) {
							if ((isChecked && keysplits[1].equalsIgnoreCase("on")) || (!isChecked && keysplits[1].equalsIgnoreCase("off"))) {

								ActionMgr.getInstance().runActions(alist, 2);

							}
						}
					}
				}
			}
		}
	};

	/**
	 * The order matters: applyProperties fills the drawables, font and title that
	 * updateBackground, the label and setTypeFace read afterwards. The form must contain a
	 * normalFont object.
	 */
	public MobCheckboxButton(Context context, JsonObject frm, PageContext page) {
		super(context);
		properties = new BaseProperties(page);
		name = PropertyReader.getName(frm);
		this.page = page;
		setId(PageUtils.getViewId(name));
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.checkbox_uipart, this);
		checkBox = (ToggleButton) findViewById(R.id.cboxIcon);
		checkBox.setTextOn("");
		checkBox.setTextOff("");

		MobUIProperty.loadBaseProperties(properties, frm, 1);
		// The toggle is a square whose side is the frame height minus the scaled margin, with half
		// the margin on its left. For a frame height of 60 and a margin of 10, that is 50 by 50
		// with a left margin of 5.
		int margin = ScreenAdapter.getInstance().scaleHeightByFrame(baseSize,
				page.getFrame());
		int height = properties.getFrame().height - margin;
		LayoutParams checkBoxLayout = new LayoutParams(height, height);
		checkBoxLayout.setMargins(margin / 2, 0, 0, 0);
		checkBox.setLayoutParams(checkBoxLayout);

		label = (TextView) findViewById(R.id.cboxLabel);
		LayoutParams labelLayout = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		label.setLayoutParams(labelLayout);
		label.setPadding(0, 0, 0, 0);

		container = (LinearLayout) findViewById(R.id.cboxContainer);

		MobUIProperty.applyViewProperties(this, frm, page);
		properties.applyHiddenState(this, frm);

		bindVariable(frm, page);
		fontName = "system";
		if (((JsonObject) frm.get("normalFont")).containsKey("fontName")) {
			fontName = PageUtils.getFormValue((JsonObject) frm.get("normalFont"),
					"fontName");

		}
		applyProperties(frm, page);

		String value = PageUtils.getFormValue(frm, "text");

		// The text value sets the initial state only when it is a placeholder. Its resolved value
		// then goes through the same token parsing as any other state.
		if (PageUtils.containsDatePlaceholder(value)) {
			value = PageUtils.resolveValue(page.getPageData(), value, null);
			setCheckedState(value, false);
		}

		updateBackground();
		// Without a title the label is hidden and the padding object is not applied.
		if (title != null && title.length() > 0) {
			title = AppMgr.getInstance().translate(title);
			label.setText(title);
			PageUtils.applyScaledFont(this, font, properties.getFrame().height,
					label.getText().toString());
			setpadding(frm);
		} else
			label.setVisibility(View.GONE);

		if (((JsonObject) frm.get("normalFont")).containsKey("fontWeight"))
			fontWeight = PageUtils.getFormValue(
					(JsonObject) frm.get("normalFont"), "fontWeight");
		if (((JsonObject) frm.get("normalFont")).containsKey("fontStyle"))
			fontStyle = PageUtils.getFormValue(
					(JsonObject) frm.get("normalFont"), "fontStyle");

		// The bold and italic flags map onto the four Typeface styles.
		if (this.fontWeight.equalsIgnoreCase("true")
				&& this.fontStyle.equalsIgnoreCase("false")) {
			setTypeFace(Typeface.BOLD);
		} else if (this.fontWeight.equalsIgnoreCase("false")
				&& this.fontStyle.equalsIgnoreCase("true")) {
			setTypeFace(Typeface.ITALIC);
		} else if (this.fontWeight.equalsIgnoreCase("true")
				&& this.fontStyle.equalsIgnoreCase("true")) {
			setTypeFace(Typeface.BOLD_ITALIC);
		} else if (this.fontWeight.equalsIgnoreCase("false")
				&& this.fontStyle.equalsIgnoreCase("false")) {

			setTypeFace(Typeface.NORMAL);
		}
		// Attached here as well because setCheckedState, which also reattaches the listener, may
		// not have run during construction.
		checkBox.setOnCheckedChangeListener(checkedListener);
		setRotation(rotation);
	}

	/**
	 * isChecked picks the on or off list, and the clicked list runs after it either way. For apps
	 * whose lowercased name contains the listed fragment, the list goes through runAction with 0
	 * instead of runActions with 2.
	 */
	private void fireCheckActions(boolean isChecked) {
		if (isChecked) {
			if (actions != null) {
				if (actions.containsKey("on"))

					if (!AppMgr.getInstance().getAppName().toLowerCase().contains("spolice"))
						ActionMgr.getInstance().runActions(actions.get("on"), 2);
					else
						ActionMgr.getInstance().runAction(actions.get("on"), 0);

			}
		} else {
			if (actions != null) {
				if (actions.containsKey("off"))

					if (!AppMgr.getInstance().getAppName().toLowerCase().contains("spolice"))
						ActionMgr.getInstance().runActions(actions.get("off"), 2);
					else
						ActionMgr.getInstance().runAction(actions.get("off"), 0);

			}
		}
		if (actions != null) {
			if (actions.containsKey("clicked")) {
				ActionMgr.getInstance().runActions(actions.get("clicked"), 2);
			}
		}

	}

	/**
	 * Finds the bound key: the value of text if present, otherwise the value of fieldname,
	 * otherwise none. Only a key accepted by PageUtils.containsDatePlaceholder is registered with
	 * the page under this form's name and watched by a PlaceholderResolver. That resolver's
	 * callback updates the state without firing actions.
	 */
	private void bindVariable(JsonObject frm, PageContext page) {

		String rkey = "text";
		if (!frm.containsKey(rkey)) {
			rkey = "fieldname";
			if (frm.containsKey(rkey)) {
				rkey = PageUtils.getFormValue(frm, rkey);
			} else
				rkey = null;
		} else {
			rkey = PageUtils.getFormValue(frm, rkey);
		}
		if (rkey != null && PageUtils.containsDatePlaceholder(rkey)) {
			page.addVariableMapping(PageUtils.getFormValue(frm, "name"), rkey);
			ValueCallback callback = new ValueCallback() {

				@Override
				public void onValue(String newValue) {

					setCheckedState(newValue, false);

				}

			};

			variable = new PlaceholderResolver(rkey, callback);

		}

	}

	/**
	 * Builds a selector for the enabled unchecked and enabled checked states, so a disabled toggle
	 * matches neither entry. Must run after applyProperties has loaded the two images.
	 */
	private void updateBackground() {
		StateListDrawable sld = new StateListDrawable();

		if (offDrawable != null)
			sld.addState(new int[] { android.R.attr.state_enabled,
					-android.R.attr.state_checked }, offDrawable);

		else
			sld.addState(new int[] { android.R.attr.state_enabled,
					-android.R.attr.state_checked }, AppMgr.getInstance().getContext()
					.getResources().getDrawable(R.drawable.checkbox_off));
		if (onDrawable != null)
			sld.addState(new int[] { android.R.attr.state_enabled,
					android.R.attr.state_checked }, onDrawable);
		else
			sld.addState(new int[] { android.R.attr.state_enabled,
					android.R.attr.state_checked }, AppMgr.getInstance().getContext()
					.getResources().getDrawable(R.drawable.checkbox_on));
		checkBox.setBackgroundDrawable(sld);
	}

	/**
	 * Draws only an outline: a transparent fill with a stroke of the given weight. Relies on
	 * borderWidth already holding that weight, because it is used for the padding.
	 */
	private void setBorder(int color, int weight) {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(0x00000000);
		gd.setStroke(weight, color);

		this.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
		setBackground(gd);
	}

	/**
	 * Later steps override earlier ones for the checked state: first the on flag, then the
	 * fieldname data, then a gadget on entry. A gadget title also replaces the resolved form title
	 * but is not resolved itself. Rotation is only stored here and is applied at the end of the
	 * constructor.
	 */
	private void applyProperties(JsonObject frm, PageContext page) {
		if (frm.containsKey("actions")) {
			JsonObject obj = (JsonObject) frm.get("actions");
			setActionProperties(obj);
		}

		offDrawable = ImageLoader.getInstance().resolveImage((JsonObject) frm.get("normalImage"), null);

		font = PageUtils.parseFont((JsonObject) frm.get("normalFont"));

		if (frm.containsKey("verticalAlignment")) {
			String val = PageUtils.getFormValue(frm, "verticalAlignment");
			label.setGravity(PageUtils.parseGravityFlags(val, font.fontFamily));
		}
		if (frm.containsKey("on")) {
			setCheckedState(Boolean.toString(PropertyReader.isOn(frm)), false);
		}
		if (frm.containsKey("fieldname")) {
			String fieldname = PageUtils.getFormValue(frm, "fieldname");
			String data = PageUtils.resolveValue(page.getPageData(), fieldname,
					frm);
			// Empty data keeps whatever state the on flag set.
			if (!data.equalsIgnoreCase("")) {
				setCheckedState(data, false);
			}

		}

		if (frm.containsKey("borderWeight")) {
			int weight = PropertyReader.getInt(frm, "borderWeight");
			borderWidth = weight;
			// A weight of zero or less records borderWidth but draws no border.
			if (weight > 0) {
				int color = PropertyReader.getBorderColor(frm, 0);
				setBorder(color, weight);
			}
		}

		title = PropertyReader.getTitle(frm);

		if (title != null && PlaceholderResolver.isSubstitutable(title)) {
			title = PlaceholderResolver.resolve(title, frm);
		} else if (title != null && PageUtils.containsDatePlaceholder(title)) {
			title = PageUtils.resolveValue(page.getPageData(), title, null);

		}

		if (frm.containsKey("backgroundColor")) {
			label.setBackgroundColor(PropertyReader.getBackgroundColor(frm, 0));
			container.setBackgroundColor(PropertyReader.getBackgroundColor(frm, 0));
		}

		onDrawable = ImageLoader.getInstance().resolveImage((JsonObject) frm.get("selectedImage"), null);

		String underline = PageUtils.getFormValue(frm, "underline");
		// underline and strikeout take effect only when the key is present and its value is true.
		// Both flags are OR-ed into the existing paint flags, so they can combine.
		if (frm.containsKey("underline") && underline.equalsIgnoreCase("true")) {
			label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}

		String strike = PageUtils.getFormValue(frm, "strikeout");

		if (frm.containsKey("strikeout") && strike.equalsIgnoreCase("true")) {
			label.setPaintFlags(label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}

		if (MobGadget.objectNames != null) {
			for (int i = 0; i < MobGadget.objectNames.size(); i++) {
				String objectName = MobGadget.objectNames.get(i);
				if (PageUtils.containsDatePlaceholder(objectName)) {
					objectName = PageUtils.resolveValue(page.getPageData(), objectName,null);
				}
				if (name.equalsIgnoreCase(objectName)) {

					if ("on".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						// A gadget on entry can only check the box; a false value leaves it alone.
						if (Boolean.parseBoolean(MobGadget.objectValues.get(i)))
							setCheckedState("on", false);
					}
					if ("title".equalsIgnoreCase(MobGadget.objectProperties
							.get(i))) {

						title = MobGadget.objectValues.get(i);

					}

				}

			}
		}
		if (frm.containsKey("frame")) {
			JsonObject obj = (JsonObject) frm.get("frame");
			if (obj.containsKey("rotation")) {
				NumberValue rotationVal = (NumberValue) obj.get("rotation");
				rotation = (float) rotationVal.doubleValue();
			}
		}
	}

	/**
	 * Keeps only the four known keys, and each kept value must be an ActionList.
	 */
	private void setActionProperties(JsonObject obj) {
		for (String key : obj.keys()) {
			if (key.contentEquals("on")) {
				actions.put(key, (ActionList) obj.get(key));
			}
			if (key.contentEquals("off")) {
				actions.put(key, (ActionList) obj.get(key));
			}
			if (key.contentEquals("clicked")) {
				actions.put(key, (ActionList) obj.get(key));
			}
			if (key.contentEquals("onValueChanged")) {
				actions.put(key, (ActionList) obj.get(key));
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBGforJbean(Drawable gd) {

		setBackground(gd);
	}

	public int setBgColor(int color) {
		setBackgroundColor(color);
		return 1;
	}

	/**
	 * Accepts on, yes, true or 1 to check and off, no, false or 0 to uncheck, case-insensitively;
	 * anything else returns -1 without touching the state. Returns 1 when actions were requested
	 * and -2 otherwise.
	 */
	public int setCheckedState(String on, boolean performActions) {
		String newState;
		boolean isCheckCompleted = false;
		if (on.equalsIgnoreCase("on") || on.equalsIgnoreCase("yes")
				|| on.equalsIgnoreCase("true") || on.equalsIgnoreCase("1")) {
			// The listener is detached around setChecked so a programmatic change does not
			// re-enter checkedListener and fire the actions a second time.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(true);
			checkBox.setOnCheckedChangeListener(checkedListener);
			isCheckCompleted = true;
		} else if (on.equalsIgnoreCase("off") || on.equalsIgnoreCase("no")
				|| on.equalsIgnoreCase("false") || on.equalsIgnoreCase("0")) {
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(false);
			checkBox.setOnCheckedChangeListener(checkedListener);
		} else
			return -1;

		// The state is stored in page data as 1 or 0 whatever token came in, so yes becomes 1.
		if (Boolean.toString(checkBox.isChecked()).equalsIgnoreCase("true"))
			newState = "1";
		else
			newState = "0";

		page.putUpdatedData(name, new StringValue(newState));
		PageUtils.setPageValue(page, name, new StringValue(newState));
		// isCheckCompleted is true only for the checking tokens, so it tells fireCheckActions
		// which list to run.
		if (performActions)
			fireCheckActions(isCheckCompleted);

		if (performActions)
			return 1;
		else
			return -2;

	}

	public HashMap<String, ActionList> getActions() {

		return actions;
	}

	public BaseProperties getBaseProperties() {
		return properties;
	}

	public PlaceholderResolver getVariable() {

		return variable;
	}

	/**
	 * Acts on the given button, which need not be this one. Returns -2 when the button is already
	 * in the requested clickable state and 1 after changing it.
	 */
	public int setClickableState(MobCheckboxButton button, boolean state) {
		if ((button.checkBox.isClickable() && state)
				|| (!button.checkBox.isClickable() && !state))
			return -2;
		else if ((button.checkBox.isClickable() && !state)
				|| (!button.checkBox.isClickable() && state)) {

			button.checkBox.setClickable(state);

		}
		return 1;
	}

	public void setFontColor(int color) {
		label.setTextColor(color);
	}

	public void setFontSize(float size) {
		label.setTextSize(size);
	}

	/**
	 * Combines the font name from normalFont, or system when none is given, with the requested
	 * style.
	 */
	public void setTypeFace(int typeface) {

		PageUtils p = new PageUtils();
		label.setTypeface(
				p.getTypeface(this.fontName, typeface),
				typeface);
		label.invalidate();
	}

	/**
	 * Unlike the chart view, this pads only the label and does not consult gadget overrides.
	 */
	public void setpadding(JsonObject form) {

		if (form.containsKey("padding")) {
			int frontIndent = 0;
			int leftIndent = 0;
			int spaceAfter = 0;
			int spaceBefore = 0;
			JsonObject indent = (JsonObject) form.get("padding");
			String indentRight = PageUtils.getFormValue(indent, "right");
			String indentLeft = PageUtils.getFormValue(indent, "left");
			String spaceBeforeVal = PageUtils.getFormValue(indent, "top");
			String spaceAfterVal = PageUtils.getFormValue(indent, "bottom");
			ScreenAdapter scr = ScreenAdapter.getInstance();
			int screenWidth = scr.getScreenWidth();
			int screenHeight = scr.getScreenHeight();

			// Scale the padding up on larger screens
			if (screenWidth >= 1000 && screenHeight >= 1700) {
				// Inside the top tier, screens at most 1200 wide and taller than 1700 keep the raw
				// values, so 1080x1920 gives 1x while 1440x2560 gives 3x. Exactly 1200x1700 fails
				// the taller-than test and also gives 3x.
				if (screenWidth <= 1200 && screenHeight > 1700) {

					frontIndent = Integer.parseInt(indentRight) * 1;
					leftIndent = Integer.parseInt(indentLeft) * 1;
					spaceBefore = Integer.parseInt(spaceBeforeVal) * 1;
					spaceAfter = Integer.parseInt(spaceAfterVal) * 1;
				}

				else {
					frontIndent = Integer.parseInt(indentRight) * 3;
					leftIndent = Integer.parseInt(indentLeft) * 3;
					spaceBefore = Integer.parseInt(spaceBeforeVal) * 3;
					spaceAfter = Integer.parseInt(spaceAfterVal) * 3;
				}
			} else if (screenWidth >= 600 && screenHeight >= 1000) {
				frontIndent = Integer.parseInt(indentRight) * 2;
				leftIndent = Integer.parseInt(indentLeft) * 2;
				spaceBefore = Integer.parseInt(spaceBeforeVal) * 2;
				spaceAfter = Integer.parseInt(spaceAfterVal) * 2;

			} else {
				frontIndent = Integer.parseInt(indentRight);
				leftIndent = Integer.parseInt(indentLeft);
				spaceBefore = Integer.parseInt(spaceBeforeVal);
				spaceAfter = Integer.parseInt(spaceAfterVal);

			}
			label.setPadding(leftIndent, spaceBefore, frontIndent, spaceAfter);
		}

	}

}
