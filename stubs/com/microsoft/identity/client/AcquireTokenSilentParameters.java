// Stand-in for MSAL (Microsoft Authentication Library), whose sign-in needs an Azure AD app registration and Microsoft's servers, which this build cannot reach.
package com.microsoft.identity.client;

import java.util.List;

public class AcquireTokenSilentParameters {

    public static class Builder {
        private IAccount account;

        public Builder forAccount(IAccount account) {
            this.account = account;
            return this;
        }

        /**
         * Authority and scopes are ignored here; the real request sends both to the token service.
         */
        public Builder fromAuthority(String authority) {
            return this;
        }

        public Builder withScopes(List<String> scopes) {
            return this;
        }

        public AcquireTokenSilentParameters build() {
            return new AcquireTokenSilentParameters(account);
        }
    }

    final IAccount account;

    private AcquireTokenSilentParameters(IAccount account) {
        this.account = account;
    }
}
