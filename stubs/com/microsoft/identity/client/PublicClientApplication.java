// Stand-in for MSAL (Microsoft Authentication Library), whose sign-in needs an Azure AD app registration and Microsoft's servers, which this build cannot reach.
// Sign-in is local: the interactive sign-in succeeds at once (on the main thread) for the login
// hint's user, or "user@localhost" without one, with a fresh token valid for an hour; accounts are
// kept in memory by their id, and silent sign-in gives a fresh token for a kept account.
package com.microsoft.identity.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PublicClientApplication implements IMultipleAccountPublicClientApplication {

    private static final String AUTHORITY = "https://login.microsoftonline.com/common";
    private final Map<String, IAccount> accounts = new HashMap<>();

    private PublicClientApplication() {
    }

    public static IMultipleAccountPublicClientApplication createMultipleAccountPublicClientApplication(Context context,
            int configFileResourceId) throws MsalException, InterruptedException {
        // The config resource is ignored and nothing is checked, while the real factory reads the
        // client id and redirect URI from it.
        return new PublicClientApplication();
    }

    @Override
    public void acquireToken(AcquireTokenParameters parameters) {
        String username = parameters.loginHint != null && !parameters.loginHint.isEmpty() ? parameters.loginHint
                : "user@localhost";
        String id = UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8)).toString();
        IAccount account = new IAccount() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getUsername() {
                return username;
            }

            @Override
            public String getTenantId() {
                return "common";
            }

            @Override
            public String getAuthority() {
                return AUTHORITY;
            }
        };
        synchronized (accounts) {
            accounts.put(id, account);
        }
        IAuthenticationResult result = resultFor(account);
        // No sign-in screen and no network call, so onError and onCancel are never called here, as
        // they can be in a real sign-in.
        new Handler(Looper.getMainLooper()).post(() -> parameters.callback.onSuccess(result));
    }

    @Override
    public IAuthenticationResult acquireTokenSilent(AcquireTokenSilentParameters parameters)
            throws MsalException, InterruptedException {
        if (getAccount(parameters.account.getId()) == null) {
            throw new MsalException("no_account_found", "The account is not signed in.");
        }
        return resultFor(parameters.account);
    }

    @Override
    public IAccount getAccount(String identifier) {
        synchronized (accounts) {
            return accounts.get(identifier);
        }
    }

    @Override
    public boolean removeAccount(IAccount account) {
        synchronized (accounts) {
            return accounts.remove(account.getId()) != null;
        }
    }

    private static IAuthenticationResult resultFor(IAccount account) {
        // A random UUID made on the device, whereas the real access token is issued by the server.
        String token = UUID.randomUUID().toString();
        Date expiresOn = new Date(System.currentTimeMillis() + 3600_000L);
        return new IAuthenticationResult() {
            @Override
            public String getAccessToken() {
                return token;
            }

            @Override
            public Date getExpiresOn() {
                return expiresOn;
            }

            @Override
            public IAccount getAccount() {
                return account;
            }
        };
    }
}
