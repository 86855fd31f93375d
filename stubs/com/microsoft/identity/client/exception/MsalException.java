// Stand-in for MSAL (Microsoft Authentication Library), whose sign-in needs an Azure AD app registration and Microsoft's servers, which this build cannot reach.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {

    public MsalException(String errorCode, String message) {
        // The code is folded into the message text, while the real class keeps it apart for
        // getErrorCode.
        super(errorCode + ": " + message);
    }
}
