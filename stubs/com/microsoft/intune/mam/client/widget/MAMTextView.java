// Stand-in for the Microsoft Intune MAM SDK, which no registry serves (Microsoft ships it only as an AAR download) and whose device management needs the Company Portal app.
// A plain Android TextView.
package com.microsoft.intune.mam.client.widget;

import android.content.Context;
import android.widget.TextView;

public class MAMTextView extends TextView {

    public MAMTextView(Context context) {
        super(context);
    }
}
