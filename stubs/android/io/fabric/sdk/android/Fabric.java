// Stand-in for Fabric (io.fabric.sdk.android): starting kits does nothing here.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Object... kits) { return INSTANCE; }
}
