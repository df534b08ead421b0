// Stand-in for Google Play services' Api (play-services-base): names an API with its options type.
package com.google.android.gms.common.api;

public class Api<O> {
    public Api(String name) {
    }
}
