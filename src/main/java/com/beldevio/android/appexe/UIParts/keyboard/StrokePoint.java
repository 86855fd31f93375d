/*
 * Holds a touch position and its pressure; @Expose marks all three fields for Gson when exposure
 * filtering is turned on.
 */
package com.beldevio.android.appexe.UIParts.keyboard;

import com.google.gson.annotations.Expose;

/** One point of a handwriting stroke. */
public class StrokePoint {
    @Expose
    public float x;
    @Expose
    public float y;
    @Expose
    public float pressure;

    public StrokePoint(float x, float y, float pressure) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
    }
}
