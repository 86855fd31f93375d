package com.beldevio.android.appexe.UIParts;

import android.content.DialogInterface;

class MobAlertDialog$3 implements DialogInterface.OnClickListener {
	MobAlertDialog dialog;
	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialog.setResult(1);
		dialog.dismiss();
	}
}
