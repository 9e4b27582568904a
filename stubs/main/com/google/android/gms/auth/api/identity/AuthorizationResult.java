// Stand-in for Google's sign-in: a granted authorization carrying its access token.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public class AuthorizationResult {
    final String token;

    AuthorizationResult(String token) {
        this.token = token;
    }

    /**
     * Always false; Play services gives true while user consent is still needed.
     */
    public boolean hasResolution() {
        return false;
    }

    public PendingIntent getPendingIntent() {
        return null;
    }

    public String getAccessToken() {
        return token;
    }
}
