package com.beldevio.android.appexe.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * An implementation of View.OnTouchListener to make normal android view item
 * respond to touch inside a GoogleMap's InfoWindow.
 */

public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {
	private final View	        view;

	/**
	 * new Handler() binds to the constructing thread's Looper, so the listener must be created on
	 * a thread that has one, normally the main thread.
	 */
	private final Handler	    handler	    = new Handler();
	private Marker	            marker;

	private boolean	            pressed	    = false;

	public OnInfoWindowElemTouchListener(View view) {
		this.view = view;
	}

	/**
	 * confirms the click once the delayed release is processed
	 */
	private final Runnable	    confirmClickRunnable	= new Runnable() {
		                                                    public void run() {
		                                                        // Fires only if still pressed. cancelPress clears
		                                                        // the flag, so the click is confirmed at most once
		                                                        // per press.
		                                                        if (cancelPress()) {
		                                                            onClickConfirmed(view, marker);
		                                                        }
		                                                    }
	                                                    };

	@Override
	public boolean onTouch(View vv, MotionEvent event) {
		// Touches outside view's bounds and ACTION_CANCEL both reach cancelPress, so dragging off
		// the element drops the pending click.
		if (0 <= event.getX() && event.getX() <= view.getWidth() && 0 <= event.getY() && event.getY() <= view.getHeight()) {
			// Every path returns false, so the event is never consumed here.
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				markPressed();
				return false;
			case MotionEvent.ACTION_UP:
				// Delay the confirmed re-routing of the touch events to be
				// sure that google maps won't register a tap on the
				// map beneath. The infoWindow has to be displayed for such a
				// tap.
				handler.postDelayed(confirmClickRunnable, 150);
				return false;
			case MotionEvent.ACTION_CANCEL:
				break;
			default:
				return false;
			}
		}
		cancelPress();
		return false;
	}

	/**
	 * This is where subclasses should go to do their actions.
	 * They will have a chance to check which marker was
	 *            pressed
	 */
	protected abstract void onClickConfirmed(View v, Marker marker);

	/**
	 * Returns whether a press was pending; it also removes any queued confirmation.
	 */
	private boolean cancelPress() {
		if (pressed) {
			pressed = false;
			handler.removeCallbacks(confirmClickRunnable);
			if (this.marker != null) {
				this.marker.showInfoWindow();
			}
			return true;
		}
		return false;
	}

	private void markPressed() {
		if (!pressed) {
			pressed = true;
			// Drops a confirmation still queued from an earlier release before the new press
			// starts.
			handler.removeCallbacks(confirmClickRunnable);
			if (this.marker != null) {
				this.marker.showInfoWindow();
			}
		}
	}
}
