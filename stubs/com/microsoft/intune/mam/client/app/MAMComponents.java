// Stand-in for the Microsoft Intune MAM SDK, which no registry serves (Microsoft ships it only as an AAR download) and whose device management needs the Company Portal app.
// Gives the enrollment manager, the compliance manager and the notification registry. Registrations
// are accepted; an account registered for MAM is answered with an enrollment result of
// COMPANY_PORTAL_REQUIRED, so the app stays not enrolled.
package com.microsoft.intune.mam.client.app;

import com.microsoft.intune.mam.client.notification.MAMNotificationReceiver;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.MAMComplianceManager;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.microsoft.intune.mam.policy.MAMServiceAuthenticationCallback;
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

import java.util.ArrayList;
import java.util.List;

public final class MAMComponents {

    private static final List<MAMNotificationReceiver> enrollmentReceivers = new ArrayList<>();

    private static final MAMEnrollmentManager enrollmentManager = new MAMEnrollmentManager() {
        @Override
        public void registerAuthenticationCallback(MAMServiceAuthenticationCallback callback) {
        }

        @Override
        public void registerAccountForMAM(String upn, String aadId, String tenantId, String authority) {
            MAMEnrollmentNotification result = new MAMEnrollmentNotification() {
                @Override
                public MAMEnrollmentManager.Result getEnrollmentResult() {
                    return MAMEnrollmentManager.Result.COMPANY_PORTAL_REQUIRED;
                }

                @Override
                public MAMNotificationType getType() {
                    return MAMNotificationType.MAM_ENROLLMENT_RESULT;
                }
            };
            // Receivers are told at once on the caller's thread, before registerAccountForMAM
            // returns, whereas the real SDK reports the enrollment result later.
            for (MAMNotificationReceiver receiver : new ArrayList<>(enrollmentReceivers)) {
                receiver.onReceive(result);
            }
        }

        @Override
        public void unregisterAccountForMAM(String upn) {
        }
    };

    /**
     * Does nothing, so no compliance result ever reaches a receiver; the real manager starts the
     * compliance flow for the account.
     */
    private static final MAMComplianceManager complianceManager = (upn, aadId, tenantId, authority, showUX) -> {
    };

    private static final MAMNotificationReceiverRegistry notificationRegistry = new MAMNotificationReceiverRegistry() {
        @Override
        public void registerReceiver(MAMNotificationReceiver receiver, MAMNotificationType type) {
            // Receivers registered for any other notification type are dropped and never called.
            if (type == MAMNotificationType.MAM_ENROLLMENT_RESULT) {
                enrollmentReceivers.add(receiver);
            }
        }
    };

    private MAMComponents() {
    }

    public static <T> T get(Class<T> componentClass) {
        if (componentClass == MAMEnrollmentManager.class) {
            return componentClass.cast(enrollmentManager);
        }
        if (componentClass == MAMComplianceManager.class) {
            return componentClass.cast(complianceManager);
        }
        if (componentClass == MAMNotificationReceiverRegistry.class) {
            return componentClass.cast(notificationRegistry);
        }
        return null;
    }
}
