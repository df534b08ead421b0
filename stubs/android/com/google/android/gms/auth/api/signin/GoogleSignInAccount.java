// Stand-in for Google Play services' GoogleSignInAccount (play-services-auth): the signed-in e-mail.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String email;

    public GoogleSignInAccount(String email) { this.email = email; }

    public Account getAccount() { return new Account(email, "com.google"); }
}
