/*
 * A broadcast receiver for one alarm firing: every broadcast it receives, whatever its intent
 * holds, runs the app timer manager's alarm once.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.Intent;

import com.beldevio.android.appexe.core.AppMgr;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

public class OneShotAlarm extends MAMBroadcastReceiver {

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        AppMgr.getInstance().timerManager.runAlarm();
    }
}
