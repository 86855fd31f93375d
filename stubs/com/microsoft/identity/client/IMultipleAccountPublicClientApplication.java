// Stand-in for MSAL (Microsoft Authentication Library), whose sign-in needs an Azure AD app registration and Microsoft's servers, which this build cannot reach.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IMultipleAccountPublicClientApplication {

    void acquireToken(AcquireTokenParameters parameters);

    IAuthenticationResult acquireTokenSilent(AcquireTokenSilentParameters parameters)
            throws MsalException, InterruptedException;

    IAccount getAccount(String identifier) throws MsalException, InterruptedException;

    boolean removeAccount(IAccount account) throws MsalException, InterruptedException;
}
