// Stand-in for the Microsoft Intune MAM SDK, which no registry serves (Microsoft ships it only as an AAR download) and whose device management needs the Company Portal app.
package com.microsoft.intune.mam.policy;

public interface MAMComplianceManager {

    void remediateCompliance(String upn, String aadId, String tenantId, String authority, boolean showUX);
}
