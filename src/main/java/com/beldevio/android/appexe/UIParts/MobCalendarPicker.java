/*
 * Shows a date field that opens a calendar dialog when tapped, taking its look, its range limits
 * and its starting date from a JSON definition, and writing each applied value back into page
 * data. The constructor reads the definition in a fixed order: range limits, icon and type flags,
 * actions and styling. It then builds the views, the placeholder-bound variable, the formatter and
 * the background, and only after that applies the initial selectedDate. The dialog, the
 * base-properties value listener, the resolved-placeholder callback and the initial selectedDate
 * all pass values through applyValue. applyValue resolves placeholders, evaluates @@ function
 * tokens, sets the text shown in dateText, keeps the unformatted value in calendarValue and stores
 * it under the field's name. showDialog reads calendarValue and the encoded range fields to bound
 * the calendar and choose the preselected day.
 */
package com.beldevio.android.appexe.UIParts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.microsoft.intune.mam.client.widget.MAMTextView;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import app.state.PlaceholderResolver;
import app.state.ValueCallback;
import app.sound.ImageLoader;
import format.DateFormatter;
import pages.ScreenAdapter;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import properties.PropertyReader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/*************************************************************************
 * Date picker.
 *************************************************************************/
public class MobCalendarPicker extends LinearLayout {

	public Context context;
	/**
	 * Page whose frame, page data and variable mappings this field reads and writes; applyValue
	 * uses the page passed to it and falls back to the current page only when that is null.
	 */
	private PageContext page;
	/**
	 * Kept after construction because applyFont, readJapaneseYears, parseRange and applyValue read
	 * the definition again, for font keys, jpYears, trim, underline, strikeout and the text
	 * formula.
	 */
	private JsonObject definition;

	private PlaceholderResolver variable;

	/**
	 * minRange and maxRange hold the encoded form made by parseRange or updateRangeProperty: a
	 * count, "-2" for today, "-3" for an absolute date kept in minRangeDate or maxRangeDate, or
	 * the raw text. fontBold and fontItalic start as "false", so applyFont picks a normal typeface
	 * when the definition has no weight or style.
	 */
	private String calendarValue, fontName, fontBold = "false", fontItalic = "false", textAlignment, viewType = "", type, showIcon,
			placeholder, displayFormat, rangeUnit, minRange, maxRange, minRangeDate, maxRangeDate, name, jpYears, minRangeJp,
			maxRangeJp, customDateFormat;

	private UIAttributes.Font font;
	private BaseProperties properties;
	/**
	 * Filled by setActionProperties with the valueChanged list only, which showDialog runs after a
	 * picked date has been applied.
	 */
	private HashMap<String, ActionList> actionMap = new HashMap<String, ActionList>();
	private DateFormatter dateFormatter;
	private CustomCalendarView calendarView;
	
	public int mode = 0;	
	public RelativeLayout container;		
	public TextView dateText;	
	public ImageView iconView;

	/**
	 * Gates the variable callback while page data transfer is enabled: a resolved value is applied
	 * only when this is true, and applying it clears the flag again.
	 */
	public boolean pendingChange = false;

	/**
	 * When rawValue holds a slash- or dash-delimited date, showDialog uses it instead of today as
	 * the reference date for the range limits.
	 */
	String selectedDate, rawValue = null;
	/**
	 * Replaced in turn by displayFormat, by the definition's dateFormat and by any matching
	 * MobGadget override, so the last of these that is present wins.
	 */
	private String dateFormat = "FormatNotSet";
	
	/**
	 * cornerRadius is kept in unscaled units and scaled by frame height in applyBackground;
	 * bgAlpha and borderAlpha are used only in greater-than-zero tests.
	 */
	private int bgColor, bgAlpha, borderWidth, cornerRadius = 0, borderColor;
	private double borderAlpha;

	/**
	 * Range mode flags for the calendar. The relative flags are true for today, for an absolute
	 * date and for raw range text. The months flags mark a month-count range. rangeSet becomes
	 * true when a range property is updated and is cleared when jpYears changes.
	 */
	private boolean minRelative = false, maxRelative = false, minMonths = false, maxMonths = false, rangeSet = false;

	/**
	 * Order matters here. parseRange needs page data. showIcon and type must be read before
	 * initViews. customDateFormat must be set by setProperties before initFormatter. The
	 * formatter, dateText and container must all exist before applySelectedDate runs applyValue.
	 */
	public MobCalendarPicker(Context context, JsonObject json, PageContext page) {
		super(context);
		definition = json;
		
		this.page = page;
		this.context = getContext();		
		
		properties = new BaseProperties(page);
		MobUIProperty.loadBaseProperties(properties, json, 1);

		name = PropertyReader.getName(json);
		setId(PageUtils.getViewId(name));
		if (json.containsKey("viewType")) {
			viewType = PageUtils.getFormValue(json, "viewType");
		}

		displayFormat = PageUtils.getFormValue(json, "displayFormat");
		// A displayFormat also seeds dateFormat, so later dateFormat sources can still replace it.
		if (displayFormat != null) {
			dateFormat = displayFormat;
		}

		placeholder = PageUtils.getFormValue(json, "placeholder");
		
		parseRange();

		showIcon = PageUtils.getFormValue(json, "showIcon");
		type = PageUtils.getFormValue(json, "type");
		selectedDate = PageUtils.getFormValue(json, "selectedDate");

		// Set actions.
		if (json.containsKey("actions")) {
			setActionProperties((JsonObject) json.get("actions"));
		}

		// Set properties.
		setProperties(json);

		initViews();

		// The hint is set only for a non-empty placeholder; with none, an empty value leaves
		// dateText blank.
		if (placeholder != null && !placeholder.equalsIgnoreCase(""))
			setPlaceHolderText(placeholder);

		initVariable(json, page);

		// Initialize date formatter.
		initFormatter();

		applyBackground();

		// Register value change listener 
		registerValueListener();
		
		// The container is added after the background is applied, so the padding set for a border
		// already insets it.
		addView(container);

		// The initial value goes through the same path as later updates, so it is also written
		// into page data under the field's name.
		applySelectedDate(json, page);
		
		properties.applyHiddenState(this, json);
		
		// Apply styles to font.
		fontName = "system";
		// fontName was set to "system" just before this call, so only a font.fontName in the
		// definition replaces it.
		applyFont();

		// Do padding setting.
		setTextPadding(json);
	}

