package com.beldevio.android.appexe.core;

import android.content.DialogInterface;

class GarminApiIntegration$4
implements DialogInterface.OnClickListener {
    /**
     * Only dismisses the dialog; no other action is taken.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
