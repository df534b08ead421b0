// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): a data message; the public
// constructor lets a test deliver one; it comes from no sender (getFrom is null).
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) { this.data = data; }

    public String getFrom() { return null; }

    public Map<String, String> getData() { return data; }
}
