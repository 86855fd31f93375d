/*
 * Wraps one lazily built multiple-account MSAL client, configured from the raw auth_config
 * resource, for interactive sign-in, silent token fetch and removal of an account by its aadId.
 * Every call first goes through the synchronized accessor, so the client is created once per
 * process and then shared by all three operations.
 */
package msal;

import android.app.Activity;
import android.content.Context;

import com.beldevio.android.appexe.copperpayroll.R;
import com.microsoft.identity.client.AcquireTokenParameters;
import com.microsoft.identity.client.AcquireTokenSilentParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import java.util.Arrays;

/**
 * Sign-in through MSAL with the app registration in res/raw/auth_config.json. The calls block,
 * so they run off the UI thread.
 */
public class MsalAuthHelper {
    /**
     * Built on first use and kept for the life of the process; it is only read or written inside
     * the synchronized accessor below.
     */
    private static IMultipleAccountPublicClientApplication application;

    /**
     * Synchronized so two threads arriving on first use cannot both create a client. The
     * application context is passed so the cached client is not tied to the Activity that happened
     * to call first.
     */
    private static synchronized IMultipleAccountPublicClientApplication application(Context context)
            throws MsalException, InterruptedException {
        if (application == null) {
            application = PublicClientApplication.createMultipleAccountPublicClientApplication(
                    context.getApplicationContext(), R.raw.auth_config);
        }
        return application;
    }

    /** Interactive sign-in; the result goes to the callback. loginHint may be null. */
    public static void acquireToken(Activity activity, String[] scopes, String loginHint,
                                    AuthenticationCallback callback) throws MsalException, InterruptedException {
        AcquireTokenParameters parameters = new AcquireTokenParameters.Builder()
                .startAuthorizationFromActivity(activity)
                .withScopes(Arrays.asList(scopes))
                .withLoginHint(loginHint)
                .withCallback(callback)
                .build();
        // Only starts the interactive flow: the token or the failure arrives later through the
        // callback, not as a return value.
        application(activity).acquireToken(parameters);
    }

    /**
     * A token for the account from MSAL's cache (refreshed silently when needed), or null when
     * the account is not signed in here.
     */
    public static String acquireTokenSilent(Context context, String aadId, String authority, String[] scopes)
            throws MsalException, InterruptedException {
        IMultipleAccountPublicClientApplication app = application(context);
        // An aadId with no cached account in MSAL ends here with null instead of an exception.
        IAccount account = app.getAccount(aadId);
        if (account == null) {
            return null;
        }
        AcquireTokenSilentParameters parameters = new AcquireTokenSilentParameters.Builder()
                .forAccount(account)
                .fromAuthority(authority != null ? authority : account.getAuthority())
                .withScopes(Arrays.asList(scopes))
                .build();
        // A failed silent request reaches the caller as the declared MsalException, not as a null
        // result.
        return app.acquireTokenSilent(parameters).getAccessToken();
    }

    /** Removes the account from MSAL; nothing happens when it is not signed in here. */
    public static void signOutAccount(Context context, String aadId) throws MsalException, InterruptedException {
        IMultipleAccountPublicClientApplication app = application(context);
        IAccount account = app.getAccount(aadId);
        if (account != null) {
            app.removeAccount(account);
        }
    }
}
