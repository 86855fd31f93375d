/*
 * Builds a horizontal search bar from a JSON element: a RelativeLayout holds a search icon on the
 * left, a cancel icon on the right and a single-line edit field between them. The constructor
 * reads the element's properties through setProperties, where matching entries in MobGadget's
 * static name/property/value lists override the JSON. It then builds the views, applies font and
 * style, and attaches listeners. Typed text is written into page data under the element name and
 * runs the configured action lists. Icon touches, the search key and the keyboard's search action
 * run SearchClicked or CancelClicked. applyText is the shared path for setting text from the
 * title, the value listener or outside callers.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.microsoft.intune.mam.client.widget.MAMEditText;
import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;

import app.state.PlaceholderResolver;
import app.state.ValueCallback;
import app.sound.ImageLoader;
import pages.ScreenAdapter;
import model.ActionList;
import model.JsonObject;
import model.StringValue;
import properties.PropertyReader;

import java.util.HashMap;

public class MobSearchBar extends LinearLayout {
	private BaseProperties baseProps;
	private String pageId;
	private String elementName;
	/**
	 * Event name to action list; setActionProperties fills it with at most five fixed keys, and
	 * every listener looks actions up here.
	 */
	private HashMap<String, ActionList> actionMap = new HashMap<String, ActionList>();

	private EditText textField;

	/**
	 * Weight and style are kept as the strings "true"/"false" and compared case-insensitively in
	 * the constructor.
	 */
	private String fontName, fontWeight = "false", fontStyle = "false";
	private UIAttributes.Font font;
	private String barStyle, placeHolder, titleText;
	ImageView searchIcon, cancelIcon;
	private Drawable searchDrawable, cancelDrawable;
	/**
	 * gradientStart is the colour that tints both icons; applyStyle sets it again from barStyle.
	 */
	private int gradientStart, gradientEnd, backgroundColor, borderWidth,
			borderColor;
	private float borderAlpha;
	private PageContext page;
	private JsonObject props;
	private PlaceholderResolver variable;

	public MobSearchBar(Context context, JsonObject mobj,
			final PageContext pageLayout) {
		super(context);
		baseProps = new BaseProperties(pageLayout);
		props = mobj;
		this.setOrientation(HORIZONTAL);
		elementName = PropertyReader.getName(mobj);
		setId(PageUtils.getViewId(elementName));

		pageId = pageLayout.getPageID();
		page = pageLayout;

		searchDrawable = null;
		gradientStart = 0xff000000;
		backgroundColor = Color.WHITE;
		placeHolder = new String("");
		titleText = new String("");

		// props and mobj are the same object, so the second setProperties pass reads the same
		// values again; actionMap.put overwrites the same keys, so no duplicates build up.
		MobUIProperty.loadBaseProperties(baseProps, props, 1);
		setProperties(props);
		// buildLayout has to run before anything that touches textField, searchIcon or cancelIcon,
		// since it creates them.
		buildLayout(pageLayout);
		bindText(mobj, pageLayout);
		setProperties(mobj);
		MobUIProperty.applyViewProperties(this, mobj, pageLayout);
		configureEditText();
		// Reset before the font object is read, so an element with no fontName gets the "system"
		// typeface lookup.
		fontName = "system";
		// A missing font object keeps these defaults, as setProperties does.
		if (mobj.containsKey("font") && ((JsonObject) mobj.get("font")).containsKey("fontName"))
			fontName = PageUtils.getFormValue(((JsonObject) mobj.get("font")),
					"fontName");
		if (mobj.containsKey("font") && ((JsonObject) mobj.get("font")).containsKey("fontWeight"))
			fontWeight = PageUtils.getFormValue(((JsonObject) mobj.get("font")),
					"fontWeight");
		if (mobj.containsKey("font") && ((JsonObject) mobj.get("font")).containsKey("fontStyle"))
			fontStyle = PageUtils.getFormValue(((JsonObject) mobj.get("font")),
					"fontStyle");

		// Chooses the style from the two flags, e.g. weight "true" and style "false" gives BOLD. A
		// value other than "true"/"false" in either flag matches no branch and leaves the typeface
		// unchanged.
		if (fontWeight.equalsIgnoreCase("true")
				&& fontStyle.equalsIgnoreCase("false"))
			this.setTypeFace(Typeface.BOLD);
		else if (fontWeight.equalsIgnoreCase("false")
				&& fontStyle.equalsIgnoreCase("true"))
			this.setTypeFace(Typeface.ITALIC);
		else if (fontWeight.equalsIgnoreCase("true")
				&& fontStyle.equalsIgnoreCase("true"))
			this.setTypeFace(Typeface.BOLD_ITALIC);
		else if (fontWeight.equalsIgnoreCase("false")
				&& fontStyle.equalsIgnoreCase("false"))
			this.setTypeFace(Typeface.NORMAL);

		// applyStyle reads barStyle, which setProperties sets from the JSON or the gadget
		// overrides, and frame height from baseProps.
		applyStyle();
		registerValueListener();
		// The initial text is applied before addTextWatcher, so it does not write to page data or
		// fire text-change actions.
		applyInitialText(mobj, pageLayout);
		addTextWatcher();
		setupTouchListeners();
		baseProps.applyHiddenState(this, mobj);

	}

	private void buildLayout(final PageContext pageLayout) {
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		setFocusable(true);
		setClickable(true);
		setPadding(5, 5, 5, 5);

		RelativeLayout mainlayout = new MAMRelativeLayout(AppExeMain.getInstance());

		mainlayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		mainlayout.setBackgroundColor(Color.TRANSPARENT);

		searchIcon = new ImageView(AppExeMain.getInstance());
		// Fixed ids let the text field's RIGHT_OF and LEFT_OF rules refer to the two icons.
		searchIcon.setId(263);
		RelativeLayout.LayoutParams searchIconParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		searchIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		searchIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		searchIcon.setLayoutParams(searchIconParams);
		mainlayout.addView(searchIcon);

		cancelIcon = new ImageView(AppExeMain.getInstance());
		cancelIcon.setId(264);
		RelativeLayout.LayoutParams cancelIconParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cancelIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cancelIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		cancelIcon.setLayoutParams(cancelIconParams);
		mainlayout.addView(cancelIcon);

		textField = new MAMEditText(AppMgr.getInstance().getContext());
		RelativeLayout.LayoutParams textFieldParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		textFieldParams.addRule(RelativeLayout.RIGHT_OF, searchIcon.getId());
		textFieldParams.addRule(RelativeLayout.LEFT_OF, cancelIcon.getId());
		textField.setLayoutParams(textFieldParams);
		// The cursor stays hidden until the first touch, when the touch listener turns it on.
		textField.setCursorVisible(false);
		// Reads the padding block from props, so props must be assigned before buildLayout runs,
		// as the constructor does.
		setpadding(props);

		// Makes the keyboard show a search action, which onEditorAction turns into SearchClicked.
		textField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		textField.setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mainlayout.addView(textField);
		textField.setBackgroundColor(Color.TRANSPARENT);
		addView(mainlayout);
	}

	/**
	 * Acts only when the text property holds a placeholder. It registers the name-to-expression
	 * mapping on the page and builds a resolver whose callback writes each non-empty value to the
	 * field, the label and page data. Null or empty values are ignored, so the field keeps its
	 * previous text. The resolver is returned by getVariable.
	 */
	private void bindText(JsonObject mobj, final PageContext page) {
		String property = PageUtils.getFormValue(mobj, "text");
		if (property != null && PageUtils.containsDatePlaceholder(property)) {
			page.addVariableMapping(PageUtils.getFormValue(mobj, "name"),
					property);
			ValueCallback callback = new ValueCallback() {
				@Override
				public void onValue(String value) {
					if (value != null && value.length() > 0) {
						textField.setText(value);
						baseProps.setLabel(value);
						page.putPageData(elementName, new StringValue(value));
					}
				}
			};
			variable = new PlaceholderResolver(property, callback);
		}

	}

	private void applyStyle() {

		int gradientAlpha = 125;

		// Matching ignores case; e.g. "blue" sets gradientStart to 0xff8f9bc4, and any unlisted
		// style falls to GRAY. This replaces any tintColor read in setProperties.
		if (barStyle.equalsIgnoreCase("Black")) {

			gradientStart = Color.BLACK;
			gradientEnd = Color.BLACK;
			gradientAlpha = 255;
		} else if (barStyle.equalsIgnoreCase("Blue")) {
			gradientStart = 0xff8f9bc4;
			gradientEnd = 0xff5566a1;
			gradientAlpha = 255;
		} else if (barStyle.equalsIgnoreCase("White")) {
			gradientStart = Color.WHITE;
			gradientEnd = Color.LTGRAY;
		} else {
			gradientStart = Color.GRAY;
			gradientEnd = Color.LTGRAY;
		}

		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { gradientStart, gradientEnd });
		gd.setAlpha(gradientAlpha);
		gd.setCornerRadius(30);

		// Icon edge length is frame height less 10; e.g. a 44-pixel frame gives 34-pixel icons.
		int width = baseProps.getFrame().height - 10;
		searchDrawable = AppMgr.getInstance().getContext().getResources()
				.getDrawable(R.drawable.ico_search00);
		searchDrawable = PageUtils.scaleDrawable(searchDrawable, width, width);
		// Bounds use the intrinsic width for both sides, giving a square anchored at 0,0, which
		// the touch listener treats as the search hit area in text-field coordinates.
		searchDrawable.setBounds(0, 0, searchDrawable.getIntrinsicWidth(),
				searchDrawable.getIntrinsicWidth());

		cancelDrawable = AppMgr
				.getInstance()
				.getContext()
				.getResources()
				.getDrawable(android.R.drawable.ic_notification_clear_all);
		cancelDrawable = PageUtils.scaleDrawable(cancelDrawable, width, width);
		cancelDrawable.setBounds(0, 0, cancelDrawable.getIntrinsicWidth(),
				cancelDrawable.getIntrinsicWidth());
		searchDrawable.setColorFilter(gradientStart, PorterDuff.Mode.MULTIPLY);
		cancelDrawable.setColorFilter(gradientStart, PorterDuff.Mode.MULTIPLY);
		searchIcon.setBackground(searchDrawable);
		cancelIcon.setBackground(cancelDrawable);
		// Both gradient stops are backgroundColor, so the fill is solid, with rounded corners and
		// a stroke of borderWidth in borderColor.
		GradientDrawable mainbackgroundcolor = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { backgroundColor,
						backgroundColor });
		mainbackgroundcolor.setCornerRadius(30);
		mainbackgroundcolor.setStroke(borderWidth, borderColor);

		// Padding equal to the border width keeps the child layout inside the stroke.
		setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
		ImageLoader.showOnUiThread(this, mainbackgroundcolor);

	}

	private void applyIconVisibility(boolean hasText, int height) {
	}

	private void setupTouchListeners() {
		textField.setOnTouchListener(new OnTouchListener() {
			int x, y;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch, not only ACTION_DOWN, makes the cursor visible.
				textField.setCursorVisible(true);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					x = (int) event.getX();
					y = (int) event.getY();
					if (searchDrawable != null) {

						// Hit test against the search drawable's bounds, which start at 0,0, so it
						// covers the top-left square of the text field.
						if (searchDrawable.getBounds().contains(x, y)) {
							if (actionMap != null
									&& actionMap.containsKey("SearchClicked"))
								ActionMgr.getInstance().runAction(
										actionMap.get("SearchClicked"), 2);
						}
					}
					if (cancelDrawable != null) {
						// Touch inside the cancel icon area at the right edge
						Rect drawableBounds = cancelDrawable.getBounds();
						// The cancel hit area is a strip at the field's right edge: x from width
						// minus icon width to width minus right padding, and y inside the vertical
						// padding. E.g. width 300, icon 34, padding 0 gives x from 266 to 300.
						if (x >= (v.getWidth()
								- drawableBounds.width())
								&& x <= (v.getWidth() - v
										.getPaddingRight())
								&& y >= v.getPaddingTop()
								&& y <= (v.getHeight() - v
										.getPaddingBottom())) {
							if (actionMap != null
									&& actionMap.containsKey("CancelClicked"))
								ActionMgr.getInstance()
										.runAction(
												actionMap.get("CancelClicked"), 2);
						}
					}

				}

				// Returning false lets the EditText still handle the touch for focus and cursor
				// placement.
				return false;
			}
		});
		textField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					if (actionMap != null
							&& actionMap.containsKey("SearchClicked"))
						ActionMgr.getInstance().runAction(
								actionMap.get("SearchClicked"), 2);
				}
				return false;
			}
		});
		textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (actionMap != null
							&& actionMap.containsKey("SearchClicked"))
						ActionMgr.getInstance().runAction(
								actionMap.get("SearchClicked"), 2);

				}
				return false;
			}
		});
	}

	/**
	 * The scaled font uses the frame height and the current text; gravity comes from
	 * font.lineSpacing, so font must already be set by setProperties.
	 */
	private void configureEditText() {
		textField.setSingleLine(true);
		PageUtils.applyScaledFont(
				this,
				font,
				baseProps.getFrame().height,
				textField.getText().toString());
		applyGravity();
	}

	private void addTextWatcher() {
		textField.addTextChangedListener(createTextWatcher());
	}

	private TextWatcher createTextWatcher() {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit, including programmatic setText after the watcher is
				// attached.
				if (s.length() > 0) {
					applyIconVisibility(true, baseProps.getFrame().height);
				} else {
					applyIconVisibility(false, baseProps.getFrame().height);
				}

				// Mirrors the full current text into the page found by pageId, under this
				// element's name.
				if (elementName != null && elementName.length() > 0) {
					PageUtils.setPageValue(PageUtils.findPageView(pageId),
							elementName, new StringValue(s.toString()));
				}

				// All three edit actions run on each change, in this order, each with mode 1.
				if (actionMap != null
						&& actionMap.containsKey("textDidChanged"))
					ActionMgr.getInstance().runAction(
							actionMap.get("textDidChanged"), 1);
				if (actionMap != null
						&& actionMap.containsKey("textBeginEditing"))
					ActionMgr.getInstance().runAction(
							actionMap.get("textBeginEditing"), 1);
				if (actionMap != null && actionMap.containsKey("texEndEditing"))
					ActionMgr.getInstance().runAction(
							actionMap.get("texEndEditing"), 1);

				// Gadget event keys have the form "element$event"; split takes a regex, so $ is
				// escaped. E.g. "search1$textDidChanged" gives ["search1", "textDidChanged"]. Any
				// exception, such as a key with no $ leaving values[1] missing, is swallowed and
				// ends the loop.
				try {
					for (String key : MobGadget.gadgetEvents.keySet()) {
						String values[] = key.split("\\$");
						if (elementName
								.equalsIgnoreCase(values[0])) {
							for (ActionList g : MobGadget.gadgetEvents
									.get(key)) {
								if (values[1]
										.equalsIgnoreCase("textDidChanged")
										|| values[1]
												.equalsIgnoreCase("textBeginEditing")
										|| values[1]
												.equalsIgnoreCase("texEndEditing"))
									ActionMgr.getInstance().runAction(g, 1);

							}
						}
					}
				} catch (Exception e) {
				}
			}
		};
	}

	private void applyGravity() {
		// lineSpacing holds gravity flags here, set in setProperties from verticalAlignment or
		// defaulted to Gravity.LEFT.
		textField.setGravity(font.lineSpacing);

	}

	private void applyInitialText(JsonObject mobj, PageContext pageLayout) {
		boolean hasText = false;
		// The placeholder becomes the hint. titleText comes from title or text, and text wins when
		// both are present because it is read later.
		setPlaceHolderText(placeHolder);
		if (titleText.length() > 0) {
			applyText(titleText, pageLayout);
			hasText = true;
		}
		applyIconVisibility(hasText, baseProps.getFrame().height);
	}

	private void setActionProperties(JsonObject props) {

		// Only these five keys, matched exactly and case-sensitively, are stored, so a JSON key
		// must be spelled exactly as listed, including texEndEditing.
		for (String key : props.keys()) {

			if (key.contentEquals("textBeginEditing")
					|| key.contentEquals("texEndEditing")
					|| key.contentEquals("textDidChanged")
					|| key.contentEquals("SearchClicked")
					|| key.contentEquals("CancelClicked"))
				actionMap.put(key, ((ActionList) props.get(key)));
		}
	}

	private void setProperties(JsonObject mobj) {

		if (mobj.containsKey("actions"))
			setActionProperties(((JsonObject) mobj.get("actions")));
		if (mobj.containsKey("font")) {
			font = PageUtils.parseFont(((JsonObject) mobj.get("font")));
			// verticalAlignment is parsed into gravity flags using font.fontFamily; without it,
			// text is left-aligned.
			if (mobj.containsKey("verticalAlignment"))
				font.lineSpacing = PageUtils.parseGravityFlags(
						PageUtils.getFormValue(mobj, "verticalAlignment"),
						font.fontFamily);
			else
				font.lineSpacing = Gravity.LEFT;

		} else {
			// Defaults used when the element has no font object.
			font = new UIAttributes.Font();
			font.fontName = "normal";
			font.fontSize = 12.0f;
			font.fontFamily = "center";
			font.lineSpacing = Gravity.LEFT;
			font.fontStyle = Color.BLACK;
		}
		if (mobj.containsKey("barStyle"))
			barStyle = PageUtils.getFormValue(mobj, "barStyle");
		if (mobj.containsKey("placeHolder"))
			placeHolder = PropertyReader.getString(mobj, "placeHolder");

		if (mobj.containsKey("Title") || mobj.containsKey("title"))
			titleText = PropertyReader.getTitle(mobj);
		// Read after title, so text overrides it when both keys exist.
		if (mobj.containsKey("text"))
			titleText = PropertyReader.getText(mobj);
		if (mobj.containsKey("tintColor"))
			gradientStart = PropertyReader.getTintColor(mobj,
					0xff000000);
		if (mobj.containsKey("backgroundColor"))
			backgroundColor = PropertyReader.getBackgroundColor(mobj, Color.WHITE);
		if (mobj.containsKey("borderWeight")) {
			borderWidth = PropertyReader.getInt(mobj, "borderWeight");
		}
		if (mobj.containsKey("borderColor")) {
			// The alpha string must parse as a float, or parseFloat throws out of the constructor.
			borderAlpha = Float.parseFloat(PropertyReader.getString(
					(JsonObject) mobj.get("borderColor"), "alpha"));
			borderColor = PropertyReader.getBorderColor(mobj, 0);
		}

		// MobGadget keeps three parallel lists indexed by a: names, property names and values. An
		// entry whose name matches this element case-insensitively, after placeholder names are
		// resolved against page data, overrides the JSON value.
		if (MobGadget.objectNames != null)
			for (int a = 0; a < MobGadget.objectNames.size(); a++) {
				String name = MobGadget.objectNames.get(a);

				if (PageUtils.containsDatePlaceholder(name)) {
					name = PageUtils.resolveValue(page.getPageData(), name,
							null);
				}
				if (elementName.equalsIgnoreCase(name)) {
					if ("barStyle".equalsIgnoreCase(MobGadget.objectProperties
							.get(a)))
						barStyle = MobGadget.objectValues.get(a);
					if ("placeHolder".equalsIgnoreCase(MobGadget.objectProperties
							.get(a)))
						placeHolder = MobGadget.objectValues.get(a);

					if ("Title"
							.equalsIgnoreCase(MobGadget.objectProperties.get(a))
							|| "title".equalsIgnoreCase(MobGadget.objectProperties
									.get(a)))
						titleText = MobGadget.objectValues.get(a);
					if ("text".equalsIgnoreCase(MobGadget.objectProperties
							.get(a)))
						titleText = MobGadget.objectValues.get(a);

					if ("borderWeight"
							.equalsIgnoreCase(MobGadget.objectProperties.get(a))) {
						// A non-numeric value is ignored and the earlier border width stays.
						try {
							borderWidth = Integer
									.parseInt(MobGadget.objectValues.get(a));
						} catch (Exception e) {

						}
					}
					if ("borderColor.alpha".equalsIgnoreCase(MobGadget.objectProperties
							.get(a))) {
						try {
							borderAlpha = Float
									.parseFloat(MobGadget.objectValues.get(a));
						} catch (Exception e) {

						}
					}

				}
			}
	}

	private void registerValueListener() {

		// Returns -1 for null or a value that fails the String cast; otherwise the string goes
		// through applyText and 1 is returned.
		baseProps.setValueListener(new BaseProperties.mainValueListener() {
			@Override
			public int resolve(PageContext page, Object value) {
				if (value == null)
					return -1;
				String valstr;
				try {
					valstr = (String) value;
				} catch (Exception e) {
					return -1;
				}
				applyText(valstr, page);
				return 1;
			}
		});
	}

	public BaseProperties getBaseProperties() {

		return this.baseProps;
	}

	public PlaceholderResolver getVariable() {
		return variable;
	}

	public void applyText(String text, PageContext pageLayout) {

		// Substitution from props is tried first; only if it does not apply are page-data
		// placeholders resolved.
		if (text != null && PlaceholderResolver.isSubstitutable(text))
			text = PlaceholderResolver.resolve(text, props);
		else if (text != null && PageUtils.containsDatePlaceholder(text)) {
			text = PageUtils.resolveValue(pageLayout.getPageData(), text, null);
		}
		textField.setText(text);
		baseProps.setLabel(text);

		try {
			// Null or empty text is stored as an empty StringValue; failures while storing are
			// ignored.
			if (text == null || text.equalsIgnoreCase(""))
				pageLayout.putPageData(elementName, new StringValue(""));
			else
				pageLayout
						.putPageData(elementName, new StringValue(text));
		} catch (Exception e) {

		}
	}

	public void setFontColor(int i) {
		textField.setTextColor(i);
	}

	/**
	 * Sizes of 20 or more are applied as given. Below 20, the result depends on frame height:
	 * above 20 and up to 25 nothing changes, above 15 up to 20 size 10 is set, and 15 or less
	 * first forces the height to 15 and then sets size 10. E.g. size 14 at height 18 gives 10;
	 * above 25 nothing is set.
	 */
	public void setFontSize(float fontSize) {
		if (fontSize < 20) {
			if (baseProps.getFrame().height <= 25) {
				if (baseProps.getFrame().height > 20
						|| baseProps.getFrame().height <= 15) {
					if (baseProps.getFrame().height > 15)
						return;
					baseProps.getFrame().height = 15;
				}
				textField.setTextSize(10);
			}
		} else
			textField.setTextSize(fontSize);

	}

	public void setPlaceHolderText(String titleText) {
		// The parameter shadows the titleText field; only placeHolder and the hint change.
		placeHolder = titleText;
		textField.setHint(titleText);
	}

	public void setTypeFace(int typeFace) {
		PageUtils p = new PageUtils();
		// The typeface is looked up by fontName, which the constructor sets before calling this.
		Typeface myTypeface = p.getTypeface(fontName, typeFace);
		textField.setTypeface(myTypeface, typeFace);
	}

	/**
	 * All four keys (left, right, top, bottom) must hold integers, or parseInt throws. The padding
	 * applies to the text field only.
	 */
	public void setpadding(JsonObject mobj) {
		if (mobj.containsKey("padding")) {
			JsonObject padding = ((JsonObject) mobj
					.get("padding"));
			String padding_right_str = PageUtils.getFormValue(padding, "right");
			String padding_left_str = PageUtils.getFormValue(padding, "left");
			String padding_top_str = PageUtils.getFormValue(padding, "top");
			String padding_bottom_str = PageUtils.getFormValue(padding, "bottom");
			int screenWidth = ScreenAdapter.getInstance().getScreenWidth();
			int screenHeight = ScreenAdapter.getInstance().getScreenHeight();
			int padding_left, padding_right, padding_top, padding_bottom;
			// Padding is scaled up on larger screens
			if (screenWidth >= 1000
					&& screenHeight >= 1700) {
				padding_left = Integer.parseInt(padding_left_str) * 3;
				padding_right = Integer.parseInt(padding_right_str) * 3;
				padding_top = Integer.parseInt(padding_top_str) * 3;
				padding_bottom = Integer.parseInt(padding_bottom_str) * 3;
			} else if (screenWidth >= 600
					&& screenHeight >= 1000) {
				padding_left = Integer.parseInt(padding_left_str) * 2;
				padding_right = Integer.parseInt(padding_right_str) * 2;
				padding_top = Integer.parseInt(padding_top_str) * 2;
				padding_bottom = Integer.parseInt(padding_bottom_str) * 2;
			} else {
				padding_left = Integer.parseInt(padding_left_str);
				padding_right = Integer.parseInt(padding_right_str);
				padding_top = Integer.parseInt(padding_top_str);
				padding_bottom = Integer.parseInt(padding_bottom_str);
			}
			textField.setPadding(padding_left, padding_top,
					padding_right, padding_bottom);
		}
	}
}
