// Stand-in for MSAL (Microsoft Authentication Library); its sign-in needs an Azure AD app registration and the broker, which this build has no part in, so only the types the code names are here.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {

    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
