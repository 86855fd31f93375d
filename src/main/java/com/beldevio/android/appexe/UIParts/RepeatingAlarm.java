/*
 * A broadcast receiver for repeating alarms: every broadcast shows a short "Repeat Alarm" toast
 * and then runs the app timer manager's alarm, ignoring what the intent holds.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.beldevio.android.appexe.core.AppMgr;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

public class RepeatingAlarm extends MAMBroadcastReceiver {

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        Toast.makeText(context,"Repeat Alarm" , Toast.LENGTH_SHORT).show();

        AppMgr.getInstance().timerManager.runAlarm();
    }
}
