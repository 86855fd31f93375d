// Stand-in for the Microsoft Intune MAM SDK, which no registry serves (Microsoft ships it only as an AAR download) and whose device management needs the Company Portal app.
package com.microsoft.intune.mam.client.notification;

import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

public interface MAMNotificationReceiverRegistry {

    void registerReceiver(MAMNotificationReceiver receiver, MAMNotificationType type);
}
