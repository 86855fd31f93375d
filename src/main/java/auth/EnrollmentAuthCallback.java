/*
 * When the Intune MAM service needs a token, requests one silently through MsalAuthHelper for the
 * account's Azure AD id. A failure is logged under "INTUNE" and reported as null rather than
 * thrown.
 */
package auth;

import android.content.Context;

import com.beldevio.android.appexe.utils.LogUtil;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.intune.mam.policy.MAMServiceAuthenticationCallback;

import msal.MsalAuthHelper;

/** Gives the Intune MAM service a token for the signed-in account, silently from MSAL. */
public class EnrollmentAuthCallback implements MAMServiceAuthenticationCallback {
    private final Context context;

    public EnrollmentAuthCallback(Context context) {
        this.context = context;
    }

    /** @return the token, or null when none can be had without the user */
    @Override
    public String acquireToken(String upn, String aadId, String resourceId) {
        try {
            // The scope is the resource id plus "/.default", which asks for the resource's
            // statically granted permissions.
            return MsalAuthHelper.acquireTokenSilent(context, aadId, null,
                    new String[] {resourceId + "/.default"});
        } catch (MsalException | InterruptedException e) {
            LogUtil.error("INTUNE", "token for MAM failed", e);
            return null;
        }
    }
}
