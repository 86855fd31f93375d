/*
 * Builds a horizontal segmented selector from the "segmentItems" list in a JSON property object,
 * one CenterImageButton child per item, and keeps the page data under the control's name in step
 * with the chosen segment's text. setProperties reads style, colours, items, initial value and
 * rotation, and buildButtons then creates the buttons through createButton and the layered
 * drawables. When a segment is checked, its listener restyles every child through
 * applyCheckedState, stores the text and, once ready is set, runs the item's "clicked" actions.
 * The buttons, itemValues and the child views share one index, which is also each button's view
 * id. External updates arrive through the property listener or applyStateProperty and select by
 * matching text.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.ArrayList;

import listeners.ValueChangeHandler;
import properties.PropertyReader;
import app.sound.ImageLoader;
import app.state.PlaceholderResolver;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;

public class MobSegment extends LinearLayout {

	private PageContext page;
	private Context context;
	private String key;
	private ValueChangeHandler listener;
	private int position;
	private JsonObject currentItem;
	/**
	 * Set only when an item has a "type" key, so an item without one is handled with the previous
	 * item's type.
	 */
	private String itemType;
	private int  tintColor,selectedTextColor,textColor,spacing;
	/**
	 * An empty string means no segment starts selected. Otherwise it is compared, ignoring case,
	 * with each item's translated text.
	 */
	private String initialValue = "";
	/**
	 * Index of the segment to check once all buttons exist, or -1 for none. When several items
	 * match initialValue, the last one wins.
	 */
	private int selectedIndex = -1,borderColor;
	private ArrayList<CenterImageButton> buttons;
	/**
	 * One shared instance, reused by every call to createSelectedDrawable.
	 */
	private GradientDrawable selectedBackground;
	private GradientDrawable indicatorBackground;
	private GradientDrawable borderBackground;
	private float rotation;
	private BaseProperties properties;
	private PageContext pageRef;
	/**
	 * ready stays false while buildButtons runs, so checking the initial segment does not run its
	 * click actions.
	 */
	private boolean initialized,ready=false;
	/**
	 * Maps an item's index, written as a decimal string such as "0", to its "type" value. The
	 * checked-change listener looks up the tapped button's type here.
	 */
	private JsonObject itemMap;
	/**
	 * Translated item texts, in the same order as buttons and the child views. Matching against a
	 * value always goes through this list.
	 */
	private ArrayList<String> itemValues;
	/**
	 * 0 for Plain (also the default when no style is given), 1 for Bezeled. Any other value uses
	 * bezeledInset in the drawable builders.
	 */
	private int segmentStyle;
	private ActionList segmentItems;
	/**
	 * Kept as the strings "true" and "false". They are fields, so one item's font settings carry
	 * over to the items built after it unless an item sets them again.
	 */
	private String fontName,fontWeight="false",fontStyle="false";
	private int fontSize = 18;
	private AttributeSet attrs;
	/**
	 * Pixel gap between the outline layer and the fill. Plain uses 1 and every other style uses 4.
	 */
	private int bezeledInset = 4;
	private int plainInset = 1;

	@SuppressWarnings("deprecation")
	public MobSegment(Context context, JsonObject props, PageContext page) {
		super(context);
		this.page = page;
		properties = new BaseProperties(page);
		pageRef = page;
		// The name becomes both the view id source and the page-data key that every selection
		// writes to.
		key = PropertyReader.getName(props);
		setId(PageUtils.getViewId(key));
		itemValues = new ArrayList<String>();
		buttons = new ArrayList<CenterImageButton>();
		this.context = context;
		initialized = false;
		itemMap = new JsonObject();
		// The order matters: setProperties fills segmentItems, style, colours and initialValue,
		// and buildButtons needs all of them. buildButtons also divides the frame width in
		// properties, so the base properties are loaded first.
		setProperties(props);
		MobUIProperty.loadBaseProperties(properties,props,1);
		buildButtons();
		registerPropertyListener();
		// The rotation comes from frame.rotation in setProperties and stays 0 when absent.
		this.setRotation(rotation);
		properties.applyHiddenState(this, props);
	}
	/*Following methods are to create layerdrawables for segmented control*/
	private LayerDrawable createSelectedDrawable(GradientDrawable selectedBackground, int tintColor) {
        // Two layers: a solid layer in tintColor underneath and the given background on top, inset
        // so the lower colour shows as a border.
        GradientDrawable backgroundDrawable = selectedBackground;
        GradientDrawable border = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        		new int[] {tintColor,tintColor});

        Drawable[] layers = new Drawable[2]; 
        layers[0] = border;
        // A 2 px band shows on the left, top and bottom, and a 1 px band on the right.
        layers[1] = new InsetDrawable(backgroundDrawable, 2,2,1,2);

        return new LayerDrawable(layers);
    }

    /**
     * Square corners. The right inset is 0, so the fill reaches the next segment, and that
     * segment's left border band serves as the divider.
     */
    private LayerDrawable createMiddleDrawable(GradientDrawable selectedBackground, int tintColor) {
        GradientDrawable backgroundDrawable = selectedBackground;
        GradientDrawable border = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        		new int[] {tintColor,tintColor});
        Drawable[] layers = new Drawable[2]; 
        layers[0] = border;
        layers[1] = new InsetDrawable(backgroundDrawable,(segmentStyle == 0)?plainInset:bezeledInset, 
        		(segmentStyle == 0)?plainInset:bezeledInset, 0,(segmentStyle == 0)?plainInset:bezeledInset);

        return new LayerDrawable(layers);
    }
    /**
     * Rounds all four corners with radius 20 on both layers and insets the fill on every side. The
     * passed drawable is changed in place, so callers pass a fresh one.
     */
    private LayerDrawable createSingleDrawable(GradientDrawable selectedBackground, int  tintColor) {
        GradientDrawable backgroundDrawable = selectedBackground;
        // Eight values, one x/y pair per corner in GradientDrawable order: top-left, top-right,
        // bottom-right, bottom-left.
        backgroundDrawable.setCornerRadii(new float[] { 20, 20,20,20,20,20,20,20 });         
        GradientDrawable border = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        		new int[] {tintColor,tintColor});
        border.setCornerRadii(new float[] { 20, 20,20,20,20,20,20,20 });         
        Drawable[] layers = new Drawable[2]; 
        layers[0] = border;
        layers[1] = new InsetDrawable(backgroundDrawable,(segmentStyle == 0)?plainInset:bezeledInset, 
        		(segmentStyle == 0)?plainInset:bezeledInset, (segmentStyle == 0)?plainInset:bezeledInset,(segmentStyle == 0)?plainInset:bezeledInset);

        return new LayerDrawable(layers);
    }
    /**
     * Rounds only the top-left and bottom-left corners. The right inset is 0, as in the middle
     * piece.
     */
    private LayerDrawable createLeftDrawable(GradientDrawable selectedBackground, int tintColor) {
        GradientDrawable backgroundDrawable = selectedBackground;
        backgroundDrawable.setCornerRadii(new float[] { 20, 20,0,0,0,0,20,20 });         
        GradientDrawable border = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        		new int[] {tintColor,tintColor});
        border.setCornerRadii(new float[] { 20, 20,0,0,0,0,20,20 });         
        Drawable[] layers = new Drawable[2]; 
        layers[0] = border;
        layers[1] = new InsetDrawable(backgroundDrawable, (segmentStyle == 0)?plainInset:bezeledInset, 
        		(segmentStyle == 0)?plainInset:bezeledInset, 0,(segmentStyle == 0)?plainInset:bezeledInset);

        return new LayerDrawable(layers);
    }
    /**
     * Rounds only the top-right and bottom-right corners and insets all four sides, closing the
     * outline at the control's right end.
     */
    private LayerDrawable createRightDrawable(GradientDrawable selectedBackground, int tintColor) {
        GradientDrawable backgroundDrawable = selectedBackground;
        backgroundDrawable.setCornerRadii(new float[] { 0, 0,20,20,20,20,0,0 });         
        GradientDrawable border = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        		new int[] {tintColor,tintColor});
        border.setCornerRadii(new float[] { 0, 0,20,20,20,20,0,0 });         
        Drawable[] layers = new Drawable[2]; 
        layers[0] = border;
        layers[1] = new InsetDrawable(backgroundDrawable, (segmentStyle == 0)?plainInset:bezeledInset, 
        		(segmentStyle == 0)?plainInset:bezeledInset, (segmentStyle == 0)?plainInset:bezeledInset,(segmentStyle == 0)?plainInset:bezeledInset);

        return new LayerDrawable(layers);
    }
    /*Create button to add into segmented control*/
	@SuppressWarnings("deprecation")
	private CenterImageButton createButton(int i,JsonObject item){
		// Any exception below is logged and the button is still added and returned, possibly only
		// partly set up, and possibly null if construction itself failed.
		CenterImageButton button = null;
		try{
			int itemsCount = segmentItems.size();
			currentItem =  item;
			button = new CenterImageButton(context,attrs);
			button.setPadding(0, 0, 0, 0);
			// Built for every button but applied only when segmentStyle is neither 0 nor 1.
			LayerDrawable selectedDrawable = createSelectedDrawable(selectedBackground,Color.BLACK);
			// The shape is chosen by position. With 3 items, index 0 gets the left piece, 2 the
			// right piece and 1 the middle piece. A single item gets the fully rounded piece.
			if (segmentStyle == 0|| segmentStyle == 1) {
				LayerDrawable layerDrawable;
				if (itemsCount == 1) {
					GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { tintColor, tintColor });
					backgroundDrawable.setCornerRadius(0);
					layerDrawable = createSingleDrawable(backgroundDrawable, borderColor);
				} else if (i == 0) {
					GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { tintColor, tintColor });
					backgroundDrawable.setCornerRadius(0);
					layerDrawable = createLeftDrawable(backgroundDrawable, borderColor);
				} else if (i == segmentItems.size() - 1) {
					GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { tintColor, tintColor });
					backgroundDrawable.setCornerRadius(0);
					layerDrawable = createRightDrawable(backgroundDrawable, borderColor);
				} else {
					GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { tintColor, tintColor });
					backgroundDrawable.setCornerRadius(0);
					layerDrawable = createMiddleDrawable(backgroundDrawable, borderColor);
				}
				button.setBackgroundDrawable(layerDrawable);
			}else{
				button.setBackgroundDrawable(selectedDrawable);
			}
			// The id is the item's index. The listener uses it to find the item in segmentItems,
			// its type in itemMap and its child view.
			button.setId(i);

			if(item.containsKey("type")){
				itemType = PageUtils.getFormValue(item, "type");
				itemMap.put(new String(Integer.toString(i)),new StringValue(itemType));
			}
			// If the first item has no "type", itemType is still null here. The exception is
			// caught below and the button keeps no text or listener.
			if(!itemType.equalsIgnoreCase("TextItem") && item.containsKey("imageDic")){
				try{
					JsonObject imageDic = (JsonObject) item.get("imageDic");
					// An OutOfMemoryError while loading the image is swallowed, so the button is
					// kept without an image.
					setButtonImage(ImageLoader.getInstance().getImage(imageDic),button);

				}catch(OutOfMemoryError oom){
				}
			}
			String textValue = null;
			if (item.containsKey("text")) {
				textValue = PageUtils.getFormValue(item, "text");
			}
			// Generic placeholders take precedence. Date placeholders are resolved against the
			// page data only when the text has no substitutable placeholder.
			if (textValue != null && PlaceholderResolver.isSubstitutable(textValue)) {
				textValue = PlaceholderResolver.resolve(textValue, item);
			} else if (textValue != null && PageUtils.containsDatePlaceholder(textValue)) {
				textValue = PageUtils.resolveValue(page.getPageData(), textValue, null);
			}
			// The translated text is what gets shown, stored in itemValues and matched against
			// initialValue and later state values.
			String finalValue = AppMgr.getInstance().translate(textValue);
			itemValues.add(finalValue);
			if(item.containsKey("font")){
				JsonObject jsonFont = (JsonObject) item.get("font");
				// The scaled font is applied first. The fields below only record name, weight,
				// style and size for the typeface and text size set later.
				PageUtils.applyScaledFont(button, PageUtils.parseFont(jsonFont), properties.getFrame().height, finalValue);
				fontName = "system";
				if(((JsonObject)item.get("font")).containsKey("fontName")){
					fontName = PageUtils.getFormValue(((JsonObject)item.get("font")), "fontName");
				}
				if(((JsonObject)item.get("font")).containsKey("fontWeight")){
					fontWeight = PageUtils.getFormValue(((JsonObject)item.get("font")), "fontWeight");
				}
				if(((JsonObject)item.get("font")).containsKey("fontStyle")){
					fontStyle = PageUtils.getFormValue(((JsonObject)item.get("font")), "fontStyle");
				}
				if(((JsonObject)item.get("font")).containsKey("fontSize")){
					// A non-numeric fontSize throws NumberFormatException, which the outer catch
					// logs.
					fontSize = Integer.parseInt(PageUtils.getFormValue(((JsonObject)item.get("font")), "fontSize"));
				}
			}
			if(itemType.equalsIgnoreCase("TextItem")){
				if ( finalValue != null ) {
					if(tintColor == Color.BLACK){
						button.setText(finalValue);
						button.setTextSize(fontSize);
						button.setTextOn(finalValue);
					}else{
						button.setText(finalValue);
						button.setTextSize(fontSize);
						button.setTextOn(finalValue);
					}
					button.setTextOff(finalValue);		

				} else {
					button.setText("");
					button.setTextSize(fontSize);
					button.setTextOn("");
					button.setTextOff("");					

				}
			}
			// The "clicked" action list rides on the button's tag, and the listener runs it from
			// there.
			if(item.containsKey("actions")){
				button.setTag((ActionList) ((JsonObject) item.get("actions")).get("clicked"));
			}
			// For example, initialValue "week" matches the item text "Week". The index is recorded
			// and the page data is set right away, before any button is checked.
			if (!initialValue.equalsIgnoreCase("")) {
				if (initialValue.equalsIgnoreCase(finalValue)) {
					selectedIndex = i;
					page.putPageData(key, new StringValue(finalValue));
					page.putUpdatedData(key, new StringValue(finalValue));
				}
			}

			// Reports the change, then handles checking by restyling all segments. Unchecking sets
			// the child at the same index unchecked again.
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(listener != null)
						listener.onValueChanged(position);

					if (isChecked) {
						// The text's own colour, which a missing onTapTextColor keeps.
						int ownTextColor = buttonView.getCurrentTextColor();
						// This restyles every child and sets the checked text to
						// selectedTextColor, which is why the own colour was read just before.
						applyCheckedState(buttonView.getId(), isChecked, selectedTextColor, spacing);
						String buttonType = PageUtils.getFormValue(itemMap,Integer.toString(buttonView.getId()));
						if (buttonType == null)
							buttonType = "";
						// segmentItems is indexed by view id, which holds because createButton
						// sets id i for item i.
						JsonObject item = (JsonObject) segmentItems.get(buttonView.getId());
						// A missing on-tap text colour keeps the text's own colour. A missing tint
						// stays 0, which is fully transparent as an Android colour int.
						int onTapTextColor = ownTextColor,onTapTintColor=0;
						if(item.containsKey("onTapTextColor"))
							onTapTextColor = PageUtils.parseColor((JsonObject) item.get("onTapTextColor"),0);

						if(item.containsKey("onTapTintColor")){
							onTapTintColor = PageUtils.parseColor((JsonObject) item.get("onTapTintColor"),0);
						}
						// Only text items write to the page data, and only when the text is
						// non-empty. Image items leave the stored value unchanged.
						if(buttonType.equalsIgnoreCase("TextItem")){
							buttonView.setTextColor(onTapTextColor);
							if(buttonView.getText() != null){
								String buttonValue = buttonView.getText().toString();
								if(buttonValue.length() > 0){
									page.putPageData(key, new StringValue(buttonValue));
									page.putUpdatedData(key, new StringValue(buttonValue));
								}
							}
						}
						// Skipped during buildButtons, so the initial selection never runs
						// actions.
						if(ready){
							ActionList buttonActions = (ActionList) buttonView.getTag();
							if(buttonActions != null){
								ActionMgr.getInstance().runAction(buttonActions, 2);
							}
						}
					} else {  
						((CenterImageButton) MobSegment.this.getChildAt(buttonView.getId())).setChecked(false);
					}

				}
			});
		}catch(Exception ex){
			// Logged without rethrowing, so one bad item does not stop the remaining items from
			// being built.
			LogUtil.logException(ex);
		}
		buttons.add(button);
		return button;
	}
	/*Read style, items, colors, initial value and rotation*/

	private void setProperties(JsonObject props) {

		// Any style text other than Plain or Bezeled, in any case, leaves the style at its default
		// of 0.
		if (props.containsKey("segmentedControlStyle")) {
			if (PageUtils.getFormValue(props,"segmentedControlStyle").equalsIgnoreCase("Plain"))
				this.segmentStyle = 0;
			else if (PageUtils.getFormValue(props,"segmentedControlStyle").equalsIgnoreCase("Bezeled"))
				this.segmentStyle = 1;

		}
		if(props.containsKey("segmentItems")){
			segmentItems = (ActionList) props.get("segmentItems");
		}
		if(props.containsKey("tintColor")){
			tintColor = PageUtils.parseColor((JsonObject)props.get("tintColor"),0);
		}
		if(props.containsKey("borderColor")){
			borderColor = PageUtils.parseColor((JsonObject)props.get("borderColor"),Color.BLACK);
		}
		if(props.containsKey("segmentInitialValue")){
			initialValue = PageUtils.getFormValue(props,"segmentInitialValue");
		}
		// Date placeholders are resolved before the overrides below, so an override value is used
		// as is.
		if (initialValue != null && PageUtils.containsDatePlaceholder(initialValue))
			initialValue = PageUtils.resolveValue(pageRef.getPageData(), initialValue, null);
		// objectNames, objectProperties and objectValues are read as parallel lists. For each
		// entry whose resolved name equals this control's key (ignoring case), the entry can
		// replace the initial value or style. These overrides are applied after props, so they win
		// over them.
		if (MobGadget.objectNames != null) {
			for (int i = 0; i < MobGadget.objectNames.size(); i++) {
				String name = MobGadget.objectNames.get(i);
				if (PageUtils.containsDatePlaceholder(name))
					name = PageUtils.resolveValue(pageRef.getPageData(), name, null);
				if (key.equalsIgnoreCase(name)) {
					if ("segmentInitialValue".equalsIgnoreCase(MobGadget.objectProperties.get(i)))
						initialValue = MobGadget.objectValues.get(i);
					if ("segmentedControlStyle".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						String style = MobGadget.objectValues.get(i);
						if (style.equalsIgnoreCase("Plain"))
							segmentStyle = 0;
						else if (style.equalsIgnoreCase("Bezeled"))
							segmentStyle = 1;
					}
				}
			}
		}
		if(props.containsKey("frame")){
			JsonObject frameProp = (JsonObject)props.get("frame");
			if(frameProp.containsKey("rotation")){
				// The rotation is read as a NumberValue and narrowed to float for setRotation.
				rotation = (float)((NumberValue)frameProp.get("rotation")).doubleValue();
			}
		}

	}
	/*Actual building process of segmented control*/
	private void buildButtons() {
		// Any exception, such as a missing segmentItems, is logged, and the control keeps whatever
		// buttons were added before the failure.
		try{
			int itemsCount = segmentItems.size();
			/*Initial definitions for drawables*/
			if (segmentStyle == 0|| segmentStyle == 1) {
				// Only a black tint sets a background on the control itself: a white layer with
				// the black fill inset by 1 px, giving a thin white outline.
				if (tintColor == Color.BLACK) {
					selectedBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { Color.BLACK, Color.BLACK });
					indicatorBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { Color.WHITE, Color.WHITE });
					borderBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
							new int[] { Color.parseColor("#FF5797c7"), Color.parseColor("#FF5797c7") });
					selectedBackground.setCornerRadius(2);
					indicatorBackground.setCornerRadius(5);
					borderBackground.setCornerRadius(2);
					indicatorBackground.setSize(3, 3);
					Drawable[] layers = { indicatorBackground, new InsetDrawable(selectedBackground, 1, 1, 1, 1) };
					LayerDrawable layerDrawable = new LayerDrawable(layers);
					setBackgroundDrawable(layerDrawable);
				} else {
					selectedBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { tintColor, tintColor });
					indicatorBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { Color.WHITE, Color.WHITE });
					borderBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
							new int[] { Color.parseColor("#FF5797c7"), Color.parseColor("#FF5797c7") });
					selectedBackground.setCornerRadius(0);
					indicatorBackground.setCornerRadius(5);
					borderBackground.setCornerRadius(0);
					indicatorBackground.setSize(3, 3);
					new InsetDrawable(selectedBackground, 2, 2, 2, 2);
				}
		}
		// Both lists are cleared before the loop so indices start at 0 and stay aligned with
		// buttonId.
		itemValues.clear();
		Value[] items = segmentItems.toArray();
		buttons.clear();
		int buttonId = 0;
		for (Value v : items) {
			JsonObject item = (JsonObject) v;
			// Each button gets an equal share of the frame width by integer division. For example,
			// 100 wide with 3 items gives 33 each and drops the remainder.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(properties.getFrame().width)/itemsCount,LayoutParams.MATCH_PARENT);
			// Bezeled buttons get 2 px margins on the left, top and bottom. Any other style uses
			// no margin.
			if (segmentStyle == 1) {//bezeled
				params.setMargins(2, 2, 0, 2);
			} else {
				params.setMargins(0, 0, 0, 0);
			}
			// buttonId is post-incremented, so the button with id i is added at child index i.
			CenterImageButton button = createButton(buttonId++,item);
			addView(button, buttonId - 1,  params);
			try{
				// Bold, italic, both or normal follow from the two flags. A value other than
				// "true" or "false" matches no branch and leaves the typeface alone.
				boolean fontW = fontWeight.equalsIgnoreCase("true")?true:false;
				if(fontW && fontStyle.equalsIgnoreCase("false")){
					applyTypeface(button,Typeface.BOLD);
				}else if(fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("true")){
					applyTypeface(button,Typeface.ITALIC);
				}else if(fontWeight.equalsIgnoreCase("true") && fontStyle.equalsIgnoreCase("true")){
					applyTypeface(button,Typeface.BOLD_ITALIC);
				}else if(fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("false")){
					applyTypeface(button,Typeface.NORMAL);
				}
			}catch(Exception ex){

			}
		}
		// The initial check happens while ready is false. Its listener still restyles the segments
		// and stores text-item values.
		if(selectedIndex > -1){
			buttons.get(selectedIndex).setChecked(true);
		}
		ready=true;
		// Widens the stored frame by 2 px per item plus the dropped remainder. For example, 100
		// with 3 items becomes 100 + 6 + 1 = 107.
		properties.getFrame().width = (properties.getFrame().width+(2*itemsCount)) + (properties.getFrame().width % (itemsCount));
	}catch(Exception ex){
		LogUtil.logException(ex);
	}
}

	/**
	 * Converts frame sizes from dp to pixels. The minimum height comes from the frame width, and
	 * the minimum width comes from 70 dp when the frame is larger than 100 by 30, otherwise from
	 * the frame height.
	 */
	private void sizeButton(CenterImageButton button,Drawable btn_drawable){
		button.setGravity(Gravity.CENTER);
		Resources r = context.getResources();
		float px,px1;
		// For example, on a density of 2 a 200 by 40 frame gives a minimum height of 400 px and a
		// minimum width of 140 px.
		if(properties.getFrame().width > 100 && properties.getFrame().height > 30){
			px = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, PageUtils.floatToInt(properties.getFrame().width), r.getDisplayMetrics());
			px1 = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 70, r.getDisplayMetrics());

		}else{
			px = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, PageUtils.floatToInt(properties.getFrame().width), r.getDisplayMetrics());
			px1 = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, PageUtils.floatToInt(properties.getFrame().height), r.getDisplayMetrics());
		}

		button.setMinHeight((int)px);
		button.setMinWidth((int)px1);

	}
	
	/**
	 * The returned code is -1 for null or non-string data and 1 otherwise.
	 */
	private void registerPropertyListener() {
		properties.setValueListener(new BaseProperties.mainValueListener() {			
			@Override
			public int resolve(PageContext page, Object data) {
				String value;
				String  finalText;
				if(data == null)
					return -1;
				try{
					value = (String)data;
				}catch(Exception ex){
					return -1;
				}
				try{
					// Every item whose text matches (ignoring case) is checked, not only the
					// first. Errors while checking are swallowed.
					for(int i = 0; i<itemValues.size();i++){
						finalText = itemValues.get(i);
						if(finalText.equalsIgnoreCase(value)){
							buttons.get(i).setChecked(true);
						}
					}
				}catch(Exception ex){

				}
				// The value is stored even when no item matched it.
				MobSegment.this.page.putPageData(key, new StringValue(value));
				MobSegment.this.page.putUpdatedData(key, new StringValue(value));
				return 1;
			}
		});
	}
	
	public BaseProperties getBaseProperties() {
		return properties;
	}

	public void setColorText(int text) {
	}

	public void setValueText(String text) {
		
	}
	
	/**
	 * Handles only the "state" property (name compared ignoring case) and returns false for any
	 * other. For "state" it always returns true.
	 */
	boolean applyStateProperty(JsonObject property, String frm) {
		if (frm.equalsIgnoreCase("state")) {
			String value = null;
			if(property.containsKey("state"))
				value = PageUtils.getFormValue(property, "state");
			if (value != null && PageUtils.containsDatePlaceholder(value)) {
				value = PageUtils.resolveValue(pageRef.getPageData(), value, null);
			}
			int position = -1;
			boolean setValue = false;
			CenterImageButton compareButton = null;
			try {
				// Finds the first item whose text matches the value, ignoring case. A null or
				// empty value matches nothing.
				if (value != null && !value.equalsIgnoreCase("")) {
					for (int i = 0; i < itemValues.size(); i++) {
						String temp = itemValues.get(i);
						if (temp.equalsIgnoreCase(value)) {
							setValue = true;
							position = i;
							break;
						}
					}
				}
			} catch (Exception ex) {

			}
			int count = 0;
			// Remembers the first button that is currently checked.
			for (count = 0; count < buttons.size(); count++) {
				CenterImageButton button = buttons.get(count);
				if (button.isChecked()) {
					compareButton = button;
					break;
				}
			}
			// A matching value checks that segment and stores the value.
			if (setValue) {
				buttons.get(position).setChecked(true);
				page.putPageData(key, new StringValue(value));
				page.putUpdatedData(key, new StringValue(value));
				return true;
			} else if(compareButton != null){
				// With no match, the checked segment is cleared and restyled like an unselected
				// one, and the empty string is stored. With no match and nothing checked, nothing
				// changes.
				compareButton.setChecked(false);
				int count1 = this.getChildCount();
				for (int i = 0; i < count1; i++) {
					if(((CenterImageButton) this.getChildAt(i) )== null)
						continue;
					// Locates the cleared button's child index by comparing view ids. That index
					// chooses both its shape and the item whose font colour is used.
					final int current = (((CenterImageButton) this.getChildAt(i) ).getId());
					if(current == compareButton.getId()){
						// The font test and the colour both use item i. Without a font,
						// textColor keeps its last value.
						if(((JsonObject) segmentItems.get(i)).containsKey("font")){
							textColor = PageUtils.parseColor((JsonObject) ((JsonObject)  ((JsonObject) segmentItems.get(i) ).get("font")).get( "textColor"),
												0);							
						}
						compareButton.setTextColor(textColor);						
						if (segmentStyle == 0|| segmentStyle == 1) {
							LayerDrawable layerDrawable;
							if (count1 == 1) {
								GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
										new int[] { tintColor, tintColor });
								backgroundDrawable.setCornerRadius(0);
								layerDrawable = createSingleDrawable(backgroundDrawable,borderColor);
								compareButton.setBackground(layerDrawable);
							} else if (i == 0) {
								GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
										new int[] { tintColor, tintColor });
								backgroundDrawable.setCornerRadius(0);
								layerDrawable = createLeftDrawable(backgroundDrawable,borderColor);
								compareButton.setBackground(layerDrawable);
							} else if (i == segmentItems.size() - 1) {
								GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
										new int[] { tintColor, tintColor });
								backgroundDrawable.setCornerRadius(0);
								layerDrawable = createRightDrawable(backgroundDrawable,borderColor);
								compareButton.setBackground(layerDrawable);
							} else {
								GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
										new int[] { tintColor, tintColor });
								backgroundDrawable.setCornerRadius(0);
								layerDrawable = createMiddleDrawable(backgroundDrawable,borderColor);
								compareButton.setBackground(layerDrawable);
							}
						}
						break;
					}
				}
				// Storing "" marks the control as having no selection.
				page.putPageData(key, new StringValue(""));
				page.putUpdatedData(key, new StringValue(""));
				return true;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Looks up the typeface for the last recorded fontName with the given style and applies both
	 * to the button.
	 */
	public void applyTypeface(CenterImageButton button,int fontStyle){
		PageUtils pu = new PageUtils();
		Typeface tf = pu.getTypeface(fontName, fontStyle);
		button.setTypeface(tf,fontStyle);

	}
	/**
	 * The image is set first, then the button's minimum size is set from the frame.
	 */
	public void setButtonImage(Drawable drawable,CenterImageButton button) {
		button.setImage(drawable);
		sizeButton(button, drawable);
	}
	/**
	 * Stops and returns -2 at the first button already in the requested state, leaving later
	 * buttons untouched. For example, asking to enable when button 0 is already clickable changes
	 * nothing. Otherwise every button is switched and the result is 1.
	 */
	public int setAllClickable(MobSegment comp,boolean enable){
		for (int i = 0; i < comp.getChildCount(); i++) {
			if(comp.buttons.get(i).isClickable() && enable || !comp.buttons.get(i).isClickable() && !enable ){
				return -2;//Already clickable or non-clickable
			}else if(comp.buttons.get(i).isClickable() && !enable || !comp.buttons.get(i).isClickable() && enable){
				comp.buttons.get(i).setClickable(enable);
			}
		}
		return 1;
	}
	/**
	 * Restyles every child: the one at position2 is checked with the selected text colour and
	 * onTapTintColor fill, and the others are unchecked with their font colour and tintColor fill.
	 * The spacing argument is not used here.
	 */
	private void applyCheckedState(int position2,boolean isChecked, int selectedTextColor2, int spacing) {
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			CenterImageButton child = (CenterImageButton) this.getChildAt(i);
			if (i == position2) {
				child.setChecked(true);
				((CenterImageButton) this.getChildAt(i) ).setTextColor(selectedTextColor);
				LayerDrawable selectedDrawable = createSelectedDrawable(selectedBackground,Color.BLACK);
				// The tap colour is read even when the item has no onTapTintColor key, in which
				// case a null object is passed to parseColor.
				int color = PageUtils.parseColor((JsonObject) ((JsonObject)  segmentItems.get(i) ).get("onTapTintColor"),0);


				if (segmentStyle == 0|| segmentStyle == 1) {
					LayerDrawable layerDrawable;
					// A lone segment keeps tintColor even when selected. Only multi-segment
					// controls show the tap colour.
					if (count == 1) {
						GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { tintColor, tintColor });
						backgroundDrawable.setCornerRadius(0);
						layerDrawable = createSingleDrawable(backgroundDrawable,borderColor);
						((CenterImageButton) this.getChildAt(i) ).setBackground(layerDrawable);
					} else if (position2 == 0) {
						GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { color, color });
						backgroundDrawable.setCornerRadius(0);
						layerDrawable = createLeftDrawable(backgroundDrawable,borderColor);
						((CenterImageButton) this.getChildAt(i) ).setBackground(layerDrawable);
					} else if (position2 == segmentItems.size() - 1) {
						GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { color, color });
						backgroundDrawable.setCornerRadius(0);
						layerDrawable = createRightDrawable(backgroundDrawable,borderColor);
						((CenterImageButton) this.getChildAt(i) ).setBackground(layerDrawable);
					} else {
						GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { color, color });
						backgroundDrawable.setCornerRadius(0);
						layerDrawable = createMiddleDrawable(backgroundDrawable,borderColor);
						((CenterImageButton) this.getChildAt(i) ).setBackground(layerDrawable);
					}
				}
				// Only styles other than 0 and 1 use the shared selected drawable and the
				// bar_single_selected button image.
				if (segmentStyle == 0|| segmentStyle == 1) {

				} else {
					((CenterImageButton) this.getChildAt(i) ).setBackgroundDrawable(selectedDrawable);
					((CenterImageButton) this.getChildAt(i) ).setButtonDrawable(R.drawable.bar_single_selected);
				}

			} else {
				// Unchecking a button that was checked fires its listener's unchecked branch.
				child.setChecked(false);
				// As above, the font test and the colour both use item i.
				if(((JsonObject) segmentItems.get(i)).containsKey("font")){
					textColor = PageUtils.parseColor((JsonObject) ((JsonObject)  ((JsonObject) segmentItems.get(i) ).get("font")).get( "textColor"),
										0);							
				}
				((CenterImageButton) this.getChildAt(i) ).setTextColor(textColor);

				if (segmentStyle == 0|| segmentStyle == 1) {

					LayerDrawable layerDrawable;
					if (count == 1) {
						GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { tintColor, tintColor });
						backgroundDrawable.setCornerRadius(0);
						layerDrawable = createSingleDrawable(backgroundDrawable,borderColor);
						((CenterImageButton) this.getChildAt(i) ).setBackground(layerDrawable);
					} else if (i == 0) {
						GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { tintColor, tintColor });
						backgroundDrawable.setCornerRadius(0);
						layerDrawable = createLeftDrawable(backgroundDrawable,borderColor);
						((CenterImageButton) this.getChildAt(i) ).setBackground(layerDrawable);
					} else if (i == segmentItems.size() - 1) {
						GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { tintColor, tintColor });
						backgroundDrawable.setCornerRadius(0);
						layerDrawable = createRightDrawable(backgroundDrawable,borderColor);
						((CenterImageButton) this.getChildAt(i) ).setBackground(layerDrawable);
					} else {
						GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { tintColor, tintColor });
						backgroundDrawable.setCornerRadius(0);
						layerDrawable = createMiddleDrawable(backgroundDrawable,borderColor);
						((CenterImageButton) this.getChildAt(i) ).setBackground(layerDrawable);
					}
				}

			}
		}

	}
	
}