	/**
	 * The outer layout is made non-clickable and non-focusable so that taps reach the container,
	 * whose click listener opens the dialog. dateText fills the container, minus a right margin
	 * when an icon is shown.
	 */
	private void initViews() {
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setOrientation(LinearLayout.HORIZONTAL);
		setFocusable(false);
		setClickable(false);

		container = new MAMRelativeLayout(AppMgr.getInstance().getContext());
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		containerParams.setMargins(0, 0, 0, 0);
		container.setLayoutParams(containerParams);

		dateText = new MAMTextView(AppMgr.getInstance().getContext());
		RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		if (showIcon != null && showIcon.equalsIgnoreCase("true")) {
			LinearLayout ll_calendar = new LinearLayout(AppMgr.getInstance().getContext());
			// The icon column is 40 units scaled to the frame width, and the text gets the same
			// right margin, so the text never runs under the icon.
			int icon_margins = ScreenAdapter.getInstance().scaleWidthToFrame(40, this.page.getFrame());
			// frame.height is read straight from the definition, so showing the icon requires a
			// frame block with a numeric height.
			int iconHeight = ((NumberValue) ((JsonObject) definition.get("frame")).get("height")).intValue();
			int iconPadding = 0;
			// Icon padding depends on the unscaled frame height: below 30 there is none, above 60
			// it is 8 scaled units, and otherwise 4; for example, a height of 45 gives 4 scaled
			// units.
			if (iconHeight < 30) {
				iconPadding = 0;
			} else if (iconHeight > 60) {
				iconPadding = ScreenAdapter.getInstance().scaleHeightByFrame(8, this.page.getFrame());				
			} else {
				iconPadding = ScreenAdapter.getInstance().scaleHeightByFrame(4, this.page.getFrame());
			}
			
			textViewParams.setMargins(0,0,icon_margins, 0);
			dateText.setLayoutParams(textViewParams);
			dateText.setClickable(false);
			dateText.setFocusable(false);
			dateText.setEnabled(true);
			container.addView(dateText);
			
			RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(icon_margins, LayoutParams.MATCH_PARENT);
			imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);			
			ll_calendar.setLayoutParams(imageViewParams);

			iconView = new ImageView(AppMgr.getInstance().getContext());
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			iconView.setLayoutParams(iconParams);
			iconView.setImageResource(R.drawable.icon_appexe_cal);
			iconView.setScaleType(ImageView.ScaleType.FIT_XY);
			iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
			ll_calendar.addView(iconView);
			
			container.addView(ll_calendar);
		}
		else {
			dateText.setLayoutParams(textViewParams);
			dateText.setClickable(false);
			dateText.setFocusable(false);
			dateText.setEnabled(true);
			container.addView(dateText);
		}

