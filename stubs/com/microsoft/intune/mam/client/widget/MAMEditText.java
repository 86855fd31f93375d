// Stand-in for the Microsoft Intune MAM SDK, which no registry serves (Microsoft ships it only as an AAR download) and whose device management needs the Company Portal app.
// A plain Android EditText.
package com.microsoft.intune.mam.client.widget;

import android.content.Context;
import android.widget.EditText;

public class MAMEditText extends EditText {

    public MAMEditText(Context context) {
        super(context);
    }
}
