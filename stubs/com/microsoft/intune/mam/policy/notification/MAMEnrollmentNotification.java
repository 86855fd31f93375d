// Stand-in for the Microsoft Intune MAM SDK, which no registry serves (Microsoft ships it only as an AAR download) and whose device management needs the Company Portal app.
package com.microsoft.intune.mam.policy.notification;

import com.microsoft.intune.mam.policy.MAMEnrollmentManager;

public interface MAMEnrollmentNotification extends MAMNotification {

    MAMEnrollmentManager.Result getEnrollmentResult();
}
