// Stand-in for Google Play services' LocationSettingsRequest (play-services-location): the requests
// whose settings are checked are taken and not kept (only the GPS provider's state is checked here).
package com.google.android.gms.location;

public class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) { return this; }

        public LocationSettingsRequest build() { return new LocationSettingsRequest(); }
    }
}
