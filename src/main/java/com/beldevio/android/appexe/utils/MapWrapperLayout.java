package com.beldevio.android.appexe.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;

/**
 * Forwards touches to a custom info window view drawn by the map, so the widgets inside that view
 * can respond.
 */
public class MapWrapperLayout extends MAMRelativeLayout {
	private GoogleMap	    mMap;

	private Marker	    infoMarker;

	private View	        infoWindow;

	private int yOffset;

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must be called before we can route the touch events
	 */
	public void setMapAndYOffset(GoogleMap map, int yOffset) {
		mMap = map;
		this.yOffset = yOffset;
	}

	public void setMarkerAndInfoView(Marker marker, View infoWindow) {
		this.infoMarker = marker;
		this.infoWindow = infoWindow;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		boolean ret = false;
		// make sure we have a point marker
		if (infoMarker != null && infoMarker.isInfoWindowShown() && mMap != null && infoWindow != null) {
			// get the marker rect to build the tap frame
			Point markerPoint = mMap.getProjection().toScreenLocation(infoMarker.getPosition());

			// offset the event to check if we are hitting the marker window.
			MotionEvent offsetEvent = MotionEvent.obtain(ev);
			// Moves the event into infoWindow's own coordinates, assuming the window is centred on
			// markerPoint and ends yOffset pixels above it. Example: markerPoint (500, 800), a
			// 200x100 window and yOffset 40 turn a touch at (450, 720) into (50, 60).
			offsetEvent.offsetLocation(-markerPoint.x + infoWindow.getWidth() / 2, -markerPoint.y + infoWindow.getHeight() + yOffset);
			
			// dispatch from parent layout to the view itself. Parent layout
			// is needed to access the GoogleMap object directly
			ret = infoWindow.dispatchTouchEvent(offsetEvent);

		}
		// The rest of the layout still receives the event unless infoWindow consumed it.
		return ret || super.dispatchTouchEvent(ev);
	}
}
