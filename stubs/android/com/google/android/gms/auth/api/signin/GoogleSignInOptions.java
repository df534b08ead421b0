// Stand-in for Google Play services' GoogleSignInOptions (play-services-auth): keeps what was asked
// for (e-mail, scopes, server client id); the stand-in sign-in does not depend on it.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, new ArrayList<Scope>(), null);

    private final boolean email;
    private final List<Scope> scopes;
    private final String serverClientId;

    private GoogleSignInOptions(boolean email, List<Scope> scopes, String serverClientId) {
        this.email = email;
        this.scopes = scopes;
        this.serverClientId = serverClientId;
    }

    public static class Builder {
        private boolean email;
        private final List<Scope> scopes = new ArrayList<>();
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            email = options.email;
            scopes.addAll(options.scopes);
            serverClientId = options.serverClientId;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            scopes.addAll(Arrays.asList(more));
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, scopes, serverClientId);
        }
    }
}
