/*
 * Builds an image button from a JSON view description. It resolves bracket and date placeholders
 * in image file names, loads normal, selected and background drawables, and combines them into
 * pressed and unpressed state lists. The constructor must run loadImages before buildStateDrawable
 * and applyBackground, because the fallback rules in loadImages decide which drawables exist.
 * Clicks and horizontal flicks run this view's own action lists and then every gadget event list
 * whose key starts with the view id; both paths debounce on the shared lastClickTime. Later calls
 * to setImage, loadRemoteImage or the picker listener replace the image, store its name as the
 * page value and rebuild the drawables.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;

import java.util.List;
import java.util.Set;

import app.sound.ImageLoader;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import properties.PropertyReader;
import pages.ScreenAdapter;

@SuppressLint("ClickableViewAccessibility")
public class MobImageButton extends ImageButton {
	private BaseProperties baseProperties;
	private String viewId;
	private String viewType;
	private String value;
	private String defaultValue;
	private JsonObject viewConfig;
	private String imageName;
	private Drawable normalImage;
	private Drawable selectedImage;
	private Drawable normalBackground;
	private Drawable selectedBackground;
	private float rotation;
	/**
	 * Config object of the normal image; loadImages and the picker listener write resolved file
	 * names into it, and the normal drawable is reloaded from it.
	 */
	JsonObject normalImageConfig;
	private int borderWidth;
	private ActionList clickAction = null;
	private ActionList flickAction = null;
	private ActionList flickLeftToRightAction = null;
	private ActionList flickRightToLeftAction = null;
	/**
	 * Elapsed-realtime time of the last accepted click or flick. Clicks need 1000 ms since it and
	 * flicks need 1500 ms, so each one also blocks the other for its window.
	 */
	private long lastClickTime = 0;

	// Runs the click actions and the gadget actions bound to this view, ignoring repeated clicks within a second
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// A click within 1000 ms of the last accepted click or flick is dropped without
			// updating the time.
			if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) {
				return;
			}
			lastClickTime = SystemClock.elapsedRealtime();
			if (clickAction != null) ActionMgr.getInstance().runActions(clickAction, 2);
			if (MobGadget.gadgetEvents != null) {
				Set<String> keyId = MobGadget.gadgetEvents.keySet();
				for (String key : keyId) {
					// Only the part of a gadget key before the first '$' is compared, ignoring
					// case; for example, key "okBtn$2" runs for a view named "OKBTN", and a key
					// with no '$' is compared whole.
					String[] separatedKey = key.split("\\$");
					if ((viewId).equalsIgnoreCase(separatedKey[0])) {
						List<ActionList> actions = MobGadget.gadgetEvents.get(key);
						for (ActionList action : actions) {
							ActionMgr.getInstance().runActions(action, 2);
						}
					}
				}
			}
		}
	};

	@SuppressLint("ClickableViewAccessibility")
	public MobImageButton(final Context context, final JsonObject viewConfig, final PageContext parentForm, final JsonObject mainView) {
		super(context);
		this.viewConfig = viewConfig;
		baseProperties = new BaseProperties(parentForm);
		viewId = PropertyReader.getName(viewConfig);
		this.setId(PageUtils.getViewId(viewId));
		// The title is read first but then replaced by the normal image's file name, or by the
		// literal text "null" when there is none.
		if (viewConfig.containsKey("title")) imageName = viewConfig.get("title").toString();

		JsonObject normalImageJson = (JsonObject) viewConfig.get("normalImage");
		if (PageUtils.getFormValue(normalImageJson, "filename") != null) {
			imageName = PageUtils.getFormValue(normalImageJson, "filename");
		} else {
			imageName = "null";
		}
		// Square-bracket placeholders are resolved against mainView first, then date placeholders
		// against the page data.
		if (mainView != null && imageName.contains("[") && imageName.contains("]")) {
			imageName = PageUtils.resolveValue(mainView, imageName, null);
		}
		if (PageUtils.containsDatePlaceholder(imageName)) {
			imageName = PageUtils.resolveValue(parentForm.getPageData(), imageName, null);
		}
		MobUIProperty.loadBaseProperties(baseProperties, viewConfig, 2);
		MobUIProperty.applyViewProperties(this, viewConfig, parentForm);
		// The frame's y and x are copied into the static PageUtils fields, which every constructed
		// button overwrites.
		PageUtils.bufferOffset = baseProperties.getFrame().posY;
		PageUtils.pendingCount = baseProperties.getFrame().posX;
		// If loading with page data throws, images are loaded again without it, so date
		// placeholders stay unresolved in that second pass.
		try {
			if (parentForm.getPageData() != null) {
				loadImages(viewConfig, parentForm.getPageData(), mainView);
			} else {
				loadImages(viewConfig, null, mainView);
			}
		} catch (Exception e) {
			loadImages(viewConfig, null, mainView);
		}
		baseProperties.applyHiddenState(this, viewConfig);
		// One list is built from the background pair and one from the image pair; applyBackground
		// shows only one of them.
		StateListDrawable stateDrawable = null, stateDrawable1 = null;
		stateDrawable1 = buildStateDrawable(normalBackground, selectedBackground);
		stateDrawable = buildStateDrawable(normalImage, selectedImage);
		applyBackground(stateDrawable, stateDrawable1);
		setpadding(viewConfig);
		setupDataListener();

		// Rotation in degrees comes from frame.rotation and stays 0 when absent.
		if (viewConfig.containsKey("frame")) {
			JsonObject form = (JsonObject) viewConfig.get("frame");
			if (form.containsKey("rotation")) {
				NumberValue x = (NumberValue) form.get("rotation");
				rotation = (float) x.doubleValue();
			}
		}
		setRotation(rotation);

		// A button with draggable set to "true" gets only the drag listener, so its flicks are not
		// detected; every other button gets the swipe listener.
		if (viewConfig.containsKey("draggable")) {
			if (PageUtils.getFormValue(viewConfig, "draggable").equalsIgnoreCase("true")) {
				this.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						final int action = event.getAction();
						switch (action) {
						case MotionEvent.ACTION_DOWN:
							// Stores the offset between the view's position and the finger's raw
							// screen position. For example, view x 100 and touch at raw x 160 give
							// -60, so a move to raw x 200 places the view at 140.
							dragOffsetX = view.getX() - event.getRawX();
							dragOffsetY = view.getY() - event.getRawY();
							break;

						case MotionEvent.ACTION_MOVE:
							// Duration 0 moves the view at once with the finger.
							view.animate().x(event.getRawX() + dragOffsetX).y(event.getRawY() + dragOffsetY).setDuration(0).start();
							break;
						// Returning false for up and other actions passes them on to the button's
						// own touch handling.
						default:
							return false;
						}
						return true;
					}
				});

			} else {
				swipeListener = new SwipeGestureListener(context);
				this.setOnTouchListener(swipeListener);
			}
		} else {
			swipeListener = new SwipeGestureListener(context);
			this.setOnTouchListener(swipeListener);
		}

	}

	/**
	 * Offsets set on ACTION_DOWN and used on each ACTION_MOVE of the drag listener.
	 */
	float dragOffsetX, dragOffsetY;

	/**
	 * Builds a state list from the given pair, using the default1 resource when both are null.
	 * StateListDrawable uses the first entry whose states match, so the order of the addState
	 * calls matters.
	 */
	private StateListDrawable buildStateDrawable(Drawable normal, Drawable selected) {
		StateListDrawable stateDrawable1 = new StateListDrawable();
		// With a positive borderWeight, each drawable gets a transparent rectangle stroked with
		// the border width and colour layered on top. One stroke drawable is shared by all three
		// layer sets, and borderWidth is updated as a side effect.
		if (viewConfig.containsKey("borderWeight") && PropertyReader.getInt(viewConfig, "borderWeight") > 0) {
			borderWidth = PropertyReader.getInt(viewConfig, "borderWeight");
			int borderColor = PropertyReader.getBorderColor(viewConfig, Color.TRANSPARENT);

			Drawable defaultdraw = AppMgr.getInstance().getContext().getResources().getDrawable(R.drawable.default1);
			GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.TRANSPARENT, Color.TRANSPARENT });
			gradientDrawable.setCornerRadius(0);
			gradientDrawable.setStroke(borderWidth, borderColor);
			Drawable[] layersdefault = new Drawable[2];
			layersdefault[0] = defaultdraw;
			layersdefault[1] = gradientDrawable;
			LayerDrawable layerDrawabledefault = new LayerDrawable(layersdefault);
			// Layers for selected state
			Drawable[] layersSelected = new Drawable[2];
			layersSelected[0] = selected;
			layersSelected[1] = gradientDrawable;
			LayerDrawable layerDrawableSelected = new LayerDrawable(layersSelected);
			// Layers for normal state
			Drawable[] layersNormal = new Drawable[2];
			layersNormal[0] = normal;
			layersNormal[1] = gradientDrawable;
			LayerDrawable layerDrawableNormal = new LayerDrawable(layersNormal);
			if (normal != null) {
				stateDrawable1.addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed }, layerDrawableNormal);
			} else if (selected != null) {
				stateDrawable1.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, layerDrawableSelected);
			} else {
				stateDrawable1.addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed }, layerDrawabledefault);
			}
			// Active but selected
			if (selected != null) {
				stateDrawable1.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, layerDrawableSelected);
			} else if (normal != null) {

				stateDrawable1.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, layerDrawableNormal);
			} else {
				stateDrawable1.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, layerDrawabledefault);
			}
		} else {
			Drawable defaultdraw = AppMgr.getInstance().getContext().getResources().getDrawable(R.drawable.default1);
			// Same choices as above, but without the border layer.
			if (normal != null) {
				stateDrawable1.addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed }, normal);
			} else if (selected != null) {
				stateDrawable1.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, selected);
			} else {
				stateDrawable1.addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed }, defaultdraw);
			}
			// Active but selected
			if (selected != null) {
				stateDrawable1.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, selected);
			} else if (normal != null) {
				stateDrawable1.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, normal);
			} else {
				stateDrawable1.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, defaultdraw);
			}
		}
		return stateDrawable1;
	}

	/**
	 * An image always wins: if either image is present, the image list is shown whatever the
	 * backgrounds are. The background list is shown only with no image, and the plain default1
	 * drawable when there is neither.
	 */
	private void applyBackground(StateListDrawable stateDrawable, StateListDrawable stateDrawable1) {
		boolean isBackground = (normalBackground != null || selectedBackground != null);
		boolean isImage = (normalImage != null || selectedImage != null);

		// isBackground image present
		if (isBackground && isImage) {
			ImageLoader.showOnUiThread(this, stateDrawable);
		}
		// backgroundimage absent and normalimage, normalselectedimage present
		else if (!isBackground && isImage) {
			ImageLoader.showOnUiThread(this, stateDrawable);
		}
		// backgroundimage present and normalimage absent
		else if (isBackground && !isImage) {
			ImageLoader.showOnUiThread(this, stateDrawable1);
		}
		// backgroundimage absent and normalimage absent
		else if (!isBackground && !isImage) {
			Drawable newdraw = AppMgr.getInstance().getContext().getResources().getDrawable(R.drawable.default1);
			ImageLoader.showOnUiThread(this, newdraw);
		}
	}

	/**
	 * Reads the click and flick action lists, loads up to four drawables, then fills gaps with
	 * fallbacks. Each resolved file name is written back into its config object, so viewConfig
	 * itself is changed.
	 */
	private void loadImages(JsonObject viewConfig, JsonObject pageData, JsonObject mainView) {
		this.setScaleType(ImageView.ScaleType.FIT_XY);
		Drawable defaultdraw = AppMgr.getInstance().getContext().getResources().getDrawable(R.drawable.default1);

		if (viewConfig.containsKey("actions")) {
			// Only the "clicked" entry of the actions object is read here.
			clickAction = (ActionList) ((JsonObject) viewConfig.get("actions")).get("clicked");
		}
		flickAction = PropertyReader.getActionList(viewConfig, "flick");
		flickLeftToRightAction = PropertyReader.getActionList(viewConfig, "flickLR");
		flickRightToLeftAction = PropertyReader.getActionList(viewConfig, "flickRL");
		String filename = "";
		if (viewConfig.containsKey("normalImage")) {
			normalImageConfig = (JsonObject) viewConfig.get("normalImage");
			filename = PageUtils.getFormValue(normalImageConfig, "filename");
			if(mainView!=null){
				if (filename != null && filename.contains("[") && filename.contains("]")) {
					filename = PageUtils.resolveValue(mainView, filename, null);
					if (filename != null)
						normalImageConfig.put("filename", new StringValue(filename));
				}
			}
			
			// Date placeholders are resolved after bracket placeholders, on the possibly already
			// resolved name.
			if(pageData!=null){
				if (filename != null && PageUtils.containsDatePlaceholder(filename)) {
					String keyString = PageUtils.resolveValue(pageData, filename, null);
					if (keyString != null) {
						normalImageConfig.put("filename", new StringValue(keyString));
					}
				}			
			}

			normalImage = ImageLoader.getInstance().getImage(normalImageConfig);
		}
		if (viewConfig.containsKey("normalBackgroundImage")) {
			JsonObject normalBgImage = (JsonObject) viewConfig.get("normalBackgroundImage");
			filename = PageUtils.getFormValue(normalBgImage, "filename");
			if (mainView != null && filename != null) {
				if (filename != null && filename.contains("[") && filename.contains("]")) {
					filename = PageUtils.resolveValue(mainView, filename, null);
					if (filename != null)
						normalBgImage.put("filename", new StringValue(filename));
				}

			}
			if (filename != null&&pageData!=null)
				if (filename != null && PageUtils.containsDatePlaceholder(filename)) {
					String keyString = PageUtils.resolveValue(pageData, filename, null);
					if (keyString != null) {
						normalBgImage.put("filename", new StringValue(keyString));
					}
				}
			normalBackground = ImageLoader.getInstance().getImage(normalBgImage);

		}
		if (viewConfig.containsKey("selectedBackgroundImage")) {
			JsonObject selectBgImage = (JsonObject) viewConfig.get("selectedBackgroundImage");
			filename = PageUtils.getFormValue(selectBgImage, "filename");
			if (mainView != null && filename != null) {
				if (filename != null && filename.contains("[") && filename.contains("]")) {
					filename = PageUtils.resolveValue(mainView, filename, null);
					if (filename != null)
						selectBgImage.put("filename", new StringValue(filename));

				}

			}
			if (filename != null&&pageData!=null)
				if (filename != null && PageUtils.containsDatePlaceholder(filename)) {
					String keyString = PageUtils.resolveValue(pageData, filename, null);
					if (keyString != null) {
						selectBgImage.put("filename", new StringValue(keyString));
					}
				}
			selectedBackground = ImageLoader.getInstance().getImage(selectBgImage);
		}
		if (viewConfig.containsKey("selectedImage")) {
			JsonObject selectedImageJson = (JsonObject) viewConfig.get("selectedImage");
			filename = PageUtils.getFormValue(selectedImageJson, "filename");
			if (mainView != null && filename != null) {
				if (filename != null && filename.contains("[") && filename.contains("]")) {
					filename = PageUtils.resolveValue(mainView, filename, null);
					if (filename != null)
						selectedImageJson.put("filename", new StringValue(filename));
				}

			}
			if (filename != null&&pageData!=null)
				if (filename != null && PageUtils.containsDatePlaceholder(filename)) {
					String keyString = PageUtils.resolveValue(pageData, filename, null);
					if (keyString != null) {
						selectedImageJson.put("filename", new StringValue(keyString));
					}
				}

			selectedImage = ImageLoader.getInstance().getImage(selectedImageJson);
		}
		// The fallbacks run in this order, and each sees the earlier results. With only a
		// selectedImage configured, normalImage becomes default1, and then, with both images set,
		// normalBackground also becomes default1. With only a normalBackground, that drawable is
		// also used as normalImage.
		if (normalImage == null && normalBackground != null) {
			normalImage = normalBackground;
		}
		if (normalImage == null && selectedImage != null) {
			normalImage = defaultdraw;
		}
		// With nothing loaded, default1 becomes the normal background, so applyBackground shows
		// the background list.
		if (normalImage == null && selectedImage == null && normalBackground == null) {
			normalBackground = defaultdraw;
		}
		if (normalImage != null && selectedImage != null) {
			normalBackground = defaultdraw;
		}
		// A selected background replaces any selected image whenever a normal image exists.
		if (normalImage != null && selectedBackground != null) {
			selectedImage = selectedBackground;
		}
	}

	/**
	 * The picker result must be a String; null or a non-String returns -1. The drawable is
	 * reloaded from normalImageConfig, so the answer reaches it only through the placeholder step.
	 * The stored name is always translate(answer).
	 */
	private void setupDataListener() {
		baseProperties.setValueListener(new BaseProperties.mainValueListener() {
			@Override
			public int resolve(PageContext formMgr, Object pickerResult) {
				if (pickerResult != null) {
					String answer;
					try {
						answer = (String) pickerResult;
					} catch (Exception e) {
						return -1;
					}
					if (PageUtils.containsDatePlaceholder(answer) && (formMgr.getPageData() != null)) {
						answer = PageUtils.resolveValue(formMgr.getPageData(), answer, null);
						if (answer != null) {
							normalImageConfig.put("filename", new StringValue(answer));
						}
					}
					String imgname = AppMgr.getInstance().translate(answer);
					normalImage = ImageLoader.getInstance().getImage(normalImageConfig);
					// setImage stores imgname as the page value under this view's id and rebuilds
					// both state lists.
					setImage(imgname, normalImage, formMgr);
					return 1;
				} else
					return -1;
			}
		});
	}

	public ActionList getActions() {
		return clickAction;
	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getValue() {
		return value;
	}

	public String getViewtype() {
		return viewType;
	}

	public String getimagename() {
		return imageName;
	}

	/**
	 * Loads the image from a remote file source and uses it for both normal and selected states,
	 * so pressing shows no change. The name is stored as the page value, and 1 is returned.
	 */
	public int loadRemoteImage(String imgValue, PageContext pageMgr) {
		imageName = imgValue;
		JsonObject cfg = new JsonObject();
		cfg.put("srcLocation", new StringValue("remoteFile"));
		if (imgValue != null) {
			cfg.put("filename", new StringValue(imgValue));
		}
		normalImage = ImageLoader.getInstance().getImage(cfg);
		selectedImage = normalImage;
		PageUtils.setPageValue(pageMgr, viewId, new StringValue(imageName));
		StateListDrawable drawable = buildStateDrawable(normalImage, selectedImage);
		applyBackground(drawable, null);
		return 1;
	}

	/**
	 * Replaces only the normal image; selectedImage and the backgrounds keep their current values
	 * while both lists are rebuilt.
	 */
	public void setImage(String imgName, Drawable drawable, PageContext pageMgr) {
		imageName = imgName;
		normalImage = drawable;
		PageUtils.setPageValue(pageMgr, viewId, new StringValue(imageName));
		StateListDrawable stateDrawable = null, stateDrawable1 = null;
		stateDrawable1 = buildStateDrawable(normalBackground, selectedBackground);
		stateDrawable = buildStateDrawable(normalImage, selectedImage);
		applyBackground(stateDrawable, stateDrawable1);
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Turns touch events into fling callbacks through a GestureDetector; only horizontal flings
	 * run actions.
	 */
	class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements OnTouchListener {
		GestureDetector gestureDetector;
		Context context;

		public SwipeGestureListener(Context context) {
			this(context, null);
		}

		public SwipeGestureListener(Context con, GestureDetector gd) {
			// A null detector is replaced by one that reports to this listener.
			if (gd == null) gd = new GestureDetector(con, this);
			this.context = con;
			this.gestureDetector = gd;
		}

		@Override
		public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
			float diff = me1.getY() - me2.getY();
			if (Math.abs(diff) > SWIPE_MAX_OFF_PATH) {
				// A vertical fling that also moves over 250 px sideways, or is slower than 200, is
				// rejected; otherwise it reaches super.onFling with no action run.
				if (Math.abs(me1.getX() - me2.getX()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}
				if (Math.abs(velocityY) < SWIPE_THRESHOLD_VELOCITY) {
					return false;
				}

				if (me1.getY() - me2.getY() > SWIPE_MIN_DISTANCE) {

				} else if (me2.getY() - me1.getY() > SWIPE_MIN_DISTANCE) {

				}
			} else {
				if (Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY2) {
					return false;
				} else {
					if (me1.getX() - me2.getX() > SWIPE_MIN_DISTANCE) {
						// Flicks use a 1500 ms window on the same lastClickTime as clicks.
						if (((SystemClock.elapsedRealtime() - lastClickTime) < 1500)) {
							return false;
						}
						lastClickTime = SystemClock.elapsedRealtime();
						// Direction-specific actions run first, then the generic flick actions,
						// then the matching gadget events.
						if (flickRightToLeftAction != null) ActionMgr.getInstance().runActions(flickRightToLeftAction, 2);
						if (flickAction != null) ActionMgr.getInstance().runActions(flickAction, 2);
						if (MobGadget.gadgetEvents != null) {
							Set<String> keyId = MobGadget.gadgetEvents.keySet();
							for (String key : keyId) {
								String[] separatedKey = key.split("\\$");
								if ((viewId).equalsIgnoreCase(separatedKey[0])) {
									List<ActionList> actions = MobGadget.gadgetEvents.get(key);
									for (ActionList action : actions) {
										ActionMgr.getInstance().runActions(action, 2);
									}
								}
							}
						}
					} else {
						if (me2.getX() - me1.getX() > SWIPE_MIN_DISTANCE) {
							if (((SystemClock.elapsedRealtime() - lastClickTime) < 1500)) {
								return false;
							}
							lastClickTime = SystemClock.elapsedRealtime();
							if (flickLeftToRightAction != null) ActionMgr.getInstance().runActions(flickLeftToRightAction, 2);
							if (flickAction != null) ActionMgr.getInstance().runActions(flickAction, 2);
							if (MobGadget.gadgetEvents != null) {
								Set<String> keyId = MobGadget.gadgetEvents.keySet();
								for (String key : keyId) {
									String[] separatedKey = key.split("\\$");
									if ((viewId).equalsIgnoreCase(separatedKey[0])) {
										List<ActionList> actions = MobGadget.gadgetEvents.get(key);
										for (ActionList action : actions) {
											ActionMgr.getInstance().runActions(action, 2);
										}
									}
								}
							}
						}
					}
					// A horizontal fling that passes the speed check returns false whether or not
					// actions ran.
					return false;
				}
			}
			return super.onFling(me1, me2, velocityX, velocityY);
		}

		public boolean onTouch(View v, MotionEvent event) {
			// Returning the detector's result lets the button's own touch handling run when the
			// detector does not consume the event.
			return gestureDetector.onTouchEvent(event);
		}
	}

	/**
	 * Pixel distances, and velocities in pixels per second, used by onFling.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private static final int SWIPE_THRESHOLD_VELOCITY2 = 200;
	SwipeGestureListener swipeListener;

	/**
	 * Reads left, top, right and bottom padding as integer strings and doubles each on screens at
	 * least 600 wide and 1000 tall; for example, left "8" becomes 16. A missing or non-numeric
	 * value makes Integer.parseInt throw NumberFormatException.
	 */
	public void setpadding(JsonObject viewConfig) {
		if (viewConfig.containsKey("padding")) {
			JsonObject form = (JsonObject) viewConfig.get("padding");
			String right = PageUtils.getFormValue(form, "right");
			String left = PageUtils.getFormValue(form, "left");
			String top = PageUtils.getFormValue(form, "top");
			String bottom = PageUtils.getFormValue(form, "bottom");
			int width = ScreenAdapter.getInstance().getScreenWidth();
			int height = ScreenAdapter.getInstance().getScreenHeight();
			if (width >= 1000 && height >= 1700) {
				Integer.parseInt(right);
				Integer.parseInt(left);
				Integer.parseInt(top);
				Integer.parseInt(bottom);
			}

			if (width >= 600 && height >= 1000) {
				right = String.valueOf((Integer.parseInt(right) * 2));
				left = String.valueOf((Integer.parseInt(left) * 2));
				top = String.valueOf((Integer.parseInt(top) * 2));
				bottom = String.valueOf((Integer.parseInt(bottom) * 2));
			}
			setPadding(Integer.parseInt(left), Integer.parseInt(top), Integer.parseInt(right), Integer.parseInt(bottom));
		}
	}
}
