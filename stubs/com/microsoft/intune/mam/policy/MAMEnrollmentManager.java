// Stand-in for the Microsoft Intune MAM SDK, which no registry serves (Microsoft ships it only as an AAR download) and whose device management needs the Company Portal app.
package com.microsoft.intune.mam.policy;

public interface MAMEnrollmentManager {

    enum Result {
        AUTHORIZATION_NEEDED, NOT_LICENSED, ENROLLMENT_SUCCEEDED, ENROLLMENT_FAILED, WRONG_USER,
        MDM_ENFORCED, UNENROLLMENT_SUCCEEDED, UNENROLLMENT_FAILED, PENDING, COMPANY_PORTAL_REQUIRED
    }

    void registerAuthenticationCallback(MAMServiceAuthenticationCallback callback);

    void registerAccountForMAM(String upn, String aadId, String tenantId, String authority);

    void unregisterAccountForMAM(String upn);
}
