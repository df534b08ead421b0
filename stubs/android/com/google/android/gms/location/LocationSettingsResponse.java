// Stand-in for Google Play services' LocationSettingsResponse (play-services-location): the answer of
// a passed settings check; it carries nothing here.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
