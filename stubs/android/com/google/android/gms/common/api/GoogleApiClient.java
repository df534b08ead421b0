// Stand-in for Google Play services' GoogleApiClient (play-services-base). There is no Play services
// app to connect to: the client counts as connected once built with enableAutoManage, and
// disconnect() clears that.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    private boolean connected;

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public boolean isConnected() { return connected; }

    public void disconnect() { connected = false; }

    public static class Builder {
        private boolean autoManage;

        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManage = true;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) { return this; }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient();
            // Connected at once when auto-managed; the real client connects only later, from the
            // activity's onStart, and otherwise waits for connect().
            client.connected = autoManage;
            return client;
        }
    }
}
