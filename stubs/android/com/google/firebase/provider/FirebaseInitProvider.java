// Stand-in for Firebase's FirebaseInitProvider (firebase-common), the content provider through which Firebase
// starts with the app. As the real SDK does for a new instance-id token, it hands the token to the app's
// messaging service (onNewToken), so the token is there before any screen reads it.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseInitProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // This runs at each process start with a fresh token, so onNewToken fires on every launch;
        // the real SDK fires it only when the token changes.
        FirebaseMessagingService.deliverNewToken(getContext(), FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
