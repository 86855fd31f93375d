/*
 * The same listener can be pointed at a different dialog by reassigning the field.
 */
package com.beldevio.android.appexe.core;

import android.app.Dialog;
import android.view.View;

/**
 * Dismisses the dialog held in the field; the field must be set first.
 */
class LocationDialogDismissListener
implements View.OnClickListener {
    Dialog dialog;

    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
