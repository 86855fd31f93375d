// Stand-in for MSAL (Microsoft Authentication Library), whose sign-in needs an Azure AD app registration and Microsoft's servers, which this build cannot reach.
package com.microsoft.identity.client.exception;

public class MsalUserCancelException extends MsalException {

    public MsalUserCancelException() {
        super("user_cancelled", "User cancelled the flow.");
    }
}
