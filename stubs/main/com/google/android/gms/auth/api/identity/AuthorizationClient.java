// Stand-in for Google's sign-in: every authorization is granted at once with a fresh access
// token and needs no resolution.
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class AuthorizationClient {
    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        return Tasks.forResult(new AuthorizationResult("stand-in-" + UUID.randomUUID()));
    }

    /**
     * Ignores the intent; Play services reads the result from it.
     */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
        return new AuthorizationResult("stand-in-" + UUID.randomUUID());
    }
}
