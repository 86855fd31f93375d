/*
 * Shows a page's child views in nested scrolling. A RelativeLayout holding the created children
 * sits in a vertical ScrollView, inside a HorizontalScrollView, inside this LinearLayout, so the
 * content can move both ways. The constructor reads the first "Children" entry as the inner view
 * and takes its background color, frame and own children from it. For scroll-view pages it derives
 * a fixed scroll height from the parent page's bars. Each touch reaches the children first, then a
 * scale detector that pinch-zooms the inner layout unless zoomEnabled is "false".
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ViewFactory;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.PageUtils;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import pages.ScreenAdapter;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class MobScrollView extends LinearLayout implements
		GestureDetector.OnGestureListener {

    private int backgroundRes = R.drawable.framebg;
	/**
	 * Kept between 0.1 and 1; the layout is drawn at 1/zoom, so from 1x up to 10x.
	 */
	private float zoom = 1f;
	private String zoomEnabled = "true";
	/**
	 * Zero or less means the scroll views fill their parent instead of taking a fixed height.
	 */
	private int scrollHeight = 0;
	private RelativeLayout layout;
	public ScrollView verticalScroll;
	private HorizontalScrollView horizontalScroll;
	private UIAttributes.Frame frame;
	private boolean navHidden;
	private boolean tabHidden;

	private ScaleGestureDetector scaleDetector;

	@SuppressLint("NewApi")
	public MobScrollView(Context context, JsonObject data, PageContext page) {
		super(context);

		verticalScroll = new ScrollView(context);
		horizontalScroll = new HorizontalScrollView(context);
		// if scroll view is scroll view page, then set the scroll height
		if (page.getPageScrollView()) {
			JsonObject topToolbar = ((PageContext) PageNavigator.getInstance()
					.getPageViews().get(page.getParentPageName()))
					.getToolBarTopInfo();
			int topHeight = 0;
			// A toolbar's frame height counts only when its hidden flag is false.
			if ((((NumberValue) topToolbar.get("hidden")).boolValue()) == false) {
				JsonObject topFrame = (JsonObject) topToolbar.get("frame");
				topHeight = Integer.parseInt(String.valueOf(topFrame.get("height")));
			}
			JsonObject bottomToolbar = ((PageContext) PageNavigator.getInstance()
					.getPageViews().get(page.getParentPageName()))
					.getToolBarBottomInfo();
			int bottomHeight = 0;
			if ((((NumberValue) bottomToolbar.get("hidden")).boolValue()) == false) {
				JsonObject bottomFrame = (JsonObject) bottomToolbar.get("frame");
				bottomHeight = Integer.parseInt(String.valueOf(bottomFrame.get("height")));
			}
			int navBarHeight = 0;
			if (((PageContext) PageNavigator.getInstance().getPageViews()
					.get(page.getParentPageName())).getNavBarVisibility()) {
				navBarHeight = 44;
			}

			int tabBarHeight = 0;
			if (((PageContext) PageNavigator.getInstance().getPageViews()
					.get(page.getParentPageName())).getTabBarVisibility()) {
				tabBarHeight = 49;
			}

			scrollHeight = page.getFrame().height - (topHeight + bottomHeight
					+ navBarHeight + tabBarHeight + 20);

		}
		layout = new MAMRelativeLayout(context);
		frame = new UIAttributes.Frame();
		if (data.containsKey("zoomEnabled"))
			zoomEnabled = PageUtils.getFormValue(data, "zoomEnabled");
		navHidden = ((NumberValue) data.get("NavigationBarHidden"))
				.boolValue();

		tabHidden = ((NumberValue) data.get("TabBarHidden"))
				.boolValue();

		JsonObject innerView = null;
		ActionList actionArray = (ActionList) data
				.get("Children");
		// Only the first child is used; its own "Children" fill the scrolled layout.
		innerView = (JsonObject) actionArray.toArray()[0];

		int backgroundColor = PageUtils.parseColor(
				(JsonObject) innerView.get("backgroundColor"),
				Color.WHITE);

		verticalScroll.setBackgroundColor(backgroundColor);
		horizontalScroll.setBackgroundColor(backgroundColor);

		frame.readFrom((JsonObject) innerView.get("frame"));

		int screenWidth = ScreenAdapter.getInstance().getScreenWidth();
		int screenHeight = ScreenAdapter.getInstance().getScreenHeight();

		int scrollviewWidth = frame.width;
		int scrollviewHeight = frame.height;
		int viewHeight = 0;
		int viewWidth = 0;
		// Split-page children scale against the page frame; other pages scale by screen and
		// orientation.
		if (page.getSplitPageChild()) {

			viewHeight = ScreenAdapter.getInstance().scaleHeightByFrame(
					scrollviewHeight, page.getFrame());

			viewWidth = ScreenAdapter.getInstance().scaleWidthToFrame(
					scrollviewWidth, page.getFrame());
		} else {
			viewHeight = ScreenAdapter.getInstance().scaleHeight(
					scrollviewHeight, page.getPageOrientation(),
					frame.autoWidth, frame.autoHeight);
			viewWidth = ScreenAdapter.getInstance().scaleWidth(
					scrollviewWidth, page.getPageOrientation());

		}

		int positionX = frame.posX;
		int positionY = frame.posY;

		LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setBackgroundResource(backgroundRes);
		setLayoutParams(linearLayout);

		// A scaled size smaller than the screen becomes MATCH_PARENT. Only a larger one keeps its
		// size: a width of 1200 on a 1080 screen stays 1200 and scrolls sideways.
		if (viewWidth < screenWidth)
			viewWidth = LayoutParams.MATCH_PARENT;
		if (viewHeight < screenHeight)
			viewHeight = LayoutParams.MATCH_PARENT;

		LinearLayout.LayoutParams relativeLayout = new LinearLayout.LayoutParams(
				viewWidth, viewHeight);
		layout.setLayoutParams(relativeLayout);

		LinearLayout.LayoutParams relLayoutParam = null;

		// The frame's position becomes margins on the horizontal scroll view only; the vertical
		// one gets no margins.
		if (scrollHeight > 0) {
			int scrollHeightValue = ScreenAdapter.getInstance().scaleHeight(
					this.scrollHeight, page.getPageOrientation(),
					!navHidden, !tabHidden);

			relLayoutParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, scrollHeightValue);
			relLayoutParam.leftMargin = positionX;
			relLayoutParam.topMargin = positionY;

			verticalScroll.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, scrollHeightValue));
			horizontalScroll.setLayoutParams(relLayoutParam);

		} else {
			relLayoutParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			relLayoutParam.leftMargin = positionX;
			relLayoutParam.topMargin = positionY;
			verticalScroll.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			horizontalScroll.setLayoutParams(relLayoutParam);

		}

		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// The visibility flags passed on are the inverse of the hidden flags read above.
		ArrayList<Object> views = ViewFactory.createViewsSimple(context,
				((ActionList) innerView.get("Children")).toArray(),
				!navHidden, !tabHidden, page);
		PageUtils.addViewsToLayout(views, layout);

		// This nesting order gives vertical scrolling inside horizontal scrolling.
		verticalScroll.addView(layout);
		horizontalScroll.addView(verticalScroll);
		addView(horizontalScroll);

		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						if (!zoomEnabled
								.equalsIgnoreCase("false"))

						{
							float lastZoom = 0;
							// Spreading the fingers gives a factor above 1 and lowers zoom, which
							// enlarges the content. From zoom 1 with factor 1.2, zoom becomes 0.8
							// and the layout scales from 1 to 1.25 around the focus point.
							float scaler = 1 - detector.getScaleFactor();
							lastZoom = zoom;
							zoom = zoom + scaler;
							if (zoom < 0.1f)
								zoom = 0.1f;

							if (zoom > 1.0f)
								zoom = 1.0f;

							// Starting from 1/lastZoom makes each step continue from the scale
							// drawn by the step before.
							float scale = 1 / lastZoom;
							Animation animation = new ScaleAnimation(scale, 1 / zoom,
									scale, 1 / zoom, detector.getFocusX(),
									detector.getFocusY());
							// With zero duration and fillAfter, the new scale applies at once and
							// stays. A ScaleAnimation changes only how the layout is drawn, not
							// its measured size.
							animation.setDuration(0);
							animation.setFillAfter(true);

							layout.startAnimation(animation);
						}

						return true;
					}
				});

	}

	/**
	 * The children get the event first so the scroll views still scroll. The pinch detector runs
	 * after, and true is returned whatever either did.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);

		scaleDetector.onTouchEvent(ev);
		return true;
	}

	public HorizontalScrollView getHorizontalScrollView() {

		return horizontalScroll;
	}

	public RelativeLayout getLayout() {
		return layout;
	}

	/**
	 * Returns the same RelativeLayout as getLayout.
	 */
	public RelativeLayout getScrollLayout() {
		return layout;
	}

	/**
	 * These gesture callbacks only return fixed values: true for onDown and onScroll, false for
	 * onFling and onSingleTapUp. Long press and show press do nothing.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
