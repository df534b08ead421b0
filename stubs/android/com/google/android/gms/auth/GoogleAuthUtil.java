// Stand-in for Google Play services' GoogleAuthUtil (play-services-auth). No Google server is asked:
// the OAuth token is "google-token:<account e-mail>", which the backend stand-in's social sign-in reads.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

public class GoogleAuthUtil {
    /**
     * This never blocks or throws here; the real call may throw and must not run on the main
     * thread.
     */
    public static String getToken(Context context, Account account, String scope) {
        return "google-token:" + account.name;
    }
}
