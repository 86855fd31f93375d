package com.beldevio.android.appexe.UIParts;

import android.content.DialogInterface;

import com.beldevio.android.appexe.utils.LogUtil;

class MobAlertDialog$1 implements DialogInterface.OnClickListener {
    MobAlertDialog dialog;

    /**
     * Sets result 1, dismisses, then runs the positive actions. The log line needs
     * getPositiveAction() to be non-null.
     */
    public void onClick(DialogInterface dialogInterface, int which)
    {
        dialog.setResult(1);
        LogUtil.debug("labelview", "dialog BUTTON_NEUTRAL called!! on click ok : "+dialog.getPositiveAction().size()+" which : "+which);
        dialogInterface.dismiss();

        dialog.runAction();
    }

}
