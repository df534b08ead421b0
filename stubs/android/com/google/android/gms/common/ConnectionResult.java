// Stand-in for Google Play services' ConnectionResult (play-services-base). The stand-in
// GoogleApiClient never fails to connect, so none is ever handed out here.
package com.google.android.gms.common;

public class ConnectionResult {
}
