// Stand-in for Google Play services' GoogleSignInApi (play-services-auth). The sign-in intent points
// at nothing real (a test returns a result for it); signing out does nothing, as nothing is kept.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public void signOut(GoogleApiClient client) {
    }
}
