/*
 * Handles repeating alarm broadcasts, skipping those whose "repeat" extra doesn't match today,
 * else shows a toast and runs the alarm through the shared timer manager.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.beldevio.android.appexe.core.AppMgr;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import java.util.Calendar;

public class RepeatingAlarm extends MAMBroadcastReceiver {

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        // WeekDay and WeekEnd alarms are scheduled daily, so they stay quiet on the days they leave out.
        String repeat = intent.getStringExtra("repeat");
        // Day comes from the device's default calendar when the broadcast arrives.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean weekEnd = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        // Case is ignored, so "weekday" on Sunday returns; a missing or other value always fires.
        if(("WeekDay".equalsIgnoreCase(repeat) && weekEnd) || ("WeekEnd".equalsIgnoreCase(repeat) && !weekEnd)) {
            return;
        }
        Toast.makeText(context,"Repeat Alarm" , Toast.LENGTH_SHORT).show();

        AppMgr.getInstance().timerManager.runAlarm();
    }
}
