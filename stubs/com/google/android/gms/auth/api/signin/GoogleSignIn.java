// Stand-in for Google Sign-In (play-services-auth), whose account sign-in runs inside the Google Play services app; there is no signed-in account and no permission is granted.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getAccountForExtension(Context context, GoogleSignInOptionsExtension extension) {
        return new GoogleSignInAccount();
    }

    public static boolean hasPermissions(GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
        return false;
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account,
            GoogleSignInOptionsExtension extension) {
        // Only logs; the real call opens a consent screen whose result reaches onActivityResult.
        Log.i("GoogleSignIn", "requestPermissions: Google Sign-In is not available");
    }
}