		// jpYears and the raw Japanese range strings are loaded here, which is why type has to be
		// read before initViews runs.
		if (type != null && type.equalsIgnoreCase("Japanese")) {
			readJapaneseYears();
		}

		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
	}
	
	// Convert year to japanese Era year.
	private String toEraYear(int year) {
		// Returns the era name followed by the year modulo the era's start year, plus one; for
		// example, 2024 with Reiwa gives 2024 % 2019 = 5, plus 1, so "令和6". Any other jpYears
		// value, including 西暦 and Custom, gives an empty name and the plain year, such as "2024".
		// jpYears must not be null.
		String yearStr;
		String eraName;
		int eraYear = year;
		if (jpYears.equalsIgnoreCase("令和") || jpYears.equalsIgnoreCase("Reiwa")) {
			eraName = "令和";
			eraYear = year % 2019;
			eraYear++;
		} else if (jpYears.equalsIgnoreCase("平成") || jpYears.equalsIgnoreCase("HEISEI")) {
			eraName = "平成";
			eraYear = year % 1989;
			eraYear++;
		} else if (jpYears.equalsIgnoreCase("昭和") || jpYears.equalsIgnoreCase("SHOWA")) {
			eraName = "昭和";
			eraYear = year % 1926;
			eraYear++;
		} else if (jpYears.equalsIgnoreCase("大正") || jpYears.equalsIgnoreCase("TAISHO")) {
			eraName = "大正";
			eraYear = year % 1912;
			eraYear++;
		} else if (jpYears.equalsIgnoreCase("明治") || jpYears.equalsIgnoreCase("Meiji")) {
			eraName = "明治";
			eraYear = year % 1868;
			eraYear++;
		} else {
			eraName = "";
		}

		yearStr = eraName + eraYear;
		return yearStr;
	}

	/**
	 * Only a selectedDate that contains placeholders gets a resolver; a plain date leaves variable
	 * null and is applied once by applySelectedDate.
	 */
	private void initVariable(JsonObject json, PageContext page) {
		String formula = PageUtils.getFormValue(json, "selectedDate");
		
		if (formula != null && (PageUtils.containsDatePlaceholder(formula) || PlaceholderResolver.isSubstitutable(formula))) {
			// Registers the formula under the field's name with the page, so the page knows this
			// field depends on it.
			page.addVariableMapping(name, formula);

			ValueCallback callback = new ValueCallback() {
				@Override
				public void onValue(String value) {
					// A null resolution is ignored and the current value stays in place.
					if (value == null)
						return;
					
					// While page data transfer is enabled, resolved values are dropped unless
					// pendingChange was set beforehand.
					if (PageNavigator.dataTransferEnabled && !pendingChange) {
						return;
					}
					
					applyValue(value, MobCalendarPicker.this.page);
					// The label is set to the raw resolved value, after applyValue has already set
					// its own label.
					properties.setLabel(value);
					pendingChange = false;
				}
			};

			// The resolver keeps the formula and calls back with the resolved text; it is exposed
			// through getVariable.
			variable = new PlaceholderResolver(formula, callback);
		}
	}

	/**
	 * Chooses one of three looks from the border and background settings. Nothing is drawn when
	 * bgAlpha is 0 and there is either no border or a border with zero alpha.
	 */
	private void applyBackground() {
		// The corner radius scales with the frame height, so rounded corners keep their proportion
		// across screen sizes.
		final float radius = (float) ScreenAdapter.getInstance().scaleHeightByFrame(cornerRadius, page.getFrame());
		Drawable gradientDrawable;
		
		// Visible border: the border drawable has a transparent fill, so only its stroke shows
		// around the fill.
		if (borderWidth > 0 && borderAlpha > 0.0) {		
			GradientDrawable mainDrawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { bgColor, bgColor, bgColor });
			GradientDrawable borderDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0, 0, 0 });
			GradientDrawable transDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0, 0, 0 });
			
			mainDrawable1.setCornerRadius(radius);
			borderDrawable.setCornerRadius(radius);
			borderDrawable.setSize(borderWidth, borderWidth);
			borderDrawable.setStroke(borderWidth, borderColor);
			
			// Layer order is the border at the bottom, then the fill inset by the border width,
			// then a transparent layer. Padding of the same width keeps the children inside the
			// stroke.
			Drawable[] layers = {
												 borderDrawable, 
												 new InsetDrawable(mainDrawable1, borderWidth, borderWidth,	borderWidth, borderWidth), 
												 transDrawable 
												};
			setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
			gradientDrawable = new LayerDrawable(layers);
			
		} else if (bgAlpha > 0 && borderWidth > 0) {
			// Visible background but border alpha zero: the layering is the same, but the border
			// drawable is also filled with borderColor.
			GradientDrawable mainDrawable2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { bgColor, bgColor, bgColor });
			GradientDrawable borderDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { borderColor, borderColor, borderColor });
			GradientDrawable transDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0, 0, 0 });
			
			mainDrawable2.setCornerRadius(radius);
			borderDrawable.setCornerRadius(radius);
			borderDrawable.setSize(borderWidth, borderWidth);
			borderDrawable.setStroke(borderWidth, borderColor);
			
			Drawable[] layers = {
												 borderDrawable, 
												 new InsetDrawable(mainDrawable2, borderWidth, borderWidth, borderWidth, borderWidth), 
												 transDrawable 
												};
			setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
			gradientDrawable = new LayerDrawable(layers);
			
		} else {			
			if (bgAlpha > 0 && borderWidth == 0) {
				// With no border, a rounded fill needs a drawable, while a square one is applied
				// directly as a background colour without going through ImageLoader.
				if (radius > 0) {
					GradientDrawable mainDrawable3 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { bgColor, bgColor, bgColor });
					mainDrawable3.setCornerRadius(radius);
					gradientDrawable = mainDrawable3;
				} else {
					setBackgroundColor(bgColor);
					return;
				}
			} else {
				return;
			}
		}
		
		// The built drawable is handed to ImageLoader.showOnUiThread together with this view.
		ImageLoader.showOnUiThread(this, gradientDrawable);
	}

	// Initialize date formatter.
	private void initFormatter() {
		// Must run after setProperties, because customDateFormat is only read there.
		if (displayFormat != null) {
			dateFormatter = new DateFormatter(displayFormat, "custom");
		} else {
			// Without a displayFormat it formats in customDateFormat, and without that too it is
			// not enabled.
			dateFormatter = new DateFormatter(customDateFormat, "custom");
		}
	}

	/**
	 * Turns a delimited date string into dd-MM-yyyy text, or into era-style text when type is
	 * Japanese and jpYears is a known value. A first part longer than two characters is read as
	 * year-month-day, and anything else as day-month-year: "2024-3-7" and "07/03/2024" both give
	 * "07-03-2024". Any failure is swallowed and the value is returned as given, for example a
	 * value with no delimiter and no date.
	 */
	private String formatDate(Date date, String value) {
		try {
			Calendar calendar = Calendar.getInstance();
			String delimOne = "";
			
			if (date == null) {
				if (value != null) {
					if (value.contains("/")) {
						delimOne = "/";
					} else if (value.contains("-")) {
						delimOne = "-";
					}
				}
			}

			if (!delimOne.equalsIgnoreCase("")) {
				String[] str = value.trim().split(delimOne);
				if (str.length > 1) {
					if (str[0].length() > 2) {
						int year = Integer.parseInt(str[0]);
						int month = Integer.parseInt(str[1]) - 1;
						int day = Integer.parseInt(str[2]);
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, month);
						calendar.set(Calendar.DATE, day);
					} else {
						int year = Integer.parseInt(str[2]);
						int month = Integer.parseInt(str[1]) - 1;
						int day = Integer.parseInt(str[0]);
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, month);
						calendar.set(Calendar.DATE, day);
					}
					date = calendar.getTime();
				}
			}

			// Set japanese year if Japanese type is selected.
			if (type != null && type.equalsIgnoreCase("Japanese")) {
				if (jpYears != null
						&& (jpYears.equalsIgnoreCase("令和") || jpYears.equalsIgnoreCase("Reiwa") || jpYears.equalsIgnoreCase("平成")
								|| jpYears.equalsIgnoreCase("HEISEI") || jpYears.equalsIgnoreCase("昭和")
								|| jpYears.equalsIgnoreCase("SHOWA") || jpYears.equalsIgnoreCase("大正")
								|| jpYears.equalsIgnoreCase("TAISHO") || jpYears.equalsIgnoreCase("明治")
								|| jpYears.equalsIgnoreCase("Meiji") || jpYears.equalsIgnoreCase("西暦") || jpYears.equalsIgnoreCase("Custom"))) {
					Locale locale = new Locale("ja", "JP", "JP");
					Calendar jpcal = Calendar.getInstance(locale);
					jpcal.setTime(date);
					// Builds "<era><year>年<month name><day>日" from a calendar created for the
					// ja-JP-JP locale; the month name is that locale's long form.
					String jpDate = toEraYear(jpcal.get(Calendar.YEAR)) + "年";
					jpDate += jpcal.getDisplayName(Calendar.MONTH, Calendar.LONG, locale) + jpcal.get(Calendar.DATE) + "日";
					return jpDate;
				}
			}

			// Default display is dd-MM-yyyy.
			String month = String.valueOf(date.getMonth() + 1);
			// Month and day are padded to two digits, so March becomes "03".
			if (month.length() < 2) {
				month = "0" + month;
			}
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			String day = String.valueOf(cal.get(Calendar.DATE));

			if (day.length() < 2) {
				day = "0" + day;
			}

			value = day + "-" + month + "-" + cal.get(Calendar.YEAR);
		} catch (Exception e) {

		}
		return value;
	}

	/**
	 * Reads name, weight and style from the definition's font block and applies the scaled size,
	 * then maps the two flags to a typeface. A weight or style other than "true" or "false" leaves
	 * the typeface as it was. applyGravity runs last so that the alignment is applied after the
	 * font.
	 */
	private void applyFont() {

		if (definition.containsKey("font")) {
			if (((JsonObject) definition.get("font")).containsKey("fontName")) {
				fontName = PageUtils.getFormValue(((JsonObject) definition.get("font")), "fontName");
			}
			if (((JsonObject) definition.get("font")).containsKey("fontWeight")) {
				fontBold = PageUtils.getFormValue(((JsonObject) definition.get("font")), "fontWeight");
			}
			if (((JsonObject) definition.get("font")).containsKey("fontStyle")) {
				fontItalic = PageUtils.getFormValue(((JsonObject) definition.get("font")), "fontStyle");
			}
		}
		
		// The size is scaled against the frame height and the text currently shown.
		PageUtils.applyScaledFont(this, font, properties.getFrame().height, dateText.getText().toString());

		if (fontBold.equalsIgnoreCase("true") && fontItalic.equalsIgnoreCase("false")) {
			setTypeFace(Typeface.BOLD);
		} else if (fontBold.equalsIgnoreCase("false") && fontItalic.equalsIgnoreCase("true")) {
			setTypeFace(Typeface.ITALIC);
		} else if (fontBold.equalsIgnoreCase("true") && fontItalic.equalsIgnoreCase("true")) {
			setTypeFace(Typeface.BOLD_ITALIC);
		} else if (fontBold.equalsIgnoreCase("false") && fontItalic.equalsIgnoreCase("false")) {
			setTypeFace(Typeface.NORMAL);
		}

		applyGravity();
	}

	private void setActionProperties(JsonObject action) {
		for (String actionName : action.keys()) {
			// Every action name other than valueChanged is ignored.
			if (actionName.contentEquals("valueChanged"))
				actionMap.put(actionName, (ActionList) action.get(actionName));
		}
	}

	/**
	 * Reads styling from the definition, then lets matching entries in MobGadget's lists override
	 * dateFormat, customDateFormat and textAlignment.
	 */
	private void setProperties(JsonObject json) {
		if (json.containsKey("backgroundColor")) {
			// set background color with alpha
			bgAlpha = ((NumberValue) ((JsonObject) json.get("backgroundColor")).get("alpha")).intValue();
			bgColor = PropertyReader.getBackgroundColor(json, 0);
		}

		if (json.containsKey("font")) {
			font = PageUtils.parseFont((JsonObject) json.get("font"));

			// read vertical alignment
			if (json.containsKey("verticalAlignment")) {
				// font.lineSpacing carries gravity flags here, and applyGravity passes it to
				// setGravity. Without a verticalAlignment it is 3, the value of Gravity.LEFT.
				font.lineSpacing = PageUtils.parseGravityFlags(PageUtils.getFormValue(json, "verticalAlignment"), font.fontFamily);
			} else {
				font.lineSpacing = 3;
			}
		} else {
			// Defaults used when the definition has no font block: size 12 and gravity value 3.
			font = new UIAttributes.Font();
			font.fontName = "normal";
			font.fontSize = 12;
			font.fontFamily = "center";
			font.lineSpacing = 3;
			font.fontStyle = Color.BLACK;
		}

		if (json.containsKey("borderWeight")) {
			borderWidth = PropertyReader.getInt(json, "borderWeight");
		}

		if (json.containsKey("borderColor")) {
			// set border color with alpha
			borderAlpha = PropertyReader.readDouble((JsonObject) json.get("borderColor"), "alpha");
			borderColor = PropertyReader.getBorderColor(json, 0);
		}

		// This local JsonObject shadows the font field only for the textAlignment lookup; the
		// parsed font field is left unchanged.
		JsonObject font = null;
		if (json.containsKey("font")) {
			font = (JsonObject) json.get("font");
		}
		if ((font != null) && (font.containsKey("textAlignment"))) {
			textAlignment = PageUtils.getFormValue(font, "textAlignment");
		} else {
			textAlignment = "LEFT";
		}

		if (json.containsKey("dateFormat")) {
			dateFormat = PropertyReader.readDateFormat(json);
		}

		if (json.containsKey("customDateFormat")) {
			customDateFormat = PropertyReader.readCustomDateFormat(json);
		}

		// objectNames, objectProperties and objectValues are read at the same index. A name
		// holding a date placeholder is resolved against page data before the case-insensitive
		// match with this field's name. A later matching entry overwrites an earlier one.
		if (MobGadget.objectNames != null) {
			for (int i = 0; i < MobGadget.objectNames.size(); i++) {
				String elementId = MobGadget.objectNames.get(i);

				if (PageUtils.containsDatePlaceholder(elementId))
					elementId = PageUtils.resolveValue(page.getPageData(), elementId, null);

				if (name.equalsIgnoreCase(elementId)) {
					if ("dateFormat".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						dateFormat = MobGadget.objectValues.get(i);
					}
					if ("customDateFormat".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						customDateFormat = MobGadget.objectValues.get(i);
					}
					// Both verticalAlignment and font.textAlignment overrides set textAlignment;
					// the gravity in font.lineSpacing is not touched.
					if ("verticalAlignment".equalsIgnoreCase(MobGadget.objectProperties.get(i))
							|| "font.textAlignment".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						textAlignment = MobGadget.objectValues.get(i);
					}
				}
			}
		}
		
		// Rotation value is read but not applied here.
		if (json.containsKey("frame")){
			JsonObject frame = (JsonObject) json.get("frame");
			NumberValue degreePropVal = null;
			if (frame.containsKey("rotation")){
				degreePropVal = (NumberValue) frame.get("rotation");
			}
		}

		if (json.containsKey("cornerRadius")) {
			// Stored unscaled; applyBackground scales it by frame height.
			cornerRadius = PropertyReader.getInt(json, "cornerRadius");
		}
	}

	private void applyGravity() {
		dateText.setGravity(font.lineSpacing);
	}

	private void applySelectedDate(JsonObject json, PageContext page) {
		String date = PageUtils.getFormValue(json, "selectedDate");
		
		// A missing or empty selectedDate applies nothing, so only the placeholder hint, if any,
		// shows.
		if (date != null && date.length() > 0) {
			applyValue(date, page);
		}
	}

	/**
	 * Lets BaseProperties push a value into the field. A non-string value fails the cast, and null
	 * or unresolvable input is rejected before applyValue is reached.
	 */
	private void registerValueListener() {
		properties.setValueListener(new BaseProperties.mainValueListener() {
			@Override
			public int resolve(PageContext page, Object value) {
				// 1 = applied, -1 = rejected
				if (value == null)
					return -1;
				
				String obj = null;				
				try {
					obj = (String) value;
				} catch (Exception e) {
					return -1;
				}

				// Placeholders are resolved against this field's definition before the value is
				// applied.
				if (PlaceholderResolver.isSubstitutable(obj)) {
					obj = PlaceholderResolver.resolve(obj, definition);
				}
				
				if (obj == null)
					return -1;
				
				// For text containing JSON, the first {...} segment is cut out; for example,
				// "JSON{a:1}tail" splits into "a:1}tail" and then "a:1", giving "{a:1}".
				if (obj.contains("JSON")) {
					String[] tempString = obj.split("\\{");
					String[] tempstringSplit = tempString[1].split("\\}");
					obj = "{" + tempstringSplit[0] + "}";					
					applyValue(obj, page);
				}
				applyValue(obj, page);

				return 1;
			}
		});
	}

	/**
	 * Opens the calendar in an untitled dialog, bounded by the encoded range and preselected from
	 * calendarValue. On dismissal, a selected date is applied as yyyy-MM-dd and the valueChanged
	 * actions run.
	 */
	void showDialog() {
		// Display calendar in dialog.
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.calendar_container);
		
		calendarView = dialog.findViewById(R.id.customCalendarView);	
		// now starts as today and is the reference date passed to both range setters; a delimited
		// rawValue replaces it, using the year-first or day-first rule of formatDate.
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DATE);

		// Use the raw value's date as the range reference if it has one.
		if (rawValue != null && (rawValue.contains("/") || rawValue.contains("-"))) {
			String delimOne = (getCalendarValue().contains("/")) ? "/" : (getCalendarValue().contains("-")) ? "-" : "";

			String[] str = rawValue.trim().split(delimOne);
			if (str.length > 1) {
				if (str[0].length() > 2) {
					year = Integer.parseInt(str[0]);
					month = Integer.parseInt(str[1]) - 1;
					day = Integer.parseInt(str[2]);
					now.set(Calendar.YEAR, year);
					now.set(Calendar.MONTH, month);
					now.set(Calendar.DATE, day);
				} else {
					year = Integer.parseInt(str[2]);
					month = Integer.parseInt(str[1]) - 1;
					day = Integer.parseInt(str[0]);
					now.set(Calendar.YEAR, year);
					now.set(Calendar.MONTH, month);
					now.set(Calendar.DATE, day);
				}
			}
		}

		// The range fields are passed in their encoded form, and setMaxDate also receives
		// minRange.
		calendarView.setMinDate(minRange, minRelative, minMonths, now, minRangeDate, rangeUnit);
		calendarView.setMaxDate(minRange, maxRange, maxRelative, maxMonths, now, maxRangeDate);

		if (type != null && type.equalsIgnoreCase("Japanese")) {
			calendarView.setJapaneseMode(true);
			calendarView.setJapaneseEra(jpYears);
		} else {
			calendarView.setJapaneseMode(false);
		}

		// Set selected date on calendar.
		Calendar today = Calendar.getInstance();
		// The preselection defaults to today. A delimited calendarValue overrides it, and a parse
		// failure falls back to the reference date worked out above.
		int year1 = today.get(Calendar.YEAR);
		int month1 = today.get(Calendar.MONTH);
		int day1 = today.get(Calendar.DATE);

		if (getCalendarValue() != null && getCalendarValue() != null && !getCalendarValue().equalsIgnoreCase("")
				&& (getCalendarValue().contains("/") || getCalendarValue().contains("-"))) {
			String delimOne = (getCalendarValue().contains("/")) ? "/" : (getCalendarValue().contains("-")) ? "-" : "";
			String[] str = getCalendarValue().trim().split(delimOne);

			try {
			if (str.length > 1) {
				if (str[0].length() > 2) {
					year1 = Integer.parseInt(str[0]);
					month1 = Integer.parseInt(str[1]) - 1;
					day1 = Integer.parseInt(str[2]);
					now.set(Calendar.YEAR, year1);
					now.set(Calendar.MONTH, month1);
					now.set(Calendar.DATE, day1);
				} else {
					year1 = Integer.parseInt(str[2]);
					month1 = Integer.parseInt(str[1]) - 1;
					day1 = Integer.parseInt(str[0]);
					now.set(Calendar.YEAR, year1);
					now.set(Calendar.MONTH, month1);
					now.set(Calendar.DATE, day1);
				}
			}
			} catch (Exception e) {
				year1 = year;
				month1 = month;
				day1 = day;
			}
		}

		// Both the range and the Japanese mode are set before configure hands the view its
		// preselected year, month and day.
		calendarView.configure(null, dialog, year1, month1, day1);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The picked date is rebuilt as yyyy-MM-dd, so 7 March 2024 becomes "2024-03-07",
				// the year-first form that applyValue and formatDate read back.
				final Date date = calendarView.getSelectedDate();
				if (date != null) {
					// Build the yyyy-MM-dd value.
					String month = String.valueOf(date.getMonth() + 1);
					if (month.length() < 2) {
						month = "0" + month;
					}

					Calendar cal = Calendar.getInstance();
					cal.setTime(date);

					String selectedDate = String.valueOf(cal.get(Calendar.DATE));
					if (Integer.parseInt(selectedDate) < 10) {
						selectedDate = "0" + selectedDate;
					}
					selectedDate = cal.get(Calendar.YEAR) + "-" + month + "-" + selectedDate;
					
					applyValue(selectedDate, page);
					// valueChanged actions run only after a date was picked and applied, so they
					// see the updated page data.
					if (actionMap != null && actionMap.containsKey("valueChanged")) {
						ActionMgr mgr = ActionMgr.getInstance();
						ActionList list = actionMap.get("valueChanged");
						mgr.runActions(list, 2);
					}
				}
			}
		});

		// Touching outside the dialog dismisses it, which also runs the dismiss listener; nothing
		// is applied unless the calendar view reports a selected date.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	public BaseProperties getBaseProperties() {
		return properties;
	}

	/**
	 * The last value applied, before display formatting; showDialog parses it to preselect a day.
	 */
	public String getCalendarValue() {
		return calendarValue;
	}

	public String getName() {
		return name;
	}

	/**
	 * Null unless selectedDate contains placeholders.
	 */
	public PlaceholderResolver getVariable() {
		return variable;
	}

	// Fetch japanese year from json definition.
	void readJapaneseYears() {
		// Nothing is read when jpYears is missing or empty, which leaves it null; formatDate then
		// skips the era text.
		if (definition.containsKey("jpYears") && !definition.get("jpYears").toString().equalsIgnoreCase("")) {
			jpYears = PageUtils.getFormValue(definition, "jpYears");

			// The Japanese range strings are the definition's raw minRange and maxRange, without
			// the encoding done by parseRange.
			minRangeJp = PageUtils.getFormValue(definition, "minRange");
			maxRangeJp = PageUtils.getFormValue(definition, "maxRange");
		}
	}
	
	// Parse min and max range from definition.
	void parseRange() {
		// Parse min range.
		minRange = PageUtils.getFormValue(definition, "minRange");
		// Date placeholders are resolved against page data first, then any remaining substitutable
		// text through PlaceholderResolver.
		if (PageUtils.containsDatePlaceholder(minRange)) {
			minRange = PageUtils.resolveValue(page.getPageData(), minRange, definition);
		}
		
		if (PlaceholderResolver.isSubstitutable(minRange)) {
			minRange = PlaceholderResolver.resolve(minRange, null);
		}

		// currentDate is today as yyyy-MM-dd; range text that contains it counts as today.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String currentDate = sdf.format(new Date());
		
		// Encoding works as follows. "3 months before" becomes "3" with minMonths set. "10 days
		// after" becomes "10" with rangeUnit set to "after". Today becomes "-2". A yyyy-MM-dd date
		// becomes "-3", with the date kept in minRangeDate. Text that matches none of these stays
		// as it is, and null stays null; both leave minRelative true.
		if (minRange != null && minRange.contains(" months before")) {
			minRange = minRange.split(" ")[0];
			minRelative = false;
			minMonths = true;
		} else if (minRange != null && (minRange.contains(" days before") || minRange.contains(" days after"))) {
			rangeUnit = minRange.contains(" days before") ? "before" : "after";
			minRange = minRange.split(" ")[0];
			minRelative = false;
			minMonths = false;
		} else {
			if (minRange != null && (minRange.equalsIgnoreCase("__NOW__") || minRange.equalsIgnoreCase("today") || minRange.contains(currentDate))) {
				minRange = "-2";
			} else if (minRange != null) {
				try {
					sdf.parse(minRange);
					minRangeDate = minRange;
					minRange = "-3";
				} catch (Exception e) {
					LogUtil.debug("setCalendarRange", e.getMessage());
				}
			}
			minRelative = true;
			minMonths = false;
		}

		// Parse max range.
		maxRange = PageUtils.getFormValue(definition, "maxRange");
		if (PageUtils.containsDatePlaceholder(maxRange)) {
			maxRange = PageUtils.resolveValue(page.getPageData(), maxRange, definition);
		}
		
		if (PlaceholderResolver.isSubstitutable(maxRange)) {
			maxRange = PlaceholderResolver.resolve(maxRange, null);
		}
		
		// The max side follows the same rules but only recognises "months after" and "days after",
		// and it leaves rangeUnit to the min side.
		if (maxRange != null && maxRange.contains(" months after")) {
			maxRange = maxRange.split(" ")[0];
			maxRelative = false;
			maxMonths = true;
		} else if (maxRange != null && maxRange.contains(" days after")) {
			maxRange = maxRange.split(" ")[0];
			maxRelative = false;
			maxMonths = false;
		} else {
			if (maxRange != null && (maxRange.equalsIgnoreCase("__NOW__") || maxRange.equalsIgnoreCase("today") || maxRange.contains(currentDate))) {
				maxRange = "-2";
			} else if (maxRange != null) {
				try {
					sdf.parse(maxRange);
					maxRangeDate = maxRange;
					maxRange = "-3";
				} catch (Exception e) {
					LogUtil.debug("setCalendarRange", e.getMessage());
				}
			}
			maxRelative = true;
			maxMonths = false;
		}
	}

	/**
	 * Returns true only for the "type" property; later calls to formatDate and showDialog read the
	 * new type.
	 */
	boolean updateType(JsonObject jsonData, String property) {
		boolean result = true;
		if (property.equalsIgnoreCase("type")) {
			type = PageUtils.getFormValue(jsonData, "type");
		} else {
			result = false;
		}
		return result;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The canvas is rotated around the pivot from the base properties' rotation settings
		// before the normal drawing runs.
		canvas.rotate(properties.getRotateSettings().angle, properties.getRotateSettings().pivotX, properties.getRotateSettings().pivotY);
		super.onDraw(canvas);
	}

	boolean updateJpYears(JsonObject jsonData, String property) {
		boolean result = true;
		// A new era clears rangeSet, and the next dialog opens with this era.
		if (property.equalsIgnoreCase("jpYears")) {
			jpYears = PageUtils.getFormValue(jsonData, "jpYears");
			rangeSet = false;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Applies the same encoding as parseRange to one updated range property and also sets
	 * rangeSet. Resolution errors are printed and the unresolved text is used. The property must
	 * resolve to a non-null string, since the contains checks run on it. Returns false for any
	 * property other than minRange or maxRange.
	 */
	boolean updateRangeProperty(JsonObject jsonData, String property) { 
		boolean result = true;
		String value = PageUtils.getFormValue(jsonData, property);
		
		try {
			if (PageUtils.containsDatePlaceholder(value)) {
				value = PageUtils.resolveValue(page.getPageData(), value, null);
			}
			
			if (PlaceholderResolver.isSubstitutable(value)) {
				value = PlaceholderResolver.resolve(value, definition);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");					
		String currentDate = sdf.format(new Date());
		
		if (property.equalsIgnoreCase("minRange")) {
			rangeSet = true;
			
			if (value.contains(" months before")) {				
				minRange = value.split(" ")[0];
				minRelative = false;
				minMonths = true;
			} else if (value.contains(" days before") || value.contains(" days after")) {
				rangeUnit = value.contains(" days before") ? "before" : "after";
				minRange = value.split(" ")[0];
				minRelative = false;
				minMonths = false;
			} else if (value.equalsIgnoreCase("__NOW__") || value.equalsIgnoreCase("today") || value.contains(currentDate)) {
				minRange = "-2";
				minRelative = true;
				minMonths = false;
			} else {
				try {
					sdf.parse(value);
					minRange = "-3";
					minRangeDate = value;
					minRelative = true;
					minMonths = false;
				} catch (Exception e) {
					LogUtil.debug("setRangeProperty", e.getMessage());
					minRange = value;
					minRelative = true;
					minMonths = false;										
				}
			}
		} else if (property.equalsIgnoreCase("maxRange")) {
			rangeSet = true;
			
			if (value.contains(" months after")) {
				maxRange = value.split(" ")[0];
				maxRelative = false;
				maxMonths = true;
			} else if (value.contains(" days after")) {
				maxRange = value.split(" ")[0];
				maxRelative = false;
				maxMonths = false;
			} else if (value.equalsIgnoreCase("__NOW__") || value.equalsIgnoreCase("today") || value.contains(currentDate)) {
				maxRange = "-2";
				maxRelative = true;
				maxMonths = false;
			} else {
				try {
					sdf.parse(value);
					maxRange = "-3";
					maxRangeDate = value;
					maxRelative = true;
					maxMonths = false;
				} catch (Exception e) {
					LogUtil.debug("setRangeProperty", e.getMessage());
					maxRange = value;
					maxRelative = true;
					maxMonths = false;					
				}
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Turns an input value into the stored and displayed date. A non-empty displayFormat converts
	 * date-like text and __NOW__. An empty displayFormat resolves and converts. No displayFormat
	 * sets the label first and converts only through an enabled formatter. Trim, capitalization
	 * and each @@ token then run in a fixed order, each in its own try, so a failure sets status
	 * -1 while the rest still run. Returns 1 or -1.
	 */
	public int applyValue(String input, PageContext page) {
		int status = 1;		
		PageUtils pu = new PageUtils();
		String resultStr = input, result = null;
		// Set when formatting failed; the raw value is then resolved and used as label.
		boolean failed = false;
		
		if (displayFormat != null && !displayFormat.equalsIgnoreCase("")) {
			try {
				// An exact __NOW__ is formatted with the display formatter straight away.
				if (input.equalsIgnoreCase("__NOW__")) {
					result = dateFormatter.formatter.format(new Date());
				} else {
					//PREV DATE
					try {
						if (input.contains("@@PREV_DATE")) {
							resultStr = pu.getPreviousDay(input);
						}
					} catch (Exception e) {
						status = -1;
					}
					//NEXT DATE
					try {
						if (resultStr.contains("@@NEXT_DATE")) {
							resultStr = pu.getNextDay(resultStr);
						}
					} catch (Exception e) {
						status = -1;
					}
					// Only text with -, /, : or _ is resolved and converted. customDateFormat wins
					// over displayFormat, and a failed custom conversion marks the value failed.
					if (resultStr.contains("-") || resultStr.contains("/") || resultStr.contains(":") || resultStr.contains("_")) {
						if (PlaceholderResolver.isSubstitutable(resultStr))
							resultStr = PlaceholderResolver.resolve(resultStr, null);		
						
						if (resultStr != null) {
							if (PageUtils.containsDatePlaceholder(resultStr))
								resultStr = PageUtils.resolveValue(page.getPageData(), resultStr, null);
						}
						
						if (customDateFormat != null) {
							try {
								result = dateFormatter.convert(resultStr, customDateFormat, null);
							} catch (Exception e) {
								result = null;
								failed = true;
							}
						} else if (displayFormat != null) {
							result = dateFormatter.convert(resultStr, displayFormat, null);
						} else {
							result = resultStr;
						}
					} else if (resultStr.contains("__NOW__")) {
						// __NOW__ inside longer text is replaced by the current date string, and
						// result stays null.
						resultStr = resultStr.replace("__NOW__", DateFormatter.now());
					} else if (placeholder == null || placeholder.equalsIgnoreCase("")) {
						// Without a placeholder hint, text that is neither date-like nor holds
						// __NOW__ is cleared, so the field shows empty.
						resultStr = "";
					}
				}
			} catch (Exception ex) {
				result = null;
				failed = true;
			}
		} else if (displayFormat != null) {
			// Reached only when displayFormat is the empty string; the formatter was built with
			// that empty pattern.
			try {
				if (PlaceholderResolver.isSubstitutable(input))
					resultStr = PlaceholderResolver.resolve(input, null);
				if (resultStr != null && PageUtils.containsDatePlaceholder(resultStr))
					resultStr = PageUtils.resolveValue(page.getPageData(), resultStr, null);
				result = dateFormatter.convert(resultStr, displayFormat, null);
			} catch (Exception ex) {
				result = null;
			}
		} else {
			try {
				if (input != null && PlaceholderResolver.isSubstitutable(input)) {
					resultStr = PlaceholderResolver.resolve(input, definition);
				} else if (input != null && PageUtils.containsDatePlaceholder(input) && !input.contains("@@REGEXP_LIKE")) {
					try {
						resultStr = PageUtils.resolveValue(page.getPageData(), input, null);
					} catch (Exception ex) {

					}
				}
			} catch (Exception ex) {
				failed = true;
			}

			if (!failed) {
				try {
					properties.setLabel(resultStr);
					if (resultStr.contains("-") || resultStr.contains("/") || resultStr.contains(":") || resultStr.contains("__NOW__")) {
						// For __NOW__ with an enabled formatter, a definition dateFormat
						// containing - or / becomes a SimpleDateFormat pattern after Y and D are
						// lower-cased, so "DD-MM-YYYY" becomes "dd-MM-yyyy". Otherwise the
						// formatter formats DateFormatter.now().
						if (dateFormatter.isEnabled() && resultStr.contains("__NOW__")) {
							String nowText;
							if (definition.containsKey("dateFormat")) {
								String format = PageUtils.getFormValue(definition, "dateFormat");
								if (format != null && (format.contains("-") || format.contains("/"))) {
									String pattern = format.contains("Y") || format.contains("D")
											? format.replace("Y", "y").replace("D", "d") : format;
									nowText = new SimpleDateFormat(pattern, AppMgr.getInstance().getLocale()).format(new Date());
								} else {
									nowText = dateFormatter.format(DateFormatter.now());
								}
							} else {
								nowText = dateFormatter.format(DateFormatter.now());
							}
							resultStr = resultStr.replace("__NOW__", nowText);
						} else if (!dateFormatter.isEnabled() && resultStr.contains("__NOW__") && !resultStr.contains("@@")) {
							resultStr = resultStr.replace("__NOW__", DateFormatter.now());
						} else if (dateFormatter.isEnabled() && !resultStr.contains("__NOW__") && !resultStr.contains("@@")) {
							result = dateFormatter.convert(resultStr, customDateFormat, null);
							// DATEFORMATERROR from the converter sets status to -1, but the value
							// still continues through the remaining steps.
							if (result.contentEquals("DATEFORMATERROR")) {
								status = -1;
							}
						}
					}
				} catch (Exception ex) {
					result = null;
					failed = true;
				}
			}
		}

		if (failed) {
			// After a failure, the working text is resolved and used as the label, so the field
			// still shows something readable.
			if (resultStr != null && PlaceholderResolver.isSubstitutable(resultStr)) {
				resultStr = PlaceholderResolver.resolve(resultStr, definition);
			} else if (resultStr != null && PageUtils.containsDatePlaceholder(resultStr) && !resultStr.contains("@@REGEXP_LIKE")) {
				try {
					resultStr = PageUtils.resolveValue(page.getPageData(), resultStr, null);
				} catch (Exception ex) {

				}
			}
			properties.setLabel(resultStr);
		}
		
		try {
			if (definition.containsKey("trim")) {
	    		String check = PageUtils.getFormValue(definition, "trim");
	    		// The definition's trim option applies to the working text, not to result.
	    		if (check.equalsIgnoreCase("true")) {
	    			resultStr = resultStr.trim();
	    		}
			}
		} catch (Exception e) {
			status = -1;
		}
		
		//capitalization
		try {
			if (definition.containsKey("autocapitalizationType")) {
				String capitalType = PageUtils.getFormValue(definition, "autocapitalizationType");
				PageUtils.setCurrentPage(capitalType);
				resultStr = PageUtils.resolveTextForView(MobCalendarPicker.class, resultStr, page);
			}
		} catch (Exception ex) {

		}
		
		try {
			// regexplike
			if (resultStr.contains("@@REGEXP_LIKE")) {
				resultStr = "" + pu.regexLike(resultStr);
			}
			
	  }catch (Exception ex) {
			status = -1;
		}
		
		try {
			// lower
			if (resultStr.contains("@@LOWER")) {
				resultStr = pu.lowerCase(resultStr);
			}
		} catch (Exception ex) {
			status = -1;
		}

		try {
			// UPPER
			if (resultStr.contains("@@UPPER")) {
				resultStr = pu.getParamValue(resultStr);
			}
		} catch (Exception ex) {
			status = -1;
		}

		try {
			// STRINGLENGTH
			if (resultStr.contains("@@STRINGLENGTH")) {
				resultStr = pu.evalLength(resultStr);
			}
	  }catch (Exception ex) {
			status = -1;
		}

		try {
			// CHARINDEX
			if (resultStr.contains("@@CHARINDEX")) {
				resultStr = "" + pu.charIndex(resultStr);
			}
			
	  } catch (Exception ex) {
			status = -1;
		}

		try {
			// CHR
			if (resultStr.contains("@@CHR")) {
				resultStr = pu.chr(resultStr);
			}
		} catch (Exception ex) {
			status = -1;
		}

		try {
			// ASCII
			if (resultStr.contains("@@ASCII")) {
				resultStr = pu.charCode(resultStr);
			}
		} catch (Exception ex) {
			status = -1;
		}

		try {
			// REPLACE
			if (resultStr.contains("@@REPLACE")) {
				resultStr = pu.evalReplace(resultStr);
			}
		} catch (Exception ex) {
			status = -1;
		}

		try {
			// SUBSTRING
			if (resultStr.contains("@@SUBSTR")) {
				resultStr = pu.evalSubstring(resultStr);
			}
		} catch (Exception ex) {
			status = -1;
		}

		try {
			// PAD
			if (resultStr.contains("@@RPAD")) {
				resultStr = pu.pad(resultStr);
			}
		} catch (Exception ex) {
			status = -1;
		}

		try {
			// CONCAT
			if (resultStr.contains("@@CONCAT")) {
				resultStr = pu.unwrapConcat(resultStr);
			}
		} catch (Exception ex) {
			status = -1;
		}

		try {
			// DATETIME
			if (resultStr.contains("@@YEAR") || resultStr.contains("@@year") || resultStr.contains("@@MONTH") || resultStr.contains("@@month")
					|| resultStr.contains("@@DAY") || resultStr.contains("@@day") || resultStr.contains("@@HOUR") || resultStr.contains("@@hour")
					|| resultStr.contains("@@MINUTE") || resultStr.contains("@@minute") || resultStr.contains("@@SECOND")
					|| resultStr.contains("@@second")) {
				resultStr = pu.formatTemplate(resultStr).toString();
			}
		} catch (Exception e) {
			status = -1;
		}
		//PREVIOUS DATE
		try {
			// These date tokens are checked again here for every path; in the non-empty
			// displayFormat path they may already have been replaced.
			if (resultStr.contains("@@PREV_DATE")) {
				resultStr = pu.getPreviousDay(resultStr);
			}
		} catch (Exception e) {
			status = -1;
		}


		//NEXT DATE
		try {
			if (resultStr.contains("@@NEXT_DATE")) {
				resultStr = pu.getNextDay(resultStr);
			}
		} catch (Exception e) {
			status = -1;
		}
		try {
			if (resultStr.contains("@@DATEDIFF")) {
				// DATEDIFF is the only token step that also reads page data.
				resultStr = "" + pu.dateDiff(resultStr, page.getPageData());
			}
		} catch (Exception e) {
			status = -1;
		}
		
		try {
			if (resultStr.contains("@@WEEK")) {
				resultStr = "" + pu.weekOfDate(resultStr);
			}
		} catch (Exception e) {
			status = -1;
		}
		
		try {
			if (resultStr.contains("@@DOW") )
			{
				resultStr = pu.getDayOfWeekIndex(resultStr);
			}
		} catch (Exception e) {
			status =-1;
		}
		
		try {
			if (resultStr.contains("@@WOM") )
			{
				resultStr = pu.getWeekOfYear(resultStr);
			}
		} catch (Exception e) {
			status =-1;
		}
		
		try {
			if (resultStr.contains("@@DOM") )
			{
				resultStr = pu.getDayOfWeekName(resultStr);
			}
		} catch (Exception e) {
			status =-1;
		}
		
	try {
			if (resultStr.contains("@@MOD") )
			{
				resultStr = pu.mod(resultStr);
			}
		} catch (Exception e) {
			status =-1;
		}
		
		try {
			if (resultStr.contains("@@FLOOR") )
			{
				resultStr = pu.floor(resultStr);
			}
		} catch (Exception e) {
			status =-1;
		}

		try {
			// Underline and strikeout flags are only ever added in this method, so once set they
			// stay on for later values.
			String toBeUnderLined = PageUtils.getFormValue(definition, "underline");
			if (definition.containsKey("underline")) {
				if (toBeUnderLined.equalsIgnoreCase("true")) {
					dateText.setPaintFlags(dateText.getPaintFlags() | TextPaint.UNDERLINE_TEXT_FLAG);
				}
			}
		} catch (Exception e) {
			status = -1;
		}

		//Strikeout
		try {
			String toBeStrikeThruText = PageUtils.getFormValue(definition, "strikeout");
			if (definition.containsKey("strikeout")) {
				if (toBeStrikeThruText.equalsIgnoreCase("true")) {
					dateText.setPaintFlags(dateText.getPaintFlags() | TextPaint.STRIKE_THRU_TEXT_FLAG);
				}
			}
		} catch (Exception e) {
			status = -1;
		}

		// A final resolution pass picks up placeholders that the token steps produced.
		if (PlaceholderResolver.isSubstitutable(resultStr)) {
			resultStr = PlaceholderResolver.resolve(resultStr, definition);
		}
		
		if (PageUtils.containsDatePlaceholder(resultStr)) {		
			try {
				resultStr = PageUtils.resolveFormula(page.getPageData(), resultStr, definition, false);
			} catch (Exception ex) {
				
			}
		}

		// When conversion produced a result that differs from the working text, that result is
		// shown and stored; otherwise the working text is. The display goes through translate and
		// formatDate, so a stored "2024-03-07" is shown as "07-03-2024", while calendarValue keeps
		// the year-first form.
		if (result != null) {
			if (!result.equals(resultStr)) {
				result = AppMgr.getInstance().translate(result);
				String displayText = formatDate(null, result);
				dateText.setText(displayText);
				setCalendarValue(result);
				properties.setLabel(result);
			} else {
				resultStr = AppMgr.getInstance().translate(resultStr);
				String displayText = formatDate(null, resultStr);
				dateText.setText(displayText);
				setCalendarValue(resultStr);
				properties.setLabel(resultStr);
			}
		} else {
			resultStr = AppMgr.getInstance().translate(resultStr);
			// Text that still holds substitutable placeholders is not shown, and only the label is
			// updated.
			if (!PlaceholderResolver.isSubstitutable(resultStr)) {
				String displayText = formatDate(null, resultStr);
				dateText.setText(displayText);
				setCalendarValue(resultStr);
			}
			properties.setLabel(resultStr);
		}
		
		if (rawValue == null && getCalendarValue() != null && getCalendarValue() != null) {
			getCalendarValue().equalsIgnoreCase("");
		}
  
    try {
			if (page != null) {				
				// If the definition's text is itself a formula, that formula rather than the
				// resolved value goes into the updated-data, page-data and system stores; with no
				// page passed, the current page is used instead.
				if (definition.get("text") != null && PlaceholderResolver.isSubstitutable(definition.get("text").toString())) {
					page.putUpdatedData(name, new StringValue(definition.get("text").toString()));
					page.putPageData(name, new StringValue(definition.get("text").toString()));
					page.addSystemDatabaseEntry(name, new StringValue(definition.get("text").toString()));
				} else {
					page.putUpdatedData(name, new StringValue(resultStr));
					page.putPageData(name, new StringValue(resultStr));
					page.addSystemDatabaseEntry(name, new StringValue(resultStr));
				}
			} else {
				if (PlaceholderResolver.isSubstitutable(definition.get("text").toString())) {
					PageUtils.getCurrentPage().putUpdatedData(name, new StringValue(definition.get("text").toString()));
					PageUtils.getCurrentPage().putPageData(name, new StringValue(definition.get("text").toString()));
					PageUtils.getCurrentPage().addSystemDatabaseEntry(name, new StringValue(definition.get("text").toString()));
				} else {
					PageUtils.getCurrentPage().putUpdatedData(name, new StringValue(resultStr));
					PageUtils.getCurrentPage().putPageData(name, new StringValue(resultStr));
					PageUtils.getCurrentPage().addSystemDatabaseEntry(name, new StringValue(resultStr));
				}				
			}
		} catch (Exception ex) {

		}
		
		return status;
	}

	public void setBorderWidth(int widthDp) {
		// Rebuilds the background with the new width, reusing the colours, alphas and corner
		// radius from construction.
		borderWidth = widthDp;
		applyBackground();
	}

	public void setCalendarValue(String dateValue) {
		// Sets only the stored value; dateText keeps its current text.
		calendarValue = dateValue;
	}

	public void setEllipsize(TextUtils.TruncateAt where) {
		dateText.setEllipsize(where);
	}

	public void setFontColor(int color) {
		dateText.setTextColor(color);
	}

	public void setFontSize(float DpSize) {
		// With a single argument, TextView.setTextSize treats the size as scaled pixels.
		dateText.setTextSize(DpSize);
	}

	public void setPlaceHolderText(String text) {
		// The hint is translated before it is shown.
		text = AppMgr.getInstance().translate(text);
		dateText.setHint(text);
	}
	
	/**
	 * Padding comes from the definition's padding block, then from per-name MobGadget overrides.
	 * It is multiplied by screen size: 3 for screens at least 1000 wide and 1700 high, 2 for at
	 * least 600 by 1000, and 1 otherwise. For example, left "5" on a 1080 by 1920 screen gives 15.
	 * All four sides must be integer text, since each one is parsed.
	 */
	public void setTextPadding(JsonObject json) {
		if (json.containsKey("padding")) {			
			JsonObject padding = ((JsonObject) json.get("padding"));
			String paddingRight = PageUtils.getFormValue(padding, "right");
			String paddingLeft = PageUtils.getFormValue(padding, "left");
			String paddingTop = PageUtils.getFormValue(padding, "top");
			String paddingBottom = PageUtils.getFormValue(padding, "bottom");			
			int screenWidth = ScreenAdapter.getInstance().getScreenWidth();
			int height = ScreenAdapter.getInstance().getScreenHeight();

			if (MobGadget.objectNames != null) {
				for (int i = 0; i < MobGadget.objectNames.size(); i++) {
					String elementId = MobGadget.objectNames.get(i);
					
					if (PageUtils.containsDatePlaceholder(elementId))
						elementId = PageUtils.resolveValue(page.getPageData(), elementId, null);
					
					if (name.equalsIgnoreCase(elementId)) {
						if ("padding.top".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
							paddingTop = MobGadget.objectValues.get(i);
						}
						if ("padding.left".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
							paddingLeft = MobGadget.objectValues.get(i);
						}
						if ("padding.right".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
							paddingRight = MobGadget.objectValues.get(i);
						}
						if ("padding.bottom".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
							paddingBottom = MobGadget.objectValues.get(i);
						}
					}
				}
			}
			
			int right, left, top, bottom;
			if (screenWidth >= 1000 && height >= 1700) {
				right = Integer.parseInt(paddingRight) * 3;
				left = Integer.parseInt(paddingLeft) * 3;
				top = Integer.parseInt(paddingTop) * 3;
				bottom = Integer.parseInt(paddingBottom) * 3;
			} else if (screenWidth >= 600 && height >= 1000) {
				right = Integer.parseInt(paddingRight) * 2;
				left = Integer.parseInt(paddingLeft) * 2;
				top = Integer.parseInt(paddingTop) * 2;
				bottom = Integer.parseInt(paddingBottom) * 2;
			} else {
				right = Integer.parseInt(paddingRight);
				left = Integer.parseInt(paddingLeft);
				top = Integer.parseInt(paddingTop);
				bottom = Integer.parseInt(paddingBottom);
			}
			dateText.setPadding(left, top, right, bottom);
		}
	}

	public void setTypeFace(int style) {
		PageUtils pageUtils = new PageUtils();
		// The style is passed again with the resolved face, so the platform can fake bold or
		// italic when the face lacks that style.
		dateText.setTypeface(pageUtils.getTypeface(fontName, style), style);
		dateText.invalidate();
	}
}
