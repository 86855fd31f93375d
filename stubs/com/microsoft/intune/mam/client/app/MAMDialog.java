// Stand-in for the Microsoft Intune MAM SDK, which no registry serves (Microsoft ships it only as an AAR download) and whose device management needs the Company Portal app.
// A plain Android Dialog.
package com.microsoft.intune.mam.client.app;

import android.app.Dialog;
import android.content.Context;

public class MAMDialog extends Dialog {

    public MAMDialog(Context context) {
        super(context);
    }

    public MAMDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
