// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging): a plain Service
// base; no push arrives here. A test delivers a message by calling onMessageReceived(new RemoteMessage(data))
// on the service (e.g. one made with Robolectric.setupService). A new token is handed to the app's service
// (the one answering MESSAGING_EVENT) by deliverNewToken, which the FirebaseInitProvider stand-in calls at start.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public static void deliverNewToken(Context context, String token) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(event, 0);
        if (info == null) return;
        try {
            // A new instance made by reflection, with no onCreate, receives the token; the real
            // SDK starts the registered service and calls onNewToken on it.
            FirebaseMessagingService service = (FirebaseMessagingService) context.getClassLoader().loadClass(info.serviceInfo.name).newInstance();
            service.attachBaseContext(context);
            service.onNewToken(token);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
