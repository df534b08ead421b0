// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): a data message; the public
// constructor lets a test deliver one.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.from = null;
        this.data = data;
    }

    public String getFrom() { return from; }

    public Map<String, String> getData() { return data; }
}
