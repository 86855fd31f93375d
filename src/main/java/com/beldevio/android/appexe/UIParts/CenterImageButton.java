/*
 * Toggle button that paints an optional drawable centred over its normal rendering, shrinking the
 * drawable to fit but never enlarging it.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class CenterImageButton extends ToggleButton {

    private Drawable image;

    public CenterImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 100x50 button and a 200x40 image give scale min(0.5, 1.25) = 0.5, so the
        // image is drawn 100x20. paddingv = (50-20)*0.5+0.5 = 15 and paddingh = 0, giving bounds
        // (0,15,100,35). The +0.5 rounds each half-gap to the nearest pixel.
        if (image != null) {
            // Copying the button's drawable state lets a stateful drawable follow the checked and
            // pressed states.
            image.setState(this.getDrawableState());
            float scale;
            int intrinsicHeight = image.getIntrinsicHeight();
            int intrinsicWidth = image.getIntrinsicWidth();

            int width = this.getWidth();
            int height = this.getHeight();

            if ((intrinsicWidth > width) || (intrinsicHeight > height))
                scale = Math.min(((float) width / (float) intrinsicWidth), ((float) height / (float) intrinsicHeight));
            else scale = 1.0f;

            int paddingv = (int) ((height - intrinsicHeight * scale) * 0.5f + 0.5f);
            int paddingh = (int) ((width - intrinsicWidth * scale) * 0.5f + 0.5f);

            this.image.setBounds(paddingh, paddingv, width - paddingh, height - paddingv);
            this.image.draw(canvas);
        }
    }

    public void setImage(Drawable image) {
        this.image = image;
    }
}
