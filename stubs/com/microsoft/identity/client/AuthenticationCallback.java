// Stand-in for MSAL (Microsoft Authentication Library), whose sign-in needs an Azure AD app registration and Microsoft's servers, which this build cannot reach.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {

    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
