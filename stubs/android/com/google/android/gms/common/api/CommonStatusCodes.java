// Stand-in for Google Play services' CommonStatusCodes (play-services-basement): the codes the
// stand-ins answer with, under the real values.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int CANCELED = 16;
}
