// Stand-in for MSAL (Microsoft Authentication Library), whose sign-in needs an Azure AD app registration and Microsoft's servers, which this build cannot reach.
package com.microsoft.identity.client.exception;

public class MsalIntuneAppProtectionPolicyRequiredException extends MsalException {

    private final String accountUpn;
    private final String accountUserId;
    private final String tenantId;
    private final String authorityUrl;

    public MsalIntuneAppProtectionPolicyRequiredException(String accountUpn, String accountUserId, String tenantId,
            String authorityUrl) {
        super("protection_policy_required", "An Intune app protection policy is required.");
        this.accountUpn = accountUpn;
        this.accountUserId = accountUserId;
        this.tenantId = tenantId;
        this.authorityUrl = authorityUrl;
    }

    public String getAccountUpn() {
        return accountUpn;
    }

    public String getAccountUserId() {
        return accountUserId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAuthorityUrl() {
        return authorityUrl;
    }
}
