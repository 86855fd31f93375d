// Stand-in for MSAL (Microsoft Authentication Library); its sign-in needs an Azure AD app registration and the broker, which this build has no part in, so only the types the code names are here.
package com.microsoft.identity.client.exception;

public class MsalUserCancelException extends MsalException {

    public MsalUserCancelException() {
        super("user_cancelled", "User cancelled the flow.");
    }
}
