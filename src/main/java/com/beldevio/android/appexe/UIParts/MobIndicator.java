/*
 * Shows an animated activity indicator whose background is an AnimationDrawable chosen by style,
 * gray or white. Settings come first from the view JSON and then from the shared gadget property
 * lists, which can restyle, start or stop it, or set hide-when-stopped. The running flag records
 * the requested state, and start posts the animation start to the view's queue. The visibility and
 * window-focus callbacks pause the animation while hidden or unfocused and restart it when shown,
 * without changing running.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;

import model.JsonObject;
import model.NumberValue;
import properties.PropertyReader;

public class MobIndicator extends ImageView {
	private BaseProperties baseProperties;
	private String indicatorId;
	private boolean hidden, hidesWhenStopped, running;
	private int layoutRes;
	private AnimationDrawable animation;
	private PageContext page;

	@SuppressWarnings("deprecation")
	public MobIndicator(Context con, final JsonObject viewConfig, final PageContext parentForm) {
		super(con);
		baseProperties = new BaseProperties(parentForm);
		hidesWhenStopped = false;
		page = parentForm;
		indicatorId = PropertyReader.getName(viewConfig);
		this.setId(PageUtils.getViewId(indicatorId));
		MobUIProperty.loadBaseProperties(baseProperties, viewConfig, 1);
		MobUIProperty.applyViewProperties(this, viewConfig, parentForm);
		String formValue = PageUtils.getFormValue(viewConfig, "Style");
		applyStyle(con, formValue);
		setProperties(viewConfig);

		setBackgroundResource(layoutRes);
		// The layout resource must give an AnimationDrawable background, or this cast throws.
		animation = (AnimationDrawable) getBackground();
		if (viewConfig.containsKey("StartIndicator") && ((NumberValue) viewConfig.get("StartIndicator")).boolValue()) {
			start();
		}
		// Gadget properties apply after the JSON start, so they can restyle, start or stop the
		// indicator.
		applyGadgetProperties();
		// This runs after start, so hidden or hidesWhenStopped leaves even a started indicator
		// invisible.
		if (hidden || hidesWhenStopped) {
			setVisibility(View.INVISIBLE);
		}
	}

	@SuppressWarnings({ "deprecation" })
	private void applyGadgetProperties() {
		if (MobGadget.objectNames != null) {
			for (int cnt1 = 0; cnt1 < MobGadget.objectNames.size(); cnt1++) {
				String gdgtName = MobGadget.objectNames.get(cnt1);
				if (PageUtils.containsDatePlaceholder(gdgtName)) {
					gdgtName = PageUtils.resolveValue(page.getPageData(), gdgtName, null);
				}
				if ((indicatorId.equalsIgnoreCase(gdgtName))) {
					if ("Style".equalsIgnoreCase(MobGadget.objectProperties.get(cnt1))) {
						if (MobGadget.objectValues.get(cnt1).equalsIgnoreCase("gray")) {
							layoutRes = R.layout.indicator_gray;
						} else {
							layoutRes = R.layout.indicator_white;
						}
						// Reading the background again keeps animation pointing at the new style's
						// drawable.
						setBackgroundResource(layoutRes);
						animation = (AnimationDrawable) getBackground();
					}
					if ("StartIndicator".equalsIgnoreCase(MobGadget.objectProperties.get(cnt1))) {
						boolean isrefresh2 = Boolean.parseBoolean(MobGadget.objectValues.get(cnt1));
						if (isrefresh2) {
							start();
						}
					}
					if ("StopIndicator".equalsIgnoreCase(MobGadget.objectProperties.get(cnt1))) {
						boolean isrefresh2 = Boolean.parseBoolean(MobGadget.objectValues.get(cnt1));
						if (isrefresh2) {
							stop();
						}
					}
					if ("StarthidesWhenStopped".equalsIgnoreCase(MobGadget.objectProperties.get(cnt1))) {
						hidesWhenStopped = (Boolean.parseBoolean(MobGadget.objectValues.get(cnt1)));
					}
				}
			}
		}
	}

	/**
	 * Any style other than "gray", including none, gives the white indicator.
	 */
	private void applyStyle(Context con, String formValue) {
		if (formValue == null) {
			layoutRes = R.layout.indicator_white;
		} else {

			if (formValue.equalsIgnoreCase("gray")) {
				layoutRes = R.layout.indicator_gray;
			} else {
				layoutRes = R.layout.indicator_white;
			}
		}
	}

	/**
	 * Mirrors StartIndicator into the base label as "true" or "false"; the hide flags are read
	 * here but applied in the constructor.
	 */
	private void setProperties(final JsonObject viewConfig) {
		if (viewConfig.containsKey("StartIndicator")) {
			NumberValue val = (NumberValue) viewConfig.get("StartIndicator");
			if (val.boolValue()) {
				baseProperties.setLabel("true");
			} else {
				baseProperties.setLabel("false");
			}
		}
		if (viewConfig.containsKey("StarthidesWhenStopped")) {
			NumberValue val = (NumberValue) viewConfig.get("StarthidesWhenStopped");
			hidesWhenStopped = (val.boolValue());
		}
		if (viewConfig.containsKey("hidden")) {
			NumberValue val = (NumberValue) viewConfig.get("hidden");
			hidden = val.boolValue();
		}
	}

	/**
	 * Only hides: it does nothing while running and never makes the indicator visible again.
	 */
	public void hideWhenIdle(boolean hide) {
		if (!running && hide) {
			this.setVisibility(View.INVISIBLE);
		}

	}

	public void start() {
		this.setVisibility(View.VISIBLE);

		// running is set at once, so repeated calls post only one start.
		if (!running) {
			post(startRunnable);
			running = true;
		}

	}

	/**
	 * Returns -1 when already in the requested state; otherwise switches and returns 1.
	 */
	public int setRunning(boolean shouldRun) {
		if (running && shouldRun) {
			return -1;
		} else if (!running && !shouldRun) {
			return -1;
		} else if (!running && shouldRun) {
			start();
			return 1;
		} else {
			stop();
			return 1;
		}
	}

	public void stop() {
		if (running) {
			// Hides before stopping when hidesWhenStopped is set; nothing happens unless it was
			// running.
			if (hidesWhenStopped) {
				this.setVisibility(View.INVISIBLE);
			}
			animation.stop();
			running = false;
		}
	}

	private Runnable startRunnable = new Runnable() {
		public void run() {
			animation.start();
		}
	};

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Pauses while hidden and restarts when visible, only while running; running itself stays
		// unchanged.
		if (running) {
			if (visibility == VISIBLE) {
				post(startRunnable);
			} else {
				animation.stop();
			}
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Same pause and restart rule, driven by window focus.
		if (running) {
			if (hasWindowFocus)
				post(startRunnable);
			else
				animation.stop();
		}

	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (running) {

			if (visibility == VISIBLE)
				post(startRunnable);
			else
				animation.stop();
		}
	}

}
