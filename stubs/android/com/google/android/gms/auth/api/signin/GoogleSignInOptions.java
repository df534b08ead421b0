// Stand-in for Google Play services' GoogleSignInOptions (play-services-auth): takes what is asked for
// (e-mail, scopes, server client id) and keeps none of it; the stand-in sign-in does not depend on it.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() { return this; }

        public Builder requestScopes(Scope scope, Scope... more) { return this; }

        public Builder requestIdToken(String serverClientId) { return this; }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(); }
    }
}
