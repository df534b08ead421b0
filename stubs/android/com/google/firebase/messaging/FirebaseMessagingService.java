// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging): a plain Service
// base; no push arrives here. A test delivers a message by calling onMessageReceived(new RemoteMessage(data))
// on the service (e.g. one made with Robolectric.setupService).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
