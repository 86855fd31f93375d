/*
 * Two static helpers: one reads this process's importance through ActivityManager, and the other
 * cancels notifications through NotificationManager.
 */
package com.beldevio.android.appexe.utils;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;

/** App-state helpers for the push-notification service. */
public class AppUtils {

    /** Whether no activity of this app is in the foreground. */
    public static boolean isAppInBackground(Context context) {
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        // Any importance other than IMPORTANCE_FOREGROUND counts as background, including a
        // visible but unfocused activity.
        return state.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /** Removes every notification this app shows. */
    public static void cancelNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The system service can be null, and then nothing is cancelled.
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
