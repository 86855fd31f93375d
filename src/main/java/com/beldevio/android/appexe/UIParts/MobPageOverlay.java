/*
 * Shows a full-width modal dialog described by a page's JSON: an optional header with a title and
 * close icon, a scrolling content area built from field definitions, and an optional footer of
 * action buttons. The constructor configures the window, inflates overlay_dialog and then calls
 * applyBackground, builds a ScrollView wrapping a transparent RelativeLayout, and calls
 * setupHeader, buildContent and setupFooter in that order. The back key and outside touches are
 * disabled, so it closes through the header close icon, a footer button that has a click action,
 * or the caller. refreshContent rebuilds the content in place, but only when a webview field was
 * created. dispatchTouchEvent hides the soft keyboard when a touch lands outside the focused
 * EditText.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.microsoft.intune.mam.client.app.MAMDialog;
import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.ViewFactory;
import com.beldevio.android.appexe.core.pages.PageContext;

import java.util.ArrayList;
import java.util.HashMap;

import app.sound.ImageLoader;
import pages.ScreenAdapter;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.Value;
import properties.PropertyReader;

public class MobPageOverlay extends MAMDialog {

	private Context appContext;
	/**
	 * Views created by ViewFactory in the most recent buildContent that had a "dataarray" key;
	 * reset to an empty list at each such call.
	 */
	public ArrayList<Object> fieldViews;

	private PageContext page;


	private RelativeLayout overlayLayout;
	private RelativeLayout headerLayout;
	private TextView titleView;
	private UIAttributes.Font headerFont;
	private ImageView closeView;
	private ArrayList<ActionList> pendingItems = new ArrayList<ActionList>();

	private RelativeLayout footerLayout;

    private ArrayList<JsonObject> actionButtonDefs;
    private JsonObject actionButtonsColor;
    private JsonObject actionButtonsTintColor;
    /**
     * Maps a footer button's 0-based index to its generated view id, so the next button can be
     * anchored RIGHT_OF it.
     */
    private HashMap<Integer, Integer> buttonIds;
	/**
	 * Index of the next footer button. It also becomes part of each button's id string.
	 */
	private int buttonCount = 0;
     /**
      * Root that buildContent last filled; refreshContent clears and rebuilds into it.
      */
     RelativeLayout dataLayout;
    /**
     * Set when any field's viewType is "webview" and stays true afterwards. refreshContent does
     * nothing unless it is set.
     */
    boolean hasWebView;

	private RelativeLayout contentArea;

	/**
	 * These stay 0 when their keys are absent, and applyBackground treats a 0 alpha or weight as
	 * not set.
	 */
	private int borderAlpha;
	private int borderWeight;
	private int borderColor;
	private int backgroundAlpha;
	private int backgroundColor;

	private JsonObject pageData;

	/**
	 * Field definitions from the first "dataarray" entry. buildContent clears it first so a
	 * previous call's fields do not stay.
	 */
	Value[] fields=null;

	public MobPageOverlay(Context context, int attrs, JsonObject popupObj, PageContext currentPage) {
		super(context, attrs);
		pageData=popupObj;
		appContext=context;
		page=currentPage;
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);// transparent.max transparency

		// The window is made full width and wrap-content height over a transparent background, so
		// only overlayLayout's own drawable is visible.
		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(wlp);

		// Window features must be requested before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.overlay_dialog);
		overlayLayout = (RelativeLayout) findViewById(R.id.overlay);
		headerLayout  = (RelativeLayout) findViewById(R.id.header);
        titleView = (TextView) findViewById(R.id.title);
        closeView = (ImageView) findViewById(R.id.close);
		footerLayout = (RelativeLayout) findViewById(R.id.footer);

		contentArea= (RelativeLayout) findViewById(R.id.content_area);
		// Both calls disable dismissal by the back key and by touches outside the window.
		setCanceledOnTouchOutside(false);
		setCancelable(false);

		// Needs overlayLayout from the lookups above and a non-null page, since it reads
		// page.getFrame().
		applyBackground(popupObj,page);
		ScrollView sclview = new ScrollView(appContext);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		sclview.setLayoutParams(params);

		// Transparent, centred holder that buildContent fills. It sits inside the ScrollView, so
		// content taller than the area scrolls.
		RelativeLayout checkParentRelative = new MAMRelativeLayout(this.appContext);


		int bgColor = Color.TRANSPARENT;

		checkParentRelative.setBackgroundColor(bgColor);
		checkParentRelative.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				(context.getResources().getDisplayMetrics().widthPixels)-50,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0,(PageUtils.floatToInt(10)),0,PageUtils.floatToInt(10));
		sclview.addView(checkParentRelative);

		// setupHeader sets the header's visibility and height, and buildContent then places
		// contentArea below the header's id.
		setupHeader(popupObj);

		buildContent(popupObj, checkParentRelative);

		contentArea.addView(sclview);

		// Comes last because the footer is laid out below contentArea.
		setupFooter(popupObj);
	}

	/**
	 * The view id comes from the title text plus the running count, so the third button titled
	 * "OK" is looked up as "OK2". The id is stored under the current buttonCount, which
	 * setupFooter increments afterwards. Date placeholders in the title are filled from page data,
	 * and a null result keeps the raw title. A button with no "clicked" action gets no listener
	 * and so does not close the dialog.
	 */
	private Button createActionButton(JsonObject actionDef, PageContext page) {
		Button actionBtn = new Button(AppMgr.getInstance().getContext());
		ActionList clickAction = PropertyReader.getActionList(actionDef, "clicked");
		String btnTitle = PageUtils.getFormValue(actionDef, "title");
		String vid=btnTitle+""+buttonCount;
		int btnId = PageUtils.getViewId(vid);
		buttonIds.put(buttonCount, btnId);
		actionBtn.setId(btnId);
		if(PageUtils.containsDatePlaceholder(btnTitle)){
			String title = PageUtils.replacePlaceholders(page.getPageData(), btnTitle);
			if(title!=null){
				btnTitle = title;
			}
		}
		actionBtn.setText(btnTitle);

		if(actionButtonsColor!=null){
			int bgColor = PageUtils.parseColor(actionButtonsColor, Color.GRAY);
			actionBtn.setBackgroundColor(bgColor);
		}

		if(actionButtonsTintColor!=null){
			int bgColor = PageUtils.parseColor(actionButtonsColor, Color.GRAY);
			// The tint falls back to the parsed button colour when the tint definition can't
			// supply one, and it is applied as a tint list over the background.
			int tintColor = PageUtils.parseColor(actionButtonsTintColor, bgColor);

			ColorStateList colorStateList = ColorStateList.valueOf(tintColor);
			actionBtn.setBackgroundTintList(colorStateList);


		}
		if(clickAction!=null) {
			actionBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The actions run only when the list is non-empty, but cancel() closes the
					// dialog after any click.
					if (clickAction.size() > 0) {
						ActionMgr.getInstance().runActions(clickAction, 1);
					}
					cancel();

				}
			});
		}
		return actionBtn;
	}

	/**
	 * actionButtonDefs is created only when "actionButtons" exists; otherwise it stays null and
	 * setupFooter adds no buttons. The two colour fields are reset to null when their keys are
	 * missing.
	 */
	private void readActionButtons(JsonObject data){
		if(data.containsKey("actionButtons")){
			actionButtonDefs = new ArrayList<JsonObject>();
            ActionList actionButtons = (ActionList) data.get("actionButtons");
            for (Value actionButton : actionButtons.toArray()) {
                actionButtonDefs.add((JsonObject) actionButton);
            }
		}
		if(data.containsKey("actionButtonsColor")){
			actionButtonsColor = (JsonObject) data.get("actionButtonsColor");
		}else{
			actionButtonsColor = null;
		}

		if(data.containsKey("actionButtonsTintColor")){
			actionButtonsTintColor = (JsonObject) data.get("actionButtonsTintColor");
		}else{
			actionButtonsTintColor = null;
		}
	}

	/**
	 * Picks one of four backgrounds. With a visible border colour and a weight, a stroked border
	 * is drawn under the background-coloured core, inset by the weight. With only a visible
	 * background and a weight, the border layer is also filled with borderColor. A visible
	 * background with no weight but a radius above 0 gets a rounded fill. Otherwise the plain
	 * background colour is used, which is 0 when unset. Example: weight 2 and border alpha 255
	 * take the first branch, with a 2-pixel inset and 2-pixel padding.
	 */
	private void applyBackground(JsonObject data, PageContext page) {
        if (data.containsKey("borderWeight")) {
            borderWeight = PropertyReader.getInt(data, "borderWeight");
        }

        if (data.containsKey("backgroundColor")) {
            // The alpha is read from the "alpha" entry of the backgroundColor object, which must
            // be a NumberValue.
            backgroundAlpha = ((NumberValue) ((JsonObject) data.get("backgroundColor")).get("alpha")).intValue();
            backgroundColor = PropertyReader.getBackgroundColor(data, 0);
        }



        if (data.containsKey("borderColor")) {
            borderAlpha = PropertyReader.getInt(((JsonObject) data.get("borderColor")), "alpha");
            borderColor = PropertyReader.getBorderColor(data, 0);
        }

        float radius = ScreenAdapter.getInstance().scaleHeightByFrame(0, page.getFrame());

        if (borderAlpha > 0 && borderWeight > 0) {
            LayerDrawable borderDrawable;
            GradientDrawable core = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{backgroundColor, backgroundColor, backgroundColor});
            GradientDrawable border = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0, 0});
            GradientDrawable borderTop = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0, 0});
            core.setCornerRadius(radius);
            border.setCornerRadius(radius);
            border.setSize(borderWeight, borderWeight);
            border.setStroke(borderWeight, borderColor);
            Drawable[] layers = {border, new InsetDrawable(core, borderWeight, borderWeight, borderWeight, borderWeight), borderTop};
            borderDrawable = new LayerDrawable(layers);
            // The padding keeps child views inside the stroke instead of drawing over it.
            overlayLayout.setPadding(borderWeight, borderWeight, borderWeight, borderWeight);
            ImageLoader.showOnUiThread(overlayLayout, borderDrawable);
        } else if (backgroundAlpha > 0 && borderWeight > 0) {

            LayerDrawable borderDrawable;
            GradientDrawable core = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{backgroundColor, backgroundColor, backgroundColor});
            GradientDrawable border = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{borderColor, borderColor, borderColor});
            GradientDrawable borderTop = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0, 0});
            core.setCornerRadius(radius);
            border.setCornerRadius(radius);
            border.setSize(borderWeight, borderWeight);
            border.setStroke(borderWeight, borderColor);
            Drawable[] layers = {border, new InsetDrawable(core, borderWeight, borderWeight, borderWeight, borderWeight), borderTop};
            borderDrawable = new LayerDrawable(layers);
            overlayLayout.setPadding(borderWeight, borderWeight, borderWeight, borderWeight);
            ImageLoader.showOnUiThread(overlayLayout, borderDrawable);
        } else if (backgroundAlpha > 0 && borderWeight == 0 && radius > 0) {

            GradientDrawable core = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{backgroundColor, backgroundColor, backgroundColor});
            core.setCornerRadius(radius);
            ImageLoader.showOnUiThread(overlayLayout, core);
        } else {
            overlayLayout.setBackgroundColor(backgroundColor);
        }
    }

	/**
	 * Rebuilds every field view from the original popup JSON into the same root.
	 */
	public void refreshContent() {
        if (hasWebView) {
            dataLayout.removeAllViews();
            buildContent(pageData, dataLayout);
        }
    }

    public RelativeLayout getContentArea() {
        return contentArea;
    }

    /**
     * On touch up or move, when an EditText outside android.webkit has focus, the raw screen point
     * is moved into the view's parent coordinates. Example: left 100, on-screen x 120 and raw x 50
     * give x = 30, which is less than 100, so the touch is outside and the keyboard is hidden.
     * Exceptions are swallowed so the event still reaches super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        if (v != null) {
            try {
                if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && (v instanceof EditText) && !v.getClass().getName().startsWith("android.webkit.")) {

                    int[] scrcoords = new int[2];
                    v.getLocationOnScreen(scrcoords);
                    float x = ev.getRawX() + v.getLeft() - scrcoords[0];
                    float y = ev.getRawY() + v.getTop() - scrcoords[1];
                    if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v
                            .getBottom()) {
                        hideKeyboard();
                        v.clearFocus();
                    }

                }
            } catch (Exception e) {
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    public void hideKeyboard() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

	/**
	 * Only the first "dataarray" element is read. Its "height" is scaled for the page orientation
	 * and becomes contentArea's height, placed below the header. Without a "Fields" key, fields
	 * stays null, no views are added, and fieldViews is left as an empty list.
	 */
	void buildContent(final JsonObject data, final RelativeLayout rootelement){
		dataLayout=rootelement;
		if(data.containsKey("dataarray"))
		{
			fields=null;
			ActionList dataArray = (ActionList) data.get("dataarray");
			JsonObject fieldsOBJ = (JsonObject) dataArray.get(0);
			int height = ((NumberValue)fieldsOBJ.get("height")).intValue();
			height = ScreenAdapter.getInstance().scaleHeight(height,page.getPageOrientation(),false,false);
			fieldViews =new ArrayList<Object>();
			if (fieldsOBJ.containsKey("Fields")) {
				// This local shadows the field; this.fields receives the array, and the null check
				// below reads the field.
				ActionList fields = (ActionList) fieldsOBJ.get("Fields");
				this.fields = fields.toArray();
			}


			if (fields != null) {
				fieldViews = ViewFactory.createViews(appContext, fields,false,false,page,true);
				RelativeLayout.LayoutParams layoutParamsContent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
				layoutParamsContent.addRule(RelativeLayout.BELOW, headerLayout.getId());
				contentArea.setLayoutParams(layoutParamsContent);
				PageUtils.addViewsToLayout(fieldViews, rootelement);

				// Stops at the first webview field, since one is enough to enable refreshContent.
				for(int i=0;i<fields.length;i++){
					JsonObject CHILD=(JsonObject)fields[i];
					String widgetType = CHILD.get("viewType").toString();
					if(widgetType.equalsIgnoreCase("webview")){
						hasWebView = true;
						break;
					}
				}
			}



		}
	}



	/**
	 * readActionButtons runs even when the footer is hidden. A shown footer is 30 units scaled for
	 * the orientation and sits below contentArea. Each button gets a 5dp left margin, and every
	 * button after the first is anchored RIGHT_OF the previous button's id: index 1 goes right of
	 * the id stored at index 0.
	 */
	void setupFooter(JsonObject data) {
		readActionButtons(data);
		if(data.containsKey("showfooter") && ((NumberValue)data.get("showfooter")).boolValue()){

			footerLayout.setVisibility(View.VISIBLE);
			int height = 30;
			height = ScreenAdapter.getInstance().scaleHeight(height,page.getPageOrientation(),false,false);
			RelativeLayout.LayoutParams layoutParamsTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
			layoutParamsTitle.addRule(RelativeLayout.BELOW, contentArea.getId());
			footerLayout.setLayoutParams(layoutParamsTitle);
			if(actionButtonDefs!=null){
				buttonIds = new HashMap<Integer, Integer>();
				for(JsonObject actionBtn : actionButtonDefs){
					Button actionBtnView = createActionButton(actionBtn, page);
					RelativeLayout.LayoutParams titleView5Param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					titleView5Param.setMargins(PageUtils.dpToPx(5), 0, 0, 0);
					// place each button to the right of the previous one
					if (buttonCount > 0 && buttonIds.containsKey(buttonCount - 1) && (buttonIds.get(buttonCount - 1)) != null) {
						titleView5Param.addRule(RelativeLayout.RIGHT_OF, buttonIds.get(buttonCount - 1));
					}
					footerLayout.addView(actionBtnView, titleView5Param);
					buttonCount++;
				}
			}

			return;
		}else{
			footerLayout.setVisibility(View.GONE);
			return;
		}

	}

	/**
	 * A shown header is 30 units scaled for the orientation. "verticalAlignment" is turned into
	 * gravity flags with the font's fontFamily and stored in lineSpacing; without it, lineSpacing
	 * is 3. The font is then applied using the title view's current height and text. "showclose"
	 * makes the close icon visible and dismisses the dialog on tap.
	 */
	void setupHeader(JsonObject data){

		if(data.containsKey("showheader") && ((NumberValue)data.get("showheader")).boolValue()){
			headerLayout.setVisibility(View.VISIBLE);
			int height = 30;
			height = ScreenAdapter.getInstance().scaleHeight(height,page.getPageOrientation(),false,false);

			RelativeLayout.LayoutParams layoutParamsTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
			headerLayout.setLayoutParams(layoutParamsTitle);

			if(data.containsKey("heading")) {
				titleView.setText(data.get("heading").toString());
			}
			if(data.containsKey("headerfont")){
				if (data.containsKey("headerfont")) {
					JsonObject headerfontOBJ = (JsonObject) data.get("headerfont");
					headerFont = PageUtils.parseFont(headerfontOBJ);
					if(data.containsKey("verticalAlignment")){
						String verticalAlignment = PageUtils.getFormValue(data,"verticalAlignment");
						headerFont.lineSpacing = PageUtils.parseGravityFlags(verticalAlignment,headerFont.fontFamily);
					}else{
						headerFont.lineSpacing = 3;
					}

				} else {
					headerFont = new UIAttributes.Font();
					headerFont.fontName = "normal";
					headerFont.fontSize = 16;
					headerFont.fontFamily= "center";
					headerFont.lineSpacing=3;
					headerFont.fontStyle = Color.BLACK;
				}
				PageUtils.applyScaledFont(titleView, headerFont, titleView.getHeight(),titleView.getText().toString());
			}


			if(data.containsKey("showclose") && ((NumberValue)data.get("showclose")).boolValue()){
				closeView.setVisibility(View.VISIBLE);
				closeView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MobPageOverlay.this.dismiss();
					}
				});
				if(data.containsKey("closeIcon")){
                    JsonObject imageData = (JsonObject) data.get("closeIcon");
				}
			}else{
				closeView.setVisibility(View.GONE);
			}


		}else{
			headerLayout.setVisibility(View.GONE);
		}
	}
}
