// Stand-in for Google Play services' Scope (play-services-basement): an OAuth scope name, which the
// stand-in sign-in does not read.
package com.google.android.gms.common.api;

public class Scope {
    public Scope(String uri) {
    }
}
