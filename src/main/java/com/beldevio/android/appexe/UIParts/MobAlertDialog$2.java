package com.beldevio.android.appexe.UIParts;

import android.content.DialogInterface;

import com.beldevio.android.appexe.utils.LogUtil;

class MobAlertDialog$2 implements DialogInterface.OnClickListener {
    MobAlertDialog dialog ;
    /**
     * Sets result 0 so that the negative actions run. The log still reads the positive list's
     * count, so that list must be non-null.
     */
    public void onClick(DialogInterface dialogInterface, int which)
    {
        dialog.setResult(0);
        LogUtil.debug("labelview", "dialog BUTTON_NEGATIVE called!! on click ok : "+dialog.getPositiveAction().size()+" which : "+which);
        dialogInterface.dismiss();

        dialog.runAction();
    }

}
