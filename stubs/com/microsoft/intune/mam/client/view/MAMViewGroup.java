// Stand-in for the Microsoft Intune MAM SDK, which no registry serves (Microsoft ships it only as an AAR download) and whose device management needs the Company Portal app.
// A plain Android ViewGroup.
package com.microsoft.intune.mam.client.view;

import android.content.Context;
import android.view.ViewGroup;

public abstract class MAMViewGroup extends ViewGroup {

    public MAMViewGroup(Context context) {
        super(context);
    }
}
