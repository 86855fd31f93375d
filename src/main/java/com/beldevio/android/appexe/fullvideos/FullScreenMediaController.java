/*
 * Adds a 50 by 50 icon to the right side of the standard media controller. Each tap reads the
 * hosting activity's orientation and passes whether it is not portrait to the FullScreenListener,
 * which decides what going full screen means.
 */
package com.beldevio.android.appexe.fullvideos;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;

/**
 * MediaController that displays a button for toggling full-screen.
 */
public class FullScreenMediaController extends MediaController {

    private Context context;

    private ImageView toggleButton;
    private String fullScreenIndicator;
    private FullScreenListener listener;
    private Integer iconResId;

    /**
     * context must be an Activity, because orientation and the intent are read through casts.
     * resId must be non-null, as it is unboxed when the icon is set.
     */
    public FullScreenMediaController(final Context context, FullScreenListener listener, Integer resId) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.iconResId = resId;
    }
    private int getOrientation() {
        int orientation = ((Activity)context).getResources().getConfiguration().orientation;
        System.out.println("FullScreenMediaController.getOrientation orientation "+orientation);
        return orientation;
    }

    @Override
    public void setAnchorView(View view) {
        // The button is built here rather than in the constructor, so a new one is added on each
        // call. It gets a white background, right and vertically centred gravity and 30 pixel
        // margins.
        super.setAnchorView(view);

        // Image button for toggling fullscreen
        setBackgroundColor(Color.parseColor("#FFFFFF"));
        toggleButton = new ImageView(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(50,50);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        params.rightMargin = 30;
        params.bottomMargin=30;
        addView(toggleButton,params);
        fullScreenIndicator = ((Activity)getContext()).getIntent().getStringExtra("fullScreenInd");
        toggleButton.setImageResource(iconResId);

        toggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                int orientation = getOrientation();
                listener.onToggle(orientation != Configuration.ORIENTATION_PORTRAIT);
                return;
            }
        });

    }

    public interface FullScreenListener {
        void onToggle(boolean fullScreen);
    }

}
