// Stand-in for Google Sign-In (play-services-auth), whose account sign-in runs inside the Google Play services app; there is no signed-in account and no permission is granted.
package com.google.android.gms.auth.api.signin;

/**
 * Declares none of the real interface's methods, such as getImpliedScopes.
 */
public interface GoogleSignInOptionsExtension {
}
