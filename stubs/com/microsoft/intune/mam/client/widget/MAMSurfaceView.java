// Stand-in for the Microsoft Intune MAM SDK, which no registry serves (Microsoft ships it only as an AAR download) and whose device management needs the Company Portal app.
// A plain Android SurfaceView.
package com.microsoft.intune.mam.client.widget;

import android.content.Context;
import android.view.SurfaceView;

public class MAMSurfaceView extends SurfaceView {

    public MAMSurfaceView(Context context) {
        super(context);
    }
}
