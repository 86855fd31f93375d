/*
 * Builds an Android button from a JSON property object and keeps its text in step with the page
 * data. The main constructor reads the properties into fields, builds the number and date
 * formatters, applies font, gravity and a state-list background, and then shows the text through
 * setFormattedText. That method resolves placeholders, formats the value, translates it and writes
 * the shown value back into the page under the button's name. A tap runs the "clicked" action
 * list, debounced against both the button and the page, plus any gadget events keyed by the
 * button's name; horizontal flings run the flickLR or flickRL lists. The global MobGadget lists
 * can override formats, alignment and padding for a given object name.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import app.state.PlaceholderResolver;
import app.state.ValueCallback;

import format.DateFormatter;
import format.NumberFormatter;
import app.sound.ImageLoader;
import pages.ScreenAdapter;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import properties.PropertyReader;

import java.util.ArrayList;

public class MobButton extends Button {

	/**
	 * Set only from the MobGadget overrides in setProperties; when non-empty, applyAlignment lets
	 * it replace the gravity taken from font.lineSpacing.
	 */
	private String alignment;
	/**
	 * Created only when the title holds a placeholder; its callback writes each resolved value
	 * straight into the button text.
	 */
	private PlaceholderResolver variable;
	private NumberFormatter numberFormatter;
	/**
	 * Read from "borderWeight"; applyCustomStyle overwrites it with the frame-scaled value, so
	 * later readers such as setBorderColor see the scaled width.
	 */
	private int borderWidth;
	private double borderAlpha;
	private int borderColor;
	/**
	 * Parsed from "normalFont", or built with defaults, in setProperties; its lineSpacing holds
	 * gravity flags and its textColor holds the line-mode keyword ("TailTruncation" or "WordWrap")
	 * that the constructor checks.
	 */
	private UIAttributes.Font font;
	/**
	 * Both style strings default to "false", so a font without fontWeight or fontStyle falls into
	 * the NORMAL typeface case.
	 */
	private String boldStyle = "false";
	private String italicStyle = "false";
	private String fontName;
	private View.OnClickListener clickListener;
	private DateFormatter dateFormatter;
	private Drawable backgroundImage;
	/**
	 * Unscaled radius from "cornerRadius"; applyFont reads it before applyStyle runs, and
	 * applyCustomStyle scales it by the page frame.
	 */
	private int cornerRadius = 0;
	private String dynamicVariables;
	private Context context;
	/**
	 * Set through setTileRecord; when non-null, a click stores it as the page's row-click data and
	 * runs the actions in row mode.
	 */
	private JsonObject currentTileRecord;
	/**
	 * Row record passed to the list constructor; setProperties prefers it over the page data when
	 * resolving the background filename.
	 */
	private JsonObject rowRecord = null;
	private Drawable pressedBackgroundImage;
	private ActionList actions = null;
	private ActionList flickActions = null;
	private ActionList flickLRActions = null;
	private ActionList flickRLActions = null;
	private PageContext page;
	private JsonObject properties;
	public String buttonType;
	private String name;
	private BaseProperties baseProperties;
	public float rotation;
	/**
	 * "FormatNotSet" stays when neither the properties nor a gadget override supply a value, and
	 * is passed to the formatters as it stands.
	 */
	private String numberFormat = "FormatNotSet";
	private String numberDataType = "FormatNotSet";
	private String numDisplayFormat = "FormatNotSet";
	private String dateFormat = "FormatNotSet";
	/**
	 * Time of the last accepted click on the SystemClock.elapsedRealtime scale; together with
	 * clickDelay it debounces taps.
	 */
	private long lastClickTime= 0;
	private final long clickDelay = 500;
	
	SwipeGestureListener gestureListener;
	
	/**
	 * Setup order matters: rowRecord and page are assigned before setProperties reads them, and
	 * setProperties fills font, formats and border before the formatters, applyFont and applyStyle
	 * use them.
	 */
	public MobButton(Context context, JsonObject properties,
			PageContext pageLayout, JsonObject listRecord) {
		super(context);
		this.properties = properties;
		if (listRecord != null) {
			rowRecord = listRecord;
		}

		this.context = context;
		page = pageLayout;
		// baseProperties must exist before applyFont reads its frame width and before
		// registerValueListener attaches to it.
		baseProperties = new BaseProperties(pageLayout);
		MobUIProperty.loadBaseProperties(baseProperties, properties, 1);
		name = PropertyReader.getName(properties);
		setId(PageUtils.getViewId(name));
		bindTitleVariable(properties, pageLayout);

		// Must precede initNumberFormatter, applyFont and applyStyle, which read the format
		// strings, font, buttonType, images and border values set here.
		setProperties(properties);
		MobUIProperty.applyViewProperties(this, properties, pageLayout);

		initNumberFormatter();
		initDateFormatter();
		fontName = "system";
		if (properties.containsKey("normalFont")
				&& ((JsonObject) properties.get("normalFont")).containsKey("fontName"))
			fontName = PageUtils.getFormValue(
					(JsonObject) properties.get("normalFont"), "fontName");

		// applyFont reads cornerRadius, so it runs before applyStyle, whose custom style scales
		// that radius.
		applyFont();
		applyStyle();
		registerValueListener();
		// Shows the "text" property first; the "title" handled further down is applied afterwards,
		// so a non-null title replaces it.
		applyInitialText(properties, pageLayout);

		clickListener = new View.OnClickListener() {
			public void onClick(View view) {

				// A tap is accepted only if at least 500 ms have passed since both this button's
				// last click and the page's last sync. Example: a click at 1000 ms followed by one
				// at 1300 ms gives 300 < 500, so the second click is only logged.
				if ( (SystemClock.elapsedRealtime() - lastClickTime) >=  clickDelay &&
					(SystemClock.elapsedRealtime() - page.lastSyncTime) >=  clickDelay) {
					lastClickTime = SystemClock.elapsedRealtime();
					// Updating the page's time means any other code checking page.lastSyncTime
					// also waits out the same 500 ms window.
					page.lastSyncTime = SystemClock.elapsedRealtime();

					// The row record goes to the page before the actions run, so row-mode actions
					// can read it.
					if (getCurrentTileListRecord() != null) {
						page.setRowClickPageData(getCurrentTileListRecord());
					}
					if (actions != null) {
						if (getCurrentTileListRecord() != null)
							ActionMgr.getInstance()
									.runActionsForRow(
											actions,
											2,
											1);
						else
							ActionMgr.getInstance().runAction(actions,
									2);
					}
					if (MobGadget.gadgetEvents != null) {
						ArrayList<ActionList> l;
						for (String s : MobGadget.gadgetEvents.keySet()) {
							// For clicks the whole event key must equal the button name, ignoring
							// case; the fling handler instead compares only the part before the
							// first "$".
							if (name.equalsIgnoreCase(s)) {
								l = (ArrayList<ActionList>) (ArrayList) MobGadget.gadgetEvents.get(s);
								for (ActionList actions : l) {
									ActionMgr.getInstance().runAction(actions,
											2);
								}
							}
						}
					}
				}else
					LogUtil.verbose("click", "ignored");
			}
		};
		// One listener instance serves as the touch listener and builds its own GestureDetector to
		// report flings.
		gestureListener = new SwipeGestureListener(this.context);
		this.setOnClickListener(clickListener);
		this.setOnTouchListener(gestureListener);
		// Hidden state is applied after the listeners are attached, so a hidden button keeps its
		// click and touch handlers.
		this.baseProperties.applyHiddenState(this, properties);
		String text = PageUtils.getFormValue(properties, "title");
		if (text != null)
			setFormattedText(text, pageLayout);
		// Padding is set after the text, using the gadget-adjusted and screen-scaled values from
		// setpadding.
		setpadding(properties);
		// rotation comes from frame.rotation in setProperties and stays 0 if the frame has none.
		this.setRotation(rotation);
		// find if multiline is needed
		if (this.font.textColor.equalsIgnoreCase("TailTruncation")) {
			if (!this.getText().toString().contains("\n"))
				this.setSingleLine(true);
			else
				this.setSingleLine(false);

		} else if (this.font.textColor.equalsIgnoreCase("WordWrap")) {
			this.setSingleLine(false);
		}

	}

	/**
	 * This constructor receives no properties, so the properties field is still null and
	 * borderWidth and borderColor are still 0. It therefore always builds the white fill with a
	 * zero-width border and registers only the enabled, not-pressed state.
	 */
	public MobButton(Context context, boolean buttonFlag) {
		super(context);
		GradientDrawable normalGradient = null;
		if (this.properties != null
				&& this.properties.containsKey("backgroundColor")) {
			int backgroundColor = PropertyReader.getBackgroundColor(properties, 0);
			normalGradient = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							backgroundColor, backgroundColor });
		} else {
			normalGradient = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							Color.WHITE, Color.WHITE });
		}

		GradientDrawable Shadow = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.GRAY, Color.GRAY });

		GradientDrawable Transparent = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.TRANSPARENT, Color.TRANSPARENT });
		normalGradient.setCornerRadius(20);
		Shadow.setCornerRadius(20);

		Shadow.setSize(borderWidth, borderWidth);
		Shadow.setStroke(borderWidth, borderColor);

		// Layers draw bottom to top: a gray shadow stroked with the border, the fill inset by
		// borderWidth so the stroke shows around it, then a transparent top layer.
		Drawable[] layer = new Drawable[] { Shadow,
				new InsetDrawable(normalGradient, borderWidth), Transparent };
		LayerDrawable layer_drawable = new LayerDrawable(
				layer);

		GradientDrawable pressed = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.parseColor("#ff8f9bc4"),
						Color.parseColor("#ff5566a1"),
						Color.parseColor("#ff8f9bc4") });
		pressed.setCornerRadius(30);

		Drawable[] pressedlayer = new Drawable[] { Shadow,
				new InsetDrawable(pressed, borderWidth),
				Transparent };
		LayerDrawable pressedlayer_drawable = new LayerDrawable(
				pressedlayer);
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_enabled,
				-android.R.attr.state_pressed }, layer_drawable);
		Drawable normalImage = states;
		ImageLoader.showOnUiThread(this,normalImage);

	}
	
	/**
	 * Registers a live title binding only when the title holds a date placeholder or a
	 * substitutable placeholder; plain titles get no resolver and variable stays null.
	 */
	private void bindTitleVariable(JsonObject properties, PageContext page) {
		String origin = PageUtils.getFormValue(properties, "title");
		if (origin != null && (PageUtils.containsDatePlaceholder(origin)
						|| PlaceholderResolver.isSubstitutable(origin))) {
			// Maps the button's "name" to the raw title on the page, keeping the unresolved text
			// for later substitution.
			page.addVariableMapping(
					PageUtils.getFormValue(properties, "name"), origin);
			ValueCallback callback  = new ValueCallback() {
				@Override
				public void onValue(String value) {
					MobButton.this.setText(value);
				}
			};
			variable = new PlaceholderResolver(origin,callback);
		}
	}

	/**
	 * Any non-empty buttonType other than "Round" (case ignored) gets the custom gradient look;
	 * null, empty and "Round" get the default look.
	 */
	private void applyStyle() {
		if (this.buttonType != null && this.buttonType.length() > 0
				&& !buttonType.equalsIgnoreCase("Round")) {
			applyCustomStyle();
		} else
			applyDefaultStyle();
	}

	private void initDateFormatter() {
		dateFormatter = new DateFormatter(dateFormat,
				"date");
	}

	private void applyFont() {
		// Scales the font against the frame width and the current text, which may still be empty
		// because the initial text is applied later in the constructor.
		PageUtils.applyScaledFont(this, font, baseProperties
				.getFrame().width, this.getText().toString());
		if (properties.containsKey("normalFont")
				&& ((JsonObject) properties.get("normalFont")).containsKey("fontWeight"))
			boldStyle = PageUtils.getFormValue(
					(JsonObject) properties.get("normalFont"), "fontWeight");

		if (this.properties.containsKey("normalFont")
				&& ((JsonObject) this.properties.get("normalFont")).containsKey("fontStyle"))
			italicStyle = PageUtils.getFormValue(
					(JsonObject) properties.get("normalFont"), "fontStyle");

		// Only the four exact true/false pairs set a typeface; any other value, for example
		// "bold", leaves the typeface as it is.
		if (boldStyle.equalsIgnoreCase("true")
				&& italicStyle.equalsIgnoreCase("false")) {
			setTypeFace(Typeface.BOLD);
		} else if (boldStyle.equalsIgnoreCase("false")
				&& italicStyle.equalsIgnoreCase("true")) {
			setTypeFace(Typeface.ITALIC);
		} else if (boldStyle.equalsIgnoreCase("true")
				&& italicStyle.equalsIgnoreCase("true")) {
			setTypeFace(Typeface.BOLD_ITALIC);
		} else if (boldStyle.equalsIgnoreCase("false")
				&& italicStyle.equalsIgnoreCase("false")) {
			setTypeFace(Typeface.NORMAL);
		}

		// applyAlignment relies on font being set, so setProperties must have run first.
		applyAlignment();
		if (properties.containsKey("cornerRadius"))
			cornerRadius = PropertyReader.getInt(properties,
					"cornerRadius");
	}

	private void initNumberFormatter() {
		numberFormatter = new NumberFormatter(numberFormat, numberDataType,
				numDisplayFormat);
	}

	/**
	 * Fill is the "backgroundColor" property, or white when there is none, with fixed corner radii
	 * of 20 for the normal state and 30 for the pressed state.
	 */
	private void applyDefaultStyle() {
		GradientDrawable normalGradient = null;
		if (this.properties != null
				&& this.properties.containsKey("backgroundColor")) {
			int backgroundColor = PropertyReader.getBackgroundColor(properties, 0);
			normalGradient = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							backgroundColor, backgroundColor });
		} else {
			normalGradient = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							Color.WHITE, Color.WHITE });
		}

		GradientDrawable Shadow = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.GRAY, Color.GRAY });

		GradientDrawable Transparent = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.TRANSPARENT, Color.TRANSPARENT });
		normalGradient.setCornerRadius(20);
		Shadow.setCornerRadius(20);

		// The stroke on the shadow layer is the visible border; with borderWidth 0 it is not drawn
		// and the inset adds no margin.
		Shadow.setSize(borderWidth, borderWidth);
		Shadow.setStroke(borderWidth, borderColor);
		Drawable[] layer = new Drawable[] { Shadow,
				new InsetDrawable(normalGradient, borderWidth), Transparent };
		LayerDrawable layer_drawable = new LayerDrawable(
				layer);

		GradientDrawable pressed = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.parseColor("#ff8f9bc4"),
						Color.parseColor("#ff5566a1"),
						Color.parseColor("#ff8f9bc4") });
		pressed.setCornerRadius(30);

		Drawable[] pressedlayer = new Drawable[] { Shadow,
				new InsetDrawable(pressed, borderWidth),
				Transparent };
		LayerDrawable pressedlayer_drawable = new LayerDrawable(
				pressedlayer);
		// Lists the enabled not-pressed state first and then the enabled pressed state; a disabled
		// button matches neither entry.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_enabled,
				-android.R.attr.state_pressed }, layer_drawable);
		states.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_pressed }, pressedlayer_drawable);
		Drawable normalImage = (Drawable) states;
		ImageLoader.showOnUiThread(this,normalImage);

	}

	/**
	 * Builds the custom look: a fixed gray four-stop gradient or a rounded background image for
	 * each state, with both the radius and the border width scaled by the page frame height.
	 */
	private void applyCustomStyle() {
		GradientDrawable normalGradient = null;
		float cornerRadius1 = ScreenAdapter.getInstance().scaleHeightByFrame(this.cornerRadius,page.getFrame());
		// Overwrites the field with the scaled value, so a second call would scale the border
		// width again.
		borderWidth = ScreenAdapter.getInstance().scaleHeightByFrame(this.borderWidth,page.getFrame());
			// The custom normal fill uses these two fixed colors and ignores "backgroundColor".
			int color1 = Color.parseColor("#EBE7E6");
			int color2 = Color.parseColor("#C0C0C0");
			normalGradient = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {color1,color2, color2, color1 });
		GradientDrawable Shadow = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.GRAY, Color.GRAY });

		GradientDrawable Transparent = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.TRANSPARENT, Color.TRANSPARENT });

		normalGradient.setCornerRadius(cornerRadius1);
		Shadow.setCornerRadius(cornerRadius1);

		Shadow.setSize(borderWidth, borderWidth);
		Shadow.setStroke(borderWidth, borderColor);

		Drawable[] layer = new Drawable[] { Shadow,
				new InsetDrawable(normalGradient, borderWidth), Transparent };
		LayerDrawable layer_drawable = new LayerDrawable(
				layer);

		GradientDrawable pressed = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.parseColor("#ff8f9bc4"),
						Color.parseColor("#ff5566a1"),
						Color.parseColor("#ff8f9bc4") });
		pressed.setCornerRadius(cornerRadius1);
		Shadow.setCornerRadius(cornerRadius1);
		pressed.setStroke(borderWidth, borderColor);
		Drawable[] pressedlayer = new Drawable[] { Shadow,
				new InsetDrawable(pressed, borderWidth),
				Transparent };
		LayerDrawable pressedlayer_drawable = new LayerDrawable(
				pressedlayer);
		StateListDrawable states = new StateListDrawable();
		// A bitmap background is wrapped in a rounded drawable inset inside a transparent stroked
		// border; other drawables are used as they are; with no image the gradient layers are
		// used.
		if (backgroundImage != null) {
			if (backgroundImage instanceof BitmapDrawable) {
				Bitmap backgroundBitmap = null;
				BitmapDrawable bitmapDrawable = (BitmapDrawable) backgroundImage;
				backgroundBitmap = bitmapDrawable.getBitmap();
                double density = 1.15;
				RoundedBitmapDrawable roundImageDecorator;
				// When the BitmapDrawable has no bitmap, no not-pressed state is added at all.
				if (backgroundBitmap != null) {
					roundImageDecorator = RoundedBitmapDrawableFactory.create(
							AppExeMain.getInstance().getResources(),
							backgroundBitmap);
					roundImageDecorator.setCornerRadius(cornerRadius1);
					roundImageDecorator.setAntiAlias(true);
					GradientDrawable gradientDrawable = new GradientDrawable();
					gradientDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
					gradientDrawable.setColors(new int[] { 0, 0 });
					// When the project or app name contains "exampleclient" and the raw radius is
					// 8, the border radius is enlarged by 1.15. Example: a scaled radius of 10
					// gives a border radius of 11.5, while the image itself keeps 10.
					if ((AppMgr.getInstance().getProjectName().toLowerCase()
							.contains("exampleclient")
							|| AppMgr.getInstance().getAppName()
									.toLowerCase().contains("exampleclient"))
							&& this.cornerRadius == 8)
						gradientDrawable
								.setCornerRadius((float) (cornerRadius1 * density));
					else
						gradientDrawable.setCornerRadius(1.0f * cornerRadius1);
					gradientDrawable.setStroke(borderWidth, borderColor);
					// The stroked gradient is the bottom layer and the image, inset by
					// borderWidth, sits on top so the border stays visible around it.
					Drawable[] drawableForFlipState = {
							(Drawable) gradientDrawable };
					LayerDrawable layerDrawable = new LayerDrawable(
							drawableForFlipState);
					layerDrawable.addLayer(new InsetDrawable(
							roundImageDecorator, borderWidth));

					states.addState(new int[] { android.R.attr.state_enabled,
							-android.R.attr.state_pressed }, layerDrawable);
				}
			} else
				states.addState(new int[] { android.R.attr.state_enabled,
						-android.R.attr.state_pressed }, backgroundImage);
		}

		else
			states.addState(new int[] { android.R.attr.state_enabled,
					-android.R.attr.state_pressed }, layer_drawable);
		// The pressed state follows the same rules using "selectedBackgroundImage", falling back
		// to the stroked pressed gradient.
		if (pressedBackgroundImage != null) {
			if (pressedBackgroundImage instanceof BitmapDrawable) {
				Bitmap backgroundBitmap = null;
				BitmapDrawable bitmapDrawable = (BitmapDrawable) pressedBackgroundImage;
				backgroundBitmap = bitmapDrawable.getBitmap();
                double density = 1.15;
				RoundedBitmapDrawable roundImageDecorator;
				if (backgroundBitmap != null) {
					roundImageDecorator = RoundedBitmapDrawableFactory.create(
							AppExeMain.getInstance().getResources(),
							backgroundBitmap);
					roundImageDecorator.setCornerRadius(cornerRadius1);
					roundImageDecorator.setAntiAlias(true);
					GradientDrawable gradientDrawable = new GradientDrawable();
					gradientDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
					gradientDrawable.setColors(new int[] { 0, 0 });
					if ((AppMgr.getInstance().getProjectName().toLowerCase()
							.contains("exampleclient")
							|| AppMgr.getInstance().getAppName()
									.toLowerCase().contains("exampleclient"))
							&& this.cornerRadius == 8)
						gradientDrawable
								.setCornerRadius((float) (cornerRadius1 * density));
					else
						gradientDrawable.setCornerRadius(1.0f * cornerRadius1);
					gradientDrawable.setStroke(borderWidth, borderColor);
					Drawable[] drawableForFlipState = {
							(Drawable) gradientDrawable };
					LayerDrawable layerDrawable = new LayerDrawable(
							drawableForFlipState);
					layerDrawable.addLayer(new InsetDrawable(
							roundImageDecorator, borderWidth));

					states.addState(new int[] { android.R.attr.state_enabled,
							android.R.attr.state_pressed }, layerDrawable);
				}
			} else
				states.addState(new int[] { android.R.attr.state_enabled,
						android.R.attr.state_pressed }, pressedBackgroundImage);
		} else
			states.addState(new int[] { android.R.attr.state_enabled,
					android.R.attr.state_pressed }, pressedlayer_drawable);
		Drawable normalImage = (Drawable) states;
		ImageLoader.showOnUiThread(this,normalImage);
	}

	/**
	 * Starts from the gravity parsed into font.lineSpacing; a gadget alignment of RIGHT, LEFT,
	 * CENTER or middle, or BOTTOM replaces it, and any other value keeps the earlier gravity.
	 */
	private void applyAlignment() {
		this.setGravity(this.font.lineSpacing);
		if ((alignment != null) && (!alignment.equalsIgnoreCase(""))) {
			if (alignment.equalsIgnoreCase("RIGHT")) {
				this.setGravity(Gravity.RIGHT);
			} else if (alignment.equalsIgnoreCase("LEFT"))
				this.setGravity(Gravity.LEFT);
			else if ((alignment.equalsIgnoreCase("CENTER"))
					|| (alignment.equalsIgnoreCase("middle"))) {
				this.setGravity(Gravity.CENTER);
			} else if (alignment.equalsIgnoreCase("BOTTOM")) {
				this.setGravity(Gravity.BOTTOM);
			} else
				return;
		}
	}

	/**
	 * Resolves the "text" property against the page data before showing it; a null or empty text
	 * leaves the button unchanged.
	 */
	private void applyInitialText(JsonObject properties, PageContext pageLayout) {
		String text = PropertyReader.getText(properties);
		if ((text != null) && (text.length() > 0)) {
			text = PageUtils.resolveValue(pageLayout.getPageData(), text,
					properties);
			setFormattedText(text, pageLayout);
		}
	}

	/**
	 * Reads the actions, images, font, border, formats and rotation into fields, then applies the
	 * MobGadget overrides on top of them.
	 */
	private void setProperties(JsonObject properties) {
		actions = PropertyReader.getActionList(properties, "clicked");

		flickActions = PropertyReader.getActionList(properties, "flick");

		flickLRActions = PropertyReader.getActionList(properties, "flickLR");

		flickRLActions = PropertyReader.getActionList(properties, "flickRL");

		buttonType = PropertyReader.readButtonType(properties);

		JsonObject normBackImg = ((JsonObject) properties
				.get("normalBackgroundImage"));

		if (normBackImg != null) {
			if (normBackImg.containsKey("filename")) {
				String originFilename = PageUtils.getFormValue(normBackImg,
						"filename");

				// A filename with a date placeholder is first resolved against the page data. If
				// that gives non-null and a row record exists, the original name is resolved
				// against the row instead; otherwise the page result, which may be null, is used.
				if (PageUtils.containsDatePlaceholder(originFilename)) {
					String pageFilename = PageUtils.resolveValue(
							page.getPageData(), originFilename, null);

					// a row record, when present, resolves the original name instead of the page data
					if (pageFilename != null && rowRecord != null) {
						originFilename = PageUtils.resolveValue(
								rowRecord, originFilename, null);
					} else {
						originFilename = pageFilename;
					}
				}
				// Writes the resolved name back into the shared properties object, so later
				// readers see the resolved filename.
				normBackImg.put("filename", new StringValue(
						originFilename));

			}

			backgroundImage = ImageLoader.getInstance().getImage(normBackImg);
		}

		// The pressed image is read without the filename resolution above.
		pressedBackgroundImage = ImageLoader.getInstance().resolveImage((JsonObject) properties.get("selectedBackgroundImage"), null);

		if (properties.containsKey("normalFont")) {
			this.font = PageUtils.parseFont((JsonObject) properties.get("normalFont"));
			if (this.properties.containsKey("verticalAlignment")) {

				// Gravity flags come from "verticalAlignment" combined with the font's fontFamily
				// value; without it the gravity is LEFT.
				this.font.lineSpacing = PageUtils.parseGravityFlags(
						PageUtils.getFormValue(properties,
								"verticalAlignment"), font.fontFamily);

			} else {
				this.font.lineSpacing = Gravity.LEFT;
			}

		} else {
			// Defaults when there is no "normalFont": size 12, black, LEFT gravity and an empty
			// textColor, so neither line-mode branch in the constructor applies.
			this.font = new UIAttributes.Font();
			this.font.fontName = "normal";
			this.font.fontSize = 12;
			this.font.fontFamily = "center";
			this.font.lineSpacing = Gravity.LEFT;
			this.font.textColor = "";

			this.font.fontStyle = Color.BLACK;
		}

		if (properties.containsKey("borderWeight")) {
			borderWidth = PropertyReader.getInt(properties,
					"borderWeight");
		}

		// The alpha is kept in borderAlpha, and the color comes from getBorderColor on the whole
		// properties object.
		if (properties.containsKey("borderColor")) {
			JsonObject values = (JsonObject) properties.get("borderColor");
			this.borderAlpha = PropertyReader.readDouble(values, "alpha");

			this.borderColor = PropertyReader.getBorderColor(properties, 0);

		}

		if (properties.containsKey("numberFormat"))
			numberFormat = PropertyReader.readNumberFormat(properties);

		if (properties.containsKey("numberDataType"))
			numberDataType = PropertyReader.readNumberDataType(properties);

		if (properties.containsKey("numDisplayFormat"))
			numDisplayFormat = PropertyReader.readNumDisplayFormat(properties);

		// objectNames, objectProperties and objectValues are read as parallel lists by index. Each
		// entry whose name matches this button, ignoring case, overrides one setting, and when the
		// same setting matches twice the later entry wins.
		if (MobGadget.objectNames != null) {
			for (int i = 0; i < MobGadget.objectNames.size(); i++) {
				String objectName = MobGadget.objectNames.get(i);

				// Object names may themselves hold placeholders and are resolved against the page
				// data before the comparison.
				if (PageUtils.containsDatePlaceholder(objectName)) {
					objectName = PageUtils.resolveValue(this.page.getPageData(),
							objectName, null);
				}
				if (name.equalsIgnoreCase(objectName)) {
					if ("numberFormat".equalsIgnoreCase(
							MobGadget.objectProperties.get(i))) {
						numberFormat = MobGadget.objectValues.get(i);
					}

					if ("numberDataType".equalsIgnoreCase(
							MobGadget.objectProperties.get(i))) {
						numberDataType = MobGadget.objectValues.get(i);
					}

					if ("numDisplayFormat".equalsIgnoreCase(
							MobGadget.objectProperties.get(i))) {
						numDisplayFormat = MobGadget.objectValues.get(i);
					}

					if ("verticalAlignment".equalsIgnoreCase(
							MobGadget.objectProperties.get(i))
							|| "normalFont.textAlignment"
									.equalsIgnoreCase(
											MobGadget.objectProperties
													.get(i))) {
						alignment = MobGadget.objectValues.get(i);
					}

				}

			}

		}

		// Assumes frame.rotation is a NumberValue; the cast fails for any other value type.
		if (this.properties.containsKey("frame")) {
			JsonObject object = (JsonObject) (this.properties.get("frame"));
			if (object.containsKey("rotation")) {
				this.rotation = (float)(((NumberValue) object.get("rotation"))
						.doubleValue());
			}
		}

	}

	/**
	 * Lets BaseProperties push new values into the button: a String is shown through
	 * setFormattedText and gives 1; null or a value that is not a String gives -1.
	 */
	private void registerValueListener() {
		baseProperties.setValueListener(new BaseProperties.mainValueListener() {
			@Override
			public int resolve(PageContext page, Object originalValue) {
				if (originalValue != null) {
					String value;
					try {
						value = (String) originalValue;
					} catch (Exception e) {
						return -1;
					}
					setFormattedText(value, page);
				} else {
					return -1;
				}
				return 1;
			}
		});
	}

	public ActionList getActions() {
		return actions;
	}

	public BaseProperties getBaseProperties() {
		return this.baseProperties;
	}

	public String getButtonType() {
		return buttonType;
	}

	public JsonObject getCurrentTileListRecord() {
		return currentTileRecord;
	}

	public String getDynamicVariables() {
		return dynamicVariables;
	}

	public PlaceholderResolver getVariable() {
		return variable;
	}

	/**
	 * Appends to the shown text without formatting and stores the whole new text as the page value
	 * under the button name.
	 */
	public int appendText(String value, PageContext page) {
		String tmpValue = getText().toString();
		if (tmpValue != null) {
			setText(tmpValue.concat(value));
			PageUtils.setPageValue(page, name,
					new StringValue(getText().toString()));
			return 1;
		}
		return -1;
	}

	/**
	 * Applies only to "Round" buttons and returns -1 for any other type; buttonType must be
	 * non-null.
	 */
	public int setRoundBackgroundColor(int colorValue) {
		if (!buttonType.equalsIgnoreCase("Round")) {
			return -1;
		}
		setBackgroundColor(colorValue);

		return 1;
	}

	/**
	 * Returns 1 on success and -1 when formatting fails. Placeholder resolution, number or date
	 * formatting, underline and strike flags, newline handling and translation run in that order
	 * before the text is set and written back to the page.
	 */
	public int setFormattedText(String value, PageContext page) {
		String showValue = value;
		int retVal = 1;
		// A substitutable placeholder wins; only otherwise is a date placeholder resolved.
		if ((showValue != null)
                && PlaceholderResolver.isSubstitutable(showValue)) {
			showValue = PlaceholderResolver.resolve(showValue, page.getPageData());
		} else if ((showValue != null)
				&& PageUtils.containsDatePlaceholder(showValue)) {
			// When the page has a parent page name, date placeholders resolve against the current
			// page's data rather than this page's data.
			JsonObject jsonValue = page.getParentPageName() != null ? PageUtils.getCurrentPage().getPageData() : page.getPageData();
			showValue = PageUtils.resolveValue(jsonValue,
					showValue, null);

		}
		if ((numberFormatter != null) && (dateFormatter != null)
				&& (showValue != null)) {
			// Number formatting takes precedence, and when it is enabled the date branches are
			// skipped.
			if (numberFormatter.isEnabled()) {
				try {
					showValue = numberFormatter.format(showValue);

					// Returns before the text is set, so on "FormatError" the button keeps its
					// previous text and the page data is not updated.
					if (showValue.equalsIgnoreCase("FormatError"))
						return -1;

				} catch (Exception e) {
					retVal = -1;
				}
			} else if ((dateFormatter.isEnabled())
					&& ((showValue.contains("__NOW__")))) {
				showValue = dateFormatter.format(DateFormatter.now());
			} else if (!(dateFormatter.isEnabled())
					&& (showValue.contains("__NOW__"))) {
				showValue = DateFormatter.now();
			} else if ((dateFormatter.isEnabled())
					&& !(showValue.contains("__NOW__"))) {

				// The formatted date is used only to detect "DATEFORMATERROR" and set retVal;
				// showValue itself is not replaced.
				String date = dateFormatter.format(showValue);
				if (date.contentEquals("DATEFORMATERROR")) {
					retVal = -1;
				}
			} else if (!(dateFormatter.isEnabled())
					&& !(showValue.contains("__NOW__"))) {
			}
		}

		try {
			String underline = PageUtils.getFormValue(properties, "underline");
			// Underline and strikeout flags are only ever added, so once set they stay on for
			// later calls.
			if (properties.containsKey("underline")) {
				if (underline.equalsIgnoreCase("true")) {
					this.setPaintFlags(this.getPaintFlags()
							| Paint.UNDERLINE_TEXT_FLAG);
				}
			}

		} catch (Exception e) {
			retVal = -1;
		}

		try {
			String strikeOut = PageUtils
					.getFormValue(properties, "strikeout");
			if (properties.containsKey("strikeout")) {
				if (strikeOut.equalsIgnoreCase("true")) {
					this.setPaintFlags(this.getPaintFlags()
							| Paint.STRIKE_THRU_TEXT_FLAG);
				}
			}

		} catch (Exception e){
			retVal = -1;
		}

        // Turns the two-character escape "\n" into a real newline and switches the font to
        // word-wrap mode.
        if (showValue != null && showValue.contains("\\n")) {
            showValue = showValue.replace("\\n", "\n");
            this.font.textColor = "WordWrap";
        }
        if (showValue != null) {
            // Translation runs last, so the page data receives the translated text, not the raw
            // value.
            showValue = AppMgr.getInstance().translate(showValue);
            this.setText(showValue);
            baseProperties.setLabel(showValue);

        }

        if (page != null && showValue != null) {
            // Stores the shown value under the button's name and then clears that name from the
            // page's updated-data list.
            page.putPageData(name, new StringValue(showValue));
            page.removeUpdatedData(name);
        }
        return retVal;
    }

	/**
	 * Replaces the whole background with a plain rectangle stroked in the given color at the
	 * current borderWidth, which drops any state-list background; the borderColor field is not
	 * changed.
	 */
	public void setBorderColor(int borderColor) {
		GradientDrawable normalGradient = null;

		if (this.properties != null
				&& this.properties.containsKey("backgroundColor")) {
			int backgroundColor = PropertyReader.getBackgroundColor(properties, 0);
			normalGradient = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							backgroundColor, backgroundColor });
		} else {
			normalGradient = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							Color.WHITE, Color.WHITE });
		}
		normalGradient.setShape(GradientDrawable.RECTANGLE);

		normalGradient.setStroke(borderWidth, borderColor);
		
		setBackground((Drawable) normalGradient);
	}

	public void setCurrentTileListRecord(JsonObject tileRecord) {
		JsonObject tempRecord = new JsonObject();
		currentTileRecord = tileRecord;
	}

	public void setDynamicVariables(String variableName) {
		dynamicVariables = variableName;
	}

	public void setEllipsizeBtn(
			TextUtils.TruncateAt truncateAt) {
		setEllipsize(truncateAt);
	};

	public void setFontColor(int color) {
		setTextColor(color);
	}

	public void setFontSize(float fontSize) {
		setTextSize(fontSize);
	}

	/**
	 * Combines the stored fontName with the style both when the typeface is looked up and when it
	 * is applied.
	 */
	public void setTypeFace(int typeFaceStyle) {
		PageUtils util = new PageUtils();
		setTypeface(util.getTypeface(fontName, typeFaceStyle), typeFaceStyle);
	}

	/**
	 * Reads the padding strings, applies gadget overrides for "padding.top", "padding.left",
	 * "padding.right" and "padding.bottom", then scales them by screen size. Each side must be an
	 * integer string, since Integer.parseInt throws NumberFormatException otherwise.
	 */
	public void setpadding(JsonObject properties) {
		if (properties.containsKey("padding")) {
			JsonObject values = (JsonObject) properties.get("padding");
			String right = PageUtils.getFormValue(values, "right");
			String left = PageUtils.getFormValue(values, "left");
			String top = PageUtils.getFormValue(values, "top");
			String bottom = PageUtils.getFormValue(values, "bottom");

			if (MobGadget.objectNames != null) {
				for (int i = 0; i < MobGadget.objectNames.size(); i++) {
					String objectName = MobGadget.objectNames.get(i);

					if (PageUtils.containsDatePlaceholder(objectName)) {
						objectName = PageUtils.resolveValue(
								this.page.getPageData(), objectName, null);
					}
					if (this.name.equalsIgnoreCase(objectName)) {

						if ("padding.top".equalsIgnoreCase(MobGadget.objectProperties
								.get(i))) {
							top = MobGadget.objectValues.get(i);
						}

						if ("padding.left"
								.equalsIgnoreCase(MobGadget.objectProperties
										.get(i))) {
							left = MobGadget.objectValues.get(i);
						}

						if ("padding.right"
								.equalsIgnoreCase(MobGadget.objectProperties
										.get(i))) {
							right = MobGadget.objectValues.get(i);
						}

						if ("padding.bottom"
								.equalsIgnoreCase(MobGadget.objectProperties
										.get(i))) {
							bottom = MobGadget.objectValues.get(i);
						}
					}
				}

			}
			int screenWidth = ScreenAdapter.getInstance().getScreenWidth();
			int screenHeight =  ScreenAdapter.getInstance().getScreenHeight();

			// Screens of at least 1000x1700 triple the padding and screens of at least 600x1000
			// double it. Example: left "4" on a 1080x1920 screen becomes 12; on a 480x800 screen
			// it stays 4.
			if (screenWidth >= 1000 && screenHeight >= 1700) {
				right = String.valueOf(Integer.parseInt(right) * 3);
				left = String.valueOf(Integer.parseInt(left) * 3);
				top = String.valueOf(Integer.parseInt(top) * 3);
				bottom = String.valueOf(Integer.parseInt(bottom) * 3);

			} else if (screenWidth >= 600 && screenHeight >= 1000) {
				right = String.valueOf(Integer.parseInt(right) * 2);
				left = String.valueOf(Integer.parseInt(left) * 2);
				top = String.valueOf(Integer.parseInt(top) * 2);
				bottom = String.valueOf(Integer.parseInt(bottom) * 2);

			}

			this.setPadding(Integer.parseInt(left), Integer.parseInt(top),
					Integer.parseInt(right), Integer.parseInt(bottom));
		}

	}

	/**
	 * Same as setCurrentTileListRecord; the stored record switches clicks into row mode.
	 */
	public void setTileRecord(JsonObject record) {

		setCurrentTileListRecord(record);
	}

	/**
	 * Acts as the button's touch listener and feeds every event to a GestureDetector that calls
	 * back onFling.
	 */
	class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements
			View.OnTouchListener {
		Context context;
		GestureDetector gDetector;
		/**
		 * Distances are in pixels and velocities in pixels per second, as reported by
		 * GestureDetector.
		 */
		static final int SWIPE_MIN_DISTANCE = 250;
		static final int SWIPE_THRESHOLD_VELOCITY = 200;

		public SwipeGestureListener(Context context) {
			this(context, null);
		}

		public SwipeGestureListener(Context context, GestureDetector gDetector) {
			if (gDetector == null)
				gDetector = new GestureDetector(context, this);

			this.context = context;
			this.gDetector = gDetector;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			final float xDistance = Math.abs(e1.getX() - e2.getX());
			final float yDistance = Math.abs(e1.getY() - e2.getY());
			// A fling whose vertical travel exceeds 250 px is handled as vertical: it returns
			// false when the horizontal travel also exceeds 250 px or the vertical speed is under
			// 200, and otherwise runs no actions.
			if (yDistance > SWIPE_MIN_DISTANCE) {
				if (xDistance > SWIPE_MIN_DISTANCE
						|| Math.abs(velocityY) < SWIPE_THRESHOLD_VELOCITY)
					return false;
				if (e1.getY() - e2.getY() > 120) {
				} else if (e2.getY() - e1.getY() > 120) {
				}
			} else {

				// Every other fling is treated as horizontal and needs a horizontal speed of at
				// least 200.
				if (Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) {
					return false;
				}
				// Travel of more than 120 px picks the direction. Example: a start at x=500 and an
				// end at x=300 gives 200 > 120, so the flickRL actions run; travel of 120 px or
				// less runs nothing.
				if (e1.getX() - e2.getX() > 120) {
					if (flickRLActions != null)
						ActionMgr.getInstance().runAction(flickRLActions,
								2);
					if (MobGadget.gadgetEvents != null) {
						for (String s : MobGadget.gadgetEvents.keySet()) {
							// Gadget event keys are split at "$" and only the first part is
							// compared with the button name, so one button can carry several keyed
							// events.
							String s1[] = s.split("\\$");
							if (name.equalsIgnoreCase(s1[0])) {
								for (ActionList actions : MobGadget.gadgetEvents
										.get(s)) {
									ActionMgr.getInstance().runAction(actions,
											2);
								}
							}
						}

					}
				} else if (e2.getX() - e1.getX() > 120) {
					if (flickLRActions != null)
						ActionMgr.getInstance().runAction(flickLRActions,
								2);
					if (MobGadget.gadgetEvents != null) {
						for (String s : MobGadget.gadgetEvents.keySet()) {
							String s1[] = s.split("\\$");
							if (name.equalsIgnoreCase(s1[0])) {
								for (ActionList actions : MobGadget.gadgetEvents
										.get(s)) {
									ActionMgr.getInstance().runAction(actions,
											2);
								}
							}
						}

					}
				}
			}
			// The superclass result is returned after any actions have already run.
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		/**
		 * When the detector returns true the button's own touch handling, including the click
		 * listener, is skipped for that event.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			return gDetector.onTouchEvent(event);
		}

	}
	
}
