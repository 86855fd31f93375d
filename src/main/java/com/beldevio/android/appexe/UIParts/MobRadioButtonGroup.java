/*
 * Builds a radio-button group from a JSON description and keeps the page value under the widget's
 * name in step with the checked button. The constructor applies view, border, background and
 * padding properties, then adds one RadioButton per "radioItems" entry, whose id is its list
 * index. That index also keys the parallel lists values and titles, so a checked id maps straight
 * to a stored field value. Check changes write that value and run the stored actions, then gadget
 * events keyed by this name. Through bindMainValue, an outside value can select a button by its
 * title.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.PageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.sound.ImageLoader;
import model.ActionList;
import model.JsonObject;
import model.StringValue;
import properties.PropertyReader;
import pages.ScreenAdapter;
import app.state.PlaceholderResolver;
import app.state.ValueCallback;

public class MobRadioButtonGroup extends LinearLayout {

	private String name;
	private JsonObject data;
	private RadioGroup radioGroup;
	private PageContext page;
	private int borderWidth;
	private GradientDrawable background;
	public int borderColor;
	private PlaceholderResolver variable;
	/**
	 * Filled only by setActionProperties, and only with the keys on, off, clicked, Selected and
	 * onValueChanged, matched exactly by case.
	 */
	private HashMap<String, ActionList> actions = new HashMap<String, ActionList>();
	/**
	 * The check listener is attached before the buttons are added, so adding a checked button
	 * already fires it; this flag stays false until addRadioItems returns.
	 */
	boolean actionsReady = false;
	private BaseProperties baseProperties;
	/**
	 * Parallel to titles; index i holds the field value of the button with id i.
	 */
	private List<String> values;
	private List<String> titles;

	RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// getting selected radio button
			int selectedRadioButtonID = group.getCheckedRadioButtonId();
			PageUtils.setPageValue(page, name,new StringValue(values
					.get(selectedRadioButtonID)));

			dispatchActions();
			try{
			// Event keys are split on "$". For a widget named "Gender", a key "gender$on" or
			// "GENDER$off" runs each of its lists. Any exception in this scan is caught and
			// dropped, after the page value has already been written.
			for (String eventKey : MobGadget.gadgetEvents.keySet()) {

				String[] arr = eventKey.split("\\$");

				if (name.equalsIgnoreCase(arr[0])) {

					for (ActionList action : MobGadget.gadgetEvents
							.get(eventKey)) {

						if (arr[1].equalsIgnoreCase("on")
								|| arr[1].equalsIgnoreCase("off")) {

							ActionMgr.getInstance().runActions(
									action,2);

						}
					}

				}
			}}catch(Exception e){
				
			}
		}
	};

	/**
	 * Order matters: properties and actions are read before the group exists, items are added
	 * before actionsReady is set, and padding comes last.
	 */
	public MobRadioButtonGroup(Context context, JsonObject data, PageContext page) {
		super(context);
		this.data = data;
        baseProperties = new BaseProperties(page);
		name = PropertyReader.getName(data);
		this.page = page;
		values = new ArrayList<String>();
		titles = new ArrayList<String>();
		setId(PageUtils.getViewId(name));

		MobUIProperty.applyViewProperties(this, data, page);
        baseProperties.applyHiddenState(this, data);
		MobUIProperty.loadBaseProperties(baseProperties, data,1);
		applyProperties(data, page);
		ActionList radioItems = (ActionList) data.get("radioItems");
		// creating new radio group
		radioGroup = new RadioGroup(context);

		// getting orientation value
		String orientation = "";
		if (data.containsKey("groupStyle"))
			orientation = PageUtils.getFormValue(data, "groupStyle");

		// Only "Horizontal", in any case, gives a horizontal row; a missing or other groupStyle
		// gives a vertical column.
		if (!(orientation.equalsIgnoreCase("")) && orientation.equalsIgnoreCase("Horizontal"))
			radioGroup.setOrientation(RadioGroup.HORIZONTAL);
		else
			radioGroup.setOrientation(RadioGroup.VERTICAL);
		addView(radioGroup, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Set before addRadioItems, so the listener also sees the checks made while items are
		// added.
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);
		addRadioItems(radioItems);
		actionsReady = true;
		initVariable(data, page);
		bindMainValue();
		
		// Runs after applyProperties, so explicit padding replaces the border-width padding set
		// there.
		setpadding(data);
	}

	private void addRadioItems(ActionList radioItems) {
		for (int i = 0; i < radioItems.size(); i++) {

			JsonObject radioItemObj = (JsonObject) radioItems
					.get(i);
			// Underline and strikeout are read from the group's own data, so they apply to every
			// button alike.
			String underlineValue = PageUtils.getFormValue(data, "underline");
			String strikeoutValue = PageUtils.getFormValue(data, "strikeout");
			String text = PageUtils
					.getFormValue(radioItemObj, "text");
			String fieldValue = PageUtils.getFormValue(
					radioItemObj, "fieldvalue");
			String on = PageUtils.getFormValue(radioItemObj, "on");
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.WRAP_CONTENT,
					RadioGroup.LayoutParams.WRAP_CONTENT);

			RadioButton rb = new RadioButton(AppMgr.getInstance().getContext());
			// The index becomes the id; values.get(id) in the listener and below depends on this.
			rb.setId(i);
			// get the underline & strike out value
			// underline
			if (data.containsKey("underline")
					&& underlineValue.equalsIgnoreCase("true")) {
				rb.setPaintFlags(rb.getPaintFlags()
						| Paint.UNDERLINE_TEXT_FLAG);
			}

			// strike out
			if (data.containsKey("strikeout")
					&& strikeoutValue.equalsIgnoreCase("true")) {
				rb.setPaintFlags(rb.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
			}
			rb.setText(text);
			rb.setTextColor(Color.BLACK);
			// A button is checked unless its "on" is "false". RadioGroup unchecks the previous
			// button when a checked one is added, so with several items on, the last one stays
			// checked.
			if (on.equalsIgnoreCase("false"))
				rb.setChecked(false);
			else
				rb.setChecked(true);
			values.add(fieldValue);
			titles.add(text);
			radioGroup.addView(rb, params);
		}

		// With nothing checked the id is -1 and falls back to 0; the page then gets the first
		// item's value.
		int id = radioGroup.getCheckedRadioButtonId();
		
		// confirming radio button id is selected
		if (id <= 0)
			id = 0;
		if (!values.isEmpty())
			PageUtils.setPageValue(page, name, new StringValue(values.get(id)));

	}

	// actions run only once construction has finished
	private void dispatchActions() {
		// Runs clicked, then onValueChanged, then Selected, each with argument 2; the stored on
		// and off lists are not run here.
		if (actionsReady == true) {

			if (actions != null && actions.containsKey("clicked")) {
				ActionList action = actions.get("clicked");
				ActionMgr.getInstance().runActions(action,2);
			}
			if (actions != null && actions.containsKey("onValueChanged")) {
				ActionList action = actions.get("onValueChanged");
				ActionMgr.getInstance().runActions(action,2);
			}
			if (actions != null && actions.containsKey("Selected")) {
				ActionList action = actions.get("Selected");
				ActionMgr.getInstance().runActions(action,2);
			}
		}

	}

	/**
	 * Creates a resolver only when "text" contains a date placeholder, mapping it under the "name"
	 * value; otherwise getVariable returns null.
	 */
	private void initVariable(JsonObject data, PageContext page) {
		String value = PageUtils.getFormValue(data, "text");
		if (value != null && PageUtils.containsDatePlaceholder(value)) {
			page.addVariableMapping(PageUtils.getFormValue(data, "name"), value);
			ValueCallback callback2 = new ValueCallback() {
				@Override
				public void onValue(String value) {
				}
			};
			variable = new PlaceholderResolver(value, callback2);
		}
	}

	private void applyProperties(JsonObject data, PageContext page) {

		if (data.containsKey("actions")) {
			setActionProperties(((JsonObject) data.get("actions")));
		}

		if (data.containsKey("borderWeight")) {
			borderWidth = PropertyReader.getInt(data, "borderWeight");
			// The gradient has the same color at both ends, so it is a solid fill. Padding equal
			// to the border width leaves that fill showing as a frame around the children.
			if (borderWidth > 0) {
				borderColor = PropertyReader.getBorderColor(data, 0);
				background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
		                new int[] {borderColor, borderColor})
		;
				int padding = borderWidth;
				this.setPadding(padding, padding, padding, padding);
				
				
				ImageLoader.showOnUiThread(this, background);
			}
		}

		if (data.containsKey("backgroundColor")) {
			setBackgroundColor(PropertyReader.getBackgroundColor(data, 0));
		}

	}

	/**
	 * resolve returns -1 for a null or non-String value, otherwise 1. The contains check is
	 * case-sensitive, but the position loop matches ignoring case. For titles ["Yes","No"] and
	 * "No", button 1 is checked and values[1] is written to the page. A title not in the list
	 * changes nothing.
	 */
	private void bindMainValue() {
		baseProperties.setValueListener(new BaseProperties.mainValueListener() {
			@Override
			public int resolve(PageContext page, Object value) {
				int selectedRadioId = 1;
				if(value==null)
					return -1;
				else
				{
				String setRadioName;
				try{
				setRadioName=(String) value;
				}catch(Exception e){
					return -1;
				}

				if (titles.contains(setRadioName)) {
					int position = 0;
					for (int i = 0; i < titles.size(); i++) {
						if (setRadioName.equalsIgnoreCase(titles.get(i))) {
							position = i;
							break;
						}
					}
					((RadioButton) radioGroup.getChildAt(position))
							.setChecked(true);
					PageUtils.setPageValue(MobRadioButtonGroup.this.page, name, new StringValue(values
							.get(position)));
					selectedRadioId = 1;
				}
				else
				{
					selectedRadioId = 1;
				}
				return selectedRadioId;
				
				}
			}
		});

	}

	private void setActionProperties(JsonObject actionsObj) {
		for (String actionKey : actionsObj.keys()) {
			if (actionKey.contentEquals("on"))
				actions.put(actionKey,
						(ActionList) actionsObj
								.get(actionKey));
			if (actionKey.contentEquals("off"))
				actions.put(actionKey,
						(ActionList) actionsObj
								.get(actionKey));
			if (actionKey.contentEquals("clicked"))
				actions.put(actionKey,
						(ActionList) actionsObj
								.get(actionKey));
			if (actionKey.contentEquals("Selected"))
				actions.put(actionKey,
						(ActionList) actionsObj
								.get(actionKey));
			if (actionKey.contentEquals("onValueChanged"))
				actions.put(actionKey,
						(ActionList) actionsObj
								.get(actionKey));
		}

	}
	
	public BaseProperties getBaseProperties() {
        return baseProperties;
    }
	public PlaceholderResolver getVariable() {
		
		return variable;
	}
	
	
	/**
	 * Each side goes through Integer.parseInt, so each of right, left, top and bottom must hold an
	 * integer string. For left "5", a 1080x1920 screen gives 10 and a 480x800 screen gives 5.
	 */
	public void setpadding(JsonObject property)
	{
		Integer left, right, top, bottom;
		if (property.containsKey("padding")) {
			JsonObject data = (JsonObject) property.get("padding");
			String rightValue = PageUtils.getFormValue(data, "right");
			String leftValue = PageUtils.getFormValue(data, "left");
			String topValue = PageUtils.getFormValue(data, "top");
			String bottomValue = PageUtils.getFormValue(data, "bottom");
			int screenWidth=ScreenAdapter.getInstance().getScreenWidth();
			int screenHeight=ScreenAdapter.getInstance().getScreenHeight();
			// padding is doubled on screens of at least 720x1280
			if(!(screenWidth>=720&&screenHeight>=1280)){
				right = Integer.parseInt(rightValue);
				left = Integer.parseInt(leftValue);
				top = Integer.parseInt(topValue);
				bottom = Integer.parseInt(bottomValue);
			}
			else{
				right = 2* Integer.parseInt(rightValue);
				left = 2* Integer.parseInt(leftValue);
				top = 2 * Integer.parseInt(topValue);
				bottom = 2 * Integer.parseInt(bottomValue);
			}

			// The argument order is left, top, right, bottom, unlike the order the values were
			// read.
			this.setPadding(left, top, right, bottom);
		}
	}
	
}
