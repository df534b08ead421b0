// Stand-in for Firebase's FirebaseInstanceId (firebase-iid). No Firebase server: the token is made once
// per process ("fcm-token-<uuid>") and handed out through an already completed Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    /**
     * A fresh token is made for each process; the real instance ID token persists across app
     * restarts.
     */
    private final String token = "fcm-token-" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    public Task<InstanceIdResult> getInstanceId() { return Task.forResult(new InstanceIdResult(token)); }
}
