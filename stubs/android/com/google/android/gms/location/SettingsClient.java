// Stand-in for Google Play services' SettingsClient (play-services-location). The check succeeds when
// LocationManager's GPS provider is enabled, and otherwise fails with a ResolvableApiException whose
// resolution opens the system location settings.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final LocationManager manager;

    SettingsClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        // The returned task is already complete, while the real settings check completes
        // asynchronously.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return Task.forResult(new LocationSettingsResponse());
        return Task.forException(new ResolvableApiException());
    }
}
