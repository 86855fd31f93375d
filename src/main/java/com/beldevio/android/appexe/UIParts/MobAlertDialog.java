package com.beldevio.android.appexe.UIParts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.utils.LogUtil;

import model.ActionList;

/**
 * Custom Android Alert Dialog
 *
 */
@SuppressWarnings("deprecation")
public class MobAlertDialog extends AlertDialog{
    private ActionList positiveAction = null;
    private ActionList negativeAction = null;
    private int result;

    /**
     * Short Load Function configuring only message and title
     * @param mContext System Context
     * @param title Title to be displayed
     * @param message Message to be displayed
     */
    public MobAlertDialog(Context mContext, String title, String message) {
        super(mContext);
        setMessage(message);
        setTitle(title);
        // The neutral OK button cancels the dialog: any cancel listener runs, then the dialog is
        // dismissed.
        this.setButton(BUTTON_NEUTRAL, "OK", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
    }

    /**
     * Creates the dialog with a single OK button that dismisses it.
     * @param mContext System Context
     * @param title Title to be displayed
     * @param message Message to be displayed
     * @param map not used
     * @param page not used
     * @param uiData not used
     */
    public MobAlertDialog(Context mContext, String title, String message,MobMap2 map,String page,String uiData) {
        // map, page and uiData are ignored. The positive OK button only dismisses the dialog and
        // runs no actions.
        super(mContext);
        setMessage(message);
        setTitle(title);
        setButton(BUTTON_POSITIVE, "OK", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
    }

    ActionList getPositiveAction()
    {
        return positiveAction;
    }

    /**
     * The result must be set before runAction is called, because runAction picks the action list
     * from it.
     */
    void setResult(int result)
    {
        this.result = result;
    }

    /**
     * Runs the positive actions when the result is 1, otherwise the negative ones.
     */
    void runAction()
    {
        // A result of 1 selects the positive actions; any other value, including the default 0,
        // selects the negative ones. If the chosen list is null, nothing runs.
        if(result == 1)
        {
            if(positiveAction == null)
            {
                return;
            }
            ActionMgr.getInstance().runActions(positiveAction, 2);
        }
        else
        {
            if(negativeAction == null)
            {
                return;
            }

            ActionMgr.getInstance().runActions(negativeAction, 2);
        }
    }

    static class ConfirmRunListener implements DialogInterface.OnClickListener {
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

    static class CancelRunListener implements DialogInterface.OnClickListener {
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

    static class ConfirmDismissListener implements DialogInterface.OnClickListener {
        MobAlertDialog dialog;
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            dialog.setResult(1);
            dialog.dismiss();
        }
    }

    static class DismissRunPositiveListener implements DialogInterface.OnClickListener {
        MobAlertDialog dialog;

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            if(dialog.getPositiveAction() != null){

                ActionMgr.getInstance().runActions(dialog.getPositiveAction(), 2);
            }
        }
    }
}
