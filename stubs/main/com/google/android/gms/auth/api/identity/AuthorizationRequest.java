// Stand-in for Google's sign-in: a request for the scopes the app names.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public class AuthorizationRequest {
    final List<Scope> scopes;

    AuthorizationRequest(List<Scope> scopes) {
        this.scopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        List<Scope> scopes;

        /**
         * Keeps null or empty scopes, unlike Play services, which rejects them.
         */
        public Builder setRequestedScopes(List<Scope> scopes) {
            this.scopes = scopes;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(scopes);
        }
    }
}
