/*
 * A compound radio button view, built from a JSON property object and tied to other buttons of the
 * same group on the same page. The constructor reads attributes, styles the inner RadioButton, and
 * registers this view in PageNavigator.radioButtonCache under the page name. The click listener,
 * the value listener and the initial setup each rebuild groupButtons from that cache. Each one
 * checks the matching button, unchecks the rest that share the group name, and writes the chosen
 * field name to the page data under the group name. setCheckValue turns on/off words into a
 * checked state, and it runs the configured and gadget actions only when its store flag is true.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.sound.ImageLoader;
import app.state.PlaceholderResolver;
import app.state.ValueCallback;

import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import pages.ScreenAdapter;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import properties.PropertyReader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance owns one RadioButton inflated from the radiobutton layout. The outer layout holds
 * the view id, the border background and the rotation, while the label, font, padding and check
 * state go to the inner button.
 */
public class MobRadioButton extends LinearLayout {
	/**
	 * fieldName is the value stored under the group name when this button is chosen. title is the
	 * raw label read from the "title" property.
	 */
	public String fieldName,title;

	private String groupName;
	/**
	 * backgroundAlpha and borderWeight select the branch in applyBackground. They stay 0 when the
	 * properties lack backgroundColor or borderWeight.
	 */
	private int backgroundAlpha,backgroundColor,borderWeight,defaultSize = 10;
	/**
	 * Parsed as a float from borderColor.alpha. Only whether it is above 0 matters to
	 * applyBackground.
	 */
	private float borderAlpha;
	public int borderColor;
	/**
	 * Compared case-insensitively with "true" and "false" in the constructor. The "false" defaults
	 * lead to Typeface.NORMAL.
	 */
	private String fontName,bold="false",italic="false";
	private Drawable checkedDrawable,uncheckedDrawable;
	JsonObject normalFont;
	private UIAttributes.Font font;
	private PageContext page;
	private BaseProperties baseProperties;
	private RadioButton radioButton;
	/**
	 * onValue comes from the "on" property. The constructor checks it against "true" to set each
	 * group member's initial state.
	 */
	private String uiName,onValue;
	private PlaceholderResolver variable;
	private JsonObject properties;
	private float rotation;
	/**
	 * Keyed by event name. setActionProperties fills it only for the names it recognises.
	 */
	private HashMap<String, ActionList> actions = new HashMap<String, ActionList>();
	/**
	 * Shared scratch list, rebuilt from the page cache by the constructor, the click listener, the
	 * value listener and setGroupClickable before each group loop.
	 */
	private ArrayList<MobRadioButton> groupButtons;

