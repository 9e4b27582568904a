// Stand-in for Google's sign-in (play-services-auth), which needs Google Play services on a
// device: it hands out an authorization client that grants a token.
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    private Identity() {}

    /**
     * Ignores the context, which Play services binds the client to.
     */
    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new AuthorizationClient();
    }
}
