/*
 * Connection-failure listener for the Google API client that ignores every failed connection
 * result.
 */
package com.bravolor.ui.activities.auth

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient

object NoOpConnectionListener : GoogleApiClient.OnConnectionFailedListener {
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // nothing to do
    }
}