	/**
	 * Order matters here. loadAttributes must run before the font, background and drawable steps,
	 * because it sets font, the border fields and both images. The cache registration also comes
	 * before the group setup, so this button appears in the list that the setup builds.
	 */
	public MobRadioButton(Context context, JsonObject props, PageContext page) {
		super(context);
		properties = props;
		baseProperties = new BaseProperties(page);

		uiName = PropertyReader.getName(properties);
		this.page = page;
		setId(PageUtils.getViewId(uiName));

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's children to this view, which lets
		// findViewById locate radioIcon on the next step.
		inflater.inflate(R.layout.radiobutton_uipart, this);

		radioButton = (RadioButton) findViewById(R.id.radioIcon);

		MobUIProperty.loadBaseProperties(baseProperties, properties, 1);
		PageNavigator.getInstance().radioButtons.add(radioButton);
		PageNavigator.radioButtonCache.put(page.getPageName(), this);

		// The frame size is available only after loadBaseProperties has filled baseProperties.
		radioButton.setHeight(getBaseProperties().getFrame().height);

		radioButton.setWidth(getBaseProperties().getFrame().width);
		MobUIProperty.applyViewProperties(this, properties, page);
		baseProperties.applyHiddenState(this, properties);
		loadAttributes(properties,page);
		// The font name falls back to "system" unless normalFont names one. setTypeFace uses it
		// later in this constructor.
		fontName="system";
		if(((JsonObject)properties.get("normalFont")).containsKey("fontName")){
			fontName=PageUtils.getFormValue(((JsonObject)properties.get("normalFont")), "fontName");
		}

		// The parsed font's fontStyle value is passed to setFontColor, which uses it as the text
		// color.
		setFontColor(font.fontStyle);
		setFontSize(font.fontSize);
		applyBackground();
		registerValueListener();
		setpadding(properties);

		applyButtonDrawable();

		// Placeholders in the title are resolved against the page data first, and setCheckBoxlabel
		// then translates the result. An empty or null title leaves the label unset.
		if (title != null) {
			if (title.length() > 0) {
				if(PageUtils.containsDatePlaceholder(title)){
					title = PageUtils.resolveValue(page.getPageData(), title, null);
				}
				setCheckBoxlabel(title);
			}
		}


		// Runs after the label is set because it receives the button's current text along with the
		// frame height.
		PageUtils.applyScaledFont(this, font,baseProperties.getFrame().height,radioButton.getText().toString());

		if(((JsonObject)properties.get("normalFont")).containsKey("fontWeight")){
			bold=PageUtils.getFormValue(((JsonObject)properties.get("normalFont")), "fontWeight");
		}
		if(((JsonObject)properties.get("normalFont")).containsKey("fontStyle")){
			italic=PageUtils.getFormValue(((JsonObject)properties.get("normalFont")), "fontStyle");
		}

		// Maps the two flags to a style. For example, bold "TRUE" with italic "false" gives BOLD,
		// and both "true" gives BOLD_ITALIC. A value other than "true" or "false" matches no
		// branch, and the typeface stays unchanged.
		if(bold.equalsIgnoreCase("true") && italic.equalsIgnoreCase("false")){
			setTypeFace(Typeface.BOLD);
		}else if(bold.equalsIgnoreCase("false") && italic.equalsIgnoreCase("true")){
			setTypeFace(Typeface.ITALIC);
		}else if(bold.equalsIgnoreCase("true") && italic.equalsIgnoreCase("true")){
			setTypeFace(Typeface.BOLD_ITALIC);
		}else if(bold.equalsIgnoreCase("false") && italic.equalsIgnoreCase("false")){
			setTypeFace(Typeface.NORMAL);
		}

		bindGroup(properties, page);

		radioButton.setOnClickListener(clickListener);

		String underline =  PageUtils.getFormValue(properties, "underline");
		// OR-ing into the existing paint flags keeps earlier flags, so underline and strikeout can
		// both apply.
		if(properties.containsKey("underline") && underline.equalsIgnoreCase("true")){
			radioButton.setPaintFlags(radioButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}

		String strikeout =  PageUtils.getFormValue(properties, "strikeout");
		if(properties.containsKey("strikeout") && strikeout.equalsIgnoreCase("true")){
			radioButton.setPaintFlags(radioButton.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		JsonObject tempContext = page.getPageData();
		try{
			fieldName = PageUtils.getFormValue(properties, "fieldname");
			// The group's initial state is applied only when this button has a non-empty field
			// name.
			if(fieldName!=null && !fieldName.equalsIgnoreCase("")){

				if(PageUtils.containsDatePlaceholder(fieldName)){
					fieldName = PageUtils.resolveValue(tempContext, fieldName, null);
				}
				// collect the radio buttons cached for this page
				if(PageNavigator.radioButtonCache != null){

					for(String key:PageNavigator.radioButtonCache.keySet()){
						groupButtons = new ArrayList<MobRadioButton>();
						if(key.equalsIgnoreCase(this.page.getPageName())){
							groupButtons.addAll(PageNavigator.radioButtonCache.get(key));
							break;
						}
					}
				}
				// apply the initial "on" state of every button in the same group
				for (int i = 0; i < groupButtons.size(); i++) {
					// store is false here, so these initial checks run no actions. Any exception
					// in this block is logged, and construction continues with the rotation.
					if(groupButtons.get(i).getGroupName().equalsIgnoreCase(getGroupName())){
						if(groupButtons.get(i).onValue.equalsIgnoreCase("true")){
							groupButtons.get(i).setCheckValue("on", false);
						}
						else{
							groupButtons.get(i).setCheckValue("off", false);
						}
						// When a group member is marked on and shares this button's field name,
						// that field name becomes the group's page value. It is written both
						// through setPageValue and as updated data.
						if(groupButtons.get(i).onValue.equalsIgnoreCase("true") && 
								groupButtons.get(i).fieldName.equalsIgnoreCase(PageUtils.getFormValue(properties, "fieldname"))){
							PageUtils.setPageValue(page, getGroupName(), new StringValue(PageUtils.getFormValue(properties, "fieldname")));
							{page.putUpdatedData(getGroupName(), new StringValue(PageUtils.getFormValue(properties, "fieldname")));}
						}
					}
				}
			}
		}catch(Exception e){
			LogUtil.logException(e);
		}
		// Rotation comes from frame.rotation in loadAttributes and stays 0 when absent.
		setRotation(rotation);
	}


	/**
	 * Receives the inner RadioButton as v. Its owning MobRadioButton sits two parents up in the
	 * inflated layout.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if(PageNavigator.radioButtonCache != null){
				for(String key:PageNavigator.radioButtonCache.keySet()){
					groupButtons = new ArrayList<MobRadioButton>();
					if(key.equalsIgnoreCase(page.getPageName())){
						groupButtons.addAll(PageNavigator.radioButtonCache.get(key));
						break;
					}
				}
			}

			// check the clicked button and uncheck the others of its group
			for (int i = 0; i < groupButtons.size(); i++) {
				if(groupButtons.get(i).getGroupName()!=null
						&& groupButtons.get(i).getGroupName().equalsIgnoreCase(getGroupName())){

					try{

						// Members are matched by uiName. Every group member is set with store
						// true, so the clicked one runs its Selected, on and clicked actions, and
						// each other member runs its off and clicked actions. A failure on one
						// member is ignored and the loop moves on.
						if(groupButtons.get(i).uiName.equalsIgnoreCase(((MobRadioButton) v.getParent().getParent()).uiName)){
							groupButtons.get(i).setCheckValue("on", true);

						}
						else{
							groupButtons.get(i).setCheckValue("off", true);
						}

					}catch(Exception e){

					}


				}
			}
			try {

				// After the checks change, the group's page value becomes this button's field
				// name. For example, if a group "size" has buttons with field names "S" and "M"
				// and M is clicked, the page value "size" becomes "M".
				PageUtils.setPageValue(page, getGroupName(), new StringValue(PageUtils.getFormValue(properties, "fieldname")));
				{page.putUpdatedData(getGroupName(), new StringValue(PageUtils.getFormValue(properties, "fieldname")));}
			} catch (Exception e) {
				e.printStackTrace();
			}



		}
	};

	/**
	 * Runs the on or off list that matches the new state, then clicked, then this button's gadget
	 * events. All of them pass the same second argument, 2, to ActionMgr.
	 */
	private void runActions(boolean check) {
		if (check) {
			if(actions!=null)
				if (actions.containsKey("on")) {
					ActionMgr.getInstance().runActions(actions.get("on"), 2);
				}
		} else {
			if(actions!=null)
				if (actions.containsKey("off")) {
					ActionMgr.getInstance().runActions(actions.get("off"), 2);
				}
		}

		if(actions!=null)
			if (actions.containsKey("clicked")) {
				ActionMgr.getInstance().runActions(actions.get("clicked"), 2);
			}

		String checkstate=Boolean.toString(check);
		checkstate.equalsIgnoreCase("true");
		// gadget events are keyed as "<uiName>$<event>"
		try{
			// Gadget event keys have the form "<uiName>$<event>". Only "on" and "off" events of
			// this button run: "on" when the button became checked, "off" when it became unchecked.
			for(String objmap : MobGadget.gadgetEvents.keySet()){
				String array[] = objmap.split("\\$");

				if(this.uiName.equalsIgnoreCase(array[0])){

					for(ActionList list_eachRadioButton:MobGadget.gadgetEvents.get(objmap)){

						if((check && array[1].equalsIgnoreCase("on")) || (!check && array[1].equalsIgnoreCase("off"))){
							ActionMgr.getInstance().runActions(list_eachRadioButton, 2);
						}
					}
				}
			}

		}catch(Exception e){

		}

	}


	/**
	 * The group name is mapped to itself as a page variable. The resolver's callback checks or
	 * unchecks this button, with actions, whenever a value arrives. Nothing is bound when
	 * groupname is absent.
	 */
	private void bindGroup(JsonObject el, PageContext page) {

		String value = PageUtils.getFormValue(el, "groupname");
		if (value != null) {
			page.addVariableMapping(PageUtils.getFormValue(el, "groupname"), value);
			ValueCallback callback = new ValueCallback() {

				@Override
				public void onValue(String var) {
					setCheckValue(var, true);
				}
			};

			variable = new PlaceholderResolver(value, callback);
		}

	}

	/**
	 * Has three cases. A visible border draws a stroke layer with the fill inset inside it. A
	 * visible background with a border weight but no visible border draws the same layers, with
	 * the stroke shape also filled in the border color. A visible background with no border gets a
	 * plain color. In both layered cases, padding equals borderWeight; for example, weight 2
	 * insets the fill and pads the content by 2 on each side. Any other combination leaves no
	 * background.
	 */
	private void applyBackground() {
		if (borderAlpha > 0 && borderWeight > 0) {
			GradientDrawable shape4 = new GradientDrawable(
					Orientation.TOP_BOTTOM, new int[] { backgroundColor,
							backgroundColor, backgroundColor });
			GradientDrawable shape2 = new GradientDrawable(
					Orientation.TOP_BOTTOM, new int[] { Color.TRANSPARENT,
							Color.TRANSPARENT, Color.TRANSPARENT });
			GradientDrawable shape3 = new GradientDrawable(
					Orientation.TOP_BOTTOM, new int[] { Color.TRANSPARENT,
							Color.TRANSPARENT, Color.TRANSPARENT });

			// A radius of zero gives square corners.
			shape4.setCornerRadius(0 * 0);

			shape2.setCornerRadius(0 * 0);
			shape2.setSize(borderWeight, borderWeight);
			shape2.setStroke(borderWeight, borderColor);

			Drawable[] layers = new Drawable[] {
					shape2,
					new InsetDrawable(shape4, borderWeight, borderWeight,
							borderWeight, borderWeight), shape3 };

			setPadding(borderWeight, borderWeight, borderWeight, borderWeight);

			LayerDrawable ld = new LayerDrawable(layers);

			ImageLoader.showOnUiThread(this, ld);

		} else if (backgroundAlpha > 0 && borderWeight > 0) {

			GradientDrawable shape = new GradientDrawable(
					Orientation.TOP_BOTTOM, new int[] { backgroundColor,
							backgroundColor, backgroundColor });
			shape.setCornerRadius(0 * 0);

			GradientDrawable shape2 = new GradientDrawable(
					Orientation.TOP_BOTTOM, new int[] { borderColor,
							borderColor, borderColor });
			GradientDrawable shape3 = new GradientDrawable(
					Orientation.TOP_BOTTOM, new int[] { Color.TRANSPARENT,
							Color.TRANSPARENT, Color.TRANSPARENT });
			shape2.setCornerRadius(0 * 0);
			shape2.setSize(borderWeight, borderWeight);
			shape2.setStroke(borderWeight, borderColor);
			Drawable[] layers = new Drawable[] {
					shape2,
					new InsetDrawable(shape, borderWeight, borderWeight,
							borderWeight, borderWeight), shape3 };
			setPadding(borderWeight, borderWeight, borderWeight, borderWeight);
			LayerDrawable ld = new LayerDrawable(layers);

			ImageLoader.showOnUiThread(this, ld);
		} else if (backgroundAlpha > 0 && borderWeight == 0)
			this.setBackgroundColor(backgroundColor);

	}

	/**
	 * Both states require the enabled state. The unchecked and checked images come from
	 * normalImage and selectedImage, with the bundled radio_unchecked and radio_checked drawables
	 * used when an image does not resolve.
	 */
	private void applyButtonDrawable() {

		StateListDrawable drawable = new StateListDrawable();
		if (uncheckedDrawable != null)
			drawable.addState(new int[] { android.R.attr.state_enabled,
					-android.R.attr.state_checked }, uncheckedDrawable);

		else
		{
			drawable.addState(new int[] { android.R.attr.state_enabled,
					-android.R.attr.state_checked }, AppMgr.getInstance().getContext().getResources().getDrawable(R.drawable.radio_unchecked));

		}

		if (checkedDrawable != null)
			drawable.addState(new int[] { android.R.attr.state_enabled,
					android.R.attr.state_checked }, checkedDrawable);

		else {
			drawable.addState(new int[] { android.R.attr.state_enabled,
					android.R.attr.state_checked }, AppMgr.getInstance().getContext().getResources().getDrawable(R.drawable.radio_checked));
		}
		radioButton.setButtonDrawable(drawable);
	}


	/**
	 * Stores the group name and also keeps it as the RadioButton's tag.
	 */
	private void tagGroup(JsonObject el, RadioButton rb) {
		groupName = PageUtils.getFormValue(el, "groupname");
		rb.setTag(groupName);
	}

	/**
	 * Fills the fields the constructor depends on. When "font" is present it wins for parsing, but
	 * normalFont is still kept, because the gravity step below reads textAlignment from it.
	 */
	private void loadAttributes(JsonObject props, PageContext page1) {


		if(props.containsKey("actions")){
			JsonObject action = (JsonObject)props.get("actions");
			setActionProperties(action);
		}
		uncheckedDrawable = ImageLoader.getInstance().resolveImage((JsonObject) props.get("normalImage"), null);

		if(props.containsKey("borderWeight")){
			borderWeight = PropertyReader.getInt(props, "borderWeight");
		}

		if(props.containsKey("borderColor")){
			// Alpha is read as text and parsed as a float. The color defaults to transparent.
			borderAlpha = Float.parseFloat(PageUtils.getFormValue((JsonObject)props.get("borderColor"), "alpha"));
			borderColor = PropertyReader.getBorderColor(props, Color.TRANSPARENT);
		}
		if(props.containsKey("on")){
			onValue = PageUtils.getFormValue(props, "on");
		}

		try{
			if(props.containsKey("font")){
				normalFont=(JsonObject)props.get("normalFont");
				font = PageUtils
						.parseFont((JsonObject)props.get("font"));
			}
			else{
				if(props.containsKey("normalFont")){
					normalFont=(JsonObject)props.get("normalFont");

					font = PageUtils
							.parseFont((JsonObject)props.get("normalFont"));
				}

			}
		}catch(Exception e){
			LogUtil.logException(e);
		}

		// With verticalAlignment, gravity combines it with normalFont's textAlignment. Without it,
		// the font's line spacing is set to 3 instead.
		if(props.containsKey("verticalAlignment")){
			radioButton.setGravity((PageUtils.parseGravityFlags(
					PageUtils.getFormValue(props, "verticalAlignment"), PageUtils.getFormValue(normalFont, "textAlignment"))));
		}
		else{
			font.lineSpacing=3;
		}
		title = PageUtils.getFormValue(props, "title");

		tagGroup(props, radioButton);

		// The color is applied to the inner button right away and also stored for applyBackground
		// on the outer layout. Alpha is read as an integer.
		if(props.containsKey("backgroundColor")){
			JsonObject color = (JsonObject) props.get("backgroundColor");
			backgroundColor = PropertyReader.getBackgroundColor(props, Color.TRANSPARENT);
			backgroundAlpha = ((NumberValue) color.get("alpha")).intValue();
			radioButton.setBackgroundColor(PropertyReader.getBackgroundColor(props, Color.TRANSPARENT));
		}
		if(props.containsKey("frame")){
			JsonObject frame = (JsonObject) props.get("frame");
			if(frame.containsKey("rotation")){
				rotation = (float) ((NumberValue) frame.get("rotation")).doubleValue();
			}
		}
		checkedDrawable = ImageLoader.getInstance().resolveImage((JsonObject) props.get("selectedImage"), null);
	}

	/**
	 * Returns -1 for a null or non-String value and 1 otherwise. The trimmed value is compared
	 * case-sensitively with each member's field name, unlike the other group comparisons. For
	 * example, " B " becomes "B": the member with field name "B" is checked, the others are
	 * unchecked, and the page value becomes "B". No actions run, because store is false.
	 */
	private void registerValueListener() {
		baseProperties.setValueListener(new BaseProperties.mainValueListener() {

			@Override
			public int resolve(PageContext page, Object value) {
				if (value == null) {
					return -1;
				}
				try {
					value = ((String) value).trim();
				} catch (Exception e) {
					return -1;
				}

				if(PageNavigator.radioButtonCache != null){
					for(String key:PageNavigator.radioButtonCache.keySet()){
						groupButtons = new ArrayList<MobRadioButton>();
						if(key.equalsIgnoreCase(MobRadioButton.this.page.getPageName())){
							groupButtons.addAll(PageNavigator.radioButtonCache.get(key));
							break;
						}
					}
				}

				LogUtil.debug("GROUPNAME",MobRadioButton.this.uiName+"::"+getGroupName());
				// check only the button of the group whose field name matches the value
				for (int i = 0; i < groupButtons.size(); i++) {

					if(groupButtons.get(i).getGroupName().equalsIgnoreCase(getGroupName())){
						if(!groupButtons.get(i).fieldName.equals(value)){
							groupButtons.get(i).setCheckValue("off", false);
						}
						else{
							groupButtons.get(i).setCheckValue("on", false);
						}
					}

				}

				if (value != null) {
					PageUtils.setPageValue(MobRadioButton.this.page, getGroupName(), new StringValue((String) value));
					MobRadioButton.this.page.putUpdatedData(getGroupName(), new StringValue((String) value));
				}
				return 1;
			}

		});
	}


	/**
	 * Keeps only the exact, case-sensitive names on, off, clicked, onValueChanged and Selected.
	 * Any other entry is ignored.
	 */
	private void setActionProperties(JsonObject actions2) {

		for(String action:actions2.keys()){

			if(action.contentEquals("on")){

				actions.put(action, (ActionList)(actions2.get(action)));
			}
			if(action.contentEquals("off")){

				actions.put(action, (ActionList)(actions2.get(action)));
			}
			if(action.contentEquals("clicked")){

				actions.put(action, (ActionList)(actions2.get(action)));
			}
			if(action.contentEquals("onValueChanged")){

				actions.put(action, (ActionList)(actions2.get(action)));
			}
			if(action.contentEquals("Selected")){

				actions.put(action, (ActionList)(actions2.get(action)));
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBGforJbean(Drawable background) {
		setBackground(background);
	}

	public HashMap<String, ActionList> getActions() {
		return actions;
	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}


	/**
	 * Returns the displayed text, which is the translated label rather than the raw title.
	 */
	public String getCheckBoxlabel() {
		return radioButton.getText().toString();

	}

	public boolean getCheckState() {

		return radioButton.isChecked();
	}

	public String getGroupName() {
		return groupName;
	}

	public PlaceholderResolver getVariable() {
		return variable;
	}

	/**
	 * Words are matched case-insensitively. Any other word returns -1 and leaves the state
	 * unchanged. For example, "YES" with store true checks the button, runs Selected, and then
	 * runs runActions for the on, clicked and gadget "on" events. With store false, only the state
	 * changes.
	 */
	public int setCheckValue(String value, boolean store) {
		if (value.equalsIgnoreCase("on") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1")) {
			radioButton.setChecked(true);
			if(store){
				ActionMgr.getInstance().runActions(actions.get("Selected"), 2);
			}
		}
		else if (value.equalsIgnoreCase("off") || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("0"))
			radioButton.setChecked(false);
		else {
			return -1;
		}
		String checkstate=Boolean.toString(radioButton.isChecked());
		checkstate.equalsIgnoreCase("true");

		if (store) {
			runActions(radioButton.isChecked());
		}
		return 1;
	}
	/**
	 * For example, with value false and a group of three where two are clickable, both of those
	 * become unclickable and 1 is returned.
	 */
	public int setGroupClickable(MobRadioButton mobRadioButton,boolean value) {

		if(PageNavigator.radioButtonCache != null){
			for(String key:PageNavigator.radioButtonCache.keySet()){
				groupButtons = new ArrayList<MobRadioButton>();
				if(key.equalsIgnoreCase(page.getPageName())){
					groupButtons.addAll(PageNavigator.radioButtonCache.get(key));
					break;
				}
			}
		}

		// This loop covers the cached buttons of the page that share this button's group, and the
		// mobRadioButton argument is not used. Buttons already in the requested state are skipped;
		// -2 is returned when no button changed.
		int result = -2;
		for (int i = 0; i < groupButtons.size(); i++) {
			if(groupButtons.get(i).getGroupName() == null || !groupButtons.get(i).getGroupName().equalsIgnoreCase(getGroupName())){
				continue;
			}
			if((groupButtons.get(i).radioButton.isClickable() && value) || (!groupButtons.get(i).radioButton.isClickable() && !value) ){
				continue;
			}
			else if ((groupButtons.get(i).radioButton.isClickable() && !value) || (!groupButtons.get(i).radioButton.isClickable() && value) ){
				groupButtons.get(i).radioButton.setClickable(value);
				result = 1;
			}

		}

		return result;
	}

	/**
	 * The label passes through AppMgr's translation before it is shown.
	 */
	public void setCheckBoxlabel(String label) {
		String s = AppMgr.getInstance().translate(label);
		radioButton.setText(s);
	}

	public void setFontColor(int color) {
		radioButton.setTextColor(color);
	}

	public void setFontSize(float size) {
		radioButton.setTextSize(size);

	}

	/**
	 * Looks up the typeface for fontName and the requested style, then passes the style again to
	 * the inner button.
	 */
	public void setTypeFace(int font){
		PageUtils pg=new PageUtils();
		Typeface typeface=pg.getTypeface(fontName,font);
		radioButton.setTypeface(typeface,font);
	}

	/**
	 * Reads one string per side from the padding object, which gadget entries for this uiName can
	 * override. Each side must parse as an integer, or parseInt throws before any padding is set.
	 */
	public void setpadding(JsonObject properties){
		if(properties.containsKey("padding")){
			JsonObject padding=(JsonObject)properties.get("padding");
			String right=PageUtils.getFormValue(padding, "right");
			String left=PageUtils.getFormValue(padding, "left");
			String top=PageUtils.getFormValue(padding, "top");
			String bottom=PageUtils.getFormValue(padding, "bottom");

			ScreenAdapter.getInstance().getScreenWidth();
			ScreenAdapter.getInstance().getScreenHeight();

			// padding values overridden at runtime through gadget object properties
			if(MobGadget.objectNames!=null){
				// objectNames, objectProperties and objectValues are read as parallel lists at the
				// same index. A later entry for the same side overrides an earlier one.
				for(int i=0;i<MobGadget.objectNames.size();i++){
					String objName = MobGadget.objectNames.get(i);
					if(PageUtils.containsDatePlaceholder(objName)){
						objName = PageUtils.resolveValue(page.getPageData(), objName, null);  
					}
					if(this.uiName.equalsIgnoreCase(objName)){
						if("padding.top".equalsIgnoreCase(MobGadget.objectProperties.get(i))){
							top = MobGadget.objectValues.get(i);
						}
						if("padding.left".equalsIgnoreCase(MobGadget.objectProperties.get(i))){
							left = MobGadget.objectValues.get(i);
						}
						if("padding.right".equalsIgnoreCase(MobGadget.objectProperties.get(i))){
							right = MobGadget.objectValues.get(i);
						}
						if("padding.bottom".equalsIgnoreCase(MobGadget.objectProperties.get(i))){
							bottom = MobGadget.objectValues.get(i);
						}
					}
				}
			}
			int rightpadding = Integer.parseInt(right); 

			int leftpadding = Integer.parseInt(left); 
			int toppadding = Integer.parseInt(top); 
			int bottompadding = Integer.parseInt(bottom); 

			// This pads the inner RadioButton, separate from the border padding applyBackground
			// puts on the outer layout.
			radioButton.setPadding(leftpadding, toppadding, rightpadding, bottompadding); 

		}
	}

}
