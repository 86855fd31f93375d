// Stand-in for the Microsoft Intune MAM SDK, which no registry serves (Microsoft ships it only as an AAR download) and whose device management needs the Company Portal app.
// A plain Android VideoView.
package com.microsoft.intune.mam.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class MAMVideoView extends VideoView {

    public MAMVideoView(Context context) {
        super(context);
    }

    public MAMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
