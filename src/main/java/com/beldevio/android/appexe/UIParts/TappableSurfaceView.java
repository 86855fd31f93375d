/*
 * A surface view that turns finger-up touches into tap notifications. onTouchEvent forwards every
 * ACTION_UP straight to the listener's onSingleTapUp, which calls each registered TapListener in
 * the order added. No GestureDetector is ever created, so any up event counts as a tap, including
 * the end of a drag or a long press.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.microsoft.intune.mam.client.widget.MAMSurfaceView;

import java.util.ArrayList;

public class TappableSurfaceView extends MAMSurfaceView {
    /**
     * Duplicates are allowed, and removal drops the first match. Adding or removing a listener
     * from inside onTap throws ConcurrentModificationException during the loop.
     */
    private ArrayList<TapListener> listeners = new ArrayList<>();
    private GestureDetector.SimpleOnGestureListener tapDetector = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            for (TapListener tl : listeners)
                tl.onTap(e);

            return true;
        }
    };

    public TappableSurfaceView(Context context) {
        super(context);
    }

    /**
     * Listen to tap events on the SurfaceView.
     */
    public static interface TapListener {

        /**
         * Receives the raw ACTION_UP event, so its coordinates are where the finger lifted.
         */
        public void onTap(MotionEvent e);
    }

    public void addTapListener(TapListener listener) {
        listeners.add(listener);
    }

    public void removeTapListener(TapListener listener) {
        listeners.remove(listener);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                tapDetector.onSingleTapUp(event);
                break;
        }

        // Returning true for every action, ACTION_DOWN included, keeps the gesture coming to this
        // view so that its ACTION_UP arrives.
        return true;
    }
}
