/*
 * Plays the device's default notification sound each time a broadcast is delivered to this
 * receiver.
 */
package com.beldevio.android.appexe.service;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.beldevio.android.appexe.utils.LogUtil;

public class NotificationReceiver extends MAMBroadcastReceiver{


    public void  playNotificationSound(Context context){

        try {

            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // getRingtone returns null when no ringtone can be resolved; the resulting exception,
            // like any playback error, is caught and logged.
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();


        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }


    @Override
    public void onMAMReceive(Context context, Intent intent) {

        // Here you can play alert sound
       this.playNotificationSound(context);


    }

}
