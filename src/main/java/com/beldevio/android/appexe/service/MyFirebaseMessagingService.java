/*
 * Receives Firebase push traffic. Data messages that carry "title" and "body" become a system
 * notification that opens AppExeMain. Each new registration token is stored in the "CommSettings"
 * preferences, and then a status query is sent through CommMgr. When AppMgr reports push enabled,
 * a token refresh also registers a local receiver; it subscribes to the "global" topic when the
 * "registrationComplete" broadcast sent at the end of onNewToken arrives. The notification channel
 * is rebuilt on every notification, and the static channelCreated flag records that one has been
 * registered in this process.
 */
package com.beldevio.android.appexe.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.microsoft.intune.mam.client.app.MAMNotificationManagement;
import com.microsoft.intune.mam.client.app.MAMPendingIntent;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.utils.AppUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import org.json.JSONObject;

/**
 * @Class MyFirebaseMessagingService
 * @Description This class is responsible to  receive notifications from Firebase service
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private final static String logTag = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * Holds the channel built by the most recent showNotification call; it is replaced on every
     * call.
     */
    NotificationChannel notificationChannel;
    /**
     * Public and static, so it is shared across instances; it is only ever set to true, after the
     * channel is registered.
     */
    public static boolean channelCreated = false;
    /**
     * Assigned in onNewToken only when push is enabled; each token refresh builds and registers a
     * new receiver.
     */
    private BroadcastReceiver pushReceiver;
    /**
     * Method to show notification
     * @param body
     * @param title
     */
    private void showNotification(String body,String title) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create the NotificationChannel
        String id = "2123454";
        CharSequence name = "checkNotifications";
        String description = "AppExe";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // The id literal is repeated in setChannelId in both branches below; they must match for
        // the notification to land on this channel with its vibration and light settings.
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        notificationChannel = mChannel;
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        notificationChannel.enableVibration(true);
        notificationChannel.enableLights(true);
        notificationChannel.setDescription(description);
        notificationManager.createNotificationChannel(notificationChannel);

        channelCreated = true;

        NotificationCompat.Builder notificationBuilder;
        // The two branches differ only in the "NotificationCheck" extra, which is set when the app
        // is in the foreground; CLEAR_TOP with SINGLE_TOP brings an existing AppExeMain to the top
        // instead of stacking a new one.
        if (!AppUtils.isAppInBackground(getApplicationContext())) {
            Intent intent = new Intent(this, AppExeMain.class);
            intent.putExtra("NotificationCheck", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With FLAG_ONE_SHOT the pending intent can launch the activity only once.
            PendingIntent pendingIntent = MAMPendingIntent.getActivity(this, 1410 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            notificationBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setChannelId("2123454");
        } else {
            Intent intent = new Intent(this, AppExeMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = MAMPendingIntent.getActivity(this, 1410 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            notificationBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setChannelId("2123454")
                    .setContentIntent(pendingIntent);
        }

        notificationBuilder.setColor(getApplicationContext().getResources().getColor(R.color.viewfinder_laser));
        notificationBuilder.setSmallIcon(R.drawable.icon_noti);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher));
        // Posting under the fixed id 1410 replaces any notification already shown with that id, so
        // at most one of these is visible at a time.
        MAMNotificationManagement.notify(notificationManager, 1410 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Method to update the push notification token to server
     *
     * @param token
     */
    private void sendRegistrationToServer(String token) {
        LogUtil.debug(logTag, "sendRegistrationToServer");
        RemoteActionsCallback callback = new InstanceIdCallback();
        // The reply goes to InstanceIdCallback, which ignores it, so this only triggers the query.
        CommMgr.getInstance().queryStatus(callback);
    }

    /**
     * Method to save push token to shared preference
     * @param token
     */
    private void saveTokenToPrefs(String token) {
        SharedPreferences sharedPreferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("pushnoti", token);
        // commit writes synchronously on the calling thread, so the token is stored before the
        // server query is sent.
        editor.commit();
    }

    /**
     * Method to notify listeners that a message has arrived on a particular topic.
     *
     * @param remoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogUtil.debug(logTag, "From: " + remoteMessage.getFrom());
        // Nothing is shown when the map from getData() is empty.
        if (remoteMessage.getData().size() > 0) {
            try {
                // The data map's keys become JSON fields; a missing "body" or "title" makes
                // getString throw, which is caught and logged, so no notification appears.
                JSONObject jsonObject = new JSONObject(remoteMessage.getData());
                showNotification(jsonObject.getString("body"),jsonObject.getString("title"));
            } catch (Exception e) {
                LogUtil.debug(logTag, "Exception: "+e.getMessage());
            }
        }
    }

    /**
     * Method that is used to handle changes on the token
     *
     * @param token
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        LogUtil.debug("NEW_TOKEN", "new token received");
        // A failure while saving skips the server query too, and any exception here is swallowed
        // so the rest of onNewToken still runs.
        try{
            saveTokenToPrefs(token);
            sendRegistrationToServer(token);
        }catch(Exception e){
        }
        if (AppMgr.getInstance().isPushNotificationEnabled()) {
            // Registered with LocalBroadcastManager, so it only sees broadcasts sent within this
            // app's process.
            pushReceiver = new MAMBroadcastReceiver() {
                @Override
                public void onMAMReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("registrationComplete")) {
                        // The subscription to "global" is made only through this receiver, so with
                        // push disabled no subscription happens here.
                        FirebaseMessaging.getInstance().subscribeToTopic("global");
                    } else if (intent.getAction().equals("pushNotification")) {
                        String message = intent.getStringExtra("message");
                    }
                }
            };
            IntentFilter pushFilter = new IntentFilter("pushNotification");
            pushFilter.addAction("registrationComplete");
            LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,pushFilter);
            AppUtils.cancelNotifications(getApplicationContext());
        }
        // This goes out after pushReceiver is registered, so pushReceiver gets this particular
        // broadcast when push is enabled.
        Intent registrationComplete = new Intent("registrationComplete");
        // The token travels as the "token" extra; the receiver above checks only the action.
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
