// Stand-in for Google Play services' GoogleSignIn (play-services-auth). No Google account exists here:
// the sign-in result answers with the account named by testAccountEmail (a test sets it), and without
// one it fails as cancelled (ApiException CANCELED).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /** Test hook: the e-mail of the Google account that the next sign-in returns; null = cancelled. */
    public static String testAccountEmail;

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // The intent is not read here; the real call takes the account or the failure from it.
        if (testAccountEmail == null) return Task.forException(new ApiException(CommonStatusCodes.CANCELED));
        return Task.forResult(new GoogleSignInAccount(testAccountEmail));
    }
}
