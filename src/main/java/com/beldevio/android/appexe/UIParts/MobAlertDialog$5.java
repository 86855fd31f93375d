package com.beldevio.android.appexe.UIParts;

import android.content.DialogInterface;

import com.beldevio.android.appexe.core.ActionMgr;

class MobAlertDialog$5 implements DialogInterface.OnClickListener {
	MobAlertDialog dialog;

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
		if(dialog.getPositiveAction() != null){

			ActionMgr.getInstance().runActions(dialog.getPositiveAction(), 2);
		}
	}
}
