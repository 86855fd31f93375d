// Stand-in for MSAL (Microsoft Authentication Library), whose sign-in needs an Azure AD app registration and Microsoft's servers, which this build cannot reach.
package com.microsoft.identity.client;

import android.app.Activity;

import java.util.List;

public class AcquireTokenParameters {

    public static class Builder {
        private String loginHint;
        private AuthenticationCallback callback;

        /**
         * Activity and scopes are dropped here; the real builder keeps them to open the sign-in
         * screen and to request the token's scopes.
         */
        public Builder startAuthorizationFromActivity(Activity activity) {
            return this;
        }

        public Builder withScopes(List<String> scopes) {
            return this;
        }

        public Builder withLoginHint(String loginHint) {
            this.loginHint = loginHint;
            return this;
        }

        public Builder withCallback(AuthenticationCallback callback) {
            this.callback = callback;
            return this;
        }

        public AcquireTokenParameters build() {
            return new AcquireTokenParameters(this);
        }
    }

    final String loginHint;
    final AuthenticationCallback callback;

    private AcquireTokenParameters(Builder builder) {
        loginHint = builder.loginHint;
        callback = builder.callback;
    }
}
